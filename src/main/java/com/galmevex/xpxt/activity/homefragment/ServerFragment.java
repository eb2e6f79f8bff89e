/*
 * Shows the service tab: a web view with a help page whose loading, loaded and failed states are
 * mirrored in a StatusView, plus two rows. One row opens StationDistributedActivity and the other
 * asks the server for a customer-service phone number. The help page is loaded once the activity
 * exists and again from the error view's retry. The phone lookup shows a loading dialog, keeps its
 * subscription in requestDisposable so the dialog callback or onDestroy can stop it, and opens a
 * call dialog with the result.
 */
package com.galmevex.xpxt.activity.homefragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.webview.WebPageCallback;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.station.StationDistributedActivity;
import app.webview.CustomWebView;
import com.galmevex.xpxt.model.server.ContactEntity;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.galmevex.xpxt.view.StatusView;
import com.tencent.smtt.sdk.WebView;

import app.util.ListUtils;

import com.brinenix.hf.xpxt.activity.homefragment.IHomeBaseFragment;

import java.util.List;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import app.statusbar.StatusBarUtils;

import io.reactivex.disposables.Disposable;

import app.network.ApiUrls;
import app.network.RetrofitClient;
import app.api.CustomerServiceApi;

import com.brinenix.hf.xpxt.dialog.server.OnlineCallDialog;
import com.brinenix.hf.xpxt.net.json.server.ServerJson;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.network.ResponseMapper;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import com.brinenix.hf.xpxt.dialog.LoadingDialog;

public class ServerFragment extends BaseFragment implements IHomeBaseFragment, View.OnClickListener {
    public StatusView statusView;
    public CustomWebView webLayout;
    public Disposable requestDisposable;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a phone lookup still in flight, so its callbacks do not open dialogs after the
        // fragment is gone.
        disposeRequest();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_server, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusView = view.findViewById(R.id.status_view);
        webLayout = view.findViewById(R.id.simple_web_view);
        // Links page events to the status view: loading text on start, content on finish, and an
        // error with a retry action on failure.
        webLayout.setMWebViewCallback(new WebPageCallback() {
            @Override
            public void onPageStarted(WebView view, String url) {
                statusView.showLoading("加载中");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                statusView.showContent();
            }


            @Override
            public void onPageError(WebView view, String url, int errorCode, String description) {
                // The retry calls loadHelpPage, which loads the same URL again and so drives these
                // callbacks once more.
                statusView.showError("加载失败", v-> reloadPage(v));

            }

            private void reloadPage(View view) {
                loadHelpPage();
            }
        });
        view.findViewById(R.id.station_layout).setOnClickListener(ServerFragment.this);
        view.findViewById(R.id.kefu_layout).setOnClickListener(ServerFragment.this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onViewCreated has already set webLayout, so loadHelpPage can use it.
        loadHelpPage();
    }

    public final void loadHelpPage() {
        // The path is appended to ApiUrls.apiUrl as is, so apiUrl needs its trailing slash for the
        // URL to be valid.
        String url = ApiUrls.apiUrl + "protocol/常见问题.html";
        webLayout.loadUrl(url);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.station_layout:
                startActivity(StationDistributedActivity.createIntent(getActivity()));
                break;
            case R.id.kefu_layout:
                contactCustomerService();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFragmentSelected(String key) {
        StatusBarUtils.setLightStatusBar(getActivity(), true);
    }

    //联系客服
    public final void contactCustomerService() {
        LoadingDialog.build(getActivity())
                .show("加载中", dialog -> {
                    disposeRequest();
                });
        RetrofitClient.createService(CustomerServiceApi.class)
                .listCustomerService(buildContactBody(), "1", "10")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ServerJson::parserContactTels)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<ContactEntity>>(getActivity()) {
                    @Override
                    public void onNext(@NonNull List<ContactEntity> contactEntities) {
                        disposeRequest();
                        LoadingDialog.dis();
                        String mobile = null;
                        // Only the first contact's number is used; with an empty list mobile stays
                        // null and the call dialog still opens, receiving null.
                        if (ListUtils.isNotEmpty(contactEntities)) {
                            ContactEntity first = contactEntities.get(0);
                            mobile = first.getContactNumber();
                        }
                        new OnlineCallDialog(getActivity()).show(mobile);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the handle is cleared and the dialog dismissed, leaving the
                        // row ready for another tap.
                        disposeRequest();
                        LoadingDialog.dis();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing the handle here lets the dialog callback and onDestroy cancel
                        // this request.
                        requestDisposable = d;
                    }

                });

    }

    public final void disposeRequest() {
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        requestDisposable = null;
    }

    public final RequestBody buildContactBody() {
        // Builds the fixed JSON {"dto":"customerServiceDto"}; a JSONException from put is only
        // printed, and the body is sent with the application/json media type.
        JSONObject json = new JSONObject();
        try {
            json.put("dto", "customerServiceDto");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

}
