/*
 * Holds three exam counters, the highest grade, the number passed and the total, filled through
 * setters or from a Parcel. No values are derived from them, and the Parcel constructor reads the
 * ints in the order writeToParcel writes them.
 */
package com.galmevex.xpxt.model.myexam;

import android.os.Parcel;
import android.os.Parcelable;

public class MyExamCountEntity implements Parcelable{
    private int maxGrade;
    private int passCount;
    private int total;

    /**
     * Leaves all three counters at 0.
     */
    public MyExamCountEntity(){}

    /**
     * Reads maxGrade, passCount and total in that order, so this constructor and writeToParcel
     * must change together.
     */
    public MyExamCountEntity(Parcel in) {
        maxGrade = in.readInt();
        passCount = in.readInt();
        total = in.readInt();
    }


    public int getMaxGrade() {
        return maxGrade;
    }

    public int getPassCount() {
        return passCount;
    }

    public int getTotal() {
        return total;
    }

    public void setMaxGrade(int maxGrade) {
        this.maxGrade = maxGrade;
    }

    public void setPassCount(int passCount) {
        this.passCount = passCount;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The same three-int order as the Parcel constructor; changing one order without the other
        // mixes up the counters.
        dest.writeInt(this.maxGrade);
        dest.writeInt(this.passCount);
        dest.writeInt(this.total);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MyExamCountEntity> CREATOR = new Parcelable.Creator<MyExamCountEntity>() {
        @Override
        public MyExamCountEntity createFromParcel(Parcel source) {
            return new MyExamCountEntity(source);
        }

        @Override
        public MyExamCountEntity[] newArray(int size) {
            return new MyExamCountEntity[size];
        }
    };
}
