// Stand-in for MPAndroidChart's PieEntry (not served on Maven Central): the called members only.
package com.github.mikephil.charting.data;

/**
 * One slice: its value and label.
 */
public class PieEntry extends Entry {

    public String label;

    public PieEntry(float value, String label) {
        super(value);
        this.label = label;
    }

    public float getValue() {
        return getY();
    }
}
