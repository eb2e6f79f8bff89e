/*
 * Shows a paged list of teaching logs fetched from a server, filtered by the fragment's type, with
 * automatic load-more at the end of the list. refresh asks for page 1 and replaces the list, and
 * loadMore asks for the next page and appends to it. Both start by cancelling the request held in
 * pageRequest, so only one request runs at a time. The type comes from the arguments; it is sent
 * to the server as pushFlag and also filters the parsed logs on their push time.
 */
package com.galmevex.xpxt.activity.teachinglog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.DurationApi;
import app.network.RetrofitClient;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.model.teachinglog.TeachingLog;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.galmevex.xpxt.view.StatusView;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import com.brinenix.hf.xpxt.net.json.teachinglog.TeachingLogJson;
import com.chad.library.adapter.base.module.LoadMoreModule;
import widget.EmptyView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TeachingLogFragment extends BaseFragment {

    /**
     * Key used both for the creation arguments and for the saved instance state.
     */
    private static final String K_TYPE = "t_extra_data";

    public static TeachingLogFragment newInstance(String type) {
        TeachingLogFragment fragment = new TeachingLogFragment();
        Bundle arg = new Bundle();
        arg.putString(K_TYPE, type);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Subscription of the request now running, or null; cancelSubscription disposes it and clears
     * it.
     */
    public Disposable pageRequest;
    public StatusView statusView;
    public RecyclerView recyclerView;
    public TeachingLogAdapter adapter;
    /**
     * This is the last page number fetched. refresh sets it to 1, and loadMore asks for page + 1,
     * advancing it when the server page held entries. An empty server page leaves it unchanged, so
     * the next loadMore asks for the same page again.
     */
    public int page;
    /** Number of entries the last load-more page held before the push-time filter. */
    private int lastFetchedCount;
    public String type;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            type = arg.getString(K_TYPE);
        }
        // refresh uses statusView and adapter, which onViewCreated sets up earlier in the fragment
        // lifecycle.
        refresh();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teaching_log, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes any running request so its callbacks no longer reach the views.
        cancelSubscription();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(K_TYPE, type);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusView = view.findViewById(R.id.status_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter = new TeachingLogAdapter());
        // Auto load-more calls loadMore when the list is scrolled to its end. Enabling it on a
        // page that does not fill the screen lets a short first page still pull the next one.
        adapter.getLoadMoreModule().setLoadMoreView(new EmptyView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
    }

    /**
     * Can be called any number of times; clearing the field afterwards means a later call finds
     * nothing to dispose.
     */
    public final void cancelSubscription() {
        if (pageRequest != null && !pageRequest.isDisposed()) {
            pageRequest.dispose();
        }
        pageRequest = null;
    }

    public final void loadMore() {
        // Cancelling first means a load-more replaces any refresh or load-more still running.
        cancelSubscription();
        // The page number is sent as text with a page size of "20". For example, right after a
        // refresh page is 1, so this asks for "2".
        RetrofitClient.createService(DurationApi.class)
                .listDurations(buildRequestBody(), String.valueOf(page + 1), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(TeachingLogJson::parserLogList)
                .map(list -> {
                    // Records the size before filtering, on the io thread. onNext needs it to tell
                    // a page the server sent empty from a page the filter emptied.
                    lastFetchedCount = list.size();
                    return list;
                })
                .map(this::filterLogs)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<TeachingLog>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        pageRequest = disposable;
                    }

                    @Override
                    public void onNext(@NonNull List<TeachingLog> list) {
                        // Disposes and clears the subscription that is delivering this result, so
                        // pageRequest is null before any further request starts.
                        finishLoading(TeachingLogFragment.this);
                        // Three cases follow. Logs left after filtering are appended and the page
                        // advances. A full server page that was filtered to nothing advances the
                        // page and fetches again at once. An empty server page ends load-more and
                        // keeps the page number.
                        if (ListUtils.isNotEmpty(list)) {
                            page += 1;
                            adapter.addData(list);
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreComplete();
                        } else if (lastFetchedCount > 0) {
                            // Every entry of the page was filtered out, so the next page is asked for.
                            page += 1;
                            // This repeats page after page until one page keeps some logs or the
                            // server sends none. For example, with type "1" and 20 logs that all
                            // lack a push time, the next page is requested at once.
                            loadMore();
                        } else {
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        finishLoading(TeachingLogFragment.this);
                        // Shows the content again so logs already loaded stay visible, and marks
                        // the footer as failed rather than ended.
                        statusView.showContent();
                        adapter.getLoadMoreModule().setEnableLoadMore(true);
                        adapter.getLoadMoreModule().loadMoreFail();
                    }
                });

    }

    public final void refresh() {
        cancelSubscription();
        statusView.showLoading();
        // The page is reset before the request, so it is 1 even if this refresh fails.
        page = 1;
        RetrofitClient.createService(DurationApi.class)
                .listDurations(buildRequestBody(), "1", "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(TeachingLogJson::parserLogList)
                .map(this::filterLogsAgain)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<TeachingLog>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        pageRequest = disposable;
                    }

                    @Override
                    public void onNext(@NonNull List<TeachingLog> list) {
                        finishLoading(TeachingLogFragment.this);
                        // The list is replaced even when empty, which clears logs from an earlier
                        // load. The empty branch leaves the load-more state as it was.
                        adapter.setList(list);
                        if (ListUtils.isNotEmpty(list)) {
                            statusView.showContent();
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            statusView.showEmpty("暂无教学日志");
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        finishLoading(TeachingLogFragment.this);
                        // The retry action runs the whole refresh again, from the loading state at
                        // page 1.
                        statusView.showError("加载失败", this::retry);
                    }

                    private void retry(View view) {
                        retryRefresh(TeachingLogFragment.this);
                    }
                });
    }

    // Type "1" keeps logs that have a push time, type "2" keeps those without one
    private List<TeachingLog> filterLogs(List<TeachingLog> logs) throws Exception {
        // A push time that is empty, null or the text "null" in any case counts as missing. A type
        // other than "1" or "2", including null or empty, keeps every log.
        List<TeachingLog> filter = new ArrayList<>();
        for (TeachingLog log : logs) {
            if ("1".equals(type)) {
                if (!TextUtils.isEmpty(log.getPushTime()) && !"null".equalsIgnoreCase(log.getPushTime())) {
                    filter.add(log);
                }
            } else if ("2".equals(type)) {
                if (TextUtils.isEmpty(log.getPushTime()) || "null".equalsIgnoreCase(log.getPushTime())) {
                    filter.add(log);
                }
            } else {
                filter.add(log);
            }
        }
        return filter;
    }

    /**
     * Applies the same rules as filterLogs and is used by refresh; a change to one rule set has to
     * be made in both.
     */
    private List<TeachingLog> filterLogsAgain(List<TeachingLog> logs) throws Exception {
        List<TeachingLog> filter = new ArrayList<>();
        for (TeachingLog log : logs) {
            if ("1".equals(type)) {
                if (!TextUtils.isEmpty(log.getPushTime()) && !"null".equalsIgnoreCase(log.getPushTime())) {
                    filter.add(log);
                }
            } else if ("2".equals(type)) {
                if (TextUtils.isEmpty(log.getPushTime()) || "null".equalsIgnoreCase(log.getPushTime())) {
                    filter.add(log);
                }
            } else {
                filter.add(log);
            }
        }
        return filter;
    }

    public static void retryRefresh(TeachingLogFragment fragment) {
        fragment.refresh();
    }

    /**
     * Only cancels the current subscription; both result paths call it first when a response or
     * error arrives.
     */
    public static void finishLoading(TeachingLogFragment fragment) {
        fragment.cancelSubscription();
    }

    /**
     * Implementing LoadMoreModule is what gives this adapter the load-more module used in
     * onViewCreated.
     */
    public class TeachingLogAdapter extends BaseQuickAdapter<TeachingLog, BaseViewHolder> implements LoadMoreModule {
        public TeachingLogAdapter() {
            super(R.layout.item_teaching_log);
        }

        @Override
        public void convert(BaseViewHolder holder, TeachingLog bean) {
            // Shows the learning time with a minutes suffix.
            holder.setText(R.id.leartime, String.format("%s分钟", bean.getLearningTime()));
            holder.setText(R.id.pushflag, StringUtils.orEmpty(bean.getPushFlagName()));
            // Green when the flag name is exactly 已推送, orange-red for any other value, null
            // included.
            holder.setTextColor(R.id.pushflag, "已推送".equals(bean.getPushFlagName()) ? 0xFF07C160 : 0xFFF56E47);
            holder.setText(R.id.subject_type, StringUtils.orEmpty(bean.getSubjectType()));
            holder.setText(R.id.learning_type, StringUtils.orEmpty(bean.getLearningType()));
            // Joins the create time with a start-end range. These getters are not passed through
            // orEmpty, so a null appears as the text "null".
            holder.setText(R.id.learning_time, String.format("%s %s-%s", bean.getCreateTime(), bean.getStartTime(), bean.getEndTime()));
            holder.setText(R.id.push_time, StringUtils.orEmpty(bean.getPushTime()));
            holder.setText(R.id.learn_content, StringUtils.orEmpty(bean.getLearningContent()));
            // Only adapter position 0 gets a 10dp top margin. Every other row is set back to 0
            // because holders are recycled, and a holder last used at position 0 would otherwise
            // keep the margin.
            int topMargin = 0;
            if (holder.getAdapterPosition() == 0) {
                topMargin = ScreenUtils.dpToPx(TeachingLogFragment.this.getActivity(), 10);
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
            lp.topMargin = topMargin;
            holder.itemView.setLayoutParams(lp);
        }
    }

    /**
     * Builds a JSON body holding only pushFlag, with an empty string when type is null. For
     * example, type "1" gives {"pushFlag":"1"}, and the same type then filters the logs again on
     * the client.
     */
    public RequestBody buildRequestBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("pushFlag", StringUtils.orEmpty(type));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }
}
