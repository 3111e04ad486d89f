/*
 * Lets the user pick a start and end date, or a single date, and hands the result back to the
 * calling screen. onCreate reads two three-element string arrays of year, month and day, either
 * from saved state or from the launching intent. It limits both pickers to the span from the app's
 * registration time to now, then loads the arrays into the pickers. The complete button writes the
 * picker values back into the arrays, and sendData returns them with RESULT_OK; cancel returns
 * RESULT_CANCELED.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class DateActivity extends BaseActivity {
	
	private static final String GA_SCREEN_LABEL = "DATE SCREEN";

	
	/**
	 * Holds year, month counted from 1, and day as strings; onCreate parses them without checks,
	 * so both arrays must be non-null with three numeric entries.
	 */
	String[] arrStartDate = null;
	String[] arrEndDate = null;
    /**
     * When true the end-date section is hidden, but the end picker is still loaded in onCreate and
     * read on completion.
     */
    boolean single_date = false;
	
	
	DatePicker dtpStart, dtpEnd;
	
	@SuppressLint("NewApi")
	@Override   
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_date);
		
		if (getResources().getString(R.string.screen_type).equals("phone")) {
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		Intent intent = getIntent();
		// Saved state is preferred over the intent so the incoming values survive recreation of
		// the activity.
		if (savedInstanceState != null) {
			arrStartDate = savedInstanceState.getStringArray("start_date");
			arrEndDate = savedInstanceState.getStringArray("end_date");
			single_date = savedInstanceState.getBoolean("single_date", false);
        } else {
        	arrStartDate = intent.getStringArrayExtra("start_date");
        	arrEndDate = intent.getStringArrayExtra("end_date");
        	single_date = intent.getBooleanExtra("single_date", false);
        }


    	if (single_date) {
    		TextView txtDateDialog_label = (TextView) findViewById(R.id.txtDateDialog_label);
   		txtDateDialog_label.setText(R.string.txtDateDialogOne_label);

    		TextView txtDateDialog_descript = (TextView) findViewById(R.id.txtDateDialog_descript);

    		RelativeLayout layCalendarEndCont;
    		layCalendarEndCont = (RelativeLayout) findViewById(R.id.layCalendarEndCont);
    		TextView lblDateStart = (TextView) findViewById(R.id.lblDateStart);
    		
    		layCalendarEndCont.setVisibility(android.view.View.GONE);
    		lblDateStart.setVisibility(android.view.View.GONE);
    		txtDateDialog_descript.setVisibility(android.view.View.GONE);
   	 }
	
		dtpStart = (DatePicker) findViewById(R.id.dtpDateStart);
		dtpEnd = (DatePicker) findViewById(R.id.dtpDateEnd);
		
		// setMinDate and setMaxDate exist only from API 11, so on older devices the pickers stay
		// unbounded.
		if (BaseApp.API_LEVEL >= 11) {
			try {
				long appCreated = getAppRegTimestamp();
				long currTime = System.currentTimeMillis();
				
				
				// 86400000 ms is one day. If the app was registered within the last day, the lower
				// bound moves one day before registration; e.g. five hours ago gives a difference
				// of 18000000, which is within a day, so the minimum is appCreated minus 86400000.
				// Otherwise the minimum is the registration time itself.
				if ( (currTime - appCreated) <= 86400000) {
					dtpEnd.setMinDate(appCreated - 86400000);
					dtpStart.setMinDate(appCreated - 86400000);
				} else {
					dtpEnd.setMinDate(appCreated);
					dtpStart.setMinDate(appCreated);
				}
				
				dtpEnd.setMaxDate(currTime);
				dtpStart.setMaxDate(currTime);

				} catch (IllegalStateException e) {
				Log.d(BaseApp.TAG, "AddOneSmokeActivity IllegalStateException:" + e);
			}
		}
		
		// DatePicker counts months from 0, so a stored month of 3 is passed as 2; the click
		// handler adds 1 back.
		dtpStart.updateDate(
				Integer.parseInt(arrStartDate[0]),
				Integer.parseInt(arrStartDate[1]) - 1,
				Integer.parseInt(arrStartDate[2])
				);     
		
		dtpEnd.updateDate(
				Integer.parseInt(arrEndDate[0]),
				Integer.parseInt(arrEndDate[1]) - 1,
				Integer.parseInt(arrEndDate[2])
				);                
		
		// Set button listeners
		Button btnPeriodComplete = (Button) findViewById(R.id.btnPeriodComplete);
		
		btnPeriodComplete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				int year = dtpStart.getYear();
				int month = dtpStart.getMonth() + 1;
				int day = dtpStart.getDayOfMonth();

				// Overwrites the arrays in place, so sendData returns the same array objects that
				// onCreate loaded.
				arrStartDate[0] = Integer.toString(year);
				arrStartDate[1] = getStringDateFromInteger(month);
				arrStartDate[2] = getStringDateFromInteger(day);

				year = dtpEnd.getYear();
				month = dtpEnd.getMonth() + 1;
				day = dtpEnd.getDayOfMonth();

				arrEndDate[0] = Integer.toString(year);
				arrEndDate[1] = getStringDateFromInteger(month);
				arrEndDate[2] = getStringDateFromInteger(day);

				sendData();
			}
		});
		
		
		Button btnPeriodCancel = (Button) findViewById(R.id.btnPeriodCancel); 
		btnPeriodCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}

		});	
	    
        // The screen name is set here so the app-view hit sent in onStart, which runs after
        // onCreate, is tagged with it.
        BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}
	
	
	private void sendData() {
		Intent intent = new Intent();
		
		intent.putExtra("start_date", arrStartDate);
		intent.putExtra("end_date", arrEndDate);
		
		setResult(RESULT_OK, intent);
		finish();

	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("start_date", arrStartDate);
        outState.putStringArray("end_date", arrEndDate);
        outState.putBoolean("single_date", single_date);
	}
	
    @Override
  	 public void onStart() {
  	   super.onStart();
  	   BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
  	 }

}
