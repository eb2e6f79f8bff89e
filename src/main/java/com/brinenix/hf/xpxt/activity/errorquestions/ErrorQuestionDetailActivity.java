/*
 * Shows the user's wrong questions one at a time in a ViewPager2 that holds the same question
 * twice: page 0 for answering, page 1 for the correct answer and explanation. loadQuestions first
 * fetches the wrong-question id list into ExerciseDrillPresenter, then the question matching the
 * id from the launch Intent. Navigation, jumps, submits and likes each run as an RxJava request
 * whose observer writes back into this activity's public fields. Three Disposable fields track the
 * load, submit and like requests so repeats can be refused and onDestroy can cancel them.
 * firstVideo and secondVideo keep each page's player so paging and lifecycle callbacks pause and
 * resume the right one.
 */
package com.brinenix.hf.xpxt.activity.errorquestions;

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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.StatusView;
import com.brinenix.hf.xpxt.view.rentevel.RenteVelListTabView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import lib.common.app.base.dialog.LoadingDialog;
import lib.common.app.base.dialog.exercise.QuestionProgressDialog;
import lib.common.app.base.net.ApiClient;
import lib.common.app.base.net.api.ErrorQuestionApi;
import lib.common.app.base.net.api.ExerciseApi;
import lib.common.app.base.net.response.ResponseMapper;
import lib.common.app.base.net.response.parser.ExerciseParser;
import lib.common.app.base.presenter.exercise.ExerciseDrillPresenter;
import lib.common.app.base.util.KeyboardUtils;
import lib.common.app.base.util.ListUtils;
import lib.common.app.base.util.ScreenUtils;
import lib.common.app.base.util.StringUtils;
import lib.common.app.base.util.ToastUtils;
import lib.common.app.base.util.rx.ProgressObserver;
import lib.common.app.base.util.statusbar.StatusBarUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

public class ErrorQuestionDetailActivity extends BaseActivity implements View.OnClickListener {

    public RenteVelListTabView tabView;
    public StatusView statusView;
    public ViewPager2 viewPager;
    public QuestionPagerAdapter pagerAdapter;
    public TextView likeView;
    public TextView correctCount;
    public TextView errorCount;
    public TextView progressView;
    public ExerciseDrillPresenter presenter;
    /**
     * Id of the question to open first, taken from the launch Intent or restored state and handed
     * to presenter.setCurrentId once the id list arrives.
     */
    public String extraData;
    /**
     * Player bound on page 0, or null when that page shows no video; set by
     * QuestionPagerAdapter.convert.
     */
    public VideoView firstVideo;
    public VideoView secondVideo;
    /**
     * Single source for the like toggle and the progress dialog; replaced each time a load, jump
     * or navigation succeeds.
     */
    public RenteVelEntity currentQuestion;
    public int currentPosition;//当前展示的页面位置

    /**
     * Shared by the initial load, jumps and previous/next navigation, so only one of them is
     * tracked at a time.
     */
    public Disposable loadDisposable;
    public Disposable submitDisposable;
    public Disposable likeDisposable;

