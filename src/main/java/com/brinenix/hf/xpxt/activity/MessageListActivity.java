/*
 * Shows a paged list of notices. loadNotices asks NoticeService for the page number and query key
 * held in PagingViewModel, and MessageListActivity$NoticesObserver puts the result into
 * NoticesAdapter and StatusView. The first load and the retry after a failed first load pass
 * explicitReload true and use the full-screen loading, empty and error states. Scroll-triggered
 * loads pass false and use the adapter's load-more footer. Only one request runs at a time,
 * because loadNotices and onDestroy dispose loadDisposable, which the observer fills in
 * onSubscribe.
 */
package com.brinenix.hf.xpxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.h5.H5Activity;
import com.brinenix.hf.xpxt.model.news.NoticesEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.api.NoticeService;
import com.brinenix.hf.xpxt.net.response.ResponseMapper;
import com.brinenix.hf.xpxt.net.response.notice.NoticeParser;
import com.brinenix.hf.xpxt.util.ScreenUtils;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.view.StatusView;
import com.brinenix.hf.xpxt.viewmodel.paging.PagingViewModel;
import com.brinenix.hf.xpxt.widget.CustomLoadMoreView;
import com.brinenix.hf.xpxt.widget.decoration.DividerDecoration;

import com.chad.library.adapter.base.module.LoadMoreModule;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MessageListActivity extends BaseActivity {
    public StatusView statusView;
    public RecyclerView recyclerView;
    public NoticesAdapter adapter;
    public PagingViewModel viewModel;
    /**
     * Holds the running list request; the observer sets it in onSubscribe and cancelListRequest
     * clears it.
     */
    public Disposable loadDisposable;

    /**
     * Static forwarders used by the observer class.
     */
    public static void cancelListRequestFrom(MessageListActivity activity) {
        activity.cancelListRequest();
    }

    public static void reloadNotices(MessageListActivity activity, boolean explicitReload) {
        activity.loadNotices(explicitReload);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MessageListActivity.class);
    }

    public final void loadMoreNotices() {
        loadNotices(false);
    }

    /**
     * Any running request is cancelled first, so a stale load-more response cannot land after a
     * reload; each page holds 20 items.
     */
    public final void loadNotices(boolean explicitReload) {
        cancelListRequest();

        if (explicitReload) {
            statusView.showLoading("加载中");
        }

        ApiClient.create(NoticeService.class)
                .getNotices(viewModel.getPageNo(), viewModel.getQueryKey(), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(NoticeParser::parseNotices)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MessageListActivity$NoticesObserver(this, explicitReload));
    }

    /**
     * Disposes only a live subscription and always clears the field, so repeated calls do nothing.
     */
    public final void cancelListRequest() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        loadDisposable = null;
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy keeps a late response from touching the views of a
        // destroyed screen.
        cancelListRequest();
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_list);

        statusView = findViewById(R.id.status_view);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(
                getContext(),
                0xffeeeeee,
                13f,
                13f));

        recyclerView.setAdapter(adapter = new NoticesAdapter());
        // Load-more is automatic and enabled even when the first page does not fill the screen, so
        // loading can go on without a scroll.
        adapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMoreNotices);
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        // The view model must exist before loadNotices, which reads its page number and query key.
        viewModel = (PagingViewModel) obtainViewModel(PagingViewModel.class);

        loadNotices(true);
    }

    /**
     * Binds each notice's title and date, with null shown as empty, and opens the notice's page on
     * tap.
     */
    public class NoticesAdapter extends BaseQuickAdapter<NoticesEntity, BaseViewHolder> implements LoadMoreModule {

        public NoticesAdapter() {
            super(R.layout.item_notices);
        }

        @Override
        public void convert(BaseViewHolder helper, NoticesEntity item) {
            helper.setText(R.id.title, StringUtils.nullToEmpty(item.getTitle()));

            helper.setText(R.id.date, StringUtils.nullToEmpty(item.getDate()));

            // 第一条留出顶部间距
            int marginTop = helper.getAdapterPosition() == 0
                    ? ScreenUtils.dpToPx(MessageListActivity.this.getContext(), 10)
                    : 0;

            // The margin is written on every bind and reset to 0 for the other rows, because
            // recycled views keep the margin of the row they last showed.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) helper.itemView.getLayoutParams();
            lp.topMargin = marginTop;
            helper.itemView.setLayoutParams(lp);

            helper.itemView.setOnClickListener(v -> {
                openNotice(item, v);
            });
        }

        private void openNotice(NoticesEntity item, View v) {
            // Items without a URL ignore taps.
            if ((!TextUtils.isEmpty(item.getUrl()))) {
                H5Activity.start(MessageListActivity.this.getContext(), item.getUrl(), item.getTitle());
            }
        }
    }
}
