/*
 * Shows the logged-in user's profile: avatar, name, mobile, ID number, school and driving type.
 * loadUserInfo chains two requests, user info and then user detail, with a StatusView toggling
 * between loading, content and a retryable error. The first result is saved into the app-level
 * user only while still logged in, and EventBus announces each update. Tapping the avatar area
 * opens the head-change page, and a successful result there triggers a reload. The current
 * request's subscription is kept in a field so a new load or onDestroy can cancel it.
 */
package com.brinenix.hf.xpxt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.User;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.StatusView;

import com.bumptech.glide.RequestBuilder;
import support.app.common.core.event.UserChangedEvent;
import support.app.common.core.net.ApiClient;
import support.app.common.core.net.api.UserApi;
import support.app.common.core.net.response.ResponseMapper;
import support.app.common.core.net.response.user.UserMapper;
import support.app.common.core.util.StringUtils;
import support.app.common.core.util.observer.ProgressObserver;
import support.app.common.core.util.statusbar.StatusBarUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

public class UserInfoActivity extends BaseActivity {
  public ConstraintLayout headImageLayout;
  public CircleImageView userHeadImage;
  public TextView nameText;
  public TextView mobileText;
  public TextView idNumText;
  public TextView schoolText;
  public TextView drivingTypeText;
  public StatusView statusView;

  /**
   * Subscription of the running loadUserInfo chain, set in onSubscribe and cleared by
   * disposeSubscription.
   */
  public Disposable disposable;

  public static Intent createIntent(Context context) {
    return new Intent(context, UserInfoActivity.class);
  }

  public final void openChangeHeadPage() {
    getResultHelper().startForResult(ChangeUserHeadActivity.createIntent(this),
        this::onChangeHeadResult);
  }

  private void onChangeHeadResult(int requestCode, int resultCode, Intent data) {
    // Reloads only on RESULT_OK; any other result leaves the shown data as it is, and requestCode
    // is not checked.
    if (resultCode == android.app.Activity.RESULT_OK) {
        loadUserInfo();
    }
  }

  private void onHeadImageClicked(View view) {
    openChangeHeadPage();
  }

  // Stores the fetched user only while still logged in and announces the change.
  public static User saveUserIfLoggedIn(User user) throws Exception {
    // A response that arrives after logout is still returned down the chain but is not stored, and
    // no event is posted.
    if (XPXTApp.isLoggedIn()) {
      XPXTApp.getUser().update(user);
      EventBus.getDefault().post(new UserChangedEvent());
    }
    return user;
  }

  public final void loadUserInfo() {
    // Cancels an earlier load so retries and reloads after a head change never overlap.
    disposeSubscription();
    statusView.showLoading();

    // The chain parses user info on io and stores it on the main thread via saveUserIfLoggedIn. It
    // then switches back to io, requests the user detail and parses it. onNext runs on the main
    // thread.
    ApiClient.create(UserApi.class).getUserInfo()
        .subscribeOn(Schedulers.io())
        .map(ResponseMapper::unwrap)
        .map(UserMapper::parseUserInfo)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .map(UserInfoActivity::saveUserIfLoggedIn)
        .observeOn(Schedulers.io())
        .flatMap(user -> ApiClient.create(UserApi.class).getUserDetail())
        .map(ResponseMapper::unwrap)
        .map(UserMapper::parseUserDetail)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new ProgressObserver<User>(this) {
          @Override
          public void onSubscribe(Disposable d) {
            disposable = d;
          }

          @Override
          public void onNext(@NonNull User user) {
            // The detail User passed in is not bound directly. bindUserInfo reads the app-level
            // user, and a second UserChangedEvent is posted, this time with false.
            statusView.showContent();
            bindUserInfo();

            EventBus.getDefault().post(new UserChangedEvent(false));
          }

          @Override
          public void onError(Throwable e) {
            super.onError(e);

            // The error view's retry calls loadUserInfo again, which disposes this chain and shows
            // loading.
            statusView.showError("加载失败", view -> loadUserInfo());
          }
        });
  }

  public final void bindUserInfo() {
    User user = XPXTApp.getUser();

    ((RequestBuilder) ((RequestBuilder) com.bumptech.glide.Glide.with(getActivity())
        .load(user.getHeadUrl())
        .placeholder(R.drawable.icon_user_default))
        .error(R.drawable.icon_user_default))
        .into(userHeadImage);

    // The name falls back to "游客" through valueOrDefault; the mobile and ID number pass through
    // StringUtils formatters.
    nameText.setText(StringUtils.valueOrDefault(user.getName(), "游客"));
    mobileText.setText(StringUtils.formatMobile(user.getMobile()));
    idNumText.setText(StringUtils.formatIdNum(user.getIdNum()));
    schoolText.setText(StringUtils.valueOrEmpty(user.getSchool()));
    drivingTypeText.setText(StringUtils.valueOrEmpty(user.getDrivingType()));
  }

  public final void disposeSubscription() {
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
    disposable = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    disposeSubscription();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_info);

    headImageLayout = findViewById(R.id.head_image_layout);
    // Tapping the avatar area opens the head-change page through the base class's result helper.
    headImageLayout.setOnClickListener(this::onHeadImageClicked);
    userHeadImage = findViewById(R.id.user_head);
    nameText = findViewById(R.id.name);
    mobileText = findViewById(R.id.mobile);
    idNumText = findViewById(R.id.id_num);
    schoolText = findViewById(R.id.school);
    drivingTypeText = findViewById(R.id.driving_type);
    statusView = findViewById(R.id.status_view);

    loadUserInfo();
  }

  @Override
  public void applyStatusBarStyle() {
    // Uses the same status-bar constants as SettingActivity.
    StatusBarUtils.setStyle(this,
        2,
        Color.parseColor("#FFFFFFFF"),
        112,
        true);
  }
}
