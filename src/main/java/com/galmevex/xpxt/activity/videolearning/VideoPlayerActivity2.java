/*
 * Plays a section's list of videos and controls when each one may start, advance or end.
 * loadEntity runs an Rx chain: it fetches the play URL if the entity has none, may show a confirm
 * dialog and may run a face-sign screen, and only then rebuilds the player for the new video.
 * While learning records are allowed, seeking is locked. Progress callbacks queue record tasks and
 * start face-sign checks when learn time runs out or the last video ends, and a today-detail
 * request picks the closing tip. Play positions are cached per video id in preferences and
 * restored on prepare, and the list adapter reads the activity's fields to draw each row and
 * routes taps back into the player or loadEntity.
 */
package com.galmevex.xpxt.activity.videolearning;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.HomeActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.home.HomeLearnTime;
import com.galmevex.xpxt.model.video.FaceSignIntentData;
import com.galmevex.xpxt.model.video.FaceSignResult;
import com.galmevex.xpxt.model.video.VideoEntity;
import com.galmevex.xpxt.model.video.VideoPlayerIntentData2;

import com.chad.library.adapter.base.BaseQuickAdapter;

import app.api.CurriculumApi;
import app.api.TodayApi;

import com.brinenix.hf.xpxt.helper.video.ProgressVodControlView;
import request.RequestBodyFactory;

import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;

import org.greenrobot.eventbus.EventBus;

import com.brinenix.hf.xpxt.event.ActivityFinish;
import com.brinenix.hf.xpxt.event.LastVideoPlayCompleteEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.brinenix.hf.xpxt.net.json.home.HomeJson;

import app.network.RetrofitClient;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import app.video.VideoRecordRequest;

import app.network.ResponseMapper;

import app.statusbar.StatusBarUtils;

import app.taskqueue.Task;
import app.taskqueue.TaskScheduler;

import app.util.DateUtils;

import util.PreferenceUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import com.brinenix.hf.xpxt.net.json.videolearning.VideoLearningJson;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.component.CompleteView;
import xyz.doikki.videocontroller.component.ErrorView;
import xyz.doikki.videocontroller.component.GestureView;
import xyz.doikki.videocontroller.component.PrepareView;
import xyz.doikki.videocontroller.component.TitleView;
import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.BaseVideoView;
import xyz.doikki.videoplayer.player.VideoView;

import java.util.List;

/**
 * 视频播放页面
 */
public class VideoPlayerActivity2 extends BaseVideoActivity {

    /**
     * The data travels under the same "t_extra_data" key that onCreate reads and
     * onSaveInstanceState writes, so all three must keep that key in step.
     */
    public static Intent createIntent(Context context, VideoPlayerIntentData2 intentData) {
        Intent intent = new Intent(context, VideoPlayerActivity2.class);
        intent.putExtra("t_extra_data", intentData);
        return intent;
    }

    /**
     * gestureController and lockView are built fresh by each initPlayer call and stay null until
     * the first load succeeds, which is why setControlsEnabled and resumePlayer check them for
     * null.
     */
    public StandardVideoController gestureController;
    public ProgressVodControlView lockView;
    public VideoListAdapter adapter;
    public VideoPlayerIntentData2 intentData;
    public VideoEntity currentEntity;

    /**
     * These hold the subscriptions of the pending load and the pending completion check, so a new
     * call or a dismissed loading dialog can dispose the earlier one.
     */
    public Disposable loadDisposable;
    public Disposable checkDisposable;
    /**
     * progressTickCount counts progress callbacks that carried a valid position since the last
     * queued record; syncRecord queues a record once it reaches 60 and then resets it. endSecond
     * and lastPosition are whole seconds, unlike the millisecond positions kept in the preference
     * cache.
     */
    public int progressTickCount;
    public int endSecond;
    public int lastPosition;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // On restore the parcel comes from the saved bundle, so selection and config changes made
        // during the session survive; the launch intent only holds the state from when the page
        // was opened.
        intentData = savedInstanceState == null ?
                getIntent().getParcelableExtra("t_extra_data") :
                savedInstanceState.getParcelable("t_extra_data");

        TextView titleView = findViewById(R.id.section_name);
        titleView.setText(StringUtils.orEmpty(intentData.getSectionName()));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoListAdapter(intentData.getVideoList());
        recyclerView.setAdapter(adapter);