    // 创建跳转 Intent
    public static Intent createIntent(Context context, String extraData) {
        Intent intent = new Intent(context, ErrorQuestionDetailActivity.class);
        // The same key is used when saving and restoring state in onCreate and
        // onSaveInstanceState.
        intent.putExtra("t_extra_data", extraData);
        return intent;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like:
                toggleLike();
                break;
            case R.id.progress:
                showProgressPicker();
                break;
        }
    }

    // 展示进度选择控件
    public final void showProgressPicker() {
        new QuestionProgressDialog(this)
                .show(presenter, currentQuestion, new QuestionProgressDialog.Callback() {
                    @Override
                    public void onLikeChanged() {
                        updateLikeIcon();
                    }

                    @Override
                    public void onSelected(int idx) {
                        // A negative index from the dialog means a full reload of the list rather
                        // than a jump.
                        if (idx < 0) {
                            loadQuestions();
                        } else {
                            jumpToQuestion(idx);
                        }
                    }
                });
    }

    // 题目切换
    private void selectPage(int index) {
        // The tab callback moves the pager and records the position, which onPageSelected records
        // again when the page settles.
        viewPager.setCurrentItem(index, true);
        currentPosition = index;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_question_detail);
        tabView = findViewById(R.id.tabs_view);
        tabView.selectTab(0);
        tabView.setTabCallback(this::selectPage);
        statusView = findViewById(R.id.status_view);
        viewPager = findViewById(R.id.view_pager2);
        // Called with the ViewPager2 itself.
        KeyboardUtils.setOverScrollEnabled(viewPager, false);
        viewPager.setAdapter(pagerAdapter = new QuestionPagerAdapter());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabView.selectTab(position);
                currentPosition = position;
                // Only one page's video should play: the page being left is paused and the player
                // on the page being entered is resumed, if there is one.
                if (position == 0) {   //切换到第一页时
                    if (secondVideo != null && secondVideo.isPlaying()) {
                        secondVideo.pause();
                    }
                    if (firstVideo == null) return;
                    firstVideo.resume();
                } else {  //切换到第二页时

                    if (firstVideo != null && firstVideo.isPlaying()) {
                        firstVideo.pause();
                    }
                    if (secondVideo == null) return;
                    secondVideo.resume();
                }
            }
        });

        likeView = findViewById(R.id.like);
        likeView.setOnClickListener(this);

        correctCount = findViewById(R.id.correct);
        errorCount = findViewById(R.id.error);

        progressView = findViewById(R.id.progress);
        progressView.setOnClickListener(this);

        presenter = getPresenter(ExerciseDrillPresenter.class);
        // Restored state wins over the Intent, so a recreated activity reopens on the question it
        // was first started with.
        extraData = (savedInstanceState == null ?
                getIntent().getStringExtra("t_extra_data") :
                savedInstanceState.getString("t_extra_data"));

        loadQuestions();
    }

    @Override
    public void applyStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeLike();
        disposeSubmit();
        disposeLoad();
        releaseVideos();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", extraData);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 暂停当前页的视频，仍处于准备状态(1)的直接释放
        if (currentPosition == 0) {
            if (firstVideo == null) return;
            firstVideo.pause();
            if (firstVideo.getCurrentPlayState() != 1) return;
            firstVideo.release();
        } else {
            if (secondVideo == null) return;
            secondVideo.pause();
            if (secondVideo.getCurrentPlayState() != 1) return;
            secondVideo.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 恢复当前页的视频，暂停另一页的视频
        if (currentPosition == 0) {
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

    // 加载题目
    public final void loadQuestions() {
        // Cancels any load, jump or navigation still running, then resets the presenter so the new
        // list starts from a clean state.
        disposeLoad();
        statusView.showLoading();
        presenter.reset();
        // Threads alternate: network on io, the empty check on the main thread because it touches
        // statusView, back to io for the question request, then main for the observer.
        ApiClient.create(ErrorQuestionApi.class)
                .getErrorIds(presenter.getErrorListParams())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(ExerciseParser::parseIds)
                .map(this::applyList)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(list -> {
                    // An empty or missing id list shows the empty state and stops the chain here,
                    // so no question request is made and the observer gets no item.
                    boolean hasData = ListUtils.isNotEmpty(list);
                    if (!hasData) {
                        statusView.showEmpty("暂无错题");
                    }
                    return hasData;
                })
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(list -> ApiClient.create(ExerciseApi.class)
                        .getQuestion(presenter.getQuestionParams()))
                .map(ResponseMapper::unwrap)
                .map(ExerciseParser::parseQuestion)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<RenteVelEntity>(ErrorQuestionDetailActivity.this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull RenteVelEntity question) {
                        // Clears the handle as soon as a result arrives, which lets
                        // loadAdjacentQuestion accept the next tap.
                        disposeLoad();
                        statusView.showContent();
                        // Old players are released before the adapter rebinds, since convert
                        // stores fresh references for the new question.
                        releaseVideos();
                        currentQuestion = presenter.bindQuestion(question);
                        // 两页展示同一题：第一页作答，第二页展示答案
                        List<RenteVelEntity> list = new ArrayList<>();
                        list.add(currentQuestion);
                        list.add(currentQuestion);
                        pagerAdapter.setList(list);
                        viewPager.setCurrentItem(currentPosition);

                        loadCounts();
                        updateLikeIcon();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeLoad();
                        // The error view's retry button reruns the whole two-step load.
                        statusView.showError("加载失败", v -> retry(v));
                    }

                    private void retry(View v) {
                        loadQuestions();
                    }
                });
    }

    // 跳转到某一题
    public final void jumpToQuestion(int newQuestionPos) {
        // The dialog counts from 1, so newQuestionPos 0 shows as question 1; cancelling the dialog
        // disposes the request through onJumpCancelled.
        LoadingDialog.with(this).show("正在跳转\n第" + (newQuestionPos + 1) + "题", this::onJumpCancelled);
        // Unlike loadAdjacentQuestion, there is no in-flight check here; JumpObserver overwrites
        // loadDisposable when it subscribes.
        ApiClient.create(ExerciseApi.class)
                .getQuestion(presenter.getPositionParams(newQuestionPos))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(ExerciseParser::parseQuestion)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new JumpObserver(this, this, newQuestionPos));
    }

    // 取消跳转
    private void onJumpCancelled(DialogInterface dialogInterface) {
        // The request is tracked in loadDisposable by JumpObserver, so disposing it here stops the
        // jump.
        disposeLoad();//释放请求
    }

    // 加载下一题
    public final void loadNext(RenteVelEntity question) {
        loadAdjacentQuestion(question, "正在加载\n下一题", true);
    }

    // 加载上一题
    public final void loadPrevious(RenteVelEntity question) {
        loadAdjacentQuestion(question, "正在加载\n上一题", false);
    }

    // 加载上一题/下一题
    public final void loadAdjacentQuestion(@NonNull RenteVelEntity question, String message, boolean nextOrPre) {
        // A load, jump or navigation already in flight makes this tap a no-op;
        // AdjacentQuestionObserver clears the handle when its request ends.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            return;
        }
        disposeLoad();
        // 已作答且未提交时先提交答案，否则直接返回占位值，便于拼接上一题/下一题的请求
        Observable<String> tojLearnRecord = (question.isAnswered() && !question.isSubmitted())
                ? ApiClient.create(ExerciseApi.class).submitAnswer(presenter.getAnswerParams(question))
                .map(ResponseMapper::unwrap)
                : Observable.just("1");
        // Runs on io: the optional submit comes first, then the navigation request, so an answered
        // question is recorded before the screen moves on.
        tojLearnRecord
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(id -> {
                    // 标记本题已提交
                    question.setSubmitted(true);
                    return id;
                })
                .flatMap(id -> requestNavigation(nextOrPre, id))
                .map(ResponseMapper::unwrap)
                .map(ExerciseParser::parseQuestion)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new AdjacentQuestionObserver(this, this, nextOrPre));
    }

    /**
     * Runs on the io thread inside loadQuestions; the presenter must hold the ids and the starting
     * id before getQuestionParams is read later in the chain.
     */
    private List<String> applyList(List<String> list) {
        presenter.setQuestionIds(list);
        presenter.setCurrentId(extraData);
        return list;
    }

    public final void loadCounts() {
        // Added to the base class's disposable container rather than a dedicated field; failures
        // are only printed, leaving the counters as they were.
        getDisposables().add(presenter.loadCount()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        this::showCounts,
                        Throwable::printStackTrace
                )
        );
    }

    // 请求上一题/下一题
    private ObservableSource<ResponseMapper> requestNavigation(boolean prev, String id) {
        return ApiClient.create(ExerciseApi.class).getQuestion(presenter.getAdjacentParams(prev));
    }

    /**
     * The index is zero-based, so currentIndex 4 with total 12 shows "5/12".
     */
    private void showCounts(ExerciseCount count) {
        correctCount.setText(String.valueOf(count.getCorrectCount()));
        errorCount.setText(String.valueOf(count.getErrorCount()));
        progressView.setText(String.format("%s/%s", (count.getCurrentIndex() + 1), count.getTotal()));
    }

    // 释放视频资源
    public final void releaseVideos() {
        if (firstVideo != null) {
            firstVideo.release();
            firstVideo = null;
        }
        if (secondVideo != null) {
            secondVideo.release();
            secondVideo = null;
        }
    }

    // 更新点赞图标
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeIcon() {
        // Filled only when a question is loaded and its like state equals the app's true value;
        // any other state, including null, shows the plain icon.
        boolean favorite = (currentQuestion != null) && ((XPXTApp.getInstance().trueValue.equals(currentQuestion.getLikeState())));
        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable icon = getDrawable(favorite ? R.drawable.icon_exercise_drill_like_choice : R.drawable.icon_exercise_drill_like_normal);
        // setCompoundDrawables needs explicit bounds, so the drawable's own minimum size is used.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        likeView.setCompoundDrawables(icon, null, null, null);
    }

    @Override
    public void onBackPressed() {
        // Both players are asked before the result is checked, so each gets the back event; the
        // screen only closes when neither handles it.
        boolean handled1 = firstVideo != null && firstVideo.onBackPressed();
        boolean handled2 = secondVideo != null && secondVideo.onBackPressed();

        if (!handled1 && !handled2) {
            Intent data = new Intent();
            // The result carries an empty Intent with RESULT_OK on every close.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Can be called repeatedly: a live handle is disposed, and a null or already-disposed one is
     * just cleared.
     */
    public final void disposeSubmit() {
        if (submitDisposable != null && !submitDisposable.isDisposed()) {
            submitDisposable.dispose();
        }
        submitDisposable = null;
    }

    public final void disposeLike() {
        if (likeDisposable != null && !likeDisposable.isDisposed()) {
            likeDisposable.dispose();
        }
        likeDisposable = null;
    }

    public final void disposeLoad() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        loadDisposable = null;
    }


    // 提交答案
    public final void submitAnswer(@NonNull RenteVelEntity question) {
        // Unanswered questions have nothing to send, and submitted ones are skipped to avoid a
        // duplicate record.
        if (!question.isAnswered() || question.isSubmitted()) {
            return;
        }
        ApiClient.create(ExerciseApi.class)
                .submitAnswer(presenter.getAnswerParams(question))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SubmitAnswerObserver(this, this, question));
    }

    // 收藏操作
    public final void toggleLike() {
        // Ignores the tap with no question loaded or while a like request is still running.
        if (currentQuestion == null) {
            return;
        }
        if (likeDisposable != null && !likeDisposable.isDisposed()) {
            return;
        }
        boolean prevLiked = (XPXTApp.getInstance().trueValue.equals(currentQuestion.getLikeState()));
        // The target state is passed to LikeObserver, which writes it to the question only after
        // the server call succeeds.
        boolean nextLike = !prevLiked;
        Observable<ResponseMapper> sourceObservable;
        if (prevLiked) {// 取消赞
            sourceObservable = ApiClient.create(ExerciseApi.class).removeLike(presenter.getLikeParams(currentQuestion));
        } else {// 添加赞
            sourceObservable = ApiClient.create(ExerciseApi.class).addLike(presenter.getLikeParams(currentQuestion));
        }
        sourceObservable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::unwrap)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new LikeObserver(this, this, nextLike));
    }

    // 题目数据列表适配
    public class QuestionPagerAdapter
            extends BaseQuickAdapter<RenteVelEntity, BaseViewHolderEx> {

        public QuestionPagerAdapter() {
            super(R.layout.item_exercise_drill_answer);
        }

        @Override
        public void convert(BaseViewHolderEx holder, RenteVelEntity question) {
            // A type that matches neither the true/false value nor the multi-choice value is
            // labelled as single choice.
            holder.setText(R.id.question_type, (XPXTApp.getInstance().answerTrueOrFalseValue.equals(question.getQuestionType()))
                    ? "判断题"
                    : (XPXTApp.getInstance().answerMultiValue.equals(question.getQuestionType()))
                    ? "多选题"
                    : "单选题");
            holder.setText(R.id.question_content, String.format("%s%s", "            ", StringUtils.nonNull(question.getContent())));
            VideoView video = holder.getView(R.id.question_video);
            ImageView image = holder.getView(R.id.question_image);

            Log.e("VIDEO", "questionEntity.getAnswerVideoUrl():" + question.getVideoUrl());
            // With no video URL, both player references are cleared, so paging and lifecycle
            // callbacks have nothing to pause or resume.
            if (TextUtils.isEmpty(question.getVideoUrl())) {
                video.setVisibility(View.GONE);
                if (video.isPlaying()) {
                    video.release();
                }
                firstVideo = null;
                secondVideo = null;
                // The default image is set first so the view is never empty while Glide loads.
                if (TextUtils.isEmpty(question.getImageUrl())) {
                    image.setVisibility(View.GONE);
                } else {
                    image.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.icon_question_img_def);
                    com.bumptech.glide.Glide.with(ErrorQuestionDetailActivity.this.getContext())
                            .load(question.getImageUrl())
                            .placeholder(R.drawable.icon_question_img_def)
                            .error(R.drawable.icon_question_img_def)
                            .dontAnimate()
                            .dontTransform()
                            .into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                                @Override
                                public void onLoadFailed(@Nullable Drawable placeholder) {
                                    image.setImageResource(R.drawable.icon_question_img_def);
                                }

                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                    int targetWidth = ScreenUtils.getScreenWidth(ErrorQuestionDetailActivity.this.getContext())
                                            - ScreenUtils.dp2px(ErrorQuestionDetailActivity.this.getContext(), 40);
                                    int resWidth = resource.getMinimumWidth();
                                    int resHeight = resource.getMinimumHeight();
                                    // Scales height to keep the aspect ratio at full width minus
                                    // 40dp: on a 1080px screen where 40dp is 120px the width is
                                    // 960, so a 480x360 image gets height 960*360/480 = 720.
                                    int targetHeight = targetWidth * resHeight / resWidth;
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) image.getLayoutParams();
                                    if (lp != null) {
                                        lp.height = targetHeight;
                                        image.setLayoutParams(lp);
                                    }
                                    image.setImageDrawable(resource);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });

                }
            } else {
                image.setVisibility(View.GONE);
                video.setVisibility(View.VISIBLE);
                // A player that is already playing is left alone; otherwise it is reset and given
                // a fresh controller and URL for this question.
                if (!video.isPlaying()) {
                    video.release();
                    video.setVideoController(null);
                    xyz.doikki.videocontroller.StandardVideoController controller = new xyz.doikki.videocontroller.StandardVideoController(ErrorQuestionDetailActivity.this.getContext());
                    controller.setEnableOrientation(false);
                    controller.addDefaultControlComponent(StringUtils.nonNull(question.getTitle()), false);
                    controller.setEnableInNormal(true);
                    controller.setGestureEnabled(false);
                    controller.setAdaptCutout(false);
                    controller.setDoubleTapTogglePlayEnabled(false);
                    video.setVideoController(controller);

                    video.setUrl(question.getVideoUrl());
                    video.setPlayerFactory(ExoMediaPlayerFactory.create());
                }
                // 按页面位置分别保存两页的播放器
                if (holder.getAdapterPos() == 0) { //当前位置为第一个位置
                    firstVideo = video;
                } else { //当前位置为第二个位置
                    secondVideo = video;
                }


            }

            // The adapter position becomes the answer adapter's mode, so page 1 renders options in
            // answer-reveal style.
            AnswerAdapter adapter = new AnswerAdapter(question.getAnswers(), question, holder.getAdapterPos());
            RecyclerView recyclerView = holder.getView(R.id.answer_rv);
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            // Change and move animations are turned off because each click calls notifyItemChanged
            // on the page, which rebinds this list.
            if (itemAnimator instanceof DefaultItemAnimator) {
                DefaultItemAnimator di = (DefaultItemAnimator) itemAnimator;
                di.setSupportsChangeAnimations(false);
                di.setAddDuration(0);
                di.setRemoveDuration(0);
                di.setChangeDuration(0);
                di.setMoveDuration(0);
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(ErrorQuestionDetailActivity.this.getContext()));
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener((answerAdapter, v, position)
                    -> onAnswerClick(question, holder, answerAdapter, v, position));

            // The confirm button appears only on page 0 for an unanswered multi-choice question;
            // it turns blue once at least one option is selected.
            if (question.isAnswered()
                    || !XPXTApp.getInstance().answerMultiValue.equals(question.getQuestionType())
                    || holder.getAdapterPos() != 0) {
                holder.setGone(R.id.multi_ok, true);
                holder.getView(R.id.multi_ok).setOnClickListener(null);
            } else {
                holder.setGone(R.id.multi_ok, false);
                if (question.getSelectedCount() > 0) {
                    holder.setBackgroundResource(R.id.multi_ok, R.drawable.shape_477bfa_r100);
                } else {
                    holder.setBackgroundResource(R.id.multi_ok, R.drawable.shape_cccccc_r100);
                }
                holder.getView(R.id.multi_ok).setOnClickListener(v
                        -> onMultiOkClick(question, holder, v));
            }
            // At the last question the next button is greyed out; the click still goes to
            // onNextClick, which shows a toast instead of loading.
            holder.setBackgroundResource(R.id.next, presenter.isLast()
                    ? R.drawable.shape_cccccc_r100 : R.drawable.shape_477bfa_r100);

            holder.setBackgroundResource(R.id.pre, presenter.isFirst()
                    ? R.drawable.shape_cccccc_outline_r100 : R.drawable.shape_477bfa_outline_r100);
            holder.setTextColor(R.id.pre, presenter.isFirst()
                    ? Color.LTGRAY : 0xff477bfa);

            holder.getView(R.id.pre).setOnClickListener(v -> onPreClick(question, v));
            holder.getView(R.id.next).setOnClickListener(v -> onNextClick(question, v));

            // Page 1 always shows the answer block, while page 0 shows it once the question is
            // answered; the user's own answer rows stay hidden on page 1.
            if (question.isAnswered() || holder.getAdapterPos() == 1) {
                holder.setGone(R.id.answer_layout, false);
                String[] values = question.getAnswerTexts();
                // The first string goes to the true_value view and the second to youe_answer.
                holder.setText(R.id.true_value, values[0]);
                holder.setText(R.id.youe_answer, values[1]);
                holder.setGone(R.id.youe_answer, holder.getAdapterPos() == 1);
                holder.setGone(R.id.your_answer_name, holder.getAdapterPos() == 1);
                holder.setGone(R.id.explain_name, false);
                holder.setGone(R.id.explain, false);
                holder.setText(R.id.explain, StringUtils.orDefault(question.getExplain(), "暂无解析"));
            } else {
                holder.setGone(R.id.answer_layout, true);
                holder.setGone(R.id.explain_name, true);
                holder.setGone(R.id.explain, true);
            }
        }

        private void onNextClick(RenteVelEntity question, View v) {
            if (presenter.isLast()) {
                Toast.makeText(ErrorQuestionDetailActivity.this.getContext(), "已经是最后一题了", Toast.LENGTH_SHORT).show();
            } else {
                loadNext(question);
            }
        }

        private void onPreClick(RenteVelEntity question, View v) {
            if (presenter.isFirst()) {
                Toast.makeText(ErrorQuestionDetailActivity.this.getContext(), "已经是第一题了", Toast.LENGTH_SHORT).show();
            } else {
                loadPrevious(question);
            }
        }

        private void onMultiOkClick(RenteVelEntity question,
                                    BaseViewHolderEx holder, View view) {
            // Confirming with nothing selected only shows a toast and leaves the question
            // unanswered.
            if (question.getSelectedCount() > 0) {
                question.setAnswered(true);
                notifyItemChanged(holder.getAdapterPos());
                // On the last question, or when the answer is wrong, the answer is submitted here;
                // a correct answer with more to go instead goes to loadNext, which submits before
                // moving.
                if (presenter.isLast()) {
                    ToastUtils.show(ErrorQuestionDetailActivity.this.getContext(), "错题已答完");
                } else if (question.isCorrect()) {
                    loadNext(question);
                    return;
                }
                submitAnswer(question);
            } else {
                Toast.makeText(ErrorQuestionDetailActivity.this.getContext(), "请先选择答案", Toast.LENGTH_SHORT).show();
            }
        }

        // 处理答案点击
        private void onAnswerClick(RenteVelEntity question, BaseViewHolderEx holder,
                                   BaseQuickAdapter adapter, View view, int position) {
            ExerciseAnswerEntity clickedAnswer = (ExerciseAnswerEntity) adapter.getItem(position);
            // Taps are ignored on page 1 and after the question has been answered.
            if (clickedAnswer == null
                    || question.isAnswered()
                    || holder.getAdapterPos() != 0) {
                return;
            }
            if (XPXTApp.getInstance().answerMultiValue.equals(question.getQuestionType())) {//如果是多选
                // 反转选择状态
                clickedAnswer.setSelected(!clickedAnswer.isSelected());
                notifyItemChanged(holder.getAdapterPos());
            } else {
                clickedAnswer.setSelected(true);
                question.setAnswered(true);
                notifyItemChanged(holder.getAdapterPos());
                // 选对且不是最后一题时直接做下一题，否则提交答案
                if (presenter.isLast()
                        || !(XPXTApp.getInstance().trueValue.equals(clickedAnswer.getIsRight()))) {
                    submitAnswer(question);
                } else {
                    loadNext(question);
                }
            }
        }
    }

    public class AnswerAdapter
            extends BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {

        public RenteVelEntity question;
        /**
         * Adapter position of the hosting page: 1 is the answer page, any other value uses
         * answering mode.
         */
        public int mode;

        public AnswerAdapter(List<ExerciseAnswerEntity> data,
                             RenteVelEntity question, int mode) {
            super(R.layout.item_exercise_drill_answer2, data);
            this.question = question;
            this.mode = mode;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void convert(BaseViewHolderEx holder, ExerciseAnswerEntity item) {
            TextView answerView = holder.getView(R.id.answer_item);
            // On the answer page, correct options fall through to the true style at the end,
            // whatever the user picked.
            if (mode == 1) {// 第二页只标出正确答案
                // 非正确选项不展示对错
                if (!XPXTApp.getInstance().trueValue.equals(item.getIsRight())) {
                    answerView.setCompoundDrawables(null, null, null, null);
                    answerView.setText(String.format("%s、%s",
                            StringUtils.nonNull(item.getOption()), StringUtils.nonNull(item.getContent())));
                    holder.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
                    return;
                }
            } else {
                // 未选中，无需展示对错
                if (!item.isSelected()) {
                    answerView.setCompoundDrawables(null, null, null, null);
                    answerView.setText(String.format("%s、%s",
                            StringUtils.nonNull(item.getOption()), StringUtils.nonNull(item.getContent())));
                    holder.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
                    return;
                }

                boolean isMultiChoice = XPXTApp.getInstance().answerMultiValue.equals(question.getQuestionType());
                // 选中的错误答案
                if (isMultiChoice
                        ? (question.isAnswered()
                        && !(XPXTApp.getInstance().trueValue.equals(item.getIsRight())))//多选，如果已经做过且不是正确答案
                        : !(XPXTApp.getInstance().trueValue.equals(item.getIsRight()))) {//单选，如果不是正确答案
                    Drawable falseIcon = getDrawable(R.drawable.icon_answer_false);
                    falseIcon.setBounds(0, 0, falseIcon.getMinimumWidth(), falseIcon.getMinimumHeight());
                    answerView.setCompoundDrawables(falseIcon, null, null, null);
                    answerView.setText(StringUtils.nonNull(item.getContent()));
                    holder.getItemView().setBackgroundResource(R.drawable.shape_answer_false_bg);
                    return;
                }
            }

            // 其余情况展示为正确答案
            Drawable trueIcon = getDrawable(R.drawable.icon_answer_true);
            trueIcon.setBounds(0, 0, trueIcon.getMinimumWidth(), trueIcon.getMinimumHeight());
            answerView.setCompoundDrawables(trueIcon, null, null, null);
            answerView.setText(StringUtils.nonNull(item.getContent()));
            holder.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
        }
    }
}
