/*
 * Keeps the navigation state of a question drill: a list of question ids, a cursor into it, the
 * current question and the exercise record list. resetIdList places the cursor at -1, before the
 * first id, so the first advance lands on index 0. buildIdListRequest asks for the neighbour of
 * the cursor without moving it; navigate moves the cursor afterwards within the list's bounds. The
 * other builders turn drill settings, a question or an answer into JSON request bodies.
 */
package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseDrillsIntentData;
import com.galmevex.xpxt.model.rentevel.ExerciseRecordList;

import app.util.ListUtils;
import app.util.StringUtils;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenteVelViewModel extends AndroidViewModel {

    /**
     * 练习记录列表
     */
    public ExerciseRecordList recordList;

    /**
     * 题目ID列表
     */
    public List<String> idList;

    /**
     * 当前题目序号
     */
    public int index;

    /**
     * 当前题目实体
     */
    public RenteVelEntity currentEntity;

    public RenteVelViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The mode is converted with String.valueOf, so it is sent as a string alongside driving type
     * and subject.
     */
    public RequestBody buildStartRequest(ExerciseDrillsIntentData data) {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("drivingType", StringUtils.orEmpty(data.getDrivingType()));
            requestObj.put("practiceMode", StringUtils.orEmpty(String.valueOf(data.getMode())));
            requestObj.put("subject", StringUtils.orEmpty(data.getSubject()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), requestObj.toString());
    }

    public RequestBody buildSubjectRequest(ExerciseDrillsIntentData data) {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("subject", StringUtils.orEmpty(data.getSubject()));
            requestObj.put("drivingType", StringUtils.orEmpty(data.getDrivingType()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), requestObj.toString());
    }

    public RequestBody buildQuestionRequest(RenteVelEntity entity) {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("questionId", StringUtils.orEmpty(entity.getId()));
            requestObj.put("questionName", StringUtils.orEmpty(entity.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), requestObj.toString());
    }

    /**
     * isAnswer carries the configured true or false value from isCorrect, studentAnswer takes
     * element 1 of getAnswerNames, and appTag is always "app".
     */
    public RequestBody buildAnswerRequest(RenteVelEntity entity) {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("isAnswer", entity.isCorrect() ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
            requestObj.put("questionId", StringUtils.orEmpty(entity.getId()));
            requestObj.put("studentAnswer", StringUtils.orEmpty(entity.getAnswerNames()[1]));
            requestObj.put("studentId", StringUtils.orEmpty(XPXTApp.getUserInfo().getId()));
            requestObj.put("appTag", "app");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), requestObj.toString());
    }

    /**
     * The array holds at most one id: the neighbour at index plus or minus one. After a reset
     * (index -1) going forward asks for element 0, while going back from index 0 gives -1 and an
     * empty array.
     */
    public RequestBody buildIdListRequest(boolean forward) {
        JSONObject requestObj = new JSONObject();
        try {
            JSONArray ja = new JSONArray();
            int targetIndex = forward ? index + 1 : index - 1;
            if (ListUtils.isNotEmpty(idList) && targetIndex >= 0 && targetIndex < idList.size()) {
                ja.put(idList.get(targetIndex));
            }
            requestObj.put("idList", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), requestObj.toString());
    }

    /**
     * Index -1 marks the position before the first id.
     */
    public void resetIdList(List<String> ids) {
        setIdList(ids);
        setIndex(-1);
    }

    public void navigate(boolean forward) {
        if (forward) {
            advance();
        } else {
            retreat();
        }
    }

    /**
     * A null or empty list counts as last, so nothing moves; with three ids the cursor stops at 2.
     */
    public void advance() {
        if (isLast()) {
            return;
        }
        index++;
    }

    /**
     * Stops once the cursor reaches 0.
     */
    public void retreat() {
        if (isFirst()) {
            return;
        }
        index--;
    }

    public boolean isFirst() {
        return idList == null || idList.size() <= 0 || index == 0;
    }

    /**
     * True from index size minus one upward, for example index 2 of three ids, and always for a
     * null or empty list.
     */
    public boolean isLast() {
        return idList == null || idList.size() <= 0 || index >= idList.size() - 1;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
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

    public RenteVelEntity getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(RenteVelEntity currentEntity) {
        this.currentEntity = currentEntity;
    }
}
