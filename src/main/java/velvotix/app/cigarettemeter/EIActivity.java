/*
 * Builds a two-tab screen with Export and Import tabs, each hosting its own activity inside a
 * TabHost, and restyles the tab headers whenever the selection changes. The column-name constants
 * are protected and static, so other classes in the package can share them. setTabBG gives every
 * header the normal background selector, then gives the current one the selected selector. It
 * therefore has to run after all tabs are added.
 */
package velvotix.app.cigarettemeter;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

public class EIActivity extends TabActivity {
	protected final static String COLUMN_NAME_1 = "ROW_NUMBER";
	protected final static String COLUMN_NAME_2 = "CIGARETTE";
	protected final static String COLUMN_NAME_3 = "NICOTINE";
	protected final static String COLUMN_NAME_4 = "TAR";
	protected final static String COLUMN_NAME_5 = "CAGE";
	protected final static String COLUMN_NAME_6 = "COST";
	protected final static String COLUMN_NAME_8 = "DATE";
	protected final static String COLUMN_NAME_9 = "ADDED_MANUALLY";
	private final static String TAB_TAG_EXPORT = "tabExport";
	private final static String TAB_TAG_IMPORT = "tabImport";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; the platform rejects window
		// features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_export_import);
		
		final TabHost tabHost = getTabHost();
		
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TAG_EXPORT);
		tabSpec.setIndicator(getResources().getString(R.string.ei_export_lbl));
		tabSpec.setContent(new Intent(this, TabExportActivity.class));
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec(TAB_TAG_IMPORT);
		tabSpec.setIndicator(getResources().getString(R.string.ei_import_lbl));
		tabSpec.setContent(new Intent(this, TabImportActivity.class));
		tabHost.addTab(tabSpec);
		
		// Re-runs setTabBG on every switch, so the highlight follows the chosen tab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tag) {
				setTabBG(tabHost);
			}
		});
		// The change listener does not fire for the tab shown first, so that tab is highlighted
		// here.
		setTabBG(tabHost); // On entrance
	}
	//==============================================
	public static void setTabBG(TabHost tabHost) {
        // Resetting every header first removes the highlight from the previously selected tab; the
        // current index is then painted separately below.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i)
                    .setBackgroundResource(R.drawable.tabhost_bg_selector);
        }
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                .setBackgroundResource(R.drawable.tabhost_bg_selected_selector);
        }
}
