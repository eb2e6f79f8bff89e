/*
 * Loading indicator that draws a horizontal gradient band growing outward from the centre while
 * its opacity rises and then falls. It is driven by an infinitely repeating one-second
 * ObjectAnimator on the progress property from 0 to 255. startAnimation makes the view visible and
 * runs the animator. scheduleStop attaches a listener that, at the next repeat, hides the view and
 * ends the animator, so the current cycle finishes first. Detaching from the window cancels a
 * running animation and attaching restarts it.
 */
package com.galmevex.xpxt.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
 * 加载波纹动画
 */
public class RippleLoadView extends View
{

    public ObjectAnimator animator;
    /**
     * Only the repeat callback acts, so a stop waits for a cycle boundary instead of cutting the
     * ripple mid-way.
     */
    public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(Animator animation)
        {

        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
            if (animator != null)
            {
                setVisibility(View.GONE);
                animator.end();
                clearAnimation();
            }
        }
    };

    public Paint paint;
    public LinearGradient shader;
    public int width;
    public int height;
    public float progress;

    // progress最大值
    public final float maxAlpha = 255F;

    public int[] colors;

    private boolean resumeOnAttach;

    public RippleLoadView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    /**
     * 请求停止加载动画
     */
    public void scheduleStop()
    {
        if (getVisibility() == GONE)
            return;

        // Removing first keeps the listener from being registered twice when a stop is requested
        // repeatedly.
        if (animator != null && animator.isRunning())
        {
            animator.removeListener(animatorListener);
            animator.addListener(animatorListener);
        }
    }

    public final void initPaint()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShadowLayer(4F, 2F, 2F, 0xf7f7f7);

        // The animator sets progress by property name through setProgress, which is why that
        // setter carries @Keep.
        animator = ObjectAnimator.ofFloat(this, "progress", 0, maxAlpha);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);

        colors = new int[]{0xffffffff, 0x7F477BFA, 0xff477BFA, 0x7F477BFA, 0xffffffff};
    }

    /**
     * 开始播放波纹加载动画
     */
    public void startAnimation()
    {
        if (getVisibility() != VISIBLE)
        {
            setVisibility(VISIBLE);
        }

        if (animator != null && !animator.isRunning())
        {
            // Dropping the listener cancels any pending stop request, so the restarted animation
            // keeps repeating.
            animator.removeListener(animatorListener);
            animator.start();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (resumeOnAttach && animator != null && !animator.isRunning())
        {
            animator.start();
        }
        // Cleared on every attach, so a later attach does not restart an animation that was
        // stopped while the view was attached.
        resumeOnAttach = false;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (animator != null && animator.isRunning())
        {
            resumeOnAttach = true;
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (width == 0 || height == 0)
        {
            return;
        }

        // 中心点
        float centerX = width / 2;

        // 宽度随progress从中心向两侧扩展
        float progressiveWidth = centerX * progress / maxAlpha;
        float alpha = progress * 2;// 改变不透明度的渐变过程为progress最大值的一半
        // Alpha climbs at twice the progress rate and then mirrors back: progress 100 gives 200,
        // progress 127.5 peaks at 255, and progress 200 gives 510 - 400 = 110. At 255 the band is
        // fully transparent.
        alpha = alpha <= 255 ? alpha : 255 * 2 - alpha;
        paint.setAlpha((int) alpha);
        paint.setShader(shader);
        canvas.drawRect(centerX - progressiveWidth, 0, centerX + progressiveWidth, height, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        // The shader is rebuilt only here, so it always spans the current width; colors set later
        // take effect at the next size change.
        shader = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.CLAMP);
    }

    public void setColors(int[] colors)
    {
        this.colors = colors;
    }

    @Keep
    public void setProgress(float progress)
    {
        this.progress = progress;
        // postInvalidate lets the animator call this setter without requiring the UI thread.
        postInvalidate();
    }

}
