/*
 * Lets a user replace their profile head image by taking a front-camera photo that must match the
 * head image already on their account. On creation it shows an agreement toggle, clips the preview
 * to a rounded shape and runs the camera and storage permission flow before binding the preview.
 * Pressing start captures a JPEG. recognizeFace then runs one RxJava chain: it fetches the
 * account's head URL, downloads and compresses that image, compresses the capture and gets a
 * similarity score from the server. It may ask whether to submit for manual review, then uploads
 * the capture and posts its URL with the score. The subscription and intermediate files live in
 * fields, so the cancel, error, success and destroy paths can dispose the chain, and the error,
 * success and destroy paths also delete the files.
 */
package com.brinenix.hf.xpxt.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.h5.H5Activity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionPageCallback;
import d.j.a.a.d.ConfirmDialog;
import d.j.a.a.d.LoadingDialog;
import d.j.a.a.e.UserInfoChangedEvent;
import d.j.a.a.g.ScreenUtils;
import d.j.a.a.g.SpannableUtils;
import d.j.a.a.g.StringUtils;
import d.j.a.a.g.ToastUtils;
import d.j.a.a.g.b0.StatusBarUtils;
import d.j.a.a.g.t.ImageUtils;
import d.j.a.a.g.y.FileUtils;
import d.j.a.a.g.z.ProgressObserver;
import d.j.a.a.j.ApiClient;
import d.j.a.a.j.c.ApiService;
import d.j.a.a.j.c.FaceService;
import d.j.a.a.j.h.ResponseMapper;
import d.j.a.a.j.h.o.ResponseExtractors;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改头像
 */
