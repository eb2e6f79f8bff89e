package param;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class ParamUtils {

    private ParamUtils() {
    }

    /**
     * Body of CurriculumApi.getVideoConfig: {"videoId": videoId}.
     */
    public static RequestBody toParam(Object videoId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("videoId", videoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }
}
