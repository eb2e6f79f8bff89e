/*
 * Pairs a name with a number, both strings, and passes them between Android components as a
 * Parcelable; isComplete tells whether both are filled.
 */
package com.galmevex.xpxt.model.comm;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 名称与号码实体
 */
public class IdEntity implements Parcelable {
    private String name;
    private String num;

    public IdEntity(Parcel in) {
        name = in.readString();
        num = in.readString();
    }

    public IdEntity() {
    }

    public IdEntity(String name, String num) {
        this.name = name;
        this.num = num;
    }

    public static final Creator<IdEntity> CREATOR = new Creator<IdEntity>() {
        @Override
        public IdEntity createFromParcel(Parcel in) {
            return new IdEntity(in);
        }

        @Override
        public IdEntity[] newArray(int size) {
            return new IdEntity[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getNum() {
        return num;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Same order as IdEntity(Parcel): name first, then num.
        parcel.writeString(name);
        parcel.writeString(num);
    }

    public boolean isComplete() {
        // TextUtils.isEmpty treats null and a zero-length string as empty, so a lone space still
        // counts as filled; for example, name "A" with num null gives false.
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(num);
    }

    @Override
    public String toString() {
        return "IdEntity{" +
                "name='" + name + '\'' +
                ", num='" + num + '\'' +
                '}';
    }
}
