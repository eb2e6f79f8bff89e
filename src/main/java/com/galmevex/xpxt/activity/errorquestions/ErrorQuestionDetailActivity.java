/*
 * Shows the user's wrongly answered questions one at a time in a two-page pager. Page 0 is where
 * the user answers, and page 1 shows the same question with its correct options and analysis. A
 * load first fetches the wrong-set id list, lets the view model compute the starting index from
 * drillId, then fetches one question's detail. Previous, next and jump requests replace that
 * question, and answered questions are posted as records before moving on or in place. Three
 * Disposable fields keep one load, one record post and one like toggle running at a time. The
 * adapter stores the bound video views so that page changes and lifecycle callbacks pause or
 * resume the player on the visible page.
 */
package com.galmevex.xpxt.activity.errorquestions;

import android.annotation.SuppressLint;
import android.content.Context;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;
import com.galmevex.xpxt.view.rentevel.RenteVelListTabView;

import app.api.PracticeApi;
import app.api.WrongSetApi;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import com.brinenix.hf.xpxt.net.json.errorquestion.ErrorQuestionJson;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import app.statusbar.StatusBarUtils;
import app.util.DialogUtils;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;
import app.util.SystemUtils;
import com.brinenix.hf.xpxt.model.errorquestion.ErrorQuestionDetailHolder;

import dialogs.AnswerSheetDialog;

import xyz.doikki.videocontroller.StandardVideoController;
import com.bumptech.glide.request.target.CustomTarget;
import io.reactivex.Observable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

