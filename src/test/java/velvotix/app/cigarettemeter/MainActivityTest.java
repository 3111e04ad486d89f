/*
 * Robolectric tests that drive MainActivity through launch, the smoke button, the info lines, task
 * limits, the quit flow and the resume flags, checking both views and the SQLite rows behind them.
 * Each test opens the screen with start() or startWithBrand(). resume() cycles pause and resume,
 * then drains the main looper so posted work lands before any assertion. The static flags on
 * BaseActivity and MainActivity, and the BillingStandIn paid switch, outlive any one activity, so
 * reset() restores them after every test. Started intents queue on the application's shadow across
 * starts, which is why clearStarted() empties that queue before later checks.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Put into the brand list and also pasted straight into SQL string literals in count(), so it
     * must contain no single quote.
     */
    private static final String BRAND = "Test Lights";

    /**
     * One application per test, so intents started by every activity built here pile up on the
     * same shadow queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void reset() {
        BillingStandIn.setPaidForTest(false);
        BaseActivity.advertOff = false;
        BaseActivity.noSmokeModeStatic = false;
        BaseActivity.mainCigaListMustRefresh = false;
        BaseActivity.noSmokeInterfaceMustRefresh = false;
        MainActivity.needGoToNS = false;
    }

    private void start() {
        // setup() takes a new activity all the way to resumed; any earlier controller is simply
        // replaced, not destroyed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Started with a brand added as the Options brand setup adds it. */
    private void startWithBrand() {
        start();
        // Only the raw values are passed here; nothing in the brand list is shown until a resume
        // with the refresh flag set rebuilds it.
        main.addNewCiga(BRAND, 0.5f, 6f, 20, 5f, 0f);
        main.setCigaSettings("USD", BRAND);
        main.clearTempCiga();
        // Set so that the next resume reloads the brand spinner; the launcher test shows resume
        // clearing the flag once it has done so.
        BaseActivity.mainCigaListMustRefresh = true;
        resume();
        // The first start ran with no brand, so the Options and help intents it queued are dropped
        // here.
        clearStarted();
    }

    private void resume() {
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void clearStarted() {
        // getNextStartedActivity pops one intent per call, so the empty loop runs until the queue
        // returns null.
        while (shadowOf(app).getNextStartedActivity() != null) {}
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString().trim();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Expects a query that yields exactly one row with an integer first column, such as count(*);
     * it reads only that cell.
     */
    private int count(String sql) {
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void startsFromTheLauncherWithBrandSetupAndAutoHelpOnFirstStart() throws Exception {
        // Limited to the app's own package, so exactly one launcher entry must resolve and it must
        // be MainActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), name);
        assertTrue(app instanceof BaseApp);
        controller = Robolectric.buildActivity(MainActivity.class, launch.setClassName(app, name)).setup();
        main = controller.get();

        // With an empty brand list the first start queues OptionsActivity first and HelperActivity
        // second, the latter marked autoShow.
        assertEquals(OptionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelperActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("autoShow", false));

        // the brand added in Options reaches the list on resume
        main.addNewCiga(BRAND, 0.5f, 6f, 20, 5f, 0f);
        main.setCigaSettings("USD", BRAND);
        BaseActivity.mainCigaListMustRefresh = true;
        resume();
        assertFalse(BaseActivity.mainCigaListMustRefresh);
        assertEquals(BRAND, ((Spinner) main.findViewById(R.id.spnMainCiga)).getSelectedItem());

        // with a brand only the help opens, and nothing once help pages are off
        start();
        assertEquals(HelperActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        main.setHelpPagesDisplay(false);
        start();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void trackingOptOutHoldsWhileRunningAndAfterARestart() {
        GoogleAnalytics ga = BaseApp.getGaInstance();
        // Collecting first means the commit below can only reach a listener that something still
        // holds strongly.
        System.gc(); // the preferences hold their listeners weakly
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("trackingPreference", true).commit();
        // Opt-out must follow the stored preference at once, through the listener, with no
        // restart.
        assertTrue(ga.getAppOptOut());
        ga.setAppOptOut(false); // as a new process starts
        ((BaseApp) app).onCreate();
        // onCreate reads the stored preference again and restores the opt-out that was cleared by
        // hand.
        assertTrue(ga.getAppOptOut());
    }

    @Test
    public void smokeButtonAddsASmokeTheInfoLinesCount() {
        startWithBrand();
        // The smoke adds one manual row for the current brand; with no task set, no tbl_stress row
        // is written.
        assertEquals("Cigarettes today 0", text(R.id.txtMainLine1));
        main.findViewById(R.id.btnMainSmoke).performClick();
        assertEquals("Cigarettes today 1", text(R.id.txtMainLine1));
        assertEquals(main.getString(R.string.msgSmokeComplete), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("select count(*) from tbl_smoke where manual = 1 and ciga = '" + BRAND + "'"));
        assertEquals(0, count("select count(*) from tbl_stress"));
    }

    @Test
    public void lineFiveShowsOnlyWithTheProGateOpen() {
        startWithBrand();
        assertFalse(shown(R.id.txtMainLine5));
        BillingStandIn.setPaidForTest(true);
        start();
        assertTrue(shown(R.id.txtMainLine5));
        assertTrue(text(R.id.txtMainLine5).length() > 0);
    }

    @Test
    public void goalLineShowsItsValue() {
        startWithBrand();
        main.setTask1(3f, 0f, 0);
        main.setInterfaceLineId(3, 101);
        resume();
        main.findViewById(R.id.btnMainSmoke).performClick();
        main.findViewById(R.id.btnMainSmoke).performClick();
        assertEquals(main.getString(R.string.infoline_task1a) + " 3", text(R.id.txtMainLine3));
    }

    @Test
    public void taskStatesAsTheWidgets() {
        startWithBrand();
        // task 2 without smokes: no wait yet; its state is taken before the smoke (0 %, not 100 %)
        main.setTask2(60, 0f, 0, false);
        resume();
        assertFalse(shown(R.id.txtMainStopSmoke));
        main.findViewById(R.id.btnMainSmoke).performClick();
        // The task 2 state row has val '0' and its dop points at the id of the newest smoke, the
        // one just added.
        assertEquals(1, count("select count(*) from tbl_stress where task_id = 2 and val = '0' and dop = "
                + "(select max(id) from tbl_smoke)"));
        assertTrue(shown(R.id.txtMainStopSmoke));
        assertTrue(text(R.id.txtMainStopSmoke).startsWith("Next cigarette in"));
        assertEquals(0, count("select count(*) from tbl_stress where task_id = 1"));

        // task 1 limit reached: the smoke is logged as over the limit
        main.setTask1(1f, 0f, 0);
        resume();
        assertEquals(main.getString(R.string.main_limitReached), text(R.id.txtMainStopSmoke));
        main.findViewById(R.id.btnMainSmoke).performClick();
        assertEquals(1, count("select count(*) from tbl_stress where task_id = 1"));

        // allowance down to 0, or task 3 reached: smoking ends
        main.setTask1(0f, 0f, 0);
        resume();
        assertFalse(shown(R.id.btnMainSmoke));
        assertTrue(shown(R.id.txtMainEndSmoke));
        main.removeTask(1);
        main.removeTask(2);
        resume();
        assertTrue(shown(R.id.btnMainSmoke));
        // Seconds since the epoch less 60, so the task 3 time lies a minute in the past and counts
        // as reached.
        main.setTask3((int) (System.currentTimeMillis() / 1000) - 60, false);
        resume();
        assertFalse(shown(R.id.btnMainSmoke));
        assertTrue(shown(R.id.txtMainEndSmoke));
    }

    @Test
    public void afterQuittingTheMainScreenShowsNoSmokeMode() {
        startWithBrand();
        main.findViewById(R.id.btnMainQuitSmoke).performClick();
        // Robolectric does not run screens started for a result, so each one is built from its
        // intent and the results are handed back by hand, innermost first.
        Intent quitIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity quit = Robolectric.buildActivity(QuitSmokeActivity.class, quitIntent).setup().get();
        quit.findViewById(R.id.quitSmokeBtnOk).performClick();
        Intent infoIntent = shadowOf(quit).getNextStartedActivityForResult().intent;
        Activity info = Robolectric.buildActivity(QuitSmokeNeedmoreinfoActivity.class, infoIntent).setup().get();
        ((TextView) info.findViewById(R.id.quitSmokeNeedMoreInfoNumber)).setText("10");
        info.findViewById(R.id.quitSmokeNeedMoreInfoBtnOk).performClick();
        assertTrue(info.isFinishing());
        shadowOf(quit).receiveResult(infoIntent, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(quitIntent, Activity.RESULT_OK, null);
        resume();

        // After both results and a resume, the go-to-no-smoke flag is cleared, the no-smoke layout
        // is shown, and checkpoint 0 is opened.
        assertFalse(MainActivity.needGoToNS);
        assertFalse(shown(R.id.layMainSmoke));
        assertTrue(shown(R.id.layMainNoSmoke));
        assertTrue(text(R.id.txtMainLine1).startsWith(main.getString(R.string.noSmokeInfo_line1)));
        assertTrue(text(R.id.txtMainLine2).startsWith(main.getString(R.string.noSmokeInfo_line2) + " 0"));
        assertTrue(shown(R.id.txtMainLine5));
        assertEquals(main.getResources().getStringArray(R.array.checkpointDescriptsArray)[0], text(R.id.btnMainCheckpoint));
        assertTrue(text(R.id.txtMainNextCP).startsWith(main.getString(R.string.widget_toNextCP)));
        Intent cp = shadowOf(app).getNextStartedActivity();
        assertEquals(QuitSmokeCheckpointActivity.class.getName(), cp.getComponent().getClassName());
        assertEquals(0, cp.getIntExtra("checkPoint", -1));
    }

    @Test
    public void resumeActsOnTheFlagsWithTheModeFromTheDatabase() {
        startWithBrand();
        // needGoToNS after a failed store: it is cleared and smoking mode stays
        MainActivity.needGoToNS = true;
        resume();
        assertFalse(MainActivity.needGoToNS);
        assertTrue(shown(R.id.layMainSmoke));
        // Nothing is started when the flag is acted on while the database still holds smoking
        // mode.
        assertNull(shadowOf(app).getNextStartedActivity());

        // a total reset in no-smoke mode brings smoking mode back
        main.setNosmokeData(10f, 5f, 5f, 60f, null);
        resume();
        assertTrue(shown(R.id.layMainNoSmoke));
        // The reset alone is not shown until the refresh flag is set; that resume clears the flag
        // and switches back to the smoking layout.
        main.resetTotal();
        BaseActivity.noSmokeInterfaceMustRefresh = true;
        resume();
        assertFalse(BaseActivity.noSmokeInterfaceMustRefresh);
        assertTrue(shown(R.id.layMainSmoke));
        assertFalse(shown(R.id.layMainNoSmoke));
    }
}
