/*
 * Holds a latitude and longitude pair as doubles and passes it between Android components as a
 * Parcelable.
 */
package com.galmevex.xpxt.model.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class MLatLng implements Parcelable {

    private double lat;
    private double lng;

    public MLatLng(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
    }

    /**
     * Leaves both coordinates at 0.0; the class has no setters, so apart from this constructor it
     * only gets values from a Parcel.
     */
    public MLatLng() {
    }

    public static final Creator<MLatLng> CREATOR = new Creator<MLatLng>() {
        @Override
        public MLatLng createFromParcel(Parcel in) {
            return new MLatLng(in);
        }

        @Override
        public MLatLng[] newArray(int size) {
            return new MLatLng[size];
        }
    };

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(lat);
        parcel.writeDouble(lng);
    }
}
