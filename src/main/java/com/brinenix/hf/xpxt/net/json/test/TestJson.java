/*
 * Parses question data for tests. parserTestQuestionList builds question entities with their
 * answer options from a "data" array and marks each one unanswered and unsynced. parserQuestionIds
 * reads a test's recorded questions with the student's answer and a correctness flag.
 * parserQuestionDetail builds a single question from the first element of "data" and uses a
 * TestScoreEntity to restore the answered state and the chosen options. Unlike the other parsers,
 * parserTestQuestionList and parserQuestionDetail expect "data" to be an array, and they pass
 * image and video paths through ResponseParser.toFullUrl.
 */
package com.brinenix.hf.xpxt.net.json.test;

import android.text.TextUtils;

import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.model.test.TestScoreEntity;
import app.parser.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestJson {

    public static List<RenteVelEntity> parserTestQuestionList(String json) throws JSONException {
        // getJSONArray throws when data is an object or is missing, so this response shape differs
        // from the record-list endpoints.
        JSONArray json_data = new JSONObject(json).getJSONArray("data");
        List<RenteVelEntity> list = new ArrayList<>();
        if (json_data.length() > 0) {
            int len = json_data.length();
            for (int i = 0; i < len; i++) {
                JSONObject json_entity = json_data.getJSONObject(i);
                // Empty objects are skipped, so the returned list can be shorter than the data
                // array.
                if ((json_entity != null) && (json_entity.length() > 0)) {
                    RenteVelEntity entity = new RenteVelEntity();
                    entity.setId(json_entity.optString("id"));
                    entity.setName(json_entity.optString("name"));
                    entity.setQuestionType(json_entity.optString("questionType"));
                    entity.setQuestionImgUrl(ResponseParser.toFullUrl(json_entity.optString("questionImgUrl")));
                    entity.setAnswerVideoName(json_entity.optString("answerVideoName"));
                    entity.setAnswerVideoUrl(ResponseParser.toFullUrl(json_entity.optString("answerVideoUrl")));
                    entity.setAnswerAnalysis(json_entity.optString("answerAnalysis"));
                    entity.setChapterId(json_entity.optString("chapterId"));
                    entity.setChapterName(json_entity.optString("chapterName"));
                    entity.setIsCollected(json_entity.optString("isCollected"));
                    // Every question from this method starts unanswered and unsynced, whereas
                    // parserQuestionDetail derives answered from a score.
                    entity.setAnswered(false);
                    entity.setSyncToSer(false);

                    // A fresh list is set before options are appended through getAnswerList(), so
                    // a question without answerVoList keeps an empty list, not null.
                    entity.setAnswerList(new ArrayList<ExerciseAnswerEntity>());
                    JSONArray json_answer_list = json_entity.optJSONArray("answerVoList");
                    if ((json_answer_list != null) && (json_answer_list.length() > 0)) {
                        int jlen = json_answer_list.length();
                        for (int j = 0; j < jlen; j++) {
                            JSONObject json_answer = json_answer_list.getJSONObject(j);
                            ExerciseAnswerEntity e = new ExerciseAnswerEntity();
                            e.setId(json_answer.optString("id"));
                            e.setQuestionId(json_answer.optString("questionId"));
                            e.setSerialNumber(json_answer.optString("serialNumber"));
                            e.setAnswerContent(json_answer.optString("answerContent"));
                            e.setIsTrue(json_answer.optString("isTrue"));
                            e.setIsTrueName(json_answer.optString("isTrueName"));
                            // No option starts chosen, because this path has no student answer to
                            // restore.
                            e.setChoice(false);
                            entity.getAnswerList().add(e);
                        }
                    }
                    list.add(entity);
                }
            }
        }
        return list;
    }

    public static List<TestScoreEntity> parserQuestionIds(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");

        List<TestScoreEntity> list = new ArrayList<>();

        // A missing or empty recordVoList returns an empty list.
        JSONArray json_id_list = json_data.optJSONArray("recordVoList");
        if ((json_id_list != null) && (json_id_list.length() > 0)) {
            int len = json_id_list.length();
            for (int i = 0; i < len; i++) {
                JSONObject json_r = json_id_list.getJSONObject(i);
                TestScoreEntity entity = new TestScoreEntity();
                entity.setQuestionId(json_r.optString("questionId"));
                entity.setStudentAnswer(json_r.optString("studentAnswer"));
                // The flag is true only when isAnswer exactly equals the configured trueValue
                // string. Any other value, including an absent key read as "", gives false.
                entity.setAnswer(XPXTApp.getConfig().trueValue.equals(json_r.optString("isAnswer")));
                // Records without a questionId are dropped after the entity is built, so the list
                // only holds entries usable for lookups.
                if (!TextUtils.isEmpty(entity.getQuestionId())) {
                    list.add(entity);
                }
            }
        }
        return list;
    }

    public static RenteVelEntity parserQuestionDetail(String json, TestScoreEntity score) throws JSONException {
        // Only the first element is used. An empty data array makes getJSONObject(0) throw, and
        // any extra elements are ignored.
        JSONObject json_entity = new JSONObject(json).getJSONArray("data").getJSONObject(0);
        RenteVelEntity entity = new RenteVelEntity();
        entity.setId(json_entity.optString("id"));
        entity.setName(json_entity.optString("name"));
        entity.setQuestionType(json_entity.optString("questionType"));
        entity.setQuestionImgUrl(ResponseParser.toFullUrl(json_entity.optString("questionImgUrl")));
        entity.setAnswerVideoName(json_entity.optString("answerVideoName"));
        entity.setAnswerVideoUrl(ResponseParser.toFullUrl(json_entity.optString("answerVideoUrl")));
        entity.setAnswerAnalysis(json_entity.optString("answerAnalysis"));
        entity.setChapterId(json_entity.optString("chapterId"));
        entity.setChapterName(json_entity.optString("chapterName"));
        entity.setIsCollected(json_entity.optString("isCollected"));
        entity.setAnswerList(new ArrayList<ExerciseAnswerEntity>());
        // The literal text "null" is treated like an empty answer. For example, "" gives false,
        // "null" gives false, and "AC" gives true.
        entity.setAnswered((!TextUtils.isEmpty(score.getStudentAnswer())) && (!score.getStudentAnswer().equals("null")));
        // The raw answer is stored unchanged, even when it is "null".
        entity.setStudentAnswer(score.getStudentAnswer());

        JSONArray json_answer_list = json_entity.optJSONArray("answerVoList");
        if ((json_answer_list != null) && (json_answer_list.length() > 0)) {
            int len = json_answer_list.length();
            for (int j = 0; j < len; j++) {
                JSONObject json_answer = json_answer_list.getJSONObject(j);
                ExerciseAnswerEntity e = new ExerciseAnswerEntity();
                e.setId(json_answer.optString("id"));
                e.setQuestionId(json_answer.optString("questionId"));
                e.setSerialNumber(json_answer.optString("serialNumber"));
                e.setAnswerContent(json_answer.optString("answerContent"));
                e.setIsTrue(json_answer.optString("isTrue"));
                e.setIsTrueName(json_answer.optString("isTrueName"));
                // An option is chosen when its serialNumber appears as a substring of the
                // student's answer. For example, an answer "AC" with options "A", "B" and "C"
                // marks A and C as chosen.
                e.setChoice((!TextUtils.isEmpty(score.getStudentAnswer())) && (score.getStudentAnswer().contains(e.getSerialNumber())));
                entity.getAnswerList().add(e);
            }
        }
        return entity;
    }
}
