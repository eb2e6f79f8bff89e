/*
 * Lists notices fetched page by page through AnalysisApi.getNoticeList and NewsJson.parserNotices.
 * Each row shows a title and publish time, and tapping a row opens its content in H5Activity.
 * onViewCreated sets up the list and load-more wiring, and then onActivityCreated, which the
 * framework calls next, creates the NoticesHolder model and runs a full load. Scrolling to the end
 * calls reload for the following page. The disposable field keeps the single request in flight,
 * and every fetch and onDestroy dispose it before moving on.
 */
package com.galmevex.xpxt.activity.newsfragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.news.NoticesEntity;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.galmevex.xpxt.view.StatusView;

import app.api.AnalysisApi;
import decoration.DividerDecoration;
import com.brinenix.hf.xpxt.activity.newsfragment.INewsChannelBase;
import app.log.LogHelper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.net.json.news.NewsJson;
import com.brinenix.hf.xpxt.model.news.NoticesHolder;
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

/**
 * 公告
 */
public class NoticesChannelFragment extends BaseFragment implements INewsChannelBase {

    public StatusView statusView;
    public RecyclerView recyclerView;
    public NoticesAdapter adapter;
    /**
     * Paging state: each full load resets it to 0, and addCurrent advances it after each non-empty
     * page.
     */
    public NoticesHolder viewModel;

    @Override
    public void showMessage(String message) {
        // Only logged through LogHelper with this fragment as source; the user sees nothing.
        LogHelper.log(NoticesChannelFragment.this, message);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated unattached; the fragment manager places the view in the container.
        return inflater.inflate(R.layout.fragment_notices_channel, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        statusView = view.findViewById(R.id.status_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), -1118482, 13.0F, 13.0F));
        adapter = new NoticesAdapter();
        recyclerView.setAdapter(adapter);
        // Auto load-more, also enabled when the list does not fill the screen, can call reload
        // right after a short first page.
        adapter.getLoadMoreModule().setLoadMoreView(new EmptyView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> reload());
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
    }

    /**
     * Load-more path: no loading screen and no page reset, and results are appended.
     */
    private void reload() {
        fetchNotices(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created only after onViewCreated has built the views fetchNotices touches.
        viewModel = (NoticesHolder) createViewModel(NoticesHolder.class);
        fetchNotices(true);
    }

    /**
     * Serves the first load, retry and load-more. With showLoading true, the page resets to 0, the
     * list is replaced, and an error takes the whole screen. With false, results are appended and
     * outcomes go through the load-more module. The maps run on the io scheduler, and the
     * callbacks run on the main thread.
     */
    private void fetchNotices(final boolean showLoading) {
        // Disposes any earlier request so two pages can never arrive out of order.
        disposeRequest();
        if (showLoading) {
            // A full load starts from the first page, also over a model kept from an earlier view.
            viewModel.setCurrent(0);
            statusView.showLoading("加载中");
        }
        // The page parameter is read after the reset above, so a full load always asks for page 0.
        RetrofitClient.createService(AnalysisApi.class).getNoticeList(viewModel.getNoticesParams(), viewModel.getCurrentParam(), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(NewsJson::parserNotices)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NoticesEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so the next fetch, the callbacks and onDestroy can cancel this
                        // request.
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<NoticesEntity> responseEntity) {
                        // Releases the subscription once its list is in and clears the field.
                        cancelRequest();
                        if (showLoading) {
                            // setList replaces the old rows, so a retry does not repeat notices.
                            adapter.setList(responseEntity);
                            // An empty first page returns before addCurrent and before the
                            // load-more calls, leaving the page at 0.
                            if (!ListUtils.isNotEmpty((responseEntity))) {
                                statusView.showEmpty("暂无公告");
                                return;
                            }
                            // The page advances only on a non-empty result. For example, page 0
                            // with notices moves to page 1 here, while an empty or failed page
                            // stays where it was.
                            viewModel.addCurrent();
                            statusView.showContent();
                        } else {
                            if (ListUtils.isNotEmpty(responseEntity)) {
                                viewModel.addCurrent();
                                adapter.addData(responseEntity);
                            } else {
                                // An empty later page means no more notices: loadMoreEnd stops
                                // further reload calls from scrolling.
                                adapter.getLoadMoreModule().setEnableLoadMore(true);
                                adapter.getLoadMoreModule().loadMoreEnd();
                                return;
                            }
                        }
                        // loadMoreComplete lets the next scroll to the end fire reload again.
                        adapter.getLoadMoreModule().setEnableLoadMore(true);
                        adapter.getLoadMoreModule().loadMoreComplete();
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        cancelRequest();
                        if (showLoading) {
                            // A failed full load shows the error, and its button calls retry,
                            // which resets the page and loads again.
                            statusView.showError("加载失败", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    retry(view);
                                }
                            });
                        } else {
                            // A failed later page keeps the rows and marks the footer failed, and
                            // since the page did not move, the same page is requested again.
                            statusView.showContent();
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreFail();
                        }
                    }
                });
    }

    private void retry(View view) {
        fetchNotices(true);
    }

    private void cancelRequest() {
        disposeRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a late response from touching views after the fragment is destroyed.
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
    public class NoticesAdapter extends BaseQuickAdapter<NoticesEntity, BaseViewHolder> implements LoadMoreModule {

        public NoticesAdapter() {
            super(R.layout.item_notices);
        }

        @Override
        public void convert(BaseViewHolder holder, final NoticesEntity item) {
            // Title and time each go through StringUtils.orEmpty before setText.
            holder.setText(R.id.title, StringUtils.orEmpty(item.getPubTitle()));
            holder.setText(R.id.date, StringUtils.orEmpty(item.getPubTime()));
            // Only adapter position 0 gets a 10 dp top margin, and every other row is reset to 0,
            // so a reused holder that once showed the first row loses its gap.
            int topMargin = 0;
            if (holder.getAdapterPosition() == 0) {
                topMargin = ScreenUtils.dpToPx(NoticesChannelFragment.this.getActivity(), 10);
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            holder.itemView.setLayoutParams(layoutParams);

            // Set on every bind so a recycled view opens the notice it shows now.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNotice(item, v);
                }
            });
        }

        private void openNotice(NoticesEntity item, View v) {
            // A notice without content ignores the tap; otherwise its content and title go to
            // H5Activity.
            if (!TextUtils.isEmpty(item.getPubContent())) {
                H5Activity.startHtmlActivity(getActivity(), item.getPubContent(), item.getPubTitle());
            }
        }
    }
}
