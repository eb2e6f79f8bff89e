/*
 * Holds one announcement as seven strings: id, title, content, publish time, and creation,
 * planned-publish and update times. Setters fill it, and getters expose the title, content and
 * publish time. As a Parcelable, writeToParcel and the Parcel constructor move all seven strings
 * in the same fixed order.
 */
package com.galmevex.xpxt.model.news;

import android.os.Parcel;
import android.os.Parcelable;

public class NoticesEntity implements Parcelable {
    private String id;
    //公告标题
    private String pubTitle;

    //公告内容
    private String pubContent;

    //公告时间
    private String pubTime;

    /**
     * These three times are set only through setters, and they travel through the parcel with the
     * other fields.
     */
    private String createTime;
    private String planPubTime;
    private String updateTime;

    public NoticesEntity() {
    }


    /**
     * Reads the seven strings in writeToParcel's order; null values survive the round trip as
     * null.
     */
    public NoticesEntity(Parcel in) {
        id = in.readString();
        pubTitle = in.readString();
        pubContent = in.readString();
        pubTime = in.readString();
        createTime = in.readString();
        planPubTime = in.readString();
        updateTime = in.readString();
    }

    public static final Creator<NoticesEntity> CREATOR = new Creator<NoticesEntity>() {
        @Override
        public NoticesEntity createFromParcel(Parcel in) {
            return new NoticesEntity(in);
        }

        @Override
        public NoticesEntity[] newArray(int size) {
            return new NoticesEntity[size];
        }
    };

    public String getPubContent() {
        return pubContent;
    }

    public String getPubTime() {
        return pubTime;
    }

    public String getPubTitle() {
        return pubTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPubContent(String pubContent) {
        this.pubContent = pubContent;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPubTime(String pubTime) {
        this.pubTime = pubTime;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(pubTitle);
        parcel.writeString(pubContent);
        parcel.writeString(pubTime);
        parcel.writeString(createTime);
        parcel.writeString(planPubTime);
        parcel.writeString(updateTime);

    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setPlanPubTime(String planPubTime) {
        this.planPubTime = planPubTime;
    }

    public void setPubTitle(String pubTitle) {
        this.pubTitle = pubTitle;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
