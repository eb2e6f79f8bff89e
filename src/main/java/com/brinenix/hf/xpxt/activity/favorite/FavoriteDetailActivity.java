/*
 * Shows one favorited question at a time with its answer options, correct answer and explanation,
 * and lets the user step to neighbouring favorites and toggle the favorite mark. onCreate takes a
 * question id from the intent or the saved state. loadQuestion then fetches the favorite list on
 * an IO thread, gives it and the id to the QuestionViewModel, and fetches the current question,
 * which becomes questionEntity and is drawn by showQuestion. Previous/next loads and like toggles
 * report back through QuestionLoadObserver and LikeObserver, which write into this activity's
 * public questionEntity, loadSubscription and likeSubscription fields. Each subscription field
 * also acts as an in-flight lock: new previous/next or like requests are skipped while its
 * disposable is live.
 */
package com.brinenix.hf.xpxt.activity.favorite;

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

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.StatusView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import d.j.a.a.g.ListUtils;
import d.j.a.a.g.ScreenUtils;
import d.j.a.a.g.StringUtils;
import d.j.a.a.g.b0.StatusBarUtils;
import d.j.a.a.g.z.ProgressObserver;
import d.j.a.a.h.d.QuestionViewModel;
import d.j.a.a.j.ApiClient;
import d.j.a.a.j.c.ExerciseApi;
import d.j.a.a.j.c.FavoriteApi;
import d.j.a.a.j.h.ResponseMapper;
import d.j.a.a.j.h.e.RenteVelMapper;
import d.j.a.a.j.h.h.ExerciseListMapper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

public class FavoriteDetailActivity extends BaseActivity implements View.OnClickListener {
    public TextView questionTypeView;
    public TextView questionContentView;
    public ImageView questionImageView;

    public VideoView videoView;
    public RecyclerView answerRecyclerView;
    public AnswerAdapter answerAdapter;

    public TextView previousButton;
    public TextView nextButton;

    public TextView trueValueView;
    public TextView explainView;

    public TextView likeView;

    public StatusView statusView;

    /**
     * The question now on screen; it stays null until the first load succeeds, which is why the
     * lifecycle and like handlers check it.
     */
    public RenteVelEntity questionEntity;
    /**
     * Disposable of the running question load; while it is non-null and not disposed,
     * loadAdjacentQuestion refuses to start another load.
     */
    public Disposable loadSubscription;
    public Disposable likeSubscription;

    /**
     * Id the screen was opened with, read from the intent or restored state; it seeds the view
     * model's position and is what onSaveInstanceState writes back.
     */
    public String questionId;

