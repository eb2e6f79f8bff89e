package com.brinenix.hf.xpxt.activity.videolearning;

import com.brinenix.hf.xpxt.activity.HomeActivity;

import app.shared.core.common.dialog.ConfirmDialog;
import app.shared.core.common.event.RefreshEvent;

import org.greenrobot.eventbus.EventBus;

public class ForbiddenPeriodListener extends ConfirmDialog.Callback {
    private final VideoSectionListObserver observer;

    public ForbiddenPeriodListener(VideoSectionListObserver observer) {
        this.observer = observer;
    }

    /**
     * On confirm, a RefreshEvent goes to EventBus.getDefault().post, then home opens. This page is not finished
     * here.
     */
    @Override
    public void onConfirm() {
        EventBus.getDefault().post(new RefreshEvent());
        VideoSectionListActivity activity = observer.activity;
        activity.startActivity(HomeActivity.createIntent(activity.getActivity()));
    }
}
