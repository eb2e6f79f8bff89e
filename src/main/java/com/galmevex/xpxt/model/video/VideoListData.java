/*
 * Wraps a list of video chapters and a list of video ids in a Parcelable holder. Both getters
 * create an empty list on first use when the field is null, so callers never receive null. Only
 * videoList is written to and read from the Parcel, so videoIdList comes back empty after the
 * object is rebuilt from a Parcel.
 */
package com.galmevex.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VideoListData implements Parcelable {

    private List<Long> videoIdList;
    private List<VideoChapterEntity> videoList;

    public VideoListData() {
    }

    public VideoListData(Parcel in) {
        // Reads only the chapter list; videoIdList stays null here until getVideoIdList creates an
        // empty list.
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
        if(videoIdList==null){
            videoIdList=new ArrayList<>();
        }
        return videoIdList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only videoList, and it must stay in step with the Parcel constructor.
        dest.writeTypedList(videoList);
    }

    public List<VideoChapterEntity> getVideoList() {
        if(videoList==null){
            videoList =new ArrayList<>();
        }
        return videoList;
    }
}
