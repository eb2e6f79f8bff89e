/*
 * Holds one banner entry, made of an id, an image URL and a click URL, and passes it between
 * Android components as a Parcelable. The Parcel constructor reads the three strings in the same
 * order that writeToParcel writes them.
 */
package com.galmevex.xpxt.model.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class BannerItem implements Parcelable {

    private String id;
    private String bannerUrl;
    /**
     * There is no setter for this field, so within this class it is only filled when read from a
     * Parcel.
     */
    private String clickUrl;

    public BannerItem(Parcel in) {
        id = in.readString();
        bannerUrl = in.readString();
        clickUrl = in.readString();
    }

    public BannerItem() {
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public static final Creator<BannerItem> CREATOR = new Creator<BannerItem>() {
        @Override
        public BannerItem createFromParcel(Parcel in) {
            return new BannerItem(in);
        }

        @Override
        public BannerItem[] newArray(int size) {
            return new BannerItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes id, bannerUrl, then clickUrl, the order BannerItem(Parcel) reads them back.
        parcel.writeString(id);
        parcel.writeString(bannerUrl);
        parcel.writeString(clickUrl);
    }

}
