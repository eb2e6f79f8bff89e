/*
 * Bundles the parameters for an exercise session, namely a mode number, a driving type, a subject
 * and a list of question ids, so they can be passed between Android components as a Parcelable.
 * The fields are filled through setters and written as an int, two strings and a string list. The
 * Parcel constructor rebuilds them in the same order.
 */
package com.galmevex.xpxt.model.rentevel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 试题练习数据
 */
public class ExerciseDrillsIntentData implements Parcelable {
    /**
     * 模式
     */
    private int mode;
    /**
     * 驾照类型
     */
    private String drivingType;
    /**
     * 科目
     */
    private String subject;
    /**
     * id列表
     */
    private List<String> idList;

    public ExerciseDrillsIntentData(Parcel in) {
        mode = in.readInt();
        drivingType = in.readString();
        subject = in.readString();
        // A list written as null comes back as null; otherwise the result is a new ArrayList
        // holding the same strings.
        idList = in.createStringArrayList();
    }

    public ExerciseDrillsIntentData() {
    }

    public static final Creator<ExerciseDrillsIntentData> CREATOR = new Creator<ExerciseDrillsIntentData>() {
        @Override
        public ExerciseDrillsIntentData createFromParcel(Parcel in) {
            return new ExerciseDrillsIntentData(in);
        }

        @Override
        public ExerciseDrillsIntentData[] newArray(int size) {
            return new ExerciseDrillsIntentData[size];
        }
    };

    public String getDrivingType() {
        return drivingType;
    }

    public List<String> getIdList() {
        return idList;
    }

    public int getMode() {
        return mode;
    }

    public String getSubject() {
        return subject;
    }

    public void setDrivingType(String drivingType) {
        this.drivingType = drivingType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Leaves idList out, so the text stays short however many ids the list holds.
        return "ExerciseDrillsIntentData{" +
                "mode=" + mode +
                ", drivingType='" + drivingType + '\'' +
                ", subject='" + subject + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mode);
        parcel.writeString(drivingType);
        parcel.writeString(subject);
        // Stays last, matching the constructor's final read.
        parcel.writeStringList(idList);
    }

    public void setIdList(List<String> idList) {
        this.idList = idList;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
