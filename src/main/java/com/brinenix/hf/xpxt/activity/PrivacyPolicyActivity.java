/*
 * Runs the privacy-agreement gate shown before the app is used: it displays the policy text with
 * tappable links to two local asset pages and handles the agree and disagree buttons. Agreeing
 * starts the app's post-agreement init on a background thread and, separately, a delayed chain.
 * That chain checks the login, fetches and parses the current user, and opens the home or
 * document-upload page. Disagreeing shows a dialog whose cancel button exits the app. The
 * navigation chain's subscription is kept in a field so it can be disposed on success, on error or
 * when the screen is destroyed.
 */
package com.brinenix.hf.xpxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.uploaddoc.UploadDocActivity;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.User;
import com.brinenix.hf.xpxt.mvp.BaseActivity;

import support.app.common.core.dialog.MessageDialog;
import support.app.common.core.net.ApiClient;
import support.app.common.core.net.api.UserApi;
import support.app.common.core.net.response.ResponseMapper;
import support.app.common.core.net.response.user.UserMapper;
import support.app.common.core.util.LinkUtils;
import support.app.common.core.util.LoadingHelper;
import support.app.common.core.util.observer.ProgressObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class PrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {
  public TextView readTipView;
  public TextView agreeButton;
  public TextView disagreeButton;

  /**
   * Set in onSubscribe of navigateNext's observer and cleared by disposeSubscription. It is the
   * only handle to that chain, which is not added to the base class's disposables.
   */
  public Disposable disposable;

  public static Intent createIntent(Context context) {
    return new Intent(context, PrivacyPolicyActivity.class);
  }

  /**
   * Runs on the io scheduler inside agreePolicy's chain. It returns its input unchanged, so the
   * map step exists only to call initAfterAgree off the main thread.
   */
  public static Integer refreshAppState(Integer value) throws Exception {
    XPXTApp.getInstance().initAfterAgree();
    return value;
  }

  /**
   * Used as an RxJava filter on the main thread. Returning false drops the item, so the chain ends
   * without onNext after the saved login is cleared, the login page is opened and this screen
   * finishes. Returning true lets the user-info request proceed.
   */
  private boolean redirectIfNotLoggedIn(Integer value) throws Exception {
    boolean loggedIn = XPXTApp.isLoggedIn();
    if (!loggedIn) {
      XPXTApp.setLoginInfo(null);
      startActivity(LoginActivity.createIntent(getActivity()));
      finish();
    }
    return loggedIn;
  }

  public final void agreePolicy() {
    LoadingHelper.init();
    // This init chain is tracked by the base class's disposables. navigateNext is called straight
    // after it starts, so the two chains run side by side and neither waits for the other.
    getDisposables().add(Observable.just(1)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .map(PrivacyPolicyActivity::refreshAppState)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe());
    navigateNext();
  }

  public final void showDisagreeDialog() {
    MessageDialog messageDialog = new MessageDialog(this);
    messageDialog.setMessage("您需同意示例平台《用户服务协议》和《隐私协议》后，方可使用本软件。");
    messageDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    messageDialog.setConfirmText("我知道了");
    messageDialog.setConfirmTextSize(16);
    messageDialog.setCancelText("退出应用");
    messageDialog.setCancelTextSize(16);

    // Only the cancel button gets a handler here. It finishes every activity in this task and then
    // kills the own process, so the app exits fully.
    messageDialog.setCallback(new MessageDialog.Callback() {
      @Override
      public void cancel() {
        // finish 当前界面
        finishAffinity();

        // kill进程
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    });
    messageDialog.show();
  }

  /**
   * Builds link markup for two local asset pages. onCreate turns it into clickable spans through
   * LinkUtils.buildClickableText.
   */
  public final String buildPolicyText() {
    return "请您阅读示例平台" + LinkUtils.createLink("《用户服务协议》", "file:///android_asset/s.html")
        + "和" + LinkUtils.createLink("《隐私协议》", "file:///android_asset/p.html") + "，点击「同意」即表示充分阅读、理解并接受协议的全部内容。";
  }

  public final void navigateNext() {
    // Waits 2000 ms and checks the login on the main thread. On io it then requests user info,
    // unwraps the response and parses it into a User, and it returns to the main thread only for
    // navigation.
    Observable.just(1)
        .delay(2000, TimeUnit.MILLISECONDS)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .filter(this::redirectIfNotLoggedIn)
        .observeOn(io.reactivex.schedulers.Schedulers.io())
        .flatMap(v -> ApiClient.create(UserApi.class).getUserInfo())
        .map(ResponseMapper::unwrap)
        .map(UserMapper::parseUserInfo)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ProgressObserver<User>() {
          @Override
          public void onSubscribe(Disposable d) {
            disposable = d;
          }

          @Override
          public void onNext(@NonNull User user) {
            // The chain emits at most once, so it is disposed as soon as the user arrives.
            disposeSubscription();

            XPXTApp.getUser().update(user);
            Log.e("User-Launcher", XPXTApp.getUser().toString());
            // Only a docStatus equal to the app's configured true value leads home. Any other
            // value, including null, opens the upload page, and either way this screen finishes.
            if (XPXTApp.getConstants().trueValue.equals(user.getDocStatus())) {
              startActivity(HomeActivity.createIntent(getActivity()));
            } else {
              startActivity(UploadDocActivity.createIntent(getActivity()));
            }
            finish();
          }

          @Override
          public void onError(Throwable e) {
            e.printStackTrace();
            disposeSubscription();
            // Any failure in the request, unwrap or parse is treated as a lost login: the saved
            // login info is cleared and the login page replaces this screen.
            XPXTApp.setLoginInfo(null);
            startActivity(LoginActivity.createIntent(getActivity()));
            finish();
          }
        });
  }

  public final void disposeSubscription() {
    // Can be called repeatedly; after the first call the field is null and later calls do nothing.
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
    disposable = null;
  }

  @Override
  @SuppressLint("NonConstantResourceId")
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_agree:
        agreePolicy();
        break;
      case R.id.button_disagree:
        showDisagreeDialog();
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to run before setContentView, as Android requires. Together with
    // the two fullscreen settings, the page covers the status bar.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

    setContentView(R.layout.activity_privacy_policy);

    readTipView = findViewById(R.id.read_tip);
    agreeButton = findViewById(R.id.button_agree);
    disagreeButton = findViewById(R.id.button_disagree);
    agreeButton.setOnClickListener(this);
    disagreeButton.setOnClickListener(this);

    // LinkMovementMethod makes the link spans react to taps. The transparent highlight stops a
    // tapped span from being tinted.
    readTipView.setText(LinkUtils.buildClickableText(this, buildPolicyText(), 0xFF477BFA, null));
    readTipView.setHighlightColor(Color.TRANSPARENT);
    readTipView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    disposeSubscription();
  }
}
