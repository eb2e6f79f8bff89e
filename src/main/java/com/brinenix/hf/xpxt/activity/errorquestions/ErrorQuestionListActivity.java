/*
 * Shows a paged list of error questions that the user can narrow by a search keyword and a
 * today-only filter. loadFirstPage resets page to 1 and hands the result to
 * ErrorQuestionListObserver, while loadNextPage, started by the adapter's load-more module,
 * requests page + 1 and appends. Both share the one disposable field, so starting either cancels
 * the other, and both read the trimmed search text and the FilterStore params. Typing (after a 500
 * ms pause), the keyboard search key, a changed filter and a return from a question's detail
 * screen each reload from the first page.
 */
package com.brinenix.hf.xpxt.activity.errorquestions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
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

import app.common.base.core.dialog.filter.FilterDialog;
import app.common.base.core.net.ApiClient;
import app.common.base.core.net.api.ErrorQuestionApi;
import app.common.base.core.net.mapper.ResponseMapper;
import app.common.base.core.net.mapper.exercise.ExerciseDrillMapper;
import app.common.base.core.store.errorquestion.FilterStore;
import app.common.base.core.util.ListUtils;
import app.common.base.core.util.StringUtils;
import app.common.base.core.util.rx.ProgressObserver;
import app.common.base.core.util.statusbar.StatusBarUtils;
import app.common.base.core.widget.CustomLoadMoreView;
import app.common.base.core.widget.decoration.DividerDecoration;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ErrorQuestionListActivity extends BaseActivity {

    /**
     * 问题筛选
     */
    public TextView filterTypeView;
    /**
     * 搜索框
     */
    public ClearEditText searchEdit;
    public RecyclerView recyclerView;
    public StatusView statusView;
    public QuestionAdapter adapter;
    /**
     * Last page loaded; set to 1 on each first-page load and raised only when a next page returns
     * items.
     */
    public int page;

    /**
     * Holds the today-only flag; obtained in onCreate before the first load, which calls
     * buildParams on it.
     */
    public FilterStore filterStore;
    /**
     * Request in flight, shared by first-page and next-page loads and set from each observer's
     * onSubscribe.
     */
    public Disposable disposable;

    public static Intent newIntent(Context context) {
        return new Intent(context, ErrorQuestionListActivity.class);
    }

    private void onFilterClick(View v) {
        showFilterDialog();
    }

    /**
     * Only the keyboard's search key reloads; returning true marks that action as handled, any
     * other action is left to the default handling.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            loadFirstPage();
            return true;
        }
        return false;
    }

    /**
     * The emitted text is not used because loadFirstPage reads the edit text again itself.
     */
    private void onSearchText(String text) throws Exception {
        loadFirstPage();
    }

    /**
     * The label is always updated, but the list reloads only when the flag changes; choosing today
     * while today-only is already set just rewrites the label.
     */
    private void applyFilter(boolean isToday) {
        filterTypeView.setText(isToday ? "今日错题" : "全部错题");
        if (isToday != filterStore.isTodayOnly()) {
            filterStore.setTodayOnly(isToday);
            loadFirstPage();
        }
    }

    /**
     * Turns each text change into an emitted string; BUFFER keeps every change if downstream lags,
     * and the debounce in bindSearch passes on only the last one. Each call adds another
     * TextWatcher; bindSearch calls it once from onCreate.
     */
    public final Flowable<String> searchTextStream() {
        final io.reactivex.subjects.PublishSubject<String> queryRelay = io.reactivex.subjects.PublishSubject.create();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null CharSequence is sent as an empty string.
                String query = (s == null ? "" : s.toString());
                queryRelay.onNext(query);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return queryRelay.toFlowable(io.reactivex.BackpressureStrategy.BUFFER);
    }

    public final void loadFirstPage() {
        // Cancels a pending next-page load so an older page cannot be appended to the fresh list.
        disposeRequest();
        statusView.showLoading();
        String keyword = StringUtils.trim(searchEdit.getText().toString());
        // Reset before the request, so the page sent below is always "1"; the page size is "20"
        // here and in loadNextPage.
        page = 1;
        ApiClient.create(ErrorQuestionApi.class)
                .getErrorQuestions(filterStore.buildParams(keyword), String.valueOf(page), "20")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(ExerciseDrillMapper::toEntityList)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ErrorQuestionListObserver(this, getActivity(), keyword));
    }

    /**
     * page advances only on a non-empty result, so after an error the next load-more asks for the
     * same page again; with page 3 loaded it requests "4", and page becomes 4 only if that returns
     * items.
     */
    public final void loadNextPage() {
        disposeRequest();
        String keyword = StringUtils.trim(searchEdit.getText().toString());
        ApiClient.create(ErrorQuestionApi.class)
                .getErrorQuestions(filterStore.buildParams(keyword), String.valueOf(page + 1), "20")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(ExerciseDrillMapper::toEntityList)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<List<RenteVelEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> renteVelEntities) {
                        // Clears the shared handle now that this page has arrived.
                        disposeRequest();
                        if (ListUtils.isNotEmpty(renteVelEntities)) {
                            page++;
                            adapter.addData(renteVelEntities);
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            // An empty page calls loadMoreEnd, which marks that no more pages
                            // follow.
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        disposeRequest();
                        // Shows content on error because earlier pages stay listed; the failure
                        // appears in the load-more footer instead.
                        statusView.showContent();
                        adapter.getLoadMoreModule().setEnableLoadMore(true);
                        adapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    public final void bindSearch() {
        // The keyboard search key reloads at once, independent of the debounced typing stream
        // below.
        searchEdit.setOnEditorActionListener(this::onSearchAction);
        // Reload the list once the search text has stayed unchanged for 500 ms
        getDisposables()
                .add(searchTextStream()
                        .debounce(500L, TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onSearchText, Throwable::printStackTrace));
    }

    public final void showFilterDialog() {
        FilterDialog dialog = new FilterDialog(this);
        // The dialog starts from the current flag and passes the user's choice to applyFilter.
        dialog.show(filterStore.isTodayOnly(), this::applyFilter);
    }

    /**
     * Shared by both loads and the observer; ends with null so a new request always starts from a
     * clean handle.
     */
    public final void disposeRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_question_list);

        filterTypeView = findViewById(R.id.filter_type);
        filterTypeView.setOnClickListener(this::onFilterClick);

        searchEdit = findViewById(R.id.search_edit);
        // Only registers the watcher; it emits on later text changes, so no load runs from here.
        bindSearch();

        statusView = findViewById(R.id.status_view);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0xffeeeeee, 13f, 13f));
        recyclerView.setAdapter(adapter = new QuestionAdapter());
        adapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        // Reaching the end of the list calls loadNextPage.
        adapter.getLoadMoreModule().setOnLoadMoreListener(this::loadNextPage);
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        // Lets load-more run even when the first page does not fill the screen.
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        // Must be set before loadFirstPage, since buildParams is called on it.
        filterStore = (FilterStore) obtain(FilterStore.class);
        loadFirstPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished request so its callbacks do not touch views of a destroyed
        // activity.
        disposeRequest();
    }

    @Override
    public void applyStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"),
                112, true);
    }

    /**
     * Lets ErrorQuestionListObserver clear the shared handle.
     */
    public static void cancelRequest(ErrorQuestionListActivity activity) {
        activity.disposeRequest();
    }

    /**
     * Lets ErrorQuestionListObserver and the adapter reload page one.
     */
    public static void reloadList(ErrorQuestionListActivity activity) {
        activity.loadFirstPage();
    }

    /**
     * An inner class so it can reach getResultHelper and the activity's reloadList; implementing
     * LoadMoreModule gives the adapter the load-more module used above.
     */
    public class QuestionAdapter extends BaseQuickAdapter<RenteVelEntity, BaseViewHolder> implements LoadMoreModule {

        public QuestionAdapter() {
            super(R.layout.item_error_question);
        }

        @Override
        public void convert(BaseViewHolder helper, RenteVelEntity item) {
            helper.setText(R.id.question_name, StringUtils.nullToEmpty(item.getQuestion()));
            // The true/false type value gives 判断题, the multi value gives 多选题, and any other value,
            // null included, gives 单选题, since equals is called on the app's values.
            helper.setText(R.id.question_type, XPXTApp.getInstance().answerTrueOrFalseValue.equals(item.getAnswerType())
                    ? "判断题" : XPXTApp.getInstance().answerMultiValue.equals(item.getAnswerType())
                    ? "多选题" : "单选题");
            helper.itemView.setOnClickListener(v -> openDetail(item, v));
        }

        private void openDetail(RenteVelEntity item, View v) {
            // The detail intent is built with the application context and the question's id.
            getResultHelper().startForResult(ErrorQuestionDetailActivity.createIntent(
                    ErrorQuestionListActivity.this.getApplicationContext(), item.getId()),
                    this::onDetailResult);
        }

        /**
         * Reloads page one whatever the result code, so changes made in the detail screen show in
         * the list.
         */
        private void onDetailResult(int requestCode, int resultCode, Intent data) {
            reloadList(ErrorQuestionListActivity.this);
        }
    }
}
