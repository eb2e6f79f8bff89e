package param;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class ParamUtils {

    private ParamUtils() {
    }

    /**
     * Body of CurriculumApi.getVideoConfig, the learning detail of the subject being signed in:
     * {"subjectType": subjectType}.
     */
    public static RequestBody toParam(Object subjectType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("subjectType", subjectType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }
}
