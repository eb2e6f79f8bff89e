/*
 * Shows news items fetched page by page through AnalysisApi.getNewsList and parsed by
 * NewsJson.parserNews into NewsEntity rows. Tapping a row that has content opens it in H5Activity.
 * onViewCreated builds the list and its load-more wiring, and then onActivityCreated creates the
 * NewsHolder model and starts a full load. The framework calls these in that order, so views,
 * adapter and model all exist before fetchNews first runs. Scrolling to the end calls reload for
 * the next page. The disposable field holds the single request in flight, and each fetch and
 * onDestroy dispose it.
 */
package com.galmevex.xpxt.activity.newsfragment;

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

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.news.NewsEntity;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.galmevex.xpxt.view.StatusView;

import app.api.AnalysisApi;
import decoration.DividerDecoration;
import com.brinenix.hf.xpxt.activity.newsfragment.INewsChannelBase;
import app.log.LogHelper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.net.json.news.NewsJson;
import com.brinenix.hf.xpxt.model.news.NewsHolder;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;
import widget.EmptyView;

import com.chad.library.adapter.base.module.LoadMoreModule;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.List;

public class NewsChannelFragment extends BaseFragment implements INewsChannelBase {

    public StatusView statusView;
    public RecyclerView recyclerView;
    public NewsAdapter adapter;
    /**
     * Paging state: each full load resets it to 0, and addCurrent moves it after each non-empty
     * page.
     */
    public NewsHolder viewModel;

