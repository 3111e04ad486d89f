package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Calendar;

// Гистограмма или простая линейная диаграмма 
public class VelvotixChart extends TextView {
	//настройки
	private static final int AXIS_X_ZEBRA_HEIGHT = 8;
	private static final float AXIS_X_LBL_WIDTHCOEF = 1.2f; //коэффициент ширины поля для метки оси X, при котором выводится каждое значение
	private static final int COMPONENT_PADDING = 4; //минимальный размер отступа от края любого компонента элемента
	private static final int AXIS_LBL_FONTSIZE_IN_DP = 12; //размер шрифта осей
	private int AXIS_LBL_FONTSIZE = 16;
	private static final int AXIS_Y_POINTS_WIDTH = 10; //размер в px (на больших DPI надо пересчитывать с учетом плотности экрана)  меток на оси Y 
	private static final int AXIS_Y_POINTS_LINE_WIDTH = 2; //размер в px линии для меток оси Y
	private static final int AXIS_Y_MINLIMITVAL = 2; //минимальное значение по оси Y
	private static final int AXIS_Y_MAXPOINTS = 10; //максимальное кол-во меток по оси Y (для автоматического задания шага и пределов отображения Y)
	private static final int BAR_LINE_WIDTH = 2; 
	private static final int BAR_PAINT_CORNER = 1;
	private static final int DOPMARGIN = 3; //запас для Inset-а фигур на диаграмме (все линии становятся четкими)
	//Цвета
	private int color_bar_bg; //цвет фона прямоугольника диаграммы
	private int color_bar_border; //цвет границ прямоугольника диаграммы
	private int color_axis_points; //цвет меток осей
	private int color_axis_labels; //цвет подписей осей
	private int color_chartgrid;
	private int color_ma; //цвет линии скользящего среднего
	private int color_currtime_line; //цвет линии текущего времени
	//Служебные
	private int periodId; //id периода
	private int[] data = null;
	private String[] axisX_lbl = null; //основные метки оси X
	//настройки доп. подписей оси Х
	private String testSubLabel = "Test SubLabel";
	private ArrayList<String>  subLabel = new ArrayList<String>(); //из-за особенностей заполнения при формировании массива
	private int[] subLabelPoints = null; //точки, в которых расставляются подметки (из-за того, что они могут иметь неправильную ширину, нельзя расставлять автоматически)
	private String[] axisY_lbl;
	private float barStepWidth; //шаг ширина одного бара 
	private float barStepHeight; //шаг высоты одной линии
	private int axisYStep = 1; //шаг отображения меток по оси Y
	private int axisYLblWidth;
	private int axisYLblHeight;
	private int axisXLblWidth;
	private int axisXLblHeight;
	private int axisXSubLblHeight;
	private int axisXlblPeriod = 1; //шаг отображения вывода меток по оси Х
	private int currTimeBar = -1; //№ бара соответствующий текущему времени (-1 означает, что такого бара нет (например, текущий день, а данные уже просто по датам))
	private float[] MAPoints = null;
	private int width;
	private int height;
	private CornerPathEffect cornerChart = new CornerPathEffect(BAR_PAINT_CORNER);
	private Paint paintChart = new Paint();
	private Paint paintLbl = new Paint(); 
	private Paint paintAxis = new Paint(); 
	private Paint paintChartGrid = new Paint(); 
	private Paint paintMA = new Paint(); //линия скользящего среднего
	private Paint paintCL = new Paint(); //линия текущего момента
	private Path bars = null;
	private Path axisGrid = null; 
	private Path chartGrid = null;
	private Path pathMA = null;
	private Path pathCL = null;
	private Path zebra = null; 
	private int chartStartX; //начало графика по Х
	private int chartHeight;
	private int axispointsStartY; //минимальная координата начала для вывода точек и меток Оу
	private int axisXpointsStartY; //точки, из которых выводятся точки и метки оси Х

