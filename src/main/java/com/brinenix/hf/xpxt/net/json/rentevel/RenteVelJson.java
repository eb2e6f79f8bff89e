/*
 * Parses question-bank responses into id lists, a single question's detail, the exercise-book
 * progress records and the answer counts. parserRecords builds an ExerciseRecordList whose
 * questionListMap, keyed by question id, is what parserRenteVel consults to restore whether a
 * question was answered and which options were picked. Records must therefore be parsed before a
 * question's detail can show progress. The config's trueValue is the flag compared against
 * answerTag and isAnswer, and every method throws JSONException when "data" is missing.
 */
package com.brinenix.hf.xpxt.net.json.rentevel;

import android.text.TextUtils;
import android.util.Log;

import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseRecordEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseRecordList;
import app.parser.ResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenteVelJson {
	
	/**解析总题库id列表*/
	public static List<String> parserIdList(String json) throws JSONException{
		JSONObject json_data = new JSONObject(json).getJSONObject("data");
		List<String> list = new ArrayList<String>();
		JSONArray json_idList = json_data.optJSONArray("idList");
		if (null != json_idList && json_idList.length() > 0) {
			int len = json_idList.length();
			for (int i = 0; i < len; i++) {
				// Every element is kept, empty strings included, unlike parserContinueIdList,
				// which drops them.
				list.add(json_idList.getString(i));
			}
		}
		return list;
	}
	
	/**解析题目详细信息*/
	public static RenteVelEntity parserRenteVel(String json, ExerciseRecordList recordList) throws JSONException{
		// Only the first element of the "data" array is used; an empty array throws JSONException.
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
		
		/**判断是否答过该题*/
		String studentAnswerSerialNumbers = null;//学生当前选择的答案
		// recordList must not be null. A question that is absent from the map, or whose record's
		// answerTag is not trueValue, stays unanswered with no options chosen.
		Map<String, ExerciseRecordEntity> recordEntityMap = recordList.getQuestionListMap();
		if (recordEntityMap.containsKey(entity.getId())) {
			ExerciseRecordEntity recordEntity = recordEntityMap.get(entity.getId());
			if (null != recordEntity && XPXTApp.getConfig().trueValue.equals(recordEntity.getAnswerTag())) {
				entity.setAnswered(true);
				entity.setSyncToSer(true);//本地保存的答案已经保存到服务器
				// The stored answer holds the chosen serial numbers, which the option loop below
				// searches.
				studentAnswerSerialNumbers = recordEntity.getStudentAnswer();
				Log.e("RenteVel", "studentAnswerSerialNumbers:" + studentAnswerSerialNumbers);
			}
		} else {
			Log.e("RenteVel", "总题库里没有");
		}
		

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
				e.setIsTrue(json_answer.optString("isTrue"));
				e.setIsTrueName(json_answer.optString("isTrueName"));
				// Selection is a substring test: with a stored answer of "AC", options "A" and "C"
				// are marked chosen and "B" is not. With no stored answer, no option is chosen.
				e.setChoice(!TextUtils.isEmpty(studentAnswerSerialNumbers) 
						&& studentAnswerSerialNumbers.contains(e.getSerialNumber()));//选择过该答案
				entity.getAnswerList().add(e);
			}
		}
		return entity;
	}
	
	/**解析电子练习册进度信息*/
	public static ExerciseRecordList parserRecords(String json) throws JSONException{
		JSONObject json_data = new JSONObject(json).getJSONObject("data");
		ExerciseRecordList list = new ExerciseRecordList();
		// These three totals are copied from the server as given, not recounted from the records
		// below.
		list.setTotal(json_data.optInt("total"));
		list.setAnswerTotal(json_data.optInt("answerTotal"));
		list.setNotAnswerTotal(json_data.optInt("notAnswerTotal"));
		JSONArray json_records = json_data.optJSONArray("recordList");
		if (null != json_records && json_records.length() > 0) {
			int len = json_records.length();
			for (int i = 0; i < len; i++) {
				JSONObject json_r = json_records.getJSONObject(i);
				ExerciseRecordEntity e = new ExerciseRecordEntity();
				e.setAnswerTag(json_r.optString("answerTag"));
				e.setIsAnswer(json_r.optString("isAnswer"));
				e.setQuestionId(json_r.optString("questionId"));
				e.setStudentAnswer(json_r.optString("studentAnswer"));
				
				// Records without a questionId are skipped entirely and enter neither the id lists
				// nor the map.
				if (!TextUtils.isEmpty(e.getQuestionId())) {
					// A record whose answerTag equals trueValue but whose isAnswer does not lands
					// in both answerAlreadyQuestionIds and answerFalseQuestionIds.
					if (XPXTApp.getConfig().trueValue.equals(e.getAnswerTag())) {//已答题目
						list.getAnswerAlreadyQuestionIds().add(e.getQuestionId());
						if (XPXTApp.getConfig().trueValue.equals(e.getIsAnswer())) {
							list.getAnswerTrueQuestionIds().add(e.getQuestionId());
						} else {
							list.getAnswerFalseQuestionIds().add(e.getQuestionId());
						}
					} else {
						list.getAnswerNoneQuestionIds().add(e.getQuestionId());//未答题目
					}
					// A repeated questionId is appended to the lists again, while the map keeps
					// only the last record for it.
					list.getQuestionListMap().put(e.getQuestionId(), e);
				}
			}
		}
		return list;
	}
	
	public static ExerciseCount parserCounts(String json) throws JSONException{
		JSONObject json_data = new JSONObject(json).getJSONObject("data");
		ExerciseCount count = new ExerciseCount();
		count.setAnsweredNum(json_data.optInt("answerTotal"));
		count.setTrueNum(json_data.optInt("rightTotal"));
		count.setFalseNum(json_data.optInt("wrongTotal"));
		count.setNoAnswerNum(json_data.optInt("notAnswerTotal"));
		// The total is answered plus unanswered, e.g. 70 + 30 = 100; rightTotal and wrongTotal are
		// stored but not added in. Missing fields read as 0 through optInt.
		count.setTotalNum(count.getNoAnswerNum() + count.getAnsweredNum());
		return count;
	}
	
	/**
	 * Reads the idList array from "data", dropping empty strings; a missing array gives an empty
	 * list.
	 */
	public static List<String> parserContinueIdList(String json) throws JSONException{
		JSONObject json_data = new JSONObject(json).getJSONObject("data");
		List<String> list = new ArrayList<String>();
		JSONArray json_list = json_data.optJSONArray("idList");
		if (null != json_list && json_list.length() > 0) {
			int len = json_list.length();
			for (int i = 0; i < len; i++) {
				String s = json_list.getString(i);
				if (!TextUtils.isEmpty(s)) {
					list.add(s);
				}
			}
		}
		return list;
	}

}
