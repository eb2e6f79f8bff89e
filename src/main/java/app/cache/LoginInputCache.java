/*
 * Remembers the last login account and password in the private "Login_input_cache" preferences
 * file and returns them together as a LoginInputEntity. saveLoginInput writes both keys in one
 * edit. clearPassword drops only the password key, so the saved account survives.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.login.LoginInputEntity;

import app.util.StringUtils;

public class LoginInputCache {
    public static SharedPreferences getPrefs() {
        return XPXTApp.getAppContext().getSharedPreferences("Login_input_cache", Context.MODE_PRIVATE);
    }

    public static LoginInputEntity getLoginInput() {
        SharedPreferences prefs = getPrefs();
        // Missing keys read as empty strings, so an entity is returned even before anything has
        // been saved.
        return new LoginInputEntity(prefs.getString("key_num", ""), prefs.getString("key_pw", ""));
    }

    public static void saveLoginInput(String account, String password) {
        getPrefs().edit()
                .putString("key_num", StringUtils.orEmpty(account))
                .putString("key_pw", StringUtils.orEmpty(password))
                .apply();
    }

    /**
     * After this, getLoginInput still returns the stored account, with an empty password.
     */
    public static void clearPassword() {
        getPrefs().edit().remove("key_pw").apply();
    }
}
