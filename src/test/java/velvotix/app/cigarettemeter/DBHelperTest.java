/*
 * Opens a fresh database through DBHelper and checks that its creation step made each of nine
 * tables and seeded the cigarette catalogue. One catalogue row is read back column by column, and
 * a query on tbl_stress checks its smoke_id column exists.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void freshDatabaseHoldsEveryTableAndTheCatalogue() {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : new String[] { "tbl_user", "tbl_ciga", "tbl_usercigalist", "tbl_smoke",
                "tbl_interface", "tbl_values", "tbl_nosmoke", "tbl_task", "tbl_stress" }) {
            Cursor c = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
                    new String[] { table });
            c.moveToFirst();
            assertEquals(table, 1, c.getInt(0));
            c.close();
        }
        // Columns are read by position: ciga_id holds 1.1 as a float, brand_id 1, nicotine 0.8,
        // tar 10 and cage 20.
        Cursor c = db.rawQuery("select ciga_id, brand_id, name, nicotine, tar, cage from tbl_ciga where name=?",
                new String[] { "Marlboro Red" });
        assertTrue(c.moveToFirst());
        assertEquals(1.1f, c.getFloat(0), 0.001f);
        assertEquals(1, c.getInt(1));
        assertEquals(0.8f, c.getFloat(3), 0.001f);
        assertEquals(10, c.getInt(4));
        assertEquals(20, c.getInt(5));
        c.close();
        // rawQuery compiles the statement, so a missing column throws here.
        db.rawQuery("select smoke_id from tbl_stress", null).close();
        db.close();
    }
}
