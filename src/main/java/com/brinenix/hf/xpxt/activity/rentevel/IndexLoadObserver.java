/*
 * Installs the single question returned by a jump to a chosen index. On subscribe it takes the
 * activity's load slot, so other loads see a task in flight. On success or failure it clears that
 * slot and dismisses the loading dialog that the jump opened.
 */
package com.brinenix.hf.xpxt.activity.rentevel;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import app.common.base.core.dialog.LoadingDialog;
import app.common.base.core.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class IndexLoadObserver extends ProgressObserver<List<RenteVelEntity>> {
    private final int index;
    private final RenteVelListActivity activity;

    public IndexLoadObserver(RenteVelListActivity activity, Activity context, int index) {
        super(context);
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.loadDisposable = d;
    }

    @Override
    public void onNext(@NonNull List<RenteVelEntity> renteVelEntities) {
        activity.disposeLoadTask();
        LoadingDialog.dismiss();
        activity.releaseVideos();
        activity.exerciseController.setCurrent(index);
        activity.questionAdapter.setList(renteVelEntities);
        // The list holds the jumped-to question twice, so this returns to page 0, where the user
        // answers it.
        activity.viewPager.setCurrentItem(0);
        activity.refreshCounts();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeLoadTask();
        LoadingDialog.dismiss();
    }
}
