/*
 * Lists the videos of one course section and checks server-side study rules before a video may be
 * played. loadVideoList runs four requests in a row on an IO thread (video config, time config,
 * user info, video list) and fills one VideoConfig in pendingConfig as it goes. LoadObserver
 * publishes that object to config on the main thread, sets learnedPosition, fills VideoAdapter and
 * runs the rule checks, whose messages lead back home. Rows open VideoPlayerActivity2 only where
 * learnedPosition allows it.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.HomeActivity;
import com.brinenix.hf.xpxt.activity.uploaddoc.UploadDocActivity;
import com.brinenix.hf.xpxt.dialog.ConfirmDialog;
import com.brinenix.hf.xpxt.event.GoHomeEvent;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.model.User;
import com.brinenix.hf.xpxt.model.video.VideoConfig;
import com.brinenix.hf.xpxt.model.video.VideoEntity;
import com.brinenix.hf.xpxt.model.video.VideoListData;
import com.brinenix.hf.xpxt.model.video.VideoPlayerIntentData2;
import com.brinenix.hf.xpxt.model.video.VideoSectionEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.response.ResponseMapper;
import com.brinenix.hf.xpxt.net.response.user.UserParser;
import com.brinenix.hf.xpxt.net.response.video.VideoParser;
import com.brinenix.hf.xpxt.net.service.ApiService;
import com.brinenix.hf.xpxt.net.service.VideoApiService;
import com.brinenix.hf.xpxt.util.ListUtils;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.util.ToastUtils;
import com.brinenix.hf.xpxt.util.observer.ProgressObserver;
import com.brinenix.hf.xpxt.util.request.RequestBodies;
import com.brinenix.hf.xpxt.util.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.util.time.TimeUtils;
import com.brinenix.hf.xpxt.view.StatusView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 播放列表
 */
public class VideoListActivity extends BaseActivity {
    /**
     * The two keys must match those read in onCreate and onSaveInstanceState; section must be
     * non-null, because onCreate reads its name at once.
     */
    public static Intent createIntent(Context context, VideoSectionEntity section, String subject) {
        Intent intent = new Intent(context, VideoListActivity.class);
        intent.putExtra("t_extra_data", section);
        intent.putExtra("extra_subject", subject);
        return intent;
    }
    
    /**
     * Restored in onCreate; its video list is both the source of the rows and the list handed to
     * the player.
     */
    public VideoSectionEntity section;
    
    public String subject;
    
    public StatusView statusView;
    
    public VideoAdapter adapter;
    
    /**
     * This stays null until the first load succeeds, and the screen reads null as
     * meaning the first load is still pending.
     */
    public VideoConfig config;
    
    /**
     * Filled on the IO thread in call order: fetchTimeConfig stores the object, then applyConfig
     * and fetchVideoList write into it, so those two depend on fetchTimeConfig having run. It
     * reaches config only in LoadObserver.onNext.
     */
    private VideoConfig pendingConfig;
    
    /**
     * Set by LoadObserver.onSubscribe and cleared after each result or error; onResume starts a
     * load only while it is null or disposed.
     */
    public Disposable disposable;
    
    // 当前可学习的课程序号, 之前的为已学习, 之后的不能点击
    // Integer.MAX_VALUE 表示全部均可点击
    public int learnedPosition;
    
