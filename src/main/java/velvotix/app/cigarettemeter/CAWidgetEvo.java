/*
 * Runs the "evo" style of the smoking widget: the same logic as the plain widget, drawn with the
 * widget_evo layout and evo button images, refreshed through CAWEvoAlarmReceiver and without
 * recoloring the count text. onEnabled and onDisabled start and stop a 30-second repeating alarm.
 * onUpdate and smoke-button taps both redraw through updateWidget, which fills texts and views
 * from getData. A tap first records the cigarette in setData, whose extra task 1 call depends on
 * the static taskLimit left by the last drawing.
 */
package velvotix.app.cigarettemeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class CAWidgetEvo extends AppWidgetProvider {
	/**
	 * Created anew in each getData and setData call.
	 */
	static DataHelper dHelper;
	/**
	 * Set by getData (0, TASK_LIMIT1, TASK_LIMIT2 or TASK_STOP) and read by setData on the next
	 * tap; separate from the plain widget's field of the same name, since each class declares its
	 * own.
	 */
	private static int taskLimit = 0;
	private static final int TASK_LIMIT1 = 1;
	private static final int TASK_LIMIT2 = 3; 
	private static final int TASK_STOP = 2;
	/**
	 * Same text as the plain widget's action, but the intents name this class explicitly, so taps
	 * reach this provider.
	 */
	static final String ACTION_CHANGE = "ca.change_count";
	
	public static final int WIDGET_UPDATE_PERIOD = 30*1000;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		AlarmManager am = (AlarmManager) context
	        .getSystemService(Context.ALARM_SERVICE);
	    Intent alarmIntent = new Intent(context, CAWEvoAlarmReceiver.class);
	    // Request code 0 with CAWEvoAlarmReceiver must match onDisabled so its cancel finds this
	    // alarm.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
	    // Starts about 300 ms from now and repeats every 30 seconds, waking the device if needed.
	    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300,
	    		WIDGET_UPDATE_PERIOD, pi);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, widgetID);
		}
	}
	
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int widgetID) {
		RemoteViews widgetView = 
				new RemoteViews(context.getPackageName(), R.layout.widget_evo);
		Intent configIntent = new Intent(context, MainActivity.class);
		configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// Request code 1 is the same for every instance, so they share one PendingIntent to
		// MainActivity.
		PendingIntent pIntent = PendingIntent.getActivity(context, 1, configIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.widgetLayInfo, pIntent);
		widgetView.setOnClickPendingIntent(R.id.widgetLayEndSmoke, pIntent);
		
		Intent appIntent = new Intent(context, CAWidgetEvo.class);
		appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		appIntent.setAction(ACTION_CHANGE);
		// Using widgetID as request code keeps one PendingIntent per instance, each carrying its
		// own ID extra.
		pIntent = PendingIntent.getBroadcast(context, widgetID, appIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.widgetBtnSmoke, pIntent);
		
		// getData also changes views and taskLimit, so it runs before the texts are applied and
		// before the update is pushed.
		String[] data = getData(context, widgetView);
		widgetView.setTextViewText(R.id.widgetCigaCount, data[0]);
		widgetView.setTextViewText(R.id.widgetTimeCount, data[1]);
		appWidgetManager.updateAppWidget(widgetID, widgetView);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Keeps the base dispatch of standard widget broadcasts.
		super.onReceive(context, intent);
		if (intent.getAction().equalsIgnoreCase(ACTION_CHANGE)) {
			int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		    Bundle extras = intent.getExtras();
		    if (extras != null) {
		        mAppWidgetId = extras.getInt(
		        		AppWidgetManager.EXTRA_APPWIDGET_ID, 
		                AppWidgetManager.INVALID_APPWIDGET_ID);
		    }
		    // Without a valid ID the tap is dropped; otherwise setData runs before the redraw so
		    // the new count appears.
		    if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {					
		    	setData(context);
		    	updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
		    };
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	    // Must equal the onEnabled intent and request code for cancel to match.
	    Intent alarmIntent = new Intent(context, CAWEvoAlarmReceiver.class);
	    PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
	    AlarmManager alarmManager = (AlarmManager)context.
	                                        getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(sender);
	}

	/**
	 * Returns {count text, time text}, defaulting to empty strings. Same branches as the plain
	 * widget: end screen for completed task 3 or task 1 state 2; a limit or countdown button
	 * otherwise; smoke-free time and next checkpoint in no-smoke mode.
	 */
	static String[] getData(Context context, RemoteViews widgetView) {
		String[] result = new String[]{"",""};
		dHelper = new DataHelper(context);
		widgetView.setViewVisibility(R.id.widgetPro_please, View.GONE);
		if (!dHelper.getNoSmokeMode()) {
			widgetView.setViewVisibility(R.id.widgetLaySmoke, View.VISIBLE);
			widgetView.setViewVisibility(R.id.widgetLayDopInfo, View.VISIBLE);
			String line = context.getResources().getString(R.string.widget_txtTime); 
			widgetView.setTextViewText(R.id.widgetTimeTxt, line);
			if (dHelper.isTask3Complete()) {
				widgetView.setViewVisibility(R.id.widgetLaySmoke, View.GONE);
				widgetView.setViewVisibility(R.id.widgetLayInfo, View.GONE);
				widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.VISIBLE);
				taskLimit = TASK_STOP;
			}
			else {
				result[0] = Integer.toString(dHelper.getCCount(1)); 
				long lTime = dHelper.getLastSmokeTimestampSQL();
				// A negative timestamp becomes "?" instead of a formatted time.
				if (lTime < 0l)
					result[1] = "?";
				else
					result[1] = dHelper.formatedTimeLong(dHelper.formatedTimeLong(lTime));
				line = context.getResources().getString(R.string.widget_cigaToday);
				widgetView.setTextViewText(R.id.widgetInfoLbl, line);
				// Parsing the text from Integer.toString gives back the count; 0 only if parsing
				// failed.
				int count = 0;
				try {
					count = Integer.parseInt(result[0]);
				}
				catch (NumberFormatException e) {};			
				int  t1State = dHelper.getTask1State(count);
				if (t1State == 2) {
					widgetView.setViewVisibility(R.id.widgetLaySmoke, View.GONE);
					widgetView.setViewVisibility(R.id.widgetLayInfo, View.GONE);
					widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.VISIBLE);
					taskLimit = TASK_STOP;
				}
				else if (t1State == 1) {
					widgetView.setTextViewText(R.id.layStopSmoke, "");
					widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_stop_smoke_selector);	
					widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
					widgetView.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
					widgetView.setViewVisibility(R.id.widgetLayInfo, View.VISIBLE);
					taskLimit = TASK_LIMIT1;			
				}
				else {
					// Only element 4 is used; null skips the countdown entirely.
					String s[] = dHelper.getTask2info(true);
					String line4T2 = s[4];
					if (line4T2 != null) {
						int stopSmokeSec = 0;
						try {
							stopSmokeSec = Integer.parseInt(line4T2);
						}
						catch (NumberFormatException e) {};								
						// Zero, negative or unparsable (falls back to 0) gives the normal evo
						// button and taskLimit 0; a positive value such as "45" shows
						// getFloorTime(45) and sets TASK_LIMIT2.
						if (stopSmokeSec <= 0) {
					 		taskLimit = 0; 
					 		widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
	 						widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_smoke_selector);
	 						widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
						}
						else {
							widgetView.setTextViewText(R.id.layStopSmoke, dHelper.getFloorTime(stopSmokeSec));
							widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
							widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_stop_smoke_selector);
							widgetView.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
							taskLimit = TASK_LIMIT2;
						}
					}
					else {
						widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_smoke_selector);
						widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
						widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
						taskLimit = 0; 
					}
					widgetView.setViewVisibility(R.id.widgetLayInfo, View.VISIBLE);
				}
			}
		}
		else {
			widgetView.setViewVisibility(R.id.widgetLayInfo, View.VISIBLE);
			widgetView.setViewVisibility(R.id.widgetLaySmoke, View.GONE);
			widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
			int nst = dHelper.getNoSmokeSec();
			result[0] = dHelper.formatedTimeLong(dHelper.formatedTimeLong(nst));
			// Whole hours of smoke-free time: nst = 3599 gives 0, nst = 3600 gives 1.
			int hours = nst/3600;
			int currentCheckPoint = dHelper.getNoSmokeCurrentCP(hours);
			int next = dHelper.getNoSmokeNextCPTime(currentCheckPoint, nst);
			// Negative next hides the extra line; result[1] stays empty.
			if (next < 0) {
				widgetView.setViewVisibility(R.id.widgetLayDopInfo, View.GONE);
			}
			else {
				String line = context.getResources().getString(R.string.widget_toNextCP);
				widgetView.setTextViewText(R.id.widgetTimeTxt, line);
				result[1] = dHelper.formatedTimeLong(dHelper.formatedTimeLong(next));
				widgetView.setViewVisibility(R.id.widgetLayDopInfo, View.VISIBLE);
			}
			String line = context.getResources().getString(R.string.widget_txtNoSmoke);
			widgetView.setTextViewText(R.id.widgetInfoLbl, line);
		}
		return result;
	}

	/**
	 * Reads task 2 state before setSRecord adds the new record, so the stored state reflects the
	 * time before this cigarette; setTask1Stress runs only when the last drawing chose
	 * TASK_LIMIT1.
	 */
	private static void setData(Context context) {
		dHelper = new DataHelper(context);
		int[] t2data = dHelper.getTask2State();
		long sId = dHelper.setSRecord();
		if (taskLimit == TASK_LIMIT1) {
			dHelper.setTask1Stress();
		}
		if (sId >= 0 && t2data != null) {
			dHelper.setTask2Stress(t2data[1], sId);
		}
        // The toast shows whatever the record calls returned.
        Toast.makeText(context, R.string.msgSmokeComplete, Toast.LENGTH_SHORT).show(); 
	}
}
