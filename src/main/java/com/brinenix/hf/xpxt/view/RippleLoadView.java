/*
 * Draws a horizontally centered band that widens to the full width while fading in and then out,
 * looping once per second. An ObjectAnimator drives the progress property from 0 to 255 through
 * setProgress, which requests a redraw. onDraw then maps progress to the band's half-width and the
 * paint alpha, using the gradient built in onSizeChanged. startAnimation shows the view and starts
 * the loop, and stopAfterCycle adds a listener that hides the view and ends the animator at the
 * next repeat. Detaching cancels a running loop, and the next attach restarts it.
 */
package com.brinenix.hf.xpxt.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * 波纹控件。
 */
public class RippleLoadView extends View {

    public Paint paint;

    public ObjectAnimator animator;

    /**
     * 255 is both the animator's end value and the highest paint alpha.
     */
    public final float maxAlpha = 255;

    public float progress;

    public LinearGradient shader;

    public int width;

    public int height;

    public int[] colors;

    /**
     * Set only when detaching cancels a running loop, and cleared on every attach.
     */
    private boolean resumeOnAttach;

    public RippleLoadView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaintAndAnimator();
    }

    public void stopAfterCycle() {
        if (getVisibility() == GONE) {
            return;
        }
        // Removing the listener first keeps it registered at most once, however often this is
        // called.
        if (animator != null && animator.isRunning()) {
            animator.removeListener(animatorListener);
            animator.addListener(animatorListener);
        }
    }

    public final void initPaintAndAnimator() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShadowLayer(4, 2, 2, 0xF7F7F7);
        animator = ObjectAnimator.ofFloat(this, "progress", 0, maxAlpha);
        animator.setDuration(1000);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        colors = new int[]{0xFFFFFFFF, 0x7F477BFA, 0xFF477BFA, 0x7F477BFA, 0xFFFFFFFF};
    }

    public void startAnimation() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        if (animator != null && !animator.isRunning()) {
            // Drops a pending stop request so that a restarted loop is not ended at its first
            // repeat.
            animator.removeListener(animatorListener);
            animator.start();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing until onSizeChanged has set a size and built the shader.
        if (width == 0 || height == 0) {
            return;
        }
        float centerX = width / 2;
        float halfWidth = centerX * progress / maxAlpha;
        // The alpha rises and then falls over a cycle: progress 100 gives 200, 127.5 gives 255,
        // 200 gives 110 and 255 gives 0.
        float progress1 = progress * 2;
        if (progress1 <= maxAlpha) {
            progress1 = progress1;
        } else {
            progress1 = maxAlpha * 2 - progress1;
        }
        paint.setAlpha((int) progress1);
        paint.setShader(shader);
        canvas.drawRect(centerX - halfWidth, 0, centerX + halfWidth, height, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = (w);
        height = (h);

        // Null positions spread the colors evenly across the width; colors set later take effect
        // only at the next size change.
        shader = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach && animator != null && !animator.isRunning()) {
            animator.start();
        }
        resumeOnAttach = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null && animator.isRunning()) {
            resumeOnAttach = true;
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Keep
    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Runs at a cycle boundary after stopAfterCycle, where the alpha has fallen to 0, so
            // the view hides after the band has faded out rather than mid-cycle.
            if (animator != null) {
                setVisibility(GONE);
                animator.end();
                clearAnimation();
            }
        }
    };
}
