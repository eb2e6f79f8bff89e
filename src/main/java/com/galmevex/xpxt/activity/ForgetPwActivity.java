/*
 * Lets a user reset a forgotten password in two network steps: request an SMS code for the entered
 * name, ID number and mobile number, then submit that code with a new password entered twice. Each
 * step checks its fields in order, stops at the first problem with a toast, shows a cancellable
 * loading dialog, and runs its request on the IO scheduler with results handled on the main
 * thread. The live subscriptions are held in smsRequest and resetRequest so a dialog cancel, a
 * repeat click, a success, an error or onDestroy can dispose them. A successful SMS request starts
 * a 60-second timer that keeps the send button disabled and counting down.
 */
package com.galmevex.xpxt.activity;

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
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.ClearEditText;

import app.api.UserApi;
import app.cache.LoginInputCache;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.statusbar.StatusBarUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

import io.reactivex.disposables.Disposable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These view references are filled in onCreate from activity_forget_pw, and every other method
     * assumes onCreate has already run.
     */
    public ClearEditText nameEdit;
    public ClearEditText idCardEdit;
    public ClearEditText mobileEdit;
    public TextView smsButton;
    public ClearEditText codeEdit;
    public ClearEditText passwordEdit;
    public ClearEditText passwordAgainEdit;
    public ImageView visibleButton;

    /**
     * Subscription of the in-flight SMS request. It is set in onSubscribe, nulled by
     * disposeSmsRequest, and is null when nothing is pending.
     */
    public Disposable smsRequest;
    public Disposable resetRequest;
    /**
     * Non-null only while a countdown is running; cancelCountDown clears it.
     */
    public CountDownTimer countDownTimer;

    /**
     * One toggle shared by both password fields. The eye button flips it and
     * applyPasswordVisibility applies it.
     */
    public boolean passwordVisible = false;

    public static Intent createIntent(Context context) {
        return new Intent(context, ForgetPwActivity.class);
    }

    @Override
    public void setupStatusBar() {
        // Paints the status bar opaque white in colour mode; the remaining arguments go straight
        // to StatusBarUtils.
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Lint is suppressed because the switch uses resource IDs as if they were constants.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sms_btn:
                this.requestSmsCode();
                break;
            case R.id.pw_visible_btn:
                // The flag is flipped before it is applied, so one tap switches both fields and
                // the icon together.
                passwordVisible = !passwordVisible;
                applyPasswordVisibility();
                break;
            case R.id.submit:
                this.submitReset();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pw);
        nameEdit = findViewById(R.id.name_et);
        idCardEdit = findViewById(R.id.idcard_num);
        mobileEdit = findViewById(R.id.mobile_num);
        smsButton = findViewById(R.id.sms_btn);
        codeEdit = findViewById(R.id.sum_num);
        passwordEdit = findViewById(R.id.pw);
        passwordAgainEdit = findViewById(R.id.pw_again);
        visibleButton = findViewById(R.id.pw_visible_btn);

        smsButton.setOnClickListener(this);
        visibleButton.setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);

        // Runs once at creation with passwordVisible false, so both fields start masked and the
        // icon matches the flag.
        applyPasswordVisibility();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the timer and disposing both requests keeps their callbacks from touching the
        // views of a destroyed activity.
        cancelCountDown();
        disposeSmsRequest();
        disposeResetRequest();
    }

    /**
     * Cancelling the loading dialog abandons the request, so no success toast or countdown
     * follows.
     */
    private void onSmsDialogCancel(DialogInterface dialog) {
        disposeSmsRequest();
    }

    private void onResetDialogCancel(DialogInterface dialog) {
        disposeResetRequest();
    }

    public final void requestSmsCode() {
        // Any earlier pending request is dropped first, so at most one SMS subscription is tracked
        // in smsRequest.
        disposeSmsRequest();
        String name = StringUtils.removeSpaces(nameEdit.getText().toString());
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        String idCard = StringUtils.removeSpaces(idCardEdit.getText().toString());
        if (TextUtils.isEmpty(idCard)) {
            Toast.makeText(this, "请输入证件号", Toast.LENGTH_SHORT).show();
            return;
        }

        String mobile = StringUtils.removeSpaces(mobileEdit.getText().toString());
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the length is checked, so any 11-character entry passes. A 10-character entry stops
        // here and nothing is sent.
        if (mobile.length() != 11) {
            Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is shown before subscribing, and each terminal callback below dismisses it
        // with LoadingDialog.dis().
        LoadingDialog.build(this).show("获取中", this::onSmsDialogCancel);
        UserApi userService = RetrofitClient.createService(UserApi.class);
        userService.sendSmsCode(
                buildSmsBody(idCard, name, mobile)
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so the dialog cancel handler and later calls can dispose this
                        // request.
                        smsRequest = d;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // The request has finished, so its handle is released before the UI is
                        // updated.
                        releaseSmsRequest(ForgetPwActivity.this);
                        LoadingDialog.dis();
                        Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT).show();
                        // Sets the retry label and blocks further clicks at once, before the
                        // timer's first tick rewrites the text.
                        smsButton.setText("60s后重试");
                        smsButton.setClickable(false);
                        beginCountDown(ForgetPwActivity.this);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base adapter's error handling runs first. Here only the handle and
                        // the dialog are cleaned up, and the button stays clickable for another
                        // try.
                        super.onError(e);
                        releaseSmsRequest(ForgetPwActivity.this);
                        LoadingDialog.dis();
                    }
                });
    }

    @SuppressLint("UseCompatLoadingForDrawables,SetTextI18n")
    public final void startCountDown() {
        // Cancelling any previous timer stops two timers from writing to the button at once.
        cancelCountDown();
        // Counts down 60 000 ms in 1 000 ms steps. onTick receives the time remaining and onFinish
        // re-enables the button.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates: 59 400 ms left gives "59", and 999 ms gives "0".
                String second = String.valueOf(millisUntilFinished / 1000);
                if (millisUntilFinished > 0) {
                    smsButton.setText(String.format("%ss后重试", second));
                }
            }

            @Override
            public void onFinish() {
                // After the full minute, restores the original label and makes the button
                // clickable again.
                smsButton.setText("发送验证码");
                smsButton.setClickable(true);
            }
        };
        countDownTimer.start();
    }

    public final void submitReset() {
        // Any pending reset request is disposed first, so a double tap leaves only one request
        // tracked in resetRequest.
        disposeResetRequest();
        String name = StringUtils.removeSpaces(nameEdit.getText().toString());
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        String idCard = StringUtils.removeSpaces(idCardEdit.getText().toString());
        if (TextUtils.isEmpty(idCard)) {
            Toast.makeText(this, "请输入证件号", Toast.LENGTH_SHORT).show();
            return;
        }

        String mobile = StringUtils.removeSpaces(mobileEdit.getText().toString());
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mobile.length() != 11) {
            Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        String code = StringUtils.removeSpaces(codeEdit.getText().toString());
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The code must be exactly 4 characters long after StringUtils.removeSpaces.
        if (code.length() != 4) {
            Toast.makeText(this, "请输入4位短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        String pw = StringUtils.removeSpaces(passwordEdit.getText().toString());
        if (TextUtils.isEmpty(pw)) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String pwAgain = StringUtils.removeSpaces(passwordAgainEdit.getText().toString());
        if (TextUtils.isEmpty(pwAgain)) {
            Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both values have passed through removeSpaces, so the comparison uses the same text that
        // is sent.
        if (!pw.equals(pwAgain)) {
            Toast.makeText(this, "两次输入的密码不同", Toast.LENGTH_SHORT).show();
            return;
        }

        SystemUtils.hideKeyboard(this, getWindow());
        LoadingDialog.build(this).show("修改中", this::onResetDialogCancel);
        UserApi userService = RetrofitClient.createService(UserApi.class);
        // Sends the SMS code together with both passwords, as password and password2.
        userService.resetPassword(buildResetBody(idCard, name, mobile, code, pw, pwAgain))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        resetRequest = d;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // On success the handle is released, the cached login password is cleared,
                        // and the login screen replaces this one through finish().
                        releaseResetRequest(ForgetPwActivity.this);
                        LoadingDialog.dis();
                        Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
                        // Clears the password held by LoginInputCache, since it has just been
                        // replaced.
                        LoginInputCache.clearPassword();
                        startActivity(LoginActivity.newIntent(getActivity()));
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the user stays on this screen with the input intact and can
                        // submit again.
                        releaseResetRequest(ForgetPwActivity.this);
                        LoadingDialog.dis();
                    }
                });

    }

    /**
     * Applies passwordVisible to both password fields and to the eye icon. Changing the input type
     * can move the cursor, so each field's cursor position is read first and restored afterwards.
     */
    public final void applyPasswordVisibility() {
        int cursorPos = passwordEdit.getSelectionEnd();
        int length = passwordEdit.getText().toString().length();
        if (passwordVisible) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Clamped to the current text length so the restored cursor never points past the end.
        passwordEdit.setSelection(Math.min(cursorPos, length));

        cursorPos = passwordAgainEdit.getSelectionEnd();
        length = passwordAgainEdit.getText().toString().length();
        if (passwordVisible) {
            passwordAgainEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordAgainEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        passwordAgainEdit.setSelection(Math.min(cursorPos, length));
        // Shows the visible icon while the passwords are shown and the hidden icon while they are
        // masked.
        visibleButton.setImageResource(
                passwordVisible ?
                        R.drawable.icon_pw_visible :
                        R.drawable.icon_pw_hide
        );

    }

    /**
     * Does nothing when no timer exists, so it can be called repeatedly.
     */
    public final void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Disposes only a live subscription, then always nulls the field. Calling it with nothing
     * pending changes nothing.
     */
    public final void disposeSmsRequest() {
        if (smsRequest != null && !smsRequest.isDisposed()) {
            smsRequest.dispose();
        }
        smsRequest = null;
    }

    public final void disposeResetRequest() {
        if (resetRequest != null && !resetRequest.isDisposed()) {
            resetRequest.dispose();
        }
        resetRequest = null;
    }

    /**
     * Builds the JSON body for sendSmsCode with a fixed type of "2". A JSONException is printed,
     * and the body is still built from whatever keys were already added.
     */
    public final RequestBody buildSmsBody(String idCard, String name, String mobile) {
        JSONObject root = new JSONObject();
        try {
            root.put("idCard", idCard);
            root.put("studentName", name);
            root.put("mobilePhone", mobile);
            root.put("type", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(
                MediaType.parse("application/json"),
                root.toString());
    }

    /**
     * Builds the reset body with the same identity keys and type as buildSmsBody, plus the code
     * and both passwords.
     */
    public final RequestBody buildResetBody(String idCard, String name, String mobile, String sms, String pw, String pwAgain) {
        JSONObject root = new JSONObject();
        try {
            root.put("idCard", idCard);
            root.put("studentName", name);
            root.put("mobilePhone", mobile);
            root.put("verificationCode", sms);
            root.put("password", pw);
            root.put("password2", pwAgain);
            root.put("type", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(
                MediaType.parse("application/json"),
                root.toString());
    }


    /**
     * These static forwarders let the anonymous observers call the timer and cleanup methods on
     * this activity.
     */
    public static void beginCountDown(ForgetPwActivity activity) {
        activity.startCountDown();
    }

    public static void releaseSmsRequest(ForgetPwActivity activity) {
        activity.disposeSmsRequest();
    }

    public static void releaseResetRequest(ForgetPwActivity activity) {
        activity.disposeResetRequest();
    }

}
