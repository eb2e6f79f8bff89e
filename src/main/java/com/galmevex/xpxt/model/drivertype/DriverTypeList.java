/*
 * Holds two string lists, licence types and certificate types, and carries them between Android
 * components as a Parcelable; hasAnyType reports whether at least one of them has entries.
 */
package com.galmevex.xpxt.model.drivertype;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ListUtils;

import java.util.List;

/**
 * 驾照类型数据
 */
public class DriverTypeList implements Parcelable {
    private List<String> licenceTypes;
    private List<String> certificateTypes;

    /**
     * Read order licenceTypes, then certificateTypes, must match writeToParcel; a list written as null
     * comes back as null.
     */
    public DriverTypeList(Parcel in) {
        // createStringArrayList builds a new ArrayList, so after unparcelling these are not the
        // list objects that were originally set.
        licenceTypes = in.createStringArrayList();
        certificateTypes = in.createStringArrayList();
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

    public List<String> getLicenceTypes() {
        return licenceTypes;
    }

    public List<String> getCertificateTypes() {
        return certificateTypes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written in the same order the Parcel constructor reads them.
        parcel.writeStringList(licenceTypes);
        parcel.writeStringList(certificateTypes);
    }

    public boolean hasAnyType() {
        // Each list goes through ListUtils.isNotEmpty on its own, so one non-empty list is enough;
        // for example, an empty licenceTypes with one certificate type gives true.
        return ListUtils.isNotEmpty(licenceTypes) || ListUtils.isNotEmpty(certificateTypes);
    }

    public void setLicenceTypes(List<String> licenceTypes) {
        this.licenceTypes = licenceTypes;
    }

    public void setCertificateTypes(List<String> certificateTypes) {
        this.certificateTypes = certificateTypes;
    }
}
