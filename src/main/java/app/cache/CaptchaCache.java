/*
 * Persists one captcha code string in the private "Captcha_code_cache" preferences file, reached
 * through the application context from XPXTApp. getCode falls back to "0" when no code has been
 * saved yet.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmevex.xpxt.application.XPXTApp;

import app.util.StringUtils;

public class CaptchaCache {
    public static SharedPreferences getPrefs() {
        return XPXTApp.getAppContext().getSharedPreferences("Captcha_code_cache", Context.MODE_PRIVATE);
    }

    public static String getCode(){
        return getPrefs().getString("key_captcha_code", "0");
    }

    public static void saveCode(String code) {
        getPrefs().edit()
                .putString("key_captcha_code", StringUtils.orEmpty(code))
                .apply();
    }
}
