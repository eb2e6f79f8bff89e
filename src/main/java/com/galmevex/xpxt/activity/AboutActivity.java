/*
 * Shows the app's version name, a rate-the-app action, a link to a fixed web page and a QR code
 * image fetched from the server. onCreate wires the views and starts loadQrCode, which posts an
 * empty JSON object to SystemApi.getQrCode. The response is extracted and the picture URL parsed
 * on the IO thread, and the image is shown or hidden on the main thread. The disposable field is
 * shared by loadQrCode, its callbacks and onDestroy, so one request at most is live and it is
 * disposed when the activity goes.
 */
package com.galmevex.xpxt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.mvp.BaseActivity;

import app.network.RetrofitClient;
import app.api.SystemApi;
import app.network.ResponseMapper;
import app.parser.ResponseParser;
import app.util.RomUtils;
import app.util.SystemUtils;
import app.util.StringUtils;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.statusbar.StatusBarUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    public ImageView qrImage;
    public TextView qrTip;

    public Disposable disposable;


    public static Intent createIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.version);
        String versionName = SystemUtils.getVersionName();
        version.setText(StringUtils.orEmpty(versionName));
        findViewById(R.id.good_layout).setOnClickListener(this::onRateClick);
        findViewById(R.id.app_ba).setOnClickListener(this::onBeianClick);
        qrImage = findViewById(R.id.code);
        qrTip = findViewById(R.id.code_tip);
        loadQrCode();
    }


    private void onRateClick(View view) {
        openAppMarket();
    }

    private void onBeianClick(View view) {
        H5Activity.startActivityForUrl(getActivity(), "https://beian.miit.gov.cn/#/Integrated/recordQuery");
    }

    /**
     * Opens this package's page in a store app through a market URI; when RomUtils.isHuawei() is
     * true, the intent is pinned to that vendor's market package. If no activity can handle the
     * intent, or anything throws, the same toast is shown instead.
     */
    public final void openAppMarket() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));

            if (RomUtils.isHuawei()) {
                // 华为设备优先跳转华为市场
                intent.setPackage("com.huawei.appmarket");
            }

            // resolveActivity is checked first because startActivity throws when no installed app
            // handles the intent; the catch below covers any other failure.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "未发现任何应用市场，无法去好评", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "未发现任何应用市场，无法去好评", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeSubscription();
    }

    public final void loadQrCode() {
        // Disposes any earlier request first, so repeated loads do not overlap.
        disposeSubscription();
       // Two maps run on the IO thread: ResponseMapper.extract unwraps the response and
       // ResponseParser.parsePictureUrl pulls the image URL out of it. An exception from either
       // goes to onError.
       RetrofitClient.createService(SystemApi.class)
                .getQrCode(buildRequestBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ResponseParser::parsePictureUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this, false) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // 处理获取到的二维码图片链接
                        Log.e("About", "qrImgUrl:"+s);
                        cancelSubscription(AboutActivity.this);
                        // An empty URL hides both the image and its tip. Otherwise Glide loads the
                        // URL with image_holder2 as both placeholder and error image, so a failed
                        // download still shows the placeholder.
                        if (!TextUtils.isEmpty(s)) {
                            qrImage.setVisibility(View.VISIBLE);
                            Glide.with(AboutActivity.this.getActivity()).load(s).placeholder(R.drawable.image_holder2).error(R.drawable.image_holder2).into(qrImage);
                            qrTip.setVisibility(View.VISIBLE);
                        } else {
                            qrImage.setVisibility(View.GONE);
                            qrTip.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On error only the subscription is cleared; the image and tip keep the
                        // visibility set by the layout.
                        cancelSubscription(AboutActivity.this);
                    }
                });
    }

    /**
     * The request body is an empty JSON object sent as application/json.
     */
    public RequestBody buildRequestBody() {
        JSONObject jsonObject = new JSONObject();
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    public static void cancelSubscription(AboutActivity activity) {
        activity.disposeSubscription();
    }

    /**
     * Disposes only a live subscription and then clears the field, so calling it twice does
     * nothing more.
     */
    public final void disposeSubscription() {
        if (this.disposable != null && !this.disposable.isDisposed()) {
            this.disposable.dispose();
        }
        this.disposable = null;
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }
}
