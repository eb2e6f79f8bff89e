/*
 * Keeps one content string under "key_content" in the private "html" preferences file. getContent
 * returns null when nothing is stored, and clear2 empties the whole file.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmevex.xpxt.application.XPXTApp;

public class HtmlCache {
    public static SharedPreferences getPrefs() {
        return XPXTApp.getAppContext().getSharedPreferences("html", Context.MODE_PRIVATE);
    }

    public static String getContent(){
        return getPrefs().getString("key_content", null);
    }

    public static void saveContent(String content) {
        getPrefs().edit()
                .putString("key_content", content)
                .apply();
    }
    /**
     * Clears every entry in the file rather than removing only key_content.
     */
    public static void clear2() {
        getPrefs().edit().clear().apply();
    }
}
