/*
 * Shows one subject's practice progress as a ring chart with two stat lines, a grid of six drill
 * entrances and a button to continue drilling. The views are bound and given placeholder values in
 * onViewCreated, and onActivityCreated then reads the subject argument and starts two independent
 * requests. One request fetches the answered, unanswered and correct counts; the other fetches a
 * question ID list for the continue button. Drills opened through startDrillForResult reload both
 * requests when they return RESULT_OK. Each request keeps its Disposable in a field so that a new
 * load, a finished load or onDestroy can cancel it.
 */
package com.galmevex.xpxt.activity.rentevel;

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

import app.api.PracticeApi;
import app.network.RetrofitClient;
import app.util.LinkTextUtils;
import app.util.ListUtils;
import app.util.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.errorquestions.ErrorQuestionListActivity;
import com.galmevex.xpxt.activity.favorite.FavoriteListActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.ExerciseDrillsIntentData;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import app.network.ResponseMapper;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import com.brinenix.hf.xpxt.net.json.rentevel.RenteVelJson;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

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
    public TextView continueDrillButton;

    /**
     * Each request's handle is held from onSubscribe until the request finishes or is cancelled,
     * and is null otherwise.
     */
    public Disposable countDisposable;
    public Disposable subjectDisposable;

    /**
     * Subject key read from the arguments and sent in both request bodies; it stays null until
     * onActivityCreated runs.
     */
    public String subject;

    /**
     * ID list from the last successful loadSubjects; onContinueClick passes it on as the drill's
     * question list.
     */
    public List<String> subjectNames;


    /**
     * Stores the subject under "t_extra_data", the same key that onActivityCreated reads back and
     * onSaveInstanceState writes.
     */
    public static RenteVelSubjectFragment newInstance(String subject){
        RenteVelSubjectFragment fragment = new RenteVelSubjectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("t_extra_data", subject);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exercise_drill_subject, container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pieChart = view.findViewById(R.id.pie_chart);
        progressText = view.findViewById(R.id.progress);
        countDescText = view.findViewById(R.id.count_desc);
        trueRateText = view.findViewById(R.id.true_rate);
        recyclerView = view.findViewById(R.id.recycler_view);
        // A three-column grid lays out the six entrances as two rows of three.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),3));
        continueDrillButton = view.findViewById(R.id.continue_drill);
        continueDrillButton.setOnClickListener(this::onContinueClick);

        // Setup must run after the findViewById calls above, because every setup method writes to
        // these views.
        setupPieChart();
        setupEntryList();
        resetStatsText();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            // The subject has to be set before the loads below, because both request bodies read
            // it when they are built.
            subject = bundle.getString("t_extra_data");
        }

        loadExerciseCount();
        loadSubjects();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", subject);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing both pending requests stops their main-thread callbacks from writing to this
        // fragment's views after it is destroyed.
        cancelCountRequest();
        cancelSubjectRequest();
    }

    // region: setup

    public final void setupEntryList(){
        // The adapter renders item values 0 to 5, while onEntryItemClick acts on the click
        // position. The two agree only while the list holds item i at position i.
        BaseQuickAdapter handler = new DrillEntranceAdapter(ListUtils.range(6));
        recyclerView.setAdapter(handler);
        handler.setOnItemClickListener(this::onEntryItemClick);
    }

    public final void setupPieChart(){
        // With percentages off, entry labels hidden, no description, no legend and tapping
        // disabled, the chart is a plain two-colour ring. An 88% hole leaves only a thin band.
        pieChart.setUsePercentValues(false);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setHoleRadius(88f);
        pieChart.setRotationAngle(315);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);
        pieChart.getLegend().setEnabled(false);

        List<PieEntry> entries = new ArrayList<>();
        // Placeholder split of 0 answered and 100 unanswered, so the ring shows fully in the
        // second colour until real counts arrive. The labels are never drawn.
        entries.add(new PieEntry(0, "优秀"));
        entries.add(new PieEntry(100, "满分"));
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#477BFA"));
        colors.add(Color.parseColor("#F6BA57"));
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawValues(false);
        dataSet.setColors(colors);
        PieData pieData = new PieData(dataSet);
        pieChart.setData(pieData);
        pieChart.highlightValues(null);
        pieChart.invalidate();

        progressText.setText("0");
    }

    // endregion

    // region: listener

    private void onEntryItemClick(BaseQuickAdapter adapter, View view, int position){
        // Returns silently when there is no config or no logged-in user. In that case no entrance
        // does anything, including the review page at position 5.
        if(XPXTApp.getConfig() == null || !XPXTApp.isLoggedIn())
            return;
        String level = XPXTApp.getUserInfo().getDrivingModel();
        // The driving type is looked up in the config map under the user's driving model, so a
        // model without an entry yields null here.
        String drivingType = XPXTApp.getConfig().drivingValues.get(level);
        Intent intent;
        // Positions 0 to 2 open the same drill list with modes 1, 2 and 3 and go through
        // startDrillForResult, so finishing one refreshes the stats. Positions 3 and 4 use a plain
        // startActivity, which never triggers a reload.
        if(position == 0){
            ExerciseDrillsIntentData drillsIntentData = new ExerciseDrillsIntentData();
            drillsIntentData.setMode(1);
            drillsIntentData.setDrivingType(drivingType);
            drillsIntentData.setSubject(subject);
            intent = RenteVelListActivity.newIntent(getActivity(), drillsIntentData);
            startDrillForResult(intent);
        }else if(position == 1){
            ExerciseDrillsIntentData drillsIntentData = new ExerciseDrillsIntentData();
            drillsIntentData.setMode(2);
            drillsIntentData.setDrivingType(drivingType);
            drillsIntentData.setSubject(subject);
            intent = RenteVelListActivity.newIntent(getActivity(),drillsIntentData);
            startDrillForResult(intent);
        }else if(position == 2){
            ExerciseDrillsIntentData drillsIntentData = new ExerciseDrillsIntentData();
            drillsIntentData.setMode(3);
            drillsIntentData.setDrivingType(drivingType);
            drillsIntentData.setSubject(subject);
            intent = RenteVelListActivity.newIntent(getActivity(),drillsIntentData);
            startDrillForResult(intent);
        }else if(position == 3){
            intent = ErrorQuestionListActivity.createIntent(getActivity());
            startActivity(intent);
        }else if(position == 4){
            intent = FavoriteListActivity.createIntent(getActivity());
            startActivity(intent);
        }else if(position == 5){
            H5Activity.startActivityForUrl(getActivity(), "https://www.drillapp.example/protocol/fxzl.html");
        }
    }

    private void onContinueClick(View view){
        if(XPXTApp.getConfig() == null || !XPXTApp.isLoggedIn())
            return;
        String level = XPXTApp.getUserInfo().getDrivingModel();
        String drivingType = XPXTApp.getConfig().drivingValues.get(level);
        // With no ID list loaded, whether because loadSubjects failed or returned nothing, the
        // click does nothing. In that case the button is hidden only after an empty result.
        if(ListUtils.isNotEmpty(subjectNames)){
            ExerciseDrillsIntentData drillsIntentData = new ExerciseDrillsIntentData();
            // An ID list is given here instead of a mode, so the drill works on these specific
            // questions.
            drillsIntentData.setIdList(subjectNames);
            drillsIntentData.setDrivingType(drivingType);
            drillsIntentData.setSubject(subject);
            Intent intent = RenteVelListActivity.newIntent(getActivity(), drillsIntentData);
            startDrillForResult(intent);
        }
    }

    /**
     * The request code is ignored; any RESULT_OK return reloads both the counts and the ID list.
     */
    private void onDrillActivityResult(int requestCode, int resultCode, Intent intent){
        if(resultCode == Activity.RESULT_OK){
            loadExerciseCount();
            loadSubjects();
        }
    }

    // endregion

    // region: load data

    public final void loadSubjects(){
        // Any earlier subject request is cancelled first, so at most one is in flight and a stale
        // response can't overwrite a newer one.
        cancelSubjectRequest();
        RetrofitClient.createService(PracticeApi.class)
                .getQuestionIds(buildSubjectBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(RenteVelJson::parserIdList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subjectDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<String> stringList) {
                        // Disposes and clears the handle so the finished request no longer counts
                        // as pending.
                        finishSubjectLoad(RenteVelSubjectFragment.this);
                        subjectNames = stringList;
                        // The continue button is shown only when at least one ID came back; an
                        // empty list hides it.
                        continueDrillButton.setVisibility(ListUtils.isNotEmpty(stringList) ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the earlier subjectNames and button visibility are kept; only
                        // the handle is cleared.
                        finishSubjectLoad(RenteVelSubjectFragment.this);
                    }
                });
    }

    public final void loadExerciseCount(){
        // Same single-request rule as loadSubjects, applied to the count request.
        cancelCountRequest();
        RetrofitClient.createService(PracticeApi.class)
                .getExerciseCount(buildCountBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(RenteVelJson::parserCounts)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<ExerciseCount>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        countDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull ExerciseCount exerciseCount) {
                        finishCountLoad(RenteVelSubjectFragment.this);
                        // Zero answered skips the division and shows "0". Otherwise the value is a
                        // percentage of the total: 30 answered out of 120 gives 25 before it is
                        // formatted.
                        if(exerciseCount.getAnsweredNum() == 0){
                            progressText.setText("0");
                        }else {
                            float progress = ((float)exerciseCount.getAnsweredNum() / (float)exerciseCount.getTotalNum()) * 100f;
                            progressText.setText(StringUtils.formatFloat(progress, 1, "0"));
                        }

                        // Answered and unanswered counts become the two slices. For example, 30
                        // answered and 90 unanswered colour a quarter of the ring blue.
                        List<PieEntry> entries = new ArrayList<>();
                        entries.add(new PieEntry(exerciseCount.getAnsweredNum(), "优秀"));
                        entries.add(new PieEntry(exerciseCount.getNoAnswerNum(), "满分"));
                        List<Integer> colors = new ArrayList<>();
                        colors.add(Color.parseColor("#477BFA"));
                        colors.add(Color.parseColor("#F6BA57"));
                        PieDataSet dataSet = new PieDataSet(entries, "");
                        dataSet.setDrawValues(false);
                        dataSet.setColors(colors);
                        PieData pieData = new PieData(dataSet);
                        pieChart.setData(pieData);
                        pieChart.highlightValues(null);
                        pieChart.invalidate();
                        // A 1400 ms vertical ease-in-out animation runs on every successful load,
                        // including reloads after a drill.
                        pieChart.animateY(1400, Easing.EaseInOutQuad);

                        // Only the answered count is wrapped by colorText before the text is
                        // rendered as HTML; the total is inserted as a plain number.
                        String countDesc = String.format("练习量 %s/%s", LinkTextUtils.colorText(String.valueOf(exerciseCount.getAnsweredNum()),"#477BFA"),exerciseCount.getTotalNum());
                        LinkTextUtils.setHtmlText(countDescText, countDesc);

                        String trueRateString;
                        // A rate is computed only when both the total and the correct count are
                        // non-zero, and it is taken over answered questions, not the total. For
                        // example, 24 correct of 30 answered gives 80. The doubled percent sign
                        // prints a literal "%".
                        if(exerciseCount.getTotalNum() != 0 && exerciseCount.getTrueNum() != 0){
                            float trueRate = ((float)exerciseCount.getTrueNum() / (float) exerciseCount.getAnsweredNum()) * 100f;
                            trueRateString = String.format("正确率 %s%%",LinkTextUtils.colorText(StringUtils.formatFloat(trueRate, 1,"0"),"#477BFA"));

                        }else {
                            trueRateString = String.format("正确率 %s%%",LinkTextUtils.colorText("0","#477BFA"));
                        }
                        LinkTextUtils.setHtmlText(trueRateText, trueRateString);

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Failure clears the handle and leaves the previous chart and texts
                        // unchanged.
                        finishCountLoad(RenteVelSubjectFragment.this);
                    }
                });
    }

    // endregion

    // region: intent

    public final void startDrillForResult(Intent intent){
        // Starting the drill through the helper's callback routes its result into
        // onDrillActivityResult.
        getAvoidHelper().startForResult(intent, this::onDrillActivityResult);
    }

    // endregion

    // region: helper

    public final void cancelSubjectRequest(){
        // The handle is copied to a local before the check. The method may be called when nothing
        // is pending or the request is already disposed, and the field always ends up null.
        Disposable disposable = subjectDisposable;
        if(disposable != null && !disposable.isDisposed()){
            subjectDisposable.dispose();
        }
        subjectDisposable = null;
    }

    public final void cancelCountRequest(){
        Disposable disposable = countDisposable;
        if(disposable != null && !disposable.isDisposed()){
            countDisposable.dispose();
        }
        countDisposable = null;
    }

    /**
     * Shows "0/0" and a "0%" rate as placeholders until the first count response replaces them.
     */
    public final void resetStatsText(){
        String countDesc = String.format("练习量 %s/%s",LinkTextUtils.colorText("0","#477BFA"),"0");
        LinkTextUtils.setHtmlText(countDescText, countDesc);

        String trueRateString = String.format("正确率 %s%%",LinkTextUtils.colorText("0","#477BFA"));
        LinkTextUtils.setHtmlText(trueRateText, trueRateString);
    }

    /**
     * Called from the request's own onNext and onError; it disposes the finished request and
     * clears the handle, just as a cancel would.
     */
    public static void finishCountLoad(RenteVelSubjectFragment fragment){
        fragment.cancelCountRequest();
    }

    public static void finishSubjectLoad(RenteVelSubjectFragment fragment){
        fragment.cancelSubjectRequest();
    }

    // endregion

    /**
     * 构造题目id请求数据
     */
    public RequestBody buildSubjectBody(){
        JSONObject jsonObject = new JSONObject();
        try {
            // A missing user gives a null level, and the config map is then queried with that null
            // key.
            String level = XPXTApp.getUserInfo() != null ? XPXTApp.getUserInfo().getDrivingModel() : null;
            // The body is a JSON object with drivingType and subject, each passed through
            // StringUtils.orEmpty. If a put throws, the exception is printed and the body is still
            // sent with whatever keys were already added.
            jsonObject.put("drivingType", StringUtils.orEmpty(XPXTApp.getConfig().drivingValues.get(level)));
            jsonObject.put("subject", StringUtils.orEmpty(subject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * 构造练习量请求数据
     */
    public RequestBody buildCountBody(){
        JSONObject jsonObject = new JSONObject();
        try {
            String level = XPXTApp.getUserInfo() != null ? XPXTApp.getUserInfo().getDrivingModel() : null;
            // Builds the same drivingType and subject fields as buildSubjectBody; the two requests
            // differ only in the API method they are sent to.
            jsonObject.put("drivingType", StringUtils.orEmpty(XPXTApp.getConfig().drivingValues.get(level)));
            jsonObject.put("subject", StringUtils.orEmpty(subject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    public static class DrillEntranceAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
        public DrillEntranceAdapter(@Nullable List<Integer> data) {
            super(R.layout.item_exercise_drill_entrance, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Integer item) {
            if(item == 0){
                helper.setText(R.id.item_text, "顺序练习");
                helper.setImageResource(R.id.item_icon,R.drawable.icon_exercise_drill_0);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg0);
            }else if(item == 1){
                helper.setText(R.id.item_text, "随机练习");
                helper.setImageResource(R.id.item_icon,R.drawable.icon_exercise_drill_1);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg1);
            }else if(item == 2){
                helper.setText(R.id.item_text, "未做习题");
                helper.setImageResource(R.id.item_icon,R.drawable.icon_exercise_drill_2);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg2);
            }else if(item == 3){
                helper.setText(R.id.item_text, "我的错题");
                helper.setImageResource(R.id.item_icon,R.drawable.icon_exercise_drill_3);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg3);
            }else if(item == 4){
                helper.setText(R.id.item_text, "我的收藏");
                helper.setImageResource(R.id.item_icon,R.drawable.icon_exercise_drill_4);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg4);
            }else if(item == 5){
                helper.setText(R.id.item_text, "复习资料");
                helper.setImageResource(R.id.item_icon,R.drawable.icon_exercise_drill_5);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg5);
            }
        }
    }
}
