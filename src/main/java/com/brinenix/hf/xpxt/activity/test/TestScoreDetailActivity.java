/*
 * Shows a test's scored questions one at a time, each with its correct answer, the user's answer,
 * an explanation and an optional image or video, all fetched with RxJava. loadQuestion first
 * fetches the score list and stores it in helper, then requests and shows the first question.
 * goPrev, goNext and jumpTo each fetch one other question, store it in helper and hand it to
 * LoadQuestionSubscriber or JumpSubscriber, which move helper and redraw. showQuestion, loadCounts
 * and updateLikeIcon read from helper, so they must run after helper has moved. Three public
 * Disposable fields hold the in-flight load, jump and like requests; the subscribers fill them and
 * the cancel methods clear them.
 */
package com.brinenix.hf.xpxt.activity.test;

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

import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import com.brinenix.hf.xpxt.dialog.sheet.AnswerSheetDialog;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.helper.test.TestScoreHelper;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.brinenix.hf.xpxt.model.rentevel.ExerciseCount;
import com.brinenix.hf.xpxt.model.rentevel.RenteVelEntity;
import com.brinenix.hf.xpxt.model.test.TestScoreEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.api.ExerciseApi;
import com.brinenix.hf.xpxt.net.api.TestApi;
import com.brinenix.hf.xpxt.net.response.ResponseMapper;
import com.brinenix.hf.xpxt.net.response.parser.TestScoreParser;
import com.brinenix.hf.xpxt.util.ListUtils;
import com.brinenix.hf.xpxt.util.ScreenUtils;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.util.rx.ProgressObserver;
import com.brinenix.hf.xpxt.util.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.view.StatusView;

import com.bumptech.glide.request.target.CustomTarget;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

import xyz.doikki.videocontroller.StandardVideoController;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * 成绩详情页
 */
public class TestScoreDetailActivity extends BaseActivity implements View.OnClickListener {

    public TextView typeView;
    public TextView questionView;
    public ImageView imageView;
    public VideoView videoView;
    public RecyclerView answerView;
    /**
     * Adapter for the answer rows; showQuestion refills it through setAnswers for each question.
     */
    public AnswerAdapter adapter;

    public TextView preView;
    public TextView nextView;

    public TextView trueAnswerView;
    public TextView yourAnswerView;
    public TextView tipView;
    public TextView collectView;
    public TextView rightView;
    public TextView errorView;
    public TextView progressView;

    public StatusView statusView;

    /**
     * Holds the score list and the current question and its position; screen updates read from it
     * and the subscriber classes move it.
     */
    public TestScoreHelper helper;

    /**
     * Id of the test being shown, taken from the intent or the saved state in onCreate;
     * getScoreHistory gets an empty string when it is null.
     */
    public String testId = "";

    /**
     * The extra key t_extra_data is the same key that onCreate reads and onSaveInstanceState
     * writes.
     */
    public static Intent createIntent(Context context, String testId) {
        Intent intent = new Intent(context, TestScoreDetailActivity.class);
        intent.putExtra("t_extra_data", testId);
        return intent;
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    /**
     * The video view gets the back press first, for example to leave its own full-screen state;
     * the screen closes only when the view does not consume the press.
     */
    @Override
    public void onBackPressed() {
        if (videoView == null || !videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        setContentView(com.galmevex.xpxt.R.layout.activity_test_score_detail);
        typeView = findViewById(com.galmevex.xpxt.R.id.question_type);
        questionView = findViewById(com.galmevex.xpxt.R.id.question_content);
        imageView = findViewById(com.galmevex.xpxt.R.id.question_image);
        videoView = findViewById(com.galmevex.xpxt.R.id.question_video);
        answerView = findViewById(com.galmevex.xpxt.R.id.answer_rv);
        // Zero durations and no change animations stop the answer list from flashing when setList
        // rebinds it for each question.
        RecyclerView.ItemAnimator animator = answerView.getItemAnimator();
        if (animator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator)animator).setSupportsChangeAnimations(false);
            animator.setAddDuration(0);
            animator.setRemoveDuration(0);
            animator.setChangeDuration(0);
            animator.setMoveDuration(0);
        }
        answerView.setLayoutManager(new LinearLayoutManager(this));
        answerView.setAdapter(adapter = new AnswerAdapter());

        preView = findViewById(com.galmevex.xpxt.R.id.pre);
        nextView = findViewById(com.galmevex.xpxt.R.id.next);

        trueAnswerView = findViewById(com.galmevex.xpxt.R.id.true_value);
        yourAnswerView = findViewById(com.galmevex.xpxt.R.id.youe_answer);
        tipView = findViewById(com.galmevex.xpxt.R.id.explain);
        collectView = findViewById(com.galmevex.xpxt.R.id.like);
        rightView = findViewById(com.galmevex.xpxt.R.id.correct);
        errorView = findViewById(com.galmevex.xpxt.R.id.error);
        progressView = findViewById(com.galmevex.xpxt.R.id.progress);

        statusView = findViewById(com.galmevex.xpxt.R.id.status_view);

        preView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        collectView.setOnClickListener(this);
        progressView.setOnClickListener(this);

        helper = getHelper(TestScoreHelper.class);

        // A recreated activity restores testId from its saved state instead of the intent,
        // matching onSaveInstanceState.
        if (bundle == null) {
            testId = getIntent().getStringExtra("t_extra_data");
        } else {
            testId = bundle.getString("t_extra_data");
        }

        // Views and helper must already be set here, because the load writes to both.
        loadQuestion();
    }

