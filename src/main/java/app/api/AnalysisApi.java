/*
 * Retrofit declarations for paged lists: each method POSTs a request body, puts the page in the
 * query parameters current and size, and emits the raw response text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AnalysisApi {

    @POST("api/news/page")
    Observable<String> listNews(@Body RequestBody body, @Query("current") String current, @Query("size") String size);

    /**
     * Same path and parameters as listNews.
     */
    @POST("api/news/page")
    Observable<String> getNewsList(@Body RequestBody body, @Query("current") String current, @Query("size") String size);

    @POST("api/notice/page")
    Observable<String> getNoticeList(@Body RequestBody body, @Query("current") String current, @Query("size") String size);

    /**
     * Same path and parameters as getNoticeList.
     */
    @POST("api/notice/page")
    Observable<String> listPublicStudents(@Body RequestBody body, @Query("current") String current, @Query("size") String size);
}
