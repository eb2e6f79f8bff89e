/*
 * Two-page news screen with a tab strip and a ViewPager2 kept in step both ways. A tab tap goes
 * through showPage, which scrolls the pager and notifies that page's fragment through
 * ToastListener. A swipe comes back through onPageSelected to move the tab highlight. The adapter
 * records each page fragment it creates in an array slot, so showPage can reach the live instance.
 */
package com.brinenix.hf.xpxt.activity.homefragment;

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
import com.brinenix.hf.xpxt.activity.newsfragment.NewsChannelFragment;
import com.brinenix.hf.xpxt.activity.newsfragment.NoticesChannelFragment;
import com.brinenix.hf.xpxt.mvp.BaseFragment;
import com.brinenix.hf.xpxt.view.news.NewsTabView;

import d.j.a.a.a.c2.ToastView;
import d.j.a.a.a.e2.ToastListener;
import d.j.a.a.g.b0.StatusBarUtils;

public class NewsFragment extends BaseFragment implements ToastView {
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
        // Matches the pager's initial item, page 0.
        tabsView.setSelectedTab(0);
        tabsView.setTabCallback(this::showPage);
        viewPager = view.findViewById(R.id.view_pager2);
        // 激活预加载
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter = new NewsPagerAdapter());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabsView.setSelectedTab(position);
            }
        });
    }

    /**
     * The smooth scroll also fires onPageSelected, which sets the same tab again; the channel is
     * notified with a null title.
     */
    private void showPage(int position) {
        viewPager.setCurrentItem(position, true);
        if (pagerAdapter != null) {
            pagerAdapter.notifyChannel(position, null);
        }
    }

    @Override
    public void showToast(String msg) {
        StatusBarUtils.setDarkMode(getActivity(), true);
    }

    /**
     * Inner class because its constructor needs this fragment's child fragment manager and
     * lifecycle.
     */
    public class NewsPagerAdapter extends FragmentStateAdapter {
        public ToastListener[] channelFragments = new ToastListener[4];

        public NewsPagerAdapter() {
            // 获取子类Fragment需要使用getChildFragmentManager()
            super(getChildFragmentManager(), getLifecycle());
        }

        /**
         * Positions outside getItemCount, or slots not filled yet, do nothing; for example,
         * position 1 before the notices page is created finds null. Only slots 0 and 1 are
         * reachable.
         */
        public void notifyChannel(int position, String channelTitle) {
            if (position >= 0 && position < getItemCount()) {
                final ToastListener listener = channelFragments[position];
                if (listener != null) {
                    listener.showToast(channelTitle);
                }
            }
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (position == 1) {
                NoticesChannelFragment targetFragment = new NoticesChannelFragment();
                channelFragments[1] = targetFragment;
                return targetFragment;
            }
            NewsChannelFragment targetFragment = new NewsChannelFragment();
            channelFragments[0] = targetFragment;
            return targetFragment;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
