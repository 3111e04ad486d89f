/*
 * Shows a statistics screen for a period picked in a spinner. Each selection, and each custom
 * range returned from DateActivity, goes through getStat, which starts background tasks that read
 * the database through inherited helpers and then fill text views and two chart views on the UI
 * thread. Three tasks run again for every period. The period-independent figures and the longest
 * no-smoke time are loaded until a first result arrives, guarded by two flags that are set only in
 * onPostExecute. The custom range and cigaTimeCount survive recreation through the saved-instance
 * bundle, help dialogs read the last loaded figures, and onStop and onDestroy cancel running
 * tasks.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Database access, date helpers, number formatting and analytics events all come from
 * BaseActivity; this class only decides when to call them and where their results go.
 */
public class AnalyticsActivity extends BaseActivity{
	
	private static final String GA_SCREEN_LABEL = "ANALYTICS";
	
	/**
	 * These four fields hold the most recent task of each kind. Each task's onPreExecute cancels
	 * itself through its field, so getStat must assign the field before calling execute. onStop
	 * and onDestroy cancel whatever task is stored here.
	 */
	private InfolineTask mt;
	private InitChartTask cht;
	private InitRChartTask chrt;
	private noSmokeMaxTask nst;
	/**
	 * Stays "0" until a statistics load delivers slot 8. Help dialog 9 picks its text variant by
	 * comparing this value with "0".
	 */
	private String cigaTimeCount = "0";
	private String[] periodList;
	private TextView btnPeriod;
	/**
	 * Set from slot 0 of the period-independent figures. Help dialog 10 switches text when this
	 * value is "?".
	 */
	private String cigaAV = "";
	
	/**
	 * This is a request code for startActivityForResult, not a showDialog id, so it does not
	 * collide with the help dialog ids 101 to 119.
	 */
	private static final int DATEPERIOD_DIALOG = 13;
	
	private static final int INFOLINE_HELP_DIALOG1 = 101;
	private static final int INFOLINE_HELP_DIALOG2 = 102;
	private static final int INFOLINE_HELP_DIALOG3 = 103;
	private static final int INFOLINE_HELP_DIALOG4 = 104;
	private static final int INFOLINE_HELP_DIALOG5 = 105;
	private static final int INFOLINE_HELP_DIALOG6 = 106;
	private static final int INFOLINE_HELP_DIALOG7 = 107;
	private static final int INFOLINE_HELP_DIALOG8 = 108;
	private static final int INFOLINE_HELP_DIALOG9 = 109;
	private static final int INFOLINE_HELP_DIALOG10 = 110;
	private static final int INFOLINE_HELP_DIALOG11 = 111;
	private static final int INFOLINE_HELP_DIALOG12 = 112;
	private static final int INFOLINE_HELP_DIALOG13 = 113;
	private static final int INFOLINE_HELP_DIALOG14 = 114;
	private static final int INFOLINE_HELP_DIALOG_T1A = 115;
	private static final int INFOLINE_HELP_DIALOG_T1B = 116;
	private static final int INFOLINE_HELP_DIALOG_T2A = 117;
	private static final int INFOLINE_HELP_DIALOG_T2B = 118;
	private static final int INFOLINE_HELP_DIALOG_T3 = 119;
	
