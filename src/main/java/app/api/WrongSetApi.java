/*
 * Retrofit calls for wrong-answer sets: one paged by the query parameters current and size, and
 * one unpaged that takes only a body.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface WrongSetApi {

    @POST("api/wrong/page")
    Observable<String> listWrongSets(@Body RequestBody body, @Query("current") String current, @Query("size") String size);

    @POST("api/wrong/ids")
    Observable<String> listWrongSetsApp(@Body RequestBody body);
}
