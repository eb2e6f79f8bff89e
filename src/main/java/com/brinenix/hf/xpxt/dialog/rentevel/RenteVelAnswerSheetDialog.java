/*
 * Shows a bottom-anchored answer sheet for a set of question ids: a five-column grid of numbered
 * cells coloured by each question's recorded answer, plus correct and error counts, a progress
 * label, a like toggle for the current question and a clear-history action. show() stores its
 * inputs, fills the grid and starts the count and history queries on a new thread, applying
 * results on the main thread. Tapping a cell, or a successful clear, dismisses the dialog and
 * reports an index through the callback. The like and clear requests each keep their own
 * disposable, and both are disposed when the window detaches.
 */
package com.brinenix.hf.xpxt.dialog.rentevel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.brinenix.hf.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import com.brinenix.hf.xpxt.dialog.MDialog;
import com.brinenix.hf.xpxt.helper.Helper;
import com.brinenix.hf.xpxt.helper.PixelUtil;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseRecordEntity;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseRecordList;
import com.brinenix.hf.xpxt.net.RetrofitManager;
import com.brinenix.hf.xpxt.net.api.RenteVelApi;
import com.brinenix.hf.xpxt.net.json.MResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RenteVelAnswerSheetDialog extends MDialog implements View.OnClickListener {

    OnCallback mCallback;
    /**
     * Order defines the grid: the id at position i is drawn as cell i + 1 and reported as index i
     * on tap.
     */
    List<String> mIdList;
    ExerciseRecordList mRecordList;
    /**
     * Zero-based index of the current question, passed to queryCounts and shown one-based in the
     * progress label.
     */
    int mCurrentIndex;
    RenteVelEntity mQuestionEntity;
    AnswerNumsAdapter mAdapter;
    TextView mLikeTv;
    TextView mCorrectTv;
    TextView mErrorTv;
    TextView mProgressTv;
    ConstraintLayout mHistoryLayout;

    String mSubject;
    String mDrivingType;

    /**
     * Width and gravity are written onto the window's attribute object, so the sheet spans the
     * screen width and sits at the bottom.
     */
    public RenteVelAnswerSheetDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(R.layout.dialog_exercise_drill_answer_sheet);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = PixelUtil.getScreenWidth(getContext());
        lp.gravity = Gravity.BOTTOM;
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);

        mLikeTv = findViewById(R.id.like);
        mLikeTv.setOnClickListener(this);
        mCorrectTv = findViewById(R.id.correct);
        mErrorTv = findViewById(R.id.error);
        mProgressTv = findViewById(R.id.progress);
        mHistoryLayout = findViewById(R.id.history_layout);
        findViewById(R.id.clear_history).setOnClickListener(this);
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        // Five cells per row, so position 12 (label 13) lands in the third row, third column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        mRecyclerView.setAdapter(mAdapter = new AnswerNumsAdapter());
        // The dialog is dismissed before the callback runs, and the callback receives the
        // zero-based adapter position.
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            dismiss();
            if (mCallback != null) {
                mCallback.changeChoiceIndex(position);
            }
        });
    }

    private class AnswerNumsAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public AnswerNumsAdapter() {
            super(R.layout.item_exercise_drill_answer_sheet);
        }

        @Override
        protected void convert(BaseViewHolder helper, String id) {
            TextView tv = helper.getView(R.id.tv);
            tv.setText(String.valueOf(helper.getAdapterPosition() + 1));
            ExerciseRecordEntity entity = mRecordList.getQuestionListMap().get(id);
            // A cell is neutral unless a record exists and its answer tag equals trueValue; only
            // then does isAnswer choose between the correct and the wrong style.
            if (entity == null || !XPXTApp.getConfig().trueValue.equals(entity.getAnswerTag())) {
                tv.setBackgroundResource(R.drawable.shape_answer_sheet_none);
                tv.setTextColor(0xFF333333);
            } else if (XPXTApp.getConfig().trueValue.equals(entity.getIsAnswer())) {
                tv.setBackgroundResource(R.drawable.shape_answer_sheet_true);
                tv.setTextColor(0xFF477BFA);
            } else {
                tv.setBackgroundResource(R.drawable.shape_answer_sheet_false);
                tv.setTextColor(0xFFF56E47);
            }
        }
    }

    /**
     * Returns without showing anything when the id list or the record map fails the Helper.SetUtil
     * checks or recordList is null, so the fields keep their earlier values.
     */
    public void show(List<String> idList,
                     ExerciseRecordList recordList,
                     RenteVelEntity questionEntity,
                     int currentIndex,
                     String subject,
                     String drivingType,
                     OnCallback callback) {
        if (!Helper.SetUtil.isListValid(idList) || recordList == null || !Helper.SetUtil.isMapValid(recordList.getQuestionListMap())) {
            return;
        }
        mIdList = idList;
        mRecordList = recordList;
        mQuestionEntity = questionEntity;
        mCurrentIndex = currentIndex;
        mSubject = subject;
        mDrivingType = drivingType;
        mCallback = callback;
        // The fields are assigned first because the adapter's binding and the async queries below
        // read them.
        mAdapter.setNewInstance(idList);
        setAnswerCounts();
        setHistory();
        super.show();
    }

    /**
     * The like icon is set synchronously, while the counts arrive later on the main thread, so the
     * labels keep their previous text until the query emits.
     */
    private void setAnswerCounts() {
        setLike();

        getCompositeDisposable().add(mRecordList
                .queryCounts(mIdList, mCurrentIndex)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(counts -> {
                    mCorrectTv.setText(String.valueOf(counts.getTrueNum()));
                    mErrorTv.setText(String.valueOf(counts.getFalseNum()));
                    // Progress is one-based: a current index of 4 with 50 questions shows "5/50".
                    mProgressTv.setText(String.format("%s/%s", counts.getCurrentIndex() + 1, counts.getTotalNum()));
                }, Throwable::printStackTrace));
    }

    /**
     * Uses the normal icon when there is no current question or it is not marked collected with
     * trueValue.
     */
    private void setLike() {
        Drawable drawable;
        if (mQuestionEntity == null || !XPXTApp.getConfig().trueValue.equals(mQuestionEntity.getIsCollected())) {
            drawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_normal);
        } else {
            drawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_choice);
        }
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // minimum size first; without bounds the icon would not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mLikeTv.setCompoundDrawables(drawable, null, null, null);
    }

    private void setHistory() {
        // The layout is shown when the set has answer history and hidden otherwise.
        getCompositeDisposable().add(mRecordList
                .hasAnswerHistory(mIdList)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    mHistoryLayout.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
                }, Throwable::printStackTrace));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like:
                toggleLike();
                break;
            case R.id.clear_history:
                clearHistory();
                break;
        }
    }

    /**
     * Non-null and not disposed while a like or unlike request is in flight; toggleLike uses this
     * to ignore repeated taps.
     */
    Disposable mLikeDisposable;

    /**
     * Builds a JSON body with the question's id and name passed through getSaleString; a
     * JSONException is only logged, so the body may lack fields.
     */
    public RequestBody getLikeParams(RenteVelEntity questionEntity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("questionId", Helper.StrUtil.getSaleString(questionEntity.getId()));
            jsonObject.put("questionName", Helper.StrUtil.getSaleString(questionEntity.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Nulling the field after disposing lets the in-flight guard in toggleLike accept the next
     * tap.
     */
    private void stopLikeRequest() {
        if (mLikeDisposable != null && !mLikeDisposable.isDisposed()) {
            mLikeDisposable.dispose();
        }
        mLikeDisposable = null;
    }

    /**
     * The current collected flag decides the call: collected means cancel, otherwise like, and
     * isDoLike captures that choice for the success handler.
     */
    private void toggleLike() {
        if (mQuestionEntity == null) return;
        if (mLikeDisposable != null && !mLikeDisposable.isDisposed()) return;

        final boolean isDoLike;
        Observable<MResponse> observable;
        if (XPXTApp.getConfig().trueValue.equals(mQuestionEntity.getIsCollected())) {
            isDoLike = false;
            observable = RetrofitManager.getApi(RenteVelApi.class)
                    .cancelLikeQuestion(getLikeParams(mQuestionEntity));
        } else {
            isDoLike = true;
            observable = RetrofitManager.getApi(RenteVelApi.class)
                    .likeQuestion(getLikeParams(mQuestionEntity));
        }
        observable
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored as soon as the subscription starts so the guard sees the request
                        // as running.
                        mLikeDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        // The local flag, icon and callback only change after the server responds;
                        // on error the question keeps its old state and only the disposable is
                        // cleared.
                        stopLikeRequest();
                        mQuestionEntity.setIsCollected(isDoLike ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        setLike();
                        if (mCallback != null) mCallback.onRefreshLike();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopLikeRequest();
                    }
                });
    }

    Disposable mClearDisposable;

    /**
     * Uses the subject and driving type last passed to show().
     */
    public RequestBody getClearParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("subject", Helper.StrUtil.getSaleString(mSubject));
            jsonObject.put("drivingType", Helper.StrUtil.getSaleString(mDrivingType));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }


    /**
     * Also invoked when the loading dialog is cancelled, so backing out of the spinner disposes
     * the clear request.
     */
    private void stopClear() {
        if (mClearDisposable != null && !mClearDisposable.isDisposed()) {
            mClearDisposable.dispose();
        }
        mClearDisposable = null;
    }

    /**
     * Shows a loading dialog before subscribing; its cancel listener is the only way the user can
     * stop the request early.
     */
    private void clearHistory() {
        LoadingDialog
                .build(getContext())
                .show("清除中", dialog -> stopClear());

        RetrofitManager.getApi(RenteVelApi.class)
                .clearRecords(getClearParams())
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mClearDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        // Clears the disposable and loading dialog before dismissing, so nothing
                        // is left running after the sheet closes.
                        stopClear();
                        LoadingDialog.dis();
                        Toast.makeText(getContext(), "清除成功,重新答题", Toast.LENGTH_SHORT).show();
                        dismiss();
                        // Reports -1 rather than any cell position, which is always zero or more.
                        if (mCallback != null) mCallback.changeChoiceIndex(-1);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopClear();
                        LoadingDialog.dis();
                        Toast.makeText(getContext(), "清除成功失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLikeRequest();
        stopClear();
    }

    /**
     * Receives a zero-based cell position or -1 after a clear, and onRefreshLike after the server
     * confirms a like change.
     */
    public interface OnCallback {
        void changeChoiceIndex(int index);

        void onRefreshLike();
    }
}
