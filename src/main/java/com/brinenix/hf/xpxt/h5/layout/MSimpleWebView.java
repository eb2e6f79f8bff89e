/*
 * Tencent X5 WebView subclass that configures itself on construction: JavaScript,
 * DOM/database/app-cache storage, zoom without on-screen controls, file access off and media
 * autoplay without a gesture. Page start, page finish and main-frame errors go to an optional
 * MWebViewCallback. Every navigation the page attempts is handed to H5Activity.loadUrl instead of
 * loading here. JS alert and confirm become native dialogs, fullscreen video is laid over the
 * activity content in landscape, and geolocation follows the app's location permission. The chrome
 * client casts the view's context to Activity.
 */
package com.brinenix.hf.xpxt.h5.layout;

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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brinenix.hf.xpxt.R;
import com.brinenix.hf.xpxt.h5.H5Activity;
import com.brinenix.hf.xpxt.h5.MWebView;
import com.brinenix.hf.xpxt.h5.WebViewSSLErrorHandler;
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

public class MSimpleWebView extends MWebView {
	private static final String TAG = "MWebViewLayout";

	/**
	 * Optional listener; while it is null, load and error events are only logged.
	 */
	private MWebViewCallback mCallback;

	public MSimpleWebView(Context context) {
		this(context, null);
	}

