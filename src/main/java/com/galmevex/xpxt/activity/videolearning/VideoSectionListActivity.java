/*
 * Lists the sections of one chapter, passed in by intent, and marks each as studied, current or
 * locked from the learner's position among the chapter's videos. loadSections runs four requests
 * in sequence, each started from the previous result: learning detail, system settings, current
 * user and curriculum tree. Along the way, helper methods merge the settings and the user status
 * into the single config field. When the last result arrives, onNext computes currentSection and
 * fills the adapter. It then checks the study rules and either shows a dialog that sends the user
 * home, opens the portrait upload screen, or leaves the list in use.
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
import com.galmevex.xpxt.model.video.VideoChapterEntity;
import com.galmevex.xpxt.model.video.VideoConfig;
import com.galmevex.xpxt.model.video.VideoListData;
import com.galmevex.xpxt.model.video.VideoSectionEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import app.util.DialogUtils;
import app.util.ListUtils;
import app.util.StringUtils;

import app.network.RetrofitClient;

import app.api.CurriculumApi;
import app.api.UserApi;

import org.greenrobot.eventbus.EventBus;

import app.util.DateUtils;

import io.reactivex.schedulers.Schedulers;

import app.network.ResponseMapper;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.ObservableSource;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.statusbar.StatusBarUtils;

import io.reactivex.disposables.Disposable;

import com.chad.library.adapter.base.BaseQuickAdapter;

import request.RequestBodyFactory;

import com.brinenix.hf.xpxt.dialog.MsgDialog;

import com.brinenix.hf.xpxt.net.json.user.UserJson;

import com.brinenix.hf.xpxt.net.json.videolearning.VideoLearningJson;

import com.brinenix.hf.xpxt.event.ActivityFinish;

public class VideoSectionListActivity extends BaseActivity {

    /**
     * The same keys serve the launch intent and the saved-state bundle, so onCreate reads either
     * source the same way.
     */
    private static final String EXTRA_SECTION = "t_extra_data",
            EXTRA_SUBJECT = "extra_subject";

    /**
     * Handle of the whole request chain; null means no chain is pending.
     */
    public Disposable disposable;
    public VideoChapterEntity chapter;
    public StatusView statusView;
    public SectionAdapter sectionAdapter;
    public String subjectName;
    /**
     * Position in the chapter's video list. The adapter treats Integer.MAX_VALUE as no known
     * position and leaves every row open; the field is 0 until the first load completes.
     */
    public int currentSection;
    /**
     * Built by the first request and filled in by later steps; it stays non-null after the first
     * step succeeds, even when a later step fails.
     */
    public VideoConfig config;

    public static Intent createIntent(Context context, VideoChapterEntity section, String subjectName) {
        Intent intent = new Intent(context, VideoSectionListActivity.class);
        intent.putExtra(EXTRA_SECTION, section);
        intent.putExtra(EXTRA_SUBJECT, subjectName);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_section_list);
        // After recreation the values come from onSaveInstanceState rather than from the intent.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            chapter = intent.getParcelableExtra(EXTRA_SECTION);
            subjectName = intent.getStringExtra(EXTRA_SUBJECT);
        } else {
            chapter = savedInstanceState.getParcelable(EXTRA_SECTION);
            subjectName = savedInstanceState.getString(EXTRA_SUBJECT);
        }
        TextView chapterName = findViewById(R.id.chapter_name);
        // Requires the chapter to be present, either as an intent extra or as a saved value.
        chapterName.setText(StringUtils.orEmpty(chapter.getName()));
        statusView = findViewById(R.id.status_view);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter stays empty until onNext fills it.
        recyclerView.setAdapter(sectionAdapter = new SectionAdapter());
        loadSections(true);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chain started in onCreate is still pending at the first resume, so no second chain
        // starts. After success or error the field is null and each later resume reloads; the
        // loading view shows again only if no config was ever stored.
        if (disposable == null || disposable.isDisposed()) {
            loadSections(config == null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity restores the same chapter and subject.
        outState.putParcelable(EXTRA_SECTION, chapter);
        outState.putString(EXTRA_SUBJECT, subjectName);
    }

    /**
     * Disposes any pending chain first, so two chains never write this.config at once.
     * loadingLayout only decides whether the loading view replaces the list, and onError hands the
     * same value to the retry.
     */
    public final void loadSections(boolean loadingLayout) {
        disposeRequest();
        if (loadingLayout) {
            statusView.showLoading();
        }
        // Each flatMap step is a helper below that stores part of the parsed result and returns
        // the next request; every response passes through ResponseMapper.extract before it is
        // parsed.
        RetrofitClient.createService(CurriculumApi.class)
                .getLearningDetail(RequestBodyFactory.forSubjectQuery(subjectName))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(VideoLearningJson::parserVideoConfig)
                .flatMap(this::fetchVideoConfig)
                .map(ResponseMapper::extract)
                .map(VideoLearningJson::parserSetting)
                .flatMap(this::applyVideoConfig)
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .flatMap(this::applyUser)
                .map(ResponseMapper::extract)
                .map(this::parseVideoList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<VideoListData>() {
                    private void onRetryClick(boolean loading, View view) {
                        loadSections(loading);
                    }

                    @Override
                    public void onNext(@NonNull VideoListData bean) {
                        // The chain has ended, so the handle is cleared before the UI work.
                        disposeRequest();
                        statusView.showContent();
                        // Assigned before setList so the rows are bound with the new position.
                        currentSection = config.indexInList(bean.getVideoIdList());
                        List<VideoSectionEntity> data = new ArrayList<>();
                        // Rows come from the chapter passed in, not from the response; the
                        // response only supplies the video id list used to find the position.
                        if (ListUtils.isNotEmpty(chapter.getSectionList())) {
                            data.addAll(chapter.getSectionList());
                        }
                        sectionAdapter.setList(data);
                        String time = DateUtils.getCurrentTime();
                        String startTime = config.getDisableTimeIntervalBegin();
                        String endTime = config.getDisableTimeIntervalEnd();
                        // The checks run in this order and the first match wins. The ban window
                        // test uses AND when begin sorts at or before end, and OR otherwise, so a
                        // window that crosses midnight matches when both bounds
                        // share the current time's fixed-width format. For example, with begin
                        // 22:00 and end 06:00, both 23:00 and 05:00 match.
                        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime) && DateUtils.isInWindow(time, startTime, endTime)) {
                            // On confirm, each blocking dialog posts an ActivityFinish event before
                            // starting HomeActivity.
                            DialogUtils.showMessage(VideoSectionListActivity.this.getActivity(), "当前时间处于禁止学习时间段", new MsgDialog.BtnClickCallBack() {
                                @Override
                                public void ok() {
                                    EventBus.getDefault().post(new ActivityFinish());
                                    startActivity(HomeActivity.createIntent(getActivity()));
                                }
                            });
                        } else if (config.getTodayRemainingTime() <= 0) {
                            // Reached when the ban window does not match and today's remaining
                            // study time is zero or below.
                            DialogUtils.showMessage(VideoSectionListActivity.this.getActivity(), "您今日已学满每日最大学时270分钟", new MsgDialog.BtnClickCallBack() {
                                @Override
                                public void ok() {
                                    EventBus.getDefault().post(new ActivityFinish());
                                    startActivity(HomeActivity.createIntent(getActivity()));
                                }
                            });
                        } else if (config.getFaceTeachingNum() > 0 && (TextUtils.isEmpty(config.getIsIntervalBanDate()) || time.compareTo(config.getIsIntervalBanDate()) <= 0)) {
                            // Blocks when at least one face-teaching plan exists and either no ban
                            // date is set or the current time string sorts at or before it;
                            // compareTo compares characters, so the ban date must share the
                            // current time's format.
                            DialogUtils.showMessage(VideoSectionListActivity.this.getActivity(), "已有面授计划", new MsgDialog.BtnClickCallBack() {
                                @Override
                                public void ok() {
                                    EventBus.getDefault().post(new ActivityFinish());
                                    startActivity(HomeActivity.createIntent(getActivity()));
                                }
                            });
                        } else if ("200".equals(config.getHeadImgStatus())) {
                            // portrait approved: nothing more to do
                        } else if ("100".equals(config.getHeadImgStatus())) {
                            DialogUtils.showMessage(VideoSectionListActivity.this.getActivity(), "人像审核中，请等待", new MsgDialog.BtnClickCallBack() {
                                @Override
                                public void ok() {
                                    EventBus.getDefault().post(new ActivityFinish());
                                    startActivity(HomeActivity.createIntent(getActivity()));
                                }
                            });
                        } else {
                            // Any status other than "200" or "100", null included, opens the
                            // portrait upload screen with no dialog, and this activity stays open.
                            startActivity(UploadDocActivity.createIntent(getActivity()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeRequest();
                        // The retry reuses this call's loadingLayout flag.
                        statusView.showError("加载失败", view -> onRetryClick(loadingLayout, view));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }
                });
    }

    /**
     * Stores the parsed learning detail as the activity's config, then requests the system
     * settings; later steps update this same object.
     */
    private ObservableSource<String> fetchVideoConfig(VideoConfig config) throws Exception {
        this.config = config;
        return RetrofitClient.createService(CurriculumApi.class).listSystemSettings();
    }

    /**
     * Copies only the four settings fields into the stored config; its other fields keep their
     * values from the learning detail.
     */
    private ObservableSource<String> applyVideoConfig(VideoConfig config) throws Exception {
        this.config.setFaceInterval(config.getFaceInterval());
        this.config.setDisableTimeIntervalBegin(config.getDisableTimeIntervalBegin());
        this.config.setDisableTimeIntervalEnd(config.getDisableTimeIntervalEnd());
        this.config.setIsIntervalBanDate(config.getIsIntervalBanDate());
        return RetrofitClient.createService(UserApi.class).getCurrentUser();
    }

    /**
     * Adds the user's portrait review status, which onNext checks last, then requests the
     * curriculum tree for subjectName.
     */
    private ObservableSource<String> applyUser(User user) throws Exception {
        this.config.setHeadImgStatus(user.getHeadImgStatus());
        return RetrofitClient.createService(CurriculumApi.class).getCurriculumTree(RequestBodyFactory.forSubjectId(subjectName));
    }

    /**
     * Parses the curriculum tree for this subject into the video id list that onNext uses to find
     * the position.
     */
    private VideoListData parseVideoList(String response) throws Exception {
        return VideoLearningJson.parserChapterList(response, this.subjectName);
    }

    /**
     * Disposes only a live chain and always leaves the field null, so onResume sees no pending
     * request.
     */
    public final void disposeRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    public class SectionAdapter extends BaseQuickAdapter<VideoSectionEntity, BaseViewHolderEx> {

        public SectionAdapter() {
            super(R.layout.item_video_section);
        }

        @Override
        public void convert(BaseViewHolderEx holder, VideoSectionEntity item) {
            holder.setText(R.id.name, StringUtils.orEmpty(item.getName()));
            // With currentSection 5, a section covering videos 0 to 4 is grey with a check icon
            // and a visible status label, one covering 5 to 9 is the open current section, and one
            // covering 10 to 14 is grey with a lock. A section whose first and last index are both
            // 5 also counts as current.
            if (currentSection != Integer.MAX_VALUE) {
                if (item.getLastVideoIndex() < currentSection) {
                    holder.setTextColor(R.id.name, 0xffbfbfbf);
                    holder.setImageResource(R.id.arrow, R.drawable.icon_hook_gray3);
                    holder.setGone(R.id.status, false);
                    holder.setText(R.id.status, "已学习");
                } else if (item.getFirstVideoIndex() > currentSection) {
                    holder.setTextColor(R.id.name, 0xffbfbfbf);
                    holder.setImageResource(R.id.arrow, R.drawable.icon_lock);
                    holder.setGone(R.id.status, true);
                } else {
                    holder.setTextColor(R.id.name, 0xff333333);
                    holder.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);
                    holder.setGone(R.id.status, true);
                }
            } else {
                holder.setTextColor(R.id.name, 0xff333333);
                holder.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);
                holder.setGone(R.id.status, true);
            }
            // The listener is set again on every bind because holders are reused for other rows.
            holder.getItemView().setOnClickListener(view -> onSectionClick(item, view));
        }

        /**
         * With a known position only the current section opens, and only if it has videos; rows
         * drawn as studied or locked ignore taps. With Integer.MAX_VALUE every section opens, even
         * one without videos.
         */
        private void onSectionClick(VideoSectionEntity section, View view) {
            if (currentSection != Integer.MAX_VALUE) {
                if (section.getLastVideoIndex() < currentSection || section.getFirstVideoIndex() > currentSection) {
                    return;
                }
                if (!ListUtils.isNotEmpty(section.getVideoList())) {
                    return;
                }
            }
            startActivity(VideoListActivity.createIntent(getActivity(), section, subjectName));
        }
    }
}
