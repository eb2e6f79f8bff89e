package chart.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.github.mikephil.charting.renderer.Renderer;

/**
 * Abstract base class of renderers that draw data, values and highlights.
 */
public abstract class ChartRenderer extends Renderer {

    public ChartAnimator animator;

    /**
     * paint for drawing the actual data
     */
    public Paint fillPaint;

    /**
     * paint for rendering the bitmap onto the chart
     */
    public Paint bitmapPaint;

    /**
     * paint used for drawing values
     */
    public Paint valuePaint;

    /**
     * paint used for highlighting values
     */
    public Paint highlightPaint;

    /**
     * Sets the default paints shared by all data renderers. The 9dp value text size lasts only
     * until applyValueTextStyle sets a data set's own size.
     */
    public ChartRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(viewPortHandler);
        this.animator = animator;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(Color.rgb(63, 63, 63));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(Utils.convertDpToPixel(9f));

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(2f);
        highlightPaint.setColor(Color.rgb(255, 187, 115));
    }

    public abstract void drawData(Canvas c);

    public abstract void drawValues(Canvas c);

    /**
     * indices holds the highlights to mark in this pass.
     */
    public abstract void drawHighlighted(Canvas c, Highlight[] indices);

    public abstract void drawExtras(Canvas c);

    /**
     * Applies the value typeface and text size of the given data set to the value paint.
     *
     * @param data
     */
    public void applyValueTextStyle(IDataSet data){
        // Only the typeface and size change here. Colour and centre alignment keep what the
        // constructor set.
        valuePaint.setTypeface(data.getValueTypeface());
        valuePaint.setTextSize(data.getValueTextSize());

    }

}
