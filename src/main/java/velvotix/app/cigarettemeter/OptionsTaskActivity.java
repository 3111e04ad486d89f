package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;

/**
 * Screen for the smoking goals. Goals 1–3 each have a container, an info row shown while the goal
 * exists, and an options layout for creating or editing it. The extra time window edited with goal
 * 2 is stored as task 4 through setTask4, editTask4, getTask4info and removeTask(4). Each goal
 * keeps three flags: in edit mode, active in storage, and container highlighted.
 */
public class OptionsTaskActivity extends BaseActivity{
	
	// метка экрана для Google Analytics
	private static final String GA_SCREEN_LABEL = "TASK SETTINGS TAB";
	
	// help pages constants
	private static final int HELP_TASKLBL_PAGENUMBER = 20;
	/**
	 * Passed as the targetPage extra to HelperActivity.
	 */
	private static final int HELP_TASK1_PAGENUMBER = 22;
	private static final int HELP_TASK2_PAGENUMBER = 23;
	private static final int HELP_TASK3_PAGENUMBER = 24;;
	
	private static final int TIMEUNIT_COUNT = 2; // кол-во единиц времени (часы, дни и т.д.)
	
	private boolean task1inEditMode = false; // режим редактирования настроек 1-й цели
	private boolean task1active = false; // цель 1 активна
	private boolean task1contActive = false; // активная выделенная цель 1.
	private boolean editable = true; // флаг обозночающий, можно ли изменять настройки цели
	
	private boolean task2inEditMode = false; // режим редактирования настроек 2-й цели
	private boolean task2active = false; // цель 2 активна
	private boolean task2contActive = false; // активная выделенная цель 2.
	
	private boolean task3inEditMode = false; // режим редактирования настроек 3-й цели
	private boolean task3active = false; // цель 3 активна
	private boolean task3contActive = false; // активная выделенная цель 3.
	private boolean editable3 = true; // флаг обозночающий, можно ли изменять настройки цели
	
	private RelativeLayout task1Cont, task2Cont, task3Cont;
	private RelativeLayout layTask1Opt, layTask1Info, layTask2Opt, layTask2Info, layTask3Opt, layTask3Info; // основные разметки
	private LinearLayout Task1InfoBtnsCont; // контейнер кнопок 1 задачи
	private LinearLayout Task2InfoBtnsCont; // контейнер кнопок 2 задачи
	private LinearLayout Task3InfoBtnsCont;
	private EditText Task1OptInput1; // поле ввода количества времени для цели 1
	private EditText Task1OptInput2; // поле ввода расхода сигарет для цели 1
	private Spinner Task1OptSpn; // единица времени для цели 1
	private EditText Task2OptInput1; // поле ввода интервала для цели 2
	private EditText Task2OptInput2; // поле ввода расхода сигарет для цели 2
	private Spinner Task2OptSpn; // единица времени для цели 2
	private Button Task3DateBtn; // поле дата для цели 3
	private Button Task3OptBtnOk; // кнопка сохранения для цели 3
	private Spinner Task4Spn1; // поле времени от для цели 4
	private Spinner Task4Spn2; // поле времени до для цели 4
	private CheckBox chkTask4; // чекбокс - вкл/выкл доп.цель
	private int startWeekday = 0; // Первый день недели в календаре (0 - воскресенье)
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Locals default to false when there is no saved state, so a fresh start shows info rows
		// or nothing.
		boolean editorOpened = false; // открыт редактор цели 1
		boolean editor2Opened = false; // открыт редактор цели 2
		boolean editor3Opened = false; // открыт редактор цели 3
		startWeekday = getStartWeekDay(); // получаем начальный день недели
		
		// Restored values only decide which layout is visible. The goals themselves are reloaded
		// from storage below, and showTaskInfo recomputes editable and editable3 for active goals.
		if (savedInstanceState != null) {
			// Востанавливаем данные
			task1inEditMode = savedInstanceState.getBoolean("task1inEditMode");
			editorOpened = savedInstanceState.getBoolean("editorOpened");
			task1contActive = savedInstanceState.getBoolean("task1contActive");
			editable = savedInstanceState.getBoolean("editable");
			
			task2inEditMode = savedInstanceState.getBoolean("task2inEditMode");
			editor2Opened = savedInstanceState.getBoolean("editor2Opened");
			task2contActive = savedInstanceState.getBoolean("task2contActive");
			
			task3inEditMode = savedInstanceState.getBoolean("task3inEditMode");
			editor3Opened = savedInstanceState.getBoolean("editor3Opened");
			task3contActive = savedInstanceState.getBoolean("task3contActive");
			editable3 = savedInstanceState.getBoolean("editable3");
		}

    	// Установка разметки.
		setContentView(R.layout.activity_tab_task);

		// Настраиваем задачу 1.
		
		// Инициализируем поля формы
		task1Cont = (RelativeLayout)findViewById(R.id.task1Cont); // контейнер цели 1
		layTask1Opt = (RelativeLayout)findViewById(R.id.layTask1Opt); // основной лэйаут настройки цели 1
		layTask1Info = (RelativeLayout)findViewById(R.id.layTask1Info); // Лэйаут информационной строки цели 1
		TextView taskLbl1 = (TextView) findViewById(R.id.taskLbl1); // лабел-заглавие для цели 1
		Task1OptInput1 = (EditText) findViewById(R.id.Task1OptInput1); // поле ввода количества времени для цели 1
		Task1OptInput2 = (EditText) findViewById(R.id.Task1OptInput2); // поле ввода расхода сигарет для цели 1
		final Button Task1OptBtnOk = (Button) findViewById(R.id.Task1OptBtnOk); // кнопка сохранения для цели 1
		Task1OptSpn = (Spinner) findViewById(R.id.Task1OptSpn); // единица времени для цели 1
		Button Task1OptBtnCancel = (Button) findViewById(R.id.Task1OptBtnCancel); // кнопка отмены для цели 1
		
		Task1InfoBtnsCont = (LinearLayout) findViewById(R.id.Task1InfoBtnsCont); // кнопки для настройки цели 1
		Button Task1InfoBtnEdit = (Button) findViewById(R.id.Task1InfoBtnEdit); // кнопка редактирования для цели 1
		Button Task1InfoBtnDelete = (Button) findViewById(R.id.Task1InfoBtnDelete); // кнопка удаления для цели 1
		
		task2Cont = (RelativeLayout)findViewById(R.id.task2Cont); // контейнер цели 2
		layTask2Opt = (RelativeLayout)findViewById(R.id.layTask2Opt); // основной лэйаут настройки цели 2
		layTask2Info = (RelativeLayout)findViewById(R.id.layTask2Info); // Лэйаут информационной строки цели 2
		TextView taskLbl2 = (TextView) findViewById(R.id.taskLbl2); // лабел-заглавие для цели 2
		Task2OptInput1 = (EditText) findViewById(R.id.Task2OptInput1); // поле ввода интервала для цели 2
		Task2OptInput2 = (EditText) findViewById(R.id.Task2OptInput2); // поле ввода расхода сигарет для цели 2
		final Button Task2OptBtnOk = (Button) findViewById(R.id.Task2OptBtnOk); // кнопка сохранения для цели 2
		Task2OptSpn = (Spinner) findViewById(R.id.Task2OptSpn); // единица времени для цели 2
		Button Task2OptBtnCancel = (Button) findViewById(R.id.Task2OptBtnCancel); // кнопка отмены для цели 2
		
		Task2InfoBtnsCont = (LinearLayout) findViewById(R.id.Task2InfoBtnsCont); // кнопки для настройки цели 2
		Button Task2InfoBtnEdit = (Button) findViewById(R.id.Task2InfoBtnEdit); // кнопка редактирования для цели 2
		Button Task2InfoBtnDelete = (Button) findViewById(R.id.Task2InfoBtnDelete); // кнопка удаления для цели 2
		
		Task4Spn1 = (Spinner) findViewById(R.id.Task4Spn1); // поле времени от для цели 4
		Task4Spn2 = (Spinner) findViewById(R.id.Task4Spn2); // поле времени до для цели 4
		
		task3Cont = (RelativeLayout)findViewById(R.id.task3Cont); // контейнер цели 3
		layTask3Opt = (RelativeLayout)findViewById(R.id.layTask3Opt); // основной лэйаут настройки цели 3
		layTask3Info = (RelativeLayout)findViewById(R.id.layTask3Info); // Лэйаут информационной строки цели 3
		TextView taskLbl3 = (TextView) findViewById(R.id.taskLbl3); // лабел-заглавие для цели 3
		Task3DateBtn = (Button) findViewById(R.id.Task3OptInput1); // поле датавремя для цели 3
		Task3OptBtnOk = (Button) findViewById(R.id.Task3OptBtnOk); // кнопка сохранения для цели 3
		Button Task3OptBtnCancel = (Button) findViewById(R.id.Task3OptBtnCancel); // кнопка отмены для цели 3
		
