/*
 * Installs the question loaded by a previous or next step. It holds the activity's load slot while
 * running and clears it on success or error. On success it releases both video views, passes the
 * step direction to the controller, replaces the two adapter pages and refreshes the counts.
 */
package com.brinenix.hf.xpxt.activity.rentevel;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import app.common.base.core.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class NextPageObserver extends ProgressObserver<List<RenteVelEntity>> {
    private final boolean isNext;
    private final RenteVelListActivity activity;

    public NextPageObserver(RenteVelListActivity activity, Activity context, boolean isNext) {
        super(context);
        this.activity = activity;
        this.isNext = isNext;
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.loadDisposable = d;
    }

    @Override
    public void onNext(@NonNull List<RenteVelEntity> renteVelEntities) {
        activity.disposeLoadTask();
        activity.releaseVideos();
        activity.exerciseController.setLoadDirection(isNext);
        activity.questionAdapter.setList(renteVelEntities);
        // A jump returns to page 0, but this keeps the pager on whichever page the user was
        // viewing.
        activity.viewPager.setCurrentItem(activity.currentPage);
        activity.refreshCounts();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeLoadTask();
    }
}
