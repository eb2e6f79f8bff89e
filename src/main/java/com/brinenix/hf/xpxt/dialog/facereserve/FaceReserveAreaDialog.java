/*
 * Shows a bottom-anchored wheel picker of teaching stations fetched from the server and reports
 * the chosen station through a callback. show() records the current choice and the callback, puts
 * up a loading dialog and starts the list request. The picker itself appears only once a non-empty
 * list arrives on the main thread. The request's Disposable is shared by the subscriber, the
 * loading dialog's cancel hook and stopDisposable(), so cancelling the loading dialog aborts the
 * request. On confirm, the wheel index is mapped back into the stored list; a title tap with an
 * existing choice reports null to clear it.
 */
package com.brinenix.hf.xpxt.dialog.facereserve;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import app.util.ListUtils;
import app.util.ScreenUtils;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.galmevex.xpxt.model.facereserve.TeachingStation;
import app.network.RetrofitClient;
import app.api.FaceTeachingApi;
import app.network.ResponseMapper;
import com.brinenix.hf.xpxt.net.json.facereserve.FaceReserveJson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceReserveAreaDialog extends Dialog implements View.OnClickListener {
    TextView mTitleTv;
    WheelView mWheelView;
    OnTeachingStationSelectedCallback mCallback;
    /**
     * Id of the station the caller has already chosen; it sets which wheel row is preselected and
     * whether the title offers a clear action.
     */
    String mChoiceTeachingStationId;
    /**
     * Last list received from the server; doOk() indexes into it with the wheel position, so its
     * order must match the adapter's.
     */
    List<TeachingStation> mStationList;

    /**
     * Handle for the in-flight list request, or null when none is running.
     */
    Disposable mDisposable;

    public FaceReserveAreaDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setContentView(R.layout.dialog_face_reserve_area);
        Window dialogWindow = getWindow();
        // The window attributes object is changed in place, making the dialog span the screen
        // width and sit at the bottom.
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
        attributes.width = ScreenUtils.getScreenWidth(getContext());
        attributes.gravity = Gravity.BOTTOM;
        // These later calls override the earlier ones, so a touch outside the dialog does dismiss
        // it.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        mTitleTv = findViewById(R.id.title);
        mWheelView = findViewById(R.id.wheel_view);
        mWheelView.setCyclic(false);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    public void show(String choiceId, OnTeachingStationSelectedCallback callback) {
        mChoiceTeachingStationId = choiceId;
        // A non-empty existing choice turns the title into a clear action that reports null and
        // closes the dialog.
        if (!TextUtils.isEmpty(choiceId)) {
            mTitleTv.setText("重置教学站");
            mTitleTv.setTextColor(0xFF477BFA);
            mTitleTv.setOnClickListener(v -> {
                // The listener reads mCallback only when tapped, which is after the assignment
                // below has run, so it reaches the callback passed to this call.
                if (mCallback != null)
                    mCallback.onTeachingStationSelected(null);
                dismiss();
            });
        } else {
            mTitleTv.setText("请选择教学站");
            mTitleTv.setTextColor(0xFF595959);
            mTitleTv.setOnClickListener(null);
        }
        mCallback = callback;

        // If the user cancels the loading dialog, the pending request is disposed and no picker
        // appears afterwards.
        LoadingDialog.build(getContext()).show("加载中", dialog -> {
            stopDisposable();
        });

        // Requests page 1 with up to 100 stations; both parsing steps run off the main thread, and
        // only delivery of the result switches to it.
        RetrofitClient
                .createService(FaceTeachingApi.class)
                .listTeachingStations(getTeachingStationListParams(), "1", "100")
                .subscribeOn(Schedulers.newThread())
                .map(ResponseMapper::extract)
                .map(FaceReserveJson::parserTeachingStationList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<TeachingStation>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Kept so that stopDisposable() can cancel the request, whether from the
                        // loading dialog or after a result arrives.
                        mDisposable = disposable;
                    }

                    @Override
                    public void onNext(List<TeachingStation> teachingStations) {
                        mStationList = teachingStations;

                        // The request has delivered its single result, so the handle is released
                        // before the UI is touched.
                        stopDisposable();
                        LoadingDialog.dis();

                        if (ListUtils.isNotEmpty(teachingStations)) {
                            // Each row shows the station name, or the fallback label when the name
                            // is empty; wheel positions line up one-to-one with mStationList.
                            ArrayWheelAdapter adapter = new ArrayWheelAdapter(teachingStations) {
                                @Override
                                public Object getItem(int index) {
                                    String s = teachingStations.get(index).getTeachingStationName();
                                    return TextUtils.isEmpty(s) ? "不限" : s;
                                }
                            };

                            mWheelView.setAdapter(adapter);
                            // Preselects the caller's current station, or the first row when there
                            // is no match.
                            mWheelView.setCurrentItem(getChoiceTeachingStationIndex(teachingStations));

                            // Calls Dialog.show() directly, because this class's own show overload
                            // takes arguments and would start another request.
                            FaceReserveAreaDialog.super.show();
                        } else {
                            // With an empty or null list the dialog is never shown; only a toast
                            // appears.
                            Toast.makeText(getContext(), "暂无教学站", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopDisposable();
                        LoadingDialog.dis();
                        Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Disposes the request if it is still active and clears the handle, so a second call does
     * nothing.
     */
    private void stopDisposable() {
        if (mDisposable != null && !mDisposable.isDisposed())
            mDisposable.dispose();
        mDisposable = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();

                break;
            case R.id.ok:
                doOk();

                break;
              default:break;
        }
    }

    private void doOk() {
        int index = mWheelView.getCurrentItem();
        TeachingStation station = null;

        // The bounds check covers a wheel index that does not fit the stored list; in that case
        // null is reported to the callback.
        if (ListUtils.isNotEmpty(mStationList) && index >= 0 && index < mStationList.size())
            station = mStationList.get(index);

        if (mCallback != null) mCallback.onTeachingStationSelected(station);

        dismiss();
    }

    public interface OnTeachingStationSelectedCallback {
        void onTeachingStationSelected(TeachingStation station);
    }

    private RequestBody getTeachingStationListParams() {
        JSONObject object = new JSONObject();

        try {
            // 查询参数
            object.put("param", "TeachingStationQueryDto");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is a JSON object with a single "param" field; put with a non-null key and a
        // string value does not throw, so the catch only logs.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), object.toString());

        return body;
    }

    /**
     * Linear search by id that returns the first matching row, skipping null entries. It returns 0
     * when no choice was given, the list is null or no station matches; e.g. choice "s2" in [s1,
     * s2, s3] returns 1.
     */
    private int getChoiceTeachingStationIndex(List<TeachingStation> stations) {
        if (stations != null && !TextUtils.isEmpty(mChoiceTeachingStationId)) {
            int size = stations.size();

            for (int i = 0; i < size; i++) {
                TeachingStation station = stations.get(i);

                if (station != null && mChoiceTeachingStationId.equals(station.getId()))
                    return i;
            }
        }

        return 0;
    }
}
