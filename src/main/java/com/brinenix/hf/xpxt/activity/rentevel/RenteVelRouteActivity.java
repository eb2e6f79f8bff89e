/*
 * Shows two subject pages in a swipeable pager, with a custom tab view above it, and keeps the two
 * in step both ways. Tapping a tab calls selectPage, which moves the pager. Swiping fires
 * onPageSelected, which re-selects the matching tab. The inner adapter builds one
 * RenteVelSubjectFragment per page, and the tab labels and subject values come from the app
 * config.
 */
package com.brinenix.hf.xpxt.activity.rentevel;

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
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.rentevel.RenteVelTabView;

import lib.app.core.base.util.statusbar.StatusBarUtils;

public class RenteVelRouteActivity extends BaseActivity {

    public RenteVelTabView tabView;

    public ViewPager2 viewPager;



    /**
     * Needs no extras, because the subjects are read from the app config when the pages are
     * created.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, RenteVelRouteActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_drill);
        tabView = findViewById(R.id.tab_view);
        tabView.setTabNames(XPXTApp.getConfig().subjectOneNameValue, XPXTApp.getConfig().subjectFourNameValue);
        // Tab 0 is selected before the pager exists so that it matches the pager's default first
        // page.
        tabView.selectTab(0);
        // The tab index is passed straight through as a page index, so tab order must match the
        // adapter's page order.
        tabView.setTabCallback(this::selectPage);


        viewPager = findViewById(R.id.view_pager2);
        viewPager.setAdapter(new RenteVelPagerAdapter());
        // Without this callback a swipe would change the page but leave the old tab highlighted.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabView.selectTab(position);
            }
        });
    }


    @Override
    public void setStatusBar() {
        StatusBarUtils.setStyle(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }


    private void selectPage(int subjectId) {
        viewPager.setCurrentItem(subjectId, true);
    }



    public class RenteVelPagerAdapter extends FragmentStateAdapter {


        public RenteVelPagerAdapter() {
            // Using the activity's fragment manager and lifecycle ties page fragment creation and
            // saving to this activity.
            super(RenteVelRouteActivity.this.getSupportFragmentManager(),
                    RenteVelRouteActivity.this.getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Page 1 gets the fourth-subject value and every other position gets the first-subject
            // value, matching the tab names set in onCreate.
            String subject = position == 1 ? XPXTApp.getConfig().subjectFourValue :
                    XPXTApp.getConfig().subjectOneValue;
            return RenteVelSubjectFragment.newInstance(subject);
        }

        @Override
        public int getItemCount() {
            // The count is fixed at two so that it matches the two tab names.
            return 2;
        }
    }

}
