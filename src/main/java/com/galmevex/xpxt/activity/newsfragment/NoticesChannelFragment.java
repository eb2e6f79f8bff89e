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

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.news.NoticesEntity;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.galmevex.xpxt.view.StatusView;

import app.api.AnalysisApi;
import decoration.DividerDecoration;
import app.log.LogEntry;
import app.log.LogHelper;
import app.network.RetrofitClient;
import news.NoticeMapper;
import newsmodel.Pagination;
import observer.ApiObserver;
import response.ResponseMapper;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;
import widget.EmptyView;

import v0.d_2;

import java.util.List;

/**
 * 公告
 */
public class NoticesChannelFragment extends BaseFragment implements LogEntry {

    /**
     * Notices list loaded page by page. showMessage passes messages to LogHelper.log.
     */
    public StatusView statusView;
    public RecyclerView recyclerView;
    public NoticesAdapter adapter;
    public Pagination viewModel;

    @Override
    public void showMessage(String message) {
        LogHelper.log(NoticesChannelFragment.this, message);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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
        adapter.u().z(new EmptyView());
        // Follow-up pages come through reload(), which passes false so the full-screen loading
        // state stays hidden while the list is shown.
        adapter.u().A(() -> reload());
        adapter.u().w(true);
        adapter.u().y(true);
    }

    private void reload() {
        fetchNotices(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so the views and adapter exist before the
        // first fetch. The model must exist before fetchNotices reads its page and offset.
        viewModel = createViewModel(Pagination.class);
        fetchNotices(true);
    }

    /**
     * showLoading is true for the first page and for retry, and false for follow-up pages. Only
     * the first page drives the full-screen status view.
     */
    private void fetchNotices(final boolean showLoading) {
        // Any running request is dropped first, so only one response at a time can advance the
        // page.
        disposeRequest();
        if (showLoading) {
            statusView.showLoading("加载中");
        }
        RetrofitClient.createService(AnalysisApi.class).getNoticeList(viewModel.getPage(), viewModel.getOffset(), "20")
                .subscribeOn(i7.a_2.c())
                .map(ResponseMapper::unwrap)
                .map(NoticeMapper::parseNoticeList)
                .observeOn(n6.a_2.a())
                .subscribe(new ApiObserver<List<NoticesEntity>>() {
                    @Override
                    public void onSubscribe(o6.b d) {
                        // Kept so a later fetch or onDestroy can cancel this request.
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<NoticesEntity> responseEntity) {
                        cancelRequest();
                        if (showLoading) {
                            adapter.H(responseEntity);
                            // The adapter gets the first page before this check, so an empty
                            // result still reaches it before the empty state is shown.
                            if (!ListUtils.isNotEmpty((responseEntity))) {
                                statusView.showEmpty("暂无公告");
                                return;
                            }
                            // The page advances only after a non-empty result, so an empty or
                            // failed response asks for the same page again.
                            viewModel.nextPage();
                            statusView.showContent();
                        } else {
                            if (ListUtils.isNotEmpty(responseEntity)) {
                                viewModel.nextPage();
                                adapter.d(responseEntity);
                            } else {
                                adapter.u().x(true);
                                adapter.u().q();
                                return;
                            }
                        }
                        adapter.u().x(true);
                        adapter.u().p();
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        cancelRequest();
                        // A failed first page shows an error whose click retries with loading
                        // shown. A failed later page keeps the current list on screen.
                        if (showLoading) {
                            statusView.showError("加载失败", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    retry(view);
                                }
                            });
                        } else {
                            statusView.showContent();
                            adapter.u().x(true);
                            adapter.u().t();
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
        // Disposing here keeps a late response from touching views of a destroyed fragment.
        disposeRequest();
    }

    /**
     * No-op when nothing is pending or already disposed. The field is always null afterwards.
     */
    private void disposeRequest() {
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        disposable = null;
    }

    public o6.b disposable;

    public class NoticesAdapter extends q0.a_2<NoticesEntity, BaseViewHolder> implements d_2 {

        public NoticesAdapter() {
            super(R.layout.item_notices);
        }

        @Override
        public void i(BaseViewHolder holder, final NoticesEntity item) {
            holder.setText(R.id.title, StringUtils.orEmpty(item.getTitle()));
            holder.setText(R.id.date, StringUtils.orEmpty(item.getDate()));
            // Only the first row gets a 10dp top gap. Others are reset to 0 because a reused row
            // view may still carry the gap.
            int topMargin = 0;
            if (holder.getAdapterPosition() == 0) {
                topMargin = ScreenUtils.dp2px(NoticesChannelFragment.this.getActivity(), 10);
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            holder.itemView.setLayoutParams(layoutParams);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNotice(item, v);
                }
            });
        }

        private void openNotice(NoticesEntity item, View v) {
            // Notices without a URL do nothing when tapped.
            if (!TextUtils.isEmpty(item.getUrl())) {
                H5Activity.startHtmlActivity(getActivity(), item.getUrl(), item.getTitle());
            }
        }
    }
}
