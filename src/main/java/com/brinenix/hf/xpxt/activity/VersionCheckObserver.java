/*
 * Receives the parsed version-check result for SettingActivity and writes straight into that
 * activity's fields. It stores its subscription in activity.disposable so the activity can cancel
 * it, and on a result or an error it disposes that subscription and hides the loading dialog. A
 * newer version turns the label red and, only for user-triggered checks, opens an optional update
 * prompt.
 */
package com.brinenix.hf.xpxt.activity;

import android.app.Activity;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.model.comm.VersionInfo;
import com.xuexiang.xupdate.entity.UpdateEntity;

import support.app.common.core.dialog.LoadingDialog;
import support.app.common.core.util.observer.ProgressObserver;
import com.xuexiang.xupdate.XUpdate;

import io.reactivex.disposables.Disposable;

public class VersionCheckObserver extends ProgressObserver<VersionInfo> {

  /**
   * The settings screen whose versionText and disposable fields this observer reads and writes.
   */
  public final SettingActivity activity;

  public final boolean showUpdateDialog;

  public VersionCheckObserver(SettingActivity activity, Activity context, boolean showUpdateDialog) {
    super(context);
    this.activity = activity;
    this.showUpdateDialog = showUpdateDialog;
  }

  @Override
  public void onSubscribe(Disposable d) {
    // Shares the subscription with the activity, so its dismissed dialog or onDestroy can dispose
    // it.
    activity.disposable = d;
  }

  @Override
  public void onNext(@NonNull VersionInfo versionInfo) {
    activity.disposeSubscription();
    // LoadingDialog.hide is called even after a silent check, where no dialog was shown.
    LoadingDialog.hide();

    if (versionInfo.hasNewVersion()) {
      activity.versionText.setText(String.format("发现新版本%s", versionInfo.getVersionName()));
      activity.versionText.setTextColor(0xFFFF5050);

      if (showUpdateDialog) {
        // The prompt is neither forced nor auto-run and can be ignored. It carries the version
        // name and download URL from the response.
        UpdateEntity updateEntity = new UpdateEntity();
        updateEntity.setHasUpdate(true);
        updateEntity.setForce(false);
        updateEntity.setIsIgnorable(true);
        updateEntity.setVersionName(versionInfo.getVersionName());
        updateEntity.setDownloadUrl(versionInfo.getDownloadUrl());
        updateEntity.setUpdateContent("发现新版本");

        XUpdate.newBuild(activity.getActivity())
            .isAutoMode(false)
            .build()
            .update(updateEntity);
      }

    } else {
      // When no update exists, the label reverts to a normal typeface and grey text.
      activity.versionText.setText("当前已是最新版本");
      activity.versionText.setTypeface(null, Typeface.NORMAL);
      activity.versionText.setTextColor(0xFF666666);
    }
  }

  @Override
  public void onError(Throwable e) {
    super.onError(e);

    // Clears the shared subscription and hides the loading dialog after the base class has handled
    // the error.
    activity.disposeSubscription();
    LoadingDialog.hide();
  }
}
