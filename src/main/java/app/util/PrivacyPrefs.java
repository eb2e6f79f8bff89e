/*
 * Records whether the user agreed to the privacy policy as one boolean in the private "Privacy"
 * preferences file; isAgreed reads false until setAgreed writes true, and nothing here clears it
 * again.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmevex.xpxt.application.XPXTApp;

public class PrivacyPrefs {

    /**
     * getPrefs
     *
     * @return 返回SharedPreferences
     */
    public static SharedPreferences getPrefs() {
        return XPXTApp.getAppContext().getSharedPreferences("Privacy", Context.MODE_PRIVATE);
    }

    /**
     * setAgreed
     */
    public static void setAgreed() {
        getPrefs().edit().putBoolean("key_is_agree", true).apply();
    }

    /**
     * 是否同意《隐私政策》
     *
     * @return bool isAgreed
     */
    public static boolean isAgreed() {
        return getPrefs().getBoolean("key_is_agree", false);
    }
}
