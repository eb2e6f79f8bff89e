/*
 * A bottom-anchored answer-sheet dialog: a five-column grid of numbered question cells styled from
 * each question's stored answer record, correct, wrong and progress counts, a collect toggle for
 * the current question, and a clear-history action. showSheet must run first, because it stores
 * the question ids, the record list, the current entity and the listener that the adapter and load
 * methods read. It then fills the grid, starts the count and history queries in the background,
 * and shows the dialog. Tapping a cell dismisses the dialog and reports the cell's index, and a
 * successful clear dismisses it and reports -1. The collect and clear requests each keep their own
 * disposable, which is cleared after a result, an error, or detachment from the window.
 */
package app.rentevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseRecordEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseRecordList;

import app.api.PracticeApi;
import com.brinenix.hf.xpxt.dialog.MDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题卡
 */
public class AnswerSheetDialog extends MDialog implements View.OnClickListener {

    /**
     * Host callbacks: onItemSelected receives the tapped cell's zero-based adapter position, or -1
     * after history has been cleared; onLikeChanged fires only after a collect toggle succeeds.
     */
    public static interface AnswerSheetListener {
        void onItemSelected(int index);
        void onLikeChanged();
    }

    public AnswerSheetListener listener;

    public AnswerSheetAdapter adapter;

    public TextView likeView;
    public TextView correctView;
    public TextView errorView;
    public TextView progressView;
    public ConstraintLayout historyLayout;

    /**
     * Subscription of the pending clear-history request, kept so it can be cancelled; null when no
     * clear is in flight.
     */
    public Disposable clearDisposable;

    /**
     * These fields are filled only by showSheet, so loadCounts, loadLikeStates and the adapter's
     * convert assume showSheet has already run.
     */
    public List<String> questionIds;
    public ExerciseRecordList recordList;
    public RenteVelEntity currentEntity;
    public int position;
    public String subject;
    public String drivingType;