	public VelvotixChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VelvotixChart(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context c){
		Resources res = c.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		AXIS_LBL_FONTSIZE = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AXIS_LBL_FONTSIZE_IN_DP, metrics);
		//Цвета
		color_bar_bg = res.getColor(R.color.alvakoschart_bar_bg);
		color_bar_border = res.getColor(R.color.alvakoschart_bar_border);
		color_axis_points = res.getColor(R.color.alvakoschart_axis_points);
		color_axis_labels = res.getColor(R.color.alvakoschart_axis_labels);
		color_chartgrid = res.getColor(R.color.alvakoschart_chartgrid);
		color_ma = res.getColor(R.color.alvakoschart_ma);
		color_currtime_line = res.getColor(R.color.alvakoschart_currtime_line);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		height = MeasureSpec.getSize(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// bars is set only by a successful initChart(), which also sets every other path and label
		// array used here.
		if (bars!=null){
			//Заливка бакграунда
			canvas.drawPath(chartGrid, paintChartGrid);
			//Диаграмма
			paintChart.setColor(color_bar_bg);
			paintChart.setStyle(Style.FILL);
			canvas.drawPath(bars, paintChart);
			paintChart.setColor(color_bar_border);
			paintChart.setStyle(Style.STROKE);
			canvas.drawPath(bars, paintChart);
			//Оси
			paintAxis.setStyle(Style.STROKE);
			canvas.drawPath(axisGrid, paintAxis);
			//зебра
			paintAxis.setStyle(Style.FILL);
			canvas.drawPath(zebra, paintAxis);
			//линия текущего момента (если есть)
			if (currTimeBar>=0){
				canvas.drawPath(pathCL, paintCL);
			}
			//доп. подписи оси Y (максимальное значение выводится на соответствующем уровне)
			int lblStartX=COMPONENT_PADDING;
			int i;
			for (i=0; i<axisY_lbl.length; i++){
				// Shifting by half the text height centres each label on its tick.
				canvas.drawText(axisY_lbl[i],  lblStartX, axispointsStartY-(axisYStep*barStepHeight*i)+(axisYLblHeight/2), paintLbl);
			}
			//скользящее среднее
			if (MAPoints!=null && pathMA!=null){
				canvas.drawPath(pathMA, paintMA);
			}
			//доп. подписи оси Х и и подметки(если есть)	
			int subLblField=0, subLblStep=0;
			Rect lblB = new Rect();
			for (i=0; i<axisX_lbl.length; i++){
				if (i%axisXlblPeriod==0){
					paintLbl.getTextBounds(axisX_lbl[i],  0, axisX_lbl[i].length(), lblB);
					float lblW = lblB.width();
					// Each label is centred under its bar. Only every axisXlblPeriod-th bar gets
					// one.
					canvas.drawText(axisX_lbl[i], chartStartX+(barStepWidth*i)-(lblW/2)+(barStepWidth/2)-1, axispointsStartY+DOPMARGIN+axisXLblHeight+AXIS_X_ZEBRA_HEIGHT, paintLbl);
				}
				// subLblField counts the bars of the current group. When the group number changes,
				// the previous group's label is centred over those bars. Example: groups
				// [1,1,1,2,2]: at i=3 the field is 3 bars and the label centre is at 1.5 bar
				// widths. On the last bar, delta=1 counts that bar too.
				if (i>0 && subLabelPoints!=null){
					subLblField++;
					if (subLabelPoints[i]!=subLabelPoints[i-1] || i==data.length-1){
						String subLbl = subLabel.get(subLblStep); //может возникнуть исключение
						paintLbl.getTextBounds(subLbl,  0, subLbl.length(), lblB);
						float lblW = lblB.width();
						float coordX=0;
						int delta=0;
						//специальная подпись для последнего бара
						if (i==data.length-1){
							delta=1;
						}
						float fieldW=barStepWidth*(subLblField+delta);
						// A sub label is drawn only if it fits inside its group's width.
						if (lblW<fieldW){
							coordX=chartStartX+(barStepWidth*(i+delta))-(fieldW/2)-(lblW/2);
							canvas.drawText(subLbl, coordX, axisXpointsStartY+axisXSubLblHeight+DOPMARGIN-1, paintLbl);
						}
						subLblStep++;
						subLblField=0;
					}
				}
			}
		}
	} //onDraw()
	
