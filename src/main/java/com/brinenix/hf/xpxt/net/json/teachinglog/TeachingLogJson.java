/*
 * Maps each object in a response's data.records array to a TeachingLog, copying nine string fields
 * through optString so that absent keys become empty strings. A missing "data" object throws
 * JSONException, and a missing or empty records array gives an empty list.
 */
package com.brinenix.hf.xpxt.net.json.teachinglog;

import com.galmevex.xpxt.model.teachinglog.TeachingLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeachingLogJson {

    public static List<TeachingLog> parserLogList(String json) throws JSONException {
        List<TeachingLog> list = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(json);
        // getJSONObject throws when data is absent, but optJSONArray returns null for a missing
        // records key, which the check below handles.
        JSONArray json_records = jsonObject.getJSONObject("data").optJSONArray("records");
        if ((json_records != null) && (json_records.length() > 0)) {
            int len = json_records.length();
            for (int i = 0; i < len; i++) {
                // A record that is not an object throws and discards the logs already parsed.
                JSONObject json_log = json_records.getJSONObject(i);
                TeachingLog log = new TeachingLog();
                log.setLearningTime(json_log.optString("learningTime"));
                log.setPushFlagName(json_log.optString("pushFlagName"));
                log.setPushTime(json_log.optString("pushTime"));
                log.setSubjectType(json_log.optString("subjectType"));
                log.setLearningType(json_log.optString("learningType"));
                log.setStartTime(json_log.optString("startTime"));
                log.setEndTime(json_log.optString("endTime"));
                log.setLearningContent(json_log.optString("learningContent"));
                log.setCreateTime(json_log.optString("createTime"));
                list.add(log);
            }
        }
        return list;
    }
}
