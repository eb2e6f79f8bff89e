/*
 * Receives the question fetched by the previous/next navigation chain in
 * ErrorQuestionDetailActivity and applies it to that activity's public state. Its subscription is
 * stored as the activity's loadDisposable, and that handle is what makes loadAdjacentQuestion
 * ignore further taps until this load ends. On success it moves the presenter, rebuilds the
 * two-page pager for the new question and refreshes the counts and the like icon. On failure it
 * only clears the load handle after the base observer's own error handling.
 */
package com.brinenix.hf.xpxt.activity.errorquestions;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import lib.common.app.base.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class AdjacentQuestionObserver extends ProgressObserver<RenteVelEntity> {

    private final ErrorQuestionDetailActivity activity;
    /**
     * true moves the presenter forward and false moves it back; the value is handed to
     * presenter.move once the question arrives.
     */
    private final boolean next;

    public AdjacentQuestionObserver(ErrorQuestionDetailActivity activity,
                                    Activity host, boolean next) {
        super(host);
        this.activity = activity;
        this.next = next;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Publishing the handle lets disposeLoad cancel this request and lets the in-flight check
        // in loadAdjacentQuestion see it.
        activity.loadDisposable = d;
    }

    @Override
    public void onNext(@NonNull RenteVelEntity question) {
        // Clearing the handle first reopens navigation for the next tap.
        activity.disposeLoad();
        activity.releaseVideos();
        // The presenter only moves after a successful response, so a failed request leaves the
        // current position where it was.
        activity.presenter.move(next);
        activity.currentQuestion = activity.presenter.bindQuestion(question);
        // 两页展示同一题：第一页作答，第二页展示答案
        List<RenteVelEntity> list = new ArrayList<>();
        list.add(activity.currentQuestion);
        list.add(activity.currentQuestion);
        activity.pagerAdapter.setList(list);
        // Keeps whichever page, question or answer, the user was on before the switch.
        activity.viewPager.setCurrentItem(activity.currentPosition);

        activity.loadCounts();
        activity.updateLikeIcon();

        if (activity.firstVideo != null) {
            activity.firstVideo.release();
            activity.firstVideo = null;
        }
        if (activity.secondVideo != null) {
            activity.secondVideo.release();
            activity.secondVideo = null;
        }
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeLoad();
    }
}
