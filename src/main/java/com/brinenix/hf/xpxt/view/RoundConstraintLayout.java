/*
 * Cuts rounded corners out of a ConstraintLayout, with a separate radius for each corner read from
 * XML attributes. dispatchDraw draws the children into an offscreen layer and then fills a wedge
 * at each corner with a DST_OUT paint, which erases the pixels beneath it. Restoring the layer
 * puts the result on the canvas. A radius of 0 gives an empty wedge and leaves that corner square.
 */
package com.brinenix.hf.xpxt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brinenix.hf.xpxt.R;

public class RoundConstraintLayout extends ConstraintLayout {

    public float topLeftRadius;
    public float topRightRadius;
    public float bottomLeftRadius;
    public float bottomRightRadius;

    public Paint cornerPaint;

    public RoundConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public final void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RoundConstraintLayout);
            // Reads by position in the R.styleable.RoundConstraintLayout array: 2 is top-left, 3
            // top-right, 0 bottom-left and 1 bottom-right, so any change to that array shifts
            // these.
            topLeftRadius = ta.getDimensionPixelSize(2, 0);
            topRightRadius = ta.getDimensionPixelSize(3, 0);
            bottomLeftRadius = ta.getDimensionPixelSize(0, 0);
            bottomRightRadius = ta.getDimensionPixelSize(1, 0);
            ta.recycle();
        }

        cornerPaint = new Paint();
        // Under DST_OUT only the paint's alpha matters: each drawn pixel keeps dst times one minus
        // the source alpha, so opaque white erases it fully.
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The offscreen layer confines DST_OUT to this view's own drawing; drawn straight onto the
        // canvas, it would also erase whatever lies beneath.
        int layerId = canvas.saveLayer(new RectF(0, 0, getWidth(), getHeight()), null, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        drawTopCorners(canvas);
        drawBottomCorners(canvas);
        canvas.restoreToCount(layerId);
    }

    public final void drawTopCorners(Canvas canvas) {
        // 绘制左上角
        Path leftPath = new Path();
        // Forms the wedge between the corner and a quarter circle. With radius 20 this is a 20 by
        // 20 square minus the quarter disc centered at (20, 20), and the arc runs counterclockwise
        // from the top point to (0, 20).
        leftPath.moveTo(0, topLeftRadius);
        leftPath.lineTo(0, 0);
        leftPath.lineTo(topLeftRadius, 0);
        leftPath.arcTo(new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2), -90, -90);
        leftPath.close();
        canvas.drawPath(leftPath, cornerPaint);

        // 绘制右上角
        int rightX = getWidth();
        Path rightPath = new Path();
        rightPath.moveTo(rightX - topRightRadius, 0);
        rightPath.lineTo(rightX, 0);
        rightPath.lineTo(rightX, topRightRadius);
        // The arc is centered at (width - r, r) and runs from its right point back to its top
        // point, which closes the top-right wedge.
        rightPath.arcTo(new RectF(rightX - topRightRadius * 2, 0, rightX, topRightRadius * 2), 0, -90);
        rightPath.close();
        canvas.drawPath(rightPath, cornerPaint);
    }

    public final void drawBottomCorners(Canvas canvas) {
        // 绘制左下角
        int bottomY = getHeight();
        Path leftPath = new Path();
        leftPath.moveTo(0, bottomY - bottomLeftRadius);
        leftPath.lineTo(0, bottomY);
        leftPath.lineTo(bottomLeftRadius, bottomY);
        leftPath.arcTo(new RectF(0, bottomY - bottomLeftRadius * 2, bottomLeftRadius * 2, bottomY), 90, 90);
        leftPath.close();
        canvas.drawPath(leftPath, cornerPaint);

        // 绘制右下角
        int rightX = getWidth();
        Path rightPath = new Path();
        rightPath.moveTo(rightX - bottomRightRadius, bottomY);
        rightPath.lineTo(rightX, bottomY);
        rightPath.lineTo(rightX, bottomY - bottomRightRadius);
        rightPath.arcTo(new RectF(rightX - bottomRightRadius * 2, bottomY - bottomRightRadius * 2, rightX, bottomY), 0, 90);
        rightPath.close();
        canvas.drawPath(rightPath, cornerPaint);
    }
}
