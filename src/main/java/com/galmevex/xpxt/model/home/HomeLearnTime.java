/*
 * Holds two parallel sets of learning-time counters, one with suffix 1 and one with suffix 4, and
 * derives combined totals and whole-number completion percentages from them. Values arrive through
 * the setters or from a Parcel. The Parcel constructor reads the twenty ints in exactly the order
 * writeToParcel writes them, so the two lists must always be changed together. The getTotal
 * methods add the two sets, while getCompleteRate1 and getCompleteRate4 each work on one set
 * alone. Nothing checks that the fields agree with one another, and each derived value reads only
 * the fields it names.
 */
package com.galmevex.xpxt.model.home;

import android.os.Parcel;
import android.os.Parcelable;

public class HomeLearnTime implements Parcelable {

    /**
     * Numerator of getCompleteRate1; getTotalCompleteLearningTime does not read it and uses the
     * online and offline fields instead.
     */
    private int completeLearningTime1;//一轮完成学时
    private int offlineCompleteLearningTime1;//一轮离线完成学时
    private int onLineCompleteLearningTime1;//一轮在线完成学时
    private int onLineSurplusLearningTime1;//在线剩余学时
    private int offlineSurplusLearningTime1;//离线剩余学时
    private int progress1;//在线剩余学时进度
    private int repairTime1;//补学时间
    private int surplusLearningTime1;//剩余学时
    private int todayLearningTime1;//第一轮今日学习时间
    /**
     * Denominator of getCompleteRate1; when it is 0 the rate is 0.
     */
    private int totalLearningTime1;//第一轮学习总时间
    /**
     * Set-4 counterpart of completeLearningTime1; among the derived values only getCompleteRate4
     * reads it.
     */
    private int completeLearningTime4;//四率提升完成学时
    private int offlineCompleteLearningTime4;//四率提升实体书完成学时
    private int onLineCompleteLearningTime4;//四率提升电子书完成学时
    private int onLineSurplusLearningTime4;//四率提升电子书剩余学时
    private int offlineSurplusLearningTime4;//四率提升实体书剩余学时
    private int progress4;//四率提升在线剩余学时进度
    private int repairTime4;//四率提升补学时间
    private int surplusLearningTime4;//四率提升剩余学时
    private int todayLearningTime4;//四率提升今日学习时间
    private int totalLearningTime4;//四率提升学习总时间
    /**
     * Android uses this creator to rebuild instances from a Parcel. createFromParcel delegates to
     * the Parcel constructor, and newArray returns an array of the requested size whose slots are
     * null.
     */
    public static final Parcelable.Creator<HomeLearnTime> CREATOR = new Parcelable.Creator<HomeLearnTime>() {
        @Override
        public HomeLearnTime createFromParcel(Parcel source) {
            return new HomeLearnTime(source);
        }

        @Override
        public HomeLearnTime[] newArray(int size) {
            return new HomeLearnTime[size];
        }
    };

    /**
     * Leaves every counter at 0, which makes both completion rates 0 until the setters fill the
     * fields.
     */
    public HomeLearnTime() {
    }

    /**
     * Reads twenty ints in the fixed order used by writeToParcel, set 1 first and then set 4;
     * reading out of step assigns each value to the wrong field.
     */
    public HomeLearnTime(Parcel in) {
        this.completeLearningTime1 = in.readInt();
        this.offlineCompleteLearningTime1 = in.readInt();
        this.onLineCompleteLearningTime1 = in.readInt();
        this.onLineSurplusLearningTime1 = in.readInt();
        this.offlineSurplusLearningTime1 = in.readInt();
        this.progress1 = in.readInt();
        this.repairTime1 = in.readInt();
        this.surplusLearningTime1 = in.readInt();
        this.todayLearningTime1 = in.readInt();
        this.totalLearningTime1 = in.readInt();
        this.completeLearningTime4 = in.readInt();
        this.offlineCompleteLearningTime4 = in.readInt();
        this.onLineCompleteLearningTime4 = in.readInt();
        this.onLineSurplusLearningTime4 = in.readInt();
        this.offlineSurplusLearningTime4 = in.readInt();
        this.progress4 = in.readInt();
        this.repairTime4 = in.readInt();
        this.surplusLearningTime4 = in.readInt();
        this.todayLearningTime4 = in.readInt();
        this.totalLearningTime4 = in.readInt();

    }

    public int getRepairTime4(){
        return repairTime4;
    }

    //总剩余学时
    public int getTotalSurplusLearningTime(){
        // Adds the remaining time of both sets. With int arithmetic, a sum past Integer.MAX_VALUE
        // wraps to a negative number.
        return surplusLearningTime1+surplusLearningTime4;
    }

