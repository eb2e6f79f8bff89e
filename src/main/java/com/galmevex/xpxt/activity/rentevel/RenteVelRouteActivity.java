/*
 * Hosts two swipeable pages, one for subject one and one for subject four, with names and values
 * from XPXTApp's config. The tab view and the ViewPager2 are kept in step both ways: a tab click
 * scrolls the pager, and a page change, including a swipe, moves the tab highlight.
 */
package com.galmevex.xpxt.activity.rentevel;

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
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.rentevel.RenteVelTabView;

import app.statusbar.StatusBarUtils;

public class RenteVelRouteActivity extends BaseActivity {
    public RenteVelTabView tabView;
    public ViewPager2 viewPager;

    public static Intent createIntent(Context context) {
        return new Intent(context, RenteVelRouteActivity.class);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_drill);

        tabView = findViewById(R.id.tab_view);
        tabView.setTabTexts(XPXTApp.getConfig().subjectOneNameValue, XPXTApp.getConfig().subjectFourNameValue);
        tabView.setCurrentTabIndex(0);
        // Tab clicks scroll the pager smoothly; onPageSelected below then sets the same index on
        // the tab again.
        tabView.setTabCallback(this::switchPage);

        viewPager = findViewById(R.id.view_pager2);
        viewPager.setAdapter(new RenteVelPagerAdapter());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabView.setCurrentTabIndex(position);
            }
        });
    }

    private void switchPage(int index) {
        viewPager.setCurrentItem(index, true);
    }

    public class RenteVelPagerAdapter extends FragmentStateAdapter {
        public RenteVelPagerAdapter() {
            super(RenteVelRouteActivity.this.getSupportFragmentManager(), RenteVelRouteActivity.this.getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 1 maps to subject four and any other position to subject one, matching the
            // order of the tab texts set in onCreate.
            return RenteVelSubjectFragment.newInstance(position == 1 ? XPXTApp.getConfig().subjectFourValue : XPXTApp.getConfig().subjectOneValue);
        }

        @Override
        public int getItemCount() {
            // Fixed at two pages, one for each of the two tab texts.
            return 2;
        }
    }
}
