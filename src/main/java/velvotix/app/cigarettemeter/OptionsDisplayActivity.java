package velvotix.app.cigarettemeter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class OptionsDisplayActivity extends BaseActivity {

	/**
	 * One adapter serves all five spinners, so the order of its items fixes the positions that
	 * getInterfaceIdByPosition converts to ids.
	 */
	private CustomCigaAdapter infoLinesAdapter;
	private static final int HELP_DISPLAYOPT_PAGENUMBER = 3; // Id страницы с описанием настроек интерфейса
	// Labels
	private static final String GA_SCREEN_LABEL = "DISPLAY SETTINGS TAB";
	//
	private int startLine1Id, startLine2Id, startLine3Id, startLine4Id, startLine5Id; // Параметры, сохраняем для правильной обработки 
	/**
	 * The labels shown in the spinners. It is reassigned from getInterfaceLabels in onCreate and
	 * refreshAdapter.
	 */
	private ArrayList<String> infoLinesList = new ArrayList<String>();	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_tab_displayoptions);
	        
	        // Init (Fill) infolines adapter
	        infoLinesList = getInterfaceLabels(true); 
	        // Если есть активные задачи, они дабавляются отдельным разделом
	        if (isTaskActive(1)) { // День отмены курения
	        	// Each active task adds its labels at the end, so the list length depends on which
	        	// tasks are active; for example, tasks 1 and 3 active add three entries (101, 102,
	        	// 105).
	        	infoLinesList.add(getInterfaceLabel(101, true));
	        	infoLinesList.add(getInterfaceLabel(102, true));
		}
		if (isTaskActive(2)) { // Сигареты за день
        		infoLinesList.add(getInterfaceLabel(103, true));
        		infoLinesList.add(getInterfaceLabel(104, true));
		}
        if (isTaskActive(3)) { // Минуты без курения
        		infoLinesList.add(getInterfaceLabel(105, true));
        }
		// The adapter holds onto the list it is given here. Because all five spinners share it, a
		// change to its items shows in all of them.
		infoLinesAdapter = new CustomCigaAdapter(this, infoLinesList);
		infoLinesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	
	    // - Info Line 1 ...	        	
		final Spinner spnLine1 = (Spinner) findViewById(R.id.spnInfoline1); 
		spnLine1.setAdapter(infoLinesAdapter);
		// The position is found by matching label text. ArrayAdapter.getPosition returns -1 when
		// that label is not in the list.
		startLine1Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(1), true));
        spnLine1.setSelection(startLine1Id);
        spnLine1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent, View itemSelected, int selItmPos, long selItmId) {
                	int interfaceIdForSave = 0;
        		// Position 0 is always saved as id 0 without a lookup; any other position is
        		// mapped to its interface id.
        		if (selItmPos > 0) interfaceIdForSave = getInterfaceIdByPosition(selItmPos);
            	saveInterface(1, interfaceIdForSave); // Попытка сохранить новую константу 
            	// The remembered position is updated after every selection. This covers the
            	// spinner's initial report of the position set above: saveInterface finds the same
            	// id there and skips writing it.
            	startLine1Id = selItmPos; // Что бы не сохранял лишний раз
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
            });	        	
	    // - Info Line 2 ...
		final Spinner spnLine2 = (Spinner) findViewById(R.id.spnInfoline2);
		spnLine2.setAdapter(infoLinesAdapter);
		startLine2Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(2), true));
        spnLine2.setSelection(startLine2Id);
        spnLine2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selItmPos, long selItmId) {
                	int interfaceIdForSave = 0;
        		if (selItmPos > 0) interfaceIdForSave = getInterfaceIdByPosition(selItmPos);
            	saveInterface(2, interfaceIdForSave); // Попытка сохранить новую константу 
            	startLine2Id = selItmPos; // Что бы не сохранял лишний раз
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
            });		
	    // - Info Line 3 ...
		final Spinner spnLine3 = (Spinner) findViewById(R.id.spnInfoline3); 
		spnLine3.setAdapter(infoLinesAdapter);
		startLine3Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(3), true));
        spnLine3.setSelection(startLine3Id);
        spnLine3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selItmPos, long selItmId) {
                	int interfaceIdForSave = 0;
            		if (selItmPos > 0) interfaceIdForSave = getInterfaceIdByPosition(selItmPos);
                	saveInterface(3, interfaceIdForSave); // Попытка сохранить новую константу 
                	startLine3Id = selItmPos; // Что бы не сохранял лишний раз
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });	
		
	    // - Info Line 4 ...
		final Spinner spnLine4 = (Spinner) findViewById(R.id.spnInfoline4);
		spnLine4.setAdapter(infoLinesAdapter);
		startLine4Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(4), true));
        spnLine4.setSelection(startLine4Id);
        spnLine4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selItmPos, long selItmId) {
                	int interfaceIdForSave = 0;
            		if (selItmPos > 0) interfaceIdForSave = getInterfaceIdByPosition(selItmPos);
                	saveInterface(4, interfaceIdForSave); // Попытка сохранить новую константу 
                	startLine4Id = selItmPos; // Что бы не сохранял лишний раз
            }
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });			
	    // - Info Line 5 ...
		final Spinner spnLine5 = (Spinner) findViewById(R.id.spnInfoline5);
		spnLine5.setAdapter(infoLinesAdapter);
		startLine5Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(5), true));
        spnLine5.setSelection(startLine5Id);
        spnLine5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selItmPos, long selItmId) {
                	int interfaceIdForSave = 0;
        		if (selItmPos > 0) interfaceIdForSave = getInterfaceIdByPosition(selItmPos);
            	saveInterface(5, interfaceIdForSave); // Попытка сохранить новую константу 
            	startLine5Id = selItmPos; // Что бы не сохранял лишний раз
            }
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });	
        // Не активный, если рекламу не убрали
        if (advertOff == false) {
        	spnLine5.setEnabled(false);
        } else {
        	TextView infolineNote = (TextView) findViewById(R.id.optlblInfolineNote);
        	infolineNote.setVisibility(View.GONE);
        	TextView txtL5 = (TextView) findViewById(R.id.optlblInfoline5);
        	txtL5.setVisibility(View.VISIBLE);
        	spnLine5.setVisibility(View.VISIBLE);
        }
        // OnClick imgDisplayOptLblHelp - start HelperActivity
        TextView imgDisplayOptLblHelp = (TextView) findViewById(R.id.imgDisplayOptLblHelp);
        imgDisplayOptLblHelp.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
			Intent intent = new Intent(OptionsDisplayActivity.this, HelperActivity.class);
			// targetPage tells HelperActivity which help page to open; 3 is the display-settings
			// page.
			intent.putExtra("targetPage", HELP_DISPLAYOPT_PAGENUMBER);
			startActivity(intent);
        	};
        });
        // Track screen
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);

	}
	
	// Custom adapter for infoline settings
	public class CustomCigaAdapter extends ArrayAdapter<String>{
		/**
		 * simple_spinner_item is used for the closed spinner; the dropdown row layout is set
		 * separately on the adapter in onCreate.
		 */
		public CustomCigaAdapter(Context context, ArrayList<String> infoLinesList) {
			super(context, android.R.layout.simple_spinner_item, infoLinesList);
		}
		
		@Override
		public View getDropDownView(int position, View convertView,	ViewGroup parent) {
			// The base class builds or recycles the row, and only its background is changed.
			// Colours therefore appear in the open list, not in the closed spinner.
			View row =  super.getDropDownView(position, convertView, parent);
			applyBG(row, position);
			return row;
		}
		
		/**
		 * The background is chosen by row index in INTERFACE_COLOR_LIST: "red", "blue", "orange"
		 * and "task" each have a selector, and any other string gets the "other" one. An index
		 * past the array's end is caught; for example, with 20 entries, rows 20 and later get the
		 * "other" background.
		 */
		private void applyBG(View view, int index) {
			Drawable bgDrawable;
			try { // на всякий случай обработка исключения...
				if (INTERFACE_COLOR_LIST[index].equals("red")) bgDrawable = getResources().getDrawable(R.drawable.spinneritem_important_selector);
				else if (INTERFACE_COLOR_LIST[index].equals("blue")) bgDrawable = getResources().getDrawable(R.drawable.spinneritem_dynamic_selector); 
				else if (INTERFACE_COLOR_LIST[index].equals("orange")) bgDrawable = getResources().getDrawable(R.drawable.spinneritem_static_selector);
				else if (INTERFACE_COLOR_LIST[index].equals("task")) bgDrawable = getResources().getDrawable(R.drawable.spinneritem_task_selector);
				else bgDrawable = getResources().getDrawable(R.drawable.spinneritem_other_selector);
			} catch (ArrayIndexOutOfBoundsException aiobe) {
				bgDrawable = getResources().getDrawable(R.drawable.spinneritem_other_selector);
			}

			// The background is set on every call because a recycled convertView may still carry
			// the background of the row it last showed.
			setBG(view, bgDrawable);
		}
	}
	
	
	/**
	 * Rebuilds the list the same way onCreate does, so tasks started or ended elsewhere show up
	 * when the screen returns. It then reselects each spinner's stored line.
	 */
	private void refreshAdapter() { // Обновляет список, если что то изменится
		infoLinesList = getInterfaceLabels(true);  
        if (isTaskActive(1)) {
        	infoLinesList.add(getInterfaceLabel(101, true));
        	infoLinesList.add(getInterfaceLabel(102, true));
		}
	    if (isTaskActive(2)) {
			infoLinesList.add(getInterfaceLabel(103, true));
			infoLinesList.add(getInterfaceLabel(104, true));
		}
		if (isTaskActive(3)) {
				infoLinesList.add(getInterfaceLabel(105, true));
		}
		
		// The adapter keeps the list it was built with, and reassigning infoLinesList does not
		// change that. So the new labels are copied in with clear and add.
		infoLinesAdapter.clear();
		for (String item : infoLinesList) {
		        infoLinesAdapter.add(item);
		}
		// Task labels may have moved, so each line's stored id is looked up again in the new list.
		startLine1Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(1), true));
		((Spinner) findViewById(R.id.spnInfoline1)).setSelection(startLine1Id);
		startLine2Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(2), true));
		((Spinner) findViewById(R.id.spnInfoline2)).setSelection(startLine2Id);
		startLine3Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(3), true));
		((Spinner) findViewById(R.id.spnInfoline3)).setSelection(startLine3Id);
		startLine4Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(4), true));
		((Spinner) findViewById(R.id.spnInfoline4)).setSelection(startLine4Id);
		startLine5Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(5), true));
		((Spinner) findViewById(R.id.spnInfoline5)).setSelection(startLine5Id);
	}

    private void saveInterface(int row, int id) {
    		boolean saveAccess;
    		switch (row) { // определяем, нужно ли сохранять
    			case 1:
    				if (getInterfaceIdByPosition(startLine1Id) != id) saveAccess = true;
    				else saveAccess = false;
    				break;
    			case 2:
    				if (getInterfaceIdByPosition(startLine2Id) != id) saveAccess = true;
    				else saveAccess = false;
    				break;
    			case 3:
    				if (getInterfaceIdByPosition(startLine3Id) != id) saveAccess = true;
    				else saveAccess = false;
    				break;
    			case 4:
    				if (getInterfaceIdByPosition(startLine4Id) != id) saveAccess = true;
    				else saveAccess = false;
    				break;
    			case 5:
    				if (getInterfaceIdByPosition(startLine5Id) != id) saveAccess = true;
    				else saveAccess = false;
    				break;
    			default:
    				saveAccess = false;
    				break;
    		}
    		
    		if (saveAccess)  {
    			// The result of setInterfaceLineId decides the outcome. On success an analytics
    			// event carries the new id; on failure an exception report carries "row|id".
    			if (setInterfaceLineId(row, id)) { // пробуем сохранить, если успешно послать еще событие в Analytics
    	        		sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "Display Line", Integer.toString(id), 1L);
    	        	} else sendGASimpleExeption("OptionsDisplayActivity:saveInterface(int row, int id). Save Error. DOP: "+row+"|"+id, true);
    		}
    }
    
   // Google Analytics
  	public void onStart() {
          super.onStart();
	     // Sends the app-view hit, using the screen name set in onCreate.
	     BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onResume() {
	        super.onResume();
		// Runs on every resume, including the first one straight after onCreate, so on first
		// display the list is built twice.
		refreshAdapter();
	}
}