public class ChangeUserHeadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * CameraX preview; photoView below is shown over it with the captured image while recognition
     * runs.
     */
    public CameraView cameraView;
    public ImageView photoView;
    public ImageView agreeChoiceView;
    public TextView agreeTextView;
    public TextView startButton;
    /**
     * Subscription of the running recognizeFace chain, set in its observer's onSubscribe; null
     * when nothing runs or after disposeSubscription.
     */
    public Disposable disposable;
    /**
     * File produced from photoFile by FileUtils.toCaptureFile at the start of the chain; this is
     * the capture side that gets compressed and compared.
     */
    public File headImageFile;
    /**
     * Raw JPEG written by takePicture, named by capture time in milliseconds; its name is reused
     * as the upload part name.
     */
    public File photoFile;
    /**
     * Account head image downloaded from the user-info URL, after compressIfNeeded; the reference
     * side of the comparison.
     */
    public File studentPhotoFile;
    /**
     * Compressed form of headImageFile; compared against studentPhotoFile and then uploaded.
     */
    public File compressedPhotoFile;
    /**
     * Score of the last comparison; 0.75 or more counts as a pass in handleCompareResult, the
     * success toast and buildHeadStatusBody.
     */
    public float similarity;
    /**
     * Starts ticked; takePhoto refuses to capture while it is false.
     */
    public boolean agreed = true;
    /**
     * Last settings prompt, kept so promptPermissionSettings can dismiss it before showing a new
     * one.
     */
    public ConfirmDialog permissionDialog;

    /**
     * Takes no extras; a successful change ends the activity with RESULT_OK.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ChangeUserHeadActivity.class);
    }

    @Override
    public void applyStatusBarColor() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Click listeners are attached before the permission flow starts, while the preview itself
        // is bound only once permissions pass, in startCameraPreview.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_camera);
        cameraView = findViewById(R.id.video_preview);
        photoView = findViewById(R.id.image_photo);
        agreeChoiceView = findViewById(R.id.agree_choice);
        agreeTextView = findViewById(R.id.agree_text);
        startButton = findViewById(R.id.start_btn);
        agreeChoiceView.setOnClickListener(this);
        startButton.setOnClickListener(this);
        setupAgreement();
        setupRoundedPreview();
        requestCameraPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing first stops pipeline steps from running against files that deleteTempFiles is
        // about to remove.
        disposeSubscription();
        deleteTempFiles();
    }

    public final void setupAgreement() {
        String text = String.format("我已阅读并同意%s", SpannableUtils.makeLink("《人脸验证协议》",
                "https://www.company.example/protocol/计时学习个人信息保护声明.html"));
        // makeClickable colours the link span and routes taps to openPrivacyPolicy;
        // LinkMovementMethod is what lets those spans receive touches, and the transparent
        // highlight removes the tap flash.
        agreeTextView.setText(SpannableUtils.makeClickable(this, text, 0xFF477BFA, this::openPrivacyPolicy));
        agreeTextView.setHighlightColor(Color.TRANSPARENT);
        agreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Syncs the icon with the initial value of agreed, which is true.
        agreeChoiceView.setImageResource(
                agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
    }

    public final void setupRoundedPreview() {
        // Clipping follows the view's outline, so the provider below decides the visible shape.
        cameraView.setClipToOutline(true);
        cameraView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Corner radius is 120dp and is read against the current size: a 240dp square
                // preview shows as a circle, a larger one as a rounded rectangle.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ScreenUtils.dp2px(getContext(), 120));
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.agree_choice:
                // Toggling only changes the flag and icon; the check happens later, in takePhoto.
                agreed = !agreed;
                agreeChoiceView.setImageResource(
                        agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
                break;
            case R.id.start_btn:
                takePhoto();
                break;
        }
    }

    public final void requestCameraPermissions() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        // With both permissions already held, the explanation dialog is skipped and the preview
        // starts at once.
        if (cameraGranted && storageGranted) {
            checkAndStartCamera();
            return;
        }

        // Builds the names of the missing permissions for the message: camera only gives "相机",
        // both missing gives "相机、存储".
        String permissions = "";
        if (!cameraGranted) {
            permissions = permissions + "相机";
        }
        if (!storageGranted) {
            if (!TextUtils.isEmpty(permissions)) {
                permissions = permissions + "、";
            }
            permissions = permissions + "存储";
        }

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("本应用需要获取" + permissions + "权限，是用于您修改头像拍照和图片处理功能，您授权后可以随时在系统设置中关闭授权~");
        dialog.setNegativeText("取消");
        dialog.setPositiveText("授权");
        // Confirm goes on to the real permission request; cancel closes the activity.
        dialog.setCallback(new ConfirmDialog.Callback() {
            @Override
            public void onConfirm() {
                checkAndStartCamera();
            }

            @Override
            public void cancel() {
                finish();
            }
        });
        dialog.show();
    }

    public final void checkAndStartCamera() {
        // The emitted Boolean is not used: the filter rechecks the live grant state, so the
        // preview starts only if both permissions are held after the request or the settings page.
        // The subscription is added to the base class's disposables.
        getDisposables().add(requestPermissions().filter(this::checkPermissionsGranted)
                .subscribe(this::startCameraPreview, Throwable::printStackTrace));
    }

    /**
     * Ignores its argument. On any missing permission it toasts, finishes the activity and returns
     * false, so startCameraPreview never runs.
     */
    private boolean checkPermissionsGranted(Boolean required) throws Exception {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (cameraGranted && storageGranted) {
            return true;
        }

        showToast("取消头像修改");
        finish();
        return false;
    }

    private void startCameraPreview(Boolean granted) throws Exception {
        // Hides any leftover capture so the live preview is visible again.
        photoView.setVisibility(View.GONE);
        cameraView.setFlash(0);
        cameraView.enableTorch(true);
        cameraView.setCaptureMode(CameraView.CaptureMode.IMAGE);
        cameraView.setCameraLensFacing(CameraSelector.LENS_FACING_FRONT);
        // Binding to this activity's lifecycle lets CameraX open and close the camera along with
        // it.
        cameraView.bindToLifecycle(this);
    }

    public final void takePhoto() {
        if (!agreed) {
            Toast.makeText(this, "请阅读并同意《人脸验证协议》", Toast.LENGTH_SHORT).show();
            return;
        }

        // getCameraLensFacing can return null; the back lens is then assumed, so the capture is
        // not marked as reversed.
        Integer cameraFacing = cameraView.getCameraLensFacing();
        if (cameraFacing == null) {
            cameraFacing = CameraSelector.LENS_FACING_BACK;
        }

        Log.e("ChangeUserHead", "ReversedHorizontal:" + (cameraFacing == CameraSelector.LENS_FACING_FRONT));
        // Removes files of any earlier attempt before photoFile is replaced by the new capture
        // target.
        deleteTempFiles();
        photoFile = new File(getExternalMediaDirs()[0], System.currentTimeMillis() + ".jpeg");
        final ImageCapture.OutputFileOptions.Builder builder = new ImageCapture.OutputFileOptions.Builder(photoFile);

        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Front-camera captures are marked as horizontally reversed in the saved output.
        metadata.setReversedHorizontal(cameraFacing == CameraSelector.LENS_FACING_FRONT);
        builder.setMetadata(metadata);

        ImageCapture.OutputFileOptions outputFileOptions = builder.build();
        // Cancelling this loading dialog calls onRecognitionCancelled, which disposes the
        // recognition chain.
        LoadingDialog.create(this).showCancelable("正在识别", this::onRecognitionCancelled);

        cameraView.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // Checks the file even on a reported save; photoFile may also have been cleared by
                // deleteTempFiles before this callback runs.
                if (photoFile == null || !photoFile.exists()) {
                    LoadingDialog.dismiss();
                    photoView.setVisibility(View.GONE);
                    photoFile = null;
                    showToast("人脸识别错误");
                    return;
                }

                Log.e("ChangeUserHead", "takePicture save local path:" + photoFile.getAbsolutePath());
                // The chain is started before the preview is shown; it reads photoFile on an io
                // thread while Glide loads the same file here.
                recognizeFace();
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageResource(R.drawable.image_holder);
                Glide.with(getContext()).load(photoFile).into(photoView);
            }

            @Override
            public void onError(@NonNull ImageCaptureException error) {
                // Capture failure: same cleanup as a failed pipeline, hiding the capture, deleting
                // files and toasting.
                LoadingDialog.dismiss();
                photoView.setVisibility(View.GONE);
                deleteTempFiles();
                showToast("人脸识别错误");
            }
        });
    }

    /**
     * Only disposes the chain and hides the capture; files stay until the next takePhoto or
     * onDestroy deletes them.
     */
    private void onRecognitionCancelled(DialogInterface dialog) {
        disposeSubscription();
        photoView.setVisibility(View.GONE);
        showToast("人脸识别取消");
    }

    /**
     * Wraps the XXPermissions callbacks in an Observable that emits one Boolean and completes:
     * true after a full grant or a grant via the settings page, false otherwise.
     */
    public final Observable<Boolean> requestPermissions() {
        return Observable.create(this::requestCameraAndStoragePermission);
    }

    private void requestCameraAndStoragePermission(ObservableEmitter<Boolean> emmitter) throws Exception {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        XXPermissions.with(this).permission(permissions).request(new OnPermissionCallback() {
            @Override
            public void onDenied(@NonNull List<String> failedPermissions, boolean quickDenied) {
                // quickDenied only changes the log text; both cases go to the settings prompt with
                // the denied list.
                Log.e("ChangeUserHead", quickDenied ? "被永久拒绝授权，请手动授予相机和读写权限" : "获取相机和读写权限失败");
                promptPermissionSettings(emmitter, failedPermissions);
            }

            @Override
            public void onGranted(@NonNull List<String> grantedPermissions, boolean allGranted) {
                // A partial grant also goes to the settings prompt, with the list this callback
                // received.
                if (!allGranted) {
                    Log.e("ChangeUserHead", "获取部分权限成功，但部分权限未正常授予");
                    promptPermissionSettings(emmitter, grantedPermissions);
                    return;
                }

                Log.e("ChangeUserHead", "获取相机和读写权限成功");
                // Emitting true hands off to the filter in checkAndStartCamera, which confirms the
                // grants again.
                emmitter.onNext(true);
                emmitter.onComplete();
            }
        });
    }

    public final void promptPermissionSettings(ObservableEmitter<Boolean> emmitter, @NonNull List<String> failedPermissions) {
        // Dismisses the previous prompt, if any, so repeated denials never stack dialogs.
        ToastUtils.dismissDialog(permissionDialog);
        permissionDialog = new ConfirmDialog(this);
        permissionDialog.setMessage("您已经取消本应用的相机和读写权限，是否跳转设置页面修改授权？");
        permissionDialog.getMessageView().setGravity(Gravity.CENTER);
        permissionDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.tsp_16));
        permissionDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be closed by touch or back, so the emitter is ended only through
        // cancel or the settings-page result.
        permissionDialog.setCancelable(false);
        permissionDialog.setNegativeText("取消");
        permissionDialog.setPositiveText("同意");
        permissionDialog.setCallback(new ConfirmDialog.Callback() {
            @Override
            public void onConfirm() {
                // Opens the system settings for the listed permissions; the page callback reports
                // on return whether they are now granted.
                XXPermissions.startPermissionActivity(getContext(), failedPermissions, new OnPermissionPageCallback() {
                    @Override
                    public void onGranted() {
                        emmitter.onNext(true);
                        emmitter.onComplete();
                    }

                    @Override
                    public void onDenied() {
                        emmitter.onNext(false);
                        emmitter.onComplete();
                    }
                });
            }

            @Override
            public void cancel() {
                emmitter.onNext(false);
                emmitter.onComplete();
            }
        });
        permissionDialog.show();
    }

    public final void recognizeFace() {
        // Network and download steps run on io, while each filter that touches views, and the
        // review dialog, run on the main thread. A filter returning false ends the chain without
        // onNext after hiding the capture and loading dialog; an error from any step goes to
        // onError. Field order matters: headImageFile is set first, studentPhotoFile after the
        // download, compressedPhotoFile just before the comparison, and similarity just after it.
        createPhotoSource()
                .subscribeOn(Schedulers.io())
                .flatMap(this::saveHeadFileAndFetchUser)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkStudentPhotoUrl)
                .observeOn(Schedulers.io())
                .flatMap(this::fetchHeadImage)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkStudentPhotoFile)
                .flatMap(this::compressIfNeeded)
                .flatMap(this::storeStudentPhoto)
                .observeOn(Schedulers.io())
                .flatMap(this::compareCapturedPhoto)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::handleCompareResult)
                .filter(this::filterCompareResult)
                .observeOn(Schedulers.io())
                .flatMap(this::uploadCapturedPhoto)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::verifyHeadUrl)
                .observeOn(Schedulers.io())
                .flatMap(this::submitHeadStatus)
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the subscription so the loading dialog's cancel and
                        // disposeSubscription can stop the chain.
                        disposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeSubscription();
                        deleteTempFiles();
                        photoView.setVisibility(View.GONE);
                        LoadingDialog.dismiss();
                        // Appends the error message on a new line when present: a message
                        // "timeout" gives the toast "人脸识别失败\ntimeout".
                        String errMsg = TextUtils.isEmpty(e.getMessage()) ? "" : String.format("\n%s", e.getMessage());
                        ToastUtils.showToast(ChangeUserHeadActivity.this.getContext(), "人脸识别失败" + errMsg);
                        Log.e("ChangeUserHead", "人脸识别失败：" + e.getMessage());
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // Reached only after submitHeadStatus succeeds; the value is ignored. A
                        // score of 0.82 toasts "修改成功", while 0.6 submitted for review toasts
                        // "人像审核中，请等待".
                        disposeSubscription();
                        deleteTempFiles();
                        LoadingDialog.dismiss();
                        showToast(similarity >= 0.75f ? "修改成功" : "人像审核中，请等待");
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }


    /**
     * Reads the similarity field set by handleCompareResult, so it must run after the comparison.
     */
    private ObservableSource submitHeadStatus(String url) throws Exception {
        return ApiClient.create(ApiService.class).updateHeadImg(buildHeadStatusBody(url, similarity));
    }

    private boolean verifyHeadUrl(String s) throws Exception {
        // An empty URL means uploadFaceImage found no file or the extracted URL was empty; the
        // chain stops with an upload-failure toast.
        boolean empty = TextUtils.isEmpty(s);
        if (empty) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dismiss();
            ToastUtils.showToast(getContext(), "人脸识别失败\n头像照片上传失败");
        }
        Log.e("ChangeUserHead", "newHeadUrl:" + s);
        return !empty;
    }

    private ObservableSource<String> uploadCapturedPhoto(Boolean o) throws Exception {
        // Ignores the Boolean; uploads compressedPhotoFile under a part name built from
        // photoFile's name.
        return uploadFaceImage(compressedPhotoFile, photoFile.getName());
    }

    private boolean filterCompareResult(Boolean aBoolean) throws Exception {
        // false means the user declined review: no toast, just cleanup, and the chain ends.
        if (!aBoolean) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dismiss();
        }
        return aBoolean;
    }

    private ObservableSource<Boolean> handleCompareResult(Float compareResult) throws Exception {
        // Stores the score for the later steps. At 0.75 or above the chain continues with true;
        // below it waits for the user's choice. Example: 0.8 passes straight through, while 0.5,
        // or the 0 emitted when an image could not be encoded, opens the review dialog.
        similarity = compareResult;
        Log.e("ChangeUserHead", "compareResult:" + compareResult);
        boolean compared = compareResult >= 0.75;
        if (compared) {
            return Observable.just(true);
        }

        return Observable.create(this::showReviewDialog);
    }

    private void showReviewDialog(ObservableEmitter<Boolean> emitter) throws Exception {
        // Puts up the loading dialog with a new message before the choice; both buttons emit once
        // and complete, so the chain always gets exactly one Boolean.
        LoadingDialog.create(getContext()).show("正在提交");
        ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
        confirmDialog.setMessage("人脸识别不通过\n是否需要提交人像审核?");
        confirmDialog.getMessageView().setGravity(Gravity.CENTER);
        confirmDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.tsp_16));
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        confirmDialog.setPositiveText("提交");
        confirmDialog.setNegativeText("取消");
        confirmDialog.setCallback(new ConfirmDialog.Callback() {
            @Override
            public void onConfirm() {
                emitter.onNext(true);
                emitter.onComplete();
            }

            @Override
            public void cancel() {
                emitter.onNext(false);
                emitter.onComplete();
            }
        });
        confirmDialog.show();
    }

    private ObservableSource<Float> compareCapturedPhoto(File file) throws Exception {
        // The argument is the compressed capture; it is stored so the upload step and
        // deleteTempFiles can reach it.
        compressedPhotoFile = file;
        return compareFaces(compressedPhotoFile.getAbsolutePath(), studentPhotoFile.getAbsolutePath());
    }

    private ObservableSource<File> storeStudentPhoto(File file) throws Exception {
        // Receives the compressed or unchanged downloaded head image, records it, then switches to
        // compressing the capture; the downloaded file leaves the chain here.
        studentPhotoFile = file;
        return compressIfNeeded(headImageFile);
    }

    private boolean checkStudentPhotoFile(File file) throws Exception {
        // A failed download still emits a File, so this existence check is what stops the chain
        // when the head image could not be fetched.
        boolean exists = file.exists();
        if (!exists) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dismiss();
            ToastUtils.showToast(getContext(), "人脸识别失败\n证件照片获取失败");
        }
        Log.e("ChangeUserHead", "studentPhotoLocalPath:" + file.getAbsolutePath());
        return exists;
    }

    private boolean checkStudentPhotoUrl(String headUrl) throws Exception {
        // No head URL on the account leaves nothing to compare against.
        boolean empty = TextUtils.isEmpty(headUrl);
        if (empty) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dismiss();
            ToastUtils.showToast(getContext(), "人脸识别失败\n证件照片获取失败");
        }
        Log.e("ChangeUserHead", "studentPhotoUrl:" + headUrl);
        return !empty;
    }

    private ObservableSource<String> saveHeadFileAndFetchUser(File file) throws Exception {
        // Records the converted capture, then switches the chain to the user-info request; the
        // file is picked up again in storeStudentPhoto.
        headImageFile = file;
        return fetchUserInfo();
    }

    public final Observable<File> createPhotoSource() {
        return Observable.create(this::emitCapturedFile);
    }

    private void emitCapturedFile(ObservableEmitter<File> emitter) throws Exception {
        // Runs on io because of subscribeOn; converts photoFile through FileUtils.toCaptureFile
        // and emits it once.
        emitter.onNext(FileUtils.toCaptureFile(this, photoFile));
        emitter.onComplete();
    }

    public final Observable<String> fetchUserInfo() {
        return ApiClient.create(ApiService.class).getUserInfo()
                .map(ResponseMapper::extract)
                .map(ResponseExtractors::user)
                .map(user -> {
                    // The refreshed user is cached and announced only while logged in; the head
                    // URL is returned either way.
                    if (XPXTApp.isLoggedIn()) {
                        XPXTApp.getInstance().saveUser(user);
                        EventBus.getDefault().post(new UserInfoChangedEvent());
                    }
                    return user.getHeadImgUrl();
                });
    }

    public final Observable<File> fetchHeadImage(String studentPhotoUrl) {
        return Observable.create(emitter -> downloadUserHead(studentPhotoUrl, emitter));
    }

    private void downloadUserHead(String url, ObservableEmitter<File> emitter) throws Exception {
        // downloadOnly fetches the URL into a file. Both callbacks emit once, complete and return
        // false so Glide carries on its own handling. On failure the emitted File has a fixed
        // relative name, which checkStudentPhotoFile rejects when no such file exists.
        Glide.with(this).downloadOnly().load(url).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                Log.e("ChangeUserHead", "用户头像下载失败");
                emitter.onNext(new File("123"));
                emitter.onComplete();
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target,
                                           DataSource dataSource, boolean isFirstResource) {
                // Decoding only feeds the size log; a null bitmap just skips that line.
                Bitmap bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath());
                Log.e("ChangeUserHead", "用户头像下载成功:" + resource.getName());
                Log.e("ChangeUserHead", "用户头像图片大小:" + resource.length() / 1024 + "k");
                if (bitmap != null) {
                    Log.e("ChangeUserHead", "用户头像图片尺寸:" + bitmap.getHeight() + "*" + bitmap.getWidth());
                }
                emitter.onNext(resource);
                emitter.onComplete();
                return false;
            }
        }).submit();
    }

    public final Observable<Float> compareFaces(String file1, String file2) {
        // Both images are encoded before any request. If either encoding is empty, a score of 0 is
        // emitted without a network call, which leads to the review dialog.
        String encodedFile1 = ImageUtils.encodeImage(file1);
        String encodedFile2 = ImageUtils.encodeImage(file2);
        if (TextUtils.isEmpty(encodedFile1) || TextUtils.isEmpty(encodedFile2)) {
            return Observable.create(emitter -> {
                emitter.onNext(0f);
                emitter.onComplete();
            });
        }

        return ApiClient.create(FaceService.class).compare(buildCompareBody(encodedFile1, encodedFile2))
                .map(ResponseMapper::extract)
                .map(ResponseExtractors::similarity);
    }

    public final RequestBody buildHeadStatusBody(String url, float similarity) {
        JSONObject params = new JSONObject();
        try {
            // Status "200" for a score of 0.75 or more, "100" otherwise: 0.9 gives "200", 0.6
            // gives "100". A JSONException is only printed, and the body is still sent with the
            // fields put so far.
            params.put("headImgStatus", similarity >= 0.75f ? "200" : "100");
            params.put("headImgUrl", url);
            params.put("similarity", similarity);
            params.put("deviceType", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return RequestBody.create(MediaType.parse("application/json"), params.toString());
    }

    public final RequestBody buildCompareBody(String file1, String file2) {
        JSONObject params = new JSONObject();
        try {
            // Each encoded image passes through StringUtils.encodeValue before going into the
            // JSON.
            params.put("image1", StringUtils.encodeValue(file1));
            params.put("image2", StringUtils.encodeValue(file2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return RequestBody.create(MediaType.parse("application/json"), params.toString());
    }

    public final Observable<String> uploadFaceImage(File file, String name) {
        Log.e("ChangeUserHead", "文件大小:" + file.length() / 1024 + "k");
        // A missing file yields an empty string instead of an error, which verifyHeadUrl turns
        // into an upload-failure toast.
        if (!file.isFile() || !file.exists()) {
            return Observable.create(emitter -> {
                emitter.onNext("");
                emitter.onComplete();
            });
        }

        // Form body with a fixed "directory" field of "app" and the file part named from the
        // capture's file name.
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("directory", "app");
        String partName = StringUtils.buildPartName(name, file.getName());
        builder.addFormDataPart("file", partName, RequestBody.create(MediaType.parse("multipart/form-data"), file));
        MultipartBody multipartBody = builder.build();
        return ApiClient.create(FaceService.class).uploadFace(multipartBody)
                .map(ResponseMapper::extract)
                .map(ResponseExtractors::url);
    }

    public final Observable<File> compressIfNeeded(File file) {
        ObservableOnSubscribe<File> source;
        // Only an existing regular file is compressed; anything else passes through unchanged,
        // leaving the decision to the existence checks and encoding downstream.
        if (file.isFile() && file.exists()) {
            Log.e("ChangeUserHead", "压缩之前文件大小:" + file.length() / 1024 + "k");
            source = emitter -> compressImage(file, emitter);
        } else {
            source = emitter -> {
                emitter.onNext(file);
                emitter.onComplete();
            };
        }
        return Observable.create(source);
    }

    private void compressImage(File file, ObservableEmitter<File> emitter) throws Exception {
        // Success and failure each emit one file and complete, so compression never fails the
        // chain; on error the original file continues.
        h.a.a.b_2.a.a(this, file).c(new me.shouheng.compress.listener.CompressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                // 压缩成功
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                Log.e("ChangeUserHead", "压缩成功,压缩之后文件大小:" + file.length() / 1024 + "k");
                Log.e("ChangeUserHead", "压缩成功,压缩之后文件尺寸:" + bitmap.getWidth() + "*" + bitmap.getHeight());
                Log.e("ChangeUserHead", "压缩成功,localPath:" + file.getAbsolutePath());
                emitter.onNext(file);
                emitter.onComplete();
            }

            @Override
            public void onError(Throwable e) {
                // 压缩失败，沿用原文件
                Log.e("ChangeUserHead", "压缩失败");
                emitter.onNext(file);
                emitter.onComplete();
            }
        }).b(filePath -> {
            // Names the compressed output by the current time in milliseconds.
            return String.valueOf(System.currentTimeMillis());
        }).d(100).e(h.a.a.f.a_2.a.a())
                .C(300.0F)
                .D(300.0F)
                .B();
    }

    public final void disposeSubscription() {
        // Can be called repeatedly; it always leaves the field null.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    private boolean openPrivacyPolicy(String s) {
        // Tap handler for the agreement link; opens the protocol page in H5Activity and returns
        // true.
        H5Activity.open(this,
                "https://www.company.example/protocol/计时学习个人信息保护声明.html");
        return true;
    }

    public final void deleteTempFiles() {
        // Each file is deleted if present and its field cleared, so a second call finds nothing
        // left for these three fields.
        if (photoFile != null) {
            if (photoFile.exists()) {
                photoFile.delete();
            }
            photoFile = null;
        }
        if (headImageFile != null) {
            if (headImageFile.exists()) {
                headImageFile.delete();
            }
            headImageFile = null;
        }
        if (compressedPhotoFile != null) {
            if (compressedPhotoFile.exists()) {
                compressedPhotoFile.delete();
            }
            compressedPhotoFile = null;
        }
    }

}
