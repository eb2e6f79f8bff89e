/*
 * Keeps a zero-based page counter for the notices list and builds its JSON request body;
 * getCurrentParam supplies the one-based page number to send, and addCurrent moves the counter
 * forward by one.
 */
package com.brinenix.hf.xpxt.model.news;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticesHolder extends AndroidViewModel {
    private int current;

    public NoticesHolder(Application application) {
        super(application);
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    /**
     * The body always carries the same single fixed key and value; current is not part of it, so
     * the page number travels separately through getCurrentParam.
     */
    public RequestBody getNoticesParams() {
        JSONObject json = new JSONObject();
        try {
            json.put("param", "IPage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    public String getCurrentParam() {
        // Shifts the zero-based counter to one-based, so current 0 yields "1".
        return String.valueOf(current + 1);
    }

    public void addCurrent() {
        setCurrent(getCurrent() + 1);
    }
}
