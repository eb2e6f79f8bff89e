/*
 * Turns JSON response bodies from the server into app objects and strings. Most parsers expect a
 * top-level "data" member and let a missing one surface to the caller as a JSONException.
 * parseErrorMessage and parseDoubleOrDefault fall back to a default instead of throwing. toFullUrl
 * turns relative picture paths into absolute addresses against the image base URL.
 * parseVersionInfo pairs the server's version with the installed version name.
 */
package app.parser;

import android.text.TextUtils;
import android.util.Log;

import com.galmevex.xpxt.model.Config;
import com.galmevex.xpxt.model.comm.H5Entity;
import com.galmevex.xpxt.model.comm.VersionInfo;

import app.network.ApiUrls;
import app.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * Returns the "msg" member, or the fixed fallback text both when the member is absent and when
     * the body is not a JSON object.
     */
    public static String parseErrorMessage(String json){
        try {
            return new JSONObject(json).optString("msg", "请求失败，请稍后重试(401)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "请求失败，请稍后重试(401)";
    }

    /**
     * Each element of the "data" array names a dictionary by "code" and carries its entries in
     * "list". A missing "list" throws, and unknown codes are skipped, so the returned Config keeps
     * its defaults for them.
     */
    public static Config parseConfig(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        Config config = new Config();
        if(jsonArray.length() > 0){
            int length = jsonArray.length();
            for(int i = 0;i < length;i++){
                JSONObject item = jsonArray.getJSONObject(i);
                String code = item.optString("code");
                JSONArray jArr = item.getJSONArray("list");
                switch (code){
                    case "subject_type":
                        if(jArr.length() > 0){
                            int l = jArr.length();
                            for(int j = 0;j < l;j++){
                                JSONObject jo = jArr.getJSONObject(j);
                                String label = jo.optString("label");
                                String value = jo.optString("value");
                                // Position, not label, decides the mapping: the first entry fills
                                // the subject-one fields, the second fills the subject-four
                                // fields, and any further entries are ignored.
                                if(j == 0){
                                    config.subjectOneNameValue = label;
                                    config.subjectOneValue = value;
                                }else if(j == 1){
                                    config.subjectFourNameValue = label;
                                    config.subjectFourValue = value;
                                }
                            }
                        }
                        break;
                    case "question_type":
                        if(jArr.length() > 0){
                            int l = jArr.length();
                            for(int j = 0;j < l;j++){
                                JSONObject jo = jArr.getJSONObject(j);
                                String label = jo.optString("label");
                                String value = jo.optString("value");
                                // Question types are matched by exact label text, so an entry with
                                // any other label leaves every field unchanged, and if a label
                                // appears twice the last value wins.
                                if("判断".equals(label)){
                                    config.answerTrueOrFalseValue = value;
                                }else if("单选".equals(label)){
                                    config.answerOneValue = value;
                                }else if("多选".equals(label)){
                                    config.answerMultiValue = value;
                                }
                            }
                        }
                        break;
                    case "driving_type":
                        if(jArr.length() > 0){
                            int l = jArr.length();
                            for(int j = 0;j < l;j++){
                                JSONObject jo = jArr.getJSONObject(j);
                                String label = jo.optString("label");
                                String value = jo.optString("value");
                                // Entries with an empty label or value are dropped. The two maps
                                // give lookups in both directions: label A with value 1 puts A to
                                // 1 in drivingValues and 1 to A in drivingValues2, and a repeated
                                // key overwrites the earlier pair.
                                if(!TextUtils.isEmpty(label) && !TextUtils.isEmpty(value)){
                                    config.drivingValues.put(label,value);
                                    config.drivingValues2.put(value,label);
                                }
                            }
                        }
                        break;
                    case "sex_type":
                        if(jArr.length() > 0){
                            int l = jArr.length();
                            for(int j = 0;j < l;j++){
                                JSONObject jo = jArr.getJSONObject(j);
                                String label = jo.optString("label");
                                String value = jo.optString("value");
                                if("女性".equals(label)){
                                    config.womenValue = value;
                                }else if("男性".equals(label)){
                                    config.manValue = value;
                                }
                            }
                        }
                        break;
                    case "is_true":
                        if(jArr.length() > 0){
                            int l = jArr.length();
                            for(int j = 0;j < l;j++){
                                JSONObject jo = jArr.getJSONObject(j);
                                String label = jo.optString("label");
                                String value = jo.optString("value");
                                // Uses the same exact-label matching as the question types; labels
                                // other than the two expected ones are ignored.
                                if("是".equals(label)){
                                    config.trueValue = value;
                                }else if("否".equals(label)){
                                    config.falseValue = value;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        return config;
    }

    public static String parsePictureUrl(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject jObj = jsonObject.getJSONObject("data");
        // optString gives an empty string when "picturePath" is absent, and toFullUrl turns that
        // into null.
        String picturePath = jObj.optString("picturePath");
        return toFullUrl(picturePath);
    }

    public static H5Entity parseH5Entity(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject jObj = jsonObject.getJSONObject("data");
        H5Entity entity = new H5Entity();
        entity.setTitle(jObj.optString("title"));
        entity.setBody(jObj.optString("content"));
        return entity;
    }

    public static String toFullUrl(String url){
        // Null, empty or the literal text null in any letter case yields null rather than a URL.
        if(TextUtils.isEmpty(url)||"null".equalsIgnoreCase(url)){
            return null;
        }

        // Values already starting with http are returned unchanged; every https value also matches
        // the first test.
        if(url.startsWith("http")||url.startsWith("https")){
            return url;
        }

        // Otherwise exactly one slash joins the base and the path: both "/a.png" and "a.png"
        // become imgUrl followed by "/a.png".
        if(url.startsWith("/")){
            return ApiUrls.imgUrl+url;
        }else {
            return ApiUrls.imgUrl+"/"+url;
        }
    }
    /**
     * Returns defValue for null or empty input and for text that Double.parseDouble rejects; for
     * example, ("2.5", 0) gives 2.5 while ("abc", 0) gives 0.
     */
    public static double parseDoubleOrDefault(String string,double defValue){
        if(TextUtils.isEmpty(string)){
            return defValue;
        }else {
            double d = defValue;
            try {
                d = Double.parseDouble(string);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return d;
        }
    }

    public static VersionInfo parseVersionInfo(String json) throws JSONException {
        Log.e("aa","parserNewVersion:"+json);
        JSONObject jsonObject = new JSONObject(json);
        JSONObject jObj = jsonObject.getJSONObject("data");
        VersionInfo info = new VersionInfo();
        // Through optString, missing members become empty strings rather than null.
        String path = jObj.optString("uploadPath");
        info.setUploadPath(path);
        info.setVersionNumber(jObj.optString("versionNumber"));
        // The installed app's version name is stored next to the server's versionNumber in the
        // same VersionInfo.
        info.setCurrentVersionNumber(SystemUtils.getVersionName());
        return info;
    }
}
