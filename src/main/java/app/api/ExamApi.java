/*
 * Retrofit calls for exams: fetching questions, submitting an exam and reading one exam's detail
 * by id. Each emits the raw response text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ExamApi {

    @POST("api/exam/questions")
    Observable<String> listMockQuestions(@Body RequestBody body);

    @POST("api/exam/submit")
    Observable<String> addExam(@Body RequestBody body);

    @GET("api/exam/detail")
    Observable<String> getExamDetail(@Query("id") String examId);
}
