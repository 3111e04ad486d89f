/*
 * Reads and writes the app's SQLite tables: smoke records in tbl_smoke, user settings in tbl_user
 * and tbl_values, the screen layout in tbl_interface, and goals in tbl_task. It turns them into
 * display strings: counts, money, durations, nicotine/tar and task progress. The constructor opens
 * the database and loads the hour at which the user's day starts (usd), which every "today" query
 * and the task day boundaries use. getInterfaceData and getIData4 map a screen row to an interface
 * id, fill the value from the matching counting helper, then add the label from getInterfaceLabel.
 * getTask2info combines tasks 1, 3 and 4 to adjust the time until the next allowed cigarette.
 * Writes add smoke rows, keep a running average of smoking time, and store notification markers in
 * tbl_values.
 */
package velvotix.app.cigarettemeter;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every query runs on the single writable connection opened in the constructor, so methods can be
 * called in any order once an instance exists.
 */
public class DataHelper {
	Context mContext;
	private DBHelper dbHelper;
    /**
     * Static, so each new instance replaces it; the formatting methods then use the resources of
     * the most recently constructed helper's context.
     */
    private static Resources res;
    private SQLiteDatabase db;
    /**
     * Hour offset of the user's day start, read once from tbl_values "start_user_day"; 0 when the
     * row is missing. It is spliced into SQL as a "+N hours" modifier, so with usd = 4 the day
     * runs from 04:00 to 04:00.
     */
    private int usd = 0;
    
    /**
     * Prefix of marker rows in tbl_values; the task id is appended, giving names such as
     * "sent_notic_task2".
     */
    private static final String TASK_NOTIC_SENT = "sent_notic_task";
	
	/**
	 * Construction opens the database and reads usd; a SQLiteException here is swallowed, so usd
	 * stays 0.
	 */
	public DataHelper(Context adctx) {
		mContext = adctx;
		res = mContext.getResources();
		dbHelper = new DBHelper(adctx);

        try {
            db =  dbHelper.getWritableDatabase();

            usd = 0;
            // Only the first matching row is read; with no row usd keeps the 0 set just above.
            Cursor c = db.query("tbl_values", new String[] {"val"}, "name = ?", new String[] {"start_user_day"}, null, null, null);
            if (c.moveToFirst()) {
                int valColIndex = c.getColumnIndex("val");
                usd = c.getInt(valColIndex);
            }
            c.close();

        } catch (SQLiteException e) {}

	}
	
	/**
	 * Builds {label, value, unit} for screen row 1..5 like getInterfaceData, but row 5 stays blank
	 * unless BaseActivity.advertOff is set, and task ids 101..105 have no case here, so they get a
	 * label with an empty value.
	 */
	public String[] getIData4(int row) {
		// row - 1,2,3,4,5
		String[] data = {"", "", ""};
		if (row < 1) {
			return data;
		}

        // Row 5 shares its space with an advert, so it is filled only when adverts are switched
        // off.
        if (row == 5 && !BaseActivity.advertOff) {
            return data;
        }
		
		// An id of 0 (no tbl_interface row for this position) matches no case and no label, so the
		// row stays all empty strings.
		int interfaceId = getInterfaceLineId(row);
		
		switch (interfaceId) {
        
		/* Ciga count */
        case 1:
	        data[1] = Integer.toString(getCCount(0));
			break;
        case 2:
        	data[1] = Integer.toString(getCCount(1));
	        break;
        case 3:
        	data[1] = Integer.toString(getCCount(4));
	        break;
        case 4:
        	data[1] = Integer.toString(getCCount(7));
	        break;
        	
        /* Money */
        case 5:	        
			data[1] = getMoneyCount(0);
			data[2] = getBaseCurrency();
			break; 
        case 6:
	        data[1] = getMoneyCount(1);
	        data[2] = getBaseCurrency();
	        break;
        case 7:
	        data[1] = getMoneyCount(4);
	        data[2] = getBaseCurrency();
	        break;
        case 8:
	        data[1] = getMoneyCount(7);
	        data[2] = getBaseCurrency();
	        break;
    
        /* Smoke time */
        case 10:
        	// getAverageSmoketime returns -1 when there are too few manual records, and the
        	// placeholder text is shown instead of a time.
        	int av = getAverageSmoketime();
        	if (av < 0) {
        		data[1] = res.getString(R.string.infoline_smoketime_average_m);
        	} else {
        		// The inner call splits seconds into {days, hours, minutes, seconds} and the outer
        		// one turns that array into text with the localized unit letters.
        		data[1] = formatedTimeLong(formatedTimeLong(av));
        	}
        	break;
        case 9:
        	long timeInSec = getLastSmokeTimestampSQL();
        	if (timeInSec < 0) {
        		data[1] = res.getString(R.string.infoline_smoketime_last_m);
        	} else {
        		data[1] = formatedTimeLong(formatedTimeLong(timeInSec));
        	}
        	break;
        case 11:
        	int avt = getAverageSmoketime();
        	long tsec = getLastSmokeTimestampSQL();
        	
        	if (avt < 0 || tsec < 0) {
        		data[1] = res.getString(R.string.infoline_smoketime_average_m);
        	} else {
        		// Average interval minus time since the last cigarette gives the estimated wait:
        		// average 3600 s and last smoke 1000 s ago gives 2600 s. Once the average has
        		// passed the difference is negative and is shown as 0.
        		int diff = (int) (avt - tsec);
        		if (diff < 0) {
        			diff = 0;
        		}
        		data[1] = formatedTimeLong(formatedTimeLong(diff));
        	}
	        break;
        
        /* Time */
        case 12:
	        data[1] = getTimeCount(0);
	        break;
        case 13:
        	data[1] = getTimeCount(1);
	        break;
        case 14:
        	data[1] = getTimeCount(7);
	        break;
        	
        /* Nicotine tar */
        case 15:
        	data[1] = getNicTarCount(0);
	        break;
        case 16:
        	data[1] = getNicTarCount(7);
	        break;
	        	
	    /* Average Smoke In Day */
        case 17:
        	data[1] = getLimitFormat(getAverageSmokeInDay(), 2, 1);
	        break;

        }
		
		// get lable text for interface line
		data[0] = getInterfaceLabel(interfaceId, false);
		
		return data;
	}
	
	/**
	 * Get interface id for line number
	 * 
	 * @param line
	 * @return
	 */
	protected int getInterfaceLineId(int line) {
        // Positions start at 1; anything lower has no row and maps to id 0.
        if (line < 1) {
            return 0;
        }

        int interfaceId = 0;

        // Only the first row with this position is used if there are several.
        Cursor c = db.query("tbl_interface", null, "position = ?", new String[] {Integer.toString(line)}, null, null, null);
        if (c.moveToFirst()) {
            int idColIndex = c.getColumnIndex("interface_id");
            interfaceId = c.getInt(idColIndex);
        }
        c.close();


		return interfaceId;
	}
	
	/**
	 * Returns the interface ids of all five rows, indexed by position - 1; positions without a row
	 * stay 0.
	 */
	protected int[] getInterfaceLinesId() {
		int[] result = new int[5];
        Cursor c = db.query("tbl_interface", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            int interface_idColIndex = c.getColumnIndex("interface_id");
            int posColIndex = c.getColumnIndex("position");
            do {
                int interface_id = c.getInt(interface_idColIndex);
                int pos = c.getInt(posColIndex);
                try {
                    // A position outside 1..5 throws here and is skipped by the empty catch, so
                    // only valid positions land in the array.
                    result[pos - 1] = interface_id;
                } catch (ArrayIndexOutOfBoundsException e) {}
            } while (c.moveToNext());
            c.close();
        } else {
                c.close();
        }

		return result;
	}
	
	/**
	 * Get lable text for interface line
	 * 
	 * @param id
	 * @return
	 */
	protected String getInterfaceLabel(int id, boolean full) {
		// Returns the short label, or the longer text when full is true. Ids 10, 11 and 18 have
		// one text for both; an id without a case gives "".
		String label = "";
		
		switch (id) {
        /* Ciga count */
        case 1:
        	if (full) {
        		label = res.getString(R.string.infoline_cigacount_total_full);
        	} else {
        		label = res.getString(R.string.infoline_cigacount_total);
        	}
	        break;
        case 2:
        	if (full) {
        		label = res.getString(R.string.infoline_cigacount_today_full);
        	} else {
        		label = res.getString(R.string.infoline_cigacount_today);
        	}
	        break;
        case 3:
        	if (full) {
        		label = res.getString(R.string.infoline_cigacount_week_full);
        	} else {
        		label = res.getString(R.string.infoline_cigacount_week);
        	}
	        break;
        case 4:
        	if (full) {
        		label = res.getString(R.string.infoline_cigacount_month_full);
        	} else {
        		label = res.getString(R.string.infoline_cigacount_month);
        	}
	        break;
		/* Money */
        case 5:
        	if (full) {
        		label = res.getString(R.string.infoline_money_total_full);
        	} else {
        		label = res.getString(R.string.infoline_money_total);
        	}
			break; 
        case 6:
        	if (full) {
        		label = res.getString(R.string.infoline_money_today_full);
        	} else {
        		label = res.getString(R.string.infoline_money_today);
        	}
	        break;
        case 7:
        	if (full) {
        		label = res.getString(R.string.infoline_money_week_full);
        	} else {
        		label = res.getString(R.string.infoline_money_week);
        	}
	        break;
        case 8:
        	if (full) {
        		label = res.getString(R.string.infoline_money_month_full);
        	} else {
        		label = res.getString(R.string.infoline_money_month);
        	}
	        break;
        /* Smoke time */
        case 9:
        	if (full) {
        		label = res.getString(R.string.infoline_smoketime_last_full);
        	} else {
        		label = res.getString(R.string.infoline_smoketime_last);
        	}
	        break;
        case 10:
        	label = res.getString(R.string.infoline_smoketime_average);
	        break;
        case 11:
        	label = res.getString(R.string.infoline_smoketime_next);
	        break;
        case 12:
        	if (full) {
        		label = res.getString(R.string.infoline_time_total_full);
        	} else {
        		label = res.getString(R.string.infoline_time_total);
        	}
	        break;
        case 13:
        	if (full) {
        		label = res.getString(R.string.infoline_time_today_full);
        	} else {
        		label = res.getString(R.string.infoline_time_today);
        	}
	        break;
        case 14:
        	if (full) {
        		label = res.getString(R.string.infoline_time_month_full);
        	} else {
        		label = res.getString(R.string.infoline_time_month);
        	}
	        break;
        case 15:
        	if (full) {
        		label = res.getString(R.string.infoline_nictar_total_full);
        	} else {
        		label = res.getString(R.string.infoline_nictar_total);
        	}
	        break;
        case 16:
        	if (full) {
        		label = res.getString(R.string.infoline_nictar_month_full);
        	} else {
        		label = res.getString(R.string.infoline_nictar_month);
        	}
	        break;
        case 17:
        	if (full) {
        		label = res.getString(R.string.infoline_averagesmoke_day_full);
        	} else {
        		label = res.getString(R.string.infoline_averagesmoke_day);
        	}
	        break;
        case 18:
        	label = res.getString(R.string.infoline_averagemoney_month);
        	break;

        /* Task */
        case 101:
        	if (full) {
        		label = res.getString(R.string.infoline_task1a_full);
        	} else {
        		label = res.getString(R.string.infoline_task1a);
        	}
	        break;
        case 102:
        	if (full) {
        		label = res.getString(R.string.infoline_task1b_full);
        	} else {
        		label = res.getString(R.string.infoline_task1b);
        	}
	        break;
        case 103:
        	if (full) {
        		label = res.getString(R.string.infoline_task2a_full);
        	} else {
        		label = res.getString(R.string.infoline_task2a);
        	}
	        break;
        case 104:
        	if (full) {
        		label = res.getString(R.string.infoline_task2b_full);
        	} else {
        		label = res.getString(R.string.infoline_task2b);
        	}
	        break;
        case 105:
        	if (full) {
        		label = res.getString(R.string.infoline_task3_full);
        	} else {
        		label = res.getString(R.string.infoline_task3);
        	}
	        break;
        }
		
		return label;
	}
	
