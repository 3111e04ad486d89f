/*
 * TextView that draws a pie chart on its left and a colored legend to the right of it. onMeasure
 * fixes the circle's size and center from the given height. initChart must be called after that:
 * it builds the drawing area, parses the values, caps slices and legend rows to what fits,
 * shortens long legend text, and works out each slice's angle and in-slice label before
 * invalidating. onDraw only paints these precomputed arrays, or one empty-colored circle when
 * there is no usable data.
 */
package velvotix.app.cigarettemeter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

public class VelvotixRoundChart extends TextView {

    private static final int LABEL_FONTSIZE_IN_DP        = 14; 
    private static final int SECT_LBL_FONTSIZE_IN_DP     = 12; 
    /**
     * Fraction of the radius at which the in-slice labels are centred.
     */
    private static final float SECT_LBL_FROMCENTER_PERCENT   = (float) 0.65; 
    /**
     * Slices whose share is at or below this fraction get no in-slice text.
     */
    private static final float SECT_MIN_PERCENT_FOR_LBL = (float) 0.07;
    /**
     * Size of the color table, and the upper bound on both slices and legend rows.
     */
    private static final int   SECT_COLOR_MAX            = 8;
    private static final int   DOPMARGIN                 = 4;
    private static final int   COMPONENT_PADDING         = 10;
    private static final int   LABEL_MIN_FIELDWIDTH      = 25;
    private static final boolean SHOW_PERCENT            = true;

    private RectF roundArea = null;
    private int roundSide;
    private int roundX, roundY;
    private int   height, width;
    private Paint paintChart   = new Paint(); //New paint object
    private Paint paintSectLbl = new Paint();// paint default as sections labels
    /**
     * Pixel sizes, which init replaces with the dp constants converted for the screen density.
     */
    private int   SECT_LBL_FONTSIZE = 16; 
    private Paint paintLbl     = new Paint();
    private int   LABEL_FONTSIZE  = 19;
    private int   LBL_MARK_WIDTH  = 16;
    private int   lblSideStartX;
    private RectF[] lblMarks = null;
    private int   labelHeight;    
    private int[]    sector = null;
    private int[] sectColor;
    private String[] sectLbl;
    private int[] sectLblX;
    private int[] sectLblY;
    private int emptySectColor;
    private int labelsColor;
    private String lastLabel;
    private String[] label = null;
    private float[] sectAngle;
    private float[] sectPersent;
    /**
     * Both caps are set anew by initChart. onDraw relies on the slice count being at most lblMaxN,
     * so that lblMarks holds a rectangle for each slice.
     */
    private int sectMaxN = SECT_COLOR_MAX;
    private int lblMaxN  = 1;

    public VelvotixRoundChart(Context context) {
        super(context);
        init(context);
    }

