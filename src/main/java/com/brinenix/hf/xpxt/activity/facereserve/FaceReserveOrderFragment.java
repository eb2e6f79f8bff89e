/*
 * Shows one list of face-to-face reservation orders in a RecyclerView with load-more paging. The
 * int passed to newInstance picks the list: successful orders, or failed ones for type 1.
 * loadOrders builds the request through requestOrders, maps and parses it off the main thread, and
 * hands the result to OrderListObserver. The observer either replaces or appends adapter rows and
 * advances the repository page. Successful orders show a cancel button that runs
 * cancelReservation, which reloads from page 0 on success. Two Disposable fields track the
 * in-flight list and cancel requests so they can be dropped before a new request, on dialog
 * dismissal, and in onDestroy.
 */
package com.brinenix.hf.xpxt.activity.facereserve;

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
import com.brinenix.hf.xpxt.model.facereserve.FaceReserveOrder;
import com.brinenix.hf.xpxt.mvp.BaseFragment;
import com.brinenix.hf.xpxt.view.StatusView;

import common.app.support.core.dialog.LoadingDialog;
import common.app.support.core.net.ApiClient;
import common.app.support.core.net.api.OrderApi;
import common.app.support.core.net.response.ResponseMapper;
import common.app.support.core.net.response.parser.ReserveParser;
import common.app.support.core.util.ListUtils;
import common.app.support.core.util.StringUtils;
import common.app.support.core.util.rx.ProgressObserver;
import common.app.support.core.viewmodel.facereserve.ReserveRepository;
import common.app.support.core.widget.CustomLoadMoreView;
import common.app.support.core.widget.decoration.DividerDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class FaceReserveOrderFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public OrderAdapter orderAdapter;
    public ReserveRepository reserveRepository;
    public StatusView statusView;
    /**
     * Set in the cancel observer's onSubscribe and reset to null by cancelCancelRequest, so only
     * the latest cancel request is tracked.
     */
    public Disposable cancelDisposable;
    /**
     * Set by OrderListObserver.onSubscribe; loadOrders disposes the previous value first, so a
     * newer load replaces an older one instead of both delivering.
     */
    public Disposable loadDisposable;
    /**
     * Any value other than 1 selects the success list and 1 the failed list; it is read from the
     * arguments in onActivityCreated, so it stays 0 until then.
     */
    public int orderType;

    /**
     * Does nothing for a null order or one without an id. Otherwise it shows a loading dialog
     * whose dismissal disposes the request, then posts the cancel body built by the repository.
     */
    public final void cancelReservation(FaceReserveOrder order) {
        if (order == null || TextUtils.isEmpty(order.getId()))
            return;

        LoadingDialog.with(getActivity()).show("取消中", this::onCancelDialogDismissed);

        ApiClient.create(OrderApi.class)
                .cancelOrder(reserveRepository.cancelBody(order.getId()))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extractData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<String>(getActivity()) {
                    @Override
                    public void onNext(@NonNull String s) {
                        // On success the tracked disposable is released, the dialog closed, and
                        // the list reloaded from page 0 with replace set, so the cancelled order's
                        // state comes from the server instead of being patched locally.
                        cancelCancelRequest();
                        LoadingDialog.dismiss();
                        reserveRepository.setPage(0);
                        loadOrders(false, true);
                        Toast.makeText(FaceReserveOrderFragment.this.getActivity(), "预约取消成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelCancelRequest();
                        LoadingDialog.dismiss();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so the dialog's dismiss callback and onDestroy can stop this
                        // request.
                        cancelDisposable = d;
                    }
                });
    }

    /**
     * Disposes only a live subscription and always resets the field, so repeated calls do nothing
     * further.
     */
    public final void cancelCancelRequest() {
        if (cancelDisposable != null && !cancelDisposable.isDisposed())
            cancelDisposable.dispose();
        cancelDisposable = null;
    }

    public final void cancelLoadRequest() {
        if (loadDisposable != null && !loadDisposable.isDisposed())
            loadDisposable.dispose();
        loadDisposable = null;
    }

    /**
     * The type is stored under the same key that onActivityCreated reads; the pager passes its
     * position, so page 0 is type 0 and page 1 is type 1.
     */
    public static FaceReserveOrderFragment newInstance(int type) {
        FaceReserveOrderFragment fragment = new FaceReserveOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("t_extra_data", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    private List parseOrders(String json) throws Exception {
        // The parser receives true only for type 0, the success list.
        return ReserveParser.parseOrders(json, orderType == 0);
    }

    /**
     * showLoading puts the status view into its loading state. Either flag makes the observer
     * replace the list, and both false appends the next page as load-more does. For example, the
     * first call is (true, true) and the reload after a cancel is (false, true).
     */
    public final void loadOrders(boolean showLoading, boolean cleanUpData) {
        // Disposing the previous load first means a late response for an older page cannot be
        // applied after a newer one.
        cancelLoadRequest();

        if (showLoading)
            statusView.showLoading("加载中");

        requestOrders()
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extractData)
                .map(this::parseOrders)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OrderListObserver(this, showLoading, cleanUpData));
    }

    /**
     * Registered as the load-more listener, so each scroll to the end fetches the page the
     * repository currently points at and appends it.
     */
    public final void refresh() {
        loadOrders(false, false);
    }

    /**
     * Static with an explicit fragment reference; every callback reads and writes that fragment's
     * adapter, status view and repository.
     */
    public static class OrderListObserver extends ProgressObserver<List<FaceReserveOrder>> {

        private final FaceReserveOrderFragment fragment;
        private final boolean showLoading;
        /**
         * Same meaning as cleanUpData in loadOrders.
         */
        private final boolean replace;

        public OrderListObserver(FaceReserveOrderFragment fragment, boolean showLoading, boolean replace) {
            this.fragment = fragment;
            this.showLoading = showLoading;
            this.replace = replace;
        }

        @Override
        public void onSubscribe(Disposable d) {
            fragment.loadDisposable = d;
        }

        @Override
        public void onNext(@NonNull List<FaceReserveOrder> orders) {
            fragment.cancelLoadRequest();

            // Replace mode: an empty result shows the empty state and returns before nextPage, so
            // the page does not advance; a non-empty result advances the page and shows content.
            if (showLoading || replace) {
                fragment.orderAdapter.setList(orders);
                if (!ListUtils.isNotEmpty(orders)) {
                    // Text is chosen by orderType, with 1 meaning the failed list.
                    fragment.statusView.showEmpty(fragment.orderType == 1 ? "暂无失败订单" : "暂无成功订单");
                    return;
                }
                fragment.reserveRepository.nextPage();
                fragment.statusView.showContent();
            } else {
                // Append mode: an empty page signals loadMoreEnd and leaves the repository page
                // where it is; otherwise the page advances and the rows are appended.
                if (!ListUtils.isNotEmpty(orders)) {
                    fragment.orderAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    fragment.orderAdapter.getLoadMoreModule().loadMoreEnd();
                    return;
                }
                fragment.reserveRepository.nextPage();
                fragment.orderAdapter.addData(orders);
            }

            // Reached only when rows arrived; re-enables load-more and marks this load complete so
            // the next scroll can trigger refresh.
            fragment.orderAdapter.getLoadMoreModule().setEnableLoadMore(true);
            fragment.orderAdapter.getLoadMoreModule().loadMoreComplete();
        }

        @Override
        public void onError(Throwable t) {
            super.onError(t);
            fragment.cancelLoadRequest();

            // A failed initial or replacing load shows an error view whose retry reloads with both
            // loading and replace set.
            if (showLoading || replace) {
                fragment.statusView.showError("加载失败", this::retryLoad);
                return;
            }

            // A failed append keeps the existing rows visible and marks load-more as failed
            // instead.
            fragment.statusView.showContent();
            fragment.orderAdapter.getLoadMoreModule().setEnableLoadMore(true);
            fragment.orderAdapter.getLoadMoreModule().loadMoreFail();
        }

        private void retryLoad(View view) {
            fragment.loadOrders(true, true);
        }
    }

    /**
     * Inner class so cancel clicks can reach the enclosing fragment; implementing LoadMoreModule
     * provides the getLoadMoreModule used by the observer and onViewCreated.
     */
    public class OrderAdapter extends BaseQuickAdapter<FaceReserveOrder, BaseViewHolder> implements LoadMoreModule {

        public OrderAdapter() {
            super(R.layout.item_face_reserve_order);
        }

        @Override
        public void convert(final BaseViewHolder holder, final FaceReserveOrder item) {
            holder.setText(R.id.title, String.format("课程标题:%s", StringUtils.orEmpty(item.getCourseTitle())));
            holder.setImageResource(R.id.status, item.isSuccess() ? R.drawable.icon_face_reserve_success : R.drawable.icon_face_reserve_fail);
            holder.setText(R.id.jxz, StringUtils.orEmpty(item.getJxz()));
            holder.setText(R.id.date, StringUtils.orEmpty(item.getDate()));
            holder.setText(R.id.time, StringUtils.orEmpty(item.getTime()));
            holder.setText(R.id.class_room, StringUtils.orEmpty(item.getClassRoom()));
            holder.setText(R.id.place, StringUtils.orEmpty(item.getPlace()));
            // Hidden for unsuccessful orders, so only successful reservations can be cancelled
            // from the list.
            holder.setGone(R.id.cancel, !item.isSuccess());
            // The listener is replaced on each bind, so a recycled row cancels the item it
            // currently shows.
            holder.getView(R.id.cancel).setOnClickListener(v -> this.onCancelClicked(item, v));
        }

        private void onCancelClicked(FaceReserveOrder order, View v) {
            FaceReserveOrderFragment.this.cancelReservation(order);
        }
    }

    /**
     * Runs when the loading dialog is dismissed; after a response the disposable is already null,
     * so this only stops a request still in flight.
     */
    private void onCancelDialogDismissed(DialogInterface dialog) {
        cancelCancelRequest();
    }

    /**
     * Type 1 queries failed orders and any other value successful ones; both send the repository's
     * current page and the same literal "20".
     */
    public final Observable<ResponseMapper> requestOrders() {
        final int type = orderType;
        final OrderApi api = ApiClient.create(OrderApi.class);
        if (type == 1)
            return api.getFailedOrders(reserveRepository.getFailedQuery(), reserveRepository.getPage(), "20");
        return api.getSuccessOrders(reserveRepository.getSuccessQuery(), reserveRepository.getPage(), "20");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_face_reserve_order, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusView = view.findViewById(R.id.status_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0xffeeeeee, 13f, 13f));
        // The adapter is created here, before onActivityCreated triggers the first load that
        // writes into it.
        recyclerView.setAdapter(orderAdapter = new OrderAdapter());

        orderAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        orderAdapter.getLoadMoreModule().setOnLoadMoreListener(this::refresh);
        orderAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // Lets load-more fire even when the first page does not fill the screen.
        orderAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes orderType under the arguments key, but onActivityCreated reads the type from
        // getArguments, not from this bundle.
        outState.putInt("t_extra_data", orderType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both the list request and any pending cancel request are disposed here.
        cancelLoadRequest();
        cancelCancelRequest();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The repository must be obtained before loadOrders, since requestOrders reads its page
        // and queries.
        reserveRepository = obtain(ReserveRepository.class);
        Bundle args = getArguments();
        orderType = args != null ? args.getInt("t_extra_data") : 0;

        // First load with loading shown and replace set; statusView and orderAdapter are already
        // bound in onViewCreated, which runs before this callback.
        loadOrders(true, true);
    }
}
