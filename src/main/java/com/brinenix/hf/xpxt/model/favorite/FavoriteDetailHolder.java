/*
 * Tracks a position within a list of favorited question ids and builds JSON bodies for fetching
 * one question by position, for the favorites list and for a like request. The caller sets the id
 * list, places the index with calculateIndex or setChoiceIndex, and moves it with processIndex.
 * getDetailParams(boolean) only looks at the neighbor and leaves choiceIndex unchanged, so the
 * index has to be moved by a separate call. A null or empty list makes isFirst and isLast both
 * true, which turns addIndex and subIndex into no-ops.
 */
package com.brinenix.hf.xpxt.model.favorite;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.util.ListUtils;
import app.util.StringUtils;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteDetailHolder extends AndroidViewModel {

    /**
     * May be null; every navigation method treats null the same as an empty list.
     */
    private List<String> questionIdList;//收藏的所有题目的id
    private int choiceIndex;//当前数据索引

    public FavoriteDetailHolder(@NonNull Application application) {
        super(application);
    }

    public List<String> getQuestionIdList() {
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

    /**
     * Stops at the last element, so the index stays in range as long as it started in range.
     */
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

    public boolean isLast() {
        // With ids [a, b, c], index 1 gives false and index 2 gives true; an index past the end
        // also counts as last.
        return !ListUtils.isNotEmpty(questionIdList) ? true : choiceIndex < questionIdList.size() - 1 ? false : true;
    }

    public boolean isFirst() {
        // Compares against 0 exactly, so a negative index does not count as first.
        return !ListUtils.isNotEmpty(questionIdList) ? true : choiceIndex != 0 ? false : true;
    }

    public void processIndex(boolean isNext) {
        if (isNext) {
            addIndex();
        } else {
            subIndex();
        }
    }

    /**
     * Leaves choiceIndex unchanged when the id is empty or not found; with duplicate ids the first
     * match wins.
     */
    public void calculateIndex(String choiceQuestionId) {
        if (TextUtils.isEmpty(choiceQuestionId)) return;
        if (ListUtils.isNotEmpty(questionIdList)) {
            for (int i = 0, len = questionIdList.size(); i < len; i++) {
                String questionId = questionIdList.get(i);
                if (choiceQuestionId.equals(questionId)) {
                    choiceIndex = i;
                    setChoiceIndex(choiceIndex);
                    return;
                }
            }
        }
    }

    /**
     * 获取收藏夹列表参数
     */
    public RequestBody getListParams() {
        // The body is always an empty JSON object.
        JSONObject json = new JSONObject();
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 获取收藏题目最新数据
     */
    public RequestBody getDetailParams() {
        return getDetailParams(choiceIndex);
    }

    /**
     * 获取收藏题目最新数据
     *
     * @param isNext 是否获取下一题
     */
    public RequestBody getDetailParams(boolean isNext) {
        // Computes the neighbor without moving choiceIndex; for example, index 0 with isNext false
        // gives -1, which yields an empty idList.
        int index = choiceIndex;
        if (isNext) {
            index++;
        } else {
            index--;
        }
        return getDetailParams(index);
    }

    /**
     * 获取收藏题目最新数据
     */
    public RequestBody getDetailParams(int index) {
        JSONObject json = new JSONObject();
        try {
            JSONArray json_idList = new JSONArray();
            // An out-of-range index or empty list sends "idList": [] instead of throwing.
            if (ListUtils.isNotEmpty(questionIdList) && index >= 0 && index < questionIdList.size()) {
                json_idList.put(questionIdList.get(index));
            }
            json.put("idList", json_idList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * questionEntity must be non-null, since getId and getName are called on it directly.
     */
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

}
