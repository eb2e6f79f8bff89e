/*
 * Shows a launch screen and decides where to go after a 2-second delay. If the privacy policy is
 * not yet accepted, the policy screen opens. Otherwise a stored uid is required, and without one
 * the user is sent to login. With a uid, the user profile is fetched, stored on the application
 * user, and leads to home or document upload depending on the upload flag. Both delayed chains
 * store their Disposable in one field that onDestroy disposes, so leaving early cancels the
 * pending navigation.
 */
package com.brinenix.hf.xpxt.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.uploaddoc.UploadDocActivity;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.User;
import com.brinenix.hf.xpxt.mvp.BaseActivity;

import app.xpxt.core.base.util.PrivacyUtils;
import app.xpxt.core.base.util.observer.ProgressObserver;
import app.xpxt.core.base.net.ApiClient;
import app.xpxt.core.base.net.api.AccountApi;
import app.xpxt.core.base.net.parser.ResponseMapper;
import app.xpxt.core.base.net.parser.user.UserMapper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class LauncherActivity extends BaseActivity {


	public Disposable launchSubscription;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		if (PrivacyUtils.isPolicyAccepted()) {
			checkLoginAndNavigate();
		} else {
			showPrivacyPolicyDelayed();
		}

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		disposeLaunchSubscription();
	}


	public final void checkLoginAndNavigate() {

		// The filter runs on the main thread because checkLoginState may start an activity. The
		// chain then moves back to io for the network call. When the filter returns false, the
		// chain completes without onNext, because login is already open.
		Observable.just(1)
				.delay(2000L, TimeUnit.MILLISECONDS)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.filter(this::checkLoginState)
				.observeOn(io.reactivex.schedulers.Schedulers.io())
				.flatMap(__ -> ApiClient.create(AccountApi.class).getUserInfo())
				.map(ResponseMapper::extract)
				.map(UserMapper::toUser)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ProgressObserver<User>() {
					@Override
					public void onSubscribe(Disposable d) {
						launchSubscription = d;
					}

					@Override
					public void onNext(@NonNull User user) {
						disposeLaunchSubscription();
						XPXTApp.getUser().update(user);
						Log.e("User-Launcher", XPXTApp.getUser().toString());
						// Opens home only when the user's upload flag equals the application's
						// trueValue. Any other value, including null, routes to document upload.
						if (XPXTApp.getInstance().trueValue.equals(user.getDocUploaded())) {
							startActivity(HomeActivity.createIntent(getContext()));
						} else {
							startActivity(UploadDocActivity.createIntent(getContext()));
						}
						finish();
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						disposeLaunchSubscription();
						// Any failure in the profile fetch clears the stored uid and sends the
						// user to login.
						XPXTApp.setUid(null);
						startActivity(LoginActivity.createIntent(getContext()));
						finish();
					}
				});

	}

	public final void showPrivacyPolicyDelayed() {
		Observable.just(1)
				.delay(2000L, TimeUnit.MILLISECONDS)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ProgressObserver<Integer>() {
					@Override
					public void onSubscribe(Disposable d) {
						launchSubscription = d;
					}

					@Override
					public void onNext(Integer integer) {
						navigateToPrivacyPolicy();
					}

					@Override
					public void onError(Throwable e) {
						// Both success and error end on the policy screen, so the launcher never
						// stays open.
						super.onError(e);
						navigateToPrivacyPolicy();
					}

					public void navigateToPrivacyPolicy() {
						startActivity(PrivacyPolicyActivity.createIntent(getContext()));
						finish();
					}
				});
	}

	public final void disposeLaunchSubscription() {
		if (launchSubscription != null) {
			if (!launchSubscription.isDisposed()) {
				launchSubscription.dispose();
			}
		}
		launchSubscription = null;
	}

	// Sends the user to login when no uid is stored and stops the chain
	private boolean checkLoginState(Integer integer) throws Exception {
		boolean hasUid = XPXTApp.hasUid();
		if (!hasUid) {
			// Clears the uid even though none was found, so the stored state ends up fully reset.
			XPXTApp.setUid(null);
			startActivity(LoginActivity.createIntent(getContext()));
			finish();
		}
		return hasUid;
	}
}
