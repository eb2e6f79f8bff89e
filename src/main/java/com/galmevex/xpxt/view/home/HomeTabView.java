/*
 * A bottom tab bar that shows four fixed entries in a single-row grid and highlights one of them.
 * The constructor inflates the layout, builds a TabAdapter that pulls its items from
 * getHomeTabItems, and routes item clicks to selectTab. selectTab stores the index, rebinds every
 * row so convert can redraw the highlight, then reports the index to the registered
 * OnTabChangeCallback, if there is one. The selection state lives only in selectedIndex, which the
 * inner adapter reads directly.
 */
package com.galmevex.xpxt.view.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.model.home.HomeTabEntity;

import java.util.ArrayList;
import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;

public class HomeTabView extends LinearLayout {

  public RecyclerView    recyclerView;
  /**
   * Position that convert draws as selected. It starts at 0, so the first tab is highlighted
   * before any click or selectTab call.
   */
  public int             selectedIndex = 0;
  public TabAdapter      adapter;
  public OnTabChangeCallback tabChangeCallback;

  @SuppressLint("CheckResult")
  public HomeTabView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(getContext())
                  .inflate(R.layout.view_home_tab, this, true);
    recyclerView = findViewById(R.id.recycler_view);
    recyclerView.setNestedScrollingEnabled(false);
    // Four columns match the four entries returned by getHomeTabItems, so all tabs fit in one row.
    recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
    recyclerView.setAdapter(adapter = new TabAdapter());

    // The lambda hides the outer adapter field with its own parameter; only the position is used,
    // and it goes straight to selectTab.
    adapter.setOnItemClickListener((adapter, view, position)->{ onTabItemClick(adapter, view, position); });

  }

  public void setOnTabChangeCallback(OnTabChangeCallback callback) {
    this.tabChangeCallback = callback;
  }

  private void onTabItemClick(BaseQuickAdapter adapter, View view, int position) {
    selectTab(position);
  }

  public static List<HomeTabEntity> getTabItems(HomeTabView view) {
    return view.getHomeTabItems();
  }

  /**
   * Builds a new list on each call, in display order. Each entity carries a label plus the icon
   * resource for the selected state and the one for the normal state.
   */
  private List<HomeTabEntity> getHomeTabItems() {
    List<HomeTabEntity> items = new ArrayList<>();
    HomeTabEntity       tab1  = new HomeTabEntity("首页",
                                                  R.drawable.icon_home_choice,
                                                  R.drawable.icon_home_normal);
    HomeTabEntity tab2 = new HomeTabEntity("资讯",
                                           R.drawable.icon_home_news_choice,
                                           R.drawable.icon_home_news_normal);
    HomeTabEntity tab4 = new HomeTabEntity("服务",
                                           R.drawable.icon_home_server_choice,
                                           R.drawable.icon_home_server_normal);
    HomeTabEntity tab5 = new HomeTabEntity("我的",
                                           R.drawable.icon_home_me_choice,
                                           R.drawable.icon_home_me_normal);

    items.add(tab1);
    items.add(tab2);
    items.add(tab4);
    items.add(tab5);
    return items;
  }

  public interface OnTabChangeCallback {
    void onTabSelected(int index);
  }

  public class TabAdapter extends BaseQuickAdapter<HomeTabEntity,BaseViewHolder> {

    public TabAdapter() {
      // The adapter is created inside the HomeTabView constructor, so its initial data comes from
      // the enclosing view's getHomeTabItems.
      super(R.layout.item_home_tab, getTabItems(HomeTabView.this));
    }

    @Override
    public void convert(BaseViewHolder holder, HomeTabEntity item) {
      holder.setText(R.id.tab_name, item.getName());
      // For example, after selectTab(2) every row is rebound: row 2 gets the highlight text color
      // and its choice icon, and rows 0, 1 and 3 get the gray color and their normal icons.
      if (selectedIndex == holder.getAdapterPosition()) {
        holder.setTextColor(R.id.tab_name, 0xff477bfa);
        holder.setImageResource(R.id.tab_icon, item.getImageChoiceResId());
      } else {
        holder.setTextColor(R.id.tab_name, 0xff666666);
        holder.setImageResource(R.id.tab_icon, item.getImageNormalResId());
      }
    }
  }

  /**
   * 选择
   */
  public final void selectTab(int index) {
    // There is no check against the current value. Tapping the already selected tab still rebinds
    // all rows and fires the callback again.
    selectedIndex = index;
    adapter.notifyDataSetChanged();
    if (tabChangeCallback != null) {
      tabChangeCallback.onTabSelected(selectedIndex);
    }
  }

}
