/*
 * Turns server JSON responses for face-to-face class booking into model objects: a list of
 * bookable sessions, a list of teaching stations, a single recommended session, and a list of
 * orders. Each public static method takes the raw response text, parses it, and reads the object
 * under the "data" key. Each throws JSONException when the text is malformed or "data" is not an
 * object. The list methods walk the "records" array and return an empty list when it is absent or
 * empty. The methods share no state, so they can be called in any order.
 */
package com.brinenix.hf.xpxt.net.json.facereserve;

import android.text.TextUtils;

import com.galmevex.xpxt.model.facereserve.FaceReserveEntity;
import com.galmevex.xpxt.model.facereserve.FaceReserveOrder;
import com.galmevex.xpxt.model.facereserve.TeachingStation;
import app.parser.ResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceReserveJson {

    /**
     * Builds one FaceReserveEntity per record and then sorts the list by start time. Missing
     * string fields become empty strings and missing numbers become 0 through the opt* calls. A
     * record that is not a JSON object makes getJSONObject throw, which aborts the whole parse.
     */
    public static List<FaceReserveEntity> parserFaceReserveList(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");
        List<FaceReserveEntity> list = new ArrayList<>();
        JSONArray json_records = json_data.optJSONArray("records");
        if (json_records != null && json_records.length() > 0) {
            JSONObject json_r;
            int len = json_records.length();
            FaceReserveEntity entity;
            for (int i = 0; i < len; i++) {
                json_r = json_records.getJSONObject(i);
                entity = new FaceReserveEntity();
                entity.setId(json_r.optString("id"));
                entity.setTheme(json_r.optString("theme"));
                entity.setStartTime(json_r.optString("startTime"));
                entity.setEndTime(json_r.optString("endTime"));
                entity.setTeachingStationName(json_r.optString("teachingStationName"));
                entity.setTeachingStationAddress(json_r.optString("teachingStationAddress"));
                entity.setTeacherName(json_r.optString("teacherName"));
                entity.setOrderStatus(json_r.optString("orderStatus"));
                // The lock flag is true when isLock is 0, negative or absent, since optInt yields
                // 0 when the key is missing. It is false for any positive value: isLock 1 gives
                // false.
                entity.setLock(json_r.optInt("isLock") <= 0);
                entity.setContactsPhone(json_r.optString("contactsPhone"));
                entity.setTeachingTime(json_r.optString("teachingTime"));
                entity.setOrderedNum(json_r.optInt("orderedNum"));
                entity.setLongitude(json_r.optString("longitude"));
                entity.setLatitude(json_r.optString("latitude"));
                entity.setClassroomName(json_r.optString("classroomName"));
                entity.setClassNum(json_r.optInt("classNum"));
                entity.setDistance(json_r.optString("distance"));
                list.add(entity);
            }
        }
        // 根据课程开始时间排序，没有开始时间的排在后面
        Collections.sort(list, (o1, o2) -> {
            String o1StartTime = o1.getStartTime();
            String o2StartTime = o2.getStartTime();
            if (TextUtils.isEmpty(o1StartTime)) {
                return !TextUtils.isEmpty(o2StartTime) ? 1 : 0;
            } else {
                if (TextUtils.isEmpty(o2StartTime)) {
                    return -1;
                } else {
                    return o1StartTime.compareTo(o2StartTime);
                }
            }
        });
        return list;
    }

    /**
     * Collects teaching stations from data.records, skipping any record whose id or
     * teachingStationName is empty, so the result can be shorter than the array.
     */
    public static List<TeachingStation> parserTeachingStationList(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");
        List<TeachingStation> list = new ArrayList<>();
        JSONArray json_records = json_data.optJSONArray("records");
        if (json_records != null && json_records.length() > 0) {
            int len = json_records.length();
            JSONObject json_station;
            String id, stationName;
            TeachingStation s;
            for (int i = 0; i < len; i++) {
                json_station = json_records.getJSONObject(i);
                id = json_station.optString("id");
                stationName = json_station.optString("teachingStationName");
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(stationName)) {
                    s = new TeachingStation();
                    s.setId(id);
                    s.setTeachingStationName(stationName);
                    s.setContactsPhone(json_station.optString("contactsPhone"));
                    s.setAddress(json_station.optString("address"));
                    // Coordinates arrive as strings and are converted by
                    // ResponseParser.parseDoubleOrDefault with -1 as its second argument.
                    s.setLatitude(ResponseParser.parseDoubleOrDefault(json_station.optString("latitude"), -1));
                    s.setLongitude(ResponseParser.parseDoubleOrDefault(json_station.optString("longitude"), -1));
                    list.add(s);
                }
            }
        }
        return list;
    }

    /**
     * Reads one recommended session straight from the "data" object rather than from a records
     * array. It fills only a subset of the fields that parserFaceReserveList sets, and the rest
     * keep whatever a new FaceReserveEntity starts with. The lock flag uses the same isLock <= 0
     * rule.
     */
    public static FaceReserveEntity parserSmartRecommend(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");
        FaceReserveEntity entity = new FaceReserveEntity();
        entity.setId(json_data.optString("id"));
        entity.setTheme(json_data.optString("theme"));
        entity.setTeachingStationName(json_data.optString("teachingStationName"));
        entity.setTeacherName(json_data.optString("teacherName"));
        entity.setStartTime(json_data.optString("startTime"));
        entity.setClassroomName(json_data.optString("classroomName"));
        entity.setClassNum(json_data.optInt("classNum"));
        entity.setOrderedNum(json_data.optInt("orderedNum"));
        entity.setLock(json_data.optInt("isLock") <= 0);
        return entity;
    }

    /**
     * Parses order records. The success flag is not read from the JSON but copied from isSuccess
     * onto every order, so all orders from one call share the flag the caller passed.
     */
    public static List<FaceReserveOrder> parserOrders(String json, boolean isSuccess) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");
        List<FaceReserveOrder> list = new ArrayList<>();
        JSONArray json_records = json_data.optJSONArray("records");
        if (json_records != null && json_records.length() > 0) {
            int len = json_records.length();
            JSONObject json_order;
            FaceReserveOrder order;
            for (int i = 0; i < len; i++) {
                json_order = json_records.getJSONObject(i);
                order = new FaceReserveOrder();
                order.setId(json_order.optString("id"));
                order.setTheme(json_order.optString("theme"));
                order.setTeachingStationAddress(json_order.optString("teachingStationAddress"));
                order.setStartTime(json_order.optString("startTime"));
                order.setEndTime(json_order.optString("endTime"));
                order.setClassroomName(json_order.optString("classroomName"));
                order.setTeachingStationName(json_order.optString("teachingStationName"));
                order.setSuccess(isSuccess);
                list.add(order);
            }
        }
        return list;
    }
}