    /**
     * Cancels any running chain before starting a new one. firstLoad only decides whether the
     * loading view is shown, and LoadObserver keeps it for retries. Each flatMap starts the next
     * request, so a failure at any step goes to onError and skips the later requests.
     */
    public final void loadVideoList(boolean firstLoad) {
        disposeSubscription();
        if (firstLoad) {
            statusView.showLoading();
        }
        ApiClient.create(VideoApiService.class).getVideoConfig(RequestBodies.videoConfigBody(subject))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::getData)
                .map(VideoParser::parseVideoConfig)
                .flatMap(this::fetchTimeConfig)
                .map(ResponseMapper::getData)
                .map(VideoParser::parseTimeConfig)
                .flatMap(this::applyConfig)
                .map(ResponseMapper::getData)
                .map(UserParser::parseUser)
                .flatMap(this::fetchVideoList)
                .map(ResponseMapper::getData)
                .map(this::parseVideoData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoadObserver(this, firstLoad));
    }
    
    /**
     * Keeps the parsed video config as the object the later steps complete, then requests the time
     * config, whose parsed result arrives in applyConfig as a separate VideoConfig.
     */
    private ObservableSource<ResponseMapper> fetchTimeConfig(VideoConfig config) throws Exception {
        this.pendingConfig = config;
        return ApiClient.create(VideoApiService.class).getTimeConfig();
    }
    
    /**
     * Copies just the study limit, forbidden window and plan time into pendingConfig, then
     * requests user info.
     */
    private ObservableSource<ResponseMapper> applyConfig(VideoConfig config) throws Exception {
        this.pendingConfig.setStudyLimit(config.getStudyLimit());
        this.pendingConfig.setForbidStartTime(config.getForbidStartTime());
        this.pendingConfig.setForbidEndTime(config.getForbidEndTime());
        this.pendingConfig.setPlanTime(config.getPlanTime());
        return ApiClient.create(ApiService.class).getUserInfo();
    }
    
    /**
     * Keeps only the user's face state, which the face check in LoadObserver.onNext reads, then
     * requests this subject's video list.
     */
    private ObservableSource<ResponseMapper> fetchVideoList(User user) throws Exception {
        this.pendingConfig.setFaceState(user.getFaceState());
        return ApiClient.create(VideoApiService.class).getVideoList(RequestBodies.videoListBody(subject));
    }
    
    private VideoListData parseVideoData(String body) throws Exception {
        return VideoParser.parseVideoList(body, subject);
    }
    
    /**
     * position is an adapter position; the adapter holds a copy of section.getVideos() in the same
     * order, so it also indexes the list given to the player. The adapter stays empty until a load
     * succeeds, so config is set whenever a row calls this.
     */
    public final void openPlayer(int position) {
        VideoPlayerIntentData2 data = new VideoPlayerIntentData2();
        data.setSectionName(section.getName());
        data.setVideoList(section.getVideos());
        data.setChoiceIndex(position);
        data.setSubjectType(subject);
        data.setVideoConfig(config);
        
        startActivity(VideoPlayerActivity2.createIntent(getActivity(), data));
    }
    
    /**
     * Disposes only a live subscription but always nulls the field, which is what lets onResume
     * start a fresh load.
     */
    public final void disposeSubscription() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        
        TextView chapterName = findViewById(R.id.chapter_name);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new VideoAdapter());
        
        statusView = findViewById(R.id.status_view);
        
        if (savedInstanceState == null) {
            section = getIntent().getParcelableExtra("t_extra_data");
            subject = getIntent().getStringExtra("extra_subject");
        } else {
            section = savedInstanceState.getParcelable("t_extra_data");
            subject = savedInstanceState.getString("extra_subject");
        }
        
        chapterName.setText(StringUtils.toDisplayText(section.getName()));
        
        // config is always null on a new instance, so this load always shows the loading view.
        loadVideoList(config == null);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeSubscription();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // onCreate's load has already set disposable through onSubscribe, so the first resume does
        // not load twice. After a result or error the field is null, so each later return reloads,
        // and because config is set by then, the reload skips the loading view.
        if (disposable == null || disposable.isDisposed()) {
            loadVideoList(config == null);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only section and subject are saved; config and learnedPosition come back through the
        // reload started in onCreate.
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", section);
        outState.putString("extra_subject", subject);
    }
    
    @Override
    public void applyStatusBarStyle() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }
    
    /**
     * 列表适配器
     */
    public class VideoAdapter extends BaseQuickAdapter<VideoEntity, BaseViewHolderEx> {

        public VideoAdapter() {
            super(R.layout.item_video_item);
        }

        @Override
        public void convert(BaseViewHolderEx helper, VideoEntity item) {
            helper.setText(R.id.name, StringUtils.toDisplayText(item.getName()));

            // Integer.MAX_VALUE 表示全部可点击
            // 没有学习的显示灰色并加锁
            if (learnedPosition != Integer.MAX_VALUE) {
                if (item.getIndex() < learnedPosition) { // 已学过的课程
                    helper.setTextColor(R.id.name, 0xffbfbfbf);
                    helper.setImageResource(R.id.arrow, R.drawable.icon_hook_gray3);

                    helper.setGone(R.id.status, false);
                    helper.setText(R.id.status, "已学习");
                } else if (item.getIndex() == learnedPosition) { // 当前可以看的视频
                    helper.setTextColor(R.id.name, 0xff333333);
                    helper.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);

                    helper.setGone(R.id.status, true);
                } else { // 灰色不能点击
                    helper.setTextColor(R.id.name, 0xffbfbfbf);
                    helper.setImageResource(R.id.arrow, R.drawable.icon_lock);

                    helper.setGone(R.id.status, true);
                }
            } else { // 全部可点击
                helper.setTextColor(R.id.name, 0xff333333);
                helper.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);

                helper.setGone(R.id.status, true);
            }
            
            // The index check uses item.getIndex(), but the player gets the adapter position; with
            // learnedPosition 2, only the row with index 2 responds, and learned rows 0 and 1 do
            // not.
            helper.getItemView().setOnClickListener(v -> {
                // 视频列表为空时不可以点击
                if (!ListUtils.isNotEmpty(section.getVideos())) {
                    return;
                }
                if (learnedPosition == Integer.MAX_VALUE
                        || item.getIndex() == learnedPosition) {
                    openPlayer(helper.getAdapterPos());
                }
            });
        }
    }
    
    /**
     * 加载进度监听
     */
    private static class LoadObserver extends ProgressObserver<VideoListData> {

        /**
         * The class is static and holds the activity explicitly; the confirm listeners reach the
         * activity through this field.
         */
        private final VideoListActivity activity;
        
        private final boolean firstLoad;

        LoadObserver(VideoListActivity activity, boolean firstLoad) {
            this.activity = activity;
            this.firstLoad = firstLoad;
        }

        @Override
        public void onSubscribe(Disposable d) {
            activity.disposable = d;
        }

        @Override
        public void onNext(@NonNull VideoListData data) {
            activity.disposeSubscription();
            activity.statusView.showContent();
            // The config filled in by this chain is published here, on the main thread.
            activity.config = activity.pendingConfig;
            // The rows come from section, not from the response; only the response's learn record
            // is used here.
            activity.learnedPosition = activity.config.getLearnedIndex(data.getLearnRecord());
            // A fresh list, so the adapter does not share the section's list; a null or empty
            // video list leaves the adapter empty.
            List<VideoEntity> videos = new ArrayList<>();
            if (ListUtils.isNotEmpty(activity.section.getVideos())) {
                videos.addAll(activity.section.getVideos());
            }
            activity.adapter.setList(videos);
            String now = TimeUtils.getCurrentTime();
            String begin = activity.config.getForbidStartTime();
            String end = activity.config.getForbidEndTime();
            // Times compare as strings, so now, start and end must share one zero-padded format.
            // A window whose start sorts after its end runs across midnight and uses OR: for start
            // 22:00 and end 06:00, both 23:10 and 05:00 count as forbidden.
            if (!TextUtils.isEmpty(begin) && !TextUtils.isEmpty(end) && (begin.compareTo(end) <= 0
                    ? now.compareTo(begin) >= 0 && now.compareTo(end) <= 0
                    : now.compareTo(begin) >= 0 || now.compareTo(end) <= 0)) { // 禁止学习时间
                ToastUtils.show(activity.getActivity(), "当前时间处于禁止学习时间段", new ForbiddenTimeListener(this));
                return;
            }
            if (activity.config.getDailyRemaining() <= 0) { // 每日学习限制, 学满最大时间
                ToastUtils.show(activity.getActivity(), "您今日已学满每日最大学时270分钟", new DailyLimitListener(this));
                return;
            }
            // Blocks when a plan exists and either no plan time is set or now has not passed it:
            // for plan time 18:00, both 17:30 and 18:00 block, and 18:01 does not.
            if (activity.config.getPlanCount() > 0 && (TextUtils.isEmpty(activity.config.getPlanTime())
                    || now.compareTo(activity.config.getPlanTime()) <= 0)) {
                ToastUtils.show(activity.getActivity(), "已有面授计划", new StudyPlanListener(this));
                return;
            }
            // 200 passes with no message, 100 shows the review message, and any other value, null
            // included, opens UploadDocActivity with no dialog.
            if (!"200".equals(activity.config.getFaceState())) {
                if ("100".equals(activity.config.getFaceState())) {
                    ToastUtils.show(activity.getActivity(), "人像审核中，请等待", new FaceReviewListener(this));
                } else {
                    activity.startActivity(UploadDocActivity.createIntent(activity.getActivity()));
                }
            }
        }
        
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            activity.disposeSubscription();
            activity.statusView.showError("加载失败", v -> retry(firstLoad, v));
        }
        
        private void retry(boolean firstLoad, View v) {
            activity.loadVideoList(firstLoad);
        }
    }
    
    /**
     * Each of the four listeners does the same thing on confirm: it posts GoHomeEvent to EventBus
     * subscribers, then starts HomeActivity from the activity held by the observer.
     */
    private static class ForbiddenTimeListener extends ConfirmDialog.OnConfirmListener {
        private final LoadObserver observer;

        ForbiddenTimeListener(LoadObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onConfirm() {
            EventBus.getDefault().post(new GoHomeEvent());
            observer.activity.startActivity(HomeActivity.createIntent(observer.activity.getActivity()));
        }
    }
    
    private static class DailyLimitListener extends ConfirmDialog.OnConfirmListener {
        private final LoadObserver observer;

        DailyLimitListener(LoadObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onConfirm() {
            EventBus.getDefault().post(new GoHomeEvent());
            observer.activity.startActivity(HomeActivity.createIntent(observer.activity.getActivity()));
        }
    }
    
    private static class StudyPlanListener extends ConfirmDialog.OnConfirmListener {
        private final LoadObserver observer;

        StudyPlanListener(LoadObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onConfirm() {
            EventBus.getDefault().post(new GoHomeEvent());
            observer.activity.startActivity(HomeActivity.createIntent(observer.activity.getActivity()));
        }
    }
    
    private static class FaceReviewListener extends ConfirmDialog.OnConfirmListener {
        private final LoadObserver observer;
        
        FaceReviewListener(LoadObserver observer) {
            this.observer = observer;
        }
        
        @Override
        public void onConfirm() {
            EventBus.getDefault().post(new GoHomeEvent());
            observer.activity.startActivity(HomeActivity.createIntent(observer.activity.getActivity()));
        }
    }
}