    public VelvotixRoundChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // At density 2, 12 dp gives 24 px and 14 dp gives 28 px; the legend mark is then a square
        // as wide as the legend font size.
        SECT_LBL_FONTSIZE = (int)TypedValue.applyDimension(
                                  TypedValue.COMPLEX_UNIT_DIP, 
                                  SECT_LBL_FONTSIZE_IN_DP, 
                                  metrics );
        LABEL_FONTSIZE = (int)TypedValue.applyDimension(
                                  TypedValue.COMPLEX_UNIT_DIP, 
                                  LABEL_FONTSIZE_IN_DP, 
                                  metrics );
        LBL_MARK_WIDTH = LABEL_FONTSIZE;
        sectColor = new int[SECT_COLOR_MAX];
        sectColor[0] = res.getColor(R.color.roundchart_sectcolor1); 
        sectColor[1] = res.getColor(R.color.roundchart_sectcolor2);
        sectColor[2] = res.getColor(R.color.roundchart_sectcolor3);
        sectColor[3] = res.getColor(R.color.roundchart_sectcolor4);
        sectColor[4] = res.getColor(R.color.roundchart_sectcolor5);
        sectColor[5] = res.getColor(R.color.roundchart_sectcolor6);
        sectColor[6] = res.getColor(R.color.roundchart_sectcolor7);
        sectColor[7] = res.getColor(R.color.roundchart_sectcolor8);
        emptySectColor = res.getColor(R.color.roundchart_emptysector);
        labelsColor    = res.getColor(R.color.roundchart_labelsColor);
        lastLabel = res.getString(R.string.roundchart_lastlabel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heigthMeasureSpec) {        
        height = View.MeasureSpec.getSize(heigthMeasureSpec);// this is default height        
        width  = View.MeasureSpec.getSize(widthMeasureSpec);// this is default width        
            // The circle is sized by height alone and sits at the left: a height of 200 gives a
            // side of 180 centred at (100, 100), and the width to its right is left for the
            // legend.
            roundSide = height - (COMPONENT_PADDING * 2 );
            roundX = roundSide / 2 + COMPONENT_PADDING;
            roundY = roundX ;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float currAngle;
        int i;
        if(null != sector) {
            // Canvas angles run clockwise from the 3 o'clock position; initChart uses the same 270
            // start when it places the slice labels.
            currAngle = 270f; // start drawing from the top
            for(i=0;i<sectAngle.length;i++) {
                paintChart.setColor(sectColor[i]);
                canvas.drawArc(roundArea, currAngle, sectAngle[i], true, paintChart);
                currAngle+= sectAngle[i];
                // The legend square for this row takes the slice's color while it is still set on
                // the paint.
                canvas.drawRect(lblMarks[i], paintChart);
            }
            // Text is drawn after every slice so no slice covers it; small slices have empty
            // strings and show nothing.
            for(i=0;i<sectAngle.length;i++) {
                canvas.drawText(sectLbl[i], sectLblX[i], sectLblY[i], paintSectLbl);           
            }
            for(i=0; i<label.length; i++) {
                canvas.drawText(label[i], 
                                lblSideStartX + LBL_MARK_WIDTH + DOPMARGIN, 
                                labelHeight * (i + 1) + COMPONENT_PADDING + i * 2 * DOPMARGIN,  
                                paintLbl);                
            }
        } else {
            // roundArea stays null until initChart has run, so nothing is drawn before then.
            if(null != roundArea) {
                paintChart.setColor(emptySectColor);
                canvas.drawArc(roundArea, 0, 360, true, paintChart);
            }
        }
    }

