/*
 * Retrofit calls for videos: learning detail, settings, the curriculum tree, one video's detail,
 * and saving records and durations. Every call emits the raw response text for the caller to
 * parse.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CurriculumApi {

    @POST("api/video/learning-detail")
    Observable<String> getLearningDetail(@Body RequestBody body);

    /**
     * Same request as getLearningDetail under another name.
     */
    @POST("api/video/learning-detail")
    Observable<String> getVideoConfig(@Body RequestBody body);

    @GET("api/video/settings")
    Observable<String> listSystemSettings();

    /**
     * Same GET as listSystemSettings.
     */
    @GET("api/video/settings")
    Observable<String> getSystemConfig();

    @POST("api/video/tree")
    Observable<String> getCurriculumTree(@Body RequestBody body);

    /**
     * videoId is sent as the query parameter id.
     */
    @GET("api/video/detail")
    Observable<String> getCurriculumDetail(@Query("id") String videoId);

    @POST("api/video/record")
    Observable<String> saveLearningRecord(@Body RequestBody body);

    @POST("api/video/duration")
    Observable<String> submitLearningDuration(@Body RequestBody body);
}