	public MSimpleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScrollByWebView(true);
		// Runs after the superclass constructor, so the settings apply to the fully built view.
		configWebView();
	}

	public void setMWebViewCallback(MWebViewCallback callback) {
		this.mCallback = callback;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configWebView() {
		// Third-party cookies are accepted for this view only.
		CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		// getDir creates or opens a private directory of the app, which then holds the app cache.
		String cacheDirPath = getContext().getDir("cache", Context.MODE_PRIVATE).getAbsolutePath();
		webSettings.setAppCachePath(cacheDirPath);
		// 8 * 1024 * 1024 = 8,388,608 bytes for the app cache.
		webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
		// File access is turned off for file URLs in general, for file URLs reaching other files,
		// and for file URLs reaching any origin.
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setSavePassword(false);
		// Lays the page out at its declared viewport width and starts zoomed out to fit the
		// screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setGeolocationEnabled(true);
		// Pins page text at 100%, so the system font scale does not resize web content.
		webSettings.setTextZoom(100);

		setWebChromeClient(new MWebChromeClient());
		setWebViewClient(new MWebViewClient());

		webSettings.setMediaPlaybackRequiresUserGesture(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// On Android 10 and later the vertical scrollbar thumb is replaced with a transparent
			// shape.
			setVerticalScrollbarThumbDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_transparent));
		}
		// These X5-specific options apply only when the extension object is available; otherwise
		// only the settings above take effect.
		if (getX5WebViewExtension() != null) {
			getX5WebViewExtension().setHorizontalScrollBarEnabled(false);
			getX5WebViewExtension().setVerticalScrollBarEnabled(false);
			getX5WebViewExtension().setScrollBarFadingEnabled(false);
			getX5WebViewExtension().setScrollBarSize(0);
			getX5WebViewExtension().setVerticalScrollBarDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_transparent));

			Bundle data = new Bundle();
			// Extension options are passed by string name through invokeMiscMethod, here clearing
			// the gesture requirement for video playback.
			data.putBoolean("require", false);
			getX5WebViewExtension().invokeMiscMethod("setVideoPlaybackRequiresUserGesture", data);

			Bundle bundle = new Bundle();
			// Sets the standardFullScreen, supportLiteWnd and DefaultVideoScreen video options
			// through the same named call.
			bundle.putBoolean("standardFullScreen", true);
			bundle.putBoolean("supportLiteWnd", false);
			bundle.putInt("DefaultVideoScreen", 1);
			getX5WebViewExtension().invokeMiscMethod("setVideoParams", bundle);
		}
	}

	/**
	 * Logs each page event and forwards start, finish and main-frame errors to mCallback.
	 */
	private class MWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			Log.d(TAG, "[page start] url:" + url);
			super.onPageStarted(view, url, favicon);
			if (mCallback != null) {
				mCallback.onStartLoad(view, url);
			}
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			Log.d(TAG, "[page finished] url:" + url);
			super.onPageFinished(view, url);
			if (mCallback != null) {
				mCallback.onFinishLoad(view, url);
			}
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			Log.d(TAG, "[error] url:" + failingUrl + ", isMainFrame:true" + ", errorCode:" + errorCode + ", errorMessage:" + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// This older callback carries no frame information, so every error it reports is
			// forwarded as a main-frame error.
			onError(view, failingUrl, true, errorCode, description);
		}

		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			Log.d(TAG, "[error] url:" + request.getUrl() + ", isMainFrame:" + request.isForMainFrame() + ", errorCode:" + error.getErrorCode() + ", errorMessage:" + error.getDescription());
			super.onReceivedError(view, request, error);
			// Subresource failures, such as a missing image, are logged but not forwarded, so they
			// do not count as a failure of the whole page.
			if (request.isForMainFrame()) {
				onError(view, request.getUrl().toString(), request.isForMainFrame(), error.getErrorCode(), error.getDescription().toString());
			}
		}

		@Override
		public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
			Log.d(TAG, "[error] url:" + request.getUrl() + ", isMainFrame:" + request.isForMainFrame() + ", errorCode:" + errorResponse.getStatusCode() + ", errorMessage:" + errorResponse.getReasonPhrase());
			super.onReceivedHttpError(view, request, errorResponse);
			// For example, a 404 on the main page is forwarded as onError(view, url, 404, reason
			// phrase).
			if (request.isForMainFrame()) {
				onError(view, request.getUrl().toString(), request.isForMainFrame(), errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			// Delegates to the string version so both engine paths handle URLs the same way.
			return shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Every URL is opened through H5Activity.loadUrl, and returning true stops this view
			// from navigating to it.
			H5Activity.loadUrl(getContext(), url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
			// The superclass is not called, so WebViewSSLErrorHandler alone decides what happens
			// to the handler.
			WebViewSSLErrorHandler.handleWebViewSSLError(getContext(), handler, error);
		}

		/**
		 * isMainFrame is accepted but not forwarded; the callback gets only the view, URL, code
		 * and text.
		 */
		private void onError(final WebView view, final String url, final boolean isMainFrame, final int errorCode, final String description) {
			if (mCallback != null) {
				mCallback.onError(view, url, errorCode, description);
			}
		}
	}

	private class MWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView webview, String s, String s1, JsResult jsResult) {
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setTitle("提示");
			b.setMessage(s1);
			b.setPositiveButton(android.R.string.ok, (dialog, which) -> jsResult.confirm());
			b.setCancelable(false);
			b.create().show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView webview, String s, String s1, JsResult jsResult) {
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setTitle("提示");
			b.setMessage(s1);
			b.setPositiveButton(android.R.string.ok, (dialog, which) -> jsResult.confirm());
			b.setNegativeButton(android.R.string.cancel, (dialog, which) -> jsResult.cancel());
			b.setCancelable(false);
			b.create().show();
			return true;
		}

		/**
		 * Non-null only while a fullscreen custom view is shown; the callback is kept so hiding
		 * can notify the engine.
		 */
		private View mCustomView;
		private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;

		@Override
		public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
			// A second fullscreen request while one is active is refused by hiding the new view at
			// once.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			// The video view is added over the activity's content root with a black background,
			// the web view is hidden, the screen goes sensor landscape, and immersive flags hide
			// the status and navigation bars.
			ViewGroup viewGroup = ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
			mCustomView.setBackgroundColor(Color.BLACK);
			viewGroup.addView(mCustomView);
			mCustomViewCallback = callback;
			MSimpleWebView.this.setVisibility(View.GONE);
			((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
			((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}

		@Override
		public void onHideCustomView() {
			// The web view is made visible even when no custom view is active. Otherwise the
			// custom view is removed, the engine is told it is hidden, the field is cleared, the
			// screen is forced to portrait, and only the stable layout flags are kept.
			MSimpleWebView.this.setVisibility(View.VISIBLE);
			if (mCustomView == null) {
				return;
			}
			mCustomView.setVisibility(View.GONE);
			ViewGroup viewGroup = ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
			viewGroup.removeView(mCustomView);
			mCustomViewCallback.onCustomViewHidden();
			mCustomView = null;
			((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback) {
			// From Android 6 the origin is allowed only if fine location is granted at runtime;
			// before that it is always allowed. retain=false means the decision is not remembered.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean isGranted = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				if (isGranted) {
					geolocationPermissionsCallback.invoke(origin, true, false);
				} else {
					geolocationPermissionsCallback.invoke(origin, false, false);
				}
			} else {
				geolocationPermissionsCallback.invoke(origin, true, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants a fixed 5 * 1024 * 1024 = 5,242,880 bytes, whatever the page requested.
			quotaUpdater.updateQuota(1024 * 1024 * 5);
		}

		@Override
		public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the required size; needing 3 MB yields a 6 MB quota.
			quotaUpdater.updateQuota(requiredStorage * 2);
		}

	}

}
