/*
 * Runs the reset settings screen, where the user picks a time, statistics or total reset from a
 * group page and then confirms it on a shared details page. currPage records which page is open,
 * and each toPage method sets it together with the layouts that should be visible. The Complete
 * button uses currPage to choose the matching reset call. For a statistics reset, the user can
 * pick a custom period in DateActivity. periodStart and periodEnd hold that period and are shared
 * by the spinner listener, the period button, onActivityResult and Complete. Both fields and
 * currPage are saved in onSaveInstanceState and read back in onCreate before any page is shown.
 */
package velvotix.app.cigarettemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class OptionsResetActivity extends BaseActivity{
	private static final String GA_SCREEN_LABEL="RESET SETTINGS TAB"; 
	/**
	 * This is the request code passed to startActivityForResult for DateActivity, not a dialog id.
	 * onActivityResult switches on it.
	 */
	private static final int DATEPERIOD_DIALOG=13;
	private static final int NEEDDPRO_DIALOG=1;
	/**
	 * The spinner starts on index 1. Only index 0 and the last index (the custom period) change
	 * which controls are visible.
	 */
	private static final int RESET_DEFAULT_SPINNER_ITEM=1;
	private static final int RESETGROUP_PAGE=0;
	private static final int RESETTIME_PAGE=2;
	private static final int RESETSTAT_PAGE=3;
	private static final int RESETTOTAL_PAGE=4;
	
	private int currPage=0;//can have one of 4 page values: RESETGROUP_PAGE, RESETTIME_PAGE, RESETSTAT_PAGE, RESETTOTAL_PAGE	
	private RelativeLayout layResetGroup, layDetailsGroup, layPeriod;
	private TextView txtDetails, txtDetailsNote;
	private Button btnPeriod;
	private Spinner spnPeriod;
	private String periodList[];
	/**
	 * Each array has three parts that are joined as part0-part1-part2 to build a date string. They
	 * stay null until a default, a restored bundle or a DateActivity result fills them.
	 */
	private String[] periodStart=null,periodEnd=null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_reset);
        
        //check for Extra savedInstanceState
        if(savedInstanceState!=null){
        	// These are restored before the views are built so that the page switch at the end of
        	// onCreate reopens the saved page with its dates.
        	currPage=savedInstanceState.getInt("curr_page");
        	periodStart=savedInstanceState.getStringArray("start_date");
        	periodEnd=savedInstanceState.getStringArray("end_date");
        }
        
        //items for period spinner (periodList)
        periodList=getResources().getStringArray(R.array.optResetPeriodArray);
        
        //find layouts layResetGroup, layDetailsGroup, layPeriod
        layResetGroup=(RelativeLayout)findViewById(R.id.layResetGroup);
        layDetailsGroup=(RelativeLayout)findViewById(R.id.layDetailsGroup);
        layPeriod=(RelativeLayout)findViewById(R.id.layPeriod);
        
        //find txtDetails, txtDetailsNote, btnPeriod, spnPeriod.
        txtDetails=(TextView)findViewById(R.id.txtDetails);
        txtDetailsNote=(TextView)findViewById(R.id.txtDetailsNote);
        btnPeriod=(Button)findViewById(R.id.btnPeriod);
        spnPeriod=(Spinner)findViewById(R.id.spnPeriod);
        //fill Spinner
        ArrayAdapter<String> periodsAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, periodList);
        periodsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPeriod.setAdapter(periodsAdapter);
        spnPeriod.setSelection(RESET_DEFAULT_SPINNER_ITEM);
        //set OnItemSelectedListener for period spinner
        spnPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		// The first item shows the note and hides the period button. The last item builds
        		// the button text from the period. Any other item hides both.
        		if(position==0){
        			txtDetailsNote.setVisibility(View.VISIBLE);
        			btnPeriod.setVisibility(View.INVISIBLE);
        		}else if(position==periodList.length-1){
        			// Defaults are filled only when empty, so dates restored or returned by
        			// DateActivity are kept. The start defaults to one day ago.
        			if(periodStart==null){
        				periodStart=getAgoDate(1*24*60*60);
        			}
        			if(periodEnd==null){
        				periodEnd=getAgoDate(0);
        			}
        			//convert period to string for print on button
        			String periodStartText=periodStart[0]+"-"+periodStart[1]+"-"+periodStart[2];
        			String periodEndText=periodEnd[0]+"-"+periodEnd[1]+"-"+periodEnd[2];
        			
        			String format=getResources().getString(R.string.dateFormat);
        			periodStartText=getDateInFormat(periodStartText,format);
        			periodEndText=getDateInFormat(periodEndText,format);
        			
        			btnPeriod.setText(periodStartText+" - "+periodEndText);
        			btnPeriod.setVisibility(View.VISIBLE);
        			txtDetailsNote.setVisibility(View.INVISIBLE);
        		}else{
        			btnPeriod.setVisibility(View.INVISIBLE);
        			txtDetailsNote.setVisibility(View.INVISIBLE);
        		}
        	}
        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        //setOnClickListener for button btnEIStat
        Button btnEIStat=(Button)findViewById(R.id.btnEIStat);
        btnEIStat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// advertOff comes from BaseActivity. While it is false, the dialog built by
				// onCreateDialog for NEEDDPRO_DIALOG is shown instead of opening EIActivity.
				if(advertOff==false){
					showDialog(NEEDDPRO_DIALOG);
				}
				else{
					Intent eiIntent=new Intent(OptionsResetActivity.this,EIActivity.class);
					startActivity(eiIntent);
				}
			}
		});   
        
        //setOnClickListener for button btnResetTime
        Button btnResetTime=(Button)findViewById(R.id.btnResetTime);
        btnResetTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toPageTimeReset();
			}
		});
        
        //setOnClickListener for button btnResetStat
        Button btnResetStat=(Button)findViewById(R.id.btnResetStat);
        btnResetStat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toPageStatReset();				
			}
		});
        
        //setOnClickListener for button btnResetTotal
        Button btnResetTotal=(Button)findViewById(R.id.btnResetAll);
        btnResetTotal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toPageTotalReset();
			}
		});
        
        //setOnClickListener for button Cancel
        Button btnCancel=(Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toPageResetGroup();
			}
		});
        
        //setOnClickListener for button Complete
        Button btnComplete=(Button)findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each branch turns the boolean result of its reset into a success or failure
				// toast. The time and statistics branches then return to the group page.
				if(currPage==RESETTIME_PAGE){
					String msg=null;
					if(resetSmokeTime()){
						msg=getResources().getString(R.string.optReset_successMsg);
					}else{
						msg=getResources().getString(R.string.optReset_failMsg);
					}
					Toast.makeText(OptionsResetActivity.this, msg, Toast.LENGTH_SHORT).show();
					toPageResetGroup();
					sendGAEvent(GA_SCREEN_LABEL, "Reset Data", "Time", null, 1l);
				}else if(currPage==RESETSTAT_PAGE){
					int period=spnPeriod.getSelectedItemPosition();
					String start=null,end=null;
					// Only the last spinner item sends dates. For any other item, start and end
					// stay null and resetStatistics gets just the index.
					if(period==periodList.length-1){//selected period - select by user
						start=periodStart[0]+"-"+periodStart[1]+"-"+periodStart[2];
						end=periodEnd[0]+"-"+periodEnd[1]+"-"+periodEnd[2];
					}
					String msg=null;
					if(resetStatistics(period, start, end)){
						msg=getResources().getString(R.string.optReset_successMsg);
					}else{
						msg=getResources().getString(R.string.optReset_failMsg);
					}
					Toast.makeText(OptionsResetActivity.this, msg, Toast.LENGTH_SHORT).show();
					toPageResetGroup();
					// The event label is the spinner index as text, so index 2 is sent as "2".
					sendGAEvent(GA_SCREEN_LABEL, "Reset Data", "Statistics", Integer.toString(period), 1l);
				}else if(currPage==RESETTOTAL_PAGE){
					if(resetTotal()){
						String msg=getResources().getString(R.string.optReset_successMsg);
						Toast.makeText(OptionsResetActivity.this, msg, Toast.LENGTH_SHORT).show();
						// This BaseActivity flag is set only when a total reset succeeds.
						noSmokeInterfaceMustRefresh=true;
						sendGAEvent(GA_SCREEN_LABEL, "Reset Data", "Total", null, 1l);
						
						//after total reset - finish Activity
						Intent odIntent=new Intent(OptionsResetActivity.this,OptionsActivity.class);
						startActivity(odIntent);
						finish();
					}else{
						String msg=getResources().getString(R.string.optReset_failMsg);
						Toast.makeText(OptionsResetActivity.this, msg, Toast.LENGTH_SHORT).show();
						toPageResetGroup();
					}
				}else{
					// An unknown currPage is only reported to analytics. No page changes and no
					// reset runs.
					sendGASimpleExeption("OptionsResetActivity:btnComplete.setOnClickListener. Unknow currPage", true);
				}
			}
		});
                
        //setOnClickListener for button btnPeriod
        btnPeriod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent dateIntent=new Intent(OptionsResetActivity.this,DateActivity.class);
				// The current dates, which may still be null, are passed to DateActivity. Its
				// result comes back through onActivityResult with the same keys.
				dateIntent.putExtra("start_date", periodStart);
				dateIntent.putExtra("end_date", periodEnd);
				startActivityForResult(dateIntent, DATEPERIOD_DIALOG);
			}
		});  
        
        // On a fresh start currPage is 0, so the group page is shown. After a restore, the saved
        // page is reopened.
        if(currPage==RESETGROUP_PAGE){
			toPageResetGroup();
		}else if(currPage==RESETTIME_PAGE){
			toPageTimeReset();
		}else if(currPage==RESETSTAT_PAGE){
			toPageStatReset();
		}else if(currPage==RESETTOTAL_PAGE){
			toPageTotalReset();
		}else{
			sendGASimpleExeption("OptionsResetActivity:onCreate(). Unknow currPage", true);
		}
        BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
    }
    
    private void toPageResetGroup(){		
		// currPage is set first because onBackPressed, onStart and onSaveInstanceState read it to
		// know which page is open.
		currPage=RESETGROUP_PAGE;
		layResetGroup.setVisibility(View.VISIBLE);
		layDetailsGroup.setVisibility(View.GONE);
	}
    private void toPageTimeReset(){
		currPage=RESETTIME_PAGE;
		// The time, statistics and total pages share one details layout and differ only in text,
		// text color and whether the note and period row are visible.
		txtDetails.setText(getResources().getString(R.string.optResetTimeDescript));
		txtDetails.setTextColor(getResources().getColor(R.color.descript_color));
		txtDetailsNote.setVisibility(View.INVISIBLE);
		layResetGroup.setVisibility(View.GONE);
		layDetailsGroup.setVisibility(View.VISIBLE);
		layPeriod.setVisibility(View.GONE);
	}
    /**
     * The note shows for the first period item, as the spinner listener shows it on a pick.
     */
    private void toPageStatReset(){
    	currPage=RESETSTAT_PAGE;
		txtDetailsNote.setVisibility(spnPeriod.getSelectedItemPosition()==0 ? View.VISIBLE : View.INVISIBLE);
		txtDetails.setText(getResources().getString(R.string.optResetStatDescript));
		txtDetails.setTextColor(getResources().getColor(R.color.descript_color));
		layResetGroup.setVisibility(View.GONE);
		layDetailsGroup.setVisibility(View.VISIBLE);
		layPeriod.setVisibility(View.VISIBLE);
	}
    private void toPageTotalReset(){
    	currPage=RESETTOTAL_PAGE;
		txtDetails.setText(getResources().getString(R.string.optResetTotalDescript));
		// notes_color sets the total reset text apart from the descript_color used by the time and
		// statistics pages.
		txtDetails.setTextColor(getResources().getColor(R.color.notes_color));
		txtDetailsNote.setVisibility(View.INVISIBLE);
		layResetGroup.setVisibility(View.GONE);
		layDetailsGroup.setVisibility(View.VISIBLE);
		layPeriod.setVisibility(View.GONE);
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// These keys match the ones read in onCreate. Null date arrays are stored as null, so the
    	// spinner listener fills in defaults again later.
    	outState.putInt("curr_page", currPage);
    	outState.putStringArray("start_date", periodStart);
		outState.putStringArray("end_date", periodEnd);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode){
    	case DATEPERIOD_DIALOG: 
    		if(resultCode==RESULT_OK){
        		periodStart=data.getStringArrayExtra("start_date");
        		periodEnd=data.getStringArrayExtra("end_date");
        		String periodStartText=periodStart[0]+"-"+periodStart[1]+"-"+periodStart[2];
    			String periodEndText=periodEnd[0]+"-"+periodEnd[1]+"-"+periodEnd[2];
    			//check date for correctness (beginDate must be older then endDate)
    			long diffDate=getDiffDate(periodStartText, periodEndText);
    			if(diffDate<0){
    				//swap start and end date
    				periodStart=data.getStringArrayExtra("end_date");
    				periodEnd=data.getStringArrayExtra("start_date");
    				periodStartText=periodStart[0]+"-"+periodStart[1]+"-"+periodStart[2];
        			periodEndText=periodEnd[0]+"-"+periodEnd[1]+"-"+periodEnd[2];
    			}
    			
    			String format=getResources().getString(R.string.dateFormat);
    			periodStartText=getDateInFormat(periodStartText,format);
    			periodEndText=getDateInFormat(periodEndText,format);
    			
    			// Only the button text changes here. The spinner selection and the current page
    			// stay as they were.
    			btnPeriod.setText(periodStartText+" - "+periodEndText);
        	}
    		break;
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// A new builder is made on each call. Any id other than NEEDDPRO_DIALOG gets an empty
    	// dialog.
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
		AlertDialog dialog=null;
    	if(id==NEEDDPRO_DIALOG){
    		View dlgViewHeader = getLayoutInflater().inflate(R.layout.dialog_needpro_header, null);//init header for dialog
    		View dlgViewContent = getLayoutInflater().inflate(R.layout.dialog_content, null);
    		TextView contentTextView=(TextView)dlgViewContent.findViewById(R.id.textView1);
    		contentTextView.setText(R.string.ei_needPro_dialog_txt);
    		adb.setView(dlgViewContent);
			adb.setCustomTitle(dlgViewHeader);
			// With a null listener, the OK button only dismisses the dialog.
			adb.setPositiveButton(android.R.string.ok, null);
			dialog=adb.create();
		}else{
			dialog=adb.create();
		}
    	return dialog;
    }
    
    @Override
    public void onBackPressed() {
    	// On a details page, Back returns to the group page instead of leaving the activity.
    	if(currPage!=RESETGROUP_PAGE){
    		toPageResetGroup();
    	}else{
    		super.onBackPressed();
    	}
    }
    
    @Override
	public void onStart() {
		super.onStart();
		
		// A start shows the group page only when no detail page is open, so a restored page or
		// the statistics page left for the date picker stays.
		if(currPage==RESETGROUP_PAGE){
			toPageResetGroup();
		}
		
		//Google Analytics
		Tracker gaTracker=BaseApp.getGaTracker();

		// Send a screen view.
		gaTracker.send(MapBuilder.createAppView().build());
	}
}
