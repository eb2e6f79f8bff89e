// Stand-in for MPAndroidChart's ComponentBase (not served on Maven Central): the called members only.
package com.github.mikephil.charting.components;

/**
 * Base of the chart parts that can be switched off.
 */
public abstract class ComponentBase {

    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
