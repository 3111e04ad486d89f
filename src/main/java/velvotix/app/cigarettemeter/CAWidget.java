/*
 * Drives a home-screen widget that shows today's cigarette count and the time since the last one,
 * or, in no-smoke mode, the smoke-free time and the time to the next checkpoint. onEnabled starts
 * a repeating alarm aimed at MRPAlarmReceiver, and onDisabled cancels it. onUpdate and the tap
 * path both end in updateWidget, which wires the click intents and fills the texts from getData. A
 * smoke-button tap returns through onReceive, which records the cigarette in setData and then
 * redraws that widget. The static taskLimit links the two: the mode chosen while drawing decides
 * what the next tap records.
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

public class CAWidget extends AppWidgetProvider {
	/**
	 * Reassigned from the Context at the start of every getData and setData call rather than
	 * reused between calls.
	 */
	static DataHelper dHelper;
	/**
	 * Mode set by the last getData run: 0 normal, TASK_LIMIT1 or TASK_LIMIT2 while a limit
	 * applies, TASK_STOP on the end screen; being static it is shared by every instance and read
	 * by setData on the next tap.
	 */
	private static int taskLimit = 0;
	private static final int TASK_LIMIT1 = 1;
	private static final int TASK_LIMIT2 = 3; 
	private static final int TASK_STOP = 2;
	/**
	 * Action of the smoke-button broadcast; onReceive compares it case-insensitively and ignores
	 * other actions.
	 */
	static final String ACTION_CHANGE = "ca.change_count";
	public static final int WIDGET_UPDATE_PERIOD = 30*1000;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	    AlarmManager am = (AlarmManager) context
	        .getSystemService(Context.ALARM_SERVICE);
	    Intent alarmIntent = new Intent(context, MRPAlarmReceiver.class);
	    // Request code 0 and the MRPAlarmReceiver target must stay equal to those in onDisabled,
	    // or its cancel call will not find this alarm.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
	    // First run about 300 ms after enabling, then every 30 000 ms; RTC_WAKEUP lets it fire
	    // while the device sleeps.
	    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300,
	    		WIDGET_UPDATE_PERIOD, pi);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, widgetID);
		}
	}
	
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int widgetID) {
		RemoteViews widgetView = 
				new RemoteViews(context.getPackageName(), R.layout.widget);
		Intent configIntent = new Intent(context, MainActivity.class);
		configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// Fixed request code 1, so all instances share one activity PendingIntent; both the info
		// and end-of-smoking areas open MainActivity.
		PendingIntent pIntent = PendingIntent.getActivity(context, 1, configIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.widgetLayInfo, pIntent);
		widgetView.setOnClickPendingIntent(R.id.widgetLayEndSmoke, pIntent);
		
		Intent appIntent = new Intent(context, CAWidget.class);
		appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		appIntent.setAction(ACTION_CHANGE);
		// The widget ID serves as request code so each instance gets its own PendingIntent; with
		// one shared code the system would reuse the first intent, extra ID included, for every
		// widget.
		pIntent = PendingIntent.getBroadcast(context, widgetID, appIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.widgetBtnSmoke, pIntent);
		// getData must run before the texts are set, since it also sets visibilities, the button
		// background and taskLimit on this same RemoteViews.
		String[] data = getData(context, widgetView);
		widgetView.setTextViewText(R.id.widgetCigaCount, data[0] );
		widgetView.setTextViewText(R.id.widgetTimeCount, data[1] );
		appWidgetManager.updateAppWidget(widgetID, widgetView);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class still dispatches the standard widget broadcasts to onUpdate, onEnabled
		// and the rest.
		super.onReceive(context, intent);
		if (intent.getAction().equalsIgnoreCase(ACTION_CHANGE)) {
			int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		    Bundle extras = intent.getExtras();
		    if (extras != null) {
		        mAppWidgetId = extras.getInt(
		        		AppWidgetManager.EXTRA_APPWIDGET_ID, 
		                AppWidgetManager.INVALID_APPWIDGET_ID);
		    }
		    // Taps without a valid widget ID do nothing; otherwise the record is written first so
		    // the redraw already shows the new count.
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
	    // Builds an intent and PendingIntent equal to the ones in onEnabled, which is how
	    // AlarmManager.cancel identifies the alarm.
	    Intent alarmIntent = new Intent(context, MRPAlarmReceiver.class);
	    PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
	    AlarmManager alarmManager = (AlarmManager)context.
	                                        getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(sender);
	}

	/**
	 * Returns {count text, time text}, both empty unless a branch fills them, and sets up the
	 * views: the end screen when task 3 is complete or task 1 state is 2, the count layout
	 * otherwise, and the smoke-free layout in no-smoke mode.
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
				// A negative timestamp is shown as "?" instead of being formatted.
				if (lTime < 0l)
					result[1] = "?";
				else
					result[1] = dHelper.formatedTimeLong(dHelper.formatedTimeLong(lTime));
				line = context.getResources().getString(R.string.widget_cigaToday);
				widgetView.setTextViewText(R.id.widgetInfoLbl, line);
				widgetView.setTextColor(R.id.widgetCigaCount, context.getResources().getColor(R.color.infoLineRed_bg));
				
				// result[0] comes from Integer.toString, so the parse succeeds; the fallback 0
				// only guards the call.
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
					widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_resmoke_stop_selector);	
					widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
					widgetView.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
					widgetView.setViewVisibility(R.id.widgetLayInfo, View.VISIBLE);
					taskLimit = TASK_LIMIT1;			
				}
				else {
					// Only element 4 of the task 2 info is read; null there means no countdown.
					String s[] = dHelper.getTask2info(true);
					String line4T2 = s[4];
					if (line4T2 != null) {
						int stopSmokeSec = 0;
						try {
							stopSmokeSec = Integer.parseInt(line4T2);
						}
						catch (NumberFormatException e) {};								
						// Zero, negative or unparsable values (parse falls back to 0) give the
						// normal button and taskLimit 0; for example "90" shows getFloorTime(90)
						// over a stop-style button and sets TASK_LIMIT2.
						if (stopSmokeSec <= 0) {
					 		taskLimit = 0; 
					 		widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
	 						widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
					 		widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_resmoke_selector);
						}
						else {
							widgetView.setTextViewText(R.id.layStopSmoke, dHelper.getFloorTime(stopSmokeSec));
							widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_resmoke_stop_selector);
							widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
							widgetView.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
							taskLimit = TASK_LIMIT2;
						}
					}
					else { 
						widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
						widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_resmoke_selector);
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
			// Integer division: nst = 7300 gives hours = 2, which selects the current checkpoint.
			int hours = nst/3600;
			int currentCheckPoint = dHelper.getNoSmokeCurrentCP(hours);
			int next = dHelper.getNoSmokeNextCPTime(currentCheckPoint, nst);
			// A negative next hides the extra line and leaves result[1] empty.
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
			widgetView.setTextColor(R.id.widgetCigaCount, context.getResources().getColor(R.color.infoLineG_bg));
		}
		return result;
	}


	/**
	 * Task 2 state is read before setSRecord stores the new record, so setTask2Stress gets the
	 * state from before this cigarette; a negative record ID or null state skips that call.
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
        // The toast appears even when setSRecord returned a negative ID.
        Toast.makeText(context, R.string.msgSmokeComplete, Toast.LENGTH_SHORT).show();
	}
}
