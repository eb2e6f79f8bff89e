/*
 * Runs the sign-in screen. The user fills in an account, a password and a four-character captcha
 * and ticks the agreement. login() checks these locally, posts them, then loads the user's profile
 * and sends the user to the home screen or the document-upload screen. The captcha image and the
 * login call are separate RxJava requests whose Disposables are kept in captchaDisposable and
 * loginDisposable, so a new attempt, onStop or the observer itself can cancel the running one.
 * Account and password are written to LoginCache in onStop and read back in onCreate, and the
 * back-arrow flag passes through the launch Intent and the saved Bundle under one key.
 */
package com.brinenix.hf.xpxt.activity;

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
import com.brinenix.hf.xpxt.activity.uploaddoc.UploadDocActivity;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import com.brinenix.hf.xpxt.model.User;
import com.brinenix.hf.xpxt.model.login.LoginInputEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.api.ApiService;
import com.brinenix.hf.xpxt.net.response.ResponseMapper;
import com.brinenix.hf.xpxt.net.response.login.LoginParser;
import com.brinenix.hf.xpxt.store.AppConfig;
import com.brinenix.hf.xpxt.store.LoginCache;
import com.brinenix.hf.xpxt.util.KeyboardUtils;
import com.brinenix.hf.xpxt.util.PhoneValidator;
import com.brinenix.hf.xpxt.util.QrCodeBuilder;
import com.brinenix.hf.xpxt.util.SpannableUtils;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.util.rx.ProgressObserver;
import com.brinenix.hf.xpxt.util.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.view.ClearEditText;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NonConstantResourceId")
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public ClearEditText accountEdit;
    public ClearEditText pwEdit;
    public ClearEditText captchaEdit;
    public ImageView captchaImage;
    public ImageView agreeChoice;
    public TextView agreeText;
    public TextView loginBtn;
    /**
     * agreed mirrors the agreement checkbox; it is flipped only by toggleAgree, and login()
     * refuses to go on while it is false.
     */
    public boolean agreed;
    /**
     * showBack decides whether the title back arrow is visible; it comes from the launch Intent on
     * first creation and from the saved Bundle after recreation.
     */
    public boolean showBack;
    /**
     * captchaStyle draws the captcha string into a bitmap; initCaptchaStyle must set it before any
     * captcha response arrives, because onNext draws with it.
     */
    public QrCodeBuilder captchaStyle;
    /**
     * Each Disposable is non-null only while its request is in flight: the observer stores it in
     * onSubscribe, and the cancel helpers clear it when the request finishes or is abandoned.
     */
    public Disposable loginDisposable;
    public Disposable captchaDisposable;

    /**
     * Static forwarders let the anonymous TextWatchers and observers reach these instance methods
     * through an explicit activity reference.
     */
    public static void refreshLoginButton(LoginActivity activity) {
        activity.updateLoginButton();
    }

    public static void cancelCaptcha(LoginActivity activity) {
        activity.cancelCaptchaRequest();
    }

    public static void cancelLogin(LoginActivity activity) {
        activity.cancelLoginRequest();
    }

    public static Intent createIntent(Context context) {
        return createIntentWithBack(context, false);
    }

    /**
     * The extra key here must match the one read in initBackButton and written in
     * onSaveInstanceState.
     */
    public static Intent createIntentWithBack(Context context, boolean showBack) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("extra_show_back", showBack);
        return intent;
    }

    /**
     * Runs when the user cancels the loading dialog; disposing the login chain stops the token and
     * user-info requests, so onNext never runs and no navigation happens.
     */
    private void onLoginDialogCancel(DialogInterface dialog) {
        cancelLoginRequest();
    }

    /**
     * Agreement is one of the four conditions checked by updateLoginButton, so the button's look
     * is re-evaluated after the icon swap.
     */
    public final void toggleAgree() {
        agreed = !agreed;
        agreeChoice.setImageResource(agreed
            ? R.drawable.icon_agree_choice
            : R.drawable.icon_agree_normal);
        updateLoginButton();
    }

    public final void openForgetPassword() {
        startActivity(ForgetPwActivity.createIntent(getContext()));
    }

    /**
     * Fetches a captcha for the stored captcha key on the io scheduler, parses it, and shows it on
     * the main thread.
     */
    public final void loadCaptcha() {
        // Any captcha request still running is disposed first, so a late response cannot overwrite
        // the newer image.
        cancelCaptchaRequest();

        // Empty parsed strings are filtered out, so the stream completes without onNext and the
        // old image stays on screen.
        ApiClient.create(ApiService.class)
            .getCaptcha(AppConfig.getCaptchaKey())
            .subscribeOn(Schedulers.io())
            .map(ResponseMapper::unwrap)
            .map(LoginParser::parseCaptcha)
            .filter(base64 -> !TextUtils.isEmpty(base64))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ProgressObserver<String>(this) {

                @Override
                public void onNext(@NonNull String value) {
                    // Clearing captchaDisposable marks the request as finished; the value is then
                    // drawn with captchaStyle and stored through AppConfig.
                    cancelCaptcha(LoginActivity.this);
                    captchaImage.setImageBitmap(captchaStyle.createBitmap(value));
                    AppConfig.saveCaptcha(value);
                }

                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                    // The superclass handler runs first, then the handle is released so the next
                    // tap on the image starts fresh.
                    cancelCaptcha(LoginActivity.this);
                }

                @Override
                public void onSubscribe(Disposable d) {
                    // Keeping the Disposable lets cancelCaptchaRequest abort this request from a
                    // later loadCaptcha or from onStop.
                    captchaDisposable = d;
                }
            });
    }

    /**
     * pwVisible records whether the password is shown as plain text; onClick flips it and
     * applyPasswordVisibility applies it.
     */
    public boolean pwVisible = false;
    public ImageView pwVisibleBtn;

    /**
     * Checks the fields in a fixed order (account, password, captcha present, captcha exactly four
     * characters, agreement) and stops at the first failure with a toast, so one tap shows one
     * message: an empty account with a filled password reports only the account.
     */
    public final void login() {
        cancelLoginRequest();

        String username = StringUtils.trim(accountEdit.getText().toString());
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, "请输入身份证号或手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        String password = StringUtils.trim(pwEdit.getText().toString());
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String captcha = StringUtils.trim(captchaEdit.getText().toString());
        if (TextUtils.isEmpty(captcha)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        } else if (captcha.length() != 4) {
            Toast.makeText(this, "请输入4位验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!agreed) {
            Toast.makeText(this, "请阅读并同意协议", Toast.LENGTH_SHORT).show();
            KeyboardUtils.hideSoftInput(this, getWindow());
            return;
        }

        // The keyboard is hidden before the loading dialog appears; the field failures above
        // return with it still open so the user can keep typing.
        KeyboardUtils.hideSoftInput(this, getWindow());

        // A username that PhoneValidator accepts as mobile switches both the token path and the
        // parameter key, mobile instead of username, in buildLoginParams.
        boolean isMobile = PhoneValidator.isMobile(username);
        String path = isMobile ? "api-uaa/oauth/mobile/token" : "api-uaa/oauth/user/token";
        // The captcha is upper-cased before sending, so typed ab3d goes out as AB3D.
        String code = captcha.toUpperCase();

        LoadingDialog.with(this)
            .show("登录中", this::onLoginDialogCancel);

        // The chain changes threads: the token call runs on io, persistUser runs on the main
        // thread so the app-wide user is set before getUserInfo is issued on io, and the final
        // User arrives on the main thread; flatMap uses persistUser's result only as the trigger
        // for the second call.
        ApiClient.create(ApiService.class)
            .login(path, buildLoginParams(username, password, code, isMobile))
            .subscribeOn(Schedulers.io())
            .map(ResponseMapper::unwrap)
            .map(LoginParser::parseLoginUser)
            .observeOn(AndroidSchedulers.mainThread())
            // 保存登录用户信息
            .map(LoginActivity::persistUser)
            .observeOn(Schedulers.io())
            .flatMap(token -> ApiClient.create(ApiService.class).getUserInfo())
            .map(ResponseMapper::unwrap)
            .map(LoginParser::parseUserInfo)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ProgressObserver<User>(this) {

                @Override
                public void onNext(@NonNull User user) {
                    Intent intent;

                    // The dialog is dismissed and the handle cleared before leaving the screen.
                    LoadingDialog.dismiss();
                    cancelLogin(LoginActivity.this);

                    // A docUploaded equal to the app's true constant leads to the home screen; any
                    // other value, null included, leads to the document-upload screen.
                    if (XPXTApp.getConstants().trueValue.equals(user.getDocUploaded())) {
                        intent = HomeActivity.createIntent(LoginActivity.this.getContext());
                    } else {
                        intent = UploadDocActivity.createIntent(LoginActivity.this.getContext());
                    }
                    startActivity(intent);

                    // finish() takes the login screen off the back stack, so pressing back does
                    // not return to it.
                    finish();
                }

                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                    // On failure the dialog closes and the handle is released, leaving the form as
                    // typed for another attempt.
                    LoadingDialog.dismiss();
                    cancelLogin(LoginActivity.this);
                }

                @Override
                public void onSubscribe(Disposable d) {
                    loginDisposable = d;
                }
            });
    }

    /**
     * Joins the lead-in phrase with two wrapped link segments, one for the service agreement and
     * one for the privacy policy; onCreate hands the result to SpannableUtils.buildLinkText.
     */
    public final String buildAgreementText() {
        return "我已阅读并同意"
            + SpannableUtils.wrapLink(
            "《用户服务协议》",
            "https://www.provider.example/protocol/用户服务协议.html")
            + "和"
            + SpannableUtils.wrapLink(
            "《隐私协议》",
            "https://www.provider.example/protocol/隐私政策.html");
    }

    /**
     * With isMobile true the account goes under mobile, otherwise under username; password,
     * loginCode and the fixed userType and appType of 2 are always added, e.g. isMobile false with
     * user abc gives {username=abc, password=…, loginCode=…, userType=2, appType=2}.
     */
    public final Map<String, String> buildLoginParams(
        String username,
        String password,
        String captcha,
        boolean isMobile) {

        Map<String, String> params = new HashMap<>();

        params.put(isMobile ? "mobile" : "username", username);
        params.put("password", password);
        params.put("loginCode", captcha);
        params.put("userType", "2");
        params.put("appType", "2");

        return params;
    }

    /**
     * Sets the bitmap size, colour, line count, text size and padding for captcha images, then
     * loads the first captcha, which needs this builder in place.
     */
    public final void initCaptchaStyle() {
        captchaStyle = QrCodeBuilder
            .create()
            .setSize(200, 80)
            .setColor(0x80477BFA)
            .setLineCount(2)
            .setTextSize(46)
            .setPadding(20, 20, 45, 15);
        loadCaptcha();
    }

    public final void initBackButton(Bundle savedInstanceState) {
        // On first launch the flag comes from the Intent; after recreation it comes from the
        // Bundle written by onSaveInstanceState; both default to false.
        if (savedInstanceState == null) {
            showBack = getIntent().getBooleanExtra("extra_show_back", false);
        } else {
            showBack = savedInstanceState.getBoolean("extra_show_back", false);
        }

        ImageView backButton = findViewById(R.id.title_back);
        // INVISIBLE hides the arrow but keeps its space in the title layout.
        backButton.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        accountEdit = findViewById(R.id.num_et);

        pwEdit = findViewById(R.id.pw_et);

        captchaEdit = findViewById(R.id.captcha_num);
        // The captcha watcher re-evaluates the login button after every edit.
        captchaEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshLoginButton(LoginActivity.this);
            }
        });
        captchaImage = findViewById(R.id.captcha_image);

        agreeChoice = findViewById(R.id.agree_choice);
        agreeText = findViewById(R.id.agree_text);

        loginBtn = findViewById(R.id.login_btn);

        View pwForget = findViewById(R.id.forget_pw);
        View agreeChoiceC = findViewById(R.id.agree_choice_click);

        pwForget.setOnClickListener(this);
        agreeChoiceC.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        captchaImage.setOnClickListener(this);

        // Cached credentials are restored and the cursor is placed at the end of each field.
        LoginInputEntity input = LoginCache.load();

        accountEdit.setText(StringUtils.nullToEmpty(input.getAccount()));
        accountEdit.setSelection(accountEdit
            .getText()
            .toString()
            .length());
        // The account and password watchers are attached after setText, so restoring cached text
        // does not fire them; the updateLoginButton call at the end of onCreate covers the
        // restored state.
        accountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshLoginButton(LoginActivity.this);
            }
        });

        pwEdit.setText(StringUtils.nullToEmpty(input.getPassword()));
        pwEdit.setSelection(pwEdit
            .getText()
            .toString()
            .length());
        pwEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshLoginButton(LoginActivity.this);
            }
        });
        // A transparent highlight hides the tap flash, and LinkMovementMethod is needed for the
        // link spans to react to touches.
        agreeText.setText(SpannableUtils.buildLinkText(this, buildAgreementText(), 0xFF477BFA, null));
        agreeText.setHighlightColor(Color.TRANSPARENT);
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());

        // agreed is false on a new instance, so this normally shows the unchecked icon.
        agreeChoice.setImageResource(agreed
            ? R.drawable.icon_agree_choice
            : R.drawable.icon_agree_normal);

        pwVisibleBtn = findViewById(R.id.pw_visible_btn);
        pwVisibleBtn.setOnClickListener(this);

        // These run last because they touch views bound above; initCaptchaStyle also starts the
        // first captcha request.
        initBackButton(savedInstanceState);
        initCaptchaStyle();
        updateLoginButton();
        applyPasswordVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("extra_show_back", showBack);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The fields are cached here so onCreate can restore them next time; if a login is in
        // flight its dialog is closed, and both requests are disposed, so leaving the screen
        // abandons the login.
        LoginCache.save(
            accountEdit
                .getText()
                .toString(),
            pwEdit
                .getText()
                .toString());
        if (loginDisposable != null) {
            LoadingDialog.dismiss();
        }
        cancelLoginRequest();
        cancelCaptchaRequest();
    }

    /**
     * Sets the parsed user as the application's current user, notifies the application of the
     * login once it is initialized, and returns the same user so it fits the map chain.
     */
    public static User persistUser(User user) throws Exception {
        XPXTApp.setUser(user);

        if (XPXTApp.isInitialized()) {
            XPXTApp
                .getInstance()
                .onUserLogin();
        }

        return user;
    }

    /**
     * Only the background changes: the button stays clickable, and login() repeats these checks
     * and adds the four-character captcha rule this test leaves out.
     */
    public final void updateLoginButton() {
        if (agreed
            && !TextUtils.isEmpty(accountEdit
            .getText()
            .toString())
            && !TextUtils.isEmpty(pwEdit
            .getText()
            .toString())
            && !TextUtils.isEmpty(captchaEdit
            .getText()
            .toString())) {
            loginBtn.setBackgroundResource(R.drawable.shape_login_btn_bg);
        } else {
            loginBtn.setBackgroundResource(R.drawable.shape_login_btn_bg_invalid);
        }
    }

    public final void applyPasswordVisibility() {
        // The cursor is read before setInputType because changing the input type can move it; it
        // is then restored and capped at the text length, e.g. a cursor at 6 in six characters
        // stays at 6.
        int start = pwEdit.getSelectionEnd();
        int end = pwEdit
            .getText()
            .toString()
            .length();

        // 切换明文和密码类型
        pwEdit.setInputType((pwVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
        // 密码位数的长度可能改变
        pwEdit.setSelection(Math.min(start, end));
        // 切换显示的小眼睛
        pwVisibleBtn.setImageResource(pwVisible
            ? R.drawable.icon_pw_visible
            : R.drawable.icon_pw_hide);
    }

    /**
     * Disposes only a live subscription and always clears the field, so a call with nothing in
     * flight does nothing.
     */
    public final void cancelCaptchaRequest() {
        if (captchaDisposable != null && !captchaDisposable.isDisposed()) {
            captchaDisposable.dispose();
        }
        captchaDisposable = null;
    }

    public final void cancelLoginRequest() {
        if (loginDisposable != null && !loginDisposable.isDisposed()) {
            loginDisposable.dispose();
        }
        loginDisposable = null;
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor
            ("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id; the password eye flips pwVisible and then reapplies the
        // input type and icon.
        switch (v.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.forget_pw:
                openForgetPassword();
                break;
            case R.id.agree_choice_click:
                toggleAgree();
                break;
            case R.id.captcha_image:
                loadCaptcha();
                break;
            case R.id.pw_visible_btn:
                // 明文密码切换
                pwVisible = !pwVisible;
                // 根据新的状态刷新小眼睛
                applyPasswordVisibility();
                break;
            default:
                break;
        }
    }
}
