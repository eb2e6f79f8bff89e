package com.brinenix.hf.xpxt.net.exception;

import java.io.IOException;

/**
 * 响应码非2xx时由HttpStatusErrorInterceptor抛出
 */
public class HttpStatusException extends IOException {

    private final int statusCode;

    /**
     * Kept only for a 401 response, whose msg is shown; null otherwise.
     */
    private final String rawData;

    public HttpStatusException(int statusCode, String message, String rawData) {
        super(message);
        this.statusCode = statusCode;
        this.rawData = rawData;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRawData() {
        return rawData;
    }
}
