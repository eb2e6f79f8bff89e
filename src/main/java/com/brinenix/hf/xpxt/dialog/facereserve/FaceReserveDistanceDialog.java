/*
 * Shows a bottom-anchored wheel with two fixed distance codes, 1 and 2, and reports the chosen
 * code through a callback. show() rebuilds the list and fills it in an Rx chain, then installs the
 * adapter and shows the dialog on the main thread. doOk() maps the wheel position back through
 * that list. When a code is already chosen, tapping the title reports 0 to clear it.
 */
package com.brinenix.hf.xpxt.dialog.facereserve;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.galmevex.xpxt.R;
import app.util.ListUtils;
import app.util.ScreenUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FaceReserveDistanceDialog extends Dialog implements View.OnClickListener {
    TextView mTitleTv;
    WheelView mWheelView;
    OnDistanceSelectedCallback mCallback;
    /**
     * Current code from the caller: 1 or 2 means a choice is active, and any other value means
     * none.
     */
    int mChoiceDistance;
    /**
     * Rebuilt on each show() call; row order is [1, 2], which getChoiceDistanceIndex() relies on.
     */
    List<Integer> mDistanceList;

    public FaceReserveDistanceDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setContentView(R.layout.dialog_face_reserve_distance);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
        attributes.width = ScreenUtils.getScreenWidth(getContext());
        attributes.gravity = Gravity.BOTTOM;
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        mTitleTv = findViewById(R.id.title);
        mWheelView = findViewById(R.id.wheel_view);
        mWheelView.setCyclic(false);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    public void show(int choiceDistance, OnDistanceSelectedCallback callback) {
        // Only the two known codes count as an active choice; the clear action reports 0.
        if (choiceDistance == 1 || choiceDistance == 2) {
            mTitleTv.setText("重置距离");
            mTitleTv.setTextColor(0xFF477BFA);
            mTitleTv.setOnClickListener(v -> {
                if (mCallback != null)
                    mCallback.onDistanceSelected(0);
                dismiss();
            });
        } else {
            mTitleTv.setText("请选择距离");
            mTitleTv.setTextColor(0xFF595959);
            mTitleTv.setOnClickListener(null);
        }

        mChoiceDistance = choiceDistance;
        mCallback = callback;

        mDistanceList = new ArrayList<>();

        // The list is filled inside map, before observeOn, so it is complete by the time the
        // subscriber builds the adapter.
        Observable.just(1)
                .subscribeOn(Schedulers.newThread())
                .map(ignore -> {
                    mDistanceList.add(1);
                    mDistanceList.add(2);

                    return ignore;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignore -> {
                    ArrayWheelAdapter adapter = new ArrayWheelAdapter(mDistanceList) {
                        @Override
                        public Object getItem(int index) {
                            // Code 2 gets one label and every other code gets the other.
                            if (mDistanceList.get(index) == 2)
                                return "由远到近";
                            else
                                return "由近到远";
                        }
                    };

                    mWheelView.setAdapter(adapter);
                    // Example: with mChoiceDistance 2, row 1 is preselected.
                    mWheelView.setCurrentItem(getChoiceDistanceIndex());

                    // Calls Dialog.show() directly so that this class's overload is not
                    // re-entered.
                    FaceReserveDistanceDialog.super.show();
                }, Throwable::printStackTrace);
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
              default:break;
        }
    }

    private void doOk() {
        int index = mWheelView.getCurrentItem();
        Integer distance = null;

        // The distance stays null when the index lies outside the list.
        if (ListUtils.isNotEmpty(mDistanceList) && index >= 0 && index < mDistanceList.size())
            distance = mDistanceList.get(index);

        if (mCallback != null) mCallback.onDistanceSelected(distance);

        dismiss();
    }

    /**
     * Maps a code to its row: 2 gives 1 and 1 gives 0, while any other code, such as 0, selects
     * row 0.
     */
    private int getChoiceDistanceIndex() {
        if (mChoiceDistance == 2)
            return 1;
        else if (mChoiceDistance == 1)
            return 0;

        return 0;
    }

    public interface OnDistanceSelectedCallback {
        void onDistanceSelected(int distance);
    }
}