	/**
	 * Get count of smoked cigarettes
	 * /dr/
	 * @param 0 - total
	 * 	      1 - today
	 * 		  4 - week
	 *        7 - month
	 * @return ciga count
	 * /dr/
	 */
	public int getCCount(int type) {
		int cigaCountColIndex, count = 0;
		String sqlWhere = "";
        String sql;

        switch (type) {
        /* Total */
        case 0:
        	// The registration timestamp is cut to its 'YYYY-MM-DD' part, so the total counts from
        	// midnight of the registration day up to the current local time.
        	String reg = getAppRegDate().substring(0, 10);
        	sqlWhere = "WHERE tbl_smoke.date >= datetime('" + reg +"') ";
        	sqlWhere += "AND tbl_smoke.date <= datetime('now', 'localtime')";
        	break;
        
        /* Today */
        case 1:
		// Type 11 shares the "today" condition with type 1.
		case 11:
            // The user day starts usd hours after midnight. If now is still before that hour, the
            // day began yesterday at usd hours; otherwise today at usd hours. With usd = 4, at
            // 02:00 records from yesterday 04:00 on are counted, and at 10:00 those from today
            // 04:00 on.
            sqlWhere = "WHERE CASE WHEN (datetime('now','localtime') < datetime('now','localtime', 'start of day', '" + usd + " hours')) THEN";
            sqlWhere += " tbl_smoke.date >= datetime('now', 'localtime', 'start of day', '-1 days', '" + usd + " hours') ELSE";
            sqlWhere += " tbl_smoke.date >= datetime('now','localtime', 'start of day', '" + usd + " hours') END";
            break;
        
        /* Week */
        case 4:
        	String swd = getStartWeekDate();    	
            sqlWhere = "WHERE tbl_smoke.date >= date('" + swd + "')";
            break;
        
        /* Month */
        case 7:
        	sqlWhere = "WHERE tbl_smoke.date >= date('now', 'localtime', 'start of month')";
        	break;
        }

        // An unknown type leaves sqlWhere empty, so every row in tbl_smoke is counted.
        sql = "SELECT count(id) AS ciga_count FROM tbl_smoke " + sqlWhere;
        
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
        	cigaCountColIndex = c.getColumnIndex("ciga_count");
        	count = c.getInt(cigaCountColIndex);
        }
        c.close();

