/*
 * Exports the saved smoking stats to a CSV file in the root of external storage and offers that
 * file to other apps through a share chooser. The OK button starts ExportDatabaseCSVTask, which
 * shows a progress dialog, writes a header row and then the rows from getStatsForExport in the
 * background, and opens the chooser when there was data. The fields file and emptyData carry the
 * outcome from the background step to onPostExecute. onPostExecute then shows a toast, sends one
 * analytics event and always closes the screen.
 */
package velvotix.app.cigarettemeter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TabExportActivity extends BaseActivity {
	
	private static final String OUTPUT_FILE_NAME = "cigarette_analytics_stats.csv";
	private static final String EXTRA_SUBJECT_TEXT = "Cigarette Analytics Stats";
	private static final String GA_SCREEN_LABEL = "EXPORT SCREEN";
	private File file = null;
	/**
	 * Set only when getStatsForExport returns no rows, so onPostExecute can tell an empty export
	 * apart from an I/O failure when success is false.
	 */
	private boolean emptyData = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tab_export);
		
        Button btnExport = (Button)findViewById(R.id.export_btnOk);
        btnExport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				ExportDatabaseCSVTask task = new ExportDatabaseCSVTask();
				task.execute();
			}
		});
        
        Button btnCancel = (Button)findViewById(R.id.export_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				finish(); 
			}
		});
        
        BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}
	
	/**
	 * Sends a screen view each time the screen becomes visible, under the screen name set in
	 * onCreate.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}

	private class ExportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
	    private final ProgressDialog dialog = new ProgressDialog(TabExportActivity.this);

	    @Override
	    protected void onPreExecute() {
	    	String msg = getResources().getString(R.string.ei_export_progress);
	        this.dialog.setMessage(msg);
	        this.dialog.show();
	    }

	    @Override
	    protected Boolean doInBackground(final String... args) {
	    	Boolean  success = false;
	        // An empty child name makes this the external storage root itself, so the CSV is
	        // written directly into it.
	        File exportDir = new File(Environment.getExternalStorageDirectory(), "");
		    if (!exportDir.exists()) {
		        exportDir.mkdirs();
		    }
		    String curDate = getCurrentDate();
		    file = new File(exportDir, OUTPUT_FILE_NAME);
		    
	        try {
	            // FileWriter opened without append truncates the file, so a previous export with
	            // the same name is overwritten even when createNewFile finds it already present.
	            file.createNewFile();
	            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
	             
	            ArrayList<String[]> list = getStatsForExport();
	            // The header is written before the row count is checked, so an empty export still
	            // leaves a file that holds only this header.
	            String[] arrStr1 = {EIActivity.COLUMN_NAME_1, EIActivity.COLUMN_NAME_2, EIActivity.COLUMN_NAME_3, EIActivity.COLUMN_NAME_4,
	            		EIActivity.COLUMN_NAME_5, EIActivity.COLUMN_NAME_6, EIActivity.COLUMN_NAME_8, EIActivity.COLUMN_NAME_9};
	            csvWrite.writeNext(arrStr1);
	            
	            int count = list.size();
	            // With zero rows no chooser is shown, success stays false and emptyData is set,
	            // which leads to the empty-data toast.
	            if (count > 0) {
	            	for(int i=0; i<count; i++) {
	            		csvWrite.writeNext(list.get(i));
	            	}
		            // Closing before sharing flushes every row to disk before the receiving app
		            // reads the file.
		            csvWrite.close();
		            
		            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		            emailIntent.setType("text/plain");
		            Uri uri = Uri.fromFile(file);
		            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		            emailIntent.putExtra(Intent.EXTRA_SUBJECT, EXTRA_SUBJECT_TEXT);
		            String eMsg = getResources().getString(R.string.ei_export_mailMsg);
		            // The current date is put into the mail body text.
		            String eMsgF = String.format(eMsg, curDate);
		            emailIntent.putExtra(Intent.EXTRA_TEXT, eMsgF);
		            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            String title = getResources().getString(R.string.ei_sendfile);
		            startActivity(Intent.createChooser(emailIntent, title));
		            success = true;
	            } else {
	            	emptyData = true;
	            	csvWrite.close();
	            }
	        } catch (IOException e){
	        	success = false;
	        }
	        
	        return success;
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {
	        if (this.dialog.isShowing()) {
	            this.dialog.dismiss();
	        }
	        if (success) {
	        	String msg = getResources().getString(R.string.ei_export_succResult);
	        	Toast.makeText(TabExportActivity.this, msg, Toast.LENGTH_LONG).show();
				sendGAEvent(GA_SCREEN_LABEL, "Export Stats", "Success", null, (long)1);
	        } else {
				String msg = "";
				if (emptyData) {
					msg = getResources().getString(R.string.ei_emptyDataMsg);
					sendGAEvent(GA_SCREEN_LABEL, "Export Stats", "Fail", "Empty Stats", (long)1);
				} else {
					msg = getResources().getString(R.string.ei_export_failResult);
					sendGAEvent(GA_SCREEN_LABEL, "Export Stats", "Fail", "Error", (long)1);
				}
				
				Toast.makeText(TabExportActivity.this, msg, Toast.LENGTH_LONG).show();
	        }
	        finish();
	    }
	}
}
