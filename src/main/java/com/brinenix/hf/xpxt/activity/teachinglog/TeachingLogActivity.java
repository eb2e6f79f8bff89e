/*
 * Shows three teaching-log pages in a ViewPager2, with a tab view that stays in step with the
 * pager. A tab callback moves the pager with animation, and the pager's page-selected callback
 * moves the tab back. The adapter builds one TeachingLogFragment per position and gives each a
 * push-flag string chosen by that position.
 */
package com.brinenix.hf.xpxt.activity.teachinglog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.teachinglog.TeachingLogTabView;

import common.app.core.base.util.statusbar.StatusBarUtils;

/** 教学日志页面 */
public class TeachingLogActivity extends BaseActivity {

    public TeachingLogPagerAdapter pagerAdapter;

    public ViewPager2 viewPager;
    public TeachingLogTabView tabView;

    public static Intent newIntent(Context context) {
        return new Intent(context, TeachingLogActivity.class);
    }

    @Override
    public void setStatusBarStyle() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    private void switchPage(int page) {
        viewPager.setCurrentItem(page, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teaching_log);
        tabView = findViewById(R.id.tabs_view);
        // Tab 0 matches the pager's default first page, so the two agree before any swipe or tap.
        tabView.setCurrentTab(0);
        tabView.setTabCallback(page -> {
            switchPage(page);
        });
        viewPager = findViewById(R.id.view_pager2);
        // A limit of 3 is enough to keep all three pages alive once created, so a fragment's
        // loaded list is not rebuilt on swiping back.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter = new TeachingLogPagerAdapter());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab in step when the user swipes instead of tapping a tab.
                tabView.setCurrentTab(position);
            }
        });
    }

    /** 教学日志适配器 */
    public class TeachingLogPagerAdapter extends FragmentStateAdapter {

        public TeachingLogPagerAdapter() {
            // Uses the activity's fragment manager and lifecycle, so page fragments are children
            // of this activity.
            super(getSupportFragmentManager(), getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 0 keeps the empty flag, position 1 gets "1" and position 2 gets "2"; the
            // fragment uses this flag to choose which logs it shows.
            String pushFlag = "";
            if (position == 1) {
                pushFlag = "1";
            } else if (position == 2) {
                pushFlag = "2";
            }
            return TeachingLogFragment.newInstance(pushFlag);
        }

        @Override
        public int getItemCount() {
            // Must stay equal to the number of positions mapped in createFragment and to the tabs
            // shown.
            return 3;
        }
    }
}
