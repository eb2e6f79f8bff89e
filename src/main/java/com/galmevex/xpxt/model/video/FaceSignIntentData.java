/*
 * Bundles a VideoLearnTime with an isFirst flag so both can be passed as one Parcelable. The learn
 * time is written as a nested Parcelable, followed by the flag as one byte. getLearnTime never
 * returns null, because it creates an empty VideoLearnTime when none was set.
 */
package com.galmevex.xpxt.model.video;

import android.os.Parcel;
import android.os.Parcelable;

public class FaceSignIntentData implements Parcelable {
    private VideoLearnTime learnTime;
    private boolean isFirst;

    public FaceSignIntentData()
    {

    }


    public FaceSignIntentData(Parcel in) {
        // The VideoLearnTime class loader is used to locate that type's CREATOR. If null was
        // written, the read returns null, and getLearnTime later replaces it.
        learnTime = in.readParcelable(VideoLearnTime.class.getClassLoader());
        isFirst = in.readByte() != 0;
    }

    public static final Creator<FaceSignIntentData> CREATOR = new Creator<FaceSignIntentData>() {
        @Override
        public FaceSignIntentData createFromParcel(Parcel in) {
            return new FaceSignIntentData(in);
        }

        @Override
        public FaceSignIntentData[] newArray(int size) {
            return new FaceSignIntentData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public VideoLearnTime getLearnTime() {
        // Lazily creates and stores an empty VideoLearnTime, so callers can use the result without
        // a null check. Repeated calls return the same instance.
        if (learnTime==null)
        {
            learnTime = new VideoLearnTime();
        }
        return learnTime;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public void setLearnTime(VideoLearnTime learnTime) {
        this.learnTime = learnTime;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(learnTime, i);
        parcel.writeByte((byte) (isFirst ? 1 : 0));
    }
}
