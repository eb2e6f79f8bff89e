/*
 * Shows a bottom-anchored answer sheet for a question drill: a five-column grid with one numbered
 * cell per question id in the session, coloured by whether that question was answered correctly,
 * wrongly or not yet. Opening goes through showFor, which stores the session and current question,
 * fills the grid, starts loading the correct, wrong and progress counts, and only then shows the
 * dialog. Tapping a cell dismisses the sheet and reports the cell's position to the listener. The
 * like button adds or removes the current question from the collection through the API, and only
 * one such request may run at a time.
 */
package dialogs;

import android.annotation.SuppressLint;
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

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import app.api.PracticeApi;
import com.brinenix.hf.xpxt.dialog.MDialog;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.brinenix.hf.xpxt.model.errorquestion.ErrorQuestionDetailHolder;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerSheetDialog extends MDialog implements View.OnClickListener {

    /**
     * Callbacks to the host screen: onQuestionSelected receives the zero-based grid position after
     * the dialog is dismissed, and onLikeChanged fires only after a like request succeeded and the
     * local flag was updated.
     */
    public interface AnswerSheetListener {
        void onQuestionSelected(int position);

        void onLikeChanged();
    }

    public TextView likeView, correctView, errorView, progressView;

    public AnswerSheetAdapter answerAdapter;

    /**
     * Supplies the question id list, the question map used to colour cells, the choice index for
     * progress and the counts query; the adapter dereferences it while binding, so it must be set
     * before data reaches the adapter.
     */
    public ErrorQuestionDetailHolder drillSession;
    /**
     * Question the like button acts on; when null, toggleLike does nothing and the icon shows the
     * normal state.
     */
    public RenteVelEntity currentQuestion;

    /**
     * Non-null and not disposed while a like request is in flight, which is what toggleLike checks
     * to ignore repeated taps.
     */
    public Disposable requestDisposable;

    public AnswerSheetListener listener;

    /**
     * The window is stretched to the screen width and pinned to the bottom; the content view is
     * set before any findViewById call so the lookups find their views.
     */
    public AnswerSheetDialog(@NonNull Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        setContentView(R.layout.dialog_error_question_answer_sheet);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ScreenUtils.getScreenWidth(getContext());
        layoutParams.gravity = Gravity.BOTTOM;

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        likeView = findViewById(R.id.like);
        likeView.setOnClickListener(this);
        correctView = findViewById(R.id.correct);
        errorView = findViewById(R.id.error);
        progressView = findViewById(R.id.progress);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Five cells per row, so for example 12 questions fill rows of 5, 5 and 2.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        recyclerView.setAdapter(answerAdapter = new AnswerSheetAdapter());
        answerAdapter.setOnItemClickListener((adapter, view, position) -> onItemClicked(adapter, view, position));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like:
                toggleLike();
                break;
        }
    }

    /**
     * The sheet is dismissed before the listener runs; the position is the index into the question
     * id list, so the cell labelled 3 passes 2.
     */
    private void onItemClicked(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        dismiss();
        if (listener != null) {
            listener.onQuestionSelected(position);
        }
    }

    @SuppressLint("CheckResult")
    public void showFor(ErrorQuestionDetailHolder session, RenteVelEntity entity, AnswerSheetListener listener) {
        this.drillSession = session;
        this.currentQuestion = entity;
        if (this.drillSession == null || !ListUtils.isNotEmpty(this.drillSession.getQuestionIdList())) {
            return;
        }
        this.listener = listener;
        answerAdapter.setNewData(this.drillSession.getQuestionIdList());
        loadCounts();
        super.show();
    }

    /**
     * The icon is refreshed at once; the counts are queried on the io scheduler and applied on the
     * main thread, and a failure is only printed, leaving the labels as they were.
     */
    public final void loadCounts() {
        updateLikeIcon();
        getCompositeDisposable().add(this.drillSession.queryCounts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateCounts, Throwable::printStackTrace));
    }

    /**
     * Progress is the zero-based choice index plus one over the total, so choice index 4 with 20
     * questions shows "5/20".
     */
    private void updateCounts(ExerciseCount count) throws Exception {
        correctView.setText(String.valueOf(count.getTrueNum()));
        errorView.setText(String.valueOf(count.getFalseNum()));
        progressView.setText(String.format("%s/%s", this.drillSession.getChoiceIndex() + 1, count.getTotalNum()));
    }

    /**
     * The current state is read by comparing the question's collected value with the configured
     * true value; a collected question is cancelled, any other value is added, and isLiking
     * records the state to apply on success.
     */
    public final void toggleLike() {
        if (this.currentQuestion == null) {
            return;
        }
        if (this.requestDisposable != null && !this.requestDisposable.isDisposed()) {
            return;
        }
        boolean like = XPXTApp.getConfig().trueValue.equals(this.currentQuestion.getIsCollected());
        Observable<String> observable;
        final boolean isLiking;
        if (like) {
            observable = RetrofitClient.createService(PracticeApi.class).cancelCollection(buildLikeRequest(this.currentQuestion));
            isLiking = false;
        } else {
            observable = RetrofitClient.createService(PracticeApi.class).addCollection(buildLikeRequest(this.currentQuestion));
            isLiking = true;
        }
        // The response is unwrapped by ResponseMapper.extract on the io thread before switching to
        // the main thread, so an extraction failure arrives in onError.
        observable.subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Storing the disposable here makes the in-flight guard in toggleLike take
                        // effect as soon as the request starts.
                        requestDisposable = disposable;
                    }

                    @Override
                    public void onNext(@NonNull String response) {
                        // The guard is cleared first so another tap can start a new request, then
                        // the local flag is flipped to the target value and the icon and listener
                        // follow.
                        disposeRequest();
                        currentQuestion.setIsCollected(isLiking ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        updateLikeIcon();
                        if (listener != null) {
                            listener.onLikeChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clearing the guard lets the user retry; the collected flag and icon stay
                        // as they were.
                        super.onError(e);
                        disposeRequest();
                    }
                });
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeIcon() {
        Drawable likeDrawable;
        if (this.currentQuestion != null && XPXTApp.getConfig().trueValue.equals(this.currentQuestion.getIsCollected())) {
            likeDrawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_choice);
        } else {
            likeDrawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_normal);
        }
        likeDrawable.setBounds(0, 0, likeDrawable.getMinimumWidth(), likeDrawable.getMinimumHeight());
        likeView.setCompoundDrawables(likeDrawable, null, null, null);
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

    /**
     * Sends questionId and questionName, each passed through StringUtils.orEmpty; a JSONException
     * is only printed and the body is still built from whatever keys were added.
     */
    public RequestBody buildLikeRequest(RenteVelEntity entity) {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("questionId", StringUtils.orEmpty(entity.getId()));
            requestObj.put("questionName", StringUtils.orEmpty(entity.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), requestObj.toString());
    }

    /**
     * Binds one question id string per grid cell.
     */
    public class AnswerSheetAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public AnswerSheetAdapter() {
            super(R.layout.item_exercise_drill_answer_sheet);
        }

        @Override
        public void convert(BaseViewHolder helper, String item) {
            TextView tv = helper.getView(R.id.tv);
            // Cell labels are one-based, matching the progress text.
            tv.setText(String.valueOf(helper.getAdapterPosition() + 1));
            // Each branch sets both background and text colour because cells are recycled; a
            // question that is missing, null or unanswered gets the neutral style.
            if (drillSession.getQuestionMap().containsKey(item)) {
                RenteVelEntity question = drillSession.getQuestionMap().get(item);
                if (question != null && question.isAnswered()) {
                    if (question.isCorrect()) {
                        tv.setBackgroundResource(R.drawable.shape_answer_sheet_true);
                        tv.setTextColor(0xFF477BFA);
                    } else {
                        tv.setBackgroundResource(R.drawable.shape_answer_sheet_false);
                        tv.setTextColor(0xFFF56E47);
                    }
                    return;
                }
            }
            tv.setBackgroundResource(R.drawable.shape_answer_sheet_none);
            tv.setTextColor(0xFF333333);
        }
    }
}
