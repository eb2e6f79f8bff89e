/*
 * Shows one paged list of face-to-face reservation orders: failed orders when the type is 1,
 * successful ones for any other type, each row with a cancel action. The views are built first,
 * then the type is read from the arguments and the first request starts. requestOrders runs a
 * Retrofit call chosen by type, extracts the response and parses the JSON on the IO thread, then
 * on the main thread either replaces the list or appends a page. A successful cancel resets paging
 * to page 0 and reloads. Each request keeps its Disposable in its own field, so a newer call or
 * onDestroy can drop it.
 */
package com.galmevex.xpxt.activity.facereserve;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.model.facereserve.FaceReserveOrder;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.galmevex.xpxt.view.StatusView;

import app.api.FaceTeachingApi;
import app.network.RetrofitClient;
import app.util.ListUtils;
import app.util.StringUtils;
import app.viewmodel.PagedViewModel;

import decoration.DividerDecoration;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.xpxt.net.json.facereserve.FaceReserveJson;
import app.network.ResponseMapper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import widget.EmptyView;

import java.util.List;

public class FaceReserveOrderFragment extends BaseFragment {

    /**
     * Argument key for the order type, also written into the saved state bundle by
     * onSaveInstanceState.
     */
    private static final String ARG_ORDER_TYPE = "t_extra_data";

    public PagedViewModel viewModel;
    public StatusView statusView;
    public RecyclerView recyclerView;
    public OrderAdapter adapter;
    /**
     * 1 selects failed orders; any other value, including the default 0, selects successful ones.
     */
    public int orderType;
    /**
     * Set in onSubscribe of the current list request and cleared by disposeLoadRequest, so at most
     * one list request stays referenced.
     */
    public Disposable loadDisposable;
    public Disposable cancelDisposable;

    public static FaceReserveOrderFragment newInstance(int type) {
        FaceReserveOrderFragment fragment = new FaceReserveOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_ORDER_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = (PagedViewModel) createViewModel(PagedViewModel.class);
        Bundle args = getArguments();
        // Missing arguments fall back to 0, the success list.
        orderType = args == null ? 0 : args.getInt(ARG_ORDER_TYPE);
        // This runs after onViewCreated, so statusView and adapter already exist when the first
        // load shows its loading state and fills the list.
        requestOrders(true, true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_face_reserve_order, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing both subscriptions stops their callbacks from running after the fragment is
        // destroyed.
        disposeLoadRequest();
        disposeCancelRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_ORDER_TYPE, orderType);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusView = view.findViewById(R.id.status_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0xFFEEEEEE, 13.0f, 13.0f));
        adapter = new OrderAdapter();
        recyclerView.setAdapter(adapter);
        // EmptyView is the load-more footer. With auto load and the not-full-page option on,
        // reload is called when the list end shows, even if the first page does not fill the
        // screen.
        adapter.getLoadMoreModule().setLoadMoreView(new EmptyView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(this::reload);
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
    }

    /**
     * Load-more callback: neither initial nor force, so the result is appended as the next page at
     * the view model's current page.
     */
    public final void reload() {
        requestOrders(false, false);
    }

