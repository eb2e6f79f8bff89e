/*
 * Carries the non-success code a response body returned, with its msg as the exception message and
 * the raw body kept.
 */
package com.brinenix.hf.xpxt.net.exception;

/**
 * 接口返回的code不是成功码, message为接口返回的msg
 */
public class ResponseJsonCodeException extends RuntimeException {

    private final int code;

    private final String rawData;

    public ResponseJsonCodeException(int code, String message, String rawData) {
        super(message);
        this.code = code;
        this.rawData = rawData;
    }

    public int getCode() {
        return code;
    }
}
