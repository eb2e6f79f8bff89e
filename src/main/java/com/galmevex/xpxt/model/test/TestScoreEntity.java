/*
 * Records one answered question: the question id, the student's answer string, and a boolean flag
 * named isAnswer. As a Parcelable it writes the two strings and then the flag as a single byte.
 * The Parcel constructor reads them back in that order.
 */
package com.galmevex.xpxt.model.test;

import android.os.Parcel;
import android.os.Parcelable;

public class TestScoreEntity implements Parcelable {
    private String questionId;
    private String studentAnswer;
    /**
     * Exposed through isAnswer() and setAnswer(), which follow the boolean getter and setter
     * naming style.
     */
    private boolean isAnswer;

    public TestScoreEntity() {
    }


    public TestScoreEntity(Parcel in) {
        questionId = in.readString();
        studentAnswer = in.readString();
        // Parcel has no plain boolean read here, so any nonzero byte becomes true. writeToParcel
        // only ever writes 1 or 0.
        isAnswer = in.readByte() != 0;
    }

    public static final Creator<TestScoreEntity> CREATOR = new Creator<TestScoreEntity>() {
        @Override
        public TestScoreEntity createFromParcel(Parcel in) {
            return new TestScoreEntity(in);
        }

        @Override
        public TestScoreEntity[] newArray(int size) {
            return new TestScoreEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getStudentAnswer() {
        return studentAnswer;
    }

    public boolean isAnswer() {
        return isAnswer;
    }

    public void setAnswer(boolean answer) {
        isAnswer = answer;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setStudentAnswer(String studentAnswer) {
        this.studentAnswer = studentAnswer;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(questionId);
        parcel.writeString(studentAnswer);
        // Encodes the flag as 1 for true and 0 for false, matching the != 0 test on read.
        parcel.writeByte((byte) (isAnswer ? 1 : 0));
    }
}
