/*
 * Models one option of an exercise question: its id, owning question id, serial number, text,
 * correctness flag and label, and whether the user has picked it. RenteVelEntity reads isChoice
 * and getIsTrue across its answer list to count picks and to build the correct and chosen answer
 * strings. Instances cross component boundaries as Parcelables, written as six strings followed by
 * one byte for choice.
 */
package com.galmevex.xpxt.model.rentevel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 题目选项实体，一个题目（注意有单选和多选）有多个选项。
 */
public class ExerciseAnswerEntity implements Parcelable {
    /**
     * 选项id。
     */
    private String id;
    /**
     * 题目id。
     */
    private String questionId;
    /**
     * 序列id。
     */
    private String serialNumber;
    /**
     * 选项内容。
     */
    private String answerContent;
    /**
     * 是否正确答案。
     */
    private String isTrue;
    /**
     * 是否正确答案（文字）。
     */
    private String isTrueName;
    /**
     * 是否选中这个选项。
     */
    private boolean choice;

    public ExerciseAnswerEntity(Parcel in) {
        id = in.readString();
        questionId = in.readString();
        serialNumber = in.readString();
        answerContent = in.readString();
        // Kept as a string; RenteVelEntity treats an option as correct when this equals the
        // configured trueValue.
        isTrue = in.readString();
        isTrueName = in.readString();
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        choice = in.readByte() != 0;
    }

    /**
     * Leaves every string null and choice false until the setters run.
     */
    public ExerciseAnswerEntity() {
    }

    public static final Creator<ExerciseAnswerEntity> CREATOR = new Creator<ExerciseAnswerEntity>() {
        @Override
        public ExerciseAnswerEntity createFromParcel(Parcel in) {
            return new ExerciseAnswerEntity(in);
        }

        @Override
        public ExerciseAnswerEntity[] newArray(int size) {
            return new ExerciseAnswerEntity[size];
        }
    };

    public String getAnswerContent() {
        return answerContent;
    }

    public String getIsTrue() {
        return isTrue;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isChoice() {
        return choice;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    /**
     * This flag is the only state RenteVelEntity reads to count picks and to build the
     * chosen-answer string.
     */
    public void setChoice(boolean choice) {
        this.choice = choice;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsTrue(String isTrue) {
        this.isTrue = isTrue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(questionId);
        parcel.writeString(serialNumber);
        parcel.writeString(answerContent);
        parcel.writeString(isTrue);
        parcel.writeString(isTrueName);
        // choice is stored as a single byte, 1 or 0, and must stay last to match the constructor's
        // read order.
        parcel.writeByte((byte) (choice ? 1 : 0));
    }

    public void setIsTrueName(String isTrueName) {
        this.isTrueName = isTrueName;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
