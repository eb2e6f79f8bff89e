/*
 * Shows the user's exams as a paged list that loads more items as the user scrolls. onCreate sets
 * up the list and its load-more footer, resets the view model's paging, then starts the first
 * load. Each load cancels the previous request. It then asks MyExamApi for 20 items at the view
 * model's query and page, unwraps and parses the response off the main thread, and hands the list
 * to ExamListCallback on the main thread. The callback updates this activity's public fields.
 */
package com.brinenix.hf.xpxt.activity.myexam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.test.TestScoreDetailActivity;
import com.brinenix.hf.xpxt.model.myexam.MyExamEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.api.MyExamApi;
import com.brinenix.hf.xpxt.net.parser.ResponseMapper;
import com.brinenix.hf.xpxt.net.parser.exam.MyExamParser;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.util.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.view.StatusView;
import com.brinenix.hf.xpxt.viewmodel.exam.MyExamListViewModel;
import com.brinenix.hf.xpxt.widget.CustomLoadMoreView;
import com.brinenix.hf.xpxt.widget.decoration.DividerDecoration;

/**
 * 我的考试
 */
public class MyExamListActivity extends BaseActivity {

    /**
     * Binds each MyExamEntity to item_my_exam and opens the score detail screen when the row is
     * tapped.
     */
    public class ExamAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<MyExamEntity, BaseViewHolder> implements com.chad.library.adapter.base.module.LoadMoreModule {

        public ExamAdapter() {
            super(R.layout.item_my_exam);
        }

        @Override
        public void convert(final BaseViewHolder holder, final MyExamEntity item) {
            // Null fields are shown as empty text, so a recycled row never keeps the previous
            // entity's value.
            holder.setText(R.id.subject, StringUtils.nullToEmpty(item.getSubject()));
            holder.setText(R.id.time, StringUtils.nullToEmpty(item.getTime()));
            holder.setText(R.id.score, StringUtils.nullToEmpty(item.getScore()));
            holder.setText(R.id.count, StringUtils.nullToEmpty(item.getCount()));
            holder.setText(R.id.answer_time, StringUtils.nullToEmpty(item.getAnswerTime()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openExam(item, v);
                }
            });
        }

        private void openExam(MyExamEntity entity, View view) {
            // Only the exam id is passed on; the detail screen gets nothing else from this row.
            MyExamListActivity.this.startActivity(TestScoreDetailActivity.createIntent(MyExamListActivity.this.getContext(), entity.getId()));
        }

    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MyExamListActivity.class);
    }

    public StatusView statusView;
    public RecyclerView recyclerView;
    public ExamAdapter adapter;

    /**
     * Holds the query and the current page number; ExamListCallback advances the page after each
     * non-empty result.
     */
    public MyExamListViewModel viewModel;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_exam_list);

        statusView = findViewById(R.id.status_view);
        recyclerView = findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Divider in a light grey; the two 13s are passed to DividerDecoration unchanged.
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0xffeeeeee, 13, 13));
        recyclerView.setAdapter(adapter = new ExamAdapter());
        adapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> onExamLoadMore());
        // The footer triggers onExamLoadMore when it scrolls into view, even if the first page
        // does not fill the screen.
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        viewModel = (MyExamListViewModel) getViewModel(MyExamListViewModel.class);
        // Paging restarts each time the activity is created, so the first request asks for the
        // view model's starting page.
        viewModel.reset();

        loadExams(true);
    }

    public final void onExamLoadMore() {
        loadExams(false);
    }

    /**
     * progress true means a first load or a retry that replaces the list; false appends the next
     * page behind the footer.
     */
    public final void loadExams(final boolean progress) {
        // Only one request runs at a time; a result that is still pending from a previous call is
        // dropped.
        cancelExamRequest();
        // Load-more requests show no loading screen, because the footer already shows progress.
        if (progress) {
            statusView.showLoading("加载中");
        }
        // The network call and both map steps run on the io scheduler, and only the subscriber
        // runs on the main thread. The string "20" is the page size sent with every request.
        ApiClient.create(MyExamApi.class).getMyExamList(viewModel.getQuery(), viewModel.getPage(), "20")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(MyExamParser::parseExamList)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ExamListCallback(this, this, progress));
    }

    /**
     * Set by ExamListCallback.onSubscribe and cleared by cancelExamRequest.
     */
    public io.reactivex.disposables.Disposable disposable;

    public final void cancelExamRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Cleared even when the handle was already disposed, so a null field means no request is
        // tracked.
        disposable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing here stops a late result from touching views after the activity is gone.
        cancelExamRequest();
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 0x70, true);
    }
}
