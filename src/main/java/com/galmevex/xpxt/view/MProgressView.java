/*
 * Horizontal progress bar drawn by hand. It draws a rounded grey track, a rounded fill
 * proportional to getProgress()/getMax(), and a white percentage label placed against the fill.
 * The view starts hidden. setProgressInTime cancels any running animation and animates from the
 * current value to the target over a duration derived from the distance, making the view visible
 * and scheduling a delayed callback once the maximum is reached. The measured height is always the
 * fixed bar height.
 */
package com.galmevex.xpxt.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;

import com.galmevex.xpxt.R;

import app.util.PaintUtils;
import app.util.ScreenUtils;

public class MProgressView extends ProgressBar
{
    public interface OnProgressListener
    {
    }

    /**
     * Field initialisers run after the ProgressBar constructor, so getContext() is already
     * available here.
     */
    public final float barHeight = ScreenUtils.dpToPx(getContext(), 16f);

    public Paint progressPaint;
    public Paint trackPaint;
    public Paint textPaint;

    // 进度渐变色
    public final int gradientStartColor = Color.parseColor("#477BFA");
    public final int gradientEndColor = Color.parseColor("#477BFA");
    public final int trackColor = Color.parseColor("#E7E7E7");

    public ValueAnimator animator;

    public MProgressView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaints();
        setVisibility(GONE);
    }

    @Override
    @SuppressLint("DrawAllocation")
    public synchronized void onDraw(Canvas canvas)
    {
        canvas.save();

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // 移动到View的y中线
        canvas.translate(0, height / 2f);

        // 背景
        canvas.drawRoundRect(0, -barHeight / 2, width, barHeight / 2, barHeight / 2, barHeight / 2, trackPaint);

        // 进度
        // 根据进度重新计算进度宽度
        int progress = getProgress();
        // Dividing by 1f forces float division; e.g. progress 30 of max 100 on a 600px view gives
        // a 180px fill.
        float progressWidth = (progress / 1f / getMax()) * width;

        progressPaint.setColor(trackColor);
        progressPaint.setShader(new LinearGradient(0, 0, progressWidth, 0, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, -barHeight / 2, progressWidth, barHeight / 2, barHeight / 2, barHeight / 2, progressPaint);

        // 进度文字
        String progressText = String.format("%s%%", progress);
        float textWidth = PaintUtils.measureTextWidth(progressText, textPaint);
        int padding = 30;
        // With padding 30 and a 40px label, a fill of 100px or more puts the label's right edge
        // 30px inside the fill's end. A fill of 70 to 99px centres the label in the fill. Below
        // 70px the label is right-aligned at x 70, so it can extend past the fill onto the track.
        float x = progressWidth >= (padding + textWidth) ?
                (progressWidth >= (padding + textWidth + padding) ? progressWidth - padding : progressWidth / 2) :
                textWidth + padding;
        textPaint.setTextAlign(progressWidth >= (padding + textWidth) ?
                (progressWidth >= (padding + textWidth + padding) ? Paint.Align.RIGHT : Paint.Align.CENTER) : Paint.Align.RIGHT);
        // The baseline sits a fifth of the bar height below the centre line to roughly centre the
        // text vertically.
        canvas.drawText(progressText, x, barHeight / 5f, textPaint);

        canvas.restore();
    }

    /**
     * 强制View总是保持barHeight的高度
     */
    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Width follows the parent's spec size whatever its mode, and height is always barHeight
        // truncated to whole pixels, ignoring the layout height.
        int heightMode = (int) barHeight;
        setMeasuredDimension(widthSize, heightMode);
    }

    public void initPaints()
    {
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(barHeight);

        trackPaint = new Paint();
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeWidth(barHeight);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tsp_10));
        textPaint.setColor(Color.WHITE);
    }

    public void setProgressInTime(int progress)
    {
        // 计算时间
        cancelAnimation();
        float T;
        // Targets up to 80 move at 20 percent per second, higher targets at 50. E.g. 20 to 60
        // gives 40/20*1000 = 2000 ms, and 50 to 90 gives 40/50*1000 = 800 ms. A lower target gives
        // a negative time, clamped to zero.
        T = ((progress - getProgress())/1f /(100f / (progress > 80 ? 2 : 5))) * 1000;
        if (T < 0)
            T = 0;
        // Starts from the current progress, so a cancelled animation continues from wherever it
        // stopped.
        animateProgress(getProgress(), progress, (long) T);
    }

    public final void animateProgress(int start, int end, long duration)
    {
        // 设置自身可见
        setVisibility(VISIBLE);

        animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(this::onAnimatedValue);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    private void onAnimatedValue(ValueAnimator animation)
    {
        int progress = (int) animation.getAnimatedValue();
        setProgress(progress);

        // Reaching the maximum schedules the delayed callback; lower values go to the per-step
        // hook instead.
        if (progress >= getMax())
        {
            // 进度完成后延迟回调
            scheduleHide();
        }
        else
        {
            onAnimationProgress(progress);
        }
    }

    public final void scheduleHide()
    {
        try
        {
            // The callback runs 500 ms later on the UI thread through the view's handler.
            postDelayed(this::onHideFinished, 500);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onAnimationProgress(int progress)
    {

    }

    private void onHideFinished()
    {

    }

    public final void cancelAnimation()
    {
        // isStarted is true from start() on, including any start delay, so a pending animation is
        // cancelled too.
        if (animator != null && animator.isStarted())
        {
            animator.cancel();
        }
    }

    public void setOnProgressListener(OnProgressListener listener)
    {

    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Stops updates once the view leaves the window, so the animator no longer drives a
        // detached view.
        cancelAnimation();
    }
}
