/*
 * Shows a quit-smoking checkpoint screen and lets the user browse earlier checkpoints. On creation
 * it takes the reached checkpoint and its time from the saved state, or else from the launching
 * intent, and computes the time to the next checkpoint once. For checkpoint 0 it fills only the
 * start text. Otherwise it renders the checkpoint through showContent, and the Prev and Next
 * buttons re-render a separate browsing index with that same next time. The reached checkpoint,
 * the browsed checkpoint and the time are saved, so browsing position survives recreation.
 */
package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class QuitSmokeCheckpointActivity extends BaseActivity {
	/**
	 * The checkpoint reached; it is the upper bound for browsing, because showContent hides Next
	 * once the browsed checkpoint reaches it.
	 */
	private int currCheckPoint;
	/**
	 * The checkpoint currently shown; -1 means not chosen yet and is replaced by currCheckPoint in
	 * onCreate.
	 */
	private int displayCheckPoint;
	private int checkPointTime;
	private Button btnQuitSmokeCPPrev;
	private Button btnQuitSmokeCPNext;
	private static final String GA_SCREEN_LABEL = "NOSMOKE CHECKPOINT SCREEN";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quitsmoke_checkpoint);
		Intent intent = getIntent();

		// Saved state wins over intent extras. A fresh launch always starts displayCheckPoint at
		// -1, so it opens on the reached checkpoint.
		if (savedInstanceState != null) {
			currCheckPoint = savedInstanceState.getInt("checkPoint", 0);
			displayCheckPoint = savedInstanceState.getInt("displayCheckPoint", -1);
			checkPointTime = savedInstanceState.getInt("checkPointTime", 0);
		} else {
			currCheckPoint = intent.getIntExtra("checkPoint", 0);
			checkPointTime = intent.getIntExtra("checkPointTime", 0);
			displayCheckPoint = -1;
		}
		if(displayCheckPoint < 0) displayCheckPoint = currCheckPoint;
		// A negative result means there is no next checkpoint: the time text stays empty, the
		// status line is hidden and showContent may switch to the final label. It is computed from
		// currCheckPoint, not from the browsed one, and captured by both button listeners.
		final int nextTime = getNoSmokeNextCPTime(currCheckPoint, checkPointTime);
		String nextCPtext = "";
		if(nextTime >= 0) nextCPtext = formatedTimeLong(formatedTimeLong(nextTime));

		btnQuitSmokeCPPrev = (Button) findViewById(R.id.quitSmokeCPBtnPrev);
		btnQuitSmokeCPPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Browsing stops at 1; checkpoint 0 is the start screen, which showContent never
				// renders.
				if(displayCheckPoint > 1){
					--displayCheckPoint;
					showContent(displayCheckPoint, nextTime);
				}
			}
		});
		btnQuitSmokeCPNext = (Button) findViewById(R.id.quitSmokeCPBtnNext);
		btnQuitSmokeCPNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The hard cap is 26, but the Next button is already hidden once displayCheckPoint
				// reaches currCheckPoint.
				if(displayCheckPoint < 26){
					++displayCheckPoint;
					showContent(displayCheckPoint, nextTime);
				}
			}
		});
        			
		// showContent is not called for checkpoint 0, so the start texts layout is not hidden
		// here.
		if(currCheckPoint == 0){
			TextView txtQuitSmokeStartPoint = (TextView) findViewById(R.id.txtQuitSmokeStartPoint);
			String text = getResources().getString(R.string.txtQuitSmokeStartPoint);
			String formatedText = String.format(text, nextCPtext);
			txtQuitSmokeStartPoint.setText(formatedText);
			
		} else {
			TextView txtQuitSmokeCPoint = (TextView) findViewById(R.id.txtQuitSmokeCPoint);
			if(nextTime >= 0){
				String text = getResources().getString(R.string.txtQuitSmokeCPoint);
				String formatedText = String.format(text, nextCPtext);
				txtQuitSmokeCPoint.setText(formatedText);
			} else {
				txtQuitSmokeCPoint.setVisibility(TextView.GONE);
			}
			
			showContent(displayCheckPoint, nextTime);
		}
		
		Button btnQuitSmokeCPCancel = (Button) findViewById(R.id.quitSmokeCPBtnOk);
		btnQuitSmokeCPCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Recorded only for reached checkpoints above 0.
		if(currCheckPoint > 0) setCheckPointShowing(currCheckPoint);
		
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
		sendGAEvent(GA_SCREEN_LABEL, "No Smoke Checkpoint", "Open Checkpoint", Integer.toString(currCheckPoint), (long) 1);
	}

    /**
     * chp indexes the resource arrays directly, so each array needs at least chp+1 entries (chp 26
     * needs 27). The Prev and Next visibility at the end reads the field displayCheckPoint, which
     * every caller passes as chp.
     */
    private void showContent(int chp, int nextTime){
		TextView txtQuitSmokeCPLbl = (TextView) findViewById(R.id.txtQuitSmokeCPLbl);
		// A numbered label is shown while a next checkpoint exists or when browsing back. For
		// example, with currCheckPoint 26 and nextTime -1, chp 25 gets the numbered label and chp
		// 26 the final one.
		if(nextTime >= 0 || chp < currCheckPoint){
			String text = getResources().getString(R.string.txtQuitSmokeCPLbl);
			String formatedText = String.format(text, chp);
			txtQuitSmokeCPLbl.setText(formatedText);
		} else {
			String text = getResources().getString(R.string.txtQuitSmokeCPLblFinal);
			txtQuitSmokeCPLbl.setText(text);
		}

		TextView txtQuitSmokeCPDescript = (TextView) findViewById(R.id.txtQuitSmokeCPDescript);
		String[] labels = getResources().getStringArray(R.array.checkpointDescriptsArray);
		txtQuitSmokeCPDescript.setText(labels[chp]);

		TextView txtQuitSmokeCPText1 = (TextView) findViewById(R.id.txtQuitSmokeCPText1);
		String[] texts1 = getResources().getStringArray(R.array.checkpointText1Array);
		txtQuitSmokeCPText1.setText(texts1[chp]);

		RelativeLayout layQuitSmokeMoreTexts = (RelativeLayout) findViewById(R.id.layQuitSmokeMoreTexts);
		TextView txtQuitSmokeCPText1Lbl = (TextView) findViewById(R.id.txtQuitSmokeCPText1Lbl);

		// Checkpoints above 14 have only the first text. Visibility is set both ways because the
		// same views are reused while browsing across that boundary.
		if(chp > 14) {
			layQuitSmokeMoreTexts.setVisibility(RelativeLayout.GONE);
			txtQuitSmokeCPText1Lbl.setVisibility(TextView.GONE);
		} else {
			layQuitSmokeMoreTexts.setVisibility(RelativeLayout.VISIBLE);
			txtQuitSmokeCPText1Lbl.setVisibility(TextView.VISIBLE);
			
			TextView txtQuitSmokeCPText2 = (TextView) findViewById(R.id.txtQuitSmokeCPText2);
			String[] texts2 = getResources().getStringArray(R.array.checkpointText2Array);
			txtQuitSmokeCPText2.setText(texts2[chp]);
			
			TextView txtQuitSmokeCPText3 = (TextView) findViewById(R.id.txtQuitSmokeCPText3);
			String[] texts3 = getResources().getStringArray(R.array.checkpointText3Array);
			txtQuitSmokeCPText3.setText(texts3[chp]);
		}

		// Swaps the start layout for the checkpoint layout.
		RelativeLayout layQuitSmokeStartTexts = (RelativeLayout) findViewById(R.id.layQuitSmokeStartTexts);
		layQuitSmokeStartTexts.setVisibility(RelativeLayout.GONE);

		RelativeLayout layQuitSmokeMainTexts = (RelativeLayout) findViewById(R.id.layQuitSmokeMainTexts);
		layQuitSmokeMainTexts.setVisibility(RelativeLayout.VISIBLE);

		// Passing 0 to BELOW clears that anchor, so the OK bar sits at the parent bottom. The
		// scroll view is then fitted between the label and that bar.
		RelativeLayout.LayoutParams okLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		okLayoutParams.addRule(RelativeLayout.BELOW, 0);
		okLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LinearLayout layQuitSmokeCPBtnOk = (LinearLayout) findViewById(R.id.layQuitSmokeCPBtnOk);
		layQuitSmokeCPBtnOk.setLayoutParams(okLayoutParams);

		RelativeLayout.LayoutParams scrollLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollLayoutParams.addRule(RelativeLayout.ABOVE, R.id.layQuitSmokeCPBtnOk);
		scrollLayoutParams.addRule(RelativeLayout.BELOW, R.id.txtQuitSmokeCPLbl);
		ScrollView scrollQuitSmokeTexts = (ScrollView) findViewById(R.id.scrollQuitSmokeTexts);
		scrollQuitSmokeTexts.setLayoutParams(scrollLayoutParams);
		
		if(displayCheckPoint <= 1) btnQuitSmokeCPPrev.setVisibility(Button.GONE);
		else btnQuitSmokeCPPrev.setVisibility(Button.VISIBLE);
		
		if(displayCheckPoint >= currCheckPoint) btnQuitSmokeCPNext.setVisibility(Button.GONE);
		else btnQuitSmokeCPNext.setVisibility(Button.VISIBLE);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match those read back in onCreate.
		outState.putInt("checkPoint", currCheckPoint);
		outState.putInt("displayCheckPoint", displayCheckPoint);
		outState.putInt("checkPointTime", checkPointTime);
	}

	@Override
	public void onStart() {
		super.onStart();
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
}
