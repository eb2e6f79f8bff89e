/*
 * Loads the data behind a chapter's section list and renders each section as learned, current or
 * locked. loadSections runs one RxJava chain on the io scheduler: video config, then study
 * settings, then user info, then the video list. The fetch* steps build up the shared config field
 * along the way, so their order matters. VideoSectionListObserver receives the result on the main
 * thread, stores the learned index, fills the adapter and runs the study checks. The disposable
 * field is the shared flag that tells onResume and onDestroy whether a load is still running.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.model.User;
import com.brinenix.hf.xpxt.model.video.VideoChapterEntity;
import com.brinenix.hf.xpxt.model.video.VideoConfig;
import com.brinenix.hf.xpxt.model.video.VideoListData;
import com.brinenix.hf.xpxt.model.video.VideoSectionEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.StatusView;

import app.shared.core.common.net.ApiClient;
import app.shared.core.common.net.api.ApiService;
import app.shared.core.common.net.api.VideoService;
import app.shared.core.common.net.parse.ResponseMapper;
import app.shared.core.common.net.parse.user.UserMapper;
import app.shared.core.common.net.parse.video.VideoMapper;
import app.shared.core.common.util.ListUtils;
import app.shared.core.common.util.StringUtils;
import app.shared.core.common.util.request.RequestBodies;
import app.shared.core.common.util.statusbar.StatusBarUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/** 视频章节下的小节（场景）列表页面，点击小节后跳转到视频列表 */
public class VideoSectionListActivity extends BaseActivity {
    /**
     * Never null after onCreate: its name is set without a null check, and the observer fills the
     * list from its sections.
     */
    public VideoChapterEntity chapter;// 来源页面过来的 视频章节
    public String subject;// 科目
    /**
     * Stays null until the first chain reaches fetchVideoConfig on the io thread. onResume uses
     * that null to decide whether to show the loading view.
     */
    public VideoConfig config;// 视频配置
    /**
     * Written only by the observer. It starts at 0, and the value Integer.MAX_VALUE turns off all
     * locking in the adapter.
     */
    public int learnedIndex;// 已学习到的小节下标
    public VideoSectionAdapter adapter;// 板块adapter(场景)
    public StatusView statusView;// 状态视图
    /**
     * Set by the observer's onSubscribe and cleared by disposeSubscription. Non-null and not
     * disposed means a load is in flight.
     */
    public Disposable disposable;

    /**
     * These extra keys must match the ones read in onCreate and written in onSaveInstanceState.
     */
    public static Intent createIntent(Context context,
                                      VideoChapterEntity chapter,
                                      String subject) {
        Intent intent = new Intent(context, VideoSectionListActivity.class);
        intent.putExtra("t_extra_data", chapter);
        intent.putExtra("extra_subject", subject);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_section_list);

        Intent intent;
        // After recreation the saved bundle is used instead of the intent, so state written in
        // onSaveInstanceState wins.
        if (savedInstanceState == null) {
            intent = getIntent();
            chapter = intent.getParcelableExtra("t_extra_data");
            subject = intent.getStringExtra("extra_subject");
        } else {
            chapter = savedInstanceState.getParcelable("t_extra_data");
            subject = savedInstanceState.getString("extra_subject");
        }

        TextView chapterName = findViewById(R.id.chapter_name);
        chapterName.setText(StringUtils.orEmpty(chapter.getName()));

        statusView = findViewById(R.id.status_view);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoSectionAdapter();
        recyclerView.setAdapter(adapter);

        loadSections(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the chain, so the observer does not touch views of a destroyed activity.
        disposeSubscription();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Right after onCreate the first load is still running, so nothing happens here. After
        // onNext or onError the field is null, so returning from VideoListActivity reloads. That
        // reload shows no loading view, because config is already set.
        if (disposable == null || disposable.isDisposed()) {
            loadSections(config == null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", chapter);
        outState.putString("extra_subject", subject);
    }

    @Override
    public void setStatusBar() {
        StatusBarUtils.apply(this, 2
                , Color.parseColor("#FFFFFFFF"), 112, true);
    }

    // 释放掉当前 disposable 引用
    public final void disposeSubscription() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Cleared even when already disposed, so onResume's null check sees the load as finished.
        disposable = null;
    }

    // 加载小节列表：依次请求视频配置、学习设置、用户信息和视频列表，用 rxjava 链式调用
    public final void loadSections(boolean showLoading) {
        // Cancels any earlier chain, so only one observer writes learnedIndex and the adapter at a
        // time.
        disposeSubscription();
        if (showLoading) {
            statusView.showLoading();
        }
        // Each flatMap starts the next request only after the previous response has been parsed. A
        // failure at any step skips the rest and goes to the observer's onError.
        ApiClient.create(VideoService.class)
                .getVideoConfig(RequestBodies.configRequest(subject))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::getData)
                .map(VideoMapper::parseVideoConfig)
                .flatMap(this::fetchVideoConfig)
                .map(ResponseMapper::getData)
                .map(VideoMapper::parseStudySettings)
                .flatMap(this::fetchStudyStatus)
                .map(ResponseMapper::getData)
                .map(UserMapper::parseUser)
                .flatMap(this::fetchLearnInfo)
                .map(ResponseMapper::getData)
                .map(this::parseVideoList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VideoSectionListObserver(this, showLoading));
    }