	//formatingLbl позволяет задать флаг выделения для массива labels дополнительных частей - с едиными подметками
	public void initChart(String[] values, String[] labels, int MA, int period, boolean formatingLbl){
		// Both arrays must be non-empty and the same length. Otherwise the call is reported and
		// returns without redrawing, so the previous chart stays on screen.
		if (values!=null && values.length>=1 && labels!=null && labels.length>=1 && values.length==labels.length){
			int[] parsed = new int[values.length];
			for (int i=0; i<values.length; i++ ){
				// One unparsable value aborts the whole call. It is reported as a fatal exception
				// and the view is not invalidated.
				try{
					parsed[i] = Integer.parseInt(values[i]);
				} catch(Exception ex){
					String msg = "VelvotixChart. initChart(...). Exception: "+ex.getMessage();
					BaseApp.getGaTracker().send(MapBuilder.createException(msg, true).build());
					return;
				}
			}	
			data = parsed;
			subLabel.clear();
			periodId=period;
			axisX_lbl = labels;
			subLabelPoints = formatingLbl ? new int[axisX_lbl.length] : null;
			// Reset before formatedXLbl(), which may set it again. It must be known before
			// initMAPoints() and the current-time line use it.
			currTimeBar = -1;
			//Определяем значение+ для оси Y
			int maxY = data[0];
			int i;
			for (i=1; i<data.length; i++){
				if (data[i]>maxY) {
					maxY=data[i];
				}
			}
			//определяем размерность логарифма
			int axisYMaxPoint = maxY;
			axisYStep=1;
			// The Y limit is at least AXIS_Y_MINLIMITVAL, so zero or negative data still gives a
			// non-zero scale. Up to AXIS_Y_MAXPOINTS the step is 1. Above that the step follows a
			// 1-2-5 series, which keeps the label count at 11 or fewer. Example: maxY=37 gives
			// degree 2, coef 1, rounder 5, a limit of 40 and labels 0..40 in steps of 5. maxY=11
			// gives step 2 and a limit of 12.
			if (axisYMaxPoint<AXIS_Y_MINLIMITVAL){
				axisYMaxPoint=AXIS_Y_MINLIMITVAL;
			}else if (axisYMaxPoint>AXIS_Y_MAXPOINTS){
				int degree = getDecimalNumber(maxY);
				int coef = (int) Math.pow(10, degree-2); //коэф на который приходится умножить 10 (чтобы 10 соответствовало размерности логарифма)
				int rounder;
				if (maxY==coef*10){
					rounder=coef;
				} else if (maxY<=coef*2*10){
					rounder=coef*2;
				} else if(maxY<=coef*5*10){
					rounder=coef*5;	
				}else{
					rounder=coef*10;
				}
				axisYMaxPoint=getRoundX(maxY, rounder);	
				axisYStep=rounder;
			}
			//Массив меток по оси Y
			int axisYNumStep=axisYMaxPoint/axisYStep;
			axisY_lbl = new String[axisYNumStep+1];
			axisY_lbl[0] = "0"; //первая точка
			for (i=1; i<axisY_lbl.length; i++){
					axisY_lbl[i] = getFormatedYLbl(i*axisYStep);
			}
			//форматируем надписи оси Х
			if (formatingLbl){
				formatedXLbl();
			}
			//подготавливаем области для вывода
			Rect lblBounds = new Rect();
			paintLbl.setColor(color_axis_labels);
			paintLbl.setAntiAlias(true);
			paintLbl.setTextSize(AXIS_LBL_FONTSIZE);
			//параметры отображения текста для Oy
			paintLbl.getTextBounds(axisY_lbl[axisY_lbl.length-1],  0, axisY_lbl[axisY_lbl.length-1].length(), lblBounds);
			//строка-образец для высоты и ширины поля
			String xLblHsablon = axisX_lbl[axisX_lbl.length-1];
			if (xLblHsablon.length()<2){
				xLblHsablon+="0";
			}
			axisYLblWidth = lblBounds.width();
			axisYLblHeight = lblBounds.height(); //нужна для позиционирования меток по вертикали
			//параметры отображения текста для Ox
			paintLbl.getTextBounds(xLblHsablon,  0, xLblHsablon.length(), lblBounds);
			axisXLblHeight = lblBounds.height();
			axisXLblWidth = lblBounds.width();
			//параметры отображения текста для дополнительной подписи оси Ох
			paintLbl.getTextBounds(testSubLabel,  0, testSubLabel.length(), lblBounds);
			axisXSubLblHeight = lblBounds.height(); //ширину для всего массива получать не нужно
			
			int chartWidth = width-(COMPONENT_PADDING*2)-9-axisYLblWidth-AXIS_Y_POINTS_WIDTH; //ширина диаграммы (с учетом размера меток по Y)
			// Integer division, so bars are whole pixels wide. Example: 300/7 gives 42, and the
			// leftover pixels stay empty on the right.
			barStepWidth = chartWidth/data.length;
			chartHeight = height-(COMPONENT_PADDING*2)-axisXLblHeight-AXIS_X_ZEBRA_HEIGHT-(AXIS_Y_POINTS_WIDTH+BAR_LINE_WIDTH)-axisXSubLblHeight;
			// axisYMaxPoint is at least 2, so this never divides by zero.
			barStepHeight = (float)chartHeight/axisYMaxPoint;
			//Определяем кол-во пропускаемых меток на оси X
			if (axisXLblWidth>(barStepWidth*AXIS_X_LBL_WIDTHCOEF)){
				axisXlblPeriod = 4;
			} else if(axisXLblWidth>(barStepWidth/2)) {
				axisXlblPeriod = 2;
			} else{
				axisXlblPeriod=1;
			}
			//Инициализируем кисти и цвета
			//Диаграмма
			paintChart.setAntiAlias(true);
			paintChart.setPathEffect(cornerChart);
			paintChart.setStrokeWidth(BAR_LINE_WIDTH);
			//оси
			paintAxis.setAntiAlias(true); //отсутствие  - не круглые скругления линий
			paintAxis.setColor(color_axis_points);
			paintAxis.setStrokeWidth(AXIS_Y_POINTS_LINE_WIDTH);
			//настройка фона
			paintChartGrid.setColor(color_chartgrid);
			paintChartGrid.setStyle(Style.FILL);
			//Скользящее среднее (Moving Average)
			if (MA>2){
				paintMA.setAntiAlias(true); //отсутствие  - не круглые скругления линий
				paintMA.setColor(color_ma);
				paintMA.setStyle(Style.STROKE);
				// A corner radius of two bar widths smooths the average line between points.
				paintMA.setPathEffect(new CornerPathEffect((int)barStepWidth*2));
				paintMA.setStrokeWidth(3);
				initMAPoints(MA);
			} else {
				MAPoints=null;
			}
			//определяем точку старта для вывода точек и меток
			int axispointsStartX = axisYLblWidth+DOPMARGIN+COMPONENT_PADDING; 
			chartStartX = axispointsStartX+AXIS_Y_POINTS_WIDTH+AXIS_Y_POINTS_LINE_WIDTH;
			axispointsStartY = height-COMPONENT_PADDING-axisXLblHeight-AXIS_X_ZEBRA_HEIGHT-9-axisXSubLblHeight;
				//больше  для Y - так как мы всегда начинаем с нуля
			//актуальная высота для Х 
			axisXpointsStartY=axispointsStartY+axisXLblHeight+(DOPMARGIN*2)+AXIS_X_ZEBRA_HEIGHT;
			//строим пути для Y:
			axisGrid = new Path();
			chartGrid = new Path();
			zebra = new Path(); //полосатость
			int w;
			// Row 0 is the baseline across the full chart width. Other rows are short ticks, and
			// the top tick is extended down into the zebra strip.
			for(i=0; i<axisY_lbl.length; i++){
				axisGrid.moveTo(axispointsStartX, axispointsStartY-(int)(axisYStep*barStepHeight*i));
				if (i==0){
					w=(int) (chartStartX+(barStepWidth*data.length));
				} else{
					w=axispointsStartX+AXIS_Y_POINTS_WIDTH;
				}
				axisGrid.lineTo(w, axispointsStartY-(int)(axisYStep*barStepHeight*i));
				if (i==axisY_lbl.length-1){
					axisGrid.lineTo(w, axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
				}
				// With more than two labels, the band between each even label and the one below it
				// is filled, giving alternating background stripes.
				if (axisY_lbl.length>2){
					if (i>0 && i%2==0){
						chartGrid.moveTo(w, axispointsStartY-(int)(axisYStep*barStepHeight*i));
						chartGrid.lineTo(chartStartX+(barStepWidth*data.length), axispointsStartY-(int)(axisYStep*barStepHeight*i));
						chartGrid.lineTo(chartStartX+(barStepWidth*data.length), axispointsStartY-(int)(axisYStep*barStepHeight*(i-1)));
						chartGrid.lineTo(w, axispointsStartY-(int)(axisYStep*barStepHeight*(i-1)));
						chartGrid.close();
					}
				}
			} 
			//для скользящего среднего
			if (MAPoints!=null && MA>2){
				pathMA = new Path();
				// The average line starts at the centre of bar MA-2.
				pathMA.moveTo(chartStartX+(barStepWidth*(MA-2))+barStepWidth/2, axispointsStartY-(barStepHeight*MAPoints[MA-2]));
			}
			//строим пути для X и бары:
			bars = new Path();
			for(i=0; i<data.length; i++){
				// Bars with zero or negative values add no shape.
				if (data[i]>0){
					bars.moveTo(chartStartX+(barStepWidth*i), axispointsStartY-(int)(barStepHeight*data[i]));
					bars.lineTo(chartStartX+(barStepWidth*(i+1)), axispointsStartY-(int)(barStepHeight*data[i]));
					bars.lineTo(chartStartX+(barStepWidth*(i+1)), axispointsStartY);
					bars.lineTo(chartStartX+(barStepWidth*i), axispointsStartY);
					bars.close();
				}
				//для оси х основное
				axisGrid.moveTo(chartStartX+(barStepWidth*(i+1)), axispointsStartY);
				axisGrid.lineTo(chartStartX+(barStepWidth*(i+1)), axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
				if (i==data.length-1){
					axisGrid.lineTo(axispointsStartX+AXIS_Y_POINTS_WIDTH, axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
					// After the last bar, the frame around the sub label row is closed.
					axisGrid.moveTo(chartStartX+(barStepWidth*(i+1)), axisXpointsStartY+axisXLblHeight+(DOPMARGIN*2));
					axisGrid.lineTo(axispointsStartX+AXIS_Y_POINTS_WIDTH, axisXpointsStartY+axisXLblHeight+(DOPMARGIN*2));
					axisGrid.lineTo(axispointsStartX+AXIS_Y_POINTS_WIDTH, axisXpointsStartY);
					axisGrid.lineTo(chartStartX+(barStepWidth*(i+1)), axisXpointsStartY);
				}
				//дополнительная ось Х
				if (i>0 && subLabelPoints!=null){
					if (subLabelPoints[i]!=subLabelPoints[i-1]){
						axisGrid.moveTo(chartStartX+(barStepWidth*i), axisXpointsStartY);
						axisGrid.lineTo(chartStartX+(barStepWidth*i), axisXpointsStartY+axisXLblHeight+(DOPMARGIN*2));
					}
					if (i==data.length-1){
						axisGrid.moveTo(chartStartX+(barStepWidth*(i+1)), axisXpointsStartY);
						axisGrid.lineTo(chartStartX+(barStepWidth*(i+1)), axisXpointsStartY+axisXLblHeight+(DOPMARGIN*2));
					}
				}
				//полосатость
				if (i%2==0){
					zebra.moveTo(chartStartX+(barStepWidth*(i+1)), axispointsStartY);
					zebra.lineTo(chartStartX+(barStepWidth*(i+1)), axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
					zebra.lineTo(chartStartX-1+(barStepWidth*(i)), axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
					zebra.lineTo(chartStartX-1+(barStepWidth*(i)), axispointsStartY);
					zebra.close();
				}
				//Строим скользящее среднее (до текущего момента, если он есть)
				if (MAPoints!=null && MA>2 && (i>MA-2 && (i<=currTimeBar || currTimeBar<0))){
					pathMA.lineTo(chartStartX+(barStepWidth*(i)), axispointsStartY-(barStepHeight*MAPoints[i])-1);
				}
			}
			//Линия текущего времени (на основе одного пути)
			if (currTimeBar>=0){
				paintCL.setColor(color_currtime_line);
				paintCL.setStyle(Style.STROKE);
				paintCL.setStrokeWidth(1);
				pathCL = new Path();
				// A vertical line on the right edge of the current bar, running from below the X
				// labels to the top of the view.
				pathCL.moveTo(chartStartX+(barStepWidth*(currTimeBar+1)), axispointsStartY+AXIS_X_ZEBRA_HEIGHT+axisXLblHeight+DOPMARGIN);
				pathCL.lineTo(chartStartX+(barStepWidth*(currTimeBar+1)), DOPMARGIN);
			}
		}//end if values 
		else{
			//ошибка входных данных
			String msg = "VelvotixChart. initChart(...). Несоответствие входных данных";
			BaseApp.getGaTracker().send(MapBuilder.createException(msg, false).build());
			return;
		}
		//перерисовываем диаграмму
		this.invalidate();
	}
	
	//returns the number of digits in a number
	private int getDecimalNumber(int number){
	    // Counts decimal digits. 37 gives 2; zero or a negative number gives 0.
	    int num = 0;
	    while (number>=1){
	    	number = number/10;
	        num++;
	    }
	    return num;
	}

	//округление вверх до кратного to
	private int getRoundX(int val, int to){		
		// Example: 37 rounded to 5 gives 40. Exact multiples are unchanged.
		double n = (double)val/to;
		int round = (int)Math.ceil(n);
		return round*to;
	}
	
	//точки скользящего среднего с заданным периодом
	private void initMAPoints(int period){
		// Needs more than 3 bars and at least period-1 of them (the line starts at bar period-2),
		// and a current bar past index 2 or none. Otherwise there is no average.
		if (data.length>3 && data.length>period-2 && (currTimeBar>2 || currTimeBar<0)){
			MAPoints = new float[data.length];
			int sum=0;
			// A trailing average over up to period bars. The first bars average over fewer.
			// Example: period 3 and data [2,4,6,8] give [2,3,4,6].
			for (int i=0; i<data.length; i++){
				int m=0;
				int av=0;
				do{
					av+=data[i-m];
					m++;
				}while(m<period && m<=i);
				MAPoints[i]=(float)av/m;
				sum+=data[i];
			}
			// All-zero data gets no average line.
			if (sum==0){
				MAPoints=null;
			}
		}else{
			MAPoints=null;
		}
	}
	
	private String getFormatedYLbl(int val){
		int v=val;
		String suf="";
		// 10000 to 999999 is shown in truncated thousands, so 25500 becomes "25k" while 9999 stays
		// as it is. From 1000000 the suffix is "M".
		if (val>9999 && val<1000000){
			v=val/1000;
			suf="k";
		}else if (val>999999){
			v=val/1000000;
			suf="M";
		}
		return Integer.toString(v)+suf;
	}	
	
	private void formatedXLbl(){
		// The label format is chosen from the length of the first label alone. Every label is
		// rewritten, and each gets a group number in subLabelPoints, starting at 1. A new group
		// adds one entry to subLabel.
		if (axisX_lbl[0].length()==5){ //Если сформированы дни MM/dd
			int currDay = 0;
			if (periodId==7){
				Calendar c = Calendar.getInstance();
				currDay = c.get(Calendar.DAY_OF_MONTH);
			}
			int prevMonth=0;
			int monthId=0;
			// The try wraps the whole loop, so one bad label stops the day formatting for all
			// later labels.
			try{
				for (int i=0; i<axisX_lbl.length; i++){
					int monthPart = Integer.parseInt(axisX_lbl[i].substring(0, 2));
					String monthName = BaseActivity.getMonthName(monthPart);
					if (monthPart!=prevMonth){
						subLabel.add(monthName);
						monthId++;
					}
					prevMonth=monthPart;
					subLabelPoints[i]=monthId;
					int dayPart = Integer.parseInt(axisX_lbl[i].substring(3));
					if (periodId==7 && dayPart==currDay){
						currTimeBar=i;
					}
					axisX_lbl[i] = Integer.toString(dayPart);
				}
			} catch (Exception ex){
				String msg = "VelvotixChart. formatedXLbl(...). Days. Exception: "+ex.getMessage();
				BaseApp.getGaTracker().send(MapBuilder.createException(msg, true).build());
			}
		} else if(axisX_lbl[0].length()==8){ //если формат для часов MM/dd HH
			int prevDay=0;
			int dayId=0;
			String currHour="";
			if (periodId==1 || periodId==0){
				Calendar c = Calendar.getInstance();
				currHour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
				// Zero-padded to match the two-digit hour in the labels.
				if (currHour.length()<2){
					currHour="0"+currHour;
				}
			}
			for (int i=0; i<axisX_lbl.length; i++){
				// Here the try is inside the loop, so a bad label is skipped and the rest are
				// still formatted.
				try{
					String hourPart = axisX_lbl[i].substring(6);
					if ((periodId==1 || periodId==0) && hourPart.equals(currHour)){
						currTimeBar=i;
					}
					int dayPart = Integer.parseInt(axisX_lbl[i].substring(3, 5));
					if (dayPart!=prevDay){
						String month = BaseActivity.getMonthName(axisX_lbl[i].substring(0, 2));
						subLabel.add(dayPart+" "+month);
						dayId++;
					}
					prevDay=dayPart;
					subLabelPoints[i]=dayId;
					axisX_lbl[i]=hourPart+":00";
				} catch (Exception ex){
					String msg = "VelvotixChart. formatedXLbl(...). Hours. Exception: "+ex.getMessage();
					BaseApp.getGaTracker().send(MapBuilder.createException(msg, true).build());
				}
			}
		} else if (axisX_lbl[0].length()==7){ //недели MM/dd W и месяца yyyy-MM
			if (axisX_lbl[0].substring(5, 6).equals(" ")){ //недели
				//для отображения линии текущего состояния
				int currW=-1;
				if (periodId==4){
					Calendar c = Calendar.getInstance();
					currW=c.get(Calendar.DAY_OF_WEEK)-1; //так как для календаря Понедельник соответствует 2, а не единицы
				}
				int weekId = 0;
				String startM=axisX_lbl[0].substring(0, 2);
				String startD=axisX_lbl[0].substring(3, 5);
				int startW = Integer.parseInt(axisX_lbl[0].substring(6));
				// lwd is the day that closes a week: 6 when the week starts at 0, otherwise 0.
				int swd=BaseActivity.startWeekDay;
				int lwd;
				if (swd==0){
					lwd = 6;
				}	else {
					lwd=0;
				}
				for (int i=0; i<axisX_lbl.length; i++){
					int weekPart = Integer.parseInt(axisX_lbl[i].substring(6));
					if (periodId==4 && weekPart==currW){
						currTimeBar=i;
					}
					// A group opens on the start day or on the first label. It closes on lwd or on
					// the last label.
					if (weekPart==swd || i==0){
						startM=axisX_lbl[i].substring(0, 2);
						startD=axisX_lbl[i].substring(3, 5);
						startW=weekPart;
						weekId++;
					}
					if (weekPart==lwd || i==axisX_lbl.length-1){ 
						String subL;
						try{
						// A group of one day gets a single "day month" label. Longer groups get a
						// range.
						if (weekPart==startW){
							subL = Integer.parseInt(startD)+" "+BaseActivity.getMonthName(startM);
						}	else {
							subL = Integer.parseInt(startD)+" "+BaseActivity.getMonthName(startM)+"-"+Integer.parseInt(axisX_lbl[i].substring(3, 5))+" "+BaseActivity.getMonthName(axisX_lbl[i].substring(0, 2));
						}
						subLabel.add(subL);
						} catch (Exception ex){
							String msg = "VelvotixChart. formatedXLbl(...). Week. Exception: "+ex.getMessage();
							BaseApp.getGaTracker().send(MapBuilder.createException(msg, true).build());
						}
					}
					String week = BaseActivity.getWeekName(weekPart);
					axisX_lbl[i] = week;
					subLabelPoints[i] = weekId; //для любых подметок
				}
			} else{ //месяца
				// One sub label per year. The month part becomes the main label.
				String prevY="";
				int YId=0;
				for (int i=0; i<axisX_lbl.length; i++){
					String monthPart = axisX_lbl[i].substring(5);
					String yearPart = axisX_lbl[i].substring(0, 4);
					if (!yearPart.equals(prevY)){
						subLabel.add(yearPart);
						YId++;
					}
					prevY=yearPart;
					subLabelPoints[i] = YId;
					axisX_lbl[i] = BaseActivity.getMonthName(monthPart);
				}
			}
		} else{ //если метки не определились - выдаем ошибку
			String msg = "VelvotixChart. formatedXLbl(...). Неизвестная строка для разбора";
			BaseApp.getGaTracker().send(MapBuilder.createException(msg, true).build());
		}
	}//end setting formatedXLbl(...)
	

}
