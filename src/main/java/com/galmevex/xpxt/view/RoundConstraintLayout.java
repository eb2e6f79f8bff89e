/*
 * Constraint layout that clips each of its four corners to its own radius, read from layout
 * attributes and defaulting to 0. Children are drawn into an offscreen layer. Then each corner's
 * area outside a quarter circle is erased with a DST_OUT paint, and the layer is composited back,
 * so the rounding cuts children as well as the background.
 */
package com.galmevex.xpxt.view;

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

import com.galmevex.xpxt.R;

public class RoundConstraintLayout extends ConstraintLayout
{
    public float topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius;
    public Paint paint;

    public RoundConstraintLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public final void init(AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RoundConstraintLayout);
            // These indices must match the order of the entries in R.styleable.RoundConstraintLayout.
            topLeftRadius = ta.getDimensionPixelSize(2, 0);
            topRightRadius = ta.getDimensionPixelSize(3, 0);
            bottomLeftRadius = ta.getDimensionPixelSize(0, 0);
            bottomRightRadius = ta.getDimensionPixelSize(1, 0);
            ta.recycle();
        }
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // DST_OUT removes existing pixels wherever this paint draws, so only the paint's alpha
        // matters, not its colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // The separate layer limits the erase to this view's content, leaving what the parent
        // already drew beneath intact.
        int layerId = canvas.saveLayer(new RectF(0, 0, getWidth(), getHeight()), null, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);

        drawTopCorners(canvas);
        drawBottomCorners(canvas);

        canvas.restoreToCount(layerId);
    }

    public final void drawTopCorners(Canvas canvas)
    {
        // 左上圆角
        Path leftPath = new Path();
        leftPath.moveTo(0, topLeftRadius);
        leftPath.lineTo(0, 0);
        leftPath.lineTo(topLeftRadius, 0);
        // The path runs from (0,r) to the corner and on to (r,0). The arc then goes
        // counter-clockwise from its top point back to (0,r), enclosing only the sliver between
        // corner and curve. With radius 0 the path has no area and nothing is erased.
        leftPath.arcTo(new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2), -90, -90);
        leftPath.close();
        canvas.drawPath(leftPath, paint);

        // 右上圆角
        int width = getWidth();
        Path rightPath = new Path();
        rightPath.moveTo(width - topRightRadius, 0);
        rightPath.lineTo(width, 0);
        rightPath.lineTo(width, topRightRadius);
        // The arc starts at its right point (width, r) and sweeps counter-clockwise to its top
        // point (width - r, 0), closing the top-right sliver.
        rightPath.arcTo(new RectF(width - topRightRadius * 2, 0, width, topRightRadius * 2), 0, -90);
        rightPath.close();
        canvas.drawPath(rightPath, paint);
    }

    public final void drawBottomCorners(Canvas canvas)
    {
        int height = getHeight();
        // 左下圆角
        Path leftPath = new Path();
        leftPath.moveTo(0, height - bottomLeftRadius);
        leftPath.lineTo(0, height);
        leftPath.lineTo(bottomLeftRadius, height);
        // The arc runs clockwise from its bottom point (r, height) to its left point (0, height -
        // r).
        leftPath.arcTo(new RectF(0, height - bottomLeftRadius * 2, bottomLeftRadius * 2, height), 90, 90);
        leftPath.close();
        canvas.drawPath(leftPath, paint);

        // 右下圆角
        int width = getWidth();
        Path rightPath = new Path();
        rightPath.moveTo(width - bottomRightRadius, height);
        rightPath.lineTo(width, height);
        rightPath.lineTo(width, height - bottomRightRadius);
        // The arc runs clockwise from its right point (width, height - r) to its bottom point
        // (width - r, height).
        rightPath.arcTo(new RectF(width - bottomRightRadius * 2, height - bottomRightRadius * 2, width, height), 0, 90);
        rightPath.close();
        canvas.drawPath(rightPath, paint);
    }
}
