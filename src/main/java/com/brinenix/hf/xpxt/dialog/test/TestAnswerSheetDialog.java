/*
 * Bottom-sheet answer sheet for a question list. It shows a five-column grid of question numbers
 * colored by answer state, counts of right and wrong answers, progress, and a like toggle for the
 * current question. show() stores the list, the current question, its index and a callback, fills
 * the grid, counts answers on a background thread through queryCounts, and sets the like icon.
 * toggleLike sends a like or cancel request based on the question's isCollected value.
 * mLikeDisposable allows one request at a time, and on success the flag is flipped, the icon is
 * redrawn and the callback runs. The request is disposed when the window detaches.
 */
package com.brinenix.hf.xpxt.dialog.test;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.dialog.MDialog;
import com.brinenix.hf.xpxt.helper.Helper;
import com.brinenix.hf.xpxt.helper.PixelUtil;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.net.RetrofitManager;
import com.brinenix.hf.xpxt.net.api.RenteVelApi;
import com.brinenix.hf.xpxt.net.json.MResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TestAnswerSheetDialog extends MDialog {

    /**
     * Read by queryCounts on a background thread at subscription time, so it holds the list passed
     * to the latest show.
     */
    List<RenteVelEntity> mQuestionList;
    /**
     * Zero-based index; the progress text adds 1.
     */
    int mCurrentIndex;
    RenteVelEntity mQuestionEntity;
    String mSubject;
    String mDrivingType;
    /**
     * Told after a like request succeeds so the caller can refresh its own like state.
     */
    OnCallback mCallback;

    AnswerNumsAdapter mAdapter;
    TextView mCorrectTv;
    TextView mErrorTv;
    TextView mProgressTv;
    TextView mLikeTv;

    /**
     * Non-null and not disposed means a like request is in flight, and toggleLike ignores taps
     * until stopLikeRequest clears it.
     */
    Disposable mLikeDisposable;

    public interface OnCallback {
        void onRefreshLike();
    }

    public TestAnswerSheetDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(R.layout.dialog_test_answer_sheet);
        Window window = getWindow();
        // Width and gravity are set on the window's attributes object to place a full-width sheet
        // at the bottom.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = PixelUtil.getScreenWidth(getContext());
        layoutParams.gravity = Gravity.BOTTOM;
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        mLikeTv = findViewById(R.id.like);
        mLikeTv.setOnClickListener(v-> toggleLike());

        mCorrectTv = findViewById(R.id.correct);
        mErrorTv = findViewById(R.id.error);
        mProgressTv = findViewById(R.id.progress);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Five question numbers per row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        mAdapter = new AnswerNumsAdapter();
        recyclerView.setAdapter(mAdapter);
    }

    public void show(List<RenteVelEntity> questionList,
                     RenteVelEntity questionEntity,
                     int currentPosition,
                     String subject,
                     String drivingType,
                     OnCallback callback) {
        // If Helper.SetUtil.isListValid rejects the list, the dialog is not shown and no stored
        // state changes.
        if (!Helper.SetUtil.isListValid(questionList)) {
            return;
        }

        mQuestionList = questionList;
        mQuestionEntity = questionEntity;
        mCurrentIndex = currentPosition;
        mSubject = subject;
        mDrivingType = drivingType;
        mCallback = callback;

        mAdapter.setNewInstance(questionList);

        // Counting runs asynchronously, so the count texts may fill in after the dialog appears;
        // the subscription is added to getCompositeDisposable().
        setAnswerCounts();

        setLike();

        super.show();
    }

    private void setAnswerCounts() {
        getCompositeDisposable().add(queryCounts()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(counts-> {

                    mCorrectTv.setText(String.valueOf(counts.getTrueNum()));
                    mErrorTv.setText(String.valueOf(counts.getFalseNum()));
                    // Progress uses the list size as the total, e.g. index 4 in 50 questions shows
                    // 5/50.
                    mProgressTv.setText(String.format("%s/%s", mCurrentIndex+1, counts.getTotalNum()));
                }, Throwable::printStackTrace));
    }

    private void setLike() {
        Drawable drawable;
        // The liked icon is used only when a question is present and its isCollected equals the
        // config trueValue; otherwise the normal icon is used.
        if (mQuestionEntity == null || !XPXTApp.getConfig().trueValue.equals(mQuestionEntity.getIsCollected())) {
            drawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_normal);
        } else {
            drawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_choice);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mLikeTv.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * JSON body with questionId and questionName, each passed through getSaleString; if a put
     * throws, the error is printed and the body holds only the fields already added.
     */
    public RequestBody getLikeParams(RenteVelEntity questionEntity) {
        JSONObject json = new JSONObject();
        try {
            json.put("questionId", Helper.StrUtil.getSaleString(questionEntity.getId()));
            json.put("questionName", Helper.StrUtil.getSaleString(questionEntity.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * Disposes an active request and clears the field, which releases the guard in toggleLike.
     */
    private void stopLikeRequest() {
        if (mLikeDisposable != null && !mLikeDisposable.isDisposed()) {
            mLikeDisposable.dispose();
        }
        mLikeDisposable = null;
    }

    private void toggleLike() {
        // Without a current question there is nothing to like.
        if (mQuestionEntity == null) {
            return;
        }

        // Drops repeat taps while a request is running.
        if (mLikeDisposable != null && !mLikeDisposable.isDisposed()) {
            return;
        }

        // 点赞/取消点赞
        Observable<MResponse> likeOb;
        // Records the direction at send time; onNext uses it to set the flag instead of reading
        // the entity again.
        boolean isDoLike;
        if (XPXTApp.getConfig().trueValue.equals(mQuestionEntity.getIsCollected())) {
            isDoLike = false;
            likeOb = RetrofitManager.getApi(RenteVelApi.class)
                    .cancelLikeQuestion(getLikeParams(mQuestionEntity));
        } else {
            isDoLike = true;
            likeOb = RetrofitManager.getApi(RenteVelApi.class)
                    .likeQuestion(getLikeParams(mQuestionEntity));
        }

        // The request runs on a new thread, the response is reduced to its raw data string, and
        // the result is handled on the main thread.
        likeOb.subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(){

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing the disposable here is what starts the in-flight guard.
                        mLikeDisposable = d;
                    }

                    @Override
                    public void onNext(String o) {
                        // Release the guard first so the next tap can send a new request.
                        stopLikeRequest();

                        // The local flag changes only after the server succeeds, e.g. a liked
                        // question sends cancel and then becomes falseValue.
                        mQuestionEntity.setIsCollected(isDoLike ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        setLike();

                        if (mCallback != null) {
                            mCallback.onRefreshLike();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        // On failure the flag and icon stay as they were, and the guard is
                        // released.
                        stopLikeRequest();
                    }
                });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending like request so its result does not update views after the window is
        // gone.
        stopLikeRequest();
    }

    /**
     * Deferred count: nothing is computed until subscription, then entries that are null or
     * unanswered are skipped and answered ones are split into right and wrong. For example, 10
     * questions with 6 answered and 4 right give total 10, answered 6, right 4 and wrong 2. A
     * rejected list emits a freshly constructed ExerciseCount.
     */
    public Observable<ExerciseCount> queryCounts() {
        return Observable.create(new ObservableOnSubscribe<ExerciseCount>() {
            @Override
            public void subscribe(ObservableEmitter<ExerciseCount> emitter) throws Exception {
                ExerciseCount counts = new ExerciseCount();

                if (!Helper.SetUtil.isListValid(mQuestionList)){
                    emitter.onNext(counts);
                    emitter.onComplete();
                    return;
                }

                // 统计题目数量
                counts.setTotalNum(mQuestionList.size());

                for (RenteVelEntity questionEntity : mQuestionList) {
                    if (questionEntity == null || !questionEntity.isAnswered()) {
                        continue;
                    }

                    counts.setAnsweredNum(counts.getAnsweredNum() + 1);
                    if (questionEntity.isAnswerTrue()) {
                        counts.setTrueNum(counts.getTrueNum() + 1);
                    } else {
                        counts.setFalseNum(counts.getFalseNum() + 1);
                    }
                }

                emitter.onNext(counts);
                emitter.onComplete();
            }
        });
    }

    /**
     * Grid cell: the number is the adapter position plus 1, and the style depends on the
     * question's answer state.
     */
    private static class AnswerNumsAdapter extends BaseQuickAdapter<RenteVelEntity, BaseViewHolderEx> {

        public AnswerNumsAdapter() {
            super(R.layout.item_exercise_drill_answer_sheet);
        }

        @Override
        protected void convert(BaseViewHolderEx helper, RenteVelEntity item) {
            int adapterPos = helper.getAdapterPos();
            TextView numTv = helper.getView(R.id.tv);
            numTv.setText(String.valueOf(adapterPos+1));

            // 设置状态
            if (item == null || !item.isAnswered()) {
                numTv.setBackgroundResource(R.drawable.shape_answer_sheet_none);
                numTv.setTextColor(0xFF333333);
            } else if (item.isAnswerTrue()) {
                numTv.setBackgroundResource(R.drawable.shape_answer_sheet_true);
                numTv.setTextColor(0xFF477BFA);
            } else {
                numTv.setBackgroundResource(R.drawable.shape_answer_sheet_false);
                numTv.setTextColor(0xFFF56E47);
            }
        }
    }

}
