/*
 * Handles the result of jumping to a chosen question from TestScoreDetailActivity.jumpTo.
 * onSubscribe puts the subscription in the activity's pendingJumpDisposable, so cancelJump can
 * dispose it. On success it clears that slot, closes the dialog, moves helper to index and redraws
 * the question, like icon and counts. On error it only clears the slot and closes the dialog.
 */
package com.brinenix.hf.xpxt.activity.test;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class JumpSubscriber extends ProgressObserver<RenteVelEntity> {

    private final TestScoreDetailActivity activity;
    private final int index;

    public JumpSubscriber(TestScoreDetailActivity activity, Activity context, int index) {
        super(context);
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onNext(@NonNull RenteVelEntity entity) {
        activity.cancelJump();
        LoadingDialog.dismiss();
        activity.helper.moveTo(index);
        activity.showQuestion();
        activity.updateLikeIcon();
        activity.loadCounts();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.cancelJump();
        LoadingDialog.dismiss();
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.pendingJumpDisposable = d;
    }
}
