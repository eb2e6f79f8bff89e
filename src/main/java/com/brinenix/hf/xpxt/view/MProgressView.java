/*
 * Draws a horizontal progress bar with a rounded track, a filled progress segment and a label of
 * the progress value, and animates changes to the progress. setProgressInTime derives a duration
 * from the distance to the target, and animateProgress runs a ValueAnimator whose updates call
 * setProgress. Each update either reports to the progress listener or, once the value reaches
 * getMax, schedules the finish listener 500 ms later. The view starts hidden and becomes visible
 * when an animation starts, hiding it after the finish is left to the caller, and onMeasure fixes
 * the height to barHeight.
 */
package com.brinenix.hf.xpxt.view;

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

import com.brinenix.hf.xpxt.utils.DensityUtils;
import com.brinenix.hf.xpxt.utils.TextMeasureUtils;

/**
 * 带百分比文字的渐变进度条。
 */
public class MProgressView extends ProgressBar {

    /**
     * 当前画笔宽度，这里将其等于进度条的高度
     */
    public final float barHeight;

    /**
     * 当前进度条的渐变色开始
     */
    public final int gradientStartColor;

    /**
     * 当前进度条的渐变色结束
     */
    public final int gradientEndColor;

    /**
     * 进度条的轨道的颜色
     */
    public final int trackColor;

    /**
     * 进度条的进度画笔
     */
    public Paint progressPaint;

    /**
     * 进度条轨道画笔
     */
    public Paint trackPaint;

    /**
     * 百分比画笔
     */
    public Paint textPaint;

    /**
     * 进度动画
     */
    public ValueAnimator progressAnimator;

    /**
     * 在进度达到顶峰时，触发的回调
     * 另外，调用者需要手动将进度隐藏
     */
    public OnFinishListener finishListener;

    public OnProgressListener progressListener;

    public MProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // barHeight is 16dp in pixels and sets the view's height, both stroke widths and the
        // corner radius of the rounded rects.
        barHeight = DensityUtils.dp2px(getContext(), 16.0F);
        // The start and end colors are the same, so the gradient renders as one solid color.
        gradientStartColor = Color.parseColor("#477BFA");
        gradientEndColor = Color.parseColor("#477BFA");
        trackColor = Color.parseColor("#E7E7E7");
        initPaints();
        // Stays hidden until animateProgress makes it visible.
        setVisibility(GONE);
    }

    private void notifyFinish() {
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    private void onAnimatedProgress(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        setProgress(value);
        // Values at or above getMax schedule the finish callback instead of reaching the progress
        // listener.
        if (value >= getMax()) {
            scheduleFinish();
        } else {
            notifyProgress(value);
        }
    }

    /**
     * Posts the finish callback to run 500 ms later on the view's message queue; if posting
     * throws, the listener is called at once.
     */
    public final void scheduleFinish() {
        try {
            //延时500毫秒后再通知结束
            postDelayed(() -> notifyFinish(),500);
        } catch (Exception e) {
            e.printStackTrace();
            if (finishListener != null) {
                finishListener.onFinish();
            }
        }
    }

    public final void notifyProgress(int value) {
        if (progressListener != null) {
            progressListener.onProgress(value);
        }
    }

    public void initPaints() {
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
        // Sets only the initial alignment; onDraw sets the alignment again on every frame.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(getResources()
                .getDimensionPixelSize(R.dimen.tsp_10));
        textPaint.setColor(Color.WHITE);
    }

    public final void animateProgress(int start, int end, long duration) {
        setVisibility(VISIBLE);
        // Each call creates a new animator and does not cancel an earlier one here;
        // setProgressInTime cancels before it calls this.
        progressAnimator = ValueAnimator.ofInt(start, end);
        progressAnimator.addUpdateListener(animation -> {
            onAnimatedProgress(animation);
        });
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.setDuration(duration);
        progressAnimator.start();
    }

    public final void cancelAnimation() {
        if (progressAnimator != null && progressAnimator.isStarted()) {
            progressAnimator.cancel();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops updates and listener calls once the view leaves the window.
        cancelAnimation();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public synchronized void onDraw(Canvas canvas) {
        canvas.save();
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // Moves the origin to the vertical center, so every rect spans from -barHeight/2 to
        // barHeight/2.
        canvas.translate(0, height / 2f);
        canvas.drawRoundRect(0, -barHeight / 2, width, barHeight / 2, barHeight / 2, barHeight / 2, trackPaint);

        // 绘制进度条 宽度
        int progress = getProgress();
        // This is the filled width in pixels: progress 40 of a max of 100 on a 500 px view gives
        // 200.
        float widthX = (float) progress * 1.0f / (float) getMax() * (float) width;
        progressPaint.setColor(trackColor);
        // A new gradient is built on each frame and spans exactly the filled width.
        progressPaint.setShader(new LinearGradient(0, 0, widthX, 0, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, -barHeight / 2, widthX, barHeight / 2, barHeight / 2, barHeight / 2, progressPaint);

        // Shows the raw progress followed by a percent sign, so 40 gives "40%".
        String showStr = String.format("%s%%", progress);
        float textWidth = TextMeasureUtils.getTextWidth(showStr, textPaint);
        float maxOffset = 30f;
        float minOffset = textWidth + 30f;

        float drawXOffset;
        // 进度小于文字所需要的宽度
        if (widthX < minOffset) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            drawXOffset = minOffset;
        }
        // 进度小于偏移加上文字所需要的宽度，文字绘制在进度的中间
        else if (widthX < minOffset + maxOffset) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            drawXOffset = widthX / 2;
        }
        // 进度大于偏移加上文字所需要的宽度，绘制在进度左侧
        else {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            drawXOffset = widthX - maxOffset;
        }

        // The baseline sits barHeight/5 below the bar's center line.
        canvas.drawText(showStr, drawXOffset, barHeight / 5, textPaint);
        canvas.restore();
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The height is always barHeight whatever the height spec says, and the width is taken
        // from the spec size in any mode.
        setMeasuredDimension(widthSize, (int) barHeight);
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.progressListener = listener;
    }

    public void setProgressInTime(int targetProgress) {
        cancelAnimation();
        // The speed is 20 units per second for targets up to 80 and 50 above: 0 to 50 takes 2500
        // ms and 50 to 100 takes 1000 ms. Moving backwards gives a negative duration, which is
        // clamped to 0, so the bar jumps to the target.
        float progressOffset = targetProgress - getProgress();
        float baseOffset = 100f / (targetProgress > 80 ? 2f : 5f);
        float duration = (progressOffset * 1.0f / baseOffset) * 1000f;
        if (duration < 0) {
            duration = 0;
        }
        animateProgress(getProgress(), targetProgress, (long) duration);
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
