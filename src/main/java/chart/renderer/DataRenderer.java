package chart.renderer;

import com.github.mikephil.charting.data.Entry;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Base renderer that checks entries and data sets before drawing.
 */
public abstract class DataRenderer extends ChartRenderer {

    public ValueHolder holder = new ValueHolder();


    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
    }




    /**
     * Checks if the provided entry object is in bounds for drawing considering the current animation phase.
     */

    public boolean isInBoundsX(Entry e, IDataSet set) {

        if (e == null)
            return false;

        // Entries at or past entryCount × phaseX are treated as out of bounds, which reveals them
        // from the start during an X animation. For example, 10 entries at phase 0.5 show indices
        // 0 to 4.
        float entryIndex = set.getEntryIndex(e);
        if (entryIndex >= set.getEntryCount() * animator.getPhaseX())
            return false;
        else
            return true;
    }

    /**
     * Returns true if the DataSet values should be drawn, false if not.
     *
     * @param dataSet
     * @return
     */
    public boolean isDataSetDrawable(IDataSet dataSet) {
        // Hidden sets are never processed. A visible set still counts when only highlighting is
        // enabled.
        return dataSet.isVisible() && (dataSet.isDrawValuesEnabled() || dataSet.isHighlightEnabled());
    }

    public class ValueHolder {
    }
}
