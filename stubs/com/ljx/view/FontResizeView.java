// Stand-in for FontResizeView's com.ljx.view.FontResizeView (not served): a slider with three font sizes (12, 16, 20); a tap picks the nearest one and reports it to the listener.
package com.ljx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with three fixed stops, inset a tenth of the width from each padded side; on finger
 * lift the nearest stop's size is set, redrawn and passed to the listener.
 */
public class FontResizeView extends View {
    static final float[] SIZES = {12f, 16f, 20f};

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float fontSize = 16f;
    OnFontChangeListener listener;

    public interface OnFontChangeListener {
        void onFontChange(float fontSize);
    }

    public FontResizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        invalidate();
    }

    public void setOnFontChangeListener(OnFontChangeListener listener) {
        this.listener = listener;
    }

    float stopX(int i) {
        float left = getPaddingLeft() + getWidth() * 0.1f;
        float right = getWidth() - getPaddingRight() - getWidth() * 0.1f;
        return left + (right - left) * i / (SIZES.length - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < SIZES.length; i++) {
                if (Math.abs(event.getX() - stopX(i)) < Math.abs(event.getX() - stopX(nearest))) {
                    nearest = i;
                }
            }
            setFontSize(SIZES[nearest]);
            if (listener != null) {
                listener.onFontChange(fontSize);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(4);
        canvas.drawLine(stopX(0), y, stopX(SIZES.length - 1), y, paint);
        for (int i = 0; i < SIZES.length; i++) {
            paint.setColor(SIZES[i] == fontSize ? Color.rgb(0x47, 0x7B, 0xFA) : Color.GRAY);
            canvas.drawCircle(stopX(i), y, SIZES[i] == fontSize ? 18 : 8, paint);
            paint.setTextSize(SIZES[i] * getResources().getDisplayMetrics().scaledDensity);
            paint.setColor(Color.BLACK);
            canvas.drawText("A", stopX(i) - paint.measureText("A") / 2, y - 30, paint);
        }
    }
}
