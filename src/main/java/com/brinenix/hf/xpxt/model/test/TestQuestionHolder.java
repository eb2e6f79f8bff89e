/*
 * Holds the state of a timed test: the question list, the index of the question on screen, the
 * count of wrong answers and the remaining time. init must run before use, because it resets the
 * index, the error count and the timer together. addIndex and subIndex move through the list, and
 * the isFirst and isLast guards keep the index within bounds. addErrorCount decides whether the
 * test can still be passed. queryCounts and getCommitParams both tally answered, right and wrong
 * questions from each question's own answer state, and the commit body also adds a grade and one
 * record per question.
 */
package com.brinenix.hf.xpxt.model.test;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.helper.Helper;
import com.brinenix.hf.xpxt.helper.date.DateHelper;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestQuestionHolder extends AndroidViewModel {
    private List<RenteVelEntity> questionList;
    private int choiceIndex;
    private int errorCount;
    private long remainTimeMill;

    public TestQuestionHolder(Application application) {
        super(application);
    }

    public List<RenteVelEntity> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<RenteVelEntity> questionList) {
        this.questionList = questionList;
    }

    public int getChoiceIndex() {
        return choiceIndex;
    }

    public void setChoiceIndex(int choiceIndex) {
        this.choiceIndex = choiceIndex;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public long getRemainTimeMill() {
        return remainTimeMill;
    }

    public void setRemainTimeMill(long remainTimeMill) {
        this.remainTimeMill = remainTimeMill;
    }

    /**
     * Resets all per-test state at once; the timer starts at 45 * 60 * 1000 = 2,700,000 ms, and
     * the trailing l makes that product a long.
     */
    public void init(List<RenteVelEntity> list) {
        setQuestionList(list);
        setChoiceIndex(0);
        setErrorCount(0);
        setRemainTimeMill(45 * 60 * 1000l);
    }

    /**
     * Returns null when the list is null or empty, or when the index is out of range, so callers
     * must check the result.
     */
    public RenteVelEntity getChoiceQuestion() {
        if (Helper.SetUtil.isListValid(questionList) && choiceIndex >= 0 && choiceIndex < questionList.size()) {
            return questionList.get(choiceIndex);
        } else {
            return null;
        }
    }

    /**
     * isLast is true for an empty list, so the index stays unchanged there.
     */
    public void addIndex() {
        if (!isLast()) {
            choiceIndex += 1;
        }
    }

    public void subIndex() {
        if (!isFirst()) {
            choiceIndex -= 1;
        }
    }

    /**
     * Each question is worth 100 / total points, and total falls back to 100 when there are no
     * questions. The method returns true while the error score is at most 10. With 100 questions f
     * = 1, so the 10th error still passes and the 11th fails. With 50 questions f = 2, so the 6th
     * error scores 12 and fails.
     */
    public boolean addErrorCount() {
        setErrorCount(errorCount + 1);
        int total = questionList == null ? 0 : questionList.size();
        if (total <= 0) {
            total = 100;
        }
        float f = 100 / (float) total;
        float errorScore = errorCount * f;
        Log.e("TestScore", "errorScore:" + errorScore + ",errorCount:" + errorCount + ",f:" + f);
        return errorScore > 10f ? false : true;
    }

    public boolean isLast() {
        // An empty or missing list counts as both first and last, which blocks navigation in both
        // directions.
        if (questionList == null || questionList.size() <= 0) {
            return true;
        } else {
            return choiceIndex >= questionList.size() - 1;
        }
    }

    public boolean isFirst() {
        if (questionList == null || questionList.size() <= 0) {
            return true;
        } else {
            return choiceIndex == 0;
        }
    }

    /**
     * The tally runs only on subscription. For an empty list a freshly constructed ExerciseCount
     * is emitted unchanged. Null entries are skipped, and only answered questions add to the true
     * or false counts.
     */
    public Observable<ExerciseCount> queryCounts() {
        return Observable.create(emitter -> {
            ExerciseCount count = new ExerciseCount();
            if (!Helper.SetUtil.isListValid(questionList)) {
                emitter.onNext(count);
                emitter.onComplete();
                return;
            }
            count.setTotalNum(questionList.size());
            count.setCurrentIndex(choiceIndex);
            for (RenteVelEntity q : questionList) {
                if (q != null && q.isAnswered()) {
                    count.setAnsweredNum(count.getAnsweredNum() + 1);
                    if (q.isAnswerTrue()) {
                        count.setTrueNum(count.getTrueNum() + 1);
                    } else {
                        count.setFalseNum(count.getFalseNum() + 1);
                    }
                }
            }
            emitter.onNext(count);
            emitter.onComplete();
        });
    }

    public RequestBody getQuestionListParams(TestQuestionIntentData intent) {
        JSONObject json = new JSONObject();
        try {
            json.put("subject", Helper.StrUtil.getSaleString(intent.getSubject()));
            json.put("drivingType", Helper.StrUtil.getSaleString(intent.getDrivingType()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    public RequestBody getLikeParams(RenteVelEntity data) {
        JSONObject json = new JSONObject();
        try {
            json.put("questionId", Helper.StrUtil.getSaleString(data.getId()));
            json.put("questionName", Helper.StrUtil.getSaleString(data.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * The answered, true and false tallies are rebuilt from the questions here. mill is in
     * milliseconds and is cut to whole seconds before formatting.
     */
    public RequestBody getCommitParams(TestQuestionIntentData intent, long mill) {
        ExerciseCount count = new ExerciseCount();
        if (Helper.SetUtil.isListValid(questionList)) {
            count.setTotalNum(questionList.size());
            for (RenteVelEntity q : questionList) {
                if (q != null && q.isAnswered()) {
                    count.setAnsweredNum(count.getAnsweredNum() + 1);
                    if (q.isAnswerTrue()) {
                        count.setTrueNum(count.getTrueNum() + 1);
                    } else {
                        count.setFalseNum(count.getFalseNum() + 1);
                    }
                }
            }
        }

        int total = count.getTotalNum();
        if (total <= 0) {
            total = 100;
        }
        // Each correct answer is worth 100 / total points, and the cast truncates the result. For
        // example, 20 right answers out of 30 give 66.66, which becomes 66. 87 right answers out
        // of 100 give 87.
        float gradeF = (100 / (float) total);
        int grade = (int) (count.getTrueNum() * gradeF);
        JSONObject json = new JSONObject();

        try {
            json.put("examGrade", String.valueOf(grade));
            json.put("examNum", String.valueOf(count.getAnsweredNum()));
            // The student id comes from the app-wide user held by XPXTApp.
            json.put("studentId", XPXTApp.getUser_2().getId());
            json.put("subject", Helper.StrUtil.getSaleString(intent.getSubject()));
            json.put("usedTime", DateHelper.formatSecond(mill / 1000));
            json.put("appTag", "app");
            JSONArray json_answers = new JSONArray();
            if (Helper.SetUtil.isListValid(questionList)) {
                for (RenteVelEntity q : questionList) {
                    // Every question is sent, whether answered or not. It is marked with the
                    // configured true value when both entries of result match, and the second
                    // entry is sent as the student's answer.
                    String[] result = q.getTrueAndYourChoiceSerialNumber();
                    JSONObject json_a = new JSONObject();
                    json_a.put("isAnswer", result[0].equals(result[1]) ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                    json_a.put("questionId", Helper.StrUtil.getSaleString(q.getId()));
                    json_a.put("studentAnswer", result[1]);//学生所选
                    json_answers.put(json_a);
                }
            }
            json.put("recordAddDtoList", json_answers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }
}
