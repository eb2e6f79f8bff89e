/*
 * Shows the full-screen agreement prompt with links to bundled asset pages. Agreeing records
 * consent, initializes the web engine on an io thread and, after a fixed delay, sends a user who
 * is not logged in to the login screen. A logged-in user's current profile is fetched instead, and
 * the app routes to the home or document-upload screen by the login flag. Any failure clears the
 * stored user and falls back to login. Disagreeing shows a dialog whose cancel button closes every
 * activity and kills the process.
 */
package com.galmevex.xpxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.galmevex.xpxt.activity.uploaddoc.UploadDocActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.mvp.BaseActivity;

import app.api.UserApi;
import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.net.json.user.UserJson;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.util.PrivacyPrefs;
import app.util.LinkTextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class PrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Delay before startLaunchFlow checks the login state: 2000 ms after the agree tap.
     */
    private static final long LAUNCH_DELAY_MS = 2000L;

    public static Intent newIntent(Context context) {
        return new Intent(context, PrivacyPolicyActivity.class);
    }

    public TextView readTipText;
    public TextView agreeButton;
    public TextView disagreeButton;
    public Disposable launchDisposable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both the window flag and the system UI flags are set so that the status bar is hidden
        // and the layout fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_privacy_policy);
        readTipText = findViewById(R.id.read_tip);
        agreeButton = findViewById(R.id.button_agree);
        disagreeButton = findViewById(R.id.button_disagree);
        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);
        readTipText.setText(LinkTextUtils.linkify(this, buildPrivacyText(), 0xff477BFA, null));
        readTipText.setHighlightColor(0);
        readTipText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_agree:
                onAgreeClicked();
                return;
            case R.id.button_disagree:
                onDisagreeClicked();

            default:
        }
    }

    public final void onAgreeClicked() {
        PrivacyPrefs.setAgreed();
        // The warm-up runs on an io thread and is added to getDisposable(), so it is not tracked
        // by launchDisposable; startLaunchFlow begins right away without waiting for it.
        getDisposable().add(Observable.just(1).subscribeOn(Schedulers.io()).map(PrivacyPolicyActivity::warmUpApp).observeOn(AndroidSchedulers.mainThread()).subscribe());
        startLaunchFlow();
    }

    public final void onDisagreeClicked() {
        MsgDialog dialog = new MsgDialog(this);
        dialog.setMsg("您需同意示例课堂《用户服务协议》和《隐私协议》后，方可使用本软件。");
        dialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        dialog.setOk("我知道了");
        dialog.setOkSize(16);
        dialog.setCancel("退出应用");
        dialog.setCancelSize(16);
        dialog.show(new MsgDialog.BtnClickCallBack() {
            @Override
            public void cancel() {
                // finishAffinity closes this task's activities and killProcess then ends the app
                // process.
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public final String buildPrivacyText() {
        String userProtocol = "file:///android_asset/s.html";
        String privacyPolicy = "file:///android_asset/p.html";
        return "请您阅读示例课堂"
                + LinkTextUtils.link("《用户服务协议》", userProtocol)
                + "和"
                + LinkTextUtils.link("《隐私协议》", privacyPolicy)
                + "，点击「同意」即表示充分阅读、理解并接受协议的全部内容。";
    }

    public final void startLaunchFlow() {
        // After the delay the check runs on the main thread because it may start the login screen;
        // only a logged-in state passes the filter and triggers the user request on an io thread.
        Observable.just(1).delay(LAUNCH_DELAY_MS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkLoginState)
                .observeOn(Schedulers.io())
                .flatMap(PrivacyPolicyActivity::fetchUserInfo)
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<User>() {
                    public void onNext(@NonNull User user) {
                        finishLaunch(PrivacyPolicyActivity.this);
                        // The fetched user's account profile is copied into the app's stored user
                        // before routing; equal trueValue and login flag opens Home, and anything
                        // else opens document upload.
                        XPXTApp.getUserInfo().copyAccountProfile(user);
                        Log.e("User-Launcher", XPXTApp.getUserInfo().toString());
                        Intent intent;
                        if (XPXTApp.getConfig().trueValue.equals(user.getLoginFlag())) {
                            intent = HomeActivity.createIntent(getActivity());
                        } else {
                            intent = UploadDocActivity.createIntent(getActivity());
                        }
                        startActivity(intent);
                        finish();
                    }

                    public void onError(Throwable t) {
                        t.printStackTrace();
                        finishLaunch(PrivacyPolicyActivity.this);
                        // The stored user is cleared on any failure in the chain, including a
                        // parse error, so the login screen starts logged out.
                        XPXTApp.setUser(null);
                        startActivity(LoginActivity.newIntent(getActivity()));
                        finish();
                    }

                    public void onSubscribe(Disposable d) {
                        launchDisposable = d;
                    }
                });
    }

    /**
     * Returns false after routing to login when there is no session, which ends the chain without
     * calling onNext.
     */
    private boolean checkLoginState(Integer ignored) throws Exception {
        boolean loggedIn = XPXTApp.isLoggedIn();
        if (!loggedIn) {
            XPXTApp.setUser(null);
            startActivity(LoginActivity.newIntent(getActivity()));
            finish();
        }
        return loggedIn;
    }

    public static Integer warmUpApp(Integer value) throws Exception {
        XPXTApp.getAppContext().initWebEngine();
        return value;
    }

    public static ObservableSource<String> fetchUserInfo(Integer ignored) throws Exception {
        return RetrofitClient.createService(UserApi.class).getCurrentUser();
    }

    public static void finishLaunch(PrivacyPolicyActivity activity) {
        activity.cancelLaunchDisposable();
    }

    public final void cancelLaunchDisposable() {
        if (launchDisposable != null && !launchDisposable.isDisposed()) {
            launchDisposable.dispose();
        }
        launchDisposable = null;
    }

    /**
     * Disposing the launch chain stops a pending delay or request from starting another screen
     * after this one is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLaunchDisposable();
    }
}
