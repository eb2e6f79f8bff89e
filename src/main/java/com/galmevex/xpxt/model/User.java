/*
 * Holds the signed-in user's token pair, account details and driving-school details, and can pass
 * between components as a Parcelable. isLoggedIn and getAuthorization both read the token pair.
 * The two copy methods refresh either the driving profile or the account profile from another User
 * without touching the tokens. Writing to and reading from a parcel share one fixed field order.
 */
package com.galmevex.xpxt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.StringUtils;

public class User implements Parcelable {
    private String tokenType;
    private String accessToken;
    private String id;
    private String name;
    private String headImgUrl;
    private String headImgStatus;
    private String mobile;
    private String loginFlag;
    private String drivingModel;
    private String drivingSchoolName;
    private String studentPhotoAddress;
    private String idCard;

    public User() {
    }

    /**
     * Both tokenType and accessToken must be non-null and non-empty; either one alone does not
     * count as logged in.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(tokenType) && !TextUtils.isEmpty(accessToken);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setDrivingModel(String drivingModel) {
        this.drivingModel = drivingModel;
    }

    public void setDrivingSchoolName(String drivingSchoolName) {
        this.drivingSchoolName = drivingSchoolName;
    }

    public void setHeadImgStatus(String headImgStatus) {
        this.headImgStatus = headImgStatus;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setLoginFlag(String loginFlag) {
        this.loginFlag = loginFlag;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStudentPhotoAddress(String studentPhotoAddress) {
        this.studentPhotoAddress = studentPhotoAddress;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * Reads in the same order writeToParcel writes; a new field has to be added at the same
     * position in both.
     */
    public User(Parcel in) {
        tokenType = in.readString();
        accessToken = in.readString();
        id = in.readString();
        name = in.readString();
        headImgUrl = in.readString();
        headImgStatus = in.readString();
        mobile = in.readString();
        loginFlag = in.readString();
        drivingModel = in.readString();
        drivingSchoolName = in.readString();
        studentPhotoAddress = in.readString();
        idCard = in.readString();

    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Copies the four driving fields as they are, nulls included, so unlike Config.merge an empty
     * source value overwrites the current one; a null user changes nothing.
     */
    public void copyDrivingProfile(User user) {
        if (null == user) return;
        setDrivingModel(user.getDrivingModel());
        setDrivingSchoolName(user.getDrivingSchoolName());
        setStudentPhotoAddress(user.getStudentPhotoAddress());
        setIdCard(user.getIdCard());
    }

    /**
     * Copies the six account fields, nulls included; the tokens and the driving fields keep their
     * values.
     */
    public void copyAccountProfile(User user) {
        if (null == user) return;
        setId(user.getId());
        setName(user.getName());
        setMobile(user.getMobile());
        setHeadImgUrl(user.getHeadImgUrl());
        setHeadImgStatus(user.getHeadImgStatus());
        setLoginFlag(user.getLoginFlag());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDrivingModel() {
        return drivingModel;
    }

    public String getDrivingSchoolName() {
        return drivingSchoolName;
    }

    public String getHeadImgStatus() {
        return headImgStatus;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getId() {
        return id;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getLoginFlag() {
        return loginFlag;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getStudentPhotoAddress() {
        return studentPhotoAddress;
    }

    /**
     * Joins token type and token with one space, e.g. "Bearer" and "abc" give "Bearer abc"; the
     * space is always present, even when both parts come back empty.
     */
    public String getAuthorization() {
        return String.format("%s %s", StringUtils.orEmpty(tokenType), StringUtils.orEmpty(accessToken));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match User(Parcel) field for field.
        dest.writeString(tokenType);
        dest.writeString(accessToken);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(headImgUrl);
        dest.writeString(headImgStatus);
        dest.writeString(mobile);
        dest.writeString(loginFlag);
        dest.writeString(drivingModel);
        dest.writeString(drivingSchoolName);
        dest.writeString(studentPhotoAddress);
        dest.writeString(idCard);
    }

    @Override
    public String toString() {
        // Lists every field except studentPhotoAddress.
        return "User{" +
                "tokenType='" + tokenType + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", headImgUrl='" + headImgUrl + '\'' +
                ", headImgStatus='" + headImgStatus + '\'' +
                ", mobile='" + mobile + '\'' +
                ", loginFlag='" + loginFlag + '\'' +
                ", drivingModel='" + drivingModel + '\'' +
                ", drivingSchoolName='" + drivingSchoolName + '\'' +
                ", idCard='" + idCard+ '\'' +
                '}';
    }
}
