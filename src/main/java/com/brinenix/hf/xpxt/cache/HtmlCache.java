/*
 * Holds one HTML string in the private "html" preferences file; getHtml returns null when nothing
 * is stored or after clear.
 */
package com.brinenix.hf.xpxt.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinenix.hf.xpxt.application.XPXTApp;

public class HtmlCache {

    private static final String SP_NAME = "html";
    private static final String KEY_CONTENT = "key_content";

    private static SharedPreferences getSpData() {
        return XPXTApp.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void setHtml(String htmlStr){
        // Passing null to putString removes the key, so a later getHtml also returns null.
        getSpData().edit().putString(KEY_CONTENT, htmlStr).apply();
    }

    public static String getHtml(){
        return getSpData().getString(KEY_CONTENT, null);
    }

    public static void clear(){
        getSpData().edit().clear().apply();
    }
}