    // 保存视频配置，并请求学习设置
    private ObservableSource<ResponseMapper> fetchVideoConfig(VideoConfig config) throws Exception {
        // The first fetch step stores the shared config. It runs off the main thread. Later steps
        // and the observer read it, so it must run before fetchStudyStatus.
        this.config = config;
        return ApiClient.create(VideoService.class)
                .getStudySettings();
    }

    // 将学习设置合并到视频配置中，并请求用户信息
    private ObservableSource<ResponseMapper> fetchStudyStatus(VideoConfig config) throws Exception {
        // Only these four fields are copied from the study-settings object; the rest of that
        // parsed object is dropped.
        this.config.setLearnSetting(config.getLearnSetting());
        this.config.setForbiddenStart(config.getForbiddenStart());
        this.config.setForbiddenEnd(config.getForbiddenEnd());
        this.config.setPlanEndDate(config.getPlanEndDate());

        return ApiClient.create(ApiService.class)
                .getUserInfo();
    }

    // 保存用户状态，并请求视频列表
    private ObservableSource<ResponseMapper> fetchLearnInfo(User user) throws Exception {
        // The user's status is kept on config; the User object itself is not kept.
        this.config.setUserStatus(user.getStatus());

        return ApiClient.create(VideoService.class)
                .getVideoList(RequestBodies.videoListRequest(subject));
    }

    // 解析 视频列表
    private VideoListData parseVideoList(String json) throws Exception {
        return VideoMapper.parseVideoList(json, subject);
    }

    public class VideoSectionAdapter extends BaseQuickAdapter<VideoSectionEntity, BaseViewHolderEx> {

        public VideoSectionAdapter() {
            super(R.layout.item_video_section);
        }

        @Override
        public void convert(BaseViewHolderEx helper, final VideoSectionEntity item) {
            helper.setText(R.id.name, StringUtils.orEmpty(item.getName()));
            // Example with learnedIndex 5: a section with indexes 0–3 ends before 5 and is shown
            // as learned with the hook icon and "已学习". A section with 6–9 starts after 5 and is
            // shown locked. A section with 4–7 contains 5 and is shown as current.
            if (learnedIndex != Integer.MAX_VALUE) {
                if (item.getEndIndex() < learnedIndex) {
                    helper.setTextColor(R.id.name, 0xFFbfbfbf)
                            .setImageResource(R.id.arrow, R.drawable.icon_hook_gray3)
                            .setGone(R.id.status, false)
                            .setText(R.id.status, "已学习");
                } else if (item.getStartIndex() > learnedIndex) {
                    helper.setTextColor(R.id.name, 0xFFbfbfbf)
                            .setImageResource(R.id.arrow, R.drawable.icon_lock)
                            .setGone(R.id.status, true);
                } else {
                    helper.setTextColor(R.id.name, 0xFF333333)
                            .setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right)
                            .setGone(R.id.status, true);
                }
            } else {
                helper.setTextColor(R.id.name, 0xFF333333)
                        .setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right)
                        .setGone(R.id.status, true);
            }
            helper.getItemView().setOnClickListener(v -> onItemClick(item, v));
        }

        // 点击场景的时候
        private void onItemClick(VideoSectionEntity item, View v) {
            // Learned and locked sections ignore clicks, and so does the current section when it
            // has no videos. When learnedIndex is Integer.MAX_VALUE, every section opens
            // VideoListActivity, even one with no videos.
            if (learnedIndex != Integer.MAX_VALUE) {
                if (item.getEndIndex() < learnedIndex
                        || item.getStartIndex() > learnedIndex) {
                    return;
                }
                if (!ListUtils.isNotEmpty(item.getVideos())) {
                    return;
                }
            }

            Intent intent = VideoListActivity.createIntent(
                    VideoSectionListActivity.this.getActivity(), item, subject);
            startActivity(intent);
        }
    }
}
