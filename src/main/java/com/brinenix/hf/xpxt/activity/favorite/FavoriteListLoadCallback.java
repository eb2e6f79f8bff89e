/*
 * Receives the first page of favorites for FavoriteListActivity and replaces the adapter's whole
 * list with it. It switches the status view to content, an empty message or an error with retry.
 * The empty message depends on whether a keyword was used. It stores its subscription in the
 * activity's shared disposable field, so the activity's next load can cancel it.
 */
package com.brinenix.hf.xpxt.activity.favorite;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import common.app.core.base.util.ListUtils;
import common.app.core.base.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class FavoriteListLoadCallback extends ProgressObserver<List<RenteVelEntity>> {

    public final FavoriteListActivity activity;
    public final String keyword;

    public FavoriteListLoadCallback(FavoriteListActivity activity, Activity context, String keyword) {
        super(context);
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override
    public void onNext(@NonNull List<RenteVelEntity> p) {
        FavoriteListActivity.cancelPending(activity);
        // setList replaces rather than appends, dropping rows from earlier pages or searches.
        activity.adapter.setList(p);
        if (ListUtils.isNotEmpty(p)) {
            activity.statusView.showContent();
            activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
            activity.adapter.getLoadMoreModule().loadMoreComplete();
        } else {
            // Load-more stays disabled here, so an empty result never asks for page 2.
            activity.statusView.showEmpty(TextUtils.isEmpty(keyword) ? "暂无收藏" : "无符合条件的结果");
        }
    }

    @Override
    public void onError(Throwable t) {
        super.onError(t);
        FavoriteListActivity.cancelPending(activity);
        // The retry button reruns loadFirstPage, which resets page to 1.
        activity.statusView.showError("加载失败", this::onRetryClick);
    }

    private void onRetryClick(View v) {
        FavoriteListActivity.retry(activity);
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.disposable = d;
    }
}
