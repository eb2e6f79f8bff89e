/*
 * Bundles what a video player screen is started with: the section name, a playlist with a selected
 * index, the playback configuration, the subject type, the answer-check and sign-in flags, and the
 * learning-time record. startLearning creates a fresh VideoLearnTime, saves the playback position
 * and returns the current video. After that, recordLearnTime adds one to the count on each call
 * for unlimited videos, and unlockNextVideo moves the unlock id in VideoConfig along the list.
 * getVideoList and getVideoConfig create empty instances on first access, getCurrentVideo resets
 * an out-of-range index to 0, and the Parcel constructor and writeToParcel share one field order.
 */
package com.brinenix.hf.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brinenix.hf.xpxt.application.XPXTApp;

import com.brinenix.hf.xpxt.utils.ListUtils;
import com.brinenix.hf.xpxt.utils.PreferenceCache;
import com.brinenix.hf.xpxt.utils.log.LogRecorder;
import com.brinenix.hf.xpxt.utils.time.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于启动视频的时候使用。
 */
public class VideoPlayerIntentData2 implements Parcelable {

    /**
     * 课程名
     */
    private String sectionName;

    /**
     * 视频列表
     */
    private List<VideoEntity> videoList;

    /**
     * 当前被选中要播放的视频，默认为第0个。
     */
    private int choiceIndex;

    /**
     * 本次的视频播放配置
     */
    private VideoConfig videoConfig;


    /**
     * 科目类型
     */
    private String subjectType;

    /**
     * 本次是否不需要核对答题正确性。
     */
    private boolean noCheckAnswer;

    /**
     * 本次是否需要刷脸签到
     */
    private boolean isSigning;

    /**
     * 学时记录的实体类
     */
    private VideoLearnTime learnTime;

    public VideoPlayerIntentData2() {
    }

