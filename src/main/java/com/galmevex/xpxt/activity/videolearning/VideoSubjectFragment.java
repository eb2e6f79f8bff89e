/*
 * Shows the chapter list for one subject's video course and decides whether the user may start
 * studying. loadData chains four network calls in a fixed order: learning detail, system settings,
 * current user, curriculum tree. Each of the first three writes into the shared videoConfig before
 * the next call runs. The result sets videoListData, studyPosition and the adapter rows. The main
 * thread then checks restrictions in turn (time window, daily time, face-teaching plan, portrait
 * status) before it offers to resume at the current video. The adapter and showStudyPrompt both
 * compare chapter, section and video index ranges against studyPosition to decide what is open.
 */
package com.galmevex.xpxt.activity.videolearning;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.HomeActivity;
import com.galmevex.xpxt.activity.uploaddoc.UploadDocActivity;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.model.video.VideoChapterEntity;
import com.galmevex.xpxt.model.video.VideoConfig;
import com.galmevex.xpxt.model.video.VideoEntity;
import com.galmevex.xpxt.model.video.VideoListData;
import com.galmevex.xpxt.model.video.VideoPlayerIntentData2;
import com.galmevex.xpxt.model.video.VideoSectionEntity;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.galmevex.xpxt.view.StatusView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import app.api.CurriculumApi;
import app.api.UserApi;
import app.util.DateUtils;
import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.event.ActivityFinish;
import com.brinenix.hf.xpxt.event.LastVideoPlayCompleteEvent;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.xpxt.net.json.user.UserJson;
import app.video.VideoRecordRequest;
import request.RequestBodyFactory;
import app.network.ResponseMapper;
import app.taskqueue.Task;
import app.taskqueue.TaskScheduler;
import app.util.DialogUtils;
import app.util.ListUtils;
import app.util.StringUtils;
import com.brinenix.hf.xpxt.net.json.videolearning.VideoLearningJson;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 章节目录
 */
public class VideoSubjectFragment extends BaseFragment {

    /**
     * The subject id travels in the arguments Bundle under "t_extra_data", and onViewCreated reads
     * it back under the same key, so both keys must match.
     */
    public static VideoSubjectFragment newInstance(String subjectId) {
        VideoSubjectFragment fragment = new VideoSubjectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("t_extra_data", subjectId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Taken from the arguments. It keys every request, tags player and record requests, and
     * filters completion events to this subject.
     */
    public String subjectId;

    /**
     * Built by the first request and then changed in place by the later chain steps. This one
     * object is also handed to the video player.
     */
    public VideoConfig videoConfig;

    public RecyclerView recyclerView;

    public VideoChapterAdapter chapterAdapter;

    public StatusView statusView;

    /**
     * The last parsed curriculum. Its video id list drives both the next-video lookup on
     * completion and the studyPosition calculation.
     */
    public VideoListData videoListData;

    /**
     * The index of the current study video, compared against the first and last video indexes of
     * chapters, sections and videos. Integer.MAX_VALUE is treated throughout as "no position",
     * which leaves every chapter open.
     */
    public int studyPosition;

    //==============================================================================================
    // view override
    //==============================================================================================

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_subject, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The guard stops a second register call from throwing if the view is recreated while the
        // fragment object survives, since unregister happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(chapterAdapter = new VideoChapterAdapter());
        // Setting the change duration to zero makes notifyItemChanged redraw rows at once instead
        // of cross-fading them.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setChangeDuration(0);
        }

        statusView = view.findViewById(R.id.status_view);

        Bundle bundle = getArguments();
        if (bundle != null) {
            subjectId = bundle.getString("t_extra_data");
        }

        // onSubscribe runs synchronously inside subscribe, so disposable is live by the time
        // onResume first runs, and that first onResume does not start a duplicate load.
        loadData(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when no chain is in flight. cancelSubscription nulls disposable after every
        // success or error, so returning to the screen refreshes the data. isBegin is true only
        // when the adapter has no rows, so a refresh over existing content skips the loading view
        // and the study prompt.
        if (disposable == null || disposable.isDisposed()) {
            loadData(!ListUtils.isNotEmpty(chapterAdapter.getData()));
        }
    }

    //==============================================================================================
    // destroy
    //==============================================================================================

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters in onDestroy rather than onDestroyView, so events can still arrive while the
        // view is gone. The handler only touches data fields.
        EventBus.getDefault().unregister(this);

        DialogUtils.dismiss(tipDialog);

        cancelSubscription();
    }

