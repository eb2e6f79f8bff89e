/*
 * Turns JSON response text from the server into app values: strings for a captcha, an OCR token
 * and an uploaded file path; User objects for the token, the account profile and the student
 * profile; an IdEntity from an ID-card OCR result; and a face comparison score. Each static method
 * builds a new org.json JSONObject from the whole response, and most read a nested "data" member.
 * Optional fields fall back to empty strings, while a missing required object raises
 * JSONException.
 */
package com.brinenix.hf.xpxt.net.json.user;

import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.model.comm.IdEntity;
import app.parser.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserJson {

    /**
     * 解析返回的验证码
     */
    public static String parserCaptchaCode(String retData) throws JSONException {
        // Returns an empty string when "data" is absent, so callers never get null from here.
        return new JSONObject(retData).optString("data");
    }

    /**
     * 解析登录成功后返回的token相关信息
     *
     * @param retData 接口返回的数据
     * @return token相关信息
     */
    public static User parserToken(String retData) throws JSONException {
        // getJSONObject throws JSONException when "data" is missing or is not an object; only the
        // two token fields of the new User are set.
        JSONObject json_access_token = new JSONObject(retData).getJSONObject("data");
        User user = new User();
        user.setTokenType(json_access_token.optString("token_type"));
        user.setAccessToken(json_access_token.optString("access_token"));
        return user;
    }

    public static User parserUserInfo(String retData) throws JSONException {
        JSONObject json_sysuser = new JSONObject(retData).getJSONObject("data");
        User user = new User();
        user.setId(json_sysuser.optString("id"));
        user.setName(json_sysuser.optString("name"));
        // The head image path from the response goes through ResponseParser.toFullUrl before it is
        // stored.
        user.setHeadImgUrl(ResponseParser.toFullUrl(json_sysuser.optString("headImgUrl")));
        user.setHeadImgStatus(json_sysuser.optString("headImgStatus"));
        user.setMobile(json_sysuser.optString("mobile"));
        user.setLoginFlag(json_sysuser.optString("loginFlag"));
        return user;
    }

    public static User parserStudentInfo(String retData) throws JSONException {
        // 解析学员信息
        JSONObject json_data = new JSONObject(retData).getJSONObject("data");
        User user = new User();
        // 驾驶模式
        user.setDrivingModel(json_data.optString("drivingModel"));
        // 驾校名称
        user.setDrivingSchoolName(json_data.optString("drivingSchoolName"));
        // 证件照地址
        user.setStudentPhotoAddress(json_data.optString("studentPhotoAddress"));
        user.setIdCard(json_data.optString("idCard"));
        return user;
    }


    public static String parserBaiduOcrToken(String retData) throws JSONException {
        return new JSONObject(retData).optString("data");
    }

    public static IdEntity parserIdInfo(String retData) throws JSONException {
        JSONObject json_words_result = new JSONObject(retData)
                .getJSONObject("words_result");
        // The ID fields sit under words_result, keyed by the Chinese labels for name and citizen
        // ID number, and each holds its text in "words"; getString makes a missing label throw
        // JSONException.
        String name = json_words_result.getJSONObject("姓名").getString("words");
        JSONObject json_numObj = json_words_result.getJSONObject("公民身份号码");
        String idNum = json_numObj.getString("words");
        return new IdEntity(name, idNum);
    }

    /**
     * 解析上传文件后返回的文件路径
     */
    public static String parserFilePath(String retData) throws JSONException {
        return new JSONObject(retData)
                .getJSONObject("data")
                .optString("path");
    }

    /**
     * 解析人脸比对的结果
     */
    public static float parserCompareResult(String retData) throws JSONException {
        // Here "data" holds a JSON document as a string, so it is read with getString and then
        // parsed a second time.
        String json_data_str = new JSONObject(retData).getString("data");
        // 人脸识别的结果数据复杂,此处只解析关键的结果
        JSONObject json_data = new JSONObject(json_data_str);
        // A missing or non-numeric result yields 0.
        return (float) json_data.optDouble("result", 0F);
    }
}
