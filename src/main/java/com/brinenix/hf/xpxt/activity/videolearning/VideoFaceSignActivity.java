/*
 * Runs a face check before learning time is submitted: the user ticks the agreement, grants camera
 * and storage access and takes a front-camera photo. That photo then goes through one RxJava chain
 * that reads its EXIF orientation, compresses and rotates it, fetches the user's registered photo
 * URL, downloads and compresses that photo, asks the server for a similarity score, uploads the
 * capture and, unless this is the first sign, posts the learning duration. Several steps pass
 * files and values to later ones through instance fields, so they must run in this order. On
 * success a second chain loads video and face-sign settings and returns them with the sign info to
 * the caller. Backing out returns RESULT_CANCELED, while a failed check only shows a toast and
 * leaves the screen open for another try.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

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
import android.media.ExifInterface;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galmevex.xpxt.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.XXPermissions;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.dialog.ConfirmDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import com.brinenix.hf.xpxt.event.UserChangedEvent;
import com.brinenix.hf.xpxt.h5.H5Activity;
import com.brinenix.hf.xpxt.model.video.FaceSignIntentData;
import com.brinenix.hf.xpxt.model.video.FaceSignResult;
import com.brinenix.hf.xpxt.model.video.VideoConfig;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.api.ApiService;
import com.brinenix.hf.xpxt.net.api.UploadApi;
import com.brinenix.hf.xpxt.net.api.VideoApi;
import com.brinenix.hf.xpxt.net.response.ResponseMapper;
import com.brinenix.hf.xpxt.net.response.config.ConfigMapper;
import com.brinenix.hf.xpxt.net.response.video.VideoMapper;
import com.brinenix.hf.xpxt.util.ScreenUtils;
import com.brinenix.hf.xpxt.util.SpannableUtils;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.util.ToastUtils;
import com.brinenix.hf.xpxt.util.encode.Base64Utils;
import com.brinenix.hf.xpxt.util.image.ImageUtils;
import com.brinenix.hf.xpxt.util.log.LogUtils;
import com.brinenix.hf.xpxt.util.param.ParamUtils;
import com.brinenix.hf.xpxt.util.rx.ProgressObserver;
import com.brinenix.hf.xpxt.util.statusbar.StatusBarUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so the agreement icon and the start button share one
 * onClick.
 */
public class VideoFaceSignActivity extends BaseActivity implements View.OnClickListener {
    //region 常量
    public static final String SEP_VERTICAL = "、";
    //endregion

    //region View绑定
    public CameraView cameraView;
    public TextView startButton;
    /**
     * Shows the captured photo over the camera area once a picture is saved; failure and cancel
     * paths hide it again.
     */
    public ImageView photoView;
    /**
     * Tapping it flips agreed and redraws its image; its id is one of the two click targets
     * matched in onClick.
     */
    public ImageView agreeIcon;
    public TextView agreeText;
    //endregion

    //region 全局变量
    public FaceSignIntentData intentData;
    /**
     * Starts true, so the agreement is ticked by default; takePhoto refuses to capture while it is
     * false.
     */
    public boolean agreed = true;
    /**
     * Holds only the permission-settings dialog; showPermissionSettingsDialog dismisses the
     * previous one before replacing it. The first permission prompt in checkPermissions uses a
     * local dialog instead.
     */
    public ConfirmDialog confirmDialog;

    /**
     * Subscription of whichever chain is running, either recognition or the config load after
     * success; disposeRecognition ends it and clears the field.
     */
    public Disposable disposable;

    /**
     * Capture target, named after the current time in milliseconds; startRecognition reads it, so
     * it must be set before that chain starts.
     */
    public File photoFile;
    /**
     * EXIF orientation of the raw capture, stored by setOrientationAndCompress and later passed to
     * ImageUtils.rotateImage.
     */
    public int orientation;
    /**
     * Last score checked against the 0.75 threshold, written in checkCompareResult.
     */
    public float compareScore;
    /**
     * Name of the raw capture file, kept because later steps work on new files that may have other
     * names; used to name the uploaded part.
     */
    public String photoName;
    /**
     * Holds the compressed capture after the first step and then its rotated copy; that rotated
     * file is both compared and uploaded.
     */
    public File studentPhotoFile;
    /**
     * Holds the URL returned by the sign-photo upload, set in postLearningTime; it is written into
     * the sign info before the duration post and again in finishWithResult.
     */
    public String learningDuration;
    /**
     * The downloaded registered photo after compression, sent as the second image to compareFaces.
     */
    public File signPhotoFile;
    /**
     * Video settings from getVideoConfig, later given the face-sign interval, count and duration
     * and returned in the result.
     */
    public VideoConfig videoConfig;
    //endregion

