/*
 * Shows the videos of one course section and decides whether the learner may study now.
 * loadVideoList chains four requests in sequence on an io thread. The learning detail is parsed
 * into a VideoConfig held in pendingConfig, system settings and the current user's head image
 * status are copied into it, and the curriculum tree is parsed into VideoListData. On the main
 * thread the result publishes config, computes unlockedSection, fills the rows from the section
 * passed in, then runs gate checks that may show a blocking dialog or open the portrait upload
 * screen. Rows are styled and made clickable by comparing their index with unlockedSection.
 */
package com.galmevex.xpxt.activity.videolearning;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.HomeActivity;
import com.galmevex.xpxt.activity.uploaddoc.UploadDocActivity;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.model.video.VideoConfig;
import com.galmevex.xpxt.model.video.VideoEntity;
import com.galmevex.xpxt.model.video.VideoListData;
import com.galmevex.xpxt.model.video.VideoPlayerIntentData2;
import com.galmevex.xpxt.model.video.VideoSectionEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import app.api.CurriculumApi;
import app.api.UserApi;
import app.util.DateUtils;
import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.event.ActivityFinish;
import com.brinenix.hf.xpxt.net.json.user.UserJson;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import request.RequestBodyFactory;
import app.network.ResponseMapper;
import app.statusbar.StatusBarUtils;
import app.util.DialogUtils;
import app.util.ListUtils;
import app.util.StringUtils;
import com.brinenix.hf.xpxt.net.json.videolearning.VideoLearningJson;

import org.greenrobot.eventbus.EventBus;

import com.chad.library.adapter.base.BaseQuickAdapter;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.ObservableSource;

