/*
 * Screen that records one smoked cigarette at a chosen date and time, or edits an existing record
 * when it is given a positive id. onCreate takes the starting values from the saved state or the
 * launching intent, fills the date picker, time picker and cigarette spinner, and limits the date
 * range. The Complete button calls setSmokes, which turns the picked values into a "date time"
 * string and either edits or adds the record, then closes the screen. onSaveInstanceState stores
 * the four starting values under the same keys onCreate reads back.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddOneSmokeActivity extends BaseActivity {

	private static final String GA_SCREEN_LABEL = "ADD ONE SMOKE SCREEN";
	private DatePicker dtpDate;
	private TimePicker tpkTime;
	private Spinner spnCiga;
	private ArrayList<String> cigarette;
	private ArrayAdapter<String> cigaAdapter;
	
	/**
	 * Starting values: inDate holds year, 1-based month and day; inTime holds hour and minute; an
	 * inId above zero switches the screen into edit mode.
	 */
	private int[] inDate;
	private int[] inTime;
	private int inId;
	private String inCiga;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_addonesmoke);
		
		// Check whether we're recreating a previously destroyed instance
		Intent intent = getIntent();
		// Saved state wins over the intent, so a recreated screen reuses the values it was first
		// opened with.
		if (savedInstanceState != null) {
			inDate = savedInstanceState.getIntArray("in_date");
			inTime = savedInstanceState.getIntArray("in_time");
			inId = savedInstanceState.getInt("in_id", 0);
			inCiga = savedInstanceState.getString("in_ciga");
		  	} else {
			inDate = intent.getIntArrayExtra("in_date");
			inTime = intent.getIntArrayExtra("in_time");
			inId = intent.getIntExtra("in_id", 0);
			inCiga = intent.getStringExtra("in_ciga");
		  	}
		
		// In edit mode only the title and description texts change; the rest of the screen is the
		// same as for adding.
		if (inId > 0) {
			TextView lblTv = (TextView) findViewById(R.id.txtCustomSmoke_label);
			TextView desclTv = (TextView) findViewById(R.id.txtCustomSmoke_descript);
			
			lblTv.setText(R.string.addOneSmokeEdit_label);
			desclTv.setText(R.string.addOneSmokeEdit_descript);
		}
		
		dtpDate = (DatePicker) findViewById(R.id.datePicker1);
		tpkTime = (TimePicker) findViewById(R.id.timePicker1);
		
		cigarette = getUserCigaList();
		
		cigaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cigarette);
		cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spnCiga = (Spinner) findViewById(R.id.spnCigaList); 
		spnCiga.setAdapter(cigaAdapter);
		
		// The incoming cigarette is selected when the list contains it; otherwise the spinner
		// falls back to the position of getTempCiga(). If neither name is in the list, getPosition
		// gives -1.
		String tempCiga = getTempCiga();
		int cigaPosition = cigaAdapter.getPosition(tempCiga);
		if (inCiga != null) {
			int inCPos = cigaAdapter.getPosition(inCiga);
			if (inCPos >= 0) {
				spnCiga.setSelection(inCPos);
				} else {
					spnCiga.setSelection(cigaPosition);
				}
			} else {
				spnCiga.setSelection(cigaPosition);
			}
		
		// setMinDate and setMaxDate exist only from API 11. Within the first day after
		// registration, the earliest date is one day before registration. For example, registered
		// 10 hours ago gives an earliest date 34 hours ago; later, the earliest date is the
		// registration time itself. A failure here is only logged.
		if (BaseApp.API_LEVEL >= 11) {
			try {
				// установка максимальной и минимальной даты в зависимости от версии андроида
				long appCreated = getAppRegTimestamp();
				long currTime = System.currentTimeMillis();
				if (currTime - appCreated <= 24*60*60*1000) { // Если прошло меньше суток с момента первого запуска приложения
					dtpDate.setMinDate(appCreated - 24*60*60*1000); // разрешаем добавлять сигареты на сутки назат
				} else { 
					dtpDate.setMinDate(appCreated); // иначе разрешаем добавлять сигареты на дату первого запуска
				}
					dtpDate.setMaxDate(currTime); // и только до сей минуты
				} catch (IllegalStateException e) { // пока ничего не делаем - сообщение об ошибке можно посмотреть в дебаге
					Log.d(BaseApp.TAG, "AddOneSmokeActivity IllegalStateException:" + e);
				}
			}
			
		// The 24-hour view is switched on only when getStartWeekDay() returns 1; otherwise the
		// picker keeps its default mode.
		if (getStartWeekDay() == 1) { // Сравниваем начало недели с текущей локалью
			tpkTime.setIs24HourView(true);
			}
		
		if (inDate != null) {
			try {
				// A failure here, such as a short array, is reported to analytics and the picker
				// keeps its current date.
				dtpDate.updateDate(inDate[0], inDate[1]-1, inDate[2]); // DatePicker дата представлена в виде Год, месяц (отчитывается с 0), день
				} catch (Exception e) {
					sendGASimpleExeption("AddOneSmokeActivity. dtpDate.updateDate. Exception:" + e.toString(), false);
					}
			}
		if (inTime != null) {
			try {
				tpkTime.setCurrentHour(inTime[0]);
				tpkTime.setCurrentMinute(inTime[1]);
				} catch (Exception e) {
					sendGASimpleExeption("AddOneSmokeActivity. tpkTime.setCurrentHour/Minute. Exception:" + e.toString(), false);
					}
			} else {
				// Without an incoming time only the hour is moved to the current hour; the minute
				// stays at the picker's value, and any error is ignored.
				try {
					Date date = new Date();
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.setTime(date);
					int h = calendar.get(Calendar.HOUR_OF_DAY);
					tpkTime.setCurrentHour(h);
					} catch (Exception e) {
						}
				}
		
		Button btnComplete = (Button) findViewById(R.id.btnCustomSmokeComplete);
		btnComplete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setSmokes();
				}
		  });
		
		Button btnCancel = (Button) findViewById(R.id.btnCustomSmokeCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish(); 
				}
		  });
		
		// --БЛОК Google Analytics--
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
		// --/БЛОК Google Analytics--
	  }
	
	/**
	 * Reads the spinner, date picker and time picker, then saves through editSmokeItem or
	 * setSmokeRecord. Both take the same "date time" text.
	 */
	private void setSmokes() {
		// получение значений полей даты, времени и сигареты
		String selectedCiga = spnCiga.getSelectedItem().toString();
		int year = dtpDate.getYear();
		// DatePicker months start at 0, so 1 is added back, mirroring the subtraction made when
		// the date was set.
		int month = dtpDate.getMonth() + 1;
		int day = dtpDate.getDayOfMonth();
		String extDate = year + "-" + getStringDateFromInteger(month) + "-" + getStringDateFromInteger(day);
		// Seconds are always written as 00 because the time picker has no seconds.
		String extTime = getStringDateFromInteger(tpkTime.getCurrentHour()) + ":" + getStringDateFromInteger(tpkTime.getCurrentMinute()) + ":00";
		
		// The same id that put the screen into edit mode chooses an update instead of an insert.
		if (inId > 0) { // если мы редактируем запись
			if (editSmokeItem(inId, selectedCiga, extDate + " " + extTime)) {
				String msg = getResources().getString(R.string.addSmokeOneEdit_successMsg);
				Toast toast = Toast.makeText(this,
					     msg, Toast.LENGTH_SHORT);
					toast.show();
					
				// --БЛОК Google Analytics--
				sendGAEvent(GA_SCREEN_LABEL, "Edit Smoke Item", "Edit", selectedCiga, 1L);
				selectedCiga = null;
				// --/БЛОК  Google Analytics--
			} else { // логируем ошибку
				String msg = getResources().getString(R.string.addSmokeOneEdit_failMsg);
				Toast toast = Toast.makeText(this,
					     msg, Toast.LENGTH_SHORT);
					toast.show();
					
				sendGASimpleExeption("AddOneSmokeActivity:setSmokes(). Выкуренную сигарету не удалось изменить", false);
				}
			} else {
				if (setSmokeRecord(selectedCiga, extDate + " " + extTime)) {
					String msg = getResources().getString(R.string.addSmokeOne_successMsg);
					Toast toast = Toast.makeText(this,
						     msg, Toast.LENGTH_SHORT);
						toast.show();
						
					// --БЛОК Google Analytics--
					sendGAEvent(GA_SCREEN_LABEL, "Check Smoke", "Add One Smoke Screen", selectedCiga, 1L);
					// --/БЛОК Google Analytics--
				} else { // логируем ошибку
					String msg = getResources().getString(R.string.addSmokeOne_failMsg);
					Toast toast = Toast.makeText(this,
						     msg, Toast.LENGTH_SHORT);
						toast.show();
						
					sendGASimpleExeption("AddOneSmokeActivity:setSmokes(). Выкуренную сигарету не удалось добавить", false);
					}
				}
			// RESULT_OK is returned even when saving failed; a failure only shows its toast and an
			// analytics exception.
			setResult(RESULT_OK);
			finish();
		}
	  
	  
	// Сохранение состояния
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
	    // Only the starting values are stored, not what the user has changed in the pickers.
	    super.onSaveInstanceState(outState);

	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
	    outState.putIntArray("in_date", inDate);
	    outState.putIntArray("in_time", inTime);
	    outState.putInt("in_id", inId);
	    outState.putString("in_ciga", inCiga);
	  }
	
	//--БЛОК Google Analytics--
	@Override
	public void onStart() {
	    super.onStart();
	    // An app-view hit is sent on every start, using the screen name that was set in onCreate.
	    BaseApp.getGaTracker().send(MapBuilder
	        .createAppView()
	        .build());
	  }
	//--/БЛОК Google Analytics--
		

}
