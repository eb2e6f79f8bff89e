/*
 * A station search panel that queries a remote list of teaching stations and shows the results.
 * setInputEditText must be called first. It stores the external EditText, binds the keyboard
 * search action, debounces text changes into search calls, and runs an initial empty search.
 * search cancels any running request, clears the list, shows the loading view, and calls the API
 * on an IO thread; the result is handled on the main thread by onSearchSuccess or onSearchError.
 * Each request handle is kept in searchDisposable and in the shared CompositeDisposable, which is
 * disposed on detach. Tapping a result offers navigation through whichever supported map apps are
 * installed.
 */
package com.galmevex.xpxt.view.station;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.model.facereserve.TeachingStation;
import com.galmevex.xpxt.view.RippleLoadView;
import com.galmevex.xpxt.view.StatusView;

import app.util.ListUtils;
import util.NavigationUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

import app.api.FaceTeachingApi;
import app.network.RetrofitClient;
import app.network.ResponseMapper;
import com.brinenix.hf.xpxt.net.json.facereserve.FaceReserveJson;

import decoration.DividerDecoration;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import io.reactivex.subjects.PublishSubject;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.brinenix.hf.xpxt.dialog.AlertMenuDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.BackpressureStrategy;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class StationsSearchView extends LinearLayout {

  public EditText              searchInput;
  public RippleLoadView        loadView;
  public StatusView            statusView;
  public StationAdapter        adapter;
  public RecyclerView          recyclerView;
  public CompositeDisposable   disposables;
  /**
   * Handle of the request in flight. It is null when nothing is pending, which is what
   * onEditorAction checks before searching.
   */
  public Disposable            searchDisposable;

  public StationsSearchView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(getContext())
                  .inflate(R.layout.view_stations_search, this, true);

    recyclerView = findViewById(R.id.f_recycler_view);

    // Zero durations and no change animations make each result list replace the previous one
    // instantly.
    RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
    if (animator instanceof DefaultItemAnimator) {
      ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
      ((DefaultItemAnimator) animator).setAddDuration(0);
      ((DefaultItemAnimator) animator).setRemoveDuration(0);
      ((DefaultItemAnimator) animator).setChangeDuration(0);
      ((DefaultItemAnimator) animator).setMoveDuration(0);
    }
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new DividerDecoration(getContext(),
                                                         0xffeeeeee,
                                                         18,
                                                         18));

    recyclerView.setAdapter(adapter = new StationAdapter());

    statusView = findViewById(R.id.f_status_view);

    loadView = findViewById(R.id.ripple_load_view);
    loadView
        .setColors(new int[] { 0xffffffff, 0x7f477bfa, 0xff477bfa, 0x7f477bfa, 0xffffffff });

    // The panel stays hidden until the first search makes it visible.
    setVisibility(View.GONE);
  }

  public class StationAdapter
      extends BaseQuickAdapter<TeachingStation,BaseViewHolder> {

    public StationAdapter() {
      super(R.layout.item_station);
    }

    @Override
    public void convert(BaseViewHolder holder, TeachingStation item) {
      // A missing phone or address is shown with a fallback text, and a missing name is shown as
      // empty.
      holder.setText(R.id.tel,
                     String.format("电话:%s",
                                   StringUtils.orDefault(item.getContactsPhone(),
                                                         "暂无")));
      holder.setText(R.id.title, StringUtils.orEmpty(item.getTeachingStationName()));
      holder.setText(R.id.address,
                     StringUtils.orDefault(item.getAddress(), "暂无"));
      // The listener is set again on every bind, so it always carries the item currently shown in
      // that row.
      holder.itemView.setOnClickListener(view -> onItemClicked(item,view));
    }

    private void onItemClicked(TeachingStation item, View view) {

      showNavigationChooser(item);

    }
  }

  /**
   * Wraps the keyword as a JSON body with a single queryStr field. Both null and "" become an
   * empty string, giving {"queryStr":""}.
   */
  public final RequestBody buildSearchBody(String queryString) {
    JSONObject param = new JSONObject();
    try {
      param.put("queryStr", StringUtils.orEmpty(queryString));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    MediaType mediaType = MediaType.parse("application/json");
    return RequestBody.create(mediaType,param.toString());
  }
  /**
   * Needs searchInput to be set already. Each text change emits the whole current text, not just
   * the changed range, and BUFFER keeps every emission for the debounce downstream.
   */
  public final Flowable<String> createQueryObservable() {
    PublishSubject<String> emitter = PublishSubject.create();
    searchInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        String str = s == null ? "" : s.toString();
        emitter.onNext(str);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    return emitter.toFlowable(BackpressureStrategy.BUFFER);
  }

  /**
   * Created lazily, so a new composite is available again after onDetachedFromWindow has nulled
   * the old one.
   */
  public CompositeDisposable getDisposable() {
    if (disposables == null) {
      disposables = new CompositeDisposable();
    }
    return disposables;
  }

  public final void showNavigationChooser(TeachingStation item) {
    // Stations whose latitude or longitude is not positive, or a null item, get no navigation
    // prompt at all.
    if (item != null && item.getLatitude() > 0 && item.getLongitude() > 0) {
      Log.e("Station",item.toString());

      boolean installedBaiduMap = SystemUtils
          .isPackageInstalled(getContext(), "com.baidu.BaiduMap");
      boolean installedAmap = SystemUtils
          .isPackageInstalled(getContext(), "com.autonavi.minimap");
      if (!installedBaiduMap && !installedAmap) {
        Toast.makeText(this.getContext(), "请安装高德或者百度地图APP", Toast.LENGTH_SHORT).show();
      } else {
        AlertMenuDialog dialog = new AlertMenuDialog(getContext());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Menu ids 1 and 2 are the values that onNavigationAppSelected tells apart.
        if (installedBaiduMap) {
          dialog.addMenuItem(1, "百度地图导航", Color.BLACK);
        }
        if (installedAmap) {
          dialog.addMenuItem(2, "高德地图导航", Color.BLACK);
        }
        dialog.show();
        // Every menu choice calls onNavigationAppSelected with the station captured here.
        dialog.setMenuItemClickListener((itemId,menuItem)->{
          onNavigationAppSelected(item,itemId,menuItem);
        });
      }
    }
  }

  private void onNavigationAppSelected(TeachingStation item, int itemId,
      AlertMenuDialog.MenuItem menuItem) {
    // Id 1 opens the first map app. Any other id, in practice 2, opens the second.
    if (itemId == 1) {// 百度地图app
      NavigationUtils.navigateWithBaiduMap(getContext(),
                                           item.getLongitude(),
                                           item.getLatitude(),
                                           item.getAddress());
    } else {
      NavigationUtils.navigateWithAmap(getContext(),
                                       item.getLongitude(),
                                       item.getLatitude(),
                                       item.getAddress());
    }

  }

  /**
   * Cancelling first means that only the latest request can deliver results. For example, typing
   * quickly after an editor search drops the older call.
   */
  public void search(String keyword) {
    cancelPendingSearch();
    // Clears the list and hides both the list and the status message while loading.
    showResults(null, false);
    setVisibility(VISIBLE);
    loadView.startAnimation();
    searchDisposable = RetrofitClient.createService(FaceTeachingApi.class)
                                     .listTeachingStations(buildSearchBody(
                                         keyword),
                                                           "1","100")
                                     .subscribeOn(Schedulers.io())
                                     .map(ResponseMapper::extract)
                                     .map(FaceReserveJson::parserTeachingStationList)
                                     .observeOn(AndroidSchedulers.mainThread())
                                     .subscribe(this::onSearchSuccess,
                                                this::onSearchError);
    // Adding the handle to the composite means a detach also disposes a request that is still
    // running.
    getDisposable().add(searchDisposable);
  }

  private void onSearchSuccess(List<TeachingStation> stations)
      throws Exception {
    // Clears searchDisposable. That allows a later keyboard search action to start a new request.
    cancelPendingSearch();
    loadView.scheduleStop();
    // An empty or null result hides the list and shows the no-result message; a non-empty one
    // shows the list and hides the status view.
    showResults(stations, !ListUtils.isNotEmpty(stations));
  }

  private void onSearchError(Throwable throwable)
      throws Exception {
    cancelPendingSearch();
    throwable.printStackTrace();
    loadView.scheduleStop();
    // The list stays cleared from the start of search, and the status view shows the failure text
    // instead.
    statusView.showEmpty("加载失败");
  }

  /**
   * Disposes the handle if it is still active and removes it from the composite if both exist. It
   * ends by nulling the field, so it is safe to call when nothing is pending.
   */
  public final void cancelPendingSearch() {
    if (searchDisposable != null && !searchDisposable.isDisposed()) {
      searchDisposable.dispose();
    }
    if (searchDisposable != null && disposables != null) {
      disposables.delete(searchDisposable);
    }
    searchDisposable = null;
  }

  private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      Editable editable = searchInput.getText();
      if (editable != null) {
        String inputText = editable.toString();
        // A search runs only when the panel is visible, the text is non-empty and no request is
        // pending. Otherwise the action is swallowed without searching.
        if (getVisibility() == VISIBLE && !TextUtils
            .isEmpty(inputText) && searchDisposable == null) {
          search(inputText);
        }
      }
      // Returning true for the search action consumes it even when no search starts.
      return true;
    }
    return false;
  }

  public final void bindEditorAction() {
    if (searchInput != null) {
      searchInput.setOnEditorActionListener((v, actionId, event)->onEditorAction(v,actionId,event));
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (disposables != null) {
      // Disposing the composite also stops the debounced text stream that setInputEditText
      // subscribed.
      disposables.dispose();
    }
    disposables = null;
  }

  public void setInputEditText(EditText searchInput) {
    this.searchInput = searchInput;
    bindEditorAction();
    // Emits only after 500 ms without further typing. For example, typing three letters 100 ms
    // apart triggers one search, 500 ms after the last letter.
    getDisposable().add(createQueryObservable()
                       .debounce(500, TimeUnit.MILLISECONDS)
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(this::search,Throwable::printStackTrace));
    // Loads the unfiltered list right away, which also makes the panel visible.
    search("");
  }

  public final void showResults(List<TeachingStation> list, boolean noResult) {
    adapter.setList(list);
    recyclerView.setVisibility(ListUtils.isNotEmpty(list) ? VISIBLE : GONE);
    // Scrolls back to the top so a new result set is always shown from its first row.
    recyclerView.scrollToPosition(0);
    if (noResult) {
      statusView.showEmpty("暂无结果");

    } else {
      statusView.hide();
    }
  }


}
