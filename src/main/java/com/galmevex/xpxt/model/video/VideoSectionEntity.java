/*
 * Describes one section of videos, with its name, code, video list and two stored index values.
 * The section is passed between components as a Parcelable. Unlike the other holders, its list
 * getter does not create a list, so it can return null. The Parcel constructor must read fields in
 * the same order as writeToParcel.
 */
package com.galmevex.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import base.BaseItem;

public class VideoSectionEntity extends BaseItem implements Parcelable {
    private String id;
    private String name;
    private String sectionCode;
    private List<VideoEntity> videoList;
    /**
     * Set only through setFirstVideoIndex and returned as stored; nothing in this class computes
     * it or checks it against videoList.
     */
    private int firstVideoIndex;
    private int lastVideoIndex;

    public VideoSectionEntity() {
    }

    /**
     * Reads id, name, code, list and the two indexes in the same sequence that writeToParcel
     * writes them.
     */
    public VideoSectionEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
        sectionCode = in.readString();
        videoList = in.createTypedArrayList(VideoEntity.CREATOR);
        firstVideoIndex = in.readInt();
        lastVideoIndex = in.readInt();
    }

    public static final Creator<VideoSectionEntity> CREATOR = new Creator<VideoSectionEntity>() {
        @Override
        public VideoSectionEntity createFromParcel(Parcel in) {
            return new VideoSectionEntity(in);
        }

        @Override
        public VideoSectionEntity[] newArray(int size) {
            return new VideoSectionEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getFirstVideoIndex() {
        return firstVideoIndex;
    }

    public int getLastVideoIndex() {
        return lastVideoIndex;
    }

    public String getName() {
        return name;
    }

    /**
     * Can return null when no list was set, because there is no lazy creation here.
     */
    public List<VideoEntity> getVideoList() {
        return videoList;
    }

    public void setFirstVideoIndex(int firstVideoIndex) {
        this.firstVideoIndex = firstVideoIndex;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastVideoIndex(int lastVideoIndex) {
        this.lastVideoIndex = lastVideoIndex;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(sectionCode);
        // writeTypedList accepts a null list, and the constructor then reads it back as null.
        dest.writeTypedList(videoList);
        dest.writeInt(firstVideoIndex);
        dest.writeInt(lastVideoIndex);
    }

    public void setSectionCode(String sectionCode) {
        this.sectionCode = sectionCode;
    }

    public void setVideoList(List<VideoEntity> videoList) {
        this.videoList = videoList;
    }
}
