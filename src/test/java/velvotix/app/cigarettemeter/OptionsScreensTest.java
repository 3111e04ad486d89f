/*
 * Robolectric tests for the Options tab host and each of its tab screens: brands, base settings,
 * display lines, health, tasks, reset and other. Helpers write and read the app database through
 * DBHelper, so tests seed rows before opening a screen and check the stored values afterwards.
 * Screens started for a result do not run on their own here: next() takes the queued request,
 * start() builds the target from its intent, and returnResult() passes the callee's result back
 * once it is finishing. The dialog helpers act on the latest dialog, so each dialog must be
 * answered before the next one appears. The TabIndicators shadow and the @After method keep tab
 * building and static flags consistent across tests.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.vending.billing.BillingStandIn;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers TabIndicators, so every TabHost built in this class uses it in place of the stock
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OptionsScreensTest.TabIndicators.class)
public class OptionsScreensTest {

    /** Robolectric's TabHost keeps the tab specs but, unlike a device, adds no indicator to the TabWidget. */
    @Implements(TabHost.class)
    public static class TabIndicators extends ShadowTabHost {
        /**
         * Robolectric injects the TabHost this shadow belongs to.
         */
        @RealObject TabHost host;

        @Implementation
        protected void addTab(TabHost.TabSpec spec) {
            super.addTab(spec);
            // One placeholder view per tab keeps the widget's child count equal to the number of
            // tabs, which TabHost's tab switching indexes into.
            host.getTabWidget().addView(new View(host.getContext()));
        }
    }

    @After
    public void resetStatics() {
        BillingStandIn.setPaidForTest(false);
        BaseActivity.advertOff = false;
        BaseActivity.noSmokeModeStatic = false;
        BaseActivity.mainCigaListMustRefresh = false;
        BaseActivity.noSmokeInterfaceMustRefresh = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void exec(String sql) {
        // A fresh connection per statement, closed at once, so each write is finished before a
        // screen reads the table.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    static String one(String sql, String... args) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        // Returns null when the query yields no rows. Otherwise it returns column 0 of the first
        // row as a string, so assertions compare text such as "20" or "0".
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    static void addBrand(String name) {
        // Fixed values with ciga_id 0; the name goes inside quotes, so it must not contain a
        // single quote.
        exec("INSERT INTO tbl_usercigalist (ciga_id, name, nicotine, tar, cage, price) VALUES (0, '" + name + "', 0.5, 6, 20, 5)");
        // No WHERE clause, so every user row takes the new name as its current brand; the last
        // brand added is the current one.
        exec("UPDATE tbl_user SET ciga = '" + name + "'");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void setText(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click lets posted work, such as dialogs and toasts, appear before the
        // caller checks them.
        idle();
    }

    static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialogText() {
        // Assumes the latest dialog uses a layout with a textView1 view; throws if no dialog has
        // been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString();
    }

    static void dialogOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            // The screen class comes from the intent's component; the unchecked cast holds only
            // when the caller's T matches it.
            T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A missing class becomes an assertion failure, so the test fails rather than needing
            // a checked exception.
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T open(Class<T> screen) {
        return start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static IntentForResult next(Activity a) {
        // Pops the next request started for a result, or null when none is queued.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Hands the callee's result back to the caller, as the system does when the callee finishes. */
    static void returnResult(Activity caller, IntentForResult request, Activity callee) {
        // The callee must already be finishing, so its result code and intent are final before
        // they are handed back.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    static Intent tabIntent(TabActivity host, String tag) {
        // Null when no tab has this tag, which lets a test show that a tab was left out.
        TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(host.getTabHost())).getSpecByTag(tag);
        return spec == null ? null : ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
    }

    @Test
    public void optionsTabsHeaderAndQuit() {
        OptionsActivity options = open(OptionsActivity.class);
        // Each row holds the tab tag, the screen its intent must open, and the header text shown
        // once that tab is current.
        Object[][] tabs = {{"tabCiga", OptionsCigaActivity.class, R.string.optTab_tabOptionsDT},
                {"tabDisplay", OptionsDisplayActivity.class, R.string.optTab_tabDisplayDT},
                {"tabTask", OptionsTaskActivity.class, R.string.optTab_tabTaskDT},
                {"tabReset", OptionsResetActivity.class, R.string.optTab_tabResetDT},
                {"tabOther", OptionsOtherActivity.class, R.string.optTab_tabOtherDT}};
        for (Object[] tab : tabs) {
            assertEquals(((Class<?>) tab[1]).getName(), tabIntent(options, (String) tab[0]).getComponent().getClassName());
            options.getTabHost().setCurrentTabByTag((String) tab[0]);
            assertEquals(options.getString((Integer) tab[2]), text(options, R.id.txtOptionsLabel));
        }
        click(options, R.id.btnOptionsQuit);
        assertTrue(options.isFinishing());

        // In no-smoke mode the display tab is left out and a health tab is added under its own
        // tag.
        BaseActivity.noSmokeModeStatic = true;
        options = open(OptionsActivity.class);
        assertNull(tabIntent(options, "tabDisplay"));
        assertEquals(OptionsHealthActivity.class.getName(), tabIntent(options, "tabHealth").getComponent().getClassName());
    }

    @Test
    public void firstStartAddsABrandFromTheCatalogue() {
        OptionsCigaActivity options = open(OptionsCigaActivity.class);
        // With no brand stored, opening the screen shows dialog3; its OK queues the add screen for
        // a result.
        assertEquals(options.getString(R.string.dialog3text), dialogText());
        dialogOk();
        IntentForResult add = next(options);
        CustomCigaActivity ciga = start(add.intent);
        // Cancel on the add screen does not finish it while no brand exists; it shows dialog13
        // instead.
        click(ciga, R.id.customCigaCancelBtn);
        assertFalse(ciga.isFinishing());
        assertEquals(ciga.getString(R.string.dialog13text), dialogText());
        dialogOk();

        // Entry 1 of the catalogue fills the brand and nicotine inputs; only the price is typed.
        select(ciga, R.id.spnCigalist, 1);
        assertEquals("Marlboro Gold", text(ciga, R.id.customCigaBrandInput));
        assertEquals("0.6", text(ciga, R.id.customCigaNicotineInput));
        setText(ciga, R.id.customCigaPriceInput, "5.5");
        click(ciga, R.id.customCigaCompleteBtn);
        returnResult(options, add, ciga);

        // On the returned result the screen shows a toast, selects the new brand and stores it as
        // the current brand.
        assertEquals(options.getString(R.string.addNewCigaComplete), toast());
        assertEquals("Marlboro Gold", ((Spinner) options.findViewById(R.id.spnCigarette)).getSelectedItem());
        assertEquals("1.2", one("SELECT round(ciga_id, 1) FROM tbl_usercigalist WHERE name = 'Marlboro Gold'"));
        assertEquals("Marlboro Gold", one("SELECT ciga FROM tbl_user"));
    }

    @Test
    public void brandShownEditedAndDeleted() {
        addBrand("Alpha");
        addBrand("Beta");
        OptionsCigaActivity options = open(OptionsCigaActivity.class);
        Spinner brands = options.findViewById(R.id.spnCigarette);
        click(options, R.id.btnCigaInfo);
        // Beta is current because addBrand made it so last, and its info dialog shows the price 5
        // with the currency.
        assertTrue(dialogText().contains("5 USD"));
        dialogOk();
        click(options, R.id.btnCigaInfo);
        // Cancelling this info dialog, and later the delete confirmation, leaves every row
        // unchanged.
        ShadowDialog.getLatestDialog().cancel();
        select(options, R.id.spnCigarette, 0);
        click(options, R.id.btnCigaInfo);
        assertEquals("Alpha", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTipsNum)).getText().toString());
        dialogOk();
        click(options, R.id.btnCigaDelete);
        ShadowDialog.getLatestDialog().cancel();
        select(options, R.id.spnCigarette, 1);

        // Editing renames the row in place: the spinner, the price and the current brand all
        // follow the new name Gamma.
        click(options, R.id.btnCigaEdit);
        IntentForResult edit = next(options);
        CustomCigaActivity ciga = start(edit.intent);
        assertEquals("Beta", text(ciga, R.id.customCigaBrandInput));
        setText(ciga, R.id.customCigaBrandInput, "Gamma");
        setText(ciga, R.id.customCigaPriceInput, "6");
        click(ciga, R.id.customCigaCompleteBtn);
        returnResult(options, edit, ciga);
        assertEquals(options.getString(R.string.editCigaComplete), toast());
        assertEquals("Gamma", brands.getSelectedItem());
        assertEquals("6", one("SELECT price FROM tbl_usercigalist WHERE name = 'Gamma'"));
        assertEquals("Gamma", one("SELECT ciga FROM tbl_user"));

        // After a confirmed delete the other brand becomes current, and the delete button is
        // hidden once a single brand is left.
        click(options, R.id.btnCigaDelete);
        assertTrue(dialogText().contains("Gamma"));
        dialogOk();
        assertEquals("Alpha", brands.getSelectedItem());
        assertEquals(View.GONE, vis(options, R.id.btnCigaDelete));
        assertEquals("Alpha", one("SELECT group_concat(name) FROM tbl_usercigalist"));
        assertEquals("Alpha", one("SELECT ciga FROM tbl_user"));
    }

    @Test
    public void brandChecks() {
        addBrand("Test");
        OptionsCigaActivity options = open(OptionsCigaActivity.class);
        click(options, R.id.btnCigaAdd);
        IntentForResult add = next(options);
        // The controller is kept so the screen can be recreated later in this test.
        ActivityController<CustomCigaActivity> screen = Robolectric.buildActivity(CustomCigaActivity.class, add.intent).setup();
        CustomCigaActivity ciga = screen.get();
        setText(ciga, R.id.customCigaTarInput, "6");
        setText(ciga, R.id.customCigaPriceInput, "4");
        setText(ciga, R.id.customCigaNicotineInput, "0.8");
        // A brand of spaces counts as empty: a toast is shown and focus moves to the brand input.
        setText(ciga, R.id.customCigaBrandInput, "  ");
        click(ciga, R.id.customCigaCompleteBtn);
        assertEquals(ciga.getString(R.string.addNewCiga_enterDataMsg), toast());
        assertTrue(ciga.findViewById(R.id.customCigaBrandInput).isFocused());

        setText(ciga, R.id.customCigaBrandInput, "Test");
        // A nicotine value of 0 is refused and focus moves to the nicotine input, before any name
        // check.
        setText(ciga, R.id.customCigaNicotineInput, "0");
        click(ciga, R.id.customCigaCompleteBtn);
        assertTrue(ciga.findViewById(R.id.customCigaNicotineInput).isFocused());

        setText(ciga, R.id.customCigaNicotineInput, "0.8");
        click(ciga, R.id.customCigaCompleteBtn);
        // A name that already exists, Test, brings up dialog10, and the screen stays open.
        assertEquals(ciga.getString(R.string.dialog10text), dialogText());
        dialogOk();
        assertFalse(ciga.isFinishing());

        // Catalogue choices rewrite the inputs, so after going back to entry 0 every field is set
        // again.
        select(ciga, R.id.spnCigalist, 1);
        select(ciga, R.id.spnCigalist, 0);
        setText(ciga, R.id.customCigaTarInput, "6");
        setText(ciga, R.id.customCigaPriceInput, "4");
        setText(ciga, R.id.customCigaBrandInput, "Strong");
        // Nicotine of 3.5 brings up a warning before anything is saved; the screen is then
        // recreated while the warning is open.
        setText(ciga, R.id.customCigaNicotineInput, "3.5");
        click(ciga, R.id.customCigaCompleteBtn);
        ciga = screen.recreate().get();
        // Android rebuilds the open nicotine warning (id 7) on recreation; Robolectric's showDialog keeps no state.
        ciga.showDialog(7);
        idle();
        // The warning names the entered value; its OK saves the row with that nicotine and ciga_id
        // 0, then finishes.
        assertTrue(dialogText().contains("3.5"));
        dialogOk();
        returnResult(options, add, ciga);
        assertEquals("3.5", one("SELECT nicotine FROM tbl_usercigalist WHERE name = 'Strong'"));
        assertEquals("0", one("SELECT ciga_id FROM tbl_usercigalist WHERE name = 'Strong'"));
    }

    @Test
    public void baseSettingsAndUserDayBehindProGate() {
        addBrand("Test");
        OptionsCigaActivity options = open(OptionsCigaActivity.class);
        // Without pro the user-day spinner is disabled and its note is visible; currency and week
        // day save either way.
        assertFalse(options.findViewById(R.id.spnUserDay).isEnabled());
        assertEquals(View.VISIBLE, vis(options, R.id.optCiga_userdayNote));
        select(options, R.id.spnCurrency, 2);
        // The currency column stores the spinner's selected item itself, not its position.
        assertEquals(((Spinner) options.findViewById(R.id.spnCurrency)).getSelectedItem(), one("SELECT currency FROM tbl_user"));
        select(options, R.id.spnWeekday, 0);
        assertEquals("0", one("SELECT val FROM tbl_values WHERE name = 'start_week_day'"));

        BillingStandIn.setPaidForTest(true);
        options = open(OptionsCigaActivity.class);
        // With pro the note becomes INVISIBLE, and user-day position 4 is stored as "4".
        assertEquals(View.INVISIBLE, vis(options, R.id.optCiga_userdayNote));
        select(options, R.id.spnUserDay, 4);
        assertEquals("4", one("SELECT val FROM tbl_values WHERE name = 'start_user_day'"));
    }

    @Test
    public void displayLinesColoursAndLineFiveBehindProGate() {
        exec("INSERT INTO tbl_task (task_id, task, discr, unit) VALUES (1, 20, 1, 0)");
        OptionsDisplayActivity display = open(OptionsDisplayActivity.class);
        Spinner line1 = display.findViewById(R.id.spnInfoline1);
        assertEquals(20, line1.getCount());
        assertFalse(display.findViewById(R.id.spnInfoline5).isEnabled());
        select(display, R.id.spnInfoline1, 7);
        select(display, R.id.spnInfoline2, 18);
        // Positions do not map one to one onto ids: position 7 stores 7 while position 18 stores
        // 101.
        assertEquals("7,101", one("SELECT group_concat(interface_id) FROM tbl_interface WHERE position < 3"));
        // In the drop-down, entry 1 uses the important selector and entry 18 the task selector.
        assertEquals(R.drawable.spinneritem_important_selector, shadowOf(line1.getAdapter()
                .getDropDownView(1, null, line1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.spinneritem_task_selector, shadowOf(line1.getAdapter()
                .getDropDownView(18, null, line1).getBackground()).getCreatedFromResId());

        BillingStandIn.setPaidForTest(true);
        display = open(OptionsDisplayActivity.class);
        assertEquals(View.VISIBLE, vis(display, R.id.spnInfoline5));
        select(display, R.id.spnInfoline5, 0);
        assertEquals("0", one("SELECT interface_id FROM tbl_interface WHERE position = 5"));

        exec("UPDATE tbl_task SET task_id = 2");
        exec("UPDATE tbl_interface SET interface_id = 103 WHERE position = 3");
        ActivityController<OptionsDisplayActivity> tab = Robolectric.buildActivity(OptionsDisplayActivity.class).setup();
        tab.pause();
        exec("INSERT INTO tbl_task (task_id, task, discr, unit) VALUES (1, 20, 1, 0)");
        tab.resume();
        idle();
        display = tab.get();
        assertEquals(display.getInterfaceLabel(103, true), ((Spinner) display.findViewById(R.id.spnInfoline3)).getSelectedItem());
        assertEquals("103", one("SELECT interface_id FROM tbl_interface WHERE position = 3"));
    }

    @Test
    public void healthStartDateAndNotifications() {
        // A no-smoke start date and the mode flag are seeded so the health tab can open with a
        // date to show.
        exec("INSERT INTO tbl_nosmoke (start_date, ciga_in_hour, money_in_hour, nicotine_in_hour, tar_in_hour, onecigatime)"
                + " VALUES ('2024-01-10 08:00:00', 1, 1, 1, 1, 0)");
        exec("INSERT INTO tbl_values (name, val) VALUES ('no_smoke_mode', '1')");
        OptionsHealthActivity health = open(OptionsHealthActivity.class);
        // The stored timestamp is shown as day/month/year hours:minutes.
        assertEquals("10/01/2024 08:00", text(health, R.id.optHealthBtnDate));
        click(health, R.id.optHealthBtnDate);
        IntentForResult pick = next(health);
        DatetimeActivity picker = start(pick.intent);
        DatePicker date = picker.findViewById(R.id.datePicker1);
        assertEquals(10, date.getDayOfMonth());
        // DatePicker months start at 0, so month 1 is February: with 9:30 the button reads
        // 01/02/2024 09:30 and the row stores 2024-02-01 09:30:00.
        date.updateDate(2024, 1, 1);
        ((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentHour(9);
        ((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentMinute(30);
        click(picker, R.id.btnCustomSmokeComplete);
        returnResult(health, pick, picker);
        assertEquals("01/02/2024 09:30", text(health, R.id.optHealthBtnDate));
        assertEquals("2024-02-01 09:30:00", one("SELECT start_date FROM tbl_nosmoke"));

        CheckBox notic = health.findViewById(R.id.chkHealthNotic);
        // With no nosmoke_notic row the box starts checked; unchecking it stores "0".
        assertTrue(notic.isChecked());
        notic.performClick();
        assertEquals("0", one("SELECT val FROM tbl_values WHERE name = 'nosmoke_notic'"));
    }

    @Test
    public void taskCreatedWithItsProgressRow() {
        OptionsTaskActivity tasks = open(OptionsTaskActivity.class);
        click(tasks, R.id.taskLbl1);
        setText(tasks, R.id.Task1OptInput1, "0");
        // A value of 0 disables OK at once, without a press.
        assertFalse(tasks.findViewById(R.id.Task1OptBtnOk).isEnabled());
        setText(tasks, R.id.Task1OptInput1, "20");
        setText(tasks, R.id.Task1OptInput2, "1");
        click(tasks, R.id.Task1OptBtnOk);
        // The confirmation names the limit kind; after its OK the info panel shows 20.0, the first
        // time unit, 100% progress and a stored task of 20.
        assertTrue(dialogText().contains(tasks.getString(R.string.infoline_task1a)));
        dialogOk();

        assertEquals(View.VISIBLE, vis(tasks, R.id.layTask1Info));
        assertEquals("20.0", text(tasks, R.id.Task1InfoVal1));
        assertEquals("-1", text(tasks, R.id.Task1InfoVal3));
        assertEquals(tasks.getResources().getStringArray(R.array.taskTimeUnits)[0], text(tasks, R.id.Task1InfoPodtext3));
        assertEquals("100%", text(tasks, R.id.Task1InfoProgressVal));
        assertEquals("20", one("SELECT task FROM tbl_task WHERE task_id = 1"));
    }

    @Test
    public void quietHoursMustDifferAndATask2EditSaysSo() {
        OptionsTaskActivity tasks = open(OptionsTaskActivity.class);
        click(tasks, R.id.taskLbl2);
        setText(tasks, R.id.Task2OptInput1, "0");
        assertFalse(tasks.findViewById(R.id.Task2OptBtnOk).isEnabled());
        setText(tasks, R.id.Task2OptInput1, "60");
        setText(tasks, R.id.Task2OptInput2, "5");
        ((CheckBox) tasks.findViewById(R.id.chkTask4)).setChecked(true);
        // Position 8 in the quiet-hours spinner is refused with t2t4FailMsg, and no task row is
        // stored, not even task 2's.
        select(tasks, R.id.Task4Spn1, 8);
        click(tasks, R.id.Task2OptBtnOk);
        assertEquals(tasks.getString(R.string.optTask_t2t4FailMsg), dialogText());
        dialogOk();
        assertEquals("0", one("SELECT count(*) FROM tbl_task"));

        // Position 22 is accepted, and the task 4 row stores 22 in dop2 as the position.
        select(tasks, R.id.Task4Spn1, 22);
        click(tasks, R.id.Task2OptBtnOk);
        dialogOk();
        assertEquals("22", one("SELECT dop2 FROM tbl_task WHERE task_id = 4"));
        assertEquals(View.VISIBLE, vis(tasks, R.id.Task4InfoVal));

        click(tasks, R.id.task2Cont);
        // Editing task 2 with notices on shows the t1editSuccess toast and stores 1 in task 2's
        // dop2.
        click(tasks, R.id.Task2InfoBtnEdit);
        ((CheckBox) tasks.findViewById(R.id.chkTask2Notic)).setChecked(true);
        click(tasks, R.id.Task2OptBtnOk);
        assertEquals(tasks.getString(R.string.optTask_t1editSuccess), toast());
        assertEquals("1", one("SELECT dop2 FROM tbl_task WHERE task_id = 2"));
    }

    @Test
    public void resetTimePeriodRangeAndTotal() {
        addBrand("Test");
        // The user record is set 30 days back with a stored time of 300; the four smokes fall 1, 3
        // and 10 days back and just after today's midnight.
        exec("UPDATE tbl_user SET created = datetime('now', 'localtime', '-30 days'), time = 300, time_count = 2");
        for (String day : new String[] {"'-1 days'", "'-3 days'", "'-10 days'", "'start of day', '+1 minutes'"}) {
            exec("INSERT INTO tbl_smoke (ciga, date) VALUES ('Test', datetime('now', 'localtime', " + day + "))");
        }
        ActivityController<OptionsResetActivity> page = Robolectric.buildActivity(OptionsResetActivity.class).setup();
        // Choosing the stats reset shows the details group, and that choice survives a recreate of
        // the page.
        click(page.get(), R.id.btnResetStat);
        assertEquals(View.VISIBLE, vis(page.recreate().get(), R.id.layDetailsGroup));
        OptionsResetActivity reset = open(OptionsResetActivity.class);
        // A time reset sets time to 0 but keeps the page open with the reset group visible again.
        click(reset, R.id.btnResetTime);
        click(reset, R.id.btnComplete);
        assertEquals(reset.getString(R.string.optReset_successMsg), toast());
        assertEquals("0", one("SELECT time FROM tbl_user"));
        assertEquals(View.VISIBLE, vis(reset, R.id.layResetGroup));

        click(reset, R.id.btnResetStat);
        // The stats reset with its default period leaves 3 of the 4 smokes.
        click(reset, R.id.btnComplete);
        assertEquals("3", one("SELECT count(*) FROM tbl_smoke"));

        click(reset, R.id.btnResetStat);
        // Period 5 takes a start date from DateActivity; set five days back, it brings the count
        // from 3 to 1.
        select(reset, R.id.spnPeriod, 5);
        click(reset, R.id.btnPeriod);
        IntentForResult pick = next(reset);
        DateActivity dates = start(pick.intent);
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -5);
        ((DatePicker) dates.findViewById(R.id.dtpDateStart)).updateDate(from.get(Calendar.YEAR),
                from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        click(dates, R.id.btnPeriodComplete);
        returnResult(reset, pick, dates);
        click(reset, R.id.btnComplete);
        assertEquals("1", one("SELECT count(*) FROM tbl_smoke"));

        // A full reset removes every smoke but keeps the brand list; the page finishes and starts
        // OptionsActivity again.
        click(reset, R.id.btnResetAll);
        click(reset, R.id.btnComplete);
        assertEquals("0", one("SELECT count(*) FROM tbl_smoke"));
        assertEquals("Test", one("SELECT name FROM tbl_usercigalist"));
        assertTrue(reset.isFinishing());
        assertEquals(OptionsActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherTabMessageRateAndProPurchase() {
        OptionsOtherActivity other = open(OptionsOtherActivity.class);
        click(other, R.id.btnWriteMsg);
        assertEquals(WriteMsgActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        click(other, R.id.btnGPRate);
        // The rate button starts an intent whose data ends with the app's package id.
        assertTrue(shadowOf(other).getNextStartedActivity().getDataString().endsWith("id=velvotix.app.cigarettemeter"));

        // Without pro the button only explains pro, and the screen stays open after OK.
        click(other, R.id.btnAdvertOff);
        assertEquals(other.getString(R.string.optOther_aboutProDialog_txt), dialogText());
        dialogOk();
        assertFalse(other.isFinishing());

        // With pro, OK finishes the screen, sets advertOff and stores proversion 1; a reopened
        // screen hides the button.
        BillingStandIn.setPaidForTest(true);
        click(other, R.id.btnAdvertOff);
        dialogOk();
        assertTrue(other.isFinishing());
        assertTrue(BaseActivity.advertOff);
        assertEquals("1", one("SELECT val FROM tbl_values WHERE name = 'proversion'"));
        assertEquals(View.GONE, vis(open(OptionsOtherActivity.class), R.id.btnAdvertOff));
    }
}
