/*
 * ViewModel that builds the JSON request body for the wrong-question list. The search text,
 * today's date and the student id are each added only when they apply.
 */
package com.brinenix.hf.xpxt.model.errorquestion;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;

import com.galmevex.xpxt.application.XPXTApp;
import app.util.StringUtils;
import app.util.DateUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorQuestionListHolder extends AndroidViewModel {
    /*是否只查询今日错题*/
    private boolean isTodayQuery;

    public ErrorQuestionListHolder(Application application) {
        super(application);
    }

    public boolean isTodayQuery() {
        return isTodayQuery;
    }

    public void setTodayQuery(boolean todayQuery) {
        isTodayQuery = todayQuery;
    }

    public RequestBody getErrorQuestionListParams(String inputText) {
        // 错题列表参数
        JSONObject json = new JSONObject();
        try {
            // Keys are left out rather than sent empty: with no text, no today filter and no
            // login, the body is {}.
            if (!TextUtils.isEmpty(inputText)) {
                json.put("queryStr", inputText);
            }
            if (isTodayQuery) {
                json.put("today", DateUtils.getCurrentDate());
            }
            // getUserInfo() is read only after the login check, so the studentId key appears only
            // for a logged-in user.
            if (XPXTApp.isLoggedIn()) {
                json.put("studentId", StringUtils.orEmpty(XPXTApp.getUserInfo().getId()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }
}
