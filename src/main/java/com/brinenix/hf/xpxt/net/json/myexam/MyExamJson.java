/*
 * Parses JSON response text into a list of exam records and an exam summary. Both methods first
 * read the top-level "data" object and throw JSONException if it is missing or is not an object.
 * The list method turns each element of data.records into an entity, while the count method reads
 * three integers straight from data. Absent keys become empty strings or 0 rather than failing.
 */
package com.brinenix.hf.xpxt.net.json.myexam;

import com.brinenix.hf.xpxt.model.myexam.MyExamCountEntity;
import com.brinenix.hf.xpxt.model.myexam.MyExamEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyExamJson {

    public static List<MyExamEntity> parserMyExamList(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");
        List<MyExamEntity> list = new ArrayList<>();

        JSONArray json_records = json_data.optJSONArray("records");
        // When records is missing or not an array, optJSONArray returns null, so the caller gets
        // an empty list rather than null.
        if ((json_records != null) && (json_records.length() > 0)) {
            int len = json_records.length();
            for (int i = 0; i < len; i++) {
                // An element that is not an object makes getJSONObject throw, which aborts the
                // whole parse and discards entities already built.
                JSONObject json_item = json_records.getJSONObject(i);
                MyExamEntity examEntity = new MyExamEntity();
                examEntity.setId(json_item.optString("id"));
                examEntity.setSubject(json_item.optString("subject"));
                examEntity.setUsedTime(json_item.optString("usedTime"));
                examEntity.setExamNum(json_item.optString("examNum"));
                examEntity.setExamGrade(json_item.optString("examGrade"));
                examEntity.setCreateTime(json_item.optString("createTime"));
                list.add(examEntity);
            }
        }
        return list;
    }

    public static MyExamCountEntity parserCounts(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");

        MyExamCountEntity countEntity = new MyExamCountEntity();
        // optInt yields 0 for an absent key and coerces numeric strings, so "12" becomes 12 and a
        // missing maxGrade reads as 0.
        countEntity.setMaxGrade(json_data.optInt("maxGrade"));
        countEntity.setPassCount(json_data.optInt("passCount"));
        countEntity.setTotal(json_data.optInt("total"));
        return countEntity;
    }
}
