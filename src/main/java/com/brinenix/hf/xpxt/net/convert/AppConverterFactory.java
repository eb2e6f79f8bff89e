package com.brinenix.hf.xpxt.net.convert;

import com.google.gson.Gson;
import com.brinenix.hf.xpxt.net.json.MResponse;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns a JSON body into MResponse after the code check in MTypeResponseBodyConverter; every
 * other type is left to the next factory.
 */
public final class AppConverterFactory extends Converter.Factory {

    private final Gson gson;

    private AppConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static AppConverterFactory create() {
        return new AppConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type == MResponse.class) {
            return new MTypeResponseBodyConverter<MResponse>(gson);
        }
        return null;
    }
}