    public void initChart(String[] sectors, String labels[]) {
        // The area is built from roundSide, so initChart must follow a measure pass. It is set
        // even when the input is rejected, so the empty circle can still show.
        roundArea = new RectF(COMPONENT_PADDING, COMPONENT_PADDING, roundSide + COMPONENT_PADDING, roundSide + COMPONENT_PADDING);
        paintChart.setAntiAlias(true);
        paintChart.setStyle(Paint.Style.FILL);
        
        // Null, empty or mismatched arrays clear the chart; each value needs a legend text at the
        // same index.
        if(null == sectors || sectors.length < 1 || null == labels || labels.length < 1 || sectors.length != labels.length) {
            sector = null;
            invalidate();
            return;
        }
        
        int cntTest;
        int[] innerS = new int[sectors.length];
        for(cntTest=0; cntTest<sectors.length; cntTest++) {
            try {
                // A value that is not an integer is reported to the tracker and the call returns
                // without invalidating, so the earlier chart data stays.
                innerS[cntTest] = Integer.parseInt(sectors[cntTest]);
            } catch(Exception e) {
                String logStr = "VelvotixRoundChart. initChart(...). Exception: " + e.getMessage();
                BaseApp.getGaTracker().send(MapBuilder.createException(logStr, true).build());
                return;
            }
        }
                
        paintLbl.setColor(labelsColor);
        paintLbl.setAntiAlias(true);
        paintLbl.setTextSize(LABEL_FONTSIZE);
        Rect lblBounds = new Rect();
        // The height of the first label's bounds is used for every legend row.
        paintLbl.getTextBounds(labels[0], 0, labels[0].length(), lblBounds);
        labelHeight = lblBounds.height();

        // Number of legend rows that fit in the height. With height 200 and labelHeight 20:
        // 180 / 28 = 6.
        lblMaxN = (height-COMPONENT_PADDING * 2 )/(labelHeight + 2 * DOPMARGIN);
        // After these two lines, both caps equal the smaller of the row count and SECT_COLOR_MAX,
        // worked out anew on each call.
        lblMaxN =   lblMaxN > SECT_COLOR_MAX   ? SECT_COLOR_MAX : lblMaxN;
        sectMaxN = lblMaxN;
        
        // Extra values are summed into the last slice: with 10 values and a cap of 6, values 0 to
        // 4 are kept and values 5 to 9 become sector[5].
        if(innerS.length > sectMaxN) {
            sector = new int[sectMaxN];
            int lastSum = 0;
            for(cntTest=0; cntTest<innerS.length; cntTest++) {
                if(cntTest >= sectMaxN-1) {
                    lastSum+= innerS[cntTest];
                } else {
                    sector[cntTest] = innerS[cntTest];
                }
            }
            sector[sector.length-1] = lastSum;
        } else {
            sector = innerS;
        }
        
        sectAngle   = new float[sector.length];
        sectPersent = new float[sector.length];
        sectLblX    = new int[sector.length];
        sectLblY    = new int[sector.length];
        sectLbl     = new String[sector.length];
        
        paintSectLbl.setColor(Color.WHITE);
        paintSectLbl.setAntiAlias(true);
        paintSectLbl.setTextSize(SECT_LBL_FONTSIZE);

        // Legend text is cut the same way, and the last kept row shows lastLabel for the lumped
        // slice. Both arrays have equal length and share the cap, so slice and row counts match.
        if(labels.length > lblMaxN) {
            label = new String[lblMaxN];
            for(cntTest=0; cntTest<lblMaxN-1; cntTest++) {
                label[cntTest] = labels[cntTest];
            }
            label[lblMaxN-1] = lastLabel;
        } else {
            // Here label is the caller's own array, so the shortening below writes into it.
            label = labels;
        }
        
        // The legend column begins one mark width to the right of the circle's side length.
        lblSideStartX = roundSide + LBL_MARK_WIDTH;
        lblMarks = new RectF[lblMaxN];
        for(cntTest=0; cntTest<lblMaxN; cntTest++) {
            // Each mark ends 3 px below its row's text baseline, as drawn in onDraw, and is
            // LBL_MARK_WIDTH tall and wide.
            lblMarks[cntTest] = new RectF(lblSideStartX, 
                                          labelHeight * (cntTest + 1) + COMPONENT_PADDING + cntTest * 2 * DOPMARGIN + 2 - LBL_MARK_WIDTH,
                                          LBL_MARK_WIDTH + lblSideStartX,
                                          labelHeight * (cntTest + 1) + COMPONENT_PADDING + cntTest * 2 * DOPMARGIN + 2 + 1);                                                           
        }
        
        // Space left for text after the mark and the margin, with a floor of LABEL_MIN_FIELDWIDTH.
        final int forLabelWidth 
            = (width - (lblSideStartX + LBL_MARK_WIDTH + DOPMARGIN + COMPONENT_PADDING));
        final int forLabelWidth2fit = forLabelWidth < LABEL_MIN_FIELDWIDTH ? LABEL_MIN_FIELDWIDTH : forLabelWidth ;
        // The width of the first character of label[0] is the per-character estimate. An empty
        // first label gives 0, which the guess below treats as 1.
        try {paintLbl.getTextBounds(label[0], 0, 1, lblBounds);} catch(IndexOutOfBoundsException e) { lblBounds.setEmpty(); }
        final int fCharW = lblBounds.width();
        int currLblW, newLblW;
        int currLblL, newLblL;
        // Counts text measurements across all labels of this call, not per label.
        int test=0;
        for(cntTest=0; cntTest<label.length; cntTest++) {
            paintLbl.getTextBounds(label[cntTest], 0, label[cntTest].length(), lblBounds);
            currLblW = lblBounds.width();
            currLblL = label[cntTest].length();
            if( currLblW > forLabelWidth2fit ) {                
                // First guess at how many characters fit, from the per-character estimate. It is
                // kept below the full length, which is already known to be too wide.
                newLblL = forLabelWidth2fit/(fCharW == 0 ? 1 : fCharW);
                if(newLblL >= currLblL) {
                    newLblL = currLblL - 1;
                }
                paintLbl.getTextBounds(label[cntTest], 0, newLblL, lblBounds);
                newLblW = lblBounds.width();
                // When the guess fits, characters are added until the width reaches the limit and
                // the last one is taken back. Otherwise characters are removed until the width
                // falls below the limit.
                if(newLblW <= forLabelWidth2fit) {
                    
                    while(newLblW < forLabelWidth2fit) {                        
                        newLblL++;
                        test++;
                        paintLbl.getTextBounds(label[cntTest], 0, newLblL, lblBounds);
                        newLblW = lblBounds.width();
                    }
                    newLblL--;
                    
                } else {

                    do {
                        test++;
                        newLblL--;
                        paintLbl.getTextBounds(label[cntTest], 0, newLblL, lblBounds);
                        newLblW = lblBounds.width();
                    }while(newLblW >= forLabelWidth2fit);

                }
                // One more character is dropped to make room for the appended "...". Where not even
                // one character fits, "..." alone is left.
                label[cntTest] = label[cntTest].substring(0, Math.max(newLblL-1, 0)) + "...";                
            }
            // Once the count passes 50, a non-fatal exception hit is sent after this label and
            // after each later one.
            if(test>50) {
                String logStr = "VelvotixRoundChart. initChart(...). Very long cycles on label length formated (>50)";
                BaseApp.getGaTracker().send(MapBuilder.createException(logStr, false).build());
            }
        }
                
        int totalSum=0;
        for(cntTest=0; cntTest<sector.length; cntTest++) {
            totalSum+=sector[cntTest];
        }
        
        // All-zero values have no shares: the chart is cleared like one with no data.
        if(totalSum == 0) {
            sector = null;
            invalidate();
            return;
        }
        // Each share is the value divided by the total. Values 30 and 10 give a total of 40,
        // shares 0.75 and 0.25, angles 270 and 90, and the labels "30 (75%)" and "10 (25%)".
        float wtOne = ((float) 100) / (float) totalSum ;
        float currAngle   = 270f;
        float  lblRadius, cathA, cathB, partialAngle;
        int sectLblHeight, sectLblWidth;
        for(cntTest=0; cntTest<sector.length; cntTest++) {
            sectPersent[cntTest] = ((float) sector[cntTest]) * wtOne / (float) 100;            

            sectAngle[cntTest] = 360f * sectPersent[cntTest];
            // Slices at or below the minimum share, and the slice at index 7, get an empty label
            // instead.
            if(sectPersent[cntTest] > SECT_MIN_PERCENT_FOR_LBL && cntTest != SECT_COLOR_MAX-1 ) {
                sectLbl[cntTest] = "" + sector[cntTest] + " ("+Math.round(sectPersent[cntTest] * 100)+"%)";
                lblRadius = roundSide / 2f * SECT_LBL_FROMCENTER_PERCENT;
                // label sits in the middle of the sector
                partialAngle = currAngle + sectAngle[cntTest] / 2;
                // Gives a point on a circle of lblRadius around the centre, at the slice's middle
                // angle. The text is centred on that point horizontally, and its baseline is moved
                // down by half its height.
                cathA = (float) (lblRadius * Math.cos(Math.toRadians(partialAngle)));
                cathB = (float) (lblRadius * Math.sin(Math.toRadians(partialAngle)));
                paintSectLbl.getTextBounds(sectLbl[cntTest], 0, sectLbl[cntTest].length(), lblBounds);
                sectLblHeight = lblBounds.height();
                sectLblWidth = lblBounds.width();
                sectLblX[cntTest] = (int) (roundX + cathA) - sectLblWidth/2;
                sectLblY[cntTest] = (int) (roundY + cathB + sectLblHeight /2);
            } else {
                sectLbl[cntTest] = "";
                sectLblX[cntTest] = 0;
                sectLblY[cntTest] = 0;
            }
            // Angles accumulate from 270 the same way onDraw does, so each label sits inside its
            // own arc.
            currAngle+= sectAngle[cntTest];
        }
        
        invalidate();
    }

}
