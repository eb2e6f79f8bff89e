/*
 * Status part of a response body; a code counts as valid only when it equals CODE_SUCCESS.
 */
package com.brinenix.hf.xpxt.net.json;

/**
 * 接口返回数据的状态部分: {"code":200,"msg":".."}
 */
public class ResponseDataStatus {

    /**
     * 成功码
     */
    public static final int CODE_SUCCESS = 200;

    private int code;

    private String msg;

    /**
     * Strict equality, so 201 is invalid too.
     */
    public boolean isCodeValid() {
        return code == CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }
}