        return count;
    }
	
	/**
	 * Get count of smoked cigarettes since the start date
	 * /dr/
	 * @param start date
	 * @return ciga count
	 * /dr/
	 */
	protected int getCCount(String startDate) {
		int cigaCountColIndex, count = 0;
		String sqlWhere = "";
        String sql;

    	// startDate is put into datetime() as given, so it must be a format SQLite accepts, such
    	// as the raw task start_date passed by the task methods.
    	sqlWhere = "WHERE tbl_smoke.date >= datetime('" + startDate +"') ";
    	sqlWhere += "AND tbl_smoke.date <= datetime('now', 'localtime')";

        sql = "SELECT count(id) AS ciga_count FROM tbl_smoke " + sqlWhere;
        
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
        	cigaCountColIndex = c.getColumnIndex("ciga_count");
        	count = c.getInt(cigaCountColIndex);
        }
        c.close();

        return count;
    }
	
	/**
	 * Application registered date. String format 'YYYY-MM-DD HH:MI'
	 * /dr/
	 * @return
	 */
	protected String getAppRegDate() {
		String created = null;
		// Reads the first tbl_user row; returns null when the table is empty.
		Cursor c = db.query("tbl_user", new String[] {"created"}, null, null, null, null, null);
        if (c.moveToFirst()) {
        	int createdColIndex = c.getColumnIndex("created");
        	created = c.getString(createdColIndex);
    	}
        c.close();
        return created;
	}
	
	/**
	 * First day of week. Format string 'YYYY-MM-DD'
	 * /dr/
	 * @return
	 */
	protected String getStartWeekDate() {
		int currDayOfWeek, swd;
        String timeFormat = "yyyy-MM-dd";
        
	    SimpleDateFormat df = new SimpleDateFormat(timeFormat, Locale.getDefault());
	    
	    Calendar c = Calendar.getInstance();
	   
	    // Calendar numbers days from Sunday = 1 to Saturday = 7.
	    currDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
	    swd = getStartWeekDay();
	       
	    //swd == 0 - sunday
	    //swd == 1 - monday
	    if (swd != 0 && swd != 1) {
	    	swd = 0;
	    }
	    
	    // Days to step back to reach the week start. With Monday as start (swd = 1), Wednesday (4)
	    // gives 4 - 2 = 2 days back; Sunday (1) gives -1, turned into 6 days back to the previous
	    // Monday. With Sunday as start (swd = 0), Sunday gives 0.
	    currDayOfWeek = currDayOfWeek - (swd + 1);
	    if (currDayOfWeek < 0) {
	    	currDayOfWeek = 6;
	    }
	    
	    // The result is a date only, so a week query includes everything from midnight of the
	    // week's first day.
	    c.add(Calendar.DATE, -currDayOfWeek);
	    
	    String date = df.format(c.getTime());	
	    return date;
	}
	
	/**
	 * Which day is first day in week? 0 - sunday, 1 - monday
	 * 
	 * @return int
	 */
	protected int getStartWeekDay() {
		Cursor c = db.query("tbl_values", new String[] {"val"}, "name = ?", new String[] {"start_week_day"}, null, null, null);
		
		// Monday is the start when tbl_values has no "start_week_day" row.
		int startWeekDay = 1;
		
		if (c.moveToFirst()) {
        	int valColIndex = c.getColumnIndex("val");
        	startWeekDay = c.getInt(valColIndex);
    	}
    	c.close();
	    
    	// Also stores the value on BaseActivity, so every call to this method refreshes that
    	// shared field.
    	BaseActivity.startWeekDay = startWeekDay;
    	
    	return startWeekDay;
	}
	
	/**
	 * Seconds passed since today 00 hours 00 minutes 00 seconds
	 * 
	 * @return int
	 */
	protected int getTodaySeconds() {
		String timeFormat = "yyyy-MM-dd";
	    SimpleDateFormat df = new SimpleDateFormat(timeFormat, Locale.getDefault());
        
        Date date = null;
        int second = 0;
        
	    Calendar c = Calendar.getInstance();
	    
	    // Formatting to a date and parsing it back gives today's local midnight as a Date.
	    String today = df.format(c.getTime());
	    
	    try {
			date = df.parse(today);
		} catch (ParseException e) {
			return second;
		}
	    
	    // The cast applies to the millisecond difference, which stays under a day's 86,400,000 and
	    // fits an int; dividing by 1000 then gives seconds since midnight, e.g. 3,600 at 01:00.
	    second = (int) (System.currentTimeMillis() - date.getTime()) / 1000;
	    
	    return second;
	}
	
	
	/**
	 * Get average count of smoked cigarettes in one day
	 * /dr/
	 * @return float
	 * /dr/
	 */
	private float getAverageSmokeInDay() {
		int cigaCountColIndex, cigaDayCount, count, sum;
		float result = 0f;
		String sql, sqlWhere, sqlDatePeriod;
		
		// Covers the 30 calendar days before today. Records from today sort after date('now') as
		// strings and are excluded, so an unfinished day does not pull the average down.
		sqlWhere = "WHERE tbl_smoke.date > date('now', 'localtime', '-30 days') AND tbl_smoke.date < date('now', 'localtime')";
        sqlDatePeriod = "%m-%d";
        sql = "SELECT strftime('" + sqlDatePeriod + "', tbl_smoke.date) AS step, count(id) AS ciga_count FROM tbl_smoke " + sqlWhere + " GROUP BY step ORDER BY tbl_smoke.date";
        
        Cursor c = db.rawQuery(sql, null);
        // Each result row is one calendar day that has records, so cigaDayCount counts only days
        // on which something was smoked.
        cigaDayCount = c.getCount();
        if (cigaDayCount == 0) {
        	c.close();
        	return result;
        }
        if (c.moveToFirst()) {
	        cigaCountColIndex = c.getColumnIndex("ciga_count");
	        count = 0;
	        sum = 0;
	        do {        	
	            count = c.getInt(cigaCountColIndex);
	        	sum = sum + count;
	        } while (c.moveToNext());
	        
	        // Days with no records are left out of the divisor: 10, 12 and 14 cigarettes on three
	        // days give 36 / 3 = 12.0, even if the other 27 days were empty.
	        result = (float) sum / cigaDayCount;
        	
        }
        c.close();
        
        return result;
	}
	
	/**
	 * 
	 * @param type
	 *  0 - total
	 * 	1 - today
	 * 	4 - week
	 *  7 - month
	 * /dr/
	 * @return String money
	 * /dr/
	 */
	private String getMoneyCount(int type) {
		float count = 0;
		int moneyColIndex;
		String sqlWhere = "";
        String sql;

        switch (type) {
        // Total
        case 0:
        	String reg = getAppRegDate().substring(0, 10);
        	sqlWhere = "WHERE tbl_smoke.date >= datetime('" + reg +"') ";
        	sqlWhere += "AND tbl_smoke.date <= datetime('now', 'localtime')";
        	break;
        // Today
        case 1:
            sqlWhere = "WHERE CASE WHEN (datetime('now','localtime') < datetime('now','localtime', 'start of day', '" + usd + " hours')) THEN";
            sqlWhere += " tbl_smoke.date >= datetime('now', 'localtime', 'start of day', '-1 days', '" + usd + " hours') ELSE";
            sqlWhere += " tbl_smoke.date >= datetime('now','localtime', 'start of day', '" + usd + " hours') END";
            break;
        // Week
        case 4:
        	String swd = getStartWeekDate();    	
            sqlWhere = "WHERE tbl_smoke.date >= date('" + swd + "')";
            break;
        // Month
        case 7:
        	sqlWhere = "WHERE tbl_smoke.date >= date('now', 'localtime', 'start of month')";
        	break;
        }
        
        // price holds the per-cigarette share stored by getSmokeValues, so the sum is money spent
        // in the period; with no rows SUM yields NULL, which getFloat reads as 0.
        sql = "SELECT SUM(price) AS money FROM tbl_smoke " + sqlWhere;

        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
        	moneyColIndex = c.getColumnIndex("money");
        	count = c.getFloat(moneyColIndex);
        }
        c.close();
        
        // The limit 3 means amounts of 1000 and more lose their cents; smaller ones keep two
        // decimals with a comma.
        return getMoneyFormat(count, 3);
    }
		
	/**
	 * Format money 1234.56 ==> 1234,56
	 * /dr/
	 * @param float count
	 * @return String money
	 * /dr/
	 */
	protected String getMoneyFormat(float count) {
		String sPart = "";
		//1 money - 100 coins!
		int m = Math.round(count*100);
		
		// Cents are the remainder of count * 100 rounded to whole cents. 12.5 gives 1250 and
		// "12,50"; 3.07 gives "3,07"; 0.79999995 gives "0,80"; 7.0 gives "7" with no fraction.
		int k = m%100;
		
		if (k != 0) {
			sPart = Integer.toString(k);
			if (sPart.length() == 1) {
				sPart = ",0" + sPart;
			} else {
				sPart = "," + sPart;
			}
		}
		
		return Integer.toString(m/100) + sPart;
    }
	
	/**
	 * Format money
	 * /dr/
	 * @param float count
	 * @param int numeric positions
	 * @return String money
	 * /dr/
	 */
	protected String getMoneyFormat(float count, int ls) {
		String result;
		
		// With ls = 3, amounts of 1000 or more are shown as whole numbers: 1234.56 becomes "1234".
		if (count / Math.pow(10, ls) >= 1) {
			/* if count > 999999 */
			if (count / 999999f > 1) {
				// Above 999999 the value is shown in thousands: 1,500,000 becomes "1500k".
				result = Integer.toString((int)(count/1000f)) + "k";
			} else {
				result = Integer.toString((int) count);
			}
		} else {
			result = getMoneyFormat(count);
		}
		
		return result;
	}
	
	/**
	 * Base currency. String format 'USD'
	 * /dr/
	 * @return
	 */
	protected String getBaseCurrency() {
        // "USD" is returned only when tbl_user has no row; a stored currency replaces it.
        String currency = "USD";
		Cursor c = db.query("tbl_user", new String[] {"currency"}, null, null, null, null, null);
        if (c.moveToFirst()) {
        	int currencyColIndex = c.getColumnIndex("currency");
        	currency = c.getString(currencyColIndex);
    	}
    	c.close();

        return currency;
	}
	
	
	/**
	 * Last smoke
	 * 
	 * @return long
	 */
	public long getLastSmokeTimestampSQL() {
		long result = -1l;
		
		// Both sides go through strftime('%s'), and 'localtime' makes "now" comparable with dates
		// stored in local time. The newest record gives the seconds since the last cigarette.
		String sql = "SELECT (strftime('%s', 'now', 'localtime') - strftime('%s', tbl_smoke.date)) AS smoketime FROM tbl_smoke ORDER BY tbl_smoke.date DESC LIMIT 1";

        Cursor c;
        try {
        	c = db.rawQuery(sql, null);
        } catch(SQLiteException e) {
        	// A failing query and an empty table both give -1, which callers treat as "no smoke
        	// recorded".
        	return result;
        }

        if (c.moveToFirst()) {
        	int cigaTimeColIndex = c.getColumnIndex("smoketime");
            result = c.getLong(cigaTimeColIndex);
            c.close();
        } else {
        	c.close();
        }
        
        return result;
	}
	
	/**
	 * Get average interval between smokes
	 * 
	 * Uses the last 60 manual records; needs at least 10 of them. Intervals of "av * 2" and more
	 * are dropped, then only intervals between "av / 5" and "av * 3" are averaged.
	 * Returns -1 if there is not enough data.
	 * 
	 * /dr/
	 * @return int
	 * /dr/
	 */
	protected int getAverageSmoketime() {
		int result = -1;
		
		// Only records with manual = 1 count, newest first, at most 60 of them.
		String sql = "SELECT strftime('%s', tbl_smoke.date) AS smoketime FROM tbl_smoke WHERE tbl_smoke.manual = 1 ORDER BY tbl_smoke.date DESC LIMIT 60";
        	
		Cursor c;
        try {
        	c = db.rawQuery(sql, null);
        } catch(SQLiteException e) {
        	return result;
        }
        
        int rowCount = c.getCount();
        
        // At least 10 records are needed, which yields 9 intervals.
        if (rowCount < 10) {
        	c.close();
        	return result;
        }
        
        int cigaTimeColIndex, timeSum = 0;
        // n records give n - 1 gaps between neighbours.
        int[] timeList = new int[rowCount-1];
        long st1, st2 = 0;
        
        if (c.moveToFirst()) {
        	cigaTimeColIndex = c.getColumnIndex("smoketime");	
            
            int i = 0;
        	do {
        		st1 = c.getLong(cigaTimeColIndex);
        		
        		// The first row only primes st2; continue in a do-while still runs the moveToNext
        		// condition, so the loop goes on with the next row.
        		if (st2 < 1) {
        			st2 = st1;
        			continue;
        		}
        		
        		// Rows are newest first, so the previous (later) timestamp minus the current one
        		// is a positive gap in seconds.
        		timeList[i] = (int)(st2 - st1);
        		st2 = st1;
        		timeSum += timeList[i];
        		i++;
        	} while (c.moveToNext());
        } else {
        	c.close();
        	return result;
        }
        c.close();
        
        
        // First average over all gaps. With eight gaps of 3600 s and one of 36000 s: sum 64800, av
        // 7200.
        int av = timeSum / timeList.length;

        timeSum = 0;

        ArrayList<Integer> timeList2 = new ArrayList<Integer>();

        // remove all time values more than "av * 2"
        for (int i: timeList) {
        	// Gaps of twice the first average or more are dropped; in the example the 36000 s gap
        	// goes (limit 14400) and the eight 3600 s gaps stay.
        	if (i < av * 2) {
        		timeList2.add(i);
        		timeSum += i;
        	}
        }
        
        // if size(timeList2) < 5 there is not enough data
        if (timeList2.size() < 5) {
        	return result;
        }
        
        // Second average over the remaining gaps; in the example 28800 / 8 = 3600.
        av = timeSum / timeList2.size();
                
        int count = 0;
        timeSum = 0;
        
        // calculate real average
        for (int i: timeList2) {
        	// Keeps gaps strictly between a fifth and three times the second average (720 to 10800
        	// s in the example), so all eight remain and the result is 3600.
        	if (i > (av / 5) && i < (av * 3)) {
        		timeSum += i;	
        		count++;
        	}
        }
        
        // if size < 5 return default value
        if (count < 5) {
        	// When fewer than 5 gaps survive this narrower band, the second average is used as it
        	// is.
        	result = av;       	
        } else {
        	av = timeSum / count;
        	result = av;
        }
        
        return result;
	}
	
	public int[] formatedTimeLong(long time) {
		// Splits seconds into whole days, hours, minutes and seconds: 90061 gives {1, 1, 1, 1}.
		int days = (int)(time / 86400);
		time = time % 86400;

		int hours = (int)(time / 3600);
		time = time % 3600;

		int minutes = (int)(time / 60);
		int seconds = (int)(time % 60);

		int[] result = {days, hours, minutes, seconds};

		return result;
	}

	public String formatedTimeLong(int[] time) {
		String result;
        String d = res.getString(R.string.short_day);
        String h = res.getString(R.string.short_hour);
        String m = res.getString(R.string.short_minute);
        String s = res.getString(R.string.short_second);

        // Ten days or more are shown as days plus hours only: {12, 5, 30, 0} gives "12" + day unit
        // + " 5" + hour unit.
        if (time[0] > 9) {
			result = time[0] + d + " " + (time[1] > 0 ? (time[1] + h) : "");
		} else {
			result = (time[0] > 0 ? (time[0] + d + " ") : "") +
			(time[1] > 0 ? (time[1] + h + " ") : "") +
			(time[2] > 0 ? (time[2] + m) : "");
		}

		// Seconds appear only when days, hours and minutes are all zero, so {0, 0, 0, 42} gives
		// "42" + second unit, while {0, 2, 5, 9} drops the 9 seconds.
		if (time[0] == 0 && time[1] == 0 && time[2] == 0) {
			result = time[3] + s;
		}
		return result;
	}
	
	protected String getFloorTime(long second) {
		String result;
        String d = res.getString(R.string.short_day);
        String h = res.getString(R.string.short_hour);
        String m = res.getString(R.string.short_minute);
        String s = res.getString(R.string.short_second);

		int[] data = formatedTimeLong(second);
		
		// More than three days is shown as whole days only; otherwise the time is converted to
		// total hours.
		if (data[0] > 3) {
			result = data[0] + d;
		} else {
			int hours = data[0] * 24 + data[1];
			// Under 100 minutes the value is given in minutes (5400 s gives 90), under one minute
			// in seconds; from 100 minutes on it is whole hours (7200 s gives 2).
			if (hours * 60 + data[2] < 100) {
				int minutes = hours * 60 + data[2];
				if (minutes < 1) {
					result = data[3] + s;
				} else {
					result = minutes + m;
				}
			} else {
				result = hours + h;
			}
		}
		
		return result;
	}
	
	/**
	 * Get smoke time
	 * 
	 * @param 0 - total
	 * 	      1 - today
	 * 		  7 - month
	 * @return (String) formatted smoke time
	 */
	private String getTimeCount(int type) {
		final int SEC = 0;
		
		int[] smokeTime;
		int cigas;
		long time;
		String result;
		
		smokeTime = getSmokeTime();
		cigas = getCCount(type);

		// Cigarettes in the period times the stored average seconds per cigarette: 20 cigarettes
		// at 300 s give 6000 s, shown as 1 hour 40 minutes.
		time = (long) (cigas * smokeTime[SEC]);

		result = formatedTimeLong(formatedTimeLong(time));
		
		return result;
	}
	
	/**
	 * Get smoke time for one cigarette
	 * 
	 * @return (int) array, INT - time in seconds, INT - count values
	 */
	protected int[] getSmokeTime() {
		// Returns {average seconds per cigarette, number of samples in that average}, both 0 when
		// tbl_user is empty; setSmokeTime reads and updates this pair.
		Cursor c = db.query("tbl_user", new String[] {"time", "time_count"}, null, null, null, null, null);
        
        int time = 0;
        int count = 0;
        
        if (c.moveToFirst()) {
        	int timeColIndex = c.getColumnIndex("time");
        	time = c.getInt(timeColIndex);
        	int timecountColIndex = c.getColumnIndex("time_count");
        	count = c.getInt(timecountColIndex);
    	}
    	c.close();
    	
    	int[] info = {time, count};
    	
    	return info;
    }
	
	/**
	 * Nicotine / tar
	 * 
	 * @param type
	 *  0 - total
	 * 	1 - today
	 * 	4 - week
	 *  7 - month
	 * 
	 * @return String "nicotine/tar"
	 */
	private String getNicTarCount(int type) {
		float countN = 0;
		float countT = 0;
		int nicotineColIndex;
		int tarColIndex;
		String sqlWhere = "";
        String sql;

        switch (type) {
        // Total
        case 0:
        	String reg = getAppRegDate().substring(0, 10);
        	sqlWhere = "WHERE tbl_smoke.date >= datetime('" + reg +"') ";
        	sqlWhere += "AND tbl_smoke.date <= datetime('now', 'localtime')";
        	break;
        // Today
        case 1:
            sqlWhere = "WHERE CASE WHEN (datetime('now','localtime') < datetime('now','localtime', 'start of day', '" + usd + " hours')) THEN";
            sqlWhere += " tbl_smoke.date >= datetime('now', 'localtime', 'start of day', '-1 days', '" + usd + " hours') ELSE";
            sqlWhere += " tbl_smoke.date >= datetime('now','localtime', 'start of day', '" + usd + " hours') END";
            break;
        // Week
        case 4:
        	String swd = getStartWeekDate();    	
            sqlWhere = "WHERE tbl_smoke.date >= date('" + swd + "')";
            break;
        // Month
        case 7:
        	sqlWhere = "WHERE tbl_smoke.date >= date('now', 'localtime', 'start of month')";
        	break;
        }
        
        sql = "SELECT SUM(nicotine) AS nicotine_sum, SUM(tar) AS tar_sum FROM tbl_smoke " + sqlWhere;
    	
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
        	nicotineColIndex = c.getColumnIndex("nicotine_sum");
        	countN = c.getFloat(nicotineColIndex);
        	
        	tarColIndex = c.getColumnIndex("tar_sum");
        	countT = c.getFloat(tarColIndex);
        }
        c.close();

        // Nicotine keeps one decimal below 100 through getLimitFormat, while tar is cut to its
        // integer part: a tar sum of 45.9 is shown as 45.
        return getLimitFormat(countN, 2, 1) + "/" + (int)countT;
	}
	
	
	
	/**
	 * Format count values like "...x.x" or ".." or "xxxx.."
	 * 
	 * @param value
	 * @param limitSign digits from which the value is shown as integer
	 * @param sf scale
	 * @return string
	 */
	protected String getLimitFormat(float value, int limitSign, int sf) {
		String result;
		
		// Zero is always written as "0", without a decimal part.
		if (value == 0) {
			return "0";
		}
		
		// Values of 10^limitSign or more are cut to their integer part: with limitSign 2, 123.7
		// gives "123".
		if (value / Math.pow(10, limitSign) >= 1) {
			/* if value >= 10 ^ limitSign */
			result = Integer.toString((int)value);
		} else {
			// Smaller values are rounded to sf decimals by BaseActivity.round; a whole result such
			// as 12.0 is printed as "12" without the fraction.
			float temp = BaseActivity.round(value, sf);
			if (temp == ((int) temp)) {
				result = Integer.toString((int) temp);
			} else {
				result = Float.toString(temp);
			}
		}
		
		return result;
	}
	
	/**
	 * Set smoking data from template
	 * /dr/
	 * @return long id
	 * /dr/
	 */
	public long setSRecord() {	
		long insR;

        String ciga = getTempCiga();

		ContentValues cv = getSmokeValues(ciga);
        // manual = 1 marks the record as entered by the user, which is the only kind
        // getAverageSmoketime uses for its intervals.
        cv.put("manual", 1);

        // Returns the new row id, or -1 when the insert fails.
        insR = db.insert("tbl_smoke", null, cv);

        return insR;
	}

	/** The tbl_smoke values of one cigarette of the brand ciga, without date and manual. */
	protected ContentValues getSmokeValues(String ciga) {
        float[] info = getCigaInfoInFloat(ciga);
        // cage is the share of a pack one cigarette is, and price its cost: a pack of 20 at 5.00
        // gives 0.05 and 0.25.
        float cageOneCiga = 1f / info[2];
        float priceOneCiga = cageOneCiga * info[3];
		
		ContentValues cv = new ContentValues();
		cv.put("user", "1");
		cv.put("ciga", ciga);
        cv.put("nicotine", info[0]);
        cv.put("tar", info[1]);
        cv.put("cage", cageOneCiga);
        cv.put("price", priceOneCiga);
        cv.put("ciga_id", info[4]);
        return cv;
	}
	
	/**
	 * Calculation of the average smoking time, get the result, depending on the values to achieve
	 * @return boolean
	 */
	public boolean setSmokeTime(int sec) {
		// Only durations of 16 to 14399 seconds are accepted; others return false and leave the
		// stored average unchanged.
		if ((sec > 15) && (sec < 14400)) {
			int[] timeInfo = getSmokeTime();
			
			int resultTime;
			int count;
			
			if (timeInfo[1] == 0) {
				// first setup SmokeTime
				resultTime = sec; 
				count = 1;
			} else {
				// Running average in integer arithmetic: an average of 300 s over 4 samples plus a
				// new 400 s gives (1200 + 400) / 5 = 320 with count 5.
				resultTime = ((timeInfo[0] * timeInfo[1]) + sec) / (timeInfo[1] + 1);
				count = timeInfo[1] + 1;
			}
			
			boolean result = false;
			ContentValues cv = new ContentValues();
			cv.put("time", resultTime);
			cv.put("time_count", count);
			
			// The update has no WHERE clause, so it applies to every tbl_user row; false when no
			// row exists to update.
			if (db.update("tbl_user", cv, null, null) > 0) {
				result = true;
			}
			
			return result;
		} else {
			return false;
		}
	}
	
	/**
	 * Get name of template if template is not defined then get name of current cigarettes
	 *  
	 * @return string
	 * /dr/
	 */
	protected String getTempCiga() {
		String ciga = "";

		Cursor c = db.query("tbl_user", new String[] {"ciga", "temp_ciga"}, null, null, null, null, null);
        int tempcigaColIndex;
        int cigaColIndex;
        if (c.moveToFirst()) {
        	tempcigaColIndex = c.getColumnIndex("temp_ciga");
        	String tempciga = c.getString(tempcigaColIndex);
        	// A NULL temp_ciga means no template is set, so the current brand from ciga is used;
        	// with no user row the result is "".
        	if (tempciga == null) {
        		cigaColIndex = c.getColumnIndex("ciga");
            	ciga = c.getString(cigaColIndex);
        	} else {
        		ciga = tempciga;
        	}
        }
        	
        c.close();
        return ciga;
	}
	
	/**
	 * Get all information regarding the list of cigarettes cigaretta name
	 *  
	 * @return float array
	 * /dr/
	 */
	protected float[] getCigaInfoInFloat(String name) {
		Cursor c = db.query("tbl_usercigalist", null, "name = ?", new String[] {name}, null, null, null);
        
		int tarColIndex, cageColIndex, priceColIndex, cidColIndex;
		float nicotine = 0, tar = 0, cage = 0, price = 0, ciga_id = 0;
		
		// Only the first row with this name is read; an unknown brand leaves every value 0.
		if (c.moveToFirst()) {
			int nicotineColIndex = c.getColumnIndex("nicotine");
			tarColIndex = c.getColumnIndex("tar");
			cageColIndex = c.getColumnIndex("cage");
			priceColIndex = c.getColumnIndex("price");
			cidColIndex = c.getColumnIndex("ciga_id");
		
        	nicotine = c.getFloat(nicotineColIndex);
        	tar = c.getFloat(tarColIndex);
        	// Pack size is read as an integer and stored in the float array at index 2; the order
        	// nicotine, tar, pack size, price, id is what getSmokeValues relies on.
        	cage = c.getInt(cageColIndex);
        	price = c.getFloat(priceColIndex);
        	ciga_id = c.getInt(cidColIndex);		
    	}
    	
    	c.close();
    	
    	float[] result = new float[5];
    	result[0] = nicotine;
    	result[1] = tar;
    	result[2] = cage;
    	result[3] = price;
    	result[4] = ciga_id;
		
		return result;
	}
	
	protected boolean getNoSmokeMode() {
		boolean noSmoke = false;
        
		Cursor c = db.query("tbl_values", null, "name = ?", new String[] {"no_smoke_mode"}, null, null, null);

        // The mode counts as on whenever a "no_smoke_mode" row exists, whatever its val.
        if (c.moveToFirst()) {
        	noSmoke = true;
        }
        c.close();
        
        return noSmoke;
	}
	
	protected String getNSTime() {
		Cursor c = db.query("tbl_nosmoke", null, null, null, null, null, "id DESC", "1");
        
        String noSmokeDate = "";
        
        if (c.moveToFirst()) {
        	int start_dateColIndex = c.getColumnIndex("start_date");
        	noSmokeDate = c.getString(start_dateColIndex);
    	}
    	c.close();
        
        // With no tbl_nosmoke row the empty date fails to parse, giving 0 seconds and a text of
        // "0" plus the second unit.
        int noSmokeSecond = getNoSmokeSec(noSmokeDate);

		return formatedTimeLong(formatedTimeLong(noSmokeSecond));
	}
	
	protected int getNoSmokeSec() {
		Cursor c = db.query("tbl_nosmoke", new String[] {"start_date"}, null, null, null, null, "id DESC", "1");
        String noSmokeDate = "";
        if (c.moveToFirst()) {
        	int start_dateColIndex = c.getColumnIndex("start_date");
        	noSmokeDate = c.getString(start_dateColIndex);
    	}
    	c.close();

		return getNoSmokeSec(noSmokeDate);
	}
	
	protected int getNoSmokeCurrentCP(int hour) {
		// Returns the index of the first checkpoint hour above hour, or the array length when all
		// are passed. With checkpoints {1, 24, 72}, hour 30 gives 2 and hour 100 gives 3.
		final int len = BaseActivity.CHECKPOINTS_HOUR.length;
		int currCP = len;
		
		// Checkpoints are scanned in array order, so the result is the first one above hour only
		// while CHECKPOINTS_HOUR is ascending.
		for (int i = 0; i < len; i++) {
			if (hour < BaseActivity.CHECKPOINTS_HOUR[i]) {
				currCP = i;
				break;
			}
		}
		
		return currCP;
	}
	
	protected int getNoSmokeNextCPTime(int currCP, int timeInSec) {
		int secondToNextCP = -1;
		
		int len = BaseActivity.CHECKPOINTS_HOUR.length;
		
		if (currCP < len) {
			try {
				// Seconds until checkpoint currCP: its hour times 3600 minus the seconds already
				// passed. An index past the end returns -1; a negative one throws here and also
				// leaves -1.
				secondToNextCP = (BaseActivity.CHECKPOINTS_HOUR[currCP] * 3600) - timeInSec;
			} catch (ArrayIndexOutOfBoundsException e) {}
		}
		
		return secondToNextCP;
	}
	
	protected boolean getNoSmokeNotic() {
		boolean result = true;
		
		Cursor c = db.query("tbl_values", null, "name = ?", new String[] {"nosmoke_notic"}, null, null, null);
		
		// Notifications stay on unless a "nosmoke_notic" row has val 0.
		if (c.moveToFirst()) {
			int val = c.getInt(c.getColumnIndex("val"));
			if (val == 0) {
				result = false;
			}
		}
		
		c.close();
		
		return result;
	}
	
	protected int getNoSmokeSec(String fromDate) {
        int second = 0;
        
		try {
	        // The start date is read as 'yyyy-MM-dd HH:mm' in the default time zone; text that
	        // does not parse gives 0 seconds.
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			Date startDate = df.parse(fromDate);
			second = (int) ((System.currentTimeMillis() - startDate.getTime()) / 1000);
		} catch (ParseException e) {}

		return second;
	}
	
	/**
	 * Get array with all data for interface line
	 * row - 1,2,3,4,5
	 * 
	 * @param (int) row
	 * @return array [0] = label; [1] = value; [2] = value unit
	 */
	public String[] getInterfaceData(int row) {
		// row - 1,2,3,4,5
		String[] data = {"", "", ""};
		if (row < 1) {
			return data;
		}
		
		// Same dispatch as getIData4, without the row 5 check and with task ids 101..105 added.
		int interfaceId = getInterfaceLineId(row);
		
		switch (interfaceId) {
        
		/* Ciga count */
        case 1:
	        data[1] = Integer.toString(getCCount(0));
			break;
        case 2:
        	data[1] = Integer.toString(getCCount(1));
	        break;
        case 3:
        	data[1] = Integer.toString(getCCount(4));
	        break;
        case 4:
        	data[1] = Integer.toString(getCCount(7));
	        break;
        	
        /* Money */
        case 5:	        
			data[1] = getMoneyCount(0);
			data[2] = getBaseCurrency();
			break; 
        case 6:
	        data[1] = getMoneyCount(1);
	        data[2] = getBaseCurrency();
	        break;
        case 7:
	        data[1] = getMoneyCount(4);
	        data[2] = getBaseCurrency();
	        break;
        case 8:
	        data[1] = getMoneyCount(7);
	        data[2] = getBaseCurrency();
	        break;
    
        /* Smoke time */
        case 10:
        	int av = getAverageSmoketime();
        	if (av < 0) {
        		data[1] = res.getString(R.string.infoline_smoketime_average_m);
        	} else {
        		data[1] = formatedTimeLong(formatedTimeLong(av));
        	}
        	break;
        case 9:
        	long timeInSec = getLastSmokeTimestampSQL();
        	if (timeInSec < 0) {
        		data[1] = res.getString(R.string.infoline_smoketime_last_m);
        	} else {
        		data[1] = formatedTimeLong(formatedTimeLong(timeInSec));
        	}
        	break;
        case 11:
        	int avt = getAverageSmoketime();
        	long tsec = getLastSmokeTimestampSQL();
        	
        	if (avt < 0 || tsec < 0) {
        		data[1] = res.getString(R.string.infoline_smoketime_average_m);
        	} else {
        		int diff = (int) (avt - tsec);
        		if (diff < 0) {
        			diff = 0;
        		}
        		data[1] = formatedTimeLong(formatedTimeLong(diff));
        	}
	        break;
        
        /* Time */
        case 12:
	        data[1] = getTimeCount(0);
	        break;
        case 13:
        	data[1] = getTimeCount(1);
	        break;
        case 14:
        	data[1] = getTimeCount(7);
	        break;
        	
        /* Nicotine tar */
        case 15:
        	data[1] = getNicTarCount(0);
	        break;
        case 16:
        	data[1] = getNicTarCount(7);
	        break;
	        	
	    /* Average Smoke In Day */
        case 17:
        	data[1] = getLimitFormat(getAverageSmokeInDay(), 2, 1);
	        break;
	        
	    /* Task 1A */
        case 101:
        	String[] val = getTask1info(true, false);
	        if (val[1] != null) {
	        	// Task 1A shows the current daily limit, or "X" when the task carries the "fail"
	        	// flag; with no task 1 row the value stays empty.
	        	if (val[6] != null && val[6].equals("fail")) {
	        		data[1] = "X";
	        	} else {
	        		data[1] = val[1];
	        	}
	        }
	        break;
	    /* Task 1B */
        case 102:
	        // Task 1B shows how many cigarettes are still allowed today, with the task 3 influence
	        // applied.
	        val = getTask1info(true, true);
	    	if (val[4] != null) {
	    		if (val[6] != null && val[6].equals("fail")) {
	        		data[1] = "X";
	        	} else {
	        		data[1] = val[4];
	        	}
	    	}	        	
	        break;
	     /* Task 2A */
        case 103:
        	// Index 1 is the task 2 interval in whole minutes, turned into seconds for display.
        	int t2a = (int)(Float.parseFloat(getTask2info(false)[1]) * 60f);
        	data[1] = formatedTimeLong(formatedTimeLong(t2a));
	        break;
	     /* Task 2B */
        case 104:
    		// Index 4 is the adjusted wait in seconds; -1 means no next cigarette is allowed,
    		// which is shown as an infinity sign.
    		int t2v = Integer.parseInt(getTask2info(true)[4]);
    		if (t2v >= 0) {
    			data[1] = formatedTimeLong(formatedTimeLong(t2v));
    		} else {
    			data[1] = "\u221E";
    		}
	        break;
	     /* Task 3 */
        case 105:
        	// Task 3 shows "X" when failed, otherwise the seconds left until its target time.
        	int[] intval = getTask3info();   	
       		if (intval[2] == 1) {
       			data[1] = "X";
       		} else {
       			data[1] = formatedTimeLong(formatedTimeLong(intval[1]));
       		}     		
	        break;
        }
		
		// get lable text for interface line
		data[0] = getInterfaceLabel(interfaceId, false);
		
		return data;
	}
	
	protected String[][] getNoSmokeInfo() {

        /* 0 - out text, 1 - value, 2 - value attr
        (0) Quit smoking:
        (1) Cigarettes has not been smoked:
        (2) Money had not been spent:
        (3) Time not been spent on smoking:
        (4) Nicotine and tar not inspired:
         */
		String[][] info = { {"", "?", ""}, {"", "?", ""}, {"", "?", "money_format"}, {"", "?", ""}, {"", "?", ""} };

        info[0][0] = res.getString(R.string.noSmokeInfo_line1);
        info[1][0] = res.getString(R.string.noSmokeInfo_line2);
        info[2][0] = res.getString(R.string.noSmokeInfo_line3);
        info[3][0] = res.getString(R.string.noSmokeInfo_line4);
        info[4][0] = res.getString(R.string.noSmokeInfo_line5);

		// Only the newest quit attempt (highest id) is used; without one every value stays "?".
		Cursor c = db.query("tbl_nosmoke", null, null, null, null, null, "id DESC", "1");

    	String noSmokeDate = "";
    	float ciga_in_hour;
    	float money_in_hour;
    	float nicotine_in_hour;
    	float tar_in_hour;
    	int onecigatime;

    	if (c.moveToFirst()) {
    		int start_dateColIndex = c.getColumnIndex("start_date");
    		noSmokeDate = c.getString(start_dateColIndex);

			int ciga_in_hourColIndex = c.getColumnIndex("ciga_in_hour");
			ciga_in_hour = c.getFloat(ciga_in_hourColIndex);
			int money_in_hourColIndex = c.getColumnIndex("money_in_hour");
			money_in_hour = c.getFloat(money_in_hourColIndex);
			int nicotine_in_hourColIndex = c.getColumnIndex("nicotine_in_hour");
			nicotine_in_hour = c.getFloat(nicotine_in_hourColIndex);
			int tar_in_hourColIndex = c.getColumnIndex("tar_in_hour");
			tar_in_hour = c.getFloat(tar_in_hourColIndex);
			int onecigatimeColIndex = c.getColumnIndex("onecigatime");
			onecigatime = c.getInt(onecigatimeColIndex);

			c.close();

			int noSmokeSecond = getNoSmokeSec(noSmokeDate);
			// Whole hours only, by integer division: 7199 seconds count as 1 hour, so the totals
			// grow in hourly steps.
			int noSmokeHours = noSmokeSecond / 3600;

			String lastSmoke = formatedTimeLong(formatedTimeLong(noSmokeSecond));

			// Rates per hour times hours: 10 hours at 0.8 cigarettes per hour gives 8 cigarettes.
			int totalTimeCiga = Math.round(noSmokeHours * ciga_in_hour);
			// Money is rounded to cents before formatting: 10 hours at 0.2 per hour gives 2.0,
			// shown as "2".
			float totalTimeMoney = Math.round((noSmokeHours * money_in_hour) * 100f) / 100f;
			// Time saved is the avoided cigarettes times the seconds per cigarette stored with the
			// attempt: 8 at 300 s gives 2400 s, shown as 40 minutes.
			String totalTimeSave = formatedTimeLong(formatedTimeLong(totalTimeCiga * onecigatime));

			float totalNic = Math.round(noSmokeHours * nicotine_in_hour * 10f) / 10f;
			float totalTar = Math.round(noSmokeHours * tar_in_hour * 10f) / 10f;

			String strTotalNic;

			// Above 999 the fraction is dropped; below it, a nonzero tenth is kept, so 0.8 stays
			// "0.8" while 12.0 becomes "12".
			if (totalNic > 999) {
				strTotalNic = Integer.toString((int)totalNic);
			} else {
				if ((totalNic * 10f % 10f) > 0) {
					strTotalNic = Float.toString(totalNic);
				} else {
					strTotalNic = Integer.toString((int)totalNic);
				}
			}

			String strTotalTar;

			if (totalTar > 999) {
				strTotalTar = Integer.toString((int)totalTar);
			} else {
				if ((totalTar * 10f % 10f) > 0) {
					strTotalTar = Float.toString(totalTar);
				} else {
					strTotalTar = Integer.toString((int)totalTar);
				}
			}

			info[0][1] = lastSmoke;
			info[1][1] = Integer.toString(totalTimeCiga);
			info[2][1] = getMoneyFormat(totalTimeMoney, 3);
			info[2][2] = getBaseCurrency();
			info[3][1] = totalTimeSave;
			info[4][1] = strTotalNic + "/" + strTotalTar;

    	} else {
    		c.close();
    		return info;
    	}

		return info;
	}
	
	protected int getTimeToNextUserDay() {
		int secToNewUserDay;
		int secToday = getTodaySeconds();
		
		// Seconds until the next usd-hour boundary. With usd = 4, at 01:00 this is 14400 - 3600 =
		// 10800; at 10:00 the boundary has passed, so it is 86400 - 36000 + 14400 = 64800.
		if ((usd * 3600) - secToday >= 0) {
			secToNewUserDay = (usd * 3600) - secToday;
		} else {
			secToNewUserDay = (86400 - secToday) + (usd * 3600);
		}
		
		return secToNewUserDay;	
	}
	
	protected int getProversionStatus() {
		int result = -1;
		
		// -1 means no "proversion" row is stored.
		Cursor c = db.query("tbl_values", new String[] {"val"}, "name = ?", new String[] {"proversion"}, null, null, null);
		if (c.moveToFirst()) {
        	int valColIndex = c.getColumnIndex("val");
        	result = c.getInt(valColIndex);
    	}
    	c.close();
		
		return result;
	}
	
	protected int getTask1State(int todayCnt) {
		int result = 0;
		
		// sdate is the user day of the task start: a start before usd hours counts as the previous
		// day. currDate is today's user day, built the same way, so the difference between them is
		// a whole number of user days.
		Cursor c = db.query("tbl_task", new String[] {
				"CASE WHEN (start_date < datetime(start_date, 'start of day', '" + usd + " hours')) THEN date(start_date, 'start of day', '-1 days', '" + usd + " hours') ELSE date(start_date, 'start of day', '" + usd + " hours') END AS sdate",
				"CASE WHEN (datetime('now','localtime') < datetime('now','localtime', 'start of day', '" + usd + " hours')) THEN date('now','localtime', 'start of day', '-1 days', '" +
				usd + " hours') ELSE date('now','localtime', 'start of day', '" + usd + " hours') END AS currDate",
				"task", "discr", "unit", "dop1"}, "task_id = ?", new String[] {"1"}, null, null, null);
		
		if (c.moveToFirst()) {
			int sTimeColIndex = c.getColumnIndex("sdate");
            int currTimeColIndex = c.getColumnIndex("currDate");
            int taskColIndex = c.getColumnIndex("task");
            int discrColIndex = c.getColumnIndex("discr");
            int unitColIndex = c.getColumnIndex("unit");
            int dop1ColIndex = c.getColumnIndex("dop1");
            
            /* Flag self-initiated failure task 1 */
            String fail = c.getString(dop1ColIndex);
            // A failed task reports 0, the same as "limit not reached".
            if (fail != null && (fail.equals("fail"))) {
            	c.close();
            	return result;
            }
            
            String startTime = c.getString(sTimeColIndex);
            String currTime = c.getString(currTimeColIndex);
            
            long diff = getDiffDate(startTime, currTime);

            // getDiffDate works in UTC days, so the millisecond difference divides evenly into
            // days.
            int days = (int)(diff / (1000 * 60 * 60 * 24));
            
            int unit = c.getInt(unitColIndex);
            
            float discrDay = c.getFloat(discrColIndex);
            // Unit 1 means the reduction is per week, so it is spread over 7 days: 7 per week
            // becomes 1 per day.
            if (unit == 1) {
            	discrDay = discrDay / 7f;
            }
            discrDay = round(discrDay, 2);
            // Today's limit is the starting count minus the daily reduction times elapsed days: 20
            // with 1 per day after 5 days gives 15.
            int currTask = Math.round(c.getFloat(taskColIndex) - days * discrDay);
            if (currTask < 0) {
            	currTask = 0;
            }
            
            // Returns 2 when the limit has fallen to 0, 1 when today's count has reached the limit
            // (15 smoked against 15 allowed), otherwise 0.
            int cEnd = (currTask - todayCnt);
            if (currTask == 0) {
            	result = 2;
            } else if (cEnd <= 0) {
            	result = 1;
            }
		}
		c.close();
		
		return result;
	}
	
	protected int[] getTask2State() {
		// Stays null when there is no task 2 row; otherwise {seconds until the next cigarette,
		// percent of the interval remaining}.
		int[] result = null;
		
		Cursor c = db.query("tbl_task", new String[] {
				"CASE WHEN (start_date < datetime(start_date, 'start of day', '" + usd + " hours')) THEN date(start_date, 'start of day', '-1 days', '" + usd + " hours') ELSE date(start_date, 'start of day', '" + usd + " hours') END AS sdate",
				"CASE WHEN (datetime('now','localtime') < datetime('now','localtime', 'start of day', '" + usd + " hours')) THEN date('now','localtime', 'start of day', '-1 days', '" +
				usd + " hours') ELSE date('now','localtime', 'start of day', '" + usd + " hours') END AS currDate",
				"start_date", "task", "discr", "unit", "dop2"}, "task_id = ?", new String[] {"2"}, null, null, null);

		if (c.moveToFirst()) {
			int sTimeColIndex = c.getColumnIndex("sdate");
            int currTimeColIndex = c.getColumnIndex("currDate");
            int rsTimeColIndex = c.getColumnIndex("start_date");
            int taskColIndex = c.getColumnIndex("task");
            int discrColIndex = c.getColumnIndex("discr");
            int unitColIndex = c.getColumnIndex("unit");

            int task = c.getInt(taskColIndex);
            String rStartTime = c.getString(rsTimeColIndex);
            String startTime = c.getString(sTimeColIndex);
            String currTime = c.getString(currTimeColIndex);
            float discr = c.getFloat(discrColIndex);
            int unit = c.getInt(unitColIndex);
            
            float timeDiscr;
            // The interval in minutes grows by discr per cigarette smoked since the raw start_date
            // (unit 1), or per user day since the start.
            if (unit == 1) {
	            int cigaCnt = getCCount(rStartTime);	            
	            timeDiscr = task + (cigaCnt * discr);
            } else {
            	long diff = getDiffDate(startTime, currTime);
	            int days = (int)(diff / (1000 * 60 * 60 * 24));
	            timeDiscr = task + (days * discr);
            }
            timeDiscr = round(timeDiscr, 2);
            long nss = getLastSmokeTimestampSQL();
			// Interval minus time since the last smoke: 75 minutes (4500 s) with the last
			// cigarette 1500 s ago leaves 3000 s and 66 percent. With no record (nss -1) the wait
			// is 0.
			int secondToNext = (int) (timeDiscr * 60f - nss);
			if (nss < 0) {
				secondToNext = 0;
			}
			int percent = 0;
			// A zero interval leaves the percent at 0 and avoids dividing by zero.
			if (timeDiscr > 0) {
				percent = (int) (((float) secondToNext / (timeDiscr * 60f)) * 100f);
			}
			// Overdue time makes the percent negative; it is limited to -20, and the seconds are
			// limited to 0 only after the percent is computed.
			if (percent < -20) {
				percent = -20;
			}
			result = new int[2];
			if (secondToNext < 0) {
				secondToNext = 0;
			}
			result[0] = secondToNext;
			result[1] = percent;
        }

        c.close();

		return result;
	}
	
	/**
	 * Complete once the target time, stored in task as epoch seconds, has passed without the
	 * "fail" flag.
	 */
	protected boolean isTask3Complete() {
		boolean result = false;
		Cursor c = db.query("tbl_task", new String[] {"dop1", "task"}, "task_id = ?", new String[] {"3"}, null, null, null);

		if (c.moveToFirst()) {
			int dop1ColIndex = c.getColumnIndex("dop1");
            int taskColIndex = c.getColumnIndex("task");

            int fail = 0;
            String fl = c.getString(dop1ColIndex);
            if (fl != null && (fl.equals("fail"))) {
            	fail = 1;
            }

            int targetDate = c.getInt(taskColIndex);
            int secondToTarget = targetDate - (int) (System.currentTimeMillis() / 1000);
            
            if (secondToTarget < 0) {
            	secondToTarget = 0;
            }
            
            if (secondToTarget == 0 && fail == 0) {
            	result = true;
            }
		}
		c.close();
		
		return result;
	}
	
	protected boolean setTask1Stress() {
		boolean result = false;
		
		ContentValues cv = new ContentValues();
		cv.put("task_id", 1);

        // The row id from insert is -1 on failure, so a positive id signals success.
        long insR = db.insert("tbl_stress", null, cv);
        if (insR > 0) {
        	result = true;
        }
		
		return result;
	}
	
	protected boolean setTask2Stress(int val, long smokeId) {
		boolean result = false;
		
		ContentValues cv = new ContentValues();
		cv.put("task_id", 2);
		cv.put("val", val);
		cv.put("dop", smokeId);

        long insR = db.insert("tbl_stress", null, cv);
        
        if (insR > 0) {
        	result = true;
        }
		
		return result;
	}
	
	
	/**
	 * Returns the milliseconds between two 'yyyy-MM-dd' dates, or 0 when either is null or does
	 * not parse; dates three days apart give 259,200,000.
	 */
	protected long getDiffDate(String fromDate, String toDate) {
		long diff = 0;
		if (fromDate != null && toDate != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Read as UTC days, so a daylight-saving change between the two dates leaves no hour out.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date startDate = df.parse(fromDate);
				Date endDate = df.parse(toDate);
			    diff = endDate.getTime() - startDate.getTime();
			} catch (ParseException e) {}
		}
	    return diff;
	}
	
	/**
	 * 
	 * @param round true - current count as rounded int, else float
	 * @param influence true - allowed count is set to 0 when task 3 is reached
	 * @return
	 * 	 0 - value; 1 - current count; 2 - discr; 3 - unit; 4 - allow; 5 - discr per day; 6 - fail flag
	 */
	protected String[] getTask1info(boolean round, boolean influence) {
		// Every entry stays null when there is no task 1 row; callers test entries for null before
		// using them.
		String[] result = new String[7];

		Cursor c = db.query("tbl_task", new String[] {
				"CASE WHEN (start_date < datetime(start_date, 'start of day', '" + usd + " hours')) THEN date(start_date, 'start of day', '-1 days', '" + usd + " hours') ELSE date(start_date, 'start of day', '" + usd + " hours') END AS sdate",
				"CASE WHEN (datetime('now','localtime') < datetime('now','localtime', 'start of day', '" + usd + " hours')) THEN date('now','localtime', 'start of day', '-1 days', '" +
				usd + " hours') ELSE date('now','localtime', 'start of day', '" + usd + " hours') END AS currDate",
				"task", "discr", "unit", "dop1"}, "task_id = ?", new String[] {"1"}, null, null, null);

		if (c.moveToFirst()) {
			int sTimeColIndex = c.getColumnIndex("sdate");
            int currTimeColIndex = c.getColumnIndex("currDate");
            int taskColIndex = c.getColumnIndex("task");
            int discrColIndex = c.getColumnIndex("discr");
            int unitColIndex = c.getColumnIndex("unit");
            int dop1ColIndex = c.getColumnIndex("dop1");
            
            String startTime = c.getString(sTimeColIndex);
            String currTime = c.getString(currTimeColIndex);
            
            // Whole user days since the task started, from the sdate and currDate columns built in
            // the query.
            long diff = getDiffDate(startTime, currTime);

            final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
            int days = (int)(diff / MILLIS_IN_DAY);
            
            int unit = c.getInt(unitColIndex);
            
            float discrDay = c.getFloat(discrColIndex);
            if (unit == 1) {
            	discrDay = discrDay / 7f;
            }
            discrDay = round(discrDay, 2);

            // The current limit is kept as a float here and only rounded for output, so 1/7 per
            // day shows its effect after several days.
            float currTask = c.getFloat(taskColIndex) - days * discrDay;
            if (currTask < 0) currTask = 0;

            if (round) {
            	result[1] = Integer.toString(Math.round(currTask));
            } else {
            	result[1] = Float.toString(round(currTask, 2));
            }

            result[0] = c.getString(taskColIndex);
            result[2] = c.getString(discrColIndex);
            result[3] = c.getString(unitColIndex);

            int cTodat = getCCount(1);
            // Allowed cigarettes left today, never below 0: a limit of 15 with 12 smoked leaves 3.
            int cEnd = Math.round(currTask - cTodat);
            if (cEnd < 0) {
            	cEnd = 0;
            } 

            result[4] = Integer.toString(cEnd);
            result[5] = Float.toString(discrDay);
            result[6] = c.getString(dop1ColIndex);
            
            // When task 3 is active, not failed and its target time has come, no more cigarettes
            // are allowed today.
            if (influence) {
            	int[] task3 = getTask3info();
            	if (task3[0] != 0 && task3[2] != 1 && task3[1] == 0) {
            		result[4] = "0";
            	}
            }
		}
		c.close();
		
		return result;
	}
	
	/**
	 * 
	 * @param influence true - correct the time to next smoke with tasks 1, 3 and 4
	 * @return
	 * 	 0 - task begin; 1 - current time (min); 2 - discr; 3 - unit
	 *   4 - seconds to next smoke; 5 - dop2 value; 6 - percent; 7 - current time (min, float);
	 *   8 - seconds since last smoke
	 */
	protected String[] getTask2info(boolean influence) {
		// Every entry stays null when there is no task 2 row.
		String[] result = new String[9];
		Cursor c = db.query("tbl_task", new String[] {
				"CASE WHEN (start_date < datetime(start_date, 'start of day', '" + usd + " hours')) THEN date(start_date, 'start of day', '-1 days', '" + usd + " hours') ELSE date(start_date, 'start of day', '" + usd + " hours') END AS sdate",
				"CASE WHEN (datetime('now','localtime') < datetime('now','localtime', 'start of day', '" + usd + " hours')) THEN date('now','localtime', 'start of day', '-1 days', '" +
				usd + " hours') ELSE date('now','localtime', 'start of day', '" + usd + " hours') END AS currDate",
				"start_date", "task", "discr", "unit", "dop2"}, "task_id = ?", new String[] {"2"}, null, null, null);

		if (c.moveToFirst()) {
			int sTimeColIndex = c.getColumnIndex("sdate");
            int currTimeColIndex = c.getColumnIndex("currDate");
            int rsTimeColIndex = c.getColumnIndex("start_date");
            int taskColIndex = c.getColumnIndex("task");
            int discrColIndex = c.getColumnIndex("discr");
            int unitColIndex = c.getColumnIndex("unit");
            int dop2ColIndex = c.getColumnIndex("dop2");
            
            String notic = c.getString(dop2ColIndex);
            
            int task = c.getInt(taskColIndex);
            String rStartTime = c.getString(rsTimeColIndex);
            String startTime = c.getString(sTimeColIndex);
            String currTime = c.getString(currTimeColIndex);
            float discr = c.getFloat(discrColIndex);
            int unit = c.getInt(unitColIndex);
            
            float timeDiscr;
            // Same interval rule as getTask2State, kept in minutes as a float.
            if (unit == 1) {
	            int cigaCnt = getCCount(rStartTime);
	            timeDiscr = task + (cigaCnt * discr);
            } else {
            	long diff = getDiffDate(startTime, currTime);
	            int days = (int)(diff / (1000 * 60 * 60 * 24));
	            timeDiscr = task + (days * discr);
            }
            timeDiscr = round(timeDiscr, 2);

            long nss = getLastSmokeTimestampSQL();
			// Same wait and percent arithmetic as getTask2State, including the -20 and 0 limits.
			int secondToNext = (int) (timeDiscr * 60f - nss);
			if (nss < 0) {
				secondToNext = 0;
			}
			int percent = 0;
			if (timeDiscr > 0) {
				percent = (int) (((float) secondToNext / (timeDiscr * 60f)) * 100f);
			}
			if (percent < -20) {
				percent = -20;
			}
			if (secondToNext < 0) {
				secondToNext = 0;
			}

			
			result[0] = Integer.toString(task);
			result[1] = Integer.toString((int) timeDiscr); // 'next smoke' count in minutes
			result[2] = c.getString(discrColIndex); // discr
			result[3] = c.getString(unitColIndex); // unit
			result[5] = notic; // dop2 value
			result[6] = Integer.toString(percent); // remaining percent till next smoke
			result[7] = Float.toString(timeDiscr); // 'next smoke' count in minutes float
			result[8] = Long.toString(nss); // seconds since last smoke
			
			if (influence) {
				// trickTime marks a wait taken from the task 3 target, which the task 4 window
				// must not move.
				boolean trickTime = false;
				
				// -2 means "keep the computed wait"; -1 means no next cigarette is allowed.
				int newtime = -2;
				
				String[] task1 = getTask1info(true, false);
				int[] task3 = getTask3info(); // 0 - targetDate; 1 - secondToTarget; 2 - fail; 3 - notic

				
				// Task 1 applies only when it exists and is not failed.
				if (task1[0] != null && (task1[6] == null || !task1[6].equals("fail"))) {
					// A daily limit that has reached 0 allows no further cigarettes at all.
					if (task1[1].equals("0")) { // current count = 0
						newtime = -1;
					} else if (task3[0] == 0 || task3[2] == 1) { // task3 not active
						if (task1[4].equals("0")) { // trigger end user day
							// No cigarettes left today, so the wait lasts at least until the next
							// user day begins.
							int secToNewUserDay = getTimeToNextUserDay();
							if (secToNewUserDay > secondToNext) {
								newtime = secToNewUserDay;
							}
						}
					} else if (task3[1] == 0) {
						// Task 3's target time has arrived, so nothing more is allowed.
						newtime = -1;
					} else if (task3[1] < secondToNext) { // task3 have priority
						// The task 3 target comes before the normal wait, so the wait ends at the
						// target.
						newtime = task3[1];
						trickTime = true;
					} else if (task1[4].equals("0")) {	// trigger end user day +							
						// Daily allowance used up: wait until the next user day, but no longer
						// than until the task 3 target.
						int secToNewUserDay = getTimeToNextUserDay();
						if (secToNewUserDay > secondToNext) {
							newtime = secToNewUserDay;
						}
						if (task3[1] < newtime) {
							newtime = task3[1];
							trickTime = true;
						}
					}
				} else {
					// Without an active task 1, only the task 3 rules can change the wait.
					if (task3[0] == 0 || task3[2] == 1) {
						
					} else {
						if (task3[1] == 0) {
							newtime = -1;
						} else if (task3[1] < secondToNext) {
							newtime = task3[1];
							trickTime = true;
						}
					}
				}
				
				// Only an actual change replaces the computed wait.
				if (newtime != -2) {
					secondToNext = newtime;
				}
				
				// without a trick time, a time inside the task 4 interval is moved to the interval end
				if (!trickTime && secondToNext != -1) {
					int secondToNext2;
					if (secondToNext > 0) {
						secondToNext2 = secondToNext;
					} else {
						secondToNext2 = 0;
					}
					
					boolean mod = false;
					
					int[] task4 = getTask4info();
					
					if (task4[0] == 1 && task4[1] != task4[2]) {
						// The moment the wait ends is turned into a time of day by removing whole
						// days: 3000 s left at 23:30 gives 87600, reduced to 1200 (00:20).
						int secondPoint = getTodaySeconds() + secondToNext2;
						int d = secondPoint / 86400;
						secondPoint -= 86400 * d;

						// Task 4 holds {active, begin hour, end hour}; a window with equal hours
						// is ignored. Here the window lies within one day, and a moment strictly
						// inside it is moved to its end: 13:30 in a 13-14 window adds 1800 s.
						if (task4[1] < task4[2]) { // if begin is smaller than end, then the end specified time
							if (secondPoint > task4[1] * 3600 &&
							   (secondPoint < task4[2] * 3600)) {
								secondToNext2 += (task4[2] * 3600) - secondPoint;
								mod = true;
							}
						} else if (secondPoint >= task4[1] * 3600 || secondPoint < task4[2] * 3600) { // interval passes midnight
							// The window wraps midnight. A moment after midnight moves to the end
							// hour the same day: 02:00 in a 23-7 window adds 18000 s.
							if (secondPoint <= task4[2] * 3600) {
								secondToNext2 += (task4[2] * 3600) - secondPoint;
								mod = true;
							} else {
								// A moment before midnight waits for the rest of the day plus the
								// end hour: 23:30 in a 23-7 window adds 900 + 25200 = 27000 s.
								secondToNext2 += (86400 - secondPoint) + task4[2] * 3600;
								mod = true;
							}
						}
					}
					
					if (mod) {
						secondToNext = secondToNext2;
					}
				}
			}
			result[4] = Integer.toString(secondToNext);
        }
        c.close();
        return result;
	}
	
	/**
	 * Returns {target epoch seconds, seconds left limited to 0, fail 1 or 0, dop2 notification
	 * value, seconds left without the limit}; all zeros with no task 3 row, which callers read as
	 * inactive.
	 */
	protected int[] getTask3info() {
		int[] result = new int[5];
		Cursor c = db.query("tbl_task", new String[] {"dop1", "dop2", "task"}, "task_id = ?", new String[] {"3"}, null, null, null);
		
		if (c.moveToFirst()) {
            int dop1ColIndex = c.getColumnIndex("dop1");
            int dop2ColIndex = c.getColumnIndex("dop2");
            int taskColIndex = c.getColumnIndex("task");
            
            int notic = c.getInt(dop2ColIndex);
            
            int fail = 0;
            String fl = c.getString(dop1ColIndex);
            if (fl != null && (fl.equals("fail"))) {
            	fail = 1;
            }

            int targetDate = c.getInt(taskColIndex);
            // The target is compared with the current epoch second, so the remainder is
            // independent of time zone.
            int secondToTarget = targetDate - (int) (System.currentTimeMillis() / 1000);
            
            // Index 4 keeps the raw remainder, which is negative once the target has passed.
            result[4] = secondToTarget;
            
            if (secondToTarget < 0) {
            	secondToTarget = 0;
            }
            
            result[0] = targetDate;
            result[1] = secondToTarget;
            result[2] = fail;
            result[3] = notic;
		}
		c.close();
		
		return result;
	}
	
	/**
	 * Defaults {-1, 0, 8} when there is no task 4 row; -1 fails the active == 1 check in
	 * getTask2info.
	 */
	protected int[] getTask4info() {
		int[] result = new int[3];
		
		result[0] = -1;
		result[2] = 8;
		
		Cursor c = db.query("tbl_task", new String[] {"dop2", "dop3", "task"}, "task_id = ?", new String[] {"4"}, null, null, null);
		
		if (c.moveToFirst()) {
            int dop2ColIndex = c.getColumnIndex("dop2");
            int dop3ColIndex = c.getColumnIndex("dop3");
            int taskColIndex = c.getColumnIndex("task");
            
            int active = c.getInt(taskColIndex);
            int t1 = c.getInt(dop2ColIndex);
            int t2 = c.getInt(dop3ColIndex);
            
            result[0] = active;
            result[1] = t1;
            result[2] = t2;
        }
		
		c.close();
		
		return result;
	}
	
	/**
	 * true inserts a marker row for the task; false removes it, and taskId 0 removes the markers
	 * of tasks 2 and 3 together.
	 */
	protected void setTaskNoticSent(int taskId, boolean state) {
		if (state == true) {
			ContentValues cv = new ContentValues();
			cv.put("name", TASK_NOTIC_SENT + taskId);
			db.insert("tbl_values", null, cv);
		} else {
			if (taskId == 0) {
				db.delete("tbl_values", "name = ? OR name = ?", new String[] {TASK_NOTIC_SENT + 2, TASK_NOTIC_SENT + 3});
			} else {
				db.delete("tbl_values", "name = ?", new String[] {TASK_NOTIC_SENT + taskId});
			}
		}
	}
	
	/**
	 * A task counts as notified when at least one marker row with its name exists.
	 */
	protected boolean isTaskNoticSent(int taskId) {
		Cursor c = db.query("tbl_values", null, "name = ?", new String[] {TASK_NOTIC_SENT + taskId}, null, null, null);
		
		if (c.moveToFirst()) {
			c.close();
			return true;
		}
		
		c.close();
		
		return false;
	}
	
	protected void setNSNoticSent(int chp) {
		final String NS_NOTIC_SENT = "ns_notic_task";

		ContentValues cv = new ContentValues();
		cv.put("val", chp);
		// Update first and insert only when no row changed, so a single "ns_notic_task" row holds
		// the last checkpoint notified.
		if (db.update("tbl_values", cv, "name = ?", new String[] {NS_NOTIC_SENT}) <= 0) {
			cv.put("name", NS_NOTIC_SENT);
			db.insert("tbl_values", null, cv);
		}

	}
	
	protected boolean isNSNoticSent(int chp) {
		final String NS_NOTIC_SENT = "ns_notic_task";
		
		// Only the exact checkpoint stored by setNSNoticSent matches; any other chp returns false.
		Cursor c = db.query("tbl_values", null, "name = ? AND val = ?", new String[] {NS_NOTIC_SENT, Integer.toString(chp)}, null, null, null);
		
		if (c.moveToFirst()) {
			c.close();
			return true;
		}
		
		c.close();
		
		return false;
	}
	
	/**
	 * Rounds half up to scale decimals; pow starts at 10 and is multiplied scale - 1 more times,
	 * so scale 2 gives 100.
	 */
	protected static float round(float number, int scale){
		int pow = 10;
		for (int i = 1; i < scale; i++) {
			pow *= 10;
		}
		float tmp = number * pow;
		// A fraction of 0.5 or more adds 1 before the cut: 0.4286 at scale 2 gives 42.86, then 43,
		// then 0.43, while 1.234 gives 123.4, then 123, then 1.23.
		return ( (float) ( (int) ((tmp - (int) tmp) >= 0.5f ? tmp + 1 : tmp) ) ) / pow;
	}
}
