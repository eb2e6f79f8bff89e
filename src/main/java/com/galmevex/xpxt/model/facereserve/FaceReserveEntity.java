/*
 * Holds one reservation record (theme, station, classroom, teacher, times, location, status and
 * counts) as plain fields with getters and setters, and lets Android pass it between components
 * through Parcelable. The no-arg constructor plus setters build an instance by hand, while CREATOR
 * rebuilds one from a Parcel through the Parcel constructor. That constructor must read values in
 * exactly the order writeToParcel writes them. That order differs from the field declaration
 * order, so any new field has to be added at the same position in both methods.
 */
package com.galmevex.xpxt.model.facereserve;

import android.os.Parcel;
import android.os.Parcelable;

public class FaceReserveEntity implements Parcelable
{

    /**
     * Android finds this static field by name when unparceling; newArray only allocates an array
     * of the requested size whose slots are all null.
     */
    public static final Parcelable.Creator<FaceReserveEntity> CREATOR = new Parcelable.Creator<FaceReserveEntity>()
    {
        @Override
        public FaceReserveEntity createFromParcel(Parcel source)
        {
            return new FaceReserveEntity(source);
        }

        @Override
        public FaceReserveEntity[] newArray(int size)
        {
            return new FaceReserveEntity[size];
        }
    };
    private String id;//预约id
    private String theme;//教研主题
    private String teachingStationName;//教研工作站名称
    private String startTime;//开始时间  年月日时分
    private String endTime;//结束时间
    private String teacherName;//负责老师
    private String contactsPhone;//联系电话
    private String distance;//距离
    private String teachingStationAddress;//地址
    private String teachingTime;//预约时间  年月日时分-时分
    private String longitude;//经度
    private String latitude;//维度
    private String classroomName;//教室名称
    private String orderStatus;//预约状态
    private int orderedNum;//预约人数
    /**
     * Has no comment of its own; in the parcel it travels as a single byte placed right after
     * orderStatus.
     */
    private boolean isLock;
    private int classNum;//课节数

    /**
     * Leaves every String null and the numeric and boolean fields at 0 and false until setters
     * run.
     */
    public FaceReserveEntity()
    {
    }

    /**
     * Reads all seventeen fields in writeToParcel's order. A mismatch would not fail cleanly: an
     * int read where a string was written shifts every later field and yields garbage values.
     */
    public FaceReserveEntity(Parcel in)
    {
        this.id = in.readString();
        this.theme = in.readString();
        this.startTime = in.readString();
        this.teachingStationName = in.readString();
        this.teachingStationAddress = in.readString();
        this.teacherName = in.readString();
        this.orderStatus = in.readString();
        // Any nonzero byte counts as true, which matches the 1 that writeToParcel writes for true.
        this.isLock = in.readByte() != 0;
        this.contactsPhone = in.readString();
        this.teachingTime = in.readString();
        // orderedNum sits between strings in the stream as a four-byte int, so its position must
        // match the writeInt call exactly.
        this.orderedNum = in.readInt();
        this.longitude = in.readString();
        this.latitude = in.readString();
        this.endTime = in.readString();
        this.classroomName = in.readString();
        this.classNum = in.readInt();
        this.distance = in.readString();
    }

    public String getTeachingStationName()
    {
        return teachingStationName;
    }

    public String getTheme()
    {
        return theme;
    }

    public boolean isLock()
    {
        return isLock;
    }

    public void setClassNum(int classNum)
    {
        this.classNum = classNum;
    }

    public void setClassroomName(String classroomName)
    {
        this.classroomName = classroomName;
    }

    public void setContactsPhone(String contactsPhone)
    {
        this.contactsPhone = contactsPhone;
    }

    public void setDistance(String distance)
    {
        this.distance = distance;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setLatitude(String latitude)
    {
        this.latitude = latitude;
    }

    public void setLock(boolean lock)
    {
        isLock = lock;
    }

    public void setLongitude(String longitude)
    {
        this.longitude = longitude;
    }

    public void setOrderStatus(String orderStatus)
    {
        this.orderStatus = orderStatus;
    }

    public void setOrderedNum(int orderedNum)
    {
        this.orderedNum = orderedNum;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public void setTeacherName(String teacherName)
    {
        this.teacherName = teacherName;
    }

    public void setTeachingStationAddress(String teachingStationAddress)
    {
        this.teachingStationAddress = teachingStationAddress;
    }

    public void setTeachingStationName(String teachingStationName)
    {
        this.teachingStationName = teachingStationName;
    }

    public void setTeachingTime(String teachingTime)
    {
        this.teachingTime = teachingTime;
    }

    public void setTheme(String theme)
    {
        this.theme = theme;
    }

    /**
     * Zero tells Android the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getClassNum()
    {
        return classNum;
    }

    public String getClassroomName()
    {
        return classroomName;
    }

    public String getContactsPhone()
    {
        return contactsPhone;
    }

    public String getDistance()
    {
        return distance;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public String getId()
    {
        return id;
    }


    public String getOrderStatus()
    {
        return orderStatus;
    }

    public int getOrderedNum()
    {
        return orderedNum;
    }

    /**
     * Order is id, theme, startTime, station name, address, teacher, status, lock byte, phone,
     * teachingTime, orderedNum, longitude, latitude, endTime, classroom, classNum, distance.
     * Longitude and latitude go out as strings here, unlike TeachingStation, which writes doubles.
     * The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.theme);
        dest.writeString(this.startTime);
        dest.writeString(this.teachingStationName);
        dest.writeString(this.teachingStationAddress);
        dest.writeString(this.teacherName);
        dest.writeString(this.orderStatus);
        // Booleans have no direct write call in this code, so true becomes 1 and false becomes 0.
        dest.writeByte(this.isLock ? (byte) 1 : (byte) 0);
        dest.writeString(this.contactsPhone);
        dest.writeString(this.teachingTime);
        dest.writeInt(this.orderedNum);
        dest.writeString(this.longitude);
        dest.writeString(this.latitude);
        dest.writeString(this.endTime);
        dest.writeString(this.classroomName);
        dest.writeInt(this.classNum);
        dest.writeString(this.distance);
    }

    public String getStartTime()
    {
        return startTime;
    }

    public String getTeacherName()
    {
        return teacherName;
    }

    public String getTeachingStationAddress()
    {
        return teachingStationAddress;
    }
}
