/*
 * Plays the videos of one section, taking its starting data from the launch intent or from saved
 * state. Each video goes through playVideo, which resolves its URL and, for online learning, may
 * ask for a learning confirmation and a face-sign check before VideoLoadObserver calls
 * setupPlayer. While a video plays, onProgressChanged and the state listener feed checkLearnState,
 * which moves to the next video, runs face signing or asks LearnCheckObserver about remaining
 * learn time, while syncWatchRecord submits position records. Positions are also cached locally
 * per video id so playback can resume. currentVideo, intentData and the two disposables are shared
 * with the observers, which write them directly.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.HomeActivity;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.model.video.FaceSignIntentData;
import com.brinenix.hf.xpxt.model.video.FaceSignResult;
import com.brinenix.hf.xpxt.model.video.VideoEntity;
import com.brinenix.hf.xpxt.model.video.VideoPlayerIntentData2;

import shared.lib.app.core.dialog.ConfirmDialog;
import shared.lib.app.core.dialog.LoadingDialog;
import shared.lib.app.core.entity.record.PlayRecord;
import shared.lib.app.core.event.LearnRecordEvent;
import shared.lib.app.core.event.RefreshEvent;
import shared.lib.app.core.net.ApiClient;
import shared.lib.app.core.net.api.LearnApi;
import shared.lib.app.core.net.api.VideoApi;
import shared.lib.app.core.net.mapper.ResponseMapper;
import shared.lib.app.core.net.mapper.learn.LearnTimeMapper;
import shared.lib.app.core.net.mapper.video.VideoMapper;
import shared.lib.app.core.util.PlayCacheHelper;
import shared.lib.app.core.util.StringUtils;
import shared.lib.app.core.util.ToastUtils;
import shared.lib.app.core.util.bar.StatusBarUtils;
import shared.lib.app.core.util.player.PlayControlView;
import shared.lib.app.core.util.player.RequestTransformer;
import shared.lib.app.core.util.task.RecordTask;
import shared.lib.app.core.util.task.TaskManager;
import shared.lib.app.core.util.time.TimeUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import xyz.doikki.videocontroller.StandardVideoController;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.BaseVideoView;

public class VideoPlayerActivity2 extends BaseVideoActivity {

    /**
     * Stores the data under the same key that onCreate reads and onSaveInstanceState writes.
     */
    public static Intent createIntent(Context context, VideoPlayerIntentData2 data) {
        Intent intent = new Intent(context, VideoPlayerActivity2.class);
        intent.putExtra("t_extra_data", data);
        return intent;
    }

    public VideoEntity currentVideo;
    public VideoPlayerIntentData2 intentData;

    public VideoListAdapter adapter;
    public StandardVideoController videoController;
    public PlayControlView progressController;

    /**
     * Set by the observers' onSubscribe and cleared by the matching dispose method, so a new
     * request can cancel the previous one.
     */
    public Disposable loadDisposable;
    public Disposable checkDisposable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // 播放数据
        intentData = savedInstanceState != null ? savedInstanceState.getParcelable("t_extra_data") : getIntent().getParcelableExtra("t_extra_data");

        // UI
        {
            TextView sectionTextView = findViewById(R.id.section_name);
            sectionTextView.setText(StringUtils.safeText(intentData.getSectionName()));

            // 视频列表UI
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter = new VideoListAdapter(intentData.getVideoList()));
        }

        // 视频数据
        videoView = findViewById(R.id.video_view);

        // The first video asks for the learning confirmation only when the intent data is not
        // already confirmed, and it passes face signing as enabled.
        currentVideo = intentData.getCurrentVideo();
        playVideo(currentVideo, !intentData.isConfirmed(), true);
    }

    @Override
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The video view gets the back press first, and the player is exited only when the view
        // does not consume it or does not exist yet.
        if (videoView == null || !videoView.onBackPressed()) {
            exitPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is cached until playback has moved past zero.
        if (videoView.getCurrentPosition() > 0) {
            saveProgress("activity Pause");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", intentData);
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void notifyListChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    //缓存播放记录
    public int playTicks;
    /**
     * totalSeconds and currentSeconds hold the last valid position in whole seconds from
     * onProgressChanged; playTicks counts the valid progress callbacks since the last submitted
     * record.
     */
    public int totalSeconds;
    /**
     * The chain takes the URL from the entity or from VideoApi, then shows a confirmation dialog,
     * then runs face signing, and each step is optional. Every filter drops a false or empty
     * result, so the chain ends silently and VideoLoadObserver.onNext runs only when every enabled
     * step passed. Cancelling the loading dialog disposes the subscription held in loadDisposable.
     */
    public final void playVideo(VideoEntity entity, boolean enabledLearn, boolean enabledFaceSign) {
        disposeLoadSubscription();
        LoadingDialog.create(this).show("正在加载", di -> {
            disposeLoadSubscription();
        });

        Observable<String> observable;
        if (TextUtils.isEmpty(entity.getUrl())) {
            observable = ApiClient.create(VideoApi.class)
                    .getVideoUrl(String.valueOf(entity.getId()))
                    .map(ResponseMapper::unwrap)
                    .map(VideoMapper::parseUrl);
        } else {
            observable = Observable.just(entity.getUrl());
        }

        // The URL is written back to the entity before the empty check, so a fetched URL is reused
        // on later plays and an empty one is fetched again.
        observable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(url -> {
                    entity.setUrl(url);
                    if (TextUtils.isEmpty(url)) {
                        LoadingDialog.dismissLoading();
                        showToast("播放地址获取失败");
                        return false;
                    } else {
                        return true;
                    }
                })
                .flatMap(url -> {
                    LoadingDialog.dismissLoading();
                    // The loading dialog is dismissed before any dialog or activity opens, and the
                    // confirmation is asked only for online learning with enabledLearn.
                    if (intentData.isOnlineLearn() && enabledLearn) {
                        // 领取课时任务
                        return createConfirmObservable(entity);
                    }
                    return Observable.just(true);
                })
                .filter(r -> r)
                .flatMap(r -> {
                    // Face signing runs only for online learning with enabledFaceSign; a failed or
                    // cancelled sign emits false and stops the chain.
                    LoadingDialog.dismissLoading();
                    if(intentData.isOnlineLearn() && enabledFaceSign) {
                        // 实名在线检测
                        return createFaceSignObservable(true);
                    }
                    return Observable.just(true);
                })
                .filter(r -> r)
                .subscribe(new VideoLoadObserver(this, this, entity));
    }
    /**
     * The signing flag is set when the observable is built, before anything subscribes; each
     * subscription launches the face-sign activity and gets its result through onFaceSignResult.
     */
    public final Observable<Boolean> createFaceSignObservable(boolean enabledLearn) {
        intentData.setSigning(true);
        return Observable.create(emitter -> {
            startFaceSign(enabledLearn, emitter);
        });
    }


    private void startFaceSign(boolean enabledLearn, ObservableEmitter<Boolean> emitter) throws Exception {
        FaceSignIntentData signIntentData = new FaceSignIntentData();
        signIntentData.setEnabledLearn(enabledLearn);
        signIntentData.setSignData(intentData.getSignData());
        getResultLauncher().startForResult(VideoFaceSignActivity.createIntent(getActivity(), signIntentData),
                (requestCode, resultCode, data) -> onFaceSignResult(enabledLearn, emitter, requestCode, resultCode, data));
    }
    /**
     * A successful sign stores the new sign id and time, copies the learned and remaining time,
     * forces a watch record and refreshes the list. A non-OK result, or a result without sign
     * info, clears the signing flag and emits false.
     */
    private void onFaceSignResult(boolean enabledLearn, ObservableEmitter<Boolean> emitter, int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            FaceSignResult result = data.getParcelableExtra("t_extra_result");
            if(result!=null && result.getSignInfo()!=null) {
                intentData.getSignData().setSignTime(TimeUtils.getCurrentDateTime());
                intentData.getSignData().setSignPhoto(null);
                intentData.getSignData().setSignId(result.getSignInfo().getSignId());
                intentData.getSignData().setSignError(null);

                // When enabledLearn is false, as it is from checkLearnState and exitPlayer, the
                // sign data's learn state is reset to 0.
                if(!enabledLearn) {
                    intentData.getSignData().setLearnState(0);
                }

                if (result.getLearnInfo() != null) {
                    // A returned current video id of Long.MAX_VALUE is copied along with progress
                    // 0; any other returned id leaves the local current video id unchanged.
                    if (result.getLearnInfo().getCurrentVideoId() == Long.MAX_VALUE) {
                        intentData.getLearnInfo().setCurrentVideoId(Long.MAX_VALUE);
                        intentData.getLearnInfo().setProgress(0);
                    }
                    intentData.getLearnInfo().setLearnedTime(result.getLearnInfo().getLearnedTime());
                    intentData.getLearnInfo().setRemainingTime(result.getLearnInfo().getRemainingTime());
                }
                // The record is forced so the position at sign time is recorded even before 60
                // ticks.
                syncWatchRecord(true, currentSeconds);
                notifyListChanged();

                String startTime = intentData.getLearnInfo().getForbidStartTime();
                String endTime = intentData.getLearnInfo().getForbidEndTime();
                if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                    String nowTime = TimeUtils.getCurrentTime();
                    // Times are compared as text, and when start is after end the window wraps
                    // past midnight. Example: with start 22:00 and end 06:00, both 23:30 and 05:00
                    // are blocked but 12:00 is not. In this case, and when no time remains, the
                    // emitter never emits, so the waiting chain does not continue and confirming
                    // returns to the home screen.
                    if (startTime.compareTo(endTime) <= 0
                            ? nowTime.compareTo(startTime) >= 0 && nowTime.compareTo(endTime) <= 0
                            : nowTime.compareTo(startTime) >= 0 || nowTime.compareTo(endTime) <= 0) {
                        ToastUtils.showConfirm(getActivity(), "当前时间处于禁止学习时间段", new ConfirmDialog.Callback() {
                            @Override
                            public void onConfirm() {
                                EventBus.getDefault().post(new RefreshEvent());
                                startActivity(HomeActivity.createIntent(getActivity()));
                            }
                        });
                        return;
                    }
                }


                // 判断剩余学时
                if(intentData.getLearnInfo().getRemainingTime() > 0) {
                    // Only a positive remaining time lets the chain continue with true.
                    emitter.onNext(true);
                    emitter.onComplete();

                } else {
                    ToastUtils.showConfirm(getActivity(), "您今日已学满每日最大学时270分钟", new ConfirmDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            EventBus.getDefault().post(new RefreshEvent());
                            startActivity(HomeActivity.createIntent(getActivity()));
                        }
                    });
                }

            } else {
                intentData.setSigning(false);
                emitter.onNext(false);
                emitter.onComplete();
            }

        } else {
            intentData.setSigning(false);
            emitter.onNext(false);
            emitter.onComplete();
        }
    }
    /**
     * Back presses and outside touches are turned off, so the result comes from the two buttons:
     * learn emits true and cancel emits false.
     */
    public final Observable<Boolean> createConfirmObservable(VideoEntity entity) {
        return Observable.create(emitter -> {
            showConfirmDialog(entity, emitter);
        });
    }
    private void showConfirmDialog(VideoEntity entity, ObservableEmitter<Boolean> emitter) throws Exception {
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setContent(entity.getLearnTips());
        dialog.getContentView().setGravity(Gravity.CENTER);
        dialog.getContentView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setCancelText("取消");
        dialog.setConfirmText("学习");
        dialog.setCallback(new ConfirmDialog.Callback() {
            @Override
            public void onConfirm() {
                emitter.onNext(true);
                emitter.onComplete();
            }
            @Override
            public void cancel() {
                emitter.onNext(false);
                emitter.onComplete();
            }
        });
        dialog.show();
    }

    /**
     * The controllers exist only after setupPlayer, hence the null checks; false locks the play
     * button and double-tap toggling, and true unlocks both.
     */
    public final void setPlayLocked(boolean playable) {
        if (playable) {
            if (progressController != null) {
                progressController.setPlayBtnLock(false);
            }
            if (videoController != null) {
                videoController.setDoubleTapTogglePlayEnabled(true);
            }

        } else {
            if (progressController != null) {
                progressController.setPlayBtnLock(true);
            }
            if (videoController != null) {
                videoController.setDoubleTapTogglePlayEnabled(false);
            }

        }
    }


    /**
     * 播放器
     */
    public final void setupPlayer() {
        // Runs for every loaded video: the old player is released and the previous controller
        // detached before a new controller is built with cover, completion, error, title, progress
        // and gesture components. Seeking is disabled while learning online, and the URL and state
        // listener are set before start.
        videoView.release();
        videoView.setVideoController(null);
        videoController = new StandardVideoController(this);
        videoController.setEnableOrientation(false);

        xyz.doikki.videocontroller.component.PrepareView coverView = new xyz.doikki.videocontroller.component.PrepareView(this);
        coverView.setClickStart();
        com.bumptech.glide.Glide.with(getActivity())
                .load(currentVideo.getCoverUrl())
                .into((ImageView) coverView.findViewById(R.id.thumb));
        videoController.addControlComponent(coverView);

        xyz.doikki.videocontroller.component.CompleteView completeView = new xyz.doikki.videocontroller.component.CompleteView(getActivity());
        videoController.addControlComponent(completeView);

        xyz.doikki.videocontroller.component.ErrorView errorView = new xyz.doikki.videocontroller.component.ErrorView(getActivity());
        videoController.addControlComponent(errorView);

        xyz.doikki.videocontroller.component.TitleView titleView = new xyz.doikki.videocontroller.component.TitleView(getActivity());
        titleView.setTitle(StringUtils.safeText(currentVideo.getName()));
        videoController.addControlComponent(titleView);

        progressController = new PlayControlView(getActivity());
        progressController.setProgressSeekBarEnable(!intentData.isOnlineLearn());
        progressController.setOnPlayLockClickCallback(this::onPlayLockClicked);
        progressController.setOnProgressCallback(this::onProgressChanged);
        videoController.addControlComponent(progressController);

        xyz.doikki.videocontroller.component.GestureView gestureView = new xyz.doikki.videocontroller.component.GestureView(this);
        videoController.addControlComponent(gestureView);

        videoController.setDoubleTapTogglePlayEnabled(true);
        videoController.setCanChangePosition(!intentData.isOnlineLearn());

        videoView.setPlayerFactory(ExoMediaPlayerFactory.create());
        videoView.setVideoController(videoController);
        videoView.setUrl(currentVideo.getUrl());
        videoView.setOnStateChangeListener(stateListener);
        videoView.start();

        notifyListChanged();
    }

    /**
     * Pressing the locked play button reruns the periodic check, which starts face signing when
     * one is due.
     */
    private void onPlayLockClicked() {
        // 检查是否可以继续学习
        checkLearnState(false);
    }


    /**
     * onlyWhenComplete is true only from the playback-completed state; false comes from progress
     * ticks, the lock button and clicks on a locked paused row. Offline, completion plays the next
     * video or reports that the section is done. Online, completion either advances or finishes
     * the section, with a face sign first when an end sign is required; otherwise, when a sign is
     * due, playback is paused and locked until onResumeResult.
     */
    public final void checkLearnState(boolean onlyWhenComplete) {
        if (intentData == null) {
            return;
        }

        if (!intentData.isOnlineLearn()) {

            if (onlyWhenComplete) {
                notifyListChanged();
                if (intentData.hasNext()) {
                    // 播放下一条
                    playVideo(intentData.getNextVideo(), false, false);
                } else {
                    showToast("本节所有视频已学完");
                }
            }

        } else {

            if (onlyWhenComplete) {

                // The next video is played without confirmation or face signing, after marking
                // completion and forcing a record for the finished one.
                if (intentData.hasNext()) {
                    onAllVideosCompleted();
                    syncWatchRecord(true, currentSeconds);
                    // 播放下一条
                    playVideo(intentData.getNextVideo(), false, false);
                    return;
                }
                if (!intentData.isEndSignRequired()) {
                    if (intentData.getLearnInfo().getCurrentVideoId() != Long.MAX_VALUE) {
                        EventBus.getDefault().post(new LearnRecordEvent(intentData.getSubject(), currentVideo == null ? -1 : currentVideo.getId()));
                    }
                    onAllVideosCompleted();
                    showToast("本节所有视频已学完");
                    // false means the learn-time result only shows a message and does not close
                    // the player.
                    checkCompleteOnlineLearn(false);
                    return;

                } else {
                    // 实名检测
                    intentData.setSigning(true);
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    setPlayLocked(false);
                    // The subscription goes into the activity's disposable set, and a passed sign
                    // continues in onLearnCompleteResult.
                    getDisposables().add(createFaceSignObservable(false).subscribe(this::onLearnCompleteResult));
                }

            } else {
                // This branch runs on every progress tick, so the sign-due check decides how often
                // playback is interrupted.
                if (intentData.isSignDue()) {
                    // 实名检测
                    intentData.setSigning(true);
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    setPlayLocked(false);
                    getDisposables().add(createFaceSignObservable(false).subscribe(this::onResumeResult));
                }
            }

        }

    }

    //返回播放
    public final void exitPlayer() {
        // For online learning with an end sign required, leaving waits for a face sign. A passed
        // sign fetches the learn time through LearnCheckObserver, which then closes the activity;
        // a failed sign leaves the player open but locked.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        if (intentData != null && currentVideo != null) {
            if (intentData.isOnlineLearn()) {
                // 在线学习情况录播课
                if (!intentData.isEndSignRequired()) {
                    finish();
                    return;
                }
                // 实名检测
                setPlayLocked(false);
                getDisposables().add(createFaceSignObservable(false).subscribe(this::onPauseCheckResult));
                return;
            }
        }

        finish();
    }

    private void onPauseCheckResult(boolean passed) throws Exception {
        if (passed) {
            checkCompleteOnlineLearn(true);
        }
    }
    /**
     * Mirrors the section-finished path of checkLearnState for a face sign that passed at the end.
     */
    private void onLearnCompleteResult(boolean passed) throws Exception {
        if (passed) {
            if (intentData.isOnlineLearn()) {
                if (intentData.getLearnInfo().getCurrentVideoId() != Long.MAX_VALUE) {
                    EventBus.getDefault().post(new LearnRecordEvent(intentData.getSubject(), currentVideo == null ? -1 : currentVideo.getId()));
                }
            }
            onAllVideosCompleted();
            showToast("本节所有视频已学完");
            checkCompleteOnlineLearn(false);
        }
    }
    /**
     * A passed sign unlocks and resumes the paused video; a failed sign leaves it paused and
     * locked.
     */
    private void onResumeResult(boolean passed) throws Exception {
        if (passed) {
            videoView.resume();
            notifyListChanged();
            setPlayLocked(true);
            if(!intentData.isOnlineLearn()) {
                progressController.setProgressSeekBarEnable(true);
                videoController.setCanChangePosition(true);
                checkCompleteOnlineLearn(false);
            }
        }
    }

    /**
     * Also clears the shared position cache that seekToHistory reads.
     */
    public final void onAllVideosCompleted() {
        intentData.markCompleted();
        notifyListChanged();
        setPlayLocked(true);
        progressController.setProgressSeekBarEnable(true);
        videoController.setCanChangePosition(true);
        clearPlayCache();
    }

    //缓存播放记录
    public int currentSeconds;
    /**
     * Positions arrive in milliseconds and are cut to whole seconds. Within 3 seconds of the end
     * the position counts as the end: total 125400 and current 122900 give 125 and 122, a gap of
     * 3, so 125 is stored. Every callback then runs the sign check and a non-forced record sync.
     */
    private void onProgressChanged(int total, int current) {
        long currentTime = current / 1000;
        long totalTime = total / 1000;
        Log.e("VideoPlayer2", "progress--" + currentTime + "/" + totalTime);

        if (current >= 0 && total > 0) {
            currentSeconds = (int) currentTime;
            totalSeconds = (int) totalTime;
            if (totalSeconds - currentSeconds <= 3) {
                currentSeconds = totalSeconds;
            }
            playTicks++;
        }
        intentData.countProgress();

        checkLearnState(false);
        syncWatchRecord(false, currentSeconds);
    }

    // 视频播放相关回调
    public final BaseVideoView.OnStateChangeListener stateListener = new BaseVideoView.SimpleOnStateChangeListener() {

        @Override
        public void onPlayerStateChanged(int playerState) {
        }

        // Most states refresh the list and cache the position. PREPARED instead seeks to the
        // cached point, and PLAYBACK_COMPLETED removes the cache entry and runs the completion
        // branch of checkLearnState.
        @Override
        public void onPlayStateChanged(int playState) {
            switch (playState) {
                case BaseVideoView.STATE_PREPARED:
                    notifyListChanged();
                    seekToHistory();
                    break;
                case BaseVideoView.STATE_PLAYING:
                    notifyListChanged();
                    saveProgress("STATE_PLAYING");
                    break;
                case BaseVideoView.STATE_PAUSED:
                    notifyListChanged();
                    saveProgress("STATE_PAUSED");
                    break;
                case BaseVideoView.STATE_ERROR:
                    videoView.release();
                    notifyListChanged();
                    //保存播放错误的点
                    saveProgress("STATE_ERROR");
                    showToast("播放错误");
                    break;
                case BaseVideoView.STATE_PLAYBACK_COMPLETED:
                    // -- 播放完成
                    saveProgress("STATE_PLAYBACK_COMPLETED");
                    checkLearnState(true);
                    break;
                default:
                    notifyListChanged();
                    saveProgress("default");
                    break;
            }
        }
    };

    public final void clearPlayCache() {
        PlayCacheHelper.getInstance(getApplicationContext(), "XPXTVideoPlayCache").clear();
    }
    /**
     * 保存进度
     */
    public final void saveProgress(String flag) {
        // Cache entries map the video id as text to a position in milliseconds as text. Completion
        // removes the entry; otherwise the entry only grows, so with 50000 cached, 42000 is not
        // stored and 61000 replaces it. A cached value that is not a number throws, and the
        // exception is only logged, so nothing is saved.
        try {
            if(currentVideo!=null){
                PlayCacheHelper mPlayCacheHelper = PlayCacheHelper.getInstance(getApplicationContext(), "XPXTVideoPlayCache");
                if ("STATE_PLAYBACK_COMPLETED".equals(flag)) {
                    mPlayCacheHelper.remove(currentVideo.getId()+"");
                    Log.e("VideoPlayer2", "视频进度--【" + currentVideo.getId() + "】存储了历史播放点:0(播放完成清0)");
                    return;
                }

                String historyPostion = mPlayCacheHelper.get(currentVideo.getId()+"");
                long historyLong = TextUtils.isEmpty(historyPostion) ? 0 : Long.parseLong(historyPostion);
                long currentLong = videoView.getCurrentPosition();

                if (currentLong <= historyLong) {
                    //不重新保存
                } else {
                    // 保存本地进度缓存
                    mPlayCacheHelper.put(currentVideo.getId()+"", currentLong+"");
                    Log.e("VideoPlayer2", "视频进度--" + currentVideo.getId() + "】存储了历史播放点:" + currentLong + "[" + flag + "]");
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    /**
     * Seeks only to a positive cached position; a missing, zero or unparsable entry leaves the
     * position as it is.
     */
    public final void seekToHistory() {
        try {
            if (currentVideo != null) {
                PlayCacheHelper mPlayCacheHelper = PlayCacheHelper.getInstance(getApplicationContext(), "XPXTVideoPlayCache");
                String historyPostion = mPlayCacheHelper.get(currentVideo.getId() + "");
                Log.e("VideoPlayer2", "视频进度--【" + currentVideo.getId() + "】获取到历史播放点:" + historyPostion);
                if (!TextUtils.isEmpty(historyPostion)) {
                    long historyLong = Long.parseLong(historyPostion);
                    if(historyLong>0){
                        videoView.seekTo(historyLong);
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resumeVideo() {
        if (videoView == null) {
            return;
        }
        if (progressController != null && !progressController.isPlayLocked()) {
            videoView.resume();
        }
    }

    //定时记录播放进度到服务器
    public final void syncWatchRecord(boolean flag, int currentSeconds) {
        // A record is submitted only when forced or after 60 valid progress ticks, and only for
        // online learning with a positive position and a current video id other than
        // Long.MAX_VALUE. playTicks is reset only on submission, so offline it keeps growing. The
        // currentSeconds parameter shadows the field.
        Log.e("VideoPlayer2", "syncVideoIdRecord isForce:" + flag + ",position:" + currentSeconds);
        if (!(flag || playTicks >= 60)) {
            return;
        }
        if(intentData.isOnlineLearn() && currentSeconds>0) {
            if (intentData.getLearnInfo().getCurrentVideoId() != Long.MAX_VALUE) {
                RecordTask recordTask = new RecordTask();
                recordTask.setRecord(new PlayRecord(String.valueOf(currentVideo.getId()), intentData.getSubject(), String.valueOf(currentSeconds)));
                TaskManager.getInstance().submit(recordTask);
                playTicks = 0;
            }
        }
    }



    public final void checkCompleteOnlineLearn(boolean checkNextVideo) {
        Log.e("VideoPlayer2", "checkCompleteOnlineLearn:" + checkNextVideo + "," + (intentData != null) +
                "," + intentData.isOnlineLearn());
        // Any earlier check is cancelled first. checkNextVideo is passed to LearnCheckObserver as
        // its finish flag, so true closes the activity once the result is handled, and only then
        // is a non-cancelable loading dialog shown whose cancel listener disposes the request.
        disposeCheckSubscription();
        if (checkNextVideo) {
            LoadingDialog dialog = LoadingDialog.create(getActivity());
            dialog.setCancelable(false);
            dialog.show("加载中", this::onLoadingCancel);
        }
        Log.e("VideoPlayer2", "结束学习：网络请求");
        ApiClient.create(LearnApi.class)
                .getLearnTime(RequestTransformer.create())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(LearnTimeMapper::parse)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new LearnCheckObserver(this, getActivity(), false, checkNextVideo));
    }
    /**
     * Can be called repeatedly, and the field is null afterwards.
     */
    public final void disposeCheckSubscription() {
        if (checkDisposable != null && !checkDisposable.isDisposed()) {
            checkDisposable.dispose();
        }
        checkDisposable = null;
    }
    private void onLoadingCancel(DialogInterface dialog) {
        disposeCheckSubscription();
    }



    /**
     * Same pattern for the URL and sign pipeline started by playVideo.
     */
    public final void disposeLoadSubscription() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        loadDisposable = null;
    }

    /**
     * Rows are styled by comparing each video id with the learn info's current video id, checked
     * in order: the playing video, a later id (locked), the same id or Long.MAX_VALUE (playable),
     * then an earlier id (done, with status shown). Example with current id 12: id 15 is locked,
     * 12 is playable and 8 is done.
     */
    public class VideoListAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<VideoEntity, BaseViewHolderEx> {

        public VideoListAdapter(List<VideoEntity> videoList) {
            super(R.layout.item_video_player,videoList);
        }

        @Override
        public void convert(BaseViewHolderEx holder, VideoEntity entity) {
            holder.setText(R.id.name, StringUtils.safeText(entity.getName()));

            // isPlaying is read at bind time; notifyListChanged from the state listener rebinds
            // the rows so the icons follow the player.
            boolean isSamePlaying = currentVideo == null ? false : currentVideo.getId() == entity.getId();
            boolean isPlaying = videoView.isPlaying();

            // With Long.MAX_VALUE no id is greater, so nothing is locked and every row is
            // playable. Without intent data or learn info every flag is false, and the final
            // branch styles the row.
            boolean isFutureSection = intentData!=null && intentData.getLearnInfo()!=null && entity.getId() > intentData.getLearnInfo().getCurrentVideoId();
            boolean isCurrentSection = intentData!=null && intentData.getLearnInfo()!=null && (intentData.getLearnInfo().getCurrentVideoId() == Long.MAX_VALUE || entity.getId() == intentData.getLearnInfo().getCurrentVideoId());
            boolean isBeforeSection = intentData!=null && intentData.getLearnInfo()!=null && intentData.getLearnInfo().getCurrentVideoId() != Long.MAX_VALUE && entity.getId() < intentData.getLearnInfo().getCurrentVideoId();

            if (isSamePlaying && isPlaying) {
                // 当前正在播放
                holder.setTextColor(R.id.name, -0xcccccd);
                holder.setImageResource(R.id.arrow, R.drawable.icon_play_resume_new);
                holder.setGone(R.id.status, true);
            } else if (isFutureSection) {
                // 后续章节
                holder.setTextColor(R.id.name, -0x404041);
                holder.setImageResource(R.id.arrow, R.drawable.icon_lock);
                holder.setGone(R.id.status, true);

            } else if (isCurrentSection) {
                holder.setTextColor(R.id.name, -0xcccccd);
                holder.setImageResource(R.id.arrow, R.drawable.icon_play_pause_new);
                holder.setGone(R.id.status, true);

            } else if (isBeforeSection) {
                // 当前章节前置章节
                holder.setTextColor(R.id.name, -0x404041);
                holder.setImageResource(R.id.arrow, R.drawable.icon_hook_gray3);
                holder.setGone(R.id.status, false);

            } else {
                holder.setTextColor(R.id.name, -0xcccccd);
                holder.setImageResource(R.id.arrow, R.drawable.icon_play_pause_new);
                holder.setGone(R.id.status, false);
            }

            View view = holder.getItemView();
            // The click uses the flags computed at this bind, so a row acts on the state of its
            // last rebind.
            view.setOnClickListener(v -> onItemClicked(isSamePlaying, isCurrentSection, entity, v));
        }

        /**
         * On the current video, a click pauses while playing or prepared. When paused, a locked
         * button reruns the sign check instead of resuming. A completed video replays, and an idle
         * one replays when a controller exists or is loaded again when none was built yet. Another
         * video starts only from a playable row, with confirmation and face signing enabled.
         */
        private void onItemClicked(boolean isSamePlaying, boolean isCurrentSection, VideoEntity entity, View view) {
            if (isSamePlaying) {
                int state = videoView.getCurrentPlayState();
                if (state == BaseVideoView.STATE_PLAYING || state == BaseVideoView.STATE_PREPARED) {
                    videoView.pause();
                } else if (state == BaseVideoView.STATE_PAUSED) {
                    if (progressController!=null && progressController.isPlayLocked()) {
                        checkLearnState(false);
                    } else {
                        videoView.resume();
                    }
                } else if (state == BaseVideoView.STATE_PLAYBACK_COMPLETED) {
                    videoView.replay(true);
                } else if (state == BaseVideoView.STATE_IDLE) {
                    if (videoController != null) {
                        videoView.replay(false);
                    } else if (isCurrentSection) {
                        playVideo(entity, true, true);
                    }
                }

            } else {
                if (isCurrentSection) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    playVideo(entity, true, true);
                }
            }
        }
    }
}
