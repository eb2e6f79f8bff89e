/*
 * Shows one favorited question at a time with its answer options, correct answer, explanation and
 * an optional image or video, and lets the user step to the previous or next favorite and toggle
 * its favorite state. onCreate reads the starting question id, then fetchQuestions loads the
 * favorite id list into the FavoriteDetailHolder view model and fetches the detail at the current
 * position. loadQuestion fetches a neighbour and calls processIndex only after a successful
 * response. Both load paths store the result in the shared question field and then redraw through
 * updateViewContent and updateLikeIconState. Two Disposable fields, one for loading and one for
 * liking, serve as in-flight guards that block overlapping requests and are cleared in each
 * onNext, each onError and onDestroy.
 */
package com.galmevex.xpxt.activity.favorite;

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

import com.chad.library.adapter.base.BaseQuickAdapter;

import app.api.CollectionApi;
import app.api.PracticeApi;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import io.reactivex.disposables.Disposable;

import com.brinenix.hf.xpxt.event.FavoriteDetailChangeEvent;

import org.greenrobot.eventbus.EventBus;

import com.brinenix.hf.xpxt.net.json.errorquestion.ErrorQuestionJson;

import app.network.RetrofitClient;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import app.exercise2.ExerciseJsonParser;

import app.network.ResponseMapper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import app.statusbar.StatusBarUtils;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.Glide;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

import xyz.doikki.videocontroller.StandardVideoController;

import com.brinenix.hf.xpxt.model.favorite.FavoriteDetailHolder;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

import java.util.List;

/**
 * Acts as the click listener for the previous, next and like buttons, which are all routed through
 * onClick.
 */
public class FavoriteDetailActivity extends BaseActivity implements View.OnClickListener {
    //试题类型
    public TextView questionTypeView;
    //试题内容
    public TextView questionContentView;
    //文本类型或图文类型展示的图片
    public ImageView questionImageView;
    //视频类型展示的视频
    public VideoView questionVideoView;
    //答案列表
    public RecyclerView answerRecyclerView;
    //答案列表适配器
    public AnswerAdapter answerAdapter;
    //上一题
    public TextView preButton;
    //下一题
    public TextView nextButton;
    //正确答案展示
    public TextView trueValueView;
    //答案解析
    public TextView explainView;
    //喜欢按钮
    public TextView likeButton;
    /**
     * Switches the screen between the loading, empty, error-with-retry and content states during
     * fetchQuestions.
     */
    public StatusView statusView;

    /**
     * Holds the favorite id list and the current position, and builds every list, detail and like
     * request body from them.
     */
    public FavoriteDetailHolder viewModel;

    /**
     * The question currently on screen; it stays null until the first detail arrives, which is why
     * onPause, onResume, toggleLike and updateLikeIconState check it first.
     */
    public RenteVelEntity question;
    /**
     * The id the screen was opened with; navigation never changes it, so a recreated activity
     * returns to this question rather than the last one viewed.
     */
    public String questionId;

    /**
     * Non-null and not disposed while a list or detail request is running; loadQuestion checks
     * this to ignore taps during a load.
     */
    public Disposable loadDisposable;
    /**
     * The same guard for the add or cancel favorite request, so repeated taps on like send only
     * one request at a time.
     */
    public Disposable likeDisposable;

    /**
     * Renders the shown question's options in review form, highlighting the correct option instead
     * of taking a selection.
     */
    public class AnswerAdapter extends BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {

        public RenteVelEntity drillEntity;

        public AnswerAdapter() {
            super(R.layout.item_exercise_drill_answer2);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void convert(@NonNull BaseViewHolderEx holder, ExerciseAnswerEntity item) {
            TextView answerItem = (TextView) holder.getView(R.id.answer_item);
            // An option counts as correct only when its isTrue value equals the configured
            // trueValue; any other value, including null, takes the plain branch.
            if (XPXTApp.getConfig().trueValue.equals(item.getIsTrue())) {
                //当前答案为正确答案
                Drawable drawable = FavoriteDetailActivity.this.getDrawable(R.drawable.icon_answer_true);
                // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
                // are set to its minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                answerItem.setCompoundDrawables(drawable, null, null, null);
                answerItem.setText(StringUtils.orEmpty(item.getAnswerContent()));
                holder.getItemView().setBackgroundResource(R.drawable.shape_answer_true_bg);
            } else {
                answerItem.setCompoundDrawables(null, null, null, null);
                // The correct option above shows its content alone, while the other options join
                // their serial number and content with 、; missing parts become empty through
                // orEmpty.
                answerItem.setText(String.format("%s、%s", StringUtils.orEmpty(item.getSerialNumber()), StringUtils.orEmpty(item.getAnswerContent())));
                holder.getItemView().setBackgroundResource(R.drawable.shape_answer_none);
            }
        }

        /**
         * Replaces the rows with the new question's answers and keeps a reference to the question
         * they belong to.
         */
        public void setData(List<ExerciseAnswerEntity> dataList, RenteVelEntity drillEntity) {
            super.setList(dataList);
            this.drillEntity = drillEntity;
        }
    }

