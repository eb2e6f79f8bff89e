/*
 * Shows a paged list of notices in which each row opens its link in H5Activity. onViewCreated sets
 * up the list and its load-more footer. onActivityCreated then gets the view model and starts the
 * first load, so the views and the paging state both exist before any request. Each load cancels
 * the previous one, requests 20 notices through NewsApi off the main thread and hands the parsed
 * list to NoticesCallback. The callback updates this fragment's public fields.
 */
package com.brinenix.hf.xpxt.activity.newsfragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.common.toast.ToastView;
import com.brinenix.hf.xpxt.common.toast.ToastViewHelper;
import com.brinenix.hf.xpxt.h5.H5Activity;
import com.brinenix.hf.xpxt.model.news.NoticesEntity;
import com.brinenix.hf.xpxt.mvp.BaseFragment;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.api.NewsApi;
import com.brinenix.hf.xpxt.net.parser.ResponseMapper;
import com.brinenix.hf.xpxt.net.parser.news.NewsParser;
import com.brinenix.hf.xpxt.util.DensityUtils;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.view.StatusView;
import com.brinenix.hf.xpxt.viewmodel.news.NoticesListViewModel;
import com.brinenix.hf.xpxt.widget.CustomLoadMoreView;
import com.brinenix.hf.xpxt.widget.decoration.DividerDecoration;

/**
 * 公告页
 */
public class NoticesChannelFragment extends BaseFragment implements ToastView {

    @Override
    public void showToast(String msg) {
        ToastViewHelper.showToast(this, msg);
    }

    /**
     * Binds NoticesEntity rows to item_notices with title and date, and opens the notice link when
     * a row is tapped.
     */
    public class NoticesAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<NoticesEntity, BaseViewHolder> implements com.chad.library.adapter.base.module.LoadMoreModule {

        public NoticesAdapter() {
            super(R.layout.item_notices);
        }

        @Override
        public void convert(@NonNull final BaseViewHolder holder, final NoticesEntity item) {
            // Null fields are shown as empty text, so a recycled row never keeps the previous
            // notice's value.
            holder.setText(R.id.title, StringUtils.nullToEmpty(item.getTitle()));
            holder.setText(R.id.date, StringUtils.nullToEmpty(item.getDate()));

            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // Only the row at adapter position 0 gets a 10dp top margin. Every other row is set
            // back to 0, because holders are reused.
            layoutParams.topMargin = holder.getAdapterPosition() == 0 ? DensityUtils.dp2px(NoticesChannelFragment.this.getActivity(), 10) : 0;
            holder.itemView.setLayoutParams(layoutParams);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNotice(item, v);
                }
            });
        }

        private void openNotice(NoticesEntity entity, View view) {
            // Rows without a link do nothing when tapped.
            if (!TextUtils.isEmpty(entity.getLinkUrl())) {
                H5Activity.start(NoticesChannelFragment.this.getActivity(), entity.getLinkUrl(), entity.getTitle());
            }
        }

    }

    public StatusView statusView;
    public RecyclerView recyclerView;
    public NoticesAdapter adapter;

    public NoticesListViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notices_channel, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        statusView = view.findViewById(R.id.status_view);
        recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0xffeeeeee, 13, 13));
        recyclerView.setAdapter(adapter = new NoticesAdapter());
        adapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        // The footer triggers onNoticesLoadMore when it scrolls into view, even if the first page
        // does not fill the screen.
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> onNoticesLoadMore());
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model must be set before loadNotices, because the request reads its query and
        // page.
        viewModel = (NoticesListViewModel) getViewModel(NoticesListViewModel.class);

        loadNotices(true);
    }

    public final void onNoticesLoadMore() {
        loadNotices(false);
    }

    /**
     * progress true means a first load or a retry that replaces the list; false appends the next
     * page behind the footer.
     */
    public final void loadNotices(final boolean progress) {
        // Only one request runs at a time; a result that is still pending from a previous call is
        // dropped.
        cancelNoticesRequest();
        if (progress) {
            statusView.showLoading("加载中");
        }
        // Uses the same API class as the news list but calls getNoticesList and parses with
        // parseNoticesList. The string "20" is the page size.
        ApiClient.create(NewsApi.class).getNoticesList(viewModel.getQuery(), viewModel.getPage(), "20")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(NewsParser::parseNoticesList)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new NoticesCallback(this, progress));
    }

    /**
     * Set by NoticesCallback.onSubscribe and cleared by cancelNoticesRequest.
     */
    public io.reactivex.disposables.Disposable disposable;

    public final void cancelNoticesRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Cleared even when the handle was already disposed, so a null field means no request is
        // tracked.
        disposable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing here stops a late result from reaching the adapter after the fragment is
        // destroyed.
        cancelNoticesRequest();
    }
}
