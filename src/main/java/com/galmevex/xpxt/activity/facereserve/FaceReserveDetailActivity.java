/*
 * Shows one face-teaching session passed in as a parcelable extra and lets the user book it once
 * an agreement box is ticked. onCreate fills every view from the entity and wires the clicks.
 * reserve posts the session id through createOrder, and the agreement link fetches the agreement
 * page through getFaceNoticeDetail and opens it in H5Activity. Each request keeps its Disposable
 * in a field, which is cleared on success, on error, when the loading dialog is cancelled and in
 * onDestroy. The entity is written back into the saved state, so a recreated screen reads it from
 * there instead of from the intent.
 */
package com.galmevex.xpxt.activity.facereserve;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.comm.H5Entity;
import com.galmevex.xpxt.model.facereserve.FaceReserveEntity;
import com.galmevex.xpxt.mvp.BaseActivity;

import app.api.FaceTeachingApi;
import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import app.network.ResponseMapper;
import app.network.RetrofitClient;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.parser.ResponseParser;
import app.statusbar.StatusBarUtils;
import app.util.LinkTextUtils;
import app.util.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class FaceReserveDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Session being shown; set once in onCreate before any view is filled, and every later method
     * reads it from here.
     */
    public FaceReserveEntity entity;
    /**
     * Agreement tick state, flipped by both the icon and its text; reserve refuses to send while
     * it is false.
     */
    public boolean agreed;
    public ImageView agreeIcon;
    public TextView reserveBtn;
    /**
     * Live order request, or null when none is running; disposeReserveRequest is the only place
     * that clears it.
     */
    public Disposable reserveDisposable;
    /**
     * Live agreement request, or null when none is running; loadAgreement disposes it before
     * starting another.
     */
    public Disposable loadDisposable;

    /**
     * The extra key must match the one that onCreate and onSaveInstanceState use, or the entity is
     * not found on start or restore.
     */
    public static Intent createIntent(Context context, FaceReserveEntity entity) {
        Intent intent = new Intent(context, FaceReserveDetailActivity.class);
        intent.putExtra("t_extra_data", entity);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_reserve_detail);
        TextView title = findViewById(R.id.detail_title);
        TextView status = findViewById(R.id.status);
        TextView station = findViewById(R.id.teaching_station);
        TextView place = findViewById(R.id.place);
        TextView tel = findViewById(R.id.tel);
        TextView jsq = findViewById(R.id.class_room);
        TextView teacher = findViewById(R.id.teacher);
        TextView userPeople = findViewById(R.id.reserve_count);
        TextView startTime = findViewById(R.id.start_time);
        TextView endTime = findViewById(R.id.end_time);
        TextView agreeBtn = findViewById(R.id.agree_text);
        agreeIcon = findViewById(R.id.agree_choice);
        reserveBtn = findViewById(R.id.reserve_btn);
        // A fresh start reads the intent extra, while a recreated activity reads the copy that
        // onSaveInstanceState stored under the same key.
        entity = (savedInstanceState == null ? getIntent().getParcelableExtra("t_extra_data") : savedInstanceState.<FaceReserveEntity>getParcelable("t_extra_data"));
        title.setText(StringUtils.orEmpty(entity.getTheme()));
        // Locked sessions get the invalid badge with white text, and open ones get the valid badge
        // with green text.
        status.setBackgroundResource(entity.isLock() ? R.drawable.shape_face_reserve_status_invalid : R.drawable.shape_face_reserve_status_valid);
        status.setTextColor(entity.isLock() ? 0xFFFFFFFF : 0xFF68C99B);
        // An empty order status hides the badge entirely instead of showing an empty coloured
        // shape.
        if (TextUtils.isEmpty(entity.getOrderStatus())) {
            status.setVisibility(View.GONE);
        } else {
            status.setVisibility(View.VISIBLE);
            status.setText(entity.getOrderStatus());
        }
        station.setText(StringUtils.orEmpty(entity.getTeachingStationName()));
        place.setText(StringUtils.orEmpty(entity.getTeachingStationAddress()));
        tel.setText(StringUtils.orEmpty(entity.getContactsPhone()));
        jsq.setText(StringUtils.orEmpty(entity.getClassroomName()));
        teacher.setText(StringUtils.orEmpty(entity.getTeacherName()));
        // Renders booked over capacity with only the booked count coloured; for example 3 booked
        // of 10 seats shows "3/10" with the 3 in blue.
        LinkTextUtils.setHtmlText(userPeople, String.format("%s/%s", LinkTextUtils.colorText(String.valueOf(entity.getOrderedNum()), "#477BFA"), entity.getClassNum()));
        startTime.setText(StringUtils.orEmpty(entity.getStartTime()));
        endTime.setText(StringUtils.orEmpty(entity.getEndTime()));
        // The prefix text gets a clickable agreement span whose click handler loads the agreement
        // from the service.
        agreeBtn.setText(LinkTextUtils.linkify(this, "我已阅读并同意" + LinkTextUtils.link("《预约协议》", "https://www.baidu.com"), 0xFF477BFA, this::onAgreementLinkClick));
        // The transparent highlight keeps the text from flashing on tap, and LinkMovementMethod is
        // what lets the span receive clicks at all.
        agreeBtn.setHighlightColor(Color.TRANSPARENT);
        agreeBtn.setMovementMethod(LinkMovementMethod.getInstance());
        // agreed is false on a new instance, so the icon starts unticked.
        agreeIcon.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
        agreeIcon.setOnClickListener(this);
        agreeBtn.setOnClickListener(this);
        reserveBtn.setOnClickListener(this);
        // Locked sessions show the disabled button and ignore taps; reserve still checks isLock on
        // its own.
        reserveBtn.setBackgroundResource(entity.isLock() ? R.drawable.shape_face_reserve_btn_invalid : R.drawable.shape_face_reserve_btn_valid);
        reserveBtn.setClickable(!entity.isLock());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the entity so the restore path in onCreate finds it under the same key.
        outState.putParcelable("t_extra_data", entity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops pending responses from reaching dialogs or starting screens after
        // the activity is gone.
        disposeReserveRequest();
        disposeLoadRequest();
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Both the agreement text and the icon toggle the tick, and then the icon is redrawn to
        // match the new value.
        switch (v.getId()) {
            case R.id.reserve_btn:
                reserve();
                break;
            case R.id.agree_text:
            case R.id.agree_choice: {
                agreed = !agreed;
                agreeIcon.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
                break;
            }
        }
    }

    /**
     * The clicked URL is not passed on; the agreement content is always fetched from the service
     * by loadAgreement.
     */
    private boolean onAgreementLinkClick(String url) {
        loadAgreement();
        return true;
    }

    /**
     * Checks run in order: a locked session shows a toast first, then a missing agreement tick
     * shows a toast, and only then is the order sent.
     */
    public final void reserve() {
        if (entity != null && entity.isLock()) {
            Toast.makeText(this, "暂不可预约", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!agreed) {
            Toast.makeText(this, "请先阅读并同意《预约协议》", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cancelling the loading dialog disposes the order request, so a late reply never shows
        // the success dialog.
        LoadingDialog.build(this).show("预约中", this::onReserveDialogCancel);
        // createOrder runs on the io scheduler, ResponseMapper.extract unwraps the reply into a
        // string, and the result is delivered on the main thread.
        RetrofitClient.createService(FaceTeachingApi.class).createOrder(buildReserveBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the handle as soon as the subscription starts, so a dialog cancel
                        // or onDestroy can dispose it mid-flight.
                        reserveDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // Clears the finished request before dismissing the loading dialog and
                        // showing a success dialog that cannot be dismissed by tapping outside or
                        // pressing back.
                        cancelReserveRequest(FaceReserveDetailActivity.this);
                        LoadingDialog.dis();
                        MsgDialog alertDialog = new MsgDialog(FaceReserveDetailActivity.this.getActivity());
                        alertDialog.setMsg("预约成功");
                        alertDialog.getMsgView().setGravity(Gravity.CENTER);
                        alertDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.setCancelable(false);
                        alertDialog.setOk("我知道了");
                        alertDialog.setBtnClickListener(new MsgDialog.BtnClickCallBack() {
                            @Override
                            public void ok() {
                                // The dialog's only button opens the order list and closes this
                                // screen.
                                startActivity(FaceReserveOrderListActivity.createIntent(FaceReserveDetailActivity.this.getActivity()));
                                finish();
                            }
                        });
                        alertDialog.show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base observer handles the error first; then the request field is
                        // cleared and the loading dialog is dismissed, leaving the user on this
                        // screen.
                        super.onError(e);
                        cancelReserveRequest(FaceReserveDetailActivity.this);
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Sends an empty JSON object, {}, as application/json; loadAgreement uses it because its
     * request carries no fields.
     */
    public final RequestBody buildEmptyBody() {
        JSONObject json = new JSONObject();
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * Builds {"faceId": id}, where orEmpty turns a null id into the empty string; if put throws,
     * the empty object is still sent.
     */
    public final RequestBody buildReserveBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("faceId", StringUtils.orEmpty(entity.getId()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * Disposing first means repeated link taps leave only the newest agreement request running.
     */
    public final void loadAgreement() {
        disposeLoadRequest();
        LoadingDialog.build(this).show("加载中", this::onLoadDialogCancel);
        // The reply is unwrapped on the io thread and then parsed into an H5Entity before being
        // delivered on the main thread.
        RetrofitClient.createService(FaceTeachingApi.class)
                .getFaceNoticeDetail(buildEmptyBody())
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ResponseParser::parseH5Entity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<H5Entity>(this) {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull H5Entity h5Entity) {
                        cancelLoadRequest(FaceReserveDetailActivity.this);
                        LoadingDialog.dis();
                        // Opens the agreement's HTML body under its title in the web screen.
                        H5Activity.startHtmlActivity(FaceReserveDetailActivity.this.getActivity(), h5Entity.getBody(), h5Entity.getTitle());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelLoadRequest(FaceReserveDetailActivity.this);
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Disposes only a live request and always nulls the field, so repeated calls do nothing; a
     * null field is how the class marks that no request is running.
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

    /**
     * Cancelling the loading dialog abandons the order request.
     */
    private void onReserveDialogCancel(DialogInterface dialog) {
        disposeReserveRequest();
    }

    /**
     * Cancelling the loading dialog abandons the agreement request.
     */
    private void onLoadDialogCancel(DialogInterface dialog) {
        disposeLoadRequest();
    }

    /**
     * Static forwarders that the anonymous observers call to clear the request field on the
     * activity.
     */
    public static void cancelReserveRequest(FaceReserveDetailActivity activity) {
        activity.disposeReserveRequest();
    }

    public static void cancelLoadRequest(FaceReserveDetailActivity activity) {
        activity.disposeLoadRequest();
    }


}