		Task3InfoBtnsCont = (LinearLayout) findViewById(R.id.Task3InfoBtnsCont); // кнопки для настройки цели 3
		Button Task3InfoBtnEdit = (Button) findViewById(R.id.Task3InfoBtnEdit); // кнопка редактирования для цели 3
		Button Task3InfoBtnDelete = (Button) findViewById(R.id.Task3InfoBtnDelete); // кнопка удаления для цели 3
		
		// проверяем активность задач
		RelativeLayout taskNoSmokeMode = (RelativeLayout)findViewById(R.id.taskNoSmokeMode); // информационная строка нп режим без курения
		// No-smoke mode only hides the three containers. All views below are still wired, so
		// handlers and state saving run as usual.
		if (getNoSmokeMode() == true){
			//выключаем задачи
			taskNoSmokeMode.setVisibility(View.VISIBLE);
			task1Cont.setVisibility(View.GONE);
			task2Cont.setVisibility(View.GONE);
			task3Cont.setVisibility(View.GONE);
		} else {
			// включаем задачи
			taskNoSmokeMode.setVisibility(View.GONE);
			task1Cont.setVisibility(View.VISIBLE);
			task2Cont.setVisibility(View.VISIBLE);
			task3Cont.setVisibility(View.VISIBLE);
			
		}

		// Activity is read from storage on every create, never from the saved bundle.
		task1active = isTaskActive(1); // цель 1 активна
		task2active = isTaskActive(2); // цель 2 активна
		task3active = isTaskActive(3); // цель 3 активна
		
