/*
 * Handles the first-page response for ErrorQuestionListActivity, writing into the activity's
 * public fields instead of keeping state of its own. It records the request handle on subscribe,
 * replaces the adapter's rows with the result and picks content or an empty message, and on error
 * shows a retry that reloads page one. The keyword given at construction picks the empty message.
 */
package com.brinenix.hf.xpxt.activity.errorquestions;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import app.common.base.core.util.ListUtils;
import app.common.base.core.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class ErrorQuestionListObserver extends ProgressObserver<List<RenteVelEntity>> {

    public final ErrorQuestionListActivity activity;
    public final String keyword;

    /**
     * activity receives the updates; dialogActivity is only handed to ProgressObserver.
     */
    public ErrorQuestionListObserver(ErrorQuestionListActivity activity, Activity dialogActivity,
                                     String keyword) {
        super(dialogActivity);
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Lets the activity's disposeRequest cancel this request.
        activity.disposable = d;
    }

    @Override
    public void onNext(@NonNull List<RenteVelEntity> entities) {
        ErrorQuestionListActivity.cancelRequest(activity);
        // Set even when empty, so rows from an earlier search are cleared.
        activity.adapter.setList(entities);
        if (ListUtils.isNotEmpty(entities)) {
            activity.statusView.showContent();
            activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
            activity.adapter.getLoadMoreModule().loadMoreComplete();
        } else {
            // An empty keyword gives the no-error-questions text, any keyword the no-matches text.
            activity.statusView.showEmpty(TextUtils.isEmpty(keyword) ? "暂无错题" : "无符合条件的结果");
        }
    }

    @Override
    public void onError(Throwable t) {
        super.onError(t);
        ErrorQuestionListActivity.cancelRequest(activity);
        activity.statusView.showError("加载失败", this::onRetry);
    }

    /**
     * Calls loadFirstPage, which reads the current search text again instead of reusing keyword.
     */
    private void onRetry(View v) {
        ErrorQuestionListActivity.reloadList(activity);
    }
}
