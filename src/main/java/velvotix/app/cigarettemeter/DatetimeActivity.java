/*
 * Lets the user pick one date and time and returns them to the caller as a single string. onCreate
 * takes a preset int array and a limit flag, from saved state or from the intent, then optionally
 * bounds the date picker and preloads both pickers. sendData reads the pickers and returns the
 * text under "result" with RESULT_OK; cancel returns RESULT_CANCELED.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatetimeActivity extends BaseActivity {
	
	private DatePicker dtpDate;
	private TimePicker tpkTime;
	/**
	 * Laid out as year, month counted from 1, day, hour and minute; a null array or a year of 0
	 * means there is no preset.
	 */
	private int[] inDatetime;
	/**
	 * 1 allows only dates from now on, 2 only dates up to now, and any other value sets no bound.
	 */
	private int limit_flag = 0;

	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_datetime);
		
		if (getResources().getString(R.string.screen_type).equals("phone")) {
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		
		Intent intent = getIntent();
		
		if (savedInstanceState != null) {
			inDatetime = savedInstanceState.getIntArray("in_date");
			limit_flag = savedInstanceState.getInt("limit_flag");
        } else {
    		inDatetime = intent.getIntArrayExtra("in_date");
    		limit_flag = intent.getIntExtra("limit_flag", 0);
        }


		dtpDate = (DatePicker) findViewById(R.id.datePicker1);
		tpkTime = (TimePicker) findViewById(R.id.timePicker1);
		
		if (BaseApp.API_LEVEL >= 11) {
			long currTime = System.currentTimeMillis();
			
			try {
				if (limit_flag == 1) {
					// The ten-second margin keeps the lower bound just below the current moment,
					// so today stays selectable.
					dtpDate.setMinDate(currTime - 10000); // 10 seconds 
				} else if (limit_flag == 2) { // Только до текущей даты
					dtpDate.setMaxDate(currTime);
				}
					
			} catch (IllegalStateException e) {
				Log.d(BaseApp.TAG, "DatetimeActivity IllegalStateException:" + e);
				sendGASimpleExeption("DatetimeActivity:onCreate. IllegalStateException:" + e, true);
			}
			

		}
		
		// 24-hour view depends on the week start setting
		if (getStartWeekDay() == 1) {
			tpkTime.setIs24HourView(true);
		}
		
		if ((inDatetime != null) && (inDatetime[0] != 0 )){
			try {
				// The month is reduced by 1 because DatePicker counts months from 0; if this
				// fails, the error is reported and the pickers keep their defaults.
				dtpDate.updateDate(inDatetime[0], inDatetime[1] - 1, inDatetime[2]);
				tpkTime.setCurrentHour(inDatetime[3]);
				tpkTime.setCurrentMinute(inDatetime[4]);
			} catch (Exception e) {
				sendGASimpleExeption("DatetimeActivity. dtpDate.updateDate. Exception:" + e , false);
			}
		} else {
			// With no preset, the date picker keeps its default and only the hour is set to the
			// current hour of day.
			try {
				Date date = new Date();
				
				Calendar calendar = GregorianCalendar.getInstance(); 
				calendar.setTime(date); 
				
				int h = calendar.get(Calendar.HOUR_OF_DAY);
				tpkTime.setCurrentHour(h);
			} catch (Exception e) {
				sendGASimpleExeption("DatetimeActivity:onCreate. Exception:" + e , true);
			}
		}
		
		
		Button btnComplete = (Button) findViewById(R.id.btnCustomSmokeComplete);
		
		btnComplete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendData();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCustomSmokeCancel); 
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});			

	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the incoming preset and flag are saved, not the values currently shown in the
        // pickers.
        outState.putIntArray("in_date", inDatetime);
        outState.putInt("limit_flag", limit_flag);
	}
	
	
	private void sendData() {
		
		int year = dtpDate.getYear();
		int month = dtpDate.getMonth() + 1;
		int day = dtpDate.getDayOfMonth();
		// The result is year, month and day joined by dashes, then one space, then hour and minute
		// joined by colons with a fixed seconds field of 00.
		String extDate = year + "-" + getStringDateFromInteger(month) + "-" + getStringDateFromInteger(day);
		
		String extTime = getStringDateFromInteger(tpkTime.getCurrentHour()) + ":" + getStringDateFromInteger(tpkTime.getCurrentMinute()) + ":00";
		
		Intent intent = new Intent();
		String result = extDate + " " + extTime;
		intent.putExtra("result", result);
		setResult(RESULT_OK, intent);
		
		finish();

	}

}
