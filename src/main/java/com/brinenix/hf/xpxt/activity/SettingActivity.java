/*
 * Drives the settings screen. Each row's click either opens another page, shows a font or logout
 * dialog, clears the cache, or runs a version check. On open it loads the cache size in the
 * background and runs a silent version check. The version request is handled by
 * VersionCheckObserver, which writes back into this activity's public versionText and disposable
 * fields, so the activity and observer share that subscription slot. Logging out clears the stored
 * login, broadcasts a LogoutEvent over EventBus and opens the login page.
 */
package com.brinenix.hf.xpxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.mvp.BaseActivity;

import support.app.common.core.dialog.LoadingDialog;
import support.app.common.core.dialog.OptionDialog;
import support.app.common.core.dialog.font.FontDialog;
import support.app.common.core.event.LogoutEvent;
import support.app.common.core.net.ApiClient;
import support.app.common.core.net.api.VersionApi;
import support.app.common.core.net.response.ResponseMapper;
import support.app.common.core.net.response.version.VersionMapper;
import support.app.common.core.util.cache.CacheUtils;
import support.app.common.core.util.statusbar.StatusBarUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

  /**
   * versionText is written by VersionCheckObserver as well as being looked up here.
   */
  public TextView cacheSizeText, versionText;

  /**
   * Holds the pending version request. VersionCheckObserver stores it in onSubscribe, and it is
   * disposed on a result, an error, a dismissed loading dialog or onDestroy.
   */
  public Disposable disposable;

  public static Intent createIntent(Context context) {
    return new Intent(context, SettingActivity.class);
  }

  /**
   * Disposes any earlier check first, so at most one version request is live in the shared field.
   */
  public final void checkVersion(boolean showUpdateDialog) {
    disposeSubscription();
    if (showUpdateDialog) {
      // The loading dialog appears only for a user-triggered check. Dismissing it cancels the
      // request through onUpdateDialogDismissed.
      LoadingDialog.with(getActivity()).show("检查中", this::onUpdateDialogDismissed);
    }

    // The response is unwrapped and parsed into VersionInfo on io, then handed to
    // VersionCheckObserver on the main thread. showUpdateDialog decides whether a new version also
    // opens an update prompt.
    ApiClient.create(VersionApi.class)
        .checkVersion()
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .map(ResponseMapper::unwrap)
        .map(VersionMapper::parseVersionInfo)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new VersionCheckObserver(this, this, showUpdateDialog));
  }

  private void onUpdateDialogDismissed(DialogInterface dialog) {
    disposeSubscription();
  }

  public final void showFontDialog() {
    FontDialog fontDialog = new FontDialog(this);
    fontDialog.show();
  }

  public final void clearCache() {
    // CacheUtils.clearCache runs on the computation scheduler, and its Boolean result is delivered
    // on the main thread.
    getDisposables().add(Observable.<Boolean>create(emitter -> emitter.onNext(CacheUtils.clearCache()))
        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(this::onClearCacheResult));
  }

  private void onClearCacheResult(Boolean success) throws Exception {
    // afterClear runs whatever the outcome. Only on success is the label reset to "0.00B"; the
    // toast text follows the same flag.
    CacheUtils.afterClear();
    if (success) {
      cacheSizeText.setText("0.00B");
    }
    Toast.makeText(getActivity(), success ? "成功清除缓存" : "清空缓存失败", Toast.LENGTH_SHORT).show();
  }

  public void showLogoutDialog() {
    OptionDialog dialog = new OptionDialog(this);
    // The dialog cannot be closed with the back key or an outside tap. Its one option, id 1,
    // triggers onLogoutConfirmed through the listener attached after show.
    dialog.setBackCancelable(false);
    dialog.setOutsideCancelable(false);
    dialog.addOption(1, "退出登录", Color.BLACK);
    dialog.show();
    dialog.setOnOptionClickListener(this::onLogoutConfirmed);
  }

  private void onLogoutConfirmed(int position, OptionDialog.Option option) {
    // Clears the login, posts LogoutEvent for any subscriber, then opens the login page; this
    // activity does not finish itself here.
    XPXTApp.setLoginInfo(null);
    org.greenrobot.eventbus.EventBus.getDefault().post(new LogoutEvent());
    startActivity(LoginActivity.createIntent(this));
  }

  public final void loadCacheSize() {
    // "0.0M" is shown until the computed size arrives. If getCacheSize fails, the error is only
    // printed and the placeholder stays.
    cacheSizeText.setText("0.0M");

    getDisposables().add(
        Observable.<String>create(emitter -> emitter.onNext(CacheUtils.getCacheSize()))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::showCacheSize, Throwable::printStackTrace)
    );
  }

  private void showCacheSize(String cacheSize) throws Exception {
    cacheSizeText.setText(cacheSize);
  }

  public final void disposeSubscription() {
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
    disposable = null;
  }

  @Override
  @SuppressLint("NonConstantResourceId")
  public void onClick(View v) {
    Intent intent = null;
    // Navigation cases only set intent, which is started once after the switch. The other cases
    // act directly and leave intent null.
    switch (v.getId()) {
      case R.id.font_layout:
        showFontDialog();
        break;
      case R.id.change_pw_layout:
        intent = ChangePwActivity.createIntent(this);
        break;
      case R.id.about_layout:
        intent = AboutActivity.createIntent(this);
        break;
      case R.id.clear_cache_layout:
        clearCache();
        break;
      case R.id.version_check_layout:
        checkVersion(true);
        break;
      case R.id.logout:
        showLogoutDialog();
        break;
      default:
        break;
    }


    if (intent != null) {
      startActivity(intent);
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);

    findViewById(R.id.font_layout).setOnClickListener(this);
    findViewById(R.id.change_pw_layout).setOnClickListener(this);
    findViewById(R.id.about_layout).setOnClickListener(this);
    findViewById(R.id.clear_cache_layout).setOnClickListener(this);
    findViewById(R.id.version_check_layout).setOnClickListener(this);
    findViewById(R.id.logout).setOnClickListener(this);

    cacheSizeText = findViewById(R.id.cache_size);
    versionText = findViewById(R.id.version_text);

    loadCacheSize();
    // The silent check shows no loading dialog and no update prompt; it only updates versionText.
    checkVersion(false);
  }

  @Override
  public void onDestroy() {
    // Cancels a still-running version request before the base teardown, so its observer no longer
    // touches this screen.
    disposeSubscription();
    super.onDestroy();
  }

  @Override
  public void applyStatusBarStyle() {
    // Overrides the base class's status-bar hook, passing these constants and a white colour
    // unchanged to StatusBarUtils.
    StatusBarUtils.setStyle(this,
        2,
        Color.parseColor("#FFFFFFFF"),
        112,
        true);
  }
}