        player = findViewById(R.id.video_view);
        // The first load shows the confirm dialog unless isNoCheckAnswer is set, and always passes
        // isStart true, so a face-sign runs before playback whenever records are allowed.
        currentEntity = intentData.prepareLearning();
        loadEntity(currentEntity, !intentData.isNoCheckAnswer(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A position of 0 means nothing has played yet, so no cache write is attempted.
        if (player.getCurrentPosition() > 0) {
            saveProgress("activity Pause");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", intentData);
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // 加载并播放视频
    public final void loadEntity(final VideoEntity entity, final boolean isCheck, final boolean isStart) {
        // Disposing first leaves at most one load chain able to change currentEntity; cancelling
        // the loading dialog disposes this one through onLoadCancel. The chain runs URL,
        // checkPlayUrl, verifyLearning, confirmStart, and each filter drops an empty URL or a
        // false answer, so the chain then completes without onNext and the current video keeps its
        // place. Only when every step yields true does onNext switch the entity and rebuild the
        // player.
        disposeLoadTask();
        LoadingDialog.build(this).show("正在加载", this::onLoadCancel);

        // 加载视频URL: 已有播放地址则直接使用，否则请求接口获取
        Observable<String> urlObservable = !TextUtils.isEmpty(entity.getPlayUrl()) ?
                Observable.just(entity.getPlayUrl()) :
                RetrofitClient.createService(CurriculumApi.class)
                        .getCurriculumDetail(String.valueOf(entity.getId()))
                        .map(ResponseMapper::extract)
                        .map(VideoLearningJson::parserVideoPlayUrl);

        // 组装Observable处理链
        urlObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(playUrl -> checkPlayUrl(entity, playUrl))
                .flatMap(playUrl -> verifyLearning(isCheck, entity, playUrl))
                .filter(flag -> flag)
                .flatMap(flag -> confirmStart(isStart, flag))
                .filter(flag -> flag)
                .subscribe(new ObserverAdapter<Boolean>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so disposeLoadTask can stop the chain while the URL request, the
                        // confirm dialog or the face-sign is still pending.
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Boolean aBoolean) {
                        // The entity becomes current only here, so a cancelled or failed load
                        // leaves the previous video selected. selectVideo runs before initPlayer
                        // because initPlayer and the adapter both read currentEntity.
                        disposeLoadTask();
                        LoadingDialog.dis();
                        currentEntity = entity;
                        intentData.selectVideo(currentEntity);
                        initPlayer();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error only closes the loading dialog; currentEntity and the running
                        // player are left as they were.
                        super.onError(e);
                        disposeLoadTask();
                        LoadingDialog.dis();
                    }
                });
    }

    // 保存播放地址：地址为空时提示失败并返回false
    private boolean checkPlayUrl(VideoEntity entity, String playUrl) throws Exception {
        // The URL is written back even when empty; a non-empty one lets the next load of this
        // entity skip the network request through Observable.just, while an empty one makes the
        // next load request it again.
        entity.setPlayUrl(playUrl);
        boolean isValid = !TextUtils.isEmpty(playUrl);
        // Returning false makes the filter end the chain with no onNext, so nothing after this
        // step runs.
        if (!isValid) {
            LoadingDialog.dis();
            showToast("播放地址获取失败");
        }
        return isValid;
    }

    /**
     * 验证学习合法性
     *
     * @param isCheck           是否检查
     * @param entity            视频实体
     * @param videoUrl 视频下载地址
     * @return 需要检查时返回dialog确认结果的可观察源，否则返回一个true的可观察源
     */
    private ObservableSource<Boolean> verifyLearning(boolean isCheck, VideoEntity entity, String videoUrl) throws Exception {
        // The loading dialog is closed before a confirm dialog can appear over it. The prompt runs
        // only when records are allowed and isCheck is true; the automatic move to the next video
        // passes false, so consecutive videos start without a prompt.
        LoadingDialog.dis();
        return intentData.isLearnRecordAllowed() && isCheck
                ? this.createConfirmObservable(entity)
                : Observable.just(true);
    }

    /**
     * 确认是否开始
     *
     * @param isStart 是否需要拉起人脸识别
     * @param flag    上一步的结果
     * @return 需要时返回人脸识别结果的可观察源，否则返回一个true的可观察源
     */
    private ObservableSource<Boolean> confirmStart(boolean isStart, Boolean flag) throws Exception {
        // flag is always true here because the filter before this step drops false. The face-sign
        // runs only when records are allowed and isStart is true; list taps and the first load
        // pass true, the automatic move to the next video passes false.
        LoadingDialog.dis();
        return intentData.isLearnRecordAllowed() && isStart
                ? this.createFaceSignObservable(true)
                : Observable.just(true);
    }

    public final void onAllLearned() {
        // Unlocks the next item, then reopens the play button, double-tap, seek bar and position
        // gestures that the face-sign flow and initPlayer locked. clearCache drops the saved
        // positions of every video in the store, not only the current one's key. lockView and
        // gestureController are dereferenced directly, so this needs a prior initPlayer.
        intentData.unlockNextVideo();
        refreshAdapter();
        setControlsEnabled(true);
        lockView.setProgressSeekBarEnable(true);
        gestureController.setCanChangePosition(true);
        // 清空播放进度缓存
        this.clearCache();
    }

    private void onLoadCancel(DialogInterface dialog) {
        // Disposing here stops the pending URL request, so none of the later steps run for a load
        // the user cancelled.
        disposeLoadTask();
    }

    public final Observable<Boolean> createConfirmObservable(VideoEntity entity) {
        // Observable.create runs this body once per subscriber, so the dialog appears when flatMap
        // subscribes. The dialog cannot be cancelled by touch or back, so only the two buttons end
        // the stream; each emits exactly one value and completes, which lets the flatMap finish.
        return Observable.create(emitter -> {
            MsgDialog builder = new MsgDialog(getActivity());
            builder.setMsg(entity.buildPrompt());
            builder.getMsgView().setGravity(Gravity.CENTER);
            builder.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
            builder.setCanceledOnTouchOutside(false);
            builder.setCancelable(false);
            builder.setCancel("取消");
            builder.setOk("学习");
            builder.show(new MsgDialog.BtnClickCallBack() {
                @Override
                public void ok() {
                    emitter.onNext(true);
                    emitter.onComplete();
                }

                @Override
                public void cancel() {
                    emitter.onNext(false);
                    emitter.onComplete();
                }
            });
        });
    }

    public final Observable<Boolean> createFaceSignObservable(boolean isStart) {
        // The signing flag is set when the observable is built, before anyone subscribes.
        // onFaceSignResult clears it only on its cancel path; the success, blocked-time and
        // daily-limit paths leave it set.
        intentData.setSigning(true);
        return Observable.create(emitter -> startFaceSign(isStart, emitter));
    }

    // 拉起人脸识别
    private void startFaceSign(boolean isStart, ObservableEmitter<Boolean> emitter) throws Exception {
        // This local intentData shadows the field, which is reached as this.intentData; the
        // session's learn time is passed to the face-sign screen along with whether this is the
        // starting sign.
        FaceSignIntentData intentData = new FaceSignIntentData();
        intentData.setFirst(isStart);
        intentData.setLearnTime(this.intentData.getLearnTime());
        // The result arrives in the lambda rather than in onActivityResult, and the lambda carries
        // the emitter, so the waiting Rx chain resumes only when the face-sign screen closes.
        getAvoidHelper().startForResult(
                VideoFaceSignActivity.createIntent(getActivity(), intentData),
                (requestCode, resultCode, data) -> onFaceSignResult(isStart, emitter, requestCode, resultCode, data)
        );
    }

    private void onFaceSignResult(boolean isStart, ObservableEmitter<Boolean> emitter,
            int requestCode, int resultCode, Intent data) {
        // Success needs RESULT_OK and a result whose learn time is not null; any other outcome,
        // backing out included, falls through to the cancel path at the end, which clears the
        // signing flag and emits false.
        if (resultCode == RESULT_OK) {
            FaceSignResult response = data.getParcelableExtra("t_extra_result");
            if (response != null && response.getLearnTime() != null) {
                // Each successful sign opens a new session: start time now, no end time, no
                // photo path, and the check photo taken from the server result.
                intentData.getLearnTime().setStartTime(DateUtils.getCurrentDate());
                intentData.getLearnTime().setEndTime(null);
                intentData.getLearnTime().setCheckPhotos(response.getLearnTime().getCheckPhotos());
                intentData.getLearnTime().setPhotoPath(null);
                // The learned seconds are reset only for a sign during or at the end of study, not for the
                // first sign that starts the video.
                if (!isStart) {
                    intentData.getLearnTime().setLearningTime(0);
                }

                if (response.getVideoConfig() != null) {
                    // Long.MAX_VALUE is copied as a marker together with an open flag of 0.
                    // Elsewhere it stops progress uploads and unlocks every list item.
                    if (response.getVideoConfig().getVideoId() == Long.MAX_VALUE) {
                        intentData.getVideoConfig().setVideoId(Long.MAX_VALUE);
                        intentData.getVideoConfig().setOpenFlag(0);
                    }

                    // Historical and today-remaining times are copied whenever the result has a
                    // video config, whether or not the marker id was set.
                    intentData.getVideoConfig().setHistoricalTime(response.getVideoConfig().getHistoricalTime());

                    intentData.getVideoConfig().setTodayRemainingTime(response.getVideoConfig().getTodayRemainingTime());
                }
                // 同步学习记录
                syncRecord(true, lastPosition);
                // 更新列表数据
                refreshAdapter();

                // 检查当前时间是否处于禁止学习时间段
                String stringBeginTime = intentData.getVideoConfig().getDisableTimeIntervalBegin();
                // Before this check the session is force-synced at lastPosition and the list
                // redrawn, so a new marker id already shows every row unlocked. The disabled
                // window is applied only when both its begin and end strings are non-empty.
                String stringEndTime = intentData.getVideoConfig().getDisableTimeIntervalEnd();
                if (!TextUtils.isEmpty(stringBeginTime) && !TextUtils.isEmpty(stringEndTime)) {
                    String currentTime = DateUtils.getCurrentTime();
                    // The times are compared as strings, so this is only correct when the config
                    // values and the current time share one zero-padded format. A window whose begin
                    // sorts after its end wraps past midnight and uses OR: with begin "22:00" and end
                    // "06:00", "23:30" and "05:00" are blocked and "12:00" is allowed.
                    if (DateUtils.isInWindow(currentTime, stringBeginTime, stringEndTime)) {
                        // OK posts ActivityFinish on EventBus and opens the home page. The return
                        // skips emitting, so the subscriber gets no value and the signing flag
                        // stays set.
                        DialogUtils.showMessage(getActivity(), "当前时间处于禁止学习时间段", new MsgDialog.BtnClickCallBack() {
                            @Override
                            public void ok() {
                                EventBus.getDefault().post(new ActivityFinish());
                                startActivity(HomeActivity.createIntent(getActivity()));
                            }
                        });
                        return;
                    }
                }

                // 每日学习完毕
                if (intentData.getVideoConfig().getTodayRemainingTime() <= 0) {
                    // The same exit is taken when today's remaining time is zero or below; it runs
                    // after the window check, so a blocked window takes precedence over the daily
                    // limit.
                    DialogUtils.showMessage(getActivity(), "您今日已学满每日最大学时270分钟", new MsgDialog.BtnClickCallBack() {
                        @Override
                        public void ok() {
                            EventBus.getDefault().post(new ActivityFinish());
                            startActivity(HomeActivity.createIntent(getActivity()));
                        }
                    });
                    return;
                }

                // 继续学习
                emitter.onNext(true);
                // Emitting true lets the waiting chain or subscriber continue playback; the
                // signing flag is left set on this path.
                emitter.onComplete();
                return;
            }
        }
        // The cancel path clears the signing flag and emits false, which the load chain filters
        // out and the subscribe callbacks ignore.
        intentData.setSigning(false);
        // 取消
        emitter.onNext(false);
        emitter.onComplete();
    }

    public final void initPlayer() {
        // Releasing the player and detaching the old controller first keeps the new controller's
        // components from being stacked on the previous video's; each call builds a new controller
        // and progress view and replaces the fields that point at them.
        player.release();
        player.setVideoController(null);

        gestureController = new StandardVideoController(this);
        gestureController.setEnableOrientation(false);

        // 封面面板
        PrepareView prepareView = new PrepareView(this);
        prepareView.setClickStart();
        // The cover image is loaded from currentEntity into the prepare panel's thumb view, so
        // currentEntity must already be set to the new video.
        Glide.with(getActivity())
                .load(currentEntity.getCoverPicturePath())
                .into((ImageView) prepareView.findViewById(R.id.thumb));
        gestureController.addControlComponent(prepareView);

        // 播放结束面板
        gestureController.addControlComponent(new CompleteView(getActivity()));

        // 错误面板
        gestureController.addControlComponent(new ErrorView(getActivity()));

        // 标题面板
        TitleView titleView = new TitleView(getActivity());
        titleView.setTitle(StringUtils.orEmpty(currentEntity.getVideoResourcesName()));
        gestureController.addControlComponent(titleView);

        // 进度条
        lockView = new ProgressVodControlView(getActivity());
        // While records are allowed, the seek bar and position gestures are off, so the position
        // can only advance by playing; onAllLearned and onResumeConfirmed turn them back on.
        lockView.setProgressSeekBarEnable(!intentData.isLearnRecordAllowed());
        // The lock click and progress callbacks are the two entry points into checkLearnProgress
        // during playback, and the progress callback also drives syncRecord.
        lockView.setOnPlayLockClickCallback(this::onLockClick);
        lockView.setOnProgressCallback(this::onProgressUpdate);
        gestureController.addControlComponent(lockView);

        // 手势控制
        gestureController.addControlComponent(new GestureView(this));

        gestureController.setDoubleTapTogglePlayEnabled(true);
        gestureController.setCanChangePosition(!intentData.isLearnRecordAllowed());

        // 使用ExoMediaPlayer解码，而非Android sdk系统的mediaPlayer
        player.setPlayerFactory(ExoMediaPlayerFactory.create());
        player.setVideoController(gestureController); //设置控制器
        // The URL is set after the player factory and controller. Starting leads to
        // STATE_PREPARED, where the state listener seeks to the cached position.
        player.setUrl(currentEntity.getPlayUrl());
        player.setOnStateChangeListener(stateListener);
        player.start();
        refreshAdapter();
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onBackButtonClick(View view) {
        this.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The player gets the first chance to consume back; handleExit runs only when it does not,
        // or when no player view exists.
        if (player == null || !player.onBackPressed()) {
            handleExit();
        }
    }

    // 处理页面退出事件
    public final void handleExit() {
        // Playback pauses before the exit decision. When records are allowed and
        // hasMinimumLearnTime returns true, leaving requires a face-sign: on true,
        // onCompleteConfirmed runs the completion check with a loading dialog and then finishes;
        // on false nothing follows, so the page stays with controls locked. In every other case
        // the page finishes at once.
        if (player.isPlaying()) {
            player.pause();
        }
        if (intentData != null && currentEntity != null && intentData.isLearnRecordAllowed()) {
            if (!intentData.hasMinimumLearnTime()) {
                this.finish();
                return;
            }
            // 拉起人脸识别界面
            setControlsEnabled(false);
            // The subscription is added to the activity's disposable container rather than kept in
            // a field.
            getDisposable().add(createFaceSignObservable(false).subscribe(this::onCompleteConfirmed));
        } else {
            this.finish();
        }
    }

    private void onCompleteConfirmed(Boolean confirmed) throws Exception {
        // Passing true makes the check show a loading dialog and finish the page after the tip is
        // shown and confirmed, or after an error.
        if (confirmed) {
            checkCompleteOnlineLearn(true);
        }
    }

    /**
     * Worked example: duration 125400 ms and position 122600 ms give dur 125 and second 122 by
     * integer division; 125 − 122 = 3 is at most 3, so lastPosition snaps to 125. A negative
     * position or a zero duration leaves these fields and the tick count alone, yet the learn-time
     * recording and both checks below still run on every callback.
     */
    private void onProgressUpdate(int duration, int position) {
        long second = position / 1000;
        long dur = duration / 1000;
        Log.e("VideoPlayer2", "progress--" + second + "/" + (dur));
        if (position >= 0 && duration > 0) {
            lastPosition = (int) second; // 当前播放到的时间
            endSecond = (int) dur;
            if (endSecond - lastPosition <= 3) lastPosition = endSecond;
            progressTickCount++;
        }

        // Every callback records local learn time, may start a face-sign through
        // checkLearnProgress(false) and may queue a record through syncRecord.
        intentData.recordLocalLearnTime();
        checkLearnProgress(false);
        syncRecord(false, lastPosition);
    }

    public final void syncRecord(boolean isForce, int position) {
        Log.e("VideoPlayer2", "syncVideoIdRecord isForce:" + isForce + ",position:" + position);
        // A forced call skips the tick threshold; otherwise, with the count at 59 nothing is
        // queued and the 60th valid callback queues a record. The count resets only when a task is
        // queued, so while the position is 0 or the marker is set it keeps growing and every call
        // re-runs this check.
        if (isForce || progressTickCount >= 60) {
            if (intentData.isLearnRecordAllowed()) {
                // No record is queued for position 0, or while the video id holds the
                // Long.MAX_VALUE marker that the face-sign result can set.
                if (position > 0 && intentData.getVideoConfig().getVideoId() != Long.MAX_VALUE) {
                    // The request carries the video id, subject type and position in seconds as
                    // strings; TaskScheduler owns the task from here, so no result comes back to
                    // this activity.
                    Task task = new Task();
                    task.setRequest(new VideoRecordRequest(
                            String.valueOf(currentEntity.getId()),
                            intentData.getSubjectType(),
                            String.valueOf(position)));
                    TaskScheduler.getInstance().addTask(task);
                    progressTickCount = 0;
                }
            }
        }
    }

    private void onLockClick() {
        // The lock click re-runs the learn-time check, which may start a face-sign if the learn
        // time is complete.
        checkLearnProgress(false);
    }

    @Override
    public void resumePlayer() {
        // While the play button is locked during a face-sign, or after one was declined, resume is
        // refused, so playback stays paused until setControlsEnabled(true) unlocks it.
        if (player != null && lockView != null) {
            if (lockView.isPlayBtnLock()) {
                return;
            }

            player.resume();
        }
    }

    public final void checkLearnProgress(boolean isCompleted) {
        // Without learning records, only completion matters and it moves straight to the next
        // video with no prompt or face-sign. With records, completion either unlocks and advances,
        // or on the last video finishes the section, with or without a face-sign first; during
        // playback a face-sign is forced once isLearnTimeComplete returns true.
        if (intentData == null) {
            return;
        }
        if (!intentData.isLearnRecordAllowed()) {
            // 不允许学习记录限制时，完播进入下一个视频
            if (isCompleted) {
                refreshAdapter();
                if (intentData.hasNextVideo()) {
                    loadEntity(intentData.getNextVideo(), false, false);
                } else {
                    // 最后一个视频播放完毕
                    showToast("本节所有视频已学完");
                }
            }
            return;
        }
        if (isCompleted) {
            // 学习记录允许时，完播尝试进入下一个视频，或结束人脸识别
            if (intentData.hasNextVideo()) {
                // onAllLearned runs before the forced sync, so the next row is unlocked and the
                // position cache cleared. The sync then records lastPosition, which
                // onProgressUpdate snapped to the end near the finish, before the next video loads
                // without prompts.
                onAllLearned();
                syncRecord(true, lastPosition);
                loadEntity(intentData.getNextVideo(), false, false);
            } else {
                // 最后一个视频播放完毕
                if (!intentData.hasMinimumLearnTime()) {
                    // The event is posted only when the video id is not the marker; onAllLearned
                    // and the completion check run either way. checkCompleteOnlineLearn(false)
                    // shows no loading dialog and never finishes the page, even when its tip is
                    // confirmed.
                    if (intentData.getVideoConfig().getVideoId() != Long.MAX_VALUE) {
                        EventBus.getDefault().post(new LastVideoPlayCompleteEvent(intentData.getSubjectType(), currentEntity == null ? -1L : currentEntity.getId()));
                    }
                    onAllLearned();
                    showToast("本节所有视频已学完");
                    checkCompleteOnlineLearn(false);
                } else {
                    // Here the last video ends with enough learn time, so a closing face-sign is
                    // needed; playback pauses and controls lock until onLearnCompleteConfirmed
                    // runs on its result.
                    intentData.setSigning(true);
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    setControlsEnabled(false);
                    getDisposable().add(createFaceSignObservable(false).subscribe(this::onLearnCompleteConfirmed));
                }
            }
        } else {
            // Mid-playback, once the learn time is complete, the video pauses and locks until a
            // face-sign succeeds; onResumeConfirmed then resumes it.
            if (intentData.isLearnTimeComplete()) {
                intentData.setSigning(true);
                if (player.isPlaying()) {
                    player.pause();
                }
                setControlsEnabled(false);
                getDisposable().add(createFaceSignObservable(false).subscribe(this::onResumeConfirmed));
            }
        }
    }

    private void onResumeConfirmed(Boolean confirmed) throws Exception {
        // On false nothing happens, so the video stays paused and locked; tapping the paused
        // current row re-runs this check. Seek controls reopen and the completion check runs only
        // when records are no longer allowed after the sign.
        if (confirmed) {
            player.resume();
            refreshAdapter();
            setControlsEnabled(true);
            if (!intentData.isLearnRecordAllowed()) {
                lockView.setProgressSeekBarEnable(true);
                gestureController.setCanChangePosition(true);
                checkCompleteOnlineLearn(false);
            }
        }
    }

    public final void checkCompleteOnlineLearn(boolean showLoading) {
        Log.e("VideoPlayer2", "checkCompleteOnlineLearn:" + showLoading + "," + (intentData != null) + "," + intentData.isLearnRecordAllowed());
        // Any earlier check is disposed so only one result shows a tip. With showLoading, the
        // loading dialog cannot be cancelled, and its dismissal disposes the request through
        // onCheckDismissed.
        disposeCheckTask();
        if (showLoading) {
            LoadingDialog dialog = LoadingDialog.build(getActivity());
            dialog.setCancelable(false);
            dialog.show("加载中", this::onCheckDismissed);
        }
        Log.e("VideoPlayer2", "结束学习：网络请求");
        // The today-detail response is mapped to HomeLearnTime on the io scheduler and delivered
        // on the main thread, where the tip and finish logic run.
        RetrofitClient.createService(TodayApi.class)
                .getTodayDetail(RequestBodyFactory.createRequestBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(HomeJson::parserLearnTime)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<HomeLearnTime>(getActivity(), false) {
                    public void finishIfRequested() {
                        // Only the exit path passes showLoading true, so a check started by
                        // playback completion never closes the page through this method.
                        if (showLoading) {
                            VideoPlayerActivity2.this.finish();
                        }
                    }

                    // 根据剩余学时给出提示
                    public void showCompleteTip(HomeLearnTime time, boolean finishOnConfirm) {
                        Log.e("VideoPlayer2", "onCheckCompleteOnlineLearn");
                        // A null learn time shows no tip, and the page closes only on the exit
                        // path.
                        if (time == null) {
                            finishIfRequested();
                            return;
                        }
                        // A subject type not matching the configured subject-four value, null
                        // included, takes the subject-one branch. Example: subject four with
                        // online-four 0, offline-four 30, online-one 0 and repair-one 0 picks the
                        // first subject-four message. If every branch misses, such as subject four
                        // with all four-times, online-one and repair-one at 0 but offline-one
                        // above 0, the default message set above stays.
                        boolean isSubjectFour = XPXTApp.getConfig().subjectFourValue
                                .equalsIgnoreCase(intentData.getSubjectType());
                        String message = "网络学时已完成，重复观看视频不计时，请学习面授";
                        if (isSubjectFour) {
                            if (time.getOnLineSurplusLearningTime4() > 0) {
                                message = null;
                            } else if (time.getOfflineSurplusLearningTime4() > 0) {
                                if (time.getOnLineSurplusLearningTime1() <= 0 && time.getRepairTime1() <= 0) {
                                    message = "科目四网络学时已完成，重复观看视频不计时，请学习面授";
                                } else {
                                    message = "科目四网络学时已完成，重复观看视频不计时，请学习面授和科目一学时";
                                }
                            } else if (time.getOnLineSurplusLearningTime1() > 0 || time.getRepairTime1() > 0) {
                                message = "科目四学时已完成，重复观看视频不计时，请学习科目一学时";
                            } else if (time.getOfflineSurplusLearningTime1() <= 0) {
                                message = "科目一科目四规定学时已完成";
                            }
                        } else if (time.getOnLineSurplusLearningTime1() > 0) {
                            message = null;
                        } else if (time.getOfflineSurplusLearningTime1() > 0) {
                            if (time.getOnLineSurplusLearningTime4() <= 0 && time.getRepairTime4() <= 0) {
                                message = "科目一网络学时已完成，重复观看视频不计时，请学习面授";
                            } else {
                                message = "科目一网络学时已完成，重复观看视频不计时，请学习面授和科目四学时";
                            }
                        } else if (time.getOnLineSurplusLearningTime4() > 0 || time.getRepairTime4() > 0) {
                            message = "科目一学时已完成，重复观看视频不计时，请学习科目四学时";
                        } else if (time.getOfflineSurplusLearningTime4() <= 0) {
                            message = "科目一科目四规定学时已完成";
                        }
                        // A null message, set when online time remains, shows no dialog; otherwise
                        // the dialog closes the page on OK only when finishOnConfirm is true.
                        if (!TextUtils.isEmpty(message)) {
                            DialogUtils.showMessage(getActivity(), message, new MsgDialog.BtnClickCallBack() {
                                @Override
                                public void ok() {
                                    if (finishOnConfirm) {
                                        VideoPlayerActivity2.this.finish();
                                    }
                                }
                            });
                        } else {
                            finishIfRequested();
                        }
                    }

                    @Override
                    public void onNext(@NonNull HomeLearnTime time) {
                        disposeCheckTask();
                        LoadingDialog.dis();
                        showCompleteTip(time, showLoading);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After the adapter's own error handling, the loading dialog closes and
                        // the exit path still finishes the page, so a failed request does not
                        // block leaving.
                        super.onError(e);
                        disposeCheckTask();
                        LoadingDialog.dis();
                        finishIfRequested();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so disposeCheckTask can stop this request when a new check starts
                        // or the loading dialog is dismissed.
                        checkDisposable = d;
                    }
                });
    }

    private void onCheckDismissed(DialogInterface dialog) {
        disposeCheckTask();
    }

    public final void setControlsEnabled(boolean enabled) {
        // This toggles only the play-button lock and double-tap play toggling; the seek bar and
        // position gestures are handled by their callers. Both views may be null before the first
        // initPlayer.
        if (enabled) {
            if (lockView != null) {
                lockView.setPlayBtnLock(false);
            }
            if (gestureController != null) {
                gestureController.setDoubleTapTogglePlayEnabled(true);
            }
        } else {
            if (lockView != null) {
                lockView.setPlayBtnLock(true);
            }
            if (gestureController != null) {
                gestureController.setDoubleTapTogglePlayEnabled(false);
            }
        }
    }

    // 播放进度缓存
    public final void saveProgress(String state) {
        // Positions are stored in milliseconds as strings under the video id, and only move
        // forward: with 90000 stored, a later 30000 after a rewind is not written. Completion
        // removes the key so the next play starts at 0. An unparsable stored value throws
        // NumberFormatException, which is caught, so nothing is written for that call.
        try {
            if (currentEntity != null) {
                PreferenceUtils cacheUtils = PreferenceUtils.getInstance(getApplicationContext(), "XPXTVideoPlayCache");
                if ("STATE_PLAYBACK_COMPLETED".equals(state)) {
                    cacheUtils.remove(String.valueOf(currentEntity.getId()));
                    Log.e("VideoPlayer2", "视频进度--【" + currentEntity.getId() + "】存储了历史播放点:" + 0 + "(播放完成清0)");
                } else {
                    String positionStr = cacheUtils.get(String.valueOf(currentEntity.getId()));
                    long position = TextUtils.isEmpty(positionStr) ? 0 : Long.parseLong(positionStr);
                    long currentPosition = player.getCurrentPosition();
                    if (currentPosition > position) {
                        cacheUtils.putString(String.valueOf(currentEntity.getId()), String.valueOf(currentPosition));
                        Log.e("VideoPlayer2", "视频进度--" + currentEntity.getId() + "】存储了历史播放点:" + currentPosition + "[" + state + "]");
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // 恢复播放进度
    public final void seekToSavedPosition() {
        // An empty, zero or unparsable stored value leaves playback at the start; only a positive
        // value triggers a seek.
        try {
            if (currentEntity != null) {
                String positionStr = PreferenceUtils.getInstance(getApplicationContext(), "XPXTVideoPlayCache").get(String.valueOf(currentEntity.getId()));
                Log.e("VideoPlayer2", "视频进度--【" + currentEntity.getId() + "】获取到历史播放点:" + positionStr);
                if (!TextUtils.isEmpty(positionStr)) {
                    long position = Long.parseLong(positionStr);
                    if (position > 0) {
                        player.seekTo(position);
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // 清空缓存
    public final void clearCache() {
        // Clears every key in the play-position store, so all videos in it lose their saved
        // points.
        PreferenceUtils cacheUtils = PreferenceUtils.getInstance(getApplicationContext(), "XPXTVideoPlayCache");
        cacheUtils.clear();
    }

    public final BaseVideoView.OnStateChangeListener stateListener = new BaseVideoView.SimpleOnStateChangeListener() {
        @Override
        public void onPlayStateChanged(int playState) {
            // Error releases the player and keeps the last position; prepared restores the cached
            // position. Completion removes the cached point first and then runs the completion
            // logic, which may load the next video; it does not redraw the list itself. Every
            // other state, such as buffering, redraws the list and tries to save the position.
            switch (playState) {
                case VideoView.STATE_ERROR:
                    player.release();
                    refreshAdapter();
                    saveProgress("STATE_ERROR");
                    showToast("播放错误");
                    break;
                case VideoView.STATE_PREPARED:
                    refreshAdapter();
                    seekToSavedPosition(); // 恢复上次的播放点
                    break;
                case VideoView.STATE_PLAYING:
                    refreshAdapter();
                    saveProgress("STATE_PLAYING");
                    break;
                case VideoView.STATE_PAUSED:
                    refreshAdapter();
                    saveProgress("STATE_PAUSED");
                    break;
                case VideoView.STATE_PLAYBACK_COMPLETED:
                    saveProgress("STATE_PLAYBACK_COMPLETED");
                    checkLearnProgress(true);
                    break;
                default:
                    refreshAdapter();
                    saveProgress("default");
                    break;
            }
        }

        @Override
        public void onPlayerStateChanged(int playerState) {

        }
    };

    public final void disposeLoadTask() {
        // Both helpers null the field after disposing, so later calls find nothing pending and a
        // repeated call does nothing more.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        loadDisposable = null;
    }

    public final void disposeCheckTask() {
        if (checkDisposable != null && !checkDisposable.isDisposed()) {
            checkDisposable.dispose();
        }
        checkDisposable = null;
    }

    private void onLearnCompleteConfirmed(Boolean confirmed) throws Exception {
        // On confirmation the event is posted only if records are still allowed and the id is not
        // the marker; the section then ends as in the no-sign branch of checkLearnProgress. On
        // false nothing happens, leaving playback paused and locked.
        if (confirmed) {
            if (intentData.isLearnRecordAllowed()) {
                if (intentData.getVideoConfig().getVideoId() != Long.MAX_VALUE) {
                    EventBus.getDefault().post(new LastVideoPlayCompleteEvent(intentData.getSubjectType(), currentEntity == null ? -1L : currentEntity.getId()));
                }
            }
            onAllLearned();
            showToast("本节所有视频已学完");
            checkCompleteOnlineLearn(false);
        }
    }

    /**
     * Rows are built from the intent data's video list, and convert reads the activity's fields,
     * so refreshAdapter is needed after any change to the current entity, the play state or the
     * config video id.
     */
    public class VideoListAdapter extends BaseQuickAdapter<VideoEntity, BaseViewHolderEx> {

        public VideoListAdapter(List<VideoEntity> dataList) {
            super(R.layout.item_video_player, dataList);
        }

        @Override
        public void convert(BaseViewHolderEx holder, VideoEntity entity) {
            holder.setText(R.id.name, StringUtils.orEmpty(entity.getVideoResourcesName()));

            final boolean isCurrentSelectVideo = currentEntity != null && currentEntity.getId() == entity.getId();
            // The playing state is read at bind time, so a row shows it only after a refresh; the
            // state listener refreshes on most play-state changes.
            final boolean isCurrentSelectVideoPlaying = player.isPlaying();
            // Video ids are compared with the config video id, which marks the unlocked video.
            // With video id 105, id 106 is locked, 105 is playable and 104 is shown as watched.
            // Long.MAX_VALUE leaves nothing locked and makes every item playable.
            final boolean isLocked = intentData != null && intentData.getVideoConfig() != null && entity.getId() > intentData.getVideoConfig().getVideoId();
            final boolean isCompletedLocked = intentData != null && intentData.getVideoConfig() != null
                    && (intentData.getVideoConfig().getVideoId() == Long.MAX_VALUE || entity.getId() == intentData.getVideoConfig().getVideoId());
            final boolean isWatchedLocked = intentData != null && intentData.getVideoConfig() != null && intentData.getVideoConfig().getVideoId() != Long.MAX_VALUE && entity.getId() < intentData.getVideoConfig().getVideoId();

            // The current video while playing wins over everything. An unlocked row that is the
            // config video, or any row under the marker, gets the play icon with status hidden; a
            // watched row is grey with a check-mark icon and status shown; the last plain branch
            // is reached only when intentData or its video config is null. A locked row is grey
            // with a lock icon.
            if (isCurrentSelectVideo && isCurrentSelectVideoPlaying) {
                holder.setTextColor(R.id.name, 0xFF333333);
                holder.setImageResource(R.id.arrow, R.drawable.icon_play_resume_new);
                holder.setGone(R.id.status, true);
            } else if (!isLocked) {
                if (isCompletedLocked) {
                    holder.setTextColor(R.id.name, 0xFF333333);
                    holder.setImageResource(R.id.arrow, R.drawable.icon_play_pause_new);
                    holder.setGone(R.id.status, true);
                }else {
                    if(isWatchedLocked){
                        holder.setTextColor(R.id.name, 0xFFBFBFBF);
                        holder.setImageResource(R.id.arrow, R.drawable.icon_hook_gray3);
                    }else {
                        holder.setImageResource(R.id.arrow, R.drawable.icon_play_pause_new);
                        holder.setTextColor(R.id.name, 0xFF333333);
                    }
                    holder.setGone(R.id.status, false);
                }
            } else {
                holder.setTextColor(R.id.name, 0xFFBFBFBF);
                holder.setImageResource(R.id.arrow, R.drawable.icon_lock);
                holder.setGone(R.id.status, true);
            }
            // The booleans are captured at bind time, so a tap acts on the row state from the last
            // refresh.
            holder.getItemView().setOnClickListener(view -> onItemClick(isCurrentSelectVideo, isCompletedLocked, entity, view));
        }

        private void onItemClick(boolean isCurrentSelectVideo, boolean isCompletedLocked, VideoEntity entity, View view) {
            // On the current row a tap toggles pause and resume; when paused with the play button
            // locked it re-runs the learn check instead of resuming. A completed video replays,
            // and an idle player replays if a controller exists; with no controller it falls
            // through to a fresh load, but only for the config video or under the marker.
            if (isCurrentSelectVideo) {
                // 操作当前视频
                final int playState = player.getCurrentPlayState();
                switch (playState) {
                    case BaseVideoView.STATE_PLAYING:
                    case BaseVideoView.STATE_PREPARED:
                        player.pause();
                        return;
                    case BaseVideoView.STATE_PAUSED:
                        if (lockView != null && lockView.isPlayBtnLock()) {
                            checkLearnProgress(false);
                            return;
                        }
                        player.resume();
                        return;
                    case BaseVideoView.STATE_PLAYBACK_COMPLETED:
                        player.replay(true);
                        return;
                    case BaseVideoView.STATE_IDLE:
                        if (gestureController != null) {
                            player.replay(false);
                            return;
                        }
                        if (!isCompletedLocked) {
                            return;
                        }
                        break;
                    default:
                        return;
                }
            } else {
                // Other rows load only if they are the config video or the marker is set; locked
                // and watched rows ignore taps. The current video pauses first and, if the load is
                // cancelled or fails, stays paused.
                if (!isCompletedLocked) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                }
            }
            // Loads from the list always ask for confirmation and the starting face-sign, whatever
            // the previous video's state.
            loadEntity(entity, true, true);
        }
    }
}
