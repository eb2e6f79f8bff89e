/*
 * Shows a station search panel under a caller-supplied text field and offers map navigation to a
 * tapped station. setInputEditText wires it up: each text change goes through a 500 ms debounce
 * into search, and the keyboard search action calls search directly. search cancels any request
 * still running, clears the list and starts the loading animation. The result or error handler
 * then releases the request handle, stops the animation and refills the list or shows the empty
 * message. All subscriptions live in one lazily created CompositeDisposable, which is disposed on
 * detach.
 */
package com.brinenix.hf.xpxt.view.station;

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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.model.facereserve.TeachingStation;
import com.brinenix.hf.xpxt.view.RippleLoadView;
import com.brinenix.hf.xpxt.view.StatusView;

import common.app.core.base.dialog.ActionSheetDialog;
import common.app.core.base.net.ApiClient;
import common.app.core.base.net.api.OrderApi;
import common.app.core.base.net.response.ResponseMapper;
import common.app.core.base.net.response.parser.ReserveParser;
import common.app.core.base.util.AppUtils;
import common.app.core.base.util.ListUtils;
import common.app.core.base.util.NavigationUtils;
import common.app.core.base.util.StringUtils;
import common.app.core.base.widget.decoration.DividerDecoration;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts hidden (GONE), and the first search makes it visible; it must be attached to an EditText
 * through setInputEditText before anything happens.
 */
public class StationsSearchView extends LinearLayout {

  public RecyclerView recyclerView;
  public StatusView statusView;
  public StationAdapter adapter;
  public EditText inputEditText;
  public RippleLoadView rippleLoadView;
  /**
   * Non-null only while a request is in flight; onEditorAction reads it to ignore the search key
   * during a request.
   */
  public Disposable requestDisposable;
  public CompositeDisposable disposables;

