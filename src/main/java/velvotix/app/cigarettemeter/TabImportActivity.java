/*
 * Reads the CSV file produced by the export screen back into tbl_smoke. The OK button starts
 * ImportDatabaseCSVTask: it skips the header, validates each row, inserts rows whose date is not
 * yet stored inside one transaction, and may move the app registration date earlier. Results
 * travel through errorMsg. A full success gives a success toast. A partial import gives a toast
 * with counts. A failure opens the IMPORTFAIL_DIALOG dialog, whose OK or cancel closes the screen.
 */
package velvotix.app.cigarettemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class TabImportActivity extends BaseActivity {
	
	private static final String OUTPUT_FILE_NAME = "cigarette_analytics_stats.csv";
	private static final int IMPORTFAIL_DIALOG = 1;
	private static final String GA_SCREEN_LABEL = "IMPORT SCREEN";
	/**
	 * Null means a clean import. A partial import or any failure sets it in the background task,
	 * and it is read by onPostExecute and onCreateDialog.
	 */
	private String errorMsg = null;
	private File file = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tab_import);
		
        Button btnImport = (Button)findViewById(R.id.import_btnOk);
        btnImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				ImportDatabaseCSVTask task = new ImportDatabaseCSVTask();
				task.execute();
			}
		});
        
        Button btnCancel = (Button)findViewById(R.id.import_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				finish(); 
			}
		});
        
        BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}
		
	@Override
	public void onStart() {
		super.onStart();
		
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Builds the dialog that showDialog requests. For IMPORTFAIL_DIALOG, the current errorMsg is
	 * formatted into the body text when the dialog is created.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
    {
		Dialog dialog;
		AlertDialog.Builder  adb  = new AlertDialog.Builder (TabImportActivity.this);
    	
        switch(id) {
            case IMPORTFAIL_DIALOG: {
            	View titleView = getLayoutInflater().inflate(R.layout.dialog_failimport_header,null);
            	View contentView = getLayoutInflater().inflate(R.layout.dialog_content,null);
            	TextView text = (TextView)contentView.findViewById(R.id.textView1);
                String txt = getResources().getString(R.string.ei_failimport_dialog_txt);
                String txtF = String.format(txt, errorMsg);
                text.setText(txtF);
                adb.setView(contentView);
                adb.setCustomTitle(titleView);
                adb.setPositiveButton(android.R.string.ok, dialogImportFailOkClickListener);
                // Dismissing with back finishes the activity just as the OK button does.
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
                dialog = adb.create();
                break;
            }
            // Any other id yields a plain empty dialog.
            default:
                dialog = adb.create();
        }
       
        return dialog;
    }
	
	private DialogInterface.OnClickListener dialogImportFailOkClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			finish();
		}
	};
	
	private class ImportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
	    private final ProgressDialog dialog = new ProgressDialog(TabImportActivity.this);

	    @Override
	    protected void onPreExecute() {
	    	String msg = getResources().getString(R.string.ei_import_progress);
	        this.dialog.setMessage(msg);
	        this.dialog.show();
	    }

	    @Override
	    protected Boolean doInBackground(final String... args) {
	    	// Starts true and is only turned false by a failure. A partial import stays true with
	    	// errorMsg set, so it ends in a toast rather than the dialog.
	    	Boolean success = true;
	    	
	    	// the "row number" column is not imported
	    	
	    	File exportDir = new File(Environment.getExternalStorageDirectory(), "");
		    if (!exportDir.exists()) {
		        exportDir.mkdirs();
		    }
		    file = new File(exportDir, OUTPUT_FILE_NAME);
		    
		    try {
		    	CSVReader reader = new CSVReader(new FileReader(file));
			       
		       try {
		    	   String nextLine[];
		    	   int rowCnt = 0;
		    	   String firstTime = null;
		    	   int insCnt = 0;
					
					// All inserts run in one transaction. If an exception escapes the loop,
					// setTransactionSuccessful is skipped and endTransaction rolls back every row
					// inserted so far.
					db.beginTransaction();
					try {
					    while ((nextLine = reader.readNext()) != null) {
					    	// Row 0 is the header and is never validated or inserted.
					    	if (rowCnt > 0) {
					    		// A row is accepted only if column 1 has at most 128 characters,
					    		// column 6 has 19 or 16 characters, column 7 is "0" or "1",
					    		// columns 2, 4 and 5 are numeric and nonzero, and column 3 is
					    		// numeric. Rejected rows are still counted in rowCnt. A row with
					    		// fewer than 8 columns throws ArrayIndexOutOfBoundsException,
					    		// which reaches the outer catch as bad structure.
					    		if (nextLine[1].length() > 128 || (nextLine[6].length() != 19 && nextLine[6].length() != 16) ||
					    				(!nextLine[7].equals("0") && !nextLine[7].equals("1")) || !isNumericAndNotZero(nextLine[2]) ||
					    				!isNumeric(nextLine[3]) || !isNumericAndNotZero(nextLine[4]) || !isNumericAndNotZero(nextLine[5])) {
					    			rowCnt++;
					    			continue;
					    		}
								// Duplicates are detected by exact match on the date string. A row
								// whose date already exists is skipped and not counted in insCnt.
								Cursor c = db.query("tbl_smoke", new String[] {"date"}, "date = ?", new String[] {nextLine[6]}, null, null, null);
								if (!c.moveToFirst()) {
									String sql = "INSERT INTO tbl_smoke " +
											"(ciga, nicotine, tar, cage, price, date, manual) VALUES " + 
											"(?, ?, ?, ?, ?, ?, ?);";
								
									db.execSQL(sql, new Object[] {nextLine[1], nextLine[2], nextLine[3], nextLine[4],
											nextLine[5], nextLine[6], nextLine[7]});
									insCnt++;
								}
								// Updated for every valid row, duplicates included, so it ends as
								// the date of the last valid row in the file.
								firstTime = nextLine[6];
								c.close();
							}
					    	rowCnt++;
					    }
					    
					    db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					
					// rowCnt includes the header, so 1 means a header-only file and 0 an empty
					// file.
					if (rowCnt <= 1) { // if file has no data - return error
						errorMsg = getResources().getString(R.string.ei_failimport_dialog_error3);
						sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Not Data", (long)1);
						success = false;
					} else if (insCnt < rowCnt-1) { // if file has wrong data - write info with quantity bad data to user
						String eMsg = getResources().getString(R.string.ei_import_badResult);
						errorMsg = String.format(eMsg, insCnt, (rowCnt-1), (rowCnt-1 - insCnt));
						sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "Success Partly", (long)1);
					} 
					
					// Runs only after something was inserted, so firstTime is non-null here. When
					// getDiffDate gives a negative result for the first 10 characters of the
					// stored registration date against firstTime, firstTime becomes the new
					// registration date.
					if (insCnt > 0) {
						String regD = getAppRegDate();
						
						if (getDiffDate(regD.substring(0, 10), firstTime) < 0) {
							setAppRegDate(firstTime);
						}
					}
					
					reader.close();
		       } catch (IOException e) { // file is found, but it has got bad structure
					errorMsg = getResources().getString(R.string.ei_failimport_dialog_error2);
					sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Bad Structure", (long)1);
					success = false;
		       }
			} catch (FileNotFoundException e) { // file is not found
				errorMsg = getResources().getString(R.string.ei_failimport_dialog_error1);
				sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Not Found", (long)1);
				success = false;
		    } catch (Exception e) { // any other failure is reported as bad structure
		    	errorMsg = getResources().getString(R.string.ei_failimport_dialog_error2);
				sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Bad Structure", (long)1);
		    	success = false;
		    }
	        
	        return success;
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {
	        if (this.dialog.isShowing()) {
	            this.dialog.dismiss();
	        }
	        // The failure dialog is only shown when success is false. Both toast paths finish the
	        // activity right away.
	        if (success) {
	        	if (errorMsg == null) {
		        	String msg = getResources().getString(R.string.ei_import_succResult);
		        	Toast.makeText(TabImportActivity.this, msg, Toast.LENGTH_LONG).show();
		        	sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Success", null, (long)1);
					finish();
	        	} else {
	        		Toast.makeText(TabImportActivity.this, errorMsg, Toast.LENGTH_LONG).show();
	        		finish();
	        	}
	        } else {
	        	showDialog(IMPORTFAIL_DIALOG);
	        }
	    }
	}
}
