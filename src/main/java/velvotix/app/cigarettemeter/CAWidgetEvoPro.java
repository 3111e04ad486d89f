/*
 * Home-screen widget provider that shows five label/value rows and a smoke button whose look
 * depends on task progress read from DataHelper. onEnabled starts a repeating alarm aimed at
 * CAWEvoProAlarmReceiver, and onDisabled cancels it. updateWidget wires two click targets, lets
 * getData set visibility and fetch the rows, then pushes the RemoteViews. A button tap returns
 * through onReceive as ACTION_CHANGE, which runs setData and redraws that one widget. getData and
 * setData share the static taskLimit, so setData acts on the state chosen by the last getData call
 * in this process.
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

public class CAWidgetEvoPro extends AppWidgetProvider {
	
	/**
	 * Used as the repeat interval in milliseconds of the alarm aimed at CAWEvoProAlarmReceiver, so
	 * changing it changes how often that receiver is woken.
	 */
	public static final int WIDGET_UPDATE_PERIOD = 30000; // пол минуты
	
	/**
	 * Values that getData stores in taskLimit: TASK_LIMIT1 when the first task is active,
	 * TASK_LIMIT2 when a positive second-task limit exists, TASK_STOP when smoking is ended, and 0
	 * otherwise. Only TASK_LIMIT1 is tested in setData.
	 */
	private static final int TASK_LIMIT1 = 1;
	private static final int TASK_LIMIT2 = 3;
	private static final int TASK_STOP = 2;
	/**
	 * Action of the broadcast that the smoke button sends back to this provider. onReceive
	 * compares it ignoring case.
	 */
	static final String ACTION_CHANGE = "ca_pro.change_count";
	/**
	 * Because it is static, it keeps its value between receiver calls within one process and
	 * starts again at 0 if the process is restarted. setData reads whatever the last getData call
	 * stored.
	 */
	private static int taskLimit = 0;
	
	/**
	 * Replaced with a new DataHelper at the start of both getData and setData.
	 */
	static DataHelper dHelper;

	  @Override
	  public void onEnabled(Context context) {
		  super.onEnabled(context);
		  // The first alarm fires 300 ms from now and then every WIDGET_UPDATE_PERIOD ms, waking
		  // the device. onDisabled must build the same PendingIntent (same receiver class, request
		  // code 0), or cancel will not find it.
		  AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		  Intent intent = new Intent(context, CAWEvoProAlarmReceiver.class);
		  PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		  am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300,
				  WIDGET_UPDATE_PERIOD, pi);
		}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Each widget id is rendered on its own. An empty array does nothing.
		for (int widgetID : appWidgetIds) {
		    updateWidget(context, appWidgetManager, widgetID);
		  }
		
	}

	/**
	 * Функция обновления информации.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param widgetID
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int widgetID) {
		
		// A new RemoteViews is built on every call, so any view not touched below keeps the state
		// defined in the layout.
		RemoteViews widgetView = new RemoteViews(context.getPackageName(),
				R.layout.widget_evo_pro);
		Intent configIntent = new Intent(context, MainActivity.class);
		configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// Request code 1 keeps this activity PendingIntent separate from the broadcast
		// PendingIntents below.
		PendingIntent pIntent = PendingIntent.getActivity(context, 1, configIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.widgetLayParent, pIntent);
		
		Intent appIntent = new Intent(context, CAWidgetEvoPro.class);
	    appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
	    appIntent.setAction(ACTION_CHANGE);
	    // The widget id is the request code because PendingIntent equality ignores extras. With a
	    // shared code, every widget's button would carry the same id extra.
	    pIntent = PendingIntent.getBroadcast(context, widgetID, appIntent, 0);
	    widgetView.setOnClickPendingIntent(R.id.widgetBtnSmoke, pIntent);
	    
	    // getData must run before the texts are set: it returns the five rows and also adjusts
	    // visibility on this same widgetView. Only columns 0 and 1 of each row are displayed.
	    String[][] data = getData(context,widgetView);
	    widgetView.setTextViewText(R.id.widgetInfoLbl1, data[0][0]);
	    widgetView.setTextViewText(R.id.widgetInfoVal1, data[0][1]);
	    widgetView.setTextViewText(R.id.widgetInfoLbl2, data[1][0]);
	    widgetView.setTextViewText(R.id.widgetInfoVal2, data[1][1]);
	    widgetView.setTextViewText(R.id.widgetInfoLbl3, data[2][0]);
	    widgetView.setTextViewText(R.id.widgetInfoVal3, data[2][1]);
	    widgetView.setTextViewText(R.id.widgetInfoLbl4, data[3][0]);
	    widgetView.setTextViewText(R.id.widgetInfoVal4, data[3][1]);
	    widgetView.setTextViewText(R.id.widgetInfoLbl5, data[4][0]);
	    widgetView.setTextViewText(R.id.widgetInfoVal5, data[4][1]);
	    
	    appWidgetManager.updateAppWidget(widgetID, widgetView);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// super.onReceive runs first, so the standard widget broadcasts still reach onUpdate,
		// onEnabled and the other callbacks.
		if (intent.getAction().equalsIgnoreCase(ACTION_CHANGE)) {

		    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		    Bundle extras = intent.getExtras();
		    if (extras != null) {
		        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
		                AppWidgetManager.INVALID_APPWIDGET_ID);
		    }
		    // A tap without a valid widget id is ignored, and setData is not called.
		    if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
		        // setData runs before the redraw, so updateWidget reads the data after the tap has
		        // been recorded.
		        setData(context);
		        updateWidget(context,AppWidgetManager.getInstance(context), mAppWidgetId);
		    }
		}
	}

	/*** При удалении виджета вызывается этот метод.
	 * 
	 */
	  @Override
	  public void onDeleted(Context context, int[] appWidgetIds) {
	    super.onDeleted(context, appWidgetIds);
	   }

	/*** При удалении последнего виджета вызывается этот метод.
	 * 
	 */
	  @Override
	  public void onDisabled(Context context) {
	    super.onDisabled(context);
	  // Rebuilds the PendingIntent with the same receiver class and request code 0 as onEnabled,
	  // so AlarmManager.cancel matches it and stops the repeating alarm.
	  Intent intent = new Intent(context, CAWEvoProAlarmReceiver.class);
	   PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	   AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	   alarmManager.cancel(sender);
	  }
	  
	  /**
	    * Возвращает данные из базы и обновляет видимость элементов.
	    * 
	    * @param context текущий контекст
	    * @param widgetView виджет представления
	    * @return массив информации из базы
	    */
	   static String[][] getData(Context context, RemoteViews widgetView) {
	   	// A placeholder of five rows of three empty strings. Both branches below replace it: row
	   	// by row in smoking mode, or as a whole from getNoSmokeInfo.
	   	String[][] result = { { "", "", "" }, { "", "", "" }, { "", "", "" },
	   			{ "", "", "" }, { "", "", "" } };
	   	
	   	dHelper = new DataHelper(context);
	   	
	 	  // widgetPro_please is always hidden. widgetProNeed is shown only when
	 	  // getProversionStatus returns 0.
	 	  widgetView.setViewVisibility(R.id.widgetPro_please, View.GONE);
	 	  if(dHelper.getProversionStatus()==0){
	 		  widgetView.setViewVisibility(R.id.widgetProNeed, View.VISIBLE);
	 	  }else{
	 		 widgetView.setViewVisibility(R.id.widgetProNeed, View.GONE);
	 	  }
	 	  
	 	  // Smoking mode sets the button look and taskLimit by priority: task 3 is checked first,
	 	  // then task 1, then task 2.
	 	  if (dHelper.getNoSmokeMode() == false) {
	 		 widgetView.setViewVisibility(R.id.widgetTreeImg, View.GONE);
	 		 /* Если пользователь прошёл третье задание,
	 		  * то он больше не сможет курить.
	 		  */
	 			if(dHelper.isTask3Complete()){
	 				//Задание выполнено
	 				widgetView.setViewVisibility(R.id.widgetBtnSmoke, View.GONE);
	 				widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
	 		 		widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_smoke_selector);
	 		 		widgetView.setViewVisibility(R.id.layEndSmoke, View.VISIBLE);
	 				taskLimit = TASK_STOP;
	 			}else{
		 			//Состояние первого задания
	 				int cigaCount = dHelper.getCCount(1);
	 				// getTask1State receives the count from getCCount(1). A result of 2 is handled
	 				// as finished, 1 as active, and any other value falls through to the task 2
	 				// check.
	 				int t1State = dHelper.getTask1State(cigaCount);
		 			if(t1State == 2){
		 				//Задание завершено
		 				widgetView.setViewVisibility(R.id.widgetBtnSmoke, View.GONE);
		 				widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
				 		widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_smoke_selector);
				 		widgetView.setViewVisibility(R.id.layEndSmoke, View.VISIBLE);
		 				taskLimit = TASK_STOP;
		 			}else if(t1State == 1){
		 				//Задание активно
		 				widgetView.setTextViewText(R.id.layStopSmoke, "");
		 				widgetView.setViewVisibility(R.id.layEndSmoke, View.GONE);
		 		 		widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_stop_smoke_selector);
		 				widgetView.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
		 				widgetView.setViewVisibility(R.id.widgetBtnSmoke, View.VISIBLE);
		 				taskLimit = TASK_LIMIT1;
		 			}else{
		 				/* Если пользователь прошёл первое задание, то проверяем
		 				 * наличие второго.
		 				 */
		 				String[] nextLimitTask2 = dHelper.getTask2info(true);
		 				// Only element 4 of the task 2 info is used, as the limit in text form. A
		 				// null value means there is no second task.
		 				String limitS = nextLimitTask2[4];
		 				if(limitS!=null){
		 					//Второе задание есть
		 					int limit = 0;
		 					// A non-numeric limit leaves limit at 0, which the next check treats
		 					// as no active limit. Example: "15" gives 15 and the active branch,
		 					// while "abc" gives 0 and the plain button.
		 					try{
		 						 limit = Integer.parseInt(limitS);
		 					}catch(NumberFormatException nfe){
		 			    		
		 			    	}
		 					if(limit <= 0){
		 						taskLimit = 0;
		 						widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_smoke_selector);
		 						widgetView.setViewVisibility(R.id.widgetBtnSmoke, View.VISIBLE);
		 				 		widgetView.setViewVisibility(R.id.layEndSmoke, View.GONE);
		 				 		widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
		 					}else{
		 						//Второе задание активно
		 						widgetView.setTextViewText(R.id.layStopSmoke, dHelper.getFloorTime(limit));
		 						// Shows getFloorTime(limit) in layStopSmoke and switches to the
		 						// stop-style selector. The task 1 branch uses the same layout with
		 						// empty text.
		 						widgetView.setViewVisibility(R.id.layEndSmoke, View.GONE);
		 				 		widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_stop_smoke_selector);
		 						widgetView.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
		 						widgetView.setViewVisibility(R.id.widgetBtnSmoke, View.VISIBLE);
		 						taskLimit = TASK_LIMIT2;
		 					}
		 				}else{
		 					// No second task: plain button, both status layouts hidden, taskLimit
		 					// 0.
		 					widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
		 					widgetView.setViewVisibility(R.id.layEndSmoke, View.GONE);
		 					widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_smoke_selector);
		 					widgetView.setViewVisibility(R.id.widgetBtnSmoke, View.VISIBLE);
		 					taskLimit = 0;
		 				}
		 			}
	 			}
	 			
	 			// Rows are fetched for ids 1 to 5 in order. Row k of the result fills label/value
	 			// pair k of the widget.
	 			result[0] = dHelper.getInterfaceData(1);
	 			result[1] = dHelper.getInterfaceData(2);
	 			result[2] = dHelper.getInterfaceData(3);
	 			result[3] = dHelper.getInterfaceData(4);
	 			result[4] = dHelper.getInterfaceData(5);

	 			// Each entry of lines controls one pair in fieldArr: an entry of 0 hides the pair,
	 			// and any other value shows it.
	 			int[] lines = dHelper.getInterfaceLinesId();
	 			int i = 0;
	 			int index = 0;
	 			int[] fieldArr = { R.id.widgetInfoLbl1, R.id.widgetInfoVal1,
	 					R.id.widgetInfoLbl2, R.id.widgetInfoVal2, R.id.widgetInfoLbl3,
	 					R.id.widgetInfoVal3, R.id.widgetInfoLbl4, R.id.widgetInfoVal4,
	 					R.id.widgetInfoLbl5, R.id.widgetInfoVal5 };
	 			for (int j = 0; j < lines.length; j++) {
	 				i = lines[j];
	 				// Positions 0 to 3 map to themselves and every later position maps to 4, so
	 				// with more than five entries the extras all act on the fifth pair and the
	 				// last one wins. Example: lines {3, 0, 9} shows pair 1, hides pair 2, shows
	 				// pair 3, and leaves pairs 4 and 5 as in the layout.
	 				if(j == 0){
	 					index = 0;
	 				}else if(j==1){
	 					index = 1;
	 				}else if(j==2){
	 					index = 2;
	 				}else if(j==3){
	 					index = 3;
	 				}else{
	 					index = 4;
	 				}
	 				if (i == 0) {
	 					widgetView.setViewVisibility(fieldArr[index * 2],
	 							View.GONE);
	 					widgetView.setViewVisibility(
	 							fieldArr[index * 2 + 1], View.GONE);
	 				} else {
	 					widgetView.setViewVisibility(fieldArr[index * 2],
	 							View.VISIBLE);
	 					widgetView.setViewVisibility(
	 							fieldArr[index * 2 + 1], View.VISIBLE);
	 				}
	 			}
	 		} else {
	 			// No-smoke mode takes the rows whole from getNoSmokeInfo, hides the button and
	 			// status layouts, and shows the tree image. taskLimit is left unchanged here.
	 			result = dHelper.getNoSmokeInfo();
	 			widgetView.setViewVisibility(R.id.widgetBtnSmoke, View.GONE);
	 			widgetView.setViewVisibility(R.id.widgetTreeImg, View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.layEndSmoke, View.GONE);
	 			widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
	 			widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_smoke_selector);
	 			
	 			// All five pairs are forced visible, and getInterfaceLinesId is not consulted in
	 			// this mode.
	 			widgetView.setViewVisibility(R.id.widgetInfoLbl1,
	 					View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.widgetInfoVal1,
	 					View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.widgetInfoLbl2,
	 					View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.widgetInfoVal2,
	 					View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.widgetInfoLbl3,
	 					View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.widgetInfoVal3,
	 					View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.widgetInfoLbl4,
	 					View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.widgetInfoVal4,
	 					View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.widgetInfoLbl5,
	 					View.VISIBLE);
	 			widgetView.setViewVisibility(R.id.widgetInfoVal5,
	 					View.VISIBLE);
	 		}	  	
	     
	     return result;
	   }
	   
	   /**
	    * Установка времени и счетчиков заданий после
	    * нажатия на кнопку в виджете.
	    * @param context
	    */
	   private static void setData(Context context){
		   // Called from onReceive before the redraw, so taskLimit here is the value left by the
		   // previous getData call.
		   dHelper = new DataHelper(context);
		   // The task 2 state is taken before setSRecord is called. Keep this order if setSRecord
		   // can change what getTask2State returns.
		   int[] t2data = dHelper.getTask2State();
		   // A negative sId skips the task 2 update below.
		   long sId = dHelper.setSRecord();
		   // Only TASK_LIMIT1 triggers setTask1Stress. The second task is handled through the
		   // t2data check instead.
		   if (taskLimit == TASK_LIMIT1) {
			   dHelper.setTask1Stress();
		   }
		   // Needs both a non-negative id and a non-null task 2 state. Element 1 of that state is
		   // passed together with the id.
		   if(sId >= 0 && t2data != null){
			   dHelper.setTask2Stress(t2data[1], sId);
		   }
		   // The confirmation toast is shown whatever the calls above did.
		   Toast.makeText(context, R.string.msgSmokeComplete, Toast.LENGTH_SHORT).show();
	   }
	
}
