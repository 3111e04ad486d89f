/*
 * Runs one check each time it is started. When the no-smoking mode and its notifications are both
 * enabled in DataHelper, it finds the current health checkpoint and posts a notification once per
 * checkpoint. It then schedules an RTC_WAKEUP alarm that fires HealthAlarmReceiver, which starts
 * this service again. The delay is at most PERIOD, or shorter when the next checkpoint is sooner.
 * In other cases, or when no checkpoint is left, the alarm is cancelled. Each pass ends in
 * stopSelf, so the service only lives for one check.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

public class HealthService extends Service {
	/**
	 * Upper bound on the alarm delay, in ms: 15*60*1000 = 900000.
	 */
	private static final int PERIOD = 15*60*1000;  //15 minutes
	/**
	 * Added only when the next checkpoint is closer than PERIOD, so the wake-up lands 1 s after
	 * the computed checkpoint time.
	 */
	private static final int POST_ACTIVATED_TIME = 1000;  //1 sec
	private AlarmManager am;
	private PendingIntent pi;
	/**
	 * Static and replaced by a new DataHelper on every checkTasks call.
	 */
	static DataHelper dHelper;
	private NotificationManager nm;
	
	@Override
	public void onCreate() {
		super.onCreate();
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, HealthAlarmReceiver.class);
		// Built with the same request code and intent every time, so it matches any earlier
		// PendingIntent, and am.cancel(pi) removes an alarm set by a previous pass.
		pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
	}
 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stepTimer();
		// Releases the wake lock taken in HealthAlarmReceiver, only after stepTimer has finished
		// scheduling, so the device stays awake during the check.
		HealthAlarmReceiver.completeWakefulIntent(intent);
	    // If the process dies before stopSelf, the system restarts the service and delivers the
	    // same intent again.
	    return Service.START_REDELIVER_INTENT;
	};

	@Override
	public void onDestroy() {
		super.onDestroy();	 
    }
  
	@Override
	public IBinder onBind(Intent intent) {  
		return null;  
	}
	//======================================================
	// Methods
	
	private void stepTimer() {
		// checkTasks returns -1 when no alarm should be set (it has already called stopTimer
		// then), otherwise a delay in ms.
		int time = checkTasks(this);
		if (time >= 0) {
			// Cancelling before setting leaves one pending alarm for this PendingIntent.
			am.cancel(pi);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi);
		}
		stopSelf();
	}
	//----------------------------------------
	private void stopTimer() {
		am.cancel(pi);
		stopSelf();
	}
	//----------------------------------------
	@SuppressLint("NewApi")
	private void sendNotic(int chp) {
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		String[] labels = getResources().getStringArray(R.array.checkpointDescriptsArray);
		// chp is used directly as an index into checkpointDescriptsArray; checkTasks only calls
		// this for checkpoints other than 0.
		String txt1 = labels[chp];
		String txt2 = getResources().getString(R.string.cpNotic_txt);
		
		// Above API 15 the notification is built with build() and a large icon, and above API 20 a
		// different small icon is used. Older levels use getNotification and set the auto-cancel
		// and sound bits by hand.
		if (BaseApp.API_LEVEL > 15) {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.tree_icon);
			int icon;
			if (BaseApp.API_LEVEL > 20) icon = R.drawable.life_icon24;
			else icon = R.drawable.tree_icon;
			Notification mNotification =  
						new Notification.Builder(this)
						.setContentTitle(txt1)
						.setContentText(txt2)
						.setSmallIcon(icon)
						.setLargeIcon(bm)
						.setAutoCancel(true)
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
						.setContentIntent(pIntent)
						.build();
			NotificationManager notificationManager = 
								(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(0, mNotification);
		}
		else {
			Notification notif = new Notification.Builder(this).setSmallIcon(R.drawable.tree_icon).setTicker(txt1)
					.setContentTitle(txt1).setContentText(txt2).setContentIntent(pIntent).getNotification();
			// Flags
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			// Sound
			notif.defaults |= Notification.DEFAULT_SOUND;
			// The two branches post under ids 1 and 0; a notification with the same id replaces
			// the earlier one.
			nm.notify(1, notif);
		}
	}
	//------------------------------------------------------------------------
	private int checkTasks(Context cnt) {
		dHelper = new DataHelper(cnt);
		int result = -1;
		if (dHelper.getNoSmokeMode() && dHelper.getNoSmokeNotic()) {
			int nsSec = dHelper.getNoSmokeSec();
			// Whole hours are passed in, e.g. nsSec 7300 gives 7300/3600 = 2.
			int currentCheckPoint = dHelper.getNoSmokeCurrentCP(nsSec/3600);
			// Seconds to ms, e.g. 600 s gives 600000, counted in long and capped at PERIOD so that
			// a checkpoint weeks away does not wrap. A negative value means no checkpoint is left.
			int next = (int) Math.min(dHelper.getNoSmokeNextCPTime(currentCheckPoint, nsSec)*1000L, PERIOD);
			// At checkpoint 0 nothing is posted and the sent marker goes back to 0. Any later
			// checkpoint is notified once, guarded by isNSNoticSent/setNSNoticSent.
			if (currentCheckPoint == 0) dHelper.setNSNoticSent(0);
			else {
				if (!dHelper.isNSNoticSent(currentCheckPoint)) { //prevent repeated sending
					sendNotic(currentCheckPoint);
					dHelper.setNSNoticSent(currentCheckPoint);
				}
			}
			// Example: next 600000 gives result 601000. A next of 900000 or more was capped to
			// PERIOD and gives 900000. A negative next stops the alarm and leaves result at -1.
			if (next < 0) stopTimer();
			else if (next < PERIOD) result = next + POST_ACTIVATED_TIME;
			else result = PERIOD;
		}
		else stopTimer();  //stop timer if sharedPreferences options = false
		return result;
	}

}
