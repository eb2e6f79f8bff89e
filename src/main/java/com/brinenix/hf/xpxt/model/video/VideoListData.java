/*
 * Holds a list of chapter entities and a list of video ids, and each getter creates an empty list
 * on first access, so neither getter returns null. Only videoList crosses a Parcel; videoIdList is
 * not written, so an unparceled copy starts with an empty id list.
 */
package com.brinenix.hf.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VideoListData implements Parcelable {

    private List<VideoChapterEntity> videoList;

    private List<Long> videoIdList;

    public VideoListData() {
    }

    public VideoListData(Parcel in) {
        // Pairs with writeTypedList in writeToParcel, and relies on the CREATOR of the entity
        // type.
        videoList = in.createTypedArrayList(VideoChapterEntity.CREATOR);
    }

    public static final Creator<VideoListData> CREATOR = new Creator<VideoListData>() {
        @Override
        public VideoListData createFromParcel(Parcel in) {
            return new VideoListData(in);
        }

        @Override
        public VideoListData[] newArray(int size) {
            return new VideoListData[size];
        }
    };

    public List<Long> getVideoIdList() {
        if (videoIdList == null) {
            videoIdList = new ArrayList<>();
        }
        return videoIdList;
    }

    public List<VideoChapterEntity> getVideoList() {
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
        return videoList;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(videoList);
    }
}
