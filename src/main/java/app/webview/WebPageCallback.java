/*
 * Receives page start, page finish and main-frame error events forwarded by CustomWebView's
 * PageClient.
 */
package app.webview;

import com.tencent.smtt.sdk.WebView;

public interface WebPageCallback {
    void onPageError(WebView webView, String url, int errorCode, String description);

    void onPageFinished(WebView webView, String str);

    void onPageStarted(WebView webView, String str);
}