public class ErrorQuestionDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key used both for the launching intent and for the saved-state bundle, so drillId survives
     * recreation of the activity.
     */
    private static final String EXTRA_DATA = "t_extra_data";

    /**
     * drillId is the question the view model positions on through calculateIndex once the id list
     * has loaded.
     */
    public static Intent createIntent(Context context, String drillId) {
        Intent intent = new Intent(context, ErrorQuestionDetailActivity.class);
        intent.putExtra(EXTRA_DATA, drillId);
        return intent;
    }

    private StatusView statusView;

    private ViewPager2 viewPager;
    private RenteVelListTabView tabView;
    private TextView likeView, correctView;
    private TextView errorView, progressView;

    /**
     * Players bound on pager page 0 and page 1. convert sets them when the question has a video,
     * and they are nulled when released or when the question has none.
     */
    private VideoView firstVideoView, secondVideoView;


    private ErrorQuestionDetailHolder viewModel;

    @Nullable private String drillId;

    /**
     * loadDisposable is shared by loadWrongSets, loadQuestion and jumpTo. collectDisposable
     * belongs to syncCollection and toggleDisposable to toggleLike. Each dispose method also sets
     * its field back to null.
     */
    @Nullable private Disposable loadDisposable, collectDisposable, toggleDisposable;

    // region Override
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_question_detail);

        tabView = findViewById(R.id.tabs_view);
        tabView.setCurrentTabIndex(0);
        // A tab click moves the pager through setPage, and a page change sets the tab index back,
        // so tab and pager stay in step either way.
        tabView.setTabCallback(this::setPage);
        statusView = findViewById(R.id.status_view);

        viewPager = findViewById(R.id.view_pager2);
        SystemUtils.setChangeAnimationsEnabled(viewPager, false);
        viewPager.setAdapter(pagerAdapter = new QuestionPagerAdapter());
        // On each page switch the player on the page being left is paused if it is playing, and
        // the player on the new page is resumed. currentPage records the page for onPause,
        // onResume and for restoring the page after every reload.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                                                   @Override
                                                   public void onPageSelected(int position) {
                                                       tabView.setCurrentTabIndex(position);
                                                       currentPage = position;
                                                       if (position == 0) {
                                                           if (secondVideoView != null && secondVideoView.isPlaying()) {
                                                               secondVideoView.pause();
                                                           }
                                                           if (firstVideoView == null) {
                                                               return;
                                                           }
                                                           firstVideoView.resume();
                                                       } else {
                                                           if (firstVideoView != null && firstVideoView.isPlaying()) {
                                                               firstVideoView.pause();
                                                           }
                                                           if (secondVideoView == null) {
                                                               return;
                                                           }
                                                           secondVideoView.resume();
                                                       }
                                                   }
                                               }
        );

        likeView = findViewById(R.id.like);
        likeView.setOnClickListener(this);
        correctView = findViewById(R.id.correct);
        errorView = findViewById(R.id.error);
        progressView = findViewById(R.id.progress);
        progressView.setOnClickListener(this);

        viewModel = (ErrorQuestionDetailHolder) createViewModel(ErrorQuestionDetailHolder.class);
        // A recreated activity reads the id from the bundle written by onSaveInstanceState rather
        // than from the launching intent.
        drillId = savedInstanceState == null ? getIntent().getStringExtra(EXTRA_DATA)
                : savedInstanceState.getString(EXTRA_DATA);
        // Needs viewModel and statusView assigned above, since the load uses both immediately.
        loadWrongSets();
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Pending requests are dropped so their onNext callbacks cannot rebind the pager or touch
        // players after the activity is gone.
        disposeToggle();
        disposeCollect();
        disposeLoad();
        releaseVideos();
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_DATA, drillId);
    }

    @Override public void onBackPressed() {
        // Each player gets the back press first, and both are asked even when the first consumed
        // it. The activity finishes only when neither player consumed the press.
        boolean isFirstBack = true, isSecondBack = true;
        if (firstVideoView != null) {
            if (firstVideoView.onBackPressed()) {
                isFirstBack = false;
            }
        }
        if (secondVideoView != null) {
            if (secondVideoView.onBackPressed()) {
                isSecondBack = false;
            }
        }
        if (isFirstBack && isSecondBack) {

            // Finishing reports RESULT_OK with an empty intent regardless of what was answered.
            setResult(RESULT_OK, new Intent());
            finish();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the current page's player is paused here. The other page's player was paused by
        // onPageSelected if it was playing when the page changed.
        if (currentPage == 0) {
            if (firstVideoView == null) {
                return;
            }
            firstVideoView.pause();
            // A player still preparing is released
            if (firstVideoView.getCurrentPlayState() != 1) {
                return;
            }
            firstVideoView.release();
        } else {
            if (secondVideoView == null) {
                return;
            }
            secondVideoView.pause();
            if (secondVideoView.getCurrentPlayState() != 1) {
                return;
            }
            secondVideoView.release();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPageSelected: the player of the page not shown is paused if playing, and the
        // one on currentPage is resumed.
        if (currentPage == 0) {
            if (secondVideoView != null) {
                if (secondVideoView.isPlaying()) {
                    secondVideoView.pause();
                }
            }
            if (firstVideoView == null) {
                return;
            }
            firstVideoView.resume();
        } else {
            if (firstVideoView != null) {
                if (firstVideoView.isPlaying()) {
                    firstVideoView.pause();
                }
            }
            if (secondVideoView == null) {
                return;
            }
            secondVideoView.resume();
        }
    }

    /**
     * 0 for the answering page, 1 for the answer page. It starts at 0 and is reapplied with
     * setCurrentItem after every reload, so the user stays on the same tab.
     */
    private int currentPage;

    @Override public void onBackButtonClick(View v) {
        onBackPressed();
    }

    @SuppressLint("NonConstantResourceId")
    @Override public void onClick(View v) {
        // Only the like and progress views use this listener; the pager's buttons get their own
        // lambdas in convert.
        switch (v.getId()) {
            case R.id.like:
                toggleLike();
                break;
            case R.id.progress:
                showAnswerSheet();
                break;
        }
    }

    @Override public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }
    // endregion

    private void loadWrongSets() {
        // Any running load, including a previous, next or jump request, is cancelled before the
        // view model is reset by init.
        disposeLoad();

        statusView.showLoading();
        viewModel.init();
        RetrofitClient.createService(WrongSetApi.class)
                .listWrongSetsApp(viewModel.getListParams())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ErrorQuestionJson::parserErrorIdList)
                .map(wrongSets -> {
                    // Runs on the io thread. The ids are stored and the index for drillId is
                    // computed before getDetailParams reads them in the flatMap below.
                    viewModel.setQuestionIdList(wrongSets);
                    viewModel.calculateIndex(drillId);
                    return wrongSets;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .filter(wrongSets -> {
                    boolean b = ListUtils.isNotEmpty(wrongSets);
                    if (!b) {
                        statusView.showEmpty("暂无错题");
                    }
                    return b;
                })
                .observeOn(Schedulers.io())
                .flatMap(wrongSets -> RetrofitClient.createService(PracticeApi.class)
                        .listQuestions(viewModel.getDetailParams()))
                .map(ResponseMapper::extract)
                .map(ErrorQuestionJson::parserErrorQuestionDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<RenteVelEntity>(this) {
                    @Override public void onNext(@NonNull RenteVelEntity entity) {
                        // Clearing the field here is what lets loadQuestion run again, since its
                        // guard returns while an undisposed disposable is held.
                        disposeLoad();
                        statusView.showContent();

                        // Players of the previous question are released and nulled before the
                        // pager is rebound. convert assigns them again if the new question has a
                        // video.
                        releaseVideos();
                        // The pager, the like icon and the answer sheet all use the value returned
                        // by replaceQuestion, not the raw entity.
                        currentEntity = viewModel.replaceQuestion(entity);
                        // Both pages show the same question
                        List<RenteVelEntity> entities = new ArrayList<>();
                        entities.add(currentEntity);
                        entities.add(currentEntity);
                        pagerAdapter.setList(entities);
                        viewPager.setCurrentItem(currentPage);
                        loadCounts();
                        updateLikeIcon();
                    }

                    @Override public void onError(Throwable e) {
                        super.onError(e);
                        disposeLoad();
                        // Retry runs the whole load again, including viewModel.init().
                        statusView.showError("加载失败", this::retry);
                    }

                    private void retry(View v) {
                        loadWrongSets();
                    }

                    // The disposable is stored as soon as the chain subscribes, so the guard in
                    // loadQuestion sees the load as running from the start.
                    @Override public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }
                });
    }

    // region Load next & previous
    private void loadPrevious(RenteVelEntity entity) {
        loadQuestion(entity, "正在加载\n上一题", false);
    }

    private void loadNext(RenteVelEntity entity) {
        loadQuestion(entity, "正在加载\n下一题", true);
    }

    /**
     * Shared by previous and next. A call while any load is still running is ignored rather than
     * queued, so a double tap on next issues one request.
     */
    private void loadQuestion(RenteVelEntity entity, @NonNull String message, boolean next) {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            return;
        }
        disposeLoad();
        // Example: a question answered on page 0 but not yet posted (isAnswered true, isSyncToSer
        // false) sends addRecord first. An unanswered or already posted one goes straight to the
        // fetch behind Observable.just("1").
        boolean needAddRecord = entity.isAnswered() && !entity.isSyncToSer();

        Observable<String> observable = needAddRecord
                ? RetrofitClient.createService(PracticeApi.class)
                .addRecord(viewModel.getAddRecordParams(entity)).map(ResponseMapper::extract)
                : Observable.just("1");

        observable.subscribeOn(Schedulers.io())
                .map(s -> {
                    // Runs only after the first stage emitted. If addRecord fails, the chain
                    // errors before this point and the flag stays false.
                    entity.setSyncToSer(true);
                    return s;
                })
                .flatMap(s -> RetrofitClient.createService(PracticeApi.class)
                        .listQuestions(viewModel.getDetailParams(next)))
                .map(ResponseMapper::extract)
                .map(ErrorQuestionJson::parserErrorQuestionDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<RenteVelEntity>(this) {
                    @Override public void onNext(@NonNull RenteVelEntity it) {
                        disposeLoad();

                        releaseVideos();
                        // Must run before replaceQuestion and loadCounts, which read the updated
                        // position.
                        viewModel.processIndex(next);
                        currentEntity = viewModel.replaceQuestion(it);
                        // Both pages show the same question
                        List<RenteVelEntity> entities = new ArrayList<>();
                        entities.add(currentEntity);
                        entities.add(currentEntity);
                        pagerAdapter.setList(entities);
                        viewPager.setCurrentItem(currentPage);
                        loadCounts();
                        updateLikeIcon();
                        if (firstVideoView != null) {
                            firstVideoView.release();
                            firstVideoView = null;
                        }
                        if (secondVideoView != null) {
                            secondVideoView.release();
                            secondVideoView = null;
                        }
                    }

                    // On failure only the guard is cleared; the shown question and the index stay
                    // as they were.
                    @Override public void onError(Throwable e) {
                        super.onError(e);
                        disposeLoad();
                    }

                    @Override public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }
                });
    }

    /**
     * The sheet gets the view model and the current question. Its callbacks refresh the like icon
     * or move to another question.
     */
    private void showAnswerSheet() {
        AnswerSheetDialog dialog = new AnswerSheetDialog(this);
        dialog.showFor(viewModel, currentEntity, new AnswerSheetDialog.AnswerSheetListener() {
            @Override public void onLikeChanged() {
                updateLikeIcon();
            }

            @Override public void onQuestionSelected(int index) {
                // A negative index reloads the whole list through loadWrongSets, which also resets
                // the view model; any other index jumps to that question.
                if (index < 0) {
                    loadWrongSets();
                } else {
                    jumpTo(index);
                }
            }
        });
    }

    /**
     * Called before each rebind and in onDestroy, so no player outlives the question it was set up
     * for.
     */
    private void releaseVideos() {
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
     * index is zero-based, so index 4 is announced as question 5. Cancelling the dialog disposes
     * the request. Unlike loadQuestion, there is no running-load check here and no record post.
     */
    private void jumpTo(int index) {
        LoadingDialog.build(this).show("正在跳转\n" + "第" + (index + 1) + "题",
                dialog -> disposeLoad());

        RetrofitClient.createService(PracticeApi.class)
                .listQuestions(viewModel.getDetailParams(index))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ErrorQuestionJson::parserErrorQuestionDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<RenteVelEntity>(this) {
                    @Override public void onNext(@NonNull RenteVelEntity it) {
                        disposeLoad();
                        LoadingDialog.dis();

                        releaseVideos();
                        // The view model moves to index only after the fetch succeeded, and before
                        // replaceQuestion and loadCounts read the new position.
                        viewModel.setChoiceIndex(index);
                        currentEntity = viewModel.replaceQuestion(it);
                        // Both pages show the same question
                        List<RenteVelEntity> entities = new ArrayList<>();
                        entities.add(currentEntity);
                        entities.add(currentEntity);
                        pagerAdapter.setList(entities);
                        viewPager.setCurrentItem(currentPage);
                        loadCounts();
                        updateLikeIcon();
                    }

                    @Override public void onError(Throwable e) {
                        super.onError(e);
                        disposeLoad();
                        LoadingDialog.dis();
                    }

                    @Override public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }
                });
    }
    // endregion

    // region Statistics
    private void loadCounts() {
        // The count query goes into the base activity's composite disposable, not one of the three
        // guarded fields. Errors are only printed, so the old counts stay on screen.
        getDisposable().add(viewModel.queryCounts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCounts, Throwable::printStackTrace));
    }

    private void showCounts(ExerciseCount count) {
        correctView.setText(String.valueOf(count.getTrueNum()));
        errorView.setText(String.valueOf(count.getFalseNum()));
        // The current index is zero-based: for example, index 2 of 10 questions shows "3/10".
        progressView.setText(String.format("%s/%s", count.getCurrentIndex() + 1, count.getTotalNum()));
    }
    // endregion

    // region Collect
    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateLikeIcon() {
        // A question counts as liked only when isCollected equals the config's trueValue. With no
        // question loaded, the normal icon is shown.
        boolean isLiked = currentEntity != null
                && XPXTApp.getConfig().trueValue.equals(currentEntity.getIsCollected());
        Drawable drawable = getDrawable(isLiked
                ? R.drawable.icon_exercise_drill_like_choice
                : R.drawable.icon_exercise_drill_like_normal);
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
        // minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        likeView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Ignored without a question or while a toggle is pending. A liked question sends
     * cancelCollection; anything else sends addCollection.
     */
    private void toggleLike() {
        if (currentEntity == null) {
            return;
        }
        if (toggleDisposable != null && !toggleDisposable.isDisposed()) {
            return;
        }
        Observable<String> observable;
        boolean collect;
        if (XPXTApp.getConfig().trueValue.equals(currentEntity.getIsCollected())) {
            observable = RetrofitClient.createService(PracticeApi.class)
                    .cancelCollection(viewModel.getLikeParams(currentEntity));
            collect = false;
        } else {
            observable = RetrofitClient.createService(PracticeApi.class)
                    .addCollection(viewModel.getLikeParams(currentEntity));
            collect = true;
        }

        observable
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    // Captures the question at subscription time. If the question is replaced
                    // before the response, the flag is written to the old entity, while
                    // updateLikeIcon reads the current one.
                    private final RenteVelEntity target = currentEntity;

                    @Override public void onNext(@NonNull String it) {
                        disposeToggle();
                        // Local state changes only after the server accepted the toggle; on
                        // failure the icon stays as it was.
                        target.setIsCollected(collect ? XPXTApp.getConfig().trueValue
                                : XPXTApp.getConfig().falseValue);
                        updateLikeIcon();
                    }

                    @Override public void onError(Throwable e) {
                        super.onError(e);
                        disposeToggle();
                    }

                    @Override public void onSubscribe(Disposable d) {
                        toggleDisposable = d;
                    }
                });
    }

    private void disposeToggle() {
        if (toggleDisposable != null && !toggleDisposable.isDisposed()) {
            toggleDisposable.dispose();
        }
        toggleDisposable = null;
    }

    /**
     * Posts the answer record for an answered, not yet posted question and returns early
     * otherwise, so a second call after success does nothing.
     */
    private void syncCollection(RenteVelEntity entity) {
        if (!entity.isAnswered() || entity.isSyncToSer()) {
            return;
        }
        RetrofitClient.createService(PracticeApi.class)
                .addRecord(viewModel.getAddRecordParams(entity))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override public void onNext(@NonNull String s) {
                        // Marking the question as posted keeps loadQuestion from sending the same
                        // record again. The counts reload afterwards so the correct and error
                        // numbers include this answer.
                        entity.setSyncToSer(true);
                        disposeCollect();
                        loadCounts();
                    }

                    @Override public void onError(Throwable e) {
                        super.onError(e);
                        disposeCollect();
                    }

                    @Override public void onSubscribe(Disposable d) {
                        collectDisposable = d;
                    }
                });
    }

    private void disposeCollect() {
        if (collectDisposable != null && !collectDisposable.isDisposed()) {
            collectDisposable.dispose();
        }
        collectDisposable = null;
    }
    // endregion

    private void disposeLoad() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        loadDisposable = null;
    }

    private void setPage(int page) {
        // Smooth-scrolls the pager; onPageSelected then runs as well and sets the same currentPage
        // and tab.
        viewPager.setCurrentItem(page, true);
        currentPage = page;
    }

    /**
     * Question shown on both pages. It is null until the first detail load succeeds, and the like
     * button and answer sheet depend on it.
     */
    @Nullable private RenteVelEntity currentEntity;

    // region Collect & Complete View

    private QuestionPagerAdapter pagerAdapter;

    /**
     * Always given a two-element list holding the same question. The holder position chooses the
     * role: 0 is the answering view and 1 is the answer view.
     */
    public class QuestionPagerAdapter extends BaseQuickAdapter<RenteVelEntity, BaseViewHolderEx> {
        public QuestionPagerAdapter() {
            super(R.layout.item_exercise_drill_answer);
        }

        @Override public void convert(@NonNull BaseViewHolderEx holder, RenteVelEntity entity) {
            String questionType;
            // Any type matching neither the true/false nor the multiple-choice config value is
            // labelled as single choice.
            if (XPXTApp.getConfig().answerTrueOrFalseValue.equals(entity.getQuestionType())) {
                questionType = "判断题";
            } else if (XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType())) {
                questionType = "多选题";
            } else {
                questionType = "单选题";
            }
            holder.setText(R.id.question_type, questionType);

            // The question text is prefixed with a fixed run of spaces; a null name becomes empty
            // through StringUtils.orEmpty.
            holder.setText(R.id.question_content, String.format("%s%s", "            ",
                    StringUtils.orEmpty(entity.getName())));

            VideoView videoView = holder.getView(R.id.question_video);
            ImageView imageView = holder.getView(R.id.question_image);

            Log.e("VIDEO", "questionEntity.getAnswerVideoUrl():" + entity.getAnswerVideoUrl());
            // Without a video URL, the video view is hidden and the image is shown only if an
            // image URL exists.
            if (TextUtils.isEmpty(entity.getAnswerVideoUrl())) {
                // 加载图片：
                videoView.setVisibility(View.GONE);
                if (videoView.isPlaying()) {
                    videoView.release();
                }
                // Both fields are cleared, not just this page's, because both pages hold the same
                // question.
                firstVideoView = null;
                secondVideoView = null;
                if (TextUtils.isEmpty(entity.getQuestionImgUrl())) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.icon_question_img_def);
                    // The default image is set first. A custom target is used so the view height
                    // can be set from the loaded image's aspect ratio before the drawable is
                    // shown.
                    Glide.with(getActivity()).load(entity.getQuestionImgUrl())
                            .placeholder(R.drawable.icon_question_img_def)
                            .error(R.drawable.icon_question_img_def)
                            .dontAnimate()
                            .dontTransform()
                            .into(new CustomTarget<Drawable>() {

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    imageView.setImageResource(R.drawable.icon_question_img_def);
                                }

                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    // Example: a 1080 px wide screen minus 40 dp at density 3 (120
                                    // px) gives 960. An image of 600 by 400 then gets 960 * 400 /
                                    // 600 = 640 px height. Multiplying before dividing keeps
                                    // integer precision.
                                    int width = ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dp2px(getActivity(), 40);
                                    int carHeight = (width * resource.getMinimumHeight() / resource.getMinimumWidth());
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                                    if (params != null) {
                                        params.height = (carHeight);
                                        imageView.setLayoutParams(params);
                                    }
                                    imageView.setImageDrawable(resource);
                                }
                            });
                }


            } else {
                // 加载视频
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // A view that is already playing is left untouched when rebound. Otherwise its old
                // player is released and a fresh controller, URL and ExoPlayer factory are set.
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
                // The view is recorded by page so the page callback and lifecycle methods control
                // the player the user can see.
                if (holder.getAdapterPos() == 0) {
                    firstVideoView = videoView;
                } else {
                    secondVideoView = videoView;
                }
            }

            // The page position is passed along so AnswerAdapter knows whether to show the user's
            // choices or the correct options.
            AnswerAdapter answerAdapter = new AnswerAdapter(entity.getAnswerList(), entity,
                    holder.getAdapterPos());

            RecyclerView answerList = holder.getView(R.id.answer_rv);
            RecyclerView.ItemAnimator itemAnimator = answerList.getItemAnimator();
            // Animations are zeroed so the rebind after each tap redraws the options without a
            // fade.
            if (itemAnimator instanceof DefaultItemAnimator) {
                ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                ((DefaultItemAnimator) itemAnimator).setAddDuration(0);
                ((DefaultItemAnimator) itemAnimator).setRemoveDuration(0);
                ((DefaultItemAnimator) itemAnimator).setChangeDuration(0);
                ((DefaultItemAnimator) itemAnimator).setMoveDuration(0);
            }
            answerList.setLayoutManager(new LinearLayoutManager(getActivity()));
            answerList.setAdapter(answerAdapter);
            answerAdapter.setOnItemClickListener(
                    (adapter, view, position) -> onAnswerClicked(entity, holder, adapter, view, position)
            );

            // The submit button shows only for an unanswered multiple-choice question on page 0.
            // Its colour follows the same countChosenAnswers() check that onMultiOkClicked uses.
            if (!entity.isAnswered()
                    && XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType())
                    && holder.getAdapterPos() == 0) {
                holder.setGone(R.id.multi_ok, false);
                if (entity.countChosenAnswers() > 0) {
                    holder.setBackgroundResource(R.id.multi_ok, R.drawable.shape_477bfa_r100);
                } else {
                    holder.setBackgroundResource(R.id.multi_ok, R.drawable.shape_cccccc_r100);
                }
                holder.getView(R.id.multi_ok)
                        .setOnClickListener(view -> onMultiOkClicked(entity, holder, view));
            } else {
                holder.setGone(R.id.multi_ok, true);
                holder.getView(R.id.multi_ok).setOnClickListener(null);
            }
            // Buttons are greyed at the ends of the list but stay clickable; their handlers show a
            // toast there instead of loading.
            holder.setBackgroundResource(R.id.next,
                    viewModel.isLast() ? R.drawable.shape_cccccc_r100 : R.drawable.shape_477bfa_r100);
            holder.setBackgroundResource(R.id.pre,
                    viewModel.isFirst() ? R.drawable.shape_cccccc_outline_r100 : R.drawable.shape_477bfa_outline_r100);
            holder.setTextColor(R.id.pre, viewModel.isFirst() ? Color.LTGRAY : 0xFF477BFA);


            holder.getView(R.id.pre).setOnClickListener(view -> onPreviousClicked(entity, view));
            holder.getView(R.id.next).setOnClickListener(view -> onNextClicked(entity, view));
            // The block shows on page 0 once answered, and always on page 1. Page 1 hides the
            // user's answer row, leaving the correct answer and the analysis. The first name goes
            // to the correct-answer field and the second to the user's answer.
            if (entity.isAnswered() || holder.getAdapterPos() == 1) {
                holder.setGone(R.id.answer_layout, false);
                String[] answerNames = entity.getAnswerNames();
                holder.setText(R.id.true_value, answerNames[0]);
                holder.setText(R.id.youe_answer, answerNames[1]);
                holder.setGone(R.id.youe_answer, holder.getAdapterPos() == 1);
                holder.setGone(R.id.your_answer_name, holder.getAdapterPos() == 1);
                holder.setGone(R.id.explain_name, false);
                holder.setGone(R.id.explain, false);
                holder.setText(R.id.explain,
                        StringUtils.orDefault(entity.getAnswerAnalysis(), "暂无解析"));
            } else {
                holder.setGone(R.id.answer_layout, true);
                holder.setGone(R.id.explain_name, true);
                holder.setGone(R.id.explain, true);
            }
        }

        /**
         * Works only on page 0 and only before the question is answered. A multiple-choice tap
         * just toggles the option. A single-choice tap answers at once: a correct answer moves on
         * through loadNext, which posts the record, while a wrong answer or the last question
         * posts through syncCollection and stays.
         */
        private void onAnswerClicked(RenteVelEntity entity, BaseViewHolderEx holder, BaseQuickAdapter<?, ?> adapter,
                                     View view, int position) {
            ExerciseAnswerEntity answerEntity = (ExerciseAnswerEntity) adapter.getItem(position);
            if (answerEntity == null || entity.isAnswered() || holder.getAdapterPos() != 0) {
                return;
            }
            if (XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType())) {
                answerEntity.setChoice(!answerEntity.isChoice());
                // Rebinding the whole page item rebuilds the option list and recolours the submit
                // button from countChosenAnswers.
                notifyItemChanged(holder.getAdapterPos());
            } else {
                answerEntity.setChoice(true);
                entity.setAnswered(true);
                notifyItemChanged(holder.getAdapterPos());
                if (viewModel.isLast() || !XPXTApp.getConfig().trueValue.equals(answerEntity.getIsTrue())) {
                    syncCollection(entity);
                } else {
                    loadNext(entity);
                }
            }
        }

        /**
         * Needs at least one option passing countChosenAnswers(), otherwise it only shows a
         * toast. On the last question it shows a tip and records. A correct submission elsewhere
         * moves on (loadNext records it). A wrong one records and stays.
         */
        private void onMultiOkClicked(RenteVelEntity entity, BaseViewHolderEx holder, View view) {
            int correctCount = entity.countChosenAnswers();
            if (correctCount > 0) {
                entity.setAnswered(true);
                notifyItemChanged(holder.getAdapterPos());
                if (viewModel.isLast()) {
                    DialogUtils.showMessage(getActivity(), "错题已答完");
                } else {
                    if (entity.isCorrect()) {
                        loadNext(entity);
                        return;
                    }
                }
                // Reached for a wrong submission and for any submission on the last question.
                syncCollection(entity);
            } else {
                Toast.makeText(getActivity(), "请先选择答案", Toast.LENGTH_SHORT).show();
            }
        }

        private void onPreviousClicked(RenteVelEntity entity, View view) {
            if (viewModel.isFirst()) {
                Toast.makeText(getActivity(), "已经是第一题了", Toast.LENGTH_SHORT).show();
            } else {
                // The current question is passed so loadQuestion can post its record before
                // fetching the neighbour.
                loadPrevious(entity);
            }
        }

        private void onNextClicked(RenteVelEntity entity, View view) {
            if (viewModel.isLast()) {
                Toast.makeText(getActivity(), "已经是最后一题了", Toast.LENGTH_SHORT).show();
            } else {
                loadNext(entity);
            }
        }
    }

    /**
     * position is the pager page of the owning question: 1 marks only the correct options, and 0
     * marks the user's choices.
     */
    public class AnswerAdapter extends BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {
        private RenteVelEntity drill;
        private int position;

        public AnswerAdapter(List<ExerciseAnswerEntity> answers, RenteVelEntity drill, int position) {
            super(R.layout.item_exercise_drill_answer2, answers);
            this.drill = drill;
            this.position = position;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override public void convert(@NonNull BaseViewHolderEx holder,
                                ExerciseAnswerEntity answerEntity) {
            TextView answerView = holder.getView(R.id.answer_item);

            // On page 1, options that are not correct are drawn plain, and correct ones fall
            // through to the true style below.
            if (position == 1) {
                // Show answer: only the correct ones are marked
                if (!XPXTApp.getConfig().trueValue.equals(answerEntity.getIsTrue())) {
                    answerView.setCompoundDrawables(null, null, null, null);
                    answerView.setText(String.format("%s、%s",
                            StringUtils.orEmpty(answerEntity.getSerialNumber()),
                            StringUtils.orEmpty(answerEntity.getAnswerContent())));
                    holder.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
                    return;
                }
            } else {
                // On page 0, unchosen options are drawn plain. A chosen single-choice option is
                // marked wrong at once when it is not correct. A chosen multiple-choice option is
                // marked wrong only after submission, and before that it falls through to the true
                // style as a selected option.
                if (!answerEntity.isChoice()) {
                    answerView.setCompoundDrawables(null, null, null, null);
                    answerView.setText(String.format("%s、%s",
                            StringUtils.orEmpty(answerEntity.getSerialNumber()),
                            StringUtils.orEmpty(answerEntity.getAnswerContent())));
                    holder.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
                    return;
                } else {
                    boolean multi =
                            XPXTApp.getConfig().answerMultiValue.equals(drill.getQuestionType());
                    if (multi ? drill.isAnswered()
                            && !XPXTApp.getConfig().trueValue.equals(answerEntity.getIsTrue())
                            : !XPXTApp.getConfig().trueValue.equals(answerEntity.getIsTrue())) {
                        // Show false:
                        Drawable drawable = getDrawable(R.drawable.icon_answer_false);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        answerView.setCompoundDrawables(drawable, null, null, null);
                        // Marked rows show only the option content, while plain rows show the
                        // serial number and content joined by "、".
                        answerView.setText(StringUtils.orEmpty(answerEntity.getAnswerContent()));
                        holder.getItemView().setBackgroundResource(R.drawable.shape_answer_false_bg);
                        return;
                    }
                }
            }

            // Show true
            Drawable drawable = getDrawable(R.drawable.icon_answer_true);
            // Bounds are required for setCompoundDrawables, as in updateLikeIcon.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            answerView.setCompoundDrawables(drawable, null, null, null);
            answerView.setText(StringUtils.orEmpty(answerEntity.getAnswerContent()));
            holder.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
        }
    }
    // endregion
}
