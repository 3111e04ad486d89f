/*
 * Shows the confirmation screen for starting no-smoke mode. OK gathers per-day figures from
 * getDataForNosmokeMode and opens QuitSmokeNeedmoreinfoActivity for a result. That result is
 * passed back as this activity's own result, and the activity then finishes. Cancel returns
 * RESULT_CANCELED right away.
 */
package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class QuitSmokeActivity extends BaseActivity{
	private static final String GA_SCREEN_LABEL="QUIT SMOKE SCREEN"; 
	private static final int NEEDMOREQS_INTERFCE=5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_quitsmoke);
        
        Button btnQuitSmokeOk=(Button)this.findViewById(R.id.quitSmokeBtnOk);
        btnQuitSmokeOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				quitSmokeComplete();
			}
		});
        Button btnQuitSmokeCancel=(Button)this.findViewById(R.id.quitSmokeBtnCancel);
        btnQuitSmokeCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//finish() quitSmokeActivity
    			setResult(RESULT_CANCELED);
    			finish();
				
			}
		});
        BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
    }
        
    private void quitSmokeComplete(){
		// Only indexes 0, 2, 3 and 4 of the returned array are forwarded as extras. Index 1 is not
		// sent.
		float mnt[]=getDataForNosmokeMode();
		
		//go to next Activity
		Intent needmoreqsIntent=new Intent(QuitSmokeActivity.this,QuitSmokeNeedmoreinfoActivity.class);
		needmoreqsIntent.putExtra("cigaPerDay", mnt[0]);
		needmoreqsIntent.putExtra("mPerDay", mnt[2]);
		needmoreqsIntent.putExtra("nPerDay", mnt[3]);
		needmoreqsIntent.putExtra("tPerDay", mnt[4]);
		startActivityForResult(needmoreqsIntent, NEEDMOREQS_INTERFCE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		case NEEDMOREQS_INTERFCE:
			// Any result other than RESULT_OK, including a Back press in the next screen, becomes
			// RESULT_CANCELED, so the caller sees only two outcomes.
			if(resultCode==RESULT_OK){
				setResult(RESULT_OK);
			}else{
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		}		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A screen view is sent on every start, using the screen name set in onCreate.
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
}