import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class VideoListActivity extends BaseActivity {

    /**
     * The section travels as a Parcelable extra; both keys match those read in onCreate and
     * written in onSaveInstanceState.
     */
    public static Intent createIntent(Context context, VideoSectionEntity section,
                                      String subject) {
        Intent intent = new Intent(context, VideoListActivity.class);
        intent.putExtra("t_extra_data", section);
        intent.putExtra("extra_subject", subject);
        return intent;
    }
    public String subject;
    public VideoListAdapter adapter;
    /**
     * Integer.MAX_VALUE means no restriction; any other value is the index of the one row the
     * learner may open. Rows with a lower index count as learned. It is 0 until a load succeeds.
     */
    public int unlockedSection;
    /**
     * Null until the first successful load; loadVideoList(null == config) therefore shows the
     * loading view only while no config has been published.
     */
    public VideoConfig config;
    /** The config the running load fills in; it becomes config when the load succeeds. */
    private VideoConfig pendingConfig;
    public VideoSectionEntity section;
    /**
     * Non-null only while a load is live; onResume checks it to avoid starting a second load.
     */
    public Disposable listDisposable;
    public StatusView statusView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        TextView chapterName = findViewById(R.id.chapter_name);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoListAdapter();
        recyclerView.setAdapter(adapter);
        statusView = findViewById(R.id.status_view);

        if (savedInstanceState == null) {
            section = getIntent().getParcelableExtra("t_extra_data");
            subject = getIntent().getStringExtra("extra_subject");
        } else {
            section = savedInstanceState.getParcelable("t_extra_data");
            subject = savedInstanceState.getString("extra_subject");
        }

        // section must be present, so the screen has to be started through createIntent or
        // restored from its saved bundle.
        chapterName.setText(StringUtils.orEmpty(section.getName()));

        // config is always null in a new instance, so the first load shows the loading view.
        loadVideoList(null == config);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelVideoList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads each time the screen returns, for example from the player, so unlocked rows and
        // gate checks are refreshed. onSubscribe sets listDisposable during subscribe, so the
        // onResume right after onCreate sees a live load and skips it.
        if (null == listDisposable || listDisposable.isDisposed()) {
            loadVideoList(null == config);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", section);
        outState.putString("extra_subject", subject);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * showLoading only controls the loading view; a retry after an error reuses the same flag.
     */
    public final void loadVideoList(boolean showLoading) {
        // 视频列表页面
        cancelVideoList();
        if (showLoading) {
            statusView.showLoading();
        }

        // Each flatMap starts the next request only after the previous response is extracted and
        // parsed; a failure at any step ends the chain in onError, and config stays as it was.
        RetrofitClient.createService(CurriculumApi.class)
                .getLearningDetail(
                        RequestBodyFactory.forSubjectQuery(subject))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(VideoLearningJson::parserVideoConfig)
                .flatMap(this::fetchVideoConfig)
                .map(ResponseMapper::extract)
                .map(VideoLearningJson::parserSetting)
                .flatMap(this::saveConfigAndFetch)
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .flatMap(this::saveUserAndFetch)
                .map(ResponseMapper::extract)
                .map(this::parseVideoList) // 解析
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<VideoListData>() {

                    private void retry(boolean reload, View v) {
                        loadVideoList(reload);
                    }

                    @Override
                    public void onNext(@NonNull VideoListData data) {
                        cancelVideoList();
                        // The config filled in by this chain is published here, on the main thread.
                        config = pendingConfig;

                        statusView.showContent();

                        // The adapter compares each row's getIndex with this value; MAX_VALUE
                        // unlocks every row.
                        unlockedSection = VideoListActivity.this.config.indexInList(data.getVideoIdList());

                        // Rows come from the section given to the screen, not from the fetched
                        // data. They are copied into a new list, which is empty when the section
                        // has none.
                        List<VideoEntity> videoList = new ArrayList<>();
                        if (ListUtils.isNotEmpty(section.getVideoList())) {
                            videoList.addAll(section.getVideoList());
                        }
                        adapter.setList(videoList);
                        String date = DateUtils.getCurrentTime();
                        String startTime = VideoListActivity.this.config.getDisableTimeIntervalBegin();
                        String endTime = VideoListActivity.this.config.getDisableTimeIntervalEnd();
                        // The window check runs only when both begin and end are non-empty. A hit
                        // shows its dialog and returns before any later check.
                        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                            //学习禁止时间段
                            if (DateUtils.isInWindow(date, startTime, endTime)) {
                                DialogUtils.showMessage(getActivity(), "当前时间处于禁止学习时间段",
                                        new MsgDialog.BtnClickCallBack() {
                                            @Override
                                            public void ok() {
                                                // 发送事件
                                                EventBus.getDefault().post(
                                                        new ActivityFinish());
                                                // 返回首页
                                                startActivity(HomeActivity.createIntent(getActivity()));
                                            }
                                        });
                                return;
                            }
                        }
                        // The checks run in a fixed order and the first one that fails shows its
                        // dialog and stops. Each dialog's confirm posts ActivityFinish, then
                        // opens HomeActivity.
                        if (VideoListActivity.this.config.getTodayRemainingTime() <= 0) {
                            DialogUtils.showMessage(getActivity(), "您今日已学满每日最大学时270分钟",
                                    new MsgDialog.BtnClickCallBack() {
                                        @Override
                                        public void ok() {
                                            // 发送事件
                                            EventBus.getDefault().post(
                                                    new ActivityFinish());
                                            // 返回首页
                                            startActivity(HomeActivity.createIntent(getActivity()));
                                        }
                                    });
                            return;
                        }
                        // Only applies when faceTeachingNum is positive. An empty ban date always
                        // blocks. Otherwise the current time string is compared with the ban date
                        // as plain strings, so it blocks while now sorts at or before that date.
                        // This only matches time order when both strings share the same
                        // fixed-width format.
                        if (VideoListActivity.this.config.getFaceTeachingNum() > 0) {
                            if (TextUtils.isEmpty(VideoListActivity.this.config.getIsIntervalBanDate())) {
                                DialogUtils.showMessage(getActivity(), "已有面授计划",
                                        new MsgDialog.BtnClickCallBack() {
                                            @Override
                                            public void ok() {
                                                // 发送事件
                                                EventBus.getDefault().post(
                                                        new ActivityFinish());
                                                // 返回首页
                                                startActivity(HomeActivity.createIntent(getActivity()));
                                            }
                                        });
                                return;
                            } else if (date.compareTo(VideoListActivity.this.config.getIsIntervalBanDate()) <= 0) {
                                DialogUtils.showMessage(getActivity(), "已有面授计划",
                                        new MsgDialog.BtnClickCallBack() {
                                            @Override
                                            public void ok() {
                                                // 发送事件
                                                EventBus.getDefault().post(
                                                        new ActivityFinish());
                                                // 返回首页
                                                startActivity(HomeActivity.createIntent(getActivity()));
                                            }
                                        });
                                return;
                            }
                        }
                        // Status "200" ends the checks with the list shown and nothing opened.
                        if ("200".equals(VideoListActivity.this.config.getHeadImgStatus())) {
                            return;
                        }
                        // Status "100" shows the waiting dialog. Any other value, including null,
                        // falls through to the portrait upload screen.
                        if ("100".equals(VideoListActivity.this.config.getHeadImgStatus())) {
                            DialogUtils.showMessage(getActivity(), "人像审核中，请等待",
                                    new MsgDialog.BtnClickCallBack() {
                                        @Override
                                        public void ok() {
                                            // 发送事件
                                            EventBus.getDefault().post(
                                                    new ActivityFinish());
                                            // 返回首页
                                            startActivity(HomeActivity.createIntent(getActivity()));
                                        }
                                    });
                            return;
                        }
                        // 头像 人像认证
                        startActivity(UploadDocActivity.createIntent(VideoListActivity.this.getActivity()));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        listDisposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelVideoList();
                        // The error view's retry runs the whole chain again with the original
                        // loading flag.
                        statusView.showError(
                                "加载失败", v -> retry(showLoading, v));
                    }
                });
    }

    /**
     * First chained step: starts a fresh pendingConfig for this load from the learning detail,
     * then requests system settings.
     */
    private ObservableSource<String> fetchVideoConfig(VideoConfig data) throws Exception {
        pendingConfig = data;
        return RetrofitClient.createService(CurriculumApi.class).listSystemSettings();
    }

    /**
     * Copies only four settings fields onto pendingConfig and keeps the rest from the detail
     * response. It relies on fetchVideoConfig having set pendingConfig earlier in the same chain.
     */
    private ObservableSource<String> saveConfigAndFetch(VideoConfig data) throws Exception {
        pendingConfig.setFaceInterval(data.getFaceInterval());
        pendingConfig.setDisableTimeIntervalBegin(data.getDisableTimeIntervalBegin());
        pendingConfig.setDisableTimeIntervalEnd(data.getDisableTimeIntervalEnd());
        pendingConfig.setIsIntervalBanDate(data.getIsIntervalBanDate());
        return RetrofitClient.createService(UserApi.class).getCurrentUser();
    }

    /**
     * Adds the user's head image status, which decides the last gate check, then requests the
     * curriculum tree for the subject.
     */
    private ObservableSource<String> saveUserAndFetch(User data) throws Exception {
        pendingConfig.setHeadImgStatus(data.getHeadImgStatus());

        return RetrofitClient.createService(CurriculumApi.class).getCurriculumTree(
                RequestBodyFactory.forSubjectId(subject));
    }

    /**
     * The parser also receives the subject, so the result depends on which subject this screen
     * shows.
     */
    private VideoListData parseVideoList(String json) throws Exception {
        return VideoLearningJson.parserChapterList(json, subject);
    }

    /**
     * Hands the player the whole section list, the chosen position and the published config. The
     * position indexes section.getVideoList because the adapter's rows are a copy of that list in
     * the same order.
     */
    public final void openVideoPlayer(int position) {
        VideoPlayerIntentData2 data2 = new VideoPlayerIntentData2();
        data2.setSectionName(section.getName());
        data2.setVideoList(section.getVideoList());
        data2.setChoiceIndex(position);
        data2.setSubjectType(subject);
        data2.setVideoConfig(config);
        startActivity(VideoPlayerActivity2.createIntent(getActivity(), data2));
    }

    /**
     * Can be called any number of times; the handle always ends null, which onResume treats as "no
     * load running".
     */
    public final void cancelVideoList() {
        if (null != listDisposable && !listDisposable.isDisposed()) {
            listDisposable.dispose();
        }
        listDisposable = null;
    }

    public class VideoListAdapter extends BaseQuickAdapter<VideoEntity, BaseViewHolderEx> {

        public VideoListAdapter() {
            super(R.layout.item_video_item);
        }

        /**
         * Does nothing when the section has no videos. When restricted, only the row whose
         * getIndex equals unlockedSection opens; learned and locked rows ignore taps. The player
         * is opened by adapter position, not by getIndex.
         */
        private void onItemClick(VideoEntity data, BaseViewHolderEx helper, View view) {
            if (!ListUtils.isNotEmpty(section.getVideoList())) {
                return;
            }
            if (unlockedSection == Integer.MAX_VALUE) {
                // 无限制
                openVideoPlayer(helper.getAdapterPos());
            } else {
                // 有限制
                if (data.getIndex() == unlockedSection) {
                    openVideoPlayer(helper.getAdapterPos());
                }
            }
        }

        /**
         * Picks one of four row styles. For example, with unlockedSection 2, rows 0 and 1 are grey
         * with a hook and the 已学习 label, row 2 is dark with an arrow, and rows 3 and up are grey
         * with a lock. With MAX_VALUE every row is dark with an arrow. The status label is hidden
         * on every row except learned ones.
         */
        @Override
        public void convert(BaseViewHolderEx helper, VideoEntity item) {
            helper.setText(R.id.name, StringUtils.orEmpty(item.getVideoResourcesName()));

            // 根据状态显示
            if (unlockedSection == Integer.MAX_VALUE) {
                helper.setTextColor(R.id.name, 0xFF333333);
                helper.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);
                helper.setGone(R.id.status, true);
            } else if (item.getIndex() < unlockedSection) {
                // 学习完毕了
                helper.setTextColor(R.id.name, 0xFFBFBFBF);
                helper.setImageResource(R.id.arrow, R.drawable.icon_hook_gray3);
                helper.setGone(R.id.status, false);
                helper.setText(R.id.status, "已学习");
            } else if (item.getIndex() == unlockedSection) {
                helper.setTextColor(R.id.name, 0xFF333333);
                helper.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);
                helper.setGone(R.id.status, true);
            } else {
                helper.setTextColor(R.id.name, 0xFFBFBFBF);
                helper.setImageResource(R.id.arrow, R.drawable.icon_lock);
                helper.setGone(R.id.status, true);
            }

            // The listener is reset on each bind because recycled views show other items.
            helper.getItemView().setOnClickListener(v -> onItemClick(item, helper, v));
        }
    }
}
