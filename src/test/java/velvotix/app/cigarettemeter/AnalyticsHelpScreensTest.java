/*
 * Robolectric tests that drive the app's screens against its real SQLite database and check what
 * the screens show. Each test seeds rows through DBHelper before building an activity, then reads
 * view text, dialog text and chart fields (the chart fields through reflection). The day and shown
 * helpers give the same relative day in the stored form and in the displayed form, so assertions
 * follow the current date. The analytics screen's AsyncTasks are run in place, and the main looper
 * is idled after each action so that posted results land before the checks run.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelpScreensTest {

    /**
     * Gives the day offset days from now in the yyyy-MM-dd form used in the date columns, e.g. -5
     * gives five days back; Locale.US keeps the digits fixed.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * Gives the same day as day does, but formatted with the app's dateFormat string and the
     * default locale, so it matches the screen text.
     */
    private static String shown(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        String pattern = RuntimeEnvironment.getApplication().getString(R.string.dateFormat);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
    }

    /**
     * Opens a fresh writable connection on each call; every caller closes it.
     */
    private static SQLiteDatabase db() {
        return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Registered five days ago; two Alpha smokes two days ago, one Beta today, one Alpha four days ago. */
    private static void knownSmokes(String periodItem) {
        SQLiteDatabase db = db();
        // Moves the registration to 08:00 five days back, which the start-of-statistics line later
        // shows as shown(-5).
        db.execSQL("UPDATE tbl_user SET created = ?", new Object[] { day(-5) + " 08:00:00" });
        smoke(db, "Alpha", 0.5f, day(-4) + " 09:00:00");
        smoke(db, "Alpha", 0.5f, day(-2) + " 09:00:00");
        smoke(db, "Alpha", 0.5f, day(-2) + " 10:00:00");
        // Stored at one minute past midnight, so this smoke falls on today.
        smoke(db, "Beta", 0.8f, day(0) + " 00:01:00");
        // Picks the period spinner item to start on: 3 is expected to be "Last 7 days", and 0 is
        // overridden later by a manual selection.
        db.execSQL("INSERT INTO tbl_values (name, val) VALUES ('analytics_period', ?)", new Object[] { periodItem });
        db.close();
    }

    /**
     * Inserts one tbl_smoke row with tar 6 and price 0.25. Four such rows sum to tar 24 and a cost
     * of 1, and nicotine 0.5 + 0.5 + 0.5 + 0.8 = 2.3, which are the figures asserted below.
     */
    private static void smoke(SQLiteDatabase db, String ciga, float nicotine, String date) {
        ContentValues cv = new ContentValues();
        cv.put("ciga", ciga);
        cv.put("nicotine", nicotine);
        cv.put("tar", 6);
        cv.put("cage", 0.05f);
        cv.put("price", 0.25f);
        cv.put("date", date);
        db.insert("tbl_smoke", null, cv);
    }

    /**
     * Returns null when no row carries that name.
     */
    private static String value(String name) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery("SELECT val FROM tbl_values WHERE name = ?", new String[] { name });
        String val = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return val;
    }

    /** The screen's AsyncTasks run in place, their results delivered on the main looper. */
    private static AnalyticsActivity openAnalytics() {
        // With a direct executor, background work runs on the calling thread, and idling the
        // looper then delivers what was posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AnalyticsActivity a = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idled so the listener's posted work finishes before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String dialogText() {
        // Reads the body text of the most recent AlertDialog through its textView1 view.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) shadowOf(d).getView().findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void periodFiguresAndChartsShowTheKnownSmokes() {
        knownSmokes("3");
        AnalyticsActivity a = openAnalytics();
        Spinner period = (Spinner) a.findViewById(R.id.spnPeriod);
        assertEquals(12, period.getCount());
        assertEquals("Last 7 days", period.getSelectedItem());
        assertEquals(View.GONE, a.findViewById(R.id.btnPeriod).getVisibility());

        assertEquals("4", text(a, R.id.txtStatCigaCountVal));
        assertEquals("2.3", text(a, R.id.txtStatNicotineVal));
        assertEquals("24", text(a, R.id.txtStatTarVal));
        assertEquals("1 USD", text(a, R.id.txtStatMoneyVal) + " " + text(a, R.id.txtStatMoneyVal_dop));
        assertEquals("2", text(a, R.id.txtStatMarkCountVal));
        assertEquals("1.3", text(a, R.id.txtStatAverageCigaWithoutVal));
        assertEquals("0.6", text(a, R.id.txtStatAverageCigaWithVal));

        VelvotixChart chart = (VelvotixChart) a.findViewById(R.id.cigaChart);
        // The seven daily bars run oldest first. Index 6 is today (the Beta smoke), index 4 is two
        // days back (two Alpha smokes), and index 2 is four days back (one Alpha smoke).
        assertArrayEquals(new int[] { 0, 0, 1, 0, 2, 0, 1 }, (int[]) ReflectionHelpers.getField(chart, "data"));
        String[] labels = ReflectionHelpers.getField(chart, "axisX_lbl");
        // The last X label is today's day of month, with a leading zero dropped, e.g. 07 shows as
        // 7.
        assertEquals(day(0).substring(8).replaceFirst("^0", ""), labels[6]);
        VelvotixRoundChart pie = (VelvotixRoundChart) a.findViewById(R.id.cigaRoundChart);
        // One sector per brand, in the label order below: three Alpha smokes and one Beta smoke.
        assertArrayEquals(new int[] { 3, 1 }, (int[]) ReflectionHelpers.getField(pie, "sector"));
        assertArrayEquals(new String[] { "Alpha", "Beta" }, (String[]) ReflectionHelpers.getField(pie, "label"));
        // Drawn onto an offscreen bitmap only so that the drawing code runs with real data.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        pie.draw(canvas);

        assertEquals("?", text(a, R.id.txtStatSmokeIntervalVal));
        assertEquals("0", text(a, R.id.txtStatNoSmokeCountVal));
        assertEquals(shown(-5), text(a, R.id.txtStatStartStatisticsVal));
        // The longest gap between the seeded smokes is exactly two days, from four days back at
        // 09:00 to two days back at 09:00.
        assertEquals("2d ", text(a, R.id.txtStatMaxNoSmokeTimeVal));
    }

    @Test
    public void customPeriodTakesTheRangeBackFromTheDateScreenInEitherOrder() {
        knownSmokes("0");
        AnalyticsActivity a = openAnalytics();
        ((Spinner) a.findViewById(R.id.spnPeriod)).setSelection(11);
        ShadowLooper.idleMainLooper();
        assertEquals("11", value("analytics_period"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPeriod).getVisibility());
        // Before any range is picked, the custom range spans the last seven days, from shown(-6)
        // to shown(0).
        assertEquals(shown(-6) + " - " + shown(0), text(a, R.id.btnPeriod));
        assertEquals("4", text(a, R.id.txtStatCigaCountVal));

        click(a, R.id.btnPeriod);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(13, started.requestCode);
        // The intent is written to a Parcel and read back, so the date screen gets an intent built
        // as it would be when delivered between screens.
        Parcel p = Parcel.obtain();
        started.intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent in = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        DateActivity date = Robolectric.buildActivity(DateActivity.class, in).setup().get();
        // The start is set after the end on purpose; the result below expects the two dates put
        // back in order.
        setDate((DatePicker) date.findViewById(R.id.dtpDateStart), day(0));
        setDate((DatePicker) date.findViewById(R.id.dtpDateEnd), day(-2));
        click(date, R.id.btnPeriodComplete);
        // Hands the date screen's result code and intent back to the analytics screen under the
        // same request.
        shadowOf(a).receiveResult(in, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(shown(-2) + " - " + shown(0), text(a, R.id.btnPeriod));
        assertEquals("3", text(a, R.id.txtStatCigaCountVal));
        VelvotixChart chart = (VelvotixChart) a.findViewById(R.id.cigaChart);
        // Three days, oldest first: two smokes two days back, none yesterday, and one today.
        assertArrayEquals(new int[] { 2, 0, 1 }, (int[]) ReflectionHelpers.getField(chart, "data"));
    }

    /**
     * Turns a yyyy-MM-dd string into picker values; the month is lowered by one because DatePicker
     * months start at zero.
     */
    private static void setDate(DatePicker picker, String date) {
        String[] d = date.split("-");
        picker.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
    }

    @Test
    public void taskRowsAndInfoIconsShowTheirTexts() {
        SQLiteDatabase db = db();
        // A time of 300 seconds is shown as the mean time "5m", and a time_count of 4 fills the
        // mean-time info text.
        db.execSQL("UPDATE tbl_user SET time = 300, time_count = 4");
        // A task 2 value of 90 is expected to show as "1h 30m".
        db.execSQL("INSERT INTO tbl_task (task_id, task, discr, unit) VALUES (1, 10, 0, 0), (2, 90, 0, 0)");
        db.execSQL("INSERT INTO tbl_task (task_id, task, dop2) VALUES (3, ?, '0')",
                new Object[] { System.currentTimeMillis() / 1000 + 2 * 86400 + 30 });
        db.close();
        AnalyticsActivity a = openAnalytics();
        for (int id : new int[] { R.id.layStatTask1a, R.id.layStatTask1b, R.id.layStatTask2a, R.id.layStatTask2b,
                R.id.layStatTask3 }) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        assertEquals("10", text(a, R.id.txtStatTask1aVal));
        assertEquals("10", text(a, R.id.txtStatTask1bVal));
        assertEquals("1h 30m", text(a, R.id.txtStatTask2aVal));
        assertEquals("2d ", text(a, R.id.txtStatTask3Val));
        assertEquals("5m", text(a, R.id.txtStatMeanTimeVal));

        click(a, R.id.imgStatCigaCount);
        assertEquals(a.getString(R.string.helperDialog_infoline1), dialogText());
        click(a, R.id.imgStatMeanTime);
        assertEquals(String.format(a.getString(R.string.helperDialog_infoline9), "4"), dialogText());
        click(a, R.id.imgStatSmokeInterval);
        assertEquals(a.getString(R.string.helperDialog_infoline10a), dialogText());
        click(a, R.id.imgStatTask3);
        assertEquals(a.getString(R.string.helperDialog_infoline_task3), dialogText());
    }

    private static String[] page(HelperActivity h) {
        // Requires exactly one page view in the content area, then returns the page title and the
        // step counter.
        ViewGroup content = (ViewGroup) h.findViewById(R.id.layHelper_content);
        assertEquals(1, content.getChildCount());
        return new String[] { text(h, R.id.txtHelperSubLbl), text(h, R.id.txtHelper_step) };
    }

    @Test
    public void helpPagesWrapAroundAndReopenOnTheLastOneSeen() {
        // Opening a given page without autoShow hides the don't-show checkbox.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), HelperActivity.class).putExtra("targetPage", 3);
        ActivityController<HelperActivity> screen = Robolectric.buildActivity(HelperActivity.class, in).setup();
        HelperActivity h = screen.get();
        assertArrayEquals(new String[] { "Display options", "3/26" }, page(h));
        assertEquals(View.GONE, h.findViewById(R.id.chkHelperShow).getVisibility());
        // Three steps back from page 3 go to 2, then 1, then wrap around to 26.
        for (int i = 0; i < 3; i++) {
            click(h, R.id.btnHelper_prev);
        }
        assertArrayEquals(new String[] { "Other settings", "26/26" }, page(h));
        // Forward from 26 wraps around to 1 and then goes to 2.
        click(h, R.id.btnHelper_next);
        click(h, R.id.btnHelper_next);
        assertArrayEquals(new String[] { "The main screen", "2/26" }, page(h));
        assertArrayEquals(new String[] { "The main screen", "2/26" }, page(screen.recreate().get()));

        // Started without extras, the screen reopens the last page seen, here page 2.
        h = Robolectric.buildActivity(HelperActivity.class).setup().get();
        assertArrayEquals(new String[] { "The main screen", "2/26" }, page(h));
    }

    @Test
    public void helpAutoModeOpensTheFirstUnseenPageAndCanBeSwitchedOff() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), HelperActivity.class).putExtra("autoShow", true);
        // A first auto launch is built and dropped; the second launch is expected to open at page
        // 2.
        Robolectric.buildActivity(HelperActivity.class, in).setup();
        HelperActivity h = Robolectric.buildActivity(HelperActivity.class, in).setup().get();
        assertArrayEquals(new String[] { "The main screen", "2/26" }, page(h));
        CheckBox dontShow = (CheckBox) h.findViewById(R.id.chkHelperShow);
        assertEquals(View.VISIBLE, dontShow.getVisibility());
        // Each click flips the stored helppages_display value between 0 and 1.
        dontShow.performClick();
        assertEquals("0", value("helppages_display"));
        dontShow.performClick();
        assertEquals("1", value("helppages_display"));

        // Marks pages 3 to 26 as seen. The next auto launch is then expected to show page 26 and
        // to have turned helppages_display off.
        for (int i = 3; i <= 26; i++) {
            h.setHelpPageShowing(i);
        }
        h = Robolectric.buildActivity(HelperActivity.class, in).setup().get();
        assertArrayEquals(new String[] { "Other settings", "26/26" }, page(h));
        assertEquals("0", value("helppages_display"));
    }

    @Test
    public void messageGoesOutThroughASendChooser() {
        WriteMsgActivity w = Robolectric.buildActivity(WriteMsgActivity.class).setup().get();
        ((TextView) w.findViewById(R.id.writeMsgInput)).setText("Hello");
        // Sending is expected to start a chooser that wraps a plain-text ACTION_SEND carrying the
        // fixed address, subject and typed text, and then to finish the screen.
        click(w, R.id.writeMsgDialog_btnSend);
        Intent chooser = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertArrayEquals(new String[] { "support@mail.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Cigarette Analytics App", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(w.isFinishing());
    }
}
