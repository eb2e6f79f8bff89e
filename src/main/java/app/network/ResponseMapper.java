package app.network;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brinenix.hf.xpxt.net.exception.ResponseJsonCodeException;
import com.brinenix.hf.xpxt.net.exception.ResponseJsonParseException;
import com.brinenix.hf.xpxt.net.json.ResponseDataStatus;

/**
 * 描述： 检查接口返回的code
 */
public class ResponseMapper {

    private static final Gson gson = new Gson();

    /**
     * Checks the envelope {"code","msg","data"} and hands the whole JSON on, since every parser
     * reads "data" itself.
     *
     * @param json 接口返回的数据
     * @return json
     */
    public static String extract(String json) {
        ResponseDataStatus responseDataStatus;
        try {
            responseDataStatus = gson.fromJson(json, ResponseDataStatus.class);
        } catch (JsonSyntaxException e) {
            throw new ResponseJsonParseException(e.getMessage(), json);
        }
        if (responseDataStatus == null) {
            throw new ResponseJsonParseException("json parser exception", json);
        }
        if (!responseDataStatus.isCodeValid()) {
            throw new ResponseJsonCodeException(responseDataStatus.getCode(), responseDataStatus.getMessage(), json);
        }
        return json;
    }
}
