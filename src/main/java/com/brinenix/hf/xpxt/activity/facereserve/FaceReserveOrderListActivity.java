/*
 * Hosts two FaceReserveOrderFragment pages in a ViewPager2, where position 0 becomes order type 0
 * and position 1 becomes type 1, the failed list. The tab view and the pager keep each other in
 * step: the tab callback moves the pager with animation, and the page-change callback selects the
 * matching tab.
 */
package com.brinenix.hf.xpxt.activity.facereserve;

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
import com.brinenix.hf.xpxt.view.facereserve.FaceReserveOrderTabView;

import common.app.support.core.util.statusbar.StatusBarUtils;

public class FaceReserveOrderListActivity extends BaseActivity {
    public FaceReserveOrderTabView tabView;
    public ViewPager2 viewPager;
    public OrderPagerAdapter pagerAdapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, FaceReserveOrderListActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_reserve_order_list);
        tabView = findViewById(R.id.tabs_view);
        // Tab 0 is selected up front to match the pager's initial page.
        tabView.selectTab(0);
        tabView.setTabCallback(this::switchPage);
        viewPager = findViewById(R.id.view_pager2);
        // With only two pages this limit keeps both fragments created, so the second list loads
        // without waiting for a swipe.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter = new OrderPagerAdapter());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabView.selectTab(position);
            }
        });
    }

    private void switchPage(int page) {
        viewPager.setCurrentItem(page, true);
    }

    public class OrderPagerAdapter extends FragmentStateAdapter {

        public OrderPagerAdapter() {
            super(FaceReserveOrderListActivity.this.getSupportFragmentManager(), FaceReserveOrderListActivity.this.getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return FaceReserveOrderFragment.newInstance(position);
        }

        @Override
        public int getItemCount() {
            // Positions are passed straight through as order types, so this count must match the
            // types FaceReserveOrderFragment handles.
            return 2;
        }
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }
}
