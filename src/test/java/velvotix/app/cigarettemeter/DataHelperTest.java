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

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    @Test
    public void smokeRecordedAsTheWidgetsDoShowsInCountAndMoneyLines() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues brand = new ContentValues();
        brand.put("name", "Test Blue");
        brand.put("nicotine", 0.5f);
        brand.put("tar", 6);
        brand.put("cage", 20);
        brand.put("price", 5f);
        db.insert("tbl_usercigalist", null, brand);
        ContentValues user = new ContentValues();
        user.put("ciga", "Test Blue");
        user.putNull("temp_ciga");
        user.put("currency", "EUR");
        db.update("tbl_user", user, null, null);

        DataHelper dataHelper = new DataHelper(context);
        assertEquals("0", dataHelper.getIData4(1)[1]);
        assertTrue(dataHelper.setSRecord() > 0);
        dataHelper.setSRecord();

        // Line 1 is today's count (id 2), line 2 the money spent in all (id 5): two of 20 at 5 EUR.
        assertEquals("2", dataHelper.getIData4(1)[1]);
        String[] money = dataHelper.getIData4(2);
        assertEquals("0,50", money[1]);
        assertEquals("EUR", money[2]);
    }
}
