/*
 * Builds the home tab: an auto-scrolling banner, a three-column grid of entrance shortcuts, a
 * learning-time statistics card with two switchable tabs, and a hot-news carousel. Data is held in
 * a shared HomeViewModel, and each section is redrawn from it. Cached data is drawn as soon as the
 * activity exists, then fresh learning time and news are fetched with RxJava, written back to the
 * view model and redrawn. Each request's Disposable field marks it as in flight; it is cleared
 * once the request ends, so onResume and onHiddenChanged know to fetch again. An EventBus
 * subscription redraws the car-model title whenever a CarModelEvent is posted.
 */
package com.brinenix.hf.xpxt.activity.homefragment;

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

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.errorquestions.ErrorQuestionListActivity;
import com.brinenix.hf.xpxt.activity.rentevel.RenteVelRouteActivity;
import com.brinenix.hf.xpxt.activity.facereserve.FaceReserveListActivity;
import com.brinenix.hf.xpxt.activity.test.TestRouteActivity;
import com.brinenix.hf.xpxt.activity.videolearning.VideoRouteActivity;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.h5.H5Activity;
import com.brinenix.hf.xpxt.model.comm.BannerItem;
import com.brinenix.hf.xpxt.model.home.HomeLearnTime;
import com.brinenix.hf.xpxt.model.news.NewsEntity;
import com.brinenix.hf.xpxt.mvp.BaseFragment;
import com.brinenix.hf.xpxt.view.MProgressView;
import com.zhpan.bannerview.BannerViewPager;

