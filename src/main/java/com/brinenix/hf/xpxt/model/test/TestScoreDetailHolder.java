/*
 * Steps through the per-question results of a finished test. scoreList holds the score entries,
 * choiceIndex the entry currently shown and questionEntity the question being displayed. resetData
 * places the index at -1, before the first entry. getScore and getDetailParams look one step ahead
 * or behind without moving the index, and endIndex then commits that step. queryCounts tallies
 * answered, right and wrong entries.
 */
package com.brinenix.hf.xpxt.model.test;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;

import com.brinenix.hf.xpxt.helper.Helper;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestScoreDetailHolder extends AndroidViewModel {
    private List<TestScoreEntity> scoreList;
    private RenteVelEntity questionEntity;
    private int choiceIndex;

    public TestScoreDetailHolder(Application application) {
        super(application);
    }

    public List<TestScoreEntity> getScoreList() {
        return scoreList;
    }

    public void setScoreList(List<TestScoreEntity> scoreList) {
        this.scoreList = scoreList;
    }

    public int getChoiceIndex() {
        return choiceIndex;
    }

    public void setChoiceIndex(int choiceIndex) {
        this.choiceIndex = choiceIndex;
    }

    public RenteVelEntity getQuestionEntity() {
        return questionEntity;
    }

    public void setQuestionEntity(RenteVelEntity questionEntity) {
        this.questionEntity = questionEntity;
    }

    /**
     * An index of -1 sits before the first entry, so the first getScore(true) targets index 0.
     */
    public void resetData(List<TestScoreEntity> scoreList) {
        setScoreList(scoreList);
        setChoiceIndex(-1);
    }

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
     * Moves the index in the same direction that getScore and getDetailParams looked, so all three
     * calls must be given the same isNext.
     */
    public void endIndex(boolean isNext) {
        if (isNext) {
            addIndex();
        } else {
            subIndex();
        }
    }

    /**
     * An empty list counts as last. With 3 entries and an index of -1, the result is false.
     */
    public boolean isLast() {
        if (scoreList == null || scoreList.size() <= 0) {
            return true;
        } else {
            return choiceIndex >= scoreList.size() - 1;
        }
    }

    public boolean isFirst() {
        if (scoreList == null || scoreList.size() <= 0) {
            return true;
        } else {
            return choiceIndex == 0;
        }
    }

    /**
     * Only peeks and never changes choiceIndex. For example, with choiceIndex 2 and isNext false,
     * the entry at index 1 is returned. An out-of-range neighbour gives null.
     */
    public TestScoreEntity getScore(boolean isNext) {
        int index;
        if (isNext) {
            index = choiceIndex + 1;
        } else {
            index = choiceIndex - 1;
        }
        if (Helper.SetUtil.isListValid(scoreList) && index >= 0 && index < scoreList.size()) {
            return scoreList.get(index);
        } else {
            return null;
        }
    }

    /**
     * idList holds at most one question id, that of the neighbour in the isNext direction. It
     * stays an empty array when the neighbour is out of range.
     */
    public RequestBody getDetailParams(boolean isNext) {
        JSONObject json = new JSONObject();
        try {
            JSONArray json_idList = new JSONArray();
            int index;
            if (isNext) {
                index = choiceIndex + 1;
            } else {
                index = choiceIndex - 1;
            }
            if (Helper.SetUtil.isListValid(scoreList) && index >= 0 && index < scoreList.size()) {
                json_idList.put(scoreList.get(index).getQuestionId());
            }
            json.put("idList", json_idList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * Builds the same id-and-name body as the like request in TestQuestionHolder.
     */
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
     * For an empty list a freshly constructed ExerciseCount is emitted unchanged.
     */
    public Observable<ExerciseCount> queryCounts() {
        return Observable.create(emitter -> {
            ExerciseCount count = new ExerciseCount();
            if (!Helper.SetUtil.isListValid(scoreList)) {
                emitter.onNext(count);
                emitter.onComplete();
                return;
            }
            count.setTotalNum(scoreList.size());
            for (TestScoreEntity s : scoreList) {
                // An entry counts as answered only when studentAnswer is non-empty and is not the
                // literal text "null". currentIndex is set only here, so it keeps its initial
                // value when no entry has been answered.
                if (s != null && !TextUtils.isEmpty(s.getStudentAnswer()) && !s.getStudentAnswer().equals("null")) {
                    count.setAnsweredNum(count.getAnsweredNum() + 1);
                    count.setCurrentIndex(choiceIndex);
                    if (s.isAnswer()) {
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
}
