/*
 * Shows a paged list of notices in a RecyclerView backed by a BaseQuickAdapter with a load-more
 * module. A full load shows a loading status, resets the model's page counter and replaces the
 * list; later pages come from the adapter's auto load-more callback and are appended. The page
 * counter in NoticesHolder moves on only after a non-empty page, so an empty or failed page is
 * asked for again on the next attempt. A single disposable tracks the request in flight: each load
 * cancels the previous one, and onDestroy cancels the last.
 */
package com.galmevex.xpxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.news.NoticesEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import app.api.AnalysisApi;
import decoration.DividerDecoration;
import com.brinenix.hf.xpxt.net.json.news.NewsJson;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.xpxt.model.news.NoticesHolder;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;
import widget.EmptyView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;

public class MessageListActivity extends BaseActivity {
    public static Intent newIntent(Context context) {
        return new Intent(context, MessageListActivity.class);
    }

    public StatusView statusView;
    public RecyclerView noticeList;
    public NoticeAdapter noticeAdapter;
    public NoticesHolder viewModel;
    public Disposable requestDisposable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        statusView = findViewById(R.id.status_view);
        noticeList = findViewById(R.id.recycler_view);
        noticeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        noticeList.addItemDecoration(new DividerDecoration(getActivity(), 0xffeeeeee, 13.0f, 13.0f));
        noticeList.setAdapter(noticeAdapter = new NoticeAdapter());
        // The load-more footer is an EmptyView, and with auto load-more on, even when the first
        // page does not fill the screen, refreshNotices is called once the list end is reached.
        noticeAdapter.getLoadMoreModule().setLoadMoreView(new EmptyView());
        noticeAdapter.getLoadMoreModule().setOnLoadMoreListener(this::refreshNotices);
        noticeAdapter.getLoadMoreModule().setAutoLoadMore(true);
        noticeAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        // The page counter and query parameters live in this model, so they are shared by every
        // load made from this screen.
        viewModel = (NoticesHolder) createViewModel(NoticesHolder.class);
        loadNotices(true);
    }

    public final void refreshNotices() {
        loadNotices(false);
    }

    public final void loadNotices(boolean showLoading) {
        cancelNoticeRequest();
        if (showLoading) {
            // A full load starts from the first page, also over a model kept from an earlier screen.
            viewModel.setCurrent(0);
            statusView.showLoading("加载中");
        }
        // The model supplies the query and the current page, and the third argument is passed as
        // the literal "20"; the response goes through extract and parserNotices before reaching
        // the main thread.
        RetrofitClient.createService(AnalysisApi.class)
                .listPublicStudents(viewModel.getNoticesParams(), viewModel.getCurrentParam(), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(NewsJson::parserNotices)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NoticesEntity>>() {
                    public void onNext(@NonNull List<NoticesEntity> notices) {
                        finishRequest(MessageListActivity.this);
                        // A full load replaces the list even when it is empty, so an empty result
                        // clears old rows before the empty status is shown, and the page counter
                        // is left as is.
                        if (showLoading) {
                            noticeAdapter.setList(notices);
                            if (!ListUtils.isNotEmpty(notices)) {
                                statusView.showEmpty("暂无公告");
                                return;
                            }
                            viewModel.addCurrent();
                            statusView.hide();
                        } else {
                            // An empty later page marks the end of the list and keeps the counter,
                            // so no further pages are loaded automatically.
                            if (!ListUtils.isNotEmpty(notices)) {
                                noticeAdapter.getLoadMoreModule().setEnableLoadMore(true);
                                noticeAdapter.getLoadMoreModule().loadMoreEnd();
                                return;
                            }
                            viewModel.addCurrent();
                            noticeAdapter.addData(notices);
                        }
                        // Reached only after a non-empty page of either kind; completing the
                        // load-more lets the module ask for the next page.
                        noticeAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        noticeAdapter.getLoadMoreModule().loadMoreComplete();
                    }

                    // A failed full load shows an error status with a retry, while a failed later
                    // page hides the status and marks load-more failed, so the footer can try the
                    // same page again.
                    public void onError(Throwable e) {
                        super.onError(e);
                        finishRequest(MessageListActivity.this);
                        if (showLoading) {
                            statusView.showError("加载失败", v -> retry(v));
                        } else {
                            statusView.hide();
                            noticeAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            noticeAdapter.getLoadMoreModule().loadMoreFail();
                        }
                    }

                    // Retry runs a full load again, which resets the page counter to the first
                    // page.
                    private void retry(View view) {
                        reloadNotices(MessageListActivity.this, true);
                    }

                    public void onSubscribe(Disposable d) {
                        requestDisposable = d;
                    }
                });
    }

    public static void finishRequest(MessageListActivity activity) {
        activity.cancelNoticeRequest();
    }

    public static void reloadNotices(MessageListActivity activity, boolean showLoading) {
        activity.loadNotices(showLoading);
    }

    public final void cancelNoticeRequest() {
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        requestDisposable = null;
    }

    @Override
    public void onDestroy() {
        cancelNoticeRequest();
        super.onDestroy();
    }

    /**
     * An inner class, so it can reach the activity through getActivity; implementing
     * LoadMoreModule is what gives the adapter its getLoadMoreModule.
     */
    public class NoticeAdapter extends BaseQuickAdapter<NoticesEntity, BaseViewHolder> implements LoadMoreModule {
        public NoticeAdapter() {
            super(R.layout.item_notices);
        }

        @Override
        public void convert(BaseViewHolder holder, NoticesEntity notice) {
            holder.setText(R.id.title, StringUtils.orEmpty(notice.getPubTitle()));
            holder.setText(R.id.date, StringUtils.orEmpty(notice.getPubTime()));
            // Only the row at adapter position 0 gets a 10 dp top margin, and the others are reset
            // to 0 because rows are reused as the list scrolls.
            int topPadding = holder.getAdapterPosition() == 0 ? ScreenUtils.dpToPx(getActivity(), 10) : 0;
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.topMargin = topPadding;
            holder.itemView.setLayoutParams(layoutParams);
            holder.itemView.setOnClickListener(view -> openNotice(notice, view));
        }

        private void openNotice(NoticesEntity notice, View view) {
            // A notice with empty content does nothing on tap; otherwise its content and title
            // open in the H5 screen.
            if (!TextUtils.isEmpty(notice.getPubContent())) {
                H5Activity.startHtmlActivity(getActivity(), notice.getPubContent(), notice.getPubTitle());
            }
        }
    }
}
