/*
 * Builds a home screen with an auto-playing image banner, a three-column grid of six entry tiles,
 * a learning-time panel that switches between two subjects, and a hand-swiped hot-news strip.
 * Views are bound in onViewCreated. Then onActivityCreated creates the HomeViewModel, fills the
 * widgets from its cached data and starts two Retrofit/RxJava requests. Each request parses its
 * response on the io scheduler, stores the result in the view model on the main thread and redraws
 * through the matching show method, so the show methods can run at any time to redraw from the
 * view model. The Disposable fields act as in-flight flags: onResume and onHiddenChanged start a
 * request only when its handle is null or disposed, and onDestroy disposes them.
 */
package com.galmevex.xpxt.activity.homefragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.errorquestions.ErrorQuestionListActivity;
import com.galmevex.xpxt.activity.rentevel.RenteVelRouteActivity;
import com.galmevex.xpxt.activity.facereserve.FaceReserveListActivity;
import com.galmevex.xpxt.activity.test.TestRouteActivity;
import com.galmevex.xpxt.activity.videolearning.VideoRouteActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.comm.BannerItem;
import com.galmevex.xpxt.model.home.HomeLearnTime;
import com.galmevex.xpxt.model.news.NewsEntity;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.galmevex.xpxt.view.MProgressView;
import com.zhpan.bannerview.BannerViewPager;
import com.zhpan.bannerview.BaseBannerAdapter;

import app.api.AnalysisApi;
import app.api.TodayApi;
import app.network.RetrofitClient;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import io.reactivex.schedulers.Schedulers;

import com.brinenix.hf.xpxt.activity.homefragment.IHomeBaseFragment;

import app.network.ResponseMapper;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.statusbar.StatusBarUtils;

import io.reactivex.disposables.Disposable;

import com.brinenix.hf.xpxt.net.json.home.HomeJson;

import com.brinenix.hf.xpxt.dialog.MsgDialog;

import com.brinenix.hf.xpxt.net.json.news.NewsJson;

import com.chad.library.adapter.base.BaseQuickAdapter;

import viewmodel.HomeViewModel;

import com.brinenix.hf.xpxt.event.UserContentChangeEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on onViewCreated and onActivityCreated running in that order: the first binds every view
 * field, and the second creates viewModel, which every load method and the news and learning
 * panels dereference.
 */
public class HomeFragment extends BaseFragment implements IHomeBaseFragment {

    //当前选中的科目：1 为科一，4 为科四
    public int selectedTab = 1;

    /**
     * Created in onActivityCreated; it holds the banners, entrance ids, news list, learning times
     * and request bodies that the panels are drawn from.
     */
    public HomeViewModel viewModel;
    /**
     * Last learning-time result. It is also passed to viewModel, and showLearnStats reads the
     * view-model copy rather than this field.
     */
    public HomeLearnTime learnTime;
    //车型
    public TextView titleLeftText;
    //顶部广告
    public BannerViewPager<BannerItem> bannerView;
    //功能
    public RecyclerView entranceList;
    public EntranceAdapter entranceAdapter;
    //学分进度
    public ConstraintLayout learnProgressLayout;
    //学分进度图
    public MProgressView learnProgress;
    //学分 学时
    public TextView learnTime1;
    public TextView learnTime2;
    public TextView learnTime3;
    public ConstraintLayout learnTime3Layout;
    //热点
    public ConstraintLayout hotNewsLayout;
    public BannerViewPager<NewsEntity> newsBannerView;


    //app综合学时
    public TextView tvAllTime, tvCompleteTime,tabLeft, tabRight, tvToday, tvNetwork, tvOfflineSurplus;

    /**
     * Handle for a state request; disposeStateRequest, also called from onDestroy, clears it.
     */
    public Disposable stateDisposable;
    /**
     * A handle that is non-null and not disposed means that load is in flight, and onResume and
     * onHiddenChanged use this to avoid starting a duplicate.
     */
    public Disposable learnDisposable;
    public Disposable newsDisposable;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister in onDestroy; it lets onEventMainThread receive
        // UserContentChangeEvent.
        EventBus.getDefault().register(this);
        titleLeftText = view.findViewById(R.id.title_left_text);
        bannerView = view.findViewById(R.id.banner_view);

