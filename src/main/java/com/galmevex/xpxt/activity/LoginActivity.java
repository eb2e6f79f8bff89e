/*
 * Runs the login screen. It restores the cached account and password into the inputs, fetches a
 * captcha code from the server and draws it as a bitmap, and gives the login button its active
 * background only when agreement, account, password and captcha are all filled in. On login it
 * checks the input locally, picks the phone or ID-card token endpoint by the account's shape,
 * posts a form, stores the returned user, then fetches the current user's details and opens the
 * home or document-upload screen according to the user's login flag. Two disposables track the
 * in-flight captcha and login requests; each new request cancels its own previous one, and onStop
 * cancels both after saving the inputs.
 */
package com.galmevex.xpxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.uploaddoc.UploadDocActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.model.login.LoginInputEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.ClearEditText;

import app.api.UserApi;
import app.cache.CaptchaCache;
import app.cache.LoginInputCache;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import com.brinenix.hf.xpxt.net.json.user.UserJson;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.statusbar.StatusBarUtils;
import app.util.CaptchaGenerator;
import app.util.LinkTextUtils;
import app.util.PhoneUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public static Intent newIntent(Context context) {
        return newIntentWithBack(context, false);
    }

    /**
     * The flag travels as an intent extra that initShowBack reads on first creation; newIntent
     * always passes false, so no back button is shown.
     */
    public static Intent newIntentWithBack(Context context, boolean showBack) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("extra_show_back", showBack);
        return intent;
    }

    /**
     * login compares the trimmed captcha length with this value, so a 4-character entry passes and
     * a 3- or 5-character entry stops with a toast.
     */
    private static final int CAPTCHA_LENGTH = 4;
    /**
     * The two endpoint paths are passed straight to postForm; login picks one with
     * PhoneUtils.isPhoneNumber on the account.
     */
    private static final String LOGIN_TYPE_PHONE = "api-uaa/oauth/mobile/token";
    private static final String LOGIN_TYPE_ID_CARD = "api-uaa/oauth/user/token";
    /**
     * Sent unchanged as the userType and appType form values in every login request built by
     * buildLoginParams.
     */
    private static final String USER_TYPE = "2";
    private static final String APP_TYPE = "2";
    private static final String KEY_USER_TYPE = "userType";
    private static final String KEY_APP_TYPE = "appType";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LOGIN_CODE = "loginCode";

    public ClearEditText phoneInput;
    public ClearEditText passwordInput;
    public ClearEditText captchaInput;
    public ImageView captchaImage;
    public ImageView agreeCheck;
    public TextView agreeText;
    public TextView loginButton;
    public ImageView pwVisibleButton;
    /**
     * Built in setupCaptcha before the first refreshCaptcha call, because onNext draws each new
     * code with it.
     */
    public CaptchaGenerator captchaGenerator;

    public boolean showBack;
    public boolean passwordVisible = false;
    /**
     * Not saved in onSaveInstanceState, so it starts false on every creation and the box must be
     * ticked again after the activity is recreated.
     */
    public boolean agreed;
    /**
     * Each is non-null only between onSubscribe and the matching cancel method; onStop also reads
     * loginDisposable to tell whether a login, and so its loading dialog, may be active.
     */
    public Disposable loginDisposable;
    public Disposable captchaDisposable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        phoneInput = findViewById(R.id.num_et);
        passwordInput = findViewById(R.id.pw_et);
        captchaInput = findViewById(R.id.captcha_num);
        // All three inputs get the same watcher, so the button background is recomputed after
        // every edit to any of them.
        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });
        captchaImage = findViewById(R.id.captcha_image);
        agreeCheck = findViewById(R.id.agree_choice);
        agreeText = findViewById(R.id.agree_text);
        loginButton = findViewById(R.id.login_btn);

        findViewById(R.id.forget_pw).setOnClickListener(this);
        findViewById(R.id.agree_choice_click).setOnClickListener(this);
        loginButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);

        LoginInputEntity loginInput = LoginInputCache.getLoginInput();
        // orEmpty covers a missing cached value, and the cursor is placed after the restored text;
        // this watcher is attached only after setText, so the restore itself does not trigger it.
        phoneInput.setText(StringUtils.orEmpty(loginInput.getNum()));
        phoneInput.setSelection(phoneInput.getText().toString().length());
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });

        passwordInput.setText(StringUtils.orEmpty(loginInput.getPw()));
        passwordInput.setSelection(passwordInput.getText().toString().length());
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });
        agreeText.setText(LinkTextUtils.linkify(this, getAgreementText(), 0xff477BFA, null));
        // A zero highlight colour stops the tapped link span from being tinted, and
        // LinkMovementMethod is what lets the spans made by linkify receive clicks.
        agreeText.setHighlightColor(0);
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeCheck.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
        pwVisibleButton = findViewById(R.id.pw_visible_btn);
        pwVisibleButton.setOnClickListener(this);

        // Order matters: setupCaptcha must build the generator before its first refresh, and
        // applyPasswordVisibility needs pwVisibleButton, which is found just above.
        initShowBack(savedInstanceState);
        setupCaptcha();
        updateLoginButton();
        applyPasswordVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the flag lets a recreated screen keep its back-button state, because initShowBack
        // reads the bundle instead of the intent when one exists.
        outState.putBoolean("extra_show_back", showBack);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The raw, untrimmed text of both fields is cached here so the next onCreate restores it.
        LoginInputCache.saveLoginInput(phoneInput.getText().toString(), passwordInput.getText().toString());
        // Checked before cancelLoginRequest, which sets the field to null; only login shows the
        // loading dialog, so a live login subscription means the dialog may be on screen.
        if (loginDisposable != null) {
            LoadingDialog.dis();
        }
        cancelLoginRequest();
        cancelCaptchaRequest();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.captcha_image:
                refreshCaptcha();
                break;
            case R.id.agree_choice_click:
                toggleAgreement();
                break;
            case R.id.pw_visible_btn:
                // The flag is flipped first, then applyPasswordVisibility switches the input type
                // and icon to match it.
                passwordVisible = !passwordVisible;
                applyPasswordVisibility();
                break;
            case R.id.forget_pw:
                openForgetPassword();
                break;
            case R.id.login_btn:
                login();
                break;
            default:
        }
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR,
                Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * The last cached code is sent with the request, and the server's answer goes through extract
     * and parserCaptchaCode; an empty code is filtered out, so onNext is not called and the old
     * image stays on screen.
     */
    public final void refreshCaptcha() {
        cancelCaptchaRequest();
        RetrofitClient.createService(UserApi.class)
                .getLoginCode(CaptchaCache.getCode())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(UserJson::parserCaptchaCode)
                .filter(LoginActivity::isNotEmpty)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    public void onNext(@NonNull String captchaCode) {
                        // Disposing here only releases the subscription; the value already
                        // delivered is still drawn and then cached for the next refresh request.
                        finishCaptchaRequest(LoginActivity.this);
                        captchaImage.setImageBitmap(captchaGenerator.createBitmap(captchaCode));
                        CaptchaCache.saveCode(captchaCode);
                    }

                    public void onError(Throwable t) {
                        super.onError(t);
                        finishCaptchaRequest(LoginActivity.this);
                    }

                    public void onSubscribe(Disposable d) {
                        captchaDisposable = d;
                    }
                });
    }

    /**
     * Validation runs in a fixed order (account, password, captcha, captcha length, agreement),
     * and the first failure shows a toast and returns before any request is made.
     */
    public final void login() {
        cancelLoginRequest();
        // The same removeSpaces step is applied to all three fields, so the emptiness and length
        // checks see the processed value, not the raw text.
        String account = StringUtils.removeSpaces(phoneInput.getText().toString());
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入身份证号或手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        String password = StringUtils.removeSpaces(passwordInput.getText().toString());
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        String captcha = StringUtils.removeSpaces(captchaInput.getText().toString());
        if (TextUtils.isEmpty(captcha)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (captcha.length() != CAPTCHA_LENGTH) {
            Toast.makeText(this, "请输入4位验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Agreement is checked after the text fields, and on this failure the keyboard is hidden
        // as well.
        if (!agreed) {
            Toast.makeText(this, "请阅读并同意协议", Toast.LENGTH_SHORT).show();
            SystemUtils.hideKeyboard(this, getWindow());
            return;
        }
        SystemUtils.hideKeyboard(this, getWindow());
        boolean phoneLogin = PhoneUtils.isPhoneNumber(account);
        String endpoint = phoneLogin ? LOGIN_TYPE_PHONE : LOGIN_TYPE_ID_CARD;
        // Cancelling the loading dialog runs onLoginCancelled, which disposes the login
        // subscription, so a dismissed dialog stops the rest of the chain.
        LoadingDialog.build(this).show("登录中", dialog -> onLoginCancelled(dialog));
        // The captcha is uppercased before sending. The parsed token user is stored on the main
        // thread, then a second request for the current user runs on an io thread; a failure at
        // any step reaches onError, which dismisses the dialog and leaves the user on this screen.
        RetrofitClient.createService(UserApi.class)
                .postForm(endpoint, buildLoginParams(account, password, captcha.toUpperCase(), phoneLogin))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(UserJson::parserToken)
                .observeOn(AndroidSchedulers.mainThread())
                .map(LoginActivity::persistUser)
                .observeOn(Schedulers.io())
                .flatMap(LoginActivity::fetchUserDetail)
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<User>(this) {
                    public void onNext(@NonNull User user) {
                        LoadingDialog.dis();
                        finishLoginRequest(LoginActivity.this);
                        // The config's trueValue is compared with the user's login flag; only an
                        // equal flag opens Home, and any other value, including null, opens the
                        // document-upload screen.
                        Intent intent = XPXTApp.getConfig().trueValue.equals(user.getLoginFlag())
                                ? HomeActivity.createIntent(getActivity())
                                : UploadDocActivity.createIntent(getActivity());
                        startActivity(intent);
                        finish();
                    }

                    public void onError(Throwable t) {
                        super.onError(t);
                        LoadingDialog.dis();
                        finishLoginRequest(LoginActivity.this);
                    }

                    public void onSubscribe(Disposable d) {
                        loginDisposable = d;
                    }
                });
    }

    public final void openForgetPassword() {
        startActivity(ForgetPwActivity.createIntent(getActivity()));
    }

    public final void toggleAgreement() {
        agreed = !agreed;
        agreeCheck.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
        updateLoginButton();
    }

    /**
     * setInputType can move the cursor, so the end of the selection is saved first and then
     * clamped to the text length; a cursor at 5 in an 8-character password stays at 5.
     */
    public final void applyPasswordVisibility() {
        int selectionEnd = passwordInput.getSelectionEnd();
        int textLength = passwordInput.getText().toString().length();
        int inputType = passwordVisible ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        passwordInput.setInputType(inputType);
        passwordInput.setSelection(Math.min(selectionEnd, textLength));
        pwVisibleButton.setImageResource(passwordVisible ? R.drawable.icon_pw_visible : R.drawable.icon_pw_hide);
    }

    public final void updateLoginButton() {
        // Only the background changes; the button stays clickable either way, and login still does
        // its own checks, including the captcha length that this test ignores.
        loginButton.setBackgroundResource(agreed && !TextUtils.isEmpty(phoneInput.getText().toString()) && !TextUtils.isEmpty(passwordInput.getText().toString()) && !TextUtils.isEmpty(captchaInput.getText().toString()) ? R.drawable.shape_login_btn_bg : R.drawable.shape_login_btn_bg_invalid);
    }

    public final void setupCaptcha() {
        captchaGenerator = CaptchaGenerator
                .create()
                .size(200, 80)
                .color(Color.parseColor("#80477BFA"))
                .lineCount(2)
                .fontSize(46)
                .padding(20, 20, 45, 15);
        refreshCaptcha();
    }

    public final void initShowBack(@Nullable Bundle savedInstanceState) {
        // A first creation reads the intent extra and a recreation reads the saved bundle; both
        // default to false, and INVISIBLE keeps the back button's layout space.
        showBack = savedInstanceState == null ? getIntent().getBooleanExtra("extra_show_back", false) : savedInstanceState.getBoolean("extra_show_back", false);
        findViewById(R.id.title_back).setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
    }

    public final String getAgreementText() {
        String userProtocol = "https://www.vendor.example/protocol/".concat("用户服务协议.html");
        return "我已阅读并同意" + LinkTextUtils.link("《用户服务协议》", userProtocol) + "和" + LinkTextUtils.link("《隐私协议》", "https://www.vendor.example/protocol/".concat("隐私政策.html"));
    }

    /**
     * The account goes under mobile for phone logins and username otherwise, so a phone login
     * sends mobile, password, loginCode, userType and appType.
     */
    public final Map<String, String> buildLoginParams(String account, String password, String captcha, boolean phoneLogin) {
        Map<String, String> params = new HashMap<>();
        params.put(phoneLogin ? KEY_MOBILE : KEY_USERNAME, account);
        params.put(KEY_PASSWORD, password);
        params.put(KEY_LOGIN_CODE, captcha);
        params.put(KEY_USER_TYPE, USER_TYPE);
        params.put(KEY_APP_TYPE, APP_TYPE);
        return params;
    }

    public static boolean isNotEmpty(String value) throws Exception {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Runs on the main thread in login's chain; the web engine is set up only when isLoggedIn
     * reports true after the user has been stored.
     */
    public static User persistUser(User user) throws Exception {
        XPXTApp.setUser(user);
        if (XPXTApp.isLoggedIn()) {
            XPXTApp.getAppContext().initWebEngine();
        }
        return user;
    }

    /**
     * The token user is ignored; the returned observable emits the raw response, which the chain
     * then extracts and parses into a User.
     */
    public static ObservableSource<String> fetchUserDetail(User ignored) throws Exception {
        return RetrofitClient.createService(UserApi.class).getCurrentUser();
    }

    public static void finishCaptchaRequest(LoginActivity loginActivity) {
        loginActivity.cancelCaptchaRequest();
    }

    /**
     * The field is cleared even when the subscription was already disposed, so repeated calls are
     * harmless and later checks see null.
     */
    public final void cancelCaptchaRequest() {
        if (captchaDisposable != null && !captchaDisposable.isDisposed()) {
            captchaDisposable.dispose();
        }
        captchaDisposable = null;
    }

    public static void finishLoginRequest(LoginActivity loginActivity) {
        loginActivity.cancelLoginRequest();
    }

    public final void cancelLoginRequest() {
        if (loginDisposable != null && !loginDisposable.isDisposed()) {
            loginDisposable.dispose();
        }
        loginDisposable = null;
    }

    private void onLoginCancelled(DialogInterface dialog) {
        cancelLoginRequest();
    }
}
