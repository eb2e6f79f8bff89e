/*
 * Retrofit calls for the dictionary config, the version detail and a QR code. Only the QR code
 * call sends a body; each emits raw text.
 */
package app.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SystemApi {

    @GET("api/system/dict")
    Observable<String> getConfig();

    @GET("api/system/version")
    Observable<String> getVersionDetail();

    @POST("api/system/qrcode")
    Observable<String> getQrCode(@Body RequestBody body);
}
