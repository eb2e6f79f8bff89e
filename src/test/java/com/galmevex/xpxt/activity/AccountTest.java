package com.galmevex.xpxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.xpxt.dialog.AlertMenuDialog;
import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.uploaddoc.UploadDocActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.testing.ServerTest;
import com.luck.picture.lib.entity.LocalMedia;

import app.cache.CaptchaCache;
import app.util.PrivacyPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Account screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {

    /** The screen the app opened last, once it has opened one. */
    static String nextScreen() {
        Intent next = nextStarted();
        return next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /** Learner id's cached token, as a log-in leaves it. */
    void loggedInAs(String id) {
        User user = new User();
        user.setTokenType("bearer");
        user.setAccessToken(store.login(id));
        XPXTApp.setUser(user);
    }

    static File file(String name, byte[] bytes) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** Privacy first, then log-in, then verification for a learner not yet verified. */
    @Test
    public void launcherRoutesTheStart() {
        XPXTApp.setUser(null);
        start(LauncherActivity.class, null);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextScreen());
        PrivacyPrefs.setAgreed();
        start(LauncherActivity.class, null);
        assertEquals(LoginActivity.class.getName(), nextScreen());
        loggedInAs("2");
        start(LauncherActivity.class, null);
        assertEquals(UploadDocActivity.class.getName(), nextScreen());
    }

    /** Agreeing records it and routes a verified learner home; refusing explains and offers to quit. */
    @Test
    public void privacyAgreeOrRefuse() {
        PrivacyPolicyActivity a = start(PrivacyPolicyActivity.class, null);
        a.disagreeButton.performClick();
        MsgDialog refuse = shownDialog(MsgDialog.class);
        assertEquals("退出应用", text(refuse.getWindow().getDecorView(), R.id.cancel));
        refuse.dismiss();
        a.agreeButton.performClick();
        assertTrue(PrivacyPrefs.isAgreed());
        assertEquals(HomeActivity.class.getName(), nextScreen());
    }

    LoginActivity loginScreen(String account, String captcha) {
        XPXTApp.setUser(null);
        LoginActivity a = start(LoginActivity.class, null);
        idleUntil(() -> !"0".equals(CaptchaCache.getCode()));
        a.phoneInput.setText(account);
        a.passwordInput.setText("123456");
        a.captchaInput.setText(captcha == null ? CaptchaCache.getCode().toLowerCase() : captcha);
        a.findViewById(R.id.agree_choice_click).performClick();
        a.loginButton.performClick();
        return a;
    }

    /** Phone number, password and the drawn captcha log a verified learner in and home. */
    @Test
    public void logInWithPhone() {
        LoginActivity a = loginScreen("13800000001", null);
        assertNotNull(a.captchaImage.getDrawable());
        assertEquals(HomeActivity.class.getName(), nextScreen());
        assertTrue(XPXTApp.isLoggedIn());
        assertEquals("1", store.tokens.get(XPXTApp.getUserInfo().getAuthorization().replace("bearer ", "")));
    }

    /** A wrong captcha shows the server's message; tapping the picture brings a new captcha. */
    @Test
    public void wrongCaptchaIsRefused() {
        LoginActivity a = loginScreen("110101199202022345", "ZZZ1");
        idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(XPXTApp.isLoggedIn());
        String old = CaptchaCache.getCode();
        a.captchaImage.performClick();
        idleUntil(() -> !old.equals(CaptchaCache.getCode()));
    }

    /** Name, ID number and mobile get an SMS code, which resets the password. */
    @Test
    public void resetPasswordWithSmsCode() {
        XPXTApp.setUser(null);
        ForgetPwActivity a = start(ForgetPwActivity.class, null);
        a.nameEdit.setText("张三");
        a.idCardEdit.setText("110101199001011234");
        a.mobileEdit.setText("13800000001");
        a.smsButton.performClick();
        idleUntil(() -> a.smsButton.getText().toString().endsWith("后重试"));
        a.codeEdit.setText(store.smsCodes.get("13800000001"));
        a.passwordEdit.setText("abc789");
        a.passwordAgainEdit.setText("abc789");
        a.findViewById(R.id.submit).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertEquals("abc789", store.users.get("1").password);
    }

    /** ID-card photo (read by the server) and face photo verify learner 2, who then goes home. */
    @Test
    public void firstLoginVerification() throws IOException {
        loggedInAs("2");
        UploadDocActivity a = start(UploadDocActivity.class, null);
        // What the gallery and the camera hand back on a device.
        LocalMedia idPhoto = new LocalMedia();
        idPhoto.setPath(file("id.jpg", store.files.get("idcard2.jpg")).getAbsolutePath());
        idPhoto.setMimeType("image/jpeg");
        a.idMedia = idPhoto;
        a.startIdOcr();
        idleUntil(() -> "李四".equals(a.idNameText.getText().toString()));
        assertEquals("110101199202022345", a.idNumberText.getText().toString());
        a.faceFile = file("face.jpg", store.files.get("face2.jpg"));
        a.findViewById(R.id.commit).performClick();
        assertEquals(HomeActivity.class.getName(), nextScreen());
        assertEquals("1", store.users.get("2").loginFlag);
    }

    /** With camera and storage granted the face photo is taken and handed back. */
    @Test
    public void takeFacePhoto() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity a = start(CameraActivity.class, null);
        a.startButton.performClick();
        idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(new File(shadowOf(a).getResultIntent().getStringExtra("t_extra_result")).isFile());
    }

    /** A call answered "Invalid access token" logs out and opens log-in. */
    @Test
    public void invalidTokenGoesBackToLogin() {
        XPXTApp.getUserInfo().setAccessToken("expired");
        ChangePwActivity a = changePassword("123456", "654321");
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertFalse(XPXTApp.isLoggedIn());
        idleUntil(a::isFinishing);
    }

    ChangePwActivity changePassword(String old, String changed) {
        ChangePwActivity a = start(ChangePwActivity.class, null);
        a.oldPwField.setText(old);
        a.newPwField.setText(changed);
        a.confirmPwField.setText(changed);
        a.findViewById(R.id.submit).performClick();
        return a;
    }

    /** Old password and the new one twice change it; confirming the message closes the screen. */
    @Test
    public void changePassword() {
        ChangePwActivity a = changePassword("123456", "654321");
        MsgDialog done = shownDialog(MsgDialog.class);
        assertEquals("654321", store.users.get("1").password);
        done.findViewById(R.id.confirm).performClick();
        assertTrue(a.isFinishing());
    }

    /** Log out from the settings sheet clears the user and opens log-in. */
    @Test
    public void logOut() {
        SettingActivity a = start(SettingActivity.class, null);
        a.findViewById(R.id.logout).performClick();
        AlertMenuDialog sheet = shownDialog(AlertMenuDialog.class);
        tapRow(views(sheet.getWindow().getDecorView(), RecyclerView.class).get(0), 0);
        assertFalse(XPXTApp.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }
}
