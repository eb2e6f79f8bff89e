/*
 * Retrofit calls for face-to-face teaching. Paged lists of plans, successful and failed orders,
 * and stations take the page as the query parameters current and size. Creating and cancelling an
 * order and reading a notice take only a body. Every call POSTs a request body and emits the raw
 * response text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface FaceTeachingApi {

    @POST("api/teaching/plan/page")
    Observable<String> listStudentOrders(@Body RequestBody body, @Query("current") String current, @Query("size") String size);

    @POST("api/teaching/order/create")
    Observable<String> createOrder(@Body RequestBody body);

    @POST("api/teaching/order/cancel")
    Observable<String> cancelOrder(@Body RequestBody body);

    @POST("api/teaching/order/success/page")
    Observable<String> querySuccessOrders(@Body RequestBody body, @Query("current") String current, @Query("size") String size);

    @POST("api/teaching/order/fail/page")
    Observable<String> queryFailOrders(@Body RequestBody body, @Query("current") String current, @Query("size") String size);

    @POST("api/teaching/notice")
    Observable<String> getFaceNoticeDetail(@Body RequestBody body);

    @POST("api/teaching/station/page")
    Observable<String> listTeachingStations(@Body RequestBody body, @Query("current") String current, @Query("size") String size);
}
