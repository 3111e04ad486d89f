/*
 * Exercises DataHelper without any activity: the helpers write brands and the current brand
 * straight into the database DBHelper opens, then DataHelper records smokes and formats the lines
 * shown on screen. A second test pins the default time zone to Berlin to count days across a clock
 * change, and restores it afterwards.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    /**
     * Inserts a user brand at fixed nicotine and tar; only cage and price vary, and together they
     * set the per-cigarette cost, 10 / 20 = 0.50 and 7.5 / 25 = 0.30.
     */
    private static void addBrand(SQLiteDatabase db, String name, int cage, float price) {
        ContentValues brand = new ContentValues();
        brand.put("name", name);
        brand.put("nicotine", 0.5f);
        brand.put("tar", 6);
        brand.put("cage", cage);
        brand.put("price", price);
        db.insert("tbl_usercigalist", null, brand);
    }

    private static void smokeOf(SQLiteDatabase db, String name) {
        ContentValues user = new ContentValues();
        user.put("ciga", name);
        // temp_ciga is cleared so only ciga names the brand in use.
        user.putNull("temp_ciga");
        user.put("currency", "EUR");
        db.update("tbl_user", user, null, null);
    }

    @Test
    public void smokeRecordedAsTheWidgetsDoShowsInCountAndMoneyLines() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        addBrand(db, "Test Blue", 20, 10f);
        addBrand(db, "Test Red", 25, 7.5f);

        DataHelper dataHelper = new DataHelper(context);
        assertEquals("0", dataHelper.getInterfaceData(1)[1]);
        smokeOf(db, "Test Blue");
        // A positive return marks a stored record.
        assertTrue(dataHelper.setSRecord() > 0);
        smokeOf(db, "Test Red");
        dataHelper.setSRecord();

        // Line 1 is today's count (id 2), line 2 the money spent in all (id 5): 0.50 + 0.30 in whole cents.
        assertEquals("2", dataHelper.getInterfaceData(1)[1]);
        String[] money = dataHelper.getInterfaceData(2);
        assertEquals("0,80", money[1]);
        assertEquals("EUR", money[2]);
    }

    @Test
    public void wholeDaysCountedAcrossADaylightSavingChange() {
        TimeZone zone = TimeZone.getDefault();
        // Berlin moves its clocks forward on 29 March 2026, so the span from the 28th to the 30th
        // is 47 hours of real time, yet two whole days are expected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            DataHelper dataHelper = new DataHelper(RuntimeEnvironment.getApplication());
            assertEquals(2 * 86400000L, dataHelper.getDiffDate("2026-03-28", "2026-03-30"));
        } finally {
            // Restores the zone so other tests in the same JVM keep their default.
            TimeZone.setDefault(zone);
        }
    }
}
