/*
 * Shows one subject's exam results: a ring chart of the best grade with pass and total counts, and
 * a list of individual attempts below it. onCreate binds the views, recovers the subject from the
 * intent or the saved bundle, and draws an empty ring. It then starts two independent Rx requests,
 * one for the totals and one for the list. Each request runs its network call and parsing on an io
 * thread and delivers on the main thread. Its Disposable is kept in a field so a reload or
 * onDestroy can cancel it. Tapping a row opens the detail screen for that attempt.
 */
package com.galmevex.xpxt.activity.test;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.myexam.MyExamCountEntity;
import com.galmevex.xpxt.model.myexam.MyExamEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import app.api.MockApi;
import app.exam.ExamParser;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import app.statusbar.StatusBarUtils;
import app.util.ListUtils;
import app.util.StringUtils;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import com.github.mikephil.charting.animation.Easing;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import io.reactivex.disposables.Disposable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TestScoreListActivity extends BaseActivity {

    /**
     * Stores the subject under the same key that onCreate and onSaveInstanceState read, so a
     * recreated screen finds it in either the intent or the saved bundle.
     */
    public static Intent createIntent(Context activity, String data) {
        Intent intent = new Intent(activity, TestScoreListActivity.class);
        intent.putExtra("t_extra_data", data);
        return intent;
    }

    public PieChart pieChart;
    public TextView progressText;
    public TextView passCountText;
    public TextView allCountText;
    public RecyclerView recyclerView;
    public TestScoreAdapter adapter;
    public StatusView statusView;
    public String subject;
    /**
     * Set on the io thread by saveCountEntity inside the count chain before onNext runs; onNext
     * reads this field, which holds the same object as its parameter for that emission.
     */
    public MyExamCountEntity countEntity;
    /**
     * Each handle is non-null only while its request is live; the matching cancel method disposes
     * it and sets it back to null.
     */
    public Disposable listDisposable;
    public Disposable countDisposable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_score_list);
        pieChart = findViewById(R.id.pie_chart);
        progressText = findViewById(R.id.progress);
        passCountText = findViewById(R.id.pass_count);
        allCountText = findViewById(R.id.all_count);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TestScoreAdapter();
        recyclerView.setAdapter(adapter);
        statusView = findViewById(R.id.status_view);

        // A fresh start reads the intent extra and a recreation reads the saved bundle. A null
        // subject still loads: the count request passes it through StringUtils.orEmpty, and the
        // list filter falls to the 科目一 branch.
        if (savedInstanceState == null) {
            this.subject = getIntent().getStringExtra("t_extra_data");
        } else {
            subject = savedInstanceState.getString("t_extra_data");
        }

        // The placeholder ring is drawn before the loads start, so the chart shows 0 until the
        // count response arrives.
        setupPieChart();

        // The two requests run independently and either may finish first; each one updates only
        // its own views.
        loadExamCount();
        loadExamList(); // 考试列表
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both handles are disposed so neither chain delivers to the views of a destroyed
        // activity.
        cancelListRequest();
        cancelCountRequest();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", subject);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Draws a thin ring (hole radius 88 percent, transparent hole) split into two slices: a white
     * one for the grade and a #F6BA57 one for the rest of 100. Starting at 0 and 100 shows a full
     * orange ring. Taps, rotation, labels, values, legend and description are off, so the ring
     * only displays the value.
     */
    public final void setupPieChart() {
        //饼状图样式设置
        pieChart.setUsePercentValues(false);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setHoleRadius(88);
        pieChart.setRotationAngle(315);
        pieChart.setRotationEnabled(false);
        //设置点击不效果
        pieChart.setHighlightPerTapEnabled(false);
        pieChart.getLegend().setEnabled(false);

        //饼状图数据来源
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        pieEntries.add(new PieEntry(0, "优秀"));
        pieEntries.add(new PieEntry(100, "满分"));

        //饼状图颜色设置
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#FFFFFF"));
        colors.add(Color.parseColor("#F6BA57"));

        //饼状图数据集
        PieDataSet dataSet = new PieDataSet(pieEntries, "");
        dataSet.setDrawValues(false);
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        pieChart.setData(data);
        // Clears any highlight left from earlier data before the redraw.
        pieChart.highlightValues(null);
        pieChart.invalidate();//刷新
        progressText.setText("0");
    }

    /**
     * Fetches totals for the current subject: extract, parse into a MyExamCountEntity and store it
     * in countEntity, all on an io thread, then update the views on the main thread. Any earlier
     * count request is cancelled first, so only one is live.
     */
    public final void loadExamCount() {
        cancelCountRequest();

        RetrofitClient.createService(MockApi.class)
                .getMockTotal(buildSubjectRequestBody(StringUtils.orEmpty(subject)))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ExamParser::parseExamCount)
                .map(this::saveCountEntity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<MyExamCountEntity>() {
                    @Override
                    public void onNext(@NonNull MyExamCountEntity entity) {
                        // The result is handled once; disposing here also clears countDisposable
                        // so a later loadExamCount starts clean.
                        cancelCountRequest();

                        progressText.setText(String.valueOf(countEntity.getMaxGrade()));
                        passCountText.setText(String.valueOf(countEntity.getPassCount()));
                        allCountText.setText(String.valueOf(countEntity.getTotal()));
                        //饼状图数据来源
                        ArrayList<PieEntry> pieEntries = new ArrayList<>();
                        pieEntries.add(new PieEntry(countEntity.getMaxGrade(), "优秀"));
                        // The ring splits 100 between the best grade and the remainder. For
                        // example, a max grade of 85 gives a white slice of 85, an orange slice of
                        // 15 and centre text 85.
                        pieEntries.add(new PieEntry(100 - countEntity.getMaxGrade(), "满分"));

                        //饼状图颜色设置
                        ArrayList<Integer> colors = new ArrayList<>();
                        colors.add(Color.parseColor("#FFFFFF"));
                        colors.add(Color.parseColor("#F6BA57"));

                        //饼状图数据集
                        PieDataSet dataSet = new PieDataSet(pieEntries, "");
                        dataSet.setDrawValues(false);
                        dataSet.setColors(colors);

                        PieData data = new PieData(dataSet);
                        pieChart.setData(data);
                        pieChart.highlightValues(null);
                        pieChart.invalidate();//刷新
                        // The slices grow in over 1400 ms after the new data is set.
                        pieChart.animateY(1400, Easing.EaseInOutQuad);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Runs when the subscription starts, before any result, so
                        // cancelCountRequest can reach the live request.
                        countDisposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After the base handler, only the handle is cleared; the ring and counts
                        // keep their previous values.
                        super.onError(e);
                        cancelCountRequest();
                    }
                });
    }

    /**
     * Shows the loading state and requests the student's exam list with the fixed arguments "1"
     * and "1000". The list is parsed and reduced to the current subject's rows on the io thread,
     * then delivered on the main thread. An earlier list request is cancelled first.
     */
    public final void loadExamList() {
        cancelListRequest();

        statusView.showLoading();
        RetrofitClient.createService(MockApi.class).listMocks(
                buildStudentRequestBody(),
                "1",
                "1000")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ExamParser::parseExamList)
                .map(this::filterSubjectExams)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MyExamEntity>>() {

                    // Restarts the whole load, which cancels any earlier request and shows the
                    // loading state again.
                    private void retry(View view) {
                        loadExamList();
                    }

                    @Override
                    public void onNext(@NonNull List<MyExamEntity> list) {
                        cancelListRequest();

                        // 数据更新
                        adapter.setList(list);
                        if (ListUtils.isNotEmpty(list)) {
                            statusView.showContent();
                        } else {
                            statusView.showEmpty("暂无考试记录");
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        listDisposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelListRequest();
                        statusView.showError("加载失败", this::retry);
                    }
                });
    }

    /**
     * Runs on the io thread inside the list chain. The branch depends only on the screen's
     * subject. If it matches the app config's subjectFourValue, ignoring case, rows whose subject
     * is 科目四 are kept; otherwise rows whose subject is 科目一 are kept. A null subject fails that
     * test and selects 科目一. Kept rows stay in input order, and an empty input gives an empty list.
     */
    private List<MyExamEntity> filterSubjectExams(List exams) throws Exception {
        List result = new ArrayList();
        Iterator<MyExamEntity> iterator = exams.iterator();
        while (iterator.hasNext()) {
            MyExamEntity entity = iterator.next();
            if (XPXTApp.getConfig().subjectFourValue.equalsIgnoreCase(subject)) {
                // 科目四
                if ("科目四".equalsIgnoreCase(entity.getSubject())) {
                    result.add(entity);
                }
            } else {
                // 科目一
                if ("科目一".equalsIgnoreCase(entity.getSubject())) {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Side step in the count chain: stores the parsed entity for onNext and passes it on
     * unchanged.
     */
    private MyExamCountEntity saveCountEntity(MyExamCountEntity data) throws Exception {
        countEntity = data;
        return data;
    }

    /**
     * Can be called any number of times: a null or already disposed handle is skipped, and the
     * field always ends null.
     */
    public final void cancelListRequest() {
        if (null != listDisposable && !listDisposable.isDisposed()) {
            listDisposable.dispose();
        }
        listDisposable = null;
    }

    public final void cancelCountRequest() {
        if (null != countDisposable && !countDisposable.isDisposed()) {
            countDisposable.dispose();
        }
        countDisposable = null;
    }

    /**
     * Sends {"studentId": id} only for a logged-in user; otherwise the body is an empty JSON
     * object. A JSONException is printed, and the body is built from whatever was already put.
     */
    public RequestBody buildStudentRequestBody() {
        JSONObject json = new JSONObject();
        try {
            if (XPXTApp.isLoggedIn()) {
                json.put("studentId", StringUtils.orEmpty(XPXTApp.getUserInfo().getId()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * Wraps the subject as {"subject": value}; if put throws, the exception is printed and the
     * body goes out without that key.
     */
    public RequestBody buildSubjectRequestBody(String subject) {
        JSONObject json = new JSONObject();
        try {
            json.put("subject", subject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    public class TestScoreAdapter extends BaseQuickAdapter<MyExamEntity, BaseViewHolder> {

        public TestScoreAdapter() {
            super(R.layout.item_test_score_item);
        }

        private void openScoreDetail(MyExamEntity entity, View view) {
            startActivity(TestScoreDetailActivity.createIntent(
                    getActivity(), entity.getId()));
        }

        @Override
        public void convert(BaseViewHolder helper, MyExamEntity item) {
            // The score gets the 分 suffix, so a grade of 92 shows as 92分.
            helper.setText(R.id.score_tv, String.format("%s分", StringUtils.orEmpty(item.getExamGrade())));
            helper.setText(R.id.date, item.getCreateDate());
            helper.setText(R.id.time, item.getCreateTimeOfDay());
            // The listener is set on every bind because recycled row views show other items; each
            // click opens the detail screen with that row's id.
            helper.itemView.setOnClickListener(view -> openScoreDetail(item, view));
        }
    }
}
