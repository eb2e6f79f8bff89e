/*
 * Shows the user's favorited questions as a paged, searchable list, fetching pages of 20 from
 * CollectionApi and parsing each response into RenteVelEntity rows. onCreate wires the search box
 * and the adapter's load-more module, then reloadFirstPage fetches page 1; scrolling to the end
 * calls loadNextPage, which asks for pageNum + 1. Both requests keep their handle in the shared
 * pageRequest field, and disposeRequest cancels it before each new request, after each result and
 * in onDestroy. A debounced text change, the keyboard search action and a
 * FavoriteDetailChangeEvent all restart from the first page.
 */
package com.galmevex.xpxt.activity.favorite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.ClearEditText;
import com.galmevex.xpxt.view.StatusView;

import app.util.ListUtils;
import app.util.StringUtils;

import app.network.RetrofitClient;

import app.api.CollectionApi;

import app.exercise2.ExerciseJsonParser;

import decoration.DividerDecoration;

import org.greenrobot.eventbus.Subscribe;

import app.network.ResponseMapper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.statusbar.StatusBarUtils;

import io.reactivex.disposables.Disposable;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.chad.library.adapter.base.module.LoadMoreModule;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import widget.EmptyView;

import com.brinenix.hf.xpxt.event.FavoriteDetailChangeEvent;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 我的收藏
 */
public class FavoriteListActivity extends BaseActivity {
    /**
     * Returns an explicit Intent for this screen; callers start it themselves.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, FavoriteListActivity.class);
    }

    /**
     * 显示加载,加载失败等
     */
    public StatusView statusView;
    public RecyclerView recyclerView;
    /**
     * 搜索框
     */
    public ClearEditText searchEdit;

