/*
 * Holds one exam record as six strings and splits the creation timestamp into a date part and a
 * remainder for display. getCreateDate and getCreateTimeOfDay both cut createTime at index 10, so
 * their two results joined give back the whole string. The Parcel constructor reads the six
 * strings in the order writeToParcel writes them.
 */
package com.galmevex.xpxt.model.myexam;

import android.os.Parcel;
import android.os.Parcelable;

public class MyExamEntity implements Parcelable {
    private String id;
    private String createTime;
    private String examGrade;
    private String examNum;
    private String subject;
    private String usedTime;

    public MyExamEntity(){}

    /**
     * Reads id, createTime, examGrade, examNum, subject and usedTime in writeToParcel's order; any
     * of them can come back null.
     */
    public MyExamEntity(Parcel in) {
        id = in.readString();
        createTime = in.readString();
        examGrade = in.readString();
        examNum = in.readString();
        subject = in.readString();
        usedTime = in.readString();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setUsedTime(String usedTime) {
        this.usedTime = usedTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCreateDate() {
        // A null createTime, or one shorter than 10 characters, comes back unchanged, so this
        // method and getCreateTimeOfDay return the same full value in that case.
        if (createTime == null || createTime.length() < 10) {
            return createTime;
        }
        // Keeps characters 0 to 9, so a 19-character value yields its first ten characters.
        return createTime.substring(0, 10);
    }

    public String getExamGrade() {
        return examGrade;
    }

    public String getExamNum() {
        return examNum;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }


    public String getCreateTimeOfDay() {
        if (createTime == null || createTime.length() < 10) {
            return createTime;
        }
        // Keeps everything from index 10 on, including any separator character at that position,
        // so a 19-character value yields its last nine characters.
        return createTime.substring(10);
    }

    public String getUsedTime() {
        return usedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor; writeString accepts null for any field.
        dest.writeString(id);
        dest.writeString(createTime);
        dest.writeString(examGrade);
        dest.writeString(examNum);
        dest.writeString(subject);
        dest.writeString(usedTime);

    }

    public static final Creator<MyExamEntity> CREATOR = new Creator<MyExamEntity>() {
        @Override
        public MyExamEntity createFromParcel(Parcel in) {
            return new MyExamEntity(in);
        }

        @Override
        public MyExamEntity[] newArray(int size) {
            return new MyExamEntity[size];
        }
    };

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setExamGrade(String examGrade) {
        this.examGrade = examGrade;
    }

    public void setExamNum(String examNum) {
        this.examNum = examNum;
    }
}
