/*
 * Carries the two login strings, the number and the password, and passes them through a Parcel.
 * There are no setters, so the values are fixed by whichever constructor built the object.
 */
package com.galmevex.xpxt.model.login;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginInputEntity implements Parcelable {
    /** 工号 */
    private String num;
    /** 密码 */
    private String pw;


    public LoginInputEntity() {
    }

    /**
     * Stores both strings as passed, without any checks for null or empty values.
     */
    public LoginInputEntity(String num, String pw) {
        this.num = num;
        this.pw = pw;
    }

    public String getNum() {
        return num;
    }

    public String getPw() {
        return pw;
    }

    @Override
    public String toString() {
        return "LoginInputEntity{" +
                "num='" + num + '\'' +
                ", pw='" + pw + '\'' +
                '}';
    }

    /** 往Parcel中写数据 */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // num is written before pw, matching the read order in the Parcel constructor; swapping
        // one side only would exchange the two values.
        dest.writeString(this.num);
        dest.writeString(this.pw);
    }

    /** 从Parcel中读数据 */
    public LoginInputEntity(Parcel in) {
        this.num = in.readString();
        this.pw = in.readString();

    }

    /**
     * Lets Android rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<LoginInputEntity> CREATOR = new Parcelable.Creator<LoginInputEntity>() {
        @Override
        public LoginInputEntity createFromParcel(Parcel source) {
            return new LoginInputEntity(source);
        }

        @Override
        public LoginInputEntity[] newArray(int size) {
            return new LoginInputEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


}
