/*
 * Runs a screen that takes a camera photo of the user, compares it with the photo URL returned by
 * the current-user API, and submits it as the new head image. Creating the screen checks camera
 * and storage permissions, asks for any that are missing, and then binds the camera. The start
 * button captures a JPEG and starts runRecognitionPipeline, one RxJava chain that alternates
 * between io and main threads. On the io thread it rotates, downloads, compresses, compares,
 * uploads and submits; on the main thread it decides whether to continue and shows dialogs. The
 * steps pass files and the similarity score through mutable fields, so each step depends on the
 * fields set by the steps before it, and deleteTempFiles and disposeRecognition reset that state
 * on success, failure, cancel and destroy.
 */
package com.galmevex.xpxt.activity;

import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.XXPermissions;

import com.hjq.permissions.OnPermissionCallback;
import android.Manifest;
import android.annotation.SuppressLint;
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
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.CameraView;
import androidx.core.content.ContextCompat;

import app.api.FaceRecognitionApi;
import app.api.UserApi;

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.mvp.BaseActivity;

import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;

import org.greenrobot.eventbus.EventBus;

import com.brinenix.hf.xpxt.event.UserContentChangeEvent;

import image.ImageEncoder;

import java.io.File;
import java.util.List;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import app.network.RetrofitClient;

import io.reactivex.disposables.Disposable;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import com.brinenix.hf.xpxt.net.json.user.UserJson;

import app.factory.HandleFactory;
import app.picture.ImageRotator;
import app.request.ImageCompressor;
import app.request.ResultHandler;

import com.bumptech.glide.load.DataSource;

import app.network.ResponseMapper;

import app.statusbar.StatusBarUtils;

import com.bumptech.glide.load.engine.GlideException;

import app.util.DialogUtils;
import app.util.LinkTextUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

/**
 * The pipeline does not receive its state as parameters; it reads and writes the public fields
 * below, so they must not be changed while a recognition is running.
 */
public class ChangeUserHeadActivity extends BaseActivity implements View.OnClickListener {

    //region 视图控件
    public CameraView cameraView;
    /**
     * Shows the captured photo over the camera preview while recognition runs; every failure path
     * hides it again.
     */
    public ImageView photoView;
    public ImageView agreeChoiceView;
    public TextView agreeTextView;
    public TextView startButton;
    //endregion

    //region 本地数据
    public File headPhotoFile, studentPhotoFile;
    /**
     * capturedFile is the raw JPEG written by the camera, and compressedHeadFile is the rotated
     * copy of it made at the start of the pipeline.
     */
    public File capturedFile, compressedHeadFile;
    /**
     * Written by handleSimilarity and read later by buildSubmitBody and the success toast; 0.75 or
     * more counts as a pass.
     */
    public float similarity;
    /**
     * Starts true, so the box is ticked on entry; takePhoto refuses to capture while it is false.
     */
    public boolean agreed = true;
    public Disposable recognitionDisposable; //人脸识别流程的订阅，单独保存以便取消
    /**
     * Kept so that showPermissionDeniedDialog can dismiss a previous denied dialog before it
     * builds a new one.
     */
    public MsgDialog permissionDialog;
    //endregion

    public final Observable<File> downloadImageSource(String imageUrl) {
        // Downloading starts only when the pipeline subscribes, and it emits exactly one File,
        // even when the download fails (see downloadHeadImage).
        return Observable.create(emitter -> downloadHeadImage(imageUrl, emitter));
    }

    /**
     * A missing or non-regular source skips compression and is passed through unchanged by
     * emitFile, so later steps still get a value and decide for themselves.
     */
    public final Observable<File> compressImage(File source) {
        ObservableOnSubscribe<File> onSubscribe;
        if (source.isFile() && source.exists()) {
            Log.e("ChangeUserHead", "压缩之前文件大小:" + source.length() / 1024 + "k");
            onSubscribe = emitter -> compressFile(source, emitter);
        } else {
            onSubscribe = emitter -> emitFile(source, emitter);
        }
        return Observable.create(onSubscribe);
    }

