/*
 * Receives the alarm broadcast scheduled by HealthService and starts that service through
 * startWakefulService, which holds a wake lock until the service calls completeWakefulIntent.
 */
package velvotix.app.cigarettemeter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class HealthAlarmReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, HealthService.class);
		startWakefulService(context, i);
	}
}
