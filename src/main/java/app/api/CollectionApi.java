/*
 * Retrofit calls for collections: one paged by the query parameters current and size, one unpaged
 * that takes only a body; both emit the raw response text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CollectionApi {

    @POST("api/collection/page")
    Observable<String> listCollections(@Body RequestBody body, @Query("current") String current, @Query("size") String size);

    @POST("api/collection/ids")
    Observable<String> listCollectionsApp(@Body RequestBody body);
}
