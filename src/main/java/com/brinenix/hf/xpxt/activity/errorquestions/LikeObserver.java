package com.brinenix.hf.xpxt.activity.errorquestions;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.application.XPXTApp;

import lib.common.app.base.util.rx.ProgressObserver;

import f.a.y.b_2;

/**
 * like is the state stored once the server accepts the change. On error the old state and icon
 * stay as they were.
 */
public class LikeObserver extends ProgressObserver<String> {

    private final ErrorQuestionDetailActivity activity;
    private final boolean like;

    public LikeObserver(ErrorQuestionDetailActivity activity, Activity host, boolean like) {
        super(host);
        this.activity = activity;
        this.like = like;
    }

    @Override
    public void onSubscribe(b_2 d) {
        activity.likeDisposable = d;
    }

    @Override
    public void onNext(@NonNull String s) {
        activity.disposeLike();
        // Reads currentQuestion when the response arrives, so the state goes to whichever question
        // is shown at that moment.
        activity.currentQuestion.setLikeState(
                like ? XPXTApp.getInstance().trueValue : XPXTApp.getInstance().falseValue);
        activity.updateLikeIcon();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeLike();
    }
}
