/*
 * Runs the password-reset screen: the user enters name, ID number and an 11-digit mobile, requests
 * an SMS code, then submits a 4-digit code and a new password typed twice. Each action validates
 * the fields, shows a cancellable loading dialog and sends a JSON body through AccountApi, with
 * the parsed result delivered on the main thread. Each request's Disposable is kept in a field so
 * it can be disposed on completion, on dialog cancel, before a resend and in onDestroy. A sent
 * code starts a 60-second countdown that keeps the SMS button disabled, and a successful reset
 * clears the session and opens login.
 */
package com.brinenix.hf.xpxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.ClearEditText;

import app.xpxt.core.base.dialog.LoadingDialog;
import app.xpxt.core.base.util.statusbar.StatusBarUtils;
import app.xpxt.core.base.util.StringUtils;
import app.xpxt.core.base.util.KeyboardUtils;
import app.xpxt.core.base.util.observer.ProgressObserver;
import app.xpxt.core.base.net.ApiClient;
import app.xpxt.core.base.net.api.AccountApi;
import app.xpxt.core.base.net.parser.ResponseMapper;
import app.xpxt.core.base.session.SessionManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwActivity extends BaseActivity implements View.OnClickListener {
	public ClearEditText mNameEt;
	public ClearEditText mIdCardNum;
	public ClearEditText mMobileNum;
	public TextView mSmsBtn;
	public ClearEditText mSumNum;
	public ClearEditText mPw;
	public ClearEditText mPwAgain;
	public ImageView mPwVisibleBtn;

	/**
	 * Starts false, so the first togglePw call from onCreate masks both password fields.
	 */
	public boolean mPwIsVisible = false;
	public CountDownTimer mCountDownTimer;
	/**
	 * Holds the in-flight SMS request; it is null whenever no request is pending.
	 */
	public Disposable mSmsCodeSubscription;
	public Disposable mResetPasswordSubscription;

	public static Intent createIntent(Context context) {
		return new Intent(context, ForgetPwActivity.class);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pw);
		mNameEt = findViewById(R.id.name_et);
		mIdCardNum = findViewById(R.id.idcard_num);
		mMobileNum = findViewById(R.id.mobile_num);
		mSmsBtn = findViewById(R.id.sms_btn);
		mSumNum = findViewById(R.id.sum_num);
		mPw = findViewById(R.id.pw);
		mPwAgain = findViewById(R.id.pw_again);

		mPwVisibleBtn = findViewById(R.id.pw_visible_btn);

		mSmsBtn.setOnClickListener(this);
		mPwVisibleBtn.setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);

		// Applies the initial masked state and icon once the views are bound.
		togglePw();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the timer so its ticks stop writing to a destroyed button.
		stopCountDown();
		disposeSmsCodeSubscription();
		disposeResetPasswordSubscription();
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pw_visible_btn:
			// Flips the flag before togglePw, which reads it to choose the input type and icon.
			mPwIsVisible = !mPwIsVisible;
			togglePw();
			break;
		case R.id.sms_btn:
			getSmsCode();
			break;
		case R.id.submit:
			setNewPassword();
			break;
		}
	}

	@Override
	public void configureStatusBar() {
		StatusBarUtils.setStatusBarColor(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
	}

	private void endGetSmsCode() {
		disposeSmsCodeSubscription();
		LoadingDialog.dismiss();

	}

	/**
	 * Disposing first drops any earlier SMS request, so at most one is live. Validation stops at
	 * the first failing field and shows a toast, and only an exact length of 11 passes for the
	 * mobile.
	 */
	public final void getSmsCode() {
		disposeSmsCodeSubscription();
		String name = StringUtils.clean(mNameEt.getText().toString());
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		String idcard = StringUtils.clean(mIdCardNum.getText().toString());
		if (TextUtils.isEmpty(idcard)) {
			Toast.makeText(this, "请输入证件号", Toast.LENGTH_SHORT).show();
			return;
		}

		String mobile = StringUtils.clean(mMobileNum.getText().toString());
		if (TextUtils.isEmpty(mobile)) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		} else if (mobile.length() != 11) {
			Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
			return;
		}

		// Cancelling the dialog disposes the request, so none of the callbacks below run
		// afterwards.
		LoadingDialog.with(this)
				.show("获取中", di -> onSmsDialogCancel(di));
		ApiClient.create(AccountApi.class)
				.sendSmsCode(buildSmsRequestBody(idcard, name, mobile))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.map(ResponseMapper::extract)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ProgressObserver<String>(getContext()) {
					@Override
					public void onSubscribe(Disposable d) {
						// Keeps the Disposable so a cancel or onDestroy can stop this request.
						mSmsCodeSubscription = d;
					}

					@Override
					public void onNext(@NonNull String s) {
						endGetSmsCode();
						Toast.makeText(getContext(), "发送成功", Toast.LENGTH_SHORT).show();
						// Shows the full 60-second label and disables the button right away,
						// before the first timer tick arrives.
						mSmsBtn.setText("60s后重试");
						mSmsBtn.setClickable(false);
						startCountDown();
					}

					@Override
					public void onError(Throwable e) {
						// The base observer handles the error before the dialog is dismissed and
						// the reference is released.
						super.onError(e);
						endGetSmsCode();
					}
				});

	}


	/**
	 * Safe to call repeatedly: it disposes only a live subscription and always resets the field to
	 * null.
	 */
	public final void disposeSmsCodeSubscription() {
		if (mSmsCodeSubscription != null) {
			if (!mSmsCodeSubscription.isDisposed()) {
				mSmsCodeSubscription.dispose();
			}
		}
		mSmsCodeSubscription = null;
	}

	private void onSmsDialogCancel(DialogInterface dialog) {
		disposeSmsCodeSubscription();
	}


	public final void disposeResetPasswordSubscription() {
		if (mResetPasswordSubscription != null) {
			if (!mResetPasswordSubscription.isDisposed()) {
				mResetPasswordSubscription.dispose();
			}
		}
		mResetPasswordSubscription = null;
	}

	private void onResetDialogCancel(DialogInterface dialog) {
		disposeResetPasswordSubscription();
	}

	private void endSetPassword() {
		disposeResetPasswordSubscription();
		LoadingDialog.dismiss();
	}

	/**
	 * Re-runs the same name, ID and mobile checks as getSmsCode, then requires exactly 4 code
	 * characters and two non-empty passwords that are equal after StringUtils.clean. For example,
	 * "abc1" and "abc2" stop at the mismatch toast and no request is sent.
	 */
	public final void setNewPassword() {
		disposeResetPasswordSubscription();

		String name = StringUtils.clean(mNameEt.getText().toString());
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		String idcard = StringUtils.clean(mIdCardNum.getText().toString());
		if (TextUtils.isEmpty(idcard)) {
			Toast.makeText(this, "请输入证件号", Toast.LENGTH_SHORT).show();
			return;
		}

		String mobile = StringUtils.clean(mMobileNum.getText().toString());
		if (TextUtils.isEmpty(mobile)) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		} else if (mobile.length() != 11) {
			Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
			return;
		}

		String verificationCode = StringUtils.clean(mSumNum.getText().toString());
		if (TextUtils.isEmpty(verificationCode)) {
			Toast.makeText(this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
			return;
		} else if (verificationCode.length() != 4) {
			Toast.makeText(this, "请输入4位短信验证码", Toast.LENGTH_SHORT).show();
			return;
		}

		String password = StringUtils.clean(mPw.getText().toString());
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}

		String password2 = StringUtils.clean(mPwAgain.getText().toString());
		if (TextUtils.isEmpty(password2)) {
			Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!password.equals(password2)) {
			Toast.makeText(this, "两次输入的密码不同", Toast.LENGTH_SHORT).show();
			return;
		}
		// Hides the keyboard so it does not cover the loading dialog.
		KeyboardUtils.hideInput(this, getWindow());
		LoadingDialog.with(this).show("修改中", di -> onResetDialogCancel(di));
		ApiClient.create(AccountApi.class)
				.resetPassword(buildResetRequestBody(idcard, name, mobile, verificationCode, password, password2))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.map(ResponseMapper::extract)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ProgressObserver<String>(getContext()) {
					@Override
					public void onSubscribe(Disposable d) {
						mResetPasswordSubscription = d;
					}

					@Override
					public void onNext(@NonNull String s) {
						endSetPassword();
						Toast.makeText(getContext(), "修改成功", Toast.LENGTH_SHORT).show();
						// Clears the stored session before login opens, so the user must sign in
						// with the new password.
						SessionManager.clear();
						startActivity(LoginActivity.createIntent(getContext()));
						// Finishes this screen so that back from login does not return to the
						// reset form.
						finish();
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						endSetPassword();
					}
				});
	}

	/**
	 * Both passwords are sent, together with the fixed type value "2". If a put fails, the
	 * exception is printed and the body is built from the keys added before the failure.
	 */
	public final RequestBody buildResetRequestBody(String idCardNum, String name, String mobile, String verificationCode, String pw, String pw2) {
		JSONObject root = new JSONObject();
		try {
			root.put("idCard", idCardNum);
			root.put("studentName", name);
			root.put("mobilePhone", mobile);
			root.put("verificationCode", verificationCode);
			root.put("password", pw);
			root.put("password2", pw2);
			root.put("type", "2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return RequestBody.create(MediaType.parse("application/json"),
				root.toString());
	}

	/**
	 * Same JSON layout as the reset body, without the code and password keys.
	 */
	public final RequestBody buildSmsRequestBody(String idCardNum, String name, String mobile) {
		JSONObject root = new JSONObject();
		try {
			root.put("idCard", idCardNum);
			root.put("studentName", name);
			root.put("mobilePhone", mobile);
			root.put("type", "2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return RequestBody.create(MediaType.parse("application/json"),
				root.toString());
	}


	// Applies the current visibility to both password fields, keeping the cursor in range
	public final void togglePw() {
		// The cursor position is read before setInputType, which can move it, and is restored
		// afterwards. Math.min keeps the restored position within the text length.
		int pwStart = mPw.getSelectionEnd();
		int pwEnd = mPw.getText().toString().length();
		int pwAgainStart = mPwAgain.getSelectionEnd();
		int pwAgainEnd = mPwAgain.getText().toString().length();

		int type = (mPwIsVisible ? InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				: InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		mPw.setInputType(type);
		mPw.setSelection(Math.min(pwStart, pwEnd));

		mPwAgain.setInputType(type);
		mPwAgain.setSelection(Math.min(pwAgainStart, pwAgainEnd));

		mPwVisibleBtn.setImageResource(mPwIsVisible ? R.drawable.icon_pw_visible : R.drawable.icon_pw_hide);
	}

	@SuppressLint({"UseCompatLoadingForDrawables", "SetTextI18n"})
	public final void startCountDown() {
		// Cancels any earlier timer so that two timers never update the button.
		stopCountDown();
		mCountDownTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 45,500 ms remaining shows as "45s".
				String s = String.valueOf(millisUntilFinished / 1000);
				if (millisUntilFinished > 0) {
					mSmsBtn.setText(String.format("%ss后重试", s));
				}
			}

			@Override
			public void onFinish() {
				// Restores the label and re-enables the button once the 60 seconds have run out.
				mSmsBtn.setText("发送验证码");
				mSmsBtn.setClickable(true);
			}
		}.start();
	}

	public final void stopCountDown() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}
}
