/*
 * Saves a User as one Gson JSON string in a private preferences file and rebuilds it on read.
 * Saving null clears the whole file, and a read that finds no JSON or fails to parse it returns
 * null.
 */
package com.brinenix.hf.xpxt.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.User;

public class UserCache {

    private static final String SP_NAME = "User_Cache";
    private static final String KEY_USER_JSON = "key_user_json";

    private static SharedPreferences getCacheData() {
        return XPXTApp.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static User getUser() {
        User user = null;
        String json = getCacheData().getString(KEY_USER_JSON, null);
        // A missing or empty string skips parsing and leaves the result null.
        if (!TextUtils.isEmpty(json)) {
            try {
                user = new Gson().fromJson(json, User.class);
                // If Gson yields null, this toString call throws, and the catch below turns that
                // into a null result.
                Log.e("UserCache", "get user:" + user.toString());
            } catch (Exception e) {
                e.printStackTrace();
                user = null;
            }
        }
        return user;
    }

    public static void setUser(User user) {
        Log.e("UserCache", "save user:" + (user == null ? "null" : user.toString()));
        if (user == null) {
            clear();
        } else {
            String json = new Gson().toJson(user);
            getCacheData().edit().putString(KEY_USER_JSON, json).apply();
        }
    }

    public static void clear() {
        // Removes every key in this file, not only the user JSON; setUser(null) also comes here.
        getCacheData().edit().clear().apply();
    }
}