    /**
     * The id travels under the t_extra_data key, the same key that onCreate reads and
     * onSaveInstanceState writes.
     */
    public static Intent newIntent(Context context, String questionId) {
        Intent intent = new Intent(context, FavoriteDetailActivity.class);
        intent.putExtra("t_extra_data", questionId);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_detail);
        questionTypeView = findViewById(R.id.question_type);
        questionContentView = findViewById(R.id.question_content);
        questionImageView = findViewById(R.id.question_image);
        questionVideoView = findViewById(R.id.question_video);
        answerRecyclerView = findViewById(R.id.answer_rv);
        // Zero durations and no change animation make the answer list swap to a new question's
        // options at once instead of animating the rows.
        RecyclerView.ItemAnimator itemAnimator = answerRecyclerView.getItemAnimator();
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            ((DefaultItemAnimator) itemAnimator).setAddDuration(0);
            ((DefaultItemAnimator) itemAnimator).setRemoveDuration(0);
            ((DefaultItemAnimator) itemAnimator).setChangeDuration(0);
            ((DefaultItemAnimator) itemAnimator).setMoveDuration(0);
        }
        answerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        answerAdapter = new AnswerAdapter();
        answerRecyclerView.setAdapter(answerAdapter);
        preButton = findViewById(R.id.pre);
        nextButton = findViewById(R.id.next);
        trueValueView = findViewById(R.id.true_value);
        explainView = findViewById(R.id.explain);
        likeButton = findViewById(R.id.like);
        statusView = findViewById(R.id.status_view);
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        // The view model must exist before fetchQuestions runs, because that method reads its
        // request params right away.
        viewModel = (FavoriteDetailHolder) createViewModel(FavoriteDetailHolder.class);
        // A saved state takes priority over the launch intent; either source yields null if the
        // extra was never set.
        questionId = savedInstanceState == null ? getIntent().getStringExtra("t_extra_data") : savedInstanceState.getString("t_extra_data");
        fetchQuestions();
    }

    /**
     * Stores the parsed id list and questionId as the source id in the view model, which later
     * request bodies are built from. It runs on the io thread and passes the list on unchanged.
     */
    private List prepareList(List list) throws Exception {
        viewModel.setQuestionIdList(list);
        // calculateIndex runs after the list is stored, so the position it computes refers to this
        // list.
        viewModel.calculateIndex(questionId);
        return list;
    }

    /**
     * Runs on the main thread because it may switch statusView to the empty state; returning false
     * drops the list, so no detail request is made.
     */
    private boolean checkNotEmpty(List list) throws Exception {
        boolean notEmpty = ListUtils.isNotEmpty(list);
        if (!notEmpty) {
            statusView.showEmpty("暂无收藏");
        }
        return notEmpty;
    }

    /**
     * The list argument is not read; the request body comes from the view model state that
     * prepareList set, which is why that map step must come before this one.
     */
    private ObservableSource<String> fetchQuestionDetail(List list) throws Exception {
        return RetrofitClient.createService(PracticeApi.class).listQuestions(viewModel.getDetailParams());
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
                previousQuestion();
                break;
            case R.id.next:
                nextQuestion();
                break;
            case R.id.like:
                toggleLike();
                break;
        }
    }

    /**
     * At the last favorite only a toast appears; otherwise loadQuestion fetches the following
     * question.
     */
    public final void nextQuestion() {
        if (viewModel.isLast()) {
            Toast.makeText(getActivity(), "已经是最后一题了", Toast.LENGTH_SHORT).show();
        } else {
            loadQuestion("正在加载\n下一题", true);
        }
    }

    /**
     * At the first favorite only a toast appears; otherwise loadQuestion fetches the preceding
     * question.
     */
    public final void previousQuestion() {
        if (viewModel.isFirst()) {
            Toast.makeText(getActivity(), "已经是第一题了", Toast.LENGTH_SHORT).show();
        } else {
            loadQuestion("正在加载\n上一题", false);
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first, and the activity closes only when the player
        // reports that it did not handle it.
        if (questionVideoView != null) {
            if (questionVideoView.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the starting id is saved, so a recreated activity reloads the whole list and starts
        // again from that question.
        outState.putString("t_extra_data", questionId);
    }

    @Override
    public void onDestroy() {
        // Releasing the player and disposing both requests keeps late responses from updating the
        // views of a destroyed activity.
        super.onDestroy();
        releaseVideoView();
        disposeLoadTask();
        disposeLikeTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only questions with an answer video use the player, so pausing and resuming are skipped
        // for the others.
        if (question != null && !TextUtils.isEmpty(question.getAnswerVideoUrl())) {
            questionVideoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (question != null && !TextUtils.isEmpty(question.getAnswerVideoUrl())) {
            questionVideoView.resume();
        }
    }

    public final void releaseVideoView() {
        if (questionVideoView != null) {
            questionVideoView.release();
        }
    }

    /**
     * Loads the id list and then the detail at the stored position in one chain, replacing any
     * load already running.
     */
    public final void fetchQuestions() {
        disposeLoadTask();
        statusView.showLoading();
        FavoriteDetailActivity activity = this;
        // The chain moves between threads: the network calls and parsing run on io, the empty
        // check runs on the main thread because it touches statusView, and the detail request runs
        // back on io.
        RetrofitClient.createService(CollectionApi.class)
                .listCollectionsApp(viewModel.getListParams())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ExerciseJsonParser::parseIdList)
                .map(list -> activity.prepareList(list))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(list -> activity.checkNotEmpty(list))
                .observeOn(Schedulers.io())
                .flatMap(list -> activity.fetchQuestionDetail(list))
                .map(ResponseMapper::extract)
                .map(ErrorQuestionJson::parserErrorQuestionDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<RenteVelEntity>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The disposable is stored at once so that disposeLoadTask and
                        // loadQuestion's guard can see the running request.
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull RenteVelEntity questionEntity) {
                        // Clearing the disposable here, without waiting for completion, reopens
                        // loadQuestion's guard as soon as the question is shown.
                        disposeLoadTask(FavoriteDetailActivity.this);
                        // Any playback of the previous question is released before updateViews
                        // sets up the player for the new one.
                        releaseVideo(FavoriteDetailActivity.this);
                        statusView.showContent();
                        question = questionEntity;
                        updateViews(FavoriteDetailActivity.this);
                        updateLikeIcon(FavoriteDetailActivity.this);
                    }

                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        disposeLoadTask(FavoriteDetailActivity.this);
                        // The retry action reruns the whole fetchQuestions chain, starting again
                        // from the id list.
                        statusView.showError("加载失败", view -> onRetryClick(view));
                    }

                    private void onRetryClick(View view) {
                        retryLoad(FavoriteDetailActivity.this);
                    }
                });
    }

    /**
     * Does nothing while any load is in flight, which absorbs rapid taps on previous or next.
     */
    public final void loadQuestion(String loadingMessage, boolean moveForward) {
        if (null != loadDisposable) {
            if (!loadDisposable.isDisposed()) {
                return;
            }
        }
        disposeLoadTask();
        // The request is built from the direction, but the view model's position changes only in
        // onNext, so a failed request leaves the user on the current question.
        RetrofitClient.createService(PracticeApi.class)
                .listQuestions(viewModel.getDetailParams(moveForward))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ErrorQuestionJson::parserErrorQuestionDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<RenteVelEntity>(this) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull RenteVelEntity renteVelEntity) {
                        disposeLoadTask(FavoriteDetailActivity.this);
                        releaseVideo(FavoriteDetailActivity.this);
                        // processIndex moves the position only once the new question has arrived,
                        // keeping isFirst and isLast, which updateViewContent reads just below, in
                        // step with what is shown.
                        viewModel.processIndex(moveForward);
                        question = renteVelEntity;
                        updateViews(FavoriteDetailActivity.this);
                        updateLikeIcon(FavoriteDetailActivity.this);
                    }

                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        // Apart from clearing the guard, only super.onError runs here; no error
                        // state is shown, and the current question stays on screen.
                        disposeLoadTask(FavoriteDetailActivity.this);
                    }
                });
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeIconState() {
        // The choice icon appears only when the question's isCollected equals trueValue; a null
        // question or any other value gives the normal icon.
        int icon;
        if (question == null) {
            icon = R.drawable.icon_exercise_drill_like_normal;
        } else {
            if (XPXTApp.getConfig().trueValue.equals(question.getIsCollected())) {
                icon = R.drawable.icon_exercise_drill_like_choice;
            } else {
                icon = R.drawable.icon_exercise_drill_like_normal;
            }
        }
        Drawable drawable = getDrawable(icon);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        likeButton.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Requires question to be non-null; both callers run it right after assigning a loaded
     * question.
     */
    public final void updateViewContent() {
        //题型
        if (XPXTApp.getConfig().answerTrueOrFalseValue.equals(question.getQuestionType())) {
            questionTypeView.setText("判断题");
        } else {
            if (XPXTApp.getConfig().answerMultiValue.equals(question.getQuestionType())) {
                questionTypeView.setText("多选题");
            } else {
                questionTypeView.setText("单选题");
            }
        }
        //题目内容
        questionContentView.setText(String.format("%s%s", "            ", StringUtils.orEmpty(question.getName())));
        Log.e("VIDEO", "questionEntity.getAnswerVideoUrl():" + question.getAnswerVideoUrl());
        // Without an answer video the question may still show an image; with a video, the image is
        // hidden and only the player is shown.
        if (TextUtils.isEmpty(question.getAnswerVideoUrl())) {
            //隐藏视频播放视图
            questionVideoView.setVisibility(View.GONE);
            if (questionVideoView.isPlaying()) {
                //释放视频资源占用
                questionVideoView.release();
            }
            if (TextUtils.isEmpty(question.getQuestionImgUrl())) {
                //隐藏图片视图
                questionImageView.setVisibility(View.GONE);
            } else {
                //展示图片视图
                questionImageView.setVisibility(View.VISIBLE);
                // The default image is set first, so the previous question's picture does not show
                // while Glide is loading.
                questionImageView.setImageResource(R.drawable.icon_question_img_def);
                Glide.with(getActivity())
                        .load(question.getQuestionImgUrl())
                        .placeholder(R.drawable.icon_question_img_def)
                        .error(R.drawable.icon_question_img_def)
                        .dontAnimate()
                        .dontTransform()
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                questionImageView.setImageResource(R.drawable.icon_question_img_def);
                            }

                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                // 按屏幕宽度减去左右边距等比缩放图片高度
                                int screenWidth = (ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dpToPx(getActivity(), 40));
                                int h = screenWidth * resource.getMinimumHeight() / resource.getMinimumWidth();
                                // The cast requires the image view's parent in the layout to be a
                                // FrameLayout; any other parent type raises a ClassCastException.
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) questionImageView.getLayoutParams();
                                if (params != null) {
                                    params.height = h;
                                    questionImageView.setLayoutParams(params);
                                }
                                questionImageView.setImageDrawable(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                // 资源被移除时调用，无需处理
                            }
                        });
            }
        } else {
            questionImageView.setVisibility(View.GONE);
            questionVideoView.setVisibility(View.VISIBLE);
            // Releasing the player and removing the old controller before building a new one keeps
            // the previous question's video and title from carrying over.
            questionVideoView.release();
            questionVideoView.setVideoController(null);
            StandardVideoController controller = new StandardVideoController(getActivity());
            controller.setEnableOrientation(false);
            controller.addDefaultControlComponent(StringUtils.orEmpty(question.getAnswerVideoName()), false);
            controller.setEnableInNormal(true);
            controller.setGestureEnabled(false);
            controller.setAdaptCutout(false);
            controller.setDoubleTapTogglePlayEnabled(false);
            questionVideoView.setVideoController(controller);
            // The URL and the player factory are set here, but no start call is made.
            questionVideoView.setUrl(question.getAnswerVideoUrl());
            questionVideoView.setPlayerFactory(ExoMediaPlayerFactory.create());
        }
        //更新答案
        answerAdapter.setData(question.getAnswerList(), question);
        //更新上一题和下一题的背景和文字颜色
        nextButton.setBackgroundResource(viewModel.isLast() ? R.drawable.shape_cccccc_r100 : R.drawable.shape_477bfa_r100);
        preButton.setBackgroundResource(viewModel.isFirst() ? R.drawable.shape_cccccc_outline_r100 : R.drawable.shape_477bfa_outline_r100);
        preButton.setTextColor(viewModel.isFirst() ? 0xFFCCCCCC : 0xFF477BFA);
        //正确答案
        String[] answerNames = question.getAnswerNames();
        // Only the first entry of getAnswerNames is shown, so it must return at least one element
        // or this line throws ArrayIndexOutOfBoundsException.
        trueValueView.setText(answerNames[0]);
        //答案解析
        explainView.setText(StringUtils.orDefault(question.getAnswerAnalysis(), "暂无解析"));
    }

    /**
     * Disposes the request only while it is still running and always nulls the field, so a later
     * toggleLike sees no request in progress.
     */
    public final void disposeLikeTask() {
        if (likeDisposable != null) {
            if (!likeDisposable.isDisposed()) {
                likeDisposable.dispose();
            }
        }
        likeDisposable = null;
    }

    /**
     * Follows the same pattern as disposeLikeTask for the load guard; fetchQuestions relies on it
     * to cancel an earlier chain before starting a new one.
     */
    public final void disposeLoadTask() {
        if (loadDisposable != null) {
            if (!loadDisposable.isDisposed()) {
                loadDisposable.dispose();
            }
        }
        loadDisposable = null;
    }

    /**
     * Picks the request from the current state: a collected question is uncollected, and any other
     * state is collected.
     */
    public final void toggleLike() {
        if (question == null) {
            return;
        }
        if (likeDisposable != null) {
            if (!likeDisposable.isDisposed()) {
                return;
            }
        }
        Observable<String> observable;
        boolean collect;
        if (XPXTApp.getConfig().trueValue.equals(question.getIsCollected())) {
            //取消收藏
            observable = RetrofitClient.createService(PracticeApi.class).cancelCollection(viewModel.getLikeParams(question));
            collect = false;
        } else {
            //添加收藏
            observable = RetrofitClient.createService(PracticeApi.class).addCollection(viewModel.getLikeParams(question));
            collect = true;
        }
        // The response body is only unwrapped through ResponseMapper; its content is not used
        // beyond signalling success.
        observable
                .subscribeOn(Schedulers.io())
                .map(responseBody -> ResponseMapper.extract(responseBody))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {

                    // Captures the direction and question chosen at subscribe time, so the result applies to
                    // the action that was sent even if the question changes meanwhile.
                    private final boolean like = collect;
                    private final RenteVelEntity target = question;

                    @Override
                    public void onSubscribe(Disposable d) {
                        likeDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String response) {
                        // The guard is released first; then the captured question gets its new
                        // state, the icon is redrawn from the current question, and a
                        // FavoriteDetailChangeEvent is posted on the default EventBus so
                        // subscribers can react.
                        resetLikeState(FavoriteDetailActivity.this);
                        target.setIsCollected(like ? XPXTApp.getConfig().trueValue : XPXTApp.getConfig().falseValue);
                        updateLikeIcon(FavoriteDetailActivity.this);
                        EventBus.getDefault().post(new FavoriteDetailChangeEvent());
                    }

                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        // On failure isCollected is left untouched, so the icon keeps showing the
                        // old state.
                        resetLikeState(FavoriteDetailActivity.this);
                    }
                });
    }

    @Override
    public void setupStatusBar() {
        // Sets a white status bar in color mode through StatusBarUtils.
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * The static forwarders below each call the matching instance method on the given activity,
     * and the anonymous observers above use them.
     */
    public static void releaseVideo(FavoriteDetailActivity activity) {
        activity.releaseVideoView();
    }

    public static void updateViews(FavoriteDetailActivity activity) {
        activity.updateViewContent();
    }

    public static void updateLikeIcon(FavoriteDetailActivity activity) {
        activity.updateLikeIconState();
    }

    public static void disposeLoadTask(FavoriteDetailActivity activity) {
        activity.disposeLoadTask();
    }

    public static void retryLoad(FavoriteDetailActivity activity) {
        activity.fetchQuestions();
    }

    public static void resetLikeState(FavoriteDetailActivity activity) {
        activity.disposeLikeTask();
    }
}
