/*
 * Shows a student's exam records for one subject, together with a pass-rate ring chart. onCreate
 * binds the views, reads the subject from the launch intent or the saved state, and draws a
 * placeholder chart. It then starts two independent requests: loadCount fills the chart and
 * counters, and loadRecords fills the list. Each request keeps its Disposable in a field through
 * onSubscribe and is disposed before it is restarted. The observer clears that field once a result
 * or error arrives, and onDestroy disposes both again. Records arrive unfiltered and are narrowed
 * to the subject on the background thread before they reach the adapter.
 */
package com.brinenix.hf.xpxt.activity.test;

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
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.myexam.MyExamCountEntity;
import com.brinenix.hf.xpxt.model.myexam.MyExamEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.StatusView;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import lib.common.app.core.util.ListUtils;
import lib.common.app.core.util.StringUtils;
import lib.common.app.core.util.statusbar.StatusBarUtils;
import lib.common.app.core.util.observer.ProgressObserver;
import lib.common.app.core.net.ApiClient;
import lib.common.app.core.net.api.ExamApi;
import lib.common.app.core.net.mapper.ResponseMapper;
import lib.common.app.core.net.mapper.exam.ExamMapper;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TestScoreListActivity extends BaseActivity {

    /**
     * Key used both for the launch extra and for the saved-state entry, so the subject survives
     * recreation.
     */
    private static final String T_EXTRA_DATA = "t_extra_data";

    /**
     * Subject passed in through createIntent; it sets the body of the count request and also
     * selects the record filter.
     */
    public String examSubject;

    public Disposable recordsRequest;
    public RecyclerView recyclerView;
    public RecordsAdapter adapter;
    public StatusView statusView;

    public Disposable countRequest;
    public PieChart pieChart;
    public TextView progressText;
    public TextView passCountText;
    public TextView allCountText;

    /**
     * Set by storeCountEntity on the background thread before onNext runs; the count observer
     * reads this field rather than its own argument.
     */
    public MyExamCountEntity countEntity;

    public static Intent createIntent(Context context, String examSubject) {
        Intent intent = new Intent(context, TestScoreListActivity.class);
        intent.putExtra(T_EXTRA_DATA, examSubject);
        return intent;
    }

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
        recyclerView.setAdapter(adapter = new RecordsAdapter());
        statusView = findViewById(R.id.status_view);

        // On recreation the saved bundle takes priority over the intent, matching what
        // onSaveInstanceState writes.
        examSubject = savedInstanceState == null ? getIntent().getStringExtra(T_EXTRA_DATA) : savedInstanceState.getString(T_EXTRA_DATA);

        setupPieChart();

        // The two loads run in parallel and neither waits for the other; statusView only tracks
        // the list request.
        loadCount();
        loadRecords();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeRecordsRequest();
        disposeCountRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(T_EXTRA_DATA, examSubject);
    }

    @Override
    public void setStatusBarStyle() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * JSON body for the record list; when no user is logged in, the body is a JSON object with no
     * fields.
     */
    public RequestBody buildStudentBody() {
        JSONObject requestData = new JSONObject();
        try {
            if (XPXTApp.isLoggedIn()) {
                requestData.put("studentId", StringUtils.toText(XPXTApp.getUser().getStudentId()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), requestData.toString());
    }

    /**
     * JSON body carrying only the subject, used by the count request.
     */
    public RequestBody buildSubjectBody(String subject) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("subject", subject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), requestData.toString());
    }

    /**
     * Configures a thin ring with a hole radius of 88 and no labels, legend, values, rotation or
     * tap highlight. It seeds the ring with slices of 0 and 100, so the whole ring shows the
     * second color until loadCount replaces the data.
     */
    public final void setupPieChart() {
        pieChart.setUsePercentValues(false);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setHoleRadius(88f);

        // The first slice starts at 315 degrees, and rotation is then locked.
        pieChart.setRotationAngle(315);
        pieChart.setRotationEnabled(false);

        pieChart.setHighlightPerTapEnabled(false);
        pieChart.getLegend().setEnabled(false);

        ArrayList<PieEntry> yValues = new ArrayList<>();
        yValues.add(new PieEntry(0f, "优秀"));
        yValues.add(new PieEntry(100f, "满分"));

        ArrayList<Integer> colorId = new ArrayList<>();
        colorId.add(Color.parseColor("#FFFFFF"));
        colorId.add(Color.parseColor("#F6BA57"));

        PieDataSet pieDataSet = new PieDataSet(yValues, "");
        pieDataSet.setDrawValues(false);
        pieDataSet.setColors(colorId);
        PieData pieData = new PieData(pieDataSet);

        pieChart.setData(pieData);

        pieChart.highlightValues(null);
        pieChart.invalidate();

        progressText.setText("0");
    }

    /**
     * Fetches the records and moves statusView through the loading, content, empty or error
     * states. A call still in flight is disposed first, so only one list request is active.
     */
    public final void loadRecords() {
        disposeRecordsRequest();
        statusView.showLoading();
        ExamApi exam = ApiClient.create(ExamApi.class);
        RequestBody requestBody = buildStudentBody();
        // Unwrapping, mapping and subject filtering all run on the io scheduler; only the observer
        // callbacks run on the main thread.
        exam.getExamList(requestBody, "1", "1000")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(ExamMapper::toExamList)
                .map(this::filterBySubject)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<List<MyExamEntity>>() {
                    @Override
                    public void onNext(@NonNull List<MyExamEntity> list) {
                        // The result has arrived, so the stored subscription is released before
                        // the views are updated.
                        cancelRecordsRequest(TestScoreListActivity.this);
                        adapter.setList(list);
                        if (ListUtils.isNotEmpty(list)) {
                            statusView.showContent();
                        } else {
                            statusView.showEmpty("暂无考试记录");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelRecordsRequest(TestScoreListActivity.this);
                        // The error state offers a retry that runs loadRecords again through
                        // reloadRecords.
                        statusView.showError("加载失败", TestScoreListActivity.this::retryLoad);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the subscription so that a later load, or onDestroy, can cancel
                        // it.
                        recordsRequest = d;
                    }
                });
    }

    /**
     * Static wrappers let the anonymous observers call the activity's methods through an explicit
     * instance.
     */
    public static void cancelRecordsRequest(TestScoreListActivity activity) {
        activity.disposeRecordsRequest();
    }

    public static void cancelCountRequest(TestScoreListActivity activity) {
        activity.disposeCountRequest();
    }

    public static void reloadRecords(TestScoreListActivity activity) {
        activity.loadRecords();
    }

    private void retryLoad(View v) {
        reloadRecords(this);
    }

    /**
     * Can be called when nothing is pending; the field always ends up null.
     */
    public final void disposeRecordsRequest() {
        if (this.recordsRequest != null && !recordsRequest.isDisposed()) {
            recordsRequest.dispose();

        }
        recordsRequest = null;
    }

    /**
     * Requests the pass and total counts for the subject and redraws the chart. An error only
     * releases the request, which leaves the placeholder chart and "0" text in place.
     */
    public final void loadCount() {
        disposeCountRequest();
        ExamApi count = ApiClient.create(ExamApi.class);
        RequestBody requestBody = buildSubjectBody(StringUtils.toText(examSubject));
        count.getExamCount(requestBody)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(ExamMapper::toExamCount)
                .map(this::storeCountEntity)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<MyExamCountEntity>() {
                    @Override
                    public void onNext(@NonNull MyExamCountEntity myExamCountEntity) {
                        cancelCountRequest(TestScoreListActivity.this);

                        // The pass rate is treated as a share of 100. For a rate of 75, the slices
                        // become 75 in white and 25 in the second color, so the colored arc shows
                        // the remainder.
                        progressText.setText(String.valueOf(countEntity.getPassRate()));
                        passCountText.setText(String.valueOf(countEntity.getPassCount()));
                        allCountText.setText(String.valueOf(countEntity.getTotalCount()));

                        ArrayList<PieEntry> yValues = new ArrayList<>();
                        yValues.add(new PieEntry(countEntity.getPassRate(), "优秀"));
                        yValues.add(new PieEntry(100 - countEntity.getPassRate(), "满分"));

                        ArrayList<Integer> colorId = new ArrayList<>();
                        colorId.add(Color.parseColor("#FFFFFF"));
                        colorId.add(Color.parseColor("#F6BA57"));

                        PieDataSet pieDataSet = new PieDataSet(yValues, "");
                        pieDataSet.setDrawValues(false);
                        pieDataSet.setColors(colorId);
                        PieData pieData = new PieData(pieDataSet);

                        pieChart.setData(pieData);

                        pieChart.highlightValues(null);
                        pieChart.invalidate();

                        // Animates the ring in over 1400 ms after the new data is set.
                        pieChart.animateY(1400, com.github.mikephil.charting.animation.Easing.EaseInOutQuad);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelCountRequest(TestScoreListActivity.this);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        countRequest = d;
                    }
                });
    }

    /**
     * Pass-through map step that stores the entity for onNext and returns it unchanged.
     */
    private MyExamCountEntity storeCountEntity(MyExamCountEntity entity) {
        this.countEntity = entity;
        return entity;
    }

    public final void disposeCountRequest() {
        if (this.countRequest != null && !countRequest.isDisposed()) {
            countRequest.dispose();
        }
        countRequest = null;
    }

    /**
     * Keeps only exams whose subject equals one of two fixed labels. The second label is used when
     * examSubject equals the configured subject-four value, ignoring case; otherwise the first
     * label is used. A null or unrecognized subject therefore falls into the first branch. The
     * method declares Exception so it fits the RxJava map operator.
     */
    private List<MyExamEntity> filterBySubject(List<MyExamEntity> list) throws Exception {
        List<MyExamEntity> examEntities = new ArrayList<>();
        if (XPXTApp.getConfig().subjectFourValue.equalsIgnoreCase(examSubject)) {
            for (MyExamEntity exam : list) {
                if ("科目四".equalsIgnoreCase(exam.getSubject())) {
                    examEntities.add(exam);
                }
            }
        } else {
            for (MyExamEntity exam : list) {
                if ("科目一".equalsIgnoreCase(exam.getSubject())) {
                    examEntities.add(exam);
                }
            }
        }
        return examEntities;
    }

    /**
     * Adapter that binds each MyExamEntity to a row of the score item layout.
     */
    public class RecordsAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<MyExamEntity, BaseViewHolder> {

        public RecordsAdapter() {
            super(R.layout.item_test_score_item);
        }

        @Override
        public void convert(BaseViewHolder helper, MyExamEntity item) {
            // The score is shown with a unit suffix appended.
            helper.setText(R.id.score_tv, String.format("%s分", StringUtils.toText(item.getScore())));
            helper.setText(R.id.date, item.getDate());
            helper.setText(R.id.time, item.getTime());

            // Each bind replaces the click listener, so a recycled row opens the detail of the
            // item it currently shows.
            helper.itemView.setOnClickListener(v -> openDetail(item, v));
        }

        /**
         * Opens the detail screen, keyed by the exam's id.
         */
        private void openDetail(MyExamEntity item, View v) {
            startActivity(TestScoreDetailActivity.createIntent(getActivityContext(), item.getId()));
        }
    }
}
