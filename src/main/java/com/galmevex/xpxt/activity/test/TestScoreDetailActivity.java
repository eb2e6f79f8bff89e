/*
 * Shows an exam's scored questions one at a time, with the correct answer, the user's answer, an
 * explanation and optional image or video. The exam id comes from the intent extra "t_extra_data"
 * and is kept across recreation through saved state. loadQuestions fetches the exam detail, stores
 * the parsed question list in viewModel, then fetches and renders the first question's detail.
 * Previous, next and answer-card jumps each fetch one question's detail, store it as viewModel's
 * current exercise, move the index, then call renderQuestion, observeCounts and updateLikeIcon.
 * Three Disposable fields track the initial load, question fetches and collection toggles, and
 * onDestroy disposes all three.
 */
package com.galmevex.xpxt.activity.test;

import com.brinenix.hf.xpxt.net.json.test.TestJson;
import app.exercise.TestScoreViewModel;
import app.exercise.dialog.ScoreAnswerSheetDialog;
import app.api.ExamApi;
import app.api.PracticeApi;
import app.network.RetrofitClient;
import app.network.ResponseMapper;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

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

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import com.brinenix.hf.xpxt.dialog.LoadingDialog;

import xyz.doikki.videocontroller.StandardVideoController;

import java.util.List;

import com.bumptech.glide.request.target.CustomTarget;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import app.statusbar.StatusBarUtils;

import io.reactivex.disposables.Disposable;

import com.bumptech.glide.request.transition.Transition;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * 成绩详情
 */
public class TestScoreDetailActivity  extends BaseActivity implements View.OnClickListener {
    public TextView questionTypeView;
    public TextView questionContentView;
    public ImageView questionImageView;
    public RecyclerView answerRecyclerView;
    /**
     * Fed by renderQuestion through setAnswers each time a new current exercise is shown.
     */
    public AnswerAdapter answerAdapter;
    public TextView preButton;
    public TextView nextButton;
    public TextView trueValueView;
    public TextView yourAnswerView;
    public TextView explainView;
    public TextView likeView;
    public TextView correctCountView;
    public TextView errorCountView;
    public TextView progressView;
    public StatusView statusView;
    public VideoView videoView;

    /**
     * Shared state for every flow here: scores is the question list, plus the current index and
     * current exercise that navigation reads and updates.
     */
    public TestScoreViewModel viewModel;
    /**
     * Taken from the intent on first creation and from the saved bundle afterwards, under the same
     * "t_extra_data" key.
     */
    public String examId;
    /**
     * Set in the load observer's onSubscribe and cleared by disposeLoadSubscription, so a retry
     * from the error view cancels any earlier load.
     */
    public Disposable loadDisposable;
    /**
     * Shared by neighbour loads and answer-card jumps. loadQuestion disposes any pending one
     * before starting, and the cancel callbacks of both loading dialogs dispose it.
     */
    public Disposable answerDisposable;
    /**
     * While this is set and not disposed, a collection request is in flight, and toggleLike
     * ignores further taps.
     */
    public Disposable likeDisposable;