    public int getSurplusLearningTime1() {
        return surplusLearningTime1;
    }

    public int getSurplusLearningTime4(){
        return surplusLearningTime4;
    }

    //总今日学习时间
    public int getTotalTodayLearningTime(){
        // Adds today's time of both sets, so 30 and 15 give 45.
        return todayLearningTime1+todayLearningTime4;
    }

    public int getTodayLearningTime1() {
        return todayLearningTime1;
    }

    public int getTodayLearningTime4() {
        return todayLearningTime4;
    }

    //总完成学时
    public int getTotalCompleteLearningTime(){
        // Sums the online and offline completed parts of both sets rather than reading
        // completeLearningTime1 or completeLearningTime4, so its result can differ from those two
        // fields when they do not equal their parts; online 10 and offline 5 in set 1 with zeros
        // in set 4 give 15.
        return onLineCompleteLearningTime1+offlineCompleteLearningTime1+onLineCompleteLearningTime4+offlineCompleteLearningTime4;
    }

    public int getTotalLearningTime1() {
        return totalLearningTime1;
    }

    public int getTotalLearningTime4() {
        return totalLearningTime4;
    }

    //一轮已完成比例
    public int getCompleteRate1(){
        int completeLearningTime = completeLearningTime1;
        int totalLearningTime = totalLearningTime1;
        // The early return avoids a float division by zero, which would yield infinity or NaN and
        // then become Integer.MAX_VALUE or 0 after the cast. A zero completed value would give 0
        // anyway.
        if (completeLearningTime==0||totalLearningTime==0){
            return 0;
        }
        // Divides as floats, scales by 100 and truncates toward zero, so 37 of 120 gives 30.83 and
        // returns 30. Nothing caps the result, so completed above total gives more than 100.
        int i = (int) (((float)completeLearningTime / (float)totalLearningTime)*100);
        return i;
    }

    //四率已完成比例
    public int getCompleteRate4(){
        // Same steps as getCompleteRate1 but on the set-4 fields, so 45 of 60 gives 75.
        int completeLearningTime = completeLearningTime4;
        int totalLearningTime  = totalLearningTime4;
        if (completeLearningTime==0||totalLearningTime==0){
            return 0;
        }
        int i = (int) (((float)completeLearningTime / (float)totalLearningTime)*100);
        return i;
    }

    /**
     * Each setter stores its value as given, with no range check. The derived totals and rates
     * read the fields on every call, so a change shows up at once.
     */
    public void setCompleteLearningTime1(int completeLearningTime1) {
        this.completeLearningTime1 = completeLearningTime1;
    }

    public void setCompleteLearningTime4(int completeLearningTime4) {
        this.completeLearningTime4 = completeLearningTime4;
    }

    public void setOfflineCompleteLearningTime1(int offlineCompleteLearningTime1) {
        this.offlineCompleteLearningTime1 = offlineCompleteLearningTime1;
    }

    public void setOfflineCompleteLearningTime4(int offlineCompleteLearningTime4) {
        this.offlineCompleteLearningTime4 = offlineCompleteLearningTime4;
    }

    public void setOfflineSurplusLearningTime1(int offlineSurplusLearningTime1) {
        this.offlineSurplusLearningTime1 = offlineSurplusLearningTime1;
    }

    public void setOfflineSurplusLearningTime4(int offlineSurplusLearningTime4) {
        this.offlineSurplusLearningTime4 = offlineSurplusLearningTime4;
    }

    public void setOnLineCompleteLearningTime1(int onLineCompleteLearningTime1) {
        this.onLineCompleteLearningTime1 = onLineCompleteLearningTime1;
    }

    public void setOnLineCompleteLearningTime4(int onLineCompleteLearningTime4) {
        this.onLineCompleteLearningTime4 = onLineCompleteLearningTime4;
    }

    public void setOnLineSurplusLearningTime1(int onLineSurplusLearningTime1) {
        this.onLineSurplusLearningTime1 = onLineSurplusLearningTime1;
    }

    public void setOnLineSurplusLearningTime4(int onLineSurplusLearningTime4) {
        this.onLineSurplusLearningTime4 = onLineSurplusLearningTime4;
    }

    public void setProgress1(int progress1) {
        this.progress1 = progress1;
    }

    public void setProgress4(int progress4) {
        this.progress4 = progress4;
    }

    public void setRepairTime1(int repairTime1) {
        this.repairTime1 = repairTime1;
    }

    public void setRepairTime4(int repairTime4) {
        this.repairTime4 = repairTime4;
    }

