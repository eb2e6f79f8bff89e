/*
 * Unchecked exception for a body that cannot be parsed as JSON, holding the message and raw body.
 */
package com.brinenix.hf.xpxt.net.exception;

/**
 * 接口返回的数据不是可解析的json
 */
public class ResponseJsonParseException extends RuntimeException {

    private final String rawData;

    public ResponseJsonParseException(String message, String rawData) {
        super(message);
        this.rawData = rawData;
    }
}
