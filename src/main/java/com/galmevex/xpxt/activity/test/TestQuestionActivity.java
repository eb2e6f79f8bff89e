/*
 * Runs a timed mock exam screen. It loads a question list from ExamApi, hands it to
 * RenteVelViewModel, shows one question at a time with its image or video and answer rows, and
 * starts a 45-minute countdown. Taps go through onAnswerClick or confirmMultiAnswer. These mark
 * the question answered and refresh the counts, then either move on, stay put when
 * recordErrorAndCheckPass returns true, or open the submit dialog. That dialog calls submitExam
 * with the time left, which posts the result and finishes the activity after success. Three
 * Disposable fields track the load, like and commit requests so each can be cancelled, and the
 * timer writes the remaining time into the view model for the dialog to read.
 */
package com.galmevex.xpxt.activity.test;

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

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.model.test.TestQuestionIntentData;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import app.api.ExamApi;
import app.api.PracticeApi;
import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import app.exercise.dialog.AnswerSheetDialog;
import app.exercise.dialog.CommitResultDialog;
import app.exercise.RenteVelViewModel;
import com.brinenix.hf.xpxt.net.json.test.TestJson;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import app.statusbar.StatusBarUtils;
import app.util.DateUtils;
import app.util.DialogUtils;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

import com.bumptech.glide.request.target.CustomTarget;
import io.reactivex.disposables.Disposable;

import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

import java.util.List;

/**
 * Activity hosting the exam; the view fields are bound once in onCreate and are then read by the
 * display methods, which assume they are non-null.
 */
public class TestQuestionActivity extends BaseActivity implements View.OnClickListener{

   public TextView titleView;
   public TextView questionTypeView;
   public TextView questionContentView;
   public ImageView questionImageView;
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
   public VideoView videoView;

   /**
    * Read from the intent or the saved state in onCreate and saved again in onSaveInstanceState;
    * feeds buildSubjectBody, buildSubmitBody and the answer sheet.
    */
   public TestQuestionIntentData intentData;
   /**
    * Null whenever no countdown is running; cancelTimer cancels it and resets it to null.
    */
   public CountDownTimer countDownTimer;
   /**
    * Each Disposable field is null when its request is idle; the dispose helpers below cancel it
    * and set it back to null.
    */
   public Disposable loadDisposable;
   /**
    * Besides cancelling, likeQuestion uses a live value here to ignore taps while a collect
    * request is in flight.
    */
   public Disposable likeDisposable;
   public RenteVelViewModel viewModel;
   public Disposable commitDisposable;
   /**
    * Kept so that a new dialog can dismiss the previous one, and so that the timer can push the
    * remaining time into it while it is showing.
    */
   public CommitResultDialog submitDialog;

