/*
 * Retrofit calls for question practice: reading records and question ids, listing questions,
 * adding or clearing a practice record, counting exercises, and adding or cancelling a collected
 * question. None of them is paged; each POSTs a request body and emits the raw response text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PracticeApi {

    @POST("api/practice/records")
    Observable<String> getStudentRecord(@Body RequestBody body);

    @POST("api/practice/ids")
    Observable<String> listPractice(@Body RequestBody body);

    @POST("api/question/list")
    Observable<String> listQuestions(@Body RequestBody body);

    @POST("api/practice/record")
    Observable<String> addRecord(@Body RequestBody body);

    @POST("api/practice/record/clear")
    Observable<String> clearRecord(@Body RequestBody body);

    @POST("api/practice/continue-ids")
    Observable<String> getQuestionIds(@Body RequestBody body);

    @POST("api/practice/count")
    Observable<String> getExerciseCount(@Body RequestBody body);

    @POST("api/collection/add")
    Observable<String> addCollection(@Body RequestBody body);

    @POST("api/collection/cancel")
    Observable<String> cancelCollection(@Body RequestBody body);
}
