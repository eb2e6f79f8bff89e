/*
 * Builds one-key JSON bodies sent as application/json; each public factory passes a fixed key and
 * its value through the shared json helper.
 */
package request;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * JSON request bodies of the video-learning calls.
 */
public final class RequestBodyFactory {

    private RequestBodyFactory() {
    }

    private static RequestBody json(String key, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            // With a null value, put leaves the key out, so the body becomes {}.
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Body of CurriculumApi.getLearningDetail: {"subjectType": subject}.
     */
    public static RequestBody forSubjectQuery(String subject) {
        // Subject "math" gives {"subjectType":"math"}.
        return json("subjectType", subject);
    }

    /**
     * Body of CurriculumApi.getCurriculumTree: {"subjectType": subject}.
     */
    public static RequestBody forSubjectId(String subject) {
        // Same body as forSubjectQuery, though it goes to a different call.
        return json("subjectType", subject);
    }

    /**
     * Body of TodayApi.getTodayDetail: {"dto":"VideoLearningTodayDetailVo"}.
     */
    public static RequestBody createRequestBody() {
        return json("dto", "VideoLearningTodayDetailVo");
    }
}
