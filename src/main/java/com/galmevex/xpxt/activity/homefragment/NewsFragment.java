/*
 * Hosts a two-page swiper of news and notice channels under a tab strip and keeps the two in step.
 * A tab tap moves the pager and tells that page it was chosen, and a swipe moves the tab highlight
 * to the new page. The inner adapter creates the child pages and keeps each one it makes in a slot
 * so it can be notified later.
 */
package com.galmevex.xpxt.activity.homefragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.newsfragment.NewsChannelFragment;
import com.galmevex.xpxt.activity.newsfragment.NoticesChannelFragment;
import com.galmevex.xpxt.mvp.BaseFragment;
import com.galmevex.xpxt.view.news.NewsTabView;

import com.brinenix.hf.xpxt.activity.newsfragment.INewsChannelBase;

import com.brinenix.hf.xpxt.activity.homefragment.IHomeBaseFragment;

import app.statusbar.StatusBarUtils;

public class NewsFragment extends BaseFragment implements IHomeBaseFragment {

    public ViewPager2 viewPager;
    public NewsTabView tabsView;
    public NewsPagerAdapter pagerAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabsView = view.findViewById(R.id.tabs_view);
        //init tabs callback
        tabsView.restoreTabIndex(0);
        tabsView.setTabCallback(this::selectTab);
        //init pagers
        viewPager = view.findViewById(R.id.view_pager2);
        // A limit of 2 keeps neighbouring pages built, so with only two pages both stay alive
        // while either is shown.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new NewsPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // A swipe updates only the tab strip; notifyChannel is reached only through tab
                // taps in selectTab.
                tabsView.restoreTabIndex(position);
            }
        });
    }

    private void selectTab(int index) {
        // Passes null as the type, so the chosen channel's onFragmentSelected receives no key.
        viewPager.setCurrentItem(index, true);
        //update channel if needed
        if (pagerAdapter != null) {
            pagerAdapter.notifyChannel(index, null);
        }
    }

    @Override
    public void onFragmentSelected(String key) {
        StatusBarUtils.setLightStatusBar(getActivity(), true);
    }

    public class NewsPagerAdapter extends FragmentStateAdapter {

        private final int COUNT = 2;
        public INewsChannelBase[] channelFragments;

        public NewsPagerAdapter() {
            super(getChildFragmentManager(), getLifecycle());
            // Holds COUNT + 2 = 4 slots, but createFragment fills only slots 0 and 1, and
            // notifyChannel never reads past getItemCount().
            channelFragments = new INewsChannelBase[COUNT + 2];
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                // Any position other than 1 falls through to the news channel, so with an item
                // count of 2, position 0 is news and position 1 is notices.
                default:
                case 0: {
                    Fragment fragment = new NewsChannelFragment();
                    // Both page classes must be INewsChannelBase, or this cast throws. A slot stays null
                    // until createFragment has run for that position.
                    channelFragments[0] = (INewsChannelBase) fragment;
                    return fragment;
                }
                case 1: {
                    Fragment fragment = new NoticesChannelFragment();
                    channelFragments[1] = (INewsChannelBase) fragment;
                    return fragment;
                }

            }
        }

        @Override
        public int getItemCount() {
            return COUNT;
        }

        public void notifyChannel(int index, String type) {
            // Out-of-range indexes are ignored; index 2, for example, meets index >= 2 and returns
            // before the array is read.
            if (index < 0 || index >= getItemCount())
                return;
            INewsChannelBase fragment = channelFragments[index];
            if (fragment != null) {
                fragment.onFragmentSelected(type);
            }
        }
    }
}
