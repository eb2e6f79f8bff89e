/*
 * Bottom-anchored, full-width dialog that shows a test answer sheet. It has a five-column grid of
 * numbered cells coloured as unanswered, correct or wrong, counts of correct and wrong answers,
 * the current position, and a like toggle for the current question. show(...) must supply the
 * list, question, index and callback, and it stores them in fields before filling the adapter,
 * starting the count calculation and showing the dialog. Tapping a cell dismisses the dialog and
 * reports the cell's position to the callback. Toggling the like sends a like or cancel request;
 * on success it flips the question's collected flag, redraws the icon and asks the callback to
 * refresh.
 */
package com.brinenix.hf.xpxt.dialog.test;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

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
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.model.test.TestScoreEntity;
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

public class TestScoreSheetDialog extends MDialog implements View.OnClickListener {
    TextView mLikeTv;
    TextView mCorrectTv;
    TextView mErrorTv;
    TextView mProgressTv;
    /**
     * Same list instance handed to the adapter; also read by queryCounts on a background thread.
     */
    List<TestScoreEntity> mScoreList;
    AnswerNumsAdapter mAdapter;
    RenteVelEntity mQuestionEntity;
    /**
     * Non-null and not disposed while a like or cancel request is in flight; toggleLike uses this
     * to ignore repeated taps, and stopLikeRequest resets it.
     */
    Disposable mLikeDisposable;
    int mCurrentIndex;//当前答题序号，从0开始
    /**
     * May be null; every use below is null-checked.
     */
    OnCallback mCallback;

