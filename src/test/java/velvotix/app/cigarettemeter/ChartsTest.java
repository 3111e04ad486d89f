/*
 * Renders the two chart views into bitmaps at fixed sizes to check that drawing does not throw,
 * and reads their private fields to check what initChart keeps. sized measures and lays out a view
 * with exact specs, so draw has a non-zero width and height for its bitmap.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    private static <V extends View> V sized(V v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        return v;
    }

    private static VelvotixChart bars() {
        return sized(new VelvotixChart(RuntimeEnvironment.getApplication()), 480, 300);
    }

    private static VelvotixRoundChart pie(int w, int h) {
        return sized(new VelvotixRoundChart(RuntimeEnvironment.getApplication()), w, h);
    }

    private static Bitmap draw(View v) {
        // createBitmap rejects a zero width or height, which is why each view is laid out before
        // drawing.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void barChartDrawsWithoutSubLabelsOrALongAverageAndKeepsItsDataAfterABadValue() {
        String[] five = { "1", "2", "3", "4", "5" };
        VelvotixChart chart = bars();
        chart.initChart(five, new String[] { "a", "b", "c", "d", "e" }, 3, 0, false);
        draw(chart);
        chart.initChart(five, new String[] { "12/29", "12/30", "12/31", "01/01", "01/02" }, 7, 3, true);
        draw(chart);

        // The unparsable x leaves the earlier five values in place, and the chart still draws
        // them.
        chart.initChart(new String[] { "1", "x" }, new String[] { "01/03", "01/04" }, 3, 3, true);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, (int[]) ReflectionHelpers.getField(chart, "data"));
        draw(chart);
    }

    @Test
    public void pieDrawsAnEmptyFirstLabelAndClearsOnZeroSums() {
        VelvotixRoundChart pie = pie(480, 200);
        // An empty first label still leaves a sector label to draw for the second entry.
        pie.initChart(new String[] { "3", "1" }, new String[] { "", "Beta" });
        assertNotNull(((String[]) ReflectionHelpers.getField(pie, "sectLbl"))[1]); // drawn as sector text
        draw(pie);
        // All-zero values drop the sectors to null, and drawing copes with that.
        pie.initChart(new String[] { "0", "0" }, new String[] { "Alpha", "Beta" });
        assertNull(ReflectionHelpers.getField(pie, "sector"));
        draw(pie);
    }
}
