/*
 * Runs a drill screen that shows one practice question at a time. It first fetches the student's
 * answer records, then an ordered list of question ids (from the server, or from the launching
 * intent when that carries ids), then the details of one question. That question is shown on two
 * ViewPager2 pages holding the same entity: the first page takes the answer, and the second shows
 * the correct answer and the explanation. Network work runs on RxJava io threads, and results are
 * applied on the main thread. Question loads keep their subscription in loadDisposable, which
 * later loads either cancel or wait on, while RenteVelViewModel holds the shared id list, index,
 * record list and current entity that the loaders update and refreshCount reads.
 */
package com.galmevex.xpxt.activity.rentevel;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseDrillsIntentData;
import com.galmevex.xpxt.model.rentevel.ExerciseRecordEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;
import com.galmevex.xpxt.view.rentevel.RenteVelListTabView;

import app.rentevel.AnswerSheetDialog;

import app.api.PracticeApi;

import io.reactivex.Observable;

import com.brinenix.hf.xpxt.dialog.LoadingDialog;

import app.network.ResponseMapper;

import app.network.RetrofitClient;

import io.reactivex.disposables.Disposable;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import xyz.doikki.videocontroller.StandardVideoController;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brinenix.hf.xpxt.net.json.rentevel.RenteVelJson;

import app.statusbar.StatusBarUtils;

import app.util.DialogUtils;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

import viewmodel.RenteVelViewModel;

import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * Implements the click listener for the like and progress views. It also tracks which pager page
 * is visible, so that the video player on that page alone is resumed.
 */
public class RenteVelListActivity extends BaseActivity implements View.OnClickListener {
    public StatusView statusView;
    public ViewPager2 viewPager;
    public RenteVelListTabView tabsView;
    public TextView likeView;
    public TextView correctView;
    public TextView errorView;
    public TextView progressView;
    /**
     * Launch parameters: subject, driving type, mode and an optional id list. They are restored
     * from the saved bundle after recreation, so a recreated screen reloads with the same
     * settings.
     */
    public ExerciseDrillsIntentData intentData;
    /**
     * Holds the state shared by every load path and the adapters: the id list, the current index,
     * the record list and the current entity.
     */
    public RenteVelViewModel drillModel;
    public QuestionAdapter questionAdapter;
    /**
     * Subscription of the running question load, or of an answer upload that found the slot free.
     * While it is non-null and not disposed, loadAdjacentQuestion returns at once, and
     * cancelLoadRequest is what frees it.
     */
    public Disposable loadDisposable;
    /**
     * Subscription of a running add or cancel collection request. While it is live, toggleLike
     * ignores further taps, so a double tap sends a single request.
     */
    public Disposable likeDisposable;
    /**
     * Index of the visible pager page: 0 is the answering page and 1 the answer page. Lifecycle
     * callbacks read it to pick which player to pause or resume, and loads restore it after
     * replacing the list.
     */
    public int currentPage;

    /**
     * Player bound on page 0, set in convert. It is cleared by releaseVideoPlayers and whenever a
     * question without a video is bound.
     */
    public VideoView firstVideo;
    /**
     * Player bound on page 1, handled the same way as firstVideo.
     */
    public VideoView secondVideo;

