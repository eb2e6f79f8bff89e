/*
 * Describes one video chapter for an expandable list: id, name, code, a range of first and last
 * video indices, and its sections. It extends ExpandableItem so the list can open and close it. As
 * a Parcelable it writes the three strings, then the section list, then the two indices; the
 * Parcel constructor reads them in that order.
 */
package com.galmevex.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import expandable.ExpandableItem;

public class VideoChapterEntity extends ExpandableItem implements Parcelable {
    private String id;
    private String name;
    private String code;
    private int firstVideoIndex;
    private int lastVideoIndex;
    private List<VideoSectionEntity> sectionList;//List 可能为null


    /**
     * New chapters start collapsed.
     */
    public VideoChapterEntity() {
        setExpanded(false);
    }

    /**
     * The expanded flag is not part of the parcel; only this class's no-arg constructor sets it.
     */
    public VideoChapterEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
        code = in.readString();
        // createTypedArrayList uses VideoSectionEntity.CREATOR for each element. A null list,
        // written as a -1 count by writeTypedList, comes back as null rather than empty.
        sectionList = in.createTypedArrayList(VideoSectionEntity.CREATOR);
        firstVideoIndex = in.readInt();
        lastVideoIndex = in.readInt();
    }

    public static final Creator<VideoChapterEntity> CREATOR = new Creator<VideoChapterEntity>() {
        @Override
        public VideoChapterEntity createFromParcel(Parcel in) {
            return new VideoChapterEntity(in);
        }

        @Override
        public VideoChapterEntity[] newArray(int size) {
            return new VideoChapterEntity[size];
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

    public List<VideoSectionEntity> getSectionList() {
        return sectionList;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFirstVideoIndex(int firstVideoIndex) {
        this.firstVideoIndex = firstVideoIndex;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(code);
        // Written between the strings and the two ints; the constructor has to read it at the same
        // position.
        parcel.writeTypedList(sectionList);
        parcel.writeInt(firstVideoIndex);
        parcel.writeInt(lastVideoIndex);

    }

    public void setLastVideoIndex(int lastVideoIndex) {
        this.lastVideoIndex = lastVideoIndex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSectionList(List<VideoSectionEntity> sectionList) {
        this.sectionList = sectionList;
    }
}
