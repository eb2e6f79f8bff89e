/*
 * Acts as a splash screen that waits two seconds and then routes the user. If the privacy policy
 * has not been agreed to, it opens the policy screen. Otherwise it checks the local login state
 * and, for a logged-in user, fetches the current profile, then opens either the home screen or the
 * document upload screen depending on the profile's login flag. Failures and a missing login lead
 * to the login screen. Both flows share one disposable, which onDestroy disposes so a pending
 * delay cannot navigate after the activity is gone.
 */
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
import com.brinenix.hf.xpxt.net.json.user.UserJson;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.util.PrivacyPrefs;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class LauncherActivity extends BaseActivity {


    public Disposable disposable;


    /**
     * Runs on the main thread as a filter. When the user is not logged in, it clears the user,
     * opens login, finishes, and returns false so no profile request is made.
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

    /**
     * The delayed value is ignored; only the current-user request is returned.
     */
    public static ObservableSource<String> fetchUser(Integer it) throws Exception {
        return RetrofitClient.createService(UserApi.class).getCurrentUser();
    }

    public final void startLaunchFlow() {
        // Emits once after 2 000 ms, which gives the splash a fixed display time.
        Observable<Integer> observable = Observable.just(1).delay(2000, TimeUnit.MILLISECONDS);
        // The login check runs on the main thread because it starts activities. The request and
        // parsing run on IO, and the result is handled back on the main thread.
        observable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(this::checkLogin)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(LauncherActivity::fetchUser)
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull User user) {
                        releaseLaunchRequest(LauncherActivity.this);
                        // Copies the fetched profile into the app's stored user before the next
                        // screen is chosen.
                        XPXTApp.getUserInfo().copyAccountProfile(user);
                        Log.e("User-Launcher", XPXTApp.getUserInfo().toString());
                        // Only a login flag equal to the config's trueValue opens the home screen;
                        // any other value opens document upload.
                        if (XPXTApp.getConfig().trueValue.equals(user.getLoginFlag())) {
                            startActivity(HomeActivity.createIntent(getActivity()));
                        } else {
                            startActivity(UploadDocActivity.createIntent(getActivity()));
                        }
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure in fetching, extracting or parsing the profile clears the
                        // user and falls back to login.
                        e.printStackTrace();
                        releaseLaunchRequest(LauncherActivity.this);
                        XPXTApp.setUser(null);
                        startActivity(LoginActivity.newIntent(getActivity()));
                        finish();
                    }
                });

    }

    /**
     * Used until the privacy policy is agreed to. After the same two-second delay it opens the
     * policy screen, on success or error alike.
     */
    public final void startPrivacyFlow() {
        Observable<Integer> observable = Observable.just(1).delay(2000, TimeUnit.MILLISECONDS);
        observable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        gotoPrivacyPolicy();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        gotoPrivacyPolicy();
                    }

                    public void gotoPrivacyPolicy() {
                        startActivity(PrivacyPolicyActivity.newIntent(getActivity()));
                        finish();
                    }
                });
    }

    /**
     * Disposes only a live subscription and always nulls the field, so repeated calls change
     * nothing.
     */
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

    /**
     * Lets the anonymous observers release the shared disposable once they have a result.
     */
    public static void releaseLaunchRequest(LauncherActivity activity) {
        activity.disposeLaunchRequest();
    }

}