    public VideoPlayerIntentData2(Parcel in) {
        sectionName = in.readString();
        videoList = in.createTypedArrayList(VideoEntity.CREATOR);
        choiceIndex = in.readInt();
        videoConfig = in.readParcelable(VideoConfig.class.getClassLoader());
        subjectType = in.readString();
        // Each boolean travels as one byte, and any nonzero byte reads back as true.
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

    /**
     * 保存当前本地播放时长进度
     */
    public void savePlayProgress() {
        try {
            if (videoConfig != null) {
                // Stores the history position times 1000 as a string, in the cache named
                // XPXTVideoPlayCache and keyed by the unlock video id as text: a position of 12 is
                // saved as "12000". The 1000L literal makes the product use long arithmetic.
                PreferenceCache.getInstance(
                        XPXTApp.getInstance().getApplicationContext(),
                        "XPXTVideoPlayCache")
                        .put(String.valueOf(videoConfig.getUnlockVideoId()),
                                String.valueOf(
                                        videoConfig.getHistoryPosition() * 1000L));
                Log.e("VideoPlayer2", "播放进度--【" + videoConfig.getUnlockVideoId()
                        + "】同步了历史播放点:" + videoConfig.getHistoryPosition() * 1000L);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * 学时已达到要求。
     */
    public boolean hasEnoughLearnTime() {
        // Uses a fixed threshold of 60 on the counter, unlike isLearnTimeReached, which compares
        // against the configured required time.
        return getLearnTime() != null && getLearnTime().getLearningTime() >= 60;
    }

    /**
     * 本次视频学时是否已经达到要求
     * false 没达到，true已经达到。
     * @return true 已经达到学时要求
     */
    public boolean isLearnTimeReached() {
        // Reads the videoConfig field directly instead of calling getVideoConfig, so a missing
        // config gives false rather than creating an empty one.
        return  getLearnTime() != null
                && videoConfig != null
                &&  getLearnTime().getLearningTime() >=
                        videoConfig.getRequiredLearnTime();
    }

    /**
     * 是不是无限观看的视频
     * @return false 不是，true 是。空数据认为是否定情况，返回false
     */
    public boolean isUnlimited() {
        // A play limit of 0 marks the unlimited case, and only then does recordLearnTime count.
        return videoConfig != null && videoConfig.getPlayLimit() == 0;
    }

    public boolean isNoCheckAnswer() {
        return noCheckAnswer;
    }

    public void setChoiceIndex(int choiceIndex) {
        this.choiceIndex = choiceIndex;
    }

    /**
     * 选中需要播放的视频
     * @param video 要播放的视频实体
     */
    public void selectVideo(VideoEntity video) {
        // indexOf matches by VideoEntity.equals. On no match it yields -1 and the current choice
        // is kept, which the log shows as index against finalIndex.
        int index = getVideoList().indexOf(video);
        if (index >= 0) {
            setChoiceIndex(index);
        }
        Log.e("VideoPlayer2", "数据--选中某个视频index:" + index
                + ",finalIndex:" + getChoiceIndex());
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

    /**
     * 对视频进行一个解锁,主要判断能不能播下去用。
     */
    public void unlockNextVideo() {
        // getVideoConfig creates a config when none is set, so this check never sees null.
        if (getVideoConfig().getUnlockVideoId() == Long.MAX_VALUE) {
            return;
        }
        // With three videos and choiceIndex 1, the id of the video at index 2 becomes the unlock
        // id; with choiceIndex 2 the else branch runs.
        if (hasNextVideo()) {
            VideoEntity nextVideo = getNextVideo();
            getVideoConfig().setUnlockVideoId(nextVideo.getVideoId());
            Log.e("VideoPlayer2",
                    "视频解锁--解锁下一个视频成功:" + getVideoConfig().getUnlockVideoId());
        } else {
            if (getVideoList().isEmpty()) {
                return;
            }
            VideoEntity video = getVideoList().get(getVideoList().size() - 1);
            //说明最后一个都解锁了，那么这个点可以设得大一点
            getVideoConfig().setUnlockVideoId(video.getVideoId() + 1L);
            Log.e("VideoPlayer2", "视频解锁--解锁下一个视频失败:" + "没有下一个");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void recordLearnTime() {
        // getLearnTime must be non-null here, so startLearning has to run before the first call.
        // Each call adds 1 and refreshes the end time, subject and type.
        if (isUnlimited()) {
            // 这里代表播放一秒，将时间累加
            getLearnTime().setEndTime(TimeUtils.getCurrentTime());
            getLearnTime().setSubjectType(subjectType);
            getLearnTime().setLearningType(3);
            // After 60 calls hasEnoughLearnTime turns true and toEncryptedJson reports 1.
            getLearnTime().setLearningTime(getLearnTime().getLearningTime() + 1);
            LogRecorder.getInstance().record("本地添加学时:" + getLearnTime().toString());
        }
    }

    public int getChoiceIndex() {
        return choiceIndex;
    }

    public VideoEntity getCurrentVideo() {
        if (ListUtils.isNotEmpty(videoList)) {
            // An out-of-range index is written back as 0: with three videos and choiceIndex 5, the
            // field becomes 0 and the first video is returned.
            if (choiceIndex < 0 || choiceIndex > videoList.size() - 1) {
                choiceIndex = 0;
            }
            return videoList.get(choiceIndex);
        } else {
            choiceIndex = 0;
            // When ListUtils.isNotEmpty is false, the result is a new blank VideoEntity that is
            // not added to the list.
            return new VideoEntity();
        }
    }

    public VideoLearnTime getLearnTime() {
        return learnTime;
    }

    public VideoEntity getNextVideo() {
        // At the end of the list this returns a new blank entity, not null; unlockNextVideo checks
        // hasNextVideo before calling it.
        int tempIndex = choiceIndex + 1;
        if (ListUtils.isNotEmpty(videoList)
                && tempIndex >= 0 && tempIndex < videoList.size()) {
            return videoList.get(tempIndex);
        } else {
            return new VideoEntity();
        }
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

    public String getSectionName() {
        return sectionName;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public VideoConfig getVideoConfig() {
        // The created config is kept in the field, so writeToParcel also writes it afterwards.
        if (videoConfig == null) {
            //为防止空指针
            videoConfig = new VideoConfig();
        }
        return videoConfig;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sectionName);
        dest.writeTypedList(videoList);
        dest.writeInt(choiceIndex);
        dest.writeParcelable(videoConfig, flags);
        dest.writeString(subjectType);
        dest.writeByte((byte) (noCheckAnswer ? 1 : 0));
        dest.writeByte((byte) (isSigning ? 1 : 0));
        dest.writeParcelable(learnTime, flags);
    }

    public List<VideoEntity> getVideoList() {
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
        return videoList;
    }

    /**
     * 是否有下一个视频
     *
     * @return false 没有下一个视频，true 有下一个视频
     */
    public boolean hasNextVideo() {
        // With three videos this is true for choiceIndex 0 and 1 and false for 2; an empty list
        // gives -1 on the right, so the result is false.
        return choiceIndex < getVideoList().size() - 1;
    }

    public VideoEntity startLearning() {
        // Replaces any earlier record, so the count starts again from 0 on each call.
        setLearnTime(new VideoLearnTime());
        // 开始学时统计，先存储"subjectType"给learnTime
        getLearnTime().setSubjectType(subjectType);
        // 存入视频模块"learningType"=3
        getLearnTime().setLearningType(3);
        savePlayProgress();
        // May reset choiceIndex to 0 when it is out of range.
        return getCurrentVideo();
    }
}
