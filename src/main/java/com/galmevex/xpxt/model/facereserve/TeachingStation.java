/*
 * Describes one teaching station (id, name, code, phone, address and coordinates) as a Parcelable
 * bean. The coordinates are doubles and default to 0.0 until setters or a parcel fill them. The
 * Parcel constructor and writeToParcel share a single field order, with the code written third.
 * toString gives a readable dump of most fields for logging.
 */
package com.galmevex.xpxt.model.facereserve;

import android.os.Parcel;
import android.os.Parcelable;

public class TeachingStation implements Parcelable
{

    /**
     * Android uses this field to rebuild stations from a Parcel; newArray only allocates an empty
     * array.
     */
    public static final Parcelable.Creator<TeachingStation> CREATOR = new Parcelable.Creator<TeachingStation>()
    {
        @Override
        public TeachingStation createFromParcel(Parcel source)
        {
            return new TeachingStation(source);
        }

        @Override
        public TeachingStation[] newArray(int size)
        {
            return new TeachingStation[size];
        }
    };
    private String id;
    private String teachingStationName;//工作站名称
    private String contactsPhone;
    private String address;
    /**
     * Stored as a double, unlike the string coordinates in FaceReserveEntity.
     */
    private double longitude;
    private double latitude;
    /**
     * In the shown code this is set only by the Parcel constructor and read only by writeToParcel,
     * so it survives parceling but has no getter or setter.
     */
    private String teachingStationCode;//工作站编码

    public TeachingStation()
    {
    }

    /**
     * Reads id, name, code, phone, address, then the two doubles, matching writeToParcel's order
     * exactly.
     */
    public TeachingStation(Parcel in)
    {
        this.id = in.readString();
        this.teachingStationName = in.readString();
        this.teachingStationCode=in.readString();
        this.contactsPhone = in.readString();
        this.address = in.readString();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
    }

    public void setTeachingStationName(String teachingStationName)
    {
        this.teachingStationName = teachingStationName;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getAddress()
    {
        return address;
    }

    public String getContactsPhone()
    {
        return contactsPhone;
    }

    public String getId()
    {
        return id;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    /**
     * Leaves teachingStationCode out of the string; null fields print as null.
     */
    @Override
    public String toString()
    {
        return "TeachingStation{" +
                "id='" + id + '\'' +
                ", teachingStationName='" + teachingStationName + '\'' +
                ", contactsPhone='" + contactsPhone + '\'' +
                ", address='" + address + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }

    public String getTeachingStationName()
    {
        return teachingStationName;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setContactsPhone(String contactsPhone)
    {
        this.contactsPhone = contactsPhone;
    }

    /**
     * Any change here needs the same change in the Parcel constructor, or every later field is
     * read from the wrong offset.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.teachingStationName);
        dest.writeString(this.teachingStationCode);
        dest.writeString(this.contactsPhone);
        dest.writeString(this.address);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }
}
