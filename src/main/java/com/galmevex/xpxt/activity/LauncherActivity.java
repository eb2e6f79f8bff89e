package com.galmevex.xpxt.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.uploaddoc.UploadDocActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.mvp.BaseActivity;

import app.api.UserApi;
import app.convert.ApiFieldExtractor;
import app.mapper.ResponseMapper;
import app.network.RetrofitClient;
import app.observer.ApiObserver;
import app.util.PrivacyPrefs;

import l6.l_2;
import l6.q_2;
import o6.b;

import java.util.concurrent.TimeUnit;

/**
 * Splash screen. After a 2 s delay it opens the privacy policy if it was not agreed to. Otherwise
 * it checks login, loads the current user and routes to home or document upload.
 */
public class LauncherActivity extends BaseActivity {


    /**
     * Shared by both flows. Only one flow starts per onCreate.
     */
    public b disposable;


    /**
     * If not logged in, clears the user, opens login and closes this screen. Returning false then
     * stops the chain, so no user fetch is made.
     */
    private boolean checkLogin(Integer it) throws Exception {
        boolean login = XPXTApp.isLoggedIn();
        if (!login) {
            XPXTApp.setUser(null);
            startActivity(LoginActivity.newIntent(getActivity()));
            finish();
        }
        return login;
    }

    public static q_2 fetchUser(Integer it) throws Exception {
        return RetrofitClient.createService(UserApi.class).getCurrentUser();
    }

    public final void startLaunchFlow() {
        // Emits a single value after 2000 ms; the value itself is never used.
        l_2<Integer> observable = l_2.just(1).delay(2000, TimeUnit.MILLISECONDS);
        observable.subscribeOn(i7.a_2.c())
                .observeOn(n6.a_2.a())
                .filter(this::checkLogin)
                .observeOn(i7.a_2.c())
                .flatMap(LauncherActivity::fetchUser)
                .map(ResponseMapper::unwrap)
                .map(ApiFieldExtractor::toUser)
                .observeOn(n6.a_2.a())
                .subscribe(new ApiObserver<User>() {
                    @Override
                    public void onSubscribe(b d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull User user) {
                        releaseLaunchRequest(LauncherActivity.this);
                        // Copies the profile into the existing app user instead of replacing the
                        // object.
                        XPXTApp.getUser().copyAccountProfile(user);
                        Log.e("User-Launcher", XPXTApp.getUser().toString());
                        // Only a loginFlag equal to the config's trueValue leads home. Any other
                        // value, null included, leads to UploadDocActivity.
                        if (XPXTApp.getConfig().trueValue.equals(user.getLoginFlag())) {
                            startActivity(HomeActivity.createIntent(getActivity()));
                        } else {
                            startActivity(UploadDocActivity.createIntent(getActivity()));
                        }
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure in the fetch or the mapping clears the user and falls back
                        // to login.
                        e.printStackTrace();
                        releaseLaunchRequest(LauncherActivity.this);
                        XPXTApp.setUser(null);
                        startActivity(LoginActivity.newIntent(getActivity()));
                        finish();
                    }
                });

    }

    public final void startPrivacyFlow() {
        l_2<Integer> observable = l_2.just(1).delay(2000, TimeUnit.MILLISECONDS);
        observable.subscribeOn(i7.a_2.c())
                .observeOn(n6.a_2.a())
                .subscribe(new ApiObserver<Integer>() {

                    @Override
                    public void onSubscribe(b d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        gotoPrivacyPolicy();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The privacy page opens even when the delay fails, so the splash never
                        // hangs.
                        super.onError(e);
                        gotoPrivacyPolicy();
                    }

                    public void gotoPrivacyPolicy() {
                        startActivity(PrivacyPolicyActivity.newIntent(getActivity()));
                        finish();
                    }
                });
    }

    public final void disposeLaunchRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        if (PrivacyPrefs.isAgreed())
            startLaunchFlow();
        else
            startPrivacyFlow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeLaunchRequest();
    }

    public static void releaseLaunchRequest(LauncherActivity activity) {
        activity.disposeLaunchRequest();
    }

}
