/*
 * Shows today's study time for two subjects as a ring chart with text, switched by a two-tab view
 * bound to a two-page ViewPager2 of VideoSubjectFragment. loadLearnTime sends one JSON request and
 * stores the parsed HomeLearnTime in learnTime on the main thread. Tab taps, page swipes and new
 * data all end in refreshChart, which draws from learnTime and the current tab, and draws zeros
 * while learnTime is null. The request is cancelled before each new load and on destroy, and
 * onResume reloads when no request is held.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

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
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.home.HomeLearnTime;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.response.ResponseMapper;
import com.brinenix.hf.xpxt.net.response.home.HomeParser;
import com.brinenix.hf.xpxt.net.service.LearnTimeApiService;
import com.brinenix.hf.xpxt.util.observer.ProgressObserver;
import com.brinenix.hf.xpxt.util.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.view.rentevel.RenteVelTabView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRouteActivity extends BaseActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, VideoRouteActivity.class);
    }

    /**
     * Its current index, not the pager position, chooses which subject refreshChart shows.
     */
    public RenteVelTabView tabView;

    public ViewPager2 viewPager;

    public PieChart pieChart;

    public TextView progressText;

    public TextView learnedText;

    public TextView noLearnedText;

    /**
     * Null until the first successful load, so refreshChart draws the zero state until then.
     */
    public HomeLearnTime learnTime;

    /**
     * Set in onSubscribe and cleared after a result; onResume loads only while it is null or
     * disposed.
     */
    public Disposable disposable;

    /**
     * Tab callback: moves the pager, which may also fire onPageSelected and redraw, then redraws
     * for the tab just chosen.
     */
    private void switchSubject(int position) {
        viewPager.setCurrentItem(position, true);
        refreshChart();
    }

    /**
     * The body is the JSON object with dto set to VideoLearningTodayDetailVo, sent as
     * application/json.
     */
    public RequestBody buildRequestBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("dto", "VideoLearningTodayDetailVo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * Configures the chart once and draws the zero state. With percent values off, slices are
     * sized by raw value, so entries 0 and 100 fill the ring with the second color. Hole radius 88
     * leaves a thin ring, and with rotation, tap highlight, labels and legend off, the chart only
     * displays. Matches the null branch of refreshChart, minus the animation.
     */
    public final void setupChart() {
        pieChart.setUsePercentValues(false);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setHoleRadius(88);
        pieChart.setRotationAngle(315);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);
        pieChart.getLegend().setEnabled(false);
        List<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(0, "优秀"));
        entries.add(new PieEntry(100, "满分"));
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#477BFA"));
        colors.add(Color.parseColor("#F6BA57"));
        PieDataSet set = new PieDataSet(entries, "");
        set.setDrawValues(false);
        set.setColors(colors);
        pieChart.setData(new PieData(set));
        pieChart.highlightValues(null);
        pieChart.invalidate();
        progressText.setText("0");
        learnedText.setText("0分钟(网络学习)\n0分钟(面授学习)");
        noLearnedText.setText("0分钟(网络学习)\n0分钟(面授学习)");
    }

    /**
     * Cancels a running request, then fetches, unwraps and parses on the IO thread and delivers on
     * the main thread. On error learnTime keeps its last value and the chart is not redrawn.
     */
    public final void loadLearnTime() {
        disposeRequest();
        ApiClient.create(LearnTimeApiService.class).getTodayLearnTime(buildRequestBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::getData)
                .map(HomeParser::parseLearnTime)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<HomeLearnTime>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull HomeLearnTime data) {
                        disposeRequest();
                        learnTime = data;
                        refreshChart();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }

    /**
     * Tab 0 shows subject one and any other tab subject four, matching the pager, where page 1 is
     * subject four. The excellent and full values split the ring in proportion; values 30 and 70
     * give the first color 30% of it.
     */
    public final void refreshChart() {
        List<PieEntry> entries = new ArrayList<>();
        if (learnTime == null) {
            progressText.setText("0");
            learnedText.setText("0分钟(网络学习)\n0分钟(面授学习)");
            noLearnedText.setText("0分钟(网络学习)\n0分钟(面授学习)");
            entries.add(new PieEntry(0, "优秀"));
            entries.add(new PieEntry(100, "满分"));
        } else if (tabView.getCurrentTabIndex() == 0) {
            progressText.setText(String.valueOf(learnTime.getSubjectOneProgress()));
            learnedText.setText(String.format("%s分钟(网络学习)\n%s分钟(面授学习)",
                    learnTime.getSubjectOneOnlineLearned(), learnTime.getSubjectOneFaceLearned()));
            noLearnedText.setText(String.format("%s分钟(网络学习)\n%s分钟(面授学习)",
                    learnTime.getSubjectOneOnlineRemaining(), learnTime.getSubjectOneFaceRemaining()));
            entries.add(new PieEntry(learnTime.getSubjectOneExcellent(), "优秀"));
            entries.add(new PieEntry(learnTime.getSubjectOneFull(), "满分"));
        } else {
            progressText.setText(String.valueOf(learnTime.getSubjectFourProgress()));
            learnedText.setText(String.format("%s分钟(网络学习)\n%s分钟(面授学习)",
                    learnTime.getSubjectFourOnlineLearned(), learnTime.getSubjectFourFaceLearned()));
            noLearnedText.setText(String.format("%s分钟(网络学习)\n%s分钟(面授学习)",
                    learnTime.getSubjectFourOnlineRemaining(), learnTime.getSubjectFourFaceRemaining()));
            entries.add(new PieEntry(learnTime.getSubjectFourExcellent(), "优秀"));
            entries.add(new PieEntry(learnTime.getSubjectFourFull(), "满分"));
        }
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#477BFA"));
        colors.add(Color.parseColor("#F6BA57"));
        PieDataSet set = new PieDataSet(entries, "");
        set.setDrawValues(false);
        set.setColors(colors);
        pieChart.setData(new PieData(set));
        pieChart.highlightValues(null);
        pieChart.invalidate();
        // A 1400 ms animation on every redraw, so each tab switch or new result replays it.
        pieChart.animateY(1400, Easing.EaseInOutQuad);
    }

    public final void disposeRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_route);

        pieChart = findViewById(R.id.pie_chart);
        progressText = findViewById(R.id.progress);
        learnedText = findViewById(R.id.learned);
        noLearnedText = findViewById(R.id.no_learned);
        setupChart();
        loadLearnTime();

        tabView = findViewById(R.id.tab_view);
        tabView.setTabTitles(XPXTApp.getSubjectConfig().subjectOneNameValue
                , XPXTApp.getSubjectConfig().subjectFourNameValue);
        tabView.selectTab(0);
        // Tab taps go through switchSubject; swipes come back through onPageSelected below.
        tabView.setTabCallback(this::switchSubject);

        viewPager = findViewById(R.id.view_pager2);
        viewPager.setAdapter(new SubjectPagerAdapter());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The tab is selected before the redraw because refreshChart reads the tab index,
                // not the page position.
                tabView.selectTab(position);
                refreshChart();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load started in onCreate has already set disposable, so the first resume does not
        // request twice; after a success the field is null and each return to the screen reloads.
        if (disposable == null || disposable.isDisposed()) {
            loadLearnTime();
        }
    }

    @Override
    public void onDestroy() {
        disposeRequest();
        super.onDestroy();
    }

    @Override
    public void applyStatusBarStyle() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * 科目分页适配器
     */
    public class SubjectPagerAdapter extends FragmentStateAdapter {

        public SubjectPagerAdapter() {
            super(getSupportFragmentManager(), getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Page 1 gets subject four's value and page 0 subject one's, the same order as the tab
            // titles and refreshChart's branches.
            return VideoSubjectFragment.newInstance(position == 1 ? XPXTApp.getSubjectConfig().subjectFourValue : XPXTApp.getSubjectConfig().subjectOneValue);
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
