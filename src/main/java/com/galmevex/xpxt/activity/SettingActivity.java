/*
 * Settings screen that sends taps on its rows to a browser page, other activities, dialogs, a
 * cache clear or an update check. On creation it fills in the cache size, which is computed off
 * the main thread. It also runs a silent version check that only updates the version label.
 * Tapping the version row repeats the check with a loading dialog and, when a newer version
 * exists, an update prompt. The running version request is kept in versionDisposable. It is
 * disposed when a new check starts, the loading dialog is cancelled, a result or error arrives, or
 * the activity is destroyed. Cache work goes into the base class's disposable container instead.
 */
package com.galmevex.xpxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.comm.VersionInfo;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.xuexiang.xupdate.entity.UpdateEntity;

import com.xuexiang.xupdate.XUpdate;

import cache.CacheManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.disposables.Disposable;

import com.brinenix.hf.xpxt.dialog.AlertMenuDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;

import com.brinenix.hf.xpxt.dialog.fontsize.FontSizeChangeDialog;

import app.network.RetrofitClient;
import app.api.SystemApi;
import app.network.ResponseMapper;
import app.parser.ResponseParser;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.event.ActivityFinish;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the cache size text. It is set to a placeholder before each refresh and to "0.00B"
     * after a successful clear.
     */
    public TextView cacheSizeText;
    /**
     * Result label of the version check; until a result arrives it keeps whatever text the layout
     * gives it.
     */
    public TextView versionText;
    /**
     * Subscription of the version check that is running, or null when none is. It is set in
     * onSubscribe and cleared by disposeVersionRequest.
     */
    public Disposable versionDisposable;

    /**
     * Builds an explicit intent with no extras; the caller starts it.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, SettingActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.font_layout).setOnClickListener(this);
        findViewById(R.id.change_pw_layout).setOnClickListener(this);
        findViewById(R.id.ys_layout).setOnClickListener(this);
        findViewById(R.id.about_layout).setOnClickListener(this);
        findViewById(R.id.clear_cache_layout).setOnClickListener(this);
        findViewById(R.id.version_check_layout).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);

        cacheSizeText = findViewById(R.id.cache_size);
        versionText = findViewById(R.id.version_text);
        // The entry check passes false, so no loading dialog or update prompt appears on opening;
        // only the label changes.
        refreshCacheSize();
        checkVersion(false);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onDestroy() {
        // Disposing before super.onDestroy drops a late version response instead of letting it
        // reach the label of a destroyed screen.
        disposeVersionRequest();
        super.onDestroy();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Only the about and change-password cases set this intent and break to the shared
        // startActivity at the end. Every other case returns early, so startActivity never
        // receives null.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ys_layout:
            {
                // Opens the privacy policy page in whatever app handles ACTION_VIEW for this URI.
                // It returns directly, so the shared startActivity below is skipped.
                Uri uri = Uri.parse("https://www.vendor.example/protocol/隐私政策.html");//页面的网址
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(i);
                return;
            }
            case R.id.about_layout:
                intent = AboutActivity.createIntent(this);
                break;
            case R.id.clear_cache_layout:
                clearCache();
                return;
            case R.id.version_check_layout:
                checkVersion(true);
                return;
            case R.id.logout:
                showLogoutDialog();
                return;
            case R.id.font_layout:
                showFontDialog();
                return;
            case R.id.change_pw_layout:
                intent = ChangePwActivity.createIntent(this);
                break;
            default:
                return;
        }

        startActivity(intent);
    }

    /**
     * 显示字体调整的弹窗
     */
    public final void showFontDialog() {
        // Each tap builds and shows a new dialog instance.
        FontSizeChangeDialog mDialog = new FontSizeChangeDialog(this);
        mDialog.show();
    }

    /** 检查是否有新版本 */
    public final void checkVersion(boolean showDialog) {
        // Dropping any earlier check first means at most one version request runs. It also keeps
        // an older response from overwriting the label later.
        disposeVersionRequest();
        // Only manual checks show the loading dialog. Its cancel callback disposes the request, so
        // dismissing the dialog abandons the check.
        if (showDialog)
            LoadingDialog.build(getActivity()).show("检查中", (dialogInterface) -> disposeVersionRequest());

        // The request runs on the io scheduler, is unwrapped by ResponseMapper.extract and parsed
        // into VersionInfo, and is then delivered on the main thread, where the views are touched.
        RetrofitClient.createService(SystemApi.class)
                .getVersionDetail()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ResponseParser::parseVersionInfo)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<VersionInfo>(this) {
                    @Override
                    public void onNext(@NonNull VersionInfo versionInfo) {
                        // The single result has arrived, so the stored disposable is released.
                        // LoadingDialog.dis is called even in silent mode, when no dialog was
                        // shown.
                        disposeVersionRequest();
                        LoadingDialog.dis();
                        if (versionInfo.hasNewVersion()) {
                            versionText.setText(String.format("发现新版本%s", versionInfo.getVersionNumber()));
                            versionText.setTextColor(0xFFFF5050);
                            // The update prompt appears only for manual checks. It is non-forced
                            // and ignorable, uses the version number and download path from the
                            // response, and has auto mode turned off.
                            if (showDialog) {
                                UpdateEntity updateEntity = new UpdateEntity();
                                updateEntity.setHasUpdate(true);
                                updateEntity.setForce(false);
                                updateEntity.setIsIgnorable(true);
                                updateEntity.setVersionName(versionInfo.getVersionNumber());
                                updateEntity.setDownloadUrl(versionInfo.getUploadPath());
                                updateEntity.setUpdateContent("发现新版本");
                                XUpdate.newBuild(SettingActivity.this.getActivity()).isAutoMode(false).build().update(updateEntity);
                            }
                        } else {
                            versionText.setText("当前已是最新版本");
                            // Resets the label to a normal typeface and grey colour for the
                            // up-to-date state.
                            versionText.setTypeface(null, Typeface.NORMAL);
                            versionText.setTextColor(0xFF666666);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // ObserverAdapter handles the error first; the label is left unchanged,
                        // and only the request and the loading dialog are cleaned up.
                        super.onError(e);
                        disposeVersionRequest();
                        LoadingDialog.dis();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Overrides without calling super and stores the handle, so
                        // disposeVersionRequest can cancel this request.
                        versionDisposable = d;
                    }
                });
    }

    /** 清除缓存 */
    public final void clearCache() {
        // The disk clear runs on the computation scheduler and its boolean result is handled on
        // the main thread. The memory cache is cleared there whatever the disk result was. On
        // failure the label keeps its old size and only a toast is shown. The subscription goes
        // into getDisposable().
        getDisposable().add(
                Observable.create((ObservableEmitter<Boolean> emitter) -> emitter.onNext(CacheManager.clearDiskCache()))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            CacheManager.clearMemoryCache();
                            if (result) {
                                cacheSizeText.setText("0.00B");
                                Toast.makeText(getActivity(), "成功清除缓存", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "清空缓存失败", Toast.LENGTH_SHORT).show();
                            }
                        })
        );
    }

    /** 显示注销消息框 */
    public void showLogoutDialog() {
        // The dialog cannot be dismissed with back or an outside tap, and it holds a single menu
        // entry.
        AlertMenuDialog dialog = new AlertMenuDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.addMenuItem(1, "退出登录", Color.BLACK);
        dialog.show();

        // The listener ignores position and item. Any click clears the stored user, posts
        // ActivityFinish on the default EventBus, then starts the login screen.
        dialog.setMenuItemClickListener((position, actionItem) -> {
            XPXTApp.setUser(null);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ActivityFinish());
            startActivity(LoginActivity.newIntent(SettingActivity.this));
        });
    }

    /** 刷新缓存大小 */
    public final void refreshCacheSize() {
        // The placeholder stays until CacheManager.getCacheSize returns on the io scheduler. On
        // error the stack trace is printed and the placeholder remains.
        cacheSizeText.setText("0.0M");
        getDisposable().add(
                Observable.create((ObservableEmitter<String> emitter) -> emitter.onNext(CacheManager.getCacheSize()))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::showCacheSize, Throwable::printStackTrace)
        );
    }

    /**
     * 刷新缓存大小
     *
     * @param value 缓存大小
     */
    private void showCacheSize(String value) throws Exception {
        // Target of the method reference used in refreshCacheSize; runs on the main thread.
        cacheSizeText.setText(value);
    }

    /** 释放版本请求 */
    public final void disposeVersionRequest() {
        // Disposes only a live subscription, then nulls the field. Repeated calls from onNext,
        // onError, the dialog cancel and onDestroy do nothing further.
        if (versionDisposable != null && !versionDisposable.isDisposed())
            versionDisposable.dispose();
        versionDisposable = null;
    }
}
