/*
 * Turns JSON response bodies into lists: one method collects plain id strings, the other builds
 * drill record entities, each with its nested answer entities. Both need a top-level "data" object
 * and throw JSONException when it is missing or the body is not valid JSON. A missing or empty
 * inner array gives an empty list instead. The methods share no state and can be called in any
 * order.
 */
package app.exercise2;

import android.text.TextUtils;

import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.parser.ResponseParser;

public class ExerciseJsonParser {
    public static List<String> parseIdList(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject data = jsonObject.getJSONObject("data");

        List<String> idList = new ArrayList<>();
        JSONArray array = data.optJSONArray("idList");
        // A missing "idList" key or an empty array yields an empty list rather than an exception.
        if (array != null && array.length() > 0) {
            String temp;
            for (int i = 0, size = array.length(); i < size; i++) {
                temp = array.getString(i);
                // isEmpty is true for both null and "", so blank entries are dropped; for ["a",
                // "", "b"] the result is [a, b].
                if (!TextUtils.isEmpty(temp)) {
                    idList.add(temp);
                }
            }
        }
        return idList;
    }

    public static List<RenteVelEntity> parseDrillRecords(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject data = jsonObject.getJSONObject("data");

        JSONArray array = data.optJSONArray("records");
        List<RenteVelEntity> records = new ArrayList<>();
        if (array != null && array.length() > 0) {
            JSONObject recordObject;
            RenteVelEntity drillEntity;
            for (int i = 0, size = array.length(); i < size; i++) {
                // Every record element must be a JSON object; any other element makes
                // getJSONObject throw and aborts the whole parse.
                recordObject = array.getJSONObject(i);
                drillEntity = new RenteVelEntity();
                // optString returns an empty string for absent keys, so missing fields become ""
                // instead of failing.
                drillEntity.setId(recordObject.optString("id"));
                drillEntity.setName(recordObject.optString("name"));
                drillEntity.setQuestionType(recordObject.optString("questionType"));
                drillEntity.setQuestionImgUrl(ResponseParser.toFullUrl(recordObject.optString("questionImgUrl")));
                drillEntity.setAnswerVideoName(recordObject.optString("answerVideoName"));
                drillEntity.setAnswerVideoUrl(ResponseParser.toFullUrl(recordObject.optString("answerVideoUrl")));
                drillEntity.setAnswerAnalysis(recordObject.optString("answerAnalysis"));
                drillEntity.setChapterName(recordObject.optString("chapterName"));
                drillEntity.setChapterId(recordObject.optString("chapterId"));
                drillEntity.setIsCollected(recordObject.optString("isCollected"));
                // Answered is true only when answerTag exactly equals the configured true value; a
                // missing tag gives "" and so false.
                drillEntity.setAnswered(XPXTApp.getConfig().trueValue.equals(recordObject.optString("answerTag")));
                // The list is set before the nested loop so answers can be appended through the
                // getter; a record without answerVoList keeps this empty list.
                drillEntity.setAnswerList(new ArrayList<ExerciseAnswerEntity>());

                JSONArray ates = recordObject.optJSONArray("answerVoList");
                if (ates != null && ates.length() > 0) {
                    JSONObject ateObject;
                    ExerciseAnswerEntity ateEntity;
                    for (int j = 0, size2 = ates.length(); j < size2; j++) {
                        ateObject = ates.getJSONObject(j);
                        ateEntity = new ExerciseAnswerEntity();
                        ateEntity.setId(ateObject.optString("id"));
                        ateEntity.setQuestionId(ateObject.optString("questionId"));
                        ateEntity.setAnswerContent(ateObject.optString("answerContent"));
                        ateEntity.setSerialNumber(ateObject.optString("serialNumber"));
                        ateEntity.setIsTrue(ateObject.optString("isTrue"));
                        ateEntity.setIsTrueName(ateObject.optString("isTrueName"));
                        drillEntity.getAnswerList().add(ateEntity);
                    }
                }
                records.add(drillEntity);
            }
        }
        return records;
    }
}
