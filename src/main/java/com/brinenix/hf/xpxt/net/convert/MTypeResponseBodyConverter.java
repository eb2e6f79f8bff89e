/*
 * Turns a raw response body into a result in two passes over the same text. Gson first reads it as
 * ResponseDataStatus to check the status code, and only when that code is valid is the string
 * wrapped in MResponse. Unparseable or empty JSON raises ResponseJsonParseException and an invalid
 * code raises ResponseJsonCodeException, both carrying the raw text.
 */
package com.brinenix.hf.xpxt.net.convert;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brinenix.hf.xpxt.net.exception.ResponseJsonCodeException;
import com.brinenix.hf.xpxt.net.exception.ResponseJsonParseException;
import com.brinenix.hf.xpxt.net.json.MResponse;
import com.brinenix.hf.xpxt.net.json.ResponseDataStatus;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class MTypeResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;

    MTypeResponseBodyConverter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // The body can be read only once, so the text is kept and reused for both the status check
        // and the final wrapper.
        String response = value.string();
        ResponseDataStatus responseDataStatus;
        // 先检查code是否正常
        try {
            responseDataStatus = gson.fromJson(response, ResponseDataStatus.class);
        } catch (JsonSyntaxException e) {
            throw new ResponseJsonParseException(e.getMessage(), response);
        } finally {
            value.close();
        }
        if (responseDataStatus == null) {
            throw new ResponseJsonParseException("json parser exception", response);
        }

        if (!responseDataStatus.isCodeValid()) {
            value.close();
            throw new ResponseJsonCodeException(responseDataStatus.getCode(), responseDataStatus.getMessage(), response);
        }

        // code是正常响应， 解析结构体
        T result ;
        try {
            // The cast is unchecked, so callers must declare T as MResponse or a supertype of it.
            result = (T) new MResponse(response);
        } finally {
            value.close();
        }
        return result;
    }
}
