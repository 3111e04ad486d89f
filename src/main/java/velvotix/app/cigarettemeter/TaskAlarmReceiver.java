/*
 * Starts TaskService on each alarm broadcast as a wakeful service, so the device stays awake until
 * the service calls completeWakefulIntent.
 */
package velvotix.app.cigarettemeter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class TaskAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the service
        Intent i = new Intent(context, TaskService.class);
        startWakefulService(context, i);
    }
}
