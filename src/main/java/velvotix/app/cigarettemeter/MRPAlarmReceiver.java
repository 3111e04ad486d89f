/*
 * Refreshes every placed CAWidget when a broadcast arrives. It does so only while the screen is
 * on, or when the broadcast is ACTION_USER_PRESENT, so broadcasts that arrive with the screen off
 * do no widget work.
 */
package velvotix.app.cigarettemeter;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class MRPAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    if(!pm.isScreenOn() && !Intent.ACTION_USER_PRESENT.equals(intent.getAction())) return;
	    ComponentName thiswidget = new ComponentName(context, CAWidget.class);
	    AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    // Holds every id of this widget provider; with none placed the array is empty and the loop
	    // does nothing.
	    int[] appWidgetIds = manager.getAppWidgetIds(thiswidget);
	    for (int widgetId : appWidgetIds) CAWidget.updateWidget(context, manager, widgetId);
	}
}
