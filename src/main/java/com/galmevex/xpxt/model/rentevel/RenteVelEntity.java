/*
 * Models one exercise question with its text, image, analysis, video, chapter, answer options and
 * the user's progress on it. The options are ExerciseAnswerEntity objects; countChosenAnswers,
 * getAnswerNames and isCorrect all walk that list, reading each option's choice flag and comparing
 * its isTrue with the configured trueValue. isCorrect relies on getAnswerNames, which builds the
 * correct and the chosen serial-number strings in one pass. The whole object, options included, is
 * passed between Android components as a Parcelable.
 */
package com.galmevex.xpxt.model.rentevel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galmevex.xpxt.application.XPXTApp;

import app.util.ListUtils;

import java.util.List;

/**
 * 试题练习实体
 */
public class RenteVelEntity implements Parcelable {
    /**
     * 题目id。
     */
    private String id;
    /**
     * 名称。
     */
    private String name;
    /**
     * 问题类型。
     */
    private String questionType;
    /**
     * 题目图片url。
     */
    private String questionImgUrl;
    /**
     * 答案解析。
     */
    private String answerAnalysis;
    /**
     * 解析视频URL。
     */
    private String answerVideoUrl;
    /**
     * 解析视频名称。
     */
    private String answerVideoName;


    /**
     * chapterId（章节id）
     * chapterName（章节名称）
     */
    private String chapterId;
    private String chapterName;
    /**
     * 答案选项。
     */
    private List<ExerciseAnswerEntity> answerList;
    /**
     * 是否收藏。
     */
    private String isCollected;
    /**
     * 当前试题是否已做
     */
    private boolean isAnswered;
    /**
     * 当前试题答题结果是否已同步
     */
    private boolean isSyncToSer;
    /**
     * 当前试题的学生答案
     */
    private String studentAnswer;

