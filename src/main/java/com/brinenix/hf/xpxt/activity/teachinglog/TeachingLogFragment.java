/*
 * Shows a paged list of teaching logs filtered by one push flag. loadFirstPage runs once the
 * activity is created: it requests page 1 of size 20, filters the entries by push time on the
 * client and fills the adapter. When the list reaches its end, the adapter's load-more module
 * calls loadMore, which requests the page after pageIndex. Only one request is kept in the shared
 * disposable; it is disposed before every new request and in onDestroy. Flag "1" keeps logs that
 * have a push time, "2" keeps those without one, and any other value keeps them all.
 */
package com.brinenix.hf.xpxt.activity.teachinglog;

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
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.model.teachinglog.TeachingLog;
import com.brinenix.hf.xpxt.mvp.BaseFragment;
import com.brinenix.hf.xpxt.view.StatusView;

import common.app.core.base.net.ApiClient;
import common.app.core.base.net.api.TeachingLogApi;
import common.app.core.base.net.mapper.ResponseMapper;
import common.app.core.base.net.mapper.parser.TeachingLogParser;
import common.app.core.base.util.ListUtils;
import common.app.core.base.util.ScreenUtils;
import common.app.core.base.util.StringUtils;
import common.app.core.base.util.rx.ProgressObserver;
import common.app.core.base.widget.CustomLoadMoreView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TeachingLogFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public StatusView statusView;

    /**
     * pageIndex is the last server page requested. loadFirstPage sets it to 1, and loadMore raises
     * it by one whenever the server returns entries, even if the filter removes them all.
     */
    public int pageIndex;

    /**
     * Read from the arguments in onActivityCreated; the pager supplies "", "1" or "2".
     */
    public String pushFlag;

    /**
     * Holds the request in flight, or null when none is running.
     */
    public Disposable disposable;
    public TeachingLogAdapter logAdapter;

    /** Number of entries the last load-more page held before the push-flag filter. */
    private int lastFetchedCount;

    public static TeachingLogFragment newInstance(String pushFlag) {
        TeachingLogFragment fragment = new TeachingLogFragment();
        Bundle args = new Bundle();
        // The key "t_extra_data" must match the one onActivityCreated reads.
        args.putString("t_extra_data", pushFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", pushFlag);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            pushFlag = args.getString("t_extra_data");
        }
        // Runs after onViewCreated in the fragment lifecycle, so statusView and logAdapter are
        // already set when loadFirstPage uses them.
        loadFirstPage();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teaching_log, container, false);
    }

    /**
     * Can be called when no request is pending, and always leaves the field null.
     */
    public final void disposeRequest() {
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        disposable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops a late response from touching views after the fragment is gone.
        disposeRequest();
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusView = view.findViewById(R.id.status_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(logAdapter = new TeachingLogAdapter());
        logAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        logAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        logAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // Load-more is allowed even when the first page does not fill the screen, so a short
        // filtered first page can still lead to loadMore being called.
        logAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
    }

    public class TeachingLogAdapter extends BaseQuickAdapter<TeachingLog, BaseViewHolder> implements LoadMoreModule {

        public TeachingLogAdapter() {
            super(R.layout.item_teaching_log);
        }

        @Override
        public void convert(BaseViewHolder helper, TeachingLog item) {
            helper.setText(R.id.leartime, String.format("%s分钟", item.getLearnTime()));
            helper.setText(R.id.pushflag, StringUtils.emptyIfNull(item.getPushFlag()));
            // The status text gets one colour when it equals "已推送" and another colour for any
            // other value, including null.
            helper.setTextColor(R.id.pushflag, "已推送".equals(item.getPushFlag()) ? 0xFF07C160 : 0xFFF56E47);
            helper.setText(R.id.subject_type, StringUtils.emptyIfNull(item.getSubjectType()));
            helper.setText(R.id.learning_type, StringUtils.emptyIfNull(item.getLearningType()));
            // These parts are not passed through emptyIfNull, so String.format prints a null part
            // as the text "null".
            helper.setText(R.id.learning_time, String.format("%s %s-%s",
                    item.getLearningDate(),
                    item.getStartTime(),
                    item.getEndTime()));
            helper.setText(R.id.push_time, StringUtils.emptyIfNull(item.getPushTime()));
            helper.setText(R.id.learn_content, StringUtils.emptyIfNull(item.getLearnContent()));

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) helper.itemView.getLayoutParams();
            // Only the first item gets a 10dp top margin. Recycled holders are reset to 0, so the
            // margin does not appear on other rows.
            layoutParams.topMargin = (helper.getAdapterPosition() == 0 ? ScreenUtils.dp2px(getActivity(), 10) : 0);
            helper.itemView.setLayoutParams(layoutParams);
        }
    }

    public RequestBody buildRequestBody() {
        JSONObject json = new JSONObject();
        try {
            // The body is {"pushFlag": flag}, with a null flag sent as an empty string.
            json.put("pushFlag", StringUtils.emptyIfNull(pushFlag));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = json.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        return requestBody;
    }

    public final void loadMore() {
        disposeRequest();
        ApiClient
                .create(TeachingLogApi.class)
                .getTeachingLogs(buildRequestBody(), String.valueOf(pageIndex + 1), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(TeachingLogParser::parse)
                .map(list -> {
                    // Records the unfiltered count on the io thread before filtering, so onNext
                    // can tell an empty server page from a page the filter emptied.
                    lastFetchedCount = list.size();
                    return list;
                })
                .map(this::filterLogsByFlag)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<List<TeachingLog>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that disposeRequest, a new request or onDestroy can cancel
                        // this request.
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<TeachingLog> logs) {
                        // The request has finished, so the field is cleared before any follow-up
                        // loadMore stores a new one.
                        disposeRequest();
                        // When every entry of a fetched page was filtered out, the next page is
                        // requested; only an empty server page takes the else branch.
                        if (ListUtils.isNotEmpty(logs)) {
                            // The page counter moves only on success, so a failed request is
                            // retried with the same page number.
                            pageIndex += 1;
                            logAdapter.addData(logs);
                            logAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            logAdapter.getLoadMoreModule().loadMoreComplete();
                        } else if (lastFetchedCount > 0) {
                            // Example: with flag "1", page 3 returns 20 logs and none has a push
                            // time. lastFetchedCount is 20 and logs is empty, so pageIndex becomes
                            // 3 and page 4 is requested at once. This repeats until a page has a
                            // match or the server returns nothing.
                            pageIndex += 1;
                            loadMore();
                        } else {
                            logAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // loadMoreEnd marks the list as finished, and the module stops asking
                            // for more.
                            logAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeRequest();
                        // The list already shown stays visible; only the load-more footer reports
                        // the failure.
                        statusView.showContent();
                        logAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        logAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    public final void loadFirstPage() {
        disposeRequest();
        statusView.showLoading();
        // Reset to 1 so that a reload or retry continues paging from page 2.
        pageIndex = 1;
        ApiClient
                .create(TeachingLogApi.class)
                .getTeachingLogs(buildRequestBody(), "1", "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(TeachingLogParser::parse)
                .map(this::filterLogsByFlagFirstPage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<List<TeachingLog>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<TeachingLog> logs) {
                        disposeRequest();
                        // setList replaces the whole list, so a reload or retry does not append
                        // duplicates.
                        logAdapter.setList(logs);
                        if (ListUtils.isNotEmpty(logs)) {
                            statusView.showContent();
                            logAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            logAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            statusView.showEmpty("暂无教学日志");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeRequest();
                        // The retry action reloads from page 1 through onRetryClicked.
                        statusView.showError("加载失败", TeachingLogFragment.this::onRetryClicked);
                    }
                });
    }

    private void onRetryClicked(View v) {
        loadFirstPage();
    }

    /**
     * The Exception clause fits an RxJava map function. A push time counts as present only if it
     * is non-empty and is not "null" in any case. For example, "NULL" counts as absent and goes to
     * flag "2". A null or unknown flag keeps every log.
     */
    private List<TeachingLog> filterLogsByFlag(List<TeachingLog> logs) throws Exception {
        List<TeachingLog> resultLogs = new ArrayList<>();
        for (TeachingLog log : logs) {
            if ("1".equals(pushFlag)) {
                if (!TextUtils.isEmpty(log.getPushTime()) && !"null".equalsIgnoreCase(log.getPushTime())) {
                    resultLogs.add(log);
                }

            } else if ("2".equals(pushFlag)) {
                if (TextUtils.isEmpty(log.getPushTime()) || "null".equalsIgnoreCase(log.getPushTime())) {
                    resultLogs.add(log);
                }

            } else {
                resultLogs.add(log);
            }
        }
        return resultLogs;
    }

    /**
     * Uses the same rules as filterLogsByFlag; a change to one must be made in both so that the
     * first page and later pages filter alike.
     */
    private List<TeachingLog> filterLogsByFlagFirstPage(List<TeachingLog> logs) throws Exception {
        List<TeachingLog> resultLogs = new ArrayList<>();
        for (TeachingLog log : logs) {
            if ("1".equals(pushFlag)) {
                if (!TextUtils.isEmpty(log.getPushTime()) && !"null".equalsIgnoreCase(log.getPushTime())) {
                    resultLogs.add(log);
                }

            } else if ("2".equals(pushFlag)) {
                if (TextUtils.isEmpty(log.getPushTime()) || "null".equalsIgnoreCase(log.getPushTime())) {
                    resultLogs.add(log);
                }

            } else {
                resultLogs.add(log);
            }
        }
        return resultLogs;
    }
}
