/*
 * Receives load start, load finish and main-frame errors from MSimpleWebView; errCode is an engine
 * error code or an HTTP status.
 */
package com.brinenix.hf.xpxt.h5.layout;

import com.tencent.smtt.sdk.WebView;

public interface MWebViewCallback {

    void onError(WebView webView, String url, int errCode, String errTip);

    void onStartLoad(WebView webView, String url);

    void onFinishLoad(WebView webView, String url);

}