    /**
     * Created in onCreate; as an inner class it uses this activity to start the detail screen.
     */
    public FavoriteListAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_list);
        searchEdit = findViewById(R.id.search_edit);
        // 设置搜索
        setupSearch();
        statusView = findViewById(R.id.status_view);
        // 根据listView初始化adapter
        (recyclerView = findViewById(R.id.recycler_view)).setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0xFFEEEEEE, 13, 13));
        recyclerView.setAdapter(adapter = new FavoriteListAdapter());
        // 设置列表为“加载更多”模式：滑动到底部自动加载下一页，其间显示loading
        adapter.getLoadMoreModule().setLoadMoreView(new EmptyView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(this::loadNextPage);
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        // Lets load-more fire even when the first page does not fill the screen, so a short first
        // page still triggers a request for page 2.
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        // 加载第一页数据
        reloadFirstPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the in-flight page request here stops its callbacks from touching views after
        // the activity is gone.
        disposeRequest();
    }

    /**
     * 当前页码
     */
    public int pageNum;
    /**
     * Handle of the page request in flight, or null. Every new request disposes the previous one
     * first, so at most one runs at a time.
     */
    public Disposable pageRequest;

    public final void reloadFirstPage() {
        disposeRequest();
        statusView.showLoading();
        // Load-more stays off until the first page arrives, so no next-page request runs over it.
        adapter.getLoadMoreModule().setEnableLoadMore(false);
        // The same cleaned text goes into the request body and picks the empty-state message
        // below.
        String searchText = StringUtils.removeSpaces(searchEdit.getText().toString());
        // Reset before the request so that a later loadNextPage asks for page 2.
        pageNum = 1;
        // The page size is fixed at "20", and loadNextPage uses the same size, so page numbers
        // line up.
        RetrofitClient.createService(CollectionApi.class)
                .listCollections(
                        buildQueryBody(searchText),
                        String.valueOf(pageNum),
                        "20")
                .subscribeOn(Schedulers.io()) // 请求（上游）执行的线程
                .map(ResponseMapper::extract)
                .map(ExerciseJsonParser::parseDrillRecords) // 解析为练习列表
                .observeOn(AndroidSchedulers.mainThread()) // 回调（下游）执行的线程
                .subscribe(new ObserverAdapter<List<RenteVelEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing the handle lets a later reload, a next-page call or onDestroy
                        // cancel this request.
                        pageRequest = d;
                    }

                    // Passed to the error view as its click handler, so tapping it reruns the
                    // whole first-page load.
                    private void retry(View v) {
                        reloadFirstPage();
                    }

                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> list) {
                        // The request has finished, so the handle is released before the views are
                        // updated.
                        disposeRequest();
                        adapter.setList(list); // 更新列表
                        // 根据是否有数据决定显示数据/空页面
                        if (ListUtils.isNotEmpty(list)) {
                            statusView.showContent();
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreComplete();

                        } else {
                            // Without search text the list is simply empty; with search text the
                            // message says nothing matched.
                            statusView.showEmpty(TextUtils.isEmpty(searchText) ? "暂无收藏" : "无符合条件的结果");
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        disposeRequest();
                        // A failed first page replaces the whole list area with the error view,
                        // and load-more stays off.
                        statusView.showError("加载失败",this::retry);
                    }
                });
    }

    /**
     * 加载下一页
     */
    public final void loadNextPage() {
        // Cancels any request still running before asking for the next page; a first-page reload
        // keeps load-more off, so it is never one of them.
        disposeRequest();
        String searchText = StringUtils.removeSpaces(searchEdit.getText().toString());
        RetrofitClient.createService(CollectionApi.class)
                .listCollections(
                        buildQueryBody(searchText),
                        String.valueOf(pageNum + 1),
                        "20")
                .subscribeOn(Schedulers.io()) // 请求（上游）执行的线程
                .map(ResponseMapper::extract)
                .map(ExerciseJsonParser::parseDrillRecords) // 解析为练习列表
                .observeOn(AndroidSchedulers.mainThread()) // 回调（下游）执行的线程
                .subscribe(new ObserverAdapter<List<RenteVelEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        pageRequest = d;
                    }

                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> list) {
                        disposeRequest();
                        if (ListUtils.isNotEmpty(list)) {
                            pageNum = pageNum + 1;
                            adapter.addData(list);
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            // An empty page marks the end of the data, so automatic loading stops
                            // until a reload resets the module.
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        disposeRequest();
                        // Keeps the rows already loaded on screen; the failure is shown only in
                        // the load-more footer through loadMoreFail.
                        statusView.showContent();
                        adapter.getLoadMoreModule().setEnableLoadMore(true);
                        adapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    /**
     * 关于RxJava导致的内存泄露：
     * RxJava的Observer是可以中断停止的。
     * 若不执行此步骤，在Activity finish之后，RxJava的回调仍可以执行！
     * 因此，声明一个Disposable并在onDestroy中使用
     */
    public final void disposeRequest() {
        // Skips a handle that is already disposed; the field is nulled in every case, so calling
        // this twice in a row is harmless.
        if (pageRequest != null && !pageRequest.isDisposed()) {
            pageRequest.dispose();
        }
        pageRequest = null;
    }

    // ----------------------------------------  搜索框  ----------------------------------------
    /**
     * 设置搜索
     */
    public final void setupSearch() {
        // The keyboard search action reloads at once, without waiting for the debounce below.
        searchEdit.setOnEditorActionListener(this::onEditorAction);
        // The search subscription is held by getDisposable(), apart from pageRequest, so
        // reloadFirstPage never cancels it.
        getDisposable().add(observeSearchText()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()) // 回调（下游）执行的线程
                .subscribe(this::onDebouncedSearch, Throwable::printStackTrace));
    }

    /**
     * Each row shows the question name and a type label, and a tap opens that question's detail
     * screen.
     */
    public class FavoriteListAdapter extends BaseQuickAdapter<RenteVelEntity, BaseViewHolder>
            implements LoadMoreModule {
        public FavoriteListAdapter() {
            super(R.layout.item_error_question);
        }

        @Override
        public void convert(BaseViewHolder helper, RenteVelEntity item) {
            helper.setText(R.id.question_name,StringUtils.orEmpty(item.getName()));
            String questionType ;
            // A type equal to the configured true/false value is labelled 判断题 and one equal to the
            // multi-choice value 多选题; any other value falls through to 单选题.
            if (XPXTApp.getConfig().answerTrueOrFalseValue.equals(item.getQuestionType())){
                questionType  = "判断题";
            } else if (XPXTApp.getConfig().answerMultiValue.equals(item.getQuestionType())){
                questionType  = "多选题";
            }else {
                questionType  = "单选题";
            }
            helper.setText(R.id.question_type,questionType);
            helper.itemView.setOnClickListener(v -> openDetail(item, v));
        }

        /**
         * 打开收藏详情页
         */
        private void openDetail(RenteVelEntity question, View v) {
            // Only the question id is passed; this screen reloads when it receives a
            // FavoriteDetailChangeEvent.
            startActivity(FavoriteDetailActivity.newIntent(getActivity(),question.getId()));

        }
    }


    /**
     * 点击了搜索按钮
     */
    private boolean onEditorAction(TextView v, int event, KeyEvent keyEvent) {
        // Only the search action is consumed; returning false for other actions leaves them to the
        // default handling.
        if (event == EditorInfo.IME_ACTION_SEARCH) {
            // Clears the old rows so results from the previous query don't stay visible while the
            // new first page loads.
            adapter.setList(null);
            reloadFirstPage();
            return true;
        }
        return false;
    }

    /**
     * 搜索框文字变化后重新加载第一页
     */
    private void onDebouncedSearch(String normalText) throws Exception {
        // The emitted text is not used; reloadFirstPage reads the current text from searchEdit
        // again.
        adapter.setList(null);
        reloadFirstPage();
    }

    /**
     * 构建请求Body
     */
    public RequestBody buildQueryBody(String searchText) {
        // With empty search text the body stays an empty JSON object, so no queryStr key is sent
        // and the request is unfiltered.
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(searchText)) {
                json.put("queryStr", searchText);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent as a JSON request body through OkHttp's RequestBody.create(MediaType, String).
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 将搜索框的文字转换为Flowable
     */
    public final Flowable<String> observeSearchText() {
        // Each call registers another TextWatcher on searchEdit, so setupSearch calls this only
        // once, in onCreate.
        PublishSubject<String> emitter = PublishSubject.create();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emits the whole current text on every change; a null sequence becomes "".
                String normalText = s == null ? "" : s.toString();
                emitter.onNext(normalText);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // BUFFER keeps every emitted text until debounce consumes it. Typing "abc" quickly emits
        // "a", "ab" and "abc", but only "abc" passes, 500 ms after the last key.
        return emitter.toFlowable(BackpressureStrategy.BUFFER);
    }

    /**
     * EventBus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FavoriteDetailChangeEvent message) {
        // Rebuilds the list from page 1 so that changes made on the detail screen appear, which
        // also resets paging.
        reloadFirstPage();
    }

    @Override
    public void setupStatusBar() {
        // Sets a white status bar color; 112 and true are passed through to StatusBarUtils
        // unchanged.
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"),
                112, true);
    }
}
