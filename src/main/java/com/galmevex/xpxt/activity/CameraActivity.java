/*
 * Runs a front-camera face capture screen that hands back the path of the saved photo. onCreate
 * binds the views, builds the agreement text, rounds the preview and starts a permission request
 * through an RxJava observable; a grant of both camera and storage starts the camera, and anything
 * else finishes the activity. A tap on the start button while agreed saves a JPEG through CameraX,
 * rotates it with ImageRotator on an IO thread, and returns its absolute path as a RESULT_OK
 * extra. The loading dialog, photoFile, captureCancelled and photoDisposable are shared across the
 * capture callbacks, the cancel handler and onDestroy.
 */
package com.galmevex.xpxt.activity;

import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.CameraView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import app.picture.ImageRotator;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import app.statusbar.StatusBarUtils;
import app.util.DialogUtils;
import app.util.LinkTextUtils;
import app.util.ScreenUtils;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.mvp.BaseActivity;

import java.io.File;
import java.util.List;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 相机预览
     */
    public CameraView cameraView;
    /**
     * 照片预览
     */
    public ImageView photoView;

    /**
     * 协议选择图标
     */
    public ImageView agreeIcon;
    /**
     * 协议
     */
    public TextView agreeText;
    /**
     * 开始人脸识别
     */
    public TextView startButton;
    /**
     * Holds the subscription to the rotation step; startCapture sets it in onSubscribe, and
     * disposeSubscription disposes it and sets it back to null.
     */
    public Disposable photoDisposable;
    /**
     * 是否同意协议
     */
    public boolean agreed = true;

    /**
     * File for the current capture, replaced on each takePhoto and set to null when saving fails
     * or deletePhotoFile runs.
     */
    public File photoFile;
    /**
     * Latest permission prompt, kept so that a second prompt first has the previous one passed to
     * DialogUtils.dismiss.
     */
    public MsgDialog permissionDialog;
    /**
     * Set by the loading dialog's cancel handler and checked in onImageSaved so that a result
     * arriving after a cancel is ignored.
     */
    private boolean captureCancelled;

    /**
     * 跳转到相机识别页面
     *
     * @param context 上下文
     * @return 启动跳转意图
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, CameraActivity.class);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Both clickable views share this listener, so the branch is chosen by view id.
        int id = v.getId();
        if (id == R.id.start_btn) {
            takePhoto();
        } else if (id == R.id.agree_choice) {
            // Toggling only changes the flag and icon; takePhoto reads the flag when the start
            // button is pressed.
            agreed = !agreed;
            agreeIcon.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        cameraView = findViewById(R.id.video_preview);
        photoView = findViewById(R.id.image_photo);
        agreeIcon = findViewById(R.id.agree_choice);
        agreeText = findViewById(R.id.agree_text);
        startButton = findViewById(R.id.start_btn);

        agreeIcon.setOnClickListener(this);
        startButton.setOnClickListener(this);

        setupAgreement();
        setupPreviewOutline();
        // Runs last, after the views and listeners are ready, because a grant leads straight into
        // startCamera, which touches photoView and cameraView.
        requestCameraAccess();
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onDestroy() {
        // The rotation subscription is disposed before super so that its main-thread callbacks
        // cannot run against a destroyed activity.
        disposeSubscription();
        super.onDestroy();
    }

    public final void setupPreviewOutline() {
        // Clipping is required for the outline to take effect; without it the rounded rectangle
        // would not trim the preview.
        cameraView.setClipToOutline(true);
        cameraView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is recomputed from the view's current size, with a 120 dp corner
                // radius converted to pixels by ScreenUtils.dpToPx.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ScreenUtils.dpToPx(CameraActivity.this.getActivity(), 120));
            }
        });
    }

    public final void requestCameraAccess() {
        // The subscription goes into the container returned by getDisposable, and nothing runs
        // until this subscribe, because createPermissionObservable is lazy.
        getDisposable().add(createPermissionObservable()
                .filter(granted -> CameraActivity.this.checkPermissions(granted))
                .subscribe(CameraActivity.this::startCamera, Throwable::printStackTrace));
    }

    /**
     * 判断相机和读写权限状态
     *
     * @param granted 权限是否获取成功
     * @return true权限通过，false权限未通过
     * @throws Exception 抛出异常
     */
    private boolean checkPermissions(Boolean granted) throws Exception {
        // The result comes from querying both permissions again, not from the emitted value, so a
        // settings-page return that emitted true still finishes the activity if either permission
        // is missing.
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (cameraGranted && storageGranted) {
            return true;
        }
        showToast("取消人脸拍摄");
        // finish runs inside the filter, so a rejected value also closes the screen instead of
        // only being dropped.
        finish();
        return false;
    }

    private void startCamera(Boolean granted) throws Exception {
        // Any earlier photo is hidden so the live preview shows.
        photoView.setVisibility(View.GONE);
        cameraView.setFlash(ImageCapture.FLASH_MODE_AUTO);
        cameraView.enableTorch(true);
        cameraView.setCaptureMode(CameraView.CaptureMode.IMAGE);
        cameraView.setCameraLensFacing(CameraSelector.LENS_FACING_FRONT);
        // Binding to this activity's lifecycle lets CameraX open and close the camera as the
        // activity starts and stops.
        cameraView.bindToLifecycle(this);
    }

    /**
     * 拍摄触发
     */
    public final void takePhoto() {
        if (!agreed) {
            Toast.makeText(this, "请阅读并同意《人脸验证协议》", Toast.LENGTH_SHORT).show();
            return;
        }

        // The lens can be reported as null; falling back to the back lens makes isFrontCamera
        // false, so no mirroring is requested.
        Integer facing = cameraView.getCameraLensFacing();
        if (facing == null) {
            facing = CameraSelector.LENS_FACING_BACK;
        }

        boolean isFrontCamera = facing == CameraSelector.LENS_FACING_FRONT;
        Log.e("ChangeUserHead", "ReversedHorizontal:" + isFrontCamera);
        // The photo goes into the first external media directory and is named from the current
        // time in milliseconds with a .jpeg suffix.
        photoFile = new File(getExternalMediaDirs()[0], System.currentTimeMillis() + ".jpeg");
        ImageCapture.OutputFileOptions.Builder builder = new ImageCapture.OutputFileOptions.Builder(photoFile);
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // For the front lens this asks CameraX to store the image horizontally reversed, matching
        // what the user saw in the mirrored preview.
        metadata.setReversedHorizontal(isFrontCamera);
        builder.setMetadata(metadata);
        // Cancelling the loading dialog disposes the rotation step, hides the photo and makes a
        // later saved callback return early. It does not stop takePicture.
        captureCancelled = false;
        LoadingDialog.build(this).show("正在拍摄", this::onCaptureCancelled);
        // Callbacks run on the main executor, so they can change views and dialogs directly.
        cameraView.takePicture(builder.build(), ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                if (captureCancelled) {
                    return;
                }
                // The file is checked again because a saved callback alone is not relied on to
                // mean the file is on disk.
                if (photoFile != null && photoFile.exists()) {
                    Log.e("ChangeUserHead", "takePicture save local path:" + photoFile.getAbsolutePath());
                    // The loading dialog stays up; it is dismissed only when rotation finishes or
                    // fails.
                    startCapture();
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageResource(R.drawable.image_holder);
                    // Shows the unrotated file over a placeholder while rotation runs in the
                    // background.
                    Glide.with(CameraActivity.this.getActivity())
                            .load(photoFile)
                            .into(photoView);
                } else {
                    LoadingDialog.dis();
                    photoView.setVisibility(View.GONE);
                    photoFile = null;
                    showToast("人脸拍摄错误");
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException error) {
                LoadingDialog.dis();
                photoView.setVisibility(View.GONE);
                // Removes any partial output and clears photoFile.
                deletePhotoFile();
                showToast("人脸拍摄错误");
            }
        });
    }

    /**
     * 拍摄后对图片进行处理
     */
    public final void startCapture() {
        // Rotation runs on an IO thread and results come back on the main thread, where views,
        // toasts and finish are used.
        createPhotoObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<File>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        photoDisposable = disposable;
                    }

                    @Override
                    public void onNext(@NonNull File result) {
                        showToast("人脸拍摄成功");
                        LoadingDialog.dis();
                        // Disposed before finish so that no further events reach this screen.
                        disposeSubscription();

                        Intent data = new Intent();
                        // Callers read the rotated file's absolute path from the t_extra_result
                        // extra.
                        data.putExtra("t_extra_result", result.getAbsolutePath());
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base adapter handles the error first; this screen then closes the
                        // dialog and shows a toast but stays open so the user can retry.
                        super.onError(e);
                        LoadingDialog.dis();
                        showToast("人脸拍摄错误");
                    }
                });
    }

    private void emitPhotoFile(ObservableEmitter<File> emitter) throws Exception {
        // Reads photoFile when the IO thread subscribes; an exception from rotateImage is routed
        // by Observable.create to the observer's onError.
        File rotated = ImageRotator.rotateImage(this, photoFile);
        emitter.onNext(rotated);
        emitter.onComplete();
    }

    private void onCaptureCancelled(DialogInterface dialog) {
        // Runs as the loading dialog's cancel listener.
        captureCancelled = true;
        disposeSubscription();
        photoView.setVisibility(View.GONE);
        showToast("人脸拍摄取消");
    }

    public final void deletePhotoFile() {
        if (photoFile != null) {
            if (photoFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                photoFile.delete();
            }
            photoFile = null;
        }
    }

    public final Observable<File> createPhotoObservable() {
        // Lazy: rotation starts only when startCapture subscribes.
        return Observable.create(this::emitPhotoFile);
    }

    public final void setupAgreement() {
        // LinkTextUtils.link marks the agreement title as a link inside the sentence, and linkify
        // turns it into a coloured clickable span that calls onAgreementLinkClicked.
        String sourceText = "我已阅读并同意" + LinkTextUtils.link("《人脸验证协议》", "https://www.baidu.com");
        agreeText.setText(LinkTextUtils.linkify(this, sourceText, Color.parseColor("#FF477BFA"), this::onAgreementLinkClicked));
        // A transparent highlight stops the tapped span from flashing a background colour.
        agreeText.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod is what lets taps reach the clickable span.
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        // Matches the icon to the initial flag, which starts as true.
        agreeIcon.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
    }

    private boolean onAgreementLinkClicked(String s) {
        // Opens the agreement page in H5Activity and returns true for every click.
        H5Activity.startActivityForUrl(this, "https://www.baidu.com");
        return true;
    }

    public final Observable<Boolean> createPermissionObservable() {
        return Observable.create(this::requestPermissions);
    }

    /**
     * 请求项目权限
     *
     * @param emitter 用来通知动态权限请求是否成功的发射器
     * @throws Exception 抛出异常
     */
    private void requestPermissions(ObservableEmitter<Boolean> emitter) throws Exception {
        // Requests camera and storage access together; each outcome path either emits one value
        // and completes, or hands the emitter to the permission dialog.
        XXPermissions.with(this).permission(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).request(new OnPermissionCallback() {
            @Override
            public void onGranted(@NonNull List<String> permissionList, boolean isAllGranted) {
                // A partial grant goes to the same prompt as a denial, without emitting anything
                // yet.
                if (!isAllGranted) {
                    Log.e("ChangeUserHead", "获取部分权限成功，但部分权限未正常授予");
                    showPermissionDialog(emitter, permissionList);
                    return;
                }

                Log.e("ChangeUserHead", "获取相机和读写权限成功");
                emitter.onNext(true);
                emitter.onComplete();
            }

            @Override
            public void onDenied(@NonNull List<String> deniedList, boolean isNeverAsk) {
                Log.e("ChangeUserHead", isNeverAsk ? "被永久拒绝授权，请手动授予相机和读写权限" : "获取相机和读写权限失败");
                // A permanent denial and an ordinary denial are handled the same way; only the log
                // text differs.
                showPermissionDialog(emitter, deniedList);
            }
        });
    }

    public final void showPermissionDialog(ObservableEmitter<Boolean> emitter, List<String> permissions) {
        DialogUtils.dismiss(permissionDialog);
        permissionDialog = new MsgDialog(this);
        permissionDialog.setMsg("人脸识别需要您授予相机和读写权限，您是否同意授予？");
        permissionDialog.getMsgView().setGravity(Gravity.CENTER);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX applies it without further
        // scaling.
        permissionDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
        permissionDialog.setCanceledOnTouchOutside(false);
        // With back and outside taps disabled, only the two buttons can close the prompt, so the
        // emitter is not left waiting because of a dismissal.
        permissionDialog.setCancelable(false);
        permissionDialog.setCancel("不同意");
        permissionDialog.setOk("同意");
        permissionDialog.show(new MsgDialog.BtnClickCallBack() {
            @Override
            public void ok() {
                // Opens the system permission page; its result emits true or false, and
                // checkPermissions still checks again.
                XXPermissions.startPermissionActivity(CameraActivity.this.getActivity(), permissions, new OnPermissionPageCallback() {
                    @Override
                    public void onGranted() {
                        emitter.onNext(true);
                        emitter.onComplete();
                    }

                    @Override
                    public void onDenied() {
                        emitter.onNext(false);
                        emitter.onComplete();
                    }
                });
            }

            @Override
            public void cancel() {
                // A refusal emits false, which leads checkPermissions to finish the activity
                // unless both permissions happen to be granted.
                emitter.onNext(false);
                emitter.onComplete();
            }
        });
    }

    public final void disposeSubscription() {
        // Safe to call repeatedly: an already disposed or null subscription is skipped, and the
        // field always ends as null.
        if (photoDisposable != null && !photoDisposable.isDisposed()) {
            photoDisposable.dispose();
        }
        photoDisposable = null;
    }
}
