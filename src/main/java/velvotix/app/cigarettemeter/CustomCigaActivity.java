/*
 * Shows a form for one cigarette: in add mode (no oldCigaName) a spinner fills the fields from a
 * listed cigarette or clears them for custom entry, and in edit mode the fields are filled from
 * the named user cigarette. The complete button parses and checks every field and checks for a
 * duplicate name. It shows a warning above the nicotine limit, then returns the values to the
 * caller through sendData or sendEditedData. The overridden finish() closes only once
 * customCigaDialogCloseAccess is set; until then it shows a confirmation or first-cigarette
 * dialog. The parsed values, the mode and the spinner pick are saved across recreation.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class CustomCigaActivity extends BaseActivity {

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each id picks one layout and
	 * listener set.
	 */
	private final static int CANCEL_CUSTOMCIGA_DIALOG = 5;
	private final static int DUPLICATENAME_CUSTOMCIGA_DIALOG = 10;

	private final static int ERRORNICOTINE_CUSTOMCIGA_DIALOG = 7;
	private final static int CIGAMUSTADDED_CUSTOMCIGA_DIALOG = 50;
	
	private EditText cigaNameInput, cigaNicotineInput, cigaTarInput,
			cigaCageInput, cigaPriceInput;
	/**
	 * Parsed form values, written by the complete button and read by sendData, sendEditedData and
	 * the nicotine dialog text.
	 */
	private String name;
	private float nicotine = 0f;
	private float tar;
	private int cage;
	private float price;
	private String basePrice = "";
	
	/**
	 * Set when a listed cigarette is picked in the spinner, back to 0 when the custom entry is
	 * picked, and returned only by sendData().
	 * It is saved in onSaveInstanceState so a pick survives recreation.
	 */
	private float ciga_id = 0;
	
	/**
	 * Parallel to the spinner items shifted by one, because index 0 of cigarette is the custom
	 * entry; spinner position p reads bidList[p - 1].
	 */
	private String[] bidList;
	
	private ArrayList<String> cigarette;
	private CustomCigaAdapter cigaAdapter;
	private String customCigaItem;
	/**
	 * When true and the user list is empty, finish() refuses to close and shows the must-add
	 * dialog.
	 */
	private boolean firstCiga;
	/**
	 * Null selects add mode (spinner shown, result from sendData); non-null selects edit mode and
	 * is sent back as oldName.
	 */
	private String oldCigaName = null;
	private Spinner spnCiga;
	/**
	 * Assigned in onCreate and read later by onCreateDialog to format the nicotine warning.
	 */
	private static Resources res;
	/**
	 * Counts spinner callbacks ignored after recreation, so the first selection events do not
	 * overwrite the restored field text.
	 */
	private int spinnerInitCnt = 0;
	private boolean restored = false;
	
	private static final String GA_SCREEN_LABEL = "CIGA SCREEN";
	/**
	 * When true, finish() closes the activity without asking for confirmation.
	 */
	private boolean customCigaDialogCloseAccess = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_customciga);

		Intent intent = getIntent();
		res = getResources();
		
		// A restored state wins over the intent extras. The checked values are kept so that the
		// nicotine warning, rebuilt with its text formatted from nicotine, can still save them.
		if (savedInstanceState != null) {
			restored = true;
			ciga_id = savedInstanceState.getFloat("ciga_id");
			firstCiga = savedInstanceState.getBoolean("firstciga");
			oldCigaName = savedInstanceState.getString("oldCigaName");
			nicotine = savedInstanceState.getFloat("nicotine");
			name = savedInstanceState.getString("name");
			tar = savedInstanceState.getFloat("tar");
			cage = savedInstanceState.getInt("cage");
			price = savedInstanceState.getFloat("price");
		} else {
			firstCiga = intent.getBooleanExtra("firstciga", false);
			oldCigaName = intent.getStringExtra("oldCigaName");
		}

		cigaNameInput = (EditText) findViewById(R.id.customCigaBrandInput);
		cigaNicotineInput = (EditText) findViewById(R.id.customCigaNicotineInput);
		cigaTarInput = (EditText) findViewById(R.id.customCigaTarInput);
		cigaCageInput = (EditText) findViewById(R.id.customCigaCageInput);
		cigaPriceInput = (EditText) findViewById(R.id.customCigaPriceInput);

		// Set up lists of items in Spinner
		customCigaItem = res.getString(R.string.customCigaItem);

		spnCiga = (Spinner) findViewById(R.id.spnCigalist);

		// Add mode builds the spinner; the else branch is edit mode and hides it.
		if (oldCigaName == null) {
			TextView txtHeader = (TextView) findViewById(R.id.txtCigaDialod_label);
			txtHeader.setText(res.getString(R.string.txtCigaDialod_label));
			
			TextView txtDescript = (TextView) findViewById(R.id.txtCigaDialod_descript);
			txtDescript.setText(res.getString(R.string.txtCigaDialod_descript));
			
			bidList = getCigaBIdList();
			cigarette = getCigaList();
			// Inserting the custom entry at index 0 shifts every listed cigarette up by one, which
			// applyBG undoes with position - 1.
			cigarette.add(0, customCigaItem);
			
			cigaAdapter = new CustomCigaAdapter(this, cigarette);
			cigaAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCiga.setAdapter(cigaAdapter);
			spnCiga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// After a restore, a pick at position 0 is skipped once and the counter jumps
					// to 2, so both guards pass from then on. A listed pick is skipped until the
					// counter reaches 2, that is, for two callbacks. Without a restore, every
					// callback rewrites the fields.
					if (position == 0) {
						if ((spinnerInitCnt < 1) && restored) {
							spinnerInitCnt+=2;
						} else {
							cigaNameInput.setText("");
							cigaNicotineInput.setText("");
							cigaTarInput.setText("");
							// A custom entry starts with a pack size of 20.
							cigaCageInput.setText("20");
							cigaPriceInput.setText(basePrice);
							ciga_id = 0;
						}
						
					} else {
						if ((spinnerInitCnt < 2) && restored) {
							spinnerInitCnt++;
						} else {
							// getCigaInfo is read positionally here: index 0 nicotine, 1 tar, 2
							// pack size, 3 the id that becomes ciga_id.
							String cigaName = spnCiga.getSelectedItem().toString();
							String[] info = getCigaInfo(cigaName);
							cigaNameInput.setText(cigaName);
							cigaNicotineInput.setText(info[0]);
							cigaTarInput.setText(info[1]);
							cigaCageInput.setText(info[2]);
							cigaPriceInput.setText(basePrice);
							ciga_id = Float.parseFloat(info[3]);
						}

					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		} else {
			TextView txtHeader = (TextView) findViewById(R.id.txtCigaDialod_label);
			txtHeader.setText(res.getString(R.string.txtCigaDialodB_label));
			
			TextView txtDescript = (TextView) findViewById(R.id.txtCigaDialod_descript);
			String text = res.getString(R.string.txtCigaDialodB_descript);
			String formatedText = String.format(text, oldCigaName);
			txtDescript.setText(formatedText);
			
			spnCiga.setVisibility(View.GONE);
			
			String[] info = getUserCigaInfo(oldCigaName);
			cigaNameInput.setText(oldCigaName);
			cigaNicotineInput.setText(info[0]);
			cigaTarInput.setText(info[1]);
			cigaCageInput.setText(info[2]);
			cigaPriceInput.setText(info[3]);
		}

		Button btnComplete = (Button) findViewById(R.id.customCigaCompleteBtn);
		Button btnCancel = (Button) findViewById(R.id.customCigaCancelBtn);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED is set before finish(), so it stays the result even if the
				// confirmation dialog closes the activity later.
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unparsable numbers become values that the checks below reject: nicotine 0, tar
				// -1, cage 0, price -1. A tar of 0 is accepted because only negatives fail.
				name = cigaNameInput.getText().toString().trim();
				try {
					nicotine = Float.parseFloat(cigaNicotineInput.getText().toString());
				} catch (NumberFormatException nfe) {
					nicotine = 0.0f;
				}
				try {
					tar = Float.parseFloat(cigaTarInput.getText().toString());
				} catch (NumberFormatException nfe) {
					tar = -1.0f;
				}

				try {
					cage = Integer.parseInt(cigaCageInput.getText().toString());
				} catch (NumberFormatException nfe) {
					cage = 0;
				}

				try {
					// Price is rounded to two places before the check, so an entry of 0.004
					// becomes 0 and is rejected.
					price = round(Float.parseFloat(cigaPriceInput.getText().toString()), 2);
				} catch (NumberFormatException nfe) {
					price = -1.0f;
				}

				// If user enter some data incorrectly - warn him and set focus
				if (name.length() == 0) {
					cigaNameInput.requestFocus();
					String msg = getResources().getString(
							R.string.addNewCiga_enterDataMsg);
					Toast.makeText(CustomCigaActivity.this, msg, Toast.LENGTH_SHORT).show();					
				} else if (nicotine <= 0) {
					cigaNicotineInput.requestFocus();
					String msg = getResources().getString(
							R.string.addNewCiga_enterDataMsg);
					Toast.makeText(CustomCigaActivity.this, msg, Toast.LENGTH_SHORT).show();										
				} else if (tar < 0) {
					cigaTarInput.requestFocus();
					String msg = getResources().getString(
							R.string.addNewCiga_enterDataMsg);
					Toast.makeText(CustomCigaActivity.this, msg, Toast.LENGTH_SHORT).show();										
				} else if (cage <= 0) {
					cigaCageInput.requestFocus();
					String msg = getResources().getString(
							R.string.addNewCiga_enterDataMsg);
					Toast.makeText(CustomCigaActivity.this, msg, Toast.LENGTH_SHORT).show();										
				} else if (price <= 0) {
					cigaPriceInput.requestFocus();
					String msg = getResources().getString(
							R.string.addNewCiga_enterDataMsg);
					Toast.makeText(CustomCigaActivity.this, msg, Toast.LENGTH_SHORT).show();
				} else {
					
					boolean err = false;
					if (oldCigaName == null) {
						err = isCigaNameExist(name);
					} else {
						// Keeping the same name while editing skips the duplicate lookup, so the
						// cigarette is not matched against its own entry.
						if (name.equals(oldCigaName)) {
							err = false;
						} else {
							err = isCigaNameExist(name);	
						}						
					}
					
					if (err) {
						cigaNameInput.requestFocus();
						showDialog(DUPLICATENAME_CUSTOMCIGA_DIALOG);
					} else {
						// Nicotine of 3 or more goes through the warning dialog, whose positive
						// button calls the same send methods.
						if (nicotine >= 3) {
							showDialog(ERRORNICOTINE_CUSTOMCIGA_DIALOG);
						} else {
							if (oldCigaName == null) {
								sendData();
							} else {
								sendEditedData();
							}							
						}
					}
				}
			}
		});		

		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}
	
	/**
	 * Return data about the newly added cigarette to the calling activity
	 */	
	private void sendData() {
		// Repeats the input checks as a guard; on failure it only reports the case and the
		// activity stays open.
		if (name == null || nicotine <= 0 || cage <= 0 || price <= 0) {
			sendGASimpleExeption("CustomCigaActivity:sendData(). (name == null || nicotine <= 0 || cage <= 0 || price <= 0)", false);
		} else {
			Intent intent = new Intent();
			intent.putExtra("name", name);
			intent.putExtra("nicotine", nicotine);
			intent.putExtra("tar", tar);
			intent.putExtra("cage", cage);
			intent.putExtra("price", price);
			// ciga_id is 0 for a custom entry and the listed id otherwise.
			intent.putExtra("ciga_id", ciga_id);
			setResult(RESULT_OK, intent);
			// Must be set before finish(), or the overridden finish() would show the cancel dialog
			// instead of closing.
			customCigaDialogCloseAccess = true;
			finish();			
		}

	}
	
	/**
	 * Return data about the edited cigarette to the calling activity
	 */	
	private void sendEditedData() {
		if (oldCigaName == null || name == null || nicotine <= 0 || cage <= 0 || price <= 0) {
			sendGASimpleExeption("CustomCigaActivity:sendEditedData(). (oldCigaName == null || name == null || nicotine <= 0 || cage <= 0 || price <= 0)", false);
		} else {
			Intent intent = new Intent();
			// oldName lets the caller tell which stored entry to replace, since name may have
			// changed.
			intent.putExtra("oldName", oldCigaName);
			intent.putExtra("name", name);
			intent.putExtra("nicotine", nicotine);
			intent.putExtra("tar", tar);
			intent.putExtra("cage", cage);
			intent.putExtra("price", price);
			setResult(RESULT_OK, intent);
			customCigaDialogCloseAccess = true;
			finish();			
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate when savedInstanceState is not null.
		super.onSaveInstanceState(outState);
		outState.putFloat("nicotine", nicotine);
		outState.putString("name", name);
		outState.putFloat("tar", tar);
		outState.putInt("cage", cage);
		outState.putFloat("price", price);
		outState.putBoolean("firstciga", firstCiga);
		outState.putFloat("ciga_id", ciga_id);
		outState.putString("oldCigaName", oldCigaName);
	}

	/**
	 * Override finish() in order to ask for confirmation before closing,
	 * or to require at least one cigarette when this is the first one.
	 */
	@Override
	public void finish() {	
		// Set only by sendData, sendEditedData or the cancel dialog's positive button; any other
		// finish() call ends up in one of the dialogs.
		if (customCigaDialogCloseAccess) {
			super.finish();
		} else {
			if (firstCiga) {
				// Closing is allowed on a first cigarette only when getUserCigaList() already has
				// entries.
				if (getUserCigaList().size() > 0) {
					super.finish();
				} else {
					showDialog(CIGAMUSTADDED_CUSTOMCIGA_DIALOG);
				}				
			} else {
				// show dialog window
				showDialog(CANCEL_CUSTOMCIGA_DIALOG);
			}			
		}				
	}
	
	/**
	 * Listener for the cancel confirmation dialog
	 */
	DialogInterface.OnClickListener dialog5ClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Sets the flag, then calls finish() again, which now passes the first check and
			// closes.
			case Dialog.BUTTON_POSITIVE:
				customCigaDialogCloseAccess = true;
				finish();
				break;
			case Dialog.BUTTON_NEGATIVE:
				customCigaDialogCloseAccess = false;
				break;
			case Dialog.BUTTON_NEUTRAL:
				break;
			}
		}
	};
	
	
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog keeps the Dialog created here for each id and reuses it, so text built here
		// is fixed until removeDialog drops it.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		Dialog dialog;
		
		if (id == CIGAMUSTADDED_CUSTOMCIGA_DIALOG){
			// Set title
			View header = getLayoutInflater()
					.inflate(R.layout.dialogciga_cigamustadded_header, null);

			View content = getLayoutInflater().inflate(R.layout.dialog_content,
					null);
			TextView text = (TextView) content.findViewById(R.id.textView1);
			text.setText(R.string.dialog13text);

			adb.setView(content);
			adb.setCustomTitle(header);
			adb.setPositiveButton(android.R.string.ok, null);

			dialog = adb.create();
		}else if (id == CANCEL_CUSTOMCIGA_DIALOG) {
			// Set title
			View header = getLayoutInflater().inflate(
					R.layout.dialogciga_cancel_header, null);
            
			View content = getLayoutInflater().inflate(R.layout.dialog_content,
					null);
			TextView text = (TextView) content.findViewById(R.id.textView1);
			// Set text
			adb.setCustomTitle(header);
			
			// The message differs between add mode and edit mode.
			if (oldCigaName == null) {
				text.setText(R.string.dialog5text);
			} else {
				text.setText(R.string.dialog5Btext);
			}

			adb.setView(content);

			// Set onclick listeners for buttons
			adb.setPositiveButton(android.R.string.yes, dialog5ClickListener);
			adb.setNegativeButton(android.R.string.no, dialog5ClickListener);

			dialog = adb.create();
		} else if (id == DUPLICATENAME_CUSTOMCIGA_DIALOG){
			View header = getLayoutInflater().inflate(R.layout.dialogciga_errorname_header, null);
			View content = getLayoutInflater().inflate(R.layout.dialog_content, null);
			TextView text = (TextView) content.findViewById(R.id.textView1);
			text.setText(R.string.dialog10text);
			
			adb.setView(content);
			adb.setCustomTitle(header);
			adb.setPositiveButton(android.R.string.ok, null);
			dialog = adb.create();
		} else if (id == ERRORNICOTINE_CUSTOMCIGA_DIALOG) {
			View header = getLayoutInflater().inflate(
					R.layout.dialogciga_errornicotine_header, null);

			View content = getLayoutInflater().inflate(R.layout.dialog_content,
					null);
			TextView text = (TextView) content.findViewById(R.id.textView1);

			// The nicotine value is formatted into the text when the dialog is built, which is why
			// the negative button removes it.
			String txt = res.getString(R.string.dialog7text);
			String formatedText = String.format(txt, nicotine);
			text.setText(formatedText);

			adb.setView(content);
			adb.setCustomTitle(header);
			adb.setPositiveButton(R.string.btn_yes, dialog7ClickListener);
			adb.setNegativeButton(R.string.btn_no, dialog7ClickListener);			
			dialog = adb.create();
		} else {
			dialog = super.onCreateDialog(id);
		} 

		return dialog;
	}

	/**
	 * Listener for the high nicotine warning dialog
	 */
	DialogInterface.OnClickListener dialog7ClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Confirming sends the values already parsed by the complete button; the fields are
			// not read again.
			case Dialog.BUTTON_POSITIVE:
				if (oldCigaName == null) {
					sendData();
				} else {
					sendEditedData();
				}				
				break;
			case Dialog.BUTTON_NEGATIVE:
				customCigaDialogCloseAccess = false;
				cigaNicotineInput.requestFocus();
				cigaNicotineInput.setSelection(cigaNicotineInput.getText().length());
				// Dropping the cached dialog makes the next warning rebuild its text with the
				// newly entered nicotine value.
				removeDialog(ERRORNICOTINE_CUSTOMCIGA_DIALOG);
				break;
			case Dialog.BUTTON_NEUTRAL:
				break;
			}
		}
	};
	
	
	/**
	 * Spinner adapter that gives every drop-down row a background chosen from its bidList value.
	 */
	public class CustomCigaAdapter extends ArrayAdapter<String> {

		public CustomCigaAdapter(Context context, ArrayList<String> items) {
			super(context, android.R.layout.simple_spinner_item, items);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);

			applyBG(view, position);

			return view;
		}

		/**
		 * Worked cases: position 0 gets the custom selector; bid "4" gives 4 % 2 == 0, and "3.5"
		 * gives 1.5, both even. "3" gives 1 and "2.5" gives 0.5, both uneven. A missing index or
		 * unparsable value also falls back to uneven.
		 */
		private void applyBG(View view, int position) {
			Drawable draw;
			try {
				if (position == 0) {
					draw = getResources().getDrawable(
							R.drawable.spinneritem_dynamic_selector);
				} else if (Float.parseFloat(bidList[position - 1]) % 2 == 0) {
					draw = getResources().getDrawable(
							R.drawable.spinneritem_period_even_selector);
				} else if (Float.parseFloat(bidList[position - 1]) % 2 == 1.5) {
					draw = getResources().getDrawable(
							R.drawable.spinneritem_period_even_selector);
				} else {	
					draw = getResources().getDrawable(
							R.drawable.spinneritem_period_uneven_selector);
				}
			} catch (ArrayIndexOutOfBoundsException aioobe) {				
				draw = getResources().getDrawable(
						R.drawable.spinneritem_period_uneven_selector);
			} catch (NumberFormatException nfe) {				
				draw = getResources().getDrawable(
						R.drawable.spinneritem_period_uneven_selector);
			}
			setBG(view, draw);
		}

	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Sends an app-view hit on each start, tagged with the screen name that onCreate set on
	    // the shared tracker.
	    BaseApp.getGaTracker().send(MapBuilder
	        .createAppView()	     
	        .build());
	}

}
