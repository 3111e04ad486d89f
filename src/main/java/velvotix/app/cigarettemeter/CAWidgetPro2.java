/*
 * Runs a home-screen widget that records smoking events, times a cigarette with a one-second
 * counter and shows five info lines plus state panels computed by DataHelper. Each button tap
 * comes back as a broadcast to onReceive, which records data through setData or setTimeData,
 * switches button visibility with updateState1 or updateState2, and rebuilds the full view with
 * updateWidget. Timer state sits in static fields shared by every provider instance: timerActive,
 * startSmokeTime, smokeTime, handler and ctx, and the Runnable posts itself again each second
 * until timerActive turns false. A repeating alarm to CAWPro2AlarmReceiver is set in onEnabled and
 * cancelled in onDisabled.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

@SuppressLint("NewApi")
public class CAWidgetPro2 extends AppWidgetProvider {

	/**
	 * Each button's PendingIntent carries one of these actions and the widget id, and onReceive
	 * dispatches on them; the smoke action is compared ignoring case, the three timer actions
	 * exactly.
	 */
	private static final String ACTION_SMOKE = "ca_pro2.smoke";
	private static final String ACTION_STARTTIMER = "ca_pro2.timer.start";
	private static final String ACTION_STOPTIMER = "ca_pro2.timer.stop";
	private static final String ACTION_CANCELTIMER = "ca_pro2.timer.cancel";
	/**
	 * The tick stops the timer once smokeTime is greater than this, so with a steady clock that
	 * happens on the tick where 3601 seconds have elapsed.
	 */
	private static final int TIMER_LIMIT_SEC = 3600;
	
	/**
	 * getData stores one of these values, or 0, in taskLimit; setData only checks for TASK_LIMIT1
	 * when deciding on setTask1Stress.
	 */
	private static final int TASK_LIMIT1 = 1;
	private static final int TASK_LIMIT2 = 3;
	private static final int TASK_STOP = 2;
	
	/**
	 * Used as the repeat interval in milliseconds for the alarm set in onEnabled.
	 */
	public static final int WIDGET_UPDATE_PERIOD = 30000; // обновление каждые 30 секунд
	
    /**
     * Recreated with the current context on every getData, setData and setTimeData call rather
     * than kept across calls.
     */
    private static DataHelper dHelper;
    private static int taskLimit = 0;
	/**
	 * Gates both the Runnable's loop and the layout changes in getData, so panels are left alone
	 * while a timer is shown.
	 */
	private static boolean timerActive = false;
	private static Handler handler;
	private static int smokeTime = 0;
	/**
	 * Start time in whole epoch seconds; the tick recomputes smokeTime from it.
	 */
	private static long startSmokeTime;
	/**
	 * The Runnable has no context of its own, so it uses the last context stored here by
	 * onEnabled, onUpdate or the start branch.
	 */
	private static Context ctx;
      
	/*
	переопределения
	*/ 
    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);

    	ctx = context;
    	
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent=new Intent(context, CAWPro2AlarmReceiver.class); 
        // Request code 1 and the same receiver class are reused in onDisabled, so the
        // PendingIntent built there matches this one and cancel removes this alarm.
        PendingIntent pi=PendingIntent.getBroadcast(context, 1,
           intent, 0);           

        // RTC_WAKEUP fires even if the device sleeps; the first broadcast comes 300 ms after
        // enabling, then every WIDGET_UPDATE_PERIOD.
        am.setRepeating(AlarmManager.RTC_WAKEUP,
              System.currentTimeMillis()+300,
              WIDGET_UPDATE_PERIOD, pi);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	super.onUpdate(context, appWidgetManager, appWidgetIds);
    	
    	ctx = context;

        // Every id passed in gets a full rebuild, which also reattaches all click intents.
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }

    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context, intent);
        // Every branch reads the widget id from the extras; with no extras or no id it stays
        // INVALID_APPWIDGET_ID and the broadcast is ignored.
        if (intent.getAction().equals(ACTION_STARTTIMER) ) {
        	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

            Bundle extras = intent.getExtras();
            if (extras != null) {
            	mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Starting the timer also records a cigarette through setData, the same as the
                // quick button, so a timed smoke is counted at its start.
                timerActive = true;
                
                setData(context);
                
                // UI обновление
                updateState1(context, AppWidgetManager.getInstance(context), mAppWidgetId);
            	
            	// запуск таймера
                startSmokeTime = System.currentTimeMillis() / 1000;
                // Refreshed here because the Runnable will use ctx for every tick of this timer.
                ctx = context;
                
                // A new Handler bound to the receiving thread's looper replaces the static one,
                // and the first tick runs one second after the start.
                handler = new Handler();
                handler.postDelayed(updateTimerState, 1000);
            } 
        }
        else if (intent.getAction().equals(ACTION_CANCELTIMER) ) {
        	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

            Bundle extras = intent.getExtras();
            if (extras != null) {
            	mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            	//-- прерываем цикл обновления таймера
            	stopTimerState();
            	// Cancel discards the counted seconds: stopTimerState zeroes smokeTime without
            	// calling setTimeData.
            	Toast.makeText(context, R.string.msgTimeUnComplete, Toast.LENGTH_SHORT).show();
            	// updateState2 makes a full update whose view has no click intents or info text,
            	// so updateWidget must follow to restore them; by then timerActive is false, so
            	// getData shows the panels again.
            	updateState2(context, AppWidgetManager.getInstance(context), mAppWidgetId);
            	updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
            }
        }
        else if (intent.getAction().equals(ACTION_STOPTIMER) ) {
        	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

            Bundle extras = intent.getExtras();
            if (extras != null) {
            	mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            	 
                // Must run before stopTimerState, since that resets smokeTime to 0 and the saved
                // duration would be lost.
                setTimeData(context);
                
            	stopTimerState();
            	
            	updateState2(context, AppWidgetManager.getInstance(context), mAppWidgetId);
            	updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
            }
        }
        else if (intent.getAction().equalsIgnoreCase(ACTION_SMOKE)) {
        	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

            Bundle extras = intent.getExtras();
            if (extras != null) {
            	mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        		setData(context);
        		updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
            }// -- ACTION_SMOKE
        }
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Only the pending tick is removed; timerActive and smokeTime keep their values.
        if(handler != null) handler.removeCallbacks(updateTimerState);
    }
    
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if(handler != null) handler.removeCallbacks(updateTimerState);
        
        // Same receiver class and request code 1 as in onEnabled, so this PendingIntent matches
        // the alarm being cancelled.
        Intent intent=new Intent(context, CAWPro2AlarmReceiver.class);
        PendingIntent sender=PendingIntent.getBroadcast(context, 1,
           intent, 0);                 
        AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
   
	// -- таймер UI обновление
	// Static, so that the provider instance of a later broadcast can remove the posted one.
	static Runnable updateTimerState = new Runnable() {
		   public void run() {
		  	   // Once stop, cancel, the time limit or no-smoke mode sets timerActive to false,
		  	   // this run does nothing and posts nothing, which ends the loop.
		  	   if(timerActive) {
				   AppWidgetManager gm = AppWidgetManager.getInstance(ctx);
				   ComponentName thisWidget = new ComponentName(ctx, CAWidgetPro2.class);
				   
				    //--
			    	// обновляем счетчик, если пауза больше 1 сек. пересчитываем на основе исходного значения
			    	smokeTime ++;
			    	long stepSmokeTime = System.currentTimeMillis() / 1000;
			    	// The increment covers normal one-second ticks, and wall-clock time wins when
			    	// they drift: started at 1000, with smokeTime at 5 after the increment and the
			    	// clock at 1008, smokeTime becomes 8.
			    	if((stepSmokeTime - startSmokeTime) != smokeTime) {
			    		smokeTime = (int) (stepSmokeTime - startSmokeTime);
			    	}
			    	RemoteViews widgetView = new RemoteViews(ctx.getPackageName(), R.layout.widget_pro2);
					widgetView.setTextViewText(R.id.txtSmokeTime,  BaseActivity.formatedTime(smokeTime));
								    	
					// Past the limit, stopTimerState resets the counter without saving it, and the
					// buttons go back to the idle layout in the same update.
					if(smokeTime > TIMER_LIMIT_SEC) { // таймер закончен
				    	stopTimerState();

				    	widgetView.setViewVisibility(R.id.btnStartSmoke, View.VISIBLE);
				    	widgetView.setViewVisibility(R.id.btnStopSmoke, View.GONE);
				    	widgetView.setViewVisibility(R.id.btnQuickSmoke, View.VISIBLE);
				    	widgetView.setViewVisibility(R.id.btnCancelSmoke, View.GONE);
						widgetView.setViewVisibility(R.id.txtSmokeTime, View.GONE);
					 }
					
				    // This updates every instance of this provider, not only the one that started
				    // the timer. A partial update keeps each one's buttons and info lines.
				    gm.partiallyUpdateAppWidget(gm.getAppWidgetIds(thisWidget), widgetView);
					
					// Removing this Runnable before posting it again leaves a single pending copy
					// on this handler; after the limit this repost happens once more, and that run
					// exits since timerActive is false.
					if(handler != null) {
						handler.removeCallbacks(this);
						handler.postDelayed(updateTimerState, 1000);
					}
					
				}
			}
		};    
	/*
	Установка внешнего вида - состояние - старт таймер
	 */ 
	static void updateState1(Context context, AppWidgetManager appWidgetManager,  int widgetID) {
		// Switches to the running layout: Stop and Cancel shown, Start and Quick hidden, counter
		// visible at zero.
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_pro2);
    	widgetView.setTextViewText(R.id.txtSmokeTime,  BaseActivity.formatedTime(0));
    	widgetView.setViewVisibility(R.id.btnStartSmoke, View.GONE);
    	widgetView.setViewVisibility(R.id.btnStopSmoke, View.VISIBLE);     	
    	widgetView.setViewVisibility(R.id.btnQuickSmoke, View.GONE); 
    	widgetView.setViewVisibility(R.id.btnCancelSmoke, View.VISIBLE);
    	
		widgetView.setViewVisibility(R.id.txtSmokeTime, View.VISIBLE);
		
		// The state panel is hidden while the timer runs. A partial update keeps the buttons'
		// handlers and the info lines.
		widgetView.setViewVisibility(R.id.layStatePanel, View.GONE);
    	appWidgetManager.partiallyUpdateAppWidget(widgetID, widgetView);
	}
	/*Установка внешнего вида - состояние - стоп таймер*/		
	static void updateState2(Context context, AppWidgetManager appWidgetManager,  int widgetID) {
    	// Switches back to the idle layout with a full update, which replaces the whole view, so
    	// the caller runs updateWidget afterwards.
    	RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_pro2);		
		widgetView.setViewVisibility(R.id.btnStartSmoke, View.VISIBLE);
    	widgetView.setViewVisibility(R.id.btnStopSmoke, View.GONE);
    	widgetView.setViewVisibility(R.id.btnQuickSmoke, View.VISIBLE);
    	widgetView.setViewVisibility(R.id.btnCancelSmoke, View.GONE);
		widgetView.setViewVisibility(R.id.txtSmokeTime, View.GONE);
		
		appWidgetManager.updateAppWidget(widgetID, widgetView);
	}
	/*Обновление UI виджета*/
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int widgetID) {
        // Builds the complete view: click intents for the body and the four buttons, panel
        // visibility from getData, and the five info rows.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_pro2);
    	Intent configIntent = new Intent(context, MainActivity.class);
    	configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
    	// A tap anywhere on the widget body opens MainActivity with the configure action.
    	PendingIntent pIntent = PendingIntent.getActivity(context, 1, configIntent, 0);
    	
    	widgetView.setOnClickPendingIntent(R.id.widgetLayParent, pIntent);

    	Intent smokeIntent = new Intent(context, CAWidgetPro2.class);
    	smokeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
    	smokeIntent.setAction(ACTION_SMOKE);
    	        
    	// The widget id is the request code so each widget instance gets its own PendingIntents;
    	// the four button intents share that code but differ in action, so they stay separate.
    	pIntent = PendingIntent.getBroadcast(context, widgetID, smokeIntent, 0);
    	widgetView.setOnClickPendingIntent(R.id.btnQuickSmoke, pIntent);
    	
    	Intent tstartIntent = new Intent(context, CAWidgetPro2.class);
    	tstartIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
    	tstartIntent.setAction(ACTION_STARTTIMER);
    	
    	pIntent = PendingIntent.getBroadcast(context, widgetID, tstartIntent, 0);
    	widgetView.setOnClickPendingIntent(R.id.btnStartSmoke, pIntent);

    	Intent tstopIntent = new Intent(context, CAWidgetPro2.class);
    	tstopIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
    	tstopIntent.setAction(ACTION_STOPTIMER);
    	
    	pIntent = PendingIntent.getBroadcast(context, widgetID, tstopIntent, 0);
    	widgetView.setOnClickPendingIntent(R.id.btnStopSmoke, pIntent);
    	 
    	Intent tcancelIntent = new Intent(context, CAWidgetPro2.class);
    	tcancelIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
    	tcancelIntent.setAction(ACTION_CANCELTIMER);
    	
    	pIntent = PendingIntent.getBroadcast(context, widgetID, tcancelIntent, 0);
    	widgetView.setOnClickPendingIntent(R.id.btnCancelSmoke, pIntent);
    	    	   
    	// заполнение данных из программы
    	String[][] data = getData(context, widgetView);
    	
    	// Each row holds a label, a value and an extra value, so every row returned by getData
    	// needs at least three entries.
    	widgetView.setTextViewText(R.id.txtMaininfoLine1, data[0][0]); 
    	widgetView.setTextViewText(R.id.txtMaininfoLine1Val, data[0][1]); 
		widgetView.setTextViewText(R.id.txtMaininfoLine1Val_dop, data[0][2]); 
    	
    	widgetView.setTextViewText(R.id.txtMaininfoLine2, data[1][0]); 
    	widgetView.setTextViewText(R.id.txtMaininfoLine2Val, data[1][1]); 
		widgetView.setTextViewText(R.id.txtMaininfoLine2Val_dop, data[1][2]); 
    	
    	widgetView.setTextViewText(R.id.txtMaininfoLine3, data[2][0]); 
    	widgetView.setTextViewText(R.id.txtMaininfoLine3Val, data[2][1]); 
		widgetView.setTextViewText(R.id.txtMaininfoLine3Val_dop, data[2][2]);
    	
    	widgetView.setTextViewText(R.id.txtMaininfoLine4, data[3][0]); 
    	widgetView.setTextViewText(R.id.txtMaininfoLine4Val, data[3][1]); 
		widgetView.setTextViewText(R.id.txtMaininfoLine4Val_dop, data[3][2]);
    	
    	widgetView.setTextViewText(R.id.txtMaininfoLine5, data[4][0]); 
    	widgetView.setTextViewText(R.id.txtMaininfoLine5Val, data[4][1]); 
		widgetView.setTextViewText(R.id.txtMaininfoLine5Val_dop, data[4][2]); 
		
    	// A full update, so this view replaces anything set before, including partial updates from
    	// the timer.
    	appWidgetManager.updateAppWidget(widgetID, widgetView);
	}
	//-- получение / установка данных
    private static String[][] getData(Context context, RemoteViews widgetView) {
    	// Both branches below replace this default, so the rows come from DataHelper in every
    	// case.
    	String[][] result = {{"", "", ""},  {"", "", ""}, {"","", ""}, {"", "", ""}, {"", "", ""}};		
    	
    	dHelper = new DataHelper(context);
    	// проверяем версию программы - платная / бесплатная версия
    	widgetView.setViewVisibility(R.id.widgetPro_please, View.GONE);
    	if(dHelper.getProversionStatus() == 0) {
    		widgetView.setViewVisibility(R.id.widgetProNeed, View.VISIBLE);
    	}
    	else widgetView.setViewVisibility(R.id.widgetProNeed, View.GONE);
    	
    	// Smoking mode picks a state in order: task 3 complete, then task 1 state 2, then task 1
    	// state 1, then the task 2 countdown; no-smoke mode shows its own info instead.
    	boolean noSmokeMode =  dHelper.getNoSmokeMode();
    	if(!noSmokeMode) {
        	widgetView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);	
	    	boolean t3 = dHelper.isTask3Complete();
			   if(t3) {
				   // Layout changes here are skipped while the timer runs, but taskLimit is still
				   // updated for the next setData.
				   if(!timerActive) {
					   widgetView.setViewVisibility(R.id.laySmokePanel_right, View.GONE);
					   widgetView.setViewVisibility(R.id.laySmokePanel_left, View.GONE);
					   widgetView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
					   widgetView.setViewVisibility(R.id.txtTimeToLive, View.VISIBLE);	   
					   widgetView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
					   widgetView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);
				   }
				   taskLimit = TASK_STOP;
		       } 
		       else { 
		       // проверяем состояние задачи 1
		    	 int cCount = dHelper.getCCount(1);
		         int t1 = dHelper.getTask1State(cCount);
		        	 
		         if(t1 == 2) {
		        	 // показываем инфо - прекратите курить....
		        	 if(!timerActive) {
		                   widgetView.setViewVisibility(R.id.laySmokePanel_right, View.GONE);
		                   widgetView.setViewVisibility(R.id.laySmokePanel_left, View.GONE);
		                   widgetView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
		                   widgetView.setViewVisibility(R.id.txtTimeToLive, View.VISIBLE);	   
		                   widgetView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
		       			   widgetView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);
		        	 }
		        	 taskLimit = TASK_STOP;

		         } 
		         else {
		        	 if(t1 == 1) {
		        		 if(!timerActive) {
		                     widgetView.setViewVisibility(R.id.laySmokePanel_right, View.VISIBLE);
		                     widgetView.setViewVisibility(R.id.laySmokePanel_left, View.VISIBLE);
		                     widgetView.setTextViewText(R.id.txtStopSmokeInfo,  "");
		                     widgetView.setViewVisibility(R.id.txtStopSmokeInfo, View.VISIBLE);
		                     widgetView.setViewVisibility(R.id.txtTimeToLive, View.GONE);	   
		                     widgetView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
		        			 widgetView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);
		        		 }
		        		 taskLimit = TASK_LIMIT1;		        		 
		        	 }
		        	 else {
					   // проверка, через сколько можно курить - выводим инфо
		        		String t2next = dHelper.getTask2info(true)[4];
		        		
		        		if(t2next != null) {
		        		
			        	   int second = 0;
			        	   // A value that does not parse leaves second at 0, which takes the
			        	   // can-smoke branch: "abc" gives 0 and the panel is hidden.
			        	   try {
			        		   second = Integer.parseInt(t2next);
			        	   }
	                       catch (NumberFormatException e) {}
			        	   
			        	   // This branch changes panels even while the timer runs, since it has no
			        	   // timerActive check.
			        	   if(second <= 0) {
			        		   // показываем что можно курить
			        		   taskLimit = 0;
				   			   widgetView.setViewVisibility(R.id.laySmokePanel_right, View.VISIBLE);
			                   widgetView.setViewVisibility(R.id.laySmokePanel_left, View.VISIBLE);
			                   widgetView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
							   widgetView.setViewVisibility(R.id.txtTimeToLive, View.GONE);	 
							   widgetView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
				   		       widgetView.setViewVisibility(R.id.layStatePanel, View.GONE);
				   		       
					       } else {
					    	    if(!timerActive) {
					    	   
					       			   widgetView.setViewVisibility(R.id.laySmokePanel_right, View.VISIBLE);
					                   widgetView.setViewVisibility(R.id.laySmokePanel_left, View.VISIBLE);
					                   // While waiting, the remaining seconds are shown as text
					                   // produced by getFloorTime.
					                   widgetView.setTextViewText(R.id.txtStopSmokeInfo,  dHelper.getFloorTime(second));
					                   widgetView.setViewVisibility(R.id.txtStopSmokeInfo, View.VISIBLE);
					                   widgetView.setViewVisibility(R.id.txtTimeToLive, View.GONE);
					                   widgetView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
					       			   widgetView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);
					       			   
					    	    }
					    	    taskLimit = TASK_LIMIT2;
		                   }
		        		} else {
		        			// данных задачи 2 нет - курить можно
			        		   widgetView.setViewVisibility(R.id.laySmokePanel_right, View.VISIBLE);
				               widgetView.setViewVisibility(R.id.laySmokePanel_left, View.VISIBLE);
		                       widgetView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
						       widgetView.setViewVisibility(R.id.txtTimeToLive, View.GONE);	
		                       widgetView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
			       		       widgetView.setViewVisibility(R.id.layStatePanel, View.GONE);
			       		       
			       		       // This is the only state in getData that also resets the buttons
			       		       // and counter to the idle layout.
			       		       if(!timerActive) {
				       		       // кнопки в исходном состоянии (таймер не запущен)
			       				   widgetView.setViewVisibility(R.id.btnStartSmoke, View.VISIBLE);
							       widgetView.setViewVisibility(R.id.btnStopSmoke, View.GONE);
							       widgetView.setViewVisibility(R.id.btnQuickSmoke, View.VISIBLE);
							       widgetView.setViewVisibility(R.id.btnCancelSmoke, View.GONE);
							       widgetView.setViewVisibility(R.id.txtSmokeTime, View.GONE);		       		        
			       			        }
		        			taskLimit = 0;
		        		}
		         	}   
		         }
		       }									   
	  
			// Info rows 1 to 5 come from getInterfaceData in that order and fill the five text
			// lines in updateWidget.
			result[0] = dHelper.getInterfaceData(1);
			result[1] = dHelper.getInterfaceData(2);
			result[2] = dHelper.getInterfaceData(3);
			result[3] = dHelper.getInterfaceData(4);
			result[4] = dHelper.getInterfaceData(5);
    	   
			} else {
				// In no-smoke mode any running timer is stopped without saving, and the rows come
				// from getNoSmokeInfo.
				stopTimerState();
				//-- пользователь не курит - и это тоже отображаем
				result = dHelper.getNoSmokeInfo();
				// показываем какие то инфо касательно не курения
                widgetView.setViewVisibility(R.id.laySmokePanel_right, View.GONE);
                widgetView.setViewVisibility(R.id.laySmokePanel_left, View.GONE);
                widgetView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
				widgetView.setViewVisibility(R.id.txtTimeToLive, View.GONE);	
				widgetView.setViewVisibility(R.id.txtImNotSmoke, View.VISIBLE);
	       		widgetView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);			
	       		
			}
    	return result;  
    }
    /*Установка данных состояния курения и их действия*/
    private static void setData(Context context) {
    	// getTask2State is read before setSRecord adds the new record, and the record id it
    	// returns links that record to the task 2 stress mark.
    	dHelper = new DataHelper(context);
    	int t2data[] = dHelper.getTask2State();
    	long sId = dHelper.setSRecord();
    	
    	// taskLimit was set by the last getData call, so the task 1 stress mark follows the state
    	// shown at the last render.
    	if(taskLimit == TASK_LIMIT1) {
    		dHelper.setTask1Stress();   	
    	}
    	// The task 2 stress mark is written only when the record id is not negative and task 2
    	// data exists, using element 1 of that data.
    	if((sId >= 0) && (t2data != null))
    	dHelper.setTask2Stress(t2data[1], sId);
	   
	   Toast.makeText(context, R.string.msgSmokeComplete, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Saves the current smokeTime in seconds, and the result chooses between the complete and
	 * not-complete messages.
	 */
	private static void setTimeData(Context context) {
		dHelper = new DataHelper(context);
	    boolean result = dHelper.setSmokeTime(smokeTime);
	    	
	    if(result)
		   Toast.makeText(context, R.string.msgTimeComplete, Toast.LENGTH_SHORT).show();
	    else
	       Toast.makeText(context, R.string.msgTimeUnComplete, Toast.LENGTH_SHORT).show();
    }
	
    //-- stop таймер
	private static void stopTimerState() {
		// The pending tick is not removed here; the loop ends because the next run sees
		// timerActive as false.
		timerActive = false;
		smokeTime = 0;
	}
}