import com.brinenix.hf.xpxt.ui.message.MessageView;
import com.brinenix.hf.xpxt.event.CarModelEvent;
import com.brinenix.hf.xpxt.util.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.util.ListUtils;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.util.DisplayUtils;
import com.brinenix.hf.xpxt.util.AppUtils;
import com.brinenix.hf.xpxt.util.observer.ProgressObserver;
import com.brinenix.hf.xpxt.network.ApiClient;
import com.brinenix.hf.xpxt.network.api.NewsApi;
import com.brinenix.hf.xpxt.network.api.LearnTimeApi;
import com.brinenix.hf.xpxt.network.mapper.ResponseMapper;
import com.brinenix.hf.xpxt.data.home.HomeViewModel;
import com.brinenix.hf.xpxt.dialog.MessageDialog;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zhpan.bannerview.BaseBannerAdapter;
import com.brinenix.hf.xpxt.network.mapper.news.NewsMapper;
import com.brinenix.hf.xpxt.network.mapper.learntime.LearnTimeMapper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements MessageView {

    /**
     * Chooses which set of statistics updateStatsView shows. The left tab sets 1 and the right tab
     * sets 4, but only the value 1 is tested, so any other value shows the right-hand set.
     */
    public int tabMode = 1;

    public TextView titleLeftText;
    public BannerViewPager<BannerItem> bannerView;
    public RecyclerView entranceRecycler;
    public ConstraintLayout learnProgressLayout;
    public MProgressView learnProgress;
    public TextView learnTime1;
    public TextView learnTime2;
    public TextView learnTime3;
    public ConstraintLayout learnTime3Layout;
    public ConstraintLayout hotNewsLayout;
    public TextView totalTimeText;
    public TextView cumulativeTimeText;
    public TextView todayText;
    public TextView networkText;
    public TextView msText;
    public TextView tabLeft;
    public TextView tabRight;

    public BannerViewPager<NewsEntity> newsBannerView;

    public EntranceAdapter entranceAdapter;
    /**
     * Is disposed and cleared in onDestroy alongside the other two request handles.
     */
    public Disposable pendingDisposable;
    /**
     * Is non-null only while a news request is in flight. It is set in onSubscribe and cleared on
     * success, on error, or before a new request starts.
     */
    public Disposable newsDisposable;
    /**
     * Follows the same in-flight rule as newsDisposable, for the learning-time request.
     */
    public Disposable learnTimeDisposable;

    /**
     * Holds the last learning-time result received. updateStatsView reads from the view model, not
     * from this field.
     */
    public HomeLearnTime learnTime;
    public HomeViewModel viewModel;

    /**
     * Ignores the message text. It only switches the host activity's status bar to light mode.
     */
    @Override
    public void showMessage(String s) {
        StatusBarUtils.setLightMode(getActivity(), true);
    }

    /**
     * The views were bound in onViewCreated, which runs first. The view model is fetched here
     * before any render call uses it. Cached banners, entrances, news and statistics are drawn at
     * once, and then the two network requests refresh them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = (HomeViewModel) getViewModel(HomeViewModel.class);
        bannerView.refreshData(viewModel.getBanners());
        entranceAdapter.setList(viewModel.getEntrances());
        updateCarModel();
        updateStatsView();
        renderHotNewsList();
        fetchLearnTime();
        fetchNews();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Unregisters the EventBus subscriber added in onViewCreated and cancels any request still
     * running, so no callback touches views after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        disposeBannerRequest();
        disposeLearnTimeRequest();
        disposeNewsRequest();
    }

    /**
     * Runs on the main thread because it writes to a TextView.
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEventMainThread(CarModelEvent event) {
        updateCarModel();
    }

    /**
     * When the fragment becomes visible again, it refetches only the requests that are not already
     * running. A handle is null once a request has finished or failed, so a finished request is
     * fetched anew each time the tab is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (learnTimeDisposable == null || learnTimeDisposable.isDisposed()) {
                fetchLearnTime();
            }
            if (newsDisposable == null || newsDisposable.isDisposed()) {
                fetchNews();
            }
        }
    }

    /**
     * Uses the same in-flight check as onHiddenChanged. On first start, onActivityCreated has
     * already subscribed both requests, and onSubscribe stored their handles. Those handles are
     * non-null here, so the requests are not duplicated.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (learnTimeDisposable == null || learnTimeDisposable.isDisposed()) {
            fetchLearnTime();
        }
        if (newsDisposable == null || newsDisposable.isDisposed()) {
            fetchNews();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration happens here and unregistration in onDestroy, so the subscriber stays
        // registered across view recreation until the fragment is destroyed.
        EventBus.getDefault().register(this);

        titleLeftText = (TextView) view.findViewById(R.id.title_left_text);
        bannerView = (BannerViewPager) view.findViewById(R.id.banner_view);
        totalTimeText = (TextView) view.findViewById(R.id.tv_all_time);
        cumulativeTimeText = (TextView) view.findViewById(R.id.tv_all_ljtime);
        tabLeft = (TextView) view.findViewById(R.id.tv_o);
        tabRight = (TextView) view.findViewById(R.id.tv_f);
        todayText = (TextView) view.findViewById(R.id.tv_today);
        networkText = (TextView) view.findViewById(R.id.tv_netwoke);
        msText = (TextView) view.findViewById(R.id.tv_ms);

        // The main banner loops and auto-plays, advancing every 8 seconds (8000 ms) with a 4000 ms
        // scroll animation. Visibility 0 is View.VISIBLE, and the indicator uses half-transparent
        // white for unselected dots and opaque white for the selected one. create() must come
        // last, after every setting and the adapter are applied.
        bannerView
                .setLifecycleRegistry(getLifecycle())
                .setAutoPlay(true)
                .setCanLoop(true)
                .setIndicatorVisibility(0)
                .setIndicatorStyle(0)
                .setIndicatorSlideMode(3)
                .setIndicatorSliderColor(0x80ffffff, 0xffffffff)
                .setInterval((int) (java.util.concurrent.TimeUnit.SECONDS.toMillis(8)))
                .setScrollDuration(4000)
                .setAdapter(new BannerItemAdapter())
                .create();

        entranceRecycler = (RecyclerView) view.findViewById(R.id.entrance_rv);
        // Shows three entrance tiles per row, so six entries fill two rows.
        entranceRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        entranceRecycler.setAdapter(entranceAdapter = new EntranceAdapter());
        // Clicks are dispatched by adapter position in onEntranceClick.
        entranceAdapter.setOnItemClickListener(this::onEntranceClick);


        learnProgressLayout = (ConstraintLayout) view.findViewById(R.id.learn_progress_layout);
        learnProgress = (MProgressView) view.findViewById(R.id.learn_progress);
        learnTime1 = (TextView) view.findViewById(R.id.learn_time1);
        learnTime2 = (TextView) view.findViewById(R.id.learn_time2);
        learnTime3 = (TextView) view.findViewById(R.id.learn_time3);
        learnTime3Layout = (ConstraintLayout) view.findViewById(R.id.learn_time3_layout);
        hotNewsLayout = (ConstraintLayout) view.findViewById(R.id.hot_news_layout);
        newsBannerView = (BannerViewPager) view.findViewById(R.id.news_banner_view);
        // The news carousel neither auto-plays nor loops, and visibility 8 is View.GONE, so no
        // indicator is shown. The reveal widths of 0 and 20 dp shape how neighbouring cards show
        // at the edges.
        newsBannerView
                .setLifecycleRegistry(getLifecycle())
                .setAutoPlay(false)
                .setCanLoop(false)
                .setIndicatorVisibility(8)
                .setRevealWidth(0, DisplayUtils.dp2px(getActivity(), 20)) ;
        // The adapter is set before create(), which builds the pager from it.
        newsBannerView.setAdapter(new NewsItemAdapter());
        newsBannerView.create();

        bindTabClicks();
    }

    /**
     * Each tab swaps its own background and text colour with the other's, then redraws the
     * statistics from cached view-model data without a network request.
     */
    public void bindTabClicks() {
        tabLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabMode = 1;
                tabLeft.setBackgroundResource(R.mipmap.home_left_t);
                tabLeft.setTextColor(getResources().getColor(R.color.white));
                tabRight.setBackgroundResource(R.mipmap.home_right_f);
                tabRight.setTextColor(getResources().getColor(R.color.black));
                updateStatsView();
            }
        });
        tabRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabMode = 4;
                tabLeft.setBackgroundResource(R.mipmap.home_left_f);
                tabLeft.setTextColor(getResources().getColor(R.color.black));
                tabRight.setBackgroundResource(R.mipmap.home_right_t);
                tabRight.setTextColor(getResources().getColor(R.color.white));
                updateStatsView();

            }
        });
    }

    /**
     * Switches on the adapter position, while EntranceAdapter chooses labels by item value. The
     * tile tapped matches the screen opened only while the entrance list holds 0 to 5 in that
     * order. Position 5 shows a dialog instead of building an intent, so intent stays null and
     * nothing is started. Any other position does nothing.
     */
    private void onEntranceClick(final BaseQuickAdapter adapter, final View view, final int position) {
        Intent intent = null;
        switch (position) {
            case 0:
                intent = FaceReserveListActivity.newIntent(getActivity());
                break;
            case 1:
                intent = VideoRouteActivity.newIntent(getActivity());
                break;
            case 2:
                intent = RenteVelRouteActivity.newIntent(getActivity());
                break;
            case 3:
                intent = TestRouteActivity.newIntent(getActivity());
                break;
            case 4:
                intent = ErrorQuestionListActivity.newIntent(getActivity());
                break;
            case 5:
                showReserveNotice();
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Shows a modal notice that cannot be dismissed by tapping outside it or pressing back; only
     * the confirm button closes it. The message text is centred and sized from the tsp_16
     * dimension in pixels.
     */
    public final void showReserveNotice() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle("温馨提示：");
        dialog.setMessage("您的学时学满之后，需监管平台5个工作日左右审核通过之后才能预约考试，预约考试需下载安装交管12123App进行预约");
        dialog.getMessageView().setGravity(Gravity.CENTER);
        dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(R.dimen.tsp_16));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setConfirmText("好的");
        dialog.setOnConfirmListener(new MessageDialog.ConfirmListener() {
            // Confirming launches the app with the fixed package name when it is installed and has
            // a launch intent. The dialog is dismissed in every case, including when the app is
            // missing.
            @Override
            public void onConfirm() {
                if (AppUtils.isInstalled(getActivity(), "com.tmri.app.main")) {
                    Intent it = getActivity().getPackageManager().getLaunchIntentForPackage("com.tmri.app.main");
                    if (it != null) {
                        startActivity(it);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Cancels any earlier news request first, so at most one is in flight and a stale response
     * cannot overwrite a newer one. The two mappers run on the IO scheduler, and only onNext and
     * onError run on the main thread.
     */
    public final void fetchNews() {
        disposeNewsRequest();
        ApiClient.create(NewsApi.class)
                .getNews(viewModel.getNewsParams(), "1", "10")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::map)
                .map(NewsMapper::map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<List<NewsEntity>>() {

                    // Clears the handle before rendering, so the next onResume or onHiddenChanged
                    // sees no request in flight and refetches.
                    @Override
                    public void onNext(@NonNull List<NewsEntity> data) {
                        disposeNewsRequest();
                        viewModel.setNewsList(data);
                        renderHotNewsList();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        newsDisposable = d;
                    }

                    // On failure, the news list in the view model is left unchanged, and the
                    // handle is cleared so a later resume retries.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeNewsRequest();
                    }
                });
    }

    /**
     * Shows the news section only when ListUtils reports the list as non-empty. Otherwise it hides
     * the section and also feeds the carousel an empty list, so cards from an earlier result are
     * not left behind.
     */
    public final void renderHotNewsList() {
        if (ListUtils.isNotEmpty(viewModel.getNewsList())) {
            hotNewsLayout.setVisibility(View.VISIBLE);
            newsBannerView.refreshData(viewModel.getNewsList());
        } else {
            hotNewsLayout.setVisibility(View.GONE);
            newsBannerView.refreshData(new ArrayList<>());
        }
    }

    /**
     * Mirrors fetchNews: cancels any earlier request, maps the response on the IO thread and
     * delivers on the main thread. The result is stored in both the field and the view model.
     */
    public final void fetchLearnTime() {
        disposeLearnTimeRequest();
        ApiClient.create(LearnTimeApi.class)
                .getLearnTime(viewModel.getLearnTimeParams())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::map)
                .map(LearnTimeMapper::map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<HomeLearnTime>(getActivity(), false) {

                    @Override
                    public void onNext(@NonNull HomeLearnTime data) {
                        disposeLearnTimeRequest();
                        learnTime = data;
                        viewModel.setLearnTime(learnTime);
                        updateStatsView();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        learnTimeDisposable = d;
                    }

                    // A failed request leaves the previous statistics on screen, and clearing the
                    // handle lets the next resume retry.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeLearnTimeRequest();
                    }
                });
    }

    /**
     * Uses an empty car model when no one is logged in, so the title is hidden both when logged
     * out and when the user's car type is empty. For example, the car type C1 shows as "我的车型:C1".
     */
    public final void updateCarModel() {
        String carModel = "";
        if (XPXTApp.isLogin()) {
            carModel = XPXTApp.getUserInfo().getCarType();
        }
        if (TextUtils.isEmpty(carModel)) {
            titleLeftText.setVisibility(View.GONE);
        } else {
            titleLeftText.setText(String.format("我的车型:%s", carModel));
            titleLeftText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When no learning-time data is cached, the whole card is hidden. Otherwise the total-hours
     * line is built from the subject-one and subject-four minute values whichever tab is chosen,
     * and the four detail fields come from the left or right set according to tabMode.
     */
    public final void updateStatsView() {
        if (viewModel.getLearnTimeData() == null) {
            learnProgressLayout.setVisibility(View.GONE);
        } else {
            learnProgressLayout.setVisibility(View.VISIBLE);
            totalTimeText.setText("科一科四规定总学时：" + String.valueOf(viewModel.getLearnTimeData().getSubjectOneMinutes() + viewModel.getLearnTimeData().getSubjectFourMinutes()) + "分钟");
            if (tabMode == 1) {

                cumulativeTimeText.setText(String.valueOf(viewModel.getLearnTimeData().getLeftCumulative()));
                todayText.setText(String.valueOf(viewModel.getLearnTimeData().getLeftToday()));
                networkText.setText(String.valueOf(viewModel.getLearnTimeData().getLeftNetwork()));
                msText.setText(String.valueOf(viewModel.getLearnTimeData().getLeftMs()));
            } else {
                cumulativeTimeText.setText(String.valueOf(viewModel.getLearnTimeData().getRightCumulative()));
                todayText.setText(String.valueOf(viewModel.getLearnTimeData().getRightToday()));
                networkText.setText(String.valueOf(viewModel.getLearnTimeData().getRightNetwork()));
                msText.setText(String.valueOf(viewModel.getLearnTimeData().getRightMs()));

            }
        }

    }

    /**
     * Cancels only if still active, then nulls the field. The three dispose methods can therefore
     * be called repeatedly, and afterwards the field reads as idle.
     */
    public final void disposeBannerRequest() {
        if (pendingDisposable != null && !pendingDisposable.isDisposed()) {
            pendingDisposable.dispose();
        }
        pendingDisposable = null;
    }

    /**
     * Called from the success and error callbacks too. There the stream has already ended, so this
     * mainly resets the field to null for the in-flight checks.
     */
    public final void disposeNewsRequest() {
        if (newsDisposable != null && !newsDisposable.isDisposed()) {
            newsDisposable.dispose();
        }
        newsDisposable = null;
    }

    public final void disposeLearnTimeRequest() {
        if (learnTimeDisposable != null && !learnTimeDisposable.isDisposed()) {
            learnTimeDisposable.dispose();
        }
        learnTimeDisposable = null;
    }

    /**
     * Starts with an empty list, which onActivityCreated fills from the view model. Being static,
     * it needs no reference to the fragment.
     */
    public static class EntranceAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

        public EntranceAdapter() {
            super(R.layout.item_home_entrances, new ArrayList<>());
        }

        @Override
        public void convert(BaseViewHolder helper, Integer item) {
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
     * Is an inner class because it needs getActivity() for Glide and for opening links.
     */
    public class NewsItemAdapter extends BaseBannerAdapter<NewsEntity> {

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_home_news_item;
        }

        @Override
        public void bindData(com.zhpan.bannerview.BaseViewHolder<NewsEntity> holder, NewsEntity data, int position, int size) {
            ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.new_image);
            Glide.with(getActivity()).load(R.drawable.icon_home_hot_new_item_bg).into(imageView);

            TextView titleText = (TextView) holder.itemView.findViewById(R.id.new_title);
            TextView msgText = (TextView) holder.itemView.findViewById(R.id.new_msg);

            titleText.setText(StringUtils.nullToEmpty(data.getTitle()));
            msgText.setText(StringUtils.nullToEmpty(data.getSummary()));
            holder.itemView.setOnClickListener(v -> openNewsLink(data, v));
        }

        /**
         * Cards without a link do nothing when tapped. Otherwise the link opens in the in-app web
         * page with the news title as the page title.
         */
        private void openNewsLink(NewsEntity news, View v) {
            if (!TextUtils.isEmpty(news.getLink())) {
                H5Activity.openWithTitle(getActivity(), news.getLink(), news.getTitle());
            }
        }
    }

    public class BannerItemAdapter extends BaseBannerAdapter<BannerItem> {

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_banner;
        }

        /**
         * Loads the banner image from its URL with Glide, bound to the host activity. The click
         * listener is set on the image, not the whole item.
         */
        @Override
        public void bindData(com.zhpan.bannerview.BaseViewHolder<BannerItem> holder, BannerItem data, int position, int size) {
            ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.banner_image);
            Glide.with(getActivity()).load(data.getImageUrl()).into(imageView);
            imageView.setOnClickListener(v -> openBannerLink(data, v));
        }

        /**
         * Banners with an empty or missing link ignore taps. Unlike news cards, they open the URL
         * without passing a title.
         */
        private void openBannerLink(BannerItem banner, View v) {
            if (!TextUtils.isEmpty(banner.getLink())) {
                H5Activity.openUrl(getActivity(), banner.getLink());
            }
        }
    }
}