    @Override
    public void showMessage(String message) {
        // The INewsChannelBase message goes only to LogHelper, tagged with this fragment; nothing
        // is shown on screen.
        LogHelper.log(NewsChannelFragment.this, message);
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated unattached; the fragment manager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_news_channel, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The model is made here, after onViewCreated has built the adapter and status view that
        // fetchNews uses.
        viewModel = (NewsHolder) createViewModel(NewsHolder.class);
        fetchNews(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here keeps a late response from reaching the views and adapter after the
        // fragment is destroyed.
        disposeRequest();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        statusView = view.findViewById(R.id.status_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), -1118482, 13.0F, 13.0F));
        adapter = new NewsAdapter();
        recyclerView.setAdapter(adapter);
        // Auto load-more, also enabled for a list shorter than the screen, lets a short first page
        // trigger reload right away.
        adapter.getLoadMoreModule().setLoadMoreView(new EmptyView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> reload());
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
    }

    /**
     * Load-more path: no loading screen, no page reset, and the result is appended.
     */
    private void reload() {
        fetchNews(false);
    }

    /**
     * Serves the first load, retry and load-more. With showLoading true, the page is reset, the
     * result replaces the list, and an error fills the screen. With false, the result is appended
     * and each outcome is reported through the load-more module. The maps run on the io scheduler,
     * and the callbacks run on the main thread.
     */
    private void fetchNews(final boolean showLoading) {
        // Only one request lives at a time, so a slow older page cannot arrive after a newer one.
        disposeRequest();
        if (showLoading) {
            // A full load starts from the first page, also over a model kept from an earlier view.
            viewModel.setCurrent(0);
            statusView.showLoading("加载中");
        }
        // The page parameter is read after any reset above, so a full load always asks for page 0.
        RetrofitClient.createService(AnalysisApi.class).getNewsList(viewModel.getNewsParams(), viewModel.getCurrentParam(), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(NewsJson::parserNews)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NewsEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<NewsEntity> responseEntity) {
                        // Disposes the subscription once the list has arrived and frees the field.
                        cancelRequest();
                        if (showLoading) {
                            adapter.setList(responseEntity);
                            // An empty first page shows the empty state and returns before
                            // addCurrent, so the page stays at 0.
                            if (!ListUtils.isNotEmpty((responseEntity))) {
                                statusView.showEmpty("暂无资讯");
                                return;
                            }
                            // The page moves only on a non-empty result. For example, page 0 with
                            // items becomes page 1 here, while an empty or failed page leaves it
                            // unchanged.
                            viewModel.addCurrent();
                            statusView.showContent();
                        } else {
                            if (ListUtils.isNotEmpty(responseEntity)) {
                                viewModel.addCurrent();
                                adapter.addData(responseEntity);
                            } else {
                                // No items on a later page: loadMoreEnd marks the end of the data,
                                // so scrolling stops calling reload.
                                adapter.getLoadMoreModule().setEnableLoadMore(true);
                                adapter.getLoadMoreModule().loadMoreEnd();
                                return;
                            }
                        }
                        // loadMoreComplete re-arms the module so the next scroll to the end fires
                        // reload again.
                        adapter.getLoadMoreModule().setEnableLoadMore(true);
                        adapter.getLoadMoreModule().loadMoreComplete();
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        cancelRequest();
                        if (showLoading) {
                            // The error state's button restarts a full load, which resets the page
                            // first.
                            statusView.showError("加载失败", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    retry(view);
                                }
                            });
                        } else {
                            // A failed later page keeps the rows, and loadMoreFail marks the
                            // footer failed without moving the page, so the same page is asked for
                            // again.
                            statusView.showContent();
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreFail();
                        }
                    }
                });
    }

    private void retry(View view) {
        fetchNews(true);
    }

    private void cancelRequest() {
        disposeRequest();
    }

    /**
     * Can be called repeatedly: a null or disposed handle is skipped, and the field always ends
     * null.
     */
    private void disposeRequest() {
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        disposable = null;
    }

    /**
     * The running request, or null when idle.
     */
    public Disposable disposable;

    /**
     * Implementing LoadMoreModule gives this adapter the module used for paging.
     */
    public class NewsAdapter extends BaseQuickAdapter<NewsEntity, BaseViewHolder> implements LoadMoreModule {

        public NewsAdapter() {
            super(R.layout.item_news);
        }

        @Override
        public void convert(BaseViewHolder holder, final NewsEntity item) {

            // For example, column "Sports" and title "Final" give "【Sports】Final". A missing
            // column gives "Final", and both missing leave the title empty.
            String title = "";
            if (!TextUtils.isEmpty(item.getColumnName())) {
                title += String.format("【%s】", item.getColumnName());
            }
            if (!TextUtils.isEmpty(item.getTitle())) {
                title += item.getTitle();
            }
            holder.setText(R.id.title, title);

            holder.setText(R.id.date, StringUtils.orEmpty(item.getReleaseTime()));
            // The image view is hidden when there is no thumbnail, so a recycled row does not keep
            // showing the previous item's picture.
            if (!TextUtils.isEmpty(item.getThumbnailPath())) {
                holder.setGone(R.id.image, false);
                ImageView image = holder.getView(R.id.image);
                // Glide.with(getActivity()) ties the image request to the host activity's
                // lifecycle.
                Glide.with(getActivity())
                        .load(item.getThumbnailPath())
                        .into(image);
            } else {
                holder.setGone(R.id.image, true);
            }
            // Only adapter position 0 gets a 10 dp top margin. Every other row is set back to 0,
            // because holders are reused, and one that once showed the first row would otherwise
            // keep the gap.
            int topMargin = 0;
            if (holder.getAdapterPosition() == 0) {
                topMargin = ScreenUtils.dpToPx(NewsChannelFragment.this.getActivity(), 10);
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            holder.itemView.setLayoutParams(layoutParams);

            // Rebound on every bind so a reused view opens its current item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNews(item, v);
                }
            });
        }

        private void openNews(NewsEntity item, View v) {
            // A row without content does nothing on tap; otherwise its content and title are
            // handed to H5Activity.
            if (!TextUtils.isEmpty(item.getContent())) {
                H5Activity.startHtmlActivity(getActivity(), item.getContent(), item.getTitle());
            }
        }
    }
}
