/*
 * Holds one teaching-log entry as nine strings, covering learning time, push flag name and push
 * time, subject and learning type, start and end times, content and creation time. All times are
 * kept as strings, not parsed dates. Setters fill the entry, getters read it, and as a Parcelable
 * it crosses component boundaries by writing and reading the nine strings in one shared order.
 */
package com.galmevex.xpxt.model.teachinglog;

import android.os.Parcel;
import android.os.Parcelable;

public class TeachingLog implements Parcelable {
    private String learningTime;

    private String pushFlagName;

    private String pushTime;

    //科目类型
    private String subjectType;

    private String learningType;

    private String startTime;
    private String endTime;
    private String learningContent;
    private String createTime;

    public void setLearningContent(String learningContent) {
        this.learningContent = learningContent;
    }

    public void setLearningTime(String learningTime) {
        this.learningTime = learningTime;
    }

    public void setLearningType(String learningType) {
        this.learningType = learningType;
    }

    public void setPushFlagName(String pushFlagName) {
        this.pushFlagName = pushFlagName;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public TeachingLog() {
    }


    /**
     * Mirrors writeToParcel field for field: learningTime first and createTime last. Because
     * Parcel values are positional, a read out of step would put each later string into the wrong
     * field.
     */
    public TeachingLog(Parcel in) {
        learningTime = in.readString();
        pushFlagName = in.readString();
        pushTime = in.readString();
        subjectType = in.readString();
        learningType = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        learningContent = in.readString();
        createTime = in.readString();
    }

    /**
     * Android calls createFromParcel for one entry and newArray when it rebuilds an array of
     * entries.
     */
    public static final Creator<TeachingLog> CREATOR = new Creator<TeachingLog>() {
        @Override
        public TeachingLog createFromParcel(Parcel in) {
            return new TeachingLog(in);
        }

        @Override
        public TeachingLog[] newArray(int size) {
            return new TeachingLog[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getLearningContent() {
        return learningContent;
    }

    public String getLearningTime() {
        return learningTime;
    }

    public String getLearningType() {
        return learningType;
    }

    public String getPushFlagName() {
        return pushFlagName;
    }

    public String getPushTime() {
        return pushTime;
    }

    public String getStartTime() {
        return startTime;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(learningTime);
        parcel.writeString(pushFlagName);
        parcel.writeString(pushTime);
        parcel.writeString(subjectType);
        parcel.writeString(learningType);
        parcel.writeString(startTime);
        parcel.writeString(endTime);
        parcel.writeString(learningContent);
        parcel.writeString(createTime);

    }

    public String getSubjectType() {
        return subjectType;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