    /**
     * Stores the data under the same extra key that onCreate reads and onSaveInstanceState writes.
     * The data must be non-null, because it is logged through toString before anything else.
     */
    public static Intent newIntent(Context context, ExerciseDrillsIntentData data) {
        Log.e("RenteVelList", "intentData:" + data.toString());
        Intent intent = new Intent(context, RenteVelListActivity.class);
        intent.putExtra("t_extra_data", data);
        return intent;
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_drill_list);
        tabsView = findViewById(R.id.tabs_view);
        // Starts on the answering tab. A tab tap goes through selectPage, which moves the pager
        // and records currentPage.
        tabsView.setCurrentTabIndex(0);
        tabsView.setTabCallback((index) -> {
            selectPage(index);
        });
        statusView = findViewById(R.id.status_view);
        viewPager = findViewById(R.id.view_pager2);
        SystemUtils.setChangeAnimationsEnabled(viewPager, false);
        viewPager.setAdapter(questionAdapter = new QuestionAdapter());
        // Keeps the tab highlight, currentPage and the players in step on every swipe. The player
        // on the page being left is paused if playing, then the new page's player is resumed.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabsView.setCurrentTabIndex(position);
                currentPage = position;
                if (position == 0) {
                    if (secondVideo != null && secondVideo.isPlaying()) {
                        secondVideo.pause();
                    }
                    if (firstVideo != null) {
                        firstVideo.resume();
                    }
                } else {
                    if (firstVideo != null && firstVideo.isPlaying()) {
                        firstVideo.pause();
                    }
                    if (secondVideo != null) {
                        secondVideo.resume();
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

        // On first launch the data comes from the intent, and after recreation it comes from the
        // saved bundle. It must be present here, because getIdList() is called on it immediately
        // below.
        intentData = savedInstanceState == null ? (ExerciseDrillsIntentData) getIntent().getParcelableExtra("t_extra_data") :
                savedInstanceState.getParcelable("t_extra_data");
        drillModel = (RenteVelViewModel) createViewModel(RenteVelViewModel.class);
        // A non-empty id list from the caller means only those ids are practised. Without one, the
        // id order is fetched from the server.
        if (ListUtils.isNotEmpty(intentData.getIdList())) {
            loadUnansweredQuestions();
        } else {
            loadAllQuestionsFromNetwork();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the launch data under the intent's key so that onCreate can read it back from
        // either source.
        outState.putParcelable("t_extra_data", intentData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing both request slots first stops their callbacks from updating the views of a
        // destroyed screen. The players are released afterwards.
        cancelLikeRequestNow();
        cancelLoadRequest();
        releaseVideoPlayers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only the player of the visible page; the other was already paused by the page
        // change callback. A player still in STATE_PREPARING is also released rather than only
        // paused.
        if (currentPage == 0) {//第一个播放
            if (firstVideo == null) return;
            firstVideo.pause();
            if (firstVideo.getCurrentPlayState() == VideoView.STATE_PREPARING) {
                firstVideo.release();
            }
        } else {
            if (secondVideo == null) return;
            secondVideo.pause();
            if (secondVideo.getCurrentPlayState() == VideoView.STATE_PREPARING) {
                secondVideo.release();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors the page change callback: the other page's player is paused if playing, then the
        // visible page's player resumes.
        if (currentPage == 0) {//第一个播放
            if (secondVideo != null && secondVideo.isPlaying()) {
                secondVideo.pause();
            }
            if (firstVideo == null) return;
            firstVideo.resume();
        } else {
            if (firstVideo != null && firstVideo.isPlaying()) {
                firstVideo.pause();
            }
            if (secondVideo == null) return;
            secondVideo.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // Each video view is offered the back press first, and both are asked even when the first
        // one consumes it. If either consumes it the screen stays; otherwise it finishes with
        // RESULT_OK and an empty Intent.
        boolean goBack = true;
        if (firstVideo != null) {
            if (firstVideo.onBackPressed()) {
                goBack = false;
            }
        }
        if (secondVideo != null) {
            if (secondVideo.onBackPressed()) {
                goBack = false;
            }
        }
        if (!goBack) return;
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Only the like view and the progress view register this listener; other ids fall through
        // and do nothing.
        switch (v.getId()) {
            case R.id.like:
                toggleLike();
                break;
            case R.id.progress:
                showQuestionPicker();
                break;
        }
    }

    @Override
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    /**
     * Opens the answer sheet with the model's id list, the records, the current question and the
     * index. A negative selection reloads the whole drill from the server, and any other position
     * jumps to that question. A like change made in the sheet refreshes this screen's like icon.
     */
    public final void showQuestionPicker() {
        AnswerSheetDialog answerSheetDialog = new AnswerSheetDialog(this);
        answerSheetDialog.showSheet(drillModel.getIdList(), drillModel.getRecordList(), drillModel.getCurrentEntity(), drillModel.getIndex(),
                intentData.getSubject(), intentData.getDrivingType(), new AnswerSheetDialog.AnswerSheetListener() {
                    @Override
                    public void onItemSelected(int position) {
                        if (position < 0) {
                            loadAllQuestionsFromNetwork();
                        } else {
                            requestJumpToQuestion(position);
                        }
                    }

                    @Override
                    public void onLikeChanged() {
                        refreshLikeState();
                    }
                });
    }

    /**
     * Fetches exactly one question by the id at index, building the request body here instead of
     * through the model. An index outside the id list sends an empty idList array.
     */
    public final void requestJumpToQuestion(int index) {
        JSONObject questionListObj = new JSONObject();
        try {
            JSONArray idListArray = new JSONArray();
            if (ListUtils.isNotEmpty(drillModel.getIdList()) && index >= 0 && index < drillModel.getIdList().size()) {
                idListArray.put(drillModel.getIdList().get(index));
            }
            questionListObj.put("idList", idListArray);
            RequestBody idListRequest = RequestBody.create(MediaType.parse("application/json"), questionListObj.toString());
            // Drops any pending load first, so the jump owns loadDisposable. Cancelling the
            // loading dialog disposes this request through onJumpCancelled.
            cancelLoadRequest();
            // Shows the one-based question number, so index 4 appears as question 5.
            LoadingDialog.build(this).show("正在跳转\n第" + (index + 1) + "题", this::onJumpCancelled);
            RetrofitClient.createService(PracticeApi.class)
                    .listQuestions(idListRequest)
                    .subscribeOn(Schedulers.io())
                    .map(ResponseMapper::extract)
                    .map(s -> RenteVelJson.parserRenteVel(s, drillModel.getRecordList()))
                    .map(entity -> {
                        // The same entity is added twice: adapter position 0 becomes the answering
                        // page and position 1 the answer and explanation page.
                        List<RenteVelEntity> list = new ArrayList<>();
                        list.add(entity);
                        list.add(entity);
                        // Becomes the current question on the io thread as soon as parsing
                        // succeeds, which is before the list reaches the adapter.
                        drillModel.setCurrentEntity(entity);
                        return list;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<List<RenteVelEntity>>(this) {
                        @Override
                        public void onNext(@NonNull List<RenteVelEntity> list) {
                            cancelLoadRequest();
                            LoadingDialog.dis();
                            releaseVideoPlayers();
                            // The model index changes only after the question arrives, so a failed
                            // jump leaves the old position in place. Old players are released
                            // before the new list is bound, and the pager returns to the answering
                            // page.
                            drillModel.setIndex(index);
                            questionAdapter.setList(list);
                            viewPager.setCurrentItem(0);
                            refreshCount();
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            loadDisposable = disposable;
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            cancelLoadRequest();
                            // On failure the slot is freed and the dialog closed, and the previous
                            // question stays on screen.
                            LoadingDialog.dis();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onJumpCancelled(DialogInterface dialog) {
        cancelLoadRequest();
    }

    /**
     * Sends either a cancel collection or an add collection request, depending on whether the
     * current question's isCollected equals the configured true value. It is ignored when there is
     * no current question or a toggle is already running.
     */
    public final void toggleLike() {
        RenteVelEntity current = drillModel.getCurrentEntity();
        if (current == null) return;
        if (likeDisposable != null && !likeDisposable.isDisposed()) return;
        Observable<String> likeObs;
        final boolean like;
        if (XPXTApp.getConfig().trueValue.equals(current.getIsCollected())) {
            like = false;
            likeObs = RetrofitClient.createService(PracticeApi.class).cancelCollection(drillModel.buildQuestionRequest(current));
        } else {
            like = true;
            likeObs = RetrofitClient.createService(PracticeApi.class).addCollection(drillModel.buildQuestionRequest(current));
        }
        likeObs.subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onNext(@NonNull String s) {
                        cancelLikeRequestNow();
                        // The local flag flips only after the server accepts. After a failure the
                        // entity and the icon keep their old state.
                        current.setIsCollected(like ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        refreshLikeState();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        likeDisposable = disposable;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelLikeRequestNow();
                    }
                });
    }

    public final void submitAnswerRecord(RenteVelEntity entity) {
        if (!entity.isAnswered() || entity.isSyncToSer()) {
            return;
        }
        // This request is stored in loadDisposable unless a load already holds it. The full
        // loaders cancel it, and it blocks loadAdjacentQuestion until it ends.
        RetrofitClient.createService(PracticeApi.class)
                .addRecord(drillModel.buildAnswerRequest(entity))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(resp -> {
                    // Runs on an io thread and mirrors the accepted answer into the record list.
                    // The question moves from the unanswered set to the answered set and into the
                    // true or false set, and getAnswerNames()[1] is kept as the student's answer.
                    // A question missing from the map is left untouched.
                    ExerciseRecordEntity record = drillModel.getRecordList().getQuestionListMap().get(entity.getId());
                    if (record != null) {
                        record.setAnswerTag(XPXTApp.getConfig().trueValue);
                        record.setIsAnswer(entity.isCorrect() ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        record.setStudentAnswer(entity.getAnswerNames()[1]);
                        drillModel.getRecordList().getAnswerNoneQuestionIds().remove(entity.getId());
                        drillModel.getRecordList().getAnswerAlreadyQuestionIds().add(entity.getId());
                        if (XPXTApp.getConfig().trueValue.equals(record.getIsAnswer())) {
                            drillModel.getRecordList().getAnswerTrueQuestionIds().add(entity.getId());
                        } else {
                            drillModel.getRecordList().getAnswerFalseQuestionIds().add(entity.getId());
                        }
                        Log.e("RenteVel", "更新记录成功");
                    }
                    return resp;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    // This upload's own handle. Comparing it with loadDisposable means finishing
                    // frees the slot only if this upload still holds it, never a load started
                    // meanwhile.
                    private Disposable own;

                    @Override
                    public void onNext(@NonNull String s) {
                        if (loadDisposable == own) cancelLoadRequest();
                        // Counters are recomputed from the record list just updated on the io
                        // thread.
                        refreshCount();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        own = disposable;
                        if (loadDisposable != null && !loadDisposable.isDisposed()) {
                            // A load already owns the slot, so this upload goes into the
                            // activity's general disposable container instead. It then neither
                            // blocks nor is cancelled by later loads.
                            getDisposable().add(disposable);
                        } else {
                            loadDisposable = disposable;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (loadDisposable == own) cancelLoadRequest();
                    }
                });
    }

    /**
     * Also nulls the field, so it doubles as the "finished" step that frees the slot. It works
     * when nothing is pending, and every success and error callback calls it.
     */
    public final void cancelLoadRequest() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        loadDisposable = null;
    }

    /**
     * Same pattern for the like request. Clearing the field lets toggleLike accept the next tap.
     */
    public final void cancelLikeRequestNow() {
        if (likeDisposable != null && !likeDisposable.isDisposed()) {
            likeDisposable.dispose();
        }
        likeDisposable = null;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void refreshLikeState() {
        RenteVelEntity current = drillModel.getCurrentEntity();
        // Shows the filled icon only when a current question exists and is collected; otherwise it
        // shows the plain icon.
        Drawable drawable = getDrawable(current != null && XPXTApp.getConfig().trueValue.equals(current.getIsCollected()) ? R.drawable.icon_exercise_drill_like_choice : R.drawable.icon_exercise_drill_like_normal);
        // setCompoundDrawables draws using the drawable's own bounds, unlike the
        // WithIntrinsicBounds variant, so the bounds must be set before the call.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        likeView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Refreshes the like icon, then counts answers from the record list for the current id list
     * and index on an io thread. The results go to the correct, wrong and progress views.
     */
    public final void refreshCount() {
        refreshLikeState();
        getDisposable().add(drillModel.getRecordList().countAnswers(drillModel.getIdList(), drillModel.getIndex()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((count) -> {
            correctView.setText(String.valueOf(count.getTrueNum()));
            errorView.setText(String.valueOf(count.getFalseNum()));
            // The position is one-based, so currentIndex 2 with 10 questions shows "3/10".
            progressView.setText(String.format("%s/%s", (count.getCurrentIndex() + 1), count.getTotalNum()));
        }, Throwable::printStackTrace));
    }

    @SuppressLint("CheckResult")
    public final void loadAllQuestionsFromNetwork() {
        cancelLoadRequest();
        statusView.showLoading();
        RetrofitClient.createService(PracticeApi.class)
                .getStudentRecord(drillModel.buildSubjectRequest(intentData))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(RenteVelJson::parserRecords)
                .map(recordList -> {
                    // Records are stored on the model before anything else. Later parsing steps
                    // and the counters read them from there.
                    drillModel.setRecordList(recordList);
                    recordList.logState();
                    return recordList;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .filter(list -> {
                    boolean hasQuestion = ListUtils.isMapNotEmpty(list.getQuestionListMap());
                    if (!hasQuestion) {
                        statusView.showEmpty("暂无习题");
                    }
                    Log.e("RenteVel", "全部考题size:" + list.getQuestionListMap().size());
                    return hasQuestion;
                })
                .observeOn(Schedulers.io())
                .flatMap(recordList -> RetrofitClient.createService(PracticeApi.class)
                        .listPractice(drillModel.buildStartRequest(intentData)))
                .map(ResponseMapper::extract)
                .map(RenteVelJson::parserContinueIdList)
                .map(idList -> {//将idList存入
                    // The model's id list is replaced before the empty check, so even an empty
                    // result overwrites the old list.
                    drillModel.resetIdList(idList);
                    return idList;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .filter(idList -> {
                    boolean hasQuestion = ListUtils.isNotEmpty(idList);
                    if (!hasQuestion) {
                        statusView.showEmpty("暂无习题");
                    }
                    Log.e("RenteVel", "当前考题size:" + idList.size());
                    return hasQuestion;
                })
                .observeOn(Schedulers.io())
                .map(idList -> {//有未答题时，将index定位到第一道未答题之前
                    // Only for modes 1 and 2, and only when the records contain unanswered ids.
                    // Example: with ids [a, b, c, d] and c the first one found in the unanswered
                    // set, firstUnansweredIndex is 2 and the index becomes 1.
                    if (intentData != null && drillModel.getRecordList() != null && ListUtils.isNotEmpty(drillModel.getRecordList().getAnswerNoneQuestionIds())) {
                        if (1 == intentData.getMode() || 2 == intentData.getMode()) {
                            int firstUnansweredIndex = -1;
                            for (int i = 0, size = idList.size(); i < size; i++) {
                                String questionId = idList.get(i);
                                // Blank ids are skipped. If no id matches, the index is left as it
                                // was.
                                if (TextUtils.isEmpty(questionId)) continue;
                                if (drillModel.getRecordList().getAnswerNoneQuestionIds().contains(questionId)) {
                                    firstUnansweredIndex = i;
                                    break;
                                }
                            }
                            if (firstUnansweredIndex >= 0) {
                                drillModel.setIndex(firstUnansweredIndex - 1);
                            }
                        }
                    }
                    return idList;
                })
                .flatMap(idList -> RetrofitClient.createService(PracticeApi.class)
                        .listQuestions(drillModel.buildIdListRequest(true)))
                .map(ResponseMapper::extract)
                .map(s -> RenteVelJson.parserRenteVel(s, drillModel.getRecordList()))
                .map(entity -> {
                    List<RenteVelEntity> list = new ArrayList<>();
                    list.add(entity);
                    list.add(entity);
                    drillModel.setCurrentEntity(entity);
                    return list;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<RenteVelEntity>>(this) {
                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> list) {
                        // drillModel.advance() runs only after the question arrives, and the pager
                        // stays on whichever page was showing.
                        cancelLoadRequest();
                        statusView.showContent();
                        releaseVideoPlayers();
                        drillModel.advance();
                        questionAdapter.setList(list);
                        viewPager.setCurrentItem(currentPage);
                        refreshCount();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        loadDisposable = disposable;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelLoadRequest();
                        // Failure replaces the loading view with an error view whose retry reruns
                        // the whole chain from the records request.
                        statusView.showError("加载失败", this::retry);
                    }

                    private void retry(View v) {
                        loadAllQuestionsFromNetwork();
                    }
                });
    }

    /**
     * Same pipeline as loadAllQuestionsFromNetwork, except that the id list comes from the
     * launching intent instead of listPractice, and no repositioning step runs. Records are still
     * fetched, so parsing and the counters reflect the server.
     */
    public final void loadUnansweredQuestions() {
        cancelLoadRequest();
        statusView.showLoading();
        RetrofitClient.createService(PracticeApi.class)
                .getStudentRecord(drillModel.buildSubjectRequest(intentData))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(RenteVelJson::parserRecords)
                .map(recordList -> {
                    drillModel.setRecordList(recordList);
                    recordList.logState();
                    return recordList;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .filter(list -> {
                    boolean hasQuestion = ListUtils.isMapNotEmpty(list.getQuestionListMap());
                    if (!hasQuestion) {
                        statusView.showEmpty("暂无习题");
                    }
                    Log.e("RenteVel", "全部考题size:" + list.getQuestionListMap().size());
                    return hasQuestion;
                })
                .map(list -> {
                    // Uses the intent's list as it stands; onCreate only chose this path because
                    // it was non-empty.
                    List<String> unadnweredQuestionIds = intentData.getIdList();
                    return unadnweredQuestionIds;
                })
                .map(idList -> {//将idList存入
                    drillModel.resetIdList(idList);
                    return idList;
                })
                .filter(idList -> {
                    boolean hasQuestion = ListUtils.isNotEmpty(idList);
                    if (!hasQuestion) {
                        statusView.showEmpty("暂无习题");
                    }
                    Log.e("RenteVel", "当前考题size:" + idList.size());
                    return hasQuestion;
                })
                .observeOn(Schedulers.io())
                .flatMap(idList -> RetrofitClient.createService(PracticeApi.class)
                        .listQuestions(drillModel.buildIdListRequest(true)))
                .map(ResponseMapper::extract)
                .map(s -> RenteVelJson.parserRenteVel(s, drillModel.getRecordList()))
                .map(entity -> {
                    List<RenteVelEntity> list = new ArrayList<>();
                    list.add(entity);
                    list.add(entity);
                    drillModel.setCurrentEntity(entity);
                    return list;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<RenteVelEntity>>(this) {
                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> list) {
                        cancelLoadRequest();
                        statusView.showContent();
                        releaseVideoPlayers();
                        drillModel.advance();
                        questionAdapter.setList(list);
                        viewPager.setCurrentItem(currentPage);
                        refreshCount();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        loadDisposable = disposable;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelLoadRequest();
                        statusView.showError("加载失败", this::retry);
                    }

                    private void retry(View v) {
                        // Retry repeats this load, keeping the intent's id list.
                        loadUnansweredQuestions();
                    }
                });
    }

    public final void loadNextQuestion(RenteVelEntity current) {
        loadAdjacentQuestion(current, "正在加载\n下一题", true);
    }

    public final void loadPreviousQuestion(RenteVelEntity current) {
        loadAdjacentQuestion(current, "正在加载\n上一题", false);
    }

    /**
     * Moves to the neighbouring question, forward when next is true and back otherwise. It returns
     * at once while any request holds loadDisposable, including an answer upload stored there.
     */
    public final void loadAdjacentQuestion(RenteVelEntity current, String tips, final boolean next) {
        if (loadDisposable != null && !loadDisposable.isDisposed()) return;
        cancelLoadRequest();
        Observable<String> stage;
        // An answered but unsynced question is uploaded first, and the record list is updated the
        // same way as in submitAnswerRecord. A failed upload reaches onError, so the neighbour is
        // not fetched.
        if (current.isAnswered() && !current.isSyncToSer()) {//先提交答案
            stage = RetrofitClient.createService(PracticeApi.class).addRecord(drillModel.buildAnswerRequest(current))
                    .map(ResponseMapper::extract)
                    .map(sign -> {
                        ExerciseRecordEntity record = drillModel.getRecordList().getQuestionListMap().get(current.getId());
                        if (record != null) {
                            record.setAnswerTag(XPXTApp.getConfig().trueValue);
                            record.setIsAnswer(current.isCorrect() ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                            record.setStudentAnswer(current.getAnswerNames()[1]);
                            drillModel.getRecordList().getAnswerNoneQuestionIds().remove(current.getId());
                            drillModel.getRecordList().getAnswerAlreadyQuestionIds().add(current.getId());
                            if (XPXTApp.getConfig().trueValue.equals(record.getIsAnswer())) {
                                drillModel.getRecordList().getAnswerTrueQuestionIds().add(current.getId());
                            } else {
                                drillModel.getRecordList().getAnswerFalseQuestionIds().add(current.getId());
                            }
                            Log.e("RenteVel", "更新记录成功");
                        }
                        return sign;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(recordList -> refreshCount());
        } else {
            // A single placeholder value starts the chain without an upload; the fetch below
            // ignores it.
            stage = Observable.just("1");
        }
        // The second observeOn moves back off the main thread after the upload branch's
        // refreshCount, so the fetch is not started on the main thread.
        stage.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(sign -> RetrofitClient.createService(PracticeApi.class).listQuestions(drillModel.buildIdListRequest(next)))
                .map(ResponseMapper::extract)
                .map(s -> RenteVelJson.parserRenteVel(s, drillModel.getRecordList()))
                .map(entity -> {
                    List<RenteVelEntity> list = new ArrayList<>();
                    list.add(entity);
                    list.add(entity);
                    drillModel.setCurrentEntity(entity);
                    return list;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<RenteVelEntity>>(this) {
                    @Override
                    public void onNext(@NonNull List<RenteVelEntity> list) {
                        cancelLoadRequest();
                        releaseVideoPlayers();
                        // The model index moves only after the neighbour arrives, so a failed
                        // fetch keeps the current position.
                        drillModel.navigate(next);
                        questionAdapter.setList(list);
                        viewPager.setCurrentItem(currentPage);
                        refreshCount();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelLoadRequest();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        loadDisposable = disposable;
                    }
                });
    }

    /**
     * Called from tab taps. It animates the pager and records the page at once, ahead of the page
     * change callback.
     */
    private void selectPage(int index) {
        viewPager.setCurrentItem(index, true);
        currentPage = index;
    }

    /**
     * Nulls both fields after releasing, so that lifecycle and page callbacks skip the released
     * players until convert binds new ones.
     */
    public final void releaseVideoPlayers() {
        if (firstVideo != null) {
            firstVideo.release();
            firstVideo = null;
        }
        if (secondVideo != null) {
            secondVideo.release();
            secondVideo = null;
        }
    }

    /**
     * Binds each pager page from the shared entity. Adapter position decides the role of the page:
     * 0 takes the answer and 1 reveals it.
     */
    public class QuestionAdapter extends BaseQuickAdapter<RenteVelEntity, BaseViewHolderEx> {

        public QuestionAdapter() {
            super(R.layout.item_exercise_drill_answer);
        }

        @Override
        public void convert(BaseViewHolderEx holder, RenteVelEntity entity) {
            // Labels the question as true/false or multiple choice by comparing its type with the
            // configured values. Any other type is labelled single choice.
            holder.setText(R.id.question_type, XPXTApp.getConfig().answerTrueOrFalseValue.equals(entity.getQuestionType()) ? "判断题" : (XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType()) ? "多选题" : "单选题"));
            holder.setText(R.id.question_content, String.format("%s%s", "            ", StringUtils.orEmpty(entity.getName())));
            VideoView videoView = holder.getView(R.id.question_video);
            ImageView imageView = holder.getView(R.id.question_image);
            // With no video, the view is hidden, a playing player is released, and both tracked
            // players are cleared, since both pages show the same question.
            if (TextUtils.isEmpty(entity.getAnswerVideoUrl())) {//没有视频链接
                videoView.setVisibility(View.GONE);
                if (videoView.isPlaying()) {
                    videoView.release();
                }
                firstVideo = null;
                secondVideo = null;
                if (TextUtils.isEmpty(entity.getQuestionImgUrl())) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.icon_question_img_def);
                    // The default image shows at once and again on failure, so a stale image from
                    // an earlier question never remains.
                    Glide.with(getActivity())
                            .load(entity.getQuestionImgUrl())
                            .placeholder(R.drawable.icon_question_img_def)
                            .error(R.drawable.icon_question_img_def)
                            .dontAnimate()
                            .dontTransform()
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onLoadFailed(@Nullable Drawable drawable) {
                                    imageView.setImageResource(R.drawable.icon_question_img_def);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable drawable) {

                                }

                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    // Fits the image to the screen width minus 40dp while keeping
                                    // its aspect ratio. For example, a 1080px screen at 3x density
                                    // gives a width of 960, and a 400x300 drawable then gets a
                                    // height of 960*300/400 = 720.
                                    int width = (ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dpToPx(getActivity(), 40));
                                    int height = (width * resource.getMinimumHeight()) / resource.getMinimumWidth();

                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                                    if (null != lp) {
                                        lp.height = height;
                                        imageView.setLayoutParams(lp);
                                    }

                                    imageView.setImageDrawable(resource);
                                }
                            });
                }
            } else {//有视频链接
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // A playing player is kept as is, so a rebind from notifyItemChanged does not
                // restart the video. Otherwise the player is reset with a fresh controller, the
                // question's URL and an ExoPlayer factory.
                if (!videoView.isPlaying()) {
                    videoView.release();
                    videoView.setVideoController(null);
                    StandardVideoController controller = new StandardVideoController(getActivity());
                    controller.setEnableOrientation(false);
                    controller.addDefaultControlComponent(StringUtils.orEmpty(entity.getAnswerVideoName()), false);
                    controller.setEnableInNormal(true);
                    controller.setGestureEnabled(false);
                    controller.setAdaptCutout(false);
                    controller.setDoubleTapTogglePlayEnabled(false);
                    videoView.setVideoController(controller);
                    videoView.setUrl(entity.getAnswerVideoUrl());
                    videoView.setPlayerFactory(ExoMediaPlayerFactory.create());
                }
                // Records which page owns this player, so that page changes and lifecycle
                // callbacks can pause or resume it.
                if (holder.getAdapterPos() == 0) {
                    firstVideo = videoView;
                } else {
                    secondVideo = videoView;
                }
            }

            // The page position is passed as answerMode, so the options on page 1 render in reveal
            // mode.
            AnswerAdapter answerAdapter = new AnswerAdapter(entity.getAnswerList(), entity, holder.getAdapterPos());
            RecyclerView answerRv = holder.getView(R.id.answer_rv);
            answerRv.setLayoutManager(new LinearLayoutManager(getActivity()));
            answerRv.setHasFixedSize(true);
            answerRv.setAdapter(answerAdapter);
            // Taps count only on page 0 and only while the question is unanswered. A multiple
            // choice tap just toggles the option; a single choice or true/false tap answers at
            // once.
            answerAdapter.setOnItemClickListener((adapter, view, position) -> {
                ExerciseAnswerEntity answerEntity = (ExerciseAnswerEntity) adapter.getItem(position);
                if (answerEntity == null) return;
                if (entity.isAnswered()) return;
                if (holder.getAdapterPos() != 0) return;
                if (XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType())) {//多选
                    answerEntity.setChoice(!answerEntity.isChoice());//切换
                    // Rebinding the whole page redraws the options and the confirm button's
                    // colour.
                    notifyItemChanged(holder.getAdapterPos());
                } else {//单选/判断
                    answerEntity.setChoice(true);
                    entity.setAnswered(true);
                    notifyItemChanged(holder.getAdapterPos());
                    // On the last question this shows the finished message and uploads. Otherwise
                    // a correct pick moves straight on, since loadNextQuestion uploads first,
                    // while a wrong pick only uploads and stays, so the explanation becomes
                    // visible.
                    if (drillModel.isLast()) {
                        DialogUtils.showMessage(getActivity(), "恭喜习题已答完");
                        submitAnswerRecord(entity);
                    } else {
                        if (XPXTApp.getConfig().trueValue.equals(answerEntity.getIsTrue())) {
                            loadNextQuestion(entity);
                        } else {
                            submitAnswerRecord(entity);
                        }
                    }
                }
            });

            // The confirm button appears only on page 0 for an unanswered multiple choice
            // question. Elsewhere it is hidden and its listener removed.
            if (!entity.isAnswered() && XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType()) && holder.getAdapterPos() == 0) {
                holder.setGone(R.id.multi_ok, false);
                int correct = entity.countChosenAnswers();
                // The button's colour follows the same countChosenAnswers() test that the click
                // uses to accept or reject.
                if (correct > 0) {
                    holder.setBackgroundResource(R.id.multi_ok, R.drawable.shape_477bfa_r100);
                } else {
                    holder.setBackgroundResource(R.id.multi_ok, R.drawable.shape_cccccc_r100);
                }
                // At least one chosen option is required. Whether the question then counts as
                // right comes from isCorrect(), and the branches after that follow the same order
                // as a single choice tap.
                holder.getView(R.id.multi_ok).setOnClickListener(v -> {
                    int correct_ = entity.countChosenAnswers();
                    if (correct_ > 0) {
                        entity.setAnswered(true);
                        notifyItemChanged(holder.getAdapterPos());
                        if (drillModel.isLast()) {
                            DialogUtils.showMessage(getActivity(), "恭喜习题已答完");
                            submitAnswerRecord(entity);
                        } else {
                            if (entity.isCorrect()) {
                                loadNextQuestion(entity);
                            } else {
                                submitAnswerRecord(entity);
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), "请先选择答案", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                holder.setGone(R.id.multi_ok, true);
                holder.getView(R.id.multi_ok).setOnClickListener(null);
            }

            // Next and previous styles reflect isLast and isFirst at bind time. The click handlers
            // check them again when tapped.
            holder.setBackgroundResource(R.id.next, drillModel.isLast() ? R.drawable.shape_cccccc_r100 : R.drawable.shape_477bfa_r100);
            holder.setBackgroundResource(R.id.pre, drillModel.isFirst() ? R.drawable.shape_cccccc_outline_r100 : R.drawable.shape_477bfa_outline_r100);
            holder.setTextColor(R.id.pre, drillModel.isFirst() ? Color.LTGRAY : Color.parseColor("#477BFA"));
            holder.getView(R.id.pre).setOnClickListener(v -> {
                if (drillModel.isFirst()) {
                    Toast.makeText(getActivity(), "已经是第一题了", Toast.LENGTH_SHORT).show();
                } else {
                    loadPreviousQuestion(entity);
                }
            });
            holder.getView(R.id.next).setOnClickListener(v -> {
                if (drillModel.isLast()) {
                    Toast.makeText(getActivity(), "已经是最后一题了", Toast.LENGTH_SHORT).show();
                } else {
                    loadNextQuestion(entity);
                }
            });

            // The answer panel always shows on page 1, and on page 0 once the question is
            // answered. answerNames[0] fills the correct answer and answerNames[1] the student's
            // answer, which page 1 hides. A missing analysis shows default text.
            if (entity.isAnswered() || holder.getAdapterPos() == 1) {
                holder.setGone(R.id.answer_layout, false);
                String[] answers = entity.getAnswerNames();
                holder.setText(R.id.true_value, answers[0]);
                holder.setText(R.id.youe_answer, answers[1]);
                holder.setGone(R.id.youe_answer, holder.getAdapterPos() == 1);
                holder.setGone(R.id.your_answer_name, holder.getAdapterPos() == 1);
                holder.setGone(R.id.explain_name, false);
                holder.setGone(R.id.explain, false);
                holder.setText(R.id.explain, StringUtils.orDefault(entity.getAnswerAnalysis(), "暂无解析"));
            } else {
                holder.setGone(R.id.answer_layout, true);
                holder.setGone(R.id.explain_name, true);
                holder.setGone(R.id.explain, true);
            }

        }
    }

    /**
     * Renders the options of one question. answerMode holds the pager position, and 1 selects
     * reveal mode.
     */
    public class AnswerAdapter extends BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {

        public RenteVelEntity question;
        public int answerMode;

        public AnswerAdapter(List<ExerciseAnswerEntity> data, RenteVelEntity question, int answerMode) {
            super(R.layout.item_exercise_drill_answer2, data);
            this.question = question;
            this.answerMode = answerMode;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void convert(BaseViewHolderEx holder, ExerciseAnswerEntity entity) {
            TextView itemView = holder.getView(R.id.answer_item);
            // Answering page: unchosen options show plain "serial、content" text. A chosen multiple
            // choice option shows as true while still being picked, then gets its true or false
            // mark once answered. A chosen single choice option is marked right or wrong at once.
            if (answerMode != 1) {
                if (entity.isChoice()) {
                    if (XPXTApp.getConfig().answerMultiValue.equals(question.getQuestionType())) {
                        if (question.isAnswered()) {
                            if (XPXTApp.getConfig().trueValue.equals(entity.getIsTrue())) {
                                Drawable drawable = getDrawable(R.drawable.icon_answer_true);
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                itemView.setCompoundDrawables(drawable, null, null, null);
                                itemView.setText(StringUtils.orEmpty(entity.getAnswerContent()));
                                holder.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
                            } else {
                                Drawable drawable = getDrawable(R.drawable.icon_answer_false);
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                itemView.setCompoundDrawables(drawable, null, null, null);
                                itemView.setText(StringUtils.orEmpty(entity.getAnswerContent()));
                                holder.getItemView().setBackgroundResource(R.drawable.shape_answer_false_bg);
                            }
                        } else {
                            Drawable drawable = getDrawable(R.drawable.icon_answer_true);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            itemView.setCompoundDrawables(drawable, null, null, null);
                            itemView.setText(StringUtils.orEmpty(entity.getAnswerContent()));
                            holder.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
                        }
                    } else {
                        if (XPXTApp.getConfig().trueValue.equals(entity.getIsTrue())) {
                            Drawable drawable = getDrawable(R.drawable.icon_answer_true);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            itemView.setCompoundDrawables(drawable, null, null, null);
                            itemView.setText(StringUtils.orEmpty(entity.getAnswerContent()));
                            holder.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
                        } else {
                            Drawable drawable = getDrawable(R.drawable.icon_answer_false);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            itemView.setCompoundDrawables(drawable, null, null, null);
                            itemView.setText(StringUtils.orEmpty(entity.getAnswerContent()));
                            holder.getItemView().setBackgroundResource(R.drawable.shape_answer_false_bg);
                        }
                    }
                } else {
                    itemView.setCompoundDrawables(null, null, null, null);
                    itemView.setText(String.format("%s、%s", StringUtils.orEmpty(entity.getSerialNumber()), StringUtils.orEmpty(entity.getAnswerContent())));
                    holder.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
                }
            } else {
                // Reveal page: only the correct options are marked, whatever the student picked;
                // every other option shows as plain text.
                if (XPXTApp.getConfig().trueValue.equals(entity.getIsTrue())) {
                    Drawable drawable = getDrawable(R.drawable.icon_answer_true);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    itemView.setCompoundDrawables(drawable, null, null, null);
                    itemView.setText(StringUtils.orEmpty(entity.getAnswerContent()));
                    holder.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
                } else {
                    itemView.setCompoundDrawables(null, null, null, null);
                    itemView.setText(String.format("%s、%s", StringUtils.orEmpty(entity.getSerialNumber()), StringUtils.orEmpty(entity.getAnswerContent())));
                    holder.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
                }
            }
        }
    }

}