    //region 常量
    // 比对阈值
    private static final float THRESHOLD_COMPARE = 0.75f;
    //endregion


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Tapping the agreement icon only flips the flag and its image; the start button goes
        // through takePhoto, which checks that flag before capturing.
        switch (v.getId()) {
            case R.id.agree_choice:
                agreed = !agreed;
                agreeIcon.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
                break;
            case R.id.start_btn:
                takePhoto();
                break;
        }
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_camera);
        // 标题title
        ((TextView) findViewById(R.id.title_tv)).setText("人脸拍照识别");

        // Views are looked up before the setup calls below because setupAgreement and
        // setupCameraOutline use agreeText, agreeIcon and cameraView; checkPermissions runs last
        // since granting access leads straight into bindCamera.
        cameraView = findViewById(R.id.video_preview);
        photoView = findViewById(R.id.image_photo);
        agreeIcon = findViewById(R.id.agree_choice);
        agreeText = findViewById(R.id.agree_text);
        startButton = findViewById(R.id.start_btn);

        agreeIcon.setOnClickListener(this);
        startButton.setOnClickListener(this);

        // 获取传递过来的intentData
        readIntentData(savedInstanceState);
        // 设置人脸验证协议的文字
        setupAgreement();
        // 设置相机区域轮廓裁剪
        setupCameraOutline();
        // 检查相机权限
        checkPermissions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores intentData under the same key that readIntentData and createIntent use, so a
        // recreated activity restores it from this bundle instead of the launching intent.
        super.onSaveInstanceState(outState);
        // 页面保活
        outState.putParcelable("t_extra_data", intentData);
    }

    @Override
    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Backing out always reports RESULT_CANCELED with an empty intent, even while recognition
        // is running; onDestroy then disposes that chain.
        showToastCancel("人脸识别取消");
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any running recognition or config request so its callbacks no longer reach this
        // activity's views.
        disposeRecognition();
    }

    //region 初始化
    public final void readIntentData(@Nullable Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the data comes from the launching intent; after
        // recreation it comes from the state saved in onSaveInstanceState.
        intentData = savedInstanceState == null ? getIntent().getParcelableExtra("t_extra_data") :
                savedInstanceState.getParcelable("t_extra_data");
    }

    public final void setupCameraOutline() {
        // Clips the preview to a rounded rectangle recomputed from the view's current size; for a
        // 240dp square preview the 120dp radius turns it into a circle.
        cameraView.setClipToOutline(true);
        cameraView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ScreenUtils.dp2px(getContext(), 120));
            }
        });
    }

    public final void setupAgreement() {
        //{前缀，中缀，后缀}
        String agreementPrefix = "我已阅读并同意";
        String agreementInfix = "《人脸验证协议》";
        String agreementSuffix = "";
        // 隐私协议地址
        String privacyUrl = "https://www.learning-portal.example/protocol/计时学习个人信息保护声明.html";

        // The three parts are joined into one string, and clicks on its links are passed to
        // openPrivacyUrl.
        String agreement = agreementPrefix + SpannableUtils.buildLink(agreementInfix, privacyUrl) + agreementSuffix;
        // 设置协议文字
        agreeText.setText(SpannableUtils.toClickableText(this, agreement, 0xFF477BFA,
                this::openPrivacyUrl));
        // The transparent highlight hides the press color, and LinkMovementMethod lets the link
        // spans receive taps.
        agreeText.setHighlightColor(Color.TRANSPARENT);
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());

        // 设置默认协议是否选中
        agreeIcon.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
    }

    /**
     * Ignores the url it is passed and always opens the same fixed agreement page in H5Activity,
     * then returns true.
     */
    private boolean openPrivacyUrl(String url) {
        H5Activity.start(this, "https://www.learning-portal.example/protocol/计时学习个人信息保护声明.html");
        return true;
    }

    public static Intent createIntent(Context context, FaceSignIntentData intentData) {
        // Uses the same extra key that readIntentData and onSaveInstanceState read and write;
        // renaming it in one place breaks the other two.
        Intent intent = new Intent(context, VideoFaceSignActivity.class);
        intent.putExtra("t_extra_data", intentData);
        return intent;
    }
    //endregion

    //region Camera相关
    public final void checkPermissions() {
        // 相机
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // 存储
        boolean hasStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // When both permissions are already held, the explanation dialog is skipped and
        // requestCameraAccess runs at once.
        if (hasCameraPermission && hasStoragePermission) {
            requestCameraAccess();
        } else {
            // Builds the list of missing permissions for the message: camera alone gives 相机,
            // storage alone gives 存储, and both give 相机、存储 through SEP_VERTICAL.
            String toast = "";
            if (!hasCameraPermission) {
                toast += "相机";
            }
            if (!hasStoragePermission) {
                if (!TextUtils.isEmpty(toast)) {
                    toast += SEP_VERTICAL;
                }
                toast += "存储";
            }
            // This explanation dialog is a local rather than the confirmDialog field. Confirming
            // starts the real request; cancelling finishes without setting a result, so the caller
            // gets the platform default RESULT_CANCELED.
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessage("知行课程需要获取" + toast + "权限，是用于拍照和图片处理，并在您提交学时，能够有效的核实您的身份，保障您的信息安全，您授权后可以随时在系统设置中关闭授权~");
            confirmDialog.setCancelText("取消");
            confirmDialog.setConfirmText("授权");
            confirmDialog.show(new ConfirmDialog.OnButtonClickListener() {
                @Override
                public void onConfirm() {
                    requestCameraAccess();
                }

                @Override
                public void cancel() {
                    finish();
                }
            });
        }

    }

    public final void requestCameraAccess() {
        // The emitted Boolean is not relied on by itself: checkCameraPermission re-reads both
        // permissions and finishes the activity if either is missing, so bindCamera runs only when
        // both are held. The subscription is registered with getDisposables().
        getDisposables().add(cameraPermissionObservable()
                .filter(this::checkCameraPermission)
                .subscribe(canAccess -> bindCamera(canAccess),
                        Throwable::printStackTrace));
    }

    public final Observable<Boolean> cameraPermissionObservable() {
        // Each subscription starts a new permission request; the Observable emits once and
        // completes, either from the grant callback or from the settings dialog.
        return Observable.create(
                this::requestPermissions
        );
    }

    private void requestPermissions(ObservableEmitter<Boolean> emitter) {
        // Camera and storage are requested together; the emitter gets true here only when both are
        // granted, and otherwise the answer comes from showPermissionSettingsDialog.
        XXPermissions.with(VideoFaceSignActivity.this)
                .permission(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .request(new OnPermissionCallback() {
                    // 授权失败
                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        // The denied permissions are passed on so the settings page is opened for
                        // those permissions.
                        showPermissionSettingsDialog(emitter, permissions);
                        Log.e("FaceSign", never ? "被永久拒绝授权，请手动授予相机和读写权限" : "获取相机和读写权限失败");
                    }

                    // 授权成功
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        // all is false when only part of the request was granted; the emitter then
                        // stays open until the settings dialog answers.
                        if (all) {
                            Log.e("FaceSign", "获取相机和读写权限成功");
                            emitter.onNext(true);
                            emitter.onComplete();
                        } else {
                            Log.e("FaceSign", "获取部分权限成功，但部分权限未正常授予");
                            showPermissionSettingsDialog(emitter, permissions);
                        }
                    }
                });
    }

    public final void showPermissionSettingsDialog(ObservableEmitter<Boolean> emitter, List<String> permissions) {
        // Any earlier settings dialog is dismissed first, so repeated denials leave only one on
        // screen.
        ToastUtils.dismissDialog(confirmDialog);
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("您已经取消知行课程的相机和读写权限，是否跳转设置页面修改授权？");
        confirmDialog.getMessageView().setGravity(Gravity.CENTER);
        confirmDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.tsp_16));
        // Back and outside taps cannot close it, so it ends only through its buttons, and each
        // button path ends by emitting a value and completing.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        confirmDialog.setCancelText("不同意");
        confirmDialog.setConfirmText("同意");
        confirmDialog.show(new ConfirmDialog.OnButtonClickListener() {
            @Override
            public void onConfirm() {
                // 跳转系统设置页面授权
                XXPermissions.startPermissionActivity(getContext(), permissions, new OnPermissionPageCallback() {
                    @Override
                    public void onDenied() {
                        // onDenied from the settings page reports false and onGranted reports
                        // true; the later filter re-reads the real permission state either way.
                        if (emitter != null) {
                            emitter.onNext(false);
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onGranted() {
                        if (emitter != null) {
                            emitter.onNext(true);
                            emitter.onComplete();
                        }
                    }
                });
            }

            @Override
            public void cancel() {
                // Refusing emits false, which checkCameraPermission turns into a cancel toast,
                // RESULT_CANCELED and finish.
                if (emitter != null) {
                    emitter.onNext(false);
                    emitter.onComplete();
                }
            }
        });
    }

    private boolean checkCameraPermission(Boolean canAccess) throws Exception {
        // The incoming value is ignored; the result depends only on the current state of both
        // permissions.
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean success = hasCameraPermission && hasStoragePermission;

        // A missing permission ends the activity with RESULT_CANCELED, and returning false also
        // keeps bindCamera from running.
        if (!success) {
            showToastCancel("人脸识别取消");
            setResult(RESULT_CANCELED);
            finish();
        }

        return success;
    }

    /**
     * Reached only after the permission filter passed, and its argument is unused. It hides the
     * photo so the live preview shows, sets auto flash and the torch, picks still-image capture
     * and the front lens, and binding to this activity's lifecycle lets CameraX start and stop the
     * camera with it.
     */
    private void bindCamera(Boolean canAccess) {
        photoView.setVisibility(View.GONE);
        cameraView.setFlash(ImageCapture.FLASH_MODE_AUTO);
        cameraView.enableTorch(true);
        cameraView.setCaptureMode(CameraView.CaptureMode.IMAGE);
        cameraView.setCameraLensFacing(CameraSelector.LENS_FACING_FRONT);
        // Bind the CameraView's surface to the camera
        cameraView.bindToLifecycle(this);
    }

    public final void takePhoto() {
        // Capture is blocked until the agreement is ticked.
        if (!agreed) {
            Toast.makeText(this, "请阅读并同意《人脸验证协议》", Toast.LENGTH_SHORT).show();
            return;
        }

        // A null lens facing counts as the back camera, so only a confirmed front lens produces a
        // mirrored image.
        Integer lensFacing = cameraView.getCameraLensFacing();
        if (lensFacing == null) {
            lensFacing = CameraSelector.LENS_FACING_BACK;
        }
        // Front-camera captures are flagged reversedHorizontal in the metadata so the saved file
        // is mirrored like the preview.
        boolean reversedHorizontal = lensFacing == CameraSelector.LENS_FACING_FRONT;
        Log.e("FaceSign", "ReversedHorizontal:" + reversedHorizontal);

        // Each capture gets a new file in the first external media directory, named as the current
        // milliseconds followed by .jpeg.
        photoFile = new File(getExternalMediaDirs()[0],
                System.currentTimeMillis() + ".jpeg");

        // 前置摄像头翻转图片
        ImageCapture.OutputFileOptions.Builder builder = new ImageCapture.OutputFileOptions.Builder(photoFile);
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        metadata.setReversedHorizontal(reversedHorizontal);
        builder.setMetadata(metadata);

        // The loading dialog stays up through the whole recognition chain; cancelling it calls
        // onRecognizeCancel, and the error branches of the chain dismiss it.
        LoadingDialog.with(this).show("正在识别", this::onRecognizeCancel);

        cameraView.takePicture(builder.build(),
                ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onError(@NonNull ImageCaptureException error) {
                        // A capture error ends the attempt here, so the recognition chain is never
                        // started.
                        LoadingDialog.dismiss();
                        photoView.setVisibility(View.GONE);
                        showToastCancel("人脸识别错误");
                    }

                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        // The file is checked again even after a successful save callback; if it
                        // is missing, photoFile is cleared and an error toast is shown.
                        if (photoFile == null || !photoFile.exists()) {
                            photoView.setVisibility(View.GONE);
                            photoFile = null;
                            showToastCancel("人脸识别错误");
                        } else {
                            Log.e("FaceSign", "takePicture save local path:" + photoFile.getAbsolutePath());
                            // The chain starts before the preview is drawn; the preview shows a
                            // holder image until Glide loads the saved file.
                            startRecognition();
                            photoView.setVisibility(View.VISIBLE);
                            photoView.setImageResource(R.drawable.image_holder);
                            Glide.with(getContext())
                                    .load(photoFile)
                                    .into(photoView);
                        }
                    }
                });
    }

    private void onRecognizeCancel(DialogInterface dialogInterface) {
        // Disposing the subscription means none of the remaining steps delivers results, so a
        // cancelled attempt does not finish the activity later.
        disposeRecognition();
        photoView.setVisibility(View.GONE);
        showToastCancel("人脸识别取消");
    }

    //endregion

    //region 人脸识别，接口调用
    public final void startRecognition() {
        LogUtils.getInstance().write("人脸识别--开始:");
        // photoName is taken from the raw capture before processing makes new files. Data moves
        // as: EXIF orientation, compressed capture (studentPhotoFile), rotated capture
        // (studentPhotoFile again), registered photo URL, downloaded file, compressed registered
        // photo (signPhotoFile), score, uploaded URL, learning-time response. Several steps read
        // fields set by earlier ones, so the flatMaps cannot be reordered.
        photoName = photoFile.getName();
        // Steps that touch views (filters, subscriber) run on the main thread; file and network
        // steps are moved off it with observeOn(Schedulers.io()). A filter that fails shows its own
        // toast and dismisses the loading dialog. The chain then completes with no onNext, so the
        // subscriber's success path does not run.
        readOrientationObservable()
                .subscribeOn(Schedulers.io())
                // 读取图片方向后压缩拍照的图片
                .flatMap(this::setOrientationAndCompress)

                // 旋转拍照的图片
                .observeOn(Schedulers.io())
                .flatMap(this::setStudentPhotoAndRotate)

                // 获取人脸图片url
                .flatMap(this::setStudentPhotoAndFetch)

                // 校验获取个人信息的结果
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkStudentPhotoUrl)

                // 下载证件照片
                .observeOn(Schedulers.io())
                .flatMap(this::downloadAvatarObservable)

                // 校验证件照片是否下载成功
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkStudentPhotoDownloaded)

                //压缩图片
                .observeOn(Schedulers.io())
                .flatMap(this::compressIfNeeded)

                // 人脸识别
                .observeOn(Schedulers.io())
                .flatMap(this::comparePhotos)

                // 校验对比结果
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkCompareResult)

                // 上传签到照片
                .observeOn(Schedulers.io())
                .flatMap(this::uploadSignPhoto)

                // 校验上传结果
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkSignPhotoUrl)

                // 提交学时
                .observeOn(Schedulers.io())
                .flatMap(this::postLearningTime)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<String>(this) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the subscription so onRecognizeCancel and onDestroy can dispose
                        // it.
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String duration) {
                        // The emitted value is not used; reaching onNext means every filter passed
                        // and, for a repeat sign, the duration post succeeded.
                        disposeRecognition();
                        onFaceVerifySuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors here come from exceptions or failed requests, not from rejected
                        // filters, which already showed their own toast. A message of timeout
                        // gives 人脸识别失败, a new line and timeout; an empty message gives only the
                        // first line.
                        super.onError(e);
                        disposeRecognition();

                        photoView.setVisibility(View.GONE);
                        LoadingDialog.dismiss();
                        ToastUtils.show(getContext(), "人脸识别失败" +
                                (TextUtils.isEmpty(e.getMessage()) ? "" : String.format("\n%s", e.getMessage())));
                        Log.e("FaceSign", "人脸识别失败：" + e.getMessage());
                        LogUtils.getInstance().write("人脸识别--失败：" + e.getMessage());
                    }
                });
    }

    public final Observable<Integer> readOrientationObservable() {
        return Observable.create(
                this::readExifOrientation
        );
    }

    private void readExifOrientation(@NonNull ObservableEmitter<Integer> emitter) throws IOException {
        // Runs on the io scheduler from subscribeOn, and an IOException from ExifInterface goes to
        // onError through Observable.create. A file without the tag yields ORIENTATION_NORMAL.
        String currentPhotoPath = photoFile.getAbsolutePath();
        ExifInterface exifInterface = new ExifInterface(currentPhotoPath);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        emitter.onNext(orientation);
        emitter.onComplete();
    }

    private Observable<File> setOrientationAndCompress(Integer orientation) throws Exception {
        // Orientation is read from the raw capture but kept in a field so rotateImage can apply it
        // to the compressed copy.
        this.orientation = orientation;
        return compressIfNeeded(photoFile);
    }

    private Observable<File> setStudentPhotoAndRotate(File file) throws Exception {
        // Stores the compressed capture because rotateImage takes no argument and reads this
        // field.
        this.studentPhotoFile = file;
        return rotateImageObservable();
    }

    public final Observable<File> rotateImageObservable() {
        return Observable.create(
                this::rotateImage
        );
    }

    private void rotateImage(@NonNull ObservableEmitter<File> emitter) throws Exception {
        // Rotates by the EXIF value read from the raw capture; the result replaces
        // studentPhotoFile in the next step.
        File rotateFile = ImageUtils.rotateImage(this, studentPhotoFile, orientation);
        emitter.onNext(rotateFile);
        emitter.onComplete();
    }

    private Observable<String> setStudentPhotoAndFetch(File file) throws Exception {
        // From here on studentPhotoFile is the rotated capture that is compared and uploaded.
        this.studentPhotoFile = file;
        return fetchStudentInfo();
    }

    public final Observable<String> fetchStudentInfo() {
        // Runs on the io thread chosen before this step. The parsed user replaces the app's cached
        // user only while logged in, and a UserChangedEvent is posted then; the photo URL is
        // returned either way and checkStudentPhotoUrl tests it next.
        return ApiClient.create(ApiService.class)
                .getUserInfo()
                .map(ResponseMapper::getData)
                .map(VideoMapper::parseUser)
                .map(info -> {
                    if (XPXTApp.isLogin()) {
                        XPXTApp.getInstance().setUser(info);
                        // 通知用户信息已更新
                        org.greenrobot.eventbus.EventBus.getDefault().post(new UserChangedEvent());
                    }
                    return info.getPhotoUrl();
                });
    }

    private boolean checkStudentPhotoUrl(String photoUrl) throws Exception {
        // TextUtils.isEmpty treats both null and an empty string as missing, so either one stops
        // the chain after the failure toast.
        boolean success = !TextUtils.isEmpty(photoUrl);
        if (!success) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dismiss();
            ToastUtils.show(getContext(), "人脸识别失败\n证件照片获取失败");
        }
        LogUtils.getInstance().write("人脸识别--" + (success ? ("注册照url获取成功" + photoUrl) : "注册照url获取失败"));

        Log.e("FaceSign", "studentPhotoUrl:" + photoUrl);

        return success;
    }

    public final Observable<File> downloadAvatarObservable(String avatarUrl) {
        // Glide does the download; the Observable emits whichever file the listener reports and
        // never signals an error from it.
        return Observable.create(
                emitter -> downloadAvatar(avatarUrl, emitter)
        );
    }

    private void downloadAvatar(String avatarUrl, ObservableEmitter<File> emitter) {
        // downloadOnly yields the downloaded file rather than a bitmap, and submit starts the
        // request without a view target.
        Glide.with(this)
                .downloadOnly()
                .load(avatarUrl)
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        Log.e("FaceSign", "用户头像下载失败");
                        // A failed download still emits a File, built from a fixed relative path,
                        // and completes; checkStudentPhotoDownloaded then decides with exists()
                        // whether to continue.
                        emitter.onNext(new File("123"));
                        emitter.onComplete();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        // Decoded only so its dimensions can be logged; sizes are logged in whole
                        // kilobytes, so 2047 bytes shows as 1k.
                        Bitmap image = BitmapFactory.decodeFile(resource.getAbsolutePath());
                        Log.e("FaceSign", "用户头像下载成功:" + resource.getName());

                        Log.e("FaceSign", "用户头像图片大小:" + (resource.length() / 1024) + "k");
                        Log.e("FaceSign", "用户头像图片尺寸:" + image.getHeight() + "*" + image.getWidth());

                        emitter.onNext(resource);
                        emitter.onComplete();
                        // Returning false lets Glide carry on with its normal handling after the
                        // listener.
                        return false;
                    }
                }).submit();
    }

    private boolean checkStudentPhotoDownloaded(File file) throws Exception {
        // Passes only when the reported file exists; a failed download therefore stops here with
        // the same toast as a missing URL.
        boolean success = file.exists();
        if (!success) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dismiss();
            ToastUtils.show(getContext(), "人脸识别失败\n证件照片获取失败");
        }
        LogUtils.getInstance().write("人脸识别--" + (success ? ("注册照下载成功" + file.getName()) : "注册照下载失败"));

        Log.e("FaceSign", "studentPhotoLocalPath:" + file.getAbsolutePath());

        return success;
    }

    public final Observable<File> compressIfNeeded(File file) {
        // Only an existing regular file is compressed; a directory or missing path is passed
        // through unchanged so the next check can still decide.
        boolean shouldCompress = file.isFile() && file.exists();
        if (shouldCompress) {
            String fileName = file.getName();
            Log.e("FaceSign", "压缩之前文件名称:" + fileName);
            Log.e("FaceSign", "压缩之前文件大小:" + (file.length() / 1024) + "k");
            // Compression reports through a listener, so it is wrapped in Observable.create and
            // emits once from that listener.
            return Observable.create(
                    emitter -> compressPhoto(file, fileName, emitter)
            );
        } else {
            return Observable.create(
                    emitter -> {
                        emitter.onNext(file);
                        emitter.onComplete();
                    }
            );
        }
    }

    private void compressPhoto(File file, String fileName, ObservableEmitter<File> emitter) throws Exception {
        h.a.a.b_2.a.a(this, file)
                .c(new me.shouheng.compress.listener.CompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The output is decoded only for logging; the emitted file is the one the
                        // listener receives.
                        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
                        Log.e("FaceSign", "压缩成功,压缩之后文件大小:" + (file.length() / 1024) + "k");
                        Log.e("FaceSign", "压缩成功,压缩之后文件尺寸:" + image.getWidth() + "*" + image.getHeight());
                        Log.e("FaceSign", "压缩成功,localPath:" + file.getAbsolutePath());

                        LogUtils.getInstance().write("人脸识别--" + fileName + "压缩成功:" + file.getAbsolutePath());

                        emitter.onNext(file);
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A compression error is not fatal: the original input file is emitted, so
                        // the chain continues with the uncompressed image.
                        LogUtils.getInstance().write("人脸识别--" + fileName + "压缩失败");
                        Log.e("FaceSign", "压缩失败");
                        emitter.onNext(file);
                        emitter.onComplete();
                    }
                }).b(path -> System.currentTimeMillis() + "")
                .d(100)
                .e(h.a.a.f.a_2.a.a())
                .C(300f)
                .D(300f)
                .B();
    }

    private Observable<Float> comparePhotos(File photo) throws Exception {
        // The compressed registered photo is kept as signPhotoFile and sent as image2, while
        // studentPhotoFile, the rotated capture, is image1.
        this.signPhotoFile = photo;
        return compareFaces(studentPhotoFile.getAbsolutePath(), signPhotoFile.getAbsolutePath());
    }

    public final Observable<Float> compareFaces(String cardPhoto, String photo) {
        // Both images are read and Base64-encoded on the calling io thread before any request is
        // built.
        String imageBase641 = Base64Utils.encodeFile(cardPhoto);
        String imageBase642 = Base64Utils.encodeFile(photo);
        LogUtils.getInstance().write("人脸识别--imageBase641:");
        LogUtils.getInstance().write("人脸识别--imageBase642:");
        // If either encoding is empty, no request is sent and 0 is emitted, which
        // checkCompareResult rejects as below the threshold.
        if (!TextUtils.isEmpty(imageBase641) && !TextUtils.isEmpty(imageBase642)) {
            JSONObject jsonObject = new JSONObject();
            try {
                //是否首次签到
                jsonObject.put("firstFlag", intentData.isFirstSign());
                jsonObject.put("image1", StringUtils.normalizeBase64(imageBase641));
                jsonObject.put("image2", StringUtils.normalizeBase64(imageBase642));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 将 JSON 数据转换为 RequestBody
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
            return ApiClient.create(UploadApi.class)
                    .compareFace(requestBody)
                    .map(result -> {
                        // The response data is logged before parseCompareScore turns it into the
                        // Float score.
                        LogUtils.getInstance().write("人脸识别--对比结果:" + result.getData());
                        return result.getData();
                    })
                    .map(VideoMapper::parseCompareScore);
        }
        return Observable.create(
                emitter -> {
                    emitter.onNext(0f);
                    emitter.onComplete();
                }
        );

    }

    private boolean checkCompareResult(Float result) throws Exception {
        // Passes when the score is at least 0.75: 0.75 and 0.9 pass, while 0.74 fails and the
        // toast ends with 0.74.
        this.compareScore = result;
        boolean success = result >= THRESHOLD_COMPARE;
        if (!success) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dismiss();
            ToastUtils.show(getContext(), "人脸识别失败\n比对不通过" + result);
        }
        Log.e("FaceSign", "compareResult:" + result);
        LogUtils.getInstance().write("人脸识别--对比" + (success ? "通过" : "不通过"));
        return success;
    }

    private Observable<String> uploadSignPhoto(Float compareScore) throws Exception {
        // The score argument is unused; the upload sends the rotated capture studentPhotoFile,
        // named from photoName.
        return uploadFile(studentPhotoFile, photoName);
    }
