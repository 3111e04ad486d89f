/*
 * Drives the quit-smoking, checkpoint and export/import screens under Robolectric and checks what
 * they write to the database, the CSV file, toasts and dialogs. Screens are opened, filled and
 * clicked through static helpers shared from OptionsScreensTest, whose exec and one helpers change
 * and read the app database directly to set up or check state. Background tasks are made to run
 * synchronously before each test, so a click's whole effect can be asserted as soon as it returns.
 * Static flags the screens set are reset after each test.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvotix.app.cigarettemeter.OptionsScreensTest.addBrand;
import static velvotix.app.cigarettemeter.OptionsScreensTest.click;
import static velvotix.app.cigarettemeter.OptionsScreensTest.dialogOk;
import static velvotix.app.cigarettemeter.OptionsScreensTest.dialogText;
import static velvotix.app.cigarettemeter.OptionsScreensTest.exec;
import static velvotix.app.cigarettemeter.OptionsScreensTest.next;
import static velvotix.app.cigarettemeter.OptionsScreensTest.one;
import static velvotix.app.cigarettemeter.OptionsScreensTest.open;
import static velvotix.app.cigarettemeter.OptionsScreensTest.returnResult;
import static velvotix.app.cigarettemeter.OptionsScreensTest.setText;
import static velvotix.app.cigarettemeter.OptionsScreensTest.start;
import static velvotix.app.cigarettemeter.OptionsScreensTest.tabIntent;
import static velvotix.app.cigarettemeter.OptionsScreensTest.text;
import static velvotix.app.cigarettemeter.OptionsScreensTest.toast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.android.vending.billing.BillingStandIn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OptionsScreensTest.TabIndicators.class)
public class QuitExportScreensTest {

    /**
     * Header line the export writes first and writeCsv puts before its rows; it ends in a newline,
     * so the line-by-line check compares it trimmed.
     */
    private static final String CSV_HEADER =
            "\"ROW_NUMBER\",\"CIGARETTE\",\"NICOTINE\",\"TAR\",\"CAGE\",\"COST\",\"DATE\",\"ADDED_MANUALLY\"\n";

    @Before
    public void runTasksAtOnce() {
        // Runs every AsyncTask on the calling thread at once, so export and import finish inside
        // the click that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetStatics() {
        BillingStandIn.setPaidForTest(false);
        BaseActivity.advertOff = false;
        BaseActivity.noSmokeModeStatic = false;
        MainActivity.needGoToNS = false;
    }

    private static File csv() {
        // File in the external storage root that the export writes, shares and the import reads
        // back, as the Uri check in the export test shows.
        return new File(Environment.getExternalStorageDirectory(), "cigarette_analytics_stats.csv");
    }

    private static void writeCsv(String rows) throws IOException {
        // Replaces any earlier file with the header plus the given rows, so each import in a test
        // reads only what was just written.
        FileWriter writer = new FileWriter(csv());
        writer.write(CSV_HEADER + rows);
        writer.close();
    }

    @Test
    public void quitSmokingStoresNoSmokeMode() {
        // A brand is stored before the quit flow runs.
        addBrand("Test");
        QuitSmokeActivity quit = open(QuitSmokeActivity.class);
        click(quit, R.id.quitSmokeBtnOk);
        IntentForResult more = next(quit);
        QuitSmokeNeedmoreinfoActivity info = start(more.intent);
        // The number field starts empty; 0 and then 100 are both refused, since the screen stays
        // open after each OK.
        assertEquals("", text(info, R.id.quitSmokeNeedMoreInfoNumber));
        setText(info, R.id.quitSmokeNeedMoreInfoNumber, "0");
        click(info, R.id.quitSmokeNeedMoreInfoBtnOk);
        assertFalse(info.isFinishing());
        setText(info, R.id.quitSmokeNeedMoreInfoNumber, "100");
        click(info, R.id.quitSmokeNeedMoreInfoBtnOk);
        assertFalse(info.isFinishing());

        // 12 is accepted, and the test checks the hourly cigarette, money and nicotine rates saved
        // from it together with the no-smoke flag.
        setText(info, R.id.quitSmokeNeedMoreInfoNumber, "12");
        click(info, R.id.quitSmokeNeedMoreInfoBtnOk);
        assertEquals(info.getString(R.string.quitSmokeMsgSuccess), toast());
        assertEquals("0.5", one("SELECT ciga_in_hour FROM tbl_nosmoke"));
        assertEquals("0.125", one("SELECT money_in_hour FROM tbl_nosmoke"));
        assertEquals("0.25", one("SELECT nicotine_in_hour FROM tbl_nosmoke"));
        assertEquals("1", one("SELECT val FROM tbl_values WHERE name = 'no_smoke_mode'"));
        assertTrue(BaseActivity.noSmokeModeStatic);
        assertTrue(MainActivity.needGoToNS);
        // Hands the info screen's result back to the quit screen, which then finishes with
        // RESULT_OK.
        returnResult(quit, more, info);
        assertTrue(quit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quit).getResultCode());
    }

    @Test
    public void checkpointReachedItsTextsBrowsingAndTimeToNext() {
        int seconds = 5 * 3600;
        // Five hours without smoking maps to checkpoint 3, described as 4 hours without smoking.
        int checkPoint = new DataHelper(RuntimeEnvironment.getApplication()).getNoSmokeCurrentCP(seconds / 3600);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuitSmokeCheckpointActivity.class)
                .putExtra("checkPoint", checkPoint).putExtra("checkPointTime", seconds);
        QuitSmokeCheckpointActivity screen = start(intent);
        String[] labels = screen.getResources().getStringArray(R.array.checkpointDescriptsArray);
        // The description array has one entry more than CHECKPOINTS_HOUR, which lets index 26 be
        // used further down.
        assertEquals(BaseActivity.CHECKPOINTS_HOUR.length + 1, labels.length);
        assertEquals("Checkpoint 3", text(screen, R.id.txtQuitSmokeCPLbl));
        assertEquals("4 hours without smoking", text(screen, R.id.txtQuitSmokeCPDescript));
        assertEquals(screen.getResources().getStringArray(R.array.checkpointText1Array)[3],
                text(screen, R.id.txtQuitSmokeCPText1));
        assertEquals(screen.getString(R.string.txtQuitSmokeCPoint, "3h"), text(screen, R.id.txtQuitSmokeCPoint).trim());
        // Next is hidden on the reached checkpoint; Prev shows entry 2 and brings Next back, while
        // the stored shown checkpoint stays 3.
        assertEquals(View.GONE, screen.findViewById(R.id.quitSmokeCPBtnNext).getVisibility());
        click(screen, R.id.quitSmokeCPBtnPrev);
        assertEquals(labels[2], text(screen, R.id.txtQuitSmokeCPDescript));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.quitSmokeCPBtnNext).getVisibility());
        assertEquals("3", one("SELECT val FROM tbl_values WHERE name = 'nosmoke_checkpoint_shown'"));

        // Checkpoint 26 with a time past it is the final one: final label and no time-to-next
        // line, and Prev steps back to checkpoint 25.
        intent.putExtra("checkPoint", 26).putExtra("checkPointTime", 131400 * 3600 + 60);
        screen = start(intent);
        assertEquals(screen.getString(R.string.txtQuitSmokeCPLblFinal), text(screen, R.id.txtQuitSmokeCPLbl));
        assertEquals(labels[26], text(screen, R.id.txtQuitSmokeCPDescript));
        assertEquals(View.GONE, screen.findViewById(R.id.txtQuitSmokeCPoint).getVisibility());
        click(screen, R.id.quitSmokeCPBtnPrev);
        assertEquals("Checkpoint 25", text(screen, R.id.txtQuitSmokeCPLbl));
    }

    @Test
    public void exportReadBackByImportThroughTheProGate() throws IOException {
        addBrand("Test");
        // A future creation date lets the import be seen moving it back to the earliest imported
        // smoke.
        exec("UPDATE tbl_user SET created = '2030-01-01 08:00:00'");
        for (int day = 1; day <= 3; day++) {
            exec("INSERT INTO tbl_smoke (ciga, nicotine, tar, cage, price, date, manual)"
                    + " VALUES ('Test', 0.5, 6, 0.05, 0.25, '2024-03-0" + day + " 10:00:00', 1)");
        }
        OptionsResetActivity reset = open(OptionsResetActivity.class);
        click(reset, R.id.btnEIStat);
        // Without the pro purchase, a dialog appears and no screen starts.
        assertEquals(reset.getString(R.string.ei_needPro_dialog_txt), dialogText());
        assertNull(shadowOf(reset).getNextStartedActivity());

        BillingStandIn.setPaidForTest(true);
        reset = open(OptionsResetActivity.class);
        click(reset, R.id.btnEIStat);
        EIActivity ei = start(shadowOf(reset).getNextStartedActivity());
        TabExportActivity export = start(tabIntent(ei, "tabExport"));
        click(export, R.id.export_btnOk);
        assertTrue(export.isFinishing());
        assertEquals(export.getString(R.string.ei_export_succResult), toast());
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does, and that
        // share intent streams the CSV file.
        Intent share = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(csv()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        List<String> lines = Files.readAllLines(csv().toPath());
        assertEquals(CSV_HEADER.trim(), lines.get(0));
        // Rows come out newest first and are numbered from 1: the 2024-03-03 smoke is row 1, and
        // the file has 4 lines, the header plus 3 rows.
        assertEquals("\"1\",\"Test\",\"0.5\",\"6\",\"0.05\",\"0.25\",\"2024-03-03 10:00:00\",\"1\"", lines.get(1));
        assertEquals(4, lines.size());

        // After deleting the two older rows, the import restores them and the count returns to 3,
        // so the row still present is not added twice.
        exec("DELETE FROM tbl_smoke WHERE date < '2024-03-03'");
        TabImportActivity tabImport = start(tabIntent(ei, "tabImport"));
        click(tabImport, R.id.import_btnOk);
        assertTrue(tabImport.isFinishing());
        assertEquals(tabImport.getString(R.string.ei_import_badResult, 2, 3, 1), toast());
        assertEquals("3", one("SELECT count(*) FROM tbl_smoke"));
        assertEquals("2024-03-01 10:00:00", one("SELECT created FROM tbl_user"));
    }

    @Test
    public void exportWithoutSmokesSharesNothing() throws IOException {
        TabExportActivity export = open(TabExportActivity.class);
        click(export, R.id.export_btnOk);
        assertTrue(export.isFinishing());
        // With no smokes the screen still finishes and writes a header-only file, but shows the
        // empty-data toast and shares nothing.
        assertEquals(export.getString(R.string.ei_emptyDataMsg), toast());
        assertNull(shadowOf(export).getNextStartedActivity());
        assertEquals(CSV_HEADER, new String(Files.readAllBytes(csv().toPath()), "UTF-8"));
    }

    @Test
    public void importCountsBadRowsAndReportsFileErrors() throws IOException {
        TabImportActivity tabImport = open(TabImportActivity.class);
        // No CSV exists yet, so the import shows the first error text, and OK closes the screen.
        click(tabImport, R.id.import_btnOk);
        assertEquals(tabImport.getString(R.string.ei_failimport_dialog_txt,
                tabImport.getString(R.string.ei_failimport_dialog_error1)), dialogText());
        dialogOk();
        assertTrue(tabImport.isFinishing());

        // The second row has a non-numeric nicotine value and is counted as bad, so only the
        // 2024-03-02 row is stored.
        writeCsv("\"1\",\"Test\",\"0.5\",\"6\",\"0.05\",\"0.25\",\"2024-03-02 10:00:00\",\"1\"\n"
                + "\"2\",\"Test\",\"none\",\"6\",\"0.05\",\"0.25\",\"2024-03-01 10:00:00\",\"1\"\n");
        tabImport = open(TabImportActivity.class);
        click(tabImport, R.id.import_btnOk);
        assertEquals(tabImport.getString(R.string.ei_import_badResult, 1, 2, 1), toast());
        assertEquals("2024-03-02 10:00:00", one("SELECT date FROM tbl_smoke"));

        // A truncated second row brings up the second error text, and the count stays 1, so even
        // the valid 2024-02-02 row in that file is not kept.
        writeCsv("\"1\",\"Test\",\"0.5\",\"6\",\"0.05\",\"0.25\",\"2024-02-02 10:00:00\",\"1\"\n\"2\",\"Test\"\n");
        tabImport = open(TabImportActivity.class);
        click(tabImport, R.id.import_btnOk);
        assertEquals(tabImport.getString(R.string.ei_failimport_dialog_txt,
                tabImport.getString(R.string.ei_failimport_dialog_error2)), dialogText());
        assertEquals("1", one("SELECT count(*) FROM tbl_smoke"));
    }
}
