/*
 * Shows the user's saved questions in a searchable, paged list. loadFirstPage resets to page 1 and
 * hands its result to FavoriteListLoadCallback, while scrolling to the end calls loadNextPage to
 * append later pages of 20. Both loads store their subscription in the shared disposable field,
 * and each new load first cancels the one still running. Typing that pauses for 500 ms, the
 * keyboard search action or an EventMessage all clear the list and reload from page 1.
 */
package com.brinenix.hf.xpxt.activity.favorite;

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
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.ClearEditText;
import com.brinenix.hf.xpxt.view.StatusView;

import common.app.core.base.event.EventMessage;
import common.app.core.base.net.ApiClient;
import common.app.core.base.net.api.FavoriteApi;
import common.app.core.base.net.mapper.ResponseMapper;
import common.app.core.base.net.mapper.drill.ExerciseDrillMapper;
import common.app.core.base.util.ListUtils;
import common.app.core.base.util.StringUtils;
import common.app.core.base.util.rx.ProgressObserver;
import common.app.core.base.util.statusbar.StatusBarUtils;
import common.app.core.base.widget.CustomLoadMoreView;
import common.app.core.base.widget.decoration.DividerDecoration;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListActivity extends BaseActivity {
    public ClearEditText searchEdit;
    public RecyclerView recyclerView;
    public FavoriteAdapter adapter;
    /**
     * Subscription of the list request currently running, set in onSubscribe by either load path
     * and cleared by disposePending.
     */
    public Disposable disposable;
    /**
     * Number of the last page loaded, 1-based; loadNextPage asks for page + 1.
     */
    public int page;
    public StatusView statusView;

    /**
     * Static entry so FavoriteListLoadCallback can release the stored subscription.
     */
    public static void cancelPending(FavoriteListActivity activity) {
        activity.disposePending();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, FavoriteListActivity.class);
    }

    /**
     * Returns true only for the search action, so the keyboard event is consumed just in that
     * case; other actions fall through to default handling.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            adapter.setList(null);
            loadFirstPage();
            return true;
        }
        return false;
    }

    private void onQueryChanged(String query) throws Exception {
        adapter.setList(null);
        loadFirstPage();
    }

    /**
     * An empty or null keyword leaves the JSON object without queryStr, so the body is just {} and
     * the server gets no filter.
     */
    public RequestBody buildQueryBody(String keyword) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(keyword)) {
                jsonObject.put("queryStr", keyword);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    // Emits the search text on every change of the search field.
    public final Flowable<String> createSearchObservable() {
        // A PublishSubject only delivers changes made after subscription, so bindSearch must
        // subscribe before the user types.
        io.reactivex.subjects.PublishSubject<String> subject = io.reactivex.subjects.PublishSubject.create();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s == null ? "" : s.toString();
                subject.onNext(content);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return subject.toFlowable(BackpressureStrategy.BUFFER);
    }

    /**
     * Takes the keyword from the field at call time, so the appended page uses whatever text is
     * there now.
     */
    public final void loadNextPage() {
        disposePending();
        String keyword = StringUtils.trim(searchEdit.getText().toString());

        RequestBody queryBody = buildQueryBody(keyword);
        ApiClient.create(FavoriteApi.class)
                .getFavoriteList(queryBody, String.valueOf(page + 1), "20")
                .subscribeOn(Schedulers.io()).map(ResponseMapper::parseData)
                .map(ExerciseDrillMapper::parseList)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ProgressObserver<List<RenteVelEntity>>(this) {
            // page grows only when a non-empty list arrives. For example, after the first page
            // page is 1, this request asks for "2", and on success page becomes 2. An empty result
            // leaves page unchanged and marks the end of the list.
            @Override
            public void onNext(@NonNull List<RenteVelEntity> list) {
                cancelPending(FavoriteListActivity.this);
                if (ListUtils.isNotEmpty(list)) {
                    page++;
                    adapter.addData(list);
                    adapter.getLoadMoreModule().setEnableLoadMore(true);
                    adapter.getLoadMoreModule().loadMoreComplete();
                } else {
                    adapter.getLoadMoreModule().setEnableLoadMore(true);
                    adapter.getLoadMoreModule().loadMoreEnd();
                }
            }

            // Failure leaves page unchanged, so the library's retry of load-more asks for the same
            // page again.
            @Override
            public void onError(Throwable t) {
                super.onError(t);
                cancelPending(FavoriteListActivity.this);
                statusView.showContent();
                adapter.getLoadMoreModule().setEnableLoadMore(true);
                adapter.getLoadMoreModule().loadMoreFail();
            }

            // Stores the handle so a later loadFirstPage or onDestroy can cancel this request.
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }
        });
    }

    public final void bindSearch() {
        searchEdit.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
        // debounce waits until 500 ms pass with no new text. Only the last text in a burst
        // triggers a reload on the main thread.
        getDisposables().add(createSearchObservable().debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(query -> onQueryChanged(query), Throwable::printStackTrace));
    }

    /**
     * Turning load-more off while page 1 loads stops a scroll-triggered loadNextPage from mixing
     * with the reset; the callback turns it back on when results arrive.
     */
    public final void loadFirstPage() {
        disposePending();
        statusView.showLoading();
        adapter.getLoadMoreModule().setEnableLoadMore(false);
        String keyword = StringUtils.trim(searchEdit.getText().toString());
        page = 1;
        RequestBody queryBody = buildQueryBody(keyword);
        ApiClient.create(FavoriteApi.class)
                .getFavoriteList(queryBody, String.valueOf(page), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::parseData).map(ExerciseDrillMapper::parseList)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new FavoriteListLoadCallback(this, this, keyword));
    }

    @Override
    public void setStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Setting the field to null afterwards makes repeated calls harmless.
     */
    public final void disposePending() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // searchEdit must be found before bindSearch attaches its listeners.
        setContentView(R.layout.activity_favorite_list);
        searchEdit = findViewById(R.id.search_edit);
        bindSearch();

        statusView = findViewById(R.id.status_view);
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0xFFEEEEEE, 13.0F, 13.0F));
        adapter = new FavoriteAdapter();
        recyclerView.setAdapter(adapter);
        adapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        // Each time the list scrolls to its end, loadNextPage is called.
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> loadNextPage());
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        // Runs last because it uses statusView, adapter and searchEdit, which are all assigned
        // above.
        loadFirstPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still running so its callbacks do not touch views after destruction.
        disposePending();
    }

    public static void retry(FavoriteListActivity activity) {
        activity.loadFirstPage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage msg) {
        loadFirstPage();
    }

    public class FavoriteAdapter extends BaseQuickAdapter<RenteVelEntity, BaseViewHolder> implements LoadMoreModule {

        public FavoriteAdapter() {
            super(R.layout.item_error_question);
        }

        @Override
        public void convert(BaseViewHolder holder, RenteVelEntity data) {
            holder.setText(R.id.question_name, StringUtils.safeText(data.getName()));
            // The label comes from comparing the item type with two values held by the app
            // instance. Any type matching neither, including null, gets the single-choice label.
            holder.setText(R.id.question_type, XPXTApp.getInstance().answerTrueOrFalseValue.equals(data.getType()) ? "判断题" :
                    XPXTApp.getInstance().answerMultiValue.equals(data.getType()) ? "多选题" : "单选题");
            holder.itemView.setOnClickListener(v -> openDetail(data, v));
        }

        private void openDetail(RenteVelEntity data, View v) {
            // Passes only the item id, so the detail screen works from the id alone.
            FavoriteListActivity.this.startActivity(FavoriteDetailActivity.newIntent(FavoriteListActivity.this.getContext(), data.getId()));
        }
    }
}
