/*
 * Shows practice statistics and a grid of drill entrances for one subject, which is passed in
 * through the fragment arguments. Once the activity is created, two requests run in parallel.
 * loadCounts fills the ring chart, the progress figure, the practice count and the correct rate.
 * loadQuestionIds stores knowledge ids and shows the continue button only when there are some. The
 * drill entrances and the continue button open RenteVelListActivity through launchForResult, and
 * an OK result re-runs both loads. Each load keeps its Disposable, so a new call or onDestroy
 * cancels any request still running.
 */
package com.brinenix.hf.xpxt.activity.rentevel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.brinenix.hf.xpxt.activity.errorquestions.ErrorQuestionListActivity;
import com.brinenix.hf.xpxt.activity.favorite.FavoriteListActivity;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.h5.H5Activity;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseDrillsIntentData;
import com.brinenix.hf.xpxt.mvp.BaseFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import lib.app.core.base.net.ApiClient;
import lib.app.core.base.net.api.ExerciseApi;
import lib.app.core.base.net.mapper.ResponseMapper;
import lib.app.core.base.net.mapper.parser.DrillParser;
import lib.app.core.base.util.ListUtils;
import lib.app.core.base.util.SpannableUtils;
import lib.app.core.base.util.StringUtils;
import lib.app.core.base.util.observer.ProgressObserver;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RenteVelSubjectFragment extends BaseFragment {

    public PieChart pieChart;
    public TextView progressText;
    public TextView countDescText;
    public TextView trueRateText;
    public RecyclerView recyclerView;
    public TextView continueDrillText;

    /**
     * Set in onActivityCreated from the arguments and sent as "subject" in both request bodies and
     * in every drill intent.
     */
    public String subject;
    /**
     * Assigned in onSubscribe and cleared by cancelCountLoad, so a non-null value means a count
     * request may still be running.
     */
    public Disposable countDisposable;
    public Disposable listDisposable;
    /**
     * Null until loadQuestionIds succeeds, and the continue click does nothing while it is null or
     * empty.
     */
    public List<String> knowledgeIds;



    /**
     * Bails out without config or login, and also when no knowledge ids have loaded. It maps the
     * user's driving-type key through config.drivingValues and sends the ids rather than a drill
     * type.
     */
    private void onContinueClick(View view) {
        if (XPXTApp.getConfig() == null || !XPXTApp.isLoggedIn())  return;
        if (!ListUtils.isNotEmpty(knowledgeIds)) return;
        String drivingKey = XPXTApp.getUser().getDrivingType();
        String driving = XPXTApp.getConfig().drivingValues.get(drivingKey);
        ExerciseDrillsIntentData data = new ExerciseDrillsIntentData();
        data.setKnowledgeIds(knowledgeIds);
        data.setDrivingType(driving);
        data.setSubject(subject);
        Intent intent = RenteVelListActivity.createIntent(this.getActivity(), data);
        this.launchForResult(intent);
    }

    /**
     * Only RESULT_OK refreshes the counts and the ids. A cancelled or other result leaves the
     * current figures on screen.
     */
    private void onReturnResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            this.loadCounts();
            this.loadQuestionIds();
        }
    }

    /**
     * The subject is stored in arguments so that the fragment manager can restore it when it
     * recreates the fragment.
     */
    public static RenteVelSubjectFragment newInstance(String subject) {
        RenteVelSubjectFragment f = new RenteVelSubjectFragment();
        // 补充数据
        Bundle data = new Bundle();
        data.putString("t_extra_data", subject);
        f.setArguments(data);
        return f;
    }

    /**
     * This runs after onViewCreated, so the views that the load callbacks write to are already
     * bound.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            this.subject = data.getString("t_extra_data");
        }
        this.loadCounts();
        this.loadQuestionIds();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exercise_drill_subject, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.cancelCountLoad();
        this.cancelListLoad();
    }

    /**
     * Stores the subject under the same key that newInstance uses for arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存数据
        outState.putString("t_extra_data", subject);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 绑定控件
        this.pieChart = view.findViewById(R.id.pie_chart);
        this.progressText = view.findViewById(R.id.progress);
        this.countDescText = view.findViewById(R.id.count_desc);
        this.trueRateText = view.findViewById(R.id.true_rate);
        this.recyclerView = view.findViewById(R.id.recycler_view);
        // Three columns, so the six entrances form two rows.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), 3));
        this.continueDrillText = view.findViewById(R.id.continue_drill);
        this.continueDrillText.setOnClickListener(this::onContinueClick);
        // 一些初始化工作
        this.setupPieChart();
        // The chart and grid are set up and placeholder zeros are shown before any request
        // returns, so the screen never shows empty text.
        this.setupEntranceGrid();
        this.showDefaultStats();
    }


    /**
     * The JSON holds the mapped driving type and the subject. safeString guards against null
     * values, for example when no user is present so drivingKey is null. A JSONException is only
     * printed, and a body is still built from whatever fields were added.
     */
    public RequestBody buildListBody() {
        JSONObject data = new JSONObject();
        try {
            String drivingKey = XPXTApp.getUser() != null ? XPXTApp.getUser().getDrivingType() : null;
            String driving = XPXTApp.getConfig().drivingValues.get(drivingKey);
            data.put("drivingType", StringUtils.safeString(driving)); // 驾考类型
            data.put("subject", StringUtils.safeString(subject)); // 科目
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType mediaType = MediaType.parse("application/json");
        return RequestBody.create(mediaType, data.toString());
    }

    /**
     * Builds the same JSON as buildListBody. The count and list endpoints each get their own copy.
     */
    public RequestBody buildCountBody() {
        JSONObject data = new JSONObject();
        try {
            String drivingKey = XPXTApp.getUser() != null ? XPXTApp.getUser().getDrivingType() : null;
            String driving = XPXTApp.getConfig().drivingValues.get(drivingKey);
            data.put("drivingType", StringUtils.safeString(driving)); // 驾考类型
            data.put("subject", StringUtils.safeString(subject)); // 科目
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType mediaType = MediaType.parse("application/json");
        return RequestBody.create(mediaType, data.toString());
    }

    /**
     * The "%%" in the format string prints a literal percent sign after the coloured zero.
     */
    public final void showDefaultStats() {
        // 显示默认文字 //
        String description = String.format("练习量 %s/%s",
                SpannableUtils.colorText("0", "#477BFA"), "0");
        SpannableUtils.setFormattedText(this.countDescText, description);
        description = String.format("正确率 %s%%",
                SpannableUtils.colorText("0", "#477BFA"));
        SpannableUtils.setFormattedText(this.trueRateText, description);
    }


    /**
     * onEntranceClick switches on position while convert switches on the item value. Clicks reach
     * the right entrance only if range(6) lists 0 to 5 in order.
     */
    public final void setupEntranceGrid() {
        BaseQuickAdapter adapter = new ExerciseEntryAdapter(ListUtils.range(6));
        this.recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onEntranceClick);
    }

    /**
     * Positions 0 to 2 build drill intents with drill types 1, 2 and 3 and go through
     * launchForResult, so returning refreshes the stats. Positions 3 to 5 open other screens
     * without waiting for a result.
     */
    private void onEntranceClick(BaseQuickAdapter adapter, View view, int position) {
        if (XPXTApp.getConfig() == null || !XPXTApp.isLoggedIn()) return;
        String drivingKey = XPXTApp.getUser().getDrivingType();
        String driving = XPXTApp.getConfig().drivingValues.get(drivingKey);
        Intent intent = null;
        switch (position) {
            case 0:
                ExerciseDrillsIntentData itemData_t0 = new ExerciseDrillsIntentData();
                itemData_t0.setDrillType(1);
                itemData_t0.setDrivingType(driving);
                itemData_t0.setSubject(subject);
                intent = RenteVelListActivity.createIntent(this.getActivity(), itemData_t0);
                break;
            case 1:
                ExerciseDrillsIntentData itemData_t1 = new ExerciseDrillsIntentData();
                itemData_t1.setDrillType(2);
                itemData_t1.setDrivingType(driving);
                itemData_t1.setSubject(subject);
                intent = RenteVelListActivity.createIntent(this.getActivity(), itemData_t1);
                break;
            case 2:
                ExerciseDrillsIntentData itemData_t2 = new ExerciseDrillsIntentData();
                itemData_t2.setDrillType(3);
                itemData_t2.setDrivingType(driving);
                itemData_t2.setSubject(subject);
                intent = RenteVelListActivity.createIntent(this.getActivity(), itemData_t2);
                break;
            case 3:
                startActivity(ErrorQuestionListActivity.newIntent(this.getActivity()));
                break;
            case 4:
                startActivity(FavoriteListActivity.newIntent(this.getActivity()));
                break;
            case 5:
                H5Activity.start(getActivity(), "https://www.service.example/protocol/fxzl.html");
                break;
        }
        // Intent stays null for positions 3 to 5 and for any position outside 0 to 5, so only
        // drill launches register for a result.
        if (intent != null) {
            this.launchForResult(intent);
        }
    }

    /**
     * The ring starts as 0 done against 100 remaining, so it shows fully in the second colour
     * until real counts arrive.
     */
    public final void setupPieChart() {
        this.pieChart.setUsePercentValues(false);
        this.pieChart.setDrawEntryLabels(false);
        this.pieChart.getDescription().setEnabled(false); // 不描述
        this.pieChart.setDrawHoleEnabled(true); // 有洞
        this.pieChart.setHoleColor(Color.TRANSPARENT); // 空心
        // MPAndroidChart takes the hole radius as a percent of the chart radius, so 88 leaves a
        // thin ring.
        this.pieChart.setHoleRadius(88);
        this.pieChart.setRotationAngle(315); // 设置起始角度
        this.pieChart.setRotationEnabled(false); // 不允许转动
        this.pieChart.setHighlightPerTapEnabled(false); // 选中不弹出来
        this.pieChart.getLegend().setEnabled(false); // 不显示“图例”

        // default value //
        List<PieEntry> entries = new ArrayList<>();
        // Values are hidden by setDrawValues(false) and labels by setDrawEntryLabels(false), so
        // these label strings never appear on screen.
        entries.add(new PieEntry(0f, "优秀"));
        entries.add(new PieEntry(100, "满分"));
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#477BFA"));
        colors.add(Color.parseColor("#F6BA57"));
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawValues(false);
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        this.pieChart.setData(data);
        // Passing null clears any highlight left over from earlier data.
        this.pieChart.highlightValues(null);
        // 刷新 //
        this.pieChart.invalidate();
        // 更新进度文字 //
        this.progressText.setText("0");
    }

    /**
     * Nulling the field after dispose lets a later call or the next load start from a clean state.
     */
    public final void cancelListLoad() {
        if (listDisposable != null && !listDisposable.isDisposed()) {
            listDisposable.dispose();
        }
        listDisposable = null;
    }

    public final void cancelCountLoad() {
        if (countDisposable != null && !countDisposable.isDisposed()) {
            countDisposable.dispose();
        }
        countDisposable = null;
    }

    /**
     * Any earlier count request is cancelled first, so a slow old response cannot overwrite newer
     * figures.
     */
    public final void loadCounts() {
        this.cancelCountLoad();
        ExerciseApi api = ApiClient.create(ExerciseApi.class);
        api.queryExerciseCount(this.buildCountBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extractData)
                .map(DrillParser::parseExerciseCount)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<ExerciseCount>(getActivity()) {
                    @Override
                    public void onNext(@NonNull ExerciseCount count) {
                        // The observer disposes its own subscription once the single result
                        // arrives.
                        cancelCountLoad();
                        // 统计视图更新 //
                        if (count.getDoneCount() == 0) {
                            progressText.setText("0");
                        } else {
                            // Progress is done divided by total, times 100. For example, 45 done
                            // of 150 gives 0.3 × 100 = 30.
                            float progress = ((float) count.getDoneCount());
                            progress = progress / ((float) count.getTotalCount());
                            progress = progress * 100;
                            progressText.setText(StringUtils.formatDecimal(progress, 1, "0"));
                        }
                        // The two slices are drawn in proportion to done and remaining, using the
                        // same colours as setupPieChart.
                        List<PieEntry> entries = new ArrayList<>();
                        entries.add(new PieEntry(count.getDoneCount(), "优秀"));
                        entries.add(new PieEntry(count.getRemainingCount(), "满分"));
                        ArrayList<Integer> colors = new ArrayList<>();
                        colors.add(Color.parseColor("#477BFA"));
                        colors.add(Color.parseColor("#F6BA57"));
                        PieDataSet dataSet = new PieDataSet(entries, "");
                        dataSet.setDrawValues(false);
                        dataSet.setColors(colors);
                        PieData data = new PieData(dataSet);
                        pieChart.setData(data);
                        pieChart.highlightValues(null);
                        pieChart.invalidate();
                        // The Y animation sweeps the new slices in over 1400 ms.
                        pieChart.animateY(1400, Easing.EaseInOutQuad);
                        String description = String.format("练习量 %s/%s",
                                SpannableUtils.colorText(String.valueOf(count.getDoneCount()), "#477BFA"), count.getTotalCount());
                        SpannableUtils.setFormattedText(countDescText, description);
                        // The rate shows 0 when there are no questions or none answered correctly.
                        if (count.getTotalCount() == 0 || count.getCorrectCount() == 0) {
                            description = String.format("正确率 %s%%",
                                    SpannableUtils.colorText("0", "#477BFA"));
                        } else {
                            // The correct rate is correct divided by done, not by total. For
                            // example, 36 correct of 45 done gives 0.8 × 100 = 80.
                            float trueRate = ((float) count.getCorrectCount()) / ((float) count.getDoneCount());
                            trueRate = trueRate * 100;
                            description = String.format("正确率 %s%%",
                                    SpannableUtils.colorText(StringUtils.formatDecimal(trueRate, 1, "0"),
                                            "#477BFA"));
                        }
                        SpannableUtils.setFormattedText(trueRateText, description);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A failed request also clears the disposable, so the next loadCounts
                        // starts fresh.
                        cancelCountLoad();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The Disposable is kept at subscribe time so cancelCountLoad can stop the
                        // request before it completes.
                        countDisposable = d;
                    }
                });
    }



    /**
     * Fetches the knowledge ids that the continue button sends on. The result also decides whether
     * that button is visible.
     */
    public final void loadQuestionIds() {
        this.cancelListLoad();
        ExerciseApi api = ApiClient.create(ExerciseApi.class);
        api.queryKnowledgeIds(this.buildListBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extractData)
                .map(DrillParser::parseKnowledgeIds)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<List<String>>() {
                    @Override
                    public void onNext(@NonNull List<String> questions) {
                        cancelListLoad();
                        // This replaces the ids even when the new list is empty, which makes
                        // onContinueClick do nothing.
                        knowledgeIds = questions;
                        if (ListUtils.isNotEmpty(questions)) {
                            continueDrillText.setVisibility(View.VISIBLE);
                        } else {
                            continueDrillText.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelListLoad();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        listDisposable = d;
                    }
                });
    }


    /**
     * Each launch registers onReturnResult, so the list activity's result triggers the reload.
     */
    public final void launchForResult(Intent intent) {
        this.getResultLauncher().launch(intent, this::onReturnResult);
    }


    /**
     * Renders one entrance tile per integer item, choosing its text, icon and background by value.
     */
    public static class ExerciseEntryAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

        public ExerciseEntryAdapter(List<Integer> data) {
            super(R.layout.item_exercise_drill_entrance, data);
        }

        /**
         * An item value outside 0 to 5 leaves the tile's views as the layout or a recycled holder
         * left them.
         */
        @Override
        public void convert(BaseViewHolder helper, Integer item) {
            if (item == 0) {
                helper.setText(R.id.item_text, "顺序练习");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_exercise_drill_0);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg0);
            } else if (item == 1) {
                helper.setText(R.id.item_text, "随机练习");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_exercise_drill_1);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg1);
            } else if (item == 2) {
                helper.setText(R.id.item_text, "未做习题");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_exercise_drill_2);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg2);
            } else if (item == 3) {
                helper.setText(R.id.item_text, "我的错题");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_exercise_drill_3);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg3);
            } else if (item == 4) {
                helper.setText(R.id.item_text, "我的收藏");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_exercise_drill_4);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg4);
            } else if (item == 5) {
                helper.setText(R.id.item_text, "复习资料");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_exercise_drill_5);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg5);
            }
        }
    }



}
