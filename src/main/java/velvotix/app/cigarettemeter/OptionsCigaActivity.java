/*
 * Drives the settings screen of the cigarette tracker, where the week start day, user day,
 * currency and cigarette brand spinners each store a new choice as soon as the selection changes.
 * Each save compares against a remembered start value, so picking the value already stored writes
 * nothing. Brands are added and edited in CustomCigaActivity, which is started for a result with
 * request codes 1 and 2, and onActivityResult merges each result into cigaAdapter. The info and
 * delete prompts are managed dialogs keyed by int ids and rebuilt for the current brand through
 * removeDialog. Boolean flags, kept across rotation in the saved Bundle, decide whether the
 * first-start prompt or the add screen opens, and finish refuses to close while no brand exists.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

/**
 * Uses BaseActivity for the setting and brand getters and setters, the analytics helpers, and the
 * shared fields advertOff, ads_counter and mainCigaListMustRefresh.
 */
public class OptionsCigaActivity extends BaseActivity {
	
	private static final String GA_SCREEN_LABEL = "BASE SETTINGS TAB"; //дополнение к названию GA-экрана
	private static final int HELP_CPANEL_PAGENUMBER = 10; //номер страницы хелпера с понятиями Цена/Никотин/Смола
	private static final int HELP_USERDAY_PAGENUMBER = 25; //номер страницы хелпера с назначением начального дня дня.
	
	/**
	 * These ids are the keys passed to showDialog and removeDialog and matched in onCreateDialog,
	 * so they must stay distinct.
	 */
	private static final int FIRSTSTART_STARTSETT_DIALOG = 3; //диалог сообщающий о необходимости добавить первую марку сигарет в приложение
	private static final int CIGAINFO_STARTSETT_DIALOG = 8; //sdialog с инфо о сигаретах
	private static final int CIGADELETE_STARTSETT_DIALOG = 9; //smartDialog для удаления марки сигарет 
	
	/**
	 * Brand names loaded in onCreate; its size decides the first-start path, the initial
	 * visibility of the delete button and whether saveOptions writes anything.
	 */
	private ArrayList<String> cigarette;
	private ArrayList<String> currencyList;
	private ArrayAdapter<String> cigaAdapter;
	private Spinner spnCiga;
	private Spinner spnWeekday;
	private Spinner spnUserDay;
	private Spinner spnCurrency;
	private Button btnCigaDelete;
	
	private boolean customCigaDialogOpened;//=1 когда открыт кастомный диалог настройки парам-в сигарет
	private boolean firstStartDialogOpened;//=1 когда открыт диалог по случаю первого запуска
	private boolean firstCigaAdded = false; //=1 когда пользователь добавил первую марку сигарет
	/**
	 * Read from storage only on a fresh start; after rotation it comes from the Bundle, so the
	 * first-start decision does not change in the middle of the flow.
	 */
	boolean firstStart;
	/**
	 * startWeekdayPoint, startPointCiga, startUserDayPoint and baseCurrency hold the last stored
	 * value of each setting; the save methods compare against them, so a listener call for an
	 * unchanged selection writes nothing.
	 */
	private int startWeekdayPoint;
	private String startPointCiga = "";
	private int startUserDayPoint;
	/**
	 * Brand that the info and delete dialogs and saveOptions act on; it is set from the spinner
	 * just before a dialog is shown and is kept across rotation, so a restored dialog still names
	 * the same brand.
	 */
	private String ciga;
 	private String baseCurrency; //базовая валюта, сохраняет значение на момент открытия настроек.

