/*
 * Hosts the two order lists in a ViewPager2, passing each page position on as the fragment's order
 * type: page 0 shows successful orders and page 1 failed ones. The custom tab view and the pager
 * are kept in step both ways. Tab taps move the pager, and page changes update the selected tab.
 */
package com.galmevex.xpxt.activity.facereserve;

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
import com.galmevex.xpxt.view.facereserve.FaceReserveOrderTabView;

import app.statusbar.StatusBarUtils;

public class FaceReserveOrderListActivity extends BaseActivity {

    public ViewPager2 viewPager;
    public FaceReserveOrderTabView tabsView;
    public OrderPagerAdapter pagerAdapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, FaceReserveOrderListActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_reserve_order_list);
        tabsView = findViewById(R.id.tabs_view);
        // Tab 0 is selected before the pager exists, matching the pager's initial page.
        tabsView.setCurrentTabIndex(0);
        tabsView.setTabCallback(index -> switchPage(index));
        viewPager = findViewById(R.id.view_pager2);
        // With only two pages, a limit of 2 keeps both fragments alive, so each loads its list
        // once and keeps it when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new OrderPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Covers swipes, so the tab highlight follows the page.
                tabsView.setCurrentTabIndex(position);
            }
        });
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    private void switchPage(int index) {
        // Smooth-scrolls to the tapped tab; onPageSelected then sets the same index back on the
        // tab view.
        viewPager.setCurrentItem(index, true);
    }

    public class OrderPagerAdapter extends FragmentStateAdapter {

        public OrderPagerAdapter() {
            super(FaceReserveOrderListActivity.this.getSupportFragmentManager(), FaceReserveOrderListActivity.this.getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 0 becomes the success list and position 1 the failed list.
            return FaceReserveOrderFragment.newInstance(position);
        }

        @Override
        public int getItemCount() {
            // Two pages, one for each order type the fragment handles.
            return 2;
        }
    }
}
