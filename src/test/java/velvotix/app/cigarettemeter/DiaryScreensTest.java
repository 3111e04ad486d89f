/*
 * Walks the diary screen and the screens it opens for results, as a user would, against a database
 * that prepare fills directly before any screen is built. follow starts whatever the caller
 * launched, after a round trip through a Parcel, and returnTo feeds the finished screen's result
 * back and idles the main looper so posted work runs before rows and row read the list adapter.
 * click and select idle the looper the same way. count opens its own connection to check what
 * reached the tables.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DiaryScreensTest {

    /** Two brands, Alpha the base one, the user registered regDaysAgo days ago, and the given smokes. */
    private static void prepare(int regDaysAgo, String... smokes) {
        // Writes through a connection of its own and closes it before any screen opens.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String name : new String[] { "Alpha", "Beta" }) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("nicotine", name.equals("Alpha") ? 0.5f : 0.8f);
            cv.put("tar", 6f);
            cv.put("cage", 20);
            cv.put("price", 5f);
            db.insert("tbl_usercigalist", null, cv);
        }
        // Registration is set to the start of the day regDaysAgo back; the tests below rely on it
        // as the earliest day the screens allow.
        db.execSQL("UPDATE tbl_user SET ciga = 'Alpha', temp_ciga = NULL, created = ?",
                new Object[] { day(-regDaysAgo) + " 00:00:01" });
        for (String date : smokes) {
            ContentValues cv = new ContentValues();
            cv.put("ciga", "Alpha");
            cv.put("date", date);
            db.insert("tbl_smoke", null, cv);
        }
        db.close();
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private static DiaryActivity openDiary() {
        return Robolectric.buildActivity(DiaryActivity.class).setup().get();
    }

    /** Starts what the caller started for a result, its extras parcelled as the system does. */
    private static <T extends Activity> T follow(Activity caller, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The Parcel round trip gives the new screen copied extras, as a real start would, and any
        // extra that cannot be parcelled fails here.
        Parcel p = Parcel.obtain();
        started.intent.writeToParcel(p, 0);
        // Rewinds to the start, which createFromParcel needs to read what was just written.
        p.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the caller. */
    private static void returnTo(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        // Passes the finished screen's result code and data to the caller's onActivityResult.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static String[] row(DiaryActivity diary, int position) {
        ListView list = (ListView) diary.findViewById(R.id.diaryListView);
        // getView with no recycled view inflates a fresh row, so its texts can be read without the
        // list being laid out.
        View v = list.getAdapter().getView(position, null, list);
        return new String[] { text(v, R.id.dItem_number), text(v, R.id.dItem_time), text(v, R.id.dItem_name) };
    }

    private static int rows(DiaryActivity diary) {
        return ((ListView) diary.findViewById(R.id.diaryListView)).getAdapter().getCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void select(DiaryActivity diary, int position) {
        ListView list = (ListView) diary.findViewById(R.id.diaryListView);
        list.performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
    }

    private static int count(String table) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void smokeAddedOnAnEarlierDayShowsInThatDaysList() {
        // With registration two days back, Next starts disabled on today, two Prev clicks reach
        // the first day where Prev disables, and one Next then lands on yesterday.
        prepare(2);
        DiaryActivity diary = openDiary();
        assertEquals(View.VISIBLE, diary.findViewById(R.id.txtDiaryNoData).getVisibility());
        assertFalse(diary.findViewById(R.id.btnDiaryNext).isEnabled());
        click(diary, R.id.btnDiaryPrev);
        click(diary, R.id.btnDiaryPrev);
        assertFalse(diary.findViewById(R.id.btnDiaryPrev).isEnabled());
        click(diary, R.id.btnDiaryNext);
        assertTrue(diary.findViewById(R.id.btnDiaryNext).isEnabled());

        click(diary, R.id.btnDiaryAdd);
        // Request code 3 opens the single-smoke screen, which preselects the base brand Alpha.
        AddOneSmokeActivity add = follow(diary, AddOneSmokeActivity.class, 3);
        assertEquals("Alpha", ((Spinner) add.findViewById(R.id.spnCigaList)).getSelectedItem());
        click(add, R.id.btnCustomSmokeComplete);
        assertEquals(add.getString(R.string.addSmokeOne_successMsg), ShadowToast.getTextOfLatestToast());
        returnTo(diary, add);

        assertEquals(1, rows(diary));
        // Added for yesterday without touching the time, the smoke is stored at 12:00, and the
        // date button shows yesterday in the app's date format.
        assertEquals("1|12:00|Alpha", String.join("|", row(diary, 0)));
        assertEquals(View.GONE, diary.findViewById(R.id.txtDiaryNoData).getVisibility());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        assertEquals(new SimpleDateFormat(diary.getString(R.string.dateFormat), Locale.getDefault()).format(c.getTime()),
                ((Button) diary.findViewById(R.id.btnDiaryDate)).getText().toString());
    }

    @Test
    public void editedSmokeMovesToItsNewDayTimeAndBrand() {
        prepare(0, day(0) + " 00:05:00");
        DiaryActivity diary = openDiary();
        // Before any row is selected, Edit starts nothing.
        click(diary, R.id.dItem_btnEdit);
        assertNull(shadowOf(diary).getNextStartedActivityForResult());

        select(diary, 0);
        assertEquals(View.VISIBLE, diary.findViewById(R.id.dItem_btnEdit).getVisibility());
        click(diary, R.id.dItem_btnEdit);
        AddOneSmokeActivity edit = follow(diary, AddOneSmokeActivity.class, 3);
        assertEquals(edit.getString(R.string.addOneSmokeEdit_label), text(edit.getWindow().getDecorView(), R.id.txtCustomSmoke_label));
        TimePicker time = (TimePicker) edit.findViewById(R.id.timePicker1);
        // The edit screen opens on the stored 00:05 time.
        assertEquals(0, (int) time.getCurrentHour());
        assertEquals(5, (int) time.getCurrentMinute());
        time.setCurrentMinute(7);
        // Registered today: the earliest day offered is yesterday.
        ((DatePicker) edit.findViewById(R.id.datePicker1)).updateDate(2000, 0, 1);
        ((Spinner) edit.findViewById(R.id.spnCigaList)).setSelection(1);
        click(edit, R.id.btnCustomSmokeComplete);
        assertEquals(edit.getString(R.string.addSmokeOneEdit_successMsg), ShadowToast.getTextOfLatestToast());
        returnTo(diary, edit);

        // The 2000 date is raised to yesterday, so today is empty and the edited smoke shows one
        // day back at 00:07 as Beta, still one record in all.
        assertEquals(0, rows(diary));
        click(diary, R.id.btnDiaryPrev);
        assertEquals("1|00:07|Beta", String.join("|", row(diary, 0)));
        assertEquals(1, count("tbl_smoke"));
    }

    @Test
    public void deletedSmokeIsGoneAfterTheConfirmDialog() {
        prepare(0, day(0) + " 00:01:00", day(0) + " 00:02:00");
        DiaryActivity diary = openDiary();
        assertEquals(2, rows(diary));
        // Selecting the same row twice deselects it, hiding the Delete button.
        select(diary, 1);
        select(diary, 1);
        assertEquals(View.GONE, diary.findViewById(R.id.dItem_btnDelete).getVisibility());

        select(diary, 0);
        click(diary, R.id.dItem_btnDelete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(diary.getString(R.string.delItemDialog_txt),
                text(shadowOf(dialog).getView(), R.id.textView1));
        // Confirming deletes the first row; the 00:02 smoke moves up to number 1 and the selection
        // is cleared.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(diary.getString(R.string.delOneItem_successMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(diary));
        assertEquals("1|00:02|Alpha", String.join("|", row(diary, 0)));
        assertEquals(1, count("tbl_smoke"));
        assertEquals(View.GONE, diary.findViewById(R.id.dItem_btnDelete).getVisibility());
    }

    @Test
    public void dateChosenInDateScreenOpensThatDayWithinRegistrationToToday() {
        prepare(3, day(-2) + " 10:00:00");
        DiaryActivity diary = openDiary();
        click(diary, R.id.btnDiaryDate);
        DateActivity date = follow(diary, DateActivity.class, 1);
        // Request code 1 opens DateActivity for a single date, with the end-date part hidden.
        assertEquals(View.GONE, date.findViewById(R.id.layCalendarEndCont).getVisibility());
        assertEquals(date.getString(R.string.txtDateDialogOne_label), text(date.getWindow().getDecorView(), R.id.txtDateDialog_label));
        DatePicker picker = (DatePicker) date.findViewById(R.id.dtpDateStart);
        String[] d = day(-2).split("-");
        picker.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
        click(date, R.id.btnPeriodComplete);
        // The chosen date comes back as a string array of year, month and day parts.
        assertEquals(day(-2), String.join("-", shadowOf(date).getResultIntent().getStringArrayExtra("start_date")));
        returnTo(diary, date);
        assertEquals("1|10:00|Alpha", String.join("|", row(diary, 0)));

        click(diary, R.id.btnDiaryDate);
        date = follow(diary, DateActivity.class, 1);
        picker = (DatePicker) date.findViewById(R.id.dtpDateStart);
        // A date before registration is raised to the registration day, three days back, where
        // Prev is disabled.
        picker.updateDate(2000, 0, 1);
        click(date, R.id.btnPeriodComplete);
        assertEquals(day(-3), String.join("-", shadowOf(date).getResultIntent().getStringArrayExtra("start_date")));
        returnTo(diary, date);
        assertFalse(diary.findViewById(R.id.btnDiaryPrev).isEnabled());

        click(diary, R.id.btnDiaryDate);
        date = follow(diary, DateActivity.class, 1);
        picker = (DatePicker) date.findViewById(R.id.dtpDateStart);
        // A future date is lowered to today.
        picker.updateDate(2999, 0, 1);
        click(date, R.id.btnPeriodComplete);
        assertEquals(day(0), String.join("-", shadowOf(date).getResultIntent().getStringArrayExtra("start_date")));
    }

    /** Task 1 allows two cigarettes a day. */
    private static void task1() {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO tbl_task (task_id, task, discr, unit) VALUES (1, 2, 0, 0)");
        db.close();
    }

    /**
     * Opens the add-several screen with request code 2, picks the period by spinner position and
     * the count, and hands the result back to the diary.
     */
    private static CustomSmokeActivity addSeveral(DiaryActivity diary, int period, int n) {
        click(diary, R.id.btnDiaryAddMore);
        CustomSmokeActivity more = follow(diary, CustomSmokeActivity.class, 2);
        ((Spinner) more.findViewById(R.id.spnPeriod)).setSelection(period);
        ((NumberPicker) more.findViewById(R.id.nmpCigaNumber)).setValue(n);
        click(more, R.id.btnCustomSmokeComplete);
        assertEquals(more.getString(R.string.addSmoke_successMsg), ShadowToast.getTextOfLatestToast());
        returnTo(diary, more);
        return more;
    }

    @Test
    public void severalSmokesForYesterdayLandOnYesterday() {
        prepare(2);
        task1();
        DiaryActivity diary = openDiary();
        // Position 1 is yesterday: five smokes are spread over it 2 h 40 min apart, from 10:40 to
        // 21:20, and add no tbl_stress rows.
        addSeveral(diary, 1, 5);

        assertEquals(0, rows(diary));
        click(diary, R.id.btnDiaryPrev);
        assertEquals(5, rows(diary));
        assertEquals("1|10:40|Alpha", String.join("|", row(diary, 0)));
        assertEquals("5|21:20|Alpha", String.join("|", row(diary, 4)));
        assertEquals(0, count("tbl_stress"));
    }

    @Test
    public void severalSmokesTodayOverTask1AllowanceAreLogged() {
        prepare(2);
        task1();
        DiaryActivity diary = openDiary();
        // Five smokes today against an allowance of two add three tbl_stress rows, one for each
        // over the limit.
        addSeveral(diary, 0, 5);
        assertEquals(5, rows(diary));
        assertEquals(3, count("tbl_stress"));
    }

    @Test
    public void severalSmokesRefuseCountsUnderOneAndOverForty() {
        prepare(0);
        CustomSmokeActivity more = Robolectric.buildActivity(CustomSmokeActivity.class).setup().get();
        // Registered today, the period spinner offers one choice only.
        assertEquals(1, ((Spinner) more.findViewById(R.id.spnPeriod)).getCount());
        NumberPicker count = (NumberPicker) more.findViewById(R.id.nmpCigaNumber);

        // mValue is set directly because setValue would keep the value inside the picker's range,
        // so 0 and 41 could not be reached.
        ReflectionHelpers.setField(count, "mValue", 0);
        click(more, R.id.btnCustomSmokeComplete);
        assertEquals(more.getString(R.string.dialog11text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ReflectionHelpers.setField(count, "mValue", 41);
        click(more, R.id.btnCustomSmokeComplete);
        // Over forty the message names the limit 40; neither refusal finishes the screen or writes
        // a smoke.
        assertEquals(String.format(more.getString(R.string.dialog12text), 40),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(more.isFinishing());
        assertEquals(0, count("tbl_smoke"));
    }

    @Test
    public void datetimeScreenReturnsItsValueWithinItsLimits() {
        prepare(0);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), DatetimeActivity.class)
                .putExtra("in_date", new int[] { 2020, 2, 29, 13, 45 });
        DatetimeActivity dt = Robolectric.buildActivity(DatetimeActivity.class, in).setup().get();
        click(dt, R.id.btnCustomSmokeComplete);
        assertEquals(Activity.RESULT_OK, shadowOf(dt).getResultCode());
        assertEquals("2020-02-29 13:45:00", shadowOf(dt).getResultIntent().getStringExtra("result"));

        // limit_flag 2 caps a date in 2999 at today, keeping the given time.
        in.putExtra("in_date", new int[] { 2999, 1, 1, 13, 45 }).putExtra("limit_flag", 2);
        dt = Robolectric.buildActivity(DatetimeActivity.class, in).setup().get();
        click(dt, R.id.btnCustomSmokeComplete);
        assertEquals(day(0) + " 13:45:00", shadowOf(dt).getResultIntent().getStringExtra("result"));

        // limit_flag 1 raises a date in 2000 to today, the registration day set by prepare(0),
        // keeping the given time.
        in.putExtra("in_date", new int[] { 2000, 1, 1, 8, 5 }).putExtra("limit_flag", 1);
        dt = Robolectric.buildActivity(DatetimeActivity.class, in).setup().get();
        click(dt, R.id.btnCustomSmokeComplete);
        assertEquals(day(0) + " 08:05:00", shadowOf(dt).getResultIntent().getStringExtra("result"));
    }
}