    //==============================================================================================
    // eventbus
    //==============================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LastVideoPlayCompleteEvent event) {
        // When a video finishes, queues a record request for the video after it in this subject's
        // id list. For ids [11, 12, 13], finishing 12 gives index 1 < 2 and queues 13. Finishing
        // 13 gives index 2, which fails the check, so nothing is queued for the last video.
        if (event != null && !TextUtils.isEmpty(event.getSubject())
                && event.getVideoId() > 0
                && videoListData != null && ListUtils.isNotEmpty(videoListData.getVideoIdList())
                && event.getSubject().equals(subjectId)) {
            int indexOf = videoListData.getVideoIdList().indexOf(event.getVideoId());
            if (indexOf >= 0 && indexOf < videoListData.getVideoIdList().size() - 1) {
                long nextVideoId = videoListData.getVideoIdList().get(indexOf + 1);
                Task task = new Task();
                task.setRequest(new VideoRecordRequest(String.valueOf(nextVideoId),
                        subjectId, "1"));
                // The record goes through the task scheduler instead of this fragment's own
                // disposable, so it is not cancelled when this screen is destroyed.
                TaskScheduler.getInstance().addTask(task);
            }
        }
    }

    //==============================================================================================
    // action
    //==============================================================================================

    public final void loadData(boolean isBegin) {
        // Disposes any chain still running, so at most one load writes into videoConfig and the
        // adapter at a time.
        cancelSubscription();

        if (isBegin) {
            statusView.showLoading();
        }

        // The steps must stay in this order: applyConfig creates videoConfig, and syncStudyConfig
        // and applyUserInfo then dereference it. Every server response passes through
        // ResponseMapper.extract before its parser. Any failure along the chain goes straight to
        // onError, and no partial list is shown.
        RetrofitClient.createService(CurriculumApi.class)
                .getLearningDetail(RequestBodyFactory.forSubjectQuery(subjectId))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(VideoLearningJson::parserVideoConfig)
                .flatMap(config -> applyConfig(config))
                .map(ResponseMapper::extract)
                .map(VideoLearningJson::parserSetting)
                .flatMap(config -> syncStudyConfig(config))
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .flatMap(user -> applyUserInfo(user))
                .map(ResponseMapper::extract)
                .map(s -> parseVideoList(s))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<VideoListData>() {

                    // The clicked view is ignored. The retry reloads with the same isBegin as the
                    // failed attempt, so a failed first load shows the loading view again.
                    private void retry(boolean isBegin, View v) {
                        reloadData(VideoSubjectFragment.this, isBegin);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);

                        // Clearing disposable lets the next onResume try the load again on its
                        // own.
                        cancelRequest(VideoSubjectFragment.this);

                        statusView.showError("加载失败", v -> {
                            retry(isBegin, v);
                        });
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull VideoListData data) {
                        // Drops the disposable so onResume sees no active load and refreshes on
                        // the next return to this screen.
                        cancelRequest(VideoSubjectFragment.this);
                        videoListData = data;
                        // Must run after videoListData is assigned and before setNewData, because
                        // the adapter's convert reads studyPosition while binding rows.
                        studyPosition = videoConfig.indexInList(videoListData.getVideoIdList());

                        List<VideoChapterEntity> chapterList = new ArrayList<>();
                        if (ListUtils.isNotEmpty(data.getVideoList())) {
                            chapterList.addAll(data.getVideoList());
                        }
                        // The list is filled before the restriction checks below, so a blocking
                        // dialog appears over the loaded chapters.
                        chapterAdapter.setNewData(chapterList);

                        if (ListUtils.isNotEmpty(chapterList)) {
                            statusView.showContent();
                        } else {
                            statusView.showEmpty("暂无数据");
                        }

                        String now = DateUtils.getCurrentTime();
                        String startTime = videoConfig.getDisableTimeIntervalBegin();
                        String endTime = videoConfig.getDisableTimeIntervalEnd();
                        // The dates are compared as strings, so getCurrentTime() and both bounds must share
                        // one fixed-width format. A window whose begin sorts after its end uses "or",
                        // so it covers the span across the day boundary; otherwise both bounds must hold.
                        if (!TextUtils.isEmpty(startTime)
                                && !TextUtils.isEmpty(endTime)
                                && DateUtils.isInWindow(now, startTime, endTime)) {
                            // Each restriction below returns as soon as it matches, so only the
                            // first one shows its dialog. Confirming posts ActivityFinish and
                            // opens the home screen.
                            DialogUtils.showMessage(getActivity(), "当前时间处于禁止学习时间段",
                                    new MsgDialog.BtnClickCallBack() {

                                        @Override
                                        public void ok() {
                                            EventBus.getDefault().post(new ActivityFinish());
                                            startActivity(HomeActivity.createIntent(getActivity()));
                                        }
                                    });
                            return;
                        }

                        // Zero or negative remaining time blocks study for today.
                        if (videoConfig.getTodayRemainingTime() <= 0) {
                            DialogUtils.showMessage(getActivity(), "您今日已学满每日最大学时270分钟",
                                    new MsgDialog.BtnClickCallBack() {

                                        @Override
                                        public void ok() {
                                            EventBus.getDefault().post(new ActivityFinish());
                                            startActivity(HomeActivity.createIntent(getActivity()));
                                        }
                                    });
                            return;
                        }

                        // Blocks when there is a face-teaching plan and the ban date is empty or
                        // not yet passed. The test is a plain string comparison, so with now
                        // "2024-05-01 10:00" and a ban date "2024-05-02 00:00", compareTo is
                        // negative and the block applies.
                        if (videoConfig.getFaceTeachingNum() > 0 &&
                                (TextUtils.isEmpty(videoConfig.getIsIntervalBanDate()) ||
                                        now.compareTo(videoConfig.getIsIntervalBanDate()) <= 0)) {
                            DialogUtils.showMessage(getActivity(), "已有面授计划",
                                    new MsgDialog.BtnClickCallBack() {

                                        @Override
                                        public void ok() {
                                            EventBus.getDefault().post(new ActivityFinish());
                                            startActivity(HomeActivity.createIntent(getActivity()));
                                        }
                                    });
                            return;
                        }

                        // Only status "200" passes. "100" shows a waiting dialog that leads home.
                        // Any other value, null included, opens the portrait upload screen with no
                        // dialog.
                        if (!"200".equals(videoConfig.getHeadImgStatus())) {
                            if ("100".equals(videoConfig.getHeadImgStatus())) {
                                DialogUtils.showMessage(getActivity(), "人像审核中，请等待",
                                        new MsgDialog.BtnClickCallBack() {

                                            @Override
                                            public void ok() {
                                                EventBus.getDefault().post(new ActivityFinish());
                                                startActivity(HomeActivity.createIntent(getActivity()));
                                            }
                                        });
                            } else {
                                startActivity(UploadDocActivity.createIntent(getActivity()));
                            }
                            return;
                        }

                        // The resume prompt appears only on a full load that passed every check,
                        // not on the quiet refresh from onResume.
                        if (isBegin) {
                            promptStudy(VideoSubjectFragment.this);
                        }
                    }
                });
    }

    /**
     * Offers to resume at studyPosition by narrowing from chapter to section to video. Each level
     * picks the first entry whose first/last video index range contains the position. The prompt
     * is not shown when the list is empty, when the position is 0 or Integer.MAX_VALUE, or when
     * verificationFlag is non-zero.
     */
    public final void showStudyPrompt() {
        if (chapterAdapter == null
                || !ListUtils.isNotEmpty(chapterAdapter.getData())) {
            return;
        }

        if (studyPosition <= 0 || studyPosition == Integer.MAX_VALUE) {
            return;
        }

        if (videoConfig == null || videoConfig.getVerificationFlag() != 0) {
            return;
        }

        // 找到当前学习位置所在的章节
        VideoChapterEntity targetChapter = null;

        // A chapter whose range matches but has no sections is skipped, and the search goes on to
        // later chapters.
        for (VideoChapterEntity chapter : chapterAdapter.getData()) {
            if (chapter.getLastVideoIndex() >= studyPosition
                    && chapter.getFirstVideoIndex() <= studyPosition) {
                if (ListUtils.isNotEmpty(chapter.getSectionList())) {
                    targetChapter = chapter;
                    break;
                }
            }
        }

        // 找到当前学习位置所在的小节
        VideoSectionEntity targetSection = null;

        if (targetChapter != null) {
            for (VideoSectionEntity section : targetChapter.getSectionList()) {
                if (section.getFirstVideoIndex() <= studyPosition
                        && section.getLastVideoIndex() >= studyPosition) {
                    targetSection = section;
                    break;
                }
            }
        }

        VideoEntity targetVideo = null;
        int index = 0;

        if (targetSection != null
                && ListUtils.isNotEmpty(targetSection.getVideoList())) {
            // Matches by each video's own index but remembers its place i in the section list. If
            // the section holds videos with indexes 5, 6, 7 and studyPosition is 6, position
            // becomes 1.
            int count = targetSection.getVideoList().size();
            VideoEntity video;

            for (int i = 0; i < count; i++) {
                video = targetSection.getVideoList().get(i);
                if (video.getIndex() == studyPosition) {
                    targetVideo = video;
                    index = i;
                    break;
                }
            }
        }

        if (targetVideo != null) {
            // Copied into locals because the anonymous callback below can only capture effectively
            // final variables.
            VideoSectionEntity section = targetSection;
            int position = index;

            // Any earlier prompt is closed first, so only one tip dialog exists. The field also
            // lets onDestroy dismiss it.
            DialogUtils.dismiss(tipDialog);
            tipDialog = new MsgDialog(getActivity());
            tipDialog.setMsg(targetVideo.buildPrompt());
            tipDialog.getMsgView().setGravity(Gravity.CENTER);
            tipDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.tsp_16));
            // The dialog cannot be dismissed by touching outside or pressing back, so the user has
            // to choose Cancel or Learn.
            tipDialog.setCanceledOnTouchOutside(false);
            tipDialog.setCancelable(false);
            tipDialog.setCancel("取消");
            tipDialog.setOk("学习");
            tipDialog.show(new MsgDialog.BtnClickCallBack() {
                @Override
                public void ok() {
                    openPlayer(VideoSubjectFragment.this, section, position);
                }
            });
        }
    }

    /**
     * Starts the player on the whole section's video list, with position as the starting entry. It
     * passes the shared videoConfig and subjectId as the subject type, and it always disables
     * answer checking.
     */
    public final void openVideoPlayer(VideoSectionEntity section, int position) {
        VideoPlayerIntentData2 playerIntentData = new VideoPlayerIntentData2();
        playerIntentData.setSectionName(section.getName());
        playerIntentData.setVideoList(section.getVideoList());
        playerIntentData.setChoiceIndex(position);
        playerIntentData.setSubjectType(subjectId);
        playerIntentData.setVideoConfig(videoConfig);
        playerIntentData.setNoCheckAnswer(true);
        startActivity(VideoPlayerActivity2.createIntent(getActivity(), playerIntentData));
    }

    /**
     * Runs on the io thread. Storing the config here is what later steps and the main-thread
     * checks depend on.
     */
    private ObservableSource<String> applyConfig(VideoConfig config) throws Exception {
        videoConfig = config;
        return RetrofitClient.createService(CurriculumApi.class)
                .listSystemSettings();
    }

    /**
     * Copies only the face interval, disable window and ban date from the settings response into
     * videoConfig. Other fields in that response are dropped.
     */
    private ObservableSource<String> syncStudyConfig(VideoConfig config) throws Exception {
        videoConfig.setFaceInterval(config.getFaceInterval());
        videoConfig.setDisableTimeIntervalBegin(config.getDisableTimeIntervalBegin());
        videoConfig.setDisableTimeIntervalEnd(config.getDisableTimeIntervalEnd());
        videoConfig.setIsIntervalBanDate(config.getIsIntervalBanDate());
        return RetrofitClient.createService(UserApi.class)
                .getCurrentUser();
    }

    private ObservableSource<String> applyUserInfo(User user) throws Exception {
        // Only the portrait review status is kept from the user info. It is later checked against
        // "100" and "200".
        videoConfig.setHeadImgStatus(user.getHeadImgStatus());
        return RetrofitClient.createService(CurriculumApi.class)
                .getCurriculumTree(RequestBodyFactory.forSubjectId(subjectId));
    }

    private VideoListData parseVideoList(String value) throws Exception {
        // The subject id goes to the parser along with the JSON.
        return VideoLearningJson.parserChapterList(value, subjectId);
    }

    /**
     * Always leaves disposable null, even when it was already disposed, which is what onResume
     * tests to decide on a reload.
     */
    public final void cancelSubscription() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    /**
     * Shared by loadData, onResume and onDestroy to track the single in-flight load.
     */
    public Disposable disposable;

    /**
     * The current study prompt or null. It is replaced on each prompt and dismissed in onDestroy.
     */
    public MsgDialog tipDialog;

    //==============================================================================================
    // adapter
    //==============================================================================================

    public class VideoChapterAdapter extends BaseQuickAdapter<VideoChapterEntity, BaseViewHolderEx> {

        public VideoChapterAdapter() {
            super(R.layout.item_video_chapter);
        }

        /**
         * Each row's state is set by its index range against studyPosition. With studyPosition 7,
         * a chapter covering 0–4 is shown as learned, 5–9 as current and 10–14 as locked. The
         * learned branch sets the "已学习" label and passes false to setGone, while the other
         * branches pass true. Both gray branches use opaque light gray and the current one dark
         * gray.
         */
        @Override
        public void convert(BaseViewHolderEx helper, VideoChapterEntity item) {
            helper.setText(R.id.name, StringUtils.orEmpty(item.getName()));

            if (studyPosition != Integer.MAX_VALUE) {
                if (item.getLastVideoIndex() < studyPosition) {
                    helper.setTextColor(R.id.name, 0xffbfbfbf);
                    helper.setImageResource(R.id.arrow, R.drawable.icon_hook_gray3);
                    helper.setGone(R.id.status, false);
                    helper.setText(R.id.status, "已学习");
                } else if (item.getFirstVideoIndex() > studyPosition) {
                    helper.setTextColor(R.id.name, 0xffbfbfbf);
                    helper.setImageResource(R.id.arrow, R.drawable.icon_lock);
                    helper.setGone(R.id.status, true);
                } else {
                    helper.setTextColor(R.id.name, 0xff333333);
                    helper.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);
                    helper.setGone(R.id.status, true);
                }
            } else {
                // With no study position, every chapter looks open.
                helper.setTextColor(R.id.name, 0xff333333);
                helper.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);
                helper.setGone(R.id.status, true);
            }

            // The listener is replaced on every bind, so a recycled row always refers to its
            // current item.
            helper.getItemView().setOnClickListener(v -> onChapterClick(item, v));
        }

        /**
         * With a known position, only the chapter containing it that also has sections opens. With
         * Integer.MAX_VALUE every chapter opens, even one with no sections.
         */
        private void onChapterClick(VideoChapterEntity entity, View view) {
            // 只有当前学习位置所在且有小节的章节可以进入
            if (studyPosition != Integer.MAX_VALUE) {
                if (entity.getLastVideoIndex() < studyPosition
                        || entity.getFirstVideoIndex() > studyPosition
                        || !ListUtils.isNotEmpty(entity.getSectionList())) {
                    return;
                }
            }

            startActivity(VideoSectionListActivity
                    .createIntent(getActivity(), entity, subjectId));
        }
    }

    //==============================================================================================
    // accessors
    //==============================================================================================

    public static void reloadData(VideoSubjectFragment fragment, boolean isBegin) {
        // These static helpers forward to the instance methods, which the anonymous observers and
        // dialog callbacks call through an explicit fragment reference.
        fragment.loadData(isBegin);
    }

    public static void promptStudy(VideoSubjectFragment fragment) {
        fragment.showStudyPrompt();
    }

    public static void cancelRequest(VideoSubjectFragment fragment) {
        fragment.cancelSubscription();
    }

    public static void openPlayer(VideoSubjectFragment fragment, VideoSectionEntity section, int position) {
        fragment.openVideoPlayer(section, position);
    }
}
