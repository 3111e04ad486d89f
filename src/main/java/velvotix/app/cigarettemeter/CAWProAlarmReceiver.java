/*
 * Broadcast handler that redraws every placed CAWidgetPro instance through
 * CAWidgetPro.updateWidget. It works only while the screen is on or on the user-present broadcast;
 * at other times it drops the broadcast.
 */
package velvotix.app.cigarettemeter;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class CAWProAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// The null check on the action comes first, so a broadcast without an action counts only
		// while the screen is on.
		if( pm.isScreenOn() || (intent.getAction()!=null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)) ) {
	    	ComponentName thiswidget = new ComponentName(context, CAWidgetPro.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = manager.getAppWidgetIds(thiswidget);
			for (int appWidgetId : appWidgetIds) {
		    	CAWidgetPro.updateWidget(context, manager, appWidgetId); 
		    }
		} else {
			return;
		}
    }
}
