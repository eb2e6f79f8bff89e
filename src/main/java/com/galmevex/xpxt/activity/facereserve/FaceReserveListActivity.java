/*
 * Lists bookable face-teaching sessions in pages of 20, filtered by teaching station and date and
 * sorted by distance, with all of that state held in a ReserveSearchViewModel. Every filter change
 * resets the page counter and calls loadList with first set, which replaces the list. The
 * adapter's load-more callback calls loadList for the next page and appends the rows. Each row
 * either opens FaceReserveDetailActivity or books directly through reserveSlot, and a header entry
 * opens the order list. List and reserve requests each keep one Disposable, which is disposed
 * before a new request of the same kind, after a reply and in onDestroy.
 */
package com.galmevex.xpxt.activity.facereserve;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.helper.recycler.BaseViewHolderEx;
import com.galmevex.xpxt.model.facereserve.FaceReserveEntity;
import com.galmevex.xpxt.model.facereserve.TeachingStation;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import app.api.FaceTeachingApi;
import com.brinenix.hf.xpxt.net.json.facereserve.FaceReserveJson;
import decoration.DividerDecoration;
import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.xpxt.dialog.facereserve.FaceReserveDistanceDialog;
import com.brinenix.hf.xpxt.dialog.facereserve.FaceReserveAreaDialog;
import app.util.DateUtils;
import app.statusbar.StatusBarUtils;
import app.util.DialogUtils;
import app.util.ListUtils;
import app.util.StringUtils;
import app.viewmodel.ReserveSearchViewModel;
import widget.EmptyView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FaceReserveListActivity extends BaseActivity implements View.OnClickListener {

    public TextView areaText;
    public TextView dateText;
    public TextView distanceText;
    public StatusView statusView;
    public RecyclerView recyclerView;
    public FaceReserveAdapter adapter;
    /**
     * Current station, date, sort mode and page counter; it also builds the request bodies from
     * them.
     */
    public ReserveSearchViewModel filterState;
    /**
     * Null or disposed means no list request is running, and onResume relies on that to decide
     * whether to reload.
     */
    public Disposable loadDisposable;
    /**
     * Live booking request from a row button, or null.
     */
    public Disposable reserveDisposable;

    public static Intent createIntent(Context context) {
        return new Intent(context, FaceReserveListActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_reserve_list);
        areaText = findViewById(R.id.area);
        dateText = findViewById(R.id.date);
        distanceText = findViewById(R.id.distance);
        statusView = findViewById(R.id.status_view);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0xFFEEEEEE, 13f, 13f));
        recyclerView.setAdapter(adapter = new FaceReserveAdapter());
        // Load-more calls loadNextPage automatically when the end is reached, and also when the
        // first page does not fill the screen.
        adapter.getLoadMoreModule().setLoadMoreView(new EmptyView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(this::loadNextPage);
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        // The page counter is reset before the first request so that it asks for the first page.
        filterState = (ReserveSearchViewModel) createViewModel(ReserveSearchViewModel.class);
        filterState.resetPage();
        areaText.setOnClickListener(this);
        dateText.setOnClickListener(this);
        distanceText.setOnClickListener(this);
        findViewById(R.id.my_reserve).setOnClickListener(this);
        // The filter labels are drawn from the view-model state, and the first load shows the full
        // loading state.
        updateAreaText();
        updateDateText();
        updateDistanceText();
        loadList(true, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeLoadRequest();
        disposeReserveRequest();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads unless a first-page load is still pending; after any completed load
        // finishLoading has nulled the field, so coming back to this screen refreshes from page
        // one.
        if (loadDisposable == null || loadDisposable.isDisposed() || filterState.getPage() != 0) {
            disposeLoadRequest();
            filterState.resetPage();
            // The full loading state appears only when the list is empty; otherwise the old rows
            // stay visible while page one reloads.
            loadList(!ListUtils.isNotEmpty(adapter.getData()), true);
        }
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.area:
                showAreaPicker();
                break;
            case R.id.date:
                showDatePicker();
                break;
            case R.id.distance:
                showDistancePicker();
                break;
            case R.id.my_reserve:
                openOrderList();
                break;
            default:
                break;
        }
    }

    /**
     * Books one session straight from its row; any earlier booking request is disposed so only one
     * runs at a time.
     */
    public final void reserveSlot(String faceId) {
        disposeReserveRequest();
        LoadingDialog.build(this).show("预约中", this::onReserveDialogCancel);
        // The body is built by the view model from the row's id, then unwrapped on the io thread
        // and delivered on the main thread.
        RetrofitClient.createService(FaceTeachingApi.class).createOrder(filterState.buildFaceBody(faceId))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the handle at subscription so a dialog cancel or onDestroy can
                        // dispose it.
                        reserveDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // Clears the request and dismisses the loading dialog before refreshing
                        // the list, because the booked row's status has changed.
                        stopReserveRequest(FaceReserveListActivity.this);
                        LoadingDialog.dis();
                        // Runs the same check as returning to the screen, which reloads page one
                        // when no first-page load is pending.
                        FaceReserveListActivity.this.onResume();
                        MsgDialog alertDialog = new MsgDialog(FaceReserveListActivity.this.getActivity());
                        alertDialog.setMsg("预约成功");
                        alertDialog.getMsgView().setGravity(Gravity.CENTER);
                        alertDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.setCancelable(false);
                        alertDialog.setOk("我知道了");
                        alertDialog.setBtnClickListener(new MsgDialog.BtnClickCallBack() {
                            @Override
                            public void ok() {
                                // Unlike the detail screen, this list stays open underneath the
                                // order list.
                                openOrderListFromDialog(FaceReserveListActivity.this);
                            }
                        });
                        alertDialog.show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After the base observer's error handling, the request field is cleared
                        // and the loading dialog is closed.
                        super.onError(e);
                        stopReserveRequest(FaceReserveListActivity.this);
                        LoadingDialog.dis();
                    }
                });
    }

    public final void openOrderList() {
        startActivity(FaceReserveOrderListActivity.createIntent(this));
    }

    /**
     * Load-more callback: keeps the current page counter, appends the rows and shows no
     * full-screen state.
     */
    public final void loadNextPage() {
        loadList(false, false);
    }

    /**
     * showStatus controls the full loading view; first chooses between replacing the list, with
     * empty and error states, and appending through the load-more footer.
     */
    public final void loadList(boolean showStatus, boolean first) {
        disposeLoadRequest();
        if (showStatus) {
            statusView.showLoading("加载中");
        }
        // Sends the filter body, the current page number as text and a page size of "20", then
        // parses the reply into entities on the io thread.
        RetrofitClient.createService(FaceTeachingApi.class)
                .listStudentOrders(filterState.buildSearchBody(), filterState.getPageNumberText(), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(FaceReserveJson::parserFaceReserveList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<FaceReserveEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<FaceReserveEntity> list) {
                        // Clears loadDisposable first; onResume reads that null as meaning no load
                        // is running.
                        finishLoading(FaceReserveListActivity.this);
                        if (first) {
                            adapter.setList(list);
                            // An empty first page shows the empty state and returns before the
                            // load-more calls at the end.
                            if (!ListUtils.isNotEmpty(list)) {
                                statusView.showEmpty("暂无数据");
                                // Only an empty result with no filter set gets the extra dialog
                                // saying nothing is published; a filtered empty result shows just
                                // the empty state.
                                if (!filterState.hasFilter()) {
                                    DialogUtils.showMessage(FaceReserveListActivity.this.getActivity(), "暂未发布面授计划");
                                }
                                return;
                            } else {
                                // The page advances only when rows arrive, so the next load-more
                                // asks for the page after the one just shown.
                                filterState.nextPage();
                                statusView.showContent();
                            }
                        } else if (!ListUtils.isNotEmpty(list)) {
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreEnd();
                            return;
                        } else {
                            filterState.nextPage();
                            adapter.addData(list);
                        }
                        // Re-enables the footer and marks this page finished, so scrolling can
                        // trigger the next page.
                        adapter.getLoadMoreModule().setEnableLoadMore(true);
                        adapter.getLoadMoreModule().loadMoreComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        finishLoading(FaceReserveListActivity.this);
                        // A failed first page shows an error view whose retry repeats a first-page
                        // load; the page counter was never advanced, so it asks for the same page.
                        if (first) {
                            statusView.showError("加载失败", view -> retry(showStatus, view));
                        } else {
                            // A failed later page keeps the existing rows and marks the footer as
                            // failed so the user can retry it.
                            statusView.showContent();
                            adapter.getLoadMoreModule().setEnableLoadMore(true);
                            adapter.getLoadMoreModule().loadMoreFail();
                        }
                    }

                    private void retry(boolean showStatus, View v) {
                        reloadList(FaceReserveListActivity.this, showStatus, true);
                    }
                });
    }

    public final void updateDateText() {
        // An empty date shows the default label instead.
        dateText.setText(TextUtils.isEmpty(filterState.getDate()) ? "时间" : filterState.getDate());
    }

    public final void updateDistanceText() {
        // Sort mode 1 shows near-to-far and any higher value far-to-near; zero or below shows the
        // default label, so for example mode 2 reads far-to-near.
        distanceText.setText(filterState.getSortMode() > 0 ? filterState.getSortMode() == 1 ? "由近到远" : "由远到近" : "距离");
    }

    public final void updateAreaText() {
        // Falls back to the default label when no station is set or its name is empty.
        areaText.setText(filterState.getStation() == null || TextUtils.isEmpty(filterState.getStation().getTeachingStationName()) ? "教学站" : filterState.getStation().getTeachingStationName());
    }

    public final void showAreaPicker() {
        // The current id is captured before the dialog opens so onStationChosen can compare it
        // with the new choice.
        String choiceId = filterState.getStation() != null ? filterState.getStation().getId() : null;
        new FaceReserveAreaDialog(this).show(choiceId, station -> onStationChosen(choiceId, station));
    }

    @SuppressLint("SimpleDateFormat")
    public final void showDatePicker() {
        // An existing date filter preselects that day in the wheel; with no filter the date passed
        // is null.
        Calendar choiceDate = !TextUtils.isEmpty(filterState.getDate()) ? DateUtils.parse(filterState.getDate(), "yyyy-MM-dd") : null;
        // Selectable days run from today to three months ahead.
        Calendar start = DateUtils.now();
        Calendar end = DateUtils.now();
        end.add(Calendar.MONTH, 3);
        // Only the year, month and day wheels are shown, matching the yyyy-MM-dd filter format.
        TimePickerView wheelTime = new TimePickerBuilder(this, this::onDateChosen)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentTextSize(18)
                .setTitleSize(16)
                .setTitleText("请选择时间")
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(0xFF595959)
                .setSubmitColor(0xFF477BFA)
                .setCancelColor(0xFF000000)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setTextColorCenter(0xFF477BFA)
                .setDate(choiceDate)
                .setRangDate(start, end)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(true)
                .build();
        // The title view doubles as a reset action when a date is set; otherwise it is a plain
        // title, and the null listener removes any earlier handler.
        TextView reset = (TextView)wheelTime.getDialog().findViewById(R.id.tvTitle);
        View.OnClickListener onClickListener = null;
        if (!TextUtils.isEmpty(filterState.getDate())) {
            reset.setText("重置时间");
            reset.setTextColor(0xFF477BFA);
            onClickListener = v -> onDateReset(wheelTime, v);
        } else {
            reset.setText("请选择时间");
            reset.setTextColor(0xFF595959);
        }
        reset.setOnClickListener(onClickListener);
        Dialog dialog = wheelTime.getDialog();
        if (dialog != null) {
            // Anchors the picker full-width at the bottom of the screen with a slide animation and
            // a light dim behind it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            wheelTime.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setDimAmount(0.3f);
            }
        }
        wheelTime.show();
    }

    public final void showDistancePicker() {
        // The dialog starts on the current sort mode and reports the chosen index.
        new FaceReserveDistanceDialog(this).show(filterState.getSortMode(), index -> onDistanceSortChosen(index));
    }

    /**
     * Disposes only a live request and always nulls the field, which is the "no load running"
     * signal used by onResume.
     */
    public final void disposeLoadRequest() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        loadDisposable = null;
    }

    public final void disposeReserveRequest() {
        if (reserveDisposable != null && !reserveDisposable.isDisposed()) {
            reserveDisposable.dispose();
        }
        reserveDisposable = null;
    }

    private void onReserveDialogCancel(DialogInterface dialog) {
        disposeReserveRequest();
    }

    /**
     * orEmpty makes null and empty ids equal, so clearing an already empty station choice triggers
     * no reload; any real change resets the page and reloads.
     */
    private void onStationChosen(String choiceId, TeachingStation newChoice) {
        String id = null;
        if (newChoice != null) {
            id = newChoice.getId();
        }
        if (!StringUtils.orEmpty(choiceId).equals(StringUtils.orEmpty(id))) {
            filterState.setStation(newChoice);
            filterState.resetPage();
            loadList(true, true);
            updateAreaText();
        }
    }

    private void onDateChosen(Date date, View v) {
        // Formats the picked day to match the yyyy-MM-dd form that showDatePicker parses back.
        @SuppressLint("SimpleDateFormat") String choiceDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
        Log.e("FaceReserve", "choiceDate:" + choiceDate);
        // Picking the date that is already set does nothing; a new date resets paging and reloads.
        if (!StringUtils.orEmpty(filterState.getDate()).equals(StringUtils.orEmpty(choiceDate))) {
            filterState.setDate(choiceDate);
            filterState.resetPage();
            loadList(true, true);
            updateDateText();
        }
    }

    /**
     * Clearing the date reloads the list, and the picker is dismissed here because tapping the
     * title does not close it.
     */
    private void onDateReset(TimePickerView wheelTime, View v) {
        filterState.setDate(null);
        filterState.resetPage();
        loadList(true, true);
        updateDateText();
        Dialog dialog = wheelTime.getDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void onDistanceSortChosen(int newSort) {
        // Choosing the current sort again does nothing; a new sort resets paging and reloads.
        if (filterState.getSortMode() != newSort) {
            filterState.setSortMode(newSort);
            filterState.resetPage();
            loadList(true, true);
            updateDistanceText();
        }
    }


    /**
     * Static forwarders that the anonymous observers and lambdas use to reach the activity's
     * methods.
     */
    public static void finishLoading(FaceReserveListActivity activity) {
        activity.disposeLoadRequest();
    }

    public static void reloadList(FaceReserveListActivity activity, boolean showStatus, boolean first) {
        activity.loadList(showStatus, first);
    }

    public static void requestReserve(FaceReserveListActivity activity, String faceId) {
        activity.reserveSlot(faceId);
    }

    public static void stopReserveRequest(FaceReserveListActivity activity) {
        activity.disposeReserveRequest();
    }

    public static void openOrderListFromDialog(FaceReserveListActivity activity) {
        activity.openOrderList();
    }

    /**
     * Inner adapter, so its click handlers reach the enclosing activity to open the detail screen
     * or book.
     */
    public class FaceReserveAdapter extends BaseQuickAdapter<FaceReserveEntity, BaseViewHolderEx> implements LoadMoreModule {

        public FaceReserveAdapter() {
            super(R.layout.item_face_reserve);
        }

        @Override
        public void convert(BaseViewHolderEx holder, FaceReserveEntity item) {
            holder.setText(R.id.title, StringUtils.orEmpty(item.getTheme()));
            holder.setText(R.id.jxz, "教学站：" + StringUtils.orEmpty(item.getTeachingStationName()));
            holder.setText(R.id.js, "教室：" + StringUtils.orEmpty(item.getClassroomName()));
            holder.setText(R.id.teacher, String.format("老师：%s", StringUtils.orEmpty(item.getTeacherName())));
            holder.setText(R.id.time, String.format("时间：%s", StringUtils.orEmpty(item.getStartTime())));
            holder.setText(R.id.place, StringUtils.orEmpty(item.getTeachingStationAddress()));
            // Distance text is hidden when empty, so rows without a distance leave no gap.
            holder.setText(R.id.distance, item.getDistance());
            holder.setGone(R.id.distance, TextUtils.isEmpty(item.getDistance()));
            holder.setText(R.id.btn, StringUtils.orEmpty(item.getOrderStatus()));
            // Locked rows show the disabled button style.
            holder.setBackgroundResource(R.id.btn, item.isLock() ? R.drawable.shape_face_reserve_btn_invalid : R.drawable.shape_face_reserve_btn_valid);
            // The row tap opens the detail screen and the button books directly; both do nothing
            // for locked items.
            holder.getItemView().setOnClickListener(v -> openDetail(item, v));
            holder.getView(R.id.btn).setOnClickListener(v -> reserveEntity(item, v));
        }

        private void openDetail(FaceReserveEntity item, View v) {
            if (!item.isLock()) {
                FaceReserveListActivity.this.startActivity(FaceReserveDetailActivity.createIntent(FaceReserveListActivity.this.getActivity(), item));
            }
        }

        /**
         * Books through the activity's reserveSlot, which shows its own loading and success
         * dialogs.
         */
        private void reserveEntity(FaceReserveEntity item, View v) {
            if (!item.isLock()) {
                requestReserve(FaceReserveListActivity.this, item.getId());
            }
        }
    }
}
