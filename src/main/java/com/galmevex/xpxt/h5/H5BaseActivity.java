/*
 * Base activity for pages shown in an X5 web view. onCreate runs a fixed sequence of overridable
 * steps, and subclasses such as H5Activity replace individual steps. The inner clients keep the
 * title bar in step with the page: the progress bar shows while loading, the close button appears
 * once there is back history, and titles that look like URLs are blanked. Back presses walk the
 * web history before leaving the activity, and web view state is saved and restored across
 * recreation.
 */
package com.galmevex.xpxt.h5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ssl.SslErrorDialogs;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.regex.Pattern;

/**
 * 用于显示H5页面的Activity
 */
public class H5BaseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These views are null until bindViews runs, so earlier onCreate steps must not touch them.
     */
    public MWebView webView;
    public ImageView backButton;
    public ImageView closeButton;
    public TextView titleView;
    public ProgressBar progressBar;
    /**
     * Comes from the "url" extra or from saved state; null when neither has one.
     */
    public String url;

    @SuppressLint("ClickableViewAccessibility")
    public void bindListeners() {
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        if (isTouchFocusEnabled()) {
            webView.requestFocus(View.FOCUS_DOWN);
            // The listener returns false, so the web view still handles every touch itself.
            webView.setOnTouchListener(this::onWebTouch);
        }
    }

    /**
     * Hook that configureWebView runs after the clients are set and the interfaces removed, but
     * before the media settings. Empty here.
     */
    public void configureExtras() {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void removeJsInterfaces() {
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    public void goBack() {
        webView.goBack();
    }

    public void bindViews() {
        backButton = findViewById(R.id.h5_title_back);
        closeButton = findViewById(R.id.h5_title_close);
        titleView = findViewById(R.id.h5_title_text);
        webView = findViewById(R.id.h5_webview);
        progressBar = findViewById(R.id.h5_progress);
    }

    public void readArguments(Bundle savedInstanceState) {
        url = savedInstanceState == null ? getIntent().getStringExtra("url") :
                savedInstanceState.getString("url");
    }

    /**
     * Subclasses return false to skip both the initial focus request and the touch listener.
     */
    public boolean isTouchFocusEnabled() {
        return true;
    }

    /**
     * On recreation nothing is loaded here; onRestoreInstanceState restores the page from the
     * saved bundle instead.
     */
    public void loadContent(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            webView.loadUrl(url);
        }
    }

    public void updateBackButton(WebView view) {
        // Shows the close button only when there is back history. INVISIBLE keeps its layout
        // space, and a null view hides it.
        closeButton.setVisibility(view != null && view.canGoBack() ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLayout() {
        setContentView(R.layout.activity_h5_base);
    }

    @SuppressLint({"SetJavaScriptEnabled", "SdCardPath"})
    public void configureWebView() {
        // Third-party cookies are accepted for this web view. Zoom works by gesture without
        // on-screen controls, and file access is off.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // For the package com.galmevex.xpxt, this gives "/data/data/com.galmevex.xpxt/databases/".
        settings.setDatabasePath(String.format("/data/data/%s/databases/", getPackageName()));
        settings.setAppCacheEnabled(true);
        // getDir creates a private directory named "app_cache" in the app's data folder.
        settings.setAppCachePath(getDir("cache", MODE_PRIVATE).getAbsolutePath());
        // The limit is 8,388,608 bytes, or 8 MiB.
        settings.setAppCacheMaxSize(0x800000L);
        settings.setAllowFileAccess(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setGeolocationEnabled(true);
        // Fixes text zoom at 100 percent, so page text keeps one size.
        settings.setTextZoom(100);
        // Subclasses replace these base clients after calling super.
        webView.setWebChromeClient(new BaseChromeClient());
        webView.setWebViewClient(new BaseWebViewClient());
        removeJsInterfaces();
        configureExtras();
        settings.setMediaPlaybackRequiresUserGesture(false);//多媒体播放不需要用户手势

        //腾讯X5是否可以播放视频（自动播放）
        boolean mediaRequireUserGesture = false;
        // Skipped when getX5WebViewExtension returns null, which leaves only the standard
        // settings.
        if (webView.getX5WebViewExtension() != null) {
            webView.getX5WebViewExtension().setVerticalTrackDrawable(null);//去掉垂直滚动条轨道
            webView.getX5WebViewExtension().setHorizontalScrollBarEnabled(false);//隐藏水平滚动条
            webView.getX5WebViewExtension().setVerticalScrollBarEnabled(true);//显示垂直滚动条
            webView.getX5WebViewExtension().setVerticalScrollBarDrawable(ContextCompat.getDrawable(this, R.drawable.shape_scrollbar_verhumb));
            Bundle data = new Bundle();
            // The false flag is sent as "require", so X5 video playback does not wait for a user
            // gesture, matching the standard media setting.
            data.putBoolean("require", mediaRequireUserGesture);
            webView.getX5WebViewExtension().invokeMiscMethod("setVideoPlaybackRequiresUserGesture", data);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    private boolean onWebTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            // The page gets focus on its first down or up touch, without needing a second tap.
            if (!webView.hasFocus()) {
                view.requestFocusFromTouch();
            }
        }
        return false;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Back goes through onBackPressed, so it walks web history first; close finishes at once,
        // whatever the history.
        switch (view.getId()) {
            case R.id.h5_title_back:
                onBackPressed();
                break;
            case R.id.h5_title_close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Order matters here: the layout comes before findViewById, readArguments before
        // H5Activity.bindViews reads pageTitle, and configureWebView before loadContent, so the
        // clients are in place for the first load.
        setLayout();
        readArguments(savedInstanceState);
        bindViews();
        bindListeners();
        configureWebView();
        loadContent(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Loading about:blank stops the current page before it is destroyed. webView is null
            // only if onCreate ended before bindViews.
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the back/forward list and the page. This pairs with saveState below and with
        // loadContent skipping its load on a non-null bundle.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        webView.saveState(outState);
    }

    public class BaseWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // A start progress of 0 is shown as 5, so the bar is visible at once; 30 stays 30.
            progressBar.setProgress(view.getProgress() == 0 ? 5 : view.getProgress());
            updateBackButton(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            updateBackButton(view);
            try {
                String title = view.getTitle();
                // Blanks any title containing '.', '?', '/' or ':', or starting with http.
                // "example.com/a" and "Help: FAQ" are blanked, "Home" is shown. A null title
                // throws inside matches; the exception is caught, and the title is left as it was.
                boolean isFilterTitle = Pattern.matches(".*([.?/:]|^http|^https).*", title);
                if (isFilterTitle) {
                    titleView.setText("");
                } else {
                    titleView.setText(title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The handler is passed on, and super is not called, so SslErrorDialogs decides
            // whether the load continues.
            SslErrorDialogs.showSslErrorDialog(getActivity(), handler, error);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the web view load every URL itself; the request overload defers
            // to the WebViewClient default.
            return false;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            Log.d("H5BaseActivity", "doUpdateVisitedHistor");
            super.doUpdateVisitedHistory(view, url, isReload);
            // The close button is refreshed from the updated history.
            updateBackButton(webView);
        }
    }

    public class BaseChromeClient extends WebChromeClient {

        public BaseChromeClient() {
            super();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // The bar hides at 100 or above; the next onPageStarted shows it again.
            if (newProgress >= 100) {
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
            }
            Log.d("H5BaseActivity", "progress:" + newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                // Uses the same filter as onPageFinished. Both run, so whichever runs later sets
                // the title.
                boolean isFilterTitle = Pattern.matches(".*([.?/:]|^http|^https).*", title);
                if (isFilterTitle) {
                    titleView.setText("");
                } else {
                    titleView.setText(title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback viewCallback) {
            super.onShowCustomView(view, viewCallback);
            // Full-screen custom views are dismissed at once, so content such as video stays
            // inside the page layout.
            viewCallback.onCustomViewHidden();
        }
    }

}
