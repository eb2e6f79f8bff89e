/*
 * Carries a title and a body string across Android component boundaries as a Parcelable, with
 * setters for building it and a Parcel constructor that rebuilds it.
 */
package com.galmevex.xpxt.model.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class H5Entity implements Parcelable {

    private String title;
    private String body;

    public H5Entity(Parcel in) {
        title = in.readString();
        body = in.readString();
    }

    public H5Entity() {
    }

    public static final Creator<H5Entity> CREATOR = new Creator<H5Entity>() {
        @Override
        public H5Entity createFromParcel(Parcel in) {
            return new H5Entity(in);
        }

        @Override
        public H5Entity[] newArray(int size) {
            return new H5Entity[size];
        }
    };

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Title is written before body, and H5Entity(Parcel) reads them in that order, so swapping
        // either side would exchange the two fields.
        parcel.writeString(title);
        parcel.writeString(body);
    }
}
