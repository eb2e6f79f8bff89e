/*
 * Shows a centered dialog summarizing one reservation entry and, on confirm, hands the entry's id
 * to a callback. show() fills the six text views from the entry, passing each string field through
 * StringUtils.orEmpty, and shows the dialog only when an entry is given. onClick then reads the
 * stored entry to report its id.
 */
package com.brinenix.hf.xpxt.dialog.facereserve;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galmevex.xpxt.R;
import app.util.LinkTextUtils;
import app.util.StringUtils;
import com.galmevex.xpxt.model.facereserve.FaceReserveEntity;

public class FaceReserveRecommendDialog extends Dialog implements View.OnClickListener {
    TextView mNameTv;
    TextView mAddressTv;
    TextView mTimeTv;
    TextView mClassRoomTv;
    TextView mReserveCountTv;
    TextView mTeacherTv;

    /**
     * Entry from the last show() call; the confirm handler reads its id.
     */
    FaceReserveEntity mEntity;

    OnAccessSmartRecommendCallback mCallback;

    public FaceReserveRecommendDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setContentView(R.layout.dialog_face_reserve_recommend);

        mNameTv = findViewById(R.id.teaching_station);
        mAddressTv = findViewById(R.id.place);
        mTimeTv = findViewById(R.id.time);
        mClassRoomTv = findViewById(R.id.class_room);
        mReserveCountTv = findViewById(R.id.reserve_count);
        mTeacherTv = findViewById(R.id.teacher);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    public void show(FaceReserveEntity entity, OnAccessSmartRecommendCallback callback) {
        mCallback = callback;
        mEntity = entity;

        // A null entry leaves the dialog hidden, although the callback and entry fields are still
        // replaced.
        if (entity != null) {
            mNameTv.setText(StringUtils.orEmpty(entity.getTheme()));
            mAddressTv.setText(StringUtils.orEmpty(entity.getTeachingStationName()));
            mTimeTv.setText(StringUtils.orEmpty(entity.getStartTime()));
            mClassRoomTv.setText(StringUtils.orEmpty(entity.getClassroomName()));
            // Renders ordered count over class size as HTML, with only the ordered count colored;
            // e.g. 12 of 30 becomes a colored 12 followed by "/30".
            LinkTextUtils.setHtmlText(mReserveCountTv, String.format("%s/%s", LinkTextUtils.colorText(String.valueOf(entity.getOrderedNum()), "#477BFA"), String.valueOf(entity.getClassNum())));
            mTeacherTv.setText(StringUtils.orEmpty(entity.getTeacherName()));

            super.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();

                break;
            case R.id.ok:
                // The dialog is dismissed before the callback runs, and the callback fires only
                // when the entry has a non-empty id.
                dismiss();

                if (mCallback != null && mEntity != null && !TextUtils.isEmpty(mEntity.getId())) {
                    mCallback.onAccessSmartRecommend(mEntity.getId());
                }

                break;
              default:break;
        }
    }

    public interface OnAccessSmartRecommendCallback {
        void onAccessSmartRecommend(String id);
    }
}
