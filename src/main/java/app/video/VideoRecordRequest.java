/*
 * Builds the upload body for a video viewing record. The three fields are put into JSON, the JSON
 * text is encrypted with EncryptUtil and stripped of line breaks, and the result becomes the
 * single field videoLearningRecordStr of an outer JSON body sent as application/json.
 */
package app.video;

import android.util.Log;

import app.crypto.EncryptUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRecordRequest {
    public String videoId;
    public String subjectType;
    public String viewingTime;

    public VideoRecordRequest(String videoId, String subjectType, String viewingTime) {
        this.videoId = videoId;
        this.subjectType = subjectType;
        this.viewingTime = viewingTime;
    }

    public RequestBody toRequestBody() {
        JSONObject json = new JSONObject();
        // A JSONException is only printed, so the object may lack later fields and building still
        // continues.
        try {
            json.put("videoId", videoId);
            json.put("subjectType", subjectType);
            json.put("viewingTime", viewingTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("VideoId","同步记录：" + json);
        String jsonStr = json.toString();
        String encryptedStr = EncryptUtil.encrypt(jsonStr);
        // Removes any line breaks from the encrypted text so it sits as one plain JSON string
        // value.
        encryptedStr = encryptedStr.replace("\n", "");
        Log.e("VideoId","同步记录加密：" + encryptedStr);
        JSONObject jsonObject1 = new JSONObject();
        try {
            jsonObject1.put("videoLearningRecordStr", encryptedStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(
                MediaType.parse("application/json"), 
                jsonObject1.toString()
        );
    }
}
