/*
 * Lists the student's driver types in two three-column grids, licence types and certificate types,
 * filled from one student-detail request. The response is parsed by DriverTypeParser into a
 * DriverTypeList, and each list goes to its own adapter. statusView shows loading, then content,
 * an empty "暂无数据" message when hasAnyType is false, or an error whose retry calls loadDriverTypes
 * again. The request subscription is kept in driverTypeDisposable and disposed before a reload and
 * on destroy.
 */
package com.galmevex.xpxt.activity.drivertype;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.model.drivertype.DriverTypeList;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import decoration.SpacingItemDecoration;

import app.api.StudentInfoApi;
import app.network.RetrofitClient;
import app.parser2.DriverTypeParser;
import app.network.ResponseMapper;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import io.reactivex.disposables.Disposable;
import app.statusbar.StatusBarUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**准驾车型列表*/
public class DriverTypeListActivity extends BaseActivity {

    public StatusView statusView;
    /**
     * Adapter for the first grid (licence types); certificateAdapter feeds the second grid.
     */
    public DriverTypeAdapter licenceAdapter;
    public DriverTypeAdapter certificateAdapter;

    /**
     * Subscription of the running load, or null; set in onSubscribe.
     */
    public Disposable driverTypeDisposable;

    public static Intent createIntent(Context context) {
        return new Intent(context, DriverTypeListActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_type_list);

        RecyclerView licenceList = findViewById(R.id.recycler_view1);
        // Both grids use three columns and the same spacing decoration, so they look alike.
        licenceList.setLayoutManager(new GridLayoutManager(this, 3));
        licenceList.addItemDecoration(new SpacingItemDecoration(20, 20));
        licenceAdapter = new DriverTypeAdapter();
        licenceList.setAdapter(licenceAdapter);

        RecyclerView certificateList = findViewById(R.id.recycler_view2);
        certificateList.setLayoutManager(new GridLayoutManager(this, 3));
        certificateList.addItemDecoration(new SpacingItemDecoration(20, 20));
        certificateAdapter = new DriverTypeAdapter();
        certificateList.setAdapter(certificateAdapter);

        statusView = findViewById(R.id.status_view);
        loadDriverTypes();
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeLoadRequest();
    }

    /** 加载准驾车型 */
    public final void loadDriverTypes() {
        // Disposing any earlier load keeps a retry from racing an older request.
        disposeLoadRequest();
        statusView.showLoading();

        // The request runs on io and is unwrapped and parsed there; results are delivered on the
        // main thread for the adapters and statusView.
        RetrofitClient.createService(StudentInfoApi.class)
                .getStudentDetail()
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(DriverTypeParser::parse)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<DriverTypeList>(this) {
                    @Override
                    public void onNext(@NonNull DriverTypeList driverTypeList) {
                        // The single result has arrived, so the subscription is released before
                        // the views change.
                        disposeLoadRequest();
                        // Both lists are filled before the status view is switched; hasAnyType
                        // decides between content and the empty message.
                        licenceAdapter.setList(driverTypeList.getLicenceTypes());
                        certificateAdapter.setList(driverTypeList.getCertificateTypes());
                        if (driverTypeList.hasAnyType())
                            statusView.showContent();
                        else
                            statusView.showEmpty("暂无数据");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stores the handle so disposeLoadRequest can cancel this load.
                        driverTypeDisposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // After ObserverAdapter handles the error, the request is released and a
                        // retry-capable error state is shown.
                        disposeLoadRequest();
                        statusView.showError("加载失败", v -> loadDriverTypes());
                    }
                });
    }

    /** 释放加载请求 */
    public final void disposeLoadRequest() {
        // Disposes only a live subscription, then nulls the field; repeated calls do nothing
        // further.
        if (driverTypeDisposable != null && !driverTypeDisposable.isDisposed())
            driverTypeDisposable.dispose();
        driverTypeDisposable = null;
    }

    /**
     * Shared by both grids. It binds each String item to the tv view of item_driver_type and has
     * no click handling.
     */
    public static class DriverTypeAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public DriverTypeAdapter() {
            super(R.layout.item_driver_type);
        }

        @Override
        public void convert(BaseViewHolder holder, String item) {
            holder.setText(R.id.tv, item);
        }
    }

}
