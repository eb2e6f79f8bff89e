package chart.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.github.mikephil.charting.renderer.Renderer;

/**
 * Base renderer that computes the value entries of an axis.
 */
public abstract class AxisRenderer extends Renderer {

    /**
     * base axis this axis renderer works with
     */
    public AxisBase axis;

    /**
     * paint object for drawing the actual axis line
     */
    public Paint axisLinePaint;

    /**
     * paint for the grid lines
     */
    public Paint gridPaint;

    public Paint paint;

    /**
     * paint used for the limit lines
     */
    public Paint limitLinePaint;

    /**
     * transformer used to turn the visible content area into axis values
     */
    private final Transformer trans;

    /**
     * The paints are created only when a viewPortHandler is present; otherwise they stay null.
     */
    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans,
                        AxisBase axis) {
        super(viewPortHandler);

        this.axis = axis;
        this.trans = trans;

        if (this.viewPortHandler != null) {

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            gridPaint = new Paint();
            gridPaint.setColor(Color.GRAY);
            gridPaint.setStrokeWidth(1f);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setAlpha(90);

            axisLinePaint = new Paint();
            axisLinePaint.setColor(Color.BLACK);
            axisLinePaint.setStrokeWidth(1f);
            axisLinePaint.setStyle(Paint.Style.STROKE);

            limitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            limitLinePaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Computes the axis values.
     *
     * @param yMin - the minimum value for this axis
     * @param yMax - the maximum value for this axis
     */
    public void computeAxisMinMax(float yMin, float yMax, boolean inverted) {

        // a zoomed-in view takes its extremes from the visible content area
        if (viewPortHandler != null && viewPortHandler.getScale() > 10f && !viewPortHandler.isFullyZoomedOut()) {


            MPPointD p1 = trans.getValuesByTouchPoint(viewPortHandler.contentLeft(), viewPortHandler.contentTop());
            MPPointD p2 = trans.getValuesByTouchPoint(viewPortHandler.contentLeft(), viewPortHandler.contentBottom());
            if (!inverted) {
                yMin = (float) p2.y;
                yMax = (float) p1.y;
            } else {
                yMin = (float) p1.y;
                yMax = (float) p2.y;
            }
            MPPointD.recycleInstance(p1);
            MPPointD.recycleInstance(p2);

        }

        computeAxisValues(yMin, yMax);
    }

    /**
     * Sets up the axis values. Computes the desired number of labels between the two given extremes.
     */
    public void computeAxisValues(float min, float max) {

        int labelCount = axis.getLabelCount();
        double range = Math.abs(max - min);

        // When there is nothing to label, the arrays and the count are reset to empty, so callers
        // never read stale entries.
        if (labelCount == 0 || range <= 0 || Double.isInfinite(range)) {
            axis.mEntries = new float[0];
            axis.mCenteredEntries = new float[0];
            axis.mEntryCount = 0;
            return;
        }

        // Find out how much spacing (in y value space) between axis values
        double rawInterval = range / labelCount;
        double interval = Utils.roundToNextSignificant(rawInterval);

        // If granularity is enabled, then do not allow the interval to go below specified granularity.
        if (axis.isGranularityEnabled())
            interval = interval < axis.getGranularity() ? axis.getGranularity() : interval;

        // Normalize interval
        double intervalMagnitude = Utils.roundToNextSignificant(Math.pow(10, (int) Math.log10(interval)));
        int intervalSigDigit = (int) (interval / intervalMagnitude);
        if (intervalSigDigit > 5) {
            // Use one order of magnitude higher, to avoid intervals like 0.9 or
            // 90
            interval = Math.floor(10 * intervalMagnitude);
        }

        int n = axis.isCenterAxisLabels() ? 1 : 0;

        // force label count
        if (axis.isEvenlyDistributed()) {

            // Spreads the labels exactly from min to max. For example, min 0, max 10 and 5 labels
            // give an interval of 2.5 and entries 0, 2.5, 5, 7.5, 10.
            interval = ((float) range / (float) (labelCount - 1));
            axis.mEntryCount = labelCount;

            // The arrays are reused and only ever grow. entryCount, not the array length, says how
            // many entries are valid.
            if (axis.mEntries.length < labelCount) {
                axis.mEntries = new float[labelCount];
            }

            float v = min;

            for (int i = 0; i < labelCount; i++) {
                axis.mEntries[i] = v;
                v += interval;
            }

            n = labelCount;

            // no forced count
        } else {

            // Snaps to multiples of interval. For example, min 3, max 17 and interval 5 give
            // entries 5, 10, 15. With centered labels, n starts at 1 and first moves back to 0, so
            // there are four entries.
            double first = interval == 0.0 ? 0.0 : Math.ceil(min / interval) * interval;
            if (axis.isCenterAxisLabels()) {
                first -= interval;
            }

            double last = interval == 0.0 ? 0.0 : Utils.roundToPrecision(Math.floor(max / interval) * interval);

            double f;
            int i;

            if (interval != 0.0) {
                for (f = first; f <= last; f += interval) {
                    ++n;
                }
            }

            axis.mEntryCount = n;

            if (axis.mEntries.length < n) {
                axis.mEntries = new float[n];
            }

            // Fills exactly n entries, stepping from first. The loop counts by n rather than by f,
            // so float drift cannot change the count.
            for (f = first, i = 0; i < n; f += interval, ++i) {

                if (f == 0.0) // Fix for IEEE negative zero case (Where value==-0.0, and 0.0==-0.0)
                    f = 0.0;

                axis.mEntries[i] = (float) f;
            }
        }

        // set decimals
        if (interval < 1) {
            // Sets the decimals from the interval size: 0.25 gives ceil(0.60) = 1 and 0.05 gives
            // ceil(1.30) = 2.
            axis.mDecimals = (int) Math.ceil(-Math.log10(interval));
        } else {
            axis.mDecimals = 0;
        }

        if (axis.isCenterAxisLabels()) {

            if (axis.mCenteredEntries.length < n) {
                axis.mCenteredEntries = new float[n];
            }

            // Shifts each entry by half an interval so the labels sit between grid lines. This
            // uses the final interval, including the evenly spaced case.
            float offset = ((float)interval) / 2f;

            for (int i = 0; i < n; i++) {
                axis.mCenteredEntries[i] = axis.mEntries[i] + offset;
            }
        }
    }


}
