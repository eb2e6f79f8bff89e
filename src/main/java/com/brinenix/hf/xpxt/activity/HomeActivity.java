/*
 * Hosts four tab pages in a ViewPager2 that swiping cannot move, so the tab view is the only way
 * to change page. A tab change jumps to the page without animation and asks that page's fragment
 * to refresh. The adapter records each fragment it creates so later refresh calls can reach it. On
 * creation the screen also loads the remote configuration into the application object, and back
 * must be pressed twice within 2 seconds to leave.
 */
package com.brinenix.hf.xpxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.homefragment.HomeFragment;
import com.brinenix.hf.xpxt.activity.homefragment.MeFragment;
import com.brinenix.hf.xpxt.activity.homefragment.NewsFragment;
import com.brinenix.hf.xpxt.activity.homefragment.ServerFragment;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.home.HomeTabView;

import app.xpxt.core.base.ui.page.Refreshable;
import app.xpxt.core.base.util.activity.ActivityUtils;
import app.xpxt.core.base.util.statusbar.StatusBarUtils;
import app.xpxt.core.base.net.ApiClient;
import app.xpxt.core.base.net.api.ConfigApi;
import app.xpxt.core.base.net.parser.ResponseMapper;
import app.xpxt.core.base.net.parser.config.ConfigMapper;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class HomeActivity extends BaseActivity {
	public HomeTabView tabView;
	public ViewPager2 viewPager;
	public HomePagerAdapter pagerAdapter;
	/**
	 * Time of the last back press that did not exit, in epoch milliseconds; 0 until the first
	 * press.
	 */
	public long lastTime = 0;

	public static Intent createIntent(Context context) {
		return new Intent(context, HomeActivity.class);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		tabView = findViewById(R.id.tab_view);
		tabView.setOnTabChangeCallback(this::switchPage);

		viewPager = findViewById(R.id.view_pager2);
		// With a limit of 4, all four pages are kept alive and are not torn down when the user
		// switches tabs.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setUserInputEnabled(false);
		viewPager.setAdapter(pagerAdapter = new HomePagerAdapter());

		fetchConfig();
		initStatusBar();
	}

	private void switchPage(int pageIndex) {
		viewPager.setCurrentItem(pageIndex, false);
		if (pagerAdapter != null) {
			// Passes null as the stamp type; fragments not yet created are skipped inside
			// updateFragment.
			pagerAdapter.updateFragment(pageIndex, null);
		}
	}

	@Override
	public void configureStatusBar() {
		StatusBarUtils.setLightStyle(this, 3);
	}

	public final void initStatusBar() {
		ActivityUtils.setup(HomeActivity.this);
	}

	public class HomePagerAdapter extends FragmentStateAdapter {

		/**
		 * Indexed by page position and filled by createFragment; an entry stays null until its
		 * page has been created.
		 */
		public Refreshable[] fragments = new Refreshable[4];

		public HomePagerAdapter() {
			super(getSupportFragmentManager(), getLifecycle());
		}

		public void updateFragment(int pageIndex, String stampType) {
			// The bounds check keeps out-of-range indexes from throwing, and they do nothing.
			if (pageIndex >= 0 && pageIndex < getItemCount()) {
				Refreshable fragment = fragments[pageIndex];
				if (fragment != null) {
					fragment.refresh(stampType);
				}
			}
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			Refreshable fragment;
			switch (position) {
			case 0:
				fragments[0] = fragment = new HomeFragment();
				break;
			case 1:
				fragments[1] = fragment = new NewsFragment();
				break;
			case 2:
				fragments[2] = fragment = new ServerFragment();
				break;
			// Any position other than 0 to 2 (only 3 with getItemCount of 4) becomes the fourth
			// page.
			default:
				fragments[3] = fragment = new MeFragment();
				break;
			}
			return (Fragment) fragment;
		}

		@Override
		public int getItemCount() {
			return 4;
		}
	}

	public final void fetchConfig() {
		// The subscription goes into the activity's disposables container. A failure is only
		// printed, so the application config keeps whatever value it had.
		getDisposables().add(ApiClient.create(ConfigApi.class).getConfig()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.map(ResponseMapper::extract)
				.map(ConfigMapper::toConfig)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(config -> XPXTApp.getInstance().setConfig(config),
						Throwable::printStackTrace));
	}

	// The first back press only records the time; a second one within 2s exits
	@Override
	public void onBackPressed() {
		long curTime = System.currentTimeMillis();
		// For example, with lastTime 10000, a press at 11500 gives 1500, which is not over 2000,
		// so the activity exits. A press at 12500 would only record the new time.
		if ((curTime - lastTime) > 2000) {
			lastTime = curTime;
		} else {
			super.onBackPressed();
		}
	}
}
