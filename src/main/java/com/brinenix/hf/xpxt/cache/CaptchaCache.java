/*
 * Keeps one captcha code string in the app's private preferences file and returns "0" when none
 * has been saved.
 */
package com.brinenix.hf.xpxt.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.helper.Helper;

public class CaptchaCache {

    private static final String SP_NAME = "Captcha_code_cache";
    private static final String KEY_CAPTCHA_CODE = "key_captcha_code";

    private static SharedPreferences getCacheData() {
        return XPXTApp.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getOldCaptchaCode() {
        return getCacheData().getString(KEY_CAPTCHA_CODE, "0");
    }

    public static void setOldCaptchaCode(String oldSmsCode) {
        // The value goes through Helper.StrUtil.getSaleString before storing, and apply updates
        // memory at once while writing to disk in the background.
        getCacheData().edit().putString(KEY_CAPTCHA_CODE, Helper.StrUtil.getSaleString(oldSmsCode)).apply();
    }


}