    public AnswerSheetDialog(@NonNull Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(R.layout.dialog_exercise_drill_answer_sheet);

        // Asks for a window as wide as the screen and anchored to the bottom edge.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ScreenUtils.getScreenWidth(getContext());
        params.gravity = Gravity.BOTTOM;

        setCanceledOnTouchOutside(true);
        setCancelable(true);

        likeView = findViewById(R.id.like);
        likeView.setOnClickListener(this);
        correctView = findViewById(R.id.correct);
        errorView = findViewById(R.id.error);
        progressView = findViewById(R.id.progress);
        historyLayout = findViewById(R.id.history_layout);
        findViewById(R.id.clear_history).setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Five cells per row, so question 6 starts the second row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        recyclerView.setAdapter(adapter = new AnswerSheetAdapter());
        adapter.setOnItemClickListener(AnswerSheetDialog.this::onItemClick);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Both clickable views share this listener and are routed by id; any other id is ignored.
        switch (v.getId()) {
            case R.id.like:
                toggleLike();
                break;
            case R.id.clear_history:
                clearHistory();
                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Disposes any pending collect or clear request so its callbacks no longer update this
        // dialog once it has left the window.
        super.onDetachedFromWindow();
        disposeLikeRequest();
        disposeClearRequest();
    }

    /**
     * The dialog is dismissed before the host is notified; position is zero-based, so tapping the
     * cell labelled 3 reports 2.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        dismiss();
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    private void showCounts(ExerciseCount counts) throws Exception {
        correctView.setText(String.valueOf(counts.getTrueNum()));
        errorView.setText(String.valueOf(counts.getFalseNum()));
        // currentIndex is zero-based and is shown plus one over the total; for example,
        // currentIndex 4 with total 100 displays "5/100".
        progressView.setText(String.format("%s/%s", counts.getCurrentIndex() + 1, counts.getTotalNum()));
    }

    /**
     * Makes the history layout visible when a true answer exists and leaves it unchanged
     * otherwise; a null Boolean would throw while unboxing.
     */
    private void showHistoryLayout(Boolean hasTrueAnswer) throws Exception {
        if (hasTrueAnswer) {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a loading dialog whose dismissal cancels the request, then posts subject and
     * drivingType to clearRecord on the io scheduler, unwraps the response with
     * ResponseMapper.extract and handles the result on the main thread.
     */
    public final void clearHistory() {
        LoadingDialog.build(getContext()).show("清除中", dialog -> onClearDialogDismiss(dialog));
        RetrofitClient
                .createService(PracticeApi.class)
                .clearRecord(buildSubjectBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that dismissing the loading dialog or detaching the sheet can
                        // cancel the request.
                        clearDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // On success the request is released, the loading dialog closed and the
                        // sheet dismissed, and the host gets -1 instead of a question index.
                        disposeClearRequest();
                        LoadingDialog.dis();
                        Toast.makeText(getContext(), "清除成功,重新答题", Toast.LENGTH_SHORT).show();
                        dismiss();
                        if(listener != null)
                        {
                            listener.onItemSelected(-1);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the sheet stays open and the loading dialog is closed, so the
                        // user can try again.
                        disposeClearRequest();
                        LoadingDialog.dis();
                        Toast.makeText(getContext(), "清除成功失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Runs whenever the loading dialog closes; if the clear is still pending it is disposed and
     * its result is dropped.
     */
    private void onClearDialogDismiss(DialogInterface dialog) {
        disposeClearRequest();
    }

    /**
     * Null subject or drivingType are passed through StringUtils.orEmpty; a JSONException is only
     * printed, and the body is still sent with whatever keys were put.
     */
    public RequestBody buildSubjectBody() {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("subject", StringUtils.orEmpty(subject));
            reqObj.put("drivingType", StringUtils.orEmpty(drivingType));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"),
                reqObj.toString());
    }

    /**
     * Body for the addCollection and cancelCollection calls, keyed by the entity's id and name,
     * with nulls passed through orEmpty.
     */
    public RequestBody buildQuestionBody(RenteVelEntity entity) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("questionId", StringUtils.orEmpty(entity.getId()));
            reqObj.put("questionName", StringUtils.orEmpty(entity.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"),
                reqObj.toString());
    }

    public final void loadCounts() {
        // The icon is refreshed right away from currentEntity; the counts come from recordList on
        // the io scheduler and are tracked by the dialog's composite disposable, and errors are
        // only printed.
        updateLikeIcon();
        getCompositeDisposable().add(recordList
                .countAnswers(questionIds, position)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCounts, Throwable::printStackTrace));
    }

    /**
     * Asks recordList whether any of the question ids has a true answer, and uses the result only
     * to show the history layout.
     */
    public final void loadLikeStates() {
        getCompositeDisposable().add(recordList
                .hasTrueAnswer(questionIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showHistoryLayout, Throwable::printStackTrace));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeIcon() {
        Drawable drawable;
        // Collected means isCollected equals the configured trueValue; a null entity or any other
        // value gives the normal icon.
        if (currentEntity != null && XPXTApp.getConfig().trueValue.equals(currentEntity.getIsCollected())) {
            drawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_choice);
        } else {
            drawable = getContext().getDrawable(R.drawable.icon_exercise_drill_like_normal);
        }
        // setCompoundDrawables draws using the drawable's bounds, so they are set to its intrinsic
        // minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        likeView.setCompoundDrawables(drawable, null, null, null);
    }

    @SuppressLint("CheckResult")
    public void showSheet(List<String> questionIds, ExerciseRecordList recordList, RenteVelEntity currentEntity, int position
    ,String subject,String drivingType, AnswerSheetListener listener) {
        // Shows only when the ids are non-empty, the record list is non-null and its map is
        // non-empty; otherwise nothing is stored and the dialog stays hidden.
        if (ListUtils.isNotEmpty(questionIds)
                && recordList != null
                && ListUtils.isMapNotEmpty(recordList.getQuestionListMap())) {
            this.questionIds = questionIds;
            this.recordList = recordList;
            this.currentEntity = currentEntity;
            this.position = position;
            this.subject = subject;
            this.drivingType = drivingType;
            this.listener = listener;
            // The fields are assigned before setList, so rebinding cells reads the new recordList.
            adapter.setList(questionIds);
            loadCounts();
            loadLikeStates();
            super.show();
        }
    }

    /**
     * Binds each question id to a cell labelled with its one-based position and styles it from the
     * record found by that id in recordList's map.
     */
    public class AnswerSheetAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public AnswerSheetAdapter() {
            super(R.layout.item_exercise_drill_answer_sheet);
        }

        @Override
        public void convert(BaseViewHolder helper, String item) {
            TextView textView = helper.getView(R.id.tv);
            textView.setText(String.valueOf(helper.getAdapterPosition() + 1));
            ExerciseRecordEntity entity = recordList.getQuestionListMap().get(item);
            int textColor;
            // Three styles: answered (answerTag equals trueValue) and correct (isAnswer equals
            // trueValue) uses the true background, answered otherwise uses the false background,
            // and no record or not answered uses the none background.
            if (entity != null && XPXTApp.getConfig().trueValue.equals(entity.getAnswerTag())) {
                if (XPXTApp.getConfig().trueValue.equals(entity.getIsAnswer())) {
                    textColor = 0xff477bfa;
                    textView.setBackgroundResource(R.drawable.shape_answer_sheet_true);
                } else {
                    textColor = 0xfff56e47;
                    textView.setBackgroundResource(R.drawable.shape_answer_sheet_false);
                }
            } else {
                textColor = 0xff333333;
                textView.setBackgroundResource(R.drawable.shape_answer_sheet_none);
            }
            textView.setTextColor(textColor);
        }
    }

    /**
     * Subscription of the in-flight collect request; while it is live, toggleLike ignores further
     * taps.
     */
    public Disposable likeDisposable;

    /**
     * Disposes only a live subscription and always resets the field, so repeated calls have no
     * further effect.
     */
    public final void disposeLikeRequest() {
        if (likeDisposable != null && !likeDisposable.isDisposed()) {
            likeDisposable.dispose();
        }
        likeDisposable = null;
    }

    public final void disposeClearRequest() {
        if (clearDisposable != null && !clearDisposable.isDisposed()) {
            clearDisposable.dispose();
        }
        clearDisposable = null;
    }

    /**
     * Does nothing without a current entity or while a collect request is pending; an already
     * collected question calls cancelCollection, otherwise addCollection, and like records the
     * target state.
     */
    public final void toggleLike() {
        if (currentEntity == null) {
            return;
        }
        if (likeDisposable != null && !likeDisposable.isDisposed()) {
            return;
        }

        boolean like;
        Observable<String> observable;
        if (XPXTApp.getConfig().trueValue.equals(currentEntity.getIsCollected())) {
            like = false;
            observable = RetrofitClient
                    .createService(PracticeApi.class)
                    .cancelCollection(buildQuestionBody(currentEntity));
        } else {
            like = true;
            observable = RetrofitClient
                    .createService(PracticeApi.class)
                    .addCollection(buildQuestionBody(currentEntity));
        }

        observable
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        likeDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // On success the entity gets the configured true or false value for its
                        // new state, the icon is redrawn and the host is told.
                        disposeLikeRequest();
                        currentEntity.setIsCollected(like
                                ? XPXTApp.getConfig().trueValue
                                : XPXTApp.getConfig().falseValue);
                        updateLikeIcon();
                        if (listener != null) {
                            listener.onLikeChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the subscription is released; the entity and icon keep
                        // their old state, so another tap retries.
                        super.onError(e);
                        disposeLikeRequest();
                    }
                });

    }
}
