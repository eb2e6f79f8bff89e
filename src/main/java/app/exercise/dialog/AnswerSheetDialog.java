/*
 * Shows a bottom-anchored answer sheet for a list of questions. A five-column grid colors each
 * cell by answered and correct state, header texts show the correct and wrong counts and the
 * current position, and a like view toggles a collection flag on the current question through the
 * network. showSheet stores the list, current question, index and listener, then fills the
 * adapter. It starts a background tally (countAnswers wrapped by createCountObservable, delivered
 * to showCounts on the main thread), refreshes the like icon and shows the dialog. toggleLike and
 * disposeRequest share requestDisposable, which blocks a second like request while one is pending;
 * it is cleared on success, on error and when the dialog leaves its window.
 */
package app.exercise.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;

import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;
import app.network.RetrofitClient;
import app.api.PracticeApi;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import com.brinenix.hf.xpxt.dialog.MDialog;

public class AnswerSheetDialog extends MDialog {

    /**
     * Bound once in the constructor; likeView starts toggleLike, the other three are written by
     * showCounts.
     */
    public TextView likeView, correctView, errorView, progressView;

    public List<RenteVelEntity> questions;
    public RenteVelEntity currentQuestion;
    /**
     * Zero-based position of the current question; the progress text shows it plus one.
     */
    public int currentIndex;
    public AnswerSheetAdapter answerSheetAdapter;

    public String sessionId;
    public String sessionName;

    /**
     * Handle of the pending like request. While it is non-null and not disposed, toggleLike
     * ignores further taps; onSubscribe sets it and disposeRequest clears it.
     */
    public Disposable requestDisposable;

    public AnswerSheetListener listener;

    public AnswerSheetDialog(@NonNull Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        setContentView(R.layout.dialog_test_answer_sheet);

        // Writes full screen width and bottom gravity into the window's layout attributes object.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ScreenUtils.getScreenWidth(getContext());
        lp.gravity = Gravity.BOTTOM;

        setCanceledOnTouchOutside(true);
        setCancelable(true);

        likeView = findViewById(R.id.like);
        likeView.setOnClickListener(this::onLikeClick);

        correctView = findViewById(R.id.correct);
        errorView = findViewById(R.id.error);
        progressView = findViewById(R.id.progress);


        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Five cells per row, so question numbers wrap every five.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        answerSheetAdapter = new AnswerSheetAdapter();
        recyclerView.setAdapter(answerSheetAdapter);
    }

    private void onLikeClick(View view) {
        toggleLike();
    }

    // 计算结果
    private void countAnswers(ObservableEmitter<ExerciseCount> emitter) throws Exception {
        ExerciseCount exerciseCount = new ExerciseCount();
        if (ListUtils.isNotEmpty(questions)) {
            exerciseCount.setTotalNum(this.questions.size());
            for (RenteVelEntity model : questions) {
                if (model != null && model.isAnswered()) {
                    exerciseCount.setAnsweredNum(exerciseCount.getAnsweredNum() + 1);
                    if (model.isCorrect()) {
                        exerciseCount.setTrueNum(exerciseCount.getTrueNum() + 1);
                    } else {
                        exerciseCount.setFalseNum(exerciseCount.getFalseNum() + 1);
                    }
                }
            }
        }
        emitter.onNext(exerciseCount);
        emitter.onComplete();
    }

    // UI更新
    private void showCounts(ExerciseCount count) throws Exception {
        correctView.setText(String.valueOf(count.getTrueNum()));
        errorView.setText(String.valueOf(count.getFalseNum()));
        progressView.setText(String.format("%s/%s", currentIndex + 1, count.getTotalNum()));
    }

    // 计算封装
    public Observable<ExerciseCount> createCountObservable() {
        // Observable.create defers the work, so each subscription counts afresh from the current
        // questions field.
        return Observable.create(this::countAnswers);
    }

