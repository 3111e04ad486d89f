/*
 * Lets the user type a message and hands it to an installed mail app through a chooser. The
 * message is addressed to the fixed support address with a fixed subject. Cancel simply closes the
 * screen. A screen view is sent to analytics on every start.
 */
package velvotix.app.cigarettemeter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class WriteMsgActivity extends BaseActivity {
	
	private static final String DEV_EMAIL  = "support@mail.example";
	private static final String DEV_SUBJECT = "Cigarette Analytics App";
	private static final String GA_SCREEN_LABEL = "WRITE MSG SCREEN";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_writemsg);
		
        Button btnSendMail = (Button)findViewById(R.id.writeMsgDialog_btnSend);
        btnSendMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				sendMail();
			}
		});
        
        Button btnCancel = (Button)findViewById(R.id.writeMsgDialog_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				finish(); 
			}
		});
        
        BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}
	
	private void sendMail() {
		// The typed text becomes the mail body, with the recipient and subject taken from the
		// constants.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);	
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/plain");
		TextView msgInput = (TextView) findViewById(R.id.writeMsgInput);
		String msg = msgInput.getText().toString();

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {DEV_EMAIL});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, DEV_SUBJECT);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

		// The analytics event and finish run only if startActivity returns normally. On
		// ActivityNotFoundException the screen stays open with the typed text kept, and a toast
		// explains why.
		try {
		    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			sendGAEvent(GA_SCREEN_LABEL, "Special Event", "Send Message", null, (long)1);
		    finish();
		} catch (ActivityNotFoundException e) {
		    Toast.makeText(WriteMsgActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
		}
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
}
