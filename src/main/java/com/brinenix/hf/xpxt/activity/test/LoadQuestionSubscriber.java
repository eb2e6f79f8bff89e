/*
 * Finishes loading the previous or next question for TestScoreDetailActivity.loadAdjacentQuestion.
 * It uses the same pendingJumpDisposable slot as JumpSubscriber, and loadAdjacentQuestion calls
 * cancelJump before it starts, which disposes any pending jump or adjacent load. On success it
 * closes the dialog, steps helper one question in the direction set by isNext and redraws. On
 * error it closes the dialog and reloads the counts without moving helper.
 */
package com.brinenix.hf.xpxt.activity.test;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class LoadQuestionSubscriber extends ProgressObserver<RenteVelEntity> {

    private final TestScoreDetailActivity activity;
    private final boolean isNext;

    public LoadQuestionSubscriber(TestScoreDetailActivity activity, Activity context, boolean isNext) {
        super(context);
        this.activity = activity;
        this.isNext = isNext;
    }

    @Override
    public void onNext(@NonNull RenteVelEntity entity) {
        activity.cancelJump();
        LoadingDialog.dismiss();
        activity.helper.move(isNext);
        activity.showQuestion();
        activity.loadCounts();
        activity.updateLikeIcon();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.cancelJump();
        activity.loadCounts();
        LoadingDialog.dismiss();
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.pendingJumpDisposable = d;
    }
}
