/*
 * Confirm-button handler for the learn-time dialog shown by LearnCheckObserver; confirming closes
 * the parent's player activity only when finishActivity was set, and otherwise does nothing here.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

import shared.lib.app.core.dialog.ConfirmDialog;

class LearnCheckDialogCallback extends ConfirmDialog.Callback{
    private final LearnCheckObserver parent;
    private final boolean finishActivity;
    LearnCheckDialogCallback(LearnCheckObserver parent, boolean finishActivity){
        this.parent = parent;
        this.finishActivity = finishActivity;
    }
    @Override
    public void onConfirm() {
        if (finishActivity) {
            parent.activity.finish();
        }
    }
}