    public QuestionViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_detail);

        questionTypeView = findViewById(R.id.question_type);
        questionContentView = findViewById(R.id.question_content);
        questionImageView = findViewById(R.id.question_image);
        videoView = findViewById(R.id.question_video);
        answerRecyclerView = findViewById(R.id.answer_rv);
        // Change animations and all durations are switched off so that setList for a new question
        // swaps the answer rows at once instead of animating the old ones out.
        RecyclerView.ItemAnimator itemAnimator = answerRecyclerView.getItemAnimator();
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            ((DefaultItemAnimator) itemAnimator).setAddDuration(0);
            ((DefaultItemAnimator) itemAnimator).setRemoveDuration(0);
            ((DefaultItemAnimator) itemAnimator).setChangeDuration(0);
            ((DefaultItemAnimator) itemAnimator).setMoveDuration(0);
        }
        answerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        answerRecyclerView.setAdapter(answerAdapter = new AnswerAdapter());

        previousButton = findViewById(R.id.pre);
        nextButton = findViewById(R.id.next);

        trueValueView = findViewById(R.id.true_value);
        explainView = findViewById(R.id.explain);

        likeView = findViewById(R.id.like);

        statusView = findViewById(R.id.status_view);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        likeView.setOnClickListener(this);

        viewModel = (QuestionViewModel) getViewModel(QuestionViewModel.class);

        // After a recreation the saved bundle takes precedence over the launching intent; both use
        // the same key.
        questionId = savedInstanceState == null
                ? getIntent().getStringExtra("t_extra_data")
                : savedInstanceState.getString("t_extra_data");

        loadQuestion();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", questionId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released and both streams disposed so that no late callback touches the
        // views of a destroyed activity.
        releaseVideo();
        disposeLoadSubscription();
        disposeLikeSubscription();
    }

    @Override
    public void setStatusBarStyle() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pre:
                goPreviousQuestion();
                break;
            case R.id.next:
                goNextQuestion();
                break;
            case R.id.like:
                toggleLike();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only questions with an answer video have a configured player, so pause and resume are
        // skipped otherwise.
        if (questionEntity != null && !TextUtils.isEmpty(questionEntity.getAnswerVideoUrl())) {
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (questionEntity != null && !TextUtils.isEmpty(questionEntity.getAnswerVideoUrl())) {
            videoView.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // The video view gets the first chance at handling back; the activity closes only when the
        // video view returns false.
        if (videoView == null || !videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Builds the launching intent, putting the id under the same key that onCreate and
     * onSaveInstanceState use.
     */
    public static Intent newIntent(Context context, String id) {
        Intent intent = new Intent(context, FavoriteDetailActivity.class);
        intent.putExtra("t_extra_data", id);
        return intent;
    }

    public final void goPreviousQuestion() {
        // At the first entry no request is made, and a short toast says there is no earlier
        // question.
        if (viewModel.isFirst()) {
            Toast.makeText(getContext(), "已经是第一题了", Toast.LENGTH_SHORT).show();
            return;
        }
        loadAdjacentQuestion("正在加载\n上一题", false);
    }

    public final void goNextQuestion() {
        if(viewModel.isLast()){
            Toast.makeText(getContext(), "已经是最后一题了", Toast.LENGTH_SHORT).show();
            return;
        }
        loadAdjacentQuestion("正在加载\n下一题", true);
    }

    /**
     * Full load: disposes any earlier load, shows the loading state, requests and parses the
     * favorite list, stores it in the view model with the starting id, then requests and parses
     * the current question. The filter switches to the main thread because hasFavorites may update
     * statusView, and the chain then returns to IO for the second request.
     */
    public final void loadQuestion() {
        disposeLoadSubscription();
        statusView.showLoading();
        // Both responses are unwrapped by the same getData mapper before their own parsers run.
        Function<ResponseMapper, String> mapFunction = ResponseMapper::getData;
        ApiClient.create(FavoriteApi.class)
                .getFavoriteList(viewModel.getFavoriteListParams())
                .subscribeOn(Schedulers.io())
                .map(mapFunction)
                .map(ExerciseListMapper::parseList)
                .map(this::prepareQuestions)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::hasFavorites)
                .observeOn(Schedulers.io())
                .flatMap(this::fetchFavorites)
                .map(mapFunction)
                .map(RenteVelMapper::parseEntity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<RenteVelEntity>(this) {
                    @Override
                    public void onNext(@NonNull RenteVelEntity data) {
                        // Clearing loadSubscription here lets previous and next start as soon as
                        // the question is shown.
                        disposeLoadSubscription();
                        // The old player is released before showQuestion configures a new one.
                        releaseVideo();
                        statusView.showContent();
                        questionEntity = data;
                        showQuestion();
                        updateLikeIcon();
                    }

                    private void retry(View view) {
                        loadQuestion();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeLoadSubscription();
                        // The error state offers a retry that reruns the whole load, starting
                        // again from the favorite list.
                        statusView.showError("加载失败", this::retry);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        loadSubscription = d;
                    }
                });
    }

    /**
     * Loads the previous or next favorite without moving the view model; QuestionLoadObserver
     * moves the position only once the new question arrives, so a failed request leaves the screen
     * and the position as they were. Taps are ignored while another load is live.
     */
    public final void loadAdjacentQuestion(String text, boolean isNext) {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            return;
        }

        // At this point loadSubscription is null or disposed, so this only clears the reference
        // until the observer's onSubscribe stores the new one.
        disposeLoadSubscription();
        ApiClient.create(ExerciseApi.class)
                .getQuestion(viewModel.getAdjacentParams(isNext))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::getData)
                .map(RenteVelMapper::parseEntity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QuestionLoadObserver(this, this, isNext));
    }

    public final void toggleLike() {
        if (questionEntity == null) {
            return;
        }

        // A second tap during a pending like request is dropped, so an add and a remove cannot
        // race.
        if (likeSubscription != null && !likeSubscription.isDisposed()) {
            return;
        }
        boolean like;
        Observable<ResponseMapper> observable;
        // The current like value decides the direction. If it equals the app's true value the
        // question is favorited and the tap removes it; any other value adds it. The like flag
        // records the target state, which LikeObserver applies on success.
        if (XPXTApp.getInstance().trueValue.equals(questionEntity.getLikeValue())) {
            like = false;
            observable = ApiClient.create(ExerciseApi.class).removeFavorite(viewModel.getLikeParams(questionEntity));
        } else {
            like = true;
            observable = ApiClient.create(ExerciseApi.class).addFavorite(viewModel.getLikeParams(questionEntity));
        }

        observable.subscribeOn(Schedulers.io())
                .map(ResponseMapper::getData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LikeObserver(this, this, like));
    }

    /**
     * Disposes the subscription if it is live and always nulls the field, so null and disposed
     * both read as idle.
     */
    public final void disposeLoadSubscription() {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
        }


        loadSubscription = null;
    }

    public final void disposeLikeSubscription() {
        if (likeSubscription != null && !likeSubscription.isDisposed()) {
            likeSubscription.dispose();
        }

        likeSubscription = null;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeIcon() {
        // With no question loaded, the normal icon is shown.
        boolean isFavorite = questionEntity != null &&
                XPXTApp.getInstance().trueValue.equals(questionEntity.getLikeValue());

        int drawableResId = isFavorite
                ? R.drawable.icon_exercise_drill_like_choice
                : R.drawable.icon_exercise_drill_like_normal;
        Drawable drawableLeft = getDrawable(drawableResId);
        // setCompoundDrawables draws nothing without bounds, so the drawable is first given its
        // minimum size.
        drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
        likeView.setCompoundDrawables(drawableLeft, null, null, null);
    }

    /**
     * Runs on the IO thread inside loadQuestion. It stores the parsed list and positions the view
     * model on questionId before the current question is requested, and returns the list unchanged
     * for the emptiness filter.
     */
    private List prepareQuestions(List result) throws Exception {
        viewModel.setQuestions(result);
        viewModel.setCurrentId(questionId);
        return result;
    }

    public final void releaseVideo() {
        if (videoView != null) {
            videoView.release();
        }
    }

    /**
     * Draws questionEntity: type label, content, either the answer video or the image, the answer
     * rows, the button states, the correct answer and the explanation. questionEntity must be set
     * before this is called.
     */
    public final void showQuestion() {
        String type = "单选题";
        // The label defaults to single choice; the type is compared first with the app's
        // true/false value, then with its multiple-choice value.
        if (XPXTApp.getInstance().answerTrueOrFalseValue.equals(questionEntity.getType())) {
            type = "判断题";
        } else if (XPXTApp.getInstance().answerMultiValue.equals(questionEntity.getType())) {
            type = "多选题";
        }
        questionTypeView.setText(type);
        String content;
        content = String.format("%s%s", "            ", StringUtils.orEmpty(questionEntity.getContent()));

        questionContentView.setText(content);

        //视频和图片处理
        Log.e("VIDEO","questionEntity.getAnswerVideoUrl():"+questionEntity.getAnswerVideoUrl());
        // Without a video URL the player is hidden and released if it is still playing, and the
        // image slot shows the question picture when there is one.
        if (TextUtils.isEmpty(questionEntity.getAnswerVideoUrl())) {
            videoView.setVisibility(View.GONE);
            if(videoView.isPlaying()){
                videoView.release();
            }
            if (TextUtils.isEmpty(questionEntity.getImageUrl())) {
                questionImageView.setVisibility(View.GONE);
            } else {
                questionImageView.setVisibility(View.VISIBLE);
                // The default picture is set first so the previous question's image does not
                // linger while Glide loads.
                questionImageView.setImageResource(R.drawable.icon_question_img_def);
                Glide.with(getContext())
                        .load(questionEntity.getImageUrl())
                        .placeholder(R.drawable.icon_question_img_def)
                        .error(R.drawable.icon_question_img_def)
                        .dontAnimate()
                        .dontTransform()
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull final Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                // The image fills the screen width minus 40dp and its height keeps
                                // the aspect ratio. For example, a 1080px screen at density 3
                                // gives w = 1080 − 120 = 960, and a 400×300 drawable gives h = 960
                                // × 300 / 400 = 720.
                                int w = ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 40);
                                int h = w * resource.getMinimumHeight() / resource.getMinimumWidth();
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) questionImageView.getLayoutParams();
                                if (layoutParams != null) {
                                    layoutParams.height = h;
                                    questionImageView.setLayoutParams(layoutParams);
                                }

                                questionImageView.setImageDrawable(resource);

                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                questionImageView.setImageResource(R.drawable.icon_question_img_def);
                            }
                        });
            }
        } else {
            questionImageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);

            // 释放
            videoView.release();
            // The old controller is detached before a fresh one, titled for this question, is
            // attached.
            videoView.setVideoController(null);

            // 创建控制器
            StandardVideoController controller = new StandardVideoController(getContext());
            // The settings turn off orientation following, gestures, cutout adaptation and
            // double-tap play toggling. Only the URL and the player factory are set here; playback
            // is not started.
            controller.setEnableOrientation(false);
            controller.addDefaultControlComponent(StringUtils.orEmpty(questionEntity.getVideoTitle()), false);
            controller.setEnableInNormal(true);
            controller.setGestureEnabled(false);
            controller.setAdaptCutout(false);
            controller.setDoubleTapTogglePlayEnabled(false);
            videoView.setVideoController(controller);

            videoView.setUrl(questionEntity.getAnswerVideoUrl());
            videoView.setPlayerFactory(ExoMediaPlayerFactory.create());
        }

        answerAdapter.setData(questionEntity.getAnswers(), questionEntity);

        // Next turns grey on the last question and previous on the first, matching the checks in
        // goNextQuestion and goPreviousQuestion.
        nextButton.setBackgroundResource(viewModel.isLast()
                ? R.drawable.shape_cccccc_r100
                : R.drawable.shape_477bfa_r100);

        previousButton.setBackgroundResource(viewModel.isFirst()
                ? R.drawable.shape_cccccc_outline_r100
                : R.drawable.shape_477bfa_outline_r100);
        previousButton.setTextColor(viewModel.isFirst()
                ? 0xFFCCCCCC
                : 0xFF477BFA);

        String[] trueValues = questionEntity.getTrueValues();
        // Only the first entry of getTrueValues is shown as the correct answer.
        trueValueView.setText(trueValues[0]);

        // Falls back to a placeholder text when the question has no explanation.
        explainView.setText(StringUtils.orDefault(questionEntity.getExplain(), "暂无解析"));
    }

    /**
     * flatMap step: the list argument is ignored, and the request uses the current-position params
     * that prepareQuestions set up.
     */
    private ObservableSource<ResponseMapper> fetchFavorites(List rsp) throws Exception {
        return ApiClient.create(ExerciseApi.class).getQuestion(viewModel.getCurrentParams());
    }

    /**
     * Runs on the main thread. On an empty list it switches the status view to its empty state and
     * returns false, so the chain ends without requesting a question.
     */
    private boolean hasFavorites(List favorites) throws Exception {
        boolean flag = ListUtils.isNotEmpty(favorites);
        if (!flag) {
            statusView.showEmpty("暂无收藏");
        }
        return flag;
    }

    /**
     * Read-only answer list that marks the correct options; it does not record the user's choices.
     */
    public class AnswerAdapter extends BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {
        public RenteVelEntity question;


        public AnswerAdapter() {
            super(R.layout.item_exercise_drill_answer2);
        }

        public void setData(List<ExerciseAnswerEntity> data, RenteVelEntity question) {
            super.setList(data);
            this.question = question;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void convert(BaseViewHolderEx helper, ExerciseAnswerEntity item) {
            TextView answerView = helper.getView(R.id.answer_item);
            // Correct answers get the tick icon and a highlighted background and show only their
            // content. Others show the option label, "、" and the content on a neutral background.
            // The else branch clears drawables because row holders are recycled.
            if (XPXTApp.getInstance().trueValue.equals(item.getCorrect())) {
                Drawable drawableLeft = FavoriteDetailActivity.this.getDrawable(R.drawable.icon_answer_true);
                drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
                answerView.setCompoundDrawables(drawableLeft, null, null, null);
                answerView.setText(StringUtils.orEmpty(item.getContent()));
                helper.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
            } else {
                answerView.setCompoundDrawables(null, null, null, null);
                answerView.setText(String.format("%s、%s", StringUtils.orEmpty(item.getOption()), StringUtils.orEmpty(item.getContent())));
                helper.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
            }
        }
    }
}
