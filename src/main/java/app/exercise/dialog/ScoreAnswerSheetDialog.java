/*
 * Answer-sheet dialog for graded test results held as TestScoreEntity items. It works like a drill
 * answer sheet, but an answer counts only when studentAnswer is non-empty and not the literal text
 * "null", and correctness comes from isAnswer. Tapping a grid cell dismisses the dialog and
 * reports the zero-based position to the listener. The like toggle acts on a separate
 * RenteVelEntity, currentEntity. showSheet stores the list, entity, index and listener, fills the
 * adapter and calls loadCounts, which refreshes the like icon at once and fills the counts
 * asynchronously. requestDisposable allows at most one like request at a time and is cleared on
 * success, on error or on detach.
 */
package app.exercise.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.model.test.TestScoreEntity;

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

public class ScoreAnswerSheetDialog extends MDialog implements View.OnClickListener {
    public TextView likeView, correctView, errorView, progressView;

    /**
     * Graded entries; they drive both the grid cells and the header counts.
     */
    public List<TestScoreEntity> testScores;
    /**
     * Only the like icon and toggleLike use this entity, so the like state comes from it rather
     * than from testScores.
     */
    public RenteVelEntity currentEntity;
    /**
     * Zero-based; the progress text shows it plus one.
     */
    public int currentIndex;
    public ScoreAnswerSheetAdapter answerSheetAdapter;
    /**
     * Non-null and not disposed while a like request runs; toggleLike returns early in that state.
     */
    public Disposable requestDisposable;
    public ScoreAnswerSheetListener listener;

