/*
 * Handles the answer-submit request started by ErrorQuestionDetailActivity.submitAnswer, tracking
 * it as the activity's submitDisposable. The question is flagged submitted only on success, so
 * after a failure loadAdjacentQuestion still submits it before navigating. On success the correct
 * and wrong counters are reloaded.
 */
package com.brinenix.hf.xpxt.activity.errorquestions;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import lib.common.app.base.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class SubmitAnswerObserver extends ProgressObserver<String> {
    private final ErrorQuestionDetailActivity activity;
    private final RenteVelEntity question;

    public SubmitAnswerObserver(ErrorQuestionDetailActivity activity, Activity host, RenteVelEntity question) {
        super(host);
        this.activity = activity;
        this.question = question;
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.submitDisposable = d;
    }

    @Override
    public void onNext(@NonNull String s) {
        // The flag stops both submitAnswer and loadAdjacentQuestion from sending this answer
        // again.
        question.setSubmitted(true);
        activity.disposeSubmit();
        activity.loadCounts();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeSubmit();
    }
}
