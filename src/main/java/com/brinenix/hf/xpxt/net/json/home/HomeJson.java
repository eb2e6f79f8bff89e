/*
 * Parses home-screen responses, turning learning-time figures into one HomeLearnTime and banner
 * records into a list of BannerItem. Both methods parse the text themselves and read the "data"
 * object, throwing JSONException when the text is malformed or "data" is not an object.
 */
package com.brinenix.hf.xpxt.net.json.home;

import android.text.TextUtils;

import com.galmevex.xpxt.model.comm.BannerItem;
import com.galmevex.xpxt.model.home.HomeLearnTime;
import app.parser.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeJson {

    /**
     * Copies two parallel groups of ten integer fields, one with the suffix 1 and one with the
     * suffix 4, into a single object. optInt turns any missing or non-numeric field into 0, so a
     * partial response still yields an object rather than an error.
     */
    public static HomeLearnTime parserLearnTime(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");
        HomeLearnTime learnTime = new HomeLearnTime();
        learnTime.setCompleteLearningTime1(json_data.optInt("completeLearningTime1"));
        learnTime.setOfflineCompleteLearningTime1(json_data.optInt("offlineCompleteLearningTime1"));
        learnTime.setOnLineCompleteLearningTime1(json_data.optInt("onLineCompleteLearningTime1"));
        learnTime.setOnLineSurplusLearningTime1(json_data.optInt("onLineSurplusLearningTime1"));
        learnTime.setOfflineSurplusLearningTime1(json_data.optInt("offlineSurplusLearningTime1"));
        learnTime.setProgress1(json_data.optInt("progress1"));
        learnTime.setRepairTime1(json_data.optInt("repairTime1"));
        learnTime.setSurplusLearningTime1(json_data.optInt("surplusLearningTime1"));
        learnTime.setTodayLearningTime1(json_data.optInt("todayLearningTime1"));
        learnTime.setTotalLearningTime1(json_data.optInt("totalLearningTime1"));

        // The suffix-4 group reads the same key names as the suffix-1 group with 4 in place of 1,
        // each into its own setter.
        learnTime.setCompleteLearningTime4(json_data.optInt("completeLearningTime4"));
        learnTime.setOfflineCompleteLearningTime4(json_data.optInt("offlineCompleteLearningTime4"));
        learnTime.setOnLineCompleteLearningTime4(json_data.optInt("onLineCompleteLearningTime4"));
        learnTime.setOnLineSurplusLearningTime4(json_data.optInt("onLineSurplusLearningTime4"));
        learnTime.setOfflineSurplusLearningTime4(json_data.optInt("offlineSurplusLearningTime4"));
        learnTime.setProgress4(json_data.optInt("progress4"));
        learnTime.setRepairTime4(json_data.optInt("repairTime4"));
        learnTime.setSurplusLearningTime4(json_data.optInt("surplusLearningTime4"));
        learnTime.setTodayLearningTime4(json_data.optInt("todayLearningTime4"));
        learnTime.setTotalLearningTime4(json_data.optInt("totalLearningTime4"));
        return learnTime;
    }

    /**
     * Builds banners from data.records, passing each path through ResponseParser.toFullUrl and
     * keeping a record only when that result is non-empty. The id is stored even when it is empty,
     * so a banner is dropped for a missing address but not for a missing id.
     */
    public static List<BannerItem> parserBannerList(String json) throws JSONException {
        List<BannerItem> list = new ArrayList<>();
        JSONArray json_records = new JSONObject(json).getJSONObject("data").optJSONArray("records");
        if (json_records != null && json_records.length() > 0) {
            int len = json_records.length();
            JSONObject json_item;
            BannerItem item;
            String id, path;
            for (int i = 0; i < len; i++) {
                json_item = json_records.getJSONObject(i);
                id = json_item.optString("id");
                path = ResponseParser.toFullUrl(json_item.optString("path"));
                if (!TextUtils.isEmpty(path)) {
                    item = new BannerItem();
                    item.setId(id);
                    item.setBannerUrl(path);
                    list.add(item);
                }
            }
        }
        return list;
    }

}
