/*
 * Changes the user's password: on submit, three input fields are validated, and if they pass, a
 * JSON body with the old and new password is posted through ApiService.changePassword. The request
 * runs on an IO thread, is unwrapped by ResponseMapper and observed on the main thread, with a
 * loading dialog shown meanwhile. The single disposable field links the request to the dialog's
 * cancel hook, to resubmission and to onDestroy, each of which disposes it through
 * disposeSubmitRequest.
 */
package com.brinenix.hf.xpxt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.ClearEditText;

import app.base.core.common.dialog.ConfirmDialog;
import app.base.core.common.dialog.LoadingDialog;
import app.base.core.common.net.ApiClient;
import app.base.core.common.net.api.ApiService;
import app.base.core.common.net.mapper.ResponseMapper;
import app.base.core.common.util.KeyboardUtils;
import app.base.core.common.util.StringUtils;
import app.base.core.common.util.ToastUtils;
import app.base.core.common.util.observer.ProgressObserver;
import app.base.core.common.util.statusbar.StatusBarUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwActivity extends BaseActivity {

    public ClearEditText originPwInput;
    public ClearEditText newPwInput;
    public ClearEditText newPwAgainInput;

    /**
     * Subscription of the current submit; each submit disposes the previous one first, so one
     * request at most is live.
     */
    public Disposable disposable;

    public static Intent createIntent(Context context) {
        return new Intent(context, ChangePwActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pw);
        originPwInput = findViewById(R.id.origin_pw);
        newPwInput = findViewById(R.id.new_pw);
        newPwAgainInput = findViewById(R.id.new_pw_again);
        findViewById(R.id.submit).setOnClickListener(this::onSubmitClick);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes any in-flight request so its callbacks do not run against a destroyed activity.
        disposeSubmitRequest();
    }

    @Override
    public void setStatusBarStyle() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    private void onSubmitClick(View view) {
        submitPasswordChange();
    }

    public final void submitPasswordChange() {
        // Cancels an earlier request that is still running before validating, so repeated taps do
        // not stack requests.
        disposeSubmitRequest();

        // Each field is trimmed and checked in turn, and the first empty one stops the submit with
        // its own toast; for example, a blank old password is reported even when both new fields
        // are also blank.
        String originPw = originPwInput.getText().toString();
        originPw = StringUtils.trim(originPw);
        if (TextUtils.isEmpty(originPw)) {
            Toast.makeText(getContext(), "请输入原始密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String newPw = newPwInput.getText().toString();
        newPw = StringUtils.trim(newPw);
        if (TextUtils.isEmpty(newPw)) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String newPwAgain = newPwAgainInput.getText().toString();
        newPwAgain = StringUtils.trim(newPwAgain);
        if (TextUtils.isEmpty(newPwAgain)) {
            Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Compares the trimmed values, so "abc " and "abc" count as equal, and the trimmed new
        // password is what gets sent.
        if (!newPw.equals(newPwAgain)) {
            Toast.makeText(this, "两次输入的密码不同", Toast.LENGTH_SHORT).show();
            return;
        }
        KeyboardUtils.hideKeyboard(this, getWindow());

        // Cancelling the loading dialog calls onProgressCancelled, which disposes the request so
        // neither callback below runs.
        LoadingDialog.with(this).show("修改中", this::onProgressCancelled);

        // unwrap runs on the IO thread after the response arrives; an exception it throws is
        // delivered to onError below.
        ApiClient.create(ApiService.class)
                .changePassword(buildPasswordBody(originPw, newPw))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::unwrap)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String value) {
                        // On success the subscription is cleared and the dialog dismissed; the
                        // activity finishes only when the user confirms the tip dialog.
                        onSubmitFinished(ChangePwActivity.this);
                        LoadingDialog.dismissLoading();
                        ToastUtils.showTipDialog(ChangePwActivity.this.getContext(), "密码修改成功", new ConfirmDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                finish();
                            }
                        });

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base ProgressObserver handles the error first; this override only
                        // cleans up, leaving the fields filled for another attempt.
                        super.onError(e);
                        onSubmitFinished(ChangePwActivity.this);
                        LoadingDialog.dismissLoading();
                    }
                });

    }

    private void onProgressCancelled(DialogInterface dialog) {
        disposeSubmitRequest();
    }

    public static void onSubmitFinished(ChangePwActivity activity) {
        activity.disposeSubmitRequest();
    }

    public final void disposeSubmitRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    /**
     * Builds a JSON object with oldPassword and newPassword, turning nulls into empty strings, and
     * wraps it as application/json. A JSONException is only printed, and the body keeps whatever
     * fields were already put.
     */
    public final RequestBody buildPasswordBody(String originPw, String newPw) {
        JSONObject params = new JSONObject();
        try {
            params.put("oldPassword", StringUtils.nullToEmpty(originPw));
            params.put("newPassword", StringUtils.nullToEmpty(newPw));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"),
                params.toString());
    }
}
