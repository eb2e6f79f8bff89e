/*
 * Shows a paged news list in which each row opens its link in H5Activity. onViewCreated sets up
 * the list and its load-more footer. onActivityCreated then gets the view model and starts the
 * first load. That order matters because loadNews reads the status view and the view model's query
 * and page. Each load cancels the previous one, requests 20 items from NewsApi off the main thread
 * and delivers the parsed list to NewsCallback. The callback updates this fragment's public
 * fields.
 */
package com.brinenix.hf.xpxt.activity.newsfragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.common.toast.ToastView;
import com.brinenix.hf.xpxt.common.toast.ToastViewHelper;
import com.brinenix.hf.xpxt.h5.H5Activity;
import com.brinenix.hf.xpxt.model.news.NewsEntity;
import com.brinenix.hf.xpxt.mvp.BaseFragment;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.api.NewsApi;
import com.brinenix.hf.xpxt.net.parser.ResponseMapper;
import com.brinenix.hf.xpxt.net.parser.news.NewsParser;
import com.brinenix.hf.xpxt.util.DensityUtils;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.view.StatusView;
import com.brinenix.hf.xpxt.viewmodel.news.NewsListViewModel;
import com.brinenix.hf.xpxt.widget.CustomLoadMoreView;
import com.brinenix.hf.xpxt.widget.decoration.DividerDecoration;

import com.bumptech.glide.Glide;

/**
 * 资讯页
 */
public class NewsChannelFragment extends BaseFragment implements ToastView {

    @Override
    public void showToast(String msg) {
        ToastViewHelper.showToast(this, msg);
    }

    /**
     * Binds NewsEntity rows to item_news: a title with its category, the date, an optional image
     * and a tap that opens the link.
     */
    public class NewsAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<NewsEntity, BaseViewHolder> implements com.chad.library.adapter.base.module.LoadMoreModule {

        public NewsAdapter() {
            super(R.layout.item_news);
        }

        @Override
        public void convert(@NonNull BaseViewHolder holder, NewsEntity item) {
            // Builds the title as "【category】title", dropping each part that is empty. For
            // example, category "A" with title "B" gives "【A】B", and with no category it gives
            // just "B".
            String title = "";
            if (!TextUtils.isEmpty(item.getCategory())) {
                title += String.format("【%s】", item.getCategory());
            }
            if (!TextUtils.isEmpty(item.getTitle())) {
                title += item.getTitle();
            }

            holder.setText(R.id.title, title);
            holder.setText(R.id.date, StringUtils.nullToEmpty(item.getDate()));

            // The image view is shown and loaded with Glide only when there is a URL; otherwise it
            // is hidden, so a recycled row never shows a stale picture.
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                holder.setGone(R.id.image, false);
                Glide.with(NewsChannelFragment.this.getActivity()).load(item.getImageUrl()).into((ImageView) holder.getView(R.id.image));
            } else {
                holder.setGone(R.id.image, true);
            }

            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // Only the row at adapter position 0 gets a 10dp top margin. Every other row is set
            // back to 0, because holders are reused across positions.
            layoutParams.topMargin = holder.getAdapterPosition() == 0 ? DensityUtils.dp2px(NewsChannelFragment.this.getActivity(), 10) : 0;
            holder.itemView.setLayoutParams(layoutParams);

            holder.itemView.setOnClickListener((View v) -> {
                openNews(item, v);
            });
        }

        private void openNews(NewsEntity entity, View view) {
            // Rows without a link do nothing when tapped.
            if (!TextUtils.isEmpty(entity.getLinkUrl())) {
                H5Activity.start(NewsChannelFragment.this.getActivity(), entity.getLinkUrl(), entity.getTitle());
            }
        }
    }

    public StatusView statusView;
    public RecyclerView recyclerView;
    public NewsAdapter adapter;

    public NewsListViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Only inflates the layout; views are looked up in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_news_channel, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        statusView = view.findViewById(R.id.status_view);
        recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0xffeeeeee, 13, 13));
        recyclerView.setAdapter(adapter = new NewsAdapter());
        adapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        // The footer triggers onNewsLoadMore when it scrolls into view, even if the first page
        // does not fill the screen.
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> onNewsLoadMore());
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model must be set before loadNews, because the request reads its query and
        // page.
        viewModel = (NewsListViewModel) getViewModel(NewsListViewModel.class);

        loadNews(true);
    }

    public final void onNewsLoadMore() {
        loadNews(false);
    }

    /**
     * progress true means a first load or a retry that replaces the list; false appends the next
     * page behind the footer.
     */
    public final void loadNews(final boolean progress) {
        // Only one request runs at a time; a result that is still pending from a previous call is
        // dropped.
        cancelNewsRequest();
        if (progress) {
            statusView.showLoading("加载中");
        }
        // The network call, unwrap and parse run on the io scheduler, and NewsCallback runs on the
        // main thread. The string "20" is the page size.
        ApiClient.create(NewsApi.class).getNewsList(viewModel.getQuery(), viewModel.getPage(), "20")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(NewsParser::parseNewsList)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new NewsCallback(this, progress));
    }

    /**
     * Set by NewsCallback.onSubscribe and cleared by cancelNewsRequest.
     */
    public io.reactivex.disposables.Disposable disposable;

    public final void cancelNewsRequest() {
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
        cancelNewsRequest();
    }
}
