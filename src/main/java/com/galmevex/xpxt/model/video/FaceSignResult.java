/*
 * Bundles the outcome passed on after a face sign-in: an isFirst flag, a VideoLearnTime and a
 * VideoConfig. As a Parcelable it writes the flag as one byte, then the two nested Parcelables.
 * The Parcel constructor reads them back in exactly that order.
 */
package com.galmevex.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;

public class FaceSignResult implements Parcelable {

    private boolean isFirst;
    private VideoLearnTime learnTime;
    private VideoConfig videoConfig;

    public FaceSignResult()
    {

    }


    /**
     * The order is flag byte, learnTime, then videoConfig. This differs from FaceSignIntentData's
     * order, which is fine because each class reads only its own layout.
     */
    public FaceSignResult(Parcel in) {
        isFirst = in.readByte() != 0;
        learnTime = in.readParcelable(VideoLearnTime.class.getClassLoader());
        videoConfig = in.readParcelable(VideoConfig.class.getClassLoader());
    }

    public static final Creator<FaceSignResult> CREATOR = new Creator<FaceSignResult>() {
        @Override
        public FaceSignResult createFromParcel(Parcel in) {
            return new FaceSignResult(in);
        }

        @Override
        public FaceSignResult[] newArray(int size) {
            return new FaceSignResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public VideoLearnTime getLearnTime() {
        // Unlike FaceSignIntentData, this getter makes no default, so it returns null when no
        // learn time was set.
        return learnTime;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public void setLearnTime(VideoLearnTime learnTime) {
        this.learnTime = learnTime;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (isFirst ? 1 : 0));
        parcel.writeParcelable(learnTime, i);
        parcel.writeParcelable(videoConfig, i);
    }

}
