/*
 * Lets the user log several cigarettes at once, for today or yesterday, as a batch of entries with
 * spread-out time offsets. onCreate fills two spinners, one for the period and one for the brand.
 * It then picks the count input: a NumberPicker, or a plain text field below API 11. The Complete
 * button calls setSmokes, which checks the count and turns the period and count into an array of
 * minute offsets. It passes that array with the brand to setSmokeRecord and, for today's entries,
 * updates task 1 through setTaskStress. Out-of-range counts are reported through managed dialogs
 * built in onCreateDialog.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

/**
 * Lint's NewApi check is silenced for the class because NumberPicker calls are made only after the
 * runtime check against APILEVEL_MIN_FORPICKER.
 */
@SuppressLint("NewApi")
public class CustomSmokeActivity extends BaseActivity {

	private static final String GA_SCREEN_LABEL = "ADD SMOKE SCREEN";

	private static final int NULLNUMBER_CUSTOMSMOKE_DIALOG = 11;
	private static final int OUTOFNUMBER_CUSTOMSMOKE_DIALOG = 12;
	/**
	 * NumberPicker exists from API level 11, so below this level the count is typed into
	 * txtCigaNumber instead.
	 */
	private static final int APILEVEL_MIN_FORPICKER = 11;
	/**
	 * Yesterday's batches larger than this count are spread over DAYCIGA_EXTRAINTERVAL_IN_HOURS
	 * instead of DAYCIGA_MAXINTERVAL_IN_HOURS.
	 */
	private static final int DAYCIGA_STANDARTLIMIT = 29;
	/**
	 * Upper bound of one batch: the picker's maximum, the threshold for the out-of-range dialog
	 * and the number inserted into its message.
	 */
	private static final int DAYCIGA_MAXATTIME = 40;
	/**
	 * Shortest gap allowed when today's entries are placed after 8 AM; a shorter gap makes the
	 * spacing fall back to the whole day so far.
	 */
	private static final int CIGA_MININTERVAL_IN_MINUTES = 20;
	private static final int DAYCIGA_MAXINTERVAL_IN_HOURS = 16;
	private static final int DAYCIGA_EXTRAINTERVAL_IN_HOURS = 18;
	private static final int MORNING_IN_HOURS = 8;
	private Spinner spnCiga;
	private ArrayAdapter<String> cigaAdapter;
	private ArrayList<String> cigarette;
	private Spinner spnPeriod;
	private String[] periodList;
	private String LBL_CUSTOMSMOKE_TODAY;
	private String LBL_CUSTOMSMOKE_YESTERDAY;
	private TextView txtCigaNumber;
	private NumberPicker nmpCigaNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_customsmoke);

		LBL_CUSTOMSMOKE_TODAY = getResources().getString(R.string.today);
		LBL_CUSTOMSMOKE_YESTERDAY = getResources().getString(R.string.yesterday);
		String currDate = getCurrentDate();
		// The yesterday option is offered only when today differs from the date part (first ten
		// characters) of appRegDate.
		if (currDate.equals(appRegDate.substring(0, 10))) {
			periodList = new String[1];
			periodList[0] = LBL_CUSTOMSMOKE_TODAY;
		} else {
			periodList = new String[2];
			periodList[0] = LBL_CUSTOMSMOKE_TODAY;
			periodList[1] = LBL_CUSTOMSMOKE_YESTERDAY;
		}
		ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, periodList);
		periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPeriod = (Spinner) findViewById(R.id.spnPeriod);
		spnPeriod.setAdapter(periodAdapter);

		// загружаем список марок из базы
		cigarette = getUserCigaList();
		cigaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cigarette);
		cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spnCiga = (Spinner) findViewById(R.id.spnCigaList);
		spnCiga.setAdapter(cigaAdapter);
		// The brand returned by getTempCiga is preselected by looking up its position in the
		// adapter.
		String tempCiga = getTempCiga();
		int cigaPosition = cigaAdapter.getPosition(tempCiga);
		spnCiga.setSelection(cigaPosition);

		Button btnComplete = (Button) findViewById(R.id.btnCustomSmokeComplete);
		// Exactly one of txtCigaNumber and nmpCigaNumber is assigned, depending on API level;
		// every later use repeats the same check, so the field left null is never touched.
		try {
			if (BaseApp.API_LEVEL < APILEVEL_MIN_FORPICKER) {
				txtCigaNumber = (TextView) findViewById(R.id.txtCigaNumber);
			} else {
				nmpCigaNumber = (NumberPicker) findViewById(R.id.nmpCigaNumber);
				nmpCigaNumber.setMinValue(1);
				nmpCigaNumber.setMaxValue(DAYCIGA_MAXATTIME);
				nmpCigaNumber.setValue(1);
			}
		} catch (NullPointerException e) {
			// If a view lookup fails here, the failure is reported to analytics and the screen is
			// closed.
			sendGASimpleExeption("CustomSmokeActivity. BaseApp.API_LEVEL < 11 (Code Block). NullPointerException:" + e.getMessage(),
					true);
			finish();
		}

		Button btnCancel = (Button) findViewById(R.id.btnCustomSmokeCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeThisActivity();
			}
		});

		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSmokes();
			}
		});

		// The screen name stays set on the tracker, so the app view sent later in onStart is
		// recorded under this label.
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}

	/**
	 * The count comes from the picker (1 to 40) or from the parsed text. Unparsable text leaves it
	 * at 0, which shows the too-few dialog like any value below 1, and values above
	 * DAYCIGA_MAXATTIME show the too-many dialog; in both cases the screen stays open.
	 */
	private void setSmokes() {
		String selectedCiga = spnCiga.getSelectedItem().toString();
		String selectedPeriod = spnPeriod.getSelectedItem().toString();
		int cigaNumber = 0;
		try {
			if (BaseApp.API_LEVEL < APILEVEL_MIN_FORPICKER) {
				cigaNumber = Integer.parseInt(txtCigaNumber.getText().toString());
			} else {
				cigaNumber = nmpCigaNumber.getValue();
			}
		} catch (NumberFormatException e) {
			sendGASimpleExeption("CustomSmokeActivity:setSmokes(). NumberFormatException:" + e, false);
		}
		// проверяем, не вышло ли число за пределы допустимого
		if (cigaNumber < 1) {
			showDialog(NULLNUMBER_CUSTOMSMOKE_DIALOG);
		} else {
			if (cigaNumber > DAYCIGA_MAXATTIME) {
				showDialog(OUTOFNUMBER_CUSTOMSMOKE_DIALOG);
			} else {
				// узнаем за какой период ввели сигареты. сегодня - 1, вчера - 2
				int PERIOD_TODAY = 1;
				int PERIOD_YESTERDAY = 2;
				int selectedPeriodId = 0;
				// The period is identified by comparing the chosen label with the resource
				// strings, so an unknown label aborts without saving.
				if (selectedPeriod.equals(LBL_CUSTOMSMOKE_TODAY)) {
					selectedPeriodId = PERIOD_TODAY;
				} else if (selectedPeriod.equals(LBL_CUSTOMSMOKE_YESTERDAY)) {
					selectedPeriodId = PERIOD_YESTERDAY;
				} else {
					sendGASimpleExeption(
							"CustomSmokeActivity:setSmokes(). Выбран период, которго нет в списке. Добавление данных будет прервано",
							false);
					return;
				}

				// заполняем интервалы между сигаретами в минутах
				int cigatimeCount = 0;
				int offsetTime = 0;
				String timePrefics = "";
				if (selectedPeriodId == PERIOD_TODAY) {
					int todayCurrentDayTimeInMinutes = getTodayMinutes();

					// проверяем, а есть ли время после восьми утра на текущие сутки?
					int todayTimeAfter8AM = todayCurrentDayTimeInMinutes - MORNING_IN_HOURS * 60;
					// Before 8 AM the entries are spread across the minutes elapsed today. For
					// example, at minute 300 with 3 entries the step is 300 / 4 = 75, giving +75,
					// +150, +225; if the division yields 0 (minute 2), the step is forced to 1.
					if (todayTimeAfter8AM < 1) {
						// провреяем, достаточно ли времени в текущих сутках
						int todayTimeBefore8AMBytimeUnits = todayCurrentDayTimeInMinutes / (cigaNumber + 1);
						if (todayTimeBefore8AMBytimeUnits < 1) {
							cigatimeCount = 1;
						} else {
							cigatimeCount = todayTimeBefore8AMBytimeUnits;
						}
					} else {
						// Example at minute 600 with 3 entries: 120 / 4 = 30 is at least 20, so
						// step 30 and offset 480 give +510, +540, +570. At minute 540, 60 / 4 = 15
						// is below 20, so the step becomes 540 / 4 = 135 with no offset: +135,
						// +270, +405.
						int todayTimeAfter8AMByTimeUnits = todayTimeAfter8AM / (cigaNumber + 1);
						// проверяем, достаточно ли времени после восьми утра
						if (todayTimeAfter8AMByTimeUnits < CIGA_MININTERVAL_IN_MINUTES) {
							cigatimeCount = todayCurrentDayTimeInMinutes / (cigaNumber + 1);
						} else {
							cigatimeCount = todayTimeAfter8AMByTimeUnits;
							offsetTime = MORNING_IN_HOURS * 60;
						}
					}
					// A leading plus marks today's offsets; yesterday's keep the minus sign that
					// comes from the negative step.
					timePrefics = "+";
				} else if (selectedPeriodId == PERIOD_YESTERDAY) {
					int yesterdayTime = 0; // длина вчерашнего периода в минутах, со знаком минус
					// Yesterday's window is negative minutes. For example, 10 entries give -960 /
					// 11 = -87 (integer division truncates toward zero), so the offsets run -87 to
					// -870; 30 entries exceed the limit and use -1080 / 31 = -34.
					if (cigaNumber > DAYCIGA_STANDARTLIMIT) {
						yesterdayTime = (60 * DAYCIGA_EXTRAINTERVAL_IN_HOURS) * -1;
					} else {
						yesterdayTime = (60 * DAYCIGA_MAXINTERVAL_IN_HOURS) * -1;
					}

					cigatimeCount = yesterdayTime / (cigaNumber + 1);
				}

				String[] timeCigaArray = new String[cigaNumber];

				// по количеству выкуренных сигарет заполняем массив с
				// временными метками
				for (int i = 0; i < cigaNumber; i++) {
					// The window is split into cigaNumber + 1 parts, so the first entry lies one
					// step from the window start and the last one step short of its end.
					timeCigaArray[i] = timePrefics + Integer.toString((cigatimeCount * (i + 1)) + offsetTime);
				}

				// получаем сведения о задаче 1
				String[] taskInfo = getTask1info(true, false);
				// Task status is read before saving; setTaskStress runs only for today's batches,
				// only with a non-null status and only after setSmokeRecord succeeds.
				String taskStatus = taskInfo[4];

				boolean isseted = setSmokeRecord(selectedCiga, timeCigaArray);
				if (isseted) {
					if (timePrefics.equals("+") && taskStatus != null) {
						setTaskStress(1, cigaNumber, taskStatus);
					}
					String msg = getResources().getString(R.string.addSmoke_successMsg);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

					sendGAEvent(GA_SCREEN_LABEL, "Check Smoke", "Add Smoke Screen", Integer.toString(cigaNumber), 1L);
				} else {
					String msg = getResources().getString(R.string.addSmoke_failMsg);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					sendGASimpleExeption("CustomSmokeActivity:setSmokes(). Выкуренные сигареты не удалось добавить",
							false);
				}

				// The result is OK and the screen closes whether or not the save succeeded; the
				// outcome is shown only in the toast.
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void closeThisActivity() {
		finish();
	}

	/**
	 * Runs when the too-many dialog is confirmed: on the text-field path it puts the maximum back
	 * into the field. removeDialog discards the cached dialog so onCreateDialog builds it anew
	 * next time; the cancel listener below does the same on dismissal.
	 */
	DialogInterface.OnClickListener dialog12ClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			if (BaseApp.API_LEVEL < APILEVEL_MIN_FORPICKER) {
				txtCigaNumber.setText(Integer.toString(DAYCIGA_MAXATTIME));
				txtCigaNumber.requestFocus();
			}
			removeDialog(OUTOFNUMBER_CUSTOMSMOKE_DIALOG);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		Dialog dialog;
		// Ids other than the two local dialogs fall through to the superclass.
		if (id == NULLNUMBER_CUSTOMSMOKE_DIALOG) {
			View title = getLayoutInflater().inflate(R.layout.dialogsmoke_minnumber_header, null);
			adb.setCustomTitle(title);
			adb.setMessage(R.string.dialog11text);
			adb.setPositiveButton(android.R.string.ok, null);
			dialog = adb.create();
		} else if (id == OUTOFNUMBER_CUSTOMSMOKE_DIALOG) {
			View title = getLayoutInflater().inflate(R.layout.dialogsmoke_maxnumber_header, null);
			adb.setCustomTitle(title);
			String text = getResources().getString(R.string.dialog12text);
			// dialog12text is used as a format string that receives DAYCIGA_MAXATTIME as its one
			// argument.
			String formatedText = String.format(text, DAYCIGA_MAXATTIME);
			adb.setMessage(formatedText);
			adb.setPositiveButton(android.R.string.ok, dialog12ClickListener);
			adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (BaseApp.API_LEVEL < APILEVEL_MIN_FORPICKER) {
						txtCigaNumber.setText(Integer.toString(DAYCIGA_MAXATTIME));
						txtCigaNumber.requestFocus();
					}
					removeDialog(OUTOFNUMBER_CUSTOMSMOKE_DIALOG);
				}
			});
			dialog = adb.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// send a screen view to Analytics
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
}
