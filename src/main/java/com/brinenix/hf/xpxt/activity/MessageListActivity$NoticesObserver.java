/*
 * Takes one page of notices for MessageListActivity and updates its adapter, paging state and
 * status view, with separate paths for a full reload and for an appended page. It works through
 * the activity's public fields and releases the activity's request handle through
 * cancelListRequestFrom whenever a result or an error arrives.
 */
package com.brinenix.hf.xpxt.activity;

import android.view.View;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.news.NoticesEntity;
import com.brinenix.hf.xpxt.util.ListUtils;
import com.brinenix.hf.xpxt.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class MessageListActivity$NoticesObserver extends ProgressObserver<List<NoticesEntity>> {
    public final MessageListActivity activity;
    public final boolean reload;

    public MessageListActivity$NoticesObserver(MessageListActivity activity, boolean reload) {
        this.activity = activity;
        this.reload = reload;
    }

    @Override
    public void onNext(@NonNull List<NoticesEntity> list) {
        MessageListActivity.cancelListRequestFrom(this.activity);
        // On reload the list replaces the adapter contents, and an empty list shows the empty
        // state and leaves the load-more footer untouched.
        if (this.reload) {
            this.activity.adapter.setList(list);
            if (!ListUtils.isNotEmpty(list)) {
                this.activity.statusView.showEmpty("暂无公告");
                return;
            }
            // nextPage runs only after a non-empty page, so the next request asks for the
            // following page.
            this.activity.viewModel.nextPage();
            this.activity.statusView.showContent();
        } else if (ListUtils.isNotEmpty(list)) {
            this.activity.viewModel.nextPage();
            this.activity.adapter.addData(list);
        } else {
            // An empty appended page means no more data, so loadMoreEnd closes the footer.
            this.activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
            this.activity.adapter.getLoadMoreModule().loadMoreEnd();
            return;
        }
        this.activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
        this.activity.adapter.getLoadMoreModule().loadMoreComplete();
    }

    @Override
    public void onError(Throwable th) {
        super.onError(th);
        MessageListActivity.cancelListRequestFrom(this.activity);
        // A failed reload shows the error state with a retry that reloads with explicitReload
        // true; a failed appended page keeps the list and marks the footer as failed.
        if (this.reload) {
            this.activity.statusView.showError("加载失败", this::onRetryClick);
            return;
        }
        this.activity.statusView.showContent();
        this.activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
        this.activity.adapter.getLoadMoreModule().loadMoreFail();
    }

    private void onRetryClick(View view) {
        MessageListActivity.reloadNotices(this.activity, true);
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        // Storing the Disposable lets the activity cancel this request.
        this.activity.loadDisposable = disposable;
    }
}