    /**
     * Shows one answer option per row, styled by whether the user chose it and whether it is
     * correct.
     */
    public class AnswerAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<ExerciseAnswerEntity, BaseViewHolderEx> {

        public RenteVelEntity currentEntity;

        public AnswerAdapter() {
            super(com.galmevex.xpxt.R.layout.item_exercise_drill_answer2);
        }

        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        public void convert(BaseViewHolderEx helper, ExerciseAnswerEntity item) {
            TextView answerView = (TextView) helper.getView(com.galmevex.xpxt.R.id.answer_item);
            // A chosen option shows the true or false icon and background and its content only. An
            // option that was not chosen shows its option label and content with no icon: option A
            // with content Red reads A、Red.
            if (item.isChecked()) {
                // An option counts as correct when its correct value equals the app-wide trueValue
                // from XPXTApp.getConfig.
                if (XPXTApp.getConfig().trueValue.equals(item.getCorrectValue())) {
                    Drawable drawable = getDrawable(com.galmevex.xpxt.R.drawable.icon_answer_true);
                    // setCompoundDrawables draws nothing useful without bounds, so the drawable
                    // gets its minimum size.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    answerView.setCompoundDrawables(drawable, null, null, null);
                    answerView.setText(StringUtils.nullToEmpty(item.getContent()));
                    helper.getItemView().setBackgroundResource(com.galmevex.xpxt.R.drawable.shape_answer_true_bg);
                } else {
                    Drawable drawable = getDrawable(com.galmevex.xpxt.R.drawable.icon_answer_false);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    answerView.setCompoundDrawables(drawable, null, null, null);
                    answerView.setText(StringUtils.nullToEmpty(item.getContent()));
                    helper.getItemView().setBackgroundResource(com.galmevex.xpxt.R.drawable.shape_answer_false_bg);
                }
            } else {
                answerView.setCompoundDrawables(null, null, null, null);
                answerView.setText(String.format("%s、%s", StringUtils.nullToEmpty(item.getOption()), StringUtils.nullToEmpty(item.getContent())));
                helper.getItemView().setBackgroundResource(com.galmevex.xpxt.R.drawable.shape_answer_none);
            }
        }

        /**
         * Replaces the rows and keeps the question they belong to in currentEntity.
         */
        public void setAnswers(List<ExerciseAnswerEntity> list, RenteVelEntity testEntity) {
            super.setList(list);
            this.currentEntity = testEntity;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.galmevex.xpxt.R.id.pre:
                goPrev();
                break;
            case com.galmevex.xpxt.R.id.next:
                goNext();
                break;
            case com.galmevex.xpxt.R.id.like:
                toggleLike();
                break;
            case com.galmevex.xpxt.R.id.progress:
                showAnswerSheet();
                break;
        }
    }

    /**
     * Does nothing until a question has loaded. At the first question it only shows a toast;
     * otherwise it loads the previous question.
     */
    public final void goPrev() {
        RenteVelEntity currentQuestion = helper.getCurrentEntity();
        if (currentQuestion == null) {
            return;
        }
        if (helper.isFirst()) {
            Toast.makeText(getContext(), "已经是第一题了", Toast.LENGTH_SHORT)
                    .show();
        } else {
            loadAdjacentQuestion(currentQuestion, "正在加载\n上一题", false);
        }
    }

