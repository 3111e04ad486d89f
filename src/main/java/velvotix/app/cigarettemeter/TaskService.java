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

/**
 * Each start runs a single check, schedules the next one with an alarm and then stops. The service
 * does not stay running between checks.
 */
public class TaskService extends Service {
	
	private static final int PERIOD = 2 * 60 * 1000; // 2 min.
	private static final int MIN_ACTIVATED_TIME = 2 * 1000; // 2 sec.
	private AlarmManager am;
	private PendingIntent pi;
	private NotificationManager nm;
	
	static DataHelper dHelper;
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, TaskAlarmReceiver.class);
		// The same intent and request code are used every time, so cancel(pi) followed by set
		// replaces the previous alarm rather than adding another.
		pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stepTimer();
        TaskAlarmReceiver.completeWakefulIntent(intent);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
	private void stepTimer() {
		int time = checkTasks(this);
		// -1 means nothing is active. In that case stopTimer has already cancelled the alarm.
		if (time >= 0) { 
			am.cancel(pi);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi);
		}
		stopSelf();
	}
	
	private void stopTimer() {
		am.cancel(pi);
		stopSelf();
	}
	
	@SuppressLint("NewApi")
	private void sendNotic(int task) {
		// when user pushes on notification - he is directed to MainActivity
		Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		String txt1, txt3;
		// Any task value other than 2 gets the task-3 texts.
		if (task == 2) { 
			txt1 = getResources().getString(R.string.task2Notic_quickTitle);
			txt3 = getResources().getString(R.string.task2Notic_txt);
		} else {
			txt1 = getResources().getString(R.string.task3Notic_quickTitle);
			txt3 = getResources().getString(R.string.task3Notic_txt);
		}
		
		// Newer API levels post with id 0 and older ones with id 1.
		if (BaseApp.API_LEVEL > 15) {
			Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
			
			int icon;
			if (BaseApp.API_LEVEL > 20) {
				icon = R.drawable.smoke_icon24;
			} else {
				icon = R.drawable.ic_launcher;
			}
			
			Notification mNotification = new Notification.Builder(this)
		    .setContentTitle(txt1)
		    .setContentText(txt3).setSmallIcon(icon)
		    .setLargeIcon(bm)
		    .setAutoCancel(true)
		    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
		    .setContentIntent(pendingIntent)
		    .build();
			
			NotificationManager notificationManager = 
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(0, mNotification);
		} else {
			Notification notif = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(txt1)
					.setContentTitle(txt1).setContentText(txt3).setContentIntent(pendingIntent).getNotification();
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.defaults |= Notification.DEFAULT_SOUND;
			nm.notify(1, notif);
		}
	}
	
	// returns the delay in ms until the next check, or -1 when the timer is stopped
	private int checkTasks(Context context){
		// 999999999 ms acts as "no deadline". It is larger than PERIOD, so it never counts as due.
		int time = 999999999;
		dHelper = new DataHelper(context);
		String[] task2info = dHelper.getTask2info(true);
		int[] task3info = dHelper.getTask3info();
		
		if ((task2info[0] != null && task2info[5].equals("1")) || (task3info[0] != 0 && task3info[2] != 1 && task3info[3] == 1)) { // one of report is activated and sent not yet
			int t3ms = 999999999;
			if (task3info[0] != 0 && task3info[2] == 0) { // if user set amount
				// task3info[4] is in seconds and is converted to ms; for example, 90 becomes
				// 90000. It is counted in long and capped at "no deadline", so a far goal does not wrap.
				t3ms = (int) Math.min(task3info[4] * 1000L, 999999999);
			}
			
			int t2ms = 999999999;
			try {
				// "-1" means no next smoke is allowed at all, so there is no deadline to announce.
				if (task2info[0] != null && !"-1".equals(task2info[4])) {
					t2ms = (int) Math.min(Integer.parseInt(task2info[4]) * 1000L, 999999999);
				}
			} catch (NumberFormatException | NullPointerException e) {}
			
			// When neither deadline falls within PERIOD, this calls setTaskNoticSent(0, false) and
			// polls again after PERIOD.
			if (t2ms > PERIOD && t3ms > PERIOD) { // if last cigarette was written and both report is ok
				dHelper.setTaskNoticSent(0, false);
				
				time = PERIOD;
			} else if (t3ms <= MIN_ACTIVATED_TIME) { // if time of cigarette has come
				if (task3info[3] == 1) { 
					if (!dHelper.isTaskNoticSent(3)) { sendNotic(3); dHelper.setTaskNoticSent(3, true); }
				}
				
				time = PERIOD;
			} else if (t2ms <= MIN_ACTIVATED_TIME) { // if time of nonSmoke has come
				if (task2info[5].equals("1")) {
					if (!dHelper.isTaskNoticSent(2)) { sendNotic(2); dHelper.setTaskNoticSent(2, true); }
				}
				
				time = PERIOD;
			} else {
				// At least one deadline lies within PERIOD, so the next check waits until the
				// nearer one. Example: t2ms 60000 and t3ms 999999999 give 60000.
				if (t3ms > t2ms) { time = t2ms; } else { time = t3ms; }
			}
		} else {
			stopTimer();
			time = -1;
		}
		
		return time;
	}

}
