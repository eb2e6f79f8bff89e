/*
 * Shows teaching logs on three swipeable pages under a tab strip, and keeps the two in step both
 * ways. A tab callback scrolls the pager to that page, and the pager's page-selected callback
 * marks the matching tab. Each page is a TeachingLogFragment built by the inner adapter with a
 * type string chosen from its position.
 */
package com.galmevex.xpxt.activity.teachinglog;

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
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.teachinglog.TeachingLogTabView;

import app.statusbar.StatusBarUtils;

/**
 * 教学日志
 */
public class TeachingLogActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, TeachingLogActivity.class);
    }

    public TeachingLogTabView tabView;
    public ViewPager2 viewPager;
    public TeachingLogPagerAdapter pagerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teaching_log);

        tabView = findViewById(R.id.tabs_view);
        // Tab 0 is marked before the pager exists because the pager also starts on item 0.
        tabView.selectTab(0);
        tabView.setTabCallback(this::setCurrentTab);

        viewPager = findViewById(R.id.view_pager2);
        // A limit of 3 on either side covers all three pages, so once created none is destroyed
        // and rebuilt as the user swipes between them.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new TeachingLogPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabView.selectTab(position);
            }
        });
    }

    /**
     * The smooth scroll ends in onPageSelected, which calls selectTab again for the same position.
     */
    private void setCurrentTab(int tab) {
        viewPager.setCurrentItem(tab, true);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this,
                2,
                Color.parseColor("#FFFFFFFF"),
                112,
                true);
    }

    public class TeachingLogPagerAdapter extends FragmentStateAdapter {

        public TeachingLogPagerAdapter() {
            // Binds the adapter to this activity's fragment manager and lifecycle, so page
            // fragments live as long as the activity.
            super(getSupportFragmentManager(), getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            String type;
            // Position 0 gets an empty type, which the fragment filter treats as keeping all logs;
            // 1 and 2 pick the two push-time filters.
            switch (position) {
                case 1: type = "1"; break;
                case 2: type = "2"; break;
                default: type = ""; break;
            }
            return TeachingLogFragment.newInstance(type);
        }

        @Override
        public int getItemCount() {
            // The count must match the positions handled in createFragment.
            return 3;
        }
    }
}