    public void setSurplusLearningTime1(int surplusLearningTime1) {
        this.surplusLearningTime1 = surplusLearningTime1;
    }

    public void setSurplusLearningTime4(int surplusLearningTime4) {
        this.surplusLearningTime4 = surplusLearningTime4;
    }

    public void setTodayLearningTime1(int todayLearningTime1) {
        this.todayLearningTime1 = todayLearningTime1;
    }

    public void setTodayLearningTime4(int todayLearningTime4) {
        this.todayLearningTime4 = todayLearningTime4;
    }

    public void setTotalLearningTime1(int totalLearningTime1) {
        this.totalLearningTime1 = totalLearningTime1;
    }

    public void setTotalLearningTime4(int totalLearningTime4) {
        this.totalLearningTime4 = totalLearningTime4;
    }

    public int getCompleteLearningTime1() {
        return completeLearningTime1;
    }

    public int getCompleteLearningTime4() {
        return completeLearningTime4;
    }

    public int getOfflineCompleteLearningTime1() {
        return offlineCompleteLearningTime1;
    }

    public int getOfflineCompleteLearningTime4() {
        return offlineCompleteLearningTime4;
    }

    public int getOfflineSurplusLearningTime1() {
        return offlineSurplusLearningTime1;
    }

    public int getOfflineSurplusLearningTime4() {
        return offlineSurplusLearningTime4;
    }

    public int getOnLineCompleteLearningTime1() {
        return onLineCompleteLearningTime1;
    }

    public int getOnLineCompleteLearningTime4() {
        return onLineCompleteLearningTime4;
    }

    public int getOnLineSurplusLearningTime1() {
        return onLineSurplusLearningTime1;
    }

    public int getOnLineSurplusLearningTime4() {
        return onLineSurplusLearningTime4;
    }

    public int getRepairTime1() {
        return repairTime1;
    }

    @Override
    public String toString() {
        // Lists all twenty fields in the same order as the Parcel layout, set 1 and then set 4.
        return "HomeLearnTime{" +
                "completeLearningTime1=" + completeLearningTime1 +
                ", offlineCompleteLearningTime1=" + offlineCompleteLearningTime1 +
                ", onLineCompleteLearningTime1=" + onLineCompleteLearningTime1 +
                ", onLineSurplusLearningTime1=" + onLineSurplusLearningTime1 +
                ", offlineSurplusLearningTime1=" + offlineSurplusLearningTime1 +
                ", progress1=" + progress1 +
                ", repairTime1=" + repairTime1 +
                ", surplusLearningTime1=" + surplusLearningTime1 +
                ", todayLearningTime1=" + todayLearningTime1 +
                ", totalLearningTime1=" + totalLearningTime1 +
                ", completeLearningTime4=" + completeLearningTime4 +
                ", offlineCompleteLearningTime4=" + offlineCompleteLearningTime4 +
                ", onLineCompleteLearningTime4=" + onLineCompleteLearningTime4 +
                ", onLineSurplusLearningTime4=" + onLineSurplusLearningTime4 +
                ", offlineSurplusLearningTime4=" + offlineSurplusLearningTime4 +
                ", progress4=" + progress4 +
                ", repairTime4=" + repairTime4 +
                ", surplusLearningTime4=" + surplusLearningTime4 +
                ", todayLearningTime4=" + todayLearningTime4 +
                ", totalLearningTime4=" + totalLearningTime4 +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because only ints are written and no file descriptors are involved.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the order the Parcel constructor reads them; a new field has to go
        // at the same position in both places.
        dest.writeInt(this.completeLearningTime1);
        dest.writeInt(this.offlineCompleteLearningTime1);
        dest.writeInt(this.onLineCompleteLearningTime1);
        dest.writeInt(this.onLineSurplusLearningTime1);
        dest.writeInt(this.offlineSurplusLearningTime1);
        dest.writeInt(this.progress1);
        dest.writeInt(this.repairTime1);
        dest.writeInt(this.surplusLearningTime1);
        dest.writeInt(this.todayLearningTime1);
        dest.writeInt(this.totalLearningTime1);
        dest.writeInt(this.completeLearningTime4);
        dest.writeInt(this.offlineCompleteLearningTime4);
        dest.writeInt(this.onLineCompleteLearningTime4);
        dest.writeInt(this.onLineSurplusLearningTime4);
        dest.writeInt(this.offlineSurplusLearningTime4);
        dest.writeInt(this.progress4);
        dest.writeInt(this.repairTime4);
        dest.writeInt(this.surplusLearningTime4);
        dest.writeInt(this.todayLearningTime4);
        dest.writeInt(this.totalLearningTime4);
    }
}
