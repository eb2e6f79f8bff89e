/*
 * Parses server JSON envelopes whose payload sits under a data key into app models using org.json,
 * plus helpers that normalise image paths and numbers. parserConfig walks a list of dictionary
 * groups and copies selected values into a Config. parserQrCode reuses parserImageUrl to build an
 * absolute picture URL. A missing data key throws JSONException to the caller, while a missing
 * field inside an object becomes an empty string through optString.
 */
package com.brinenix.hf.xpxt.net.json.comm;

import android.text.TextUtils;

import com.brinenix.hf.xpxt.helper.Helper;
import com.brinenix.hf.xpxt.model.Config;
import com.brinenix.hf.xpxt.model.comm.H5Entity;
import com.brinenix.hf.xpxt.model.comm.VersionInfo;
import com.brinenix.hf.xpxt.net.NetConst;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommJson {


    /**
     * Each entry in data is a group with a code and a list of label/value pairs. The code selects
     * which Config fields the pairs fill, and unknown codes are skipped. An empty data array
     * returns a Config with its default fields.
     */
    public static Config parserConfig(String json) throws JSONException {
        JSONArray json_data = new JSONObject(json).getJSONArray("data");

        Config config = new Config();

        if (json_data.length() > 0) {
            int len = json_data.length();
            for (int i = 0; i < len; i++) {
                JSONObject json_item = json_data.getJSONObject(i);

                String code = json_item.optString("code");
                // getJSONArray throws JSONException if any group lacks a list array, even a group
                // with an unrecognised code, and this aborts the whole parse.
                JSONArray json_values = json_item.getJSONArray("list");

                switch (code) {
                    case "sex_type":
                        // 性别
                        if (json_values.length() > 0) {
                            int jlen = json_values.length();
                            for (int j = 0; j < jlen; j++) {
                                JSONObject json_v = json_values.getJSONObject(j);
                                String label = json_v.optString("label");
                                String value = json_v.optString("value");
                                // Labels are matched exactly. If a label repeats, the last pair
                                // wins, and a group without a matching label leaves that field
                                // unset.
                                if ("女性".equals(label)) {
                                    config.womenValue = value;
                                } else if ("男性".equals(label)) {
                                    config.manValue = value;
                                }
                            }
                        }
                        break;
                    case "is_true":
                        // 是/否
                        if (json_values.length() > 0) {
                            int jlen = json_values.length();
                            for (int j = 0; j < jlen; j++) {
                                JSONObject json_v = json_values.getJSONObject(j);
                                String label = json_v.optString("label");
                                String value = json_v.optString("value");
                                if ("是".equals(label)) {
                                    config.trueValue = value;
                                } else if ("否".equals(label)) {
                                    config.falseValue = value;
                                }
                            }
                        }
                        break;
                    case "question_type":
                        // 类型
                        if (json_values.length() > 0) {
                            int jlen = json_values.length();
                            for (int j = 0; j < jlen; j++) {
                                JSONObject json_v = json_values.getJSONObject(j);
                                String label = json_v.optString("label");
                                String value = json_v.optString("value");
                                if ("判断".equals(label)) {
                                    // 判断题
                                    config.answerTrueOrFalseValue = value;
                                } else if ("单选".equals(label)) {
                                    // 单选
                                    config.answerOneValue = value;
                                } else if ("多选".equals(label)) {
                                    // 多选
                                    config.answerMultiValue = value;
                                }
                            }
                        }
                        break;
                    case "subject_type":
                        // 科目
                        if (json_values.length() > 0) {
                            int jlen = json_values.length();
                            for (int j = 0; j < jlen; j++) {
                                JSONObject json_v = json_values.getJSONObject(j);
                                String label = json_v.optString("label");
                                String value = json_v.optString("value");
                                // Subjects are mapped by position, not by label: the first pair
                                // fills the subject-one fields and the second fills the
                                // subject-four fields. Any further pairs are ignored.
                                if (j == 0) {
                                    config.subjectOneNameValue = label;
                                    config.subjectOneValue = value;
                                } else if (j == 1) {
                                    config.subjectFourNameValue = label;
                                    config.subjectFourValue = value;
                                }
                            }
                        }
                        break;
                    case "driving_type":
                        // 驾驶类别
                        if (json_values.length() > 0) {
                            int jlen = json_values.length();

                            for (int j = 0; j < jlen; j++) {
                                JSONObject json_v = json_values.getJSONObject(j);
                                String label = json_v.optString("label");
                                String value = json_v.optString("value");
                                // Both lookups are kept, so a label A with value 3 is stored as A
                                // to 3 in drivingValues and as 3 to A in drivingValues2; a pair
                                // with either side empty is dropped.
                                if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(value)) {
                                    config.drivingValues.put(label, value);
                                    config.drivingValues2.put(value, label);
                                }
                            }

                        }
                        break;
                }

            }
        }
        return config;
    }

    /**
     * 解析H5页面的标题和内容
     **/
    public static H5Entity parserH5(String json) throws JSONException {
        // getJSONObject throws if data is missing or is not an object; an absent title or content
        // becomes an empty string.
        JSONObject json_data = new JSONObject(json).getJSONObject("data");

        H5Entity entity = new H5Entity();
        entity.setTitle(json_data.optString("title"));
        entity.setBody(json_data.optString("content"));

        return entity;
    }

    /**
     * 解析二维码
     **/
    public static String parserQrCode(String json) throws JSONException {
        // An absent picturePath becomes an empty string, which parserImageUrl turns into null.
        String s = new JSONObject(json).getJSONObject("data").optString("picturePath");
        return CommJson.parserImageUrl(s);
    }

    /**
     * 解析版本信息
     **/
    public static VersionInfo parserNewVersion(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");

        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setUploadPath(json_data.optString("uploadPath"));
        versionInfo.setVersionNumber(json_data.optString("versionNumber"));
        // Unlike the other fields, the current version is read from the installed app rather than
        // from the response.
        versionInfo.setCurrentVersionNumber(Helper.System.getAppVersionName());

        return versionInfo;
    }

    /**
     * 解析图片路径
     **/
    public static String parserImageUrl(String url) {
        // The literal text null, in any letter case, is treated like an empty path and yields
        // null.
        if (TextUtils.isEmpty(url) || "null".equalsIgnoreCase(url)) {
            return null;
        }
        // Any value starting with http, which includes https, is returned unchanged as already
        // absolute.
        if (url.startsWith("http") || url.startsWith("https")) {
            return url;
        }
        // Relative paths get exactly one joining slash: both /img/a.png and img/a.png become
        // IMAGE_BASE_URL followed by /img/a.png.
        if (url.startsWith("/")) {
            return NetConst.IMAGE_BASE_URL + url;
        }
        return NetConst.IMAGE_BASE_URL + "/" + url;
    }

    /**
     * Returns def for null, empty or non-numeric input. For example, "3.5" gives 3.5, while "abc"
     * logs the stack trace and gives def.
     */
    public static double parserDouble(String d, double def) {
        if (TextUtils.isEmpty(d)) {
            return def;
        }
        double value;
        try {
            value = Double.parseDouble(d);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            value = def;
        }
        return value;
    }

    /**
     * 获取401的对应的提示值
     **/
    public static String parserHttp401Msg(String json) {
        String s;
        try {
            // The msg field is used when present; a missing msg, or text that isn't a JSON object,
            // gives the generic 401 retry message.
            s = new JSONObject(json).optString("msg", "请求失败，请稍后重试(401)");
        } catch (JSONException e) {
            e.printStackTrace();
            s = "请求失败，请稍后重试(401)";
        }
        return s;
    }

}
