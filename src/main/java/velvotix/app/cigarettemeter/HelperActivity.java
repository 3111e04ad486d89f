/*
 * Shows a 26-page help viewer. Each page position 1..26 maps through HELP_PAGES_LIST to a label
 * and to a layout from the helpPages typed array, which is inflated into a content container.
 * Opened with autoShow, it picks the first page not yet marked as shown, marks it, and offers a
 * checkbox that turns automatic help off. Otherwise it opens targetPage or the last page viewed.
 * Prev and Next wrap around and store the new page as the last viewed. Page state survives
 * recreation through onSaveInstanceState, and analytics events record how the screen was opened.
 */
package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class HelperActivity extends BaseActivity {
	private static final String GA_SCREEN_LABEL = "HELPER SCREEN";
	
	/**
	 * Obtained in onCreate and recycled in onDestroy.
	 */
	TypedArray layouts;
	private boolean autoShow;
	/**
	 * Set true by loadContent and cleared by Prev/Next. While it is true, getAutoPage keeps
	 * currPage instead of searching, so a recreated screen stays on the restored page.
	 */
	private boolean opened = false;
	private int currPage = 1; // 1..26
	private int targetPage = -1; // 1..26

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_helper);
		
		Intent intent = getIntent();
		layouts = getResources().obtainTypedArray(R.array.helpPages);
		
		// Restored state takes precedence over the intent extras, so the page shown before
		// recreation is kept.
		if (savedInstanceState != null){
			opened = savedInstanceState.getBoolean("opened", false);
			autoShow = savedInstanceState.getBoolean("autoShow", false);
			currPage = savedInstanceState.getInt("currPage", 1);
			targetPage = savedInstanceState.getInt("targetPage", -1);
		}
		else {
			autoShow = intent.getBooleanExtra("autoShow", false);
			targetPage = intent.getIntExtra("targetPage", -1);
		}
		
		boolean displayHP = getHelpPagesDisplay();
		CheckBox chkHelperShow = (CheckBox) findViewById(R.id.chkHelperShow);
		// The "don't show" checkbox only appears in auto mode.
		if (!autoShow) chkHelperShow.setVisibility(View.GONE);
		
		if (!autoShow) {
			// A missing or out-of-range targetPage (default -1) falls back to the last page
			// viewed. After recreation the restored page wins over targetPage.
			if (targetPage > 0 && targetPage <= 26) currPage = (savedInstanceState != null) ? currPage : targetPage;
			else currPage = getHelpPageLast();
		}
		else { // autoMode!
			currPage = getAutoPage();
			// Marking the page as shown makes the next automatic opening move on to the following
			// unseen page.
			setHelpPageShowing(HELP_PAGES_LIST[currPage - 1]);
		}

		loadContent(currPage);
		// Checked means help should not auto-display. The box is set before the listener is
		// attached, so this initial setChecked does not write the preference back.
		if (!displayHP) chkHelperShow.setChecked(true);
		chkHelperShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) setHelpPagesDisplay(false);
				else setHelpPagesDisplay(true);
			}
		});
		//---------------------------
		Button btnHelperClose = (Button) findViewById(R.id.btnHelper_close);
		btnHelperClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		Button btnHelperPrev = (Button) findViewById(R.id.btnHelper_prev);
		btnHelperPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				opened = false;
				currPage = getNextPage(true);
				loadContent(currPage);
				// Saving the page here lets a later manual opening with no valid targetPage resume
				// from it.
				setHelpPageLast(currPage);
			}
		});
		Button btnHelperNext = (Button) findViewById(R.id.btnHelper_next);
		btnHelperNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				opened = false;
				currPage = getNextPage(false);
				loadContent(currPage);
				setHelpPageLast(currPage);
			}
		});
		
		// Google Analytics:
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
		// Auto mode takes priority in choosing the event action; a valid targetPage counts as
		// opening from the interface, and anything else counts as a manual opening.
		if (autoShow) {
			sendGAEvent(GA_SCREEN_LABEL, "Open Help", "Auto Open Page", Integer.toString(currPage), 1l);
		}
		else if (targetPage > 0) {
			sendGAEvent(GA_SCREEN_LABEL, "Open Help", "Open Interface Info", Integer.toString(currPage), 1l);
		}
		else {
			sendGAEvent(GA_SCREEN_LABEL, "Open Help", "Manual Open Page", Integer.toString(currPage), 1l);
		}
	}
	//===================================================
	private int getAutoPage() {
		// Example: pages 1-3 shown, page 4 not, gives 4. If all 26 are shown, the loop reaches i
		// == 26, turns automatic display off, and returns 26.
		int page = currPage;
		if (!opened) {
			for (int i = 1; i <= 26;  i++) {
				if (!isHelpPageShowing(HELP_PAGES_LIST[i - 1])) {
					page = i;
					break;
				}
				else if (i == 26) {  // all pages shown - stop auto display
					setHelpPagesDisplay(false);
					page = i;
				}
			}
			currPage = page;
			return page;
		}
		return page;
	}
	//-----------------------------
	private int getNextPage(boolean prev) {
		int to;
		if (prev) to = -1;
		else to = 1;
		int next = currPage + to;
		// Example: on page 1, Prev gives 0, which wraps to 26; on page 26, Next gives 27, which
		// wraps to 1.
		if (next < 1) next = 26; // from first to last
		else if (next > 26) next = 1; // from last to first;
		return next;
	}
	//----------------------------
	private void loadContent(int pageId) {
		// An out-of-range page is reported to analytics and replaced with 26 instead of failing.
		if (pageId < 1 || pageId > 26) {
			sendGASimpleExeption("HelperActivity: loadContent(int page). Page out range:"+ pageId, true);
			pageId = 26;
		}
		// pageId is the position in the viewer; HELP_PAGES_LIST turns it into the resource page
		// number, used 1-based for both labels and layouts.
		int page = HELP_PAGES_LIST[pageId - 1];
		
    	String[] labels = getResources().getStringArray(R.array.helpPagesLbl);
    	TextView txtHelperSubLbl = (TextView) findViewById(R.id.txtHelperSubLbl);
    	txtHelperSubLbl.setText(labels[page - 1]);
    	
    	TextView txtHelper_step = (TextView) findViewById(R.id.txtHelper_step);
    	String step = pageId + "/" + 26;
    	txtHelper_step.setText(step);
    	
		int layoutId = layouts.getResourceId(page - 1, -1);
		// Inflated without a parent, then the container is emptied first, so exactly one page is
		// shown at a time.
		View content = getLayoutInflater().inflate(layoutId, null);
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.layHelper_content);
		parent.removeAllViews();
		parent.addView(content);
		opened = true;
	}
	//===================================================
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("autoShow", autoShow);
		outState.putBoolean("opened", opened);
		outState.putInt("currPage", currPage);
		outState.putInt("targetPage", targetPage);
	}

	@Override
	public void onDestroy() {
    // The typed array must not be used after recycle.
    layouts.recycle();
    super.onDestroy();
	}
	//===========================================
   // Google Analytics
   @Override
   public void onStart() {
     super.onStart();
     // Report the screen view
     BaseApp.getGaTracker().send(MapBuilder.createAppView().build());;
    }
}
