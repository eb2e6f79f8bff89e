/*
 * A WebView subclass on the Tencent X5 engine that configures itself in its constructor and routes
 * page events outward. PageClient forwards page start, page finish and main-frame errors to the
 * optional WebPageCallback set through setMWebViewCallback. It hands SSL errors to SslErrorDialogs
 * and sends every navigation to a new H5Activity. ChromeClient shows JavaScript alerts and
 * confirms as dialogs and grants storage quota. It also handles full-screen video by laying a
 * custom view over the activity's content frame, tracking it in fields shared between show and
 * hide. The full-screen path casts the context to Activity.
 */
package app.webview;

import app.ssl.SslErrorDialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.h5.MWebView;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class CustomWebView extends MWebView {
    /**
     * Optional listener; every use checks it for null, so when no listener is set the events are
     * dropped.
     */
    public WebPageCallback callback;

    public class PageClient extends WebViewClient {
        public PageClient() {
        }

        /**
         * Shared exit for every error path that reaches the listener.
         */
        public final void dispatchError(WebView webView, String url, boolean isMainFrame, int errorCode, String description) {
            if (callback != null) {
                callback.onPageError(webView, url, errorCode, description);
            }
        }

        @Override 
        public void onPageFinished(WebView webView, String url) {
            Log.d("MWebViewLayout", "[page finished] url:" + url);
            super.onPageFinished(webView, url);
            if (callback != null) {
                callback.onPageFinished(webView, url);
            }
        }

        @Override 
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            Log.d("MWebViewLayout", "[page start] url:" + url);
            super.onPageStarted(webView, url, bitmap);
            if (callback != null) {
                callback.onPageStarted(webView, url);
            }
        }

        /**
         * The legacy error callback carries no frame information, so it is always treated as a
         * main-frame error.
         */
        @Override 
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Log.d("MWebViewLayout", "[error] url:" + failingUrl + ", isMainFrame:true, errorCode:" + errorCode + ", errorMessage:" + description);
            super.onReceivedError(webView, errorCode, description, failingUrl);
            dispatchError(webView, failingUrl, true, errorCode, description);
        }

        @Override 
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            Log.d("MWebViewLayout", "[error] url:" + webResourceRequest.getUrl() + ", isMainFrame:" + webResourceRequest.isForMainFrame() + ", errorCode:" + webResourceError.getErrorCode() + ", errorMessage:" + webResourceError.getDescription());
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            // Failures of subresources such as images or scripts are only logged; only the main
            // document's failure reaches the listener.
            if (webResourceRequest.isForMainFrame()) {
                dispatchError(webView, webResourceRequest.getUrl().toString(), webResourceRequest.isForMainFrame(), webResourceError.getErrorCode(), webResourceError.getDescription().toString());
            }
        }

        @Override 
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            Log.d("MWebViewLayout", "[error] url:" + webResourceRequest.getUrl() + ", isMainFrame:" + webResourceRequest.isForMainFrame() + ", errorCode:" + webResourceResponse.getStatusCode() + ", errorMessage:" + webResourceResponse.getReasonPhrase());
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            // HTTP status errors follow the same main-frame rule, passing the status code and
            // reason phrase as errorCode and description.
            if (webResourceRequest.isForMainFrame()) {
                dispatchError(webView, webResourceRequest.getUrl().toString(), webResourceRequest.isForMainFrame(), webResourceResponse.getStatusCode(), webResourceResponse.getReasonPhrase());
            }
        }

        @Override 
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // super is not called, so what happens to the handler rests with SslErrorDialogs.
            SslErrorDialogs.showSslErrorDialog(CustomWebView.this.getContext(), sslErrorHandler, sslError);
        }

        @Override 
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Sends the request-based overload into the string one, so both routes open a new
            // activity.
            return shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
        }

        @Override 
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every link the page follows opens in a new H5Activity; returning true stops this
            // view from loading it itself.
            H5Activity.startActivityForUrl(CustomWebView.this.getContext(), url);
            return true;
        }
    }

    public CustomWebView(Context context) {
        this(context, null);
    }

    public CustomWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setScrollByWebView(true);
        // Settings and both clients are installed here, so each instance is configured before any
        // URL is loaded.
        initWebSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initWebSettings() {
        // Accepts third-party cookies for this particular view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        // The app cache goes to a private app directory named cache (mode 0) and is capped at
        // 8388608 bytes, which is 8 MiB.
        String absolutePath = getContext().getDir("cache", 0).getAbsolutePath();
        settings.setAppCachePath(absolutePath);
        settings.setAppCacheMaxSize(8388608L);
        // File access is off, and so is access from file URLs to other files or origins.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        settings.setSavePassword(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setGeolocationEnabled(true);
        // Fixing text zoom at 100 keeps page text from scaling with the system font size.
        settings.setTextZoom(100);
        setWebChromeClient(new ChromeClient());
        setWebViewClient(new PageClient());
        // Media may start without a tap; the X5 call below sets the same rule on that engine.
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 and above a transparent thumb drawable hides the vertical scrollbar.
            setVerticalScrollbarThumbDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_transparent));
        }
        // The X5 extension is present only when that engine is loaded; otherwise these steps are
        // skipped and only the settings above apply.
        if (getX5WebViewExtension() != null) {
            getX5WebViewExtension().setHorizontalScrollBarEnabled(false);
            getX5WebViewExtension().setVerticalScrollBarEnabled(false);
            getX5WebViewExtension().setScrollBarFadingEnabled(false);
            getX5WebViewExtension().setScrollBarSize(0);
            getX5WebViewExtension().setVerticalScrollBarDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_transparent));
            // Named misc methods take their arguments in a Bundle; require false lets video play
            // without a user gesture.
            Bundle bundle = new Bundle();
            bundle.putBoolean("require", false);
            getX5WebViewExtension().invokeMiscMethod("setVideoPlaybackRequiresUserGesture", bundle);
            // Video options passed to the X5 engine as named Bundle keys.
            Bundle videoParams = new Bundle();
            videoParams.putBoolean("standardFullScreen", true);
            videoParams.putBoolean("supportLiteWnd", false);
            videoParams.putInt("DefaultVideoScreen", 1);
            getX5WebViewExtension().invokeMiscMethod("setVideoParams", videoParams);
        }
    }

    public void setMWebViewCallback(WebPageCallback webPageCallback) {
        this.callback = webPageCallback;
    }

    /**
     * customView and customViewCallback are set by onShowCustomView and cleared by
     * onHideCustomView; a non-null customView means full screen is active.
     */
    public class ChromeClient extends WebChromeClient {
        public View customView;
        public IX5WebChromeClient.CustomViewCallback customViewCallback;

        public ChromeClient() {
        }

        @Override 
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants a fixed 5242880 bytes (5 MiB) whatever size the page asks for.
            quotaUpdater.updateQuota(5242880);
        }

        @Override 
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback) {
            // Access is granted only when the app already holds fine location permission;
            // otherwise the request is denied. The grant is not retained, so the check
            // repeats on every prompt.
            geolocationPermissionsCallback.invoke(origin, ContextCompat.checkSelfPermission(CustomWebView.this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED, false);
        }

        @Override 
        public void onHideCustomView() {
            // The web view is shown again first, undoing the GONE set in onShowCustomView.
            CustomWebView.this.setVisibility(View.VISIBLE);
            // A hide without an active custom view only shows the web view again.
            if (this.customView != null) {
                this.customView.setVisibility(View.GONE);
                ((ViewGroup) ((Activity) CustomWebView.this.getContext()).getWindow().getDecorView().findViewById(android.R.id.content)).removeView(this.customView);
                // Tells the engine the custom view is gone before dropping the reference.
                // Orientation then returns to portrait, and the layout flags return to the ones
                // makeStatusBarTransparent uses.
                this.customViewCallback.onCustomViewHidden();
                this.customView = null;
                ((Activity) CustomWebView.this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ((Activity) CustomWebView.this.getContext()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }

        @Override 
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
            // Shows the page's alert as a modal dialog. OK is the only way out, so jsResult is
            // always confirmed, and returning true tells the engine the app handled it.
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomWebView.this.getContext());
            builder.setTitle("提示");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> jsResult.confirm());
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }

        @Override 
        public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
            // Like onJsAlert with an added Cancel button; the dialog cannot be dismissed
            // otherwise, so the page always gets either confirm or cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomWebView.this.getContext());
            builder.setTitle("提示");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> jsResult.confirm());
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> jsResult.cancel());
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }

        @Override 
        public void onReachedMaxAppCacheSize(long requiredStorage, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the storage needed, so a page that needs 1 MB is allowed 2 MB.
            quotaUpdater.updateQuota(2 * requiredStorage);
        }

        @Override 
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            // A second full-screen request while one is shown is refused by reporting the new view
            // hidden at once.
            if (this.customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            this.customView = view;
            // The custom view is laid over the activity's content frame with a black background.
            ViewGroup viewGroup = (ViewGroup) ((Activity) CustomWebView.this.getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
            this.customView.setBackgroundColor(Color.BLACK);
            viewGroup.addView(this.customView);
            this.customViewCallback = callback;
            // The web view is hidden, and the activity turns to sensor landscape with immersive
            // flags that hide the status and navigation bars; onHideCustomView reverses these
            // steps.
            CustomWebView.this.setVisibility(View.GONE);
            ((Activity) CustomWebView.this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            ((Activity) CustomWebView.this.getContext()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Static accessor for the current listener; it returns null when none is set.
     */
    public static WebPageCallback getCallback(CustomWebView webView) {
        return webView.callback;
    }
}
