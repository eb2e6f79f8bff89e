/*
 * Finishes a like or unlike request started by TestScoreDetailActivity.toggleLike. onSubscribe
 * stores the subscription in pendingLikeDisposable, and toggleLike ignores taps while that slot
 * holds a live request. On success the slot is cleared, the captured entity gets the configured
 * true or false like value, and the icon is redrawn. On error only the slot is cleared, so the
 * entity keeps its old value.
 */
package com.brinenix.hf.xpxt.activity.test;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class LikeSubscriber extends ProgressObserver<String> {

    private final TestScoreDetailActivity activity;
    private final RenteVelEntity entity;
    private final boolean isLiked;

    public LikeSubscriber(TestScoreDetailActivity activity, Activity context, RenteVelEntity entity, boolean isLiked) {
        super(context);
        this.activity = activity;
        this.entity = entity;
        this.isLiked = isLiked;
    }

    @Override
    public void onNext(@NonNull String value) {
        activity.cancelLike();
        this.entity.setLikeValue(isLiked ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
        activity.updateLikeIcon();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.cancelLike();
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.pendingLikeDisposable = d;
    }
}
