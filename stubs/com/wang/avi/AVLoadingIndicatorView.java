// Stand-in for AVLoadingIndicatorView's com.wang.avi.AVLoadingIndicatorView (not served): a plain spinner view from XML; the app calls none of its members.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
