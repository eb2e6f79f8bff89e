/*
 * Carries what the video player needs: a section's video list, the index of the current video, the
 * video's config and an in-progress learning-time record, all passed as a Parcelable.
 * prepareLearning must run before recordLocalLearnTime, because it creates the learnTime record
 * that the second method increments. The navigation helpers keep choiceIndex inside the list or
 * reset it to 0. unlockNextVideo moves only the config's videoId and leaves choiceIndex unchanged.
 * Playback position is saved to shared preferences keyed by video id.
 */
package com.galmevex.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galmevex.xpxt.application.XPXTApp;

import util.PreferenceUtils;
import app.util.ListUtils;

import app.util.DateUtils;

import app.crashlog.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerIntentData2 implements Parcelable {
    private String sectionName;
    private List<VideoEntity> videoList;

    /**
     * Index of the current video in videoList; getCurrentVideo resets it to 0 when it is out of
     * range.
     */
    private int choiceIndex;//当前点击的
    private VideoConfig videoConfig;
    private String subjectType;
    private boolean noCheckAnswer;
    private boolean isSigning;
    private VideoLearnTime learnTime;

    //------------------------------工具方法------------------------------//

    public void saveHistoryProgress() {
        // Stores the config's historical time multiplied by 1000 as a string in the
        // "XPXTVideoPlayCache" preferences under the video id, for example 42 is stored as
        // "42000"; it does nothing when videoConfig is null.
        try {
            if (videoConfig != null) {
                //当前次播放的进度
                PreferenceUtils.getInstance(XPXTApp.getApp().getApplicationContext(), "XPXTVideoPlayCache").putString(String.valueOf(videoConfig.getVideoId()), String.valueOf(videoConfig.getHistoricalTime() * 1000L));
                Log.e("VideoPlayer2", "播放进度--【" + videoConfig.getVideoId() + "】同步了历史播放点:" + videoConfig.getHistoricalTime() * 1000L);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否 可以判定为 视频学习时间
     */
    public boolean hasMinimumLearnTime() {
        // Uses a threshold of 60 counter steps, the same amount that toEncryptedJson reports as 1
        // after its division by 60.
        return learnTime != null && learnTime.getLearningTime() >= 60;
    }


    /**
     * 学时是否达到配置的间隔
     */
    public boolean isLearnTimeComplete() {
        // Compares the raw counter with the config's face interval, and is false when either
        // object is missing.
        return learnTime != null && videoConfig != null && learnTime.getLearningTime() >= videoConfig.getFaceInterval();
    }

    /**
     * 是否 允许 学时记录
     */
    public boolean isLearnRecordAllowed() {
        // Only a verification flag of 0 allows recording; a null config also gives false.
        return videoConfig != null && videoConfig.getVerificationFlag() == 0;
    }

    //------------------------------构造函数------------------------------//

    public VideoPlayerIntentData2() {
    }

    /**
     * Field order must match writeToParcel exactly; the two booleans travel as single bytes where
     * any nonzero value reads as true.
     */
    public VideoPlayerIntentData2(Parcel in) {
        sectionName = in.readString();
        videoList = in.createTypedArrayList(VideoEntity.CREATOR);
        choiceIndex = in.readInt();
        videoConfig = in.readParcelable(VideoConfig.class.getClassLoader());
        subjectType = in.readString();
        noCheckAnswer = in.readByte() != 0;
        isSigning = in.readByte() != 0;
        learnTime = in.readParcelable(VideoLearnTime.class.getClassLoader());
    }

    public static final Creator<VideoPlayerIntentData2> CREATOR = new Creator<VideoPlayerIntentData2>() {
        @Override
        public VideoPlayerIntentData2 createFromParcel(Parcel in) {
            return new VideoPlayerIntentData2(in);
        }

        @Override
        public VideoPlayerIntentData2[] newArray(int size) {
            return new VideoPlayerIntentData2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    //------------------------------封装方法------------------------------//

    public int getChoiceIndex() {
        return choiceIndex;
    }

    /**
     * Clamps a bad index back to 0, for example index 5 in a 3-item list becomes 0. An empty or
     * null list returns a new placeholder VideoEntity that is not stored in the list.
     */
    public VideoEntity getCurrentVideo() {
        if (ListUtils.isNotEmpty(videoList)) {
            if (choiceIndex < 0 || choiceIndex > videoList.size() - 1) {
                choiceIndex = 0;//保底重置
            }
            return videoList.get(choiceIndex);
        } else {
            choiceIndex = 0;//保底重置
            return new VideoEntity();
        }
    }

    public boolean isNoCheckAnswer() {
        return noCheckAnswer;
    }

    public VideoLearnTime getLearnTime() {
        return learnTime;
    }

    /**
     * Returns a new placeholder VideoEntity, not null, when there is no following item. It does
     * not move choiceIndex.
     */
    public VideoEntity getNextVideo() {
        int nextIndex = choiceIndex + 1;
        if (ListUtils.isNotEmpty(videoList)) {
            if (nextIndex < 0 || nextIndex > videoList.size() - 1) {
                return new VideoEntity();
            }
            return videoList.get(nextIndex);
        } else {
            return new VideoEntity();
        }
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getSubjectType() {
        return subjectType;
    }

    /**
     * Creates and keeps an empty VideoConfig on first access, so later setters on it are not lost.
     */
    public VideoConfig getVideoConfig() {
        if (videoConfig == null) {
            videoConfig = new VideoConfig();
        }
        return videoConfig;
    }

    public List<VideoEntity> getVideoList() {
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
        return videoList;
    }

    public boolean hasNextVideo() {
        // For an empty list this is 0 < -1, so it is false.
        return choiceIndex < getVideoList().size() - 1;
    }

    /**
     * 解锁下一个视频
     */
    public void unlockNextVideo() {
        // Long.MAX_VALUE marks a config whose unlock must not be changed.
        if (getVideoConfig().getVideoId() == Long.MAX_VALUE) {
            return;
        }

        String logMsg;
        if (hasNextVideo()) {
            VideoEntity nextVideo = getNextVideo();
            // Points the config at the next video's id while choiceIndex stays on the current
            // video.
            getVideoConfig().setVideoId(nextVideo.getId());
            logMsg = "视频解锁--解锁下一个视频成功:" + getVideoConfig().getVideoId();
        } else {
            if (getVideoList().isEmpty()) {
                return;
            }
            VideoEntity video = getVideoList().get(getVideoList().size() - 1);
            // With no next video, the id is set to one past the last video's id, for example last
            // id 17 gives 18.
            getVideoConfig().setVideoId(video.getId() + 1);
            logMsg = "视频解锁--解锁下一个视频失败:没有下一个";
        }
        Log.e("VideoPlayer2", logMsg);
    }

    /**
     * 准备学时信息
     */
    public VideoEntity prepareLearning() {
        // Replaces any earlier record, so the counter restarts at 0 for each prepared session.
        setLearnTime(new VideoLearnTime());
        this.learnTime.setSubjectType(this.subjectType);
        this.learnTime.setLearningType(3);
        //同步历史播放进度
        saveHistoryProgress();
        return getCurrentVideo();
    }

    /**
     * 本地累加学时
     */
    public void recordLocalLearnTime() {
        // Depends on prepareLearning having set learnTime first; each allowed call adds one step
        // to the counter and stamps the current time as the end time.
        if (isLearnRecordAllowed()) {
            learnTime.setEndTime(DateUtils.getCurrentTime());
            learnTime.setSubjectType(this.subjectType);
            learnTime.setLearningType(3);
            learnTime.setLearningTime(learnTime.getLearningTime() + 1);
            LogHelper.getInstance().addLog("本地添加学时:" + learnTime.toString());
        }
    }

    public void selectVideo(VideoEntity video) {
        String tag = "VideoPlayer2";

        // indexOf matches by equals. When the video is not found, it returns -1 and the current
        // index stays unchanged.
        int index = getVideoList().indexOf(video);
        //如果在列表中，直接跳转index的进行播放
        if (index >= 0) {
            setChoiceIndex(index);
        }
        Log.e(tag, "数据--选中某个视频index:" + index + ",finalIndex:" + getChoiceIndex());
    }

    public void setChoiceIndex(int choiceIndex) {
        this.choiceIndex = choiceIndex;
    }

    public void setLearnTime(VideoLearnTime learnTime) {
        this.learnTime = learnTime;
    }

    public void setNoCheckAnswer(boolean noCheckAnswer) {
        this.noCheckAnswer = noCheckAnswer;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }


    public void setSigning(boolean signing) {
        isSigning = signing;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public void setVideoList(List<VideoEntity> videoList) {
        this.videoList = videoList;
    }

    @Override
    public String toString() {
        return "VideoPlayerIntentData2{" +
                "sectionName='" + sectionName + '\'' +
                ", videoList=" + videoList +
                ", choiceIndex=" + choiceIndex +
                ", videoConfig=" + videoConfig +
                ", subjectType='" + subjectType + '\'' +
                ", noCheckAnswer=" + noCheckAnswer +
                ", isSigning=" + isSigning +
                ", learnTime=" + learnTime +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sectionName);
        dest.writeTypedList(videoList);
        dest.writeInt(choiceIndex);
        // Parcelable fields are written with their class name, so the constructor reads them back
        // with each class's own loader.
        dest.writeParcelable(videoConfig, flags);
        dest.writeString(subjectType);
        dest.writeByte((byte) (noCheckAnswer ? 1 : 0));
        dest.writeByte((byte) (isSigning ? 1 : 0));
        dest.writeParcelable(learnTime, flags);
    }
}
