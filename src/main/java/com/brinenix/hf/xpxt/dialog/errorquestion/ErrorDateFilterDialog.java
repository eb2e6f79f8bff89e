/*
 * Shows a bottom-anchored dialog with a non-cyclic wheel that offers two choices, all wrong
 * questions or only today's, and reports the choice through a callback. Call show() with the
 * current mode and a callback. It rebuilds the wheel and moves it to that mode. The OK button
 * turns the wheel position back into a boolean and passes it to the callback, while Cancel only
 * dismisses.
 */
package com.brinenix.hf.xpxt.dialog.errorquestion;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.brinenix.hf.xpxt.R;
import com.brinenix.hf.xpxt.helper.PixelUtil;

import java.util.ArrayList;
import java.util.List;

public class ErrorDateFilterDialog extends Dialog implements View.OnClickListener {
    WheelView mWheelView;
    boolean mIsQueryToday;
    OnDateQueryTypeChangeCallback mCallback;

    public ErrorDateFilterDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);

        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);

        this.setContentView(R.layout.dialog_error_question_date_filter);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = PixelUtil.getScreenWidth(getContext());
        layoutParams.gravity = Gravity.BOTTOM;

        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);

        mWheelView = findViewById(R.id.wheel_view);
        mWheelView.setCyclic(false);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    /**
     * The list is rebuilt on every call in a fixed order: index 0 means all wrong questions and
     * index 1 means today's, so isQueryToday = true starts the wheel on item 1. The callback
     * passed here replaces any earlier one.
     */
    public void show(boolean isQueryToday, OnDateQueryTypeChangeCallback callback) {
        mIsQueryToday = isQueryToday;
        mCallback = callback;

        List<String> list = new ArrayList<>();
        list.add("全部错题");
        list.add("今日错题");
        ArrayWheelAdapter arrayWheelAdapter = new ArrayWheelAdapter(list) {
            @Override
            public Object getItem(int index) {
                return list.get(index);
            }
        };
        mWheelView.setAdapter(arrayWheelAdapter);
        mWheelView.setCurrentItem(isQueryToday ? 1 : 0);

        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.ok:
                doOk();
                break;
        }
    }

    /**
     * Only index 1 counts as a today query, so index 0 gives onTodayQuery(false). The dialog
     * dismisses even when no callback was given.
     */
    private void doOk() {
        int index = mWheelView.getCurrentItem();
        if (mCallback != null) {
            mCallback.onTodayQuery(index == 1);
        }
        dismiss();
    }

    /**
     * Receives true when the user confirmed today's wrong questions and false for all of them.
     */
    public interface OnDateQueryTypeChangeCallback {
        void onTodayQuery(boolean isTodayQuery);
    }
}
