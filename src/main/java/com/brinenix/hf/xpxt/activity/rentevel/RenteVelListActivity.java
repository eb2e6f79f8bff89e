/*
 * Runs a drill screen that shows one question as two pager pages built from the same entity: page
 * 0 for answering and page 1 revealing the answer and explanation. Startup loads the record list,
 * takes the question order from either the intent's ids or a server id list, then loads one
 * question. The previous, next, jump and answer-sheet actions each replace the adapter list with a
 * fresh pair. The loadDisposable slot marks a load in flight and playDisposable marks a like
 * request. The two video view fields track each page's player, so paging and lifecycle calls can
 * pause, resume or release them.
 */
package com.brinenix.hf.xpxt.activity.rentevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseDrillsIntentData;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseRecordEntity;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseRecordList;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.StatusView;
import com.brinenix.hf.xpxt.view.rentevel.RenteVelListTabView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.chad.library.adapter.base.BaseQuickAdapter;

import app.common.base.core.dialog.LoadingDialog;
import app.common.base.core.dialog.exercise.AnswerSheetDialog;
import app.common.base.core.util.KeyboardUtils;
import app.common.base.core.util.ListUtils;
import app.common.base.core.util.ScreenUtils;
import app.common.base.core.util.StringUtils;
import app.common.base.core.util.ToastUtils;
import app.common.base.core.util.statusbar.StatusBarUtils;
import app.common.base.core.util.rx.ProgressObserver;
import app.common.base.core.viewmodel.exercise.ExerciseDrillViewModel;
import app.common.base.core.net.ApiClient;
import app.common.base.core.net.api.ExerciseApi;
import app.common.base.core.net.response.ResponseMapper;
import app.common.base.core.net.response.exercise.DrillParser;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videocontroller.StandardVideoController;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

public class RenteVelListActivity extends BaseActivity implements View.OnClickListener {

    public ViewPager2 viewPager;
    public StatusView statusView;
    public QuestionAdapter questionAdapter;
    public TextView likeView;
    public TextView correctView;
    public TextView errorView;
    public TextView progressView;

    // 考题数据
    public ExerciseDrillViewModel exerciseController;
    /**
     * Launch data carrying the ids, mode, subject and chapter; it is restored from the saved state
     * after recreation.
     */
    public ExerciseDrillsIntentData intentData;
    public RenteVelListTabView tabView;

    /**
     * Slot for the one running load. While it holds a live value, loadDrillStep returns early, and
     * submitAnswerRecord parks its own subscription elsewhere instead of taking the slot.
     */
    public Disposable loadDisposable;
    /**
     * Slot for the running like or unlike request; toggleLike ignores taps while it is live.
     */
    public Disposable playDisposable;

    /**
     * 0 for the answering page and 1 for the answer page. It is set by the page callback and by
     * tab selection, and read by the lifecycle handlers and NextPageObserver.
     */
    public int currentPage;
    /**
     * Player bound by the adapter on page 0. It is null when the question has no video or after
     * releaseVideos.
     */
    public VideoView firstVideoView;
    /**
     * Player bound by the adapter on page 1, with the same null rules as the page 0 field.
     */
    public VideoView secondVideoView;

    public static Intent createIntent(Context context,
                                      ExerciseDrillsIntentData intentData) {
        // The log line calls toString on intentData, so a null argument throws here before the
        // intent is built.
        Log.e("RenteVelList", "intentData:" + intentData.toString());
        Intent intent = new Intent(context, RenteVelListActivity.class);
        // onCreate and onSaveInstanceState read this same key, so a recreated screen gets the data
        // back.
        intent.putExtra("t_extra_data", intentData);
        return intent;
    }

    @Override
    public void applyStatusBar() {
        StatusBarUtils.setStatusBarColor(this, 2,
                Color.parseColor("#FFFFFFFF"),
                112,
                true);
    }