    public final void loadCounts() {
        // Counting happens on the io scheduler and the views are updated on the main thread;
        // errors are only printed, leaving the old texts.
        getCompositeDisposable().add(createCountObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::showCounts, Throwable::printStackTrace));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeIcon() {
        Drawable likeDrawable;
        // The chosen icon needs a current question whose isCollected equals the config trueValue;
        // a null question or any other value gives the normal icon.
        if (currentQuestion != null && XPXTApp.getConfig().trueValue.equals(currentQuestion.getIsCollected())) {
            likeDrawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_choice);
        } else {
            likeDrawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_normal);
        }
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
        // minimum size first.
        likeDrawable.setBounds(0, 0, likeDrawable.getMinimumWidth(), likeDrawable.getMinimumHeight());
        likeView.setCompoundDrawables(likeDrawable, null, null, null);
    }

    // 展示
    @SuppressLint("CheckResult")
    public void showSheet(List<RenteVelEntity> questions, RenteVelEntity currentQuestion, int currentIndex, String sessionId, String sessionName, AnswerSheetListener listener) {
        // A null or empty list does nothing: the dialog is not shown and the previous fields stay.
        // Otherwise every field is stored before loadCounts and updateLikeIcon read them.
        if (ListUtils.isNotEmpty(questions)) {
            this.questions = questions;
            this.currentQuestion = currentQuestion;
            this.currentIndex = currentIndex;
            this.sessionId = sessionId;
            this.sessionName = sessionName;
            this.listener = listener;
            answerSheetAdapter.setList(questions);
            loadCounts();
            updateLikeIcon();
            super.show();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing here stops a late like result from touching views or the listener after the
        // dialog is gone.
        disposeRequest();
    }

    /**
     * Can be called repeatedly; it always ends with requestDisposable null, which re-enables
     * toggleLike.
     */
    public final void disposeRequest() {
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        requestDisposable = null;
    }

    public final void toggleLike() {
        // Nothing to toggle without a current question, and only one request may run at a time.
        if (currentQuestion == null) return;
        if (requestDisposable != null && !requestDisposable.isDisposed()) return;
        boolean like;
        Observable<String> observable;
        // A collected question sends cancelCollection, anything else sends addCollection; like
        // records the state the server is asked to reach.
        if (XPXTApp.getConfig().trueValue.equals(currentQuestion.getIsCollected())) {
            like = false;
            observable = RetrofitClient.createService(PracticeApi.class).cancelCollection(buildLikeRequest(currentQuestion));
        } else {
            like = true;
            observable = RetrofitClient.createService(PracticeApi.class).addCollection(buildLikeRequest(currentQuestion));
        }
        observable
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onNext(@NonNull String s) {
                        // Cleared first so the user can toggle again as soon as this result is
                        // handled.
                        disposeRequest();
                        // The local flag changes only after success, so a failed request leaves
                        // the icon as it was.
                        currentQuestion.setIsCollected(like ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        updateLikeIcon();
                        if (listener != null) {
                            listener.onLikeChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On error only the pending handle is cleared; the flag, icon and listener
                        // stay untouched.
                        disposeRequest();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored at subscription, before any result, so a second tap during the
                        // request is rejected.
                        requestDisposable = d;
                    }
                });
    }

    /**
     * Tells the owner that the current question's collection flag changed.
     */
    public interface AnswerSheetListener {
        void onLikeChanged();
    }


    /**
     * Grid adapter: each cell shows the one-based question number and one of three styles.
     */
    public static class AnswerSheetAdapter extends BaseQuickAdapter<RenteVelEntity, BaseViewHolderEx> {

        public AnswerSheetAdapter() {
            super(R.layout.item_exercise_drill_answer_sheet);
        }

        @Override
        public void convert(BaseViewHolderEx helper, RenteVelEntity item) {
            TextView tv = helper.getView(R.id.tv);
            tv.setText(String.valueOf(helper.getAdapterPos() + 1));
            int tvColor;
            // Same rule as countAnswers (null or unanswered is neutral, answered splits on
            // isCorrect), so the grid colors agree with the header counts.
            if (item != null && item.isAnswered()) {
                if (item.isCorrect()) {
                    tv.setBackgroundResource(R.drawable.shape_answer_sheet_true);
                    tvColor = 0xFF477BFA;
                } else {
                    tv.setBackgroundResource(R.drawable.shape_answer_sheet_false);
                    tvColor = 0xFFF56E47;
                }
            } else {
                tv.setBackgroundResource(R.drawable.shape_answer_sheet_none);
                tvColor = 0xFF333333;
            }
            tv.setTextColor(tvColor);
        }
    }

    /**
     * Builds a JSON body with questionId and questionName, each passed through
     * StringUtils.orEmpty. A JSONException is only printed, and the body is still sent with
     * whatever was put.
     */
    public RequestBody buildLikeRequest(RenteVelEntity question) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("questionId", StringUtils.orEmpty(question.getId()));
            jsonObject.put("questionName", StringUtils.orEmpty(question.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }
}
