/*
 * Checks the home-screen widgets and the background services. It clicks widget buttons, sends
 * update, enable and disable broadcasts, fires scheduled alarms and runs the health and task
 * services, then reads back the redrawn widget views, the database, toasts and posted
 * notifications. The test class holds shadows of the widget manager, alarm manager and
 * notification manager, and each test sets app state up by calling setters on a freshly created
 * BaseActivity. ShadowWidgetUpdates replaces the platform's whole-provider and partial widget
 * updates for the stopwatch test, which needs them. The main looper is idled after each click or
 * broadcast so queued work is delivered before the assertions run.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsServicesTest {

    /**
     * These fields are built per test from the application Robolectric sets up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Widget updates by provider and partial ones, as the platform keeps them; Robolectric drops both. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Resolves the provider's widget ids and sends each the full views through the per-id
            // update, which Robolectric does record.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) partiallyUpdateAppWidget(id, views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
            // Reads Robolectric's private widget table by reflection and merges the partial views
            // into the views last stored for that id. This relies on the widget having had a full
            // update first.
            Object info = ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").get(id);
            RemoteViews stored = ReflectionHelpers.getField(info, "lastRemoteViews");
            stored.mergeRemoteViews(views);
            updateAppWidget(id, stored);
        }
    }

    @After
    public void tearDown() {
        BillingStandIn.setPaidForTest(false);
        BaseActivity.advertOff = false;
        BaseActivity.noSmokeModeStatic = false;
    }

    private BaseActivity openApp() {
        // Only onCreate runs; the activity is used for its setters that store tasks, smokes and
        // no-smoke data.
        return Robolectric.buildActivity(BaseActivity.class).create().get();
    }

    private String text(int widgetId, int viewId) {
        // Reads text from the view the shadow host rendered for the widget, so it shows the state
        // as of the last recorded update.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private int visibility(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    private void click(int widgetId, int viewId) {
        // Idling the main looper delivers the broadcast that the button's pending intent sends, so
        // the redraw has happened when this returns.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Robolectric would hand an explicit APPWIDGET_* broadcast to all five providers.
    private void toProvider(int widgetId, String action) {
        // Calls onReceive on only the provider that owns the widget, passing just that widget's
        // id.
        widgets.getAppWidgetProviderFor(widgetId).onReceive(app,
                new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
    }

    private int query(String sql) {
        // Returns the first column of the first row as an int, so the SQL must return at least one
        // row.
        Cursor c = new DBHelper(app).getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    private static String hoursAgo(int hours) {
        // Formats the time in the database's date pattern. The long constant matters: 1500 h times
        // 3600000 is 5.4 billion, which would overflow an int.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    private List<Notification> runService(Class<? extends android.app.Service> service) {
        // Runs a single start command; the list it returns holds every notification currently
        // active, including ones posted by earlier runs in the same test.
        Robolectric.buildService(service).create().startCommand(0, 1);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void smokeButtonRecordsASmokeAndRedraws() {
        int[] layouts = { R.layout.widget, R.layout.widget_evo };
        for (int i = 0; i < 2; i++) {
            // The database is shared by both widgets, so the smoke count goes to 1 for the first
            // widget and 2 for the second. The "?" time placeholder is checked only before the
            // first smoke.
            int id = widgets.createWidget(i == 0 ? CAWidget.class : CAWidgetEvo.class, layouts[i]);
            if (i == 0) assertEquals("?", text(id, R.id.widgetTimeCount));
            click(id, R.id.widgetBtnSmoke);
            assertEquals(i + 1, query("select count(*) from tbl_smoke"));
            assertEquals(Integer.toString(i + 1), text(id, R.id.widgetCigaCount));
            assertNotEquals("?", text(id, R.id.widgetTimeCount));
            assertEquals(app.getString(R.string.msgSmokeComplete), ShadowToast.getTextOfLatestToast());

            // Tapping the info area opens MainActivity.
            click(id, R.id.widgetLayInfo);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }
        // Task 2: a countdown to the next allowed smoke; a smoke is logged against the task.
        BaseActivity a = openApp();
        // With task 2 set, the stop-smoke layout is shown, and a smoke from the widget adds a
        // tbl_stress row with task_id 2.
        a.setTask2(60, 0f, 0, true);
        int id = widgets.createWidget(CAWidget.class, R.layout.widget);
        assertEquals(View.VISIBLE, visibility(id, R.id.layStopSmoke));
        click(id, R.id.widgetBtnSmoke);
        assertEquals(1, query("select count(*) from tbl_stress where task_id = 2"));
        // No-smoke mode: the timer and the time to the next checkpoint instead of the button.
        a.setNosmokeData(10f, 5f, 1f, 10f, hoursAgo(3));
        // The no-smoke data only takes effect after an update broadcast redraws the widget.
        toProvider(id, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(View.GONE, visibility(id, R.id.widgetLaySmoke));
        assertEquals(app.getString(R.string.widget_txtNoSmoke), text(id, R.id.widgetInfoLbl));
        assertEquals(app.getString(R.string.widget_toNextCP), text(id, R.id.widgetTimeTxt));
    }

    @Test
    public void proCoverFollowsStoredProversion() {
        // placed on a fresh install, before the app was ever opened
        List<Class<? extends AppWidgetProvider>> providers = List.of(CAWidgetPro.class, CAWidgetEvoPro.class,
                CAWidgetPro2.class);
        int[] layouts = { R.layout.widget_pro, R.layout.widget_evo_pro, R.layout.widget_pro2 };
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = widgets.createWidget(providers.get(i), layouts[i]);
            // The pro cover is shown, yet the info labels are already filled in.
            assertEquals(View.VISIBLE, visibility(ids[i], R.id.widgetProNeed));
        }
        assertEquals(app.getString(R.string.infoline_cigacount_today), text(ids[1], R.id.widgetInfoLbl1));
        assertEquals(app.getString(R.string.infoline_cigacount_today), text(ids[2], R.id.txtMaininfoLine1));

        BillingStandIn.setPaidForTest(true);
        // Opening the app with billing reported as paid stores the flag, and the update broadcast
        // redraws each widget without the cover.
        openApp();
        for (int i = 0; i < 3; i++) {
            toProvider(ids[i], AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            assertEquals(View.GONE, visibility(ids[i], R.id.widgetProNeed));
        }
    }

    @Test
    // the stopwatch then reads Robolectric's clock
    @Config(instrumentedPackages = "velvotix.app.cigarettemeter", shadows = ShadowWidgetUpdates.class)
    public void stopwatchStoresTheTimeAndCancelStoresNothing() {
        int id = widgets.createWidget(CAWidgetPro2.class, R.layout.widget_pro2);
        // Quick smoke and starting the stopwatch each add a smoke, so the count goes from 1 to 2.
        click(id, R.id.btnQuickSmoke);
        assertEquals(1, query("select count(*) from tbl_smoke"));

        click(id, R.id.btnStartSmoke);
        assertEquals(2, query("select count(*) from tbl_smoke"));
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id); // the host redraws from the stored views
        assertEquals(View.VISIBLE, visibility(id, R.id.btnStopSmoke));
        // Advancing the clock 20 s and stopping stores 20 as the time; the redraws in between keep
        // the stopwatch views in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals(app.getString(R.string.infoline_cigacount_today), text(id, R.id.txtMaininfoLine1));
        click(id, R.id.btnStopSmoke);
        assertEquals(20, query("select time from tbl_user"));
        assertEquals(app.getString(R.string.msgTimeComplete), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(id, R.id.btnStartSmoke));

        // A second run of 40 s is cancelled: time stays 20 and time_count stays 1, so only the
        // stopped run counted.
        click(id, R.id.btnStartSmoke);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        click(id, R.id.btnCancelSmoke);
        assertEquals(20, query("select time from tbl_user"));
        assertEquals(1, query("select time_count from tbl_user"));
        assertEquals(app.getString(R.string.msgTimeUnComplete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmsRedrawWhileScreenOnOrOnUnlockAndStopOnDisable() {
        List<Class<? extends AppWidgetProvider>> providers = List.of(CAWidget.class, CAWidgetEvo.class,
                CAWidgetPro.class, CAWidgetEvoPro.class, CAWidgetPro2.class);
        int[] layouts = { R.layout.widget, R.layout.widget_evo, R.layout.widget_pro, R.layout.widget_evo_pro,
                R.layout.widget_pro2 };
        int[] counts = { R.id.widgetCigaCount, R.id.widgetCigaCount, R.id.widgetInfoVal1, R.id.widgetInfoVal1,
                R.id.txtMaininfoLine1Val };
        int[] ids = new int[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = widgets.createWidget(providers.get(i), layouts[i]);
            // Each ENABLED broadcast schedules one repeating wake-up alarm every 30000 ms, five in
            // all.
            toProvider(ids[i], AppWidgetManager.ACTION_APPWIDGET_ENABLED); // as for each provider's first widget
        }
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(5, set.size());
        for (ScheduledAlarm a : set) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertEquals(30000, a.interval);
        }

        new DataHelper(app).setSRecord();
        // With the screen off, a firing alarm does not redraw, so the count still reads 0 until
        // the unlock broadcast shows the new smoke.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) alarms.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 5; i++) assertEquals("0", text(ids[i], counts[i]));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        for (int i = 0; i < 5; i++) assertEquals("1", text(ids[i], counts[i]));

        new DataHelper(app).setSRecord();
        // With the screen on, the alarms redraw directly and show the second smoke.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) alarms.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 5; i++) assertEquals("2", text(ids[i], counts[i]));

        // A DISABLED broadcast to each provider cancels all five alarms.
        for (int id : ids) toProvider(id, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void checkpointReachedNotifiesOnceAndReschedules() {
        // 1500 h: past the 1440 h checkpoint; the next one (2160 h) is beyond int milliseconds.
        openApp().setNosmokeData(10f, 5f, 1f, 10f, hoursAgo(1500));
        // The one notification is titled with checkpoint description 16.
        List<Notification> posted = runService(HealthService.class);
        assertEquals(1, posted.size());
        assertEquals(app.getResources().getStringArray(R.array.checkpointDescriptsArray)[16],
                posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The next check is scheduled more than 14 minutes ahead; firing it starts HealthService
        // while holding a wake lock.
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 14 * 60000);
        alarms.fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HealthService.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // the device stays awake for the check
        // Running that start command releases the wake lock and leaves one active notification, so
        // the checkpoint is not announced again.
        Robolectric.buildService(HealthService.class, started).create().startCommand(0, 1);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void taskTwoDeadlineNotifiesOnce() {
        BaseActivity a = openApp();
        // A task 2 set while the last smoke was two hours ago triggers the quick notice.
        a.setTask2(60, 0f, 0, true);
        a.setSmokeRecord("Undefined Cigarettes", hoursAgo(2));
        List<Notification> posted = runService(TaskService.class);
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.task2Notic_quickTitle), posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        // The rescheduled alarm starts TaskService again, and running it still leaves one active
        // notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, runService(TaskService.class).size());
    }

    @Test
    public void noDeadlinePostsNoTaskNotice() {
        BaseActivity a = openApp();
        // A goal 40 days away is beyond int milliseconds.
        a.setTask3((int) (System.currentTimeMillis() / 1000) + 40 * 86400, true);
        // No notice is posted, but one alarm is still scheduled for a later check.
        assertEquals(0, runService(TaskService.class).size());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Task 1 allows no more cigarettes: task 2 has no next one ("-1").
        a.removeTask(3);
        a.setTask1(0f, 0f, 0);
        a.setTask2(60, 0f, 0, true);
        assertEquals(0, runService(TaskService.class).size());
    }
}
