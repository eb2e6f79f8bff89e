// Stand-in for MPAndroidChart's Renderer (not served on Maven Central): the base of chart/renderer.
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Renderer {

    public ViewPortHandler viewPortHandler;

    public Renderer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }
}
