/*
 * Hosts two test-subject pages in a ViewPager2, with a tab bar above them and a button that opens
 * the score list. Tab clicks move the pager and page swipes select the tab, keeping the two in
 * step. The pager adapter and openRecords both map index 1 to the subject-four config value and
 * index 0 to subject one, matching the order of the tab texts.
 */
package com.galmevex.xpxt.activity.test;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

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

public class TestRouteActivity extends BaseActivity {

    public RenteVelTabView tabView;
    public ViewPager2 viewPager;

    public static Intent createIntent(Context context) {
        return new Intent(context, TestRouteActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_route);

        tabView = findViewById(R.id.tab_view);
        tabView.setTabTexts(XPXTApp.getConfig().subjectOneNameValue, XPXTApp.getConfig().subjectFourNameValue);
        // Tab 0 is selected up front to match the pager's first page.
        tabView.selectTab(0);
        tabView.setTabCallback(this::setCurrentPage);

        viewPager = findViewById(R.id.view_pager2);
        viewPager.setAdapter(new RoutePagerAdapter());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabView.selectTab(position);
            }
        });
        findViewById(R.id.records).setOnClickListener(this::openRecords);
    }

    private void setCurrentPage(int pos) {
        // Scrolls smoothly on a tab click; the resulting onPageSelected selects that same tab
        // again.
        viewPager.setCurrentItem(pos, true);
    }

    private void openRecords(View v) {
        // Any tab index above 0 selects the subject-four value; index 0 selects subject one.
        startActivity(TestScoreListActivity.createIntent(getActivity(), tabView.getCurrentTabIndex() > 0 ? XPXTApp.getConfig().subjectFourValue : XPXTApp.getConfig().subjectOneValue));
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Fragment adapter tied to the activity's fragment manager and lifecycle, always holding two
     * pages.
     */
    public class RoutePagerAdapter extends FragmentStateAdapter {

        public RoutePagerAdapter() {
            super(TestRouteActivity.this.getSupportFragmentManager(), TestRouteActivity.this.getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 1 gets the subject-four value and every other position gets subject one.
            String subject = position == 1 ? XPXTApp.getConfig().subjectFourValue : XPXTApp.getConfig().subjectOneValue;
            return TestQuestionFragment.newInstance(subject);
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
