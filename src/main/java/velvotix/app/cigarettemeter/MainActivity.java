package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Launcher, also opened by the widgets and the notifications. Smoking mode shows the five info
 * lines, the brand for the next smoke and the smoke button with the widgets' task states; no-smoke
 * mode shows the no-smoke figures and the checkpoint reached.
 */
public class MainActivity extends BaseActivity {
	private static final String GA_SCREEN_LABEL = "MAIN SCREEN";
	private static final int QUITSMOKE_INTERFACE = 1;
	/**
	 * The same task states as the widgets' taskLimit: set by showData, read by setSmoke.
	 */
	private static final int TASK_LIMIT1 = 1;
	private static final int TASK_LIMIT2 = 3;
	private static final int TASK_STOP = 2;
	private static final int[] LINES = {R.id.txtMainLine1, R.id.txtMainLine2, R.id.txtMainLine3,
		R.id.txtMainLine4, R.id.txtMainLine5};
	private static final int[] BUTTONS = {R.id.btnMainSmoke, R.id.btnMainQuitSmoke, R.id.btnMainCheckpoint,
		R.id.btnMainOptions, R.id.btnMainDiary, R.id.btnMainAnalytics, R.id.btnMainHelp};

	/**
	 * Set by QuitSmokeNeedmoreinfoActivity after no-smoke mode was entered; onResume acts on it.
	 */
	public static boolean needGoToNS = false;