    //分数答题卡
    public ScoreAnswerSheetDialog(@NonNull Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        setContentView(R.layout.dialog_test_score_answer_sheet);

        // Writes full screen width and bottom gravity into the window's layout attributes object.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ScreenUtils.getScreenWidth(getContext());
        lp.gravity = Gravity.BOTTOM;

        setCanceledOnTouchOutside(true);
        setCancelable(true);

        likeView = findViewById(R.id.like);
        likeView.setOnClickListener(this);

        correctView = findViewById(R.id.correct);
        errorView = findViewById(R.id.error);
        progressView = findViewById(R.id.progress);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        answerSheetAdapter = new ScoreAnswerSheetAdapter();
        recyclerView.setAdapter(answerSheetAdapter);
        // Cell taps go to onItemClick, which reports the adapter position.
        answerSheetAdapter.setOnItemClickListener(this::onItemClick);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // likeView is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.like:
                toggleLike();
                break;
        }
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Dismisses before notifying. The position matches the index in testScores, since the
        // adapter was given that list.
        dismiss();
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    // 计算结果
    private void countAnswers(ObservableEmitter<ExerciseCount> emitter) throws Exception {
        // Runs on an io thread. Example: answers "A", "", "null" and "B", with only the first
        // marked isAnswer, give total 4, answered 2, true 1, false 1. Null entries and the literal
        // text "null" count as unanswered.
        ExerciseCount exerciseCount = new ExerciseCount();
        if (ListUtils.isNotEmpty(testScores)) {
            exerciseCount.setTotalNum(this.testScores.size());
            for (TestScoreEntity model : testScores) {

                if (model != null && !TextUtils.isEmpty(model.getStudentAnswer()) && !model.getStudentAnswer().equals("null")) {
                    exerciseCount.setAnsweredNum(exerciseCount.getAnsweredNum() + 1);
                    if (model.isAnswer()) {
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
        // With currentIndex 0 and 12 entries the progress reads "1/12".
        progressView.setText(String.format("%s/%s", currentIndex + 1, count.getTotalNum()));
    }

    // 计算封装
    public Observable<ExerciseCount> createCountObservable() {
        return Observable.create(this::countAnswers);
    }

    public final void loadCounts() {
        // The icon refresh is synchronous and comes before the tally; showSheet relies on this
        // because it does not call updateLikeIcon itself.
        updateLikeIcon();
        getCompositeDisposable().add(createCountObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::showCounts, Throwable::printStackTrace));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeIcon() {
        Drawable likeDrawable;
        // The chosen icon needs a non-null entity whose isCollected equals the config trueValue;
        // any other case gives the normal icon.
        if (currentEntity != null && XPXTApp.getConfig().trueValue.equals(currentEntity.getIsCollected())) {
            likeDrawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_choice);
        } else {
            likeDrawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_normal);
        }
        // setCompoundDrawables needs explicit bounds, so they are set to the drawable's minimum
        // size.
        likeDrawable.setBounds(0, 0, likeDrawable.getMinimumWidth(), likeDrawable.getMinimumHeight());
        likeView.setCompoundDrawables(likeDrawable, null, null, null);
    }

    // 展示
    @SuppressLint("CheckResult")
    public void showSheet(List<TestScoreEntity> testScores, RenteVelEntity currentEntity, int currentIndex, ScoreAnswerSheetListener listener) {
        // A null or empty list leaves the fields unchanged and the dialog hidden.
        if (ListUtils.isNotEmpty(testScores)) {
            this.testScores = testScores;
            this.currentEntity = currentEntity;
            this.currentIndex = currentIndex;
            this.listener = listener;
            answerSheetAdapter.setList(testScores);
            loadCounts();
            super.show();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disposeRequest();
    }

    public final void disposeRequest() {
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        requestDisposable = null;
    }

    public final void toggleLike() {
        if (currentEntity == null) return;
        // Requires an entity and no pending request; the current flag decides between
        // cancelCollection and addCollection.
        if (requestDisposable != null && !requestDisposable.isDisposed()) return;
        boolean like;
        Observable<String> observable;
        if (XPXTApp.getConfig().trueValue.equals(currentEntity.getIsCollected())) {
            like = false;
            observable = RetrofitClient.createService(PracticeApi.class).cancelCollection(buildLikeRequest(currentEntity));
        } else {
            like = true;
            observable = RetrofitClient.createService(PracticeApi.class).addCollection(buildLikeRequest(currentEntity));
        }
        observable
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onNext(@NonNull String s) {
                        // Cleared first so another toggle is accepted after this result.
                        disposeRequest();
                        // The flag is flipped only on success, to trueValue or falseValue, and
                        // then the icon and listener follow it.
                        currentEntity.setIsCollected(like ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        updateLikeIcon();
                        if (listener != null) {
                            listener.onLikeChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure only the handle is cleared, so the flag and icon keep their
                        // old state.
                        disposeRequest();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored at subscription, so a second tap during the request is rejected.
                        requestDisposable = d;
                    }
                });
    }

    /**
     * JSON body with questionId and questionName, with nulls replaced via StringUtils.orEmpty. A
     * JSONException is only printed, and the body is still built.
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

    /**
     * onItemSelected receives a zero-based grid position; onLikeChanged fires after a successful
     * toggle.
     */
    public interface ScoreAnswerSheetListener {

        void onItemSelected(int index);

        void onLikeChanged();
    }

    public static class ScoreAnswerSheetAdapter extends BaseQuickAdapter<TestScoreEntity, BaseViewHolder> {

        //答题卡适配器
        public ScoreAnswerSheetAdapter() {
            super(R.layout.item_exercise_drill_answer_sheet);
        }

        @Override
        public void convert(BaseViewHolder helper, TestScoreEntity item) {
            TextView tv = helper.getView(R.id.tv);
            // getAdapterPosition is zero-based, so one is added to show question numbers from 1.
            tv.setText(String.valueOf(helper.getAdapterPosition() + 1));
            int tvColor;
            // Same answered and correct rule as countAnswers, so the cell styles match the header
            // counts.
            if (!TextUtils.isEmpty(item.getStudentAnswer()) && !item.getStudentAnswer().equals("null")) {
                if (item.isAnswer()) {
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
}