/*上传图片*/
    public final Observable<String> uploadFile(File file, String photoName) {
        Log.e("FaceSign", "上传文件大小:" + (file.length() / 1024) + "k,fileName:" + file.getName());
        // A missing file or a directory skips the request and emits an empty URL, which
        // checkSignPhotoUrl turns into the upload failure toast.
        if (file.isFile() && file.exists()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            // 设置类型
            builder.setType(MultipartBody.FORM);
            // 追加参数
            builder.addFormDataPart("directory", "app");
            // 追加文件
            builder.addFormDataPart("file", StringUtils.buildFileName(photoName, file.getName()),
                    RequestBody.create(MediaType.parse("multipart/form-data"), file));
            // The form carries directory set to app and the image under a name built by
            // StringUtils.buildFileName from photoName and the file's own name; the response data
            // is parsed into the file URL.
            MultipartBody multipartBody = builder.build();
            return ApiClient.create(UploadApi.class)
                    .upload(multipartBody)
                    .map(ResponseMapper::getData)
                    .map(VideoMapper::parseFileUrl);
        } else {
            return Observable.create(
                    emitter -> {
                        emitter.onNext("");
                        emitter.onComplete();
                    }
            );
        }
    }

    private boolean checkSignPhotoUrl(String photoUrl) throws Exception {
        // An empty or null URL stops the chain, so no learning time is posted without an uploaded
        // photo.
        boolean success = !TextUtils.isEmpty(photoUrl);
        if (!success) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dismiss();
            ToastUtils.show(getContext(), "人脸识别失败\n签到照片上传失败");
        }
        LogUtils.getInstance().write("人脸识别--签到照片上传" + (success ? photoUrl : "失败"));
        Log.e("FaceSign", "signPhotoUrl:" + photoUrl);

        return success;
    }

    private Observable<String> postLearningTime(String signPhotoUrl) throws Exception {
        // The uploaded URL is kept in this field so postLearningTimeRequest and finishWithResult
        // can reach it.
        this.learningDuration = signPhotoUrl;
        return postLearningTimeRequest();
    }

    public final Observable<String> postLearningTimeRequest() {
        // For the first sign no learning time is posted; an empty string is emitted so the
        // subscriber still reaches onFaceVerifySuccess.
        if (intentData.isFirstSign()) {
            return Observable.create(
                    emitter -> {
                        Log.e("VideoLearnTime", "第一次签到");
                        emitter.onNext("");
                        emitter.onComplete();
                    }
            );
        } else {
            // The sign info is given the uploaded URL first, then its video learning duration
            // string is read into the JSON body.
            intentData.getSignInfo().updateSignPhoto(learningDuration);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("videoLearningDurationStr", intentData.getSignInfo().getVideoLearningDurationStr());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());

            // A failure here reaches the subscriber's onError with the failure toast, so a repeat
            // sign succeeds only once the duration post is accepted.
            return ApiClient.create(VideoApi.class)
                    .submitLearningTime(requestBody)
                    .map(ResponseMapper::getData);
        }
    }

    public final void onFaceVerifySuccess() {
        // Recognition has passed at this point; the loading dialog closes before the config
        // requests, which are tracked through the same disposable field.
        LoadingDialog.dismiss();
        showToastCancel("人脸识别成功");
        LogUtils.getInstance().write("人脸识别--成功", true);
        // Two requests run in sequence: the video config for this video id, then the face-sign
        // config. fetchConfigInfo stores the first in videoConfig, and applyVideoConfig copies
        // interval, count and duration from the second into it.
        ApiClient.create(VideoApi.class)
                .getVideoConfig(ParamUtils.buildParams(intentData.getSignInfo().getVideoId()))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::getData)
                .map(ConfigMapper::parseVideoConfig)
                .flatMap(this::fetchConfigInfo)
                .map(ResponseMapper::getData)
                .map(ConfigMapper::parseFaceSignConfig)
                .map(this::applyVideoConfig)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<VideoConfig>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull VideoConfig videoConfig) {
                        // Both onNext and onError finish with RESULT_OK because the sign already
                        // succeeded; after an error the result carries whatever videoConfig holds,
                        // which is null if the first request failed.
                        disposeRecognition();
                        finishWithResult();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeRecognition();
                        finishWithResult();
                    }

                    private void finishWithResult() {
                        // Copies the uploaded URL into the sign info for both first and repeat
                        // signs, then returns the first-sign flag, the sign info and the
                        // videoConfig field under t_extra_result.
                        intentData.getSignInfo().setSignPhotoUrl(learningDuration);

                        // 创建一个Intent对象，用于存储返回的结果
                        Intent resultIntent = new Intent();
                        // 将结果对象添加到Intent中
                        FaceSignResult result = new FaceSignResult();
                        result.setFirstSign(intentData.isFirstSign());
                        result.setSignInfo(intentData.getSignInfo());
                        result.setVideoConfig(videoConfig);
                        resultIntent.putExtra("t_extra_result", result);
                        // 调用setResult方法，将Intent对象传递给调用者
                        setResult(RESULT_OK, resultIntent);
                        // 销毁Activity
                        finish();
                    }
                });
    }

    private Observable<ResponseMapper> fetchConfigInfo(VideoConfig videoConfig) throws Exception {
        // The video config is kept in a field because the next request's response replaces it in
        // the stream.
        this.videoConfig = videoConfig;
        return ApiClient.create(VideoApi.class)
                .getFaceSignConfig();
    }

    private VideoConfig applyVideoConfig(VideoConfig config) throws Exception {
        // Changes and returns the stored video config; the argument is the parsed face-sign config
        // and only supplies the three values.
        videoConfig.setFaceSignInterval(config.getFaceSignInterval());
        videoConfig.setFaceSignCount(config.getFaceSignCount());
        videoConfig.setFaceSignDuration(config.getFaceSignDuration());
        return videoConfig;
    }

    public final void disposeRecognition() {
        // Can be called repeatedly or with no subscription; clearing the field makes later calls
        // do nothing and lets a new chain store its own subscription.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }
    //endregion
}
