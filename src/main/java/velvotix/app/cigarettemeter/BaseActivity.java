package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.BillingStandIn;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base of every screen but the two tab hosts. onCreate opens db, which stays open until onDestroy,
 * and loads the registration date, the week start, the no-smoke mode and the Pro state. What
 * DataHelper already computes is handed on to it; the rest reads and writes DBHelper's tables
 * here. Dates are stored as "yyyy-MM-dd HH:mm:ss" local time, as the tables' defaults write them.
 */
public class BaseActivity extends Activity {

	/** Pro bought: no ads, and the Pro-only settings open. Set only from the billing answer. */
	public static boolean advertOff = false;
	/** 0 - the week starts on Sunday (USA formats), 1 - on Monday; DataHelper refreshes it. */
	public static int startWeekDay = 1;
	/** Copy of the no_smoke_mode row, loaded in onCreate. */
	public static boolean noSmokeModeStatic = false;
	public static boolean mainCigaListMustRefresh = false;
	public static boolean noSmokeInterfaceMustRefresh = false;
	public static int ads_counter = 0;

	/** Hours without smoking at which checkpoints 1..26 are reached. */
	public static final int[] CHECKPOINTS_HOUR = {1, 2, 4, 8, 12, 24, 48, 72, 120, 168, 240, 336, 504, 720,
			1080, 1440, 2160, 2880, 4320, 6480, 8760, 17520, 26280, 43800, 87600, 131400};
	/** Help position 1..26 -> help page number. */
	protected static final int[] HELP_PAGES_LIST = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
			18, 19, 20, 21, 22, 23, 24, 25, 26};
	/** Background key per info-line spinner position: ids 0..17, then the task lines. */
	protected static final String[] INTERFACE_COLOR_LIST = {"", "red", "red", "red", "red",
			"orange", "orange", "orange", "orange", "blue", "blue", "blue",
			"orange", "orange", "orange", "orange", "orange", "orange",
			"task", "task", "task", "task", "task"};

	/** Info-line ids offered in the settings (18 has a label but no value). */
	private static final int INTERFACE_LAST_ID = 17;

	/* Analytics period ids; the id is the position in R.array.analyticsPeriodLabels. */
	private static final int PERIOD_TODAY = 0;
	private static final int PERIOD_LAST24HOURS = 1;
	private static final int PERIOD_YESTERDAY = 2;
	private static final int PERIOD_LAST7DAYS = 3;
	private static final int PERIOD_THISWEEK = 4;
	private static final int PERIOD_LASTWEEK = 5;
	private static final int PERIOD_LAST4WEEKS = 6;
	private static final int PERIOD_THISMONTH = 7;
	private static final int PERIOD_LASTMONTH = 8;
	private static final int PERIOD_LAST30DAYS = 9;
	private static final int PERIOD_ALL = 10;
	private static final int PERIOD_CUSTOM = 11;
	/** R.array.optResetPeriodArray position -> period; its last position is the custom range. */
	private static final int[] RESET_PERIODS = {PERIOD_ALL, PERIOD_TODAY, PERIOD_YESTERDAY, PERIOD_LAST7DAYS,
			PERIOD_LAST30DAYS};
	/** A custom range longer than this many days is charted by months. */
	private static final int CHART_MAX_DAYS = 62;

	private static final String SQL_DATE = "yyyy-MM-dd";
	private static final String SQL_DATETIME = "yyyy-MM-dd HH:mm:ss";
	private static final String PRO_PRODUCT_ID = "proversion";
	private static final String HELP_PAGE_SHOWN = "helppage_shown_";

	protected SQLiteDatabase db;
	/** tbl_user.created, "yyyy-MM-dd HH:mm:ss". */
	protected String appRegDate;
	private DataHelper dataHelper;
	private OnBuyCompleteEventListener buyCompleteListener;

	public interface OnBuyCompleteEventListener {
		void onBuyCompleteEvent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openDB();
		dataHelper = new DataHelper(this);
		appRegDate = dataHelper.getAppRegDate();
		startWeekDay = dataHelper.getStartWeekDay();
		noSmokeModeStatic = dataHelper.getNoSmokeMode();
		// The Pro state is whatever the billing service answers; the proversion row read by the
		// widgets is written to match.
		advertOff = BillingStandIn.isPurchased(PRO_PRODUCT_ID);
		setValue("proversion", advertOff ? "1" : "0");
	}

	@Override
	protected void onDestroy() {
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}

	/* ---------------- Database ---------------- */

	protected synchronized void openDB() {
		if (db == null || !db.isOpen()) {
			try {
				db = new DBHelper(this).getWritableDatabase();
			} catch (SQLiteException e) {}
		}
	}

	protected boolean isConnectOpened() {
		return db != null && db.isOpen();
	}

	/** val of the tbl_values row name, or null without one. */
	private String getValue(String name) {
		String val = null;
		Cursor c = db.query("tbl_values", new String[] {"val"}, "name = ?", new String[] {name}, null, null, null);
		if (c.moveToFirst()) {
			val = c.getString(0);
		}
		c.close();
		return val;
	}

	/** Updates the tbl_values row name, or inserts it when there is none. */
	private boolean setValue(String name, String val) {
		ContentValues cv = new ContentValues();
		cv.put("val", val);
		if (db.update("tbl_values", cv, "name = ?", new String[] {name}) > 0) {
			return true;
		}
		cv.put("name", name);
		return db.insert("tbl_values", null, cv) > 0;
	}

	private int getIntValue(String name, int def) {
		String val = getValue(name);
		if (val != null) {
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {}
		}
		return def;
	}

	/* ---------------- Google Analytics ---------------- */

	protected void sendGAEvent(String screen, String category, String action, String label, long value) {
		Tracker tracker = BaseApp.getGaTracker();
		if (tracker == null) {
			return;
		}
		synchronized (tracker) {
			tracker.set(Fields.SCREEN_NAME, screen);
			tracker.send(MapBuilder.createEvent(category, action, label, value).build());
		}
	}

	protected void sendGASimpleExeption(String description, boolean fatal) {
		Tracker tracker = BaseApp.getGaTracker();
		if (tracker == null) {
			return;
		}
		tracker.send(MapBuilder.createException(description, fatal).build());
	}

	/* ---------------- Pro purchase ---------------- */

	protected void setOnBuyCompleteEventListener(OnBuyCompleteEventListener listener) {
		buyCompleteListener = listener;
	}

	protected void buyProversion() {
		boolean paid = BillingStandIn.purchase(PRO_PRODUCT_ID);
		advertOff = paid;
		setValue("proversion", paid ? "1" : "0");
		if (paid && buyCompleteListener != null) {
			buyCompleteListener.onBuyCompleteEvent();
		}
	}

	/* ---------------- Static helpers ---------------- */

	/** Seconds as "mm:ss": 307 gives "05:07". */
	public static String formatedTime(int sec) {
		return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
	}

	public static float round(float number, int scale) {
		return DataHelper.round(number, scale);
	}

	/** Short name of month 1..12. */
	public static String getMonthName(int month) {
		return new DateFormatSymbols().getShortMonths()[month - 1];
	}

	/** Short name of month "01".."12". */
	public static String getMonthName(String month) {
		return getMonthName(Integer.parseInt(month));
	}

	/** Short name of weekday 0 (Sunday)..6, as SQLite's %w counts. */
	public static String getWeekName(int weekday) {
		return new DateFormatSymbols().getShortWeekdays()[weekday + Calendar.SUNDAY];
	}

	/* ---------------- Formats, dates and numbers ---------------- */

	protected int[] formatedTimeLong(long time) {
		return dataHelper.formatedTimeLong(time);
	}

	protected String formatedTimeLong(int[] time) {
		return dataHelper.formatedTimeLong(time);
	}

	protected String getLimitFormat(float value, int limitSign, int sf) {
		return dataHelper.getLimitFormat(value, limitSign, sf);
	}

	protected String getMoneyFormat(float count) {
		return dataHelper.getMoneyFormat(count);
	}

	protected long getDiffDate(String fromDate, String toDate) {
		return dataHelper.getDiffDate(fromDate, toDate);
	}

	/** 5 gives "05". */
	protected String getStringDateFromInteger(int value) {
		return String.format(Locale.US, "%02d", value);
	}

	private static Date parse(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	private static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** Local midnight of "yyyy-MM-dd", or null. */
	private static Calendar parseDay(String yyyyMMdd) {
		Date date = parse(yyyyMMdd, SQL_DATE);
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	protected String getCurrentDate() {
		return format(new Date(), SQL_DATE);
	}

	protected String getCurrentDatetime() {
		return format(new Date(), SQL_DATETIME);
	}

	/** {"yyyy", "MM", "dd"} of now minus seconds. */
	protected String[] getAgoDate(int seconds) {
		Date date = new Date(System.currentTimeMillis() - seconds * 1000L);
		return new String[] {format(date, "yyyy"), format(date, "MM"), format(date, "dd")};
	}

	/** "yyyy-MM-dd" shown with pattern; the text itself when it is no date. */
	protected String getDateInFormat(String date, String pattern) {
		Date d = parse(date, SQL_DATE);
		if (d == null) {
			return date;
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
	}

	/** "yyyy-MM-dd HH:mm[:ss]" shown with pattern, or null. */
	protected String getDatetimeInFormat(String datetime, String pattern) {
		Date d = parse(datetime, "yyyy-MM-dd HH:mm");
		if (d == null) {
			return null;
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
	}

	/** Text shown with pattern back to "yyyy-MM-dd HH:mm:ss", or null. */
	protected String getDatetimeInSQLFormat(String text, String pattern) {
		Date d = parse(text, pattern);
		if (d == null) {
			return null;
		}
		return format(d, SQL_DATETIME);
	}

	/** Unix seconds of text shown with pattern, 0 when it is no date. */
	protected int getTimestampFromDatetime(String text, String pattern) {
		Date d = parse(text, pattern);
		if (d == null) {
			return 0;
		}
		return (int) (d.getTime() / 1000);
	}

	protected String getDatetimeFromTimestamp(int timestamp, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp * 1000L));
	}

	/** {year, month 1-12, day, hour, minute} of "yyyy-MM-dd HH:mm[:ss]"; zeros when it is no date. */
	protected int[] getDatetimeFromStringToArrayInt(String datetime) {
		int[] result = new int[5];
		Date d = parse(datetime, "yyyy-MM-dd HH:mm");
		if (d != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			result[0] = c.get(Calendar.YEAR);
			result[1] = c.get(Calendar.MONTH) + 1;
			result[2] = c.get(Calendar.DAY_OF_MONTH);
			result[3] = c.get(Calendar.HOUR_OF_DAY);
			result[4] = c.get(Calendar.MINUTE);
		}
		return result;
	}

	/** {year, month 1-12, day} of "yyyy-MM-dd"; zeros when it is no date. */
	protected int[] getDateFromStringToArrayInt(String date) {
		int[] result = new int[3];
		Calendar c = parseDay(date);
		if (c != null) {
			result[0] = c.get(Calendar.YEAR);
			result[1] = c.get(Calendar.MONTH) + 1;
			result[2] = c.get(Calendar.DAY_OF_MONTH);
		}
		return result;
	}

	/** {"yyyy", "MM", "dd"} of "yyyy-MM-dd". */
	protected String[] getDateFromStringToArray(String date) {
		int[] d = getDateFromStringToArrayInt(date);
		return new String[] {Integer.toString(d[0]), getStringDateFromInteger(d[1]), getStringDateFromInteger(d[2])};
	}

	/** {hour, minute} of "HH:mm"; zeros when it is no time. */
	protected int[] getTimeFromStringToArrayInt(String time) {
		int[] result = new int[2];
		Date d = parse(time, "HH:mm");
		if (d != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			result[0] = c.get(Calendar.HOUR_OF_DAY);
			result[1] = c.get(Calendar.MINUTE);
		}
		return result;
	}

	/** The day after (forward) or before "yyyy-MM-dd". */
	protected String getNextDate(String date, boolean forward) {
		Calendar c = parseDay(date);
		if (c == null) {
			return date;
		}
		c.add(Calendar.DATE, forward ? 1 : -1);
		return format(c.getTime(), SQL_DATE);
	}

	/** Minutes since today's local midnight. */
	protected int getTodayMinutes() {
		return dataHelper.getTodaySeconds() / 60;
	}

	protected String getHourName(int hour, int swd) {
		String[] hours = getResources().getStringArray(swd == 0 ? R.array.dayTimeUnitsUSA : R.array.dayTimeUnits);
		return hours[hour];
	}

	protected boolean isNumeric(String text) {
		try {
			double d = Double.parseDouble(text);
			return !Double.isNaN(d) && !Double.isInfinite(d);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	protected boolean isNumericAndNotZero(String text) {
		return isNumeric(text) && Double.parseDouble(text) != 0;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void setBG(View view, Drawable drawable) {
		if (BaseApp.API_LEVEL < 16) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	/* ---------------- Settings ---------------- */

	protected int getStartWeekDay() {
		return dataHelper.getStartWeekDay();
	}

	protected boolean setStartWeekDay(int day) {
		boolean result = setValue("start_week_day", Integer.toString(day));
		if (result) {
			startWeekDay = day;
		}
		return result;
	}

	/** Hour after midnight at which the user day starts. */
	protected int getUserDay() {
		return getIntValue("start_user_day", 0);
	}

	protected boolean setUserDay(int hour) {
		boolean result = setValue("start_user_day", Integer.toString(hour));
		// DataHelper reads the user-day start only when it is made.
		dataHelper = new DataHelper(this);
		return result;
	}

	/** True once: on the first call after the app was installed (or its data cleared). */
	protected boolean getFirstStartApp() {
		if (getValue("first_start") != null) {
			return false;
		}
		setValue("first_start", "0");
		return true;
	}

	protected String getAppRegDate() {
		return dataHelper.getAppRegDate();
	}

	protected void setAppRegDate(String date) {
		ContentValues cv = new ContentValues();
		cv.put("created", date);
		if (db.update("tbl_user", cv, null, null) > 0) {
			appRegDate = date;
		}
	}

	/** tbl_user.created in epoch milliseconds, 0 when it is no date. */
	protected long getAppRegTimestamp() {
		Date d = parse(getAppRegDate(), "yyyy-MM-dd HH:mm");
		return d == null ? 0 : d.getTime();
	}

	protected String getBaseCurrency() {
		return dataHelper.getBaseCurrency();
	}

	/** Currency codes of R.xml.currencies; the first three are the basic ones. */
	protected ArrayList<String> getCurrencyFromXML() {
		ArrayList<String> list = new ArrayList<String>();
		XmlResourceParser xml = getResources().getXml(R.xml.currencies);
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && xml.getName().equals("currency")) {
					list.add(xml.getAttributeValue(null, "code"));
				}
				eventType = xml.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			xml.close();
		}
		return list;
	}

	/** Base currency and base brand. */
	protected boolean setCigaSettings(String currency, String ciga) {
		ContentValues cv = new ContentValues();
		cv.put("currency", currency);
		cv.put("ciga", ciga);
		return db.update("tbl_user", cv, null, null) > 0;
	}

	/** Whether help pages open by themselves; on until switched off. */
	protected boolean getHelpPagesDisplay() {
		return !"0".equals(getValue("helppages_display"));
	}

	protected void setHelpPagesDisplay(boolean display) {
		setValue("helppages_display", display ? "1" : "0");
	}

	protected int getHelpPageLast() {
		return getIntValue("helppage_last", 1);
	}

	protected void setHelpPageLast(int page) {
		setValue("helppage_last", Integer.toString(page));
	}

	protected boolean isHelpPageShowing(int page) {
		return getValue(HELP_PAGE_SHOWN + page) != null;
	}

	protected void setHelpPageShowing(int page) {
		setValue(HELP_PAGE_SHOWN + page, "1");
	}

	protected String[] getAnalyticsPeriodLabels() {
		return getResources().getStringArray(R.array.analyticsPeriodLabels);
	}

	protected int getAnalyticsPeriodItem() {
		return getIntValue("analytics_period", PERIOD_TODAY);
	}

	protected void setAnalyticsPeriodItem(int position) {
		setValue("analytics_period", Integer.toString(position));
	}

	/** Period id of a position in getAnalyticsPeriodLabels(). */
	protected int getAnalyticsPeriodId(int position) {
		return position;
	}

	/* ---------------- Info lines ---------------- */

	/** Labels of info-line ids 0..17, the index being the id; 0 (no line) is "". */
	protected ArrayList<String> getInterfaceLabels(boolean full) {
		ArrayList<String> labels = new ArrayList<String>();
		labels.add("");
		for (int id = 1; id <= INTERFACE_LAST_ID; id++) {
			labels.add(dataHelper.getInterfaceLabel(id, full));
		}
		return labels;
	}

	protected String getInterfaceLabel(int id, boolean full) {
		return dataHelper.getInterfaceLabel(id, full);
	}

	protected int getInterfaceLineId(int row) {
		return dataHelper.getInterfaceLineId(row);
	}

	protected boolean setInterfaceLineId(int row, int id) {
		ContentValues cv = new ContentValues();
		cv.put("interface_id", id);
		return db.update("tbl_interface", cv, "position = ?", new String[] {Integer.toString(row)}) > 0;
	}

	/**
	 * Id at a position of the info-line list: the ids 0..17, then the lines of the active tasks in
	 * task order (101, 102; 103, 104; 105). -1 for a position that holds nothing.
	 */
	protected int getInterfaceIdByPosition(int position) {
		if (position < 0) {
			return -1;
		}
		if (position <= INTERFACE_LAST_ID) {
			return position;
		}
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (isTaskActive(1)) {
			ids.add(101);
			ids.add(102);
		}
		if (isTaskActive(2)) {
			ids.add(103);
			ids.add(104);
		}
		if (isTaskActive(3)) {
			ids.add(105);
		}
		int index = position - INTERFACE_LAST_ID - 1;
		return index < ids.size() ? ids.get(index) : -1;
	}

	/** Info lines showing a task's values show nothing once the task is gone. */
	private void clearTaskInterfaceLines(int taskId) {
		ContentValues cv = new ContentValues();
		cv.put("interface_id", 0);
		if (taskId == 1) {
			db.update("tbl_interface", cv, "interface_id = ? OR interface_id = ?", new String[] {"101", "102"});
		} else if (taskId == 2) {
			db.update("tbl_interface", cv, "interface_id = ? OR interface_id = ?", new String[] {"103", "104"});
		} else if (taskId == 3) {
			db.update("tbl_interface", cv, "interface_id = ?", new String[] {"105"});
		}
	}

	/* ---------------- Brands ---------------- */

	private ArrayList<String> getNames(String table, String orderBy) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = db.query(table, new String[] {"name"}, null, null, null, null, orderBy);
		if (c.moveToFirst()) {
			do {
				list.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	/** Catalogue names, grouped by brand. */
	protected ArrayList<String> getCigaList() {
		return getNames("tbl_ciga", "brand_id, name");
	}

	/** brand_id of each catalogue row, in getCigaList() order. */
	protected String[] getCigaBIdList() {
		Cursor c = db.query("tbl_ciga", new String[] {"brand_id"}, null, null, null, null, "brand_id, name");
		String[] result = new String[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			result[i++] = c.getString(0);
		}
		c.close();
		return result;
	}

	/** {nicotine, tar, cage, ciga_id} of a catalogue row. */
	protected String[] getCigaInfo(String name) {
		return getInfo("tbl_ciga", new String[] {"nicotine", "tar", "cage", "ciga_id"}, name);
	}

	/** The user's brands by name. */
	protected ArrayList<String> getUserCigaList() {
		return getNames("tbl_usercigalist", "name");
	}

	/** {nicotine, tar, cage, price} of a user brand. */
	protected String[] getUserCigaInfo(String name) {
		return getInfo("tbl_usercigalist", new String[] {"nicotine", "tar", "cage", "price"}, name);
	}

	private String[] getInfo(String table, String[] columns, String name) {
		String[] result = {"0", "0", "0", "0"};
		Cursor c = db.query(table, columns, "name = ?", new String[] {name}, null, null, null);
		if (c.moveToFirst()) {
			for (int i = 0; i < columns.length; i++) {
				result[i] = c.getString(i);
			}
		}
		c.close();
		return result;
	}

	protected float[] getCigaInfoInFloat(String name) {
		return dataHelper.getCigaInfoInFloat(name);
	}

	protected boolean isCigaNameExist(String name) {
		Cursor c = db.query("tbl_usercigalist", new String[] {"id"}, "name = ?", new String[] {name}, null, null, null);
		boolean exist = c.moveToFirst();
		c.close();
		return exist;
	}

	protected boolean addNewCiga(String name, float nicotine, float tar, int cage, float price, float cigaId) {
		ContentValues cv = new ContentValues();
		cv.put("ciga_id", cigaId);
		cv.put("name", name);
		cv.put("nicotine", nicotine);
		cv.put("tar", tar);
		cv.put("cage", cage);
		cv.put("price", price);
		return db.insert("tbl_usercigalist", null, cv) > 0;
	}

	/** A renamed brand stays the base (and temporary) brand if it was one. */
	protected boolean editCiga(String oldName, String name, float nicotine, float tar, int cage, float price) {
		boolean result = false;
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("nicotine", nicotine);
		cv.put("tar", tar);
		cv.put("cage", cage);
		cv.put("price", price);
		db.beginTransaction();
		try {
			if (db.update("tbl_usercigalist", cv, "name = ?", new String[] {oldName}) > 0) {
				ContentValues user = new ContentValues();
				user.put("ciga", name);
				db.update("tbl_user", user, "ciga = ?", new String[] {oldName});
				user.clear();
				user.put("temp_ciga", name);
				db.update("tbl_user", user, "temp_ciga = ?", new String[] {oldName});
				db.setTransactionSuccessful();
				result = true;
			}
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * 3 - refused, the last brand stays; 2 - deleted, one brand is left; 1 - deleted; 0 - failed.
	 * When the base brand goes, the first brand left becomes the base brand.
	 */
	protected int deleteCigaBrand(String name) {
		ArrayList<String> brands = getUserCigaList();
		if (brands.size() < 2) {
			return 3;
		}
		int result = 0;
		db.beginTransaction();
		try {
			if (db.delete("tbl_usercigalist", "name = ?", new String[] {name}) > 0) {
				brands.remove(name);
				ContentValues cv = new ContentValues();
				cv.put("ciga", brands.get(0));
				db.update("tbl_user", cv, "ciga = ?", new String[] {name});
				cv.clear();
				cv.putNull("temp_ciga");
				db.update("tbl_user", cv, "temp_ciga = ?", new String[] {name});
				db.setTransactionSuccessful();
				result = brands.size() < 2 ? 2 : 1;
			}
		} finally {
			db.endTransaction();
		}
		return result;
	}

	protected String getBaseCiga() {
		String ciga = null;
		Cursor c = db.query("tbl_user", new String[] {"ciga"}, null, null, null, null, null);
		if (c.moveToFirst()) {
			ciga = c.getString(0);
		}
		c.close();
		return ciga;
	}

	protected String getTempCiga() {
		return dataHelper.getTempCiga();
	}

	/** Smokes are recorded with the base brand again. */
	protected void clearTempCiga() {
		ContentValues cv = new ContentValues();
		cv.putNull("temp_ciga");
		db.update("tbl_user", cv, null, null);
	}

	/** Brand for the next smokes (DataHelper.setSRecord reads temp_ciga). */
	protected void setTempCiga(String ciga) {
		ContentValues cv = new ContentValues();
		cv.put("temp_ciga", ciga);
		db.update("tbl_user", cv, null, null);
	}

	/* ---------------- Smokes ---------------- */

	/**
	 * One smoke at datetime with the brand's values from DataHelper.getSmokeValues, read before any
	 * transaction on db (DataHelper reads on its own connection).
	 */
	private long insertSmoke(ContentValues values, String datetime) {
		ContentValues cv = new ContentValues(values);
		cv.put("date", datetime);
		// Entered afterwards, so manual = 0: only real-time taps (manual = 1) feed the average interval.
		cv.put("manual", 0);
		return db.insert("tbl_smoke", null, cv);
	}

	/** One smoke at "yyyy-MM-dd HH:mm:ss". */
	protected boolean setSmokeRecord(String ciga, String datetime) {
		return insertSmoke(dataHelper.getSmokeValues(ciga), datetime) > 0;
	}

	/** One smoke per element: signed minutes from today's local midnight ("+540" is 09:00). */
	protected boolean setSmokeRecord(String ciga, String[] minutes) {
		boolean result = false;
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		ContentValues values = dataHelper.getSmokeValues(ciga);
		db.beginTransaction();
		try {
			for (String m : minutes) {
				Calendar c = (Calendar) midnight.clone();
				c.add(Calendar.MINUTE, Integer.parseInt(m));
				if (insertSmoke(values, format(c.getTime(), SQL_DATETIME)) < 0) {
					return false;
				}
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (NumberFormatException e) {
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/** New time, and the brand's figures when the brand changed. */
	protected boolean editSmokeItem(int id, String ciga, String datetime) {
		String[] idArg = new String[] {Integer.toString(id)};
		Cursor c = db.query("tbl_smoke", new String[] {"ciga"}, "id = ?", idArg, null, null, null);
		boolean brandChanged = c.moveToFirst() && !ciga.equals(c.getString(0));
		c.close();
		ContentValues cv = brandChanged ? dataHelper.getSmokeValues(ciga) : new ContentValues();
		cv.put("date", datetime);
		return db.update("tbl_smoke", cv, "id = ?", idArg) > 0;
	}

	protected boolean deleteSmokeItem(String id) {
		return db.delete("tbl_smoke", "id = ?", new String[] {id}) > 0;
	}

	/** Smokes of day "yyyy-MM-dd" by time: {id, "HH:mm", brand}. */
	protected String[][] getDiaryData(String date) {
		Cursor c = db.rawQuery("SELECT id, strftime('%H:%M', date) AS time, ciga FROM tbl_smoke"
				+ " WHERE date >= ? AND date < ? ORDER BY date, id", new String[] {date, getNextDate(date, true)});
		String[][] result = new String[c.getCount()][];
		int i = 0;
		while (c.moveToNext()) {
			result[i++] = new String[] {c.getString(0), c.getString(1), c.getString(2)};
		}
		c.close();
		return result;
	}

	/** Date of the newest smoke, or null. */
	protected String getLastSmokeDate() {
		String date = null;
		Cursor c = db.query("tbl_smoke", new String[] {"date"}, null, null, null, null, "date DESC", "1");
		if (c.moveToFirst()) {
			date = c.getString(0);
		}
		c.close();
		return date;
	}

	/** Rows {number, brand, nicotine, tar, cage, price, date, manual}, newest first. */
	protected ArrayList<String[]> getStatsForExport() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		Cursor c = db.query("tbl_smoke", new String[] {"ciga", "nicotine", "tar", "cage", "price", "date", "manual"},
				null, null, null, null, "date DESC, id DESC");
		int number = 1;
		while (c.moveToNext()) {
			list.add(new String[] {Integer.toString(number++), c.getString(0), c.getString(1), c.getString(2),
					c.getString(3), c.getString(4), c.getString(5), c.getString(6)});
		}
		c.close();
		return list;
	}

	/* ---------------- Statistics ---------------- */

	/**
	 * {from, to} of a period as local Calendars, to excluded. Today and yesterday are user days, as
	 * DataHelper counts "today"; weeks start on DataHelper's week start; all time starts on the
	 * registration day. The custom period runs from the day start to the end of the day end.
	 */
	private Calendar[] getPeriodCalendars(int period, String start, String end) {
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		Calendar to;
		Calendar day;
		switch (period) {
		case PERIOD_TODAY:
		case PERIOD_YESTERDAY:
			from.add(Calendar.HOUR_OF_DAY, getUserDay());
			if (Calendar.getInstance().before(from)) {
				from.add(Calendar.DATE, -1);
			}
			if (period == PERIOD_YESTERDAY) {
				from.add(Calendar.DATE, -1);
			}
			to = (Calendar) from.clone();
			to.add(Calendar.DATE, 1);
			break;
		case PERIOD_LAST24HOURS:
			from = Calendar.getInstance();
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			from.add(Calendar.HOUR_OF_DAY, -23);
			to = (Calendar) from.clone();
			to.add(Calendar.HOUR_OF_DAY, 24);
			break;
		case PERIOD_LAST7DAYS:
			from.add(Calendar.DATE, -6);
			to = (Calendar) from.clone();
			to.add(Calendar.DATE, 7);
			break;
		case PERIOD_THISWEEK:
		case PERIOD_LASTWEEK:
		case PERIOD_LAST4WEEKS:
			day = parseDay(dataHelper.getStartWeekDate());
			if (day != null) {
				from = day;
			}
			if (period == PERIOD_LASTWEEK) {
				from.add(Calendar.DATE, -7);
			} else if (period == PERIOD_LAST4WEEKS) {
				from.add(Calendar.DATE, -21);
			}
			to = (Calendar) from.clone();
			to.add(Calendar.DATE, period == PERIOD_LAST4WEEKS ? 28 : 7);
			break;
		case PERIOD_THISMONTH:
		case PERIOD_LASTMONTH:
			from.set(Calendar.DAY_OF_MONTH, 1);
			if (period == PERIOD_LASTMONTH) {
				from.add(Calendar.MONTH, -1);
			}
			to = (Calendar) from.clone();
			to.add(Calendar.MONTH, 1);
			break;
		case PERIOD_LAST30DAYS:
			from.add(Calendar.DATE, -29);
			to = (Calendar) from.clone();
			to.add(Calendar.DATE, 30);
			break;
		case PERIOD_ALL:
			day = parseDay(appRegDate);
			if (day != null) {
				from = day;
			}
			to = Calendar.getInstance();
			to.add(Calendar.SECOND, 1);
			break;
		default:
			day = parseDay(start);
			if (day != null) {
				from = day;
			}
			to = parseDay(end);
			if (to == null) {
				to = (Calendar) from.clone();
			}
			to.add(Calendar.DATE, 1);
		}
		return new Calendar[] {from, to};
	}

	/** getPeriodCalendars as "yyyy-MM-dd HH:mm:ss" strings for the queries. */
	private String[] getPeriodBounds(int period, String start, String end) {
		Calendar[] bounds = getPeriodCalendars(period, start, end);
		return new String[] {format(bounds[0].getTime(), SQL_DATETIME), format(bounds[1].getTime(), SQL_DATETIME)};
	}

	/**
	 * {count, nicotine, tar, money, currency, smoking time, brands, mean time of one cigarette,
	 * number of timed cigarettes} of a period. Time and mean time come from tbl_user time.
	 */
	protected String[] getStatistics(int period, String start, String end) {
		int count = 0;
		int brands = 0;
		float nicotine = 0;
		float tar = 0;
		float money = 0;
		Cursor c = db.rawQuery("SELECT count(id), SUM(nicotine), SUM(tar), SUM(price), count(DISTINCT ciga)"
				+ " FROM tbl_smoke WHERE date >= ? AND date < ?", getPeriodBounds(period, start, end));
		if (c.moveToFirst()) {
			count = c.getInt(0);
			nicotine = c.getFloat(1);
			tar = c.getFloat(2);
			money = c.getFloat(3);
			brands = c.getInt(4);
		}
		c.close();
		int[] smokeTime = dataHelper.getSmokeTime();
		return new String[] {
				Integer.toString(count),
				getLimitFormat(nicotine, 2, 1),
				Integer.toString((int) tar),
				dataHelper.getMoneyFormat(money, 3),
				getBaseCurrency(),
				formatedTimeLong(formatedTimeLong((long) count * smokeTime[0])),
				Integer.toString(brands),
				formatedTimeLong(formatedTimeLong(smokeTime[0])),
				Integer.toString(smokeTime[1])};
	}

	/**
	 * {counts, labels} of a period: hours "MM/dd HH" for the day periods, weekdays "MM/dd w" (w 0 =
	 * Sunday) for the week periods, months "yyyy-MM" for all time and a custom range over 62 days,
	 * days "MM/dd" otherwise.
	 */
	protected String[][] getStatisticsForChart(int period, String start, String end) {
		Calendar[] bounds = getPeriodCalendars(period, start, end);
		int step = Calendar.DATE;
		String keyFormat = SQL_DATE;
		String sqlFormat = "%Y-%m-%d";
		String labelFormat = "MM/dd";
		boolean weekdays = false;
		Calendar point = (Calendar) bounds[0].clone();
		switch (period) {
		case PERIOD_TODAY:
		case PERIOD_LAST24HOURS:
		case PERIOD_YESTERDAY:
			step = Calendar.HOUR_OF_DAY;
			keyFormat = "yyyy-MM-dd HH";
			sqlFormat = "%Y-%m-%d %H";
			labelFormat = "MM/dd HH";
			break;
		case PERIOD_THISWEEK:
		case PERIOD_LASTWEEK:
		case PERIOD_LAST4WEEKS:
			weekdays = true;
			break;
		case PERIOD_LAST7DAYS:
		case PERIOD_THISMONTH:
		case PERIOD_LASTMONTH:
		case PERIOD_LAST30DAYS:
			break;
		default:
			if (period == PERIOD_ALL
					|| bounds[1].getTimeInMillis() - bounds[0].getTimeInMillis() > CHART_MAX_DAYS * 86400000L) {
				step = Calendar.MONTH;
				keyFormat = "yyyy-MM";
				sqlFormat = "%Y-%m";
				labelFormat = "yyyy-MM";
				point.set(Calendar.DAY_OF_MONTH, 1);
			}
		}

		HashMap<String, String> counts = new HashMap<String, String>();
		Cursor c = db.rawQuery("SELECT strftime(?, date) AS step, count(id) FROM tbl_smoke"
				+ " WHERE date >= ? AND date < ? GROUP BY step", new String[] {sqlFormat,
				format(bounds[0].getTime(), SQL_DATETIME), format(bounds[1].getTime(), SQL_DATETIME)});
		while (c.moveToNext()) {
			counts.put(c.getString(0), c.getString(1));
		}
		c.close();

		ArrayList<String> values = new ArrayList<String>();
		ArrayList<String> labels = new ArrayList<String>();
		while (point.before(bounds[1])) {
			String value = counts.get(format(point.getTime(), keyFormat));
			values.add(value == null ? "0" : value);
			String label = format(point.getTime(), labelFormat);
			if (weekdays) {
				label = label + " " + (point.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
			}
			labels.add(label);
			point.add(step, 1);
		}
		return new String[][] {values.toArray(new String[values.size()]), labels.toArray(new String[labels.size()])};
	}

	/** {counts, brands} of a period, most smoked first. */
	protected String[][] getBrandForChart(int period, String start, String end) {
		Cursor c = db.rawQuery("SELECT count(id) AS cnt, ciga FROM tbl_smoke WHERE date >= ? AND date < ?"
				+ " GROUP BY ciga ORDER BY cnt DESC", getPeriodBounds(period, start, end));
		String[] values = new String[c.getCount()];
		String[] names = new String[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			values[i] = c.getString(0);
			names[i] = c.getString(1);
			i++;
		}
		c.close();
		return new String[][] {values, names};
	}

	/**
	 * {average interval ("?" while unknown), time since the last smoke ("?" without one), number of
	 * no-smoke periods started, statistics start date}.
	 */
	protected String[] getUnperiodStatistics() {
		String[] result = {"?", "?", "0", ""};
		int average = dataHelper.getAverageSmoketime();
		if (average >= 0) {
			result[0] = formatedTimeLong(formatedTimeLong(average));
		}
		long last = dataHelper.getLastSmokeTimestampSQL();
		if (last >= 0) {
			result[1] = formatedTimeLong(formatedTimeLong(last));
		}
		Cursor c = db.rawQuery("SELECT count(id) FROM tbl_nosmoke", null);
		if (c.moveToFirst()) {
			result[2] = c.getString(0);
		}
		c.close();
		String reg = getAppRegDate();
		if (reg != null) {
			result[3] = getDateInFormat(reg.substring(0, 10), getResources().getString(R.string.dateFormat));
		}
		return result;
	}

	/** Seconds of the longest time between two smokes, the time since the last one included. */
	protected long getNoSmokeMaxTime() {
		long max = 0;
		long prev = -1;
		Cursor c = db.rawQuery("SELECT strftime('%s', date) FROM tbl_smoke ORDER BY date", null);
		while (c.moveToNext()) {
			long time = c.getLong(0);
			if (prev >= 0 && time - prev > max) {
				max = time - prev;
			}
			prev = time;
		}
		c.close();
		long last = dataHelper.getLastSmokeTimestampSQL();
		if (last > max) {
			max = last;
		}
		return max;
	}

	/* ---------------- No-smoke mode ---------------- */

	protected boolean getNoSmokeMode() {
		return dataHelper.getNoSmokeMode();
	}

	/**
	 * Per day over the past 30 days with smokes, today left out (as DataHelper's average per day):
	 * {cigarettes, days counted, money, nicotine, tar}; zeros without smokes.
	 */
	protected float[] getDataForNosmokeMode() {
		float[] result = new float[5];
		Cursor c = db.rawQuery("SELECT count(DISTINCT date(date)), count(id), SUM(price), SUM(nicotine), SUM(tar)"
				+ " FROM tbl_smoke WHERE date > date('now', 'localtime', '-30 days') AND date < date('now', 'localtime')", null);
		if (c.moveToFirst()) {
			int days = c.getInt(0);
			if (days > 0) {
				result[0] = c.getFloat(1) / days;
				result[1] = days;
				result[2] = c.getFloat(2) / days;
				result[3] = c.getFloat(3) / days;
				result[4] = c.getFloat(4) / days;
			}
		}
		c.close();
		return result;
	}

	/**
	 * Starts no-smoke mode at startDate ("yyyy-MM-dd HH:mm:ss", now when null) from per-day
	 * figures, kept per hour as DataHelper.getNoSmokeInfo reads them.
	 */
	protected boolean setNosmokeData(float ciga, float money, float nicotine, float tar, String startDate) {
		boolean result = false;
		ContentValues cv = new ContentValues();
		if (startDate != null) {
			cv.put("start_date", startDate);
		}
		cv.put("ciga_in_hour", ciga / 24f);
		cv.put("money_in_hour", money / 24f);
		cv.put("nicotine_in_hour", nicotine / 24f);
		cv.put("tar_in_hour", tar / 24f);
		cv.put("onecigatime", dataHelper.getSmokeTime()[0]);
		db.beginTransaction();
		try {
			if (db.insert("tbl_nosmoke", null, cv) > 0 && setValue("no_smoke_mode", "1")) {
				// Checkpoints of an earlier no-smoke period count as not yet announced.
				db.delete("tbl_values", "name = ? OR name = ?", new String[] {"ns_notic_task", "nosmoke_checkpoint_shown"});
				db.setTransactionSuccessful();
				result = true;
			}
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/** Start of the current no-smoke period, or null. */
	protected String getNoSmokeDate() {
		String date = null;
		Cursor c = db.query("tbl_nosmoke", new String[] {"start_date"}, null, null, null, null, "id DESC", "1");
		if (c.moveToFirst()) {
			date = c.getString(0);
		}
		c.close();
		return date;
	}

	protected boolean editNoSmokeDate(String date) {
		ContentValues cv = new ContentValues();
		cv.put("start_date", date);
		return db.update("tbl_nosmoke", cv, "id = (SELECT MAX(id) FROM tbl_nosmoke)", null) > 0;
	}

	protected boolean getNoSmokeNotic() {
		return dataHelper.getNoSmokeNotic();
	}

	protected void setNoSmokeNotic(boolean notic) {
		setValue("nosmoke_notic", notic ? "1" : "0");
	}

	protected int getNoSmokeNextCPTime(int checkPoint, int timeInSec) {
		return dataHelper.getNoSmokeNextCPTime(checkPoint, timeInSec);
	}

	/** Keeps the last checkpoint whose screen was shown. */
	protected void setCheckPointShowing(int checkPoint) {
		setValue("nosmoke_checkpoint_shown", Integer.toString(checkPoint));
	}

	/* ---------------- Tasks ---------------- */

	private static String[] taskArg(int taskId) {
		return new String[] {Integer.toString(taskId)};
	}

	protected boolean isTaskActive(int taskId) {
		Cursor c = db.query("tbl_task", new String[] {"id"}, "task_id = ?", taskArg(taskId), null, null, null);
		boolean active = c.moveToFirst();
		c.close();
		return active;
	}

	/** Replaces task taskId by a new one, started now. */
	private boolean insertTask(int taskId, ContentValues cv) {
		boolean result = false;
		cv.put("task_id", taskId);
		db.beginTransaction();
		try {
			db.delete("tbl_task", "task_id = ?", taskArg(taskId));
			if (db.insert("tbl_task", null, cv) > 0) {
				db.setTransactionSuccessful();
				result = true;
			}
		} finally {
			db.endTransaction();
		}
		return result;
	}

	private boolean updateTask(int taskId, ContentValues cv) {
		return db.update("tbl_task", cv, "task_id = ?", taskArg(taskId)) > 0;
	}

	private ContentValues taskValues(float task, float discr, int unit) {
		ContentValues cv = new ContentValues();
		cv.put("task", task);
		cv.put("discr", discr);
		cv.put("unit", unit);
		return cv;
	}

	/** Task 1: value cigarettes a day, less by discr per day (unit 0) or per week (unit 1). */
	protected boolean setTask1(float value, float discr, int unit) {
		return insertTask(1, taskValues(value, discr, unit));
	}

	/** The edited value is the allowance from today on, so the task restarts now. */
	protected boolean editTask1(float value, float discr, int unit) {
		ContentValues cv = taskValues(value, discr, unit);
		cv.put("start_date", getCurrentDatetime());
		return updateTask(1, cv);
	}

	/** Task 2: minutes between cigarettes, more by discr per day (unit 0) or per cigarette (unit 1). */
	protected boolean setTask2(int minutes, float discr, int unit, boolean notic) {
		ContentValues cv = taskValues(minutes, discr, unit);
		cv.put("dop2", notic ? "1" : "0");
		return insertTask(2, cv);
	}

	/** The edited interval holds from now on, so the task restarts now. */
	protected boolean editTask2(int minutes, float discr, int unit) {
		ContentValues cv = taskValues(minutes, discr, unit);
		cv.put("start_date", getCurrentDatetime());
		return updateTask(2, cv);
	}

	protected boolean setTask2Notic(boolean notic) {
		ContentValues cv = new ContentValues();
		cv.put("dop2", notic ? "1" : "0");
		return updateTask(2, cv);
	}

	/** Task 3: quit at a moment in Unix seconds. */
	protected boolean setTask3(int timestamp, boolean notic) {
		ContentValues cv = new ContentValues();
		cv.put("task", timestamp);
		cv.put("dop2", notic ? "1" : "0");
		return insertTask(3, cv);
	}

	protected boolean editTask3(int timestamp, boolean notic) {
		ContentValues cv = new ContentValues();
		cv.put("task", timestamp);
		cv.put("dop2", notic ? "1" : "0");
		return updateTask(3, cv);
	}

	private ContentValues task4Values(boolean active, int fromHour, int toHour) {
		ContentValues cv = new ContentValues();
		cv.put("task", active ? 1 : 0);
		cv.put("dop2", Integer.toString(fromHour));
		cv.put("dop3", Integer.toString(toHour));
		return cv;
	}

	/** Task 4, part of task 2: no smoking from fromHour to toHour. */
	protected boolean setTask4(boolean active, int fromHour, int toHour) {
		return insertTask(4, task4Values(active, fromHour, toHour));
	}

	protected boolean editTask4(boolean active, int fromHour, int toHour) {
		ContentValues cv = task4Values(active, fromHour, toHour);
		return updateTask(4, cv) || insertTask(4, cv);
	}

	/** Removes the task with its progress log and the info lines that show it. */
	protected boolean removeTask(int taskId) {
		boolean result = false;
		db.beginTransaction();
		try {
			if (db.delete("tbl_task", "task_id = ?", taskArg(taskId)) > 0) {
				db.delete("tbl_stress", "task_id = ?", taskArg(taskId));
				clearTaskInterfaceLines(taskId);
				db.setTransactionSuccessful();
				result = true;
			}
		} finally {
			db.endTransaction();
		}
		return result;
	}

	protected void clearTaskStress(int taskId) {
		db.delete("tbl_stress", "task_id = ?", taskArg(taskId));
	}

	/**
	 * Logs the cigarettes of count that go over the allowance left today, one row each, as the
	 * widgets log a smoke at the task 1 limit.
	 */
	protected void setTaskStress(int taskId, int count, String allowanceLeft) {
		int over;
		try {
			over = count - Integer.parseInt(allowanceLeft);
		} catch (NumberFormatException e) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("task_id", taskId);
		db.beginTransaction();
		try {
			for (int i = 0; i < over; i++) {
				db.insert("tbl_stress", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The user day ("yyyy-MM-dd") that a datetime belongs to. */
	private String getUserDayDate(String datetime) {
		Date d = parse(datetime, "yyyy-MM-dd HH:mm");
		if (d == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.HOUR_OF_DAY, -getUserDay());
		return format(c.getTime(), SQL_DATE);
	}

	/**
	 * Task 1 progress in percent: the share of the cigarettes allowed since the task start that
	 * were not smoked over a day's limit (the logged ones). Allowed are today's allowance plus
	 * discrPerDay more for each earlier day. -1000 when unknown.
	 */
	protected int getTask1Stress(String currentAllowance, String discrPerDay) {
		if (currentAllowance == null || discrPerDay == null) {
			return -1000;
		}
		float current;
		float discr;
		try {
			current = Float.parseFloat(currentAllowance);
			discr = Float.parseFloat(discrPerDay);
		} catch (NumberFormatException e) {
			return -1000;
		}
		String start = null;
		Cursor c = db.query("tbl_task", new String[] {"start_date"}, "task_id = ?", taskArg(1), null, null, null);
		if (c.moveToFirst()) {
			start = c.getString(0);
		}
		c.close();
		int days = (int) (getDiffDate(getUserDayDate(start), getUserDayDate(getCurrentDatetime())) / 86400000L);
		float allowed = (days + 1) * current + discr * days * (days + 1) / 2f;
		if (allowed <= 0) {
			return -1000;
		}
		int over = 0;
		c = db.rawQuery("SELECT count(id) FROM tbl_stress WHERE task_id = ?", taskArg(1));
		if (c.moveToFirst()) {
			over = c.getInt(0);
		}
		c.close();
		return Math.round(100f - over * 100f / allowed);
	}

	/**
	 * Task 2 progress in percent: 100 less the mean share of the interval still left when a
	 * cigarette was smoked (logged per smoke by the widgets; on time counts as 0). -1000 without
	 * smokes logged.
	 */
	protected int getTask2Stress() {
		int result = -1000;
		Cursor c = db.rawQuery("SELECT count(id), SUM(CASE WHEN CAST(val AS INTEGER) > 0 THEN CAST(val AS INTEGER) ELSE 0 END)"
				+ " FROM tbl_stress WHERE task_id = ?", taskArg(2));
		if (c.moveToFirst() && c.getInt(0) > 0) {
			result = Math.round(100f - c.getFloat(1) / c.getInt(0));
		}
		c.close();
		return result;
	}

	protected String[] getTask1info(boolean round, boolean influence) {
		return dataHelper.getTask1info(round, influence);
	}

	protected String[] getTask2info(boolean influence) {
		return dataHelper.getTask2info(influence);
	}

	protected int[] getTask3info() {
		return dataHelper.getTask3info();
	}

	protected int[] getTask4info() {
		return dataHelper.getTask4info();
	}

	/* ---------------- Resets ---------------- */

	protected boolean resetSmokeTime() {
		ContentValues cv = new ContentValues();
		cv.put("time", 0);
		cv.put("time_count", 0);
		return db.update("tbl_user", cv, null, null) > 0;
	}

	/**
	 * Deletes the smokes of a R.array.optResetPeriodArray position: all, today, yesterday, last 7
	 * days, last 30 days; with start and end ("yyyy-MM-dd"), that range.
	 */
	protected boolean resetStatistics(int position, String start, String end) {
		int period;
		if (start != null && end != null) {
			period = PERIOD_CUSTOM;
		} else if (position >= 0 && position < RESET_PERIODS.length) {
			period = RESET_PERIODS[position];
		} else {
			return false;
		}
		try {
			if (period == PERIOD_ALL) {
				db.delete("tbl_smoke", null, null);
			} else {
				db.delete("tbl_smoke", "date >= ? AND date < ?", getPeriodBounds(period, start, end));
			}
		} catch (SQLiteException e) {
			return false;
		}
		return true;
	}

	/**
	 * Deletes all statistics, no-smoke periods and tasks, and starts the statistics anew. Brands and
	 * settings stay.
	 */
	protected boolean resetTotal() {
		boolean result = false;
		String now = getCurrentDatetime();
		db.beginTransaction();
		try {
			db.delete("tbl_smoke", null, null);
			db.delete("tbl_nosmoke", null, null);
			db.delete("tbl_task", null, null);
			db.delete("tbl_stress", null, null);
			db.delete("tbl_values", "name IN (?, ?, ?, ?, ?)", new String[] {"no_smoke_mode", "ns_notic_task",
					"nosmoke_checkpoint_shown", "sent_notic_task2", "sent_notic_task3"});
			clearTaskInterfaceLines(1);
			clearTaskInterfaceLines(2);
			clearTaskInterfaceLines(3);
			ContentValues cv = new ContentValues();
			cv.put("time", 0);
			cv.put("time_count", 0);
			cv.put("created", now);
			db.update("tbl_user", cv, null, null);
			db.setTransactionSuccessful();
			result = true;
		} catch (SQLiteException e) {
		} finally {
			db.endTransaction();
		}
		if (result) {
			appRegDate = now;
		}
		noSmokeModeStatic = getNoSmokeMode();
		return result;
	}
}
