/*
 * Records one answer to a question: a tag, an answered flag kept as a string, the question id and
 * the student's answer, and moves it between Android components as a Parcelable. Every field has a
 * getter and a setter, and the Parcel constructor reads the four strings in the order
 * writeToParcel writes them.
 */
package com.galmevex.xpxt.model.rentevel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 试题答题记录实体
 */
public class ExerciseRecordEntity implements Parcelable {
    private String answerTag;
    /**
     * This is a string rather than a boolean, so its value is whatever text the record was given;
     * nothing here parses it.
     */
    private String isAnswer;
    private String questionId;
    private String studentAnswer;

    public ExerciseRecordEntity(Parcel in) {
        answerTag = in.readString();
        isAnswer = in.readString();
        questionId = in.readString();
        studentAnswer = in.readString();
    }

    /**
     * All four fields stay null until set.
     */
    public ExerciseRecordEntity() {
    }

    public static final Creator<ExerciseRecordEntity> CREATOR = new Creator<ExerciseRecordEntity>() {
        @Override
        public ExerciseRecordEntity createFromParcel(Parcel in) {
            return new ExerciseRecordEntity(in);
        }

        @Override
        public ExerciseRecordEntity[] newArray(int size) {
            return new ExerciseRecordEntity[size];
        }
    };

    public String getAnswerTag() {
        return answerTag;
    }

    public String getIsAnswer() {
        return isAnswer;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getStudentAnswer() {
        return studentAnswer;
    }

    public void setAnswerTag(String answerTag) {
        this.answerTag = answerTag;
    }

    public void setIsAnswer(String isAnswer) {
        this.isAnswer = isAnswer;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setStudentAnswer(String studentAnswer) {
        this.studentAnswer = studentAnswer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(answerTag);
        parcel.writeString(isAnswer);
        parcel.writeString(questionId);
        parcel.writeString(studentAnswer);
    }
}
