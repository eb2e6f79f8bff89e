/*
 * Retrofit calls for mock exams: a total and a list paged by the query parameters current and
 * size. Each emits the raw response text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MockApi {

    @POST("api/exam/total")
    Observable<String> getMockTotal(@Body RequestBody body);

    @POST("api/exam/page")
    Observable<String> listMocks(@Body RequestBody body, @Query("current") String current, @Query("size") String size);

    /**
     * Same path and parameters as listMocks.
     */
    @POST("api/exam/page")
    Observable<String> getExamRecords(@Body RequestBody body, @Query("current") String current, @Query("size") String size);
}
