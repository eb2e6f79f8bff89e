/*
 * Shows a bottom answer sheet for wrong-question practice: a five-column grid of numbered cells,
 * one per question id, with counts of correct and wrong answers, a progress figure and a like
 * toggle for the current question. show() takes the holder, the current entity and a callback, and
 * opens the dialog only when the holder's id list passes the validity check. Tapping a cell
 * dismisses the sheet and passes its position back. A successful like or unlike request flips the
 * entity's collected flag, redraws the icon and calls onRefreshLike. The like request has its own
 * Disposable, which guards against repeat taps and is disposed when the dialog detaches.
 */
package com.brinenix.hf.xpxt.dialog.errorquestion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.brinenix.hf.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.dialog.MDialog;
import com.brinenix.hf.xpxt.helper.Helper;
import com.brinenix.hf.xpxt.helper.PixelUtil;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.xpxt.model.errorquestion.ErrorQuestionDetailHolder;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.net.RetrofitManager;
import com.brinenix.hf.xpxt.net.api.RenteVelApi;
import com.brinenix.hf.xpxt.net.json.MResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorQuestionAnswerSheetDialog extends MDialog implements View.OnClickListener {
    TextView mLikeTv;
    OnCallback mCallback;
    ErrorQuestionDetailHolder mHolder;
    RenteVelEntity mDrillEntity;
    TextView mCorrectTv;
    TextView mErrorTv;
    TextView mProgressTv;
    AnswerNumsAdapter mAdapter;
    /**
     * Non-null and not disposed means a like or unlike request is still pending. toggleLike
     * ignores taps while that holds.
     */
    Disposable mLikeDisposable;

    public ErrorQuestionAnswerSheetDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);

        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);

        this.setContentView(R.layout.dialog_error_question_answer_sheet);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = PixelUtil.getScreenWidth(getContext());
        layoutParams.gravity = Gravity.BOTTOM;

        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);

        this.mLikeTv = findViewById(R.id.like);
        this.mLikeTv.setOnClickListener(this);

        mCorrectTv = findViewById(R.id.correct);
        mErrorTv = findViewById(R.id.error);
        mProgressTv = findViewById(R.id.progress);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Five cells per row, so 12 questions fill three rows, and the last row holds 2.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        recyclerView.setAdapter(mAdapter = new AnswerNumsAdapter());

        // The position is the index in the holder's question id list, which the callback treats as
        // the new choice index. The dialog dismisses before the callback runs.
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            dismiss();
            if (mCallback != null) {
                mCallback.changeChoiceIndex(position);
            }
        });
    }

    /**
     * The holder and entity are stored even when the list check fails. In that case the dialog
     * stays hidden, and the callback and grid data keep their earlier values.
     */
    public void show(ErrorQuestionDetailHolder holder, RenteVelEntity drillEntity, OnCallback callback) {
        mHolder = holder;
        mDrillEntity = drillEntity;

        if (mHolder != null && (Helper.SetUtil.isListValid(mHolder.getQuestionIdList()))) {
            mCallback = callback;
            mAdapter.setNewInstance(mHolder.getQuestionIdList());
            setAnswerCounts();
            super.show();
        }
    }

    private void setAnswerCounts() {
        setLike();

        // Counts are queried on a new thread and written to the views on the main thread. The
        // subscription goes into the dialog's composite disposable, and errors are only printed.
        getCompositeDisposable().add(mHolder.queryCounts()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(answerSheetCounts -> {
                    //答对的数量
                    mCorrectTv.setText(String.valueOf(answerSheetCounts.getTrueNum()));
                    //答错的数量
                    mErrorTv.setText(String.valueOf(answerSheetCounts.getFalseNum()));
                    // Uses the holder's current choice index when the counts arrive, so
                    // choiceIndex 2 with a total of 10 shows "3/10".
                    mProgressTv.setText(String.format("%s/%s", (mHolder.getChoiceIndex() + 1), answerSheetCounts.getTotalNum()));
                }, Throwable::printStackTrace));
    }

    /**
     * The liked icon appears only when an entity exists and its collected value equals the
     * config's trueValue. Bounds are set because setCompoundDrawables draws using the drawable's
     * own bounds.
     */
    private void setLike() {
        Drawable top;
        if (mDrillEntity != null && XPXTApp.getConfig().trueValue.equals(mDrillEntity.getIsCollected())) {
            top = getContext().getDrawable(R.drawable.icon_exercise_drill_like_choice);
        } else {
            top = getContext().getDrawable(R.drawable.icon_exercise_drill_like_normal);
        }
        top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
        mLikeTv.setCompoundDrawables(top, null, null, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like:
                toggleLike();
                break;
        }
    }

    /**
     * Builds a JSON body with questionId and questionName, each passed through getSaleString. A
     * JSONException is only printed, so the body may then lack those fields.
     */
    public RequestBody getLikeParams(RenteVelEntity questionEntity) {
        JSONObject jsonObject = new JSONObject();
        String content;
        try {
            jsonObject.put("questionId", Helper.StrUtil.getSaleString(questionEntity.getId()));
            //添加题名称
            jsonObject.put("questionName", Helper.StrUtil.getSaleString(questionEntity.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        content = jsonObject.toString();
        return RequestBody.create(MediaType.parse("application/json"), content);
    }

    /**
     * Clears the field as well as disposing, so the pending guard in toggleLike lets the next tap
     * through.
     */
    private void stopLikeRequest() {
        if (mLikeDisposable != null && !mLikeDisposable.isDisposed()) {
            mLikeDisposable.dispose();
        }
        mLikeDisposable = null;
    }

    /**
     * Chooses the unlike call when the entity is currently collected and the like call otherwise.
     * The local flag records which call was sent.
     */
    private void toggleLike() {
        if (mDrillEntity == null) {
            return;
        }
        if (mLikeDisposable != null && !mLikeDisposable.isDisposed()) {
            return;
        }
        Observable<MResponse> observable;
        boolean isDoLike;
        if (XPXTApp.getConfig().trueValue.equals(mDrillEntity.getIsCollected())) {
            isDoLike = false;
            observable = RetrofitManager.getApi(RenteVelApi.class).cancelLikeQuestion(getLikeParams(mDrillEntity));
        } else {
            isDoLike = true;
            observable = RetrofitManager.getApi(RenteVelApi.class).likeQuestion(getLikeParams(mDrillEntity));
        }
        // A final copy is needed because the anonymous observer captures it.
        boolean finalIsDoLike = isDoLike;
        observable.
                subscribeOn(Schedulers.newThread()).
                map(MResponse::getRawData).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing the Disposable at subscription makes the pending guard work
                        // before any response arrives.
                        mLikeDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String result) {
                        // The collected flag changes only after a successful response. On error
                        // the entity and icon keep their old state.
                        stopLikeRequest();
                        mDrillEntity.setIsCollected(finalIsDoLike ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        setLike();
                        if (mCallback != null) {
                            mCallback.onRefreshLike();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Clearing the request lets the user retry after a failure.
                        stopLikeRequest();
                    }
                });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposes any pending like request so its observer no longer updates this dialog after it
        // leaves the window.
        stopLikeRequest();
    }

    /**
     * Each item is a question id. A cell shows its position plus one and is styled from the
     * holder's question map.
     */
    private class AnswerNumsAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public AnswerNumsAdapter() {
            super(R.layout.item_exercise_drill_answer_sheet);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, String id) {
            TextView textView = helper.getView(R.id.tv);
            textView.setText(String.valueOf(helper.getAdapterPosition() + 1));
            // A missing id, a null entity or an unanswered question gets the neutral style. An
            // answered question gets the true or false style depending on isAnswerTrue.
            if (mHolder.getQuestionMap().containsKey(id)) {
                RenteVelEntity questionEntity = mHolder.getQuestionMap().get(id);
                if (questionEntity == null || !questionEntity.isAnswered()) {
                    textView.setBackgroundResource(R.drawable.shape_answer_sheet_none);
                    textView.setTextColor(0xff333333);
                } else {
                    if (questionEntity.isAnswerTrue()) {
                        textView.setBackgroundResource(R.drawable.shape_answer_sheet_true);
                        textView.setTextColor(0xff477bfa);
                    } else {
                        textView.setBackgroundResource(R.drawable.shape_answer_sheet_false);
                        textView.setTextColor(0xfff56e47);
                    }
                }
            } else {
                textView.setBackgroundResource(R.drawable.shape_answer_sheet_none);
                textView.setTextColor(0xff333333);
            }
        }
    }

    /**
     * changeChoiceIndex receives the tapped grid position. onRefreshLike fires after a like or
     * unlike succeeds.
     */
    public interface OnCallback {
        void changeChoiceIndex(int choiceIndex);

        void onRefreshLike();
    }
}
