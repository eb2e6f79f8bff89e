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
import exammodel.MyExamViewModel;
import app.network.RetrofitClient;
import observer.ApiObserver;
import response.ResponseMapper;
import statusbar.StatusBarUtils;
import app.util.ListUtils;
import app.util.StringUtils;
import widget.EmptyView;

import v0.d_2;

import java.util.List;

/**
 * 我的考试成绩
 */
public class MyExamListActivity extends BaseActivity {

    /**
     * Only the target class is set on the returned intent.
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, MyExamListActivity.class);
    }

    public MyExamViewModel viewModel;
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
        adapter.u().z(new EmptyView());
        // Follow-up pages come through reload(), which passes false so the full-screen loading
        // state is not shown over a list already on screen.
        adapter.u().A(() -> reload());
        adapter.u().w(true);
        adapter.u().y(true);
        // The model must exist and reset() must run before loadExams reads getPage() and
        // getOffset() for the first request.
        viewModel = createViewModel(MyExamViewModel.class);
        viewModel.reset();
        loadExams(true);
    }

    private void reload() {
        loadExams(false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here keeps a pending response from reaching the views after the screen is
        // gone.
        disposeRequest();
    }

    /**
     * showLoading is true for the first page (initial load and retry) and false for follow-up
     * pages. It decides whether the result drives the full-screen status view or is handled as a
     * further page.
     */
    private void loadExams(final boolean showLoading) {
        // Any request still running is dropped first, so only one response is delivered at a time
        // and the page is not advanced twice.
        disposeRequest();
        if (showLoading) {
            statusView.showLoading("加载中");
        }
        RetrofitClient.createService(MockApi.class).getExamRecords(viewModel.getPage(), viewModel.getOffset(), "20")
                .subscribeOn(i7.a_2.c())
                .map(ResponseMapper::unwrap)
                .map(ExamParser::parseExamList)
                .observeOn(n6.a_2.a())
                .subscribe(new ApiObserver<List<MyExamEntity>>(this) {

                    @Override
                    public void onSubscribe(o6.b d) {
                        // Kept so disposeRequest can cancel this request from a later load or from
                        // onDestroy.
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<MyExamEntity> responseEntity) {
                        cancelRequest();
                        if (showLoading) {
                            adapter.H(responseEntity);
                            // The empty check comes after the adapter call, so an empty first page
                            // still reaches the adapter before the empty state is shown.
                            if (!ListUtils.isNotEmpty(responseEntity)) {
                                statusView.showEmpty("暂无考试记录");
                                return;
                            }
                            // The page advances only after a non-empty result, so an empty or
                            // failed response leaves the next request on the same page.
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
                        // A failed first page shows an error whose click retries the first page
                        // with loading shown. A failed follow-up page keeps the list already on
                        // screen.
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
        loadExams(true);
    }

    private void cancelRequest() {
        disposeRequest();
    }

    /**
     * Works when nothing is pending or the handle is already disposed. The field is always null
     * afterwards.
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

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * One row per exam record. Tapping a row opens its score detail by the record id.
     */
    public class MyExamAdapter extends q0.a_2<MyExamEntity, BaseViewHolder> implements d_2 {

        public MyExamAdapter() {
            super(R.layout.item_my_exam);
        }

        @Override
        public void i(BaseViewHolder holder, final MyExamEntity item) {
            holder.setText(R.id.subject, StringUtils.orEmpty(item.getSubject()));
            holder.setText(R.id.time, StringUtils.orEmpty(item.getTime()));
            holder.setText(R.id.score, StringUtils.orEmpty(item.getScore()));
            holder.setText(R.id.count, StringUtils.orEmpty(item.getCount()));
            holder.setText(R.id.answer_time, StringUtils.orEmpty(item.getAnswerTime()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScoreDetail(item, v);
                }
            });
        }

        private void openScoreDetail(MyExamEntity item, View v) {
            startActivity(TestScoreDetailActivity.createIntent(getActivity(), item.getId()));
        }
    }
}
