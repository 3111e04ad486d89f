/*
 * Launches the app as the home screen would and prints what its first screen shows: the
 * application class, the launcher activity and the visible texts found by the recursive texts
 * walk, followed by any activities opened on top during startup. The only check is that exactly
 * one launcher activity exists; everything else is output to read by eye.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would and prints what the main screen shows. Not part of the test run
 * (the name matches no surefire pattern): mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Limiting the query to the app's own package means the size check counts only this app's
        // MAIN/LAUNCHER activities.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        launch.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Activity main = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), launch)
                .setup().get();

        StringBuilder out = new StringBuilder();
        out.append("Application: ").append(app.getClass().getName()).append('\n');
        out.append("Launcher: ").append(name).append('\n');
        texts(main.getWindow().getDecorView(), out);
        Intent next;
        // Each call pops one recorded start, so the loop lists every activity started during
        // setup, in start order.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            out.append("Opened on top: ").append(next.getComponent().getClassName()).append('\n');
        }
        System.out.print(out);
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        // Spinner is a ViewGroup too, so it is tested first and printed as its selected item
        // instead of being walked.
        if (v instanceof Spinner) {
            Object item = ((Spinner) v).getSelectedItem();
            out.append("  [").append(item == null ? "" : item).append(" v]\n");
        } else if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            // Blank texts are skipped; clickable ones are bracketed to set buttons apart from
            // plain labels.
            if (t.length() > 0) out.append(v.isClickable() ? "  [" + t + "]\n" : "  " + t + "\n");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
