/*
 * A Retrofit call for a paged learning log: a POSTed body, the page in the query parameters
 * current and size, and raw text back.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DurationApi {

    @POST("api/learn/log/page")
    Observable<String> listDurations(@Body RequestBody body, @Query("current") String current, @Query("size") String size);
}
