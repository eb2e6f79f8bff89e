/*
 * Receives the learn-time result requested by VideoPlayerActivity2.checkCompleteOnlineLearn and
 * decides whether to show the learner a message about the hours still to study. onSubscribe hands
 * the subscription to the activity so a later check can cancel it, and onNext and onError both
 * dispose it and dismiss the loading dialog first. onNext passes the result to checkLearnTime,
 * which picks at most one message from the result's time fields and shows it in a confirm dialog
 * whose callback may close the activity. When no message applies, or the request fails, the
 * activity is closed directly if finishOnConfirm was set.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.home.HomeLearnTime;

import shared.lib.app.core.dialog.LoadingDialog;
import shared.lib.app.core.util.ToastUtils;
import shared.lib.app.core.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class LearnCheckObserver extends ProgressObserver<HomeLearnTime> {
    final VideoPlayerActivity2 activity;
    private final boolean finishOnConfirm;

    public LearnCheckObserver(VideoPlayerActivity2 activity, Activity screen, boolean silentLoading, boolean finishCallback) {
        super(screen, silentLoading);
        this.activity = activity;
        this.finishOnConfirm = finishCallback;
    }

    @Override
    public void onSubscribe(Disposable d) {
        activity.checkDisposable = d;
    }

    public void finishIfRequired() {
        if (finishOnConfirm) {
            activity.finish();
        }
    }

    /**
     * The branch is chosen by the subject in the activity's intent data, and a positive network
     * time for that subject means no message. Example: for subject four with network 0, class 2
     * and subject one network 5, the first message is chosen, which asks for both class hours and
     * subject one hours.
     */
    public void checkLearnTime(HomeLearnTime res, boolean finishCallback) {
        Log.e("VideoPlayer2", "onCheckCompleteOnlineLearn");
        if (res == null) {
            finishIfRequired();
            return;
        }

        String toastMsg = null;
        if (XPXTApp.getInstance().subjectFourValue.equalsIgnoreCase(activity.intentData.getSubject())) {
            if (res.getSubjectFourNetworkTime() > 0) {

            } else {
                if (res.getSubjectFourClassTime() > 0) {
                    if (res.getSubjectOneNetworkTime() > 0 || res.getSubjectOneExtraTime() > 0) {
                        toastMsg = "科目四网络学时已完成，重复观看视频不计时，请学习面授和科目一学时";
                    } else {
                        toastMsg = "科目四网络学时已完成，重复观看视频不计时，请学习面授";
                    }
                } else if (res.getSubjectOneNetworkTime() > 0 || res.getSubjectOneExtraTime() > 0) {
                    toastMsg = "科目四学时已完成，重复观看视频不计时，请学习科目一学时";
                } else {
                    if (res.getSubjectOneClassTime() <= 0) {
                        toastMsg = "科目一科目四规定学时已完成";
                    } else {
                        toastMsg = "网络学时已完成，重复观看视频不计时，请学习面授";
                    }
                }
            }

        } else {
            // Mirrors the subject-four branch with the subject-one and subject-four getters
            // swapped; any subject that does not match the configured subject-four value lands
            // here.
            if (res.getSubjectOneNetworkTime() > 0) {
            } else {
                if (res.getSubjectOneClassTime() > 0) {
                    if (res.getSubjectFourNetworkTime() > 0 || res.getSubjectFourExtraTime() > 0) {
                        toastMsg = "科目一网络学时已完成，重复观看视频不计时，请学习面授和科目四学时";
                    } else {
                        toastMsg = "科目一网络学时已完成，重复观看视频不计时，请学习面授";
                    }
                } else if (res.getSubjectFourNetworkTime() > 0 || res.getSubjectFourExtraTime() > 0) {
                    toastMsg = "科目一学时已完成，重复观看视频不计时，请学习科目四学时";
                } else {
                    if (res.getSubjectFourClassTime() <= 0) {
                        toastMsg = "科目一科目四规定学时已完成";
                    } else {
                        toastMsg = "网络学时已完成，重复观看视频不计时，请学习面授";
                    }
                }
            }
        }

        // When a message is shown, closing waits for the dialog's confirm button and uses the
        // finishCallback argument rather than the field.
        if (!TextUtils.isEmpty(toastMsg)) {
            ToastUtils.showConfirm(activity.getActivity(), toastMsg, new LearnCheckDialogCallback(this, finishCallback));

        } else {
            finishIfRequired();
        }
    }

    @Override
    public void onNext(@NonNull HomeLearnTime res) {
        activity.disposeCheckSubscription();
        LoadingDialog.dismissLoading();

        checkLearnTime(res, finishOnConfirm);
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        activity.disposeCheckSubscription();
        LoadingDialog.dismissLoading();
        finishIfRequired();
    }
}
