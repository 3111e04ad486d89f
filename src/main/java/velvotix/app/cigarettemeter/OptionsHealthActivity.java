/*
 * Edits the no-smoking start date and toggles its notification. The date button shows the stored
 * date in a format chosen by the week-start setting. Tapping it converts that text back to numbers
 * and opens DatetimeActivity for result code 6. onActivityResult stores the picked date and
 * refreshes the button only if the save succeeds. Checkbox changes are written straight away, each
 * with an analytics event.
 */
package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class OptionsHealthActivity extends BaseActivity {
	// Labels
	private static final String GA_SCREEN_LABEL = "HEALTH SETTINGS TAB";
	/**
	 * A value of 0 selects the US date format. The same choice must be used to show the date on
	 * the button and to parse it back on click.
	 */
	private int sWD = 1; // Параметр определяет формат начала недели
	private Button btnDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_tab_health);
	        // формат недели
	        sWD = getStartWeekDay();
	        // - Date Button
	        btnDate = (Button) findViewById(R.id.optHealthBtnDate);
	        // The button text is the only copy of the date kept on screen, and the click handler
	        // parses it back in the same format.
	        String date = getDatetimeInFormat(getNoSmokeDate(), (sWD == 0) ? getResources().getString(R.string.datetimeFormatUSA) : getResources().getString(R.string.datetimeFormat));
	        if (date != null) btnDate.setText(date);
	        btnDate.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		Intent intent = new Intent(OptionsHealthActivity.this, DatetimeActivity.class);
	        		// The shown date is converted back to SQL form, then to an int array, for
	        		// DatetimeActivity. limit_flag 2 is passed along, and request code 6 is
	        		// matched in onActivityResult.
	        		int[] data = getDatetimeFromStringToArrayInt(getDatetimeInSQLFormat(btnDate.getText().toString(), (sWD == 0) ? getResources().getString(R.string.datetimeFormatUSA) : getResources().getString(R.string.datetimeFormat)));
	        		intent.putExtra("in_date", data);
	        		intent.putExtra("limit_flag", 2);
	        		startActivityForResult(intent, 6);
	        	};
	        });
	        // - NoSmoke Notic Checkbox
	        CheckBox chkHealthNotic = (CheckBox) findViewById(R.id.chkHealthNotic);
	        // The checked state is set before the listener is attached, so setting it up does not
	        // save the value or send an event.
	        if (getNoSmokeNotic()) chkHealthNotic.setChecked(true);
	        else chkHealthNotic.setChecked(false);
	        chkHealthNotic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					setNoSmokeNotic(true);
					sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "No Smoke Notic", "ON", 1L);
				} else {
					setNoSmokeNotic(false);
					sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "No Smoke Notic", "OFF", 1L);
				}
			}
	        });
	        // Track screen
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);

	}
	
	// Google Analytics
  	public void onStart() {
          super.onStart();
	     BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	// Обработка результата выбора даты
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only request 6, with RESULT_OK and a non-null "result", is handled; a cancelled picker
	    // leaves both the stored date and the button unchanged.
	    if (requestCode == 6) {
	    	if (resultCode == RESULT_OK) {
	    		String date = data.getStringExtra("result");
	    		if (date != null) {
	    			// The button is relabelled only when editNoSmokeDate succeeds. On failure it
	    			// keeps showing the previously stored date, and a long toast reports the
	    			// error.
	    			if (editNoSmokeDate(date)) {
	    				btnDate.setText(getDatetimeInFormat(date, (sWD == 0) ? getResources().getString(R.string.datetimeFormatUSA) : getResources().getString(R.string.datetimeFormat)));
	    				String msg = getResources().getString(R.string.optHealth_msgSuccess);
	    				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	    				sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "No Smoke Date", date, 1L);
	    			} else {
	    				String msg = getResources().getString(R.string.optHealth_msgFail);
	    				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}
	    }
	}
	
}