  public StationsSearchView(Context context,
      @Nullable AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(getContext())
        .inflate(R.layout.view_stations_search, this, true);
    recyclerView = findViewById(R.id.f_recycler_view);
    // All item animation durations are set to zero, so replacing the whole list in updateResults
    // redraws at once instead of animating.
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
        18, 18));
    recyclerView.setAdapter(adapter = new StationAdapter());
    statusView = findViewById(R.id.f_status_view);
    rippleLoadView = findViewById(R.id.ripple_load_view);
    rippleLoadView.setColors(new int[]{
        Color.WHITE,
        0x7f477bfa,
        0xff477bfa,
        0x7f477bfa,
        Color.WHITE});
    setVisibility(GONE);
  }

  /**
   * The order matters here: inputEditText must be assigned before createQueryObservable, which
   * adds its text watcher to that field. The trailing search("") loads the list with an empty
   * query right away, and it shows the panel.
   */
  public void setInputEditText(EditText inputEditText) {
    this.inputEditText = inputEditText;
    setupEditorListener();
    CompositeDisposable disposables = getDisposable();
    Flowable<String> cached = createQueryObservable();
    // Search again once the typed text has settled for 500 ms.
    Flowable<String> debounce = cached.debounce(
        500,
        TimeUnit.MILLISECONDS);
    // The timed debounce emits on a background scheduler, so search is moved to the main thread
    // before it touches views.
    disposables.add(debounce
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::search, Throwable::printStackTrace));
    search("");
  }

  public final void setupEditorListener() {
    if (inputEditText != null) {
      inputEditText.setOnEditorActionListener(this::onEditorAction);
    }
  }

  /**
   * Consumes the search action even when it starts no search, for example on an empty query, while
   * the panel is hidden or while a request is pending. Other actions return false so the default
   * handling runs.
   */
  private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      Editable text = inputEditText.getText();
      if (text != null) {
        String query = text.toString();
        if (getVisibility() == VISIBLE) {
          if (!TextUtils.isEmpty(query) && requestDisposable == null) {
            search(query);
          }
        }
      }
      return true;
    }
    return false;
  }

  // Emits the current input text on every change.
  public final Flowable<String> createQueryObservable() {
    // The subject emits on every edit, including one that clears the field, so deleting all text
    // triggers search("") once the debounce expires.
    io.reactivex.subjects.PublishSubject<String> queryObservable = io.reactivex.subjects.PublishSubject.create();
    inputEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String query = s == null ? "" : s.toString();
        queryObservable.onNext(query);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    return queryObservable.toFlowable(BackpressureStrategy.BUFFER);
  }

  public void search(String keyword) {
    // Disposing the previous request first means a slower earlier response can never overwrite the
    // results of a newer query.
    disposeSearch();
    updateResults(null, false);
    setVisibility(VISIBLE);
    rippleLoadView.start();
    // The network call and both map steps run on the io scheduler; only the subscriber callbacks
    // run on the main thread.
    requestDisposable = ApiClient.create(OrderApi.class)
        .queryStations(buildRequestBody(keyword), "1", "100")
        .subscribeOn(Schedulers.io())
        .map(ResponseMapper::extractData)
        .map(ReserveParser::parseStations)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::onSearchResult, this::onSearchError);
    // The request is added to the composite so that detaching from the window also cancels it.
    getDisposable().add(requestDisposable);
  }

  /**
   * A null keyword is sent as an empty string. For example, "abc" gives the JSON body
   * {"queryStr":"abc"}.
   */
  public final RequestBody buildRequestBody(String keyword) {
    JSONObject object = new JSONObject();
    try {
      object.put("queryStr", StringUtils.nullToEmpty(keyword));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return RequestBody.create(
        MediaType.parse("application/json"),
        object.toString());
  }

  private void onSearchResult(List<TeachingStation> list) throws Exception {
    // Clearing the handle here lets the keyboard search action start a new query again.
    disposeSearch();
    rippleLoadView.stop();
    // The empty message is shown only when ListUtils.isNotEmpty reports false for the returned
    // list.
    updateResults(list, !ListUtils.isNotEmpty(list));
  }

  /**
   * Releases the request handle so the keyboard search action is accepted again, stops the loading
   * animation and shows the empty message.
   */
  private void onSearchError(Throwable throwable) throws Exception {
    throwable.printStackTrace();
    disposeSearch();
    rippleLoadView.stop();
    updateResults(null, true);
  }

  /**
   * search calls this with (null, false) to clear old rows and hide the status view while loading.
   * The list stays hidden whenever it has no items, and it scrolls back to the top after each
   * update.
   */
  public final void updateResults(List<TeachingStation> list, boolean empty) {
    adapter.setList(list);
    recyclerView.setVisibility(ListUtils.isNotEmpty(list) ? VISIBLE : GONE);
    recyclerView.scrollToPosition(0);
    StatusView view = statusView;
    if (empty) {
      view.showEmpty("暂无结果");
    } else {
      view.hide();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // After this the debounce subscription is gone too, so text changes no longer search. Setting
    // the field to null lets getDisposable create a fresh composite later.
    if (disposables != null) {
      disposables.dispose();
    }
    disposables = null;
  }

  public final void disposeSearch() {
    if (requestDisposable != null && !requestDisposable.isDisposed()) {
      requestDisposable.dispose();
    }
    if (requestDisposable != null && disposables != null) {
      // delete only removes the handle from the composite without disposing it again, so the
      // composite does not keep finished requests.
      disposables.delete(requestDisposable);
    }
    requestDisposable = null;
  }

  public CompositeDisposable getDisposable() {
    if (disposables == null) {
      disposables = new CompositeDisposable();
    }
    return disposables;
  }

  public class StationAdapter extends BaseQuickAdapter<TeachingStation, BaseViewHolder> {

    public StationAdapter() {
      super(R.layout.item_station);
    }

    @Override
    public void convert(BaseViewHolder helper,
        TeachingStation station) {
      // Missing phone and address values fall back to a placeholder, and a missing name is shown
      // as blank.
      helper.setText(R.id.tel,
          String.format("电话:%s",
              StringUtils.defaultIfEmpty(station.getTel(), "暂无")));
      helper.setText(R.id.title,
          StringUtils.nullToEmpty(station.getName()));
      helper.setText(R.id.address,
          StringUtils.defaultIfEmpty(station.getAddress(), "暂无"));
      helper.itemView.setOnClickListener(v -> handleClick(station, v));
    }

    private void handleClick(TeachingStation station, View view) {
      dispatchStationClick(StationsSearchView.this, station);
    }
  }

  public static void dispatchStationClick(StationsSearchView view,
      TeachingStation station) {
    view.showNavigationChoice(station);
  }

  // Offers navigation with the installed map apps (Baidu and/or Gaode).
  public final void showNavigationChoice(TeachingStation station) {
    // Null stations are skipped, and so are coordinates that are not strictly positive, which
    // includes NaN, because !(x > 0) is true for it.
    if (null == station || !(station.getLongitude() > 0)
        || !(station.getLatitude() > 0)) {
      return;
    }
    Log.e("Station", station.toString());
    boolean bInstallBaiduMap = AppUtils.isAppInstalled(getContext(),
        "com.baidu.BaiduMap");
    boolean bInstallGaodeMap = AppUtils.isAppInstalled(getContext(),
        "com.autonavi.minimap");
    // When neither map app is installed, only a toast is shown and no dialog opens.
    if (!bInstallBaiduMap && !bInstallGaodeMap) {
      Toast.makeText(getContext(), "请安装高德或者百度地图APP", Toast.LENGTH_SHORT)
          .show();
      return;
    }
    // The dialog cannot be dismissed by back or an outside touch, and it lists an item only for
    // each installed app, with id 1 or 2.
    ActionSheetDialog actionSheetDialog = new ActionSheetDialog(getContext());
    actionSheetDialog.setCancelableOnBack(false);
    actionSheetDialog.setCancelableOnTouchOutside(false);
    if (bInstallBaiduMap) {
      actionSheetDialog.addItem(1, "百度地图导航", Color.BLACK);
    }
    if (bInstallGaodeMap) {
      actionSheetDialog.addItem(2, "高德地图导航", Color.BLACK);
    }
    actionSheetDialog.show();
    actionSheetDialog.setOnItemClickListener((index, strings) -> startNavigation(station, index, strings));
  }

  private void startNavigation(TeachingStation station, int index,
      ActionSheetDialog.OnChoiceListener strings) {
    // Any id other than 1 goes to the second app, since the dialog only ever adds items 1 and 2.
    // Latitude is passed before longitude.
    if (index == 1) {
      NavigationUtils.navigateByBaidu(getContext(), station.getLatitude(),
          station.getLongitude(), station.getAddress());
    } else {
      NavigationUtils.navigateByGaode(getContext(), station.getLatitude(),
          station.getLongitude(), station.getAddress());
    }
  }
}