		// если сохраненное состояние, показываем сохраненное состояние, если нет то загружаем соответсвующее
		if (editorOpened == true){
			// Пользователь настраивал цель 1. Показываем лэайаут настройки цели 1
			layTask1Opt.setVisibility(View.VISIBLE);
			layTask1Info.setVisibility(View.GONE);
		} else {
			// Пользователь НЕ настраивал цель 1. Показываем лэйаут информации о цели 1 / лэйаут настройки, в зависимости от активности цели 1
			if (task1active == true) {
				showTaskInfo(1);
				if (task1contActive == true){
					setTask1ContActive(true);  // устанавливаем контейнер 1 активным
				}
			} else {
				layTask1Opt.setVisibility(View.GONE);
				layTask1Info.setVisibility(View.GONE);
			}
		}
		if (editor2Opened == true){
			// Пользователь настраивал цель 2. Показываем лэайаут настройки цели 2
			layTask2Opt.setVisibility(View.VISIBLE);
			layTask2Info.setVisibility(View.GONE);
		} else {
			// Пользователь НЕ настраивал цель 2. Показываем лэйаут информации о цели 2 / лэйаут настройки, в зависимости от активности цели 2
			if (task2active == true) {
				showTaskInfo(2);
				if (task2contActive == true){
					setTask2ContActive(true);  // устанавливаем контейнер 2 активным
				}
			} else {
				layTask2Opt.setVisibility(View.GONE);
				layTask2Info.setVisibility(View.GONE);
			}
		}
		if (editor3Opened == true){
			// Пользователь настраивал цель 3. Показываем лэайаут настройки цели 3
			layTask3Opt.setVisibility(View.VISIBLE);
			layTask3Info.setVisibility(View.GONE);
		} else {
			// Пользователь НЕ настраивал цель 3. Показываем лэйаут информации о цели 3 / лэйаут настройки, в зависимости от активности цели 3
			if (task3active == true) {
				showTaskInfo(3);
				if (task3contActive == true){
					setTask3ContActive(true);  // устанавливаем контейнер 3 активным
				}
			} else {
				layTask3Opt.setVisibility(View.GONE);
				layTask3Info.setVisibility(View.GONE);
			}
		}
		
		
		

		
		
		
		// Функция выделения полясайта цели при касании(кроме кнопок) для цели 1
		task1Cont.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// смотрим результат выполненения задачи
				if (layTask1Info.isShown()){
					// если заключительный лэйаут показан, значит задача выполнена или провалена
					// ничего при этом не делаем, но выделяем и снимаем выделение кнопок
					if (Task1InfoBtnsCont.isShown()) {
						// если кнопки ПОКАЗАНЫ, то снимаем с них выделение
						setTask1ContActive(false); // снимаем выделение с кнопок
					} else {
						// если кнопки СКРЫТЫ, то выделяем их
						setTask1ContActive(true); // выделяем кнопки
					} 
				}
			}
		});		
		// Функция при касании на лабел-заглавии для цели 1
		taskLbl1.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// смотрим результат выполненения задачи
				if (layTask1Info.isShown() || task1inEditMode){
					// если заключительный лэйаут показан, значит задача выполнена или провалена
					// ничего при этом не делаем, но выделяем и снимаем выделение кнопок
					if (task1inEditMode == false) {
						if (Task1InfoBtnsCont.isShown()) {
							// если кнопки ПОКАЗАНЫ, то снимаем с них выделение
							setTask1ContActive(false); // снимаем выделение с кнопок
						} else {
							// если кнопки СКРЫТЫ, то выделяем их
							setTask1ContActive(true); // выделяем кнопки
						} 
					}
				} else {
					if (layTask1Opt.isShown()) {
						// если показан лэйаут настройки, скрываем его
						layTask1Opt.setVisibility(View.GONE);
					} else {
						// если лэйаут настройки СКРЫТ, показываем его
						layTask1Opt.setVisibility(View.VISIBLE);
					}
				}
			}
		});		
		// Функция выделения полясайта цели при касании(кроме кнопок) для цели 2
		task2Cont.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// смотрим результат выполненения задачи
				if (layTask2Info.isShown()){
					// если заключительный лэйаут показан, значит задача выполнена или провалена
					// ничего при этом не делаем, но выделяем и снимаем выделение кнопок
					if (Task2InfoBtnsCont.isShown()) {
						// если кнопки ПОКАЗАНЫ, то снимаем с них выделение
						setTask2ContActive(false); // снимаем выделение с кнопок
					} else {
						// если кнопки СКРЫТЫ, то выделяем их
						setTask2ContActive(true); // выделяем кнопки
					} 
				}
			}
		});		
		// Функция при касании на лабел-заглавии для цели 2
		taskLbl2.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// смотрим результат выполненения задачи
				if (layTask2Info.isShown() || task2inEditMode){
					// если заключительный лэйаут показан, значит задача выполнена или провалена
					// ничего при этом не делаем, но выделяем и снимаем выделение кнопок
					if (task2inEditMode == false) {
						if (Task2InfoBtnsCont.isShown()) {
							// если кнопки ПОКАЗАНЫ, то снимаем с них выделение
							setTask2ContActive(false); // снимаем выделение с кнопок
						} else {
							// если кнопки СКРЫТЫ, то выделяем их
							setTask2ContActive(true); // выделяем кнопки
						} 
					}
				} else {
					if (layTask2Opt.isShown()) {
						// если показан лэйаут настройки, скрываем его
						layTask2Opt.setVisibility(View.GONE);
					} else {
						// если лэйаут настройки СКРЫТ, показываем его
						layTask2Opt.setVisibility(View.VISIBLE);
					}
				}
			}
		});		
		// Функция выделения полясайта цели при касании(кроме кнопок) для цели 3
		task3Cont.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// смотрим результат выполненения задачи
				if (layTask3Info.isShown()){
					// если заключительный лэйаут показан, значит задача выполнена или провалена
					// ничего при этом не делаем, но выделяем и снимаем выделение кнопок
					if (Task3InfoBtnsCont.isShown()) {
						// если кнопки ПОКАЗАНЫ, то снимаем с них выделение
						setTask3ContActive(false); // снимаем выделение с кнопок
					} else {
						// если кнопки СКРЫТЫ, то выделяем их
						setTask3ContActive(true); // выделяем кнопки
					} 
				}
			}
		});		
		// Функция при касании на лабел-заглавии для цели 3
		taskLbl3.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// смотрим результат выполненения задачи
				if (layTask3Info.isShown() || task3inEditMode){
					// если заключительный лэйаут показан, значит задача выполнена или провалена
					// ничего при этом не делаем, но выделяем и снимаем выделение кнопок
					if (task3inEditMode == false) {
						if (Task3InfoBtnsCont.isShown()) {
							// если кнопки ПОКАЗАНЫ, то снимаем с них выделение
							setTask3ContActive(false); // снимаем выделение с кнопок
						} else {
							// если кнопки СКРЫТЫ, то выделяем их
							setTask3ContActive(true); // выделяем кнопки
						} 
					}
				} else {
					if (layTask3Opt.isShown()) {
						// если показан лэйаут настройки, скрываем его
						layTask3Opt.setVisibility(View.GONE);
					} else {
						// если лэйаут настройки СКРЫТ, показываем его
						layTask3Opt.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		
		// Функция кнопки удаления для цели 1
      	Task1InfoBtnDelete.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
				showDialog(TASK1_DELETE_DIALOG); // показываем диалог, подтвержденя
			}
      	});	
		// Функция кнопки редактировать для цели 1
      	Task1InfoBtnEdit.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
      			showEditMode(1); // запускаем режим редактирования
      			setTask1ContActive(false); // выключаем кнопки
			}
      	});	
		// Функция кнопки для лэйаута Настройки цели 1
      	Task1OptBtnCancel.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
      			if (task1inEditMode){
      				showTaskInfo(1); // показываем инфо (отменяем редактирование)
      			} else {
      				// скрываем лэйаут Опций
      				layTask1Opt.setVisibility(View.GONE);
      			}
			}
      	});	
		// Функция кнопки кнопки сохранения для лэйаута Настройки цели 1
      	Task1OptBtnOk.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
				// получаем данные из полей и проверяем на правильность введенные в поля значения
      			boolean toSetTask = true; // флаг возможно ли установить данные цели в DB
				String val = Task1OptInput1.getText().toString();
				float digit = 0;
				
				// Empty or non-numeric text leaves digit at 0, which is rejected below. The parse
				// failure is also reported to analytics.
				try {
					digit = Float.parseFloat(val);
				} catch (NumberFormatException e) {
					sendGASimpleExeption("OptionsTaskActivity:Task1OptBtnOk. NumberFormatException:"+e, true);
	            }
				// проверяем ввбранное количество времени
				if (digit <= 0) {
					// неправильное значение, временной промежуток цели не может быть меньше или равен нулю
					toSetTask = false;
				}

				// получаем введенный расход сигарет
				String val2 = Task1OptInput2.getText().toString();
				float digit2 = 0;
				// Consumption is not range-checked: empty or unparsable text is saved as 0, and
				// negative values pass.
				try {
					digit2 = Float.parseFloat(val2);
				} catch (NumberFormatException e) {
				}
				

				// получаем выбранную единицу времени цели
				int unit = Task1OptSpn.getSelectedItemPosition();
				// getSelectedItemPosition returns -1 when nothing is selected, which blocks
				// saving.
				if ((unit < 0) && (toSetTask)){
					// неправильное значение, единица времени отрицательна
					toSetTask = false;
				}
				
				// проверяем что нам делать: фиксировать данные или ничего не делать
				if (toSetTask != true) {
					// данные неверны, ничего не сохраняем
				} else {
					// On an edit, the new values are compared with the stored ones. An unchanged
					// save shows the error toast and keeps the cigarette indicator; any change
					// clears it. Either way the info row is shown again.
					if (task1inEditMode) {
						// цель отредактирована
						// смотрим что отредактировано, чтобы сбросить индикатор правильно
						String[] t1PreModInfo = getTask1info(false, false); // получаем данные до редактирования
						float preMod1 = 0;
						float preMod2 = 0;
						int preMod3 = 0;
						// Parse order is index 1, then 3, then 2. If one throws, the later ones
						// stay 0, so the comparison below reports a change.
						try {
							preMod1 = Float.parseFloat(t1PreModInfo[1]);
							preMod3 = Integer.parseInt(t1PreModInfo[3]);
							preMod2 = Float.parseFloat(t1PreModInfo[2]);
						} catch (NumberFormatException e) {
			            }
						
						// Exact comparison of parsed floats, so text that differs only in form
						// counts as unchanged. Stored "2.5" and typed "2.50" both parse to 2.5.
						if ((preMod1 == digit) && (preMod2 == digit2) && (preMod3 == unit)){
							// ничего не отредактировано
							Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editError, Toast.LENGTH_LONG).show();
						} else {
							// цель успешно отредактирована
							editTask1(digit, digit2, unit);
							clearTaskStress(1); // отчищаем индикатор сигарет
							Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editSuccess, Toast.LENGTH_LONG).show();
							sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Edit Task", "Task 1", 1L);
						}
						showTaskInfo(1); // показываем инфо
						return;
					} else {
						// попытаться сохранить введенные значения
						if (setTask1(digit, digit2, unit) == true){
							// сохранение прошло успешно
							showDialog(TASK1_AFTERSAVE_DIALOG);	// показываем диалог, с информацией где искать установленную цель
							showTaskInfo(1); // показываем инфо
							sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Create Task", "Task 1", 1L);
						} else {
							Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1saveError, Toast.LENGTH_LONG).show();
							sendGASimpleExeption("OptionsTaskActivity:Task1OptBtnOk. не удалось содать цель", true);
						}
					}
					
				}
			}
      	});
      	
		
		// Заполняем спинер 1 доступными единицами времени
		String[] timeUnits = getResources().getStringArray(R.array.taskTimeUnits); // получаем массив единиц времени
		ArrayAdapter<String> timeUnitsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeUnits); // подключаем к нему массив
		timeUnitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Task1OptSpn.setAdapter(timeUnitsAdapter); // устанавливаем Адаптер на спинер
		
		// Для поля количеству времени слушатель измениния текста, для проверки на правильность ввода
		Task1OptInput1.addTextChangedListener(new TextWatcher() {
			  public void afterTextChanged(Editable s) {
			  }
			  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			  }
			  // Also runs on setText from showEditMode, so the OK button follows the stored value
			  // when editing begins. Only the time amount gates the button; consumption and unit
			  // are checked on save.
			  public void onTextChanged(CharSequence s, int start, int before, int count) {
				// получаем данные из поля
				String val = Task1OptInput1.getText().toString();
				float digit = 0;
				
				try {
					digit = Float.parseFloat(val);
				} catch (NumberFormatException e) {
	            }
				// блокируем кнопку, если значение не положительное
				if (digit > 0) {
					// значение верное
					Task1OptBtnOk.setEnabled(true);
				} else {
					// значение неверное, блокируем кнопку
					Task1OptBtnOk.setEnabled(false);
				}
				
			  }
		});
		
		
		
		
		
		
		// функции для кнопок задачи 2
		// Функция кнопки удаления для цели 2
      	Task2InfoBtnDelete.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
				showDialog(TASK2_DELETE_DIALOG); // показываем диалог, подтвержденя
			}
      	});	
		// Функция кнопки редактировать для цели 2
      	Task2InfoBtnEdit.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
      			showEditMode(2); // запускаем режим редактирования
      			setTask2ContActive(false); // выключаем кнопки
			}
      	});	
		// Функция кнопки для лэйаута Настройки цели 2
      	Task2OptBtnCancel.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
      			if (task2inEditMode){
      				showTaskInfo(2); // показываем инфо (отменяем редактирование)
      			} else {
      				// скрываем лэйаут Опций
      				layTask2Opt.setVisibility(View.GONE);
      			}
			}
      	});	
		// Функция кнопки кнопки сохранения для лэйаута Настройки цели 2
      	Task2OptBtnOk.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
      			
      			// проверка на совпадение времени доп.цели. Если совпадает, данные не сохраняются
      			if (!((chkTask4.isChecked()) && (Task4Spn1.getSelectedItemPosition() == Task4Spn2.getSelectedItemPosition()))) {
      			
					// получаем данные из полей и проверяем на правильность введенные в поля значения
	      			boolean toSetTask = true; // флаг возможно ли установить данные цели в DB
					String val = Task2OptInput1.getText().toString();
					int digit = 0;
					
					try {
						// The interval must be a whole number. "1.5" passes the text watcher's
						// float check but fails here, leaving digit at 0, so nothing is saved.
						digit = Integer.parseInt(val);
					} catch (NumberFormatException e) {
						Log.d(BaseApp.TAG, "OptionsTaskActivity. Task2OptBtnOk NumberFormatException:"+e.getMessage());
						sendGASimpleExeption("OptionsTaskActivity:Task2OptBtnOk. NumberFormatException:"+e, true);
		            }
					// проверяем ввбранный интервал
					if (digit <= 0) {
						// неправильное значение, временной промежуток цели не может быть меньше или равен нулю
						toSetTask = false;
					}
	
					// получаем введенный расход сигарет
					String val2 = Task2OptInput2.getText().toString();
					float digit2 = 0;
					try {
						digit2 = Float.parseFloat(val2);
					} catch (NumberFormatException e) {
					}
					
	
					// получаем выбранную единицу времени цели
					int unit = Task2OptSpn.getSelectedItemPosition();
					if ((unit < 0) && (toSetTask)){
						// неправильное значение, единица времени отрицательна
						toSetTask = false;
					}
					
					// получаем значение чекбокса оповещений
					CheckBox chkTask2Notic = (CheckBox) findViewById(R.id.chkTask2Notic);
					boolean notic = chkTask2Notic.isChecked();
					
					// проверяем что нам делать: фиксировать данные или ничего не делать
					if (toSetTask != true) {
						// данные неверны, ничего не сохраняем
					} else {
						// пробуем сохранить данные.
						if (task2inEditMode) {
							// цель отредактирована
							// смотрим что отредактировано, чтобы сбросить индикатор правильно
							int saveState = 0; // Флаг сохранения настроек (0 нет ничего, 1 только уведомления/доп.цель, 2 интервал опроса)
							
							String[] t2PreModInfo = getTask2info(false); // получаем данные до редактирования
							int preMod1 = 0;
							float preMod2 = 0;
							int preMod3 = 0;
							boolean preMod4 = false;
							// Notifications count as on only when info[5] is exactly "1"; null or
							// any other value counts as off.
							if ((t2PreModInfo[5] != null) && (t2PreModInfo[5].equals("1"))){
								preMod4 = true;
							}
							try {
								preMod1 = Integer.parseInt(t2PreModInfo[1]);
								preMod3 = Integer.parseInt(t2PreModInfo[3]);
								preMod2 = Float.parseFloat(t2PreModInfo[2]);
							} catch (NumberFormatException e) {
				            }
							
							// записываем изменения по уведомлению
							if (preMod4 != notic){
								setTask2Notic(notic); // записываем данные уведомления
								saveState = 1;
							}
							
							// записываем изменения по доп.цель
							int[] t4PreMod = getTask4info(); // получаем данные до редактирования
							int t4active;
							
							if (chkTask4.isChecked()){t4active = 1;} else {t4active = 0;} // получаем значения доп.цели
							
							// Index 0 is the active flag as 1 or 0; indices 1 and 2 are the start
							// and end spinner positions. Any difference rewrites the whole extra
							// window.
							if ((t4PreMod[0] != t4active) || (t4PreMod[1] != Task4Spn1.getSelectedItemPosition()) || (t4PreMod[2] != Task4Spn2.getSelectedItemPosition())){
								editTask4(chkTask4.isChecked(), Task4Spn1.getSelectedItemPosition(), Task4Spn2.getSelectedItemPosition()); // записываем доп.цель.
								saveState = 1;
							}
							
							// This check runs last so that a changed interval, value or unit sets
							// saveState to 2 even when notifications or the extra window also
							// changed.
							if ((preMod1 != digit) || (preMod2 != digit2) || (preMod3 != unit)){
								editTask2(digit, digit2, unit);
								clearTaskStress(2); // отчищаем индикатор сигарет
								saveState = 2;
							}
							
							// Any saved change shows the success text; 0 shows the "nothing changed" error.
							if (saveState == 2) {
								clearTaskStress(2); // отчищаем индикатор сигарет
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editSuccess, Toast.LENGTH_LONG).show();
								sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Edit Task", "Task 2", 1L);
							} else if (saveState == 1) {
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editSuccess, Toast.LENGTH_LONG).show();
								sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Edit Task", "Task 2", 1L);
							} else {
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editError, Toast.LENGTH_LONG).show();
							}
							
							showTaskInfo(2); // показываем инфо
							return;
						} else {
							// сохраняем цель в БД
							if ((setTask2(digit, digit2, unit, notic)) && (setTask4((chkTask4.isChecked()), Task4Spn1.getSelectedItemPosition(), Task4Spn2.getSelectedItemPosition()) == true)){
								// сохранение прошло успешно
								showDialog(TASK2_AFTERSAVE_DIALOG);	// показываем диалог, с информацией где искать установленную цель
								showTaskInfo(2); // показываем инфо
								sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Create Task", "Task 2", 1L);
							} else {
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1saveError, Toast.LENGTH_LONG).show();
								sendGASimpleExeption("OptionsTaskActivity:Task2OptBtnOk. не удалось содать цель", true);
							}
						}
						
						
					}
					
	      			} else {
		      			// время начала и конца доп.цели совпадает
		      			showDialog(TASK4_FAIL_DIALOG);	// показываем диалог с ошибкой данных доп.цели
		      		}
				}
      	});
      	
		
		// Заполняем спинер 2 доступными единицами времени
		String[] intervalUnits = getResources().getStringArray(R.array.taskIntervalUnits); // получаем массив единиц времени
		ArrayAdapter<String> intervalUnitsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, intervalUnits); // подключаем к нему массив
		intervalUnitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Task2OptSpn.setAdapter(intervalUnitsAdapter); // устанавливаем Адаптер на спинер
		
		// Для поля интервала слушатель измениния текста, для проверки на правильность ввода
		Task2OptInput1.addTextChangedListener(new TextWatcher() {
			  public void afterTextChanged(Editable s) {
			  }
			  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			  }
			  public void onTextChanged(CharSequence s, int start, int before, int count) {
				// получаем данные из поля
				String val = Task2OptInput1.getText().toString();
				float digit = 0;
				
				try {
					digit = Float.parseFloat(val);
				} catch (NumberFormatException e) {
	            }
				// блокируем кнопку, если значение не положительное
				if (digit > 0) {
					// значение верное
					Task2OptBtnOk.setEnabled(true);
				} else {
					// значение неверное, блокируем кнопку
					Task2OptBtnOk.setEnabled(false);
				}
				
			  }
		});
		
		// заполняем спинеры 4 времени для дополнительной цели для задачи 2
		String[] timeUnits2;
		// startWeekday 0 selects the USA resource arrays and formats throughout this class; any
		// other value selects the default ones.
		if (startWeekday == 0){
			timeUnits2 = getResources().getStringArray(R.array.dayTimeUnitsUSA); // получаем массив единиц времени
		} else {
			timeUnits2 = getResources().getStringArray(R.array.dayTimeUnits); // получаем массив единиц времени
		}
		ArrayAdapter<String> T2UnitsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeUnits2); // подключаем к нему массив
		T2UnitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Task4Spn1.setAdapter(T2UnitsAdapter); // устанавливаем Адаптер на спинер
		Task4Spn2.setAdapter(T2UnitsAdapter); // устанавливаем Адаптер на спинер
		// Both spinners share one adapter and so offer the same list. The right one starts at
		// position 8, and both stay disabled until the checkbox is ticked.
		Task4Spn2.setSelection(8); // устанавливаем начальное значение правого спинера
		Task4Spn1.setEnabled(false); // выключаем
		Task4Spn2.setEnabled(false); // выключаем
		
		// чекбокс доп.цели
		chkTask4 = (CheckBox) findViewById(R.id.chkTask4);
		// включаем/выключаем спинеры доп.цели вместе с чекбоксом
		chkTask4.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	         public void onCheckedChanged(CompoundButton buttonView, 
	          boolean isChecked)
	          {
	           if (isChecked){
	        	   // кнопка нажата
	        	   Task4Spn1.setEnabled(true); // включаем
	   			   Task4Spn2.setEnabled(true); // включаем
	           } else {
	        	   // кнопка Не нажата
	        	   Task4Spn1.setEnabled(false); // выключаем
	   			   Task4Spn2.setEnabled(false); // выключаем
	           }
	          }
		});
		
		
		// функции для кнопок задачи 3
		
		// Функция кнопки удаления для цели 3
      	Task3InfoBtnDelete.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
				showDialog(TASK3_DELETE_DIALOG); // показываем диалог, подтвержденя
			}
      	});	
		// Функция кнопки редактировать для цели 3
      	Task3InfoBtnEdit.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
      			showEditMode(3); // запускаем режим редактирования
      			setTask3ContActive(false); // выключаем кнопки
      			// In this class the OK button is enabled only here and when a date comes back from
      			// the picker. The stored date is already valid, so an edit can be saved without
      			// picking again.
      			Task3OptBtnOk.setEnabled(true);
			}
      	});	
		// Функция кнопки для лэйаута Настройки цели 3
      	Task3OptBtnCancel.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
      			if (task3inEditMode){
      				showTaskInfo(3); // показываем инфо (отменяем редактирование)
      			} else {
      				// скрываем лэйаут Опций
      				layTask3Opt.setVisibility(View.GONE);
      			}
			}
      	});	
		// Функция кнопки кнопки сохранения для лэйаута Настройки цели 3
      	Task3OptBtnOk.setOnClickListener(new OnClickListener() {			
      		@Override
			public void onClick(View v) {
      			
				// получаем данные из поля и проверяем на правильность введенные в поля значения
      			String date = Task3DateBtn.getText().toString(); // получаем дату выбранную из поля
      			boolean toSetTask = false; // флаг возможно ли установить данные цели в DB
				// The button text starts as the optTask_t3val string. Saving needs a picked date,
				// so that text or empty text gives the error toast.
				if ((!date.equals(getResources().getString(R.string.optTask_t3val))) && (!date.equals(""))){
					// проверка успешно
					toSetTask = true;
				}
				
				// получаем значение чекбокса оповещений
				CheckBox chkTask3Notic = (CheckBox) findViewById(R.id.chkTask3Notic);
				
				// проверяем что нам делать: фиксировать данные или выводить сообщение об ошибке
				if (toSetTask != true) {
					// проверка прошла безуспешно, вывод сообщения об ошибке
					Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t3saveError, Toast.LENGTH_LONG).show();
				} else {
					// пробуем сохранить данные.
					String sqlDate = null; // 1. конвертируем дату в формат необходимый для сохранения в БД (число таймстэмпа)
					String dateFormat;
					// The format must be the same one used to write the button text in
					// onActivityResult and showEditMode, or the text cannot be parsed back.
					if (startWeekday == 0){
						dateFormat = getResources().getString(R.string.datetimeFormatUSA);
					} else {
						dateFormat = getResources().getString(R.string.datetimeFormat);
					}
					// A timestamp of 0 or below counts as a failed conversion and is reported.
					int timeStamp = getTimestampFromDatetime(date, dateFormat);
					if (timeStamp > 0){
						// конвертация прошла успешно, возвращаем число таймстэмпа
						sqlDate = Integer.toString(timeStamp);
					}
					
					if (sqlDate != null) {
						// конвертация завершена, переходим к записи данных, в зависимости от того где мы находимся (редактирование или создание цели)
						if (task3inEditMode) {
							// цель отредактирована
								
							int[] t3data = getTask3info();
							
							int t3notic;
							if (chkTask3Notic.isChecked()){t3notic = 1;} else {t3notic = 0;}
							
							if ((t3data[0] == timeStamp) && (t3data[3] == t3notic)){
								// ничего не отредактировано
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editError, Toast.LENGTH_LONG).show();
							} else {
								// цель успешно отредактирована
								editTask3(timeStamp, (chkTask3Notic.isChecked())); // записываем данные для цели 3
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t3editSuccess, Toast.LENGTH_SHORT).show();
								sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Edit Task", "Task 3", 1L);
							}
							showTaskInfo(3); // показываем инфо
							return;
						} else {
							// сохраняем цель в БД
							if ((setTask3(timeStamp, (chkTask3Notic.isChecked())) == true)){
								// сохранение прошло успешно
								showDialog(TASK3_AFTERSAVE_DIALOG);	// показываем диалог, с информацией где искать установленную цель
								showTaskInfo(3); // показываем инфо
								sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Create Task", "Task 3", 1L);
							} else {
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1saveError, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						// выводим сообщение об ошибке
						Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t3saveError, Toast.LENGTH_LONG).show();
						sendGASimpleExeption("OptionsTaskActivity:Task3OptBtnOk. не удалось содать цель", true);
					}
				}
				
      		}
      	});
      	
      	
		// Функция при нажатии на кнопку
		Task3DateBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(OptionsTaskActivity.this, DatetimeActivity.class); // создаем интент, вызывающий активность
				
				String dateFormat = "";
				if (startWeekday == 0){
					dateFormat = getResources().getString(R.string.datetimeFormatUSA);
				} else {
					dateFormat = getResources().getString(R.string.datetimeFormat);
				}
				// The displayed text is converted back into an array so the picker opens on the
				// current value.
				int[] data = getDatetimeFromStringToArrayInt(getDatetimeInSQLFormat(Task3DateBtn.getText().toString(), dateFormat)); // получаем массив данных даты из поля
				intent.putExtra("in_date", data); // кладем в интент массив даты из поля
				intent.putExtra("limit_flag", 1); // установка запрета для выбора даты из прошедшего времени
				// Request code 6 must match the check in onActivityResult.
				startActivityForResult(intent, 6); // запускаем активность для редактирования
			}
		});
		
		
	    // Обработчик тапов на справочной иконке цели 1.
		TextView imgTask1Help = (TextView)findViewById(R.id.imgTask1Help);
		imgTask1Help.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OptionsTaskActivity.this, HelperActivity.class); // создаем интент, вызывающий активность							
				intent.putExtra("targetPage", HELP_TASK1_PAGENUMBER); // передаем в интент номер страницы.
				startActivity(intent);
			}
		});
		
	    // Обработчик тапов на справочной иконке цели 2.
		TextView imgTask2Help = (TextView)findViewById(R.id.imgTask2Help);
		imgTask2Help.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OptionsTaskActivity.this, HelperActivity.class); // создаем интент, вызывающий активность							
				intent.putExtra("targetPage", HELP_TASK2_PAGENUMBER); // передаем в интент номер страницы.
				startActivity(intent);
			}
		});
		
	    // Обработчик тапов на справочной иконке цели 3.
		TextView imgTask3Help = (TextView)findViewById(R.id.imgTask3Help);
		imgTask3Help.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OptionsTaskActivity.this, HelperActivity.class); // создаем интент, вызывающий активность							
				intent.putExtra("targetPage", HELP_TASK3_PAGENUMBER); // передаем в интент номер страницы.
				startActivity(intent);
			}
		});
		
		// Обработчик тапов на справочной иконке лэйбла задач
		TextView imgTaskOptLblHelp = (TextView)findViewById(R.id.imgTaskOptLblHelp);
		imgTaskOptLblHelp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OptionsTaskActivity.this, HelperActivity.class); // создаем интент, вызывающий активность							
				intent.putExtra("targetPage", HELP_TASKLBL_PAGENUMBER); // передаем в интент номер страницы.
				startActivity(intent);
			}
		});
		
		
		// устанавливаем имя текущего экрана для Google Analytics
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}
	
	
	
	/**
	 * Выделяет контейнер цели 1 и показывает его кнопки, либо снимает выделение.
	 */
	private void setTask1ContActive(boolean active){
		if (active == true){
			// показываем контейнер кнопок
			Button Task1InfoBtnEdit = (Button) findViewById(R.id.Task1InfoBtnEdit); // кнопка редактирования для цели 1
			// Only the Edit button is toggled. It is hidden once showTaskInfo has marked goal 1
			// finished, so showTaskInfo must run before this is called.
			if (editable == true) {
				Task1InfoBtnEdit.setVisibility(View.VISIBLE); // показываем
			} else {
				Task1InfoBtnEdit.setVisibility(View.GONE); // скрываем
			}
			Task1InfoBtnsCont.setVisibility(View.VISIBLE);
	   		// меняем фон контейнера на активный
	   		setBG(task1Cont, getResources().getDrawable(R.drawable.task_cont_active));
	   		
	   		task1contActive = true;
		} else {
			// скрываем контейнер кнопок
			Task1InfoBtnsCont.setVisibility(View.GONE);
	   		// возвращаем обычный фон контейнера
	   		setBG(task1Cont, getResources().getDrawable(R.drawable.infoline_bg));
	   		
	   		task1contActive = false;
		}
	}
	
	/**
	 * Goal 2 has no editable flag; its Edit button is always shown with the container.
	 */
	private void setTask2ContActive(boolean active){
		if (active == true){
			// показываем контейнер кнопок
			Task2InfoBtnsCont.setVisibility(View.VISIBLE);
	   		// меняем фон контейнера на активный
	   		setBG(task2Cont, getResources().getDrawable(R.drawable.task_cont_active));
	   		
	   		task2contActive = true;
		} else {
			// скрываем контейнер кнопок
			Task2InfoBtnsCont.setVisibility(View.GONE);
	   		// возвращаем обычный фон контейнера
	   		setBG(task2Cont, getResources().getDrawable(R.drawable.infoline_bg));
	   		
	   		task2contActive = false;
		}
	}
	
	private void setTask3ContActive(boolean active){
		if (active == true){
			// показываем контейнер кнопок
			Button Task3InfoBtnEdit = (Button) findViewById(R.id.Task3InfoBtnEdit); // кнопка редактирования для цели 3
			// Same as goal 1, with editable3 cleared by showTaskInfo for a failed goal.
			if (editable3 == true) {
				Task3InfoBtnEdit.setVisibility(View.VISIBLE); // показываем
			} else {
				Task3InfoBtnEdit.setVisibility(View.GONE); // скрываем
			}
			Task3InfoBtnsCont.setVisibility(View.VISIBLE);
	   		// меняем фон контейнера на активный
	   		setBG(task3Cont, getResources().getDrawable(R.drawable.task_cont_active));
	   		
	   		task3contActive = true;
		} else {
			// скрываем контейнер кнопок
			Task3InfoBtnsCont.setVisibility(View.GONE);
	   		// возвращаем обычный фон контейнера
	   		setBG(task3Cont, getResources().getDrawable(R.drawable.infoline_bg));
	   		
	   		task3contActive = false;
		}
	}
	
	
	/**
	 * Отображаем информационную строку цели 
	 * 
	 */
	private void showTaskInfo(int taskId){
		// Leaves edit mode, hides the options layout, reloads the goal from storage and fills its
		// info row. Also refreshes editable and editable3, which the highlight methods read.
		if (taskId == 1){
			task1inEditMode = false; // выходим с режима редакирования
			
			layTask1Opt.setVisibility(View.GONE); // убираем сайт ввода параметров
			
			// получаем данные по цели 1
			String[] info = getTask1info(false, false); // тип получаемых данных - строковый
			
			// Первый TextView в информационной строке
			TextView Task1InfoVal1 = (TextView) findViewById(R.id.Task1InfoVal1);
			
			try {
				float cc = Float.parseFloat(info[1]);
				
				// получаем TextView для прогресса
				TextView Task1InfoProgressVal = (TextView) findViewById(R.id.Task1InfoProgressVal);
				// получаем TextView для текста под прогресом
				TextView Task1InfoProgressTxt = (TextView) findViewById(R.id.Task1InfoProgressTxt);
				
				// Rounded, not truncated: 0.4 counts as finished, 0.5 as still in progress.
				if (Math.round(cc) > 0){
					// цель в процессе выполнения
					int progr = getTask1Stress(info[1], info[5]); // получаем расчетный прогресс
					// -1000 means progress is unknown; the progress text is then left as it was.
					// Negative values are shown as 0%.
					if (progr != -1000) {
						// показываем прогресс
						if (progr < 0) { // меньше нуля - 0%
							progr = 0;
						}
						
						// Colour bands are 0–25, 26–50, 51–89, and 90 and above. Goal 2 below uses
						// 100 instead of 90 as its last boundary.
						if (progr <= 25){
							Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.task_progress0));
						} else if (progr <= 50){
							Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineS_bg));
						} else if (progr < 90){
							Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLine_bg));
						} else {
							Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
						}
						Task1InfoProgressVal.setText(Integer.toString(progr) + "%"); // вставляем прогресс в TextView		
						
					}
					Task1InfoVal1.setText(info[1]);
					
					// если есть прогресс показываем под ним текст
					Task1InfoProgressTxt.setVisibility(View.VISIBLE);
					
					editable = true;
				} else {
					// цель завершена
					if ((info[6] != null) && (info[6].equals("fail"))) {
						Task1InfoProgressVal.setText(getResources().getString(R.string.task1_fail)); // цель провалена
						Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.task_progress0));
					} else {
						Task1InfoProgressVal.setText(getResources().getString(R.string.task1_complete)); // цель выполнена
						Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
						Task1InfoProgressTxt.setVisibility(View.GONE);
					}
					Task1InfoVal1.setText("0"); // помещаем 0 в первый TextView
					
					editable = false;
				}
			} catch (NumberFormatException e) {
				sendGASimpleExeption("OptionsTaskActivity:showTaskInfo. TASK1_ID. NumberFormatException:"+e, true);
            }
			
			
			// второй TextView в информационной строке
			TextView Task1InfoVal2 = (TextView) findViewById(R.id.Task1InfoVal2);
			
			Task1InfoVal2.setText(info[0]);
			
			// третий TextView в информационной строке
			TextView Task1InfoVal3 = (TextView) findViewById(R.id.Task1InfoVal3);
			
			// четвертый TextView в информационной строке - единица времени
			TextView Task1InfoPodtext3 = (TextView) findViewById(R.id.Task1InfoPodtext3);
			
			Task1InfoVal3.setText("-" + info[2]);
			String[] timeUnits = getResources().getStringArray(R.array.taskTimeUnits); // получаем массив единиц времени		    
			String uTxt = "";
			// Catches both a non-numeric unit and an index outside the array. Either case shows no
			// unit text.
			try {
				uTxt = timeUnits[Integer.parseInt(info[3])];
			} catch (Exception e) {
				// ошибка получения текстового значения
			}
			Task1InfoPodtext3.setText(uTxt); // единица времени
			
			
			// вызываем информационную строку
			layTask1Info.setVisibility(View.VISIBLE);


		} else if (taskId == 2) {
			task2inEditMode = false; // выходим с режима редакирования
			layTask2Opt.setVisibility(View.GONE); // убираем сайт ввода параметров
			
			// получаем данные по цели 2
			String[] info = getTask2info(false); // тип получаемых данных - строковый

			// первый TextView в информационной строке
			TextView Task2InfoVal1 = (TextView) findViewById(R.id.Task2InfoVal1);
			
			try {
				// получаем TextView для прогресса
				TextView Task2InfoProgressVal = (TextView) findViewById(R.id.Task2InfoProgressVal);
				
				int progr = getTask2Stress(); // получаем расчетный прогресс
				// For goal 2, -1000 shows the question-mark string instead of a percentage.
				if (progr != -1000) {
					// показываем прогресс
					if (progr < 0) { // меньше нуля - 0%
						progr = 0;
					}
					if (progr <= 25){
						Task2InfoProgressVal.setTextColor(getResources().getColor(R.color.task_progress0));
					} else if (progr <= 50){
						Task2InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineS_bg));
					} else if (progr < 100){
						Task2InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLine_bg));
					} else {
						Task2InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
					}
					Task2InfoProgressVal.setText(Integer.toString(progr) + "%"); // вставляем прогресс в TextView		
				}else {
					Task2InfoProgressVal.setText(getResources().getString(R.string.question)); // прогресс неизвестен
				}
				
				Task2InfoVal1.setText(info[7]);
			} catch (NumberFormatException e) {
				sendGASimpleExeption("OptionsTaskActivity:showTaskInfo. TASK2_ID. NumberFormatException:"+e, true);
            }
			
			
			// второй TextView в информационной строке
			TextView Task2InfoVal2 = (TextView) findViewById(R.id.Task2InfoVal2);
			
			
			// третий TextView в информационной строке
			TextView Task2InfoVal3 = (TextView) findViewById(R.id.Task2InfoVal3);
			
			// четвертый TextView в информационной строке - единица интервала
			TextView Task2InfoPodtext3 = (TextView) findViewById(R.id.Task2InfoPodtext3);
			
			Task2InfoVal2.setText(info[0]);
			String minute = getResources().getString(R.string.short_minute); // минута
			Task2InfoVal3.setText("+" + info[2] + minute); // время минуты
			String[] timeUnits = getResources().getStringArray(R.array.taskIntervalUnits); // получаем массив единиц времени
			String uTxt = "";
			try {
				uTxt = timeUnits[Integer.parseInt(info[3])];
			} catch (Exception e) {
				// ошибка получения текстового значения
			}
			Task2InfoPodtext3.setText(uTxt); // единица интервала
			
			// пятый TextView в информационной строке - уведомления
			TextView Task2NoticVal = (TextView) findViewById(R.id.Task2NoticVal);
			
			if ((info[5] != null) && (info[5].equals("1"))){
				// уведомления включены
				Task2NoticVal.setText(getResources().getText(R.string.optTask_tNoticOn));
				Task2NoticVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
			} else {
				// уведомления выключены
				Task2NoticVal.setText(getResources().getText(R.string.optTask_tNoticOff));
				Task2NoticVal.setTextColor(getResources().getColor(R.color.task_progress0));
			}
			
			// шестой TextView в информационной строке - данные для дополнительной цели
			int[] task4 = getTask4info();
			
			// The extra window text is shown only when the flag is exactly 1. Positions are turned
			// into names by getHourName using startWeekday.
			if (task4[0] == 1) {
				// дополнительная цель активна - выводим информацию о настройках
				String t4info = String.format(getResources().getString(R.string.optTask_t2t4), getHourName(task4[1], startWeekday), getHourName(task4[2], startWeekday));
				TextView Task4InfoVal = (TextView) findViewById(R.id.Task4InfoVal); // шестой TextView
				Task4InfoVal.setText(t4info); // текстовое описание
				Task4InfoVal.setVisibility(View.VISIBLE);
			} else {
				// допролнительная цель не активна - скрываем
				TextView Task4InfoVal = (TextView) findViewById(R.id.Task4InfoVal); // шестой TextView
				Task4InfoVal.setVisibility(View.GONE);
			}
			
			// вызываем информационную строку
			layTask2Info.setVisibility(View.VISIBLE);	
			
		} else if (taskId == 3) {
			task3inEditMode = false; // выходим с режима редакирования
			layTask3Opt.setVisibility(View.GONE); // убираем сайт ввода параметров
			
			// получаем данные по цели 3
			int[] info = getTask3info(); // тип получаемых данных - целочисленный

			// первый TextView в информационной строке - дата цели
			TextView lay2Task3Info = (TextView) findViewById(R.id.lay2Task3Info);
			String dateFormat;
			if (startWeekday == 0){
				dateFormat = getResources().getString(R.string.datetimeFormatUSA);
			} else {
				dateFormat = getResources().getString(R.string.datetimeFormat);
			}
			lay2Task3Info.setText(getDatetimeFromTimestamp(info[0], dateFormat)); // показываем дату в первом TextView
			
			
			// второй TextView в информационной строке - прогресс
			TextView Task3InfoProgressVal = (TextView) findViewById(R.id.Task3InfoProgressVal);
			TextView Task3InfoProgressTxt = (TextView) findViewById(R.id.Task3InfoProgressTxt);
			
			
			// Reset before the checks so a goal shown again after editing regains its Edit button
			// unless it has failed.
			editable3 = true; // можно редактировать
			// Failure is checked before remaining time, so a failed goal with time left still
			// shows as failed and loses its Edit button. A completed goal stays editable.
			if (info[2] == 1){
				// цель была провалена
				editable3 = false; // нельзя редактировать
				Task3InfoProgressTxt.setVisibility(View.GONE);				
				Task3InfoProgressVal.setText(getResources().getText(R.string.task1_fail)); 
				Task3InfoProgressVal.setTextColor(getResources().getColor(R.color.task_progress0));
			} else if (info[1] <= 0){
				// цель завершена
				Task3InfoProgressTxt.setVisibility(View.GONE);
				Task3InfoProgressVal.setText(getResources().getText(R.string.task3_complete)); 
				Task3InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
			} else {
				// цель в процессе
				Task3InfoProgressTxt.setVisibility(View.VISIBLE);
				Task3InfoProgressVal.setText(formatedTimeLong(formatedTimeLong(info[1])));
				Task3InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineS_bg));
				
			}
			
			// третий TextView в информационной строке - уведомления
			TextView Task3NoticVal = (TextView) findViewById(R.id.Task3NoticVal);
			
			if (info[3] == 1){
				// уведомления включены
				Task3NoticVal.setText(getResources().getText(R.string.optTask_tNoticOn));
				Task3NoticVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
			} else {
				// уведомления выключены
				Task3NoticVal.setText(getResources().getText(R.string.optTask_tNoticOff));
				Task3NoticVal.setTextColor(getResources().getColor(R.color.task_progress0));
			}
			
			// вызываем информационную строку
			layTask3Info.setVisibility(View.VISIBLE);

		}
		
	}

	/**
	 * Режим редактирования цели: заполняет поля настройки текущими данными цели
	 * и показывает лэйаут настройки.
	 * 
	 */
	private void showEditMode(int taskId){
		if (taskId == 1) {
			task1inEditMode = true; // входим в режим редактирования
			layTask1Info.setVisibility(View.GONE); // убираем сайт с этой целью
			
			// получаем данные по цели 1
			String[] info = getTask1info(false, false); // тип получаемых данных - строковый
			
			// Index 1 is the same value compared as preMod1 on save, so what is loaded and what is
			// compared stay in step.
			Task1OptInput1.setText(info[1]);
			
			Task1OptInput2.setText(info[2]);
			
			int pos = 0;
			try {
				pos = Integer.parseInt(info[3]); // получаем данные для единицы времени
			} catch (NumberFormatException e) {
				sendGASimpleExeption("OptionsTaskActivity:showEditMode. TASK1_ID. NumberFormatException:"+e, true);
            }
			// Stored unit positions outside 0–2 fall back to 0; a stored 5 opens the editor at the
			// first unit.
			if ((pos > 2) || (pos < 0)) {
				pos = 0;
			}
			Task1OptSpn.setSelection(pos); // помещаем данные для единицы времени в спинер.
			
			layTask1Opt.setVisibility(View.VISIBLE); // показываем сайт с опциями
			
		} else if (taskId == 2) {
			task2inEditMode = true; // входим в режим редактирования
			layTask2Info.setVisibility(View.GONE); // убираем сайт с этой целью
			
			// получаем данные по цели 2
			String[] info = getTask2info(false); // тип получаемых данных - строковый
			
			Task2OptInput1.setText(info[1]); // помещаем данные для интервала в поле
			
			Task2OptInput2.setText(info[2]); // помещаем данные для удельного курения в поле
			
			CheckBox chkTask2Notic = (CheckBox) findViewById(R.id.chkTask2Notic);
			if ((info[5] != null) && (info[5].equals("1"))){
				chkTask2Notic.setChecked(true);
			} else {
				chkTask2Notic.setChecked(false);
			}
			
			int pos = 0;
			try {
				pos = Integer.parseInt(info[3]); // получаем данные для единицы времени
			} catch (NumberFormatException e) {
				 sendGASimpleExeption("OptionsTaskActivity:showEditMode. TASK2_ID. NumberFormatException:"+e, true);
	        }
			if ((pos > 2) || (pos < 0)) {
				pos = 0;
			}
			Task2OptSpn.setSelection(pos); // помещаем данные для единицы времени в спинер.
			
			
			// заполняем данные по дополнительной цели
			int[] task4 = getTask4info();
			// These positions are applied without range clamping.
			Task4Spn1.setSelection(task4[1]);
			Task4Spn2.setSelection(task4[2]);
			
			// setChecked notifies the listener only when the state actually changes, so the
			// spinners are enabled or disabled explicitly as well.
			if (task4[0] == 1){
				// дополнительная цель активна, отмечаем галкой чекбокс и включаем спинеры
				chkTask4.setChecked(true);
				Task4Spn1.setEnabled(true);
				Task4Spn2.setEnabled(true);
			} else {
				// доп.цель не активна
				chkTask4.setChecked(false);
				Task4Spn1.setEnabled(false);
				Task4Spn2.setEnabled(false);
			}
			
			
			layTask2Opt.setVisibility(View.VISIBLE); // показываем сайт с опциями
			
		} else if (taskId == 3) {
			task3inEditMode = true; // входим в режим редактирования
			layTask3Info.setVisibility(View.GONE); // убираем сайт с этой целью
			
			// получаем данные по цели 3
			int[] info = getTask3info(); // тип получаемых данных - целочисленный
			
			String dateFormat;
			if (startWeekday == 0){
				dateFormat = getResources().getString(R.string.datetimeFormatUSA);
			} else {
				dateFormat = getResources().getString(R.string.datetimeFormat);
			}
			Task3DateBtn.setText(getDatetimeFromTimestamp(info[0], dateFormat)); // помещаем данные для даты в поле.
			
			CheckBox chkTask3Notic = (CheckBox) findViewById(R.id.chkTask3Notic);
			if (info[3] == 1){
				chkTask3Notic.setChecked(true);
			} else {
				chkTask3Notic.setChecked(false);
			}
			
			layTask3Opt.setVisibility(View.VISIBLE); // показываем сайт с опциями
			
		}
		
		
	}
	
	
	

	private DialogInterface.OnClickListener dialogDeleteTask1ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// On success only the info row is hidden, so the goal can then be created again
			// through its label.
			if (removeTask(1) == true) {
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteSuccess, Toast.LENGTH_SHORT).show();
				setTask1ContActive(false); // снимаем выделение
				layTask1Info.setVisibility(View.GONE); // скрываем информационную строку
				sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Remove Task", "Task 1", 1L);
			} else {
				// выводим сообщение об ошибке
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteError, Toast.LENGTH_LONG).show();
				sendGASimpleExeption("OptionsTaskActivity:dialogDeleteTask1ClickListener. Не удалось удалить цель", true);
			}
		}
	};

	/**
	 * Cancel only clears the highlight; the goal and its info row stay.
	 */
	private DialogInterface.OnClickListener dialogDeleteTask1CancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			setTask1ContActive(false); // снимаем выделение
		}
	};
	
	private DialogInterface.OnClickListener dialogDeleteTask2ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			if (removeTask(2) == true) {
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteSuccess, Toast.LENGTH_SHORT).show();
				// The extra window is removed only after goal 2 was removed, and its own result is
				// not checked.
				removeTask(4); // удалить дополнительную цель
				setTask2ContActive(false); // снимаем выделение
				layTask2Info.setVisibility(View.GONE); // скрываем информационную строку
				sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Remove Task", "Task 2", 1L);
			} else {
				// выводим сообщение об ошибке
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteError, Toast.LENGTH_LONG).show();
				sendGASimpleExeption("OptionsTaskActivity:dialogDeleteTask2ClickListener. Не удалось удалить цель", true);
			}
		}
	};

	private DialogInterface.OnClickListener dialogDeleteTask2CancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			setTask2ContActive(false); // снимаем выделение
		}
	};
	
	
	private DialogInterface.OnClickListener dialogDeleteTask3ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			if (removeTask(3) == true) {
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteSuccess, Toast.LENGTH_SHORT).show();
				setTask3ContActive(false); // снимаем выделение
				layTask3Info.setVisibility(View.GONE); // скрываем информационную строку
				sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Remove Task", "Task 3", 1L);
			} else {
				// выводим сообщение об ошибке
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteError, Toast.LENGTH_LONG).show();
				sendGASimpleExeption("OptionsTaskActivity:dialogDeleteTask3ClickListener. Не удалось удалить цель", true);
			}
		}
	};

	private DialogInterface.OnClickListener dialogDeleteTask3CancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			setTask3ContActive(false); // снимаем выделение
		}
	};
	
	
	
	/**
	 * These ids are the keys passed to showDialog and onCreateDialog and must stay distinct. The
	 * activity creates each dialog once and reuses it, so dialog texts are built on first display.
	 */
	private static final int TASK1_AFTERSAVE_DIALOG = 1;
	
	private static final int TASK1_DELETE_DIALOG = 2;
	
	private static final int TASK2_AFTERSAVE_DIALOG = 3;
	
	private static final int TASK2_DELETE_DIALOG = 4;
	
	private static final int TASK3_AFTERSAVE_DIALOG = 5;
	
	private static final int TASK3_DELETE_DIALOG = 6;
	
	private static final int TASK4_FAIL_DIALOG = 7;
	
	
    @Override
    @SuppressLint("InflateParams")
	protected Dialog onCreateDialog(int id) {
        // The builder is made up front; the fallback branch leaves it unused.
        AlertDialog.Builder adb = new AlertDialog.Builder(OptionsTaskActivity.this);
    	Dialog dialog;
    	
    	if (id == TASK1_AFTERSAVE_DIALOG) {
            View header = getLayoutInflater().inflate(R.layout.dialog_task_aftersave_header, null);
            View content = getLayoutInflater().inflate(R.layout.dialog_content, null);

        	TextView text = (TextView)content.findViewById(R.id.textView1);
        	
        	String txt = getResources().getString(R.string.optTask_afterSaveTxt);
        	String d1 = getResources().getString(R.string.infoline_task1a);
        	String d2 = getResources().getString(R.string.infoline_task1b);

        	// optTask_afterSaveTxt takes two strings: the goal label, then the info-line names in
        	// quotes. For names A and B the second argument is "A",\n"B".
        	String formatedText = String.format(txt, getResources().getString(R.string.optTask_t1Lbl), "\""+d1+"\",\n\""+d2+"\"");
    		text.setText(formatedText);
    		
    		adb.setView(content);
    		adb.setCustomTitle(header);
    		adb.setPositiveButton(android.R.string.ok, null);
    		dialog = adb.create();
    		
        } else if (id == TASK1_DELETE_DIALOG) {
    		View header = getLayoutInflater().inflate(R.layout.dialog_task_delete_header, null);
    		View content = getLayoutInflater().inflate(R.layout.dialog_content, null);

        	TextView text = (TextView)content.findViewById(R.id.textView1);
    		text.setText(R.string.optTask_taskDeleteTxt);
    		
    		adb.setView(content);
    		adb.setCustomTitle(header);
    		adb.setPositiveButton(android.R.string.yes, dialogDeleteTask1ClickListener);
    	    adb.setNegativeButton(android.R.string.cancel, dialogDeleteTask1CancelListener);
    	    dialog = adb.create();
    		
        } else if (id == TASK2_DELETE_DIALOG) {
    		View header = getLayoutInflater().inflate(R.layout.dialog_task_delete_header, null);
    		View content = getLayoutInflater().inflate(R.layout.dialog_content, null);

        	TextView text = (TextView)content.findViewById(R.id.textView1);
    		text.setText(R.string.optTask_taskDeleteTxt);
    		
    		adb.setView(content);
    		adb.setCustomTitle(header);
    		adb.setPositiveButton(android.R.string.yes, dialogDeleteTask2ClickListener);
    	    adb.setNegativeButton(android.R.string.cancel, dialogDeleteTask2CancelListener);
    	    dialog = adb.create();
    	    
        } else if (id == TASK2_AFTERSAVE_DIALOG) {
            View header = getLayoutInflater().inflate(R.layout.dialog_task_aftersave_header, null);
            View content = getLayoutInflater().inflate(R.layout.dialog_content, null);

        	TextView text = (TextView)content.findViewById(R.id.textView1);
        	
        	String txt = getResources().getString(R.string.optTask_afterSaveTxt);
        	String d1 = getResources().getString(R.string.infoline_task2a);
        	String d2 = getResources().getString(R.string.infoline_task2b);

        	String formatedText = String.format(txt, getResources().getString(R.string.optTask_t2Lbl), "\""+d1+"\",\n\""+d2+"\"");
    		text.setText(formatedText);
    		adb.setView(content);
    		adb.setCustomTitle(header);
    		adb.setPositiveButton(android.R.string.ok, null);
    		dialog = adb.create();
    		
        } else if (id == TASK3_DELETE_DIALOG) {
    		View header = getLayoutInflater().inflate(R.layout.dialog_task_delete_header, null);
    		View content = getLayoutInflater().inflate(R.layout.dialog_content, null);

        	TextView text = (TextView)content.findViewById(R.id.textView1);
    		text.setText(R.string.optTask_taskDeleteTxt);
    		
    		adb.setView(content);
    		adb.setCustomTitle(header);
    		adb.setPositiveButton(android.R.string.yes, dialogDeleteTask3ClickListener);
    	    adb.setNegativeButton(android.R.string.cancel, dialogDeleteTask3CancelListener);
    	    dialog = adb.create();
    	    
        } else if (id == TASK3_AFTERSAVE_DIALOG) {
            View header = getLayoutInflater().inflate(R.layout.dialog_task_aftersave_header, null);
            View content = getLayoutInflater().inflate(R.layout.dialog_content, null);

        	TextView text = (TextView)content.findViewById(R.id.textView1);

        	String txt = getResources().getString(R.string.optTask_afterSaveTxt);
        	String d1 = getResources().getString(R.string.infoline_task3);

        	String formatedText = String.format(txt, getResources().getString(R.string.optTask_t3Lbl), "\""+d1+"\"");
    		text.setText(formatedText);
    		adb.setView(content);
    		adb.setCustomTitle(header);
    		adb.setPositiveButton(android.R.string.ok, null);
    		dialog = adb.create();
    		
        } else if (id == TASK4_FAIL_DIALOG) {
    		View header = getLayoutInflater().inflate(R.layout.dialog_task_faildata_header, null);
    		View content = getLayoutInflater().inflate(R.layout.dialog_content, null);

        	TextView text = (TextView)content.findViewById(R.id.textView1);
    		text.setText(R.string.optTask_t2t4FailMsg);
    		
    		adb.setView(content);
    		adb.setCustomTitle(header);
    		adb.setPositiveButton(android.R.string.ok, null);
    		dialog = adb.create();
    		
        } else {
        	// Unknown ids go to the base class.
        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
	
	

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // These keys must match the ones read in onCreate; a missing key reads back as false
	    // there.
	    outState.putBoolean("task1inEditMode", task1inEditMode); // сохраняем данные о режиме редактирования
	    outState.putBoolean("task2inEditMode", task2inEditMode); // сохраняем данные о режиме редактирования
	    outState.putBoolean("task3inEditMode", task3inEditMode); // сохраняем данные о режиме редактирования
	    
        // isShown() is false when any ancestor is hidden. In no-smoke mode the goal containers are
        // GONE, so an open editor is saved as closed.
        if (layTask1Opt.isShown()) {
            outState.putBoolean("editorOpened", true); // сохраняем данные открыта ли настройка задачи
        } else {
            outState.putBoolean("editorOpened", false); // сохраняем данные о закрытой настройке задачи
        }
        if (layTask2Opt.isShown()) {
            outState.putBoolean("editor2Opened", true); // сохраняем данные открыта ли настройка задачи
        } else {
            outState.putBoolean("editor2Opened", false); // сохраняем данные о закрытой настройке задачи
        }
        if (layTask3Opt.isShown()) {
            outState.putBoolean("editor3Opened", true); // сохраняем данные открыта ли настройка задачи
        } else {
            outState.putBoolean("editor3Opened", false); // сохраняем данные о закрытой настройке задачи
        }
        
	    
	    outState.putBoolean("task1contActive", task1contActive); // сохраняем данные активной задачи 1
	    outState.putBoolean("editable", editable); // сохраняем данные о возможности редактирования
	    
	    outState.putBoolean("task2contActive", task2contActive); // сохраняем данные активной задачи 2
	    
	    outState.putBoolean("task3contActive", task3contActive); // сохраняем данные активной задачи 3
	    outState.putBoolean("editable3", editable3); // сохраняем данные о возможности редактирования
	}
	
	

	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Only results from the date picker started with request code 6 are handled. A cancelled
        // picker leaves the button text unchanged.
        if ((requestCode == 6) && (resultCode == RESULT_OK)) {
            // The "result" extra is converted to the display format chosen by startWeekday before
            // it is written to the button.
            String date = data.getStringExtra("result"); // получаем из интента выбранную дату
            if (date != null){
            	String dateFormat;
            	if (startWeekday == 0){
    				dateFormat = getResources().getString(R.string.datetimeFormatUSA);
    			} else {
    				dateFormat = getResources().getString(R.string.datetimeFormat);
    			}
            	Task3DateBtn.setText(getDatetimeInFormat(date, dateFormat));
            	Task3OptBtnOk.setEnabled(true); // активируем кнопку
            } else {
            	sendGASimpleExeption("OptionsTaskActivity:onActivityResult. date == null", true); 
            }
        }  
    }  
	
}