	private DataHelper dHelper;
	private int taskLimit = 0;
	private int checkPoint = 0;
	private int checkPointTime = 0;
	private Spinner spnCiga;
	private ArrayAdapter<String> cigaAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		spnCiga = (Spinner) findViewById(R.id.spnMainCiga);
		setCigaList();
		spnCiga.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				String ciga = cigaAdapter.getItem(pos);
				// Re-selecting the brand already in use writes nothing.
				if (!ciga.equals(getTempCiga())) setTempCiga(ciga);
			}
			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(btnListener);
		}

		if (savedInstanceState == null) {
			if (getHelpPagesDisplay()) {
				Intent intent = new Intent(this, HelperActivity.class);
				intent.putExtra("autoShow", true);
				startActivity(intent);
			}
			// Started last so the brand setup comes first, the help page after it.
			if (cigaAdapter.getCount() == 0) {
				startActivity(new Intent(this, OptionsActivity.class));
			}
		}
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A total reset wipes the brands too.
		if (mainCigaListMustRefresh || noSmokeInterfaceMustRefresh) {
			mainCigaListMustRefresh = false;
			noSmokeInterfaceMustRefresh = false;
			setCigaList();
		}
		// Other screens change the data without a flag, so everything is read again. A fresh
		// DataHelper, since it reads the user day start only when made.
		dHelper = new DataHelper(this);
		showData();
		if (needGoToNS) {
			needGoToNS = false;
			// The flag is set even when storing the no-smoke data failed.
			if (noSmokeModeStatic) openCheckpoint();
		}
		// Nothing else starts them; each stops itself when nothing needs it.
		startService(new Intent(this, HealthService.class));
		startService(new Intent(this, TaskService.class));
	}

	@Override
	public void onStart() {
		super.onStart();
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnMainSmoke:
				setSmoke();
				break;
			case R.id.btnMainQuitSmoke:
				startActivityForResult(new Intent(MainActivity.this, QuitSmokeActivity.class), QUITSMOKE_INTERFACE);
				break;
			case R.id.btnMainCheckpoint:
				openCheckpoint();
				break;
			case R.id.btnMainOptions:
				startActivity(new Intent(MainActivity.this, OptionsActivity.class));
				break;
			case R.id.btnMainDiary:
				startActivity(new Intent(MainActivity.this, DiaryActivity.class));
				break;
			case R.id.btnMainAnalytics:
				startActivity(new Intent(MainActivity.this, AnalyticsActivity.class));
				break;
			case R.id.btnMainHelp:
				startActivity(new Intent(MainActivity.this, HelperActivity.class));
				break;
			}
		}
	};

	private void setCigaList() {
		cigaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getUserCigaList());
		cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCiga.setAdapter(cigaAdapter);
	}

	/**
	 * Reads the mode from the database and fills the screen for it, as the widgets' getData does.
	 */
	private void showData() {
		noSmokeModeStatic = dHelper.getNoSmokeMode();
		String[][] lines = new String[5][];
		if (!noSmokeModeStatic) {
			for (int i = 0; i < 5; i++) lines[i] = dHelper.getInterfaceData(i + 1);

			int pos = cigaAdapter.getPosition(getTempCiga());
			if (pos >= 0) spnCiga.setSelection(pos);

			String stop = null;
			taskLimit = 0;
			// A completed task 3 ends smoking as task 1 state 2 does.
			int t1State = dHelper.isTask3Complete() ? 2 : dHelper.getTask1State(dHelper.getCCount(1));
			if (t1State == 2) {
				taskLimit = TASK_STOP;
			} else if (t1State == 1) {
				taskLimit = TASK_LIMIT1;
				stop = getString(R.string.main_limitReached);
			} else {
				int sec = 0;
				try {
					// null (no task 2) throws too and leaves 0.
					sec = Integer.parseInt(dHelper.getTask2info(true)[4]);
				} catch (NumberFormatException e) {}
				if (sec > 0) {
					taskLimit = TASK_LIMIT2;
					stop = String.format(getString(R.string.main_nextSmoke), dHelper.getFloorTime(sec));
				}
			}
			TextView txtStop = (TextView) findViewById(R.id.txtMainStopSmoke);
			txtStop.setText(stop);
			txtStop.setVisibility(stop == null ? View.GONE : View.VISIBLE);
			findViewById(R.id.btnMainSmoke).setVisibility(taskLimit == TASK_STOP ? View.GONE : View.VISIBLE);
			findViewById(R.id.txtMainEndSmoke).setVisibility(taskLimit == TASK_STOP ? View.VISIBLE : View.GONE);
		} else {
			lines = dHelper.getNoSmokeInfo();

			checkPointTime = dHelper.getNoSmokeSec();
			checkPoint = dHelper.getNoSmokeCurrentCP(checkPointTime / 3600);
			int next = dHelper.getNoSmokeNextCPTime(checkPoint, checkPointTime);
			Button btnCheckpoint = (Button) findViewById(R.id.btnMainCheckpoint);
			btnCheckpoint.setText(getResources().getStringArray(R.array.checkpointDescriptsArray)[checkPoint]);
			TextView txtNextCP = (TextView) findViewById(R.id.txtMainNextCP);
			// Past the last checkpoint next is negative.
			if (next < 0) {
				txtNextCP.setVisibility(View.GONE);
			} else {
				txtNextCP.setText(getString(R.string.widget_toNextCP) + " "
						+ dHelper.formatedTimeLong(dHelper.formatedTimeLong(next)));
				txtNextCP.setVisibility(View.VISIBLE);
			}
		}
		for (int i = 0; i < LINES.length; i++) {
			((TextView) findViewById(LINES[i])).setText(lines[i][0] + " " + lines[i][1] + " " + lines[i][2]);
		}
		// Line 5 only with the Pro gate open; the no-smoke rows all show.
		findViewById(LINES[4]).setVisibility(noSmokeModeStatic || advertOff ? View.VISIBLE : View.GONE);
		findViewById(R.id.layMainSmoke).setVisibility(noSmokeModeStatic ? View.GONE : View.VISIBLE);
		findViewById(R.id.layMainNoSmoke).setVisibility(noSmokeModeStatic ? View.VISIBLE : View.GONE);
	}

	/**
	 * Records one smoke now, as the widgets' setData does: task 2 state is read before the record.
	 */
	private void setSmoke() {
		int[] t2data = dHelper.getTask2State();
		long sId = dHelper.setSRecord();
		if (taskLimit == TASK_LIMIT1) {
			dHelper.setTask1Stress();
		}
		if (sId >= 0 && t2data != null) {
			dHelper.setTask2Stress(t2data[1], sId);
		}
		Toast.makeText(this, R.string.msgSmokeComplete, Toast.LENGTH_SHORT).show();
		sendGAEvent(GA_SCREEN_LABEL, "Check Smoke", "Main Screen", null, 1L);
		showData();
	}

	private void openCheckpoint() {
		Intent intent = new Intent(this, QuitSmokeCheckpointActivity.class);
		intent.putExtra("checkPoint", checkPoint);
		intent.putExtra("checkPointTime", checkPointTime);
		startActivity(intent);
	}
}
