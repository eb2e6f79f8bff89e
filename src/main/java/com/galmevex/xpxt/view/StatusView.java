package com.galmevex.xpxt.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Covers a list or page while it has nothing to show: loading (spinner and optional text), empty
 * (text), error (text and "点击重试"; a tap anywhere on the view calls the retry listener).
 * showContent() and hide() take it away.
 */
public class StatusView extends FrameLayout {

    final ProgressBar progressBar;
    final TextView messageView;
    final TextView retryView;
    private View.OnClickListener retryListener;

    public StatusView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        // Clickable while shown, so taps don't reach the content below.
        setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar = new ProgressBar(context);
        box.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        messageView = new TextView(context);
        messageView.setTextColor(Color.parseColor("#999999"));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setGravity(Gravity.CENTER);
        box.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        retryView = new TextView(context);
        retryView.setText("点击重试");
        retryView.setTextColor(Color.parseColor("#477BFA"));
        retryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        retryView.setGravity(Gravity.CENTER);
        box.addView(retryView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Starts with the loading look; whether it is shown is left to the layout.
        messageView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        setOnClickListener(this::onViewClick);
    }

    private void onViewClick(View view) {
        if (retryListener != null) {
            retryListener.onClick(view);
        }
    }

    private void show(boolean loading, String msg, View.OnClickListener retry) {
        retryListener = retry;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        messageView.setText(msg);
        messageView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        retryView.setVisibility(retry != null ? View.VISIBLE : View.GONE);
        setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        showLoading(null);
    }

    public void showLoading(String msg) {
        show(true, msg, null);
    }

    public void showEmpty(String msg) {
        show(false, msg, null);
    }

    /**
     * Shows msg; a tap on the view then calls retry.
     */
    public void showError(String msg, View.OnClickListener retry) {
        show(false, msg, retry);
    }

    public void showContent() {
        retryListener = null;
        setVisibility(View.GONE);
    }

    public void hide() {
        showContent();
    }
}
