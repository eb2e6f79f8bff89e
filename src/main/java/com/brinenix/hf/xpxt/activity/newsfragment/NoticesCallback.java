/*
 * Takes one page of notices for NoticesChannelFragment and writes it into the fragment's public
 * adapter, status view, view model and disposable fields. With progress true, the page replaces
 * the list and the full-screen status view shows content, an empty notice or an error with retry.
 * With progress false, the page is appended and the load-more footer reports complete, end or
 * failure. The page counter advances only when a page holds items.
 */
package com.brinenix.hf.xpxt.activity.newsfragment;

import android.view.View;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.news.NoticesEntity;
import com.brinenix.hf.xpxt.util.ListUtils;
import com.brinenix.hf.xpxt.util.rx.ProgressObserver;

import java.util.List;

public class NoticesCallback extends ProgressObserver<List<NoticesEntity>> {
    private final NoticesChannelFragment fragment;
    private final boolean progress;

    public NoticesCallback(NoticesChannelFragment fragment, boolean progress) {
        this.fragment = fragment;
        this.progress = progress;
    }

    /**
     * Used as the retry action of the full-screen error view, so a retry always reloads with the
     * loading screen.
     */
    private void onRetry(View v) {
        fragment.loadNotices(true);
    }

    @Override
    public void onNext(@NonNull List<NoticesEntity> news) {
        // Disposes and clears the fragment's stored handle once the page has arrived.
        fragment.cancelNoticesRequest();

        if (progress) {
            fragment.adapter.setList(news);
            if (ListUtils.isNotEmpty(news)) {
                fragment.viewModel.nextPage();
                fragment.statusView.showContent();
            } else {
                fragment.statusView.showEmpty("暂无公告");
                return;
            }
        } else if (ListUtils.isNotEmpty(news)) {
            fragment.viewModel.nextPage();
            fragment.adapter.addData(news);
        } else {
            // An empty appended page ends paging instead of completing it, so auto load-more
            // stops.
            fragment.adapter.getLoadMoreModule().setEnableLoadMore(true);
            fragment.adapter.getLoadMoreModule().loadMoreEnd();
            return;
        }

        fragment.adapter.getLoadMoreModule().setEnableLoadMore(true);
        fragment.adapter.getLoadMoreModule().loadMoreComplete();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);

        fragment.cancelNoticesRequest();

        if (progress) {
            fragment.statusView.showError("加载失败", this::onRetry);
        } else {
            // A failed append keeps the rows already shown and reports the failure in the footer
            // only.
            fragment.statusView.showContent();
            fragment.adapter.getLoadMoreModule().setEnableLoadMore(true);
            fragment.adapter.getLoadMoreModule().loadMoreFail();
        }
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable d) {
        // Stored in the fragment so cancelNoticesRequest and onDestroy can dispose this request.
        fragment.disposable = d;
    }
}
