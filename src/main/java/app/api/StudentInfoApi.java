/*
 * One Retrofit GET for the student's detail, emitted as raw response text.
 */
package app.api;

import io.reactivex.Observable;
import retrofit2.http.GET;

public interface StudentInfoApi {

    @GET("api/student/detail")
    Observable<String> getStudentDetail();
}
