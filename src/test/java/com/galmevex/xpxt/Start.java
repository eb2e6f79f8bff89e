package com.galmevex.xpxt;


import android.app.Activity;
import android.content.Intent;

import com.galmevex.xpxt.activity.HomeActivity;
import com.galmevex.xpxt.activity.LauncherActivity;
import com.galmevex.xpxt.activity.LoginActivity;
import com.galmevex.xpxt.activity.PrivacyPolicyActivity;
import com.galmevex.xpxt.activity.uploaddoc.UploadDocActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.testing.ServerTest;

import app.cache.CaptchaCache;
import app.network.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the stand-in server, then the app from its launcher, logged out, as
 * a learner goes in (agree to the privacy policy, log in with the captcha shown as the verified
 * learner 13800000001, or as -Dxpxt.account=13800000002 who is not verified yet; password 123456),
 * printing each screen it reaches until home or the identity verification.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends ServerTest {

    static Activity show(Activity screen) {
        System.out.println("screen: " + screen.getClass().getName());
        return screen;
    }

    static Activity next() {
        Intent next = nextStarted();
        return show(Robolectric.buildActivity(classOf(next.getComponent().getClassName()), next).setup().get());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void run() {
        XPXTApp.setUser(null);
        System.out.println("stand-in server: " + ApiUrls.apiUrl);
        Activity screen = show(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        while (!(screen instanceof HomeActivity) && !(screen instanceof UploadDocActivity)) {
            if (screen instanceof PrivacyPolicyActivity) {
                ((PrivacyPolicyActivity) screen).agreeButton.performClick();
            } else if (screen instanceof LoginActivity) {
                LoginActivity login = (LoginActivity) screen;
                idleUntil(() -> !"0".equals(CaptchaCache.getCode()));
                login.phoneInput.setText(System.getProperty("xpxt.account", "13800000001"));
                login.passwordInput.setText("123456");
                login.captchaInput.setText(CaptchaCache.getCode());
                login.findViewById(R.id.agree_choice_click).performClick();
                login.loginButton.performClick();
            }
            screen = next();
        }
    }
}