        tvAllTime = view.findViewById(R.id.tv_all_time);
        tvCompleteTime = view.findViewById(R.id.tv_all_ljtime);
        tabLeft = view.findViewById(R.id.tv_o);
        tabRight = view.findViewById(R.id.tv_f);

        tvToday = view.findViewById(R.id.tv_today);
        tvNetwork = view.findViewById(R.id.tv_netwoke);
        tvOfflineSurplus = view.findViewById(R.id.tv_ms);

        // Looping, auto-playing banner: pages advance every 8000 ms with a 4000 ms slide, and the
        // view is tied to the fragment lifecycle. Pages arrive later through refreshData in
        // onActivityCreated.
        bannerView.setLifecycleRegistry(getLifecycle())
                .setAutoPlay(true)
                .setCanLoop(true)
                .setIndicatorVisibility(View.VISIBLE)
                .setIndicatorStyle(0)
                .setIndicatorSlideMode(3)
                .setIndicatorSliderColor(0x80FFFFFF, 0xFFFFFFFF)
                .setInterval(8000)
                .setScrollDuration(4000).setAdapter(new HomeBannerAdapter()).create();
        entranceList = view.findViewById(R.id.entrance_rv);
        // Three columns, so the six entry tiles form two rows.
        entranceList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        entranceList.setAdapter(entranceAdapter = new EntranceAdapter());
        // The listener switches on adapter position, not on the item value, so the order of
        // viewModel.getEntrances() decides which screen each tile opens.
        entranceAdapter.setOnItemClickListener((adapter, view1, position) -> onEntranceClick(adapter, view1, position));
        learnProgressLayout = view.findViewById(R.id.learn_progress_layout);
        learnProgress = view.findViewById(R.id.learn_progress);
        learnTime1 = view.findViewById(R.id.learn_time1);
        learnTime2 = view.findViewById(R.id.learn_time2);
        learnTime3 = view.findViewById(R.id.learn_time3);
        learnTime3Layout = view.findViewById(R.id.learn_time3_layout);

        hotNewsLayout = view.findViewById(R.id.hot_news_layout);
        newsBannerView = view.findViewById(R.id.news_banner_view);
        // The news strip moves only when swiped by hand: it has no auto play, no looping and no
        // indicator. The 20 dp reveal width, converted to pixels, leaves part of a neighbouring
        // card visible.
        newsBannerView.setLifecycleRegistry(getLifecycle())
                .setAutoPlay(false)
                .setCanLoop(false)
                .setIndicatorVisibility(View.GONE)
                .setRevealWidth(0, ScreenUtils.dpToPx(getActivity(), 20));
        newsBannerView.setAdapter(new HotNewsBannerAdapter());
        newsBannerView.create();

