/*
 * Remembers the last login number and password in a private preferences file and hands them back
 * together as one LoginInputEntity. Both fields are written in one edit, and clearPw removes only
 * the password so the number is kept.
 */
package com.brinenix.hf.xpxt.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.helper.Helper;
import com.brinenix.hf.xpxt.model.login.LoginInputEntity;

public class LoginInputCache {

    private static final String SP_NAME = "Login_input_cache";
    private static final String KEY_NUM = "key_num";
    private static final String KEY_PW = "key_pw";

    private static SharedPreferences getCacheData() {
        return XPXTApp.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static LoginInputEntity getLoginInput() {
        SharedPreferences spData = getCacheData();
        // Missing keys come back as empty strings, not null; for example, after clearPw the entity
        // holds the saved number and a password of "".
        return new LoginInputEntity(
                spData.getString(KEY_NUM, ""),
                spData.getString(KEY_PW, ""));
    }

    public static void saveLoginInput(String num, String pw) {
        getCacheData().edit().
                putString(KEY_NUM, Helper.StrUtil.getSaleString(num)).
                putString(KEY_PW, Helper.StrUtil.getSaleString(pw)).
                apply();
    }

    public static void clearPw() {
        getCacheData().edit().
                remove(KEY_PW).
                apply();
    }
}
