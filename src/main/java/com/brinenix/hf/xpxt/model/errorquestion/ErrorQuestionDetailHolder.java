/*
 * ViewModel state for stepping through an ordered list of wrongly answered questions by id.
 * questionIdList holds the order and choiceIndex the current position. questionMap caches loaded
 * question entities by id, so answers are kept while moving back and forth. The index helpers keep
 * moves within the list, and getDetailParams builds a JSON body naming one id to fetch.
 * queryCounts tallies the cached answers.
 */
package com.brinenix.hf.xpxt.model.errorquestion;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;

import com.galmevex.xpxt.application.XPXTApp;
import app.util.ListUtils;
import app.util.StringUtils;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorQuestionDetailHolder extends AndroidViewModel {

    /**
     * Cache of question entities keyed by id, created on first use by getQuestionMap.
     */
    private Map<String, RenteVelEntity> questionMap;
    private List<String> questionIdList;
    /**
     * Position in questionIdList; init() does not reset it.
     */
    private int choiceIndex;

    public ErrorQuestionDetailHolder(Application application) {
        super(application);
    }

    public List<String> getQuestionIdList() {
        // Callers always receive a list. isLast, isFirst and the other helpers read the field
        // directly and treat null as empty.
        if (questionIdList == null) {
            questionIdList = new ArrayList<>();
        }
        return questionIdList;
    }

    public void setQuestionIdList(List<String> questionIdList) {
        this.questionIdList = questionIdList;
    }

    public int getChoiceIndex() {
        return choiceIndex;
    }

    public void setChoiceIndex(int choiceIndex) {
        this.choiceIndex = choiceIndex;
    }

    public Map<String, RenteVelEntity> getQuestionMap() {
        if (questionMap == null) {
            questionMap = new HashMap<>();
        }
        return questionMap;
    }

    public void setQuestionMap(Map<String, RenteVelEntity> questionMap) {
        this.questionMap = questionMap;
    }

    /**
     * 初始化数据
     */
    public void init() {
        // Both are recreated empty by their getters on next use. choiceIndex keeps its old value
        // until it is set again.
        questionIdList = null;
        questionMap = null;
    }

    /**
     * 增加 index
     */
    public void addIndex() {
        // At the last item nothing changes. With an empty list isLast is true, so the index never
        // moves.
        if (!isLast()) {
            choiceIndex++;
        }
    }

    /**
     * 减少 index
     */
    public void subIndex() {
        if (!isFirst()) {
            choiceIndex--;
        }
    }

    public void processIndex(boolean isNext) {
        if (isNext) {
            addIndex();
        } else {
            subIndex();
        }
    }

    public boolean isLast() {
        if (ListUtils.isNotEmpty(questionIdList)) {
            // With 5 ids, index 4 or more counts as last. An empty or null list counts as both
            // first and last, which blocks moves in both directions.
            return choiceIndex >= questionIdList.size() - 1;
        } else {
            return true;
        }
    }

    public boolean isFirst() {
        if (ListUtils.isNotEmpty(questionIdList)) {
            return choiceIndex == 0;
        } else {
            return true;
        }
    }

    /**
     * 通过 questionId重新计算index
     */
    public void calculateIndex(String choiceQuestionId) {
        // A blank id, an empty list or an id that is not found all leave choiceIndex unchanged.
        // Otherwise the first matching position wins.
        if (TextUtils.isEmpty(choiceQuestionId) || !ListUtils.isNotEmpty(questionIdList)) {
            return;
        }
        int len = questionIdList.size();
        for (int i = 0; i < len; i++) {
            if (choiceQuestionId.equals(questionIdList.get(i))) {
                choiceIndex = i;
                setChoiceIndex(i);
                return;

            }
        }
    }

    /**
     * 添加试题并返回
     * 如果试题在Map中不存在则加入,否则不加入并返回原试题
     *
     * @return 试题
     */
    public RenteVelEntity replaceQuestion(RenteVelEntity renteVelEntity) {
        // The first entity stored for an id wins. A later copy with the same id is dropped and the
        // cached one is returned, so answers recorded on it are kept.
        if (getQuestionMap().containsKey(renteVelEntity.getId())) {
            return getQuestionMap().get(renteVelEntity.getId());
        } else {
            getQuestionMap().put(renteVelEntity.getId(), renteVelEntity);
            return renteVelEntity;
        }
    }

    /**
     * 获取试题列表 参数
     */
    public RequestBody getListParams() {
        // 错题列表参数
        JSONObject json = new JSONObject();
        // Sends the empty JSON object {}.
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 获取试题详情 参数
     */
    public RequestBody getDetailParams() {
        // 详情参数
        return getDetailParams(choiceIndex);
    }

    /**
     * 获取试题详情 参数
     */
    public RequestBody getDetailParams(boolean isNext) {
        // 详情参数
        int index = choiceIndex;
        // Works out the neighbouring index without changing choiceIndex. Stepping past either end
        // gives an out-of-range index: from choiceIndex 0 going back gives -1, and the body
        // becomes {"idList":[]}.
        if (isNext) {
            index++;
        } else {
            index--;
        }
        return getDetailParams(index);
    }

    /**
     * 获取试题详情 参数
     *
     * @param index 当前 id 的索引值
     */
    public RequestBody getDetailParams(int index) {
        // 详情参数
        JSONObject json = new JSONObject();
        try {
            JSONArray json_idList = new JSONArray();
            // An out-of-range index yields an empty idList rather than an exception.
            if (ListUtils.isNotEmpty(questionIdList) && index >= 0 && index < questionIdList.size()) {
                json_idList.put(questionIdList.get(index));
            }
            json.put("idList", json_idList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }


    public RequestBody getLikeParams(RenteVelEntity questionEntity) {
        JSONObject json = new JSONObject();
        try {
            json.put("questionId", StringUtils.orEmpty(questionEntity.getId()));
            json.put("questionName", StringUtils.orEmpty(questionEntity.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }


    public RequestBody getAddRecordParams(RenteVelEntity questionEntity) {
        JSONObject json = new JSONObject();
        // isAnswer uses the configured true/false values, and studentAnswer takes element [1] of
        // getAnswerNames(). getUserInfo() is read without a check, so a user must
        // be set.
        try {
            // 是否对了
            json.put("isAnswer", questionEntity.isCorrect()
                    ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
            // questionId
            json.put("questionId", StringUtils.orEmpty(questionEntity.getId()));
            // ===== studentAnswer 学生答案 ==== 用序号表示========
            json.put("studentAnswer", StringUtils.orEmpty(questionEntity.getAnswerNames()[1]));
            // studentId
            json.put("studentId", StringUtils.orEmpty(XPXTApp.getUserInfo().getId()));

            json.put("appTag", "app");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 异步计算 试题简单的数据
     */
    public Observable<ExerciseCount> queryCounts() {
        // Runs when subscribed, reading the list and cache as they are at that moment, then emits
        // one ExerciseCount. Ids that are uncached or unanswered count only toward the total. For
        // 3 ids with two answered, one of them correctly, the result is total 3, answered 2, true
        // 1, false 1.
        return Observable.create(emitter -> {
            ExerciseCount count = new ExerciseCount();
            if (ListUtils.isNotEmpty(questionIdList)) {
                count.setTotalNum(questionIdList.size());
                count.setCurrentIndex(choiceIndex);
                for (String id : questionIdList) {
                    RenteVelEntity q = getQuestionMap().get(id);
                    if (q != null && q.isAnswered()) {
                        count.setAnsweredNum(count.getAnsweredNum() + 1);
                        if (q.isCorrect()) {
                            count.setTrueNum(count.getTrueNum() + 1);
                        } else {
                            count.setFalseNum(count.getFalseNum() + 1);
                        }
                    }
                }
            }
            emitter.onNext(count);
            emitter.onComplete();
        });
    }


}
