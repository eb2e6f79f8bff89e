/*
 * Completes the load pipeline built by VideoPlayerActivity2.playVideo: it registers its
 * subscription with the activity, and on success it makes the given video current, selects it in
 * the intent data and rebuilds the player.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.video.VideoEntity;

import shared.lib.app.core.dialog.LoadingDialog;
import shared.lib.app.core.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class VideoLoadObserver extends ProgressObserver<Boolean> {
    private final VideoPlayerActivity2 activity;
    private final VideoEntity video;

    public VideoLoadObserver(VideoPlayerActivity2 activity, Activity screen, VideoEntity video) {
        super(screen);
        this.activity = activity;
        this.video = video;

    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.loadDisposable = d;

    }

    /**
     * Only true arrives here, because playVideo filters out false before this observer, so the
     * value is not read.
     */
    @Override
    public void onNext(@NonNull Boolean passed) {
        activity.disposeLoadSubscription();
        LoadingDialog.dismissLoading();

        VideoEntity nextVideo = video;
        activity.currentVideo = nextVideo;
        activity.intentData.selectVideo(nextVideo);
        activity.setupPlayer();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeLoadSubscription();
        LoadingDialog.dismissLoading();
    }
}
