/*
 * Hosts the app's four main pages in a ViewPager2 that is driven by a tab view rather than by
 * swiping. On creation it also fetches the server config and checks for updates. A tab change
 * moves the pager without animation and notifies the selected page through the adapter's fragments
 * array. Back must be pressed twice within two seconds to leave.
 */
package com.galmevex.xpxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.homefragment.HomeFragment;
import com.galmevex.xpxt.activity.homefragment.MeFragment;
import com.galmevex.xpxt.activity.homefragment.NewsFragment;
import com.galmevex.xpxt.activity.homefragment.ServerFragment;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.Config;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.home.HomeTabView;

import app.api.SystemApi;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import app.parser.ResponseParser;
import app.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.activity.homefragment.IHomeBaseFragment;
import app.update.UpdateChecker;

public class HomeActivity extends BaseActivity {

    public HomeTabView tabView;
    public ViewPager2 viewPager;
    public HomePagerAdapter pagerAdapter;
    /**
     * Time of the last back press that was only recorded. Starting at 0 makes the first press
     * always just record.
     */
    public long lastBackPressTime = 0L;

    public static Intent createIntent(Context context) {
        return new Intent(context, HomeActivity.class);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBarMode(this, StatusBarUtils.MODE_TRANSPARENT);
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Example: a press at 10 000 ms is recorded. A second press at 11 500 ms comes 1 500 ms
        // later and exits, while one at 13 000 ms would only be recorded again.
        if ((currentTime - lastBackPressTime) > 2000) {
            lastBackPressTime = currentTime;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        tabView = findViewById(R.id.tab_view);
        tabView.setOnTabChangeCallback(this::selectTab);
        viewPager = findViewById(R.id.view_pager2);
        // With four pages, a limit of 4 keeps every page inside the offscreen window, so pages are
        // retained while the user moves between tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setUserInputEnabled(false); // forbid viewpager2 slide to switch fragment
        pagerAdapter = new HomePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The config load and the update check each run once per creation, after the pager is set
        // up.
        loadConfig();
        checkForUpdate();
    }

    /**
     * Called by the tab view with the tab index. It switches without a scroll animation and tells
     * the page it was selected, passing no data.
     */
    private void selectTab(int position) {
        viewPager.setCurrentItem(position, false);
        if (pagerAdapter != null) {
            pagerAdapter.updateFragment(position, null);
        }
    }

    public final void checkForUpdate() {
        UpdateChecker.checkUpdate(this);
    }

    public final void loadConfig() {
        SystemApi sys = RetrofitClient.createService(SystemApi.class);
        // Registered in the activity's disposable container. The parsed Config is merged on the
        // main thread; on any error the stack trace is printed and the existing config stays
        // unchanged.
        getDisposable().add(
                sys.getConfig()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .map(ResponseMapper::extract)
                        .map(ResponseParser::parseConfig)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                HomeActivity::applyConfig,
                                Throwable::printStackTrace
                        )
        );
    }

    /**
     * Merges the fetched values into the application-wide Config held by XPXTApp.
     */
    public static void applyConfig(Config config) throws Exception {
        XPXTApp.getConfig().merge(config);
    }

    public class HomePagerAdapter extends FragmentStateAdapter {
        /**
         * Records each page made by createFragment so updateFragment can reach it. A slot stays
         * null until that page has been created.
         */
        public IHomeBaseFragment[] fragments;

        public HomePagerAdapter() {
            super(HomeActivity.this.getSupportFragmentManager(), HomeActivity.this.getLifecycle());
            fragments = new IHomeBaseFragment[4];
        }

        @Override
        public int getItemCount() {
            return 4;
        }

        /**
         * Ignores positions outside 0..3 and pages not yet created, so an early call has no
         * effect.
         */
        public void updateFragment(int position, String data) {
            if (position < 0) return;
            if (position >= getItemCount()) return;
            IHomeBaseFragment fragment = fragments[position];
            if (fragment == null) return;
            fragment.onFragmentSelected(data);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 3 and any unexpected position fall to default and create the fourth page.
            switch (position) {
                case 0:
                    HomeFragment f0 = new HomeFragment();
                    fragments[0] = f0;
                    return f0;
                case 1:
                    NewsFragment f1 = new NewsFragment();
                    fragments[1] = f1;
                    return f1;
                case 2:
                    ServerFragment f2 = new ServerFragment();
                    fragments[2] = f2;
                    return f2;
                default:
                    MeFragment f3 = new MeFragment();
                    fragments[3] = f3;
                    return f3;
            }
        }
    }
}