        // Needs tabLeft and tabRight bound above, otherwise the listeners would be set on null
        // views.
        setupTabListeners();
    }

    /**
     * Makes the two subject tabs act as a toggle. A click stores 1 or 4 in selectedTab, swaps the
     * selected and unselected backgrounds and text colours between the tabs, and then redraws the
     * panel for that subject.
     */
    public void setupTabListeners() {
        tabLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 1;
                tabLeft.setBackgroundResource(R.mipmap.home_left_t);
                tabLeft.setTextColor(getResources().getColor(R.color.white));
                tabRight.setBackgroundResource(R.mipmap.home_right_f);
                tabRight.setTextColor(getResources().getColor(R.color.black));
                showLearnStats();
            }
        });
        tabRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 4;
                tabLeft.setBackgroundResource(R.mipmap.home_left_f);
                tabLeft.setTextColor(getResources().getColor(R.color.black));
                tabRight.setBackgroundResource(R.mipmap.home_right_t);
                tabRight.setTextColor(getResources().getColor(R.color.white));
                showLearnStats();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the show and load calls below, because they all read viewModel.
        viewModel = (HomeViewModel) createViewModel(HomeViewModel.class);
        // Cached view-model data is shown at once, and the two loads then refresh learning time
        // and news from the network. These requests are still in flight when onResume first runs,
        // so its checks skip a second load.
        bannerView.refreshData(viewModel.getBanners());
        entranceAdapter.setList(viewModel.getEntrances());
        showCarType();
        showLearnStats();
        showHotNews();
        loadLearnTime();
        loadHotNews();
    }

    /**
     * Positions 0 to 4 each open a screen, position 5 only shows the exam-booking prompt, and any
     * other position does nothing. This order matches the labels in EntranceAdapter.convert.
     */
    private void onEntranceClick(BaseQuickAdapter adapter, View view, int position) {
        Intent intent;
        switch (position) {
            case 0:
                intent = FaceReserveListActivity.createIntent(getActivity());
                startActivity(intent);
                break;
            case 1:
                intent = VideoRouteActivity.createIntent(getActivity());
                startActivity(intent);
                break;
            case 2:
                intent = RenteVelRouteActivity.createIntent(getActivity());
                startActivity(intent);
                break;
            case 3:
                intent = TestRouteActivity.createIntent(getActivity());
                startActivity(intent);
                break;
            case 4:
                intent = ErrorQuestionListActivity.createIntent(getActivity());
                startActivity(intent);
                break;
            case 5:
                showStudyPrompt();
                break;
            default:
                break;
        }
    }

    public final void showCarType() {
        // A logged-out user gets an empty string. An empty or null model hides the title instead
        // of showing the prefix with nothing after it.
        String carType = XPXTApp.isLoggedIn() ? XPXTApp.getUserInfo().getDrivingModel() : "";
        if (TextUtils.isEmpty(carType)) {
            titleLeftText.setVisibility(View.GONE);
        } else {
            titleLeftText.setText(String.format("我的车型:%s", carType));
            titleLeftText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back presses and outside taps are disabled, so the dialog reacts only to its OK button.
     */
    public final void showStudyPrompt() {
        final MsgDialog dialog = new MsgDialog(getActivity());
        dialog.setTitle("温馨提示：");
        dialog.setMsg("您的学时学满之后，需监管平台5个工作日左右审核通过之后才能预约考试，预约考试需下载安装交管12123App进行预约");
        dialog.getMsgView().setGravity(Gravity.CENTER);
        dialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(R.dimen.tsp_16));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOk("好的");
        dialog.setBtnClickListener(new MsgDialog.BtnClickCallBack() {

            @Override
            public void ok() {
                // Looks up the launch intent of a fixed package name only when that package is
                // installed, and starts it only when the intent is non-null.
                if (SystemUtils.isPackageInstalled(getActivity(), "com.tmri.app.main")) {
                    Intent intent2 = getActivity().getPackageManager().getLaunchIntentForPackage("com.tmri.app.main");
                    if (intent2 != null) {
                        startActivity(intent2);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Fetches page 1 with 10 items. Any earlier news request is disposed first, the response is
     * unwrapped and parsed on the io scheduler, and the list is stored and drawn on the main
     * thread.
     */
    public final void loadHotNews() {
        disposeNewsRequest();
        RetrofitClient.createService(AnalysisApi.class)
                .listNews(viewModel.getNewsRequestBody(), "1", "10")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(NewsJson::parserNews)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NewsEntity>>() {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Clearing the handle marks the load as finished, so the next resume or
                        // unhide retries it.
                        disposeNewsRequest();
                    }

                    @Override
                    public void onNext(@NonNull List<NewsEntity> result) {
                        // The handle is cleared before drawing, so a later resume fetches fresh
                        // news again.
                        disposeNewsRequest();
                        viewModel.setNewsList(result);
                        showHotNews();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Saved so that disposeNewsRequest and the lifecycle checks can tell this
                        // request is still running.
                        newsDisposable = d;
                    }
                });
    }

    /**
     * Same flow as loadHotNews, for today's learning-time detail, and with the same rules for
     * clearing the handle on success or error.
     */
    public final void loadLearnTime() {
        disposeLearnRequest();
        RetrofitClient.createService(TodayApi.class)
                .getTodayDetail(viewModel.getTodayRequestBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(HomeJson::parserLearnTime)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<HomeLearnTime>(getActivity(), false) {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeLearnRequest();
                    }

                    @Override
                    public void onNext(@NonNull HomeLearnTime result) {
                        disposeLearnRequest();
                        // Kept both in the field and in viewModel; the tab-specific panel is
                        // redrawn from viewModel.
                        learnTime = result;
                        viewModel.setLearnTime(learnTime);
                        showLearnStats();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        learnDisposable = d;
                    }
                });
    }

    /**
     * An empty or missing list hides the section and also refreshes the pager with an empty list,
     * so pages from an earlier result are dropped.
     */
    public final void showHotNews() {
        if (ListUtils.isNotEmpty(viewModel.getNewsList())) {
            hotNewsLayout.setVisibility(View.VISIBLE);
            newsBannerView.refreshData(viewModel.getNewsList());
        } else {
            hotNewsLayout.setVisibility(View.GONE);
            newsBannerView.refreshData(new ArrayList<>());
        }
    }

    /**
     * Hidden until a learning-time result exists. The total line always combines both subjects'
     * values. The four detail fields follow selectedTab: 1 picks the subject-one getters, and any
     * other value, such as 4, picks the subject-four getters.
     */
    public final void showLearnStats() {
        if (viewModel.getLearnTime() == null) {
            learnProgressLayout.setVisibility(View.GONE);
        } else {
            learnProgressLayout.setVisibility(View.VISIBLE);
            tvAllTime.setText("科一科四规定总学时："+String.valueOf(viewModel.getLearnTime().getTotalLearningTime1()+viewModel.getLearnTime().getTotalLearningTime4())+"分钟");
            if (selectedTab == 1){
                tvCompleteTime.setText(String.valueOf(viewModel.getLearnTime().getCompleteLearningTime1()));
                tvToday.setText(String.valueOf(viewModel.getLearnTime().getTodayLearningTime1()));
                tvNetwork.setText(String.valueOf(viewModel.getLearnTime().getOnLineSurplusLearningTime1()));
                tvOfflineSurplus.setText(String.valueOf(viewModel.getLearnTime().getOfflineSurplusLearningTime1()));
            }else{
                tvCompleteTime.setText(String.valueOf(viewModel.getLearnTime().getCompleteLearningTime4()));
                tvToday.setText(String.valueOf(viewModel.getLearnTime().getTodayLearningTime4()));
                tvNetwork.setText(String.valueOf(viewModel.getLearnTime().getOnLineSurplusLearningTime4()));
                tvOfflineSurplus.setText(String.valueOf(viewModel.getLearnTime().getOfflineSurplusLearningTime4()));
            }
        }
    }

    /**
     * Each dispose method can be called repeatedly. It disposes only a live handle and always
     * nulls the field, so afterwards null means no request of that kind is running.
     */
    public final void disposeStateRequest() {
        if (stateDisposable != null && !stateDisposable.isDisposed()) {
            stateDisposable.dispose();
        }
        stateDisposable = null;
    }

    public final void disposeNewsRequest() {
        if (newsDisposable != null && !newsDisposable.isDisposed()) {
            newsDisposable.dispose();
        }
        newsDisposable = null;
    }

    public final void disposeLearnRequest() {
        if (learnDisposable != null && !learnDisposable.isDisposed()) {
            learnDisposable.dispose();
        }
        learnDisposable = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A live handle means the request from onActivityCreated or an earlier resume is still
        // running, so no second one starts. A null handle, which is left after every success or
        // error, triggers a reload each time the screen comes back.
        if (learnDisposable == null || learnDisposable.isDisposed()) {
            loadLearnTime();
        }
        if (newsDisposable == null || newsDisposable.isDisposed()) {
            loadHotNews();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (learnDisposable == null || learnDisposable.isDisposed()) {
                loadLearnTime();
            }
            if (newsDisposable == null || newsDisposable.isDisposed()) {
                loadHotNews();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering and disposing here stop event and network callbacks from touching views
        // after the fragment is destroyed.
        EventBus.getDefault().unregister(this);
        disposeStateRequest();
        disposeLearnRequest();
        disposeNewsRequest();
    }

    @Override
    public void onFragmentSelected(String basic) {
        // Switches the host activity's status bar to light mode each time this page is selected.
        StatusBarUtils.setLightStatusBar(getActivity(), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserContentChangeEvent event) {
        showCarType();
    }

    /**
     * Items are entry ids 0 to 5, and each id sets the tile's label, icon and background drawable.
     * The class is static, so it holds no reference to the fragment.
     */
    public static class EntranceAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
        public EntranceAdapter() {
            super(R.layout.item_home_entrances, new ArrayList<>());
        }

        @Override
        public void convert(BaseViewHolder helper, Integer item) {
            // The Integer is unboxed for comparison, so a null item would throw. Ids outside 0 to
            // 5 leave the recycled view's earlier label and icon as they were.
            if (item == 0) {
                helper.setText(R.id.item_text, "面授预约");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_home_reserve);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg0);
            } else if (item == 1) {
                helper.setText(R.id.item_text, "视频学习");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_home_video);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg1);
            } else if (item == 2) {
                helper.setText(R.id.item_text, "习题练习");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_home_practise);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg2);
            } else if (item == 3) {
                helper.setText(R.id.item_text, "模拟考试");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_home_simulation);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg3);
            } else if (item == 4) {
                helper.setText(R.id.item_text, "错题集");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_home_error_list);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg4);
            } else if (item == 5) {
                helper.setText(R.id.item_text, "考试预约");
                helper.setImageResource(R.id.item_icon, R.drawable.icon_home_reserve_take);
                helper.getView(R.id.item_layout).setBackgroundResource(R.drawable.shape_home_entrance_bg5);
            }
        }
    }

    /**
     * Inner class because it needs getActivity() for Glide and for opening links; each page shows
     * one image loaded from the item's banner URL.
     */
    public class HomeBannerAdapter extends BaseBannerAdapter<BannerItem> {

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_banner;
        }

        @Override
        public void bindData(com.zhpan.bannerview.BaseViewHolder<BannerItem> holder, BannerItem data, int position, int pageSize) {
            ImageView image = holder.itemView.findViewById(R.id.banner_image);

            Glide.with(getActivity()).load(data.getBannerUrl()).into(image);

            // Only a banner with a non-empty click URL opens the in-app web page; a tap on any
            // other banner does nothing.
            image.setOnClickListener(e -> openBanner(data, e));
        }

        private void openBanner(BannerItem it, View v) {
            if (!TextUtils.isEmpty(it.getClickUrl())) {
                H5Activity.startActivityForUrl(getActivity(), it.getClickUrl());
            }
        }
    }

    /**
     * Every card loads the same local background drawable; only the title and introduction come
     * from the item.
     */
    public class HotNewsBannerAdapter extends BaseBannerAdapter<NewsEntity> {

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_home_news_item;
        }

        @Override
        public void bindData(com.zhpan.bannerview.BaseViewHolder<NewsEntity> holder, NewsEntity data, int position, int pageSize) {
            ImageView image = holder.itemView.findViewById(R.id.new_image);

            Glide.with(getActivity()).load(R.drawable.icon_home_hot_new_item_bg).into(image);
            ((TextView) holder.itemView.findViewById(R.id.new_title)).setText(StringUtils.orEmpty(data.getTitle()));
            ((TextView) holder.itemView.findViewById(R.id.new_msg)).setText(StringUtils.orEmpty(data.getIntroduction()));

            holder.itemView.setOnClickListener(e -> openNews(data, e));
        }

        private void openNews(NewsEntity it, View v) {
            // The content field is opened as HTML together with the title; an item with empty
            // content does nothing when tapped.
            if (!TextUtils.isEmpty(it.getContent())) {
                H5Activity.startHtmlActivity(getActivity(), it.getContent(),it.getTitle());
            }
        }
    }
}
