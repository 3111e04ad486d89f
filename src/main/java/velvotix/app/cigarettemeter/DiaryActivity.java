/*
 * Shows the diary entries logged for one day and lets the user move between days and add, edit or
 * delete entries. displayDate starts at today. Each change of day, and each successful result from
 * a child screen, goes through setList, which reloads rows from getDiaryData into the list the
 * SimpleAdapter was built on and refreshes the navigation buttons. Selecting a row shows the edit
 * and delete buttons: edit and add open AddOneSmokeActivity, the date button opens DateActivity in
 * single-date mode, and delete asks for confirmation in a dialog.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DiaryActivity extends BaseActivity  {

	private String dateFormat;
	
	/**
	 * onActivityResult and onCreateDialog branch on these request and dialog ids.
	 */
	private static final int DATEPERIOD_DIALOG = 1;
	private static final int ADDONESMOKE_DIALOG = 3;
	private static final int DELETE_SMOKEITEM_DIALOG = 4;
	private static final int REQUEST_CODE_ADDSMOKE = 2;

	private Button btnDiaryDate, btnPrevDate, btnNextDate, btnItemDelete, btnItemEdit;
    /**
     * currDate is fixed when the screen is created; displayDate is the day being shown and is
     * compared with currDate as a string.
     */
    private String currDate;
    private String displayDate;
    
    /**
     * Hour and minute offered as a preset when adding an entry to a day other than today.
     */
    private static final int[] DEF_TIME = new int[] {12, 0}; 
    
    private static final String GA_SCREEN_LABEL = "DIARY SCREEN";
	
    
    private ListView diaryListView;
    /**
     * Shared with sAdapter; setList clears and refills this list instead of replacing it, because
     * the adapter keeps the reference it was given.
     */
    ArrayList<Map<String, Object>> data;
    private SimpleAdapter sAdapter;
    
    private final String ATTRIBUTE_NAME_ID = "id";
    private final String ATTRIBUTE_NAME_NUMBER = "number";
    private final String ATTRIBUTE_NAME_TIME = "time";
    private final String ATTRIBUTE_NAME_NAME = "name";
    
    /**
     * The row checked by the last tap, or -1 for none; it lets a second tap on the same row clear
     * the selection.
     */
    private int lastCheckedItem = -1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_diary);
		
		dateFormat = getResources().getString(R.string.dateFormat);
		
		btnDiaryDate = (Button) findViewById(R.id.btnDiaryDate);
		btnPrevDate = (Button) findViewById(R.id.btnDiaryPrev);
		btnNextDate = (Button) findViewById(R.id.btnDiaryNext);
		
		
		btnItemEdit = (Button) findViewById(R.id.dItem_btnEdit);
		btnItemDelete = (Button) findViewById(R.id.dItem_btnDelete);
		
		
		currDate = getCurrentDate();
		displayDate = currDate;
		
		Button btnAddItem = (Button) findViewById(R.id.btnDiaryAdd);

		btnAddItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		    	Intent intent = new Intent(DiaryActivity.this, AddOneSmokeActivity.class);
				int[] inDate = null;
				int[] inTime = null;
				// For today no preset is sent, so the add screen uses its own defaults; for any
				// other day, the date and DEF_TIME are preset.
				if (!displayDate.equals(currDate)) {
					inDate = getDateFromStringToArrayInt(displayDate);
					inTime = DEF_TIME;
				}
					intent.putExtra("in_date", inDate);
					intent.putExtra("in_time", inTime);
		    	startActivityForResult(intent, ADDONESMOKE_DIALOG);
			}

		});	
		
		btnPrevDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String prevD = getNextDate(displayDate, false);
				setList(prevD);
			}

		});	
		
		btnNextDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String nextD = getNextDate(displayDate, true);
				setList(nextD);
			}

		});	
		
		btnDiaryDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		    	Intent intent = new Intent(DiaryActivity.this, DateActivity.class);
				// The same array is sent as both start and end; with single_date set,
				// onActivityResult reads only the start value.
				String[] dateArr = getDateFromStringToArray(displayDate);
		    	intent.putExtra("start_date", dateArr);
				intent.putExtra("end_date", dateArr);
		    	intent.putExtra("single_date", true);
		    	
		    	startActivityForResult(intent, DATEPERIOD_DIALOG);
			}
		});
		
		btnItemDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(DiaryActivity.DELETE_SMOKEITEM_DIALOG);
			}
		});
		
		btnItemEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int item_id;
				String item_time, item_name;
				
				try {
					// getCheckedItemPosition returns -1 when nothing is selected, so data.get
					// throws; the handler reports this and returns without opening anything.
					int pos = diaryListView.getCheckedItemPosition();
					
					String item_id_s = data.get(pos).get(ATTRIBUTE_NAME_ID).toString();
					item_id = Integer.parseInt(item_id_s);
					item_time = data.get(pos).get(ATTRIBUTE_NAME_TIME).toString();
					item_name = data.get(pos).get(ATTRIBUTE_NAME_NAME).toString();
				} catch (Exception e) {
					sendGASimpleExeption("DiaryActivity:btnItemEdit.click(). Не выделено ничего, но нажали Edit", false);
					return;
				}
				
				
		    	Intent intent = new Intent(DiaryActivity.this, AddOneSmokeActivity.class);
		    	
				int[] inDate = getDateFromStringToArrayInt(displayDate);
				// The date comes from the day being shown and the time from the selected row; the
				// id identifies which entry is being edited.
				int[] inTime = getTimeFromStringToArrayInt(item_time);
				
				intent.putExtra("in_date", inDate);
				intent.putExtra("in_time", inTime);
				intent.putExtra("in_ciga", item_name);
				intent.putExtra("in_id", item_id);
				
		    	startActivityForResult(intent, ADDONESMOKE_DIALOG);
			}
		});

		
		setDateNavBtns();
		
		// упаковываем данные в понятную для адаптера структуру
		
		String[][] dataList = getDiaryData(displayDate);
		
		String[] from = { ATTRIBUTE_NAME_ID,  ATTRIBUTE_NAME_NUMBER , ATTRIBUTE_NAME_TIME, ATTRIBUTE_NAME_NAME };
		int[] to = { R.id.dItem_id, R.id.dItem_number, R.id.dItem_time, R.id.dItem_name };		
		
		data = new ArrayList<Map<String, Object>>(dataList.length);
		Map<String, Object> m;
		// Each row map holds the id, time and name from columns 0, 1 and 2 of getDiaryData, plus a
		// display number counted from 1; e.g. the third row gets number 3.
		for (int i = 0; i < dataList.length; i++) {
			m = new HashMap<String, Object>();
			m.put(ATTRIBUTE_NAME_ID, dataList[i][0]);
			m.put(ATTRIBUTE_NAME_NUMBER, i + 1);
			m.put(ATTRIBUTE_NAME_TIME, dataList[i][1]);
			m.put(ATTRIBUTE_NAME_NAME, dataList[i][2]);
			data.add(m);
		}
		
		if (dataList.length == 0) {
			setNoDataText(true);
		} else {
			setNoDataText(false);
		}

		sAdapter = new SimpleAdapter(this, data, R.layout.diary_item, from, to);
		diaryListView = (ListView) findViewById(R.id.diaryListView);
		
		// Single-choice mode is what lets getCheckedItemPosition drive setEditBtnsState.
		diaryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		diaryListView.setAdapter(sAdapter);

		Button btnNavAddciga = (Button) findViewById(R.id.btnDiaryAddMore); 
		
		btnNavAddciga.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(DiaryActivity.this, CustomSmokeActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ADDSMOKE);
			}
		});
		
		
		diaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the row that is already checked clears the check, while a tap on any
				// other row records it; setEditBtnsState then shows or hides the edit and delete
				// buttons.
				if (lastCheckedItem == position) {
					diaryListView.setItemChecked(-1, true);

					lastCheckedItem = -1;
				} else {
					lastCheckedItem = position;
				}
				
				setEditBtnsState();

			}

			public void onNothingSelected(AdapterView<?> parent) {
				setEditBtnsState();
			}
		});
		
		Button btnQuit = (Button) findViewById(R.id.btnDiaryQuit);
		btnQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}

		});	
        BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}

	private void setNoDataText(boolean mode) {
		
		TextView txtDiaryNoData = (TextView) findViewById(R.id.txtDiaryNoData);
		
		if (mode) {
			txtDiaryNoData.setVisibility(View.VISIBLE);
		} else {
			txtDiaryNoData.setVisibility(View.GONE);
		}
	}

	
	private void setEditBtnsState() {
		if (diaryListView.getCheckedItemPosition() >= 0) {
			btnItemEdit.setVisibility(View.VISIBLE);
			btnItemDelete.setVisibility(View.VISIBLE);
		} else {
			btnItemEdit.setVisibility(View.GONE);
			btnItemDelete.setVisibility(View.GONE);
		}
	}
	
	private void setDateNavBtns() {
		// Previous is disabled on the day given by the first ten characters of appRegDate, and
		// next is disabled on today, so navigation stays between registration and the current day.
		if (displayDate.equals(appRegDate.substring(0, 10))) {
			btnPrevDate.setEnabled(false);
		} else {
			btnPrevDate.setEnabled(true);
		}
		
		if (displayDate.equals(currDate)) {
			btnNextDate.setEnabled(false);
		} else {
			btnNextDate.setEnabled(true);
		}
		
		String periodTextF = getDateInFormat(displayDate, dateFormat);
		btnDiaryDate.setText(periodTextF);
	}
	
	
	private DialogInterface.OnClickListener dialogDeleteSmokeClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			deleteItem();
		}
	  };
	  
	private void deleteItem() {
		try {
			// Looks up the id of the checked row; with no selection the lookup throws, and only an
			// exception report is sent.
			String item_id = data.get(diaryListView.getCheckedItemPosition()).get(ATTRIBUTE_NAME_ID).toString();
			
			if (deleteSmokeItem(item_id)) {
				String msg = getResources().getString(R.string.delOneItem_successMsg);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				// Reloading renumbers the remaining rows and clears the selection.
				setList(displayDate);
				sendGAEvent(GA_SCREEN_LABEL, "Edit Smoke Item", "Delete", null, 1L);
			} else {
				String msg = getResources().getString(R.string.delOneItem_failMsg);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				sendGASimpleExeption("DiaryActivity:deleteItem(). Не удалось удалить запись", false);
			}
		} catch (Exception e) {
			sendGASimpleExeption("DiaryActivity:deleteItem(). Не выделено ничего, но нажали Удалить", false);
		}
	}

	
	
	/**
	 * Clears the selection first so the edit buttons hide before the rows change. It sets
	 * displayDate only after loading ndate's rows, so setDateNavBtns sees the new day.
	 */
	private void setList(String ndate) {
		diaryListView.setItemChecked(-1, true);
		lastCheckedItem = -1;
		setEditBtnsState();
		
		String[][] newData = getDiaryData(ndate);
		data.clear();
		Map<String, Object> m;
		for (int i = 0; i < newData.length; i++) {
			m = new HashMap<String, Object>();
			m.put(ATTRIBUTE_NAME_ID, newData[i][0]);
			m.put(ATTRIBUTE_NAME_NUMBER, i + 1);
			m.put(ATTRIBUTE_NAME_TIME, newData[i][1]);
			m.put(ATTRIBUTE_NAME_NAME, newData[i][2]);
			data.add(m);
		}
		
		sAdapter.notifyDataSetChanged();
		
		if (newData.length == 0) {
			setNoDataText(true);
		} else {
			setNoDataText(false);
		}
		
		displayDate = ndate;
		setDateNavBtns();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DATEPERIOD_DIALOG:	
			if (resultCode == RESULT_OK) {
				String arrStartDate[] = data.getStringArrayExtra("start_date");
				// DateActivity returns year, month and day separately; they are joined with dashes
				// to form the day to show.
				String newDate = arrStartDate[0] + "-" + arrStartDate[1] + "-" + arrStartDate[2];
				if (!newDate.equals(displayDate)) {
					displayDate = newDate;
					String periodTextF = getDateInFormat(displayDate, dateFormat);
					btnDiaryDate.setText(periodTextF);
					setList(displayDate);
				}
				setList(displayDate);
			}
			break;
			
		case REQUEST_CODE_ADDSMOKE:
			// Any successful add or edit reloads the current day so the list matches the stored
			// entries.
			if (resultCode == RESULT_OK) {
				setList(displayDate);
			}
			break;

		case ADDONESMOKE_DIALOG:
			if (resultCode == RESULT_OK) {
				setList(displayDate);
			}
			break;
				
			default: break;
			
		}
	}
	

	
	
	
@SuppressLint("InflateParams")
@Override
  protected Dialog onCreateDialog(int id) {

		Dialog dialog;
	  
	    AlertDialog.Builder adb = new AlertDialog.Builder(this);
		  
		// Only the delete id builds a real dialog, where yes runs deleteItem and no simply closes
		// it; any other id gets an empty dialog.
		if ( (id == DiaryActivity.DELETE_SMOKEITEM_DIALOG) ) {
			
			View header = getLayoutInflater().inflate(R.layout.dialogdiary_deleteitem_header, null);
			View content = getLayoutInflater().inflate(R.layout.dialog_content, null);
			TextView info = (TextView) content.findViewById(R.id.textView1);
			info.setText(R.string.delItemDialog_txt);
			adb.setView(content);
			adb.setCustomTitle(header);
			adb.setNegativeButton(R.string.btn_no, null);
			adb.setPositiveButton(R.string.btn_yes, dialogDeleteSmokeClickListener);
	
			dialog = adb.create();
			
		} else {
			dialog = adb.create();
		}

		return dialog;
  }


@Override
public void onStart() {
  super.onStart();
  // Sends an app-view hit tagged with the screen name set at the end of onCreate.
  BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
}

@Override
public void onStop() {
  super.onStop();
}


}
