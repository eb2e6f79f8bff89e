/*
 * Shows today's study-time progress for two subjects as a ring chart with minute breakdowns, above
 * a two-page pager of subject fragments. onCreate draws a zeroed chart, starts one request for the
 * learn-time record, and links the tab view and the pager so each follows the other. The result is
 * kept in learnTime, and renderChart reads it together with the current tab index, so switching
 * tabs redraws from the stored record without a new request. The one disposable field tracks the
 * pending request; cancelRequest clears it, and that lets onResume start a fresh load once a
 * successful load has finished.
 */
package com.galmevex.xpxt.activity.videolearning;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.home.HomeLearnTime;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.rentevel.RenteVelTabView;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import app.network.RetrofitClient;

import app.api.TodayApi;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import app.network.ResponseMapper;

import com.brinenix.hf.xpxt.net.json.home.HomeJson;

import app.statusbar.StatusBarUtils;

import io.reactivex.disposables.Disposable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRouteActivity extends BaseActivity {

    /**
     * Handle of the pending learn-time request, set in onSubscribe and set to null by
     * cancelRequest; null means no request is pending.
     */
    public Disposable disposable;
    /**
     * Last record received; null until the first successful load, and while it is null renderChart
     * shows zeros.
     */
    public HomeLearnTime learnTime;
    public PieChart pieChart;
    public TextView progressText;
    public TextView learnedText;
    public TextView noLearnedText;
    public RenteVelTabView tabView;
    public ViewPager2 viewPager;

    public static Intent createIntent(Context context) {
        return new Intent(context, VideoRouteActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_route);
        pieChart = findViewById(R.id.pie_chart);
        progressText = findViewById(R.id.progress);
        learnedText = findViewById(R.id.learned);
        noLearnedText = findViewById(R.id.no_learned);
        // Must run after the chart and the three text views are looked up, since it writes to all
        // of them.
        setupChart();
        // The request starts before tabView is assigned, which works because the result is posted
        // to the main thread and so can only arrive after onCreate returns, when renderChart can
        // read tabView.
        loadLearnTime();
        tabView = findViewById(R.id.tab_view);
        tabView.setTabTexts(XPXTApp.getConfig().subjectOneNameValue, XPXTApp.getConfig().subjectFourNameValue);
        // Index 0 is the first subject: renderChart uses the getters ending in 1 for it, and the
        // getters ending in 4 for any other index.
        tabView.setCurrentTabIndex(0);
        tabView.setTabCallback(this::selectTab);
        viewPager = findViewById(R.id.view_pager2);
        viewPager.setAdapter(new SubjectPagerAdapter());
        // Keeps the tab strip in step with swipes; the index is set before renderChart so the
        // chart reads the page that is now shown.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabView.setCurrentTabIndex(position);
                renderChart();
            }
        });
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Moving the pager also fires onPageSelected, so one tap can redraw the chart twice; both
     * draws read the same stored record.
     */
    private void selectTab(int index) {
        viewPager.setCurrentItem(index, true);
        renderChart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request from onCreate has already set disposable by the first onResume, so that
        // resume does not start a second one; after a successful load onNext clears the field, and
        // each later resume reloads.
        if (disposable == null || disposable.isDisposed()){
            loadLearnTime();
        }
    }

    @Override
    public void onDestroy() {
        // Disposing before super keeps a late result from reaching the views of a destroyed
        // activity.
        cancelRequest();
        super.onDestroy();
    }

    /**
     * Draws the ring as a 0/100 split, so the whole ring shows the second colour until data
     * arrives, and resets the three texts to zero. Entry labels, values, legend, rotation and tap
     * highlight are off; a hole radius of 88 percent leaves a thin ring, and 315 sets where the
     * first slice starts.
     */
    public final void setupChart() {
        pieChart.setUsePercentValues(false);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setHoleRadius(88f);
        pieChart.setRotationAngle(315f);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);
        pieChart.getLegend().setEnabled(false);
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(0f, "优秀"));
        entries.add(new PieEntry(100f, "满分"));
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#477BFA"));
        colors.add(Color.parseColor("#F6BA57"));
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawValues(false);
        dataSet.setColors(colors);
        pieChart.setData(new PieData(dataSet));
        pieChart.highlightValues(null);
        pieChart.invalidate();

        progressText.setText("0");
        learnedText.setText("0分钟(网络学习)\n0分钟(面授学习)");
        noLearnedText.setText("0分钟(网络学习)\n0分钟(面授学习)");
    }

    /**
     * Cancels any pending request first, so at most one load is pending and the disposable field
     * refers to the newest one. The response is unwrapped, parsed into a HomeLearnTime and
     * delivered on the main thread.
     */
    public final void loadLearnTime() {
        cancelRequest();
        RetrofitClient.createService(TodayApi.class)
                .getTodayDetail(buildRequestBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(HomeJson::parserLearnTime)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<HomeLearnTime>(this) {
                    @Override
                    public void onNext(@NonNull HomeLearnTime bean) {
                        // Clears the handle so that onResume treats the load as finished and
                        // reloads on the next resume.
                        cancelRequest();
                        learnTime = bean;
                        renderChart();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }
                });
    }

    /**
     * No record gives zeros and a 0/100 ring; tab 0 uses the getters ending in 1 and any other tab
     * the getters ending in 4. The first slice is completed time and the second is remaining time,
     * so with 30 completed and 90 remaining the first slice covers a quarter of the ring. The 1400
     * ms animation replays on every call.
     */
    public final void renderChart() {
        ArrayList<PieEntry> entries = new ArrayList<>();
        PieEntry entry;
        if (learnTime == null) {
            progressText.setText("0");
            learnedText.setText("0分钟(网络学习)\n0分钟(面授学习)");
            noLearnedText.setText("0分钟(网络学习)\n0分钟(面授学习)");
            entries.add(new PieEntry(0f, "优秀"));
            entry = new PieEntry(100f, "满分");
        } else if (tabView.getCurrentTabIndex() == 0) {
            progressText.setText(String.valueOf(learnTime.getCompleteRate1()));
            learnedText.setText(String.format("%s分钟(网络学习)\n%s分钟(面授学习)", learnTime.getOnLineCompleteLearningTime1(), learnTime.getOfflineCompleteLearningTime1()));
            noLearnedText.setText(String.format("%s分钟(网络学习)\n%s分钟(面授学习)", learnTime.getOnLineSurplusLearningTime1(), learnTime.getOfflineSurplusLearningTime1()));
            entries.add(new PieEntry(learnTime.getCompleteLearningTime1(), "优秀"));
            entry = new PieEntry(learnTime.getSurplusLearningTime1(), "满分");
        } else {
            progressText.setText(String.valueOf(learnTime.getCompleteRate4()));
            learnedText.setText(String.format("%s分钟(网络学习)\n%s分钟(面授学习)", learnTime.getOnLineCompleteLearningTime4(), learnTime.getOfflineCompleteLearningTime4()));
            noLearnedText.setText(String.format("%s分钟(网络学习)\n%s分钟(面授学习)", learnTime.getOnLineSurplusLearningTime4(), learnTime.getOfflineSurplusLearningTime4()));
            entries.add(new PieEntry(learnTime.getCompleteLearningTime4(), "优秀"));
            entry = new PieEntry(learnTime.getSurplusLearningTime4(), "满分");
        }
        // Added after the branches so the two slices keep the same order in every case, matching
        // the two colours below.
        entries.add(entry);
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#477BFA"));
        colors.add(Color.parseColor("#F6BA57"));
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawValues(false);
        dataSet.setColors(colors);
        pieChart.setData(new PieData(dataSet));
        pieChart.highlightValues(null);
        pieChart.invalidate();
        pieChart.animateY(1400, Easing.EaseInOutQuad);
    }

    /**
     * The body is the JSON object {"dto":"VideoLearningTodayDetailVo"}, sent as application/json;
     * put with a non-null string key and value does not throw here, so the catch only logs.
     */
    public RequestBody buildRequestBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dto", "VideoLearningTodayDetailVo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Can be called when nothing is pending; it disposes only a live request and always leaves the
     * field null.
     */
    public final void cancelRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    /**
     * Two pages: position 1 gets the fourth subject's value and any other position the first
     * subject's, in the same order as the tab texts set in onCreate.
     */
    public class SubjectPagerAdapter extends FragmentStateAdapter {

        public SubjectPagerAdapter() {
            // Uses the activity's fragment manager and lifecycle, which is why the adapter is an
            // inner class of the activity.
            super(getSupportFragmentManager(), getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return VideoSubjectFragment.newInstance(position == 1?
                    XPXTApp.getConfig().subjectFourValue:
                    XPXTApp.getConfig().subjectOneValue);
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
