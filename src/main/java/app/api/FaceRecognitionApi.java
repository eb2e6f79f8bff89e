/*
 * Retrofit calls for face comparison and file upload. Uploads send a multipart body and the
 * comparison sends a plain request body; all emit the raw response text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FaceRecognitionApi {

    @POST("api/face/compare")
    Observable<String> getFaceMatchInfo(@Body RequestBody body);

    /**
     * Same request as getFaceMatchInfo.
     */
    @POST("api/face/compare")
    Observable<String> compareFaces(@Body RequestBody body);

    @POST("api/file/upload")
    Observable<String> upload(@Body MultipartBody body);

    /**
     * Same path and body as upload.
     */
    @POST("api/file/upload")
    Observable<String> uploadFile(@Body MultipartBody body);

    @POST("api/file/upload-base64")
    Observable<String> uploadBase64(@Body MultipartBody body);
}
