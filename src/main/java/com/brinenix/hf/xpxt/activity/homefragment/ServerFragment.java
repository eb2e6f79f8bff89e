/*
 * Service tab: an embedded web layout showing an FAQ page, plus entries for a station list and a
 * customer-service contact. Web page callbacks drive the StatusView: loading on start, dismissed
 * on finish, and an error with a retry that reloads the page. The contact entry shows a cancelable
 * loading dialog, posts a JSON body to the contact API and shows the first contact's phone in a
 * dialog. contactDisposable ties the request to the dialog's cancel, the stream callbacks and
 * onDestroy, which all abort or clear it.
 */
package com.brinenix.hf.xpxt.activity.homefragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.station.StationDistributedActivity;
import com.brinenix.hf.xpxt.h5.layout.MSimpleWebLayout;
import com.brinenix.hf.xpxt.model.server.ContactEntity;
import com.brinenix.hf.xpxt.mvp.BaseFragment;
import com.brinenix.hf.xpxt.view.StatusView;
import com.tencent.smtt.sdk.WebView;

import d.j.a.a.a.c2.ToastView;
import d.j.a.a.d.LoadingDialog;
import d.j.a.a.d.k.ContactDialog;
import d.j.a.a.f.e.WebLayoutCallback;
import d.j.a.a.g.ListUtils;
import d.j.a.a.g.b0.StatusBarUtils;
import d.j.a.a.g.z.ProgressObserver;
import d.j.a.a.j.ApiClient;
import d.j.a.a.j.c.ContactApi;
import d.j.a.a.j.h.ResponseMapper;
import d.j.a.a.j.h.l.ContactMapper;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerFragment extends BaseFragment implements ToastView, View.OnClickListener {
    public StatusView statusView;
    public MSimpleWebLayout webLayout;
    /**
     * Set in onSubscribe; reset to null on success, on error, on dialog cancel and in onDestroy.
     */
    public Disposable contactDisposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_server, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusView = view.findViewById(R.id.status_view);
        webLayout = view.findViewById(R.id.simple_web_view);
        webLayout.setMWebViewCallback(new WebLayoutCallback() {
            @Override
            public void onPageStarted(WebView webView, String url) {
                statusView.showLoading("加载中");
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                statusView.dismiss();
            }

            @Override
            public void onReceivedError(WebView webView, String s, int i, String s1) {
                // Retry calls loadFaqPage to set the same page again; the next onPageStarted then
                // replaces the error with the loading state.
                statusView.showError("加载失败", this::retryLoad);
            }

            // Target of the retry listener; the clicked view is unused.
            private void retryLoad(View view) {
                loadFaqPage();
            }

        });

        view.findViewById(R.id.station_layout).setOnClickListener(this);
        view.findViewById(R.id.kefu_layout).setOnClickListener(this);
    }

    @Override
    public void showToast(String msg) {
        StatusBarUtils.setDarkMode(getActivity(), true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onViewCreated, so webLayout and its callback are already in place when the
        // first load starts.
        super.onActivityCreated(savedInstanceState);
        loadFaqPage();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.station_layout:
                startActivity(StationDistributedActivity.newIntent(getActivity()));
                break;
            case R.id.kefu_layout:
                // Each tap starts a new contact request.
                loadContacts();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes any contact request still running when the fragment is destroyed.
        cancelContactRequest();
    }

    /**
     * The loading dialog's cancel handler disposes the request, so no contact dialog appears after
     * the user cancels.
     */
    public final void loadContacts() {
        LoadingDialog.with(getActivity()).showCancelable("加载中", this::onLoadingCancelled);
        ApiClient.create(ContactApi.class).getContacts(buildContactRequestBody(), "1", "10")
                .subscribeOn(Schedulers.io())
                // 处理网络异常
                .map(ResponseMapper::checkResponse)
                // 解析数据
                .map(ContactMapper::parseContacts)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<List<ContactEntity>>(getActivity()) {
                    @Override
                    public void onNext(@NonNull List<ContactEntity> contactEntities) {
                        // Resets the field once the single result is handled, so later cancels
                        // have nothing to dispose.
                        cancelContactRequest();
                        LoadingDialog.dismiss();
                        // 只展示第一个
                        final String phone = ListUtils.isNotEmpty(contactEntities) ? contactEntities.get(0).getPhone() : null;
                        new ContactDialog(getActivity()).showPhone(phone);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelContactRequest();
                        LoadingDialog.dismiss();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        contactDisposable = d;
                    }
                });
    }

    /**
     * 加载框取消时终止请求
     *
     * @param dialog DialogInterface
     */
    private void onLoadingCancelled(DialogInterface dialog) {
        cancelContactRequest();
    }

    /**
     * Produces the JSON body {"dto":"customerServiceDto"}; if the put threw, the catch would only
     * print it, and an empty object would be sent.
     */
    public final RequestBody buildContactRequestBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dto", "customerServiceDto");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Called on first creation and from the error retry.
     */
    public final void loadFaqPage() {
        webLayout.setData("http://www.app-host.example/protocol/常见问题.html");
    }

    /**
     * Can be called repeatedly; the field always ends up null.
     */
    public final void cancelContactRequest() {
        if (contactDisposable != null && !contactDisposable.isDisposed()) {
            contactDisposable.dispose();
        }
        contactDisposable = null;
    }
}
