/*
 * Lets the user change their password by entering the old password and the new one twice. The
 * three fields are checked after StringUtils.removeSpaces, and if they pass, the old and new
 * values are posted as JSON through UserApi.changePassword while a cancellable loading dialog is
 * shown. The response goes through ResponseMapper.extract, and a success shows a message whose OK
 * button finishes the activity. One shared requestDisposable tracks the in-flight call; a new
 * submit, cancel, result or destroy disposes it.
 */
package com.galmevex.xpxt.activity;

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

import app.api.UserApi;
import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.statusbar.StatusBarUtils;
import app.util.DialogUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.ClearEditText;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwActivity extends BaseActivity {
    /**
     * The only in-flight request, set in onSubscribe and cleared by disposeRequest.
     */
    public Disposable requestDisposable;

    public ClearEditText oldPwField, newPwField, confirmPwField;

    public static Intent createIntent(Context context) {
        return new Intent(context, ChangePwActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pw);

        oldPwField = findViewById(R.id.origin_pw);
        newPwField = findViewById(R.id.new_pw);
        confirmPwField = findViewById(R.id.new_pw_again);
        // The submit button is wired by id only; the other views are kept as fields because their
        // text is read on submit.
        findViewById(R.id.submit).setOnClickListener(this::onSubmitClicked);
    }

    private void onSubmitClicked(View v) {
        submitChangePassword();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing after super still stops the request's callbacks from reaching the destroyed
        // screen.
        disposeRequest();
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    public final void submitChangePassword() {
        // Disposing first means repeated taps cancel the previous request instead of running two
        // at once.
        disposeRequest();

        // The empty check runs on the result of removeSpaces, so input that becomes empty after
        // that call brings up the prompt.
        String oldPw = StringUtils.removeSpaces(oldPwField.getText().toString());
        if (TextUtils.isEmpty(oldPw)) {
            Toast.makeText(getActivity(), "请输入原始密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String newPw = StringUtils.removeSpaces(newPwField.getText().toString());
        if (TextUtils.isEmpty(newPw)) {
            Toast.makeText(ChangePwActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String postPw = StringUtils.removeSpaces(confirmPwField.getText().toString());
        if (TextUtils.isEmpty(postPw)) {
            Toast.makeText(ChangePwActivity.this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the new password and its confirmation are compared; the old password is not
        // compared with the new one.
        if (!newPw.equals(postPw)) {
            Toast.makeText(ChangePwActivity.this, "两次输入的密码不同", Toast.LENGTH_SHORT).show();
            return;
        }
        // The keyboard is hidden before the loading dialog appears over the form.
        SystemUtils.hideKeyboard(this, getWindow());
        LoadingDialog.build(this).show("修改中", this::onProgressCancelled);
        // map comes before observeOn, so ResponseMapper.extract runs on the IO thread; only the
        // observer callbacks run on the main thread.
        RetrofitClient.createService(UserApi.class)
                .changePassword(buildRequestBody(oldPw, newPw))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        requestDisposable = disposable;
                    }

                    @Override
                    public void onNext(@NonNull String result) {
                        // The request is cleared before the success dialog, and the activity
                        // finishes only when its OK button is pressed.
                        disposeRequest();
                        LoadingDialog.dis();
                        DialogUtils.showMessage(ChangePwActivity.this.getActivity(), "密码修改成功", new MsgDialog.BtnClickCallBack() {
                            @Override
                            public void ok() {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The base adapter, built with this activity, handles the error; this
                        // screen then clears the request and the dialog so the form can be
                        // submitted again.
                        super.onError(throwable);
                        disposeRequest();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Builds a JSON body; for example, old "a1" and new "b2" give
     * {"oldPassword":"a1","newPassword":"b2"}, with null values replaced by StringUtils.orEmpty.
     */
    public final RequestBody buildRequestBody(String oldPw, String postPw) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("oldPassword", StringUtils.orEmpty(oldPw));
            jsonObject.put("newPassword", StringUtils.orEmpty(postPw));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Cancelling the loading dialog drops the request, so no success or error callback follows.
     */
    private void onProgressCancelled(DialogInterface dialog) {
        disposeRequest();
    }

    public final void disposeRequest() {
        // Idempotent: a null or disposed request is skipped, and the field is always left null.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        requestDisposable = null;
    }
}
