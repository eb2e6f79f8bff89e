/*
 * Maps a failed request's Throwable to a user-facing Chinese message and can show it as a short
 * Toast. Network, timeout, HTTP status, server code and JSON errors each get their own branch.
 * Anything else yields an empty string, which processError treats as nothing to show. A server
 * code of 401 with an invalid access token also has side effects: it closes open screens through
 * EventBus, clears the stored user and opens the login screen.
 */
package com.brinenix.hf.xpxt.net.exception;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.galmevex.xpxt.activity.LauncherActivity;
import com.galmevex.xpxt.activity.LoginActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.event.ActivityFinish;
import app.util.StringUtils;
import app.parser.ResponseParser;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class ExceptionProcess {

    public static void processError(Context context, Throwable e) {
        processError(context, e, true);
    }

    public static void processError(Context context, Throwable e, boolean showToast) {
        String msg = getErrorMsg(context, e);
        if (showToast && !TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getErrorMsg(Context context, Throwable e) {
        // A host or connect failure gets the offline message only when there is no active
        // connection; with a connection present it falls through to the empty result.
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            if (!isConnected(context)) {
                return "网络不可用，请检查网络状态";
            }
        } else if (e instanceof SocketTimeoutException) {
            return "网络请求超时，请稍后再试";
        } else if (e instanceof HttpStatusException) {
            HttpStatusException exception = (HttpStatusException) e;
            int statusCode = exception.getStatusCode();
            // For example, 503 gives the server message and 404 gives the retry message with the
            // code. A 401 takes its message from the saved response body, and any code below 300
            // falls through to the empty result.
            if (statusCode >= 500) {
                return "服务器发生异常，请稍后重试";
            } else if (statusCode >= 300) {
                // 3xx 4xx 请求问题:请检查网络
                if (statusCode == 401) {
                    // 需要从 rawData 中解析msg
                    return ResponseParser.parseErrorMessage(exception.getRawData());
                }
                return String.format("请求失败，请稍后重试(%s)", statusCode);
            }
        } else if (e instanceof ResponseJsonCodeException) {
            ResponseJsonCodeException codeException = (ResponseJsonCodeException) e;
            if (codeException.getCode() == 401 && !TextUtils.isEmpty(codeException.getMessage())) {
                if (codeException.getMessage().contains("Invalid access token")) {
                    // code==401， msg 可能为： "msg": "Invalid access token: ..."
                    // 需要弹出跳转
                    if (!(context instanceof LoginActivity) && !(context instanceof LauncherActivity)) {
                        EventBus.getDefault().post(new ActivityFinish());
                        XPXTApp.setUser(null);
                        context.startActivity(LoginActivity.newIntent(context));
                        return StringUtils.orDefault(codeException.getMessage(), "请登录");
                    }
                }
            }
            return codeException.getMessage();
        } else if (e instanceof JSONException || e instanceof ResponseJsonParseException) {
            return "请求失败,请稍后重试";
        }
        return "";
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which isConnected treats as
        // offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
