/*
 * Runs a face check-in for timed video learning. It asks for camera and storage access and shows a
 * rounded front-camera preview; once the agreement is ticked, it takes a photo and checks it
 * against the account's registered photo. The photo goes through one RxJava chain in
 * startRecognition: it reads the EXIF orientation, compresses and rotates the image, fetches and
 * downloads the registered photo, posts both images for comparison, uploads the capture and
 * submits the learning duration. Steps pass data through fields such as capturedPhotoFile,
 * orientation, compressedPhotoFile and signPhotoUrl, so each field must be set by an earlier step
 * before a later one reads it. Success ends in onSignSuccess returning a FaceSignResult with
 * RESULT_OK, while cancel, refused permissions and the back key end with RESULT_CANCELED.
 */
package com.galmevex.xpxt.activity.videolearning;

import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.CameraView;
import androidx.core.content.ContextCompat;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.model.video.FaceSignIntentData;
import com.galmevex.xpxt.model.video.FaceSignResult;
import com.galmevex.xpxt.model.video.VideoConfig;
import com.galmevex.xpxt.mvp.BaseActivity;

import app.api.CurriculumApi;
import app.api.FaceRecognitionApi;
import app.api.UserApi;
import app.crashlog.LogHelper;
import app.factory.HandleFactory;
import app.network.RetrofitClient;
import app.picture.ImageRotator;
import app.request.ImageCompressor;
import app.util.DialogUtils;
import app.util.LinkTextUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import image.ImageEncoder;

import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.request.RequestListener;

import app.network.ResponseMapper;

import com.bumptech.glide.request.target.Target;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.statusbar.StatusBarUtils;

import io.reactivex.disposables.Disposable;

import param.ParamUtils;

import com.bumptech.glide.load.DataSource;

import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;

import com.bumptech.glide.load.engine.GlideException;

import com.brinenix.hf.xpxt.net.json.user.UserJson;

import com.brinenix.hf.xpxt.net.json.videolearning.VideoLearningJson;

import app.request.ResultHandler;

import com.brinenix.hf.xpxt.event.UserContentChangeEvent;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two subscriptions are stored in the single disposable field: the recognition chain and the later
 * settings refresh. releaseSubscription therefore stops whichever one is running at the time.
 */
