/*
 * Shows driver types in two three-column grids filled from one network request. onCreate builds
 * both grids, each with its own adapter, then finds the status view and calls loadDriverTypes.
 * That method runs the request on the io scheduler, unwraps and maps the response, and fills both
 * adapters on the main thread. The single disposable field holds the request in flight; it is
 * cleared before each new load, when a result or error arrives, and in onDestroy. A failed load
 * shows an error state whose retry calls loadDriverTypes again.
 */
package com.brinenix.hf.xpxt.activity.drivertype;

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
import com.brinenix.hf.xpxt.model.drivertype.DriverTypeList;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.StatusView;

import app.common.base.core.net.ApiClient;
import app.common.base.core.net.api.DriverTypeApi;
import app.common.base.core.net.mapper.ResponseMapper;
import app.common.base.core.net.mapper.drivertype.DriverTypeMapper;
import app.common.base.core.util.rx.ProgressObserver;
import app.common.base.core.util.statusbar.StatusBarUtils;
import app.common.base.core.widget.decoration.GridSpacingDecoration;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.disposables.Disposable;

public class DriverTypeListActivity extends BaseActivity {

    public DriverTypeAdapter firstAdapter;
    public DriverTypeAdapter secondAdapter;
    public StatusView statusView;
    /**
     * Handle of the running request, set in onSubscribe; null when no request is running.
     */
    public Disposable disposable;

    public static Intent newIntent(Context context) {
        return new Intent(context, DriverTypeListActivity.class);
    }

    public final void loadDriverTypes() {
        // Cancels any earlier request so a retry never leaves two loads writing into the adapters.
        disposeRequest();
        statusView.showLoading();
        ApiClient.create(DriverTypeApi.class).getDriverTypes()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(DriverTypeMapper::toDriverTypeList)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<DriverTypeList>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the handle so disposeRequest and onDestroy can cancel this
                        // request.
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull DriverTypeList typeList) {
                        // Drops the handle now that the result is in, so a later disposeRequest
                        // has nothing to cancel.
                        disposeRequest();
                        // Both lists are set even when empty, so rows from an earlier load are
                        // replaced before the empty state shows.
                        firstAdapter.setList(typeList.getFirstTypes());
                        secondAdapter.setList(typeList.getSecondTypes());
                        if (typeList.hasData()) {
                            statusView.showContent();
                        } else {
                            statusView.showEmpty("暂无数据");
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        disposeRequest();
                        // The retry click re-runs the whole load, which cancels any request and
                        // shows the loading state again.
                        statusView.showError("加载失败", v -> loadDriverTypes());
                    }
                });
    }

    public final void disposeRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Set to null in every case, so a handle that was already disposed is not kept either.
        disposable = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_type_list);

        RecyclerView firstView = findViewById(R.id.recycler_view1);
        firstView.setLayoutManager(new GridLayoutManager(this, 3));
        firstView.addItemDecoration(new GridSpacingDecoration(20, 20));
        // The field is assigned inline so it exists before loadDriverTypes fills it.
        firstView.setAdapter(firstAdapter = new DriverTypeAdapter());

        RecyclerView secondView = findViewById(R.id.recycler_view2);
        secondView.setLayoutManager(new GridLayoutManager(this, 3));
        secondView.addItemDecoration(new GridSpacingDecoration(20, 20));
        secondView.setAdapter(secondAdapter = new DriverTypeAdapter());

        statusView = findViewById(R.id.status_view);
        // Must come last, because loadDriverTypes uses statusView and both adapters straight away.
        loadDriverTypes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished request so its callbacks do not touch the views of a destroyed
        // activity.
        disposeRequest();
    }

    @Override
    public void applyStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"),
                112, true);
    }

    /**
     * Binds each driver-type name string to the tv view of one grid cell.
     */
    public static class DriverTypeAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public DriverTypeAdapter() {
            super(R.layout.item_driver_type);
        }

        @Override
        public void convert(BaseViewHolder helper, String item) {
            helper.setText(R.id.tv, item);
        }
    }
}
