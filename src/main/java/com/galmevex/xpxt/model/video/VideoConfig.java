/*
 * Holds the settings and counters that govern video study. They include a video id, face-check
 * count and interval, time totals, flags, a banned-study window and head-image status. As a
 * Parcelable it writes the long id, seven ints and four strings in a fixed order, and the Parcel
 * constructor reads them back in that order. indexInList maps videoId to a position in a list of
 * ids and handles two special id values.
 */
package com.galmevex.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class VideoConfig implements Parcelable {


    /**
     * Besides real ids, indexInList treats Long.MAX_VALUE and -1 as special markers.
     */
    private long videoId;
    private int faceTeachingNum;
    private int historicalTime;
    private int openFlag;
    private int surplusTime;
    private int todayRemainingTime;
    private int verificationFlag;
    private int faceInterval;//下次点名要经过的分钟数

    public void setFaceInterval(int faceInterval) {
        this.faceInterval = faceInterval;
    }
    //当在禁止学习时间里面时,为true
    private String isIntervalBanDate;
    //禁止学习开始时间
    private String disableTimeIntervalBegin;
    //禁止学习结束时间
    private String disableTimeIntervalEnd;
    //头像审核状态
    private String headImgStatus;

    public VideoConfig()
    {

    }


    /**
     * Reads the long videoId, then seven ints, then four strings, all in writeToParcel's order.
     */
    public VideoConfig(Parcel in) {
        videoId = in.readLong();
        faceTeachingNum = in.readInt();
        historicalTime = in.readInt();
        openFlag = in.readInt();
        surplusTime = in.readInt();
        todayRemainingTime = in.readInt();
        verificationFlag = in.readInt();
        faceInterval = in.readInt();
        disableTimeIntervalBegin = in.readString();
        disableTimeIntervalEnd = in.readString();
        headImgStatus = in.readString();
        isIntervalBanDate = in.readString();
    }

    /**
     * Required by the Parcelable contract; it builds instances through the Parcel constructor.
     */
    public static final Creator<VideoConfig> CREATOR = new Creator<VideoConfig>() {
        @Override
        public VideoConfig createFromParcel(Parcel in) {
            return new VideoConfig(in);
        }

        @Override
        public VideoConfig[] newArray(int size) {
            return new VideoConfig[size];
        }
    };

    public long getVideoId() {
        return videoId;
    }

    public void setDisableTimeIntervalBegin(String disableTimeIntervalBegin) {
        this.disableTimeIntervalBegin = disableTimeIntervalBegin;
    }

    public void setDisableTimeIntervalEnd(String disableTimeIntervalEnd) {
        this.disableTimeIntervalEnd = disableTimeIntervalEnd;
    }

    public void setFaceTeachingNum(int faceTeachingNum) {
        this.faceTeachingNum = faceTeachingNum;
    }

    public void setHeadImgStatus(String headImgStatus) {
        this.headImgStatus = headImgStatus;
    }

    public void setHistoricalTime(int historicalTime) {
        this.historicalTime = historicalTime;
    }

    public void setIsIntervalBanDate(String isIntervalBanDate) {
        this.isIntervalBanDate = isIntervalBanDate;
    }

    public void setOpenFlag(int openFlag) {
        this.openFlag = openFlag;
    }

    public void setSurplusTime(int surplusTime) {
        this.surplusTime = surplusTime;
    }

    public void setTodayRemainingTime(int todayRemainingTime) {
        this.todayRemainingTime = todayRemainingTime;
    }

    public void setVerificationFlag(int verificationFlag) {
        this.verificationFlag = verificationFlag;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDisableTimeIntervalBegin() {
        return disableTimeIntervalBegin;
    }

    public String getDisableTimeIntervalEnd() {
        return disableTimeIntervalEnd;
    }

    public int getFaceInterval() {
        return faceInterval;
    }

    public int getFaceTeachingNum() {
        return faceTeachingNum;
    }

    public String getHeadImgStatus() {
        return headImgStatus;
    }

    @Override
    public String toString() {
        // Prints the eight numeric fields and the two disable-time bounds on one line.
        return "VideoConfig{" +
                "videoId=" + videoId +
                ", faceTeachingNum=" + faceTeachingNum +
                ", historicalTime=" + historicalTime +
                ", openFlag=" + openFlag +
                ", surplusTime=" + surplusTime +
                ", todayRemainingTime=" + todayRemainingTime +
                ", verificationFlag=" + verificationFlag +
                ", faceInterval=" + faceInterval +

                ", disableTimeIntervalBegin=" + disableTimeIntervalBegin +
                ", disableTimeIntervalEnd=" + disableTimeIntervalEnd +

                '}';
    }

    public int getHistoricalTime() {
        return historicalTime;
    }

    public String getIsIntervalBanDate() {
        return isIntervalBanDate;
    }

    public int getOpenFlag() {
        return openFlag;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(videoId);
        parcel.writeInt(faceTeachingNum);
        parcel.writeInt(historicalTime);
        parcel.writeInt(openFlag);
        parcel.writeInt(surplusTime);
        parcel.writeInt(todayRemainingTime);
        parcel.writeInt(verificationFlag);
        parcel.writeInt(faceInterval);
        parcel.writeString(disableTimeIntervalBegin);
        parcel.writeString(disableTimeIntervalEnd);
        parcel.writeString(headImgStatus);
        parcel.writeString(isIntervalBanDate);

    }

    public int getTodayRemainingTime() {
        return todayRemainingTime;
    }

    // Long.MAX_VALUE maps past the end; -1 selects the first id in the list
    public int indexInList(List<Long> idList) {
        // Example with idList [5, 9, 12]: videoId 9 returns 1, and videoId 7 returns -1.
        // Long.MAX_VALUE returns Integer.MAX_VALUE without touching the list.
        if (videoId == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (videoId == -1) {
            // Side effect: videoId is overwritten with the first id, so a later call finds it
            // through indexOf. The list must not be empty here, or get(0) throws
            // IndexOutOfBoundsException.
            videoId = idList.get(0);
            return 0;
        }
        // videoId is boxed to a Long and matched by equals, so the numeric value decides the
        // match. With duplicate ids, the first match wins.
        return idList.indexOf(videoId);
    }

   public int getVerificationFlag() {
       return verificationFlag;
   }
}
