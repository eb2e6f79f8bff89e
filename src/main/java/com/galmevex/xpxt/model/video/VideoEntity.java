/*
 * Describes one study video: id, list index, resource name and path, cover picture path, subject
 * type and play URL. As a Parcelable it writes the long id and the int index, then five strings,
 * and the Parcel constructor reads them back in that order. buildPrompt turns the subject type and
 * name into formatted text for a confirmation prompt.
 */
package com.galmevex.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmevex.xpxt.application.XPXTApp;

import app.util.LinkTextUtils;

public class VideoEntity implements Parcelable {
    private long id;
    private int index;
    // 视频资源名称
    private String videoResourcesName;

    // 视频资源路径
    private String videoResourcesPath;

    // 视频封面图路径
    private String coverPicturePath;

    //科目类型
    private String subjectType;

    // 视频路径
    private String playUrl;
 

    public VideoEntity() {
    }


    /**
     * Reads id, index, then the five strings in writeToParcel's order.
     */
    public VideoEntity(Parcel in) {
        id = in.readLong();
        index = in.readInt();
        videoResourcesName = in.readString();
        videoResourcesPath = in.readString();
        coverPicturePath = in.readString();
        subjectType = in.readString();
        playUrl = in.readString();
    }


    public void setVideoResourcesName(String videoResourcesName) {
        this.videoResourcesName = videoResourcesName;
    }

    public void setVideoResourcesPath(String videoResourcesPath) {
        this.videoResourcesPath = videoResourcesPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCoverPicturePath() {
        return coverPicturePath;
    }

    public long getId() {
        return id;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Formats the subject label and the video name into the prompt template, each on its own line.
     * Both go through LinkTextUtils.formatColorText with color #262626 and the flag true.
     */
    public String buildPrompt() {
        // The label is 科目一 only when subjectType equals the app config's subjectOneValue; any
        // other value, including null, gives 科目四.
        String s = String.format("是否进行%s\n%s\n的视频学习?",
                LinkTextUtils.formatColorText(XPXTApp.getConfig().subjectOneValue.equals(subjectType) ? "科目一" : "科目四", "#262626", true),
                LinkTextUtils.formatColorText(videoResourcesName, "#262626", true));

        return s;
    }

    public String getPlayUrl() {
        return playUrl;
    }


    @Override
    public String toString() {
        // Puts each field on its own line for logging.
        return "VideoEntity{" +
                "id=" + id + "\n" +
                ",index=" + index + "\n" +
                ", videoResourcesName='" + videoResourcesName + "\n" +
                ", subjectType='" + subjectType + "\n" +
                ", playUrl='" + playUrl + "\n}" ;
    }

    public String getVideoResourcesName() {
        return videoResourcesName;
    }

    public void setCoverPicturePath(String coverPicturePath) {
        this.coverPicturePath = coverPicturePath;
    }

    public void setId(long id) {
        this.id = id;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeInt(index);
        parcel.writeString(videoResourcesName);
        parcel.writeString(videoResourcesPath);
        parcel.writeString(coverPicturePath);
        parcel.writeString(subjectType);
        parcel.writeString(playUrl);
 
    }

    public static final Creator<VideoEntity> CREATOR = new Creator<VideoEntity>() {
        @Override
        public VideoEntity createFromParcel(Parcel in) {
            return new VideoEntity(in);
        }

        @Override
        public VideoEntity[] newArray(int size) {
            return new VideoEntity[size];
        }
    };

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }
}
