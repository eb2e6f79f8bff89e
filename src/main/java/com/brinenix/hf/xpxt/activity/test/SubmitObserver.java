/*
 * Handles the result of a like or unlike request for one question. It stores its subscription in
 * the activity's checkDisposable, so further taps are ignored while the request runs. On success
 * it writes the new like value and redraws the icon.
 */
package com.brinenix.hf.xpxt.activity.test;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import app.shared.base.core.util.rx.ProgressObserver;

import io.reactivex.disposables.Disposable;

public class SubmitObserver extends ProgressObserver<String> {

  public final TestQuestionActivity activity;
  public final RenteVelEntity entity;
  public final boolean isLike;

  public SubmitObserver(TestQuestionActivity activity, Activity host, RenteVelEntity entity,
      boolean isLike) {
    super(host);
    this.activity = activity;
    this.entity = entity;
    this.isLike = isLike;
  }

  @Override
  public void onSubscribe(Disposable disposable) {
    activity.checkDisposable = disposable;
  }

  @Override
  public void onNext(@NonNull String s) {
    activity.disposeCheckSubscription();
    // isLike is the target state, so on success the entity gets the app's true or false value to
    // match it.
    entity.setLikeValue(isLike ? XPXTApp.getInstance().trueValue : XPXTApp.getInstance().falseValue);
    activity.refreshLikeIcon();
  }

  @Override
  public void onError(Throwable e) {
    super.onError(e);
    activity.disposeCheckSubscription();
  }
}
