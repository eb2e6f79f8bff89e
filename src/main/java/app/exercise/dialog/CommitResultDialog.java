/*
 * Shows a centered result dialog after a test that cannot be cancelled. The questions are tallied
 * on a background thread, and then one screen shows a pass or fail title based on the wrong-answer
 * score, a two-slice pie of answered versus unanswered, the remaining time and the number
 * unanswered. showWithData stores the inputs and starts the tally; showResult fills the views and
 * only then shows the dialog. While it is open, updateCountdown keeps the time and remainingMillis
 * current. The commit button dismisses the dialog and hands remainingMillis to the listener; the
 * continue button only dismisses.
 */
package app.exercise.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.github.mikephil.charting.animation.Easing;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import app.util.ListUtils;
import app.util.DateUtils;

import com.brinenix.hf.xpxt.dialog.MDialog;

public class CommitResultDialog extends MDialog implements View.OnClickListener {

    public TextView titleView;
    public PieChart pieChart;
    public TextView unansweredView;
    public TextView remainTimeView;
    public TextView continueButton;

    public CommitListener listener;
    public List<RenteVelEntity> questions;
    /**
     * Latest remaining time in milliseconds; onCommit receives this value, so updateCountdown must
     * keep it current.
     */
    public long remainingMillis;

    public CommitResultDialog(@NonNull Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);
        // Back and outside taps are disabled, so only the commit and continue buttons close the
        // dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.dialog_test_commit);

        titleView = findViewById(R.id.title);
        pieChart = findViewById(R.id.pie_chart);
        unansweredView = findViewById(R.id.v2);
        remainTimeView = findViewById(R.id.remain_time);

        continueButton = findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(this);

        View commitButton = findViewById(R.id.commit_btn);
        commitButton.setOnClickListener(this);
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
    private void showResult(long remainingMillis, boolean drillMode, ExerciseCount count) throws Exception {
        // The title depends on the score from calculateScore, with a score of at most 10 treated
        // as qualified. Example: 100 questions with 8 wrong scores 8 and qualifies; 20 questions
        // with 3 wrong scores 15 and does not.
        float score = calculateScore(count);
        boolean qualified = score <= 10;
        titleView.setText(qualified ? "成绩合格" : "成绩不合格");
        titleView.setTextColor(qualified ? 0xFF477BFA : 0xFFF56E47);
        drawPieChart(count);
        // Exactly zero shows "00:00"; other values are turned into whole seconds for
        // DateUtils.formatSeconds.
        remainTimeView.setText(String.format("剩余时间:%s", remainingMillis == 0 ? "00:00" : DateUtils.formatSeconds(remainingMillis / 1000)));
        continueButton.setVisibility(drillMode ? View.VISIBLE : View.GONE);
        unansweredView.setText(String.format("%s题", count.getTotalNum() - count.getAnsweredNum()));
        // Shown only here, after the views are filled, so the dialog never appears with stale
        // counts.
        super.show();
    }

    /**
     * @return 计算出错的成绩
     */
    public float calculateScore(ExerciseCount exerciseCount) {
        // Computes (100 / total) * wrong, where unanswered questions add nothing. Example: 25
        // questions with 2 wrong gives 4 * 2 = 8.0. A null count or a total of 0 returns 0 and
        // avoids dividing by zero.
        float score = 0;
        if (exerciseCount != null) {
            if (exerciseCount.getTotalNum() > 0) {
                score = (100f / exerciseCount.getTotalNum()) * exerciseCount.getFalseNum();
                Log.e("TestScore", score + "");
            }
        }
        return score;
    }

    // 计算封装
    public Observable<ExerciseCount> createCountObservable() {
        return Observable.create(this::countAnswers);
    }

    // 绘制饼状图
    public final void drawPieChart(ExerciseCount exerciseCount) {
        //是否使用百分比
        pieChart.setUsePercentValues(false);
        //是否绘制实体label
        pieChart.setDrawEntryLabels(false);
        //设置没有描述
        pieChart.getDescription().setEnabled(false);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        //空白圆的半径
        pieChart.setHoleRadius(88f);
        pieChart.setRotationAngle(315);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);
        pieChart.getLegend().setEnabled(false);
        //组装值与标签文字
        ArrayList<PieEntry> entries = new ArrayList<>();
        // Two slices, answered and total minus answered, colored in list order. Example: 20
        // questions with 15 answered gives slices of 15 and 5. Values, labels and the legend are
        // hidden, so only the proportions show.
        entries.add(new PieEntry(exerciseCount.getAnsweredNum(), "已做"));
        entries.add(new PieEntry(exerciseCount.getTotalNum() - exerciseCount.getAnsweredNum(), "未做"));
        //设置数据
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#F56E47"));
        colors.add(Color.parseColor("#EAEAED"));

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawValues(false);
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);

        pieChart.setData(data);
        // Clears any highlight and redraws with the new data before the vertical animation starts.
        pieChart.highlightValues(null);
        pieChart.invalidate();
        //设置动画
        pieChart.animateY(1400, Easing.EaseInOutQuad);

    }

    public void showWithData(List<RenteVelEntity> questions, long remainingMillis, boolean drillMode, CommitListener listener) {
        this.listener = listener;
        this.questions = questions;
        // The fields are stored before the empty check, so listener and remainingMillis are set
        // even when nothing is shown.
        this.remainingMillis = remainingMillis;
        if (!ListUtils.isNotEmpty(questions)) return;
        getCompositeDisposable().add(createCountObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(obj -> showResult(remainingMillis, drillMode, obj), Throwable::printStackTrace));
    }

    /**
     * Also valid while the dialog is hidden. Once time is at or below zero, continue is hidden and
     * only commit can close the dialog.
     */
    public void updateCountdown(long remainingMillis) {
        this.remainingMillis = remainingMillis;
        remainTimeView.setText(String.format("剩余时间:%s", remainingMillis == 0 ? "00:00" : DateUtils.formatSeconds(remainingMillis / 1000)));
        if (this.remainingMillis <= 0) {
            continueButton.setVisibility(View.GONE);
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit_btn:
                // Dismisses before notifying, and the listener gets the last stored
                // remainingMillis.
                dismiss();
                if (listener != null) {
                    listener.onCommit(remainingMillis);
                }
                break;
            case R.id.continue_btn:
                dismiss();
                break;
        }
    }

    public interface CommitListener {
        void onCommit(long remainingMillis);
    }
}
