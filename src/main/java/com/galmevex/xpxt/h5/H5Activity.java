/*
 * Shows either a remote URL or a caller-supplied HTML string in the web view built by
 * H5BaseActivity. startActivityForUrl passes the URL in the intent. startHtmlActivity stores the
 * HTML in HtmlCache and passes only a flag and a title; loadContent reads that cache and onDestroy
 * clears it. A caller title, when present, is reapplied after the base clients set the page's own
 * title. Links with non-web schemes and downloads are handed to other apps through ACTION_VIEW
 * intents when one can handle them.
 */
package com.galmevex.xpxt.h5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.cache.HtmlCache;
import util.ProgressDialogUtil;

import com.galmevex.xpxt.R;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebView;

import app.statusbar.StatusBarUtils;

public class H5Activity extends H5BaseActivity implements DownloadListener, MWebView.ScrollListener {

    private static final String TAG = "H5Activity";

    /**
     * True means content comes from HtmlCache instead of url. It survives recreation under
     * "extra_load_html".
     */
    public boolean loadHtml;
    /**
     * Caller-supplied title. When it is empty, the page title filtered by the base clients is
     * shown instead.
     */
    public String pageTitle;

    /**
     * url may be null, as startHtmlActivity passes it.
     */
    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("url", url);
        return intent;
    }

    public static void startHtmlActivity(Context context, String html, String title) {
        // A null or empty html starts nothing. The HTML travels through HtmlCache rather than the
        // intent, which carries only the flag and the title.
        if (!TextUtils.isEmpty(html)) {
            HtmlCache.saveContent(html);
            Intent intent = createIntent(context, null);
            intent.putExtra("extra_load_html", true);
            intent.putExtra("extra_title", title);
            context.startActivity(intent);
        }
    }

    public static void startActivityForUrl(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = H5Activity.createIntent(context, url);
            context.startActivity(intent);
        }
    }

    @Override
    public void readArguments(Bundle savedInstanceState) {
        // Reads from the saved bundle when the activity is recreated, and from the intent on first
        // creation.
        loadHtml = savedInstanceState == null ? getIntent().getBooleanExtra("extra_load_html", false) :
                savedInstanceState.getBoolean("extra_load_html", false);
        pageTitle = savedInstanceState == null ? getIntent().getStringExtra("extra_title") :
                savedInstanceState.getString("extra_title");
        // In HTML mode the base url is never read, so url stays null.
        if (!loadHtml) {
            super.readArguments(savedInstanceState);
        }
    }

    @Override
    public void loadContent(Bundle savedInstanceState) {
        // Only first creation loads anything; on recreation the base class restores the web view
        // state instead.
        if (savedInstanceState == null) {
            String html = HtmlCache.getContent();
            // If the flag is set but the cache is empty, control falls through to loadUrl with
            // url, which is null in HTML mode.
            if (loadHtml && !TextUtils.isEmpty(html)) {
                // With a null base URL, relative links in the HTML resolve against about:blank.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else {
                Log.d(TAG, "[loadUrl] " + url);
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void setLayout() {
        setContentView(R.layout.activity_h5);
    }

    /**
     * onCreate calls readArguments before bindViews, so pageTitle is already known here.
     */
    @Override
    public void bindViews() {
        super.bindViews();
        registerForContextMenu(webView);
        if (!TextUtils.isEmpty(pageTitle)) {
            titleView.setText(pageTitle);
        }
    }

    @Override
    public void configureWebView() {
        // super sets the base clients first; the two below replace them, and this activity
        // receives download events.
        super.configureWebView();
        webView.setWebChromeClient(new TitleChromeClient());
        webView.setWebViewClient(new UrlWebViewClient());
        webView.setDownloadListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super saves url and the web view state; this adds the mode and title for readArguments.
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_load_html", loadHtml);
        outState.putString("extra_title", pageTitle);
    }

    public class TitleChromeClient extends BaseChromeClient {

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            // super first sets the filtered page title, and a caller title then replaces it.
            super.onReceivedTitle(webView, title);
            if (!TextUtils.isEmpty(pageTitle)) {
                titleView.setText(pageTitle);
            }
        }
    }

    public class UrlWebViewClient extends BaseWebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "[page start]:" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "[page finished]" + url);
            super.onPageFinished(view, url);
            if (!TextUtils.isEmpty(pageTitle)) {
                titleView.setText(pageTitle);
            }
        }

        /**
         * Both overloads route into shouldInterceptUrl; newer platforms call the request form.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldInterceptUrl(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldInterceptUrl(view, url);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        public final boolean shouldInterceptUrl(WebView view, String url) {
            Log.d(TAG, "[onShouldOverrideUrlLoading url]" + url);
            // getScheme is null for a URL without a scheme, and every comparison below is then
            // false.
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Web schemes go to the base client, which returns false, so the web view loads them
            // itself. The http and https checks ignore case, while the "hwzs" check is
            // case-sensitive.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return super.shouldOverrideUrlLoading(view, url);
            } else if ("hwzs".equals(scheme)) {
                openExternalUri(uri, url);
                return true;
            } else if (url.contains("://") || url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (ProgressDialogUtil.canHandleIntent(getActivity(), intent)) {
                    startActivity(intent);
                }
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    public void openExternalUri(Uri uri, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // Started from this activity without a new-task flag; nothing happens when no app resolves
        // the intent.
        if (ProgressDialogUtil.canHandleIntent(getActivity(), intent)) {
            startActivity(intent);
        }
    }

    @Override
    public void onScrollBottom(int x, int y, int oldX, int oldY) {

    }

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {

    }

    @Override
    public void onScrollTop(int x, int y, int oldX, int oldY) {

    }

    @Override
    public void finish() {
        // Every exit path reports RESULT_OK with an empty intent to a caller that started this
        // activity for a result.
        setResult(Activity.RESULT_OK, new Intent());
        super.finish();
    }

    //点击标题栏时回到顶部
    public final void scrollWebToTop() {
        // Scrolling goes through the X5 extension and is skipped when getX5WebViewExtension
        // returns null; exceptions are only printed.
        try {
            if (webView != null && webView.getX5WebViewExtension() != null) {
                webView.getX5WebViewExtension().scrollTo(0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View clickedView) {
        // Title taps scroll to the top; all other views go to the base handler for back and close.
        switch (clickedView.getId()) {
            case R.id.h5_title_text:
                scrollWebToTop();
                break;
            default:
                super.onClick(clickedView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy blanks and destroys the web view first; the cached HTML is then cleared
        // in both modes.
        HtmlCache.clear2();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        Log.d(TAG, "[onDownloadStart]:" + "\nurl:" + url + "\nuserAgent:" + userAgent +
                "\ncontentDisposition:" + contentDisposition + "\nmimetype:" + mimetype
                + "\ncontentLength:" + contentLength);
        // Downloads are not done in the app: the URL is opened through ACTION_VIEW, and a toast
        // reports failure when no app resolves it.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (ProgressDialogUtil.canHandleIntent(this, intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "未检测到浏览器，下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this,
                2,
                Color.parseColor("#FFFFFFFF"),
                112,
                true);
    }
}
