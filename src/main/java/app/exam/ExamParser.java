/*
 * Turns exam JSON response bodies into model objects using org.json. Both methods require a
 * top-level "data" object and throw JSONException when it is absent or the text is not JSON.
 * Fields inside data are read with opt methods, so missing values become defaults rather than
 * errors.
 */
package app.exam;

import com.galmevex.xpxt.model.myexam.MyExamCountEntity;
import com.galmevex.xpxt.model.myexam.MyExamEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamParser {

    public static MyExamCountEntity parseExamCount(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        JSONObject data = jo.getJSONObject("data");
        MyExamCountEntity entity = new MyExamCountEntity();
        // optInt gives 0 for a missing or non-numeric key, so an empty data object yields a count
        // entity whose three values are all 0.
        entity.setMaxGrade(data.optInt("maxGrade"));
        entity.setPassCount(data.optInt("passCount"));
        entity.setTotal(data.optInt("total"));
        return entity;
    }

    public static List<MyExamEntity> parseExamList(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        JSONObject data = jo.getJSONObject("data");
        List<MyExamEntity> list = new ArrayList<>();
        JSONArray array = data.optJSONArray("records");
        // A missing or empty records array returns an empty list, never null.
        if (array != null && array.length() > 0) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                // getJSONObject throws JSONException if an element of records is not an object,
                // which aborts the whole parse.
                JSONObject obj = array.getJSONObject(i);
                MyExamEntity item = new MyExamEntity();
                item.setId(obj.optString("id"));
                item.setSubject(obj.optString("subject"));
                item.setUsedTime(obj.optString("usedTime"));
                item.setExamNum(obj.optString("examNum"));
                item.setExamGrade(obj.optString("examGrade"));
                item.setCreateTime(obj.optString("createTime"));
                list.add(item);
            }
        }
        return list;
    }
}
