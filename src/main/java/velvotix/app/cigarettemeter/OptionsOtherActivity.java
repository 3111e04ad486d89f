/*
 * Shows the miscellaneous options tab: links to writing a message and to the app's store page, and
 * a buy button. The buy button is hidden once adverts are off; otherwise it opens a managed
 * dialog. That dialog's OK button starts the purchase through buyProversion. When the purchase
 * completes, the registered listener logs the event and closes the activity.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class OptionsOtherActivity extends BaseActivity {
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int ABOUT_PRO_DIALOG = 1; // AboutPro диалог
	private static final String GA_SCREEN_LABEL = "OTHER SETTINGS TAB";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_tab_otheroptions);
	        // OnClick About writeMsg - start WriteMsgActivity
	        Button btnWriteMsg = (Button) findViewById(R.id.btnWriteMsg);
	        btnWriteMsg.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
				Intent intent = new Intent(OptionsOtherActivity.this, WriteMsgActivity.class);
				startActivity(intent);
	        	};
	        });  
	        // OnClick GoogPlay Rate - start GPPage for App
	        Button btnGPRate = (Button) findViewById(R.id.btnGPRate);
	        btnGPRate.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		// The analytics event is sent before the store page opens and has no label.
	        		// The link uses a plain ACTION_VIEW intent, so the system picks the app that
	        		// handles it.
	        		sendGAEvent(GA_SCREEN_LABEL, "Special Event", "Estimate Application", null, 1L);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=velvotix.app.cigarettemeter"));
				startActivity(browserIntent);
	        	};
	        });  		
	        // Buy app button (2)
	        Button btnBuyApp = (Button) findViewById(R.id.btnAdvertOff);
	        // Если реклама уже отключена, кнопка "Купить" пропадает
	        if (advertOff == true) btnBuyApp.setVisibility(View.GONE);
	        // Запуск покупки программы
        btnBuyApp.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// With managed dialogs, the Activity calls onCreateDialog the first time this id
        		// is shown and reuses that dialog afterwards.
        		showDialog(ABOUT_PRO_DIALOG);
        	};
        });
	        // BuyPro Event Listener
        setOnBuyCompleteEventListener(new OnBuyCompleteEventListener() { // При покупке приложения (1)
        	// Once the purchase completes, an event is logged and the activity is finished.
        	public void onBuyCompleteEvent() {
    	        	sendGAEvent(GA_SCREEN_LABEL, "Special Event", "Buy Pro Complete", null, 1L);
        		finish();
        	}
        });
        // Track screen
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);

	}
	
	
	// AboutPro диалог обработчик нажатия на кнопку покупки
	private DialogInterface.OnClickListener dialogProClickListener = new DialogInterface.OnClickListener() {
		// OK starts the purchase, and the click is logged right after buyProversion returns.
		public void onClick(DialogInterface dialog, int which) {
			buyProversion();
			sendGAEvent(GA_SCREEN_LABEL, "Special Event", "Buy Pro Click", "OK", 1L);
		}
	};

	// Google Analytics
  	public void onStart() {
          super.onStart();
	     BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	// AboutPro диалог
	@SuppressLint("InflateParams")
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		AlertDialog dialog;
		switch (id) {
			case ABOUT_PRO_DIALOG: 
	            		// The header and content are inflated with no parent and passed to the
	            		// builder, which is why the inflate lint warning is suppressed.
	            		View title = getLayoutInflater().inflate(R.layout.dialog_aboutpro_header, null);
	            		View content = getLayoutInflater().inflate(R.layout.dialog_content, null);
	            		TextView txt = (TextView) content.findViewById(R.id.textView1);
	            		txt.setText(R.string.optOther_aboutProDialog_txt);
				adb.setView(content);
				adb.setCustomTitle(title);
				// A null listener means Cancel only dismisses the dialog.
				adb.setNegativeButton(android.R.string.cancel, null);
				adb.setPositiveButton(android.R.string.ok, dialogProClickListener);
				dialog = adb.create();
				break;
			
			default:
				// An unknown id still returns a dialog, built from the empty builder.
				dialog = adb.create();
		}
		return dialog;
	}
	
	
}
