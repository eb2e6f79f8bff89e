/*
 * Holds the state of a practice session, meaning the id list returned by the server, the current
 * index into it, the current question and the record list. It builds JSON bodies for fetching ids,
 * one question, the records, adding a record and liking a question. resetData installs a fresh id
 * list with index -1, so the first getDetailParams(true) asks for position 0. getDetailParams
 * looks one step ahead or back without moving the index; endIndex with the same flag then moves
 * choiceIndex onto that question. String fields are passed through Helper.StrUtil.getSaleString
 * before being put.
 */
package com.brinenix.hf.xpxt.model.rentevel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.helper.Helper;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseDrillsHolder extends AndroidViewModel {

    private ExerciseRecordList recordList;//练习列表
    private List<String> idList;//当前练习列表索引集合
    private int choiceIndex;//当前数据索引
    private RenteVelEntity questionEntity;//当前数据的题目

    public ExerciseDrillsHolder(@NonNull Application application) {
        super(application);
    }

    public ExerciseRecordList getRecordList() {
        return recordList;
    }

    public void setRecordList(ExerciseRecordList recordList) {
        this.recordList = recordList;
    }

    public List<String> getIdList() {
        return idList;
    }

    public void setIdList(List<String> idList) {
        this.idList = idList;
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
     * 重置（每次请求idList的时候都是最新的idList）
     */
    public void resetData(List<String> ids) {
        setIdList(ids);
        // -1 means nothing shown yet; since -1 is not the last index of a non-empty list, addIndex
        // then moves it to 0.
        setChoiceIndex(-1);
    }

    public void addIndex() {
        if (!isLast()) {
            choiceIndex = choiceIndex + 1;
        }
    }

    public void subIndex() {
        if (!isFirst()) {
            choiceIndex = choiceIndex - 1;
        }
    }

    /**
     * Moving in the same direction getDetailParams(boolean) looked keeps choiceIndex on the
     * question that was requested.
     */
    public void endIndex(boolean isNext) {
        if (isNext) {
            addIndex();
        } else {
            subIndex();
        }
    }

    public boolean isLast() {
        if (idList == null || idList.size() <= 0) {
            return true;
        } else {
            // For a list of size 3, index 1 gives false and index 2 gives true; a single-element
            // list at index 0 is both first and last.
            return choiceIndex < idList.size() - 1 ? false : true;
        }
    }

    public boolean isFirst() {
        if (idList == null || idList.size() <= 0) {
            return true;
        } else {
            // Only exactly 0 counts; the -1 set by resetData is not first.
            return choiceIndex != 0 ? false : true;
        }
    }

    /**
     * 获取练习idList
     */
    public RequestBody getIdListParams(ExerciseDrillsIntentData intentData) {
        JSONObject json = new JSONObject();
        try {
            json.put("drivingType", Helper.StrUtil.getSaleString(intentData.getDrivingType()));
            // The int mode is turned into a string before being wrapped.
            json.put("practiceMode", Helper.StrUtil.getSaleString(String.valueOf(intentData.getMode())));
            json.put("subject", Helper.StrUtil.getSaleString(intentData.getSubject()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 获取练习最新数据
     *
     * @param isNext    是否是下一题
     */
    public RequestBody getDetailParams(boolean isNext) {
        JSONObject json = new JSONObject();
        try {
            JSONArray json_idList = new JSONArray();
            // For example, choiceIndex -1 after resetData with isNext true gives 0, while isNext
            // false gives -2 and so an empty idList.
            int index = isNext ? choiceIndex + 1 : choiceIndex - 1;
            // Any index outside the list, or a list failing isListValid, sends an empty idList
            // array.
            if (Helper.SetUtil.isListValid(idList) && index >= 0 && index < idList.size()) {
                json_idList.put(idList.get(index));
            }
            json.put("idList", json_idList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 获取练习记录
     */
    public RequestBody getRecordsParams(ExerciseDrillsIntentData intentData) {
        JSONObject json = new JSONObject();
        try {
            json.put("subject", Helper.StrUtil.getSaleString(intentData.getSubject()));
            json.put("drivingType", Helper.StrUtil.getSaleString(intentData.getDrivingType()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 获取添加练习记录
     */
    public RequestBody getAddRecordParams(RenteVelEntity questionEntity) {
        JSONObject json = new JSONObject();
        try {
            // isAnswer takes the config's trueValue or falseValue rather than a JSON boolean.
            json.put("isAnswer", questionEntity.isAnswerTrue() ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
            json.put("questionId", Helper.StrUtil.getSaleString(questionEntity.getId()));
            // Element 1 of the returned array is sent as the student's answer, so the array needs
            // at least two elements; an index error is not a JSONException and is not caught here.
            json.put("studentAnswer", Helper.StrUtil.getSaleString(questionEntity.getTrueAndYourChoiceSerialNumber()[1]));
            json.put("studentId", Helper.StrUtil.getSaleString(XPXTApp.getUser_2().getId()));
            // Sends the fixed tag "app" with every record.
            json.put("appTag", "app");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 收藏参数
     */
    public RequestBody getLikeParams(RenteVelEntity questionEntity) {
        JSONObject json = new JSONObject();
        try {
            json.put("questionId", Helper.StrUtil.getSaleString(questionEntity.getId()));
            json.put("questionName", Helper.StrUtil.getSaleString(questionEntity.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }
}