    // With initial or force the list is replaced, otherwise the result is appended as the next page.
    public final void requestOrders(boolean initial, boolean force) {
        // Drops any list request still running, so a stale page cannot land after this one.
        disposeLoadRequest();
        // Only the initial load covers the screen with the loading state; a forced refresh after
        // cancelling keeps the current list visible until the new one arrives.
        if (initial) {
            statusView.showLoading("加载中");
        }
        createOrderSource()
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(this::parseOrders)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<FaceReserveOrder>>() {
                    @Override
                    public void onNext(@NonNull List<FaceReserveOrder> data) {
                        // The result has arrived, so the field is cleared to mark that no list
                        // request is in flight.
                        disposeLoadRequest();
                        // Replace path, e.g. after a cancel that reset the page to 0: the adapter
                        // list is swapped, and nextPage runs only when rows came back, so the next
                        // load-more asks for the following page.
                        if (initial || force) {
                            adapter.setList(data);
                            if (ListUtils.isNotEmpty(data)) {
                                viewModel.nextPage();
                                statusView.showContent();
                                adapter.getLoadMoreModule().setEnableLoadMore(true);
                                adapter.getLoadMoreModule().loadMoreComplete();
                            } else {
                                // The empty text depends on the type: one message for 1, the other
                                // for every other type; load more is not re-enabled on this path.
                                statusView.showEmpty(orderType == 1 ? "暂无失败订单" : "暂无成功订单");
                            }
                        } else if (ListUtils.isNotEmpty(data)) {
                            viewModel.nextPage();
                            adapter.addData(data);
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable err) {
                        super.onError(err);
                        disposeLoadRequest();
                        // A failed first or forced load replaces the screen with an error whose
                        // retry restarts as an initial load; a failed page keeps the list and
                        // marks the footer as failed.
                        if (initial || force) {
                            statusView.showError("加载失败", v -> retryRequest(v));
                        } else {
                            statusView.showContent();
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreFail();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored here rather than in onNext, so disposeLoadRequest can cancel the
                        // request before it delivers.
                        loadDisposable = d;
                    }
                });
    }

    /**
     * Both branches ask for a page of 20 at the view model's current page number, but each uses
     * its own endpoint and request-body builder.
     */
    public final Observable<String> createOrderSource() {
        if (orderType == 1) {
            return RetrofitClient.createService(FaceTeachingApi.class)
                    .queryFailOrders(viewModel.buildStudentBody(), viewModel.getPageNumberText(), "20");
        }else {
            return RetrofitClient.createService(FaceTeachingApi.class)
                    .querySuccessOrders(viewModel.buildStudentRequestBody(), viewModel.getPageNumberText(), "20");
        }
    }

    private List<FaceReserveOrder> parseOrders(String json) throws Exception {
        // The parser flag is true only for orderType 0, so type 1 and any other value are parsed
        // with false.
        return FaceReserveJson.parserOrders(json, orderType == 0);
    }

    private void retryRequest(View view) {
        requestOrders(true, true);
    }

    /**
     * Orders without an id are ignored, so no dialog or request starts.
     */
    public final void cancelReservation(FaceReserveOrder order) {
        if (order == null || TextUtils.isEmpty(order.getId())) {
            return;
        }
        // Dismissing the loading dialog cancels the pending request through onCancelDialog.
        LoadingDialog.build(getActivity()).show("取消中", dialog -> onCancelDialog(dialog));
        RetrofitClient.createService(FaceTeachingApi.class)
                .cancelOrder(viewModel.buildFaceBody(order.getId()))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onNext(@NonNull String data) {
                        disposeCancelRequest();
                        LoadingDialog.dis();
                        // The page is reset to 0 and a forced, non-initial request refetches from
                        // the start, replacing the list without the full-screen loading state.
                        viewModel.setPage(0);
                        requestOrders(false, true);
                        Toast.makeText(getActivity(), "预约取消成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable err) {
                        // On failure the list stays unchanged; only the dialog is closed and the
                        // subscription cleared.
                        super.onError(err);
                        disposeCancelRequest();
                        LoadingDialog.dis();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        cancelDisposable = d;
                    }
                });
    }

    private void onCancelDialog(DialogInterface dialog) {
        disposeCancelRequest();
    }

    /**
     * Can be called any number of times: it disposes only a live subscription and always clears
     * the field.
     */
    public final void disposeCancelRequest() {
        if (cancelDisposable != null && !cancelDisposable.isDisposed()) {
            cancelDisposable.dispose();
        }
        cancelDisposable = null;
    }

    public final void disposeLoadRequest() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        loadDisposable = null;
    }

    /**
     * Implementing LoadMoreModule is what gives getLoadMoreModule the paging footer module
     * configured in onViewCreated.
     */
    public class OrderAdapter extends BaseQuickAdapter<FaceReserveOrder, BaseViewHolder> implements LoadMoreModule {

        public OrderAdapter() {
            super(R.layout.item_face_reserve_order);
        }

        @Override
        public void convert(BaseViewHolder holder, FaceReserveOrder item) {
            holder.setText(R.id.title, String.format("课程标题:%s", StringUtils.orEmpty(item.getTheme())));
            holder.setImageResource(R.id.status, item.isSuccess() ? R.drawable.icon_face_reserve_success : R.drawable.icon_face_reserve_fail);
            holder.setText(R.id.jxz, StringUtils.orEmpty(item.getTeachingStationName()));
            holder.setText(R.id.date, StringUtils.orEmpty(item.getStartDate()));
            holder.setText(R.id.time, StringUtils.orEmpty(item.getTimeRange()));
            holder.setText(R.id.class_room, StringUtils.orEmpty(item.getClassroomName()));
            holder.setText(R.id.place, StringUtils.orEmpty(item.getTeachingStationAddress()));
            // The cancel button is hidden for orders that are not successful, so only successful
            // reservations can be cancelled from a row.
            holder.setGone(R.id.cancel, !item.isSuccess());
            // The listener is set on every bind, so a recycled row cancels the order it currently
            // shows.
            holder.getView(R.id.cancel).setOnClickListener(v -> onCancelClick(item, v));
        }

        private void onCancelClick(FaceReserveOrder order, View view) {
            cancelReservation(order);
        }
    }
}