    @Override
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // A video view that returns true from onBackPressed blocks finishing, and a missing view
        // counts as not consuming. Both views are asked before the check, so each one sees the
        // press even when the first has consumed it.
        boolean isVideo1 = firstVideoView == null || !firstVideoView.onBackPressed();
        boolean isVideo2 = secondVideoView == null || !secondVideoView.onBackPressed();
        if (isVideo1 && isVideo2) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Only the like and progress views register this listener, so any other id falls through
        // and does nothing.
        switch (v.getId()) {
            case R.id.like: {
                toggleLike();
                break;
            }
            case R.id.progress: {
                showAnswerSheet();
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_drill_list);

        tabView = findViewById(R.id.tabs_view);
        tabView.selectTab(0);
        tabView.setTabCallback(this::selectPage);

        statusView = findViewById(R.id.status_view);
        viewPager = findViewById(R.id.view_pager2);
        // The pager gets its adapter before the callback is registered, and questionAdapter is
        // assigned in the same statement, so later loads can fill it.
        KeyboardUtils.setScrollEnabled(viewPager, false);
        viewPager.setAdapter(questionAdapter = new QuestionAdapter());
        // Keeps only the visible page's player running. Entering page 0 pauses the second player
        // and resumes the first; entering page 1 does the reverse.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabView.selectTab(position);
                currentPage = position;
                if (position == 0) {
                    if (secondVideoView != null && secondVideoView.isPlaying()) {
                        secondVideoView.pause();
                    }
                    if (firstVideoView != null) {
                        firstVideoView.resume();
                    }
                } else {
                    if (firstVideoView != null && firstVideoView.isPlaying()) {
                        firstVideoView.pause();
                    }
                    if (secondVideoView != null) {
                        secondVideoView.resume();
                    }
                }
            }
        });
        likeView = findViewById(R.id.like);
        likeView.setOnClickListener(this);
        correctView = findViewById(R.id.correct);
        errorView = findViewById(R.id.error);
        progressView = findViewById(R.id.progress);
        progressView.setOnClickListener(this);

        // A fresh start reads the launch intent, and a recreation reads the copy saved in
        // onSaveInstanceState under the same key.
        intentData = savedInstanceState == null
                ? getIntent().getParcelableExtra("t_extra_data")
                : savedInstanceState.getParcelable("t_extra_data");

        exerciseController = getViewModel(ExerciseDrillViewModel.class);
        // Ids supplied by the caller select the local path, which uses them as the question order.
        // Otherwise the order is fetched from the server by the remote path.
        if (ListUtils.hasItems(intentData.getIds())) {
            loadLocalList();
        } else {
            loadRemoteList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes both request slots and releases the players, so their observers stop receiving
        // results once the screen is destroyed.
        disposePlayTask();
        disposeLoadTask();
        releaseVideos();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Acts only on the visible page's player and returns early when that page has no video.
        // After pausing, a play state of 1 also releases the player.
        if (currentPage == 0) {
            if (firstVideoView == null) {
                return;
            }
            firstVideoView.pause();
            if (firstVideoView.getCurrentPlayState() == 1) {
                firstVideoView.release();
            }
        } else {
            if (secondVideoView == null) {
                return;
            }
            secondVideoView.pause();
            if (secondVideoView.getCurrentPlayState() == 1) {
                secondVideoView.release();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the page-change rule for the current page, so returning to the screen resumes
        // only the visible page's player.
        if (currentPage == 0) {
            if (secondVideoView != null && secondVideoView.isPlaying()) {
                secondVideoView.pause();
            }
            if (firstVideoView != null) {
                firstVideoView.resume();
            }
        } else {
            if (firstVideoView != null && firstVideoView.isPlaying()) {
                firstVideoView.pause();
            }
            if (secondVideoView != null) {
                secondVideoView.resume();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", intentData);
    }

    /**
     * 考题记录列表，用于筛选出来的数据按考题顺序进行包装加载
     */
    @SuppressLint("CheckResult")
    public final void loadLocalList() {
        // Disposes any earlier load so its observer cannot overwrite this result. The chain
        // applies and sorts the records on an io thread. It switches to the main thread for the
        // two filters, because they may update statusView, then returns to io for the question
        // fetch and parse. Either filter returning false ends the stream without onNext, which
        // leaves the empty state on screen.
        disposeLoadTask();

        // 显示加载状态
        statusView.showLoading();

        // 请求考题记录列表数据，同时更新题库记录缓存数据
        ApiClient.create(ExerciseApi.class)
                .fetchRecords(exerciseController.buildRecordRequest(intentData))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extractData)
                .map(DrillParser::parseRecords)
                .map(this::applyRecordListInternal)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkRecordsNotEmptyAsync)
                .map(this::getRecordQuestionList)
                .map(this::cacheQuestionOrder)
                .filter(this::checkListNotEmptyAsync)
                .observeOn(Schedulers.io())
                .flatMap(this::fetchNextPage)
                .map(ResponseMapper::extractData)
                .map(this::loadDrillById)
                .map(this::wrapEntityForLoad)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<List<RenteVelEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Takes the shared load slot, so steps started during startup see a load
                        // in flight and are ignored.
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> renteVelEntities) {
                        // Clears the slot so a step is allowed again, resets the controller and
                        // installs the two-page list. The pager then returns to currentPage, which
                        // is still 0 on a first start.
                        disposeLoadTask();
                        statusView.showContent();
                        releaseVideos();
                        exerciseController.reset();
                        questionAdapter.setList(renteVelEntities);
                        viewPager.setCurrentItem(currentPage);
                        refreshCounts();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeLoadTask();
                        // The error view's retry goes through the private retry method below.
                        statusView.showError("加载失败", v -> {
                            retry(v);
                        });
                    }

                    // Retry repeats this load, keeping the intent's id list.
                    private void retry(View v) {
                        loadLocalList();
                    }
                });
    }

    /**
     * The id list is ignored. The request is built from controller state in the next direction,
     * after cacheQuestionOrder has handed the ids to the controller.
     */
    private ObservableSource<ResponseMapper> fetchNextPage(List<String> ids) throws Exception {
        return ApiClient.create(ExerciseApi.class)
                .fetchDrills(exerciseController.buildPageRequest(true));
    }

    /**
     * Runs on the main thread, because the chain switches there before it, and may show the empty
     * state. An empty list returns false, which drops the item and completes the chain without
     * onNext.
     */
    private boolean checkListNotEmptyAsync(List<String> ids) throws Exception {
        boolean isValid = ListUtils.hasItems(ids);
        if (!isValid) {
            statusView.showEmpty("暂无习题");
        }
        Log.e("RenteVel", "当前考题size:" + ids.size());
        return isValid;
    }

    /**
     * Passes the order to the controller ahead of the page request and forwards the same list
     * unchanged.
     */
    private List<String> cacheQuestionOrder(List<String> ids) throws Exception {
        exerciseController.setQuestions(ids);
        return ids;
    }

    /**
     * Discards the record list and uses the launch data's ids as the question order. The records
     * reach the controller only through applyRecordListInternal.
     */
    private List<String> getRecordQuestionList(ExerciseRecordList exerciseRecordList) throws Exception {
        return intentData.getIds();
    }

    /**
     * A record list without questions shows the empty state and stops the chain before any
     * question is fetched.
     */
    private boolean checkRecordsNotEmptyAsync(ExerciseRecordList exerciseRecordList) throws Exception {
        boolean isValid = ListUtils.hasEntries(exerciseRecordList.getQuestions());
        if (!isValid) {
            statusView.showEmpty("暂无习题");
        }
        Log.e("RenteVel", "全部考题size:" + exerciseRecordList.getQuestions().size());
        return isValid;
    }

    /**
     * Gives the records to the controller first, then sorts the list's questions in place and
     * returns the same object.
     */
    private ExerciseRecordList applyRecordListInternal(ExerciseRecordList exerciseRecordList) throws Exception {
        exerciseController.applyRecords(exerciseRecordList);
        exerciseRecordList.sortQuestions();
        return exerciseRecordList;
    }

    /**
     * Adds the same entity twice, so the adapter builds the answering page at position 0 and the
     * answer page at position 1. The entity is also recorded with the controller.
     */
    private List<RenteVelEntity> wrapEntityForLoad(RenteVelEntity renteVelEntity) throws Exception {
        List<RenteVelEntity> entities = new ArrayList<>();
        entities.add(renteVelEntity);
        entities.add(renteVelEntity);
        exerciseController.addRecord(renteVelEntity);
        return entities;
    }

    /**
     * Parses the extracted response data together with the controller's cache into one entity.
     */
    private RenteVelEntity loadDrillById(String id) throws Exception {
        return DrillParser.parseDrill(id, exerciseController.cache());
    }

    /**
     * 考题记录列表，用于正常开始的进入
     */
    @SuppressLint("CheckResult")
    public final void loadRemoteList() {
        // Differs from the local path in two ways. The question order comes from a second request
        // built from the launch data, and restoreReadPosition may move the controller before the
        // page fetch. The threading is the same: filters run on the main thread, and network and
        // parsing run on io.
        disposeLoadTask();

        // 显示加载状态
        statusView.showLoading();

        // 请求考题记录列表数据，同时更新题库记录缓存数据
        ApiClient.create(ExerciseApi.class)
                .fetchRecords(exerciseController.buildRecordRequest(intentData))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extractData)
                .map(DrillParser::parseRecords)
                .map(this::applyRecordList)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkRecordsNotEmpty)
                .observeOn(Schedulers.io())
                .flatMap(this::fetchDrillIds)
                .map(ResponseMapper::extractData)
                .map(DrillParser::parseIds)
                .map(this::cacheQuestions)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkListNotEmpty)
                .observeOn(Schedulers.io())
                .map(this::restoreReadPosition)
                .flatMap(this::fetchLoadedPage)
                .map(ResponseMapper::extractData)
                .map(this::resolveDrill)
                .map(this::wrapEntityForRecord)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<List<RenteVelEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Claims the load slot in the same way as the local load's observer.
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> renteVelEntities) {
                        // Same installation as the local path: clear the slot, reset the
                        // controller, set the pair and return to currentPage.
                        disposeLoadTask();
                        statusView.showContent();
                        releaseVideos();
                        exerciseController.reset();
                        questionAdapter.setList(renteVelEntities);
                        viewPager.setCurrentItem(currentPage);
                        refreshCounts();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeLoadTask();
                        statusView.showError("加载失败", v -> {
                            retry(v);
                        });
                    }

                    // Reruns the whole remote load, starting again from the record request.
                    private void retry(View v) {
                        loadRemoteList();
                    }
                });
    }

    /**
     * Duplicates the entity for the two pages and records it with the controller, exactly as in
     * the local path.
     */
    private List<RenteVelEntity> wrapEntityForRecord(RenteVelEntity renteVelEntity) throws Exception {
        List<RenteVelEntity> entities = new ArrayList<>();
        entities.add(renteVelEntity);
        entities.add(renteVelEntity);
        exerciseController.addRecord(renteVelEntity);
        return entities;
    }

    /**
     * Parses the fetched question against the controller's cache.
     */
    private RenteVelEntity resolveDrill(String id) throws Exception {
        return DrillParser.parseDrill(id, exerciseController.cache());
    }

    /**
     * The argument is ignored. The page comes from the controller, which restoreReadPosition may
     * have just moved.
     */
    private ObservableSource<ResponseMapper> fetchLoadedPage(List<String> ids) throws Exception {
        return ApiClient.create(ExerciseApi.class)
                .fetchDrills(exerciseController.buildPageRequest(true));
    }

    /**
     * The records are ignored; the id-list request is built from the launch data alone.
     */
    private ObservableSource<ResponseMapper> fetchDrillIds(ExerciseRecordList exerciseRecordList) throws Exception {
        return ApiClient.create(ExerciseApi.class)
                .fetchDrillList(exerciseController.buildListRequest(intentData));
    }

    /**
     * Stops the remote chain with the empty state when the record list has no questions.
     */
    private boolean checkRecordsNotEmpty(ExerciseRecordList exerciseRecordList) throws Exception {
        boolean isValid = ListUtils.hasEntries(exerciseRecordList.getQuestions());
        if (!isValid) {
            statusView.showEmpty("暂无习题");
        }
        Log.e("RenteVel", "全部考题size:" + exerciseRecordList.getQuestions().size());
        return isValid;
    }

    /**
     * Hands the records to the controller, then sorts the questions in place.
     */
    private ExerciseRecordList applyRecordList(ExerciseRecordList exerciseRecordList) throws Exception {
        exerciseController.applyRecords(exerciseRecordList);
        exerciseRecordList.sortQuestions();
        return exerciseRecordList;
    }

    /**
     * Stores the fetched order in the controller before the position is restored against it.
     */
    private List<String> cacheQuestions(List<String> ids) throws Exception {
        exerciseController.setQuestions(ids);
        return ids;
    }

    /**
     * An empty id list shows the empty state and returns false, which ends the chain before the
     * position step and the question fetch.
     */
    private boolean checkListNotEmpty(List<String> ids) throws Exception {
        boolean isValid = ListUtils.hasItems(ids);
        if (!isValid) {
            statusView.showEmpty("暂无习题");
        }
        Log.e("RenteVel", "当前考题size:" + ids.size());
        return isValid;
    }

    // 模式1、2下定位到第一道未答题的前一位，随后按下一题加载
    private List<String> restoreReadPosition(List<String> ids) throws Exception {
        // Leaves the position alone in four cases: no launch data, no cache, no unanswered ids, or
        // a mode other than 1 or 2.
        if (intentData == null
                || exerciseController.cache() == null
                || !ListUtils.hasItems(exerciseController.cache().getUnanswered()) ||
                !(1 == intentData.getMode() || 2 == intentData.getMode())) {
            return ids;
        }
        // Example: ids [a, b, c] with b and c unanswered gives nextIndex 1 and setCurrent(0),
        // which is one before b. If a is itself unanswered, current becomes -1. When none of the
        // ids is unanswered, nextIndex stays -1 and the controller is not touched.
        int nextIndex = -1;
        for (int i = 0, size = ids.size(); i < size; i++) {
            String id = ids.get(i);
            // Empty ids are skipped, so they can never be chosen as the resume point.
            if (!TextUtils.isEmpty(id) && exerciseController.cache().getUnanswered().contains(id)) {
                nextIndex = i;
                break;
            }
        }
        if (nextIndex >= 0) {
            exerciseController.setCurrent(nextIndex - 1);
        }
        return ids;
    }

    /**
     * 跳转到指定位置
     */
    public final void jumpToQuestion(int index) {
        // Builds a body of the form {"idList": [id]} holding the id at index. An index outside the
        // controller's ids leaves the array empty, but the request is still sent.
        JSONObject rootJson = new JSONObject();
        try {
            JSONArray idJson = new JSONArray();
            if (ListUtils.hasItems(exerciseController.ids())
                    && index >= 0
                    && index < exerciseController.ids().size()) {
                idJson.put(exerciseController.ids().get(index));
            }
            rootJson.put("idList", idJson);
            RequestBody idsRequest = RequestBody.create(MediaType.parse("application/json"), rootJson.toString());
            disposeLoadTask();
            // Any earlier load is disposed before the dialog appears. The dialog shows the
            // one-based number, so index 2 reads as question 3, and cancelling it drops the jump.
            LoadingDialog.create(this)
                    .show("正在跳转\n第" + (index + 1) + "题", this::onCancelDialog);
            // IndexLoadObserver takes the load slot. Only after a successful result does it set
            // the controller's current index, so a failed jump keeps the old position.
            ApiClient.create(ExerciseApi.class)
                    .fetchDrills(idsRequest)
                    .subscribeOn(Schedulers.io())
                    .map(ResponseMapper::extractData)
                    .map(this::parseDrillFromId)
                    .map(this::wrapEntityForFilter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new IndexLoadObserver(this, this, index));
        } catch (JSONException e) {
            // Only the put into rootJson can throw here. That happens before the load is disposed
            // or the dialog is shown, so a failure skips the request entirely.
            e.printStackTrace();
        }
    }

    /**
     * Doubles the jumped-to entity for the two pages and records it with the controller.
     */
    private List<RenteVelEntity> wrapEntityForFilter(RenteVelEntity renteVelEntity) throws Exception {
        List<RenteVelEntity> entities = new ArrayList<>();
        entities.add(renteVelEntity);
        entities.add(renteVelEntity);
        exerciseController.addRecord(renteVelEntity);
        return entities;
    }

    /**
     * Parses the jumped-to question against the controller's cache.
     */
    private RenteVelEntity parseDrillFromId(String id) throws Exception {
        return DrillParser.parseDrill(id, exerciseController.cache());
    }

    /**
     * Cancelling the dialog disposes the in-flight jump, so its result never replaces the list.
     */
    private void onCancelDialog(DialogInterface dialog) {
        disposeLoadTask();
    }

    // 刷新点赞图标和答题统计
    public final void refreshCounts() {
        // Redraws the like icon immediately. The answer counts for the controller's ids and
        // filters are then computed on an io thread. The subscription joins the activity's
        // disposable set, and errors are only printed.
        refreshLikeIcon();
        getDisposables().add(exerciseController.cache()
                .countAnswers(exerciseController.ids(), exerciseController.getFilters())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((this::updateCounters), Throwable::printStackTrace));
    }

    /**
     * Runs on the main thread because it writes the three counter views.
     */
    private void updateCounters(ExerciseCount exerciseCount) throws Exception {
        correctView.setText(String.valueOf(exerciseCount.getCorrect()));
        errorView.setText(String.valueOf(exerciseCount.getWrong()));
        // Progress is the zero-based index plus one over the total, so index 4 of 20 shows 5/20.
        progressView.setText(String.format("%s/%s", exerciseCount.getIndex() + 1, exerciseCount.getTotal()));
    }

    // 上一题
    public final void loadPreviousDrill(RenteVelEntity drillEntity) {
        loadDrillStep(drillEntity, "正在加载\n上一题", false);
    }

    // 下一题
    public final void loadNextDrill(RenteVelEntity drillEntity) {
        loadDrillStep(drillEntity, "正在加载\n下一题", true);
    }

    /**
     * Moves one question back or forward, first syncing the current answer when needed.
     */
    public final void loadDrillStep(@NonNull RenteVelEntity drillEntity,
                                    String loadingMsg,
                                    boolean isNext) {
        // Returns while another load is live, so repeated taps cannot stack steps. After this
        // check, disposeLoadTask only clears a finished slot.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            return;
        }
        // An answered question that is not yet synced is submitted first. Its cache record is
        // updated on io and the counts are refreshed on the main thread. Otherwise Observable.just
        // emits one value so the fetch runs at once. Because the fetch sits in flatMap after the
        // submit, a failed submit also cancels the step.
        disposeLoadTask();

        // submit answer sync
        Observable<String> singleSubmit = drillEntity.isAnswered() && !drillEntity.isSynced()
                ? ApiClient.create(ExerciseApi.class)
                .submitAnswer(exerciseController.buildAnswerRequest(drillEntity))
                .map(ResponseMapper::extractData)
                .map(s -> applyAnswerRecord(drillEntity, s))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::refreshCountsOnStep)
                : Observable.just("1");

        // The result reaches NextPageObserver on the main thread, and that observer holds the load
        // slot and applies the direction.
        singleSubmit.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(r -> fetchQuestionPage(isNext, r))
                .map(ResponseMapper::extractData)
                .map(this::loadDrillByKey)
                .map(this::wrapEntityForNext)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NextPageObserver(this, this, isNext));
    }

    /**
     * Updates the cached record after a submit. It marks the record answered, sets its correctness
     * and stores the second element of the answer pair as the user's answer. It then moves the id
     * from unanswered to answered and adds it to the correct or wrong set according to the stored
     * status. Returns the server result unchanged.
     */
    private String applyAnswerRecord(RenteVelEntity drillEntity, String result) throws Exception {
        ExerciseRecordEntity recordEntity = (ExerciseRecordEntity) exerciseController.cache().getRecordMap().get(drillEntity.getId());
        // A question with no cached record leaves every set unchanged, and the chain still
        // continues.
        if (recordEntity != null) {
            recordEntity.setAnswerStatus(XPXTApp.getInstance().trueValue);
            recordEntity.setCorrectStatus(drillEntity.isCorrect()
                    ? XPXTApp.getInstance().trueValue
                    : XPXTApp.getInstance().falseValue);
            recordEntity.setUserAnswer(drillEntity.getAnswerPair()[1]);
            exerciseController.cache().getUnanswered().remove(drillEntity.getId());
            exerciseController.cache().getAnswered().add(drillEntity.getId());
            (XPXTApp.getInstance().trueValue.equals(recordEntity.getCorrectStatus())
                    ? exerciseController.cache().getCorrectIds()
                    : exerciseController.cache().getWrongIds()).add(drillEntity.getId());
            Log.e("RenteVel", "更新记录成功");
        }
        return result;
    }

    /**
     * Doubles the stepped-to entity for the two pages and records it with the controller.
     */
    private List<RenteVelEntity> wrapEntityForNext(RenteVelEntity renteVelEntity) throws Exception {
        List<RenteVelEntity> entities = new ArrayList<>();
        entities.add(renteVelEntity);
        entities.add(renteVelEntity);
        exerciseController.addRecord(renteVelEntity);
        return entities;
    }

    /**
     * Parses the stepped-to question against the controller's cache.
     */
    private RenteVelEntity loadDrillByKey(String id) throws Exception {
        return DrillParser.parseDrill(id, exerciseController.cache());
    }

    /**
     * The submit result is ignored; the direction alone chooses the page from controller state.
     */
    private ObservableSource<ResponseMapper> fetchQuestionPage(boolean isNext, String s) throws Exception {
        return ApiClient.create(ExerciseApi.class)
                .fetchDrills(exerciseController.buildPageRequest(isNext));
    }

    /**
     * Adapts refreshCounts to the doOnNext consumer signature.
     */
    private void refreshCountsOnStep(String s) throws Exception {
        refreshCounts();
    }

    // 提交当前题目的答案记录
    public final void submitAnswerRecord(RenteVelEntity drillEntity) {
        // Only answered, unsynced questions are sent. The cache update in saveAnswerRecord runs on
        // an io thread before the main-thread observer is reached.
        if (drillEntity.isAnswered() && !drillEntity.isSynced()) {
            ApiClient.create(ExerciseApi.class)
                    .submitAnswer(exerciseController.buildAnswerRequest(drillEntity))
                    .subscribeOn(Schedulers.io())
                    .map(ResponseMapper::extractData)
                    .map(s -> saveAnswerRecord(drillEntity, s))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProgressObserver<String>() {
                        // This subscription's own disposable, compared with loadDisposable later
                        // so the observer only clears a slot that it took.
                        private Disposable own;

                        @Override
                        public void onSubscribe(Disposable d) {
                            own = d;
                            // When a step or jump is already live, this submit joins the
                            // activity's disposable set instead of replacing that slot, so the
                            // other load keeps its busy flag.
                            if (loadDisposable != null && !loadDisposable.isDisposed()) {
                                getDisposables().add(d);
                            } else {
                                loadDisposable = d;
                            }
                        }

                        @Override
                        public void onNext(@NonNull String s) {
                            // If another load has taken the slot since, it is left alone; the
                            // counts refresh either way.
                            if (loadDisposable == own) {
                                disposeLoadTask();
                            }
                            refreshCounts();
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            // On failure the slot is freed under the same ownership rule. The
                            // cache was not updated, because the failing map step never ran.
                            if (loadDisposable == own) {
                                disposeLoadTask();
                            }
                        }
                    });
        }
    }

    /**
     * Makes the same cache update as applyAnswerRecord, for submits that stay on the current
     * question.
     */
    private String saveAnswerRecord(RenteVelEntity drillEntity, String result) throws Exception {
        ExerciseRecordEntity recordEntity = (ExerciseRecordEntity) exerciseController.cache().getRecordMap().get(drillEntity.getId());
        if (recordEntity != null) {
            recordEntity.setAnswerStatus(XPXTApp.getInstance().trueValue);
            recordEntity.setCorrectStatus(drillEntity.isCorrect()
                    ? XPXTApp.getInstance().trueValue
                    : XPXTApp.getInstance().falseValue);
            recordEntity.setUserAnswer(drillEntity.getAnswerPair()[1]);
            exerciseController.cache().getUnanswered().remove(drillEntity.getId());
            exerciseController.cache().getAnswered().add(drillEntity.getId());
            (XPXTApp.getInstance().trueValue.equals(recordEntity.getCorrectStatus())
                    ? exerciseController.cache().getCorrectIds()
                    : exerciseController.cache().getWrongIds()).add(drillEntity.getId());
            Log.e("RenteVel", "更新记录成功");
        }
        return result;
    }

    /**
     * 显示答题卡
     */
    public final void showAnswerSheet() {
        // The sheet reads the controller's ids, cache, current entity and filters, along with the
        // launch data's subject and chapter.
        new AnswerSheetDialog(this)
                .show(exerciseController.ids(),
                        exerciseController.cache(),
                        exerciseController.currentEntity(),
                        exerciseController.getFilters(),
                        intentData.getSubject(),
                        intentData.getChapter(), new AnswerSheetDialog.OnAnswerSheetListener() {
                            @Override
                            public void onRefresh() {
                                refreshLikeIcon();
                            }

                            @Override
                            public void onSelect(int index) {
                                // A negative index reloads the whole remote list from scratch; any
                                // other index jumps to that question.
                                if (index < 0) {
                                    loadRemoteList();
                                } else {
                                    jumpToQuestion(index);
                                }
                            }
                        });
    }

    // 切换点赞
    public final void toggleLike() {
        // Nothing happens when there is no current question, or while a like request is still
        // live.
        RenteVelEntity drillEntity = exerciseController.currentEntity();
        if (drillEntity == null) {
            return;
        }
        if (playDisposable != null && !playDisposable.isDisposed()) {
            return;
        }
        final boolean like;
        Observable<ResponseMapper> request;
        // A liked question (status equal to the app's true value) sends an unlike, and any other
        // status sends a like. The new state travels to LikeObserver, which writes it only on
        // success.
        if (XPXTApp.getInstance().trueValue.equals(drillEntity.getLikeStatus())) {
            like = false;
            request = ApiClient.create(ExerciseApi.class)
                    .submitUnlike(exerciseController.buildLikeRequest(drillEntity));
        } else {
            like = true;
            request = ApiClient.create(ExerciseApi.class)
                    .submitLike(exerciseController.buildLikeRequest(drillEntity));
        }
        // The observer stores its disposable in playDisposable on subscribe, and that value is
        // what blocks further taps.
        request.subscribeOn(Schedulers.io())
                .map(ResponseMapper::extractData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LikeObserver(this, this, drillEntity, like));
    }

    /**
     * 刷新点赞view状态
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void refreshLikeIcon() {
        // A missing current entity shows the normal icon.
        RenteVelEntity drillEntity = exerciseController.currentEntity();
        Drawable drawable = getDrawable(drillEntity != null && XPXTApp.getInstance().trueValue.equals(drillEntity.getLikeStatus())
                ? R.drawable.icon_exercise_drill_like_choice
                : R.drawable.icon_exercise_drill_like_normal);
        // Bounds are set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, draws nothing without them.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        likeView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Disposes only a live task, but always nulls the field.
     */
    public final void disposeLoadTask() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        // Nulling even an already-disposed value lets the busy checks in loadDrillStep and
        // submitAnswerRecord treat the slot as free.
        loadDisposable = null;
    }

    /**
     * Same pattern for the like slot, which toggleLike checks before sending.
     */
    public final void disposePlayTask() {
        if (playDisposable != null && !playDisposable.isDisposed()) {
            playDisposable.dispose();
        }
        playDisposable = null;
    }

    /**
     * 释放视频资源
     */
    public final void releaseVideos() {
        // Releases both players and nulls the fields, so later lifecycle and paging calls skip
        // them. Every path that installs a new list calls this first.
        if (firstVideoView != null) {
            firstVideoView.release();
            firstVideoView = null;
        }
        if (secondVideoView != null) {
            secondVideoView.release();
            secondVideoView = null;
        }
    }

    /**
     * 切换到tab选中的页
     */
    private void selectPage(int position) {
        // currentPage is set here as well as in the page callback, so the lifecycle handlers see a
        // tab choice immediately.
        viewPager.setCurrentItem(position, true);
        currentPage = position;
    }

    /**
     * Binds one question page. Adapter position 0 is the answering page and position 1 is the
     * answer page for the same entity.
     */
    public class QuestionAdapter extends BaseQuickAdapter<RenteVelEntity, BaseViewHolderEx> {

        public QuestionAdapter() {
            super(R.layout.item_exercise_drill_answer);
        }

        /**
         * The type label falls back to single choice for any type other than the app's true/false
         * and multi values.
         */
        @Override
        public void convert(BaseViewHolderEx helper, RenteVelEntity item) {
            // display question header
            helper.setText(R.id.question_type, XPXTApp.getInstance().answerTrueOrFalseValue.equals(item.getType())
                    ? "判断题"
                    : XPXTApp.getInstance().answerMultiValue.equals(item.getType())
                    ? "多选题"
                    : "单选题");

            // display question content
            helper.setText(R.id.question_content, String.format("%s%s", "            ", StringUtils.nullToEmpty(item.getStem())));

            // display question media
            final VideoView videoView = helper.getView(R.id.question_video);
            final ImageView imageView = helper.getView(R.id.question_image);
            // With no video, the view is hidden and is released only if it is playing. Both video
            // fields are cleared, since both pages share this question.
            if (TextUtils.isEmpty(item.getVideoUrl())) {  // image
                videoView.setVisibility(View.GONE);
                if (videoView.isPlaying()) {
                    videoView.release();
                }
                firstVideoView = null;
                secondVideoView = null;

                if (TextUtils.isEmpty(item.getImageUrl())) {  // none
                    imageView.setVisibility(View.GONE);
                } else {   // image url
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.icon_question_img_def);
                    // The default image is set first so a reused view never shows the previous
                    // question's picture while loading.
                    Glide.with(getHostContext())
                            .load(item.getImageUrl())
                            .placeholder(R.drawable.icon_question_img_def)
                            .error(R.drawable.icon_question_img_def)
                            .dontAnimate()
                            .dontTransform()
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    imageView.setImageResource(R.drawable.icon_question_img_def);
                                }

                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    // Height keeps the image's aspect ratio at the screen width
                                    // minus 40dp. For example, a 1080px screen at density 3 gives
                                    // 960px, and a 400 by 300 image becomes 960 * 300 / 400 =
                                    // 720px. Multiplying before dividing keeps integer precision.
                                    int height = (ScreenUtils.screenWidth(getHostContext()) - ScreenUtils.dpToPx(getHostContext(), 40)) * resource.getMinimumHeight()
                                            / resource.getMinimumWidth();
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                                    // Height is applied only when the view has layout params; the
                                    // drawable is set either way.
                                    if (params != null) {
                                        params.height = height;
                                        imageView.setLayoutParams(params);
                                    }
                                    imageView.setImageDrawable(resource);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                }
            } else {  // media url
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // A player that is already running keeps its controller and URL, so a rebind from
                // notifyItemChanged does not restart it. Otherwise the view is released and
                // rebuilt with a fresh controller and the ExoPlayer factory.
                if (!videoView.isPlaying()) {
                    videoView.release();
                    videoView.setVideoController(null);

                    StandardVideoController controller = new StandardVideoController(getHostContext());
                    controller.setEnableOrientation(false);
                    controller.addDefaultControlComponent(StringUtils.nullToEmpty(item.getTitle()), false);
                    controller.setEnableInNormal(true);
                    controller.setGestureEnabled(false);
                    controller.setAdaptCutout(false);
                    controller.setDoubleTapTogglePlayEnabled(false);
                    videoView.setVideoController(controller);
                    videoView.setUrl(item.getVideoUrl());
                    videoView.setPlayerFactory(ExoMediaPlayerFactory.create());
                }
                // Records the player by page so the page callback and lifecycle handlers can
                // control it.
                if (helper.getAdapterPos() == 0) {
                    firstVideoView = videoView;
                } else {
                    secondVideoView = videoView;
                }
            }

            // 选项
            AnswerAdapter answerAdapter = new AnswerAdapter(item.getOptions(), item,
                    helper.getAdapterPos());
            // Each bind creates a new options adapter. Its mode argument is this page's position,
            // so page 1 renders the review style.
            RecyclerView optionsView = helper.getView(R.id.answer_rv);
            optionsView.setLayoutManager(new LinearLayoutManager(getHostContext()));
            optionsView.setHasFixedSize(true);
            optionsView.setAdapter(answerAdapter);
            answerAdapter.setOnItemClickListener((adapter, view, position) -> {
                ExerciseAnswerEntity option = (ExerciseAnswerEntity) adapter.getItem(position);
                // Clicks count only before the question is answered and only on page 0.
                if (option != null
                        && !item.isAnswered()) { //  未提交
                    if (helper.getAdapterPos() == 0) {
                        // A multi-choice tap only toggles the option; submission waits for the
                        // confirm button.
                        if (XPXTApp.getInstance().answerMultiValue.equals(item.getType())) {  //  多选
                            option.setSelected(!option.isSelected());
                            notifyItemChanged(helper.getAdapterPos());
                        } else { // 判断/单选
                            // A single-choice or true/false tap fixes the answer at once. On the
                            // last question a toast appears and the answer is submitted in place.
                            // Elsewhere, a correct answer moves to the next question, whose step
                            // submits it. A wrong one is submitted here, and the user stays on the
                            // marked page.
                            option.setSelected(true);
                            item.setAnswered(true);
                            notifyItemChanged(helper.getAdapterPos());
                            if (exerciseController.isLast()) {
                                ToastUtils.show(getHostContext(), "恭喜习题已答完");
                            } else {
                                if (XPXTApp.getInstance().trueValue.equals(option.getFlag())) {
                                    loadNextDrill(item);
                                    return;
                                }
                            }
                            submitAnswerRecord(item);
                        }
                    }
                }
            });

            // 多选提交
            if (item.isAnswered()
                    || !XPXTApp.getInstance().answerMultiValue.equals(item.getType())
                    || helper.getAdapterPos() != 0) {
                // The confirm button is hidden and unbound once the question is answered, for any
                // non-multi question, and on page 1.
                helper.setGone(R.id.multi_ok, true);
                helper.getView(R.id.multi_ok).setOnClickListener(null);
            } else {
                helper.setGone(R.id.multi_ok, false);
                // Its colour shows whether any option is selected, and the click rechecks the
                // count before submitting.
                if (item.getSelectedCount() > 0) {
                    helper.setBackgroundResource(R.id.multi_ok, R.drawable.shape_477bfa_r100);
                } else {
                    helper.setBackgroundResource(R.id.multi_ok, R.drawable.shape_cccccc_r100);
                }
                helper.getView(R.id.multi_ok).setOnClickListener(v -> {
                    if (item.getSelectedCount() > 0) {
                        // Follows the single-choice flow, but correctness is judged over the whole
                        // entity instead of one option.
                        item.setAnswered(true);
                        notifyItemChanged(helper.getAdapterPos());
                        if (exerciseController.isLast()) {
                            ToastUtils.show(getHostContext(), "恭喜习题已答完");
                        } else {
                            if (item.isCorrect()) {
                                loadNextDrill(item);
                                return;
                            }
                        }
                        submitAnswerRecord(item);
                    } else {
                        Toast.makeText(getHostContext(), "请先选择答案", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // 上一题按钮
            helper.setBackgroundResource(R.id.next, !exerciseController.isLast()
                    ? R.drawable.shape_477bfa_r100
                    : R.drawable.shape_cccccc_r100);
            // The previous and next button styles are recomputed on every bind from the
            // controller's first and last flags.
            helper.setBackgroundResource(R.id.pre, exerciseController.isFirst()
                    ? R.drawable.shape_cccccc_outline_r100
                    : R.drawable.shape_477bfa_outline_r100);
            helper.setTextColor(R.id.pre, exerciseController.isFirst()
                    ? 0xFFCCCCCC
                    : 0xFF477BFA);
            helper.getView(R.id.pre).setOnClickListener(view -> {
                // On the first question, a toast appears instead of a step.
                if (exerciseController.isFirst()) {
                    Toast.makeText(getHostContext(), "已经是第一题了", Toast.LENGTH_SHORT).show();
                } else {
                    loadPreviousDrill(item);
                }
            });

            // 下一题按钮
            helper.getView(R.id.next).setOnClickListener(view -> {
                // loadNextDrill also submits an answered, unsynced question before moving.
                if (exerciseController.isLast()) {
                    Toast.makeText(getHostContext(), "已经是最后一题了", Toast.LENGTH_SHORT).show();
                } else {
                    loadNextDrill(item);
                }
            });

            // bottom answer view
            if (item.isAnswered() || helper.getAdapterPos() == 1) {
                // The answer panel always appears on page 1, and on page 0 once the question is
                // answered. The user's answer lines are hidden on page 1.
                helper.setGone(R.id.answer_layout, false);

                String[] answerPair = item.getAnswerPair();
                helper.setText(R.id.true_value, answerPair[0]);
                helper.setText(R.id.youe_answer, answerPair[1]);
                // Page 1 shows only the correct answer and the explanation; a missing explanation
                // shows the default text.
                helper.setGone(R.id.youe_answer, helper.getAdapterPos() == 1);
                helper.setGone(R.id.your_answer_name, helper.getAdapterPos() == 1);
                helper.setGone(R.id.explain_name, false);
                helper.setGone(R.id.explain, false);
                helper.setText(R.id.explain, StringUtils.orDefault(item.getExplain(), "暂无解析"));
            } else {
                helper.setGone(R.id.answer_layout, true);
                helper.setGone(R.id.explain_name, true);
                helper.setGone(R.id.explain, true);
            }
        }
    }

    /**
     * mode carries the question page's adapter position: 1 selects the review rendering, and any
     * other value selects the answering rendering.
     */
    public class AnswerAdapter extends BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {
        public RenteVelEntity drillEntity;
        public int mode;

        public AnswerAdapter(@Nullable List<ExerciseAnswerEntity> data,
                             RenteVelEntity drillEntity,
                             int mode) {
            super(R.layout.item_exercise_drill_answer2, data);
            this.drillEntity = drillEntity;
            this.mode = mode;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void convert(BaseViewHolderEx helper, ExerciseAnswerEntity item) {
            final TextView item_answer = helper.getView(R.id.answer_item);
            // The review shows options flagged with the true value using the true icon and text
            // only, and other options with label and text and no icon.
            if (mode == 1) {  // answer review page
                if (XPXTApp.getInstance().trueValue.equals(item.getFlag())) {
                    Drawable drawable = RenteVelListActivity.this.getDrawable(R.drawable.icon_answer_true);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    item_answer.setCompoundDrawables(drawable, null, null, null);
                    item_answer.setText(StringUtils.nullToEmpty(item.getText()));
                    helper.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
                } else {
                    item_answer.setCompoundDrawables(null, null, null, null);
                    item_answer.setText(String.format("%s、%s",
                            StringUtils.nullToEmpty(item.getLabel()),
                            StringUtils.nullToEmpty(item.getText())));
                    helper.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
                }
            } else {  // answering page
                // On the answering page, unselected options are plain, showing label and text.
                if (!item.isSelected()) {
                    item_answer.setCompoundDrawables(null, null, null, null);
                    item_answer.setText(String.format("%s、%s",
                            StringUtils.nullToEmpty(item.getLabel()),
                            StringUtils.nullToEmpty(item.getText())));
                    helper.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
                } else {
                    // A selected option is marked wrong when its flag is not the true value. For
                    // multi-choice this waits until the question is answered, so before
                    // confirming, every selected option uses the true style.
                    if (XPXTApp.getInstance().answerMultiValue.equals(drillEntity.getType())
                            ? (drillEntity.isAnswered()
                            && !XPXTApp.getInstance().trueValue.equals(item.getFlag()))
                            : !XPXTApp.getInstance().trueValue.equals(item.getFlag())) {
                        Drawable drawable = RenteVelListActivity.this.getDrawable(R.drawable.icon_answer_false);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        item_answer.setCompoundDrawables(drawable, null, null, null);
                        item_answer.setText(StringUtils.nullToEmpty(item.getText()));
                        helper.getItemView().setBackgroundResource(R.drawable.shape_answer_false_bg);
                    } else {
                        Drawable drawable = RenteVelListActivity.this.getDrawable(R.drawable.icon_answer_true);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        item_answer.setCompoundDrawables(drawable, null, null, null);
                        item_answer.setText(StringUtils.nullToEmpty(item.getText()));
                        helper.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
                    }
                }
            }
        }
    }
}
