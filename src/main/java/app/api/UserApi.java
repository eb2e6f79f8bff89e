/*
 * Retrofit calls for the account: captcha, current user and student detail, password change, reset
 * and SMS code, verification, head image, and identity-card OCR. Each emits the raw response text.
 */
package app.api;

import io.reactivex.Observable;
import java.util.Map;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UserApi {

    @GET("api/auth/captcha")
    Observable<String> getLoginCode(@Query("lastCode") String lastCode);

    @FormUrlEncoded
    @POST
    Observable<String> postForm(@Url String url, @FieldMap Map<String, String> fields);

    @GET("api/user/current")
    Observable<String> getCurrentUser();

    @GET("api/student/detail")
    Observable<String> getStudentInfoDetail();

    @POST("api/user/password/change")
    Observable<String> changePassword(@Body RequestBody body);

    @POST("api/user/verification")
    Observable<String> submitVerification(@Body RequestBody body);

    @POST("api/user/password/sms")
    Observable<String> sendSmsCode(@Body RequestBody body);

    @POST("api/user/password/reset")
    Observable<String> resetPassword(@Body RequestBody body);

    @POST("api/user/head-image")
    Observable<String> updateHeadImage(@Body RequestBody body);

    @GET("api/ocr/token")
    Observable<String> getOcrAccessToken();

    /**
     * The access token goes in the query, and the other fields go form-encoded in the body.
     */
    @FormUrlEncoded
    @POST("api/ocr/idcard")
    Observable<String> recognizeIdCard(@Query("access_token") String accessToken, @FieldMap Map<String, String> fields);
}
