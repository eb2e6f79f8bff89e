/*
 * Captures a front-camera face photo behind a consent checkbox and returns the compressed file's
 * path to the caller. On creation it draws the consent text, rounds the preview and runs a
 * permission Observable. In that Observable, XXPermissions asks for camera and storage, a
 * rationale dialog handles any denial, and a filter then re-reads the real grant state before the
 * camera is bound to this lifecycle. Tapping start writes a JPEG into the first external media
 * directory, compresses it on an IO thread and finishes with RESULT_OK. The fields photoFile,
 * disposable and captureCancelled tie together the capture callbacks, the loading dialog's cancel
 * hook and onDestroy.
 */
package com.brinenix.hf.xpxt.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.h5.H5Activity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionPageCallback;

import app.base.core.common.dialog.ConfirmDialog;
import app.base.core.common.dialog.LoadingDialog;
import app.base.core.common.util.ScreenUtils;
import app.base.core.common.util.SpannableUtils;
import app.base.core.common.util.ToastUtils;
import app.base.core.common.util.image.ImageUtils;
import app.base.core.common.util.observer.ProgressObserver;
import app.base.core.common.util.statusbar.StatusBarUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

    public CameraView cameraView;
    public ImageView photoPreview;
    public ImageView agreeCheck;
    public TextView agreeText;
    public TextView startButton;

    /**
     * Starts true, so the checkbox is drawn ticked on first show; takePhoto refuses to capture
     * while it is false.
     */
    public boolean agreed = true;

    /**
     * Holds the compression subscription from processCapturedPhoto, so the loading-dialog cancel,
     * the success path and onDestroy can all dispose it through disposeCapture.
     */
    public Disposable disposable;

    /**
     * Target file of the current capture; replaced on every takePhoto, read by emitPhotoFile, and
     * cleared when saving fails or deletePhotoFile runs.
     */
    public File photoFile;
    /**
     * Kept so a later rationale request dismisses the previous dialog before building a new one.
     */
    public ConfirmDialog permissionDialog;
    /**
     * Reset to false at the start of each capture and set true by the loading dialog's cancel
     * hook; onImageSaved checks it, so a save that lands after a cancel does not start
     * compression.
     */
    public boolean captureCancelled;

    public static Intent createIntent(Context context) {
        return new Intent(context, CameraActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        cameraView = findViewById(R.id.video_preview);
        photoPreview = findViewById(R.id.image_photo);
        agreeCheck = findViewById(R.id.agree_choice);
        agreeText = findViewById(R.id.agree_text);
        startButton = findViewById(R.id.start_btn);
        agreeCheck.setOnClickListener(this);
        startButton.setOnClickListener(this);

        // The permission request goes last, and the camera is bound from its subscriber rather
        // than here, so the camera is not configured until the grants are confirmed.
        updateAgreeUi();
        applyRoundedOutline();
        requestCameraPermission();
    }


    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.agree_choice:
                // Toggles consent and swaps the checkbox icon to match; the flag is read again on
                // the next start tap.
                agreed = !agreed;
                agreeCheck.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
                break;
            case R.id.start_btn:
                takePhoto();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Disposes the compression subscription before the base class tears down, so a pending
        // compression result is not delivered after teardown.
        disposeCapture();
        super.onDestroy();
    }

    @Override
    public void setStatusBarStyle() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    //权限申请
    public final void requestCameraPermission() {
        // The subscription goes into the base class's composite disposable. The emitted Boolean is
        // not used as the answer: checkPermissions re-reads the real grant state, so even a TRUE
        // from the settings page leads to startCamera only if both permissions are granted now.
        getCompositeDisposable().add(
                createPermissionObservable()
                        .filter(this::checkPermissions)
                        .subscribe(this::startCamera, Throwable::printStackTrace));
    }

    public final Observable<Boolean> createPermissionObservable() {
        // Observable.create runs requestPermissions for each subscriber; later, the XXPermissions
        // callbacks or the rationale dialog push one value and complete.
        return Observable.create(this::requestPermissions);
    }


    /**
     * Ignores its argument and asks the platform about CAMERA and WRITE_EXTERNAL_STORAGE. If
     * either is missing it toasts, finishes the activity and returns false, so startCamera is
     * skipped; for example, camera granted but storage denied yields false.
     */
    private boolean checkPermissions(Boolean aBoolean) throws Exception {
        boolean cameraPermission = ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean storePermission = ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!cameraPermission || !storePermission) {
            showToast("取消人脸拍摄");
            finish();
            return false;
        }
        return true;
    }


    //开始拍照
    private void startCamera(Boolean granted) throws Exception {
        // Hides the still preview so the live camera feed is visible.
        photoPreview.setVisibility(View.GONE);

        // Sets auto flash, torch, still-image mode and the front lens before bindToLifecycle,
        // which starts the preview tied to this activity's lifecycle.
        cameraView.setFlash(ImageCapture.FLASH_MODE_AUTO);
        cameraView.enableTorch(true);
        cameraView.setCaptureMode(CameraView.CaptureMode.IMAGE);
        cameraView.setCameraLensFacing(CameraSelector.LENS_FACING_FRONT);
        cameraView.bindToLifecycle(this);
    }

    /**
     * Asks for both permissions in one request. A full grant emits TRUE directly; a denial or a
     * partial grant hands a permission list to the rationale dialog, which then decides what is
     * emitted.
     */
    private void requestPermissions(ObservableEmitter<Boolean> emitter) throws Exception {
        XXPermissions.with(CameraActivity.this)
                .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onDenied(@NonNull List<String> deniedPermission, boolean doNotAskAgain) {
                        Log.e("ChangeUserHead", doNotAskAgain ?
                                "被永久拒绝授权，请手动授予相机和读写权限" :
                                "获取相机和读写权限失败");
                        emitPermissionResult(CameraActivity.this, emitter, deniedPermission);
                    }

                    @Override
                    public void onGranted(@NonNull List<String> grantedPermission, boolean allGranted) {
                        // allGranted is false when some permissions are still missing; here the
                        // granted list is what gets passed on, whereas onDenied passes the denied
                        // list.
                        if (!allGranted) {
                            Log.e("ChangeUserHead", "获取部分权限成功，但部分权限未正常授予");
                            emitPermissionResult(CameraActivity.this, emitter, grantedPermission);
                        } else {
                            Log.e("ChangeUserHead", "获取相机和读写权限成功");
                            emitter.onNext(Boolean.TRUE);
                            emitter.onComplete();
                        }
                    }
                });
    }

    /**
     * Static bridge that lets the anonymous callback reach the activity's rationale dialog with
     * the same emitter.
     */
    public static void emitPermissionResult(CameraActivity activity, ObservableEmitter<Boolean> emitter, List<String> permissions) {
        activity.showPermissionRationale(emitter, permissions);
    }


    //拍摄照片
    public final void takePhoto() {
        // Consent gate: with the checkbox cleared, nothing is captured and only a toast is shown.
        if (!agreed) {
            Toast.makeText(this, "请阅读并同意《人脸验证协议》", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null lens reading falls back to back-facing, which turns mirroring off below. With the
        // front lens set in startCamera, the comparison is true and the saved image is flagged as
        // horizontally reversed.
        Integer cameraSelector = cameraView.getCameraLensFacing();
        if (cameraSelector == null) {
            cameraSelector = CameraSelector.LENS_FACING_BACK;
        }
        Log.e("ChangeUserHead", "ReversedHorizontal:" + (cameraSelector == CameraSelector.LENS_FACING_FRONT));

        // Named by the current time in milliseconds plus .jpeg, so taps at least a millisecond
        // apart get distinct files in the first external media directory.
        photoFile = new File(getExternalMediaDirs()[0], System.currentTimeMillis() + ".jpeg");

        ImageCapture.OutputFileOptions.Builder builder = new ImageCapture.OutputFileOptions.Builder(photoFile);
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        metadata.setReversedHorizontal(cameraSelector == CameraSelector.LENS_FACING_FRONT);//镜像

        builder.setMetadata(metadata);

        // The flag is cleared before the dialog appears; cancelling the dialog calls
        // onCaptureCancelled, which sets the flag and disposes any running compression.
        captureCancelled = false;
        LoadingDialog.with(this).show("正在拍摄", CameraActivity.this::onCaptureCancelled);

        // The callbacks run on the main executor, so they can touch the views directly.
        cameraView.takePicture(builder.build(), ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // A cancelled capture still finishes saving; returning here skips compression and
                // the preview.
                if (captureCancelled) {
                    return;
                }
                // On success the loading dialog stays up, because processCapturedPhoto dismisses
                // it when compression ends. Meanwhile the preview shows a placeholder and then the
                // saved file through Glide.
                if (photoFile != null && photoFile.exists()) {
                    Log.e("ChangeUserHead", "takePicture save local path:" + photoFile.getAbsolutePath());
                    onPhotoCaptured(CameraActivity.this);
                    photoPreview.setVisibility(View.VISIBLE);
                    photoPreview.setImageResource(R.drawable.image_holder);
                    Glide.with(CameraActivity.this.getContext()).load(photoFile).into(photoPreview);
                } else {
                    // A saved callback with no file on disk is handled as a failure: the preview
                    // is hidden, the reference is cleared and the dialog is dismissed.
                    photoPreview.setVisibility(View.GONE);
                    photoFile = null;
                    LoadingDialog.dismissLoading();
                    CameraActivity.this.showToast("人脸拍摄错误");
                }

            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // On a capture failure, onPhotoCaptureFailed deletes whatever photoFile points to
                // and clears the reference before the error toast.
                LoadingDialog.dismissLoading();
                photoPreview.setVisibility(View.GONE);
                onPhotoCaptureFailed(CameraActivity.this);
                CameraActivity.this.showToast("人脸拍摄错误");
            }
        });
    }

    /**
     * Builds a modal confirm dialog that ignores back presses and outside taps, so the answer
     * comes from its buttons. Agree opens the system permission page for the given list and emits
     * that page's result; disagree emits FALSE. In both cases the filter in
     * requestCameraPermission makes the final decision.
     */
    public final void showPermissionRationale(ObservableEmitter<Boolean> emitter, List<String> deniedPermission) {
        ToastUtils.dismissDialog(permissionDialog);
        permissionDialog = new ConfirmDialog(this);
        permissionDialog.setMessage("人脸识别需要您授予相机和读写权限，您是否同意授予？");
        permissionDialog.getMessageView().setGravity(android.view.Gravity.CENTER);
        // tsp_16 is read as a pixel size, so it is applied with COMPLEX_UNIT_PX to avoid scaling
        // it a second time.
        permissionDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setCancelable(false);
        permissionDialog.setCancelText("不同意");
        permissionDialog.setConfirmText("同意");

        permissionDialog.setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                XXPermissions.startPermissionActivity(CameraActivity.this.getContext(), deniedPermission, new OnPermissionPageCallback() {
                    @Override
                    public void onGranted() {
                        emitter.onNext(Boolean.TRUE);
                        emitter.onComplete();
                    }

                    @Override
                    public void onDenied() {
                        emitter.onNext(Boolean.FALSE);
                        emitter.onComplete();
                    }
                });
            }

            @Override
            public void cancel() {
                emitter.onNext(Boolean.FALSE);
                emitter.onComplete();
            }
        });
        permissionDialog.show();
    }

    /**
     * Appends link markup for the agreement title to the prefix, then SpannableUtils turns it into
     * a clickable span in the given blue, with clicks routed to onAgreementLinkClick.
     */
    public final void updateAgreeUi() {
        String prefix = "我已阅读并同意";
        String agreement = "《人脸验证协议》";
        String url = "https://www.baidu.com";
        String content = prefix + SpannableUtils.createLink(agreement, url);
        agreeText.setText(SpannableUtils.parseLinks(this, content, 0xFF477BFA,
                this::onAgreementLinkClick));
        // A transparent highlight removes the press tint on the link; LinkMovementMethod is what
        // lets the span receive taps at all.
        agreeText.setHighlightColor(0x00000000);
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());

        // Syncs the checkbox icon with the initial value of agreed.
        agreeCheck.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
    }

    public final void applyRoundedOutline() {
        // Clipping plus this outline provider rounds the preview with a 120 dp radius converted to
        // pixels. The rectangle is built from the view's current width and height whenever the
        // outline is requested, so it follows the laid-out size.
        cameraView.setClipToOutline(true);
        cameraView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                float radius = ScreenUtils.dp2px(CameraActivity.this.getContext(), 120);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }

        });
    }

    /**
     * Ignores the url argument and opens a fixed page in H5Activity, then returns true to the
     * SpannableUtils callback.
     */
    private boolean onAgreementLinkClick(String url) {
        H5Activity.start(this, "https://www.baidu.com");
        return true;
    }

    public final Observable<File> createPhotoObservable() {
        return Observable.create(this::emitPhotoFile);
    }

    /**
     * Compresses the saved photo with ImageUtils and emits the resulting File; an exception from
     * compress reaches the observer's onError through Observable.create.
     */
    private void emitPhotoFile(ObservableEmitter<File> emitter) throws Exception {
        File compressed = ImageUtils.compress(this, photoFile);
        emitter.onNext(compressed);
        emitter.onComplete();
    }

    /**
     * Static bridge used by the save callback to start compression.
     */
    public static void onPhotoCaptured(CameraActivity activity) {
        activity.processCapturedPhoto();
    }

    public static void onPhotoCaptureFailed(CameraActivity activity) {
        activity.deletePhotoFile();
    }

    /**
     * Can be called repeatedly: deletes the file if it is on disk and clears the reference
     * whenever one is set.
     */
    public final void deletePhotoFile() {
        if (photoFile != null) {
            if (photoFile.exists()) {
                photoFile.delete();
            }
            photoFile = null;
        }
    }

    /**
     * Compression runs on the IO scheduler and its result is observed on the main thread. Success
     * dismisses the dialog, disposes the subscription and returns the compressed file's absolute
     * path under the t_extra_result extra with RESULT_OK before finishing. Failure keeps the
     * activity open, so start can be tapped again.
     */
    public final void processCapturedPhoto() {
        createPhotoObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so disposeCapture can stop compression from the dialog's cancel
                        // hook or from onDestroy.
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull File file) {
                        CameraActivity.this.showToast("人脸拍摄成功");
                        LoadingDialog.dismissLoading();
                        resetCaptureState(CameraActivity.this);

                        Intent data = new Intent();
                        data.putExtra("t_extra_result", file.getAbsolutePath());
                        CameraActivity.this.setResult(Activity.RESULT_OK, data);
                        CameraActivity.this.finish();

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        LoadingDialog.dismissLoading();
                        CameraActivity.this.showToast("人脸拍摄错误");
                    }
                });
    }

    public static void resetCaptureState(CameraActivity activity) {
        activity.disposeCapture();
    }

    /**
     * Runs when the loading dialog is cancelled: marks the capture cancelled for onImageSaved,
     * stops any compression and hides the preview.
     */
    private void onCaptureCancelled(DialogInterface dialog) {
        captureCancelled = true;
        disposeCapture();
        photoPreview.setVisibility(View.GONE);
        showToast("人脸拍摄取消");
    }

    /**
     * Disposes only a live subscription, then drops the reference so the next capture starts
     * clean.
     */
    public final void disposeCapture() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }


}
