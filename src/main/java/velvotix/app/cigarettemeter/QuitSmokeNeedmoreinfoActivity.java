/*
 * Collects the daily cigarette count and quit date needed to switch into no-smoke mode. Initial
 * per-day values come from the saved state or the launching intent. The date button starts at the
 * last smoking date, or now, and opens DatetimeActivity with request code 6, whose result replaces
 * the shown date. OK validates the count, derives the other three per-day values, stores
 * everything through setNosmokeData and finishes with RESULT_OK and MainActivity.needGoToNS set.
 */
package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class QuitSmokeNeedmoreinfoActivity extends BaseActivity {
	private TextView cigaInput;
	private Button btnDate;
	/**
	 * Values from the caller; mPerDay, nPerDay and tPerDay are later scaled by the ratio of the
	 * new count to cigaPerDay.
	 */
	private float cigaPerDay = 0;
	private float mPerDay = 0;
	private float nPerDay = 0;
	private float tPerDay = 0;
	private float finalCigaPerDay;
	/**
	 * The date as shown on the button, in display format; null until onCreate or onActivityResult
	 * sets it.
	 */
	private String nsDate = null;
	/**
	 * 0 selects the USA date format wherever a format is chosen below.
	 */
	private int sWD = 1;
	
	private static final String GA_SCREEN_LABEL = "QUIT SMOKE NMI SCREEN";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quitsmoke_needmoreinfo);
		
		sWD = getStartWeekDay();

		Intent intent = getIntent();
		if (savedInstanceState != null) {
			cigaPerDay = savedInstanceState.getFloat("cigaPerDay");
			mPerDay = savedInstanceState.getFloat("mPerDay");
			nPerDay = savedInstanceState.getFloat("nPerDay");
			tPerDay = savedInstanceState.getFloat("tPerDay");
			nsDate = savedInstanceState.getString("nsDate");
		} else {
			cigaPerDay = intent.getFloatExtra("cigaPerDay", (float) 0);
			mPerDay = intent.getFloatExtra("mPerDay", (float) 0);
			nPerDay = intent.getFloatExtra("nPerDay", (float) 0);
			tPerDay = intent.getFloatExtra("tPerDay", (float) 0);
		}
		cigaInput = (TextView) findViewById(R.id.quitSmokeNeedMoreInfoNumber);
		// Prefilled only for counts of at least 1, rounded to one decimal. Whole values drop the
		// fraction, so 12.0 shows as "12" and 7.5 as "7.5".
		if (cigaPerDay >= (float) 1) {
			String s = null;
			float inputVal = round(cigaPerDay, 1);
			if (inputVal == (int) inputVal) {
				s = Integer.toString((int) inputVal);
			} else {
				s = Float.toString(inputVal);
			}
			cigaInput.setText(s);
		}

		btnDate = (Button) findViewById(R.id.quitSmokeNeedMoreInfoBtnDate);

		String format;
		if(sWD == 0) format = getResources().getString(R.string.datetimeFormatUSA);
		else format = getResources().getString(R.string.datetimeFormat);
		String lastSmokeDate = getLastSmokeDate();
		String dt;
		// A restored nsDate keeps the user's picked date across recreation.
		if (nsDate == null) {
			if (lastSmokeDate != null)
				dt = getDatetimeInFormat(lastSmokeDate, format);
			else
				dt = getDatetimeInFormat(getCurrentDatetime(), format);
			nsDate = dt;
		} else {
			dt = nsDate;
		}
		btnDate.setText(dt);
		
		btnDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QuitSmokeNeedmoreinfoActivity.this, DatetimeActivity.class);
				String format;
				if(sWD == 0) format = getResources().getString(R.string.datetimeFormatUSA);
				else format = getResources().getString(R.string.datetimeFormat);
				// The shown text is turned back into SQL format and then into an int array that
				// seeds the picker.
				final String givenDatetime = getDatetimeInSQLFormat(btnDate.getText().toString(), format);
				int[] data = getDatetimeFromStringToArrayInt(givenDatetime);
				intent.putExtra("in_date", data);
				intent.putExtra("limit_flag", 2);
				startActivityForResult(intent, 6);
			}
		});

		Button btnQSComplete = (Button) findViewById(R.id.quitSmokeNeedMoreInfoBtnOk);
		btnQSComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					finalCigaPerDay = Float.parseFloat(cigaInput.getText().toString());
				} catch (NumberFormatException e) {
					finalCigaPerDay = 0;
				}
				// Unparsable input becomes 0, so empty, zero, negative or above-99 counts all keep
				// the screen open with focus on the field.
				if (finalCigaPerDay <= (float) 0 || finalCigaPerDay > (float) 99) {
					cigaInput.requestFocus();
				} else {
					float fM = 0;
					float fN = 0;
					float fT = 0;
					// Scales the caller's values proportionally. For example, cigaPerDay 20,
					// mPerDay 10 and a new count of 10 give fM 5. tPerDay is not checked and may
					// scale from 0.
					if (cigaPerDay != 0 && mPerDay != 0 && nPerDay != 0) {
						try{
							fM = mPerDay / cigaPerDay * finalCigaPerDay;
							fN = nPerDay / cigaPerDay * finalCigaPerDay;
							fT = tPerDay / cigaPerDay * finalCigaPerDay;
						} catch (ArithmeticException e) {
							sendGASimpleExeption("QuitSmokeNeedmoreinfoActivity:btnQSComplete. ArithmeticException:" + e, false);
							String msg = getResources().getString(R.string.quitSmokeMsgFail);
							Toast.makeText(QuitSmokeNeedmoreinfoActivity.this, msg, Toast.LENGTH_SHORT).show();
							setResult(RESULT_CANCELED);
							finish();
						}
					} else {
						// Without caller values, per-cigarette figures come from the base
						// cigarette info. info[3] divided by info[2] gives the price of one: 100
						// over 20 gives 5, times 10 a day gives fM 50.
						String ciga = getBaseCiga();
						float[] info = getCigaInfoInFloat(ciga);
						float cageOneCiga = (float) 1 / info[2];
						float priceOneCiga = cageOneCiga * info[3];
						fM = priceOneCiga * finalCigaPerDay;
						fN = info[0] * finalCigaPerDay;
						fT = info[1] * finalCigaPerDay;
					}
					float fC = finalCigaPerDay;
					String format;
					if(sWD == 0) format = getResources().getString(R.string.datetimeFormatUSA);
					else format = getResources().getString(R.string.datetimeFormat);
					// Reads the date from the button text, which always mirrors nsDate.
					String sd = getDatetimeInSQLFormat(btnDate.getText().toString(), format);
					boolean rs = setNosmokeData(fC, fM, fN, fT, sd);
					if(rs) {
						String msg = getResources().getString(R.string.quitSmokeMsgSuccess);
						Toast.makeText(QuitSmokeNeedmoreinfoActivity.this, msg, Toast.LENGTH_SHORT).show();
						sendGAEvent(GA_SCREEN_LABEL, "No Smoke Event", "To Life Mode MANUAL", null, (long) 1);
						noSmokeModeStatic = true;
					}
					else {
						String msg = getResources().getString(R.string.quitSmokeMsgFail);
						Toast.makeText(QuitSmokeNeedmoreinfoActivity.this, msg, Toast.LENGTH_SHORT).show();
						sendGASimpleExeption("QuitSmokeNeedmoreinfoActivity. Не удалось перейти в режим Здоровье", true);
					}
					// Runs whether or not setNosmokeData succeeded; a failure only adds the toast
					// and the exception report.
					setResult(RESULT_OK);
					MainActivity.needGoToNS = true;
					finish();
				}
			}
		});

		Button btnQSCancel = (Button) findViewById(R.id.quitSmokeNeedMoreInfoBtnCancel);
		btnQSCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat("cigaPerDay", cigaPerDay);
		outState.putFloat("mPerDay", mPerDay);
		outState.putFloat("nPerDay", nPerDay);
		outState.putFloat("tPerDay", tPerDay);
		outState.putString("nsDate", nsDate);
	}

	@Override
	public void onStart() {
		super.onStart();
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 6:
			if (resultCode == RESULT_OK) {
				final String date = data.getStringExtra("result");
				if (date != null) {
					String format;
					if(sWD == 0) format = getResources().getString(R.string.datetimeFormatUSA);
					else format = getResources().getString(R.string.datetimeFormat);
					nsDate = getDatetimeInFormat(date, format);
					btnDate.setText(nsDate);
					sendGAEvent(GA_SCREEN_LABEL, "No Smoke Event", "To NS Mode With Change Date", nsDate, (long) 1);
				} else {
					sendGASimpleExeption("QuitSmokeNeedmoreinfoActivity:onActivityResult. date == null", true);
				}
			}
			break;
		}
	}
}
