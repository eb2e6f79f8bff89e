/*
 * Receives the previous or next question loaded by loadAdjacentQuestion and, on success only,
 * moves the view model and redraws the owner activity.
 */
package com.brinenix.hf.xpxt.activity.favorite;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import d.j.a.a.g.z.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class QuestionLoadObserver extends ProgressObserver<RenteVelEntity> {
    private final FavoriteDetailActivity owner;
    private final boolean isNext;

    public QuestionLoadObserver(FavoriteDetailActivity owner, Activity activity, boolean isNext) {
        super(activity);
        this.owner = owner;
        this.isNext = isNext;
    }

    @Override
    public void onNext(@NonNull RenteVelEntity data) {
        owner.disposeLoadSubscription();
        owner.releaseVideo();
        // The position moves only here, after the question has arrived; onError only frees the
        // load lock, leaving the position and the screen unchanged.
        owner.viewModel.move(isNext);
        owner.questionEntity = data;
        owner.showQuestion();
        owner.updateLikeIcon();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        owner.disposeLoadSubscription();
    }

    @Override
    public void onSubscribe(Disposable d) {
        owner.loadSubscription = d;
    }
}
