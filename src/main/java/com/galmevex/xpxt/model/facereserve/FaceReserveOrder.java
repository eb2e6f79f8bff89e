/*
 * Carries the outcome of a reservation: the booked theme, station, address, classroom, start and
 * end times, and a success flag. It is Parcelable, so it can cross Android component boundaries.
 * Two helpers cut display pieces out of the time strings by fixed character positions. The Parcel
 * constructor reads values in the same order writeToParcel writes them.
 */
package com.galmevex.xpxt.model.facereserve;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class FaceReserveOrder implements Parcelable
{

    /**
     * Used by Android to rebuild instances; newArray returns an array with every slot null.
     */
    public static final Parcelable.Creator<FaceReserveOrder> CREATOR = new Parcelable.Creator<FaceReserveOrder>()
    {
        @Override
        public FaceReserveOrder createFromParcel(Parcel source)
        {
            return new FaceReserveOrder(source);
        }

        @Override
        public FaceReserveOrder[] newArray(int size)
        {
            return new FaceReserveOrder[size];
        }
    };
    private String id;//预约id
    private String theme;//教研主题
    private String teachingStationName;//教研工作站名称
    private String startTime;//开始时间  年月日时分
    private String endTime;//结束时间  年月日时分
    private String classroomName;//教室名称
    private String teachingStationAddress;//教研站地址
    private boolean isSuccess;

    public FaceReserveOrder()
    {
    }

    /**
     * Reads id, theme, station name, address, start, end and classroom as strings, then the
     * success byte. This must stay in step with writeToParcel.
     */
    public FaceReserveOrder(Parcel in)
    {
        this.id = in.readString();
        this.theme = in.readString();
        this.teachingStationName = in.readString();
        this.teachingStationAddress = in.readString();
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.classroomName = in.readString();
        // Any nonzero byte means success.
        this.isSuccess=in.readByte() != 0;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public void setSuccess(boolean success)
    {
        isSuccess = success;
    }

    public void setTeachingStationAddress(String teachingStationAddress)
    {
        this.teachingStationAddress = teachingStationAddress;
    }

    public void setTeachingStationName(String teachingStationName)
    {
        this.teachingStationName = teachingStationName;
    }

    public void setTheme(String theme)
    {
        this.theme = theme;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getClassroomName()
    {
        return classroomName;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Returns the first 10 characters when startTime is longer than 10. Null, empty or short
     * values come back unchanged, so a 16-character value yields its first 10 characters and an
     * 8-character value yields all 8.
     */
    public String getStartDate()
    {
        return TextUtils.isEmpty(startTime) || startTime.length() <= 10 ? startTime : startTime.substring(0, 10);

    }

    /**
     * If either time is null or empty, or either is shorter than 15 characters, both whole values
     * are joined with "-", and a null turns into the text "null". Otherwise each value loses its
     * first 10 characters: two 16-character values give their last 6 characters each, joined as
     * "ssssss-eeeeee".
     */
    public String getTimeRange()
    {
        return TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime) || startTime.length() < 15 || endTime.length() < 15 ?
                startTime + "-" + endTime
                : startTime.substring(10) + "-" + endTime.substring(10);
    }

    public String getTeachingStationAddress()
    {
        return teachingStationAddress;
    }

    public String getTeachingStationName()
    {
        return teachingStationName;
    }

    public String getTheme()
    {
        return theme;
    }

    public boolean isSuccess()
    {
        return isSuccess;
    }

    /**
     * Writes in the same order the Parcel constructor reads; flags are ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.theme);
        dest.writeString(this.teachingStationName);
        dest.writeString(this.teachingStationAddress);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeString(this.classroomName);
        // The boolean is written as 1 or 0 in one byte.
        dest.writeByte(this.isSuccess?(byte) 1 : (byte) 0);
    }

    public void setClassroomName(String classroomName)
    {
        this.classroomName = classroomName;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