   /**
    * Stores the data under "t_extra_data", the same key that onCreate and onSaveInstanceState use;
    * the log line prints "null" when no data is given.
    */
   public static Intent createIntent(Context context, TestQuestionIntentData intentData){
      Log.e("Test","intentData:"+(intentData == null ? "null" : intentData.toString()));
      Intent intent = new Intent(context, TestQuestionActivity.class);
       intent.putExtra("t_extra_data", intentData);
      return intent;
   }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
       // The commit button opens the submit dialog as cancelable with continuing allowed, whereas
       // the automatic openings after answering or timeout pass false for both.
       switch (v.getId()){
          case R.id.multi_ok:
             confirmMultiAnswer();
             break;
          case R.id.pre:
             previousQuestion();
             break;
          case R.id.next:
             nextQuestion();
             break;
          case R.id.like:
             likeQuestion();
             break;
          case R.id.progress:
             showAnswerCard();
             break;
          case R.id.commit:
             showSubmitDialog(true, true);
             break;
       }
    }

    @Override
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
       // The video view gets the back press first; the activity only goes back when the VideoView
       // does not handle it itself.
       if ((videoView == null || !videoView.onBackPressed())) {
          super.onBackPressed();
       }
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#ffffffff"),
                112, true);
    }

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
       // Change, add, remove and move animations are turned off, so notifyItemChanged after an
       // answer tap redraws the row at once.
       RecyclerView.ItemAnimator animator = answerRecyclerView.getItemAnimator();
       if (animator instanceof DefaultItemAnimator) {
          ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
          ((DefaultItemAnimator) animator).setAddDuration(0);
          ((DefaultItemAnimator) animator).setRemoveDuration(0);
          ((DefaultItemAnimator) animator).setChangeDuration(0);
          ((DefaultItemAnimator) animator).setMoveDuration(0);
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

       // Row taps go to onAnswerClick, which applies the single or multiple choice rules.
       answerAdapter.setOnItemClickListener(this::onAnswerClick);
       viewModel = (RenteVelViewModel) createViewModel(RenteVelViewModel.class);

       Intent intent = getIntent();
       // After recreation the saved copy is used instead of the launching intent's extra.
       intentData = savedInstanceState == null
               ? intent.getParcelableExtra("t_extra_data")
               : savedInstanceState.getParcelable("t_extra_data");

       // Must run after intentData is set, because buildSubjectBody reads it for the request.
       loadQuestions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
       // Stops a pending submit, the countdown and a pending load, and frees the player, so no
       // callback touches the views after destruction.
       disposeCommit();
       cancelTimer();
       disposeLoad();
       releaseVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
       // The video view is only visible when the current question has a video URL (see
       // showQuestion), so this pauses only real playback.
       if (videoView.getVisibility() == View.VISIBLE) {
          videoView.pause();
       }
    }

    @Override
    public void onResume() {
        super.onResume();
       if (videoView.getVisibility() == View.VISIBLE) {
          videoView.resume();
       }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       outState.putParcelable("t_extra_data", intentData);
    }

   /**
    * Answered questions are locked: taps are ignored once isAnswered is set, and also when there
    * is no current exercise or row item.
    */
   private void onAnswerClick(BaseQuickAdapter<?, ?> adapter, View itemView, int position){
      RenteVelEntity entity = viewModel.getCurrentExercise();
      ExerciseAnswerEntity answer = (ExerciseAnswerEntity) adapter.getItem(position);
      if(entity == null || answer == null || entity.isAnswered()){
         return;
      }
      if(XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType())){
         answer.setChoice(!answer.isChoice());
         answerAdapter.notifyItemChanged(position);
         updateMultiOkButton(entity);
      } else {
         // A single choice answers the question at once; a right answer moves on to the next one
         answer.setChoice(true);
         entity.setAnswered(true);
         answerAdapter.notifyItemChanged(position);
         loadCount();
         // On the last question any single answer, right or wrong, leads straight to the submit
         // dialog.
         if (!viewModel.isAtLast()) {
            if (XPXTApp.getConfig().trueValue.equals(answer.getIsTrue())) {
               nextQuestion();
               return;
            }
            // When this returns true the screen stays on the question with its result shown;
            // otherwise it falls through to a submit dialog that can be neither cancelled nor
            // continued. For example, a wrong answer on question 3 of 100 opens that dialog if the
            // call returns false.
            if (viewModel.recordErrorAndCheckPass()) {
               return;
            }
         }
         showSubmitDialog(false, false);
      }
   }
   /**
    * Confirms a multiple choice selection, then follows the same move-on, stay or submit rules as
    * a single choice, using entity.isCorrect() for the verdict.
    */
   public final void confirmMultiAnswer() {
      RenteVelEntity entity = viewModel.getCurrentExercise();
      if (entity == null){
         return;
      }
      // A multiple choice can only be confirmed once countChosenAnswers() is above zero. The
      // button background in updateMultiOkButton follows the same test.
      if (entity.countChosenAnswers() <= 0) {
         Toast.makeText(getActivity(), "请先选择答案", Toast.LENGTH_SHORT).show();
         return;
      }
      entity.setAnswered(true);
      // Refreshes every row rather than one, because each chosen row's look depends on
      // question.isAnswered in AnswerAdapter.convert.
      answerAdapter.notifyDataSetChanged();
      loadCount();
      if (!viewModel.isAtLast()) {
         if (entity.isCorrect()) {
            nextQuestion();
            return;
         }
         if (viewModel.recordErrorAndCheckPass()) {
            return;
         }
      }
      showSubmitDialog(false, false);
   }
   /**
    * Moves forward only when the current question is answered and is not the last; it then redraws
    * the question, the counts and the like icon for the new position.
    */
   public final void nextQuestion(){
      RenteVelEntity entity = viewModel.getCurrentExercise();
      if (entity == null) {
         return;
      }
      if (viewModel.isAtLast()) {
         Toast.makeText(getActivity(), "已经是最后一题了", Toast.LENGTH_SHORT).show();
         return;
      }
      if (!entity.isAnswered()) {
         Toast.makeText(getActivity(), "请先选择答案", Toast.LENGTH_SHORT).show();
         return;
      }
      viewModel.nextQuestion();
      showQuestion();
      loadCount();
      updateLikeIcon();
   }
   /**
    * Mirrors nextQuestion. Going back also needs the current question answered, so an open
    * question cannot be left in either direction.
    */
   public final void previousQuestion(){
      RenteVelEntity entity = viewModel.getCurrentExercise();
      if (entity == null) {
         return;
      }
      if (viewModel.isAtFirst()) {
         Toast.makeText(getActivity(), "已经是第一题了", Toast.LENGTH_SHORT).show();
         return;
      }
      if (!entity.isAnswered()) {
         Toast.makeText(getActivity(), "请先选择答案", Toast.LENGTH_SHORT).show();
         return;
      }
      viewModel.previousQuestion();
      showQuestion();
      loadCount();
      updateLikeIcon();
   }

   /**
    * The progress text is one-based: index 0 of 100 questions shows "1/100". The throws clause
    * lets the method serve as the subscribe consumer in loadCount.
    */
   private void showCount(ExerciseCount currentData) throws Exception{
      correctView.setText(String.valueOf(currentData.getTrueNum()));
      errorView.setText(String.valueOf(currentData.getFalseNum()));
      progressView.setText(String.format("%s/%s", currentData.getCurrentIndex() + 1, currentData.getTotalNum()));
   }
   public void releaseVideo(){
      if (videoView != null) {
         videoView.release();
      }
   }

   /**
    * Resets any timer and pending load, puts the title back to its plain heading without the clock
    * icon, then fetches on the io thread, extracts the response and parses it into RenteVelEntity
    * items before returning to the main thread.
    */
   public final void loadQuestions(){
      cancelTimer();
      disposeLoad();
      titleView.setText("模拟考试");
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_18));
      titleView.setCompoundDrawables(null, null, null, null);
      statusView.showLoading("正在准备试题");
      RetrofitClient.createService(ExamApi.class)
            .listMockQuestions(viewModel.buildSubjectBody(intentData))
            .subscribeOn(Schedulers.io())
            .map(ResponseMapper::extract)
            .map(TestJson::parserTestQuestionList)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ObserverAdapter<List<RenteVelEntity>>(this) {

        // Used by the error view's retry action; it reruns loadQuestions, which disposes the old
        // load first.
        private void retry(View view){loadQuestions();}

               @Override
        public void onNext(@NonNull List<RenteVelEntity> exerciseList) {
           disposeLoad();
           // The list is handed to the view model before the empty check, so an empty result still
           // replaces any earlier exercises.
           viewModel.initExercises(exerciseList);
           if (ListUtils.isNotEmpty(exerciseList)) {
              statusView.hide();
              showQuestion();
              loadCount();
              updateLikeIcon();
              // The countdown only starts for a non-empty list, so an empty exam never gets a
              // timer.
              startCountdown();
           } else {
              statusView.showEmpty("暂无试题");
           }
        }

        @Override
        public void onError(Throwable e) {
           super.onError(e);
           disposeLoad();
           statusView.showError("加载失败", this::retry);
        }

        @Override
        public void onSubscribe(Disposable disposable) {
           // Stored so that disposeLoad and onDestroy can cancel the request.
           loadDisposable = disposable;
        }
      });
   }
   /**
    * Builds the counts off the main thread and shows them with showCount. The subscription goes
    * into the activity's disposable container, and errors are only printed.
    */
   public final void loadCount(){
      getDisposable().add(viewModel.createExerciseCountObservable()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(TestQuestionActivity.this::showCount, Throwable::printStackTrace));
   }

   @SuppressLint("UseCompatLoadingForDrawables")
   public final void updateLikeIcon() {
    RenteVelEntity entity = viewModel.getCurrentExercise();
    boolean collected = entity != null
            && XPXTApp.getConfig().trueValue.equals(entity.getIsCollected());
    Drawable likeIcon = getDrawable(collected
            ? R.drawable.icon_exercise_drill_like_choice
            : R.drawable.icon_exercise_drill_like_normal);
    likeIcon.setBounds(0, 0, likeIcon.getMinimumWidth(), likeIcon.getMinimumHeight());
    likeView.setCompoundDrawables(likeIcon, null, null, null);
   }
   /**
    * The confirm button is visible only for an unanswered multiple choice question. It is blue
    * once at least one answer is chosen and grey before that.
    */
   public final void updateMultiOkButton(RenteVelEntity entity) {
    if (!entity.isAnswered()
            && XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType())) {
        multiOkView.setVisibility(View.VISIBLE);
       if (entity.countChosenAnswers() > 0) {
          multiOkView.setBackgroundResource(R.drawable.shape_477bfa_r100);
       } else {
        multiOkView.setBackgroundResource(R.drawable.shape_cccccc_r100);
       }
    } else {
       multiOkView.setVisibility(View.GONE);
    }
   }

   /**
    * Reads the current exercise without a null check. Its callers reach it only after
    * initExercises got a non-empty list, or after a null check in nextQuestion or
    * previousQuestion.
    */
   public final void showQuestion() {
    releaseVideo();
    RenteVelEntity entity = viewModel.getCurrentExercise();
    // The type label comes from comparing the question type with the configured values; any type
    // other than true-or-false or multiple is labelled single choice.
    if(XPXTApp.getConfig().answerTrueOrFalseValue.equals(entity.getQuestionType())){
       questionTypeView.setText("判断题");
    } else if(XPXTApp.getConfig().answerMultiValue.equals(entity.getQuestionType())) {
       questionTypeView.setText("多选题");
    }else {
       questionTypeView.setText("单选题");
    }
    // Leading blanks leave room for the question type label
    questionContentView.setText(String.format("%s%s", "            ", StringUtils.orEmpty(entity.getName())));
    Log.e("VIDEO","questionEntity.getAnswerVideoUrl():"+entity.getAnswerVideoUrl());
    // Questions without a video URL show an optional image; otherwise the image is hidden and the
    // player is set up instead.
    if (TextUtils.isEmpty(entity.getAnswerVideoUrl())) {
       videoView.setVisibility(View.GONE);
       if (videoView.isPlaying()) {
          videoView.release();
       }
       if (TextUtils.isEmpty(entity.getQuestionImgUrl())) {
          questionImageView.setVisibility(View.GONE);
       } else {
          questionImageView.setVisibility(View.VISIBLE);
          // The default image is set before loading so that the previous question's picture is not
          // shown while the new one loads.
          questionImageView.setImageResource(R.drawable.icon_question_img_def);
          Glide.with(getActivity())
                  .load(entity.getQuestionImgUrl())
                  .placeholder(R.drawable.icon_question_img_def)
                  .error(R.drawable.icon_question_img_def)
                  .dontAnimate()
                  .dontTransform()
                  .into(new CustomTarget<Drawable>() {
                     @Override
                     public void onLoadCleared(@Nullable Drawable drawable) {

                     }

                     @Override
                     public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // Scale the image height to the available width
                        int height = (ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dp2px(getActivity(), 40)) * resource.getMinimumHeight() / resource.getMinimumWidth();
                        // The cast relies on the image view sitting in a FrameLayout.
                        FrameLayout.LayoutParams questionImageLayoutParams = (FrameLayout.LayoutParams) questionImageView.getLayoutParams();
                        if (questionImageLayoutParams != null) {
                           questionImageLayoutParams.height = height;
                           questionImageView.setLayoutParams(questionImageLayoutParams);
                        }
                        questionImageView.setImageDrawable(resource);

                     }

                     @Override
                     public void onLoadFailed(@Nullable Drawable drawable) {
                        questionImageView.setImageResource(R.drawable.icon_question_img_def);
                     }
                  });
       }
    } else {
       questionImageView.setVisibility(View.GONE);
       videoView.setVisibility(View.VISIBLE);
       // The previous question's playback and controller are cleared before a new controller is
       // built. The URL and player factory are only set here, so playback is not started by this
       // method.
       videoView.release();
       videoView.setVideoController(null);
       final StandardVideoController controller = new StandardVideoController(getActivity());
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
    // The adapter gets the exercise as well as its answers, because convert needs the question
    // type and answered state.
    answerAdapter.setData(entity.getAnswerList(), entity);
    updateMultiOkButton(entity);
    // The next button turns grey on the last question, and the previous button turns grey (outline
    // and text) on the first.
    nextView.setBackgroundResource(viewModel.isAtLast() ? R.drawable.shape_cccccc_r100 : R.drawable.shape_477bfa_r100);
    preView.setBackgroundResource(viewModel.isAtFirst() ? R.drawable.shape_cccccc_outline_r100 : R.drawable.shape_477bfa_outline_r100);
    preView.setTextColor(viewModel.isAtFirst() ? 0xFFCCCCCC : 0xFF477BFA);
    // For answered questions the summary shows element 0 of getAnswerNames in trueValueView and
    // element 1 in yourAnswerView.
    if (entity.isAnswered()) {
       answerLayout.setVisibility(View.VISIBLE);
       String[] answerNames = entity.getAnswerNames();
       trueValueView.setText(answerNames[0]);
       yourAnswerView.setText(answerNames[1]);
    } else {
       answerLayout.setVisibility(View.GONE);
    }
   }

   /**
    * Pauses the video, then opens the answer sheet with the full list, the current exercise and
    * index, and the subject and driving type from intentData; updateLikeIcon is passed as the
    * callback.
    */
   public final void showAnswerCard() {
    if (videoView != null && videoView.isPlaying()) videoView.pause();
      new AnswerSheetDialog(this)
              .showSheet(
                      viewModel.getExerciseList(),
                      viewModel.getCurrentExercise(),
                      viewModel.getCurrentIndex(),
                      intentData.getSubject(),
                      intentData.getDrivingType(),
              this::updateLikeIcon);
   }
   /**
    * Only one submit dialog exists at a time, because any previous one is dismissed first. The
    * dialog gets the time left from the view model and calls submitExam with a remaining time.
    */
   public final void showSubmitDialog(boolean cancelable, boolean allowContinue) {
      if (videoView != null && videoView.isPlaying()) {
         videoView.pause();
      }
      DialogUtils.dismiss(submitDialog);
      submitDialog = new CommitResultDialog(this);
      submitDialog.setCancelable(cancelable);
      submitDialog.showWithData(
              viewModel.getExerciseList(),
              viewModel.getTimeLimit(),
              allowContinue,
              this::submitExam);
   }

   /**
    * Cancelling the loading dialog drops the pending submit request.
    */
   private void onSubmitCancel(DialogInterface dialog) {
      disposeCommit();
   }

   /**
    * Posts the exam result. Success shows a message whose OK finishes the activity; on error only
    * the loading dialog closes, so the exam stays open.
    */
   public final void submitExam(long leftTime){
    if (videoView != null && videoView.isPlaying()) {
        videoView.pause();
    }
       disposeCommit();
       LoadingDialog.build(this).show("正在交卷", this::onSubmitCancel);
       // The time used is the full exam time minus the time left
       RetrofitClient.createService(ExamApi.class)
             .addExam(viewModel.buildSubmitBody(intentData, 45 * 60 * 1000L - leftTime))
             .subscribeOn(Schedulers.io())
             .map(ResponseMapper::extract)
             .observeOn(AndroidSchedulers.mainThread())
         .subscribe(new ObserverAdapter<String>(this){
        @Override
        public void onNext(@NonNull String data) {
           disposeCommit();
           LoadingDialog.dis();
           DialogUtils.showMessage(getActivity(), "交卷成功", new MsgDialog.BtnClickCallBack() {
              @Override
              public void ok() {
                 finish();
              }
           });
        }

        @Override
        public void onError(Throwable e) {
           super.onError(e);
           disposeCommit();
           LoadingDialog.dis();
        }

        @Override
        public void onSubscribe(Disposable disposable) {
           // Stored so that disposeCommit can cancel the request from onSubmitCancel, from a new
           // submit or from onDestroy.
           commitDisposable = disposable;
        }
     });

   }

   @SuppressLint("UseCompatLoadingForDrawables,SetTextI18n")
   public final void startCountdown() {
      cancelTimer();
      Drawable timeIcon = getDrawable(R.drawable.icon_test_dowm_time);
      timeIcon.setBounds(0, 0, timeIcon.getMinimumWidth(), timeIcon.getMinimumHeight());
      titleView.setCompoundDrawables(timeIcon, null, null, null);
      titleView.setText("倒计时 45:00");
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
      countDownTimer = new CountDownTimer(45 * 60 * 1000, 1000) {
         @Override
         public void onTick(long millisUntilFinished) {
            // Each tick writes the remaining milliseconds into the view model, which
            // showSubmitDialog and the open dialog read.
            viewModel.setTimeLimit(millisUntilFinished);
            String leftTime = DateUtils.formatSeconds(millisUntilFinished / 1000);
            titleView.setText(String.format("倒计时 %s", leftTime));
            if (submitDialog != null && submitDialog.isShowing()) {
               submitDialog.updateCountdown(viewModel.getTimeLimit());
            }
         }
         @Override
         public void onFinish() {
            titleView.setText("倒计时 00:00");
            // At zero the time left is cleared and a submit dialog opens that can be neither
            // cancelled nor continued, which ends the exam.
            viewModel.setTimeLimit(0);
            showSubmitDialog(false, false);
         }
      };
      countDownTimer.start();
   }

   /**
    * Nulling the field after disposing lets the null checks elsewhere treat the request as idle.
    */
   public final void disposeCommit(){
      if (commitDisposable != null && !commitDisposable.isDisposed()) {
         commitDisposable.dispose();
      }
      commitDisposable = null;
   }
   /**
    * Called from the like request's callbacks to clear the in-flight guard used by likeQuestion.
    */
   public final void disposeLike(){
      if (likeDisposable != null && !likeDisposable.isDisposed()) {
         likeDisposable.dispose();
      }
      likeDisposable = null;
   }
   public final void disposeLoad(){
      if (loadDisposable != null && !loadDisposable.isDisposed()) {
         loadDisposable.dispose();
      }
      loadDisposable = null;
   }
   public final void cancelTimer(){
      if (countDownTimer != null) {
         countDownTimer.cancel();
         countDownTimer = null;
      }
   }

   /**
    * Toggles the collected state of the current question, sending an add or cancel request
    * according to whether isCollected currently equals the true value. Taps while a request is
    * pending are ignored.
    */
   public final void likeQuestion(){
      RenteVelEntity entity = viewModel.getCurrentExercise();
      if (entity == null || likeDisposable != null && !likeDisposable.isDisposed()) {
         return;
      }
      final boolean collect = !XPXTApp.getConfig().trueValue.equals(entity.getIsCollected());
      (collect
              ? RetrofitClient.createService(PracticeApi.class).addCollection(viewModel.buildQuestionBody(entity))
              : RetrofitClient.createService(PracticeApi.class).cancelCollection(viewModel.buildQuestionBody(entity)))
              .subscribeOn(Schedulers.io())
              .map(ResponseMapper::extract)
              .observeOn(AndroidSchedulers.mainThread())
         .subscribe(new ObserverAdapter<String>(this){
            @Override
            public void onNext(@NonNull String s) {
               disposeLike();
               // Updates the entity captured at tap time, so the right question is marked even if
               // the user has moved on. On error the state stays unchanged.
               entity.setIsCollected(collect ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
               updateLikeIcon();
            }

            @Override
            public void onError(Throwable e) {
               super.onError(e);
               disposeLike();
            }

            @Override
            public void onSubscribe(Disposable disposable) {
               likeDisposable = disposable;
            }
        });


   }

   /**
    * Renders the answer rows of one question. The question field must be set through setData,
    * because convert reads its type and answered state.
    */
   public class AnswerAdapter extends BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {

      public RenteVelEntity question;
      public AnswerAdapter(){
         super(R.layout.item_exercise_drill_answer2);
      }
      @Override
      @SuppressLint("UseCompatLoadingForDrawables")
      public void convert(BaseViewHolderEx helper, ExerciseAnswerEntity item) {
         TextView answerText = helper.getView(R.id.answer_item);
         // An unchosen row shows "serial、content" on a plain background. A chosen row shows a true
         // or false icon and background: single choice follows the item's isTrue, while multiple
         // choice follows isTrue only once confirmed. For example, after confirming A (correct)
         // and C (wrong), A shows true and C shows false.
         if (item.isChoice()) {
            // Before a multiple choice is confirmed, every chosen answer is shown as marked
            boolean isMulti = XPXTApp.getConfig().answerMultiValue.equals(question.getQuestionType());
            boolean showAsTrue = isMulti
                    ? !question.isAnswered() || XPXTApp.getConfig().trueValue.equals(item.getIsTrue())
                    : XPXTApp.getConfig().trueValue.equals(item.getIsTrue());
            if (showAsTrue) {
               Drawable drawable = TestQuestionActivity.this.getDrawable(R.drawable.icon_answer_true);
               drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
               answerText.setCompoundDrawables(drawable, null, null, null);
               answerText.setText(StringUtils.orEmpty(item.getAnswerContent()));
               helper.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
            } else {
               Drawable drawable = TestQuestionActivity.this.getDrawable(R.drawable.icon_answer_false);
               drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
               answerText.setCompoundDrawables(drawable, null, null, null);
               answerText.setText(StringUtils.orEmpty(item.getAnswerContent()));
               helper.getItemView().setBackgroundResource(R.drawable.shape_answer_false_bg);
            }
         } else {
            answerText.setCompoundDrawables(null, null, null, null);
            answerText.setText(String.format("%s、%s", StringUtils.orEmpty(item.getSerialNumber()), StringUtils.orEmpty(item.getAnswerContent())));
            helper.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
         }
      }

      /**
       * Replaces the rows and stores the question they belong to, which convert uses for each row.
       */
      public void setData(List<ExerciseAnswerEntity> list, RenteVelEntity question){
         super.setList(list);
         this.question = question;
      }
   }

}
