/*
 * Handles the result of a progress-dialog jump for ErrorQuestionDetailActivity. It registers as
 * the activity's loadDisposable so the loading dialog's cancel can dispose it. On success it moves
 * the presenter to the chosen index, rebuilds the two-page pager for the fetched question and
 * refreshes counts and the like icon; on both success and failure it hides the loading dialog and
 * clears the load handle.
 */
package com.brinenix.hf.xpxt.activity.errorquestions;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import lib.common.app.base.dialog.LoadingDialog;
import lib.common.app.base.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class JumpObserver extends ProgressObserver<RenteVelEntity> {
    private final ErrorQuestionDetailActivity activity;
    /**
     * Zero-based position chosen in the progress dialog.
     */
    private final int index;

    public JumpObserver(ErrorQuestionDetailActivity activity, Activity host, int index) {
        super(host);
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.loadDisposable = d;
    }

    @Override
    public void onNext(@NonNull RenteVelEntity question) {
        activity.disposeLoad();
        LoadingDialog.hide();
        activity.releaseVideos();
        // The presenter moves only once the question has arrived, so a failed or cancelled jump
        // keeps the old position.
        activity.presenter.moveTo(index);
        activity.currentQuestion = activity.presenter.bindQuestion(question);
        // 两页展示同一题：第一页作答，第二页展示答案
        List<RenteVelEntity> list = new ArrayList<>();
        list.add(activity.currentQuestion);
        list.add(activity.currentQuestion);
        activity.pagerAdapter.setList(list);
        activity.viewPager.setCurrentItem(activity.currentPosition);

        activity.loadCounts();
        activity.updateLikeIcon();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeLoad();
        // The dialog is hidden on failure too; otherwise it would stay on screen after the request
        // has ended.
        LoadingDialog.hide();
    }
}
