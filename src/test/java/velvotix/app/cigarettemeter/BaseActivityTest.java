/*
 * Drives BaseActivity's database-backed statistics, charts, tasks, brand deletion, resets, export
 * and pro purchase through a bare Screen subclass built fresh for each test. setUp registers one
 * brand as the base, dates registration sixty days back and starts the user day an hour before the
 * current hour, so every timestamp the helpers write is an offset from one captured now. at and
 * format turn minute offsets into database strings, and smoke stores one record through
 * setSmokeRecord. tearDown resets the static flags the purchase test changes, so later tests start
 * unpaid.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.BillingStandIn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Lets Robolectric build BaseActivity's behaviour as an ordinary activity.
     */
    public static class Screen extends BaseActivity {
    }

    private static final String BRAND = "Test Red";
    private Screen a;
    private Calendar now;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(Screen.class).setup().get();
        // Captured once so that every offset within a test is measured from the same instant.
        now = Calendar.getInstance();
        a.addNewCiga(BRAND, 0.8f, 10f, 20, 5f, 1f);
        a.setCigaSettings("USD", BRAND);
        // Sixty days back puts registration before every smoke the tests write, the oldest being
        // fifty days old.
        a.setAppRegDate(at(-60 * 24 * 60));
        // The user day starts an hour before the current hour: "today" began 60 to 119 minutes ago.
        a.setUserDay((now.get(Calendar.HOUR_OF_DAY) + 23) % 24);
    }

    @After
    public void tearDown() {
        BillingStandIn.setPaidForTest(false);
        BaseActivity.advertOff = false;
    }

    private String at(int minutes) {
        return format(minutes, "yyyy-MM-dd HH:mm:ss");
    }

    private String format(int minutes, String pattern) {
        // Cloned so that adding minutes never moves the shared now.
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    private String daysAgo(int days) {
        return format(-days * 24 * 60, "yyyy-MM-dd");
    }

    private void smoke(int minutes) {
        assertTrue(a.setSmokeRecord(BRAND, at(minutes)));
    }

    private int smokeCount() {
        return a.getStatsForExport().size();
    }

    /**
     * Maps a label to its position in the displayed list, then to the internal period id that
     * getStatistics and getStatisticsForChart take.
     */
    private int period(String label) {
        return a.getAnalyticsPeriodId(Arrays.asList(a.getAnalyticsPeriodLabels()).indexOf(label));
    }

    private String count(String label) {
        return a.getStatistics(period(label), null, null)[0];
    }

    private static int sum(String[] values) {
        int s = 0;
        for (String v : values) {
            s += Integer.parseInt(v);
        }
        return s;
    }

    @Test
    public void periodFiguresAndChartsCountKnownSmokes() {
        smoke(-30);
        smoke(-120);
        smoke(-3 * 24 * 60);
        String day = daysAgo(40);
        assertTrue(a.setSmokeRecord(BRAND, day + " 23:30:00"));

        // VelvotixChart marks the current hour for ids 0 and 1, the weekday for 4, the day for 7.
        assertEquals(0, period("Today"));
        assertEquals(1, period("Last 24 hours"));
        assertEquals(4, period("This week"));
        assertEquals(7, period("This month"));
        // With today starting 60 to 119 minutes ago, the smoke 30 minutes back is today's and the
        // one 120 minutes back is yesterday's; both fall in the last 24 hours, the three-day-old
        // one raises the last 7 days to 3, and the forty-day-old one makes 4 in all.
        assertEquals("1", count("Today"));
        assertEquals("2", count("Last 24 hours"));
        assertEquals("1", count("Yesterday"));
        assertEquals("3", count("Last 7 days"));
        assertEquals("4", count("All time"));
        int customId = a.getAnalyticsPeriodId(a.getAnalyticsPeriodLabels().length - 1);
        String[] custom = a.getStatistics(customId, day, day);
        assertEquals("1", custom[0]);
        assertEquals("0,25", custom[3]);

        String[][] today = a.getStatisticsForChart(period("Today"), null, null);
        // The first bar label is MM/dd HH, and its hour is the user-day hour, so the Today chart
        // starts where the user day begins.
        assertEquals(String.format(Locale.US, "%02d", a.getUserDay()), today[1][0].substring(6));
        assertEquals(1, sum(today[0]));
        // Only one bar holds a smoke, and its label is the date and hour of the smoke 30 minutes
        // ago.
        int bar = Arrays.asList(today[0]).indexOf("1");
        assertEquals(format(-30, "MM/dd HH"), today[1][bar]);

        // Days 41 to 39 ago give one bar per day, labelled MM/dd, with the forty-day-old smoke on
        // the middle bar.
        String[][] range = a.getStatisticsForChart(customId, daysAgo(41), daysAgo(39));
        assertEquals(3, range[1].length);
        assertEquals("0", range[0][0]);
        assertEquals("1", range[0][1]);
        assertEquals(day.substring(5).replace('-', '/'), range[1][1]);

        String[][] week = a.getStatisticsForChart(period("This week"), null, null);
        assertEquals(7, week[1].length);
        assertTrue(week[1][0].endsWith(" 1"));
        assertTrue(week[1][6].endsWith(" 0"));

        String[][] all = a.getStatisticsForChart(period("All time"), null, null);
        assertEquals(4, sum(all[0]));
        // The All time chart's last label is the current month as yyyy-MM.
        assertEquals(format(0, "yyyy-MM"), all[1][all[1].length - 1]);
    }

    @Test
    public void longestSmokeFreeGapCountsTheTimeSinceTheLastSmoke() {
        smoke(-30 * 24 * 60);
        smoke(-21 * 24 * 60);
        smoke(-20 * 24 * 60);
        // Gaps are 9 days, 1 day, then 20 days from the last smoke to now, so the still-open gap
        // counts and wins; the 60-second tolerance covers time passing during the test.
        assertEquals(20 * 86400L, a.getNoSmokeMaxTime(), 60);
        smoke(-14 * 24 * 60);
        smoke(-7 * 24 * 60);
        smoke(-60);
        // The gaps become 9, 1, 6, 7, about 7 days and one hour, so the 9-day gap is now the
        // longest.
        assertEquals(9 * 86400L, a.getNoSmokeMaxTime(), 60);
    }

    @Test
    public void taskProgressFromLoggedSmokes() {
        assertTrue(a.setTask1(10f, 1f, 0));
        // Backdating the task start two days makes the task span three days, today included.
        a.db.execSQL("UPDATE tbl_task SET start_date = ? WHERE task_id = 1", new Object[] {at(-2 * 24 * 60)});
        String[] info = a.getTask1info(false, false);
        // Starting at 10 and lowering by 1 a day, the limit after two days is 8.
        assertEquals("8.0", info[1]);
        a.setTaskStress(1, 1, "4");
        a.setTaskStress(1, 5, "2");
        // Allowed over three days 10 + 9 + 8 = 27, three smoked over the limit.
        assertEquals(89, a.getTask1Stress(info[1], info[5]));

        assertTrue(a.setTask2(60, 0f, 0, true));
        // -1000 is what getTask2Stress returns before any entry exists.
        assertEquals(-1000, a.getTask2Stress());
        // Entries written through a DataHelper on the same context are read back by the activity.
        DataHelper widget = new DataHelper(a);
        widget.setTask2Stress(50, 1);
        widget.setTask2Stress(-20, 2);
        widget.setTask2Stress(0, 3);
        assertEquals(83, a.getTask2Stress());
    }

    @Test
    public void brandDeleteResultCodesAsOptionsCigaReadsThem() {
        a.addNewCiga("Test Blue", 0.5f, 6f, 20, 4f, 2f);
        a.addNewCiga("Test White", 0.1f, 1f, 20, 4f, 3f);
        a.setCigaSettings("USD", "Test Blue");
        a.setTempCiga("Test Blue");

        // Codes as asserted: 1 for the base and temporary brand, after which both fall back to
        // BRAND; 0 for a brand already gone; 2 for an unused brand; 3 for BRAND, by then the only
        // brand, which stays listed.
        assertEquals(1, a.deleteCigaBrand("Test Blue"));
        assertEquals(BRAND, a.getBaseCiga());
        assertEquals(BRAND, a.getTempCiga());
        assertEquals(0, a.deleteCigaBrand("Test Blue"));
        assertEquals(2, a.deleteCigaBrand("Test White"));
        assertEquals(3, a.deleteCigaBrand(BRAND));
        assertEquals(1, a.getUserCigaList().size());
    }

    @Test
    public void resetStatisticsByPositionOfTheResetList() {
        // Positions come from the resource array itself, so the test follows the order the reset
        // list shows.
        List<String> list = Arrays.asList(a.getResources().getStringArray(R.array.optResetPeriodArray));
        smoke(-30);
        smoke(-120);
        smoke(-3 * 24 * 60);
        smoke(-10 * 24 * 60);
        String day = daysAgo(40);
        assertTrue(a.setSmokeRecord(BRAND, day + " 23:30:00"));
        smoke(-50 * 24 * 60);

        String[] periods = {"Yesterday", "Today", "Last 7 days", "Last 30 days"};
        // Six smokes at 30 and 120 minutes and 3, 10, 40 and 50 days back; the resets remove the
        // 120-minute, 30-minute, 3-day and 10-day ones in turn, leaving 5, 4, 3 and 2.
        for (int i = 0; i < periods.length; i++) {
            assertTrue(a.resetStatistics(list.indexOf(periods[i]), null, null));
            assertEquals(periods[i], 5 - i, smokeCount());
        }
        // The last list entry is the custom range, and the forty-day-old smoke is the only one on
        // that day.
        assertTrue(a.resetStatistics(list.size() - 1, day, day));
        assertEquals(1, smokeCount());
        assertTrue(a.resetStatistics(list.indexOf("All statistics"), null, null));
        assertEquals(0, smokeCount());
    }

    @Test
    public void exportListsNewestFirstSoTheImportTakesTheOldestLast() {
        smoke(-24 * 60);
        smoke(-5 * 24 * 60);
        smoke(-120);
        ArrayList<String[]> rows = a.getStatsForExport();
        assertEquals(3, rows.size());
        assertEquals(8, rows.get(0).length);
        // Column 0 numbers rows from 1 in output order and column 6 holds the timestamp; rows come
        // newest first whatever order they were stored in.
        assertEquals("1", rows.get(0)[0]);
        assertEquals(at(-120), rows.get(0)[6]);
        assertEquals(at(-24 * 60), rows.get(1)[6]);
        assertEquals(at(-5 * 24 * 60), rows.get(2)[6]);
        assertEquals("3", rows.get(2)[0]);
    }

    @Test
    public void billingStandInKeepsProShutUntilTheTestPays() {
        // Pre-set as if already bought, so the asserts show that opening the options screen resets
        // both while billing reports unpaid.
        BaseActivity.advertOff = true;
        a.db.execSQL("UPDATE tbl_values SET val = '1' WHERE name = 'proversion'");
        OptionsOtherActivity other = Robolectric.buildActivity(OptionsOtherActivity.class).setup().get();
        assertFalse(BaseActivity.advertOff);
        assertEquals(0, new DataHelper(other).getProversionStatus());
        View buy = other.findViewById(R.id.btnAdvertOff);
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // While unpaid, confirming the purchase dialog changes nothing and the screen stays open.
        assertFalse(BaseActivity.advertOff);
        assertFalse(other.isFinishing());
        assertEquals(0, new DataHelper(other).getProversionStatus());

        // Once payment is reported, the same clicks turn adverts off, store proversion 1, finish
        // the screen and hide the buy button on the next opening.
        BillingStandIn.setPaidForTest(true);
        buy.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BaseActivity.advertOff);
        assertTrue(other.isFinishing());
        assertEquals(1, new DataHelper(other).getProversionStatus());
        View buyAgain = Robolectric.buildActivity(OptionsOtherActivity.class).setup().get().findViewById(R.id.btnAdvertOff);
        assertEquals(View.GONE, buyAgain.getVisibility());
    }
}
