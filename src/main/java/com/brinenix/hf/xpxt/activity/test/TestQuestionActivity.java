/*
 * Runs a timed 45-minute mock exam screen. It loads a question list from ExerciseService and hands
 * it to ExercisePresenter, which holds the current position; the activity then renders one
 * question at a time with its answers and an image or video. An answer tap marks the question
 * answered and may advance or open the submit dialog, and moving between questions requires the
 * current one to be answered. A CountDownTimer feeds the remaining time into the presenter and
 * into any open AnswerCardDialog, and submission sends the elapsed time. Each network call keeps
 * its Disposable in a field so it can be cancelled, and onDestroy releases them along with the
 * timer and the player.
 */
package com.brinenix.hf.xpxt.activity.test;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.model.test.TestQuestionIntentData;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.StatusView;

import app.shared.base.core.dialog.LoadingDialog;
import app.shared.base.core.dialog.exam.AnswerCardDialog;
import app.shared.base.core.dialog.exam.AnswerCardPopup;
import app.shared.base.core.network.ApiClient;
import app.shared.base.core.network.api.ExerciseApi;
import app.shared.base.core.network.api.ExerciseService;
import app.shared.base.core.network.mapper.ResponseMapper;
import app.shared.base.core.network.mapper.list.ListResponseMapper;
import app.shared.base.core.presenter.exercise.ExercisePresenter;
import app.shared.base.core.util.ListUtils;
import app.shared.base.core.util.ScreenUtils;
import app.shared.base.core.util.StringUtils;
import app.shared.base.core.util.ToastUtils;
import app.shared.base.core.util.rx.ProgressObserver;
import app.shared.base.core.util.statusbar.StatusBarUtils;
import app.shared.base.core.util.time.TimeUtils;

import com.bumptech.glide.request.target.CustomTarget;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import xyz.doikki.videocontroller.StandardVideoController;

import java.util.List;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

public class TestQuestionActivity extends BaseActivity implements View.OnClickListener {

  /**
   * The extra key must match the one read in onCreate and written in onSaveInstanceState, or the
   * data is lost on launch or on recreation.
   */
  public static Intent newIntent(Context context, TestQuestionIntentData data) {
    Log.e("Test", "intentData:" + (data == null ? "null" : data.toString()));
    Intent intent = new Intent(context, TestQuestionActivity.class);
    intent.putExtra("t_extra_data", data);
    return intent;
  }

  public TextView titleView;
  public TextView questionTypeView;
  public TextView questionContentView;
  public ImageView questionImageView;
  /**
   * Shown only when the current question has a video URL; onResume and onPause check its
   * visibility before touching it.
   */
  public VideoView videoView;
  public RecyclerView answerRecyclerView;
  public AnswerAdapter answerAdapter;
  public TextView multiOkView;
  public TextView preView;
  public TextView nextView;
  public ConstraintLayout answerLayout;
  public TextView trueValueView;
  public TextView yourAnswerView;
  public TextView yourAnswerNameView;
  public TextView likeView;
  public TextView correctView;
  public TextView errorView;
  public TextView progressView;
  public TextView commitView;
  public StatusView statusView;

  /**
   * Holds the loaded questions and the current position; the navigation, count and
   * request-building calls in this activity all go through it.
   */
  public ExercisePresenter presenter;
  public TestQuestionIntentData intentData;