    /**
     * Mirrors goPrev: at the last question it shows a toast, otherwise it loads the next question.
     */
    public final void goNext() {
        RenteVelEntity currentQuestion = helper.getCurrentEntity();
        if (currentQuestion == null) {
            return;
        }
        if (helper.isLast()) {
            Toast.makeText(getContext(), "已经是最后一题了", Toast.LENGTH_SHORT)
                    .show();
        } else {
            loadAdjacentQuestion(currentQuestion, "正在加载\n下一题", true);
        }
    }

    public void releaseVideo() {
        if (videoView != null) {
            videoView.release();
        }
    }

    /**
     * Cancels any earlier full load, then runs one chain. On the io thread it fetches and parses
     * the score list and stores it in helper. It then moves to the main thread for hasHistory,
     * because hasHistory may touch statusView. Back on io it requests, parses and stores the first
     * question, and it delivers the result on the main thread. When hasHistory returns false, no
     * question is requested and onNext never runs.
     */
    public final void loadQuestion() {
        cancelLoad();
        statusView.showLoading();
        ApiClient.create(TestApi.class)
                .getScoreHistory(StringUtils.nullToEmpty(testId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::parse)
                .map(TestScoreParser::parseScoreList)
                .map(this::saveList)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::hasHistory)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(this::requestHistory)
                .map(ResponseMapper::parse)
                .map(this::parseCurrentEntity)
                .map(this::saveNextEntity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<RenteVelEntity>(this) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that cancelLoad, onDestroy or a retry can dispose this load.
                        pendingLoadDisposable = d;
                    }

                    @Override
                    public void onNext(@Nullable RenteVelEntity entity) {
                        // showQuestion reads helper's current entity, so moveToFirst must run
                        // before the question, counts and like icon are drawn.
                        cancelLoad();
                        statusView.showContent();
                        helper.moveToFirst();
                        showQuestion();
                        loadCounts();
                        updateLikeIcon();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelLoad();
                        // The retry action restarts the whole chain, beginning with the score
                        // list.
                        statusView.showError("加载失败", view -> loadQuestion());
                    }
                });
    }

    /**
     * Runs on the main thread because it may switch statusView to the empty state; returning false
     * stops the chain before any question request.
     */
    private boolean hasHistory(List list) throws Exception {
        boolean hasHistory = ListUtils.isNotEmpty(list);
        if (!hasHistory) {
            statusView.showEmpty("暂无历史成绩");
        }
        return hasHistory;
    }

    // 成绩列表已保存，再请求第一题
    private ObservableSource<ResponseMapper> requestHistory(List list) throws Exception {
        // The body comes from helper.getAdjacentBody(true), the same call loadAdjacentQuestion
        // uses for the next question.
        return ApiClient.create(ExerciseApi.class).getQuestion(helper.getAdjacentBody(true));
    }

    /**
     * Pairs the parsed question with helper.getAdjacentScore(true), the same side the request body
     * was built for.
     */
    private RenteVelEntity parseCurrentEntity(String response) throws Exception {
        return TestScoreParser.parseQuestion(response, helper.getAdjacentScore(true));
    }

    /**
     * Stores the parsed question in helper and passes it on unchanged. saveEntity follows a jump,
     * saveNextEntity the first load, and saveAdjacentEntity a previous or next load.
     */
    private RenteVelEntity saveEntity(@NonNull RenteVelEntity entity) throws Exception {
        helper.setEntity(entity);
        return entity;
    }

    private RenteVelEntity saveNextEntity(@NonNull RenteVelEntity entity) throws Exception {
        helper.setEntity(entity);
        return entity;
    }

    private RenteVelEntity saveAdjacentEntity(@NonNull RenteVelEntity entity) throws Exception {
        helper.setEntity(entity);
        return entity;
    }

    /**
     * isNext picks the same neighbour for the score entry as it did for the request body, so the
     * question and its score match.
     */
    private RenteVelEntity parseDrillEntity(boolean isNext, String response) throws Exception {
        return TestScoreParser.parseQuestion(response, helper.getAdjacentScore(isNext));
    }

    /**
     * Cancels any pending jump or adjacent load, shows a cancellable loading dialog and requests
     * the neighbour chosen by isNext. saveAdjacentEntity stores the result on the main thread, and
     * LoadQuestionSubscriber then moves helper and redraws.
     */
    public final void loadAdjacentQuestion(@NonNull RenteVelEntity currentQuestion, String prompt, boolean isNext) {
        cancelJump();
        LoadingDialog.with(this)
                .show(prompt, this::onLoadCancel);
        ApiClient.create(ExerciseApi.class)
                .getQuestion(helper.getAdjacentBody(isNext))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::parse)
                .map(s -> parseDrillEntity(isNext, s))
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::saveAdjacentEntity)
                .subscribe(new LoadQuestionSubscriber(this, this, isNext));
    }

    /**
     * Dismissing the dialog disposes the request, so its subscriber gets no further callbacks.
     */
    private void onLoadCancel(DialogInterface dialogInterface) {
        cancelJump();
    }

    /**
     * Computes the correct, wrong and progress numbers off the main thread. The subscription joins
     * the activity's shared disposables, and failures are only printed.
     */
    public final void loadCounts() {
        getDisposables()
                .add(helper.countAnswers()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showCounts, Throwable::printStackTrace));
    }

    private void showCounts(ExerciseCount counts) throws Exception {
        rightView.setText(String.valueOf(counts.getCorrectCount()));
        errorView.setText(String.valueOf(counts.getErrorCount()));
        // Progress counts from one: current index 0 of 20 questions shows 1/20.
        progressView.setText(String.format("%s/%s", counts.getCurrentIndex() + 1, counts.getTotalCount()));
    }

    /**
     * Shows the filled like icon only when the current question's like value equals the configured
     * trueValue. When there is no question, or the value is anything else, it shows the normal
     * icon.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeIcon() {
        RenteVelEntity entity = helper.getCurrentEntity();
        Drawable icon;
        if (entity != null && XPXTApp.getConfig().trueValue.equals(entity.getLikeValue())) {
            icon = getDrawable(com.galmevex.xpxt.R.drawable.icon_exercise_drill_like_choice);
        } else {
            icon = getDrawable(com.galmevex.xpxt.R.drawable.icon_exercise_drill_like_normal);
        }
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        collectView.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Redraws everything for helper's current entity, which must be non-null. The previous video
     * is released first so it cannot keep playing under the new question.
     */
    public final void showQuestion() {
        releaseVideo();
        RenteVelEntity currentQuestion = helper.getCurrentEntity();
        // The type codes come from the app config: the true/false code gives 判断题, the multi code
        // gives 多选题, and anything else, null included, falls back to 单选题.
        if (XPXTApp.getConfig().answerTrueOrFalseValue.equals(currentQuestion.getQuestionType())) {
            typeView.setText("判断题");
        } else if (XPXTApp.getConfig().answerMultiValue.equals(currentQuestion.getQuestionType())) {
            typeView.setText("多选题");
        } else {
            typeView.setText("单选题");
        }
        questionView.setText(String.format("%s%s", "            ", StringUtils.nullToEmpty(currentQuestion.getQuestionContent())));
        Log.e("VIDEO", "questionEntity.getAnswerVideoUrl():" + currentQuestion.getAnswerVideoUrl());
        // A video URL takes priority and hides the image; without one, the image shows only when
        // its URL is set.
        if (TextUtils.isEmpty(currentQuestion.getAnswerVideoUrl())) {
            videoView.setVisibility(View.GONE);
            if (videoView.isPlaying()) {
                videoView.release();
            }
            if (TextUtils.isEmpty(currentQuestion.getImageUrl())) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);

                // Sets the default picture at once so the previous question's image does not stay
                // visible while Glide loads.
                imageView.setImageResource(com.galmevex.xpxt.R.drawable.icon_question_img_def);
                com.bumptech.glide.Glide.with(getContext())
                        .load(currentQuestion.getImageUrl())
                        .placeholder(com.galmevex.xpxt.R.drawable.icon_question_img_def)
                        .error(com.galmevex.xpxt.R.drawable.icon_question_img_def)
                        .dontAnimate()
                        .dontTransform()
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                // 按屏幕宽度（减去两侧边距）等比计算图片高度
                                int screenWidth = ScreenUtils.getScreenWidth(getContext());
                                int margin = ScreenUtils.dp2px(getContext(), 40);
                                int width = screenWidth - margin;
                                // Example: a 1080 px screen with a 40 dp margin of 120 px gives
                                // width 960, and a 400 x 300 image then gets height 960 * 300 /
                                // 400 = 720.
                                int height = width * resource.getMinimumHeight() / resource.getMinimumWidth();
                                // The cast requires the image's parent to be a FrameLayout; when
                                // there are no layout params, only the drawable is set.
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                                if (layoutParams != null) {
                                    layoutParams.height = height;
                                    imageView.setLayoutParams(layoutParams);
                                }
                                imageView.setImageDrawable(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                imageView.setImageResource(com.galmevex.xpxt.R.drawable.icon_question_img_def);
                            }
                        });
            }
        } else {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // Releasing the player and dropping the old controller before setting the new URL
            // clears the previous question's player state; nothing here starts playback.
            videoView.release();
            videoView.setVideoController(null);
            //创建控制器
            StandardVideoController controller = new StandardVideoController(getContext());
            controller.setEnableOrientation(false);//设置竖屏
            controller.addDefaultControlComponent(StringUtils.nullToEmpty(currentQuestion.getVideoTitle()), false);  //设置标题
            controller.setEnableInNormal(true);//设置小屏可以滑动
            controller.setGestureEnabled(false);//播放器全屏手势是否可以开启
            controller.setAdaptCutout(false);//播放器适配凹口屏
            controller.setDoubleTapTogglePlayEnabled(false);//双击开始暂停
            videoView.setVideoController(controller); //设置控制器
            videoView.setUrl(currentQuestion.getAnswerVideoUrl()); //设置视频地址

            // 使用Exo播放器
            videoView.setPlayerFactory(ExoMediaPlayerFactory.create());
        }
        // The answers and navigation buttons refresh in both media branches. The buttons turn grey
        // at the first and last question.
        adapter.setAnswers(currentQuestion.getAnswers(), currentQuestion);
        nextView.setBackgroundResource(helper.isLast() ?
                com.galmevex.xpxt.R.drawable.shape_cccccc_r100 : com.galmevex.xpxt.R.drawable.shape_477bfa_r100);
        preView.setBackgroundResource(helper.isFirst() ?
                com.galmevex.xpxt.R.drawable.shape_cccccc_outline_r100 : com.galmevex.xpxt.R.drawable.shape_477bfa_outline_r100);
        preView.setTextColor(helper.isFirst() ? 0xffcccccc : 0xff477bfa);
        // getAnswerInfos must return at least two entries: index 0 is the correct answer and index
        // 1 the user's answer, which orDefault replaces with 未作答 when it is absent.
        final String[] trueAnswerInfos = currentQuestion.getAnswerInfos();
        trueAnswerView.setText(trueAnswerInfos[0]);
        yourAnswerView.setText(StringUtils.orDefault(trueAnswerInfos[1], "未作答"));
        tipView.setText(StringUtils.orDefault(currentQuestion.getExplain(), "暂无解析"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only when the current question has a video, since showQuestion sets up the player
        // only in that case; onResume uses the same check.
        RenteVelEntity questionEntity = helper.getCurrentEntity();
        if (questionEntity != null && !TextUtils.isEmpty(questionEntity.getAnswerVideoUrl())) {
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RenteVelEntity questionEntity = helper.getCurrentEntity();
        if (questionEntity != null && !TextUtils.isEmpty(questionEntity.getAnswerVideoUrl())) {
            videoView.resume();
        }
    }

    /**
     * Pauses a playing video before the sheet opens; nothing here resumes it when the sheet
     * closes.
     */
    public void showAnswerSheet() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        AnswerSheetDialog dialog = new AnswerSheetDialog(this);
        dialog.show(helper.getScoreList(),
                helper.getCurrentEntity(), helper.getAnswerRecords(),
                new AnswerSheetDialog.Callback() {
                    @Override
                    public void onSelect(int res) {
                        // A negative selection reloads the whole test; any other value is the
                        // score index to jump to.
                        if (res < 0) {
                            loadQuestion();
                        } else {
                            jumpTo(res);
                        }
                    }

                    @Override
                    public void onClose() {
                        updateLikeIcon();
                    }
                });
    }

    /**
     * Requests the question for the score at index by posting {"idList":[id]}. An index outside
     * the list sends an empty idList, and parseTestEntity's get(idx) throws for it, so the failure
     * reaches JumpSubscriber.onError. The dialog counts from one, so index 4 reads 第5题.
     */
    public final void jumpTo(final int index) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            List<TestScoreEntity> list = helper.getScoreList();
            if (ListUtils.isNotEmpty(list) && index >= 0 && index < list.size()) {
                array.put(helper.getScoreList().get(index).getId());
            }
            jsonObject.put("idList", array);
            RequestBody body = RequestBody
                    .create(MediaType.parse("application/json"), jsonObject.toString());
            LoadingDialog
                    .with(this)
                    .show("正在跳转\n第" + (index + 1) + "题", this::onJumpDialogCancel);
            ApiClient.create(ExerciseApi.class)
                    .getQuestion(body)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(ResponseMapper::parse)
                    .map(s -> parseTestEntity(index, s))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(this::saveEntity)
                    .subscribe(new JumpSubscriber(this, this, index));
        } catch (JSONException e) {
            // Only JSONObject.put can raise this, and it runs before the dialog, so nothing is
            // shown or requested.
            e.printStackTrace();
        }
    }

    /**
     * Matches the response with the score entry at idx, the same entry whose id was sent.
     */
    private RenteVelEntity parseTestEntity(int idx, String response) throws Exception {
        return TestScoreParser.parseQuestion(response, helper.getScoreList().get(idx));
    }

    private void onJumpDialogCancel(DialogInterface dialogInterface) {
        cancelJump();
    }

    /**
     * Disposes the jump slot that jumpTo and loadAdjacentQuestion share and leaves it null. The
     * subscribers also call this when they finish, only to clear the slot.
     */
    public final void cancelJump() {
        if (pendingJumpDisposable != null && !pendingJumpDisposable.isDisposed()) {
            pendingJumpDisposable.dispose();
        }
        pendingJumpDisposable = null;
    }

    /**
     * Works like cancelJump, but for the full-screen load slot.
     */
    public final void cancelLoad() {
        if (pendingLoadDisposable != null && !pendingLoadDisposable.isDisposed()) {
            pendingLoadDisposable.dispose();
        }
        pendingLoadDisposable = null;
    }

    @Override
    public void onDestroy() {
        // Disposes all three pending requests so none of their subscribers runs after destruction,
        // then frees the player.
        super.onDestroy();
        cancelLoad();
        cancelJump();
        cancelLike();
        releaseVideo();
    }

    /**
     * Runs on the io thread and stores the score list in helper before hasHistory checks it; the
     * first-question request and jumpTo later read the list from helper.
     */
    private List saveList(List list) throws Exception {
        helper.setScoreList(list);
        return list;
    }

    /**
     * Ignores taps when there is no question or a like request is pending. If the like value
     * equals trueValue it sends cancelLike with like false; otherwise it sends like with like
     * true. The entity is captured so LikeSubscriber updates that question even if the user has
     * moved on.
     */
    public final void toggleLike() {
        RenteVelEntity entity = helper.getCurrentEntity();
        if (entity == null) {
            return;
        }
        if (pendingLikeDisposable != null && !pendingLikeDisposable.isDisposed()) {
            return;
        }
        Observable<ResponseMapper> request;
        boolean like;
        if (XPXTApp.getConfig().trueValue.equals(entity.getLikeValue())) {
            request = ApiClient.create(ExerciseApi.class)
                    .cancelLike(helper.getLikeBody(entity));
            like = false;
        } else {
            request = ApiClient.create(ExerciseApi.class)
                    .like(helper.getLikeBody(entity));
            like = true;
        }
        request.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::parse)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LikeSubscriber(this, this, entity, like));
    }

    public final void cancelLike() {
        if (pendingLikeDisposable != null && !pendingLikeDisposable.isDisposed()) {
            pendingLikeDisposable.dispose();
        }
        pendingLikeDisposable = null;
    }

    /**
     * Saves testId under the intent key so onCreate can restore it after the activity is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", testId);
    }

    /**
     * Handles of in-flight requests, set in the subscribers' onSubscribe; null or disposed means
     * nothing is pending.
     */
    public Disposable pendingLoadDisposable;
    public Disposable pendingJumpDisposable;
    public Disposable pendingLikeDisposable;
}
