package com.galmevex.xpxt.model.drivertype;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ListUtils;

import java.util.List;

/**
 * 驾照类型数据
 */
public class DriverTypeList implements Parcelable {
    private List<String> firstList;
    private List<String> secondList;

    /**
     * Read order firstList, then secondList, must match writeToParcel; a list written as null
     * comes back as null.
     */
    public DriverTypeList(Parcel in) {
        firstList = in.createStringArrayList();
        secondList = in.createStringArrayList();
    }

    public DriverTypeList() {
    }

    public static final Creator<DriverTypeList> CREATOR = new Creator<DriverTypeList>() {
        @Override
        public DriverTypeList createFromParcel(Parcel in) {
            return new DriverTypeList(in);
        }

        @Override
        public DriverTypeList[] newArray(int size) {
            return new DriverTypeList[size];
        }
    };

    public List<String> getFirstList() {
        return firstList;
    }

    public List<String> getSecondList() {
        return secondList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(firstList);
        parcel.writeStringList(secondList);
    }

    /**
     * Returns true when at least one of the two lists has elements, and false only when both are
     * null or empty.
     */
    public boolean hasAnyType() {
        return ListUtils.isNotEmpty(firstList) || ListUtils.isNotEmpty(secondList);
    }

    public void setFirstList(List<String> firstList) {
        this.firstList = firstList;
    }

    public void setSecondList(List<String> secondList) {
        this.secondList = secondList;
    }
}