	/**
	 * These hold three-part dates that are joined with hyphens before use. They stay null until
	 * the custom item is selected, a range is restored, or DateActivity returns one.
	 */
	private String[] periodStart = null;
	private String[] periodEnd = null;
	/**
	 * Both flags are set only when the matching task delivers a non-null result. A failed load is
	 * therefore retried on the next getStat.
	 */
	private boolean unperiodDataLoaded = false;
	private boolean noSmokeMaxDataLoaded = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analytics);
		
		// The last label is the custom-range item. Each position is turned into a query period by
		// getAnalyticsPeriodId inside the tasks.
		periodList = getAnalyticsPeriodLabels();
		
		
		btnPeriod = (TextView) findViewById(R.id.btnPeriod);
		
		// Only the range and cigaTimeCount are restored. The other figures are reloaded when the
		// spinner reports its selection.
		if(savedInstanceState != null){
			periodStart = savedInstanceState.getStringArray("start_date");
			periodEnd = savedInstanceState.getStringArray("end_date");
			cigaTimeCount = savedInstanceState.getString("cigaTimeCount");
		} 
		
        CustomPeriodAdapter periodAdapter = new CustomPeriodAdapter(this, periodList);
        
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        Spinner spnPeriod = (Spinner) findViewById(R.id.spnPeriod);
        
        spnPeriod.setAdapter(periodAdapter);
        
        // A stored index outside the label range is ignored and the spinner keeps its default
        // item.
        int selectedItem = getAnalyticsPeriodItem();
        
        if(selectedItem >= 0 && selectedItem < periodList.length){
        	spnPeriod.setSelection(selectedItem);
        } 
        
        // Spinner reports its current selection once after layout, so the first statistics load of
        // the screen also arrives through this listener.
        spnPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
            	
            	
                // The custom range shows the date button and queries with explicit bounds. Every
                // other position passes null bounds and leaves the range to the period id.
                if(pos == periodList.length - 1){
                	
                	btnPeriod.setVisibility(View.VISIBLE);
                	
        			// When no range exists yet, the range defaults to one ending at getAgoDate(0).
        			if(periodStart == null){
        				periodStart = getAgoDate(518400);
        			}
        			if(periodEnd == null){
        				periodEnd = getAgoDate(0);
        			}
        			
        			// These strings are formatted for display only. They are rebuilt below in the
        			// raw hyphen-joined form because getStat needs that form.
        			String pStart = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
        			String pEnd = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
        			
        			String dateFormatString = getResources().getString(R.string.dateFormat);
        			
        			pStart = getDateInFormat(pStart, dateFormatString);
        			pEnd = getDateInFormat(pEnd, dateFormatString);
        			
        			btnPeriod.setText(pStart + " - " + pEnd);
        			
        			pStart = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
        			pEnd = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
        			
        			getStat(pos, pStart, pEnd);
                } else {
                	btnPeriod.setVisibility(View.GONE);
                	getStat(pos, null, null);
                }
                
                // The position is stored so the next onCreate can preselect it through
                // getAnalyticsPeriodItem.
                setAnalyticsPeriodItem(pos);
                
                sendGAEvent(GA_SCREEN_LABEL, "Show Analytics Period", "Change Period", Integer.toString(pos), (long)1);
            }
        
            public void onNothingSelected(AdapterView<?> parent){}
        
        });

        btnPeriod.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker is prefilled with the current range. Its answer comes back in
				// onActivityResult under DATEPERIOD_DIALOG.
				Intent intent = new Intent(AnalyticsActivity.this, DateActivity.class);
				
	        	intent.putExtra("start_date", periodStart);
				intent.putExtra("end_date", periodEnd);
				
	        	startActivityForResult(intent,DATEPERIOD_DIALOG);
			}
		});
        
        Button btnQuit = (Button) findViewById(R.id.btnAnalyticsQuit);
		btnQuit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
		// One listener serves all nineteen info icons and maps each view id to its help dialog id.
		// A new icon needs a branch here, a constant and a case in onCreateDialog.
		View.OnClickListener infolineCkickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if(id == R.id.imgStatCigaCount){
					showDialog(INFOLINE_HELP_DIALOG1);
				} else if(id == R.id.imgStatAverageCigaWithout){
					showDialog(INFOLINE_HELP_DIALOG2);
				} else if(id == R.id.imgStatAverageCigaWith){
					showDialog(INFOLINE_HELP_DIALOG3);
				} else if(id == R.id.imgStatMoney){
					showDialog(INFOLINE_HELP_DIALOG4);
				} else if(id == R.id.imgStatTime){
					showDialog(INFOLINE_HELP_DIALOG5);
				} else if(id == R.id.imgStatNicotine){
					showDialog(INFOLINE_HELP_DIALOG6);
				} else if(id == R.id.imgStatTar){
					showDialog(INFOLINE_HELP_DIALOG7);
				} else if(id == R.id.imgStatMarkCount){
					showDialog(INFOLINE_HELP_DIALOG8);
				} else if(id == R.id.imgStatMeanTime){
					showDialog(INFOLINE_HELP_DIALOG9);
				} else if(id == R.id.imgStatSmokeInterval){
					showDialog(INFOLINE_HELP_DIALOG10);
				} else if(id == R.id.imgStatLastSmokeTime){
					showDialog(INFOLINE_HELP_DIALOG11);
				} else if(id == R.id.imgStatMaxNoSmokeTime){
					showDialog(INFOLINE_HELP_DIALOG12);
				} else if(id == R.id.imgStatNoSmokeCount){
					showDialog(INFOLINE_HELP_DIALOG13);
				} else if(id == R.id.imgStatStartStatistics){
					showDialog(INFOLINE_HELP_DIALOG14);
				} else if(id == R.id.imgStatTask1a){
					showDialog(INFOLINE_HELP_DIALOG_T1A);
				} else if(id == R.id.imgStatTask1b){
					showDialog(INFOLINE_HELP_DIALOG_T1B);
				} else if(id == R.id.imgStatTask2a){
					showDialog(INFOLINE_HELP_DIALOG_T2A);
				} else if(id == R.id.imgStatTask2b){
					showDialog(INFOLINE_HELP_DIALOG_T2B);
				} else if(id == R.id.imgStatTask3){
					showDialog(INFOLINE_HELP_DIALOG_T3);
				}
			}
		};
		
		TextView imgStatCigaCount = (TextView) findViewById(R.id.imgStatCigaCount);
		imgStatCigaCount.setOnClickListener(infolineCkickListener);
		
		TextView imgStatAverageCigaWithout = (TextView) findViewById(R.id.imgStatAverageCigaWithout);
		imgStatAverageCigaWithout.setOnClickListener(infolineCkickListener);
		
		TextView imgStatAverageCigaWith = (TextView) findViewById(R.id.imgStatAverageCigaWith);
		imgStatAverageCigaWith.setOnClickListener(infolineCkickListener);
		
		TextView imgStatMoney = (TextView) findViewById(R.id.imgStatMoney);
		imgStatMoney.setOnClickListener(infolineCkickListener);
		
		TextView imgStatTime = (TextView) findViewById(R.id.imgStatTime);
		imgStatTime.setOnClickListener(infolineCkickListener);
		
		TextView imgStatNicotine = (TextView) findViewById(R.id.imgStatNicotine);
		imgStatNicotine.setOnClickListener(infolineCkickListener);
		
		TextView imgStatTar = (TextView) findViewById(R.id.imgStatTar);
		imgStatTar.setOnClickListener(infolineCkickListener);
		
		TextView imgStatMarkCount = (TextView) findViewById(R.id.imgStatMarkCount);
		imgStatMarkCount.setOnClickListener(infolineCkickListener);
		
		TextView imgStatMeanTime = (TextView) findViewById(R.id.imgStatMeanTime);
		imgStatMeanTime.setOnClickListener(infolineCkickListener);
		
		TextView imgStatSmokeInterval = (TextView) findViewById(R.id.imgStatSmokeInterval);
		imgStatSmokeInterval.setOnClickListener(infolineCkickListener);
		
		TextView imgStatLastSmokeTime = (TextView) findViewById(R.id.imgStatLastSmokeTime);
		imgStatLastSmokeTime.setOnClickListener(infolineCkickListener);
		
		TextView imgStatMaxNoSmokeTime = (TextView) findViewById(R.id.imgStatMaxNoSmokeTime);
		imgStatMaxNoSmokeTime.setOnClickListener(infolineCkickListener);
		
		TextView imgStatNoSmokeCount = (TextView) findViewById(R.id.imgStatNoSmokeCount);
		imgStatNoSmokeCount.setOnClickListener(infolineCkickListener);
		
		TextView imgStatStartStatistics = (TextView) findViewById(R.id.imgStatStartStatistics);
		imgStatStartStatistics.setOnClickListener(infolineCkickListener);
		
		TextView imgStatTask1a = (TextView) findViewById(R.id.imgStatTask1a);
		imgStatTask1a.setOnClickListener(infolineCkickListener);
		
		TextView imgStatTask1b = (TextView) findViewById(R.id.imgStatTask1b);
		imgStatTask1b.setOnClickListener(infolineCkickListener);
		
		TextView imgStatTask2a = (TextView) findViewById(R.id.imgStatTask2a);
		imgStatTask2a.setOnClickListener(infolineCkickListener);
		
		TextView imgStatTask2b = (TextView) findViewById(R.id.imgStatTask2b);
		imgStatTask2b.setOnClickListener(infolineCkickListener);
		
		TextView imgStatTask3 = (TextView) findViewById(R.id.imgStatTask3);
		imgStatTask3.setOnClickListener(infolineCkickListener);
		
		// Screen name for analytics hits
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
		
	}
    
    /**
     * showDialog builds a dialog only once per id and reuses it afterwards. The text chosen here
     * for dialogs 9 and 10, and the analytics event, therefore reflect the moment that id is first
     * opened.
     */
    @SuppressLint("InflateParams") @Override
	protected Dialog onCreateDialog(int id) {
	
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		View header = getLayoutInflater().inflate(R.layout.dialog_help_header, null);
		View content = getLayoutInflater().inflate(R.layout.dialog_content, null);
		
		TextView text = (TextView) content.findViewById(R.id.textView1);
		
		if(id == INFOLINE_HELP_DIALOG1){
			text.setText(R.string.helperDialog_infoline1);
		} else if(id == INFOLINE_HELP_DIALOG2){
			text.setText(R.string.helperDialog_infoline2);
		} else if(id == INFOLINE_HELP_DIALOG3){
			text.setText(R.string.helperDialog_infoline3);
		} else if(id == INFOLINE_HELP_DIALOG4){
			text.setText(R.string.helperDialog_infoline4);
		} else if(id == INFOLINE_HELP_DIALOG5){
			text.setText(R.string.helperDialog_infoline5);
		} else if(id == INFOLINE_HELP_DIALOG6){
			text.setText(R.string.helperDialog_infoline6);
		} else if(id == INFOLINE_HELP_DIALOG7){
			text.setText(R.string.helperDialog_infoline7);
		} else if(id == INFOLINE_HELP_DIALOG8){
			text.setText(R.string.helperDialog_infoline8);
		} else if(id == INFOLINE_HELP_DIALOG9){
			// If no timed count has been loaded, variant 9a is used. Otherwise the count is
			// inserted into the format string: with cigaTimeCount "12", the %s-style slot receives
			// "12".
			String formatedText;
			if(cigaTimeCount.equals("0")){
				formatedText = getResources().getString(R.string.helperDialog_infoline9a);
			} else {
				String t = getResources().getString(R.string.helperDialog_infoline9);
				formatedText = String.format(t, cigaTimeCount);
			}
			text.setText(formatedText);
		} else if(id == INFOLINE_HELP_DIALOG10){
			if(cigaAV.equals("?")){
				text.setText(R.string.helperDialog_infoline10a);
			} else {
				text.setText(R.string.helperDialog_infoline10);
			}
		} else if(id == INFOLINE_HELP_DIALOG11){
			text.setText(R.string.helperDialog_infoline11);
		} else if(id == INFOLINE_HELP_DIALOG12){
			text.setText(R.string.helperDialog_infoline12);
		} else if(id == INFOLINE_HELP_DIALOG13){
			text.setText(R.string.helperDialog_infoline13);
		} else if(id == INFOLINE_HELP_DIALOG14){
			text.setText(R.string.helperDialog_infoline14);
		} else if(id == INFOLINE_HELP_DIALOG_T1A){
			text.setText(R.string.helperDialog_infoline_task1a);
		} else if(id == INFOLINE_HELP_DIALOG_T1B){
			text.setText(R.string.helperDialog_infoline_task1b);
		} else if(id == INFOLINE_HELP_DIALOG_T2A){
			text.setText(R.string.helperDialog_infoline_task2a);
		} else if(id == INFOLINE_HELP_DIALOG_T2B){
			text.setText(R.string.helperDialog_infoline_task2b);
		} else if(id == INFOLINE_HELP_DIALOG_T3){
			text.setText(R.string.helperDialog_infoline_task3);
		}
		
		adb.setView(content);
		adb.setCustomTitle(header);
		adb.setPositiveButton(android.R.string.ok, null);
		
		// The dialog id is sent as the event label, for example "109" for the timing help.
		sendGAEvent(GA_SCREEN_LABEL, "Open Help", "Open Infoline Info", Integer.toString(id), (long) 1);
		
		return adb.create();
		
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode){
        case DATEPERIOD_DIALOG:
        	// A result other than RESULT_OK leaves the stored range, the button text and the
        	// figures unchanged.
        	if(resultCode == Activity.RESULT_OK){
        		periodStart = data.getStringArrayExtra("start_date");
        		periodEnd = data.getStringArrayExtra("end_date");
        		
        		String pStart = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
    			String pEnd = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
    			
    			String dateFormatString = getResources().getString(R.string.dateFormat);
    			
    			String pS = getDateInFormat(pStart, dateFormatString);
    			String pE = getDateInFormat(pEnd, dateFormatString);
    			
    			// If the picked end comes before the picked start, both arrays are read again in
    			// swapped order. The displayed text and the query then always run from the earlier
    			// date to the later one.
    			if(getDiffDate(pStart, pEnd) < 0){
    				periodStart = data.getStringArrayExtra("end_date");
            		periodEnd = data.getStringArrayExtra("start_date");
            		
            		pStart = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
        			pEnd = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
        			
        			pS = getDateInFormat(pStart, dateFormatString);
        			pE = getDateInFormat(pEnd, dateFormatString);
    			}
    			
    			btnPeriod.setText(pS + " - " + pE);
    			
    			// The custom item's index is passed, because the picker can only be opened from
    			// the date button, which is shown only while that item is selected.
    			getStat(periodList.length - 1, pStart, pEnd);
        	}
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null range is stored as null and restored as null, which brings back the default range
        // on the next custom selection.
        outState.putStringArray("start_date", periodStart);
        outState.putStringArray("end_date", periodEnd);
        outState.putString("cigaTimeCount", cigaTimeCount);
    }
    
    /**
     * Arguments reach the tasks as strings. The position is parsed back in doInBackground, and
     * start and end are null for the preset periods.
     */
    private void getStat(int period, String start, String end){
    	mt = new InfolineTask();
		mt.execute(Integer.toString(period), start, end);
		
		cht = new InitChartTask();
		cht.execute(Integer.toString(period), start, end);
		
		chrt = new InitRChartTask();
		chrt.execute(Integer.toString(period), start, end);
		
		// The longest no-smoke time does not depend on the period. It is requested only until one
		// result has been shown.
		if(!noSmokeMaxDataLoaded){
    		nst = new noSmokeMaxTask();
    		nst.execute();
    	}
    }
    
    /**
     * Loads the fourteen figures for the text rows. Slots 0 to 8 are the period statistics, 9 and
     * 10 the first task, 11 and 12 the second task, and 13 the third task.
     */
    private class InfolineTask extends AsyncTask<String, Void, String[] >{
		
		@Override
		protected void onPreExecute() {
			try{
				// Cancelling here means onPostExecute never runs, so the views keep whatever they
				// showed before.
				if(!isConnectOpened()){
					mt.cancel(true);
				} else {
					super.onPreExecute();
				}
			} catch (Exception e){
				sendGASimpleExeption("AnalyticsActivity. InfolineTask. onPreExecute Exception. " + e, true);
			}
		}
		
		@Override
		protected String[] doInBackground(String... params) {
			
			String[] stat = new String[14];
		
			try {
				int p = Integer.parseInt(params[0]);
				int period = getAnalyticsPeriodId(p);
				
				openDB();
				
				// When the connection is still closed after openDB, the array goes back with every
				// slot null, and setStatData still receives it.
				if(isConnectOpened()){
				
					String[] stat0 = getStatistics(period, params[1], params[2]);
					stat[0] = stat0[0];
					stat[1] = stat0[1];
					stat[2] = stat0[2];
					stat[3] = stat0[3];
					stat[4] = stat0[4];
					stat[5] = stat0[5];
					stat[6] = stat0[6];
					stat[7] = stat0[7];
					stat[8] = stat0[8];
					
					String[] task1 = getTask1info(true, true);
					// Task 1 figures are shown only when the info exists and slot 6 is not "fail".
					if(task1[0] != null && (task1[6] == null || !task1[6].equals("fail"))){
						stat[9] = task1[1];
						stat[10] = task1[4];
					} else {
						stat[9] = null;
						stat[10] = null;
					}
					
					String[] task2 = getTask2info(true);
					if(task2[0] != null){
						try {
							// Slot 1 is treated as minutes and turned into rounded seconds: "1.5"
							// becomes 90 and "0.26" becomes 16. Slot 4 is already in seconds.
							int sec1 = Math.round(Float.parseFloat(task2[1]) * 60.f);
							int sec2 = Math.round(Float.parseFloat(task2[4]));
							stat[11] = formatedTimeLong(formatedTimeLong(sec1));
							// A negative second value is shown as the infinity sign instead of a
							// time.
							if(sec2 >= 0){
								stat[12] = formatedTimeLong(formatedTimeLong(sec2));
							} else {
								stat[12] = "\u221e";
							}
						} catch (NumberFormatException e){
							stat[11] = null;
							stat[12] = null;
							Log.d(BaseApp.TAG, "AnalyticsActivity. InfolineTask. Exception. " + e);
						}
					} else {
						stat[11] = null;
						stat[12] = null;
					}
					
					int[] task3 = getTask3info();
					// The third row stays hidden when task3[0] is 0 or task3[2] is 1. Otherwise
					// task3[1] is formatted as a time.
					if(task3[0] == 0 || task3[2] == 1){
						stat[13] = null;
					} else {
						stat[13] = formatedTimeLong(formatedTimeLong(task3[1]));
					}
					
				}
			} catch (Exception e){
				// Slots filled before the exception are kept and the rest stay null, so a partial
				// array still reaches setStatData.
				sendGASimpleExeption("AnalyticsActivity. InfolineTask. Exception. " + e, true);
			}
			
			return stat;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			
			if(result != null){
				setStatData(result);
			}
			
		}
	}
    
    /**
     * Loads one data row for the bar chart. The period id travels back with the data so
     * onPostExecute can pass it to the chart and to the daily averages.
     */
    private class InitChartTask extends AsyncTask<String, Void, String[][] >{
		
		@Override
		protected void onPreExecute() {
			try {
				if(!isConnectOpened()){
					cht.cancel(true);
				} else {
					super.onPreExecute();
				}
			} catch (Exception e){
				sendGASimpleExeption("AnalyticsActivity. InitChartTask. onPreExecute Exception. " + e, true);
			}
		}
		
		@Override
		protected String[][] doInBackground(String... params) {
			
			String[][] ss = null;
			
			try{
				int p = Integer.parseInt(params[0]);
				int period = getAnalyticsPeriodId(p);
				
				openDB();
			
				if(isConnectOpened()){
				
					String[][] chartData = getStatisticsForChart(period, params[1], params[2]);
					
					// Row 0 and row 1 are replaced by the chart data. Row 2 keeps its single cell,
					// which holds the period id as text.
					ss = new String[3][1];
					
					ss[0] = chartData[0];
					ss[1] = chartData[1];
					ss[2][0] = Integer.toString(period);
				}
			} catch (Exception e){
				sendGASimpleExeption("AnalyticsActivity. InitChartTask. Exception. " + e, true);
				ss = null;
			}
			
			// Null means the connection was closed or the query failed, and onPostExecute then
			// leaves the chart untouched.
			return ss; 
		}
		
		@Override
		protected void onPostExecute(String[][] result) {
			super.onPostExecute(result);
			
			if(result != null){
				try{
					int period = Integer.parseInt(result[2][0]);
					VelvotixChart cigaChart = (VelvotixChart) findViewById(R.id.cigaChart);
					cigaChart.initChart(result[0], result[1], 3, period, true);
					setAverageCigaDay(result[0], period);
				} catch (NumberFormatException e){
					sendGASimpleExeption("AnalyticsActivity. InitChartTask. NumberFormatException" + e, true);
				}
			}
			
			
		}
	}

	/**
	 * Feeds the round chart. On the first successful run it also carries the period-independent
	 * figures in row 2, which stays null on later runs.
	 */
	private class InitRChartTask extends AsyncTask<String, Void, String[][] >{
		
		@Override
		protected void onPreExecute() {
			try {
				openDB();
				if(!isConnectOpened()){
					chrt.cancel(true);
				} else {
					super.onPreExecute();
				}
			} catch (Exception e){
				sendGASimpleExeption("AnalyticsActivity. InitRChartTask. onPreExecute Exception. " + e, true);
			}
		}
		
		@Override
		protected String[][] doInBackground(String... params) {
			
			String[][] ss = null;
			
			try{
				
				int p = Integer.parseInt(params[0]);
				int period = getAnalyticsPeriodId(p);
				
				ss = new String[3][];
				
				String[][] chartData = getBrandForChart(period, params[1], params[2]);
				
				ss[0] = chartData[0];
				ss[1] = chartData[1];
				
				// unperiodDataLoaded is read here on the worker thread and set on the UI thread. A
				// run that starts before the first result arrives loads these figures again.
				if(!unperiodDataLoaded){
					ss[2] = getUnperiodStatistics();
				}
			} catch (Exception e){
				sendGASimpleExeption("AnalyticsActivity. InitRChartTask. Exception. " + e, true);
				ss = null;
			}
			
			return ss; 
		}
		
		@Override
		protected void onPostExecute(String[][] result) {
			super.onPostExecute(result);
			
			if(result != null){
				VelvotixRoundChart cigaRoundChart = (VelvotixRoundChart) findViewById(R.id.cigaRoundChart);
				cigaRoundChart.initChart(result[0], result[1]);
				if(!unperiodDataLoaded){
					setStatUData(result[2]);
					unperiodDataLoaded = true;
				}
			}
		}
	}
	
	/**
	 * Yields null when the query throws, which keeps noSmokeMaxDataLoaded false so the next
	 * getStat tries again.
	 */
	private class noSmokeMaxTask extends AsyncTask<Void, Void, Integer>{
		
		@Override
		protected void onPreExecute() {
			try {
				openDB();
				if(!isConnectOpened()){
					nst.cancel(true);
				} else {
					super.onPreExecute();
				}
			} catch (Exception e){
				sendGASimpleExeption("AnalyticsActivity. noSmokeMaxTask. onPreExecute Exception. " + e, true);
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			Integer maxTime = null;
			
			try{	
				// The helper's result is narrowed to int before boxing.
				maxTime = (int) getNoSmokeMaxTime();
				
			} catch (Exception e){
				sendGASimpleExeption("AnalyticsActivity. noSmokeMaxTask. Exception. " + e, true);
			}
			
			return maxTime; 
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if(result != null){
				setStatNoSmokeMaxData(result);
				noSmokeMaxDataLoaded = true;
			}
		}
	}
	
	/**
	 * Only drop-down rows are recoloured. The collapsed spinner uses the default view of the base
	 * adapter.
	 */
	public class CustomPeriodAdapter extends ArrayAdapter<String> {
        
		public CustomPeriodAdapter(Context context, String[] items) {
            super(context, android.R.layout.simple_spinner_item, items);
        }
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			
			applyColor(view, position);
			
			return view;
		}
        
		@SuppressLint("NewApi")
		private void applyColor(View view, int position){
			
			Drawable draw;
			
			// Backgrounds follow position groups: 0, 1 to 3, 4 to 6, 7 to 9, 10, and one shared
			// background for every later position, including the custom item.
			switch(position){
			
			case 0:
				draw = getResources().getDrawable(R.drawable.spinneritem_important_selector);
				break;
			case 1:
			case 2:
			case 3:
				draw = getResources().getDrawable(R.drawable.spinneritem_dynamic_selector);
				break;
			case 4:
			case 5:
			case 6:
				draw = getResources().getDrawable(R.drawable.spinneritem_static_selector);
				break;
			case 7:
			case 8:
			case 9:
				draw = getResources().getDrawable(R.drawable.spinneritem_cyan_selector);
				break;
			case 10:	
				draw = getResources().getDrawable(R.drawable.spinneritem_new_selector);
				break;
			default:
				draw = getResources().getDrawable(R.drawable.spinneritem_period_uneven_selector);
			}
			
			// View.setBackground exists only from API 16, so older devices use the deprecated
			// setter.
			if(BaseApp.API_LEVEL < 16){
				view.setBackgroundDrawable(draw);
			} else {
				view.setBackground(draw);
			}
		}
		
    }
	
	/**
	 * Writes slots 0 to 7 straight into their views. Slot 4 goes to the money view's companion
	 * field and slot 3 to the main money value.
	 */
	private void setStatData(String[] stat){
		if(stat != null){
			TextView txtStatCigaCountVal = (TextView) findViewById(R.id.txtStatCigaCountVal);
			txtStatCigaCountVal.setText(stat[0]);
			
			String mg = getResources().getString(R.string.value_mg);
			
			TextView txtStatNicotineVal = (TextView) findViewById(R.id.txtStatNicotineVal);
			txtStatNicotineVal.setText(stat[1]);
			TextView txtStatNicotineValDop = (TextView) findViewById(R.id.txtStatNicotineVal_dop);
			txtStatNicotineValDop.setText(mg);
			
			TextView txtStatTarVal = (TextView) findViewById(R.id.txtStatTarVal);
			txtStatTarVal.setText(stat[2]);
			TextView txtStatTarValDop = (TextView) findViewById(R.id.txtStatTarVal_dop);
			txtStatTarValDop.setText(mg);
			
			TextView txtStatMoneyValDop = (TextView) findViewById(R.id.txtStatMoneyVal_dop);
			txtStatMoneyValDop.setText(stat[4]);
			TextView txtStatMoneyVal = (TextView) findViewById(R.id.txtStatMoneyVal);
			txtStatMoneyVal.setText(stat[3]);
			
			TextView txtStatTimeVal = (TextView) findViewById(R.id.txtStatTimeVal);
			txtStatTimeVal.setText(stat[5]);
			
			TextView txtStatMarkCountVal = (TextView) findViewById(R.id.txtStatMarkCountVal);
			txtStatMarkCountVal.setText(stat[6]);
			TextView txtStatMeanTimeVal = (TextView) findViewById(R.id.txtStatMeanTimeVal);
			txtStatMeanTimeVal.setText(stat[7]);
			
			// Kept for help dialog 9 and saved across recreation. A load that left slot 8 empty
			// counts as no timed cigarettes.
			cigaTimeCount = stat[8] != null ? stat[8] : "0";
			
			// Each task row is shown only when all of its values exist. Nothing here hides a row
			// again, so a row shown once keeps its last value.
			if(stat[9] != null && stat[10] != null){
				RelativeLayout layStatTask1a = (RelativeLayout) findViewById(R.id.layStatTask1a);
				layStatTask1a.setVisibility(View.VISIBLE);
				TextView txtStatTask1aVal = (TextView) findViewById(R.id.txtStatTask1aVal);
				txtStatTask1aVal.setText(stat[9]);
				RelativeLayout layStatTask1b = (RelativeLayout) findViewById(R.id.layStatTask1b);
				layStatTask1b.setVisibility(View.VISIBLE);
				TextView txtStatTask1bVal = (TextView) findViewById(R.id.txtStatTask1bVal);
				txtStatTask1bVal.setText(stat[10]);
			}
			
			if(stat[11] != null && stat[12] != null){
				RelativeLayout layStatTask2a = (RelativeLayout) findViewById(R.id.layStatTask2a);
				layStatTask2a.setVisibility(View.VISIBLE);
				TextView txtStatTask2aVal = (TextView) findViewById(R.id.txtStatTask2aVal);
				txtStatTask2aVal.setText(stat[11]);
				RelativeLayout layStatTask2b = (RelativeLayout) findViewById(R.id.layStatTask2b);
				layStatTask2b.setVisibility(View.VISIBLE);
				TextView txtStatTask2bVal = (TextView) findViewById(R.id.txtStatTask2bVal);
				txtStatTask2bVal.setText(stat[12]);
			}
			
			if(stat[13] != null){
				RelativeLayout layStatTask3 = (RelativeLayout) findViewById(R.id.layStatTask3);
				layStatTask3.setVisibility(View.VISIBLE);
				TextView txtStatTask3Val = (TextView) findViewById(R.id.txtStatTask3Val);
				txtStatTask3Val.setText(stat[13]);
			}
		}
		
	}
	
	/**
	 * Receives the period-independent figures in the order interval, last smoke time, no-smoke
	 * count, start of statistics.
	 */
	private void setStatUData(String[] stat){
		if(stat != null){
			TextView txtStatSmokeIntervalVal = (TextView) findViewById(R.id.txtStatSmokeIntervalVal);
			txtStatSmokeIntervalVal.setText(stat[0]);
			cigaAV = stat[0];
			
			TextView txtStatLastSmokeTimeVal = (TextView) findViewById(R.id.txtStatLastSmokeTimeVal);
			txtStatLastSmokeTimeVal.setText(stat[1]);
			
			TextView txtStatNoSmokeCountVal = (TextView) findViewById(R.id.txtStatNoSmokeCountVal);
			txtStatNoSmokeCountVal.setText(stat[2]);
			
			TextView txtStatStartStatisticsVal = (TextView) findViewById(R.id.txtStatStartStatisticsVal);
			txtStatStartStatisticsVal.setText(stat[3]);
		}
	}
	
	/**
	 * The value is passed through the formatedTimeLong pair the same way as the task times in
	 * InfolineTask.
	 */
	private void setStatNoSmokeMaxData(int data){
		String time = formatedTimeLong(formatedTimeLong(data));
		TextView txtStatMaxNoSmokeTimeVal = (TextView) findViewById(R.id.txtStatMaxNoSmokeTimeVal);
		txtStatMaxNoSmokeTimeVal.setText(time);
	}
	
	/**
	 * Computes two averages from the chart's per-day counts; text that is not a number counts as
	 * 0. For {"3","0","x","5"}, the total is 8 over 4 days, which gives 2.0 for result1. Only 2
	 * days are non-zero, which gives 4.0 for result2. With null data or no non-zero days, the
	 * result stays "0".
	 */
	private void setAverageCigaDay(String[] data, int period){
		String result1 = "0";
		String result2 = "0";
		if(data != null){
			int dayCount1 = data.length;
			int dayCount2 = 0;
			int cigaCount1 = 0;
			int cigaCount2 = 0;
			for(String cigaCount: data){
				int val = 0;
				try {
					val = Integer.parseInt(cigaCount);
				} catch (NumberFormatException e){
					// Not a number, counted as 0
				}
				cigaCount1 = cigaCount1 + val;
				if(val > 0){
					dayCount2++;
					cigaCount2 = cigaCount2 + val;
				}
			}
			if(dayCount1 > 0){
				result1 = getLimitFormat(((float)cigaCount1) / dayCount1, 2, 1);
			}
			if(dayCount2 > 0){
				result2 = getLimitFormat(((float)cigaCount2) / dayCount2, 2, 1);
			}
		}
		
		// The average over non-zero days goes to the "Without" view and the average over all days
		// goes to the "With" view.
		TextView txtStatAverageCigaWithoutVal = (TextView) findViewById(R.id.txtStatAverageCigaWithoutVal);
		txtStatAverageCigaWithoutVal.setText(result2);
		
		TextView txtStatAverageCigaWithVal = (TextView) findViewById(R.id.txtStatAverageCigaWithVal);
		txtStatAverageCigaWithVal.setText(result1);
	}
	
	/**
	 * Cancelling with interruption stops pending results from reaching views of a screen that is
	 * no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(mt != null){
			mt.cancel(true);
		}
		if(cht != null){
			cht.cancel(true);
		}
		if(chrt != null){
			chrt.cancel(true);
		}
		if(nst != null){
			nst.cancel(true);
		}
	}
	
	@Override
	public void onDestroy() {
		if(mt != null){
			mt.cancel(true);
		}
		if(cht != null){
			cht.cancel(true);
		}
		if(chrt != null){
			chrt.cancel(true);
		}
		if(nst != null){
			nst.cancel(true);
		}
		super.onDestroy();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The screen name was set on the tracker in onCreate, so this app-view hit is recorded under
	 * the ANALYTICS label.
	 */
	@Override
	public void onStart() {
		super.onStart();
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
}
