/*
 * Shows exam records fetched page by page through MockApi.getExamRecords, parsed by ExamParser
 * into MyExamEntity rows and listed in a RecyclerView whose load-more module asks for further
 * pages as the user scrolls. onCreate wires the views, sets the PagedViewModel to page 0 and runs
 * a full load, and every later page comes through reload. Both paths share loadExams, which
 * differs only by its showLoading flag. The disposable field holds the request in flight: each
 * load disposes the previous one first, and onDestroy disposes the last. Tapping a row opens
 * TestScoreDetailActivity for that record's id.
 */
package com.galmevex.xpxt.activity.myexam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.test.TestScoreDetailActivity;
import com.galmevex.xpxt.model.myexam.MyExamEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import app.api.MockApi;
import decoration.DividerDecoration;
import app.exam.ExamParser;
import app.viewmodel.PagedViewModel;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import app.statusbar.StatusBarUtils;
import app.util.ListUtils;
import app.util.StringUtils;
import widget.EmptyView;

import com.chad.library.adapter.base.module.LoadMoreModule;

import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.List;

/**
 * 我的考试成绩
 */
public class MyExamListActivity extends BaseActivity {

    /**
     * The intent carries no extras, so the screen always starts from page 0 in onCreate.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MyExamListActivity.class);
    }

    /**
     * Paging state: loadExams reads its request body and page text, and onNext moves it forward
     * only after a non-empty page.
     */
    public PagedViewModel viewModel;
    public RecyclerView recyclerView;
    public StatusView statusView;
    public MyExamAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_exam_list);
        statusView = findViewById(R.id.status_view);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), -1118482, 13.0F, 13.0F));
        adapter = new MyExamAdapter();
        recyclerView.setAdapter(adapter);
        // With auto load-more on, and enabled also for a list shorter than the screen, a short
        // first page can trigger reload at once.
        adapter.getLoadMoreModule().setLoadMoreView(new EmptyView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> reload());
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        // The model must exist and setPage(0) must run before loadExams reads buildStudentBody() and
        // getPageNumberText() for the first request.
        viewModel = (PagedViewModel) createViewModel(PagedViewModel.class);
        viewModel.setPage(0);
        loadExams(true);
    }

    /**
     * Load-more entry point: it skips the full-screen loading state, and its result is appended
     * instead of replacing the list.
     */
    private void reload() {
        loadExams(false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeRequest();
    }

    /**
     * With showLoading true, the status view shows loading, the result replaces the list, and an
     * error fills the screen with a retry button. With false, the result is appended and every
     * outcome goes through the load-more module. The subscription and both maps run on the io
     * scheduler, and the callbacks run on the main thread so they can touch views.
     */
    private void loadExams(final boolean showLoading) {
        // Keeps one request alive, so an older response cannot land after a newer one and add its
        // page twice.
        disposeRequest();
        if (showLoading) {
            statusView.showLoading("加载中");
        }
        // The page text is read when this line runs, so it is the one left by the last non-empty
        // onNext.
        RetrofitClient.createService(MockApi.class).getExamRecords(viewModel.buildStudentBody(), viewModel.getPageNumberText(), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ExamParser::parseExamList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MyExamEntity>>(this) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so the next load, the callbacks and onDestroy can cancel this
                        // request.
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<MyExamEntity> responseEntity) {
                        // Releases the subscription as soon as a list arrives and clears the field
                        // for the next load.
                        cancelRequest();
                        if (showLoading) {
                            // setList replaces the earlier rows, so a full reload does not
                            // duplicate records.
                            adapter.setList(responseEntity);
                            // An empty first page shows the empty state and returns before
                            // nextPage, leaving the page and the load-more module untouched.
                            if (!ListUtils.isNotEmpty(responseEntity)) {
                                statusView.showEmpty("暂无考试记录");
                                return;
                            }
                            // For example, a first load at page 0 that returns records calls
                            // nextPage here, so the next scroll asks for a later page. An empty or
                            // failed page never calls it, so the same page is asked for again.
                            viewModel.nextPage();
                            statusView.showContent();
                        } else {
                            if (ListUtils.isNotEmpty(responseEntity)) {
                                viewModel.nextPage();
                                adapter.addData(responseEntity);
                            } else {
                                // An empty extra page ends paging: loadMoreEnd tells the module
                                // there is no more data, so scrolling stops calling reload.
                                adapter.getLoadMoreModule().setEnableLoadMore(true);
                                adapter.getLoadMoreModule().loadMoreEnd();
                                return;
                            }
                        }
                        // Reached only after rows were added; loadMoreComplete lets the module
                        // fire reload again at the next scroll to the end.
                        adapter.getLoadMoreModule().setEnableLoadMore(true);
                        adapter.getLoadMoreModule().loadMoreComplete();
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        cancelRequest();
                        if (showLoading) {
                            // A failed first load replaces the list with the error, and its button
                            // starts a new full load.
                            statusView.showError("加载失败", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    retry(view);
                                }
                            });
                        } else {
                            // A failed extra page keeps the rows visible, and loadMoreFail marks
                            // the footer as failed so that page can be requested again.
                            statusView.showContent();
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreFail();
                        }
                    }
                });
    }

    private void retry(View view) {
        loadExams(true);
    }

    private void cancelRequest() {
        disposeRequest();
    }

    /**
     * Repeat calls do no harm: a null or already disposed handle is skipped, and the field always
     * ends null.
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
     * Handle of the running request, or null when none runs.
     */
    public Disposable disposable;

    @Override
    public void setupStatusBar() {
        // Overrides the base setup, using color mode with opaque white.
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Implementing LoadMoreModule is what gives getLoadMoreModule a module for the paging calls in
     * onCreate and the observer.
     */
    public class MyExamAdapter extends BaseQuickAdapter<MyExamEntity, BaseViewHolder> implements LoadMoreModule {

        public MyExamAdapter() {
            super(R.layout.item_my_exam);
        }

        @Override
        public void convert(BaseViewHolder holder, final MyExamEntity item) {
            holder.setText(R.id.subject, StringUtils.orEmpty(item.getSubject()));
            holder.setText(R.id.time, StringUtils.orEmpty(item.getCreateTime()));
            holder.setText(R.id.score, StringUtils.orEmpty(item.getExamGrade()));
            holder.setText(R.id.count, StringUtils.orEmpty(item.getExamNum()));
            holder.setText(R.id.answer_time, StringUtils.orEmpty(item.getUsedTime()));
            // The listener is set on every bind, so a recycled row view opens the record it shows
            // now and not an earlier one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScoreDetail(item, v);
                }
            });
        }

        private void openScoreDetail(MyExamEntity item, View v) {
            // The detail screen gets only the record's id.
            startActivity(TestScoreDetailActivity.createIntent(getActivity(), item.getId()));
        }
    }
}
