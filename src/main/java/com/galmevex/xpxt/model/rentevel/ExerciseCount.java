/*
 * Keeps the counters for one exercise session: totals for all, answered, correct, wrong and
 * unanswered questions, plus the current question index. Each value is set on its own through its
 * setter, and nothing here derives one count from another or checks that they add up. It crosses
 * component boundaries as a Parcelable of six ints.
 */
package com.galmevex.xpxt.model.rentevel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 试题练习统计实体
 */
public class ExerciseCount implements Parcelable {
    /**
     * 总数量
     */
    private int totalNum;
    /**
     * 已答题数量
     */
    private int answeredNum;
    /**
     * 答对数量
     */
    private int trueNum;
    /**
     * 答错数量
     */
    private int falseNum;
    /**
     * 未答数量
     */
    private int noAnswerNum;
    /**
     * 当前题序号
     */
    private int currentIndex;

    /**
     * Reads six ints in the exact order writeToParcel writes them; reordering the fields on only
     * one side would silently swap counts.
     */
    public ExerciseCount(Parcel in) {
        totalNum = in.readInt();
        answeredNum = in.readInt();
        trueNum = in.readInt();
        falseNum = in.readInt();
        noAnswerNum = in.readInt();
        currentIndex = in.readInt();
    }

    /**
     * All counters and currentIndex start at 0.
     */
    public ExerciseCount() {
    }

    public static final Creator<ExerciseCount> CREATOR = new Creator<ExerciseCount>() {
        @Override
        public ExerciseCount createFromParcel(Parcel in) {
            return new ExerciseCount(in);
        }

        @Override
        public ExerciseCount[] newArray(int size) {
            return new ExerciseCount[size];
        }
    };

    public int getAnsweredNum() {
        return answeredNum;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getFalseNum() {
        return falseNum;
    }

    public int getNoAnswerNum() {
        return noAnswerNum;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public int getTrueNum() {
        return trueNum;
    }

    public void setAnsweredNum(int answeredNum) {
        this.answeredNum = answeredNum;
    }

    /**
     * Stored as given, with no range check against totalNum.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match ExerciseCount(Parcel): total, answered, true, false, no-answer,
        // then index.
        parcel.writeInt(totalNum);
        parcel.writeInt(answeredNum);
        parcel.writeInt(trueNum);
        parcel.writeInt(falseNum);
        parcel.writeInt(noAnswerNum);
        parcel.writeInt(currentIndex);
    }

    public void setFalseNum(int falseNum) {
        this.falseNum = falseNum;
    }

    public void setNoAnswerNum(int noAnswerNum) {
        this.noAnswerNum = noAnswerNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public void setTrueNum(int trueNum) {
        this.trueNum = trueNum;
    }
}