  /**
   * Non-null only while a countdown runs; cancelCountDown nulls it.
   */
  public CountDownTimer countDownTimer;
  public Disposable loadDisposable;
  /**
   * Set by SubmitObserver while a like or unlike request is in flight; toggleLike ignores taps
   * until it is disposed and nulled.
   */
  public Disposable checkDisposable;
  public Disposable submitDisposable;
  /**
   * Kept so the timer can push the remaining time into it, and so a new submit dialog can dismiss
   * the old one first.
   */
  public AnswerCardDialog answerCardDialog;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test_question);
    titleView = findViewById(R.id.title_tv);
    questionTypeView = findViewById(R.id.question_type);
    questionContentView = findViewById(R.id.question_content);
    questionImageView = findViewById(R.id.question_image);
    videoView = findViewById(R.id.question_video);
    answerRecyclerView = findViewById(R.id.answer_rv);
    // Turning off change animations and zeroing the durations makes notifyItemChanged redraw an
    // answer row in place, without the default cross-fade.
    RecyclerView.ItemAnimator animator = answerRecyclerView.getItemAnimator();
    if (animator instanceof DefaultItemAnimator) {
      DefaultItemAnimator defaultItemAnimator = (DefaultItemAnimator) animator;
      defaultItemAnimator.setSupportsChangeAnimations(false);
      defaultItemAnimator.setAddDuration(0);
      defaultItemAnimator.setRemoveDuration(0);
      defaultItemAnimator.setChangeDuration(0);
      defaultItemAnimator.setMoveDuration(0);
    }
    answerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    answerAdapter = new AnswerAdapter();
    answerRecyclerView.setAdapter(answerAdapter);
    multiOkView = findViewById(R.id.multi_ok);
    preView = findViewById(R.id.pre);
    nextView = findViewById(R.id.next);
    answerLayout = findViewById(R.id.answer_layout);
    trueValueView = findViewById(R.id.true_value);
    yourAnswerView = findViewById(R.id.youe_answer);
    yourAnswerNameView = findViewById(R.id.your_answer_name);
    likeView = findViewById(R.id.like);
    correctView = findViewById(R.id.correct);
    errorView = findViewById(R.id.error);
    progressView = findViewById(R.id.progress);
    commitView = findViewById(R.id.commit);
    statusView = findViewById(R.id.status_view);
    multiOkView.setOnClickListener(this);
    preView.setOnClickListener(this);
    nextView.setOnClickListener(this);
    likeView.setOnClickListener(this);
    progressView.setOnClickListener(this);
    commitView.setOnClickListener(this);
    answerAdapter.setOnItemClickListener(this::onAnswerItemClick);
    presenter = createPresenter(ExercisePresenter.class);
    // After recreation the data comes from the saved state, which onSaveInstanceState writes under
    // the same key.
    intentData = savedInstanceState == null ? getIntent()
        .getParcelableExtra("t_extra_data") : savedInstanceState
        .getParcelable("t_extra_data");
    // Called last because it writes to titleView and statusView, which must already be bound.
    loadExercises();
  }

  @Override
  public void onDestroy() {
    // Order: stop a pending submit, then the timer so onTick no longer touches views, then any
    // load still running, then the player.
    super.onDestroy();
    disposeSubmitSubscription();
    cancelCountDown();
    disposeLoadSubscription();
    releaseVideo();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("t_extra_data", intentData);
  }

  @Override
  public void onBackButtonClick(View backButton) {
    onBackPressed();
  }

  @Override
  public void onBackPressed() {
    // The video view gets the first chance at Back; the activity closes only when the view does
    // not consume the press.
    if (null == videoView || !videoView.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.multi_ok:
        confirmMultiAnswer();
        break;
      case R.id.pre:
        goPrevious();
        break;
      case R.id.next:
        goNext();
        break;
      case R.id.like:
        toggleLike();
        break;
      case R.id.progress:
        showAnswerCard();
        break;
      case R.id.commit:
        // The commit button opens the submit dialog as cancelable and forced; the timer and the
        // answer flow open it non-cancelable and not forced.
        showSubmitDialog(true, true);
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The player is GONE for questions without video, so only a shown player is resumed.
    if (videoView.getVisibility() == View.VISIBLE) {
      videoView.resume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (videoView.getVisibility() == View.VISIBLE) {
      videoView.pause();
    }
  }

  @Override
  public void setupStatusBar() {
    StatusBarUtils
        .setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"),
            112, true);
  }

  public void releaseVideo() {
    if (null != videoView) {
      videoView.release();
    }
  }

  /**
   * Taps are ignored once the question is answered, so a choice cannot be changed. A multi-choice
   * tap only toggles the selection and refreshes the confirm button; any other type locks in the
   * single tap at once.
   */
  private void onAnswerItemClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view, int position) {
    RenteVelEntity question = presenter.getCurrentQuestion();
    ExerciseAnswerEntity answer = (ExerciseAnswerEntity) adapter.getItem(position);
    if (question == null || answer == null || question.isAnswered()) {
      return;
    }
    if (XPXTApp.getInstance().answerMultiValue.equals(question.getAnswerType())) {
      answer.setSelected(!answer.isSelected());
      answerAdapter.notifyItemChanged(position);
      refreshMultiOkButton(question);
    } else {
      answer.setSelected(true);
      question.setAnswered(true);
      answerAdapter.notifyItemChanged(position);
      refreshCounts();
      // Example: on a non-last question, a correct pick moves on at once; a wrong pick returns if
      // every question is answered, and otherwise opens the non-cancelable submit dialog. On the
      // last question the dialog always opens.
      if (!presenter.isLast()) {
        if (XPXTApp.getInstance().trueValue.equals(answer.getValue())) {
          goNext();
          return;
        }
        if (presenter.isAllAnswered()) {
          return;
        }
      }
      showSubmitDialog(false, false);
    }
  }

  /**
   * Cancel listener of the loading dialog; disposing stops the submit observer from receiving any
   * further events after the user backs out.
   */
  private void onSubmitCancel(DialogInterface dialog) {
    disposeSubmitSubscription();
  }

  private void updateCounts(ExerciseCount counts) throws Exception {
    correctView.setText(String.valueOf(counts.getCorrectCount()));
    errorView.setText(String.valueOf(counts.getWrongCount()));
    // The index is zero-based, so index 0 of 100 questions shows 1/100.
    progressView.setText(String.format("%s/%s", counts.getCurrentIndex() + 1, counts.getTotal()));
  }

  /**
   * Also serves as the retry action. It cancels the old timer and load first and restores the
   * plain title that startCountDown replaces with the countdown text and icon.
   */
  public final void loadExercises() {
    cancelCountDown();
    disposeLoadSubscription();
    titleView.setText("模拟考试");
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        getResources().getDimensionPixelSize(R.dimen.tsp_18));
    titleView.setCompoundDrawables(null, null, null, null);
    statusView.showLoading("正在准备试题");
    ApiClient.create(ExerciseService.class)
        .loadQuestions(presenter.buildQuestionRequest(intentData))
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .map(ResponseMapper::map)
        .map(ListResponseMapper::map)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new ProgressObserver<List<RenteVelEntity>>(this) {
          @Override
          public void onSubscribe(Disposable disposable) {
            // Stored so onDestroy or a new load can cancel it.
            loadDisposable = disposable;
          }

          @Override
          public void onNext(@NonNull List<RenteVelEntity> list) {
            disposeLoadSubscription();
            // The presenter gets the list even when it is empty. The question views are drawn only
            // when it has items, because showQuestion reads the current question without a null
            // check.
            presenter.setExercises(list);
            if (ListUtils.isNotEmpty(list)) {
              statusView.showContent();
              showQuestion();
              refreshCounts();
              refreshLikeIcon();
              // The timer starts only after the first question is on screen.
              startCountDown();
            } else {
              statusView.showEmpty("暂无试题");
            }
          }

          @Override
          public void onError(Throwable e) {
            super.onError(e);
            disposeLoadSubscription();
            // The error view's action reloads the whole list.
            statusView.showError("加载失败", this::retryLoad);
          }

          private void retryLoad(View view) {
            loadExercises();
          }
        });
  }

  public final void refreshCounts() {
    // Tracked in the base activity's composite disposable; an error is only printed, which leaves
    // the old counts on screen.
    getCompositeDisposable().add(
        presenter
            .loadCounts()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::updateCounts, Throwable::printStackTrace));
  }

  @SuppressLint("UseCompatLoadingForDrawables")
  public final void refreshLikeIcon() {
    RenteVelEntity question = presenter.getCurrentQuestion();
    // Uses the chosen icon when the current question's like value equals the app's true value, and
    // the normal icon otherwise or when there is no question.
    Drawable drawable = getDrawable(
        question != null && XPXTApp.getInstance().trueValue
            .equals(question.getLikeValue()) ? R.drawable.icon_exercise_drill_like_choice
            : R.drawable.icon_exercise_drill_like_normal);
    // setCompoundDrawables draws with the drawable's current bounds, so they are set to its
    // natural size first.
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    likeView.setCompoundDrawables(drawable, null, null, null);
  }

  public final void refreshMultiOkButton(RenteVelEntity question) {
    // The confirm button shows only for an unanswered multi-choice question, and it switches to
    // the active style once at least one answer is selected.
    if (question.isAnswered() || !XPXTApp.getInstance().answerMultiValue
        .equals(question.getAnswerType())) {
      multiOkView.setVisibility(View.GONE);
      return;
    }
    multiOkView.setVisibility(View.VISIBLE);
    if (question.getSelectedCount() > 0) {
      multiOkView.setBackgroundResource(R.drawable.shape_477bfa_r100);
    } else {
      multiOkView.setBackgroundResource(R.drawable.shape_cccccc_r100);
    }
  }

  public final void confirmMultiAnswer() {
    RenteVelEntity question = presenter.getCurrentQuestion();
    if (question == null) {
      return;
    }
    // Needs at least one selection. The question then locks, and the whole list rebinds so each
    // row can show right or wrong.
    if (question.getSelectedCount() <= 0) {
      Toast.makeText(getActivity(), "请先选择答案", Toast.LENGTH_SHORT).show();
      return;
    }
    question.setAnswered(true);
    answerAdapter.notifyDataSetChanged();
    refreshCounts();
    // Same routing as a single-choice tap, except that moving on depends on question.isFinished()
    // rather than on one correct value.
    if (!presenter.isLast()) {
      if (question.isFinished()) {
        goNext();
        return;
      }
      if (presenter.isAllAnswered()) {
        return;
      }
    }
    showSubmitDialog(false, false);
  }

  public final void goPrevious() {
    RenteVelEntity question = presenter.getCurrentQuestion();
    if (question == null) {
      return;
    }
    // The first-question check runs before the answered check. Both directions require the current
    // question to be answered, so it cannot be left blank.
    if (presenter.isFirst()) {
      Toast.makeText(getActivity(), "已经是第一题了", Toast.LENGTH_SHORT).show();
      return;
    }
    if (!question.isAnswered()) {
      Toast.makeText(getActivity(), "请先选择答案", Toast.LENGTH_SHORT).show();
      return;
    }
    presenter.movePrevious();
    showQuestion();
    refreshCounts();
    refreshLikeIcon();
  }

  public final void goNext() {
    RenteVelEntity question = presenter.getCurrentQuestion();
    if (question == null) {
      return;
    }
    // Mirror of goPrevious: the last-question check, then the answered check, then the move and
    // the redraw.
    if (presenter.isLast()) {
      Toast.makeText(getActivity(), "已经是最后一题了", Toast.LENGTH_SHORT).show();
      return;
    }
    if (!question.isAnswered()) {
      Toast.makeText(getActivity(), "请先选择答案", Toast.LENGTH_SHORT).show();
      return;
    }
    presenter.moveNext();
    showQuestion();
    refreshCounts();
    refreshLikeIcon();
  }

  public final void showQuestion() {
    // Stops any previous player before the views are reused for the next question.
    releaseVideo();
    RenteVelEntity question = presenter.getCurrentQuestion();
    // Checks true/false first, then multi-choice, and treats any other type value as single
    // choice.
    questionTypeView.setText(
        XPXTApp.getInstance().answerTrueOrFalseValue.equals(question.getAnswerType()) ? "判断题"
            : XPXTApp.getInstance().answerMultiValue
                .equals(question.getAnswerType()) ? "多选题" : "单选题");
    questionContentView.setText(String.format("%s%s", "            ", StringUtils.getOrEmpty(question.getContent())));

    Log.e("VIDEO", "questionEntity.getAnswerVideoUrl():" + question.getAnswerVideoUrl());
    // Without a video URL the player is hidden and the image, if any, is loaded. With one, the
    // image is hidden and a fresh controller is installed.
    if (TextUtils.isEmpty(question.getAnswerVideoUrl())) {
      videoView.setVisibility(View.GONE);
      if (videoView.isPlaying()) videoView.release();
      if (TextUtils.isEmpty(question.getQuestionImageUrl())) {
        questionImageView.setVisibility(View.GONE);
      } else {
        questionImageView.setVisibility(View.VISIBLE);
        // The default image is set first, so the previous question's picture never shows while
        // Glide loads.
        questionImageView.setImageResource(R.drawable.icon_question_img_def);
        com.bumptech.glide.Glide.with(getActivity())
            .load(question.getQuestionImageUrl())
            .placeholder(R.drawable.icon_question_img_def)
            .error(R.drawable.icon_question_img_def)
            .dontAnimate()
            .dontTransform()
            .into(new CustomTarget<Drawable>() {
              @Override
              public void onLoadFailed(@Nullable Drawable placeholder) {
                questionImageView.setImageResource(R.drawable.icon_question_img_def);
              }

              @Override
              public void onResourceReady(
                  @NonNull Drawable resource,
                  @Nullable com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                int screenWidth = ScreenUtils.getScreenWidth(getActivity());
                // The height keeps the image's aspect ratio at the screen width minus 40dp.
                // Example: a 1080px screen, 40dp as 120px, and a 400x300 drawable give
                // (1080-120)*300/400 = 720px.
                int screenHeight =
                    (screenWidth - ScreenUtils.dp2px(getActivity(), 40)) * resource
                        .getMinimumHeight() / resource
                        .getMinimumWidth();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) questionImageView
                    .getLayoutParams();
                // Resized only when the view already has layout params; the cast expects a
                // FrameLayout parent.
                if (layoutParams != null) {
                  layoutParams.height = screenHeight;
                  questionImageView.setLayoutParams(layoutParams);
                }
                questionImageView.setImageDrawable(resource);
              }

              @Override
              public void onLoadCleared(@Nullable Drawable placeholder) {
              }
            });
      }
    } else {
      questionImageView.setVisibility(View.GONE);
      videoView.setVisibility(View.VISIBLE);
      // The old player is released and its controller removed before the new controller and URL
      // are set.
      videoView.release();
      videoView.setVideoController(null);
      StandardVideoController controller = new StandardVideoController(getActivity());
      controller.setEnableOrientation(false);
      controller.addDefaultControlComponent(StringUtils.getOrEmpty(question.getTitle()), false);
      controller.setEnableInNormal(true);
      // 关闭滑动手势
      controller.setGestureEnabled(false);
      // 设置是否自适应刘海
      controller.setAdaptCutout(false);
      // 设置关闭屏幕双击功能
      controller.setDoubleTapTogglePlayEnabled(false);
      videoView.setVideoController(controller);
      videoView.setUrl(question.getAnswerVideoUrl());
      videoView.setPlayerFactory(ExoMediaPlayerFactory.create());

    }
    // The adapter takes the question along with its answers, because row styling reads the
    // question's type and answered state.
    answerAdapter.setQuestion(question.getAnswers(), question);
    refreshMultiOkButton(question);
    // The next and previous buttons use the dimmed style at the ends of the list.
    nextView.setBackgroundResource(presenter.isLast() ? R.drawable.shape_cccccc_r100
        : R.drawable.shape_477bfa_r100);
    preView.setBackgroundResource(
        presenter.isFirst() ? R.drawable.shape_cccccc_outline_r100
            : R.drawable.shape_477bfa_outline_r100);
    preView.setTextColor(presenter.isFirst() ? 0xFFCCCCCC : 0xFF477BFA);
    if (question.isAnswered()) {
      answerLayout.setVisibility(View.VISIBLE);
      // getResultTexts must return at least two entries: the first goes to the correct-answer view
      // and the second to the user's-answer view.
      String[] results = question.getResultTexts();
      trueValueView.setText(results[0]);
      yourAnswerView.setText(results[1]);
    } else {
      answerLayout.setVisibility(View.GONE);
    }
  }

  public final void showAnswerCard() {
    if (null != videoView && videoView.isPlaying()) {
      videoView.pause();
    }
    // The popup gets refreshLikeIcon as a callback, so a like changed there also updates the icon
    // here.
    new AnswerCardPopup(this).show(presenter.getAnsweredCount()
        , presenter.getCurrentQuestion()
        , presenter.getWrongCount()
        , intentData.getExamId()
        , intentData.getSubjectId()
        , this::refreshLikeIcon);
  }

  /**
   * Dismisses any earlier dialog so at most one is open, and it receives submitAnswers as its
   * submit callback.
   */
  public final void showSubmitDialog(boolean cancelable, boolean forced) {
    if (null != videoView && videoView.isPlaying()) {
      videoView.pause();
    }
    ToastUtils.dismissDialog(answerCardDialog);
    answerCardDialog = new AnswerCardDialog(this);
    answerCardDialog.setCancelable(cancelable);
    answerCardDialog.show(presenter.getAnsweredCount()
        , presenter.getRemainingTime()
        , forced
        , this::submitAnswers);
  }

  @SuppressLint("UseCompatLoadingForDrawables,SetTextI18n")
  public final void startCountDown() {
    // Cancelling first means repeated loads never leave two timers writing the title.
    cancelCountDown();
    Drawable drawable = getDrawable(R.drawable.icon_test_dowm_time);
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    titleView.setCompoundDrawables(drawable, null, null, null);
    titleView.setText("倒计时 45:00");
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        getResources().getDimensionPixelSize(R.dimen.tsp_16));
    // A fixed 45-minute exam ticking once a second. Each tick stores the remaining milliseconds in
    // the presenter, where the submit dialog reads them back.
    countDownTimer = new CountDownTimer(45 * 60 * 1000L, 1000L) {
      @Override
      public void onTick(long millisUntilFinished) {
        presenter.setRemainingTime(millisUntilFinished);
        // Whole seconds are formatted; for example 125000 ms left gives 125.
        String time = TimeUtils.format(millisUntilFinished / 1000L);
        titleView.setText(String.format("倒计时 %s", time));
        if (null != answerCardDialog && answerCardDialog.isShowing()) {
          answerCardDialog.updateRemainingTime(presenter
              .getRemainingTime());
        }
      }

      @Override
      public void onFinish() {
        titleView.setText("倒计时 00:00");
        presenter.setRemainingTime(0);
        // When time runs out, the dialog opens non-cancelable and not forced.
        showSubmitDialog(false, false);
      }
    };
    countDownTimer.start();
  }

  public final void submitAnswers(long remainingTime) {
    if (null != videoView && videoView.isPlaying()) {
      videoView.pause();
    }
    // Cancels any earlier submit so only one request runs; the loading dialog's cancel listener
    // disposes this one.
    disposeSubmitSubscription();
    LoadingDialog.show(this).showMessage("正在交卷", this::onSubmitCancel);
    ApiClient.create(ExerciseService.class)
        .submit(presenter.buildSubmitRequest(intentData, 45 * 60 * 1000 - remainingTime))
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .map(ResponseMapper::map)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new ProgressObserver<String>(this) {

          @Override
          public void onSubscribe(Disposable disposable) {
            submitDisposable = disposable;
          }

          @Override
          public void onNext(@NonNull String s) {
            disposeSubmitSubscription();
            LoadingDialog.dismiss();
            // The activity finishes through the success toast's callback.
            ToastUtils.showSuccess(TestQuestionActivity.this.getActivity(), "交卷成功", TestQuestionActivity.this::finish);
          }

          @Override
          public void onError(Throwable e) {
            super.onError(e);
            disposeSubmitSubscription();
            // The base observer handles the error first; then the subscription is cleared and the
            // loading dialog hidden.
            LoadingDialog.dismiss();
          }
        });
  }

  public final void toggleLike() {
    RenteVelEntity question = presenter.getCurrentQuestion();
    if (question == null) {
      return;
    }

    // Ignores taps while a like request is pending; SubmitObserver clears the field on success or
    // error.
    if (checkDisposable != null && !checkDisposable.isDisposed()) {
      return;
    }

    // A liked question is unliked, and any other is liked; isLike records the target state that
    // the observer writes back after success.
    Observable observable;
    boolean isLike;
    if (XPXTApp.getInstance().trueValue.equals(question.getLikeValue())) {
      observable = ApiClient.create(ExerciseApi.class)
          .unlike(presenter.buildLikeRequest(question));
      isLike = false;
    } else {
      observable = ApiClient.create(ExerciseApi.class)
          .like(presenter.buildLikeRequest(question));
      isLike = true;
    }
    observable
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .map(ResponseMapper::map)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new SubmitObserver(this, this, question, isLike));
  }

  /**
   * The dispose helpers can be called repeatedly and always null the field, which is how the
   * pending-request checks see that nothing is running.
   */
  public final void disposeSubmitSubscription() {
    if (submitDisposable != null && !submitDisposable.isDisposed()) {
      submitDisposable.dispose();
    }
    submitDisposable = null;
  }

  public final void disposeCheckSubscription() {
    if (checkDisposable != null && !checkDisposable.isDisposed()) {
      checkDisposable.dispose();
    }
    checkDisposable = null;
  }

  public final void disposeLoadSubscription() {
    if (loadDisposable != null && !loadDisposable.isDisposed()) {
      loadDisposable.dispose();
    }
    loadDisposable = null;
  }

  /**
   * Safe to call repeatedly, so startCountDown, loadExercises and onDestroy call it without
   * checking.
   */
  public final void cancelCountDown() {
    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
  }

  /**
   * Binds one answer row; it uses the outer activity's drawables and needs currentQuestion set
   * through setQuestion.
   */
  public class AnswerAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {

    public RenteVelEntity currentQuestion;

    public AnswerAdapter() {
      super(R.layout.item_exercise_drill_answer2);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void convert(BaseViewHolderEx helper, ExerciseAnswerEntity answer) {
      TextView textView = helper.getView(R.id.answer_item);
      // A selected answer gets the wrong style when its value is not the correct value and either
      // the question is not multi-choice or it is an answered multi-choice. So before
      // confirmation, every multi-choice selection shows the right style.
      if (answer.isSelected()) {
        if ((XPXTApp.getInstance().answerMultiValue.equals(currentQuestion.getAnswerType())
            && currentQuestion.isAnswered() && !XPXTApp.getInstance().trueValue
            .equals(answer.getValue())) || (!XPXTApp.getInstance().answerMultiValue
            .equals(currentQuestion.getAnswerType()) && !XPXTApp.getInstance().trueValue
            .equals(answer.getValue()))) {
          Drawable drawable = getDrawable(R.drawable.icon_answer_false);
          drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
          textView.setCompoundDrawables(drawable, null, null, null);
          textView.setText(StringUtils.getOrEmpty(answer.getContent()));
          helper.getItemView().setBackgroundResource(R.drawable.shape_answer_false_bg);
        } else {
          Drawable drawable = getDrawable(R.drawable.icon_answer_true);
          drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
          textView.setCompoundDrawables(drawable, null, null, null);
          textView.setText(StringUtils.getOrEmpty(answer.getContent()));
          helper.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
        }
      } else {
        // Unselected rows show the prefix and the content, so a prefix A and content Yes give
        // A、Yes; selected rows show only the content after the icon.
        textView.setCompoundDrawables(null, null, null, null);
        textView.setText(String
            .format("%s、%s", StringUtils.getOrEmpty(answer.getPrefix()), StringUtils.getOrEmpty(answer.getContent())));
        helper.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
      }
    }

    public void setQuestion(List<ExerciseAnswerEntity> answers, RenteVelEntity question) {
      super.setList(answers);
      currentQuestion = question;
    }
  }
}
