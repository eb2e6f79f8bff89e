/*
 * Takes one page of exams for MyExamListActivity and writes the result straight into the
 * activity's public adapter, status view, view model and disposable fields. The progress flag
 * chooses the path. When it is true, this is a first or retried load: it replaces the list and
 * drives the full-screen status view. When it is false, the page is appended and only the
 * adapter's footer changes. The page counter advances only when a page holds items.
 */
package com.brinenix.hf.xpxt.activity.myexam;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.myexam.MyExamEntity;
import com.brinenix.hf.xpxt.util.ListUtils;
import com.brinenix.hf.xpxt.util.rx.ProgressObserver;

import java.util.List;

public class ExamListCallback extends ProgressObserver<List<MyExamEntity>> {
    private final MyExamListActivity activity;
    private final boolean progress;

    public ExamListCallback(MyExamListActivity activity, Activity mActivity, boolean progress) {
        super(mActivity);
        this.activity = activity;
        this.progress = progress;
    }

    /**
     * Used as the retry action of the full-screen error view, so a retry always reloads with the
     * loading screen.
     */
    private void onRetry(View v) {
        activity.loadExams(true);
    }

    @Override
    public void onNext(@NonNull List<MyExamEntity> news) {
        // Disposes and clears the stored handle, so the activity holds no finished request.
        activity.cancelExamRequest();

        if (progress) {
            activity.adapter.setList(news);
            if (ListUtils.isNotEmpty(news)) {
                activity.viewModel.nextPage();
                activity.statusView.showContent();
            } else {
                activity.statusView.showEmpty("暂无考试记录");
                return;
            }
        } else if (ListUtils.isNotEmpty(news)) {
            activity.viewModel.nextPage();
            activity.adapter.addData(news);
        } else {
            // An empty appended page ends paging instead of completing it, so auto load-more stops
            // asking.
            activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
            activity.adapter.getLoadMoreModule().loadMoreEnd();
            return;
        }

        activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
        activity.adapter.getLoadMoreModule().loadMoreComplete();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);

        activity.cancelExamRequest();

        if (progress) {
            activity.statusView.showError("加载失败", this::onRetry);
        } else {
            // A failed append keeps the rows already shown and reports the failure in the footer
            // only.
            activity.statusView.showContent();
            activity.adapter.getLoadMoreModule().setEnableLoadMore(true);
            activity.adapter.getLoadMoreModule().loadMoreFail();
        }
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable d) {
        // Stored in the activity so cancelExamRequest and onDestroy can dispose this request.
        activity.disposable = d;
    }

}
