/*
 * Handles the result of a favorite add or remove started by toggleLike, and applies the new like
 * state only after the server answers.
 */
package com.brinenix.hf.xpxt.activity.favorite;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import d.j.a.a.e.FavoriteEvent;
import d.j.a.a.g.z.ProgressObserver;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

public class LikeObserver extends ProgressObserver<String> {
    private final FavoriteDetailActivity owner;
    private final boolean like;
    /**
     * Captured at construction, so the result lands on the question the request was sent for, even
     * if the owner has moved on.
     */
    private final RenteVelEntity question;

    public LikeObserver(FavoriteDetailActivity owner, Activity activity, boolean like) {
        super(activity);
        this.owner = owner;
        this.like = like;
        this.question = owner.questionEntity;
    }

    @Override
    public void onNext(@NonNull String s) {
        // The lock is freed first so the next toggle can start. On error the lock is freed too,
        // but the like value stays unchanged.
        owner.disposeLikeSubscription();

        question.setLikeValue(like
                ? XPXTApp.getInstance().trueValue
                : XPXTApp.getInstance().falseValue);
        owner.updateLikeIcon();
        EventBus.getDefault().post(new FavoriteEvent());
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        owner.disposeLikeSubscription();
    }

    @Override
    public void onSubscribe(Disposable d) {
        owner.likeSubscription = d;
    }
}
