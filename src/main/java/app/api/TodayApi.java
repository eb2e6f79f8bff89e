/*
 * A Retrofit call that POSTs a body for today's learning detail and emits raw text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TodayApi {

    @POST("api/learn/today")
    Observable<String> getTodayDetail(@Body RequestBody body);
}
