/*
 * Holds one video learning-time record and turns it into an encrypted JSON string for sending.
 * Callers fill it through the setters, with learningTime as a running count, and toEncryptedJson
 * serializes the fields, encrypts the text with EncryptUtils.encrypt and strips the newlines. It
 * also travels as a Parcelable, so the Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package com.brinenix.hf.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brinenix.hf.xpxt.support.crypto.EncryptUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoLearnTime implements Parcelable {

    private String startTime;
    private String endTime;

    private String checkPhotos;
    private String photoPath;

    private int learningTime;

    /**
     * Starts at 3, but toEncryptedJson always sends the constant "3", so this field only matters
     * when the object is parceled.
     */
    private int learningType = 3;
    private String subjectType;

    public VideoLearnTime() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or reordering a
     * field means changing both.
     */
    public VideoLearnTime(Parcel in) {
        startTime = in.readString();
        endTime = in.readString();
        checkPhotos = in.readString();
        photoPath = in.readString();
        learningTime = in.readInt();
        learningType = in.readInt();
        subjectType = in.readString();
    }

    public static final Creator<VideoLearnTime> CREATOR = new Creator<VideoLearnTime>() {
        @Override
        public VideoLearnTime createFromParcel(Parcel in) {
            return new VideoLearnTime(in);
        }

        @Override
        public VideoLearnTime[] newArray(int size) {
            return new VideoLearnTime[size];
        }
    };

    public String getCheckPhotos() {
        return checkPhotos;
    }

    public String toEncryptedJson() {
        JSONObject postJson = new JSONObject();
        try {

            // Under the Android JSONObject.put contract a null value removes its key, so unset
            // fields are absent from the JSON.
            postJson.put("startTime", startTime);
            postJson.put("endTime", endTime);
            postJson.put("checkPhotos", checkPhotos);
            postJson.put("photoPath", photoPath);
            // Integer division by 60 truncates: 119 becomes 1 and 59 becomes 0, so a count under
            // 60 is sent as 0.
            postJson.put("learningTime", (learningTime / 60));
            postJson.put("learningType", "3");
            postJson.put("subjectType", subjectType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String postStr = postJson.toString();
        Log.e("FaceSign", postJson.toString());
        String encryptByAes = EncryptUtils.encrypt(postStr);
        // Removes line breaks from the encrypted text so the result is a single line.
        String json = encryptByAes.replace("\n", "");
        Log.e("FaceSign", "加密:" + postJson);
        return json;
    }

    public int getLearningTime() {
        return learningTime;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public void setCheckPhotos(String checkPhotos) {
        this.checkPhotos = checkPhotos;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setLearningTime(int learningTime) {
        this.learningTime = learningTime;
    }

    public void setLearningType(int learningType) {
        this.learningType = learningType;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(checkPhotos);
        dest.writeString(photoPath);
        dest.writeInt(learningTime);
        dest.writeInt(learningType);
        dest.writeString(subjectType);
    }
}
