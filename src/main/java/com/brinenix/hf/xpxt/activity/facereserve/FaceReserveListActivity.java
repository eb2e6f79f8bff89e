/*
 * Shows a paged list of face-to-face sessions that the user can narrow by teaching station, date
 * and distance order, and lets them reserve a session or open their own reservations. Filter
 * choices and the page counter live in a ReserveFilter view model. Every filter change resets the
 * page, reloads in replace mode and refreshes the matching header label. loadList requests one
 * page of 20 through OrderApi, and FaceReserveListObserver writes the result into the adapter,
 * status view and filter while the request is held in loadDisposable. A reservation runs as a
 * separate request held in reserveDisposable, and onDestroy disposes both requests.
 */
package com.brinenix.hf.xpxt.activity.facereserve;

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
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.model.facereserve.FaceReserveEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.StatusView;

import app.shared.common.core.dialog.ConfirmDialog;
import app.shared.common.core.dialog.LoadingDialog;
import app.shared.common.core.dialog.picker.DistancePicker;
import app.shared.common.core.dialog.picker.StationPicker;
import app.shared.common.core.util.ListUtils;
import app.shared.common.core.util.StringUtils;
import app.shared.common.core.util.statusbar.StatusBarUtils;
import app.shared.common.core.util.date.DateUtils;
import app.shared.common.core.viewmodel.reserve.ReserveFilter;
import app.shared.common.core.net.ApiClient;
import app.shared.common.core.net.api.OrderApi;
import app.shared.common.core.net.response.ResponseMapper;
import app.shared.common.core.net.response.parser.ReserveParser;
import app.shared.common.core.widget.CustomLoadMoreView;
import app.shared.common.core.widget.decoration.DividerDecoration;
import app.shared.common.core.util.observer.ProgressObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FaceReserveListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Header labels for the three filters; their text is always rebuilt from the filter by the
     * matching update method, never set directly.
     */
    public TextView areaView;
    public TextView dateView;
    public TextView distanceView;
    public StatusView statusView;
    public RecyclerView recyclerView;
    public FaceReserveAdapter adapter;

    /**
     * Holds the filter choices and the page counter; loadList reads it, and the observer advances
     * the page only after a non-empty page.
     */
    public ReserveFilter filter;

    /**
     * Handle of the list request in flight, set by the observer's onSubscribe and cleared by
     * disposeLoad; onResume reads null or disposed as no load running.
     */
    public Disposable loadDisposable;
    /**
     * Handle of the reservation request, set in its onSubscribe and cleared by disposeReserve, so
     * a new reservation first cancels any earlier one.
     */
    public Disposable reserveDisposable;


    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, FaceReserveListActivity.class);
        return intent;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Routes taps from the three filter labels and the my-reservations button; any other id is
        // ignored.
        switch (v.getId()) {
            default:
                break;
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
                openMyReserve();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_reserve_list);

        areaView = findViewById(R.id.area);
        dateView = findViewById(R.id.date);
        distanceView = findViewById(R.id.distance);

        statusView = findViewById(R.id.status_view);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0xffeeeeee, 13f, 13f));
        recyclerView.setAdapter(adapter = new FaceReserveAdapter());
        // With auto load-more, refresh fires when the end of the list is reached, even if the
        // first page does not fill the screen, so a short page still asks for the next one.
        adapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        adapter.getLoadMoreModule().setOnLoadMoreListener(this::refresh);
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        // Reset the page before the first request so the list starts from the first page whatever
        // state the filter holds.
        filter = getViewModel(ReserveFilter.class);
        filter.resetPage();

        areaView.setOnClickListener(this);
        dateView.setOnClickListener(this);
        distanceView.setOnClickListener(this);
        findViewById(R.id.my_reserve).setOnClickListener(this);
        // Labels are filled before the first load, so each shows either its placeholder or the
        // value already in the filter.
        updateAreaText();
        updateDateText();
        updateDistanceText();

        // The first load shows the full loading view and replaces the list.
        loadList(true, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeLoad();
        disposeReserve();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads whenever no list request is running or a page beyond the first has been loaded.
        // The only case skipped is a request still in flight while the loaded page is 0, such as
        // the one onCreate starts.
        if (loadDisposable == null || loadDisposable.isDisposed() || filter.getLoadedPage() != 0) {
            disposeLoad();
            filter.resetPage();
            // The full loading view appears only when the list is empty; otherwise the current
            // rows stay visible until the first page comes back and replaces them.
            loadList(!ListUtils.isNotEmpty(adapter.getData()), true);
        }
    }

    @Override
    public void applyStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Load-more callback that appends the next page without the full loading view.
     */
    public final void refresh() {
        loadList(false, false);
    }

    /**
     * isRefresh shows the full-screen loading view, and replace makes the observer swap the
     * adapter data instead of appending. Any earlier list request is cancelled first, so a late
     * response cannot land on top of this one.
     */
    public final void loadList(boolean isRefresh, boolean replace) {
        disposeLoad();

        if (isRefresh) {
            statusView.showLoading("加载中");
        }
        // Fetches the filter's current page with a fixed size of 20 on the io scheduler, passes
        // the response through ResponseMapper and ReserveParser, and delivers the entities on the
        // main thread.
        ApiClient.create(OrderApi.class).getFaceReserveList(filter.getParams(), filter.getPageNumber(), "20")
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::unwrap)
                .map(ReserveParser::parseFaceReserveList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FaceReserveListObserver(this, getActivity(), replace, isRefresh));
    }

    public final void updateDateText() {
        // Shows the filter's yyyy-MM-dd date, or the 时间 placeholder when no date is set.
        dateView.setText(TextUtils.isEmpty(filter.getDate()) ? "时间" : filter.getDate());
    }

    public final void updateDistanceText() {
        // A sort value of 1 reads near to far, any other positive value reads far to near, and
        // zero or below shows the 距离 placeholder.
        distanceView.setText(filter.getDistanceSort() > 0 ? (filter.getDistanceSort() == 1 ? "由近到远" : "由远到近") : "距离");
    }

    public final void updateAreaText() {
        // Falls back to the 教学站 placeholder when there is no station or the station has an empty
        // name.
        areaView.setText(filter.getStation() == null || TextUtils.isEmpty(filter.getStation().getName()) ? "教学站" : filter.getStation().getName());
    }

    public final void showAreaPicker() {
        String station;
        // The current station id becomes the picker's preselection, or null when no station is
        // chosen.
        if (filter.getStation() != null) {
            station = filter.getStation().getId();
        } else {
            station = null;
        }
        String finalStation = station;
        new StationPicker(this).show(station, station1 -> {
            String choiceStation;
            if (station1 != null) {
                choiceStation = station1.getId();
            } else {
                choiceStation = null;
            }

            // nullToEmpty makes a null id and an empty id compare equal, so picking the same
            // station does nothing, and neither does picking none when none was set. Any other
            // choice resets the page, reloads the list and then updates the label.
            if (!StringUtils.nullToEmpty(finalStation).equals(StringUtils.nullToEmpty(choiceStation))) {
                filter.setStation(station1);
                filter.resetPage();
                loadList(true, true);
                updateAreaText();
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    public final void showDatePicker() {
        // Preselects the current filter date, parsed with the same yyyy-MM-dd pattern the callback
        // writes; with no date set, no preselection is passed.
        Calendar select = !TextUtils.isEmpty(filter.getDate()) ? DateUtils.parseCalendar(filter.getDate(), "yyyy-MM-dd") : null;
        Calendar start = DateUtils.now();
        // The picker only allows dates from now up to three months ahead.
        Calendar end = DateUtils.now();
        end.add(Calendar.MONTH, 3);
        TimePickerView picker = new TimePickerBuilder(this, (date, v) -> {

            // Formats with the same pattern used to parse it back, so the stored string
            // round-trips; picking the date already set triggers no reload.
            String choiceDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
            Log.e("FaceReserve", "choiceDate:" + choiceDate);
            if (!StringUtils.nullToEmpty(filter.getDate()).equals(StringUtils.nullToEmpty(choiceDate))) {
                filter.setDate(choiceDate);
                filter.resetPage();
                loadList(true, true);
                updateDateText();
            }

        }).setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentTextSize(18)
                .setTitleSize(16)
                .setTitleText("请选择时间")
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(0xff595959)
                .setSubmitColor(0xff477bfa)
                .setCancelColor(0xff000000)
                .setTitleBgColor(0xffffffff)
                .setBgColor(0xffffffff)
                .setTextColorCenter(0xff477bfa)
                .setDate(select)
                .setRangDate(start, end)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(true)
                .build();

        // When a date is set, the picker's title doubles as a reset button: tapping it clears the
        // date, reloads from the first page and closes the dialog.
        TextView titleView = picker.getDialog().findViewById(R.id.tvTitle);
        View.OnClickListener listener = null;
        if (!TextUtils.isEmpty(filter.getDate())) {
            titleView.setText("重置时间");
            titleView.setTextColor(0xff477bfa);
            listener = v -> {
                filter.setDate(null);
                filter.resetPage();
                loadList(true, true);
                updateDateText();

                Dialog dialog = picker.getDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            };
        } else {
            // With no date to reset, the title is plain text, and the null listener removes any
            // click handler.
            titleView.setText("请选择时间");
            titleView.setTextColor(0xff595959);
        }
        titleView.setOnClickListener(listener);

        // Stretches the dialog content to full width and pins the dialog window to the bottom,
        // with a slide animation and a light dim.
        Dialog dialog = picker.getDialog();
        if (dialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            picker.getDialogContainerLayout().setLayoutParams(params);


            Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                window.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                window.setDimAmount(0.3f);
            }
        }
        picker.show();
    }

    public final void showDistancePicker() {
        new DistancePicker(this).show(filter.getDistanceSort(), position -> {

            // Only a different sort position reloads; choosing the current one leaves the list
            // untouched.
            if (filter.getDistanceSort() != position) {
                filter.setDistanceSort(position);
                filter.resetPage();
                loadList(true, true);
                updateDistanceText();
            }

        });
    }

    /**
     * Cancels any earlier reservation, then shows a loading dialog; cancelling that dialog
     * disposes the request through onReserveDialogCancel.
     */
    public final void reserve(String stationId) {
        disposeReserve();

        LoadingDialog.with(this).show("预约中", this::onReserveDialogCancel);
        // The filter builds the reservation parameters from the chosen session's id.
        ApiClient.create(OrderApi.class).reserve(filter.buildReserveParams(stationId))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::unwrap)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        reserveDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String str) {
                        disposeReserve();
                        LoadingDialog.dismissCurrent();
                        // Reuses onResume's reload check, so the list can pick up the reserved
                        // session's new state behind the success dialog.
                        FaceReserveListActivity.this.onResume();
                        ConfirmDialog dialog = new ConfirmDialog(getActivity());
                        dialog.setMessage("预约成功");
                        dialog.getMessageView().setGravity(Gravity.CENTER);
                        dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
                        // The success dialog cannot be dismissed by tapping outside it or by back;
                        // its only button opens the user's reservations list.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.setButtonText("我知道了");
                        dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                openMyReserve();
                            }
                        });
                        dialog.show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Runs the base observer's error handling, then closes the loading dialog
                        // and clears the handle.
                        super.onError(e);
                        disposeReserve();
                        LoadingDialog.dismissCurrent();
                    }

                });
    }

    public final void openMyReserve() {
        startActivity(FaceReserveOrderListActivity.createIntent(this));
    }

    private void onReserveDialogCancel(DialogInterface dialogInterface) {
        disposeReserve();
    }

    public final void disposeLoad() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        // The field is nulled even when it was already disposed, and onResume reads that as no
        // load running.
        loadDisposable = null;
    }

    public final void disposeReserve() {
        if (reserveDisposable != null && !reserveDisposable.isDisposed()) {
            reserveDisposable.dispose();
        }
        reserveDisposable = null;
    }

    /**
     * Binds each session row and forwards row and button taps; LoadMoreModule provides the
     * load-more footer that onCreate configures.
     */
    public class FaceReserveAdapter extends BaseQuickAdapter<FaceReserveEntity, BaseViewHolderEx> implements LoadMoreModule {

        public FaceReserveAdapter() {
            super(R.layout.item_face_reserve);
        }

        @Override
        public void convert(BaseViewHolderEx holder, FaceReserveEntity item) {
            holder.setText(R.id.title, StringUtils.nullToEmpty(item.getTitle()));
            holder.setText(R.id.jxz, "教学站：" + StringUtils.nullToEmpty(item.getStationName()));
            holder.setText(R.id.js, "教室：" + StringUtils.nullToEmpty(item.getClassroom()));
            holder.setText(R.id.teacher, String.format("老师：%s", StringUtils.nullToEmpty(item.getTeacher())));
            holder.setText(R.id.time, String.format("时间：%s", StringUtils.nullToEmpty(item.getTime())));
            holder.setText(R.id.place, StringUtils.nullToEmpty(item.getPlace()));
            String s = item.getDistance();
            holder.setText(R.id.distance, StringUtils.nullToEmpty(s));
            // The distance view is hidden when the session has no distance text.
            holder.setGone(R.id.distance, TextUtils.isEmpty(s));

            holder.setText(R.id.btn, StringUtils.nullToEmpty(item.getButtonText()));
            // Disabled sessions get the invalid button background, and the click handlers below
            // ignore them.
            holder.setBackgroundResource(R.id.btn, item.isDisabled() ? R.drawable.shape_face_reserve_btn_invalid : R.drawable.shape_face_reserve_btn_valid);

            // Listeners are set on every bind because holders are reused, so each listener
            // captures the item currently shown.
            holder.getItemView().setOnClickListener(v -> onItemClick(item, v));
            holder.getView(R.id.btn).setOnClickListener(v -> onReserveClick(item, v));
        }

        private void onItemClick(FaceReserveEntity item, View v) {
            // A disabled session opens no detail page.
            if (!item.isDisabled()) {
                startActivity(FaceReserveDetailActivity.createIntent(getActivity(), item));
            }
        }

        private void onReserveClick(FaceReserveEntity item, View v) {
            // Only an enabled session is reserved, by its id.
            if (!item.isDisabled()) {
                reserve(item.getId());
            }
        }

    }
}
