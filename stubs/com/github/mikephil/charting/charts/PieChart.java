// Stand-in for MPAndroidChart's PieChart (not served on Maven Central): the called members only,
// drawn by a renderer built on the project's own chart.renderer.DataRenderer.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

import chart.renderer.DataRenderer;

/**
 * A pie or ring chart: slice i takes its share of 360 degrees in colour i, starting at the
 * rotation angle and going clockwise. With the hole on, the slices form a ring whose inner
 * radius is holeRadius percent of the outer one.
 */
public class PieChart extends View {

    public final Description description = new Description();
    public final Legend legend = new Legend();
    public final ViewPortHandler viewPortHandler = new ViewPortHandler();
    public final ChartAnimator animator = new ChartAnimator(animation -> postInvalidate());
    public final PieRenderer renderer = new PieRenderer();

    public PieData data;
    public boolean usePercentValues;
    public boolean drawEntryLabels = true;
    public boolean drawHole = true;
    public int holeColor = Color.WHITE;
    public float holeRadius = 50f;
    public float rotationAngle = 270f;
    public boolean rotationEnabled = true;
    public boolean highlightPerTapEnabled = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /**
     * @param percent the hole's radius in percent of the chart's radius
     */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setData(PieData data) {
        this.data = data;
    }

    /**
     * The chart draws no highlights; clearing them only redraws.
     */
    public void highlightValues(Highlight[] highs) {
        invalidate();
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        animator.animateY(durationMillis, easing);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        renderer.drawData(canvas);
        renderer.drawExtras(canvas);
        renderer.drawValues(canvas);
    }

    public class PieRenderer extends DataRenderer {

        public final RectF circle = new RectF();

        public PieRenderer() {
            super(PieChart.this.animator, PieChart.this.viewPortHandler);
        }

        /**
         * Sum of the slice values; slices share 360 degrees in proportion to it.
         */
        public float total(List<PieEntry> entries) {
            float sum = 0f;
            for (PieEntry entry : entries) {
                sum += entry.getValue();
            }
            return sum;
        }

        @Override
        public void drawData(Canvas c) {
            PieDataSet set = data.getDataSet();
            float sum = total(set.getEntries());
            RectF content = viewPortHandler.getContentRect();
            float radius = Math.min(content.width(), content.height()) / 2f;
            if (sum <= 0f || radius <= 0f) {
                return;
            }
            float ring = drawHole ? radius * (1f - holeRadius / 100f) : radius;
            float mid = radius - ring / 2f;
            circle.set(content.centerX() - mid, content.centerY() - mid,
                    content.centerX() + mid, content.centerY() + mid);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(ring);
            float angle = rotationAngle;
            List<PieEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                PieEntry entry = entries.get(i);
                float sweep = entry.getValue() / sum * 360f * animator.getPhaseY();
                if (isInBoundsX(entry, set) && sweep > 0f) {
                    fillPaint.setColor(set.getColor(i));
                    c.drawArc(circle, angle, sweep, false, fillPaint);
                }
                angle += sweep;
            }
        }

        @Override
        public void drawValues(Canvas c) {
            PieDataSet set = data.getDataSet();
            float sum = total(set.getEntries());
            if (!isDataSetDrawable(set) || !set.isDrawValuesEnabled() || sum <= 0f) {
                return;
            }
            applyValueTextStyle(set);
            float angle = rotationAngle;
            for (PieEntry entry : set.getEntries()) {
                float sweep = entry.getValue() / sum * 360f;
                double middle = Math.toRadians(angle + sweep / 2f);
                float value = usePercentValues ? entry.getValue() / sum * 100f : entry.getValue();
                c.drawText(String.valueOf(value),
                        circle.centerX() + (float) Math.cos(middle) * circle.width() / 2f,
                        circle.centerY() + (float) Math.sin(middle) * circle.height() / 2f,
                        valuePaint);
                angle += sweep;
            }
        }

        @Override
        public void drawHighlighted(Canvas c, Highlight[] indices) {
        }

        /**
         * Fills the hole with its colour; a transparent hole shows what lies behind the chart.
         */
        @Override
        public void drawExtras(Canvas c) {
            if (!drawHole || Color.alpha(holeColor) == 0) {
                return;
            }
            RectF content = viewPortHandler.getContentRect();
            float radius = Math.min(content.width(), content.height()) / 2f;
            Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
            hole.setColor(holeColor);
            c.drawCircle(content.centerX(), content.centerY(), radius * holeRadius / 100f, hole);
        }
    }
}
