/*
 * Applies the result of a like or unlike request to one question entity. While the request runs it
 * holds the activity's play slot, and toggleLike ignores taps until that slot is freed. On success
 * it writes the app's true or false value into the entity and redraws the like icon. On failure it
 * only frees the slot and leaves the status as it was.
 */
package com.brinenix.hf.xpxt.activity.rentevel;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import app.common.base.core.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class LikeObserver extends ProgressObserver<String> {
    private final boolean like;
    private final RenteVelEntity drillEntity;
    private final RenteVelListActivity activity;

    public LikeObserver(RenteVelListActivity activity, Activity context, RenteVelEntity drillEntity, boolean like) {
        super(context);
        this.activity = activity;
        this.drillEntity = drillEntity;
        this.like = like;
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.playDisposable = d;
    }

    @Override
    public void onNext(@NonNull String s) {
        activity.disposePlayTask();
        drillEntity.setLikeStatus(like
                ? XPXTApp.getInstance().trueValue
                : XPXTApp.getInstance().falseValue);
        activity.refreshLikeIcon();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposePlayTask();
    }
}