    /**
     * The id passed here is what onCreate reads back as examId.
     */
    public static Intent createIntent(Context context, String idList) {
        Intent intent = new Intent(context, TestScoreDetailActivity.class);
        intent.putExtra("t_extra_data", idList);
        return intent;
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.galmevex.xpxt.R.layout.activity_test_score_detail);
        questionTypeView = findViewById(com.galmevex.xpxt.R.id.question_type);
        questionContentView = findViewById(com.galmevex.xpxt.R.id.question_content);
        questionImageView = findViewById(com.galmevex.xpxt.R.id.question_image);
        videoView = findViewById(com.galmevex.xpxt.R.id.question_video);
        answerRecyclerView = findViewById(com.galmevex.xpxt.R.id.answer_rv);
        // Answer rows are replaced on every question change. With zero durations and no change
        // crossfade, the new options appear at once instead of fading over the old ones.
        RecyclerView.ItemAnimator itemAnimator = answerRecyclerView.getItemAnimator();
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            itemAnimator.setAddDuration(0);
            itemAnimator.setRemoveDuration(0);
            itemAnimator.setChangeDuration(0);
            itemAnimator.setMoveDuration(0);
        }
        answerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        answerRecyclerView.setAdapter(answerAdapter = new AnswerAdapter());
        preButton = findViewById(com.galmevex.xpxt.R.id.pre);
        nextButton = findViewById(com.galmevex.xpxt.R.id.next);
        trueValueView = findViewById(com.galmevex.xpxt.R.id.true_value);
        yourAnswerView = findViewById(com.galmevex.xpxt.R.id.youe_answer);
        explainView = findViewById(com.galmevex.xpxt.R.id.explain);
        likeView = findViewById(com.galmevex.xpxt.R.id.like);
        correctCountView = findViewById(com.galmevex.xpxt.R.id.correct);
        errorCountView = findViewById(com.galmevex.xpxt.R.id.error);
        progressView = findViewById(com.galmevex.xpxt.R.id.progress);
        statusView = findViewById(com.galmevex.xpxt.R.id.status_view);

        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        likeView.setOnClickListener(this);
        progressView.setOnClickListener(this);

        viewModel = (TestScoreViewModel) createViewModel(TestScoreViewModel.class);
        // A recreated activity reads the id from the saved bundle, so the intent extra is only
        // used on first creation.
        examId = savedInstanceState == null ? getIntent().getStringExtra("t_extra_data"): savedInstanceState.getString("t_extra_data");
        loadQuestions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the player and disposes all three tracked requests, so no pending callback touches
        // views after the activity is gone.
        releaseVideo();
        disposeLoadSubscription();
        disposeAnswerSubscription();
        disposeLikeSubscription();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", examId);
    }

    @Override
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // When the player consumes the back press itself (for example to leave full screen), the
        // activity stays open.
        if (videoView != null && videoView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a question with a video URL has a configured player, so text and image questions
        // skip the pause. The current exercise is null until the first load finishes.
        RenteVelEntity questionEntity = viewModel.getCurrentExercise();
        if (questionEntity != null && !TextUtils.isEmpty(questionEntity.getAnswerVideoUrl())) {
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        RenteVelEntity questionEntity = viewModel.getCurrentExercise();
        if (questionEntity != null && !TextUtils.isEmpty(questionEntity.getAnswerVideoUrl())) {
            videoView.resume();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.galmevex.xpxt.R.id.pre:
                showPrevious();
                break;
            case com.galmevex.xpxt.R.id.next:
                showNext();
                break;
            case com.galmevex.xpxt.R.id.progress:
                showAnswerCard();
                break;
            case com.galmevex.xpxt.R.id.like:
                toggleLike();
                break;
        }
    }

    /**
     * The progress text is 1-based: current index 0 with 10 questions shows "1/10".
     */
    private void showCounts(ExerciseCount count) throws Exception {
        correctCountView.setText(String.valueOf(count.getTrueNum()));
        errorCountView.setText(String.valueOf(count.getFalseNum()));
        progressView.setText(String.format("%s/%s", count.getCurrentIndex() + 1, count.getTotalNum()));
    }

    /**
     * Loads the whole exam: question list first, then the detail of the first question. Runs on
     * first creation, from the error view's retry, and when the answer card reports a negative
     * index.
     */
    public final void loadQuestions() {
        disposeLoadSubscription();
        // The status view stays in loading state until onNext, onError or the empty check in
        // hasHistory changes it.
        statusView.showLoading();
        // Network calls and parsing run on io threads. The chain switches to the main thread only
        // for hasHistory, because that touches statusView, then returns to io for the detail
        // request built from the just-stored scores. An empty list stops the chain at the filter,
        // so onNext never runs and the empty state remains.
        RetrofitClient.createService(ExamApi.class).getExamDetail(StringUtils.orEmpty(examId)).subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(TestJson::parserQuestionIds)
                .map(this::cacheList)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::hasHistory)
                .observeOn(Schedulers.io())
                .flatMap(this::fetchAnswerList)
                .map(ResponseMapper::extract)
                .map(this::parseCurrentEntity)
                .map(this::cacheLoadedEntity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<RenteVelEntity>(this) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(@Nullable RenteVelEntity entity) {
                        // The stream has delivered its one result, so the field is cleared and
                        // nothing else treats the load as running.
                        disposeLoadSubscription();
                        statusView.showContent();
                        // The index moves from -1 to the first score before the first render, so
                        // the counts and answer card start there.
                        viewModel.nextQuestion();
                        renderQuestion();
                        observeCounts();
                        updateLikeIcon();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        disposeLoadSubscription();
                        // The retry action reruns the full load, including the question list.
                        statusView.showError("加载失败", v -> loadQuestions());
                    }
                });
    }


    /**
     * Taps before the first question loads do nothing. At the last question only a toast is shown
     * and no request is made.
     */
    public final void showNext() {
        RenteVelEntity entity = viewModel.getCurrentExercise();
        if (entity == null) {
            return;
        }
        if (viewModel.isAtLast()) {
            Toast.makeText(getActivity(), "已经是最后一题了", Toast.LENGTH_SHORT).show();
        } else {
            loadQuestion(entity, "正在加载\n下一题", true);
        }
    }

    /**
     * Mirror of showNext, with the first-question check and a backward fetch.
     */
    public final void showPrevious() {
        RenteVelEntity entity = viewModel.getCurrentExercise();
        if (entity == null) { return; }
        if (viewModel.isAtFirst()) {
            Toast.makeText(getActivity(), "已经是第一题了", Toast.LENGTH_SHORT).show();
        } else {
            loadQuestion(entity, "正在加载\n上一题", false);
        }
    }

    /**
     * Fetches the neighbour of the current question in the given direction. The request body and
     * the score used to parse the reply both come from viewModel's neighbour for that direction.
     * Only after the entity is stored on the main thread does onNext move the index. On failure
     * the current exercise and index stay as they were, and only the counts are refreshed.
     */
    public final void loadQuestion(RenteVelEntity entity, String loadingMessage, boolean forward) {
        disposeAnswerSubscription();
        // Cancelling this dialog goes to onLoadCancel, which disposes the request, so a late reply
        // cannot change the current question.
        LoadingDialog.build(this).show(loadingMessage, this::onLoadCancel);
        RetrofitClient.createService(PracticeApi.class).listQuestions(viewModel.buildNeighborBody(forward))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(answerJson -> parseEntity(forward, answerJson))
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::cacheFetchedEntity)
                .subscribe(new ObserverAdapter<RenteVelEntity>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        answerDisposable = d;
                    }
                    @Override
                    public void onNext(@NonNull RenteVelEntity questionEntity) {
                        disposeAnswerSubscription();
                        LoadingDialog.dis();
                        // The fetched entity has just been stored as current on the main thread.
                        // This step only moves the index to match it.
                        viewModel.navigate(forward);
                        renderQuestion();
                        observeCounts();
                        updateLikeIcon();
                    }
                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        disposeAnswerSubscription();
                        // Recounts from unchanged state so the count views stay consistent after a
                        // failed fetch.
                        observeCounts();
                        LoadingDialog.dis();
                    }
                });
    }


    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeIcon() {
        RenteVelEntity entity = viewModel.getCurrentExercise();
        // The question counts as collected only when isCollected equals the configured trueValue.
        // A null entity, or any other value, shows the normal icon.
        Drawable drawable = getDrawable(entity != null && XPXTApp.getConfig().trueValue.equals(entity.getIsCollected()) ? com.galmevex.xpxt.R.drawable.icon_exercise_drill_like_choice : com.galmevex.xpxt.R.drawable.icon_exercise_drill_like_normal);
        // setCompoundDrawables draws nothing for a drawable without bounds, so bounds are set to
        // the drawable's own minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        likeView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Reads the current exercise without a null check, so callers invoke it only after an entity
     * has been stored. The question type is checked against two configured values, and any other
     * type is labelled as single choice.
     */
    public final void renderQuestion() {
        // Stops any player from the previous question before the new content is laid out.
        releaseVideo();
        RenteVelEntity entity = viewModel.getCurrentExercise();
        if (XPXTApp.getConfig().answerTrueOrFalseValue.equals(entity.getQuestionType())) {
            questionTypeView.setText("判断题");
        } else if (XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType())) {
            questionTypeView.setText("多选题");
        } else {
            questionTypeView.setText("单选题");
        }
        questionContentView.setText(String.format("%s%s", "            ", StringUtils.orEmpty(entity.getName())));

        Log.e("VIDEO", "questionEntity.getAnswerVideoUrl():" + entity.getAnswerVideoUrl());
        // A video URL takes priority: when present the image is hidden, even if the question also
        // has an image URL.
        if (TextUtils.isEmpty(entity.getAnswerVideoUrl())) {
            videoView.setVisibility(View.GONE);
            if (videoView.isPlaying()) {
                videoView.release();
            }

            if (TextUtils.isEmpty(entity.getQuestionImgUrl())) {
                questionImageView.setVisibility(View.GONE);
            } else {
                questionImageView.setVisibility(View.VISIBLE);
                // The default picture is set before Glide starts, so the previous question's image
                // never shows while the new one loads.
                questionImageView.setImageResource(com.galmevex.xpxt.R.drawable.icon_question_img_def);
                Glide.with(getActivity())
                        .load(entity.getQuestionImgUrl())
                        .placeholder(com.galmevex.xpxt.R.drawable.icon_question_img_def)
                        .error(com.galmevex.xpxt.R.drawable.icon_question_img_def)
                        .dontAnimate()
                        .dontTransform()
                        .into(new CustomTarget<Drawable>() {
                                 @Override
                                 public void onLoadFailed(@Nullable Drawable placeholder) {
                                     questionImageView.setImageResource(com.galmevex.xpxt.R.drawable.icon_question_img_def);
                                 }

                                 // Worked example: a 1080 px screen at 3x density gives 1080 - 120
                                 // = 960 px, and a 400 x 300 image gives 960 * 300 / 400 = 720 px
                                 // height. Multiplying before dividing keeps integer precision.
                                 @Override
                                 public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                     // Scale the image height to the screen width minus 40dp, keeping the aspect ratio
                                     int height = (ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dp2px(getActivity(), 40)) * resource.getMinimumHeight() / resource.getMinimumWidth();
                                     // The cast requires the image view's parent to be a
                                     // FrameLayout.
                                     FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) questionImageView.getLayoutParams();
                                     if (layoutParams != null) {
                                         layoutParams.height = height;
                                         questionImageView.setLayoutParams(layoutParams);
                                     }
                                     questionImageView.setImageDrawable(resource);
                                 }

                                 @Override
                                 public void onLoadCleared(@Nullable Drawable placeholder) {

                                 }
                             }
                        );
            }


        } else {
            // Each video question gets a fresh controller. The old player is released and its
            // controller detached first. Orientation changes, gestures and cutout adaptation are
            // turned off. The URL and ExoPlayer factory are set here, but playback is not started.
            questionImageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.release();
            videoView.setVideoController(null);
            StandardVideoController controller = new StandardVideoController(getActivity());
            controller.setEnableOrientation(false);
            controller.addDefaultControlComponent(StringUtils.orEmpty(entity.getAnswerVideoName()), false);
            controller.setEnableInNormal(true);
            controller.setGestureEnabled(false);
            controller.setAdaptCutout(false);
            // 禁用双击
            controller.setDoubleTapTogglePlayEnabled(false);
            videoView.setVideoController(controller);
            videoView.setUrl(entity.getAnswerVideoUrl());
            videoView.setPlayerFactory(ExoMediaPlayerFactory.create());
        }


        // The adapter replaces its whole list, so options from the previous question never remain.
        answerAdapter.setAnswers(entity.getAnswerList(), entity);
        // The grey styles mark the end that cannot be moved past, using the same isAtLast and
        // isAtFirst checks that showNext and showPrevious make.
        nextButton.setBackgroundResource(viewModel.isAtLast() ? com.galmevex.xpxt.R.drawable.shape_cccccc_r100 : com.galmevex.xpxt.R.drawable.shape_477bfa_r100);
        preButton.setBackgroundResource(viewModel.isAtFirst() ? com.galmevex.xpxt.R.drawable.shape_cccccc_outline_r100 : com.galmevex.xpxt.R.drawable.shape_477bfa_outline_r100);
        preButton.setTextColor(viewModel.isAtFirst() ? Color.LTGRAY : Color.parseColor("#477bfa"));
        // Index 0 fills the correct-answer view. Index 1 fills the user's answer, with "未作答" as
        // the default shown when there is no answer.
        String[] names = entity.getAnswerNames();
        trueValueView.setText(names[0]);
        yourAnswerView.setText(StringUtils.orDefault(names[1],"未作答"));
        explainView.setText(StringUtils.orDefault(entity.getAnswerAnalysis(), "暂无解析"));
    }

    /**
     * Null-guarded because onDestroy also calls it.
     */
    public void releaseVideo() {
        if (videoView != null) {
            videoView.release();
        }
    }

    /**
     * Pauses a playing video before the sheet opens. The sheet gets the score list, current
     * exercise and index. A negative selected index reloads the whole exam, and any other index
     * jumps to that question.
     */
    public void showAnswerCard() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        ScoreAnswerSheetDialog dialog = new ScoreAnswerSheetDialog(this);
        dialog.showSheet(viewModel.getScores(), viewModel.getCurrentExercise(), viewModel.getCurrentIndex(), new ScoreAnswerSheetDialog.ScoreAnswerSheetListener() {
                    @Override
                    public void onLikeChanged() {
                        updateLikeIcon();
                    }

                    @Override
                    public void onItemSelected(int index) {
                        if (index < 0) {
                            loadQuestions();
                        } else {
                            jumpToQuestion(index);
                        }
                    }
                }
        );
    }

    /**
     * Requests the detail of one question by sending {"idList":[questionId]} for the score at
     * index. An index outside the list sends an empty idList, and the later get(index) in
     * buildEntityAt fails, so onError closes the dialog without moving.
     */
    public final void jumpToQuestion(int index) {
        JSONObject ids = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            if (ListUtils.isNotEmpty(viewModel.getScores()) && index >= 0 && index < viewModel.getScores().size()) {
                array.put(viewModel.getScores().get(index).getQuestionId());
            }
            ids.put("idList", array);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), ids.toString());
            // The message shows a 1-based number: index 4 reads as question 5.
            LoadingDialog.build(this).show("正在跳转\n第" + (index + 1) + "题", this::onJumpCancel);
            RetrofitClient.createService(PracticeApi.class).listQuestions(body).subscribeOn(Schedulers.io())
                    .map(ResponseMapper::extract)
                    .map(result -> buildEntityAt(index, result))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(this::cacheEntity)
                    .subscribe(new ObserverAdapter<RenteVelEntity>(this) {
                        @Override
                        public void onSubscribe(Disposable d) {
                            answerDisposable = d;
                        }

                        @Override
                        public void onNext(@NonNull RenteVelEntity questionEntity) {
                            disposeAnswerSubscription();
                            LoadingDialog.dis();
                            // The index is set only after the entity is stored, so a failed or
                            // cancelled jump leaves both unchanged.
                            viewModel.setCurrentIndex(index);
                            renderQuestion();
                            updateLikeIcon();
                            observeCounts();
                        }
                        @Override
                        public void onError(Throwable throwable) {
                            super.onError(throwable);
                            disposeAnswerSubscription();
                            LoadingDialog.dis();
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Backs the neighbour-load dialog. Disposing stops onNext, so the index does not move.
     */
    private void onLoadCancel(DialogInterface dialogInterface) {
        disposeAnswerSubscription();
    }

    /**
     * Backs the jump dialog and disposes the same shared answer subscription.
     */
    private void onJumpCancel(DialogInterface dialogInterface) {
        disposeAnswerSubscription();
    }

    /**
     * Calling with no subscription, or one already disposed, only clears the field. The same holds
     * for the two helpers below.
     */
    public final void disposeLoadSubscription() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        loadDisposable = null;
    }

    public final void disposeAnswerSubscription() {
        if (answerDisposable != null && !answerDisposable.isDisposed()) {
            answerDisposable.dispose();
        }
        answerDisposable = null;
    }

    public final void disposeLikeSubscription() {
        if (likeDisposable != null && !likeDisposable.isDisposed()) {
            likeDisposable.dispose();
        }
        likeDisposable = null;
    }

    /**
     * Does nothing when no question is loaded or a toggle is already in flight. The current flag
     * picks cancel or add. The captured entity gets the flipped flag only on success, so a failure
     * leaves the icon as it was. If the user moves on before the reply, the old entity's flag
     * still changes, and the icon is redrawn for whichever question is current.
     */
    public final void toggleLike() {
        RenteVelEntity entity = viewModel.getCurrentExercise();
        if (entity == null) {
            return;
        }
        if (likeDisposable != null && !likeDisposable.isDisposed()) {
            return;
        }
        boolean disLike = XPXTApp.getConfig().trueValue.equals(entity.getIsCollected());
        Observable<String> observable;
        if (disLike) {
            observable = RetrofitClient.createService(PracticeApi.class).cancelCollection(viewModel.buildQuestionBody(entity));
        } else {
            observable = RetrofitClient.createService(PracticeApi.class).addCollection(viewModel.buildQuestionBody(entity));
        }
        observable.subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        likeDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String result) {
                        disposeLikeSubscription();
                        entity.setIsCollected(disLike ? XPXTApp.getConfig().falseValue : XPXTApp.getConfig().trueValue);
                        updateLikeIcon();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        disposeLikeSubscription();
                    }
                });
    }

    /**
     * Shows one row per option of the current question. Rows whose isChoice is true get a tick or
     * cross icon and background chosen by isTrue. Other rows show "serial、content" with no icon.
     */
    public class AnswerAdapter extends BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {

        public RenteVelEntity currentEntity;

        public AnswerAdapter() {
            super(com.galmevex.xpxt.R.layout.item_exercise_drill_answer2);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void convert(BaseViewHolderEx h, ExerciseAnswerEntity answer) {
            TextView textView = h.getView(com.galmevex.xpxt.R.id.answer_item);
            if (answer.isChoice()) {
                // isTrue is compared with the configured trueValue. Any other value, null
                // included, gets the false styling.
                if (XPXTApp.getConfig().trueValue.equals(answer.getIsTrue())) {
                    Drawable drawable = TestScoreDetailActivity.this.getDrawable(com.galmevex.xpxt.R.drawable.icon_answer_true);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    textView.setCompoundDrawables(drawable, null, null, null);
                    textView.setText(StringUtils.orEmpty(answer.getAnswerContent()));
                    h.getItemView().setBackgroundResource(com.galmevex.xpxt.R.drawable.shape_answer_true_bg);
                } else {
                    Drawable drawable = TestScoreDetailActivity.this.getDrawable(com.galmevex.xpxt.R.drawable.icon_answer_false);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    textView.setCompoundDrawables(drawable, null, null, null);
                    textView.setText(StringUtils.orEmpty(answer.getAnswerContent()));
                    h.getItemView().setBackgroundResource(com.galmevex.xpxt.R.drawable.shape_answer_false_bg);
                }
            } else {
                // Rows are recycled, so icons left from an earlier chosen row must be cleared
                // here.
                textView.setCompoundDrawables(null, null, null, null);
                textView.setText(String.format("%s、%s", StringUtils.orEmpty(answer.getSerialNumber()), StringUtils.orEmpty(answer.getAnswerContent())));
                h.getItemView().setBackgroundResource(com.galmevex.xpxt.R.drawable.shape_answer_none);
            }
        }

        public void setAnswers(List<ExerciseAnswerEntity> answers, RenteVelEntity entity) {
            super.setList(answers);
            this.currentEntity = entity;
        }
    }
    /**
     * Counts are computed on an io thread and shown on the main thread, and errors are only
     * printed. Each call adds one more subscription to the shared container from getDisposable().
     */
    public final void observeCounts() {
        getDisposable().add(viewModel.createScoreCountObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCounts, Throwable::printStackTrace));
    }

    /**
     * Runs on an io thread, before the empty check, so viewModel holds the list even when it is
     * empty.
     */
    private List cacheList(List list) throws Exception {
        viewModel.initScores(list);
        return list;
    }

    /**
     * Runs on the main thread because it updates statusView. Returning false ends the chain with
     * no onNext.
     */
    private boolean hasHistory(List list) throws Exception {
        boolean has = ListUtils.isNotEmpty(list);
        if (!has) {
            statusView.showEmpty("暂无历史成绩");
        }
        return has;
    }

    /**
     * The list argument is not read. The request body comes from viewModel state that was filled
     * in earlier in the chain.
     */
    private ObservableSource<String> fetchAnswerList(List list) throws Exception {
        return RetrofitClient.createService(PracticeApi.class).listQuestions(viewModel.buildNeighborBody(true));
    }
    /**
     * Pairs the reply with the same forward neighbour that fetchAnswerList used to build the
     * request.
     */
    private RenteVelEntity parseCurrentEntity(String answerJson) throws Exception {
        return TestJson.parserQuestionDetail(answerJson, viewModel.getNeighbor(true));
    }

    /**
     * Stores the first question before the chain returns to the main thread. The index is moved
     * later, in onNext.
     */
    private RenteVelEntity cacheLoadedEntity(RenteVelEntity entity) throws Exception {
        viewModel.setCurrentExercise(entity);
        return entity;
    }

    /**
     * The direction must match the one used for the request body, so the reply is paired with the
     * right score.
     */
    private RenteVelEntity parseEntity(boolean forward, String answerJson) throws Exception {
        return TestJson.parserQuestionDetail(answerJson, viewModel.getNeighbor(forward));
    }

    /**
     * Runs on the main thread just before onNext, which then aligns the index with this entity.
     */
    private RenteVelEntity cacheFetchedEntity(RenteVelEntity entity) throws Exception {
        viewModel.setCurrentExercise(entity);
        return entity;
    }

    /**
     * Pairs the reply with the score at the jump index, the same score whose id was sent.
     */
    private RenteVelEntity buildEntityAt(int index, String questionJson) throws Exception {
        return TestJson.parserQuestionDetail(questionJson, viewModel.getScores().get(index));
    }

    /**
     * Stores the jumped-to entity on the main thread. onNext then sets the index to match.
     */
    private RenteVelEntity cacheEntity(RenteVelEntity entity) throws Exception {
        viewModel.setCurrentExercise(entity);
        return entity;
    }
}
