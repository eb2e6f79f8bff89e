/*
 * Parses error-set responses into models: a summary list of questions, a list of question ids, and
 * one question's full detail with its answer options. Each method reads the response's "data"
 * member and throws JSONException when it is absent or of the wrong type. Missing optional arrays
 * give empty results instead.
 */
package com.brinenix.hf.xpxt.net.json.errorquestion;

import android.text.TextUtils;

import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import app.parser.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorQuestionJson {
	
	/**解析错题简要信息列表*/
	public static List<RenteVelEntity> parserErrorSimpleList(String json) throws JSONException{
		List<RenteVelEntity> list = new ArrayList<RenteVelEntity>();
		JSONObject json_data = new JSONObject(json).getJSONObject("data");
		// Each record must be a JSON object or getJSONObject throws. Fields absent from a record
		// become empty strings through optString, and only id, name and type are filled here.
		JSONArray json_records = json_data.optJSONArray("records");
		if (null != json_records && json_records.length() > 0) {
			int len = json_records.length();
			for (int i = 0; i < len; i++) {
				JSONObject json_entity = json_records.getJSONObject(i);
				RenteVelEntity entity = new RenteVelEntity();
				entity.setId(json_entity.optString("id"));
				entity.setName(json_entity.optString("name"));
				entity.setQuestionType(json_entity.optString("questionType"));
				list.add(entity);
			}
		}
		return list;
	}
	
	/**解析错题集id列表*/
	public static List<String> parserErrorIdList(String json) throws JSONException{
		List<String> list = new ArrayList<String>();
		JSONObject json_data = new JSONObject(json).getJSONObject("data");
		JSONArray json_ids = json_data.optJSONArray("idList");
		if (null != json_ids && json_ids.length() > 0) {
			int len = json_ids.length();
			for (int i = 0; i < len; i++) {
				String s = json_ids.getString(i);
				// Empty ids are skipped, so positions in this list need not match the server
				// array.
				if (!TextUtils.isEmpty(s)) {
					list.add(s);
				}
			}
		}
		return list;
	}
	
	/**解析单个错题详细信息*/
	public static RenteVelEntity parserErrorQuestionDetail(String json) throws JSONException{
		// Here "data" is an array and only its first element is read; an empty array throws
		// JSONException.
		JSONObject json_entity = new JSONObject(json).getJSONArray("data").getJSONObject(0);
		RenteVelEntity entity = new RenteVelEntity();
		entity.setId(json_entity.optString("id"));
		entity.setName(json_entity.optString("name"));
		entity.setQuestionType(json_entity.optString("questionType"));
		// Image and video paths go through ResponseParser.toFullUrl before being stored.
		entity.setQuestionImgUrl(ResponseParser.toFullUrl(json_entity.optString("questionImgUrl")));
		entity.setAnswerVideoName(json_entity.optString("answerVideoName"));
		entity.setAnswerVideoUrl(ResponseParser.toFullUrl(json_entity.optString("answerVideoUrl")));
		entity.setAnswerAnalysis(json_entity.optString("answerAnalysis"));
		entity.setChapterId(json_entity.optString("chapterId"));
		entity.setChapterName(json_entity.optString("chapterName"));
		entity.setIsCollected(json_entity.optString("isCollected"));
		// A question from the error set always starts unanswered; no local record is consulted,
		// unlike RenteVelJson.parserRenteVel.
		entity.setAnswered(false);
		// The list is created before the loop so that the add calls below work, and a question
		// without "answerVoList" still gets an empty, non-null list.
		entity.setAnswerList(new ArrayList<ExerciseAnswerEntity>());
		
		JSONArray json_answer_list = json_entity.optJSONArray("answerVoList");
		if (null != json_answer_list && json_answer_list.length() > 0) {
			int len = json_answer_list.length();
			for (int i = 0; i < len; i++) {
				JSONObject json_answer = json_answer_list.getJSONObject(i);
				ExerciseAnswerEntity e = new ExerciseAnswerEntity();
				e.setId(json_answer.optString("id"));
				e.setQuestionId(json_answer.optString("questionId"));
				e.setSerialNumber(json_answer.optString("serialNumber"));
				e.setAnswerContent(json_answer.optString("answerContent"));
				// isTrue and isTrueName are kept as the server's strings; nothing here compares
				// them.
				e.setIsTrue(json_answer.optString("isTrue"));
				e.setIsTrueName(json_answer.optString("isTrueName"));
				entity.getAnswerList().add(e);
			}
		}
		return entity;
	}

}