    /**
     * Clears only the three per-capture files and nulls their fields, so calling it twice, or
     * before any capture, does nothing; studentPhotoFile is not touched here.
     */
    public final void deleteTempFiles() {
        if (headPhotoFile != null) {
            if (headPhotoFile.exists()) {
                headPhotoFile.delete();
            }
            headPhotoFile = null;
        }
        if (capturedFile != null) {
            if (capturedFile.exists()) {
                capturedFile.delete();
            }
            capturedFile = null;
        }
        if (compressedHeadFile != null) {
            if (compressedHeadFile.exists()) {
                compressedHeadFile.delete();
            }
            compressedHeadFile = null;
        }
    }

    /**
     * Order: rotate the capture, fetch the user's reference URL, download and compress that photo,
     * compress the head shot, compare, ask about manual review below the threshold, upload,
     * submit. Each filter stops the chain quietly after it has already shown its own message, so
     * filtered cases never reach onNext or onError.
     */
    public final void runRecognitionPipeline() {
        createCapturedFileObservable()
                .subscribeOn(Schedulers.io())
                .flatMap(file -> rememberHeadFileThenFetchUser(file))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(photoUrl -> checkStudentPhotoUrl(photoUrl))
                .observeOn(Schedulers.io())
                .flatMap(studentPhotoUrl -> downloadImageSource(studentPhotoUrl))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(file -> checkStudentPhotoExists(file))
                .flatMap(source -> compressImage(source))
                .flatMap(compressFile -> compressStudentPhoto(compressFile))
                .observeOn(Schedulers.io())
                .flatMap(headPhotoFile -> setHeadFileAndCompare(headPhotoFile))
                // 回主线程处理比对结果
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(similarity -> handleSimilarity(similarity))
                // 用户取消提交时结束
                .filter(hasNext -> hideLoadingIfFailed(hasNext))
                // 切回子线程上传图片
                .observeOn(Schedulers.io())
                .flatMap(result -> uploadCapturedImage(result))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(headUrl -> checkHeadUploaded(headUrl))
                // 切回子线程提交服务器
                .observeOn(Schedulers.io())
                .flatMap(headPhotoUrl -> submitHeadChange(headPhotoUrl))
                .map(ResponseMapper::extract)
                // 回到主线程
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onNext(@NonNull String s) {
                        // The chain is finished, so the disposable is released and the temporary
                        // files removed before the screen closes with RESULT_OK.
                        disposeRecognition();
                        deleteTempFiles();
                        LoadingDialog.dis();
                        // The same threshold as buildSubmitBody: for example 0.82 gives the
                        // success text, and 0.60 that was sent for manual review gives the pending
                        // text.
                        showToast(similarity >= 0.75f ? "修改成功" : "人像审核中，请等待");
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        disposeRecognition();
                        deleteTempFiles();
                        photoView.setVisibility(View.GONE);
                        LoadingDialog.dis();
                        // A non-empty message is appended on its own line, for example "timeout"
                        // gives the failure title, a newline, then "timeout"; a null or empty
                        // message adds nothing.
                        String reason = TextUtils.isEmpty(e.getMessage()) ? "" : String.format("\n%s", e.getMessage());
                        DialogUtils.showMessage(getActivity(), "人脸识别失败" + reason);
                        Log.e("ChangeUserHead", "人脸识别失败：" + e.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that cancelling the loading dialog, a later result or
                        // onDestroy can dispose the running chain through disposeRecognition.
                        recognitionDisposable = d;
                    }
                });
    }

    /**
     * Called only once permissions are confirmed; the Boolean argument is not used. Binding to
     * this activity's lifecycle lets CameraX start and stop the preview with the screen.
     */
    private void startCamera(@Nullable Boolean showCamera) throws Exception {
        photoView.setVisibility(View.GONE);
        cameraView.setFlash(ImageCapture.FLASH_MODE_AUTO);
        cameraView.enableTorch(true);
        cameraView.setCaptureMode(CameraView.CaptureMode.IMAGE);
        // takePhoto compares the current facing with this same value 0 to decide whether the saved
        // image is mirrored.
        cameraView.setCameraLensFacing(0);
        cameraView.bindToLifecycle(this);
    }

    /**
     * Checks the agreement first, then replaces any files from an earlier attempt before it writes
     * a new timestamp-named JPEG into the first external media directory.
     */
    public final void takePhoto() {
        if (!agreed) {
            Toast.makeText(this, "请阅读并同意《人脸验证协议》", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null facing becomes 1, which is not 0, so no mirroring is requested in that case.
        Integer facing = cameraView.getCameraLensFacing();
        if (facing == null) {
            facing = 1;
        }
        Log.e("ChangeUserHead", "ReversedHorizontal:" + (facing == 0));
        deleteTempFiles();
        capturedFile = new File(getExternalMediaDirs()[0], System.currentTimeMillis() + ".jpeg");
        ImageCapture.OutputFileOptions.Builder builder = new ImageCapture.OutputFileOptions.Builder(capturedFile);
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        metadata.setReversedHorizontal((facing == 0));
        builder.setMetadata(metadata);

        // Cancelling this loading dialog runs onRecognizeCancel, which disposes the pipeline; the
        // dialog stays up until a pipeline step or callback dismisses it.
        LoadingDialog.build(this).show("正在识别", di -> onRecognizeCancel(di));
        cameraView.takePicture(builder.build(), ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // The saved callback runs on the main executor; the file is checked again in case
                // it was removed or the field was cleared while saving.
                if (capturedFile == null || !capturedFile.exists()) {
                    photoView.setVisibility(View.GONE);
                    capturedFile = null;
                    showToast("人脸识别错误");
                } else {
                    Log.e("ChangeUserHead", "takePicture save local path:" + capturedFile.getAbsolutePath());
                    // The pipeline subscribes on io, so it is started before the preview image is
                    // loaded without blocking this callback.
                    runRecognitionPipeline();
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageResource(R.drawable.image_holder);
                    Glide.with(getActivity()).load(capturedFile).into(photoView);
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException e) {
                LoadingDialog.dis();
                photoView.setVisibility(View.GONE);
                deleteTempFiles();
                showToast("人脸识别错误");
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Tapping the agreement icon flips the flag and its icon, and the start button begins a
        // capture; any other id is ignored.
        switch (view.getId()) {
            case R.id.agree_choice:
                agreed = !agreed;
                agreeChoiceView.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
                break;
            case R.id.start_btn:
                takePhoto();
                break;

            default:
                break;
        }
    }

    //region 协议

    private boolean openPrivacyProtocol(String link) {
        // Ignores the tapped link and always opens the same protocol page in H5Activity, then
        // returns true to the linkify callback.
        H5Activity.startActivityForUrl(this, "https://www.training.example/protocol/计时学习个人信息保护声明.html");
        return true;
    }
    //endregion

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_camera);
        cameraView = findViewById(R.id.video_preview);
        photoView = findViewById(R.id.image_photo);
        agreeChoiceView = findViewById(R.id.agree_choice);
        agreeTextView = findViewById(R.id.agree_text);
        startButton = findViewById(R.id.start_btn);
        agreeChoiceView.setOnClickListener(this);
        startButton.setOnClickListener(this);

        // The agreement text and the rounded preview are set up before permissions, because the
        // permission flow can end the activity.
        setupAgreement();
        setupRoundedPreview();
        checkPermissionsOnCreate();
    }

    /**
     * Whatever the emitted value, it checks the real permission state again; if either permission
     * is still missing it shows a toast, finishes the activity and stops the chain so startCamera
     * is not called.
     */
    private boolean checkCameraPermissionResult(Boolean granted) throws Exception {
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasCameraPermission || !hasStoragePermission) {
            showToast("取消头像修改");
            finish();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDestroy() {
        // Destroying the screen mid-recognition disposes the chain and removes the capture files,
        // so later callbacks do not act on a finished activity.
        super.onDestroy();
        disposeRecognition();
        deleteTempFiles();
    }

    /**
     * Must run after compressStudentPhoto, because it reads studentPhotoFile, which is set there.
     */
    private Observable<Float> setHeadFileAndCompare(File file) throws Exception {
        headPhotoFile = file;
        return compareFaces(headPhotoFile.getAbsolutePath(), studentPhotoFile.getAbsolutePath());
    }

    /**
     * Stores the compressed reference photo, then starts compressing the rotated head shot saved
     * earlier in compressedHeadFile.
     */
    private Observable<File> compressStudentPhoto(File localCompressFile) throws Exception {
        studentPhotoFile = localCompressFile; //保存证件照压缩文件
        //压缩用户头像原始文件
        return compressImage(compressedHeadFile);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Runs ImageCompressor with quality 100 and a 300 by 300 bound, naming the output by
     * timestamp. Success emits the compressed file; failure emits the original file, so a
     * compression error never ends the pipeline.
     */
    private void compressFile(File sourceFile, ObservableEmitter<File> emitter) throws Exception {
        ImageCompressor.Companion.with(this, sourceFile).setCompressListener(new ResultHandler.Listener<File>() {
            @Override
            public void onSuccess(File file) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                Log.e("ChangeUserHead", "压缩成功,压缩之后文件大小:" + file.length() / 1024 + "k");
                Log.e("ChangeUserHead", "压缩成功,压缩之后文件尺寸:" + bitmap.getWidth() + "*" + bitmap.getHeight());
                Log.e("ChangeUserHead", "压缩成功,localPath:" + file.getAbsolutePath());
                emitter.onNext(file);
                emitter.onComplete();
            }

            @Override
            public void onError(Throwable e) {
                Log.e("ChangeUserHead", "压缩失败");
                emitter.onNext(sourceFile); //压缩失败返回原文件
                emitter.onComplete();
            }

            @Override
            public void onStart() {

            }
        }).setRenameListener(format -> generateFileName(format))
                .setQuality(100)
                .setHandle(HandleFactory.instance.createHandle())
                .setMaxWidth(300.0F)
                .setMaxHeight(300.0F)
                .launch();
    }

    /**
     * Both images are sent base64-encoded in one JSON body and the parsed score is emitted; if
     * either encoding is empty, no request is made and 0 is emitted, which then goes down the
     * manual-review path.
     */
    public final Observable<Float> compareFaces(String imagePath1, String imagePath2) {
        String base64String1 = ImageEncoder.encode(imagePath1);
        String base64String2 = ImageEncoder.encode(imagePath2);
        if (!TextUtils.isEmpty(base64String1) && !TextUtils.isEmpty(base64String2)) {
            RequestBody body = buildCompareBody(base64String1, base64String2);
            return RetrofitClient.createService(FaceRecognitionApi.class)
                    .getFaceMatchInfo(body)
                    .map(ResponseMapper::extract)
                    .map(UserJson::parserCompareResult);
        }
        return Observable.create(emitter -> emitZeroSimilarity(emitter));
    }

    /**
     * The format argument is ignored; the name is just the current time in milliseconds.
     */
    public static String generateFileName(Bitmap.CompressFormat compressFormat) {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Glide downloadOnly fetches the image into its cache and reports through the listener;
     * submit() starts the load without a view target.
     */
    private void downloadHeadImage(String imageUrl, ObservableEmitter<File> emitter) throws Exception {
        Glide.with(this)
                .downloadOnly()
                .load(imageUrl)
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        Log.e("ChangeUserHead", "用户头像下载失败");
                        // A failure emits a File with a relative path instead of an error, so
                        // checkStudentPhotoExists decides by exists() whether the chain stops with
                        // the reference-photo message.
                        emitter.onNext(new File("123"));
                        emitter.onComplete();
                        // Returning false from either listener method leaves Glide's normal
                        // handling of the result unchanged.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        Bitmap bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath());
                        Log.e("ChangeUserHead", "用户头像下载成功:" + resource.getName());
                        Log.e("ChangeUserHead", "用户头像图片大小:" + resource.length() / 1024 + "k");
                        // decodeFile returns null for data it cannot decode, so the size log is
                        // skipped then, but the file is still emitted.
                        if (bitmap != null) {
                            Log.e("ChangeUserHead", "用户头像图片尺寸:" + bitmap.getHeight() + "*" + bitmap.getWidth());
                        }
                        emitter.onNext(resource);
                        emitter.onComplete();
                        return false;
                    }
                })
                .submit();
    }

    /**
     * False comes from cancel in showRetryDialog; the filter stops the chain there, so this hides
     * the photo and the loading dialog itself.
     */
    private boolean hideLoadingIfFailed(boolean hasNext) throws Exception {
        if (!hasNext) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dis();
        }
        return hasNext;
    }

    /**
     * Emits true only when XXPermissions reports that all requested permissions are granted; a
     * denial or a partial grant goes to the settings dialog, which emits the final Boolean.
     */
    private void requestCameraPermissions(ObservableEmitter<Boolean> emitter) throws Exception {
        XXPermissions.with(this).permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
            @Override
            public void onDenied(@NonNull List<String> deniedForever, boolean never) {
                Log.e("ChangeUserHead", never ? "被永久拒绝授权，请手动授予相机和读写权限" : "获取相机和读写权限失败");
                showPermissionDeniedDialog(emitter, deniedForever);
            }

            @Override
            public void onGranted(@NonNull List<String> permissions, boolean isAllGranted) {
                if (!isAllGranted) {
                    Log.e("ChangeUserHead", "获取部分权限成功，但部分权限未正常授予");
                    showPermissionDeniedDialog(emitter, permissions);
                } else {
                    Log.e("ChangeUserHead", "获取相机和读写权限成功");
                    emitter.onNext(true);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * The result is always true here, because the filter before it passes nothing else. It uploads
     * the compressed head shot under the raw capture's file name.
     */
    private Observable<String> uploadCapturedImage(Boolean result) throws Exception {
        return uploadFile(headPhotoFile, capturedFile.getName());
    }

    /**
     * The URL is the head image URL returned by saveUserAndNotify; an empty one means there is no
     * reference photo, so the chain stops with a message.
     */
    private boolean checkStudentPhotoUrl(String headUrl) throws Exception {
        boolean hasNext = !TextUtils.isEmpty(headUrl);
        if (!hasNext) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "人脸识别失败\n证件照片获取失败");
        }
        Log.e("ChangeUserHead", "studentPhotoUrl:" + headUrl);
        return hasNext;
    }

    /**
     * A loading dialog is shown first so that the upload and submit after an OK are covered. The
     * choice dialog cannot be dismissed, so the stream always gets exactly one Boolean from ok or
     * cancel.
     */
    private void showRetryDialog(ObservableEmitter<Boolean> emitter) throws Exception {
        LoadingDialog.build(getActivity()).show("正在提交");
        MsgDialog builder = new MsgDialog(getActivity());
        builder.setMsg("人脸识别不通过\n是否需要提交人像审核?");
        builder.getMsgView().setGravity(Gravity.CENTER);//message居中
        builder.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
        builder.setCanceledOnTouchOutside(false); //不允许点击取消
        builder.setCancelable(false); //不允许取消
        builder.setOk("提交");
        builder.setCancel("取消");
        builder.show(new MsgDialog.BtnClickCallBack() {
            @Override
            public void ok() {
                emitter.onNext(true);
                emitter.onComplete();
            }

            @Override
            public void cancel() {
                emitter.onNext(false);
                emitter.onComplete();
            }
        });
    }

    /**
     * uploadFile emits an empty string when the file is missing, and the response parser may give
     * one too; either way the chain stops here with the upload message.
     */
    private boolean checkHeadUploaded(String headUrl) throws Exception {
        boolean hasNext = !TextUtils.isEmpty(headUrl);
        if (!hasNext) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "人脸识别失败\n头像照片上传失败");
        }
        Log.e("ChangeUserHead", "newHeadUrl:" + headUrl);
        return hasNext;
    }

    /**
     * Stops the chain when the download produced no file on disk, including the relative-path
     * value emitted on failure.
     */
    private boolean checkStudentPhotoExists(File file) throws Exception {
        boolean exists = file.exists();
        if (!exists) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "人脸识别失败\n证件照片获取失败");
        }
        Log.e("ChangeUserHead", "studentPhotoLocalPath:" + file.getAbsolutePath());
        return exists;
    }

    /**
     * Keeps the rotated capture for compressStudentPhoto before the chain switches to the user
     * request.
     */
    private Observable<String> rememberHeadFileThenFetchUser(File file) throws Exception {
        compressedHeadFile = file;
        return fetchUserObservable();
    }

    /**
     * Fetches the current user, updates the cached profile, and emits the head image URL, which
     * the pipeline treats as the reference photo.
     */
    public final Observable<String> fetchUserObservable() {
        return RetrofitClient.createService(UserApi.class).getCurrentUser()
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .map(user -> saveUserAndNotify(user));
    }

    /**
     * Clips the camera preview to a rectangle with 120dp corners; the outline is computed from the
     * view's current size each time it is queried.
     */
    public final void setupRoundedPreview() {
        cameraView.setClipToOutline(true);
        cameraView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ScreenUtils.dp2px(getActivity(), 120));
            }
        });
    }

    /**
     * Checks both permissions before asking. Missing names are joined with a separator, for
     * example both missing gives camera, separator, storage. Cancelling the explanation dialog
     * closes the screen.
     */
    public final void checkPermissionsOnCreate() {
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasCameraPermission || !hasStoragePermission) {
            String permission = "";
            if (!hasCameraPermission) {
                permission += "相机";
            }
            if (!hasStoragePermission) {
                if (!TextUtils.isEmpty(permission)) {
                    permission += "、";
                }
                permission += "存储";
            }
            MsgDialog builder = new MsgDialog(this);
            builder.setMsg("云上课堂需要获取" + permission + "权限，是用于您修改头像拍照和图片处理功能，您授权后可以随时在系统设置中关闭授权~");
            builder.setCancel("取消");
            builder.setOk("授权");
            builder.show(new MsgDialog.BtnClickCallBack() {
                @Override
                public void ok() {
                    checkAndStartCamera();
                }

                @Override
                public void cancel() {
                    ChangeUserHeadActivity.this.finish();
                }
            });
        } else {
            checkAndStartCamera();
        }
    }

    /**
     * Runs when the loading dialog is cancelled; the temporary files stay until the next capture
     * or onDestroy.
     */
    private void onRecognizeCancel(DialogInterface dialog) {
        disposeRecognition();
        photoView.setVisibility(View.GONE);
        showToast("人脸识别取消");
    }

    /**
     * The subscription is added to the base activity's disposable container, and errors are only
     * printed.
     */
    public final void checkAndStartCamera() {
        getDisposable().add(
                createPermissionObservable()
                        .filter(granted -> ChangeUserHeadActivity.this.checkCameraPermissionResult(granted))
                        .subscribe(granted -> startCamera(granted), Throwable::printStackTrace)
        );
    }

    public final Observable<Boolean> createPermissionObservable() {
        return Observable.create(emitter -> requestCameraPermissions(emitter));
    }

    public final Observable<File> createCapturedFileObservable() {
        return Observable.create(emitter -> loadCapturedFile(emitter));
    }

    /**
     * Rotation runs on the io thread because the pipeline subscribes on Schedulers.io().
     */
    private void loadCapturedFile(ObservableEmitter<File> emitter) throws Exception {
        emitter.onNext(ImageRotator.rotateImage(this, capturedFile));
        emitter.onComplete();
    }

    /**
     * The protocol title is turned into a tappable span in an opaque ARGB blue; LinkMovementMethod
     * is needed for the span to get clicks, and a transparent highlight removes the tap
     * background.
     */
    public final void setupAgreement() {
        String linkPrivacy = "《人脸验证协议》";
        String text = "我已阅读并同意" + LinkTextUtils.link(linkPrivacy, "https://www.training.example/protocol/计时学习个人信息保护声明.html");
        agreeTextView.setText(LinkTextUtils.linkify(this, text, 0xFF477BFA, link -> openPrivacyProtocol(link)));
        agreeTextView.setHighlightColor(Color.TRANSPARENT);
        agreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        agreeChoiceView.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
    }

    /**
     * Dismisses any earlier dialog first, so only one is showing. OK opens the system permission
     * page and emits its result; cancel emits false, which ends the screen through
     * checkCameraPermissionResult.
     */
    public final void showPermissionDeniedDialog(ObservableEmitter<Boolean> emitter, List<String> permissions) {
        DialogUtils.dismiss(permissionDialog);
        permissionDialog = new MsgDialog(this);
        permissionDialog.setMsg("您已经取消云上课堂的相机和读写权限，是否跳转设置页面修改授权？");
        permissionDialog.getMsgView().setGravity(Gravity.CENTER);//message居中
        permissionDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
        permissionDialog.setCanceledOnTouchOutside(false); //不允许点击取消
        permissionDialog.setCancelable(false); //不允许取消
        permissionDialog.setCancel("取消");
        permissionDialog.setOk("同意");
        permissionDialog.show(new MsgDialog.BtnClickCallBack() {
            @Override
            public void ok() {
                XXPermissions.startPermissionActivity(getActivity(), permissions, new OnPermissionPageCallback() {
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
                emitter.onNext(false);
                emitter.onComplete();
            }
        });
    }

    /**
     * Safe to call when nothing is running; the field is always set to null, so the next
     * onSubscribe starts from a clean state.
     */
    public final void disposeRecognition() {
        if (recognitionDisposable != null && !recognitionDisposable.isDisposed()) {
            recognitionDisposable.dispose();
        }
        recognitionDisposable = null;
    }

    /**
     * A missing or non-regular file returns a stream that emits an empty URL instead of an error,
     * and checkHeadUploaded handles it. Otherwise it sends a form with a fixed directory field and
     * the file part, using the file's own name when StringUtils.orDefault falls back.
     */
    public final Observable<String> uploadFile(File imageFile, String fileName) {
        Log.e("ChangeUserHead", "文件大小:" + imageFile.length() / 1024 + "k");
        if (imageFile.isFile() && imageFile.exists()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            //building multipart form.
            //add first part: directory
            builder.addFormDataPart("directory", "app");
            //add second part: file
            fileName = StringUtils.orDefault(fileName, imageFile.getName());
            builder.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));
            MultipartBody requestBody = builder.build();
            return RetrofitClient.createService(FaceRecognitionApi.class)
                    .upload(requestBody)
                    .map(ResponseMapper::extract)
                    .map(UserJson::parserFilePath);
        }
        return Observable.create(emitter -> emitEmptyUrl(emitter));
    }

    /**
     * The score is stored before branching, because buildSubmitBody and the success toast read it
     * later. For example 0.75 passes at once, and 0.74 opens the review dialog.
     */
    private Observable<Boolean> handleSimilarity(Float similarity) throws Exception {
        this.similarity = similarity; //保存相似度,便于后面提示
        Log.e("ChangeUserHead", "compareResult:" + similarity);
        boolean hasNext = similarity >= 0.75;
        if (!hasNext) { //比对不通过,弹给用户对话框,确定还是提交,取消就直接关闭对话框
            return Observable.create(emitter -> showRetryDialog(emitter));
        } else {
            return Observable.just(true);
        }
    }

    /**
     * Runs after the upload and reads the similarity field, which sets the review status sent to
     * the server.
     */
    private Observable<String> submitHeadChange(String headUrl) throws Exception {
        RequestBody body = buildSubmitBody(headUrl, similarity);
        return RetrofitClient.createService(UserApi.class).updateHeadImage(body);
    }

    /**
     * If put throws, the exception is printed and the body keeps whatever fields were added before
     * it.
     */
    public final RequestBody buildCompareBody(String source, String target) {
        JSONObject body = new JSONObject();
        try {
            body.put("image1", StringUtils.orEmpty(source));
            body.put("image2", StringUtils.orEmpty(target));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), body.toString());
    }

    public final RequestBody buildSubmitBody(String headImageUrl, float similarity) {
        JSONObject body = new JSONObject();
        try {
            // Uses the same 0.75 threshold as handleSimilarity: 0.80 sends status "200", and 0.40
            // sent after the user agreed to manual review sends "100".
            body.put("headImgStatus", similarity >= 0.75f ? "200" : "100");
            body.put("headImgUrl", headImageUrl);
            body.put("similarity", similarity);
            body.put("deviceType", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), body.toString());
    }

    public static void emitFile(File file, ObservableEmitter<File> emitter) throws Exception {
        emitter.onNext(file);
        emitter.onComplete();
    }

    public static void emitEmptyUrl(ObservableEmitter<String> emitter) throws Exception {
        emitter.onNext("");
        emitter.onComplete();
    }

    /**
     * Builds the explicit Intent for starting this screen; the result is RESULT_OK only after a
     * successful submit.
     */
    public static Intent createIntent(android.content.Context context) {
        return new android.content.Intent(context, ChangeUserHeadActivity.class);
    }

    public static void emitZeroSimilarity(ObservableEmitter<Float> emitter) throws Exception {
        emitter.onNext(0f);
        emitter.onComplete();
    }

    /**
     * Updates the cached account and posts UserContentChangeEvent only while logged in, but
     * returns the head image URL in both cases.
     */
    public static String saveUserAndNotify(User user) throws Exception {
        if (XPXTApp.isLoggedIn()) {
            XPXTApp.getUserInfo().copyAccountProfile(user);
            EventBus.getDefault().post(new UserContentChangeEvent());
        }
        return user.getHeadImgUrl();
    }
}
