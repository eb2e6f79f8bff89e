/*
 * A Retrofit call that POSTs a body, puts the page in the query parameters current and size, and
 * emits the raw response text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CustomerServiceApi {

    @POST("api/service/contact/page")
    Observable<String> listCustomerService(@Body RequestBody body, @Query("current") String current, @Query("size") String size);
}