 	EditText txtPrice;
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tab_cigaoptions);
		
		// On recreation the dialog flags come back from the Bundle, which keeps the branch below
		// from opening the first-start prompt or the add screen a second time while one is already
		// up.
		if (savedInstanceState != null){
			ciga = savedInstanceState.getString("ciga");
			customCigaDialogOpened = savedInstanceState.getBoolean("CCDO");
			firstStartDialogOpened = savedInstanceState.getBoolean("FSDO");
			firstStart = savedInstanceState.getBoolean("firststart");
			firstCigaAdded = savedInstanceState.getBoolean("firstCigaAdded");			
		} else {
			customCigaDialogOpened = false; //инициализация переменной
			firstStartDialogOpened = false;
			firstStart = getFirstStartApp();
		}
		
		//day of week
		String[] weekDays = getResources().getStringArray(R.array.startWeekDays);
		ArrayAdapter<String> weekAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, weekDays);
		weekAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnWeekday = (Spinner) findViewById(R.id.spnWeekday);
		spnWeekday.setAdapter(weekAdapter);
		startWeekdayPoint = getStartWeekDay();
		// The selection is set before the listener is attached; a callback that still reports this
		// stored position is ignored by saveWeekday because it equals startWeekdayPoint.
		spnWeekday.setSelection(startWeekdayPoint);
		spnWeekday.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {                             
				saveWeekday(pos);
				// Updated after saving, so the next comparison is against the newly stored day.
				// Example: stored 1, user picks 3, setStartWeekDay(3) runs and an event labelled
				// "3" is sent; picking 3 again writes nothing.
				startWeekdayPoint = pos;
			}
			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		//user Day
		String[] timeUnits;
		// The array is chosen once, from the weekday loaded at creation; changing the weekday
		// spinner later does not swap these labels until the activity is built again.
		if (startWeekdayPoint == 0) {//если выбрано США
			timeUnits = getResources().getStringArray(R.array.dayTimeUnitsUSA); 
		} else {//если не США
			timeUnits = getResources().getStringArray(R.array.dayTimeUnits); 
		} 
		ArrayAdapter<String> userDayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeUnits);
		userDayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnUserDay = (Spinner) findViewById(R.id.spnUserDay);
		spnUserDay.setAdapter(userDayAdapter);
		startUserDayPoint = getUserDay();
		spnUserDay.setSelection(startUserDayPoint);
		spnUserDay.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {                             
				saveUserday(pos);
				startUserDayPoint = pos;
			}
			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// The user day can only be changed when advertOff is set; otherwise the spinner stays
		// disabled and its note stays shown. INVISIBLE hides the note but keeps its layout space.
		if (!advertOff) { //если реклама не отключена
			spnUserDay.setEnabled(false);
		} else {
			spnUserDay.setEnabled(true);
			TextView optCiga_userdayNote = (TextView) findViewById(R.id.optCiga_userdayNote);
			optCiga_userdayNote.setVisibility(TextView.INVISIBLE);
		}
		
		//currency
		baseCurrency = getBaseCurrency();
		currencyList = getCurrencyFromXML();
		// CustomCurrencyAdapter changes only the background of the drop-down rows.
		CustomCurrencyAdapter currencyAdapter = new CustomCurrencyAdapter(this, currencyList);
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCurrency = (Spinner) findViewById(R.id.spnCurrency); 
        spnCurrency.setAdapter(currencyAdapter);
 		int currencyPosition = currencyAdapter.getPosition(baseCurrency);		
 		spnCurrency.setSelection(currencyPosition);
 		spnCurrency.setOnItemSelectedListener(new OnItemSelectedListener() {
        	@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {                             
        		String currencyName = spnCurrency.getSelectedItem().toString();
        		// saveOptions compares against baseCurrency, so baseCurrency is updated only after
        		// the save; assigning it first would make the currency look unchanged and skip the
        		// write.
        		saveOptions();//сохраняем параметры с учетом измененной валюты
        		baseCurrency = currencyName;
        	}
        	@Override public void onNothingSelected(AdapterView<?> arg0) {}
        });

        //ciga
		//создание адаптера на основе пользовательского массива сигарет
		cigarette = getUserCigaList();
		// Any stored brand counts as already added, which blocks both the first-start prompt and
		// the forced add screen below.
		if (cigarette.size() > 0) firstCigaAdded = true;
		
	    // Three cases. A first launch with no brand and no prompt open shows dialog 3. Otherwise
	    // an empty list opens the add screen directly. In every other case the spinner is built
	    // from the list.
	    if (firstStart && !firstStartDialogOpened && !customCigaDialogOpened && !firstCigaAdded) {//если это первый старт приложения
	    	//1. вывод диалога с предложением выбрать тип сигарет
	    	//2. если пользователь нажмет ok, вывод диалога с добавлением новой марки сигарет 
	    	//3. сохранение в SP всех настроек
			ads_counter = 1;//установка счетчика объяв.
	    	showDialog(FIRSTSTART_STARTSETT_DIALOG);
	    } else if (cigarette.size() == 0 && !customCigaDialogOpened && !firstStartDialogOpened && !firstCigaAdded) {//если в базе нет ни одной сигареты и не требуется создавать новые пользовательские
	    	openAddCigaDialog(true);
	    } else {//если марки сигарет в базе есть
	    	createCigaSpinner(); //вывод созданного списка на экран
	    }
	    
	    //nav buttons
		Button btnCigaInfo = (Button) findViewById(R.id.btnCigaInfo);
		// spnCiga stays null until createCigaSpinner runs, for example on a first launch before
		// any brand is added, so this button and the delete and edit buttons do nothing until
		// then.
		btnCigaInfo.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				if (spnCiga != null) { //если что-нибудь возвращается в спиннере марок сигарет (не равной null)
					ciga = spnCiga.getSelectedItem().toString();
					removeDialog(CIGAINFO_STARTSETT_DIALOG); // a dialog closed with back is rebuilt for this brand
					showDialog(CIGAINFO_STARTSETT_DIALOG); //выводим диалог
				}
			}
		});		
		
		btnCigaDelete = (Button) findViewById(R.id.btnCigaDelete);
		// The delete button is shown again in onActivityResult when a brand is added to an
		// existing spinner, and it is hidden by the delete listener when deleteCigaBrand reports
		// 2.
		if (cigarette.size() < 2) { //если марка всего 1, ее нельзя удалить.
			btnCigaDelete.setVisibility(Button.GONE);
		}
		btnCigaDelete.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				if (spnCiga != null) { //если что-нибудь возвращается в спиннере марок сигарет (не равной null)
					ciga = spnCiga.getSelectedItem().toString();
					removeDialog(CIGADELETE_STARTSETT_DIALOG); // a dialog closed with back is rebuilt for this brand
					showDialog(CIGADELETE_STARTSETT_DIALOG); //выводим диалог
				}
			}
		});	
		
		Button btnCigaAdd = (Button) findViewById(R.id.btnCigaAdd);
		btnCigaAdd.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				openAddCigaDialog(false);
			}
		});
		
		Button btnCigaEdit = (Button) findViewById(R.id.btnCigaEdit);
		btnCigaEdit.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				if (spnCiga != null) { //если что-нибудь возвращается в спиннере марок сигарет (не равной null)
					// Editing goes through CustomCigaActivity with request code 2, and the edit
					// branch of onActivityResult handles the result.
					opeEditCigaDialog(spnCiga.getSelectedItem().toString());
				}
			}
		});
		
		TextView imgUserDayHelp = (TextView) findViewById(R.id.imgUserDayHelp);
		imgUserDayHelp.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {		
				Intent intent = new Intent(OptionsCigaActivity.this, HelperActivity.class);
				// HelperActivity opens at the page given by the targetPage extra.
				intent.putExtra("targetPage", HELP_USERDAY_PAGENUMBER);
				startActivity(intent);
			}
		});
		
		TextView imgCPanelHelp = (TextView) findViewById(R.id.imgCPanelHelp);
		imgCPanelHelp.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {		
				Intent intent = new Intent(OptionsCigaActivity.this, HelperActivity.class);
				intent.putExtra("targetPage", HELP_CPANEL_PAGENUMBER);
				startActivity(intent);
			}
		});
		
		// Setting the screen name on the shared tracker here makes the app-view hit sent in
		// onStart carry GA_SCREEN_LABEL.
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}
	
	/**
	 * Builds the brand spinner over cigarette and selects the stored base brand. It is called from
	 * onCreate when brands exist, and from onActivityResult when the first brand is added and no
	 * spinner exists yet. Errors while building are reported through sendGASimpleExeption and
	 * logged, not thrown.
	 */
	private void createCigaSpinner(){
		try{
			cigaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cigarette);
			cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCiga = (Spinner) findViewById(R.id.spnCigarette);
			spnCiga.setAdapter(cigaAdapter);
			setDefaultCigaItem();
		} catch (Exception e){
			sendGASimpleExeption("OptionsCigaActivity:createCigaSpinner(). Exception:" + e, true);
			Log.d(BaseApp.TAG, "OptionsCigaActivity:createCigaSpinner(). Exception:" + e);
		}
 		// The listener is attached after setDefaultCigaItem has selected the base brand.
 		// saveOptions then writes only if the selection differs from startPointCiga, and
 		// startPointCiga moves to the new name afterwards.
 		spnCiga.setOnItemSelectedListener(new OnItemSelectedListener() {
        	@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {                             
        		String cigaName = spnCiga.getSelectedItem().toString();
        		saveOptions();//сохраняем параметры с учетом измененной марки
        		startPointCiga = cigaName;
        	}
        	@Override public void onNothingSelected(AdapterView<?> arg0) {}
        });
	}
	
	/**
	 * Reloads the base brand from storage into startPointCiga and selects it. getPosition returns
	 * -1 when the name is not in the adapter; then the current selection is kept and the miss is
	 * reported. It does nothing while spnCiga has not been built.
	 */
	private void setDefaultCigaItem(){
		//определение и установка позиции текущей сигареты
		if (spnCiga != null){
			startPointCiga = getBaseCiga();
			int cigaPosition = cigaAdapter.getPosition(startPointCiga);		
			if (cigaPosition >= 0){
				spnCiga.setSelection(cigaPosition);
			} else {
				sendGASimpleExeption("OptionsCigaActivity:setDefaultCigaItem(). Не удалось найти BaseCiga в списке сигарет (возможно рестарт или первый запуск)", false);
			}
		}
	}	
	
	//сохранение состояния активити при изменении ориентации
	@Override protected void onSaveInstanceState(Bundle outState) {	
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate; without them a rotation would reset the
		// dialog flags and reopen prompts that are already showing.
		outState.putString("ciga", ciga);
		outState.putBoolean("CCDO", customCigaDialogOpened);
		outState.putBoolean("FSDO", firstStartDialogOpened);
		outState.putBoolean("firststart", firstStart);
		outState.putBoolean("firstCigaAdded", firstCigaAdded);
	}
	
	
	@Override public void onStart() {
		super.onStart();

		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());	
	}	
	
	@Override public void onStop() {
		super.onStop();
	}
	
	/**
	 * Request code 1 is the add screen and 2 is the edit screen, both started by the open methods
	 * below. A missing extra falls back to 0 for the float values and to 20 for cage.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
	        case 1:
	            if (resultCode == Activity.RESULT_OK) {
	            	//добавление новой марки сигарет
	            	String name = data.getStringExtra("name");
	            	float nicotine = data.getFloatExtra("nicotine", (float) 0.0);
	            	float tar = data.getFloatExtra("tar", (float) 0.0);
	            	int cage = data.getIntExtra("cage", 20);
	            	float price = data.getFloatExtra("price", (float) 0.0);
	            	float ciga_id = data.getFloatExtra("ciga_id", (float) 0.0);
	            	
	    		    boolean added = addNewCiga(name, nicotine, tar, cage, price, ciga_id);	            	
	            	if (added){	    		    	
						// With no brand before, there is no spinner yet, so the list is reloaded
						// from storage and the spinner is built. Otherwise the name is appended,
						// sort(null) orders the adapter by natural String order, and the delete
						// button is shown again.
						if (spnCiga == null){ //если ранее не было марок сигарет, нет и спиннера
							cigarette = getUserCigaList();
							createCigaSpinner();
						} else { //если спиннер уже создан
							cigaAdapter.add(name);
							cigaAdapter.sort(null); //сортировка массива
							cigaAdapter.notifyDataSetChanged(); //обновление отображения данных адаптера в спиннере
							btnCigaDelete.setVisibility(Button.VISIBLE);
						}
						saveOptions(); //сохранение параметров Настроек
						int newCigaPosition = cigaAdapter.getPosition(name);		
						spnCiga.setSelection(newCigaPosition);
						
						//оповещаем пользователя
						String msg = getResources().getString(R.string.addNewCigaComplete);
						Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

						mainCigaListMustRefresh = true; //Теперь главный activity_tab_ciga должен обновить список
						// Marks that a brand exists, which lets finish close the screen and stops
						// onCreate from reopening the add flow after a rotation.
						firstCigaAdded = true;
						sendGAEvent(GA_SCREEN_LABEL, "Add Cigarette Brand", "From Settings Screen", name, 1L);
					} else { //если выявлена ошибка при добавлении
						String msg = getResources().getString(R.string.addNewCigaError);
						Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
						// After a failed add, the spinner goes back to the stored base brand.
						setDefaultCigaItem();
						sendGASimpleExeption("OptionsCigaActivity:onActivityResult addNewCiga(...). Не удалось добавить марку сигарет", false);
					}
	            } else { //если добавление было отменено
	            	setDefaultCigaItem();
	            }
       			// Cleared for both outcomes of an add, so a later rotation does not treat the add
       			// screen as still open.
       			customCigaDialogOpened = false;
	            break;
	        case 2:
	            if (resultCode == Activity.RESULT_OK) {
	            	//редактирование данных о марке сигарет
	            	String oldName = data.getStringExtra("oldName");
	            	String name = data.getStringExtra("name"); 
	            	float nicotine = data.getFloatExtra("nicotine", (float) 0.0);
	            	float tar = data.getFloatExtra("tar", (float) 0.0);
	            	int cage = data.getIntExtra("cage", 20);
	            	float price = data.getFloatExtra("price", (float) 0.0);
	            	
	            	boolean edited = editCiga(oldName, name, nicotine, tar, cage, price);	  
	            	if (edited){
						// The entry is swapped by name: remove the old name, add the new one, then
						// sort, so a rename moves the brand to its sorted place. Example: renaming
						// "B" in [A, B, C] to "D" gives [A, C, D] and selects position 2.
						cigaAdapter.remove(oldName);
						cigaAdapter.add(name);
						cigaAdapter.sort(null);
						cigaAdapter.notifyDataSetChanged();
						
						clearTempCiga();
						int newCigaPosition = cigaAdapter.getPosition(name);		
						spnCiga.setSelection(newCigaPosition);
						
	            		String msg = getResources().getString(R.string.editCigaComplete);
						Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
						mainCigaListMustRefresh = true; //Теперь главный activity_tab_ciga должен обновить список
					} else { //если выявлена ошибка при редактировании
						String msg = getResources().getString(R.string.editCigaError);
						Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
						sendGASimpleExeption("OptionsCigaActivity:onActivityResult editCiga(...). Не удалось отредактировать марку сигарет", false);
					}             	
	            }
	             
	            break;
		}
	}
	 
	//сохраняет настройки bp
	private void saveOptions() {	
		if (cigarette.size() != 0){ //защита от случая, когда пользователь не добавил ни одной марки сигарет
			String cur = spnCurrency.getSelectedItem().toString();   
			if (spnCiga == null) {
				sendGASimpleExeption("OptionsCigaActivity:saveOptions(). spnCiga == null", true);
				Log.d(BaseApp.TAG, "OptionsCigaActivity:saveOptions(). spnCiga == null");
			} else {
				if (spnCiga.getSelectedItem() == null){
					sendGASimpleExeption("OptionsCigaActivity:saveOptions(). spnCiga.getSelectedItem() == null (ничего не выбрано в списке)", true);
					Log.d(BaseApp.TAG, "OptionsCigaActivity:saveOptions(). spnCiga.getSelectedItem() == null (ничего не выбрано в списке)");
				} else {
					try {
						ciga = spnCiga.getSelectedItem().toString();
					}
				    catch (NullPointerException e) {
						sendGASimpleExeption("OptionsCigaActivity:saveOptions(). Ошибка в ciga = spnCiga.getSelectedItem().toString(). NullPointerException:" + e, true);
						Log.d(BaseApp.TAG, "OptionsCigaActivity:saveOptions(). Ошибка в ciga = spnCiga.getSelectedItem().toString(). NullPointerException:" + e);
						return;
				    } 				
					
					boolean eqCiga = startPointCiga.equals(ciga);
					boolean eqCurr = baseCurrency.equals(cur);

					// clearTempCiga runs only on a brand change, not on a change of currency
					// alone.
					if (!eqCiga){
						clearTempCiga();
					}
					if (!eqCiga || !eqCurr){
						boolean updated = setCigaSettings(cur, ciga);
						if (updated){
							// An event is sent only for a currency change and only after a
							// successful write; a brand change is saved without an event.
							if (!eqCurr){
								sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "Currency", cur, 1L);
							}
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Stores the week start day only when it differs from startWeekdayPoint; a failed store is
	 * reported and not retried.
	 */
	private void saveWeekday(int curPos){
		if (curPos != startWeekdayPoint){
			if(setStartWeekDay(curPos)){
				sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "Week Start Day", Integer.toString(curPos), 1L);
			} else {
				sendGASimpleExeption("OptionsCigaActivity. saveWeekday error", false);
			}
		}
	}
	
	/**
	 * Follows the same rule as saveWeekday, for the user day and startUserDayPoint.
	 */
	private void saveUserday(int curPos){
		if (curPos != startUserDayPoint){
			if(setUserDay(curPos)){
				sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "User StartDay", Integer.toString(curPos), 1L);
			} else {
				sendGASimpleExeption("OptionsCigaActivity. saveUserday error", false);
			}
		}
	}

	/**
	 * Intercepts every close of the screen. While no brand exists in the list, the flag or
	 * storage, it opens the add screen with first set instead of finishing. Example: on a first
	 * launch the user cancels the add screen and then presses back; finish reopens the add screen
	 * instead of leaving.
	 */
	@Override public void finish() {
		if (cigarette.size() == 0 && !firstCigaAdded && getUserCigaList().size() < 1) {//если не добавлено ни одной марки сигарет
	    	openAddCigaDialog(true);
	    } else {
			super.finish();
		}
	}
	
	//откроет активити CustomCigaActivity для добавления новой марки сигарет
	private void openAddCigaDialog(boolean first){
		// Request code 1 routes the result to the add branch of onActivityResult; first travels as
		// the firstciga extra.
		Intent intent = new Intent(OptionsCigaActivity.this, CustomCigaActivity.class);
		intent.putExtra("firstciga", first);
		startActivityForResult(intent, 1);
		customCigaDialogOpened = true;
	}
	
	//откроет активити CustomCigaActivity для редактирования марки сигарет
	private void opeEditCigaDialog(String cigaName){
		// Request code 2 routes the result to the edit branch; the current name travels as
		// oldCigaName.
		Intent intent = new Intent(OptionsCigaActivity.this, CustomCigaActivity.class);
		intent.putExtra("oldCigaName", cigaName);
		startActivityForResult(intent, 2);
		customCigaDialogOpened = true;
	}	
	
	//	DIALOGS	
	private DialogInterface.OnClickListener dialog8ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {			    
			removeDialog(CIGAINFO_STARTSETT_DIALOG);
		}
	};
	
	/**
	 * OK on the first-start prompt and its cancel listener in onCreateDialog do the same thing:
	 * they open the add screen for a first brand and clear the flag.
	 */
	private DialogInterface.OnClickListener dialog3ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			openAddCigaDialog(true);
			firstStartDialogOpened = false;
		}
	};	
	
	/**
	 * Shared by both buttons of the delete dialog. Only BUTTON_POSITIVE deletes, and the dialog is
	 * removed either way. The result of deleteCigaBrand is read as follows: 0 or below is a
	 * failure, 3 means deletion was refused, 2 means deleted and the button is then hidden, and
	 * any other positive value means deleted.
	 */
	private DialogInterface.OnClickListener dialog9ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {	
            switch (which){
	            case Dialog.BUTTON_POSITIVE:
	            	// ciga was set from the spinner when the delete button was pressed, so the
	            	// brand named in the dialog is the one deleted.
	            	int delResult = deleteCigaBrand(ciga);
	            	if (delResult > 0){
	            		if (delResult == 3){ //если удаление запрещено
	            			Toast.makeText(OptionsCigaActivity.this, R.string.dialog9delDisabled, Toast.LENGTH_SHORT).show();
	            		} else {
			   				cigaAdapter.remove(ciga);
			   				
							String text = getResources().getString(R.string.dialog9delComplete);
							String formatedText = String.format(text, ciga);
							Toast.makeText(OptionsCigaActivity.this, formatedText, Toast.LENGTH_SHORT).show();
							
		            		mainCigaListMustRefresh = true; //Теперь главный activity_tab_ciga должен обновить список
  			   				if (delResult == 2){//если удалена последняя из доступных марка, прячем кнопку удаления
  			   					btnCigaDelete.setVisibility(Button.GONE);
  			   				}
	            		}
  		   				// Runs after both a refusal and a deletion, so the spinner points at the
  		   				// stored base brand again instead of at a removed entry.
  		   				setDefaultCigaItem();
					} else {//если удаление не удалось
						String text = getResources().getString(R.string.dialog9delError);
						String formatedText = String.format(text, ciga);
						Toast.makeText(OptionsCigaActivity.this, formatedText, Toast.LENGTH_SHORT).show();
					} 
		            break;      
            } 
			
            removeDialog(CIGADELETE_STARTSETT_DIALOG);
		}
	};
	
	/**
	 * The framework builds each id once until removeDialog is called, and each branch reads ciga
	 * at build time. That is why callers set ciga and remove the dialog before showing it. Any
	 * other id falls back to the superclass.
	 */
	@SuppressLint("InflateParams")
	@Override protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb  = new AlertDialog.Builder(this);
	    Dialog  dialog = null;
	    
	    if (id == FIRSTSTART_STARTSETT_DIALOG){
			// Set when the prompt is built, so after a rotation onCreate does not request it
			// again.
			firstStartDialogOpened = true;
			LayoutInflater layoutInflaterTips = getLayoutInflater();
			View viewHeaderTips = layoutInflaterTips.inflate(R.layout.dialog_firststart_header, null);		
			View viewContentTips = layoutInflaterTips.inflate(R.layout.dialog_content, null);
		    
			TextView textView1 = (TextView)viewContentTips.findViewById(R.id.textView1);
			textView1.setText(R.string.dialog3text); 
			 
			adb.setView(viewContentTips);
			adb.setCustomTitle(viewHeaderTips);
			adb.setPositiveButton(android.R.string.ok, dialog3ClickListener);
			adb.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override public void onCancel(DialogInterface dialog) {
					openAddCigaDialog(true);
					firstStartDialogOpened = false;
				}});
			dialog = adb.create();	
	    } else if (id == CIGAINFO_STARTSETT_DIALOG){
			// info[0] to info[2] go into the text unchanged and info[3] is read as the price;
			// together with the selected currency they fill the five placeholders of dialog8text.
			String[] info = getUserCigaInfo(ciga);
							    
			LayoutInflater layoutInflaterHeader = getLayoutInflater();
			View viewHeader = layoutInflaterHeader.inflate(R.layout.dialog_cigainfo_header, null);	
			TextView htv = (TextView) viewHeader.findViewById(R.id.txtTipsNum);
			htv.setText(ciga);
			
			LayoutInflater layoutInflaterContent = getLayoutInflater();
			View viewContent = layoutInflaterContent.inflate(R.layout.dialog_content, null);
 			
		    String txt = getResources().getString(R.string.dialog8text);
		    String price;
		    // A price that does not parse as a float is shown as stored instead of failing the
		    // dialog. Example: "4.5" goes through getMoneyFormat, while non-numeric text is
		    // printed as it is.
		    try{
		    	price = getMoneyFormat(Float.parseFloat(info[3]));
		    } catch (NumberFormatException e){
		    	price = info[3];
		    }
		    String formatedText = String.format(txt, info[0],info[1],info[2],
		    		price,spnCurrency.getSelectedItem().toString());
		    TextView text = (TextView) viewContent.findViewById(R.id.textView1);
		    text.setText(formatedText);
		    
			adb.setView(viewContent);
			adb.setCustomTitle(viewHeader);
		    adb.setPositiveButton(android.R.string.ok, dialog8ClickListener);
			dialog = adb.create();
		} else if (id == CIGADELETE_STARTSETT_DIALOG){
			LayoutInflater layoutInflaterHeader = getLayoutInflater();
			View viewHeader = layoutInflaterHeader.inflate(R.layout.dialog_delciga_header, null);	
			
			LayoutInflater layoutInflaterContent = getLayoutInflater();
			View viewContent = layoutInflaterContent.inflate(R.layout.dialog_content, null);
			
			TextView text = (TextView) viewContent.findViewById(R.id.textView1);
			String txt = getResources().getString(R.string.dialog9text_v2);
			String formatedText = String.format(txt, ciga);
			text.setText(formatedText);
			
			adb.setView(viewContent);
			adb.setCustomTitle(viewHeader);
			// Yes and Cancel share one listener, which tells them apart by the which argument.
			adb.setPositiveButton(android.R.string.yes, dialog9ClickListener);
			adb.setNegativeButton(android.R.string.cancel, dialog9ClickListener);
			dialog = adb.create();
	    } else {
	      dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	  }	
	
    /**
     * Spinner adapter for currency names; only the drop-down rows get custom backgrounds, while
     * the closed spinner view keeps the default getView look.
     */
    public class CustomCurrencyAdapter extends ArrayAdapter<String> {
    	
		public CustomCurrencyAdapter(Context context, ArrayList<String> items) {
    	    super(context, android.R.layout.simple_spinner_item, items); 
    	}
    	
		@Override
    	public View getDropDownView(int position, View convertView, ViewGroup parent) { 
			View view = super.getDropDownView(position, convertView, parent);
			applyBG(view, position); 
			return view;
        }

		/**
		 * Positions 0 to 2 get the cyan selector and position 3 onward gets the other one, so
		 * position 2 is cyan and position 3 is not. setBG and getResources resolve to the
		 * enclosing activity.
		 */
		private void applyBG(View view, int position){
            //First 3 View (basic currency)
            Drawable draw;
    		if (position < 3) {
    		    draw = getResources().getDrawable(R.drawable.spinneritem_cyan_selector);
    		} else {
    		    draw = getResources().getDrawable(R.drawable.spinneritem_period_uneven_selector);
    		}
    		setBG(view, draw);
        }
    }
}
