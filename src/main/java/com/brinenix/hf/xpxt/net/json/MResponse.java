package com.brinenix.hf.xpxt.net.json;

/**
 * 接口返回的数据, code已由MTypeResponseBodyConverter检查
 */
public class MResponse {

    /**
     * The whole body, e.g. {"code":200,"msg":"..","data":..}; the parsers read "data" themselves.
     */
    private final String rawData;

    public MResponse(String rawData) {
        this.rawData = rawData;
    }

    public String getRawData() {
        return rawData;
    }
}
