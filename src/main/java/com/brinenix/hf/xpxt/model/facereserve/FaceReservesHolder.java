/*
 * Holds the filter, sort and paging state of a face-reserve listing and turns it, or app-wide
 * location and user data, into JSON request bodies. Callers set the date, teaching station and
 * distance sort through the setters, then call getFaceReserveListParams; paging starts at current
 * 0, reset returns to it, addCurrent advances it, and getCurrentParam sends it one-based.
 * Coordinates from the XPXTApp config go through MAesUtil.encrypt before sending, and studentId is
 * added only when XPXTApp.isUserValid is true. Each builder catches any exception and still
 * returns a body holding the fields put before the failure.
 */
package com.brinenix.hf.xpxt.model.facereserve;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.helper.Helper;
import com.brinenix.hf.xpxt.net.helper.MAesUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class FaceReservesHolder extends AndroidViewModel {

    /**
     * Starts at DEF (0), which hasFilter counts as no sort filter.
     */
    @Distance_Type//距离排序方式
    private int distanceType = 0;
    /**
     * Zero-based page index; getCurrentParam adds one before sending.
     */
    private int current;//当前页码
    private String choiceDate;//选中的时间
    private TeachingStation choiceTeachingStation;//当前选中的机构

    public FaceReservesHolder(@NonNull Application application) {
        super(application);
    }

    /**
     * 重置，回到第一页
     */
    public void reset() {
        current = 0;
    }

    public TeachingStation getChoiceTeachingStation() {
        return choiceTeachingStation;
    }

    public void setChoiceTeachingStation(TeachingStation choiceTeachingStation) {
        this.choiceTeachingStation = choiceTeachingStation;
    }

    public String getChoiceDate() {
        return choiceDate;
    }

    public void setChoiceDate(String choiceDate) {
        this.choiceDate = choiceDate;
    }

    @Distance_Type
    public int getDistanceType() {
        return distanceType;
    }

    public void setDistanceType(@Distance_Type int distanceType) {
        this.distanceType = distanceType;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    /**
     * 是否有过滤参数
     */
    public boolean hasFilter() {
        // Returns false only when all three filters are absent: no date, no station with a
        // non-empty id, and a distance type other than 1 or 2; for example, a null date, a null
        // station and NEAR_TO_FAR give true.
        if (TextUtils.isEmpty(choiceDate) &&
                (choiceTeachingStation == null || TextUtils.isEmpty(choiceTeachingStation.getId())) &&
                (distanceType != Distance_Type.FAR_TO_NEAR && distanceType != Distance_Type.NEAR_TO_FAR)) {
            return false;
        } else {
            return true;
        }
    }

    public RequestBody getFaceReserveListParams() {
        JSONObject json = new JSONObject();
        try {
            // The one chosen date is sent as both startTime and endTime, a range that starts and
            // ends on the same value.
            if (!TextUtils.isEmpty(choiceDate)) {
                json.put("startTime", choiceDate);
                json.put("endTime", choiceDate);
            }
            if (choiceTeachingStation != null && !TextUtils.isEmpty(choiceTeachingStation.getId())) {
                json.put("teachingStationId", choiceTeachingStation.getId());
            }
            // Only FAR_TO_NEAR maps to "2"; DEF and NEAR_TO_FAR both send "1", so sortStr is
            // present even when hasFilter is false.
            if (distanceType == Distance_Type.FAR_TO_NEAR) {
                json.put("sortStr", "2");
            } else {
                json.put("sortStr", "1");
            }
            // Without a location both coordinates are left out; line breaks are stripped from the
            // encrypted text so each value is a single-line JSON string.
            if (XPXTApp.getConfig().latLng != null) {
                json.put("latitude", MAesUtil.encrypt(String.valueOf(XPXTApp.getConfig().latLng.getLat())).replace("\n", ""));
                json.put("longitude", MAesUtil.encrypt(String.valueOf(XPXTApp.getConfig().latLng.getLng())).replace("\n", ""));
            }
            if (XPXTApp.isUserValid()) {
                json.put("studentId", Helper.StrUtil.getSaleString(XPXTApp.getUser_2().getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached even after a caught exception, so the body may hold only part of the fields.
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 智能推荐
     */
    public RequestBody getSmartRecommendParams() {
        // Unlike the list request, this carries no date, station or sort fields, and subject is
        // sent only together with studentId.
        JSONObject json = new JSONObject();
        try {
            if (XPXTApp.getConfig().latLng != null) {
                json.put("latitude", MAesUtil.encrypt(String.valueOf(XPXTApp.getConfig().latLng.getLat())).replace("\n", ""));
                json.put("longitude", MAesUtil.encrypt(String.valueOf(XPXTApp.getConfig().latLng.getLng())).replace("\n", ""));
            }
            if (XPXTApp.isUserValid()) {
                json.put("studentId", Helper.StrUtil.getSaleString(XPXTApp.getUser_2().getId()));
                json.put("subject", XPXTApp.getConfig().subjectOneValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    public RequestBody getReserveParams(String faceId) {
        JSONObject json = new JSONObject();
        try {
            json.put("faceId", Helper.StrUtil.getSaleString(faceId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 获取当前页码参数
     */
    public String getCurrentParam() {
        // For example, current 0 gives "1" and current 2 gives "3".
        return String.valueOf(current + 1);
    }

    public void addCurrent() {
        setCurrent(getCurrent() + 1);
    }

    /**
     * 距离排序方式
     */
    @IntDef({Distance_Type.NEAR_TO_FAR, Distance_Type.FAR_TO_NEAR, Distance_Type.DEF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Distance_Type {
        int DEF = 0;
        int NEAR_TO_FAR = 1;
        int FAR_TO_NEAR = 2;
    }
}