public class VideoFaceSignActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Agreement checkbox state. It starts ticked, takePhoto refuses to shoot while it is false,
     * and onClick flips it.
     */
    public boolean agreed = true;
    /**
     * Set by takePhoto to a timestamp-named JPEG in the first external media directory;
     * readOrientation and startRecognition read it afterwards.
     */
    public File capturedPhotoFile;
    /**
     * Last comparison score, written by checkCompareScore whether or not the check passes.
     */
    public float compareScore;
    /**
     * First holds the compressed capture, then is overwritten with the rotated copy in onRotated,
     * so compareCapturedPhoto and uploadAfterCompare both read the rotated version.
     */
    public File compressedPhotoFile;
    /**
     * Assigned in each observer's onSubscribe and cleared by releaseSubscription.
     */
    public Disposable disposable;
    public CameraView cameraView;
    public MsgDialog dialogBuilder;
    public TextView agreeTextView;
    public ImageView agreeView;
    public FaceSignIntentData intentData;
    /**
     * EXIF orientation of the capture, stored by onOrientationRead so that emitRotatedPhoto can
     * apply it after compression.
     */
    public int orientation;
    /**
     * Name of the original capture, kept so the upload is named after it rather than after the
     * compressor's timestamp file.
     */
    public String photoName;
    public ImageView photoView;
    /**
     * URL returned by the upload; submitLearningDuration and the success result both read it.
     */
    public String signPhotoUrl;
    public TextView startButton;
    /**
     * The downloaded registered photo, stored after it has passed through compressCapturedPhoto.
     */
    public File studentPhotoFile;
    /**
     * Filled with the parsed per-subject config in fetchSystemSettings and patched in
     * mergeVideoConfig before it is placed in the result.
     */
    public VideoConfig videoConfig;

    /**
     * Runs the compressor and feeds its outcome into the emitter. On error it emits the
     * uncompressed input, so the chain carries on with the full-size file; on success it emits the
     * compressed file. Output is bounded to 300 by 300 at quality 100 and named by
     * generateFileName.
     */
    private void compressPhoto(File photoFile, String originalName, ObservableEmitter<File> emitter) throws Exception {
        ImageCompressor.Companion.with(this, photoFile)
                .setCompressListener(new ResultHandler.Listener<File>() {

                    @Override
                    public void onError(Throwable th) {
                        LogHelper.getInstance().addLog("人脸识别--" + originalName + "压缩失败");
                        Log.e("FaceSign", "压缩失败");
                        emitter.onNext(photoFile);
                        emitter.onComplete();
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        // Decoded only to log the compressed dimensions.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        Log.e("FaceSign", "压缩成功,压缩之后文件大小:" + (file.length() / 1024) + "k");
                        Log.e("FaceSign", "压缩成功,压缩之后文件尺寸:" + bitmap.getWidth() + "*" + bitmap.getHeight());
                        Log.e("FaceSign", "压缩成功,localPath:" + file.getAbsolutePath());
                        LogHelper.getInstance().addLog("人脸识别--" + originalName + "压缩成功:" + file.getAbsolutePath());
                        emitter.onNext(file);
                        emitter.onComplete();
                    }
                }).setRenameListener(format -> VideoFaceSignActivity.generateFileName(format))
                .setQuality(100)
                .setHandle(HandleFactory.instance.createHandle())
                .setMaxWidth(300.0F)
                .setMaxHeight(300.0F)
                .launch();
    }

    /**
     * Main-thread filter after fetchStudentPhotoUrl. An empty URL hides the preview, closes the
     * loading dialog and shows an error, and returning false ends the chain so nothing is
     * downloaded.
     */
    private boolean checkStudentPhotoUrl(String photoUrl) throws Exception {
        boolean valid = !TextUtils.isEmpty(photoUrl);
        if (!valid) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "人脸识别失败\n证件照片获取失败");
        }
        LogHelper.getInstance().addLog("人脸识别--" + (valid ? "注册照url获取成功" + photoUrl : "注册照url获取失败"));
        Log.e("FaceSign", "studentPhotoUrl:" + photoUrl);
        return valid;
    }

    /**
     * Filter after the download. fetchStudentPhotoFile reports failure by emitting a file rather
     * than an error, so a missing file is caught here and ends the chain with a dialog before the
     * comparison.
     */
    private boolean checkStudentPhotoFile(File studentPhoto) throws Exception {
        boolean exists = studentPhoto.exists();
        if (!exists) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "人脸识别失败\n证件照片获取失败");
        }
        LogHelper.getInstance().addLog("人脸识别--" + (exists ? "注册照下载成功" + studentPhoto.getName() : "注册照下载失败"));
        Log.e("FaceSign", "studentPhotoLocalPath:" + studentPhoto.getAbsolutePath());
        return exists;
    }

    /**
     * Emits the compressed version of photoFile, or photoFile itself when it is not an existing
     * regular file, so callers get a file downstream either way. startRecognition uses it twice:
     * first for the capture, later for the downloaded registered photo.
     */
    public final Observable<File> compressCapturedPhoto(File photoFile) {
        String originalName;
        if (!photoFile.isFile() || !photoFile.exists()) {
            return Observable.create(emitter -> VideoFaceSignActivity.emitFile(photoFile, emitter));
        }
        originalName = photoFile.getName();
        Log.e("FaceSign", "压缩之前文件名称:" + originalName);
        Log.e("FaceSign", "压缩之前文件大小:" + (photoFile.length() / 1024) + "k");
        return Observable.create(emitter -> VideoFaceSignActivity.this.compressPhoto(photoFile, originalName, emitter));
    }

    /**
     * Stores the compressed registered photo, then compares the rotated capture (sent as image1)
     * with it (sent as image2).
     */
    private ObservableSource<Float> compareCapturedPhoto(File studentPhoto) throws Exception {
        studentPhotoFile = studentPhoto;
        return compareFaces(compressedPhotoFile.getAbsolutePath(), studentPhotoFile.getAbsolutePath());
    }

    /**
     * Worked example: a score of 0.8 passes and the chain moves on to the upload. A score of 0.7
     * fails, and the dialog text ends with 0.7.
     */
    private boolean checkCompareScore(Float score) throws Exception {
        compareScore = score;
        // 人脸对比阈值 0.75
        boolean result = score >= 0.75;
        if (!result) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "人脸识别失败\n比对不通过" + score);
        }
        Log.e("FaceSign", "compareResult:" + score);
        LogHelper.getInstance().addLog("人脸识别--对比" + (result ? "通过" : "不通过"));
        return result;
    }

    /**
     * The score itself is unused; reaching this step only means checkCompareScore passed. It
     * uploads the rotated capture under photoName.
     */
    private ObservableSource<String> uploadAfterCompare(Float score) throws Exception {
        return uploadFile(compressedPhotoFile, photoName);
    }

    /**
     * Filter on the upload result. uploadFile emits an empty string when the file is missing, and
     * this check rejects that just as it rejects an empty server path.
     */
    private boolean checkSignPhotoUrl(String photoUrl) throws Exception {
        boolean valid = !TextUtils.isEmpty(photoUrl);
        if (!valid) {
            photoView.setVisibility(View.GONE);
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "人脸识别失败\n签到照片上传失败");
        }
        LogHelper.getInstance().addLog("人脸识别--签到照片上传" + (valid ? photoUrl : "失败"));
        Log.e("FaceSign", "signPhotoUrl:" + photoUrl);
        return valid;
    }

    /**
     * Stores the uploaded URL before submitLearningDuration runs, because that method copies
     * signPhotoUrl into the learn-time record.
     */
    private ObservableSource<String> submitSign(String photoUrl) throws Exception {
        signPhotoUrl = photoUrl;
        return submitLearningDuration();
    }

    /**
     * The orientation must be stored here before the chain reaches emitRotatedPhoto, which reads
     * the field rather than receiving the value.
     */
    private ObservableSource<File> onOrientationRead(Integer orientation) throws Exception {
        this.orientation = orientation;
        return VideoFaceSignActivity.this.compressCapturedPhoto(capturedPhotoFile);
    }

    /**
     * Keeps the compressed file in the field that emitRotatedPhoto reads, then switches to the
     * rotation observable.
     */
    private ObservableSource<File> onCompressed(File compressedFile) throws Exception {
        compressedPhotoFile = compressedFile;
        return rotateCompressedPhoto();
    }

    /**
     * Replaces the compressed file with its rotated copy, so later steps compare and upload the
     * upright image. It then starts fetching the registered photo URL.
     */
    private ObservableSource<String> onRotated(File rotatedFile) throws Exception {
        compressedPhotoFile = rotatedFile;
        return fetchStudentPhotoUrl();
    }

    /**
     * Cancel listener of the loading dialog. Disposing the chain keeps its later steps and
     * observer callbacks from running after the cancel toast.
     */
    private void onRecognizeCancelled(DialogInterface dialog) {
        releaseSubscription();
        photoView.setVisibility(View.GONE);
        showToast("人脸识别取消");
    }

    /**
     * Downloads the registered photo through a Glide download-only request and emits the cached
     * file. Both callbacks emit and complete: a load failure emits a File with a fixed relative
     * name, which checkStudentPhotoFile then tests for existence. Returning false lets Glide carry
     * on with its normal handling.
     */
    private void fetchStudentPhotoFile(String photoUrl, ObservableEmitter<File> emitter) throws Exception {
        com.bumptech.glide.Glide.with(this)
                .downloadOnly()
                .load(photoUrl)
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<File> target, boolean isFirstResource) {
                        Log.e("FaceSign", "用户头像下载失败");
                        emitter.onNext(new File("123"));
                        emitter.onComplete();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model,
                                                   Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        // Decoded only for the logged size.
                        Bitmap bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath());
                        Log.e("FaceSign", "用户头像下载成功:" + resource.getName());
                        Log.e("FaceSign", "用户头像图片大小:" + (resource.length() / 1024) + "k");
                        Log.e("FaceSign", "用户头像图片尺寸:" + bitmap.getHeight() + "*" + bitmap.getWidth());
                        emitter.onNext(resource);
                        emitter.onComplete();
                        return false;
                    }
                }).submit();
    }

    /**
     * Reads the capture's EXIF orientation tag, defaulting to ORIENTATION_NORMAL when the tag is
     * absent. An exception thrown inside Observable.create, such as an IOException from
     * ExifInterface, reaches the chain as onError.
     */
    private void emitOrientation(ObservableEmitter<Integer> emitter) throws Exception {
        String absolutePath = capturedPhotoFile.getAbsolutePath();
        ExifInterface exifInterface = new ExifInterface(absolutePath);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        emitter.onNext(orientation);
        emitter.onComplete();
    }

    /**
     * Rotates compressedPhotoFile by the stored orientation. It relies on onOrientationRead and
     * onCompressed having set both fields first.
     */
    private void emitRotatedPhoto(ObservableEmitter<File> emitter) throws Exception {
        File rotatedFile = ImageRotator.rotateImageByOrientation(this, compressedPhotoFile, orientation);
        emitter.onNext(rotatedFile);
        emitter.onComplete();
    }

    /**
     * Maps the fetched user to the registered photo URL. When someone is logged in, the fresh
     * profile is also copied into the app's stored user and a UserContentChangeEvent is posted.
     * The head image URL is returned in either case.
     */
    public static String extractPhotoUrl(User user) throws Exception {
        if (XPXTApp.isLoggedIn()) {
            XPXTApp.getUserInfo().copyAccountProfile(user);
            EventBus.getDefault().post(new UserContentChangeEvent());
        }
        return user.getHeadImgUrl();
    }

    /**
     * Click handler for the agreement link: it opens the protocol page in H5Activity and reports
     * true back to LinkTextUtils.
     */
    private boolean onProtocolLinkClick(String clicked) {
        H5Activity.startActivityForUrl(this, "https://www.company.example/protocol/计时学习个人信息保护声明.html");
        return true;
    }

    /**
     * Keeps the parsed per-subject config, then chains the system-settings request whose result
     * mergeVideoConfig patches into it.
     */
    private ObservableSource<String> fetchSystemSettings(VideoConfig videoConfig) throws Exception {
        this.videoConfig = videoConfig;
        return RetrofitClient.createService(CurriculumApi.class).getSystemConfig();
    }

    /**
     * Only the face interval and the disabled time window come from the system settings; every
     * other field keeps its per-subject value.
     */
    private VideoConfig mergeVideoConfig(VideoConfig latestConfig) throws Exception {
        videoConfig.setFaceInterval(latestConfig.getFaceInterval());
        videoConfig.setDisableTimeIntervalBegin(latestConfig.getDisableTimeIntervalBegin());
        videoConfig.setDisableTimeIntervalEnd(latestConfig.getDisableTimeIntervalEnd());
        return videoConfig;
    }

    /**
     * Ignores the emitted value and re-checks both permissions directly, because the emitter can
     * send true from the settings page or false after a refusal. If either permission is still
     * missing, the activity finishes with RESULT_CANCELED and the camera is never set up.
     */
    private boolean checkPermissionsGranted(Boolean granted) throws Exception {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0;
        boolean storageGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (!cameraGranted || !storageGranted) {
            showToast("人脸识别取消");
            setResult(0);
            finish();
            return false;
        }
        return true;
    }

    /**
     * Runs only after both permissions are confirmed. It hides the still preview and binds the
     * front camera (lens facing 0 in CameraX) to this activity's lifecycle, with auto flash and
     * the torch on.
     */
    private void onPermissionsGranted(Boolean granted) throws Exception {
        photoView.setVisibility(View.GONE);
        cameraView.setFlash(ImageCapture.FLASH_MODE_AUTO);
        cameraView.enableTorch(true);
        cameraView.setCaptureMode(CameraView.CaptureMode.IMAGE);
        cameraView.setCameraLensFacing(0);
        cameraView.bindToLifecycle(this);
    }

    /**
     * Bridges the XXPermissions callback into the emitter. A full grant emits true directly. A
     * denial or a partial grant hands the emitter to onPermissionRequest, which emits later from
     * its dialog or from the settings page.
     */
    private void requestPermissions(ObservableEmitter<Boolean> emitter) throws Exception {
        XXPermissions.with(this)
                .permission("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {

                    @Override
                    public void onDenied(@NonNull List<String> denied, boolean forever) {
                        onPermissionRequest(emitter, denied);
                        Log.e("FaceSign", forever ? "被永久拒绝授权，请手动授予相机和读写权限" : "获取相机和读写权限失败");
                    }

                    @Override
                    public void onGranted(@NonNull List<String> granted, boolean allGranted) {
                        if (allGranted) {
                            Log.e("FaceSign", "获取相机和读写权限成功");
                            emitter.onNext(true);
                            emitter.onComplete();
                            return;
                        }
                        Log.e("FaceSign", "获取部分权限成功，但部分权限未正常授予");
                        onPermissionRequest(emitter, granted);
                    }
                });
    }

    /**
     * On the first check-in, nothing is submitted: an empty string is emitted so the chain still
     * reaches onSignSuccess.
     */
    public static void emitFirstSign(ObservableEmitter<String> emitter) throws Exception {
        Log.e("VideoLearnTime", "第一次签到");
        emitter.onNext("");
        emitter.onComplete();
    }

    /**
     * The empty string is the value checkSignPhotoUrl treats as a failed upload.
     */
    public static void emitEmpty(ObservableEmitter<String> emitter) throws Exception {
        emitter.onNext("");
        emitter.onComplete();
    }

    /**
     * The extra key must match readIntentData and onSaveInstanceState.
     */
    public static Intent createIntent(Context context, FaceSignIntentData data) {
        Intent intent = new Intent(context, VideoFaceSignActivity.class);
        intent.putExtra("t_extra_data", data);
        return intent;
    }

    /**
     * A score of 0 is below the 0.75 threshold, so an image that could not be encoded ends in the
     * comparison-failed dialog.
     */
    public static void emitZeroScore(ObservableEmitter<Float> emitter) throws Exception {
        emitter.onNext(0f);
        emitter.onComplete();
    }

    /**
     * Logs the unwrapped comparison response and returns the same extract result for UserJson to
     * parse.
     */
    public static String extractCompareResult(String compareResponse) throws Exception {
        LogHelper.getInstance().addLog("人脸识别--对比结果:" + ResponseMapper.extract(compareResponse));
        return ResponseMapper.extract(compareResponse);
    }

    public static void emitFile(File file, ObservableEmitter<File> emitter) throws Exception {
        emitter.onNext(file);
        emitter.onComplete();
    }

    /**
     * Ignores the format and names the compressed file by the current time in milliseconds.
     */
    public static String generateFileName(Bitmap.CompressFormat format) {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Called from the recognition observer after its subscription is released. It fetches the
     * per-subject config, then the system settings, merges them and switches back to the main
     * thread. The result is saved on both success and failure, so a settings error does not stop a
     * check-in that already passed.
     */
    public final void onSignSuccess() {
        LoadingDialog.dis();
        showToast("人脸识别成功");
        LogHelper.getInstance().addLogLine("人脸识别--成功", true);
        VideoFaceSignActivity activity = this;
        RetrofitClient.createService(CurriculumApi.class)
                .getVideoConfig(ParamUtils.toParam(intentData.getLearnTime().getSubjectType()))
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(VideoLearningJson::parserVideoConfig)
                .flatMap(videoSettings -> activity.fetchSystemSettings(videoSettings))
                .map(ResponseMapper::extract)
                .map(VideoLearningJson::parserSetting)
                .map(latestSettings -> activity.mergeVideoConfig(latestSettings))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<VideoConfig>() {

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        releaseSubscription();
                        saveResult();
                    }

                    @Override
                    public void onNext(@NonNull VideoConfig videoConfig) {
                        releaseSubscription();
                        saveResult();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        VideoFaceSignActivity.this.disposable = disposable;
                    }

                    // Copies the sign photo URL into the learn-time record and packs it, the
                    // first-sign flag and the config into a FaceSignResult under t_extra_result.
                    // It then finishes with RESULT_OK (-1).
                    private void saveResult() {
                        intentData.getLearnTime().setCheckPhotos(signPhotoUrl);
                        FaceSignResult result = new FaceSignResult();
                        result.setFirst(intentData.isFirst());
                        result.setLearnTime(intentData.getLearnTime());
                        result.setVideoConfig(videoConfig);
                        Intent data = new Intent();
                        data.putExtra("t_extra_result", result);
                        setResult(-1, data);
                        finish();
                    }
                });
    }

    /**
     * Entry point from onCreate. With both permissions already held, it goes straight to
     * requestCameraPermission. Otherwise it names the missing ones: storage alone gives 存储, both
     * give 相机、存储. It explains them in a dialog whose cancel finishes the activity without calling
     * setResult.
     */
    public final void checkPermissionsAndPrompt() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0;
        boolean storageGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (cameraGranted && storageGranted) {
            requestCameraPermission();
            return;
        }
        String missing = "";
        if (!cameraGranted) {
            missing = missing + "相机";
        }
        if (!storageGranted) {
            if (!TextUtils.isEmpty(missing)) {
                missing = missing + "、";
            }
            missing = missing + "存储";
        }
        MsgDialog dialog = new MsgDialog(this);
        dialog.setMsg("示例课堂需要获取" + missing + "权限，是用于拍照和图片处理，并在您提交学时，能够有效的核实您的身份，保障您的信息安全，您授权后可以随时在系统设置中关闭授权~");
        dialog.setCancel("取消");
        dialog.setOk("授权");
        dialog.show(new MsgDialog.BtnClickCallBack() {

            @Override
            public void ok() {
                requestCameraPermission();
            }

            @Override
            public void cancel() {
                finish();
            }
        });
    }

    /**
     * The subscription goes into the container from getDisposable rather than the disposable
     * field, so releaseSubscription does not touch it.
     */
    public final void requestCameraPermission() {
        getDisposable().add(createPermissionObservable()
                .filter(this::checkPermissionsGranted)
                .subscribe(this::onPermissionsGranted, Throwable::printStackTrace));
    }

    public final Observable<Boolean> createPermissionObservable() {
        VideoFaceSignActivity activity = this;
        return Observable.create(emitter -> activity.requestPermissions(emitter));
    }

    /**
     * Last network step of the chain. For the first check-in nothing is posted. Otherwise the
     * learn-time record gets the sign photo URL and is sent as an encrypted JSON string under
     * videoLearningDurationStr. A JSONException is only printed, so the request then carries
     * whatever the object already held.
     */
    public final Observable<String> submitLearningDuration() {
        if (intentData.isFirst()) {
            return Observable.create(VideoFaceSignActivity::emitFirstSign);
        }
        intentData.getLearnTime().setPhotoPath(signPhotoUrl);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("videoLearningDurationStr", intentData.getLearnTime().toEncryptedJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        return RetrofitClient.createService(CurriculumApi.class)
                .submitLearningDuration(body)
                .map(ResponseMapper::extract);
    }

    /**
     * Asks whether to open the system settings after a refusal. Any earlier dialog is dismissed
     * first so only one is shown. Touch-outside and back cannot close this one, so the user must
     * pick a button, and each path emits one value: the settings-page outcome, or false on cancel.
     */
    public final void onPermissionRequest(ObservableEmitter<Boolean> emitter, List<String> list) {
        DialogUtils.dismiss(dialogBuilder);
        dialogBuilder = new MsgDialog(this);
        dialogBuilder.setMsg("您已经取消示例课堂的相机和读写权限，是否跳转设置页面修改授权？");
        dialogBuilder.getMsgView().setGravity(Gravity.CENTER);
        dialogBuilder.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setCancel("不同意");
        dialogBuilder.setOk("同意");
        dialogBuilder.show(new MsgDialog.BtnClickCallBack() {

            @Override
            public void ok() {
                XXPermissions.startPermissionActivity(getActivity(), list,
                        new OnPermissionPageCallback() {

                            @Override
                            public void onDenied() {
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
                if (emitter != null) {
                    emitter.onNext(false);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Can be called repeatedly: it disposes only a live subscription and always clears the field,
     * so the next chain can store its own.
     */
    public final void releaseSubscription() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    /**
     * Uploads the photo as multipart form data with a directory field of app and a file part, then
     * maps the response to the stored file path. The size is logged before the check; a missing or
     * non-regular file short-circuits to an empty string instead of a request.
     */
    public final Observable<String> uploadFile(File photoFile, String originalName) {
        Log.e("FaceSign", "上传文件大小:" + photoFile.length() / 1024 + "k,fileName:" + photoFile.getName());
        if (!photoFile.isFile() || !photoFile.exists()) {
            return Observable.create(VideoFaceSignActivity::emitEmpty);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("directory", "app");
        String filename = StringUtils.orDefault(originalName, photoFile.getName());
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), photoFile);
        builder.addFormDataPart("file", filename, body);
        MultipartBody multipartBody = builder.build();
        return RetrofitClient.createService(FaceRecognitionApi.class)
                .uploadFile(multipartBody)
                .map(ResponseMapper::extract)
                .map(UserJson::parserFilePath);
    }

    /**
     * Encodes both images to Base64 and posts them, with the first-sign flag, to the comparison
     * service. The response is logged, unwrapped and parsed into a float score. Only labels are
     * logged, never the encoded images. If either encoding is empty, no request is made and 0 is
     * emitted.
     */
    public final Observable<Float> compareFaces(String sourcePath, String targetPath) {
        String sourceBase64 = ImageEncoder.encode(sourcePath);
        String targetBase64 = ImageEncoder.encode(targetPath);
        LogHelper.getInstance().addLog("人脸识别--imageBase641:");
        LogHelper.getInstance().addLog("人脸识别--imageBase642:");
        if (TextUtils.isEmpty(sourceBase64) || TextUtils.isEmpty(targetBase64)) {
            return Observable.create(VideoFaceSignActivity::emitZeroScore);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("firstFlag", intentData.isFirst());
            json.put("image1", StringUtils.orEmpty(sourceBase64));
            json.put("image2", StringUtils.orEmpty(targetBase64));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
        return RetrofitClient.createService(FaceRecognitionApi.class)
                .compareFaces(body)
                .map(VideoFaceSignActivity::extractCompareResult)
                .map(UserJson::parserCompareResult);
    }

    /**
     * Starts the recognition chain for capturedPhotoFile. photoName is taken first because later
     * steps replace the file with compressed copies. Filters that touch views or dialogs run on
     * the main thread; network and file steps run on io threads. A filter returning false ends the
     * chain without onNext after showing its own dialog, and any thrown error goes to onError.
     */
    public final void startRecognition() {
        LogHelper.getInstance().addLog("人脸识别--开始:");
        photoName = capturedPhotoFile.getName();
        VideoFaceSignActivity activity = this;
        // 压缩、旋转拍摄照片，下载注册照比对，通过后上传签到照片并提交学时
        readOrientation()
                .subscribeOn(Schedulers.io())
                .flatMap(orientation -> activity.onOrientationRead(orientation))
                .observeOn(Schedulers.io())
                .flatMap(compressedFile -> activity.onCompressed(compressedFile))
                .flatMap(rotatedFile -> activity.onRotated(rotatedFile))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(photoUrl -> activity.checkStudentPhotoUrl(photoUrl))
                .observeOn(Schedulers.io())
                .flatMap(photoUrl -> activity.downloadStudentPhoto(photoUrl))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(studentPhoto -> activity.checkStudentPhotoFile(studentPhoto))
                .observeOn(Schedulers.io())
                .flatMap(studentPhoto -> activity.compressCapturedPhoto(studentPhoto))
                .observeOn(Schedulers.io())
                .flatMap(compressedPhoto -> activity.compareCapturedPhoto(compressedPhoto))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(compareResult -> activity.checkCompareScore(compareResult))
                .observeOn(Schedulers.io())
                .flatMap(compareResult -> activity.uploadAfterCompare(compareResult))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(photoUrl -> activity.checkSignPhotoUrl(photoUrl))
                .observeOn(Schedulers.io())
                .flatMap(photoUrl -> activity.submitSign(photoUrl))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {

                    // Handles exceptions from any step. The message is appended on its own line
                    // only when it is non-empty.
                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        releaseSubscription();
                        photoView.setVisibility(View.GONE);
                        LoadingDialog.dis();
                        String info = TextUtils.isEmpty(throwable.getMessage()) ? "" :
                                String.format("\n%s", throwable.getMessage());
                        DialogUtils.showMessage(getActivity(), "人脸识别失败" + info);
                        Log.e("FaceSign", "人脸识别失败：" + throwable.getMessage());
                        LogHelper.getInstance().addLog("人脸识别--失败：" + throwable.getMessage());
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // This is the only path to onSignSuccess. The subscription is released
                        // first so that onSignSuccess can store its own in the same field.
                        releaseSubscription();
                        onSignSuccess();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        VideoFaceSignActivity.this.disposable = disposable;
                    }
                });
    }

    /**
     * Shooting is blocked until the agreement is ticked. The capture is mirrored horizontally when
     * the lens is front-facing (0), and a null lens reading is treated as back-facing (1). The
     * loading dialog appears before capture, and its cancel releases any running recognition
     * subscription.
     */
    public final void takePhoto() {
        if (!agreed) {
            Toast.makeText(this, "请阅读并同意《人脸验证协议》", Toast.LENGTH_SHORT).show();
            return;
        }
        Integer lensFacing = cameraView.getCameraLensFacing();
        if (lensFacing == null) {
            lensFacing = 1;
        }
        Log.e("FaceSign", new StringBuilder().append("ReversedHorizontal:").append(lensFacing == 0).toString());
        capturedPhotoFile = new File(getExternalMediaDirs()[0], System.currentTimeMillis() + ".jpeg");
        ImageCapture.OutputFileOptions.Builder options = new ImageCapture.OutputFileOptions.Builder(capturedPhotoFile);
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        metadata.setReversedHorizontal(lensFacing == 0);
        options.setMetadata(metadata);
        VideoFaceSignActivity activity = this;
        LoadingDialog.build(this).show("正在识别", dialogInterface -> activity.onRecognizeCancelled(dialogInterface));
        cameraView.takePicture(options.build(), ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {

                    @Override
                    public void onError(@NonNull ImageCaptureException e) {
                        LoadingDialog.dis();
                        photoView.setVisibility(View.GONE);
                        showToast("人脸识别错误");
                    }

                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults results) {
                        // A saved callback with no file on disk is reported as a capture error,
                        // and recognition does not start.
                        if (capturedPhotoFile == null || !capturedPhotoFile.exists()) {
                            photoView.setVisibility(View.GONE);
                            capturedPhotoFile = null;
                            showToast("人脸识别错误");
                            return;
                        }
                        Log.e("FaceSign", "takePicture save local path:" + capturedPhotoFile.getAbsolutePath());
                        // Recognition is started before the preview is shown; the chain works off
                        // the main thread while Glide loads the capture into photoView.
                        startRecognition();
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageResource(R.drawable.image_holder);
                        com.bumptech.glide.Glide
                                .with(getActivity())
                                .load(capturedPhotoFile)
                                .into(photoView);
                    }
                });
    }

    /**
     * Deferred wrapper around fetchStudentPhotoFile; startRecognition subscribes to it on an io
     * thread.
     */
    public final Observable<File> downloadStudentPhoto(String photoUrl) {
        VideoFaceSignActivity activity = this;
        return Observable.create(emitter -> activity.fetchStudentPhotoFile(photoUrl, emitter));
    }

    @Override
    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    /**
     * Back always finishes with RESULT_CANCELED, even mid-recognition; onDestroy then disposes any
     * running chain.
     */
    @Override
    public void onBackPressed() {
        showToast("人脸识别取消");
        setResult(0, new Intent());
        finish();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // The agreement icon is updated to match the toggled flag; start_btn starts the capture.
        switch (v.getId()) {
            case R.id.agree_choice:
                agreed = !agreed;
                agreeView.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
                break;
            case R.id.start_btn:
                takePhoto();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_face_camera);
        TextView titleTxt = findViewById(R.id.title_tv);
        titleTxt.setText("人脸拍照识别");
        cameraView = findViewById(R.id.video_preview);
        photoView = findViewById(R.id.image_photo);
        agreeView = findViewById(R.id.agree_choice);
        agreeTextView = findViewById(R.id.agree_text);
        startButton = findViewById(R.id.start_btn);
        agreeView.setOnClickListener(this);
        startButton.setOnClickListener(this);

        // These setup calls need the views bound above. checkPermissionsAndPrompt comes last
        // because a grant leads to onPermissionsGranted configuring cameraView and photoView.
        readIntentData(bundle);
        setupAgreement();
        setupOutline();
        checkPermissionsAndPrompt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes a recognition or settings chain that is still running when the activity goes
        // away.
        releaseSubscription();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the intent key so readIntentData restores it from the bundle when the
        // activity is recreated.
        outState.putParcelable("t_extra_data", intentData);
    }

    /**
     * Deferred, so the EXIF file is opened only when startRecognition subscribes, on an io thread.
     */
    public final Observable<Integer> readOrientation() {
        VideoFaceSignActivity activity = this;
        return Observable.create(emitter -> activity.emitOrientation(emitter));
    }

    /**
     * Deferred, so the rotation runs only after onCompressed has stored the compressed file.
     */
    public final Observable<File> rotateCompressedPhoto() {
        VideoFaceSignActivity activity = this;
        return Observable.create(emitter -> activity.emitRotatedPhoto(emitter));
    }

    /**
     * Fetches and parses the current user, then maps it through extractPhotoUrl, which also
     * refreshes the stored profile.
     */
    public final Observable<String> fetchStudentPhotoUrl() {
        return RetrofitClient.createService(UserApi.class)
                .getCurrentUser()
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .map(VideoFaceSignActivity::extractPhotoUrl);
    }

    /**
     * Builds the agreement sentence with a linked title, makes the link clickable through
     * LinkMovementMethod with no tap highlight, and sets the icon to match the initial agreed
     * value.
     */
    public final void setupAgreement() {
        String text = "我已阅读并同意" + LinkTextUtils.link("《人脸验证协议》",
                "https://www.company.example/protocol/计时学习个人信息保护声明.html");
        VideoFaceSignActivity activity = this;
        agreeTextView.setText(LinkTextUtils.linkify(this, text, -12092422, clicked -> activity.onProtocolLinkClick(clicked)));
        agreeTextView.setHighlightColor(Color.TRANSPARENT);
        agreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        agreeView.setImageResource(agreed ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
    }

    /**
     * Clips the camera preview to a rounded rectangle with a 120dp corner radius, computed from
     * the view's current size each time the outline is requested.
     */
    public final void setupOutline() {
        cameraView.setClipToOutline(true);
        cameraView.setOutlineProvider(new ViewOutlineProvider() {

            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ScreenUtils.dp2px(getActivity(), 120));
            }
        });
    }

    public final void readIntentData(@Nullable Bundle bundle) {
        // A saved bundle takes precedence over the launching intent; both use the key
        // t_extra_data.
        intentData = (FaceSignIntentData) (bundle == null ? getIntent().getParcelableExtra("t_extra_data") : bundle.getParcelable("t_extra_data"));
    }

    @Override
    public void setupStatusBar() {
        // Sets a white status bar through StatusBarUtils.
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }
}
