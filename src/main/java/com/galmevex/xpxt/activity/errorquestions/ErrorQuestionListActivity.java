/*
 * Shows a paged list of wrongly answered questions fetched from WrongSetApi, narrowed by a search
 * keyword and by a today-or-all flag kept in ErrorQuestionListHolder. reloadData fetches page 1
 * and replaces the whole list. loadMore fetches pageIndex + 1 and appends it, moving pageIndex
 * forward only when a non-empty page arrives. Both share requestDisposable: each first cancels the
 * previous request, so at most one list request is live, and each result handler clears the handle
 * again. Debounced typing, the keyboard search action, a filter change, the retry button and
 * returning from the detail screen all lead to reloadData.
 */
package com.galmevex.xpxt.activity.errorquestions;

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

import app.api.WrongSetApi;
import app.network.RetrofitClient;
import app.util.ListUtils;
import app.util.StringUtils;

import dialogs.FilterDialog;

import decoration.DividerDecoration;
import com.brinenix.hf.xpxt.net.json.errorquestion.ErrorQuestionJson;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import app.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.model.errorquestion.ErrorQuestionListHolder;
import widget.EmptyView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;

import io.reactivex.disposables.Disposable;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

public class ErrorQuestionListActivity extends BaseActivity {
    public TextView filterTypeView;
    public ClearEditText searchEdit;
    public StatusView statusView;
    public RecyclerView recyclerView;
    public ErrorQuestionAdapter adapter;
    public ErrorQuestionListHolder viewModel;
    /**
     * Number of the last page shown, counting from 1. reloadData resets it to 1 and loadMore
     * raises it only on a non-empty result. For example, after a reload it is 1, loadMore asks for
     * "2", and it becomes 2 only if that page has rows.
     */
    public int pageIndex;
    /**
     * Handle of the list request in flight, stored in onSubscribe so the next request or onDestroy
     * can cancel it; null when none is pending.
     */
    public Disposable requestDisposable;

    public static Intent createIntent(Context context) {
        return new Intent(context, ErrorQuestionListActivity.class);
    }

    @Override
    public void setupStatusBar() {
        // Paints the status bar solid white; the remaining arguments go unchanged to
        // StatusBarUtils.
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_question_list);

        filterTypeView = findViewById(R.id.filter_type);
        filterTypeView.setOnClickListener(this::onFilterClick);
        searchEdit = findViewById(R.id.search_edit);
        bindSearchInput();