    public TestScoreSheetDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(R.layout.dialog_test_score_answer_sheet);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Widens the window to the screen width and anchors it to the bottom edge, so the sheet
        // slides up as a full-width panel.
        params.width = PixelUtil.getScreenWidth(getContext());
        params.gravity = Gravity.BOTTOM;
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        mLikeTv = findViewById(R.id.like);
        mLikeTv.setOnClickListener(this);
        mCorrectTv = findViewById(R.id.correct);
        mErrorTv = findViewById(R.id.error);
        mProgressTv = findViewById(R.id.progress);

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        // Five cells per row, so question 12 (position 11) sits in the third row, second column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        mRecyclerView.setAdapter(mAdapter = new AnswerNumsAdapter());
        // The adapter position is 0-based, the same convention as mCurrentIndex; the dialog is
        // dismissed before the callback runs.
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            dismiss();
            if (mCallback != null) {
                mCallback.changeChoiceIndex(position);
            }
        });
    }

    public void show(List<TestScoreEntity> list, RenteVelEntity questionEntity, int currentIndex, OnCallback callback) {
        // When Helper.SetUtil.isListValid rejects the list, nothing is stored and the dialog is
        // not shown.
        if (!Helper.SetUtil.isListValid(list)) {
            return;
        }
        mScoreList = list;
        mQuestionEntity = questionEntity;
        mCurrentIndex = currentIndex;
        mCallback = callback;
        mAdapter.setNewInstance(list);
        // Must follow the field assignments above, because setLike and queryCounts read
        // mQuestionEntity, mScoreList and mCurrentIndex.
        setAnswerCounts();
        super.show();
    }

    private void setAnswerCounts() {
        // The icon is set synchronously, while the counts arrive later on the main thread, after
        // the dialog may already be visible.
        setLike();
        getCompositeDisposable().add(
                queryCounts()
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(counts -> {
                            mCorrectTv.setText(String.valueOf(counts.getTrueNum()));
                            mErrorTv.setText(String.valueOf(counts.getFalseNum()));
                            // Shows the 1-based position over the list size; with mCurrentIndex 4
                            // and 20 entries the text is "5/20". The total includes null and
                            // unanswered entries.
                            mProgressTv.setText(String.format("%s/%s", mCurrentIndex + 1, counts.getTotalNum()));
                        }, Throwable::printStackTrace)
        );
    }

    /**
     * Emits exactly one ExerciseCount and completes. With an invalid list, the emitted object is
     * freshly constructed with no counting done. Otherwise, the total is the list size, and only
     * entries with a real answer add to answered and to either true or false. For example, 10
     * entries with 6 answered and 4 of those correct give total 10, answered 6, true 4, false 2.
     */
    public Observable<ExerciseCount> queryCounts() {
        return Observable.create(emitter -> {
            ExerciseCount counts = new ExerciseCount();
            if (!Helper.SetUtil.isListValid(mScoreList)) {
                emitter.onNext(counts);
                emitter.onComplete();
            } else {
                counts.setTotalNum(mScoreList.size());
                for (TestScoreEntity entity : mScoreList) {
                    if (entity == null) {
                        continue;
                    }
                    String answer = entity.getStudentAnswer();
                    // A literal "null" string counts as unanswered, the same test the adapter
                    // uses, so the counts and the cell colours agree.
                    if (TextUtils.isEmpty(answer) || answer.equals("null")) {
                        continue;
                    }
                    counts.setAnsweredNum(counts.getAnsweredNum() + 1);
                    if (entity.isAnswer()) {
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

    //设置收藏图标
    private void setLike() {
        Drawable drawable;
        // The filled icon is chosen only when isCollected equals the configured trueValue; a null
        // question or any other value gets the normal icon.
        if (mQuestionEntity != null && XPXTApp.getConfig().trueValue.equals(mQuestionEntity.getIsCollected())) {
            drawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_choice);
        } else {
            drawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_normal);
        }
        // setCompoundDrawables draws using the drawable's own bounds, so without this call the
        // icon would have zero size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mLikeTv.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.like:
                toggleLike();
                break;
            default:
                break;
        }
    }

    /**
     * 获取收藏参数
     *
     * @param questionEntity 习题
     * @return 参数
     */
    public RequestBody getLikeParams(RenteVelEntity questionEntity) {
        // Builds a JSON body with questionId and questionName, each passed through
        // Helper.StrUtil.getSaleString. If put throws, the error is printed and the body is sent
        // with whatever fields were added before it.
        JSONObject json = new JSONObject();
        try {
            json.put("questionId", Helper.StrUtil.getSaleString(questionEntity.getId()));
            json.put("questionName", Helper.StrUtil.getSaleString(questionEntity.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    //停止收藏请求
    private void stopLikeRequest() {
        // Disposes only a live request, but always nulls the field so toggleLike's in-flight check
        // passes again.
        if (mLikeDisposable != null && !mLikeDisposable.isDisposed()) {
            mLikeDisposable.dispose();
        }
        mLikeDisposable = null;
    }

    //点击收藏/取消收藏
    private void toggleLike() {
        if (mQuestionEntity == null) {
            return;
        }
        // A tap while a request is pending is ignored, so two opposite requests cannot race.
        if (mLikeDisposable != null && !mLikeDisposable.isDisposed()) {
            return;
        }
        Observable<MResponse> observable;
        boolean isDoLike;
        // The direction is decided from the flag as it is now, and isDoLike is captured so the
        // success handler sets the matching new value.
        if (XPXTApp.getConfig().trueValue.equals(mQuestionEntity.getIsCollected())) {
            //取消收藏
            isDoLike = false;
            observable = RetrofitManager.getApi(RenteVelApi.class)
                    .cancelLikeQuestion(getLikeParams(mQuestionEntity));
        } else {
            //收藏
            isDoLike = true;
            observable = RetrofitManager.getApi(RenteVelApi.class)
                    .likeQuestion(getLikeParams(mQuestionEntity));
        }
        // The request runs on a new thread, the response is reduced to its raw data string, and
        // the result is handled on the main thread. onSubscribe stores the disposable before any
        // result, so the guard above applies at once.
        observable.subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mLikeDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        // The request is cleared first so a later tap can start a new one; then
                        // the flag, the icon and the caller are updated in that order.
                        stopLikeRequest();
                        mQuestionEntity.setIsCollected(isDoLike ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        setLike();
                        if (mCallback != null) {
                            mCallback.onRefreshLike();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the collected flag and icon stay unchanged; only the pending
                        // request is cleared.
                        stopLikeRequest();
                    }
                });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending like request once the dialog leaves the window, so its handler no
        // longer updates the dialog.
        stopLikeRequest();
    }

    /**
     * changeChoiceIndex receives the 0-based tapped position; onRefreshLike fires after a like or
     * cancel succeeds.
     */
    public interface OnCallback {
        void changeChoiceIndex(int index);

        void onRefreshLike();
    }

    /**
     * Binds each cell: the number is the adapter position plus one, and the colour follows the
     * same answered/correct tests as queryCounts.
     */
    private static class AnswerNumsAdapter extends BaseQuickAdapter<TestScoreEntity, BaseViewHolder> {

        public AnswerNumsAdapter() {
            super(R.layout.item_exercise_drill_answer_sheet);
        }

        @Override
        protected void convert(BaseViewHolder helper, TestScoreEntity entity) {
            TextView textView = helper.getView(R.id.tv);
            textView.setText(String.valueOf(helper.getAdapterPosition() + 1));
            String answer = entity.getStudentAnswer();
            if (TextUtils.isEmpty(answer) || answer.equals("null")) {
                // Unanswered cells get dark grey text; correct ones get blue, wrong ones
                // orange-red, with a matching background shape for each.
                textView.setBackgroundResource(R.drawable.shape_answer_sheet_none);
                textView.setTextColor(0xFF333333);
            } else {
                if (entity.isAnswer()) {
                    textView.setBackgroundResource(R.drawable.shape_answer_sheet_true);
                    textView.setTextColor(0xFF477BFA);
                } else {
                    textView.setBackgroundResource(R.drawable.shape_answer_sheet_false);
                    textView.setTextColor(0xFFF56E47);
                }
            }
        }
    }
}
