/*
 * Serializes a User to JSON with Gson and keeps it as one string in the private "User_Cache"
 * preferences file. getUser parses it back and returns null when nothing is stored or parsing
 * fails. saveUser with a null user stores nothing and instead clears the whole file through
 * clear3.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;

import com.google.gson.Gson;

public class UserCache {
    public static SharedPreferences getPrefs() {
        return XPXTApp.getAppContext().getSharedPreferences("User_Cache", Context.MODE_PRIVATE);
    }

    public static User getUser() {
        User entity = null;
        String userJson = getPrefs().getString("key_user_json", null);
        if (!TextUtils.isEmpty(userJson)) {
            try {
                User parsed = new Gson().fromJson(userJson, User.class);
                // Logs at error level on every successful read. If fromJson yields null, toString
                // throws here, and the catch below leaves entity null as well.
                Log.e("UserCache", "get user:" + parsed.toString());
                entity = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entity;
    }

    public static void saveUser(User entity) {
        Log.e("UserCache", "save user:" + (entity == null ? "null" : entity.toString()));
        if (entity == null) {
            clear3();
        } else {
            String userJson = new Gson().toJson(entity);
            getPrefs().edit()
                    .putString("key_user_json", userJson)
                    .apply();
        }
    }

    public static void clear3(){
        getPrefs().edit().clear().apply();
    }
}