        statusView = findViewById(R.id.status_view);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0xFFEEEEEE, 13.0F, 13.0F));
        adapter = new ErrorQuestionAdapter();
        recyclerView.setAdapter(adapter);
        // configure the adapter's load-more module
        adapter.getLoadMoreModule().setLoadMoreView(new EmptyView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        // Auto load-more calls loadMore when the list is scrolled to its end, and, with the next
        // setting, even when the first page does not fill the screen.
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        // Must exist before reloadData, because the request parameters and the today flag are read
        // from it.
        viewModel = (ErrorQuestionListHolder) createViewModel(ErrorQuestionListHolder.class);
        reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending list request so its callbacks do not touch this screen's views after
        // it is destroyed.
        disposeRequest();
    }

    private void onFilterClick(View view) {
        showFilterDialog();
    }

    /**
     * Consumes only the IME search action, which reloads at once; any other action returns false
     * and keeps its default handling.
     */
    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            reloadData();
            return true;
        }
        return false;
    }

    /**
     * The emitted text is ignored; reloadData reads the current text from searchEdit itself.
     */
    private void onSearchText(String value) throws Exception {
        reloadData();
    }

    /**
     * The label is updated on every choice, but the list is refetched only when the flag really
     * changes, so picking the same option again does not reload.
     */
    private void applyFilter(boolean todayOnly) {
        filterTypeView.setText(todayOnly ? "今日错题" : "全部错题");
        if (todayOnly != viewModel.isTodayQuery()) {
            viewModel.setTodayQuery(todayOnly);
            reloadData();
        }
    }

    /**
     * Each call adds another TextWatcher, so it is meant to be subscribed once, as bindSearchInput
     * does. BUFFER keeps every keystroke until debounce drops all but the last.
     */
    public final Flowable<String> observeSearchText() {
        PublishSubject<String> emitter = PublishSubject.create();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null text is sent as "" so subscribers never receive null.
                String value = s == null ? "" : s.toString();
                emitter.onNext(value);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return emitter.toFlowable(BackpressureStrategy.BUFFER);
    }

    public final void loadMore() {
        disposeRequest();
        // Spaces are removed from the keyword before it is sent. The page size "20" matches
        // reloadData.
        String keyword = StringUtils.removeSpaces(searchEdit.getText().toString());
        RetrofitClient.createService(WrongSetApi.class)
                .listWrongSets(viewModel.getErrorQuestionListParams(keyword), String.valueOf(pageIndex + 1), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ErrorQuestionJson::parserErrorSimpleList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<RenteVelEntity>>(getActivity()) {
                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> data) {
                        // The request has finished, so the stored handle is released.
                        ErrorQuestionListActivity.stopRequest(ErrorQuestionListActivity.this);
                        if (ListUtils.isNotEmpty(data)) {
                            // Advancing only here means an empty or failed page is asked for again
                            // with the same number next time.
                            pageIndex++;
                            adapter.addData(data);
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            // An empty page marks the end, so load-more stops firing until the
                            // next reload.
                            adapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        ErrorQuestionListActivity.stopRequest(ErrorQuestionListActivity.this);
                        // Leaves the list visible after an error; loadMoreFail lets the user tap
                        // to try the same page again.
                        statusView.showContent();
                        adapter.getLoadMoreModule().setEnableLoadMore(true);
                        adapter.getLoadMoreModule().loadMoreFail();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        requestDisposable = disposable;
                    }
                });
    }

    public final void bindSearchInput() {
        searchEdit.setOnEditorActionListener(this::onSearchAction);
        // reload after typing pauses for 500 ms
        getDisposable().add(observeSearchText()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSearchText, Throwable::printStackTrace));
    }

    /**
     * Starts over from page 1, shows the loading state, and puts either the rows, an empty message
     * or an error with retry into statusView.
     */
    public final void reloadData() {
        disposeRequest();
        statusView.showLoading();
        String keyword = StringUtils.removeSpaces(searchEdit.getText().toString());
        // Reset before the request so a later loadMore asks for page 2.
        pageIndex = 1;
        RetrofitClient.createService(WrongSetApi.class)
                .listWrongSets(viewModel.getErrorQuestionListParams(keyword), String.valueOf(pageIndex), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ErrorQuestionJson::parserErrorSimpleList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<RenteVelEntity>>(getActivity()) {
                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> data) {
                        ErrorQuestionListActivity.stopRequest(ErrorQuestionListActivity.this);
                        // setList runs even for an empty result, so rows from an earlier search or
                        // filter are cleared.
                        adapter.setList(data);
                        if (ListUtils.isNotEmpty(data)) {
                            statusView.showContent();
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            // With no keyword the message is "no wrong questions yet"; with a
                            // keyword it is "no matching results".
                            statusView.showEmpty(TextUtils.isEmpty(keyword) ? "暂无错题" : "无符合条件的结果");
                        }
                    }

                    // Retry restarts the full reload from page 1.
                    private void onRetryClick(View view) {
                        ErrorQuestionListActivity.reloadFromAdapter(ErrorQuestionListActivity.this);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        ErrorQuestionListActivity.stopRequest(ErrorQuestionListActivity.this);
                        statusView.showError("加载失败", this::onRetryClick);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        requestDisposable = disposable;
                    }
                });
    }

    public final void showFilterDialog() {
        FilterDialog filterDialog = new FilterDialog(ErrorQuestionListActivity.this);
        filterDialog.showFilter(viewModel.isTodayQuery(), this::applyFilter);
    }

    /**
     * Static bridge used by the anonymous observers to cancel and clear the current request.
     */
    public static void stopRequest(ErrorQuestionListActivity instance) {
        instance.disposeRequest();
    }

    public static void reloadFromAdapter(ErrorQuestionListActivity instance) {
        instance.reloadData();
    }

    /**
     * Can be called any number of times. Nulling the field afterwards means that later calls, and
     * the next request, start from an empty handle.
     */
    public final void disposeRequest() {
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        requestDisposable = null;
    }

    /**
     * Inner class, so it can use the activity's avoid helper to open the detail screen and reload
     * the list.
     */
    public class ErrorQuestionAdapter extends BaseQuickAdapter<RenteVelEntity, BaseViewHolder> implements LoadMoreModule {
        public ErrorQuestionAdapter() {
            super(R.layout.item_error_question);
        }

        // binds one question row
        @Override
        public void convert(BaseViewHolder helper, RenteVelEntity item) {
            helper.setText(R.id.question_name, StringUtils.orEmpty(item.getName()));
            // The type label compares the item's type with configured values: the true/false value
            // gives "判断题", the multi value gives "多选题", and anything else, null included, gives
            // "单选题".
            helper.setText(R.id.question_type, XPXTApp.getConfig().answerTrueOrFalseValue.equals(item.getQuestionType()) ? "判断题" : XPXTApp.getConfig().answerMultiValue.equals(item.getQuestionType()) ? "多选题" : "单选题");
            helper.itemView.setOnClickListener(view -> openDetail(item, view));
        }

        private void openDetail(RenteVelEntity item, View view) {
            // Opens the question's detail screen for a result. Any result reloads from page 1, so
            // pages loaded further down are dropped.
            getAvoidHelper().startForResult(ErrorQuestionDetailActivity.createIntent(getApplicationContext(), item.getId()), this::onActivityResultForward);
        }

        private void onActivityResultForward(int requestCode, int resultCode, Intent data) {
            ErrorQuestionListActivity.reloadFromAdapter(ErrorQuestionListActivity.this);
        }
    }
}
