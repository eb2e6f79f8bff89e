/*
 * Receives one page of sessions for FaceReserveListActivity and applies it to the activity's
 * adapter, status view and filter. In replace mode the page becomes the whole list, and in append
 * mode it is added at the end. The filter's page advances only when rows arrive. The request
 * handle is stored in the activity on subscribe and cleared on every result or error, which is
 * what the activity's onResume check reads.
 */
package com.brinenix.hf.xpxt.activity.facereserve;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.facereserve.FaceReserveEntity;

import app.shared.common.core.util.ListUtils;
import app.shared.common.core.util.ToastUtils;
import app.shared.common.core.util.observer.ProgressObserver;

import io.reactivex.disposables.Disposable;

import java.util.List;

class FaceReserveListObserver extends ProgressObserver<List<FaceReserveEntity>> {

    private final FaceReserveListActivity activity;
    /**
     * replace chooses swapping over appending; showLoading is passed on to a retry so it shows the
     * same loading view.
     */
    private final boolean replace;
    private final boolean showLoading;

    public FaceReserveListObserver(FaceReserveListActivity activity, Activity context, boolean replace, boolean showLoading) {
        super(context);
        this.activity = activity;
        this.replace = replace;
        this.showLoading = showLoading;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Lets the activity cancel this request through disposeLoad.
        activity.loadDisposable = d;
    }

    @Override
    public void onNext(@NonNull List<FaceReserveEntity> data) {
        activity.disposeLoad();
        if (replace) {
            activity.adapter.setList(data);
            // Only a non-empty first page advances the page number and re-enables load-more; an
            // empty one shows the empty view instead.
            if (ListUtils.isNotEmpty(data)) {
                activity.filter.nextPage();
                activity.statusView.showContent();
                activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
                activity.adapter.getLoadMoreModule().loadMoreComplete();
            } else {
                activity.statusView.showEmpty("暂无数据");
                // The extra toast appears only when no filter is set, where an empty list means no
                // sessions were returned at all.
                if (!activity.filter.hasFilter()) {
                    ToastUtils.show(activity.getActivity(), "暂未发布面授计划");
                }
            }
        } else {
            if (ListUtils.isNotEmpty(data)) {
                activity.filter.nextPage();
                activity.adapter.addData(data);
                activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
                activity.adapter.getLoadMoreModule().loadMoreComplete();
            } else {
                // An empty appended page marks the end of the list in the load-more footer.
                activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
                activity.adapter.getLoadMoreModule().loadMoreEnd();
            }

        }
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeLoad();
        // A failed first load shows the error view, whose tap retries in replace mode with the
        // same loading setting. A failed append keeps the rows and marks the footer as failed.
        if (replace) {
            activity.statusView.showError("加载失败", v -> retryLoad(showLoading, v));
        } else {
            activity.statusView.showContent();
            activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
            activity.adapter.getLoadMoreModule().loadMoreFail();
        }
    }

    private void retryLoad(boolean isRefresh, View v) {
        activity.loadList(isRefresh, true);
    }
}