    /**
     * Read order must match writeToParcel exactly: nine strings, the typed answer list,
     * isCollected, two flag bytes, then studentAnswer.
     */
    public RenteVelEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
        questionType = in.readString();
        questionImgUrl = in.readString();
        answerAnalysis = in.readString();
        answerVideoUrl = in.readString();
        answerVideoName = in.readString();
        chapterId = in.readString();
        chapterName = in.readString();
        // Rebuilds each option through ExerciseAnswerEntity.CREATOR, so options keep their choice
        // flags; this read must sit between chapterName and isCollected to match writeTypedList.
        answerList = in.createTypedArrayList(ExerciseAnswerEntity.CREATOR);
        isCollected = in.readString();
        isAnswered = in.readByte() != 0;
        isSyncToSer = in.readByte() != 0;
        // studentAnswer has a setter but no getter here, yet it still travels with the parcel.
        studentAnswer = in.readString();
    }

    public RenteVelEntity() {
    }

    public static final Creator<RenteVelEntity> CREATOR = new Creator<RenteVelEntity>() {
        @Override
        public RenteVelEntity createFromParcel(Parcel in) {
            return new RenteVelEntity(in);
        }

        @Override
        public RenteVelEntity[] newArray(int size) {
            return new RenteVelEntity[size];
        }
    };

    public String getAnswerAnalysis() {
        return answerAnalysis;
    }

    public List<ExerciseAnswerEntity> getAnswerList() {
        return answerList;
    }

    public String getAnswerVideoName() {
        return answerVideoName;
    }

    public String getAnswerVideoUrl() {
        return answerVideoUrl;
    }

    /**
     * Counts the options whose choice flag is set and skips null entries; when
     * ListUtils.isNotEmpty rejects the list, the count stays 0. For a multi-choice question with
     * options 1 and 3 picked, the result is 2.
     */
    public int countChosenAnswers() {
        int count = 0;
        if (ListUtils.isNotEmpty(answerList)) {
            for (ExerciseAnswerEntity answer : answerList) {
                if (answer != null && answer.isChoice()) {
                    count++;
                }
            }
        }
        return count;
    }

    public String getId() {
        return id;
    }

    public String getIsCollected() {
        return isCollected;
    }

    public String getName() {
        return name;
    }

    public boolean isAnswered() {
        return isAnswered;
    }

    public boolean isSyncToSer() {
        return isSyncToSer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(questionType);
        parcel.writeString(questionImgUrl);
        parcel.writeString(answerAnalysis);
        parcel.writeString(answerVideoUrl);
        parcel.writeString(answerVideoName);
        parcel.writeString(chapterId);
        parcel.writeString(chapterName);
        // writeTypedList calls each option's writeToParcel, so the option format must stay in step
        // with ExerciseAnswerEntity(Parcel).
        parcel.writeTypedList(answerList);
        parcel.writeString(isCollected);
        parcel.writeByte((byte) (isAnswered ? 1 : 0));
        parcel.writeByte((byte) (isSyncToSer ? 1 : 0));
        parcel.writeString(studentAnswer);
    }

    public String getQuestionImgUrl() {
        return questionImgUrl;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setAnswerAnalysis(String answerAnalysis) {
        this.answerAnalysis = answerAnalysis;
    }

    public void setAnswerList(List<ExerciseAnswerEntity> answerList) {
        this.answerList = answerList;
    }

    public void setAnswerVideoName(String answerVideoName) {
        this.answerVideoName = answerVideoName;
    }

    public void setAnswerVideoUrl(String answerVideoUrl) {
        this.answerVideoUrl = answerVideoUrl;
    }

    public void setAnswered(boolean answered) {
        isAnswered = answered;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsCollected(String isCollected) {
        this.isCollected = isCollected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuestionImgUrl(String questionImgUrl) {
        this.questionImgUrl = questionImgUrl;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public void setStudentAnswer(String studentAnswer) {
        this.studentAnswer = studentAnswer;
    }

    public void setSyncToSer(boolean syncToSer) {
        isSyncToSer = syncToSer;
    }

    /**
     * Compares the two strings from getAnswerNames, so the result is true when the chosen serial
     * numbers, in list order, match the correct ones. Picking part of a multi-choice answer, such
     * as "1" against "1、3", gives false. With no options both strings are empty and the result is
     * true.
     */
    public boolean isCorrect() {
        String[] answers = getAnswerNames();
        return answers[0].equals(answers[1]);
    }

    /**
     * @return 正确答案=答案1=f[0]、我的答案=答案2=f[1]
     */
    public String[] getAnswerNames() {
        String[] f = new String[2];
        // Both strings start empty, so an absent list, or one with no matching options, leaves
        // them as "" rather than null.
        String trueAnswer = "";
        String myAnswer = "";
        if (ListUtils.isNotEmpty(answerList)) {
            for (ExerciseAnswerEntity answer : answerList) {
                // trueValue is the receiver of equals, so an option whose isTrue is null simply
                // does not count as correct.
                if (XPXTApp.getConfig().trueValue.equals(answer.getIsTrue())) {
                    // The separator goes in only once a serial number is already present, so
                    // correct options 1, 2 and 4 give "1、2、4" with no leading or trailing mark.
                    if (!TextUtils.isEmpty(trueAnswer)) {
                        trueAnswer = trueAnswer + "、";
                    }
                    trueAnswer = trueAnswer + answer.getSerialNumber();
                }
                // Checked separately from correctness, so one option can add to both strings. Both
                // strings are built in the same list order, which lets isCorrect compare them as
                // plain strings.
                if (answer.isChoice()) {
                    if (!TextUtils.isEmpty(myAnswer)) {
                        myAnswer = myAnswer + "、";
                    }
                    myAnswer = myAnswer + answer.getSerialNumber();
                }
            }
        }
        // Index 0 always holds the correct answer and index 1 the user's, as isCorrect expects.
        f[0] = trueAnswer;
        f[1] = myAnswer;
        return f;
    }
}
