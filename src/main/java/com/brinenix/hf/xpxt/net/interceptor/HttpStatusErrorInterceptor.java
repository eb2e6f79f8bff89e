/*
 * Turns every non-2xx response into a thrown HttpStatusException holding the status code and a
 * formatted message, so later stages only see successful responses.
 */
package com.brinenix.hf.xpxt.net.interceptor;

import com.brinenix.hf.xpxt.net.exception.HttpStatusException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 当响应码非2xx时，直接拦截
 */
public class HttpStatusErrorInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (!response.isSuccessful()) {
            String message = String.format("HTTP status code error, code=%s", response.code());
            String rawData = null;
            if (response.code() == 401) {
                // 保存数据 json
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // Only for 401 is the body read into rawData, which ExceptionProcess passes to
                    // ResponseParser to extract the server's message; other codes carry null.
                    rawData = responseBody.string();
                }
            }
            // The body is closed before throwing because the response is never returned for anyone
            // else to release it.
            ResponseBody errorBody = response.body();
            if (errorBody != null) {
                errorBody.close();
            }
            throw new HttpStatusException(response.code(), message, rawData);
        }
        return response;
    }
}
