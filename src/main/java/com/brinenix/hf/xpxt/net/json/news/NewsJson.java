/*
 * Converts paged JSON responses into lists of news entities and notice entities. Both methods
 * follow the same path: read the "data" object, log its paging fields, then map each object in
 * data.records to an entity, with optString giving empty strings for absent keys. News thumbnail
 * paths go through ResponseParser.toFullUrl before they are stored, while notices keep every field
 * as received. The methods share no state and can be called in any order.
 */
package com.brinenix.hf.xpxt.net.json.news;

import android.util.Log;

import com.galmevex.xpxt.model.news.NewsEntity;
import com.galmevex.xpxt.model.news.NoticesEntity;
import app.parser.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsJson {

    public static List<NewsEntity> parserNews(String json) throws JSONException {
        List<NewsEntity> list = new ArrayList<>();
        JSONObject json_data = new JSONObject(json).getJSONObject("data");

        JSONArray json_records = json_data.optJSONArray("records");
        // Paging values are only logged, not returned. optInt prints 0 for any absent key, so a
        // response without paging data logs "current:0,page:0,size:0,total:0".
        Log.e("NEW", "json current:" + json_data.optInt("current") + ",page:" + json_data.optInt("pages") + "," +
                "size:" + json_data.optInt("size") + ",total:" + json_data.optInt("total"));
        // A missing, non-array or empty records value skips the loop, so the method returns an
        // empty list.
        if ((json_records != null) && (json_records.length() > 0)) {
            int len = json_records.length();
            for (int i = 0; i < len; i++) {
                // An element that is not an object throws JSONException, so one bad entry fails
                // the whole page.
                JSONObject json_news = json_records.getJSONObject(i);
                NewsEntity entity = new NewsEntity();

                entity.setId(json_news.optString("id"));
                entity.setColumnId(json_news.optString("columnId"));
                entity.setColumnName(json_news.optString("columnName"));
                entity.setTitle(json_news.optString("title"));
                entity.setIntroduction(json_news.optString("introduction"));
                entity.setContent(json_news.optString("content"));
                entity.setReleaseTime(json_news.optString("releaseTime"));
                // This is the only news field that is transformed. An absent thumbnailPath passes
                // an empty string to ResponseParser.toFullUrl, and the entity stores whatever that
                // helper returns.
                entity.setThumbnailPath(ResponseParser.toFullUrl(json_news.optString("thumbnailPath")));
                list.add(entity);
            }
        }
        return list;
    }

    public static List<NoticesEntity> parserNotices(String json) throws JSONException {
        List<NoticesEntity> list = new ArrayList<>();
        JSONObject json_data = new JSONObject(json).getJSONObject("data");

        JSONArray json_records = json_data.optJSONArray("records");
        // This logs the same paging fields under the same tag as parserNews, so log lines from the
        // two methods cannot be told apart.
        Log.e("NEW", "json current:" + json_data.optInt("current") + ",page:" + json_data.optInt("pages") + "," +
                "size:" + json_data.optInt("size") + ",total:" + json_data.optInt("total"));
        if ((json_records != null) && (json_records.length() > 0)) {
            int len = json_records.length();
            for (int i = 0; i < len; i++) {
                // As in parserNews, a non-object record throws instead of being skipped.
                JSONObject json_n = json_records.getJSONObject(i);
                NoticesEntity entity = new NoticesEntity();

                entity.setId(json_n.optString("id"));
                entity.setPubTitle(json_n.optString("pubTitle"));
                entity.setPubContent(json_n.optString("pubContent"));
                entity.setPubTime(json_n.optString("pubTime"));
                entity.setCreateTime(json_n.optString("createTime"));
                entity.setUpdateTime(json_n.optString("updateTime"));
                entity.setPlanPubTime(json_n.optString("planPubTime"));
                list.add(entity);
            }
        }
        return list;
    }
}
