/*
 * Applies the result of a like or unlike request for ErrorQuestionDetailActivity. Its subscription
 * becomes the activity's likeDisposable, which makes toggleLike refuse new taps until the request
 * ends. On success it writes the target state to the question and redraws the icon; on failure the
 * like state is left unchanged.
 */
package com.brinenix.hf.xpxt.activity.errorquestions;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import lib.common.app.base.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class LikeObserver extends ProgressObserver<String> {

    private final ErrorQuestionDetailActivity activity;
    /**
     * Target state: true after an add request, false after a remove.
     */
    private final boolean like;
    private final RenteVelEntity question;

    public LikeObserver(ErrorQuestionDetailActivity activity, Activity host, boolean like) {
        super(host);
        this.activity = activity;
        this.like = like;
        this.question = activity.currentQuestion;
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.likeDisposable = d;
    }

    @Override
    public void onNext(@NonNull String s) {
        activity.disposeLike();
        // The question shown when this observer was created is captured, so the state goes to the
        // question that was liked.
        question.setLikeState(
                like ? XPXTApp.getInstance().trueValue : XPXTApp.getInstance().falseValue);
        // The icon reflects the activity's current question, so it only changes on screen when
        // that is still the liked one.
        activity.updateLikeIcon();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // The handle is cleared on failure so the user can tap again.
        activity.disposeLike();
    }
}
