/*
 * Parses question-list and id-list responses, turning questions into RenteVelEntity objects with
 * their answer options and ids into plain strings. parserList and parserList2 apply the same
 * per-question mapping and differ only in the array they read: data.records versus data.voList.
 * parserIdList reads data.idList. Each method parses the text itself, throws JSONException when
 * the text is malformed or "data" is not an object, and returns an empty list when its array is
 * missing or empty.
 */
package com.brinenix.hf.xpxt.net.json.favorite;

import android.text.TextUtils;

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.net.json.comm.CommJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteJson {

    /**
     * Maps each entry of data.records to a RenteVelEntity with its nested answer options. Any
     * element of records or answerVoList that is not a JSON object makes getJSONObject throw,
     * which discards everything parsed so far.
     */
    public static List<RenteVelEntity> parserList(String json) throws JSONException {
        JSONArray json_records = new JSONObject(json).getJSONObject("data").optJSONArray("records");
        List<RenteVelEntity> list = new ArrayList<>();
        if (json_records != null && json_records.length() > 0) {
            RenteVelEntity entity;
            int len = json_records.length();
            JSONObject json_q, json_answer;
            JSONArray json_as;
            ExerciseAnswerEntity answerEntity;
            for (int i = 0; i < len; i++) {
                json_q = json_records.getJSONObject(i);
                entity = new RenteVelEntity();
                entity.setId(json_q.optString("id"));
                entity.setName(json_q.optString("name"));
                entity.setQuestionType(json_q.optString("questionType"));
                // The image and video addresses both pass through CommJson.parserImageUrl before
                // being stored. The other string fields are stored as optString returns them,
                // which is "" when the key is absent.
                entity.setQuestionImgUrl(CommJson.parserImageUrl(json_q.optString("questionImgUrl")));
                entity.setAnswerVideoName(json_q.optString("answerVideoName"));
                entity.setAnswerVideoUrl(CommJson.parserImageUrl(json_q.optString("answerVideoUrl")));
                entity.setAnswerAnalysis(json_q.optString("answerAnalysis"));
                entity.setChapterName(json_q.optString("chapterName"));
                entity.setChapterId(json_q.optString("chapterId"));
                entity.setIsCollected(json_q.optString("isCollected"));
                // answered is true only when answerTag exactly matches the configured trueValue
                // string. Because equals is called on trueValue, the config must supply a non-null
                // value or this line throws NullPointerException.
                entity.setAnswered(XPXTApp.getConfig().trueValue.equals(json_q.optString("answerTag")));
                // A new empty list is set before the answerVoList loop, which appends through
                // getAnswerList(). A question with no answerVoList keeps that empty list.
                entity.setAnswerList(new ArrayList<>());
                json_as = json_q.optJSONArray("answerVoList");
                if (json_as != null && json_as.length() > 0) {
                    int jlen = json_as.length();
                    for (int j = 0; j < jlen; j++) {
                        json_answer = json_as.getJSONObject(j);
                        answerEntity = new ExerciseAnswerEntity();
                        answerEntity.setId(json_answer.optString("id"));
                        answerEntity.setQuestionId(json_answer.optString("questionId"));
                        answerEntity.setAnswerContent(json_answer.optString("answerContent"));
                        answerEntity.setSerialNumber(json_answer.optString("serialNumber"));
                        answerEntity.setIsTrue(json_answer.optString("isTrue"));
                        answerEntity.setIsTrueName(json_answer.optString("isTrueName"));
                        entity.getAnswerList().add(answerEntity);
                    }
                }
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Returns the strings in data.idList in array order, dropping empty ones and keeping
     * duplicates: ["a", "", "b", "a"] yields [a, b, a].
     */
    public static List<String> parserIdList(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");
        List<String> list = new ArrayList<>();
        JSONArray json_idList = json_data.optJSONArray("idList");
        if (json_idList != null && json_idList.length() > 0) {
            int len = json_idList.length();
            String id;
            for (int i = 0; i < len; i++) {
                id = json_idList.getString(i);
                if (!TextUtils.isEmpty(id)) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    /**
     * Uses the same mapping as parserList but reads the questions from data.voList. Any change to
     * the per-question or per-answer fields has to be made in both methods to keep their results
     * alike.
     */
    public static List<RenteVelEntity> parserList2(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");
        List<RenteVelEntity> list = new ArrayList<>();
        JSONArray json_list = json_data.optJSONArray("voList");
        if (json_list != null && json_list.length() > 0) {
            RenteVelEntity entity;
            int len = json_list.length();
            JSONObject json_q, json_answer;
            JSONArray json_as;
            ExerciseAnswerEntity answerEntity;
            for (int i = 0; i < len; i++) {
                json_q = json_list.getJSONObject(i);
                entity = new RenteVelEntity();
                entity.setId(json_q.optString("id"));
                entity.setName(json_q.optString("name"));
                entity.setQuestionType(json_q.optString("questionType"));
                entity.setQuestionImgUrl(CommJson.parserImageUrl(json_q.optString("questionImgUrl")));
                entity.setAnswerVideoName(json_q.optString("answerVideoName"));
                entity.setAnswerVideoUrl(CommJson.parserImageUrl(json_q.optString("answerVideoUrl")));
                entity.setAnswerAnalysis(json_q.optString("answerAnalysis"));
                entity.setChapterName(json_q.optString("chapterName"));
                entity.setChapterId(json_q.optString("chapterId"));
                entity.setIsCollected(json_q.optString("isCollected"));
                // Uses the same answerTag rule as in parserList: an exact, case-sensitive match
                // against the configured trueValue.
                entity.setAnswered(XPXTApp.getConfig().trueValue.equals(json_q.optString("answerTag")));
                entity.setAnswerList(new ArrayList<>());
                // Answer options keep their array order. serialNumber and isTrue are stored as
                // strings exactly as optString returns them, without conversion.
                json_as = json_q.optJSONArray("answerVoList");
                if (json_as != null && json_as.length() > 0) {
                    int jlen = json_as.length();
                    for (int j = 0; j < jlen; j++) {
                        json_answer = json_as.getJSONObject(j);
                        answerEntity = new ExerciseAnswerEntity();
                        answerEntity.setId(json_answer.optString("id"));
                        answerEntity.setQuestionId(json_answer.optString("questionId"));
                        answerEntity.setAnswerContent(json_answer.optString("answerContent"));
                        answerEntity.setSerialNumber(json_answer.optString("serialNumber"));
                        answerEntity.setIsTrue(json_answer.optString("isTrue"));
                        answerEntity.setIsTrueName(json_answer.optString("isTrueName"));
                        entity.getAnswerList().add(answerEntity);
                    }
                }
                list.add(entity);
            }
        }
        return list;
    }

}
