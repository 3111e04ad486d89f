/*
 * Builds the options screen as a TabHost of five tabs, each hosting its own activity: cigarette
 * options, either health or display, task, reset and other. The choice between health and display
 * depends on BaseActivity.noSmokeModeStatic at creation time. On each tab switch it restyles the
 * headers through setTabBG and sets the heading text from the tab tag. The tags are also the keys
 * for that heading lookup, so a new tab needs both a spec and a matching branch in the listener.
 */
package velvotix.app.cigarettemeter;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

public class OptionsActivity extends TabActivity {
	//=============================================
	// Tabs tag
	private final static String TAB_TAG_CIGA = "tabCiga";
	private final static String TAB_TAG_DISPLAY = "tabDisplay";
	private final static String TAB_TAG_HEALTH = "tabHealth";
	private final static String TAB_TAG_OTHER = "tabOther";
	private final static String TAB_TAG_RESET = "tabReset";
	private final static String TAB_TAG_TASK = "tabTask";
	//=============================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options_tabhost);
		
		final TabHost tabHost = getTabHost();
		
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TAG_CIGA);
		tabSpec.setIndicator(getResources().getString(R.string.optTab_tabOptions));
		tabSpec.setContent(new Intent(this, OptionsCigaActivity.class));
		tabHost.addTab(tabSpec);
		
		// Health and Display never appear together. The flag is read only here, so a mode change
		// shows up the next time this screen is created.
		if (BaseActivity.noSmokeModeStatic) {
			tabSpec = tabHost.newTabSpec(TAB_TAG_HEALTH);
			tabSpec.setIndicator(getResources().getString(R.string.optTab_tabHealth));
			tabSpec.setContent(new Intent(this, OptionsHealthActivity.class));
			tabHost.addTab(tabSpec);
		}
		else {
			tabSpec = tabHost.newTabSpec(TAB_TAG_DISPLAY);
			tabSpec.setIndicator(getResources().getString(R.string.optTab_tabDisplay));
			tabSpec.setContent(new Intent(this, OptionsDisplayActivity.class));
			tabHost.addTab(tabSpec);
		}
		tabSpec = tabHost.newTabSpec(TAB_TAG_TASK);
		tabSpec.setIndicator(getResources().getString(R.string.optTab_tabTask));
		tabSpec.setContent(new Intent(this, OptionsTaskActivity.class));
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec(TAB_TAG_RESET);
		tabSpec.setIndicator(getResources().getString(R.string.optTab_tabReset));
		tabSpec.setContent(new Intent(this, OptionsResetActivity.class));
		tabHost.addTab(tabSpec);
	
		tabSpec = tabHost.newTabSpec(TAB_TAG_OTHER);
		tabSpec.setIndicator(getResources().getString(R.string.optTab_tabOther));
		tabSpec.setContent(new Intent(this, OptionsOtherActivity.class));
		tabHost.addTab(tabSpec);
		
		final TextView txtLabel = (TextView) findViewById(R.id.txtOptionsLabel);
		// Runs only on a change, so the heading is not set here for the first tab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tag) {
				setTabBG(tabHost);
				// Each tag selects its own description string; an unknown tag leaves the heading
				// unchanged.
				if (tag.equals(TAB_TAG_CIGA)) {
					txtLabel.setText(getResources().getString(R.string.optTab_tabOptionsDT));
				}
				else if (tag.equals(TAB_TAG_DISPLAY)) {
					txtLabel.setText(getResources().getString(R.string.optTab_tabDisplayDT));
				}
				else if (tag.equals(TAB_TAG_RESET)) {
					txtLabel.setText(getResources().getString(R.string.optTab_tabResetDT));
				}
				else if (tag.equals(TAB_TAG_OTHER)) {
					txtLabel.setText(getResources().getString(R.string.optTab_tabOtherDT));
				}
				else if (tag.equals(TAB_TAG_TASK)) {
					txtLabel.setText(getResources().getString(R.string.optTab_tabTaskDT));
				}
				else if (tag.equals(TAB_TAG_HEALTH)) {
					txtLabel.setText(getResources().getString(R.string.optTab_tabHealthDT));
				}
			}
		});
		
		Button btnBack = (Button) findViewById(R.id.btnOptionsQuit);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// The listener does not fire for the first tab, so that tab's header is highlighted here.
		setTabBG(tabHost); // On entrance
	}
	//===========================================================
	public static void setTabBG(TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i)
                   .setBackgroundResource(R.drawable.tabhost_bg_selector);
           }
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                .setBackgroundResource(R.drawable.tabhost_bg_selected_selector);
        } 
	//===========================================================
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	//===========================================================
	private void testMemInfo() {
		// Writes the Java runtime's total heap size in bytes into the heading label, replacing the
		// tab description.
		TextView memInfo = (TextView) findViewById(R.id.txtOptionsLabel);
		String info = "M: "+ Runtime.getRuntime().totalMemory();
		memInfo.setText(info);
	}
	//===========================================================
}
