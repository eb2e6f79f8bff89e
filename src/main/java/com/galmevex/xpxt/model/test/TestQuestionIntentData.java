/*
 * Carries a driving type and a subject as strings, passed as one Parcelable between screens for
 * the test-question flow. The two strings are written and read in the order drivingType, then
 * subject. toString formats both values for logging.
 */
package com.galmevex.xpxt.model.test;

import android.os.Parcel;
import android.os.Parcelable;

public class TestQuestionIntentData implements Parcelable {

    private String drivingType;
    private String subject;

    public TestQuestionIntentData()
    {

    }

    /**
     * Reads drivingType before subject, matching writeToParcel.
     */
    public TestQuestionIntentData(Parcel in) {
        drivingType = in.readString();
        subject = in.readString();
    }

    public static final Creator<TestQuestionIntentData> CREATOR = new Creator<TestQuestionIntentData>() {
        @Override
        public TestQuestionIntentData createFromParcel(Parcel in) {
            return new TestQuestionIntentData(in);
        }

        @Override
        public TestQuestionIntentData[] newArray(int size) {
            return new TestQuestionIntentData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDrivingType() {
        return drivingType;
    }

    public String getSubject() {
        return subject;
    }

    public void setDrivingType(String drivingType) {
        this.drivingType = drivingType;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String toString() {
        return "TestQuestionIntentData{" +
                "drivingType='" + drivingType + '\'' +
                ", subject='" + subject + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(drivingType);
        parcel.writeString(subject);
    }
}
