/*
 * Receives the parsed video list on the main thread and drives the screen's state. onSubscribe
 * hands the disposable to the activity. onNext clears it, shows the chapter's sections and then
 * runs the study checks in a fixed order. When a check fails it shows a confirm dialog, or for an
 * unknown portrait status opens the upload screen. Each dialog listener's confirm posts a
 * RefreshEvent and opens HomeActivity. onError shows an error view whose retry repeats the load
 * with the same loading flag.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.activity.uploaddoc.UploadDocActivity;
import com.brinenix.hf.xpxt.model.video.VideoListData;
import com.brinenix.hf.xpxt.model.video.VideoSectionEntity;

import app.shared.core.common.util.ListUtils;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.rx.ProgressObserver;
import app.shared.core.common.util.time.TimeUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 观察章节的 视频列表
 */
public class VideoSectionListObserver extends ProgressObserver<VideoListData> {
    public final boolean showLoading;
    public final VideoSectionListActivity activity;

    public VideoSectionListObserver(VideoSectionListActivity activity, boolean showLoading) {
        this.activity = activity;
        this.showLoading = showLoading;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Called before any request runs, which is what keeps onResume from starting a second
        // load.
        activity.disposable = d;
    }

    @Override
    public void onNext(@NonNull VideoListData VideoListData) {
        // Clearing the field here lets the next onResume reload.
        activity.disposeSubscription();
        activity.statusView.showContent();
        // config is set by fetchVideoConfig earlier in the chain. Only the progress from the
        // response is used.
        activity.learnedIndex = activity.config.findLearnedIndex(VideoListData.getProgress());
        List<VideoSectionEntity> sections = new ArrayList<>();
        // The list comes from a copy of the chapter's own sections; with none, an empty list is
        // passed.
        if (ListUtils.isNotEmpty(activity.chapter.getSections())) {
            sections.addAll(activity.chapter.getSections());
        }
        activity.adapter.J(sections);

        // 学习检查
        String currentDate = TimeUtils.currentTime();
        String start = activity.config.getForbiddenStart();
        String end = activity.config.getForbiddenEnd();
        // Example with start "22:00" and end "06:00": because start is greater than end, the
        // window wraps. "23:00" is at or after start, and "05:00" is at or before end, so both are
        // blocked. "12:00" is neither, so it passes. Both ends count as inside the window.
        if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end) &&
                (start.compareTo(end) <= 0
                        ? currentDate.compareTo(start) >= 0 && currentDate.compareTo(end) <= 0
                        : currentDate.compareTo(start) >= 0 || currentDate.compareTo(end) <= 0)) {
            ToastUtils.showConfirm(activity.getActivity(), "当前时间处于禁止学习时间段", new ForbiddenPeriodListener(VideoSectionListObserver.this));
            return;
        } else if (activity.config.getRemainingMinutes() <= 0) {
            ToastUtils.showConfirm(activity.getActivity(), "您今日已学满每日最大学时270分钟", new DailyLimitListener(VideoSectionListObserver.this));
            return;
        } else if (activity.config.getPlanCount() > 0 &&
                (TextUtils.isEmpty(activity.config.getPlanEndDate())
                        || currentDate.compareTo(activity.config.getPlanEndDate()) <= 0)) {
            // Reached when the plan count is above 0 and the plan end date is either empty or not
            // yet passed.
            ToastUtils.showConfirm(activity.getActivity(), "已有面授计划", new StudyPlanListener(VideoSectionListObserver.this));
            return;
        } else if (!"200".equals(activity.config.getPortraitStatus())) {
            // "200" passes. "100" shows the review dialog. Any other value, including null, opens
            // the upload screen directly.
            if ("100".equals(activity.config.getPortraitStatus())) {
                ToastUtils.showConfirm(activity.getActivity(), "人像审核中，请等待", new PortraitReviewListener(VideoSectionListObserver.this));
            } else {
                activity.startActivity(UploadDocActivity.createIntent(activity.getActivity()));
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeSubscription();
        // The retry keeps the original showLoading. Since the disposable was cleared, onResume
        // would also reload.
        activity.statusView.showError("加载失败", v -> onRetryClick(showLoading, v));
    }

    private void onRetryClick(boolean showLoading, View v) {
        activity.loadSections(showLoading);
    }
}
