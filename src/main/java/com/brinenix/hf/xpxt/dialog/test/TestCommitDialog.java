/*
 * Centered dialog shown before a test is submitted. It shows a pass or fail title, a pie of
 * answered against unanswered questions, the unanswered count, the remaining time, and continue
 * and commit buttons. show() stores the callback, list and time, counts answers on a background
 * thread, and fills the views and calls super.show() only once the counts arrive. updateRemainTime
 * refreshes the time while the dialog is open. Commit hands the latest remaining time to
 * OnCommitCallback.
 */
package com.brinenix.hf.xpxt.dialog.test;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.brinenix.hf.xpxt.R;
import com.brinenix.hf.xpxt.dialog.MDialog;
import com.brinenix.hf.xpxt.helper.Helper;
import com.brinenix.hf.xpxt.helper.date.DateHelper;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class TestCommitDialog extends MDialog implements View.OnClickListener {

    OnCommitCallback mCallback;

    List<RenteVelEntity> mQuestionList;
    /**
     * Latest remaining time in milliseconds, set by show and updateRemainTime and reported on
     * commit.
     */
    long mRemainTimeMill;
    TextView mTitleTv;
    PieChart mPieChart;
    TextView mNoneCountTv;
    TextView mRemainTimeTv;
    TextView mContinueBtn;

    public TestCommitDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);

        // Back and outside touches cannot close it; only the continue and commit buttons dismiss
        // it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.dialog_test_commit);
        mTitleTv = findViewById(R.id.title);
        mPieChart = findViewById(R.id.pie_chart);
        mNoneCountTv = findViewById(R.id.v2);

        mRemainTimeTv = findViewById(R.id.remain_time);

        mContinueBtn = findViewById(R.id.continue_btn);
        mContinueBtn.setOnClickListener(this);

        findViewById(R.id.commit_btn).setOnClickListener(this);
    }

    public void show(List<RenteVelEntity> questionList,
                     long remainTimeMill,
                     boolean isCountdown,
                     OnCommitCallback callback) {
        mCallback = callback;
        mQuestionList = questionList;
        mRemainTimeMill = remainTimeMill;

        // The fields are replaced before this check, so a rejected list still overwrites the
        // callback and list but shows nothing.
        if (!Helper.SetUtil.isListValid(questionList)) {
            return;
        }

        getCompositeDisposable().add(queryCounts()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(counts-> {
                    // 错题扣分不超过10分 -> 成绩合格
                    boolean isPass = getErrorScore(counts) <= 10f;

                    mTitleTv.setText(isPass ? "成绩合格" : "成绩不合格");
                    mTitleTv.setTextColor(isPass ? 0xFF477BFA : 0xFFF56E47);

                    setPieChart(counts);

                    // Zero shows 00:00; other values are cut to whole seconds before formatting,
                    // e.g. 90500 ms becomes 90 seconds.
                    mRemainTimeTv.setText(String.format("剩余时间:%s", remainTimeMill == 0 ? "00:00" : DateHelper.formatSecond(remainTimeMill / 1000)));
                    // Continue is offered only in countdown mode.
                    mContinueBtn.setVisibility(isCountdown ? View.VISIBLE : View.GONE);
                    mNoneCountTv.setText(String.format("%s题", counts.getTotalNum() - counts.getAnsweredNum()));

                    // Showing happens inside the subscriber on the main thread, so the dialog
                    // appears only after counting succeeds; if counting fails, only the stack
                    // trace is printed.
                    super.show();
                }, Throwable::printStackTrace));
    }

    /**
     * 获取错题扣分
     */
    public float getErrorScore(ExerciseCount counts) {
        // A null count or zero total gives no deduction, which also avoids dividing by zero and
        // makes the result a pass.
        if (counts == null || counts.getTotalNum() <= 0) {
            return 0;
        }
        float perScore = 100f / counts.getTotalNum();
        float score = perScore * counts.getFalseNum();
        Log.e("TestScore", "" + score);
        return score;
    }

    private void setPieChart(ExerciseCount counts) {
        mPieChart.setUsePercentValues(false);
        mPieChart.setDrawEntryLabels(false);
        mPieChart.getDescription().setEnabled(false);
        mPieChart.setDrawHoleEnabled(true);
        mPieChart.setHoleColor(Color.TRANSPARENT);
        mPieChart.setHoleRadius(88f);
        // Sets the angle where the first slice starts; rotation and tap highlighting are turned
        // off so the chart stays fixed.
        mPieChart.setRotationAngle(315f);
        mPieChart.setRotationEnabled(false);
        mPieChart.setHighlightPerTapEnabled(false);
        mPieChart.getLegend().setEnabled(false);

        //区别开来的文字和数字
        ArrayList<PieEntry> entries = new ArrayList<>();
        // The two slices, answered and unanswered, take their colors from the list below in the
        // same order.
        entries.add(new PieEntry(counts.getAnsweredNum(), "已做"));
        entries.add(new PieEntry(counts.getTotalNum() - counts.getAnsweredNum(), "未做"));

        //区别的颜色(几种区别就有几种颜色)
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#F56E47"));
        colors.add(Color.parseColor("#EAEAED"));

        PieDataSet pieDataSet = new PieDataSet(entries, "");
        pieDataSet.setDrawValues(false);
        pieDataSet.setColors(colors);


        PieData pieData = new PieData(pieDataSet);
        mPieChart.setData(pieData);
        // Clears any highlight, redraws, then plays a 1400 ms vertical ease-in-out animation.
        mPieChart.highlightValues(null); //重置
        mPieChart.invalidate(); //刷新

        mPieChart.animateY(1400, Easing.EaseInOutQuad);
    }

    public void updateRemainTime(long remainTimeMill) {
        mRemainTimeMill = remainTimeMill;
        mRemainTimeTv.setText(String.format("剩余时间:%s", remainTimeMill == 0 ? "00:00" : DateHelper.formatSecond(remainTimeMill / 1000)));

        // Uses <= 0, so a zero or negative time hides continue, and the test can then only be
        // committed.
        if (mRemainTimeMill <= 0) {
            mContinueBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continue_btn:
                dismiss();
                break;
            case R.id.commit_btn:
                // Dismisses before the callback, so the callback runs with the dialog already
                // closed.
                dismiss();
                if (mCallback != null) {
                    mCallback.onCommit(mRemainTimeMill);
                }
                break;
        }
    }

    /**
     * Same counting rule as the answer sheet, reading mQuestionList when subscribed: null and
     * unanswered entries are skipped and answered ones are split into right and wrong.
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
     * Receives the remaining milliseconds held when commit was pressed.
     */
    public interface OnCommitCallback {
        void onCommit(long remainTimeMill);
    }
}
