// Stand-in for MPAndroidChart's PieDataSet (not served on Maven Central): the called members only.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of a pie and their colours; colour i paints slice i, and the colours repeat when
 * there are more slices than colours.
 */
public class PieDataSet implements IDataSet {

    public final List<PieEntry> entries;
    public final String label;
    public List<Integer> colors = new ArrayList<>();
    public boolean drawValues = true;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    @Override
    public int getEntryIndex(Entry e) {
        return entries.indexOf(e);
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public boolean isHighlightEnabled() {
        return false;
    }

    @Override
    public Typeface getValueTypeface() {
        return Typeface.DEFAULT;
    }

    @Override
    public float getValueTextSize() {
        return Utils.convertDpToPixel(13f);
    }
}
