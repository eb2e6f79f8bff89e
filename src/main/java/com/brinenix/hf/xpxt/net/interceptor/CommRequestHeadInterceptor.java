/*
 * Adds an Authorization header to outgoing requests, except upload and Baidu AIP calls, taking the
 * token from the logged-in user. A request that already carries a non-empty Authorization header
 * is sent unchanged, so a per-call token wins over the stored one.
 */
package com.brinenix.hf.xpxt.net.interceptor;

import android.text.TextUtils;

import com.galmevex.xpxt.application.XPXTApp;
import app.util.StringUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CommRequestHeadInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        if (isOurDomain(chain.request().url().toString())) {
            String userToken = null;
            if (XPXTApp.isLoggedIn()) {
                userToken = XPXTApp.getUserInfo().getAuthorization();
            }
            Request originRequest = chain.request();
            String originUserToken = originRequest.header("Authorization");

            if (!TextUtils.isEmpty(originUserToken)) {
                return chain.proceed(originRequest);
            }
            // With no valid user, the token is still null at this point and is passed to
            // StringUtils.orEmpty as it is.
            Request request = chain.request().newBuilder()
                    .addHeader("Authorization", StringUtils.orEmpty(userToken))
                    .build();
            return chain.proceed(request);
        }
            return chain.proceed(chain.request());
    }

    /**
     * Matching is by substring anywhere in the full URL, so any URL containing either fragment is
     * excluded from header injection.
     */
    private boolean isOurDomain(String url) {
        return !url.contains("/api-user/sys/file/upload")
                && !url.contains("https://aip.baidubce.com/");
    }

}
