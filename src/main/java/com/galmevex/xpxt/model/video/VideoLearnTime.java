/*
 * Holds one learning-time record for a video session and carries it between components as a
 * Parcelable. The owning player code sets its fields through the setters and grows learningTime by
 * repeated increments. toEncryptedJson turns the record into an encrypted string. The constructor
 * that takes a Parcel must read fields in exactly the order writeToParcel writes them.
 */
package com.galmevex.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.crypto.EncryptUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoLearnTime implements Parcelable {
    private String startTime;
    private String endTime;
    private String checkPhotos;
    private String photoPath;
    /**
     * Raw counter that callers grow one step at a time; it is sent divided by 60, so 60 steps make
     * one reported unit.
     */
    private int learningTime;//学时
    /**
     * Defaults to 3, and the setter can change it, but toEncryptedJson ignores this field and
     * always sends the string "3".
     */
    private int learningType = 3;
    private String subjectType;

    public VideoLearnTime() {
    }


    /**
     * Reads the seven fields in the same order as writeToParcel; changing one side without the
     * other shifts every later value.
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


    /**
     * Builds a JSON object from the fields, encrypts its text with EncryptUtil and strips every
     * newline from the result, so the encrypted data comes back as a single line.
     */
    public String toEncryptedJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("startTime",startTime);
            jsonObject.put("endTime",endTime);
            jsonObject.put("checkPhotos",checkPhotos);
            jsonObject.put("photoPath",photoPath);
            // Integer division drops the remainder, for example 119 becomes 1 and 59 becomes 0.
            jsonObject.put("learningTime",learningTime / 60);
            // Sent as a literal string rather than the int field, so setLearningType has no effect
            // on this output.
            jsonObject.put("learningType","3");
            jsonObject.put("subjectType",subjectType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("FaceSign", jsonObject.toString());
        // Any line breaks that the encoder inserts are removed, so the encrypted text stays on one
        // line.
        String data=EncryptUtil.encrypt(jsonObject.toString()).replace("\n","");
        Log.e("FaceSign", "加密:" + jsonObject);
        return data;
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


    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setStartTime(String beginTime) {
        this.startTime = beginTime;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }
}
