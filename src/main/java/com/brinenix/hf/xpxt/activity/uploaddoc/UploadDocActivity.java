/*
 * Runs identity verification: the user picks a photo of the front of an ID card from the gallery
 * and takes a face photo with the camera, and the ID photo is read by OCR to fill in name and
 * number. On submit, one RxJava chain compresses both images, uploads them, fetches the user's
 * stored photo and downloads it. It then compares the ID and face images against that photo and
 * posts the result. Steps in the chain pass data forward through fields (idImageBase64,
 * compressedIdFile, compressedFaceFile, the URLs and scores), so each step relies on the one
 * before it having written its field. The chain hops between the io thread for network and file
 * work and the main thread for the filters that touch views and the loading dialog.
 */
package com.brinenix.hf.xpxt.activity.uploaddoc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.CameraActivity;
import com.brinenix.hf.xpxt.activity.HomeActivity;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.User;
import com.brinenix.hf.xpxt.model.comm.IdEntity;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.luck.picture.lib.utils.SandboxTransformUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.shared.common.core.dialog.LoadingDialog;
import app.shared.common.core.util.ToastUtils;
import app.shared.common.core.util.ListUtils;
import app.shared.common.core.util.StringUtils;
import app.shared.common.core.util.ScreenUtils;
import app.shared.common.core.util.picture.SelectorStyleUtils;
import app.shared.common.core.util.picture.ImageEngine;
import app.shared.common.core.util.encode.Base64Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import app.shared.common.core.util.statusbar.StatusBarUtils;
import app.shared.common.core.util.rx.ProgressObserver;
import app.shared.common.core.net.ApiClient;
import app.shared.common.core.net.service.ApiService;
import app.shared.common.core.net.service.ApiUploadService;
import app.shared.common.core.net.error.ErrorMessageUtils;
import app.shared.common.core.net.response.ResponseMapper;
import app.shared.common.core.net.response.parser.DataMapper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * 上传证件
 */
public class UploadDocActivity extends BaseActivity implements View.OnClickListener {

    public static String logTag = "UploadDoc";
    public ImageView leftImg;
    public ImageView rightImg;
    public TextView idName;
    public TextView idNum;
    public EditText originPwEt;
    public EditText newPwEt;
    public String idNumber;
    public String idName_;
    /**
     * Current gallery selection for the ID photo; null until the user picks one, and replaced on
     * each new pick.
     */
    public LocalMedia selectPhotos;
    /**
     * Local path of the downloaded user photo, written by validateStudentPhotoLocalPath and read
     * by compareFaceImage.
     */
    public String studentPhotoLocalPath;
    /**
     * Compressed face photo, stored by uploadIdImage and later uploaded and compared by
     * uploadStudentPhoto and compareFaceImage.
     */
    public File compressedFaceFile;
    /**
     * Compressed ID photo, stored by compressFaceImage before the face photo is compressed;
     * uploadIdImage and compareIdImage read it later.
     */
    public File compressedIdFile;
    /**
     * Base64 text of the ID photo, written by the encode step and read by the following OCR
     * request in the same chain.
     */
    public String idImageBase64;
    public File faceFile;
    /**
     * Similarity from comparing the ID photo with the user photo; submitVerificationResult checks
     * it against 0.75.
     */
    public float idImageCompareScore;
    public float faceImageCompareScore;
    public String faceImageUrl;
    public String idImageUrl;
    /**
     * Handle of the running submit chain; cancelUpload disposes it and clears it.
     */
    public Disposable uploadDisposable;
    /**
     * Handle of the running background OCR; cancelOcr disposes it and clears it.
     */
    public Disposable ocrDisposable;

    public static Intent createIntent(Context context) {
        return new Intent(context, UploadDocActivity.class);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, 2,
                Color.parseColor("#FFFFFFFF"),
                112,
                true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_doc);
        leftImg = findViewById(R.id.left_img);
        rightImg = findViewById(R.id.right_img);
        idName = findViewById(R.id.id_name);
        idNum = findViewById(R.id.id_num);
        originPwEt = findViewById(R.id.origin_pw_et);
        newPwEt = findViewById(R.id.new_pw_et);

        //监听点击事件
        leftImg.setOnClickListener(this);
        rightImg.setOnClickListener(this);
        findViewById(R.id.commit).setOnClickListener(this);

        // Sizes the two image views before any image is loaded into them.
        adjustImageSizes();

        refreshLeftImage();
        refreshRightImage();
    }

    /**
     * Each image's width is taken as half of the screen width minus 136dp, and only the heights
     * are set, from fixed ratios of 339:480 and 254:360. Example: on a 1080px screen where 136dp
     * is 408px, the width is (1080 - 408) / 2 = 336. That gives a left height of 336*339/480 = 237
     * and a right height of 336*254/360 = 237, since integer division drops the fraction.
     */
    public final void adjustImageSizes() {
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int targetWidth = (screenWidth - ScreenUtils.dp2px(this, 136)) / 2;

        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) leftImg.getLayoutParams();
        lp1.height = targetWidth * 339 / 480;
        leftImg.setLayoutParams(lp1);

        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) rightImg.getLayoutParams();
        lp2.height = targetWidth * 254 / 360;
        rightImg.setLayoutParams(lp2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both chains so their callbacks do not update views or show dialogs after the
        // activity is gone.
        cancelOcr();
        cancelUpload();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Both image taps first ask for the storage write permission and open the picker or camera
        // only if it is granted; a denial does nothing.
        int id = v.getId();
        if (id == R.id.commit) {
            //提交数据
            startVerification();
        } else if (id == R.id.left_img) {
            getDisposables().add(requestStoragePermission().subscribe(this::onGalleryPermissionResult));
        } else if (id == R.id.right_img) {
            getDisposables().add(requestStoragePermission().subscribe(this::onCameraPermissionResult));
        }
    }

    public final Observable<Boolean> requestStoragePermission() {
        final String[] requestPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return new RxPermissions(this)
                .request(requestPermissions);
    }

    private void onGalleryPermissionResult(Boolean granted) throws Exception {
        if (granted) {
            openGallery();
        }
    }

    /**
     * 刷新左侧图片
     */
    public final void refreshLeftImage() {
        // Loads the image only when a selection exists, its MIME type is an image and it has a
        // usable path; otherwise the default ID placeholder is shown.
        if (selectPhotos != null && PictureMimeType.isHasImage(selectPhotos.getMimeType()) && !TextUtils.isEmpty(selectPhotos.getAvailablePath())) {
            String url = selectPhotos.getAvailablePath();

            Object model = url;
            if (PictureMimeType.isContent(url)) {
                model = Uri.parse(url);
            }

            //加载图片,没有图片时显示默认图片
            Glide.with(getActivityContext())
                    .load(model)
                    .placeholder(R.drawable.image_holder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(leftImg);
        } else {
            leftImg.setImageResource(R.drawable.icon_id_img_def);
        }
    }

    private void onCameraPermissionResult(Boolean granted) throws Exception {
        if (granted) {
            openCamera();
        }
    }

    /**
     * 刷新右侧图片
     */
    public final void refreshRightImage() {
        // The face image is shown only while the file on disk still exists; otherwise the default
        // face placeholder is shown.
        if (faceFile != null && faceFile.exists()) {
            String url = faceFile.getAbsolutePath();

            Object model = url;
            if (PictureMimeType.isContent(url)) {
                model = Uri.parse(url);
            }

            //加载图片,没有图片时显示默认图片
            Glide.with(getActivityContext())
                    .load(model)
                    .placeholder(R.drawable.image_holder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(rightImg);
        } else {
            rightImg.setImageResource(R.drawable.icon_id_def_v2);
        }
    }

    /**
     * Runs OCR in the background right after a new ID photo is picked, so the name and number show
     * before submit. It encodes the photo to Base64 into idImageBase64, gets the OCR endpoint URL
     * from the server, then sends the image there. Any earlier OCR run is cancelled first, so a
     * quick second pick cannot let an older result overwrite a newer one.
     */
    public final void recognizeIdCard() {
        cancelOcr();
        if (selectPhotos != null && PictureMimeType.isHasImage(selectPhotos.getMimeType())) {
            Observable
                    .just(1)
                    .subscribeOn(Schedulers.io())
                    .map(this::encodeSelectedImageBase64)
                    .flatMap(imageBase64 -> ApiClient.create(ApiService.class).getOcrUrl())
                    .map(ResponseMapper::extractData)
                    .map(DataMapper::parseOcrUrl)
                    .flatMap(this::ocrIdCard)
                    .map(ResponseMapper::extractData)
                    .map(DataMapper::parseIdEntity)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProgressObserver<IdEntity>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            ocrDisposable = d;
                        }

                        @Override
                        public void onNext(@NonNull IdEntity idEntity) {
                            // Clears the handle now that the single result has arrived.
                            cancelOcr();

                            Log.e(logTag, "ocrResult valid:" + idEntity.isValid());
                            UploadDocActivity.this.idName_ = idEntity.getName();
                            UploadDocActivity.this.idNumber = idEntity.getIdNumber();

                            // Missing values are shown as empty text instead of the string "null".
                            idName.setText(StringUtils.nullToEmpty(idEntity.getName()));
                            idNum.setText(StringUtils.nullToEmpty(idEntity.getIdNumber()));
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            cancelOcr();
                        }
                    });
        }
    }

    /**
     * The current selection is passed back to the picker so it shows as already chosen, and only
     * one image may be selected. Picked images go through compressImages and are copied into the
     * app sandbox by copyPathToSandbox.
     */
    public final void openGallery() {
        List<LocalMedia> list = new ArrayList<>();
        if (selectPhotos != null) {
            list.add(selectPhotos);
        }
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setSelectorUIStyle(SelectorStyleUtils.createStyle(UploadDocActivity.this))
                .setSelectionMode(1)
                .setMaxSelectNum(1)

                .isDisplayTimeAxis(false)
                .isMaxSelectEnabledMask(false)
                .setImageEngine(ImageEngine.getInstance())
                .setCompressEngine((CompressFileEngine) UploadDocActivity.this::compressImages)
                .setSandboxFileEngine((context, srcPath, mineType, call) -> {
                    // The copy runs only when the picker supplied a callback; it hands back the
                    // original path together with the sandbox path.
                    if (call != null) {
                        String newPath = SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType);
                        call.onCallback(srcPath, newPath);
                    }
                })
                .setSelectedData(list)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if (ListUtils.isNotEmpty(result)) {
                            selectPhotos = result.get(0);
                            // A new ID photo invalidates the earlier OCR result. Clearing it makes
                            // prepareIdEntity run OCR again if this background run has not filled
                            // the fields by submit time.
                            idName_ = null;
                            idNumber = null;
                            refreshLeftImage();
                            //识别图片
                            recognizeIdCard();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    public final void openCamera() {
        // CameraActivity returns the saved photo's file path in the "t_extra_result" extra; a
        // cancelled or empty result leaves the current face photo unchanged.
        getResultLauncher().launch(CameraActivity.createIntent(UploadDocActivity.this), (requestCode, resultCode, result) -> {
            if (resultCode == RESULT_OK && result != null) {
                String filePath = result.getStringExtra("t_extra_result");
                Log.e(logTag, "filePath:" + filePath);
                faceFile = new File(filePath);
                refreshRightImage();
            }
        });
    }

    /**
     * Compression for gallery picks. ignoreBy(1024) is the size below which Luban leaves an image
     * uncompressed (Luban counts this in kilobytes). Each image reports back with its compressed
     * path, or with a null path on error so the picker can fall back to the source.
     */
    private void compressImages(Context context, ArrayList<Uri> sourceList, OnKeyValueResultCallbackListener callback) {
        Luban.with(context)
                .load(sourceList)
                .ignoreBy(1024)
                .setCompressListener(new OnNewCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(String source, File compressFile) {
                        if (callback != null) {
                            callback.onCallback(source, compressFile.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onError(String source, Throwable e) {
                        if (callback != null) {
                            callback.onCallback(source, null);
                        }
                    }
                }).launch();
    }

    /**
     * Uploads a single file as a multipart form with directory "app", using rawFileName as the
     * part's file name unless it is empty. When the path is not an existing regular file it
     * uploads nothing and emits an empty string. The validate filters in startVerification treat
     * that empty string as a failed upload.
     */
    public final Observable<String> uploadFile(File file, String rawFileName) {
        final File localFile = file;

        //上传图片
        Log.e(logTag, "文件大小:" + file.length() / 1024 + "k");

        if (localFile.isFile() && localFile.exists()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("directory", "app");
            builder.addFormDataPart("file",
                    StringUtils.defaultIfEmpty(rawFileName, localFile.getName()),
                    RequestBody.create(MediaType.parse("multipart/form-data"), localFile));

            MultipartBody multipartBody = builder.build();
            return ApiClient.create(ApiUploadService.class)
                    .uploadFile(multipartBody)
                    .map(ResponseMapper::extractData)
                    .map(DataMapper::parseFileUrl);
        } else {
            return Observable.create(emitter -> {
                emitter.onNext("");
                emitter.onComplete();
            });
        }
    }

    /**
     * Compresses an existing file, and emits anything else unchanged, so later steps always
     * receive exactly one File.
     */
    public final Observable<File> compressImageIfNeeded(File sourceFile) {
        ObservableOnSubscribe<File> sub;
        if (sourceFile.isFile() && sourceFile.exists()) {
            Log.e(logTag, "压缩之前文件大小:" + sourceFile.length() / 1024 + "k");
            sub = (emitter) -> compressFile(sourceFile, emitter);
        } else {
            sub = emitter -> {
                emitter.onNext(sourceFile);
                emitter.onComplete();
            };
        }
        return Observable.create(sub);
    }

    /**
     * 对图片进行压缩，失败时返回原文件
     */
    private void compressFile(File file, final ObservableEmitter<File> compressEmiter) throws Exception {
        // The callback always emits exactly one File and completes. On success it is the
        // compressed file, and on error it is the original file, so a compression failure does not
        // stop the submit chain. The output file name comes from the current time in milliseconds.
        h.a.a.b_2.a
                .a(UploadDocActivity.this, file)
                .c(new me.shouheng.compress.listener.CompressListener() {
                    @Override
                    public void onSuccess(File compressedFile) {
                        Bitmap compressedBitmapObj = BitmapFactory.decodeFile(compressedFile.getAbsolutePath());
                        Log.e(logTag, "压缩成功,压缩之后文件大小:" + compressedFile.length() / 1024 + "k");
                        Log.e(logTag, "压缩成功,压缩之后文件尺寸:" + compressedBitmapObj.getWidth() + "*" + compressedBitmapObj.getHeight());
                        //压缩成功
                        Log.e(logTag, "压缩成功,localPath:" + compressedFile.getAbsolutePath());
                        compressEmiter.onNext(compressedFile);
                        compressEmiter.onComplete();
                    }

                    @Override
                    public void onError(Throwable error) {
                        //压缩失败
                        Log.e(logTag, "压缩失败");

                        compressEmiter.onNext(file);
                        compressEmiter.onComplete();
                    }

                    @Override
                    public void onStart() {
                    }
                })
                .b(filePath -> String.valueOf(System.currentTimeMillis()))
                .d(100)
                .e(h.a.a.f.a_2.a.a())
                .C(300.0F)
                .D(300.0F)
                .B();
    }

    /**
     * Safe to call repeatedly; it disposes only a live handle and always clears the field, so a
     * finished chain is not held.
     */
    public final void cancelUpload() {
        if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
            uploadDisposable.dispose();
        }
        uploadDisposable = null;
    }

    public final void cancelOcr() {
        if (ocrDisposable != null && !ocrDisposable.isDisposed()) {
            ocrDisposable.dispose();
        }
        ocrDisposable = null;
    }

    /**
     * 此处检查一下提交前的情况
     */
    public final void startVerification() {
        // Disposes any earlier submit, so repeated taps do not run two chains at once.
        cancelUpload();

        //检查已有证件
        if (selectPhotos != null && PictureMimeType.isHasImage(selectPhotos.getMimeType())) {
        } else {
            ToastUtils.show(this, "请选择身份证正面照");
            return;
        }

        if (faceFile != null && faceFile.exists()) {
        } else {
            ToastUtils.show(this, "请拍摄人脸照");
            return;
        }

        //显示进度框
        LoadingDialog
                .with(this)
                .show("正在上传", this::cancelUploadOnDismiss);

        String finalIdImagePath = selectPhotos.getAvailablePath();

        // Content URIs are turned into file paths because the compress and upload steps work on
        // java.io.File.
        if (PictureMimeType.isContent(finalIdImagePath)) {
            Uri contentUri = Uri.parse(finalIdImagePath);
            finalIdImagePath = PictureFileUtils.getPath(getActivityContext(), contentUri);
        }
        Log.e(logTag, "finalIdImagePath:" + finalIdImagePath);

        String finalFaceImagePath = faceFile.getAbsolutePath();

        if (PictureMimeType.isContent(finalFaceImagePath)) {
            Uri contentUri = Uri.parse(finalFaceImagePath);
            finalFaceImagePath = PictureFileUtils.getPath(getActivityContext(), contentUri);
        }
        Log.e(logTag, "finalFaceImagePath:" + finalFaceImagePath);

        // Stops any background OCR so it cannot write idName_ and idNumber while the chain is
        // reading them.
        cancelOcr();


        // The path variables are copied into final locals because the lambdas below must capture
        // effectively final values.
        final String finalIdImagePath_ = finalIdImagePath;
        final String finalFaceImagePath_ = finalFaceImagePath;
        prepareIdEntity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::applyIdEntity)
                .flatMap(idEntity -> compressIdImage(finalIdImagePath_, idEntity))
                .flatMap(file -> compressFaceImage(finalFaceImagePath_, file))
                .observeOn(Schedulers.io())
                .flatMap(file -> uploadIdImage(finalIdImagePath_, file))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::validateIdImageUrl)
                .observeOn(Schedulers.io())
                .flatMap(imageUrl -> uploadStudentPhoto(finalFaceImagePath_, imageUrl))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::validateFaceImageUrl)
                .observeOn(Schedulers.io())
                .flatMap(this::loadUserInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::validateStudentPhotoUrl)
                .observeOn(Schedulers.io())
                .flatMap(this::downloadAvatarObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::validateStudentPhotoLocalPath)
                .observeOn(Schedulers.io())
                .flatMap(this::compareIdImage)
                .flatMap(this::compareFaceImage)
                .flatMap(this::submitVerificationResult)
                .map(ResponseMapper::extractData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        uploadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // Any response the server maps to data counts as success, and the user is
                        // sent to the home screen and this screen closes.
                        cancelUpload();

                        LoadingDialog.dismiss();
                        startActivity(HomeActivity.createIntent(getActivityContext()));
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelUpload();

                        LoadingDialog.dismiss();
                        // Errors from any step, such as network, OCR or comparison, end the chain
                        // here, and the message comes from ErrorMessageUtils.
                        ToastUtils.show(getActivityContext(), ErrorMessageUtils.getMessage(getActivityContext(), e));
                    }
                });
    }

    private void cancelUploadOnDismiss(DialogInterface dialog) {
        cancelUpload();
    }

    /**
     * Wraps the callback-based Glide download in an Observable that emits one local path, or an
     * empty string on failure.
     */
    public final Observable<String> downloadAvatarObservable(String imageUrl) {
        return Observable.create
                (emiter -> downloadUserAvatar(imageUrl, emiter));
    }

    /**
     * Stores the URL before checking it, so buildSubmitBody later sends whatever the ID upload
     * returned.
     */
    private boolean validateIdImageUrl(String imageUrl) throws Exception {
        idImageUrl = imageUrl;

        boolean valid = !TextUtils.isEmpty(imageUrl);
        if (!valid) {
            LoadingDialog.dismiss();
            ToastUtils.show(getActivityContext(), "上传失败");
        }
        Log.e(logTag, "idImageUrl:" + imageUrl);
        return valid;
    }

    /**
     * The Integer is only the placeholder item from Observable.just(1). The path is resolved the
     * same way as in startVerification, and the result is also kept in idImageBase64 for
     * ocrIdCard.
     */
    private String encodeSelectedImageBase64(Integer ignoreValue) throws Exception {
        String finalIdImagePath = selectPhotos.getAvailablePath();

        if (PictureMimeType.isContent(finalIdImagePath)) {
            Uri contentUri = Uri.parse(finalIdImagePath);
            finalIdImagePath = PictureFileUtils.getPath(getActivityContext(), contentUri);
        }

        Log.e(logTag, "finalPath:" + finalIdImagePath);
        idImageBase64 = Base64Utils.encodeFile(finalIdImagePath);
        Log.e(logTag, "IdImageBase64 length:" + (idImageBase64 == null ? 0 : idImageBase64.length()));
        return idImageBase64;
    }

    /**
     * Reads idImageBase64 from the field instead of from the URL argument, so it must run after
     * encodeSelectedImageBase64 in the same chain.
     */
    private ObservableSource<ResponseMapper> ocrIdCard(String urlFromServer) throws Exception {
        return ApiClient.create(ApiService.class).recognizeIdCard(urlFromServer, buildOcrParams(idImageBase64));
    }

    /**
     * Copies the recognised name and number into the fields and the text views even when the
     * entity is invalid. It returns isValid, so an invalid result stops the chain after showing
     * "上传失败".
     */
    private boolean applyIdEntity(IdEntity idEntity) throws Exception {
        boolean b = idEntity.isValid();
        if (!b) {
            LoadingDialog.dismiss();
            ToastUtils.show(getActivityContext(), "上传失败");
        }

        UploadDocActivity.this.idName_ = idEntity.getName();
        UploadDocActivity.this.idNumber = idEntity.getIdNumber();

        idName.setText(idEntity.getName());
        idNum.setText(idEntity.getIdNumber());

        Log.e(logTag, "idEntity valid:" + b);
        return b;
    }

    /**
     * Supplies the ID name and number for submit in one of three ways. When both cached values are
     * non-empty, from the earlier OCR or a previous attempt, they are emitted without any network
     * call. Otherwise, if an image is selected, OCR runs again inside this chain. As a last resort
     * an empty IdEntity is emitted.
     */
    public final Observable<IdEntity> prepareIdEntity() {
        if (!TextUtils.isEmpty(idNumber) && !TextUtils.isEmpty(idName_)) {
            return Observable.create(this::emitCachedIdEntity);
        } else if (
                selectPhotos != null && PictureMimeType.isHasImage(selectPhotos.getMimeType())) {
            return Observable
                    .just(1)
                    .map(this::encodeIdImageBase64)
                    .flatMap(imageBase64 -> ApiClient.create(ApiService.class).getOcrUrl())
                    .map(ResponseMapper::extractData)
                    .map(DataMapper::parseOcrUrl)
                    .flatMap(this::ocrIdCardFromCache)
                    .map(ResponseMapper::extractData)
                    .map(DataMapper::parseIdEntity);
        } else {
            return Observable.create(emitter -> {
                emitter.onNext(new IdEntity());
                emitter.onComplete();
            });
        }
    }

    /**
     * Same request as ocrIdCard, reading the idImageBase64 that encodeIdImageBase64 has just
     * written in this chain.
     */
    private ObservableSource<ResponseMapper> ocrIdCardFromCache(String urlFromServer) throws Exception {
        return ApiClient.create(ApiService.class).recognizeIdCard(urlFromServer, buildOcrParams(idImageBase64));
    }

    /**
     * Receives the compressed ID file from the previous step and stores it before compressing the
     * face photo, because later steps need both files.
     */
    private Observable<File> compressFaceImage(String faceImagePath, File compressedIdFile) throws Exception {
        this.compressedIdFile = compressedIdFile;
        return compressImageIfNeeded(new File(faceImagePath));
    }

    private String encodeIdImageBase64(Integer ignoreValue) throws Exception {
        String finalIdImagePath = selectPhotos.getAvailablePath();

        if (PictureMimeType.isContent(finalIdImagePath)) {
            Uri contentUri = Uri.parse(finalIdImagePath);
            finalIdImagePath = PictureFileUtils.getPath(getActivityContext(), contentUri);
        }

        Log.e(logTag, "finalPath:" + finalIdImagePath);
        idImageBase64 = Base64Utils.encodeFile(finalIdImagePath);
        Log.e(logTag, "IdImageBase64 length:" + (idImageBase64 == null ? 0 : idImageBase64.length()));
        return idImageBase64;
    }

    /**
     * Only the path is used; the IdEntity argument exists because it is the item handed on by the
     * filter before this step.
     */
    private Observable<File> compressIdImage(String idImagePath, IdEntity ignoreValue) throws Exception {
        return compressImageIfNeeded(new File(idImagePath));
    }

    /**
     * Builds the entity from the cached name and number, which are both non-empty when
     * prepareIdEntity chooses this path.
     */
    private void emitCachedIdEntity(ObservableEmitter<IdEntity> emitter) throws Exception {
        final IdEntity rc = new IdEntity(
                idName_, idNumber);
        emitter.onNext(rc);
        emitter.onComplete();
    }

    /**
     * Receives the compressed face file and stores it, then uploads the compressed ID file under
     * the name of the original ID photo, not the compressed file's generated name.
     */
    private Observable<String> uploadIdImage(String idImagePath, File compressedFaceFile) throws Exception {
        this.compressedFaceFile = compressedFaceFile;
        return uploadFile(compressedIdFile, new File(idImagePath).getName());
    }

    private boolean validateFaceImageUrl(String imageUrl) throws Exception {
        this.faceImageUrl = imageUrl;

        boolean valid = !TextUtils.isEmpty(imageUrl);
        if (!valid) {
            LoadingDialog.dismiss();
            ToastUtils.show(getActivityContext(), "上传失败");
        }
        Log.e(logTag, "faceImageUrl:" + imageUrl);
        return valid;
    }

    private Observable<String> uploadStudentPhoto(String studentPhotoLocalPath, String urlFromServer) throws Exception {
        // The server URL argument is not needed here. The compressed face photo is uploaded under
        // the original face file's name.
        return uploadFile(compressedFaceFile, new File(studentPhotoLocalPath).getName());
    }

    private boolean validateStudentPhotoUrl(String studentPhotoUrl) throws Exception {
        final boolean valid = !TextUtils.isEmpty(studentPhotoUrl);
        if (!valid) {
            LoadingDialog.dismiss();
            ToastUtils.show(getActivityContext(), "上传失败");
        }
        Log.e(logTag, "studentPhotoUrl:" + studentPhotoUrl);
        return valid;
    }

    /**
     * downloadOnly saves the image to a local file instead of decoding it. Each listener callback
     * emits exactly one value and completes: an empty path on failure, which
     * validateStudentPhotoLocalPath rejects, or the file's absolute path. Returning false lets
     * Glide carry on with its normal handling.
     */
    private void downloadUserAvatar(String imageUrl, ObservableEmitter<String> emitter) throws Exception {
        Glide.with(this)
                .downloadOnly()
                .load(imageUrl)
                .listener(new RequestListener<File>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        Log.e(logTag, "用户头像下载失败");
                        emitter.onNext("");
                        emitter.onComplete();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        emitter.onNext(StringUtils.nullToEmpty(resource.getAbsolutePath()));
                        emitter.onComplete();
                        return false;
                    }
                }).submit();
    }

    /**
     * The URL argument is only the item handed on by the filter; the photo URL comes from a fresh
     * user info request.
     */
    private Observable<String> loadUserInfo(String studentPhotoUrl) throws Exception {
        return fetchUser();
    }

    private boolean validateStudentPhotoLocalPath(String studentPhotoPhotoLocalPath) throws Exception {
        this.studentPhotoLocalPath = studentPhotoPhotoLocalPath;

        final boolean valid = !TextUtils.isEmpty(studentPhotoLocalPath);
        if (!valid) {
            LoadingDialog.dismiss();
            ToastUtils.show(getActivityContext(), "上传失败");
        }
        Log.e(logTag, "studentPhotoLocalPath:" + studentPhotoLocalPath);
        return valid;
    }

    /**
     * Compares the compressed ID photo with the downloaded user photo.
     */
    private Observable<Float> compareIdImage(String studentPhotoPhotoLocalPath) throws Exception {
        return compareImages(compressedIdFile.getAbsolutePath(), studentPhotoPhotoLocalPath);
    }

    private Observable<Float> compareFaceImage(Float idImageCompareResult) throws Exception {
        this.idImageCompareScore = idImageCompareResult;
        Log.e(logTag, "idImageCompareResult:" + idImageCompareResult);
        // Compares the compressed face photo with the same downloaded user photo.
        return compareImages(compressedFaceFile.getAbsolutePath(), studentPhotoLocalPath);
    }

    private ObservableSource<ResponseMapper> submitVerificationResult(Float faceImageCompareResult) throws Exception {
        faceImageCompareScore = faceImageCompareResult;
        Log.e(logTag, "faceImageCompareResult:" + faceImageCompareResult);

        // Both scores must reach 0.75. Example: scores 0.9 and 0.8 give status "200" and
        // similarity "0.9", the ID score. Scores 0.8 and 0.7 give status "100" and similarity
        // "0.7", the lower of the two.
        boolean isSuccess = idImageCompareScore >= 0.75f && faceImageCompareScore >= 0.75f;
        Log.e(logTag, "imageCompareResult isSuccess:" + isSuccess);

        String imgStatus = isSuccess ? "200" : "100";
        String similarity = String.valueOf(isSuccess ? idImageCompareScore : Math.min(idImageCompareScore, faceImageCompareScore));
        Log.e(logTag, "imgStatus:" + imgStatus + ",similarity:" + similarity);
        return ApiClient.create(ApiService.class).submitVerification(buildSubmitBody(imgStatus, similarity));
    }

    /**
     * Builds the JSON body from the URLs and the name and number stored earlier in the chain, with
     * null fields sent as empty strings.
     */
    public final RequestBody buildSubmitBody(String imgStatus, String imageCompareResult) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("headImgUrl", StringUtils.nullToEmpty(faceImageUrl));
            jsonObject.put("idCardImg", StringUtils.nullToEmpty(idImageUrl));
            jsonObject.put("imgStatus", StringUtils.nullToEmpty(imgStatus));
            jsonObject.put("idCard", StringUtils.nullToEmpty(idNumber));
            jsonObject.put("name", StringUtils.nullToEmpty(idName_));
            jsonObject.put("deviceType", "2");
            jsonObject.put("similarity", StringUtils.nullToEmpty(imageCompareResult));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Requests OCR of the front side of the ID card, with the image sent as Base64 text.
     */
    public final Map<String, String> buildOcrParams(String idImageBase64) {
        final Map<String, String> params = new HashMap<>();
        params.put("image", StringUtils.nullToEmpty(idImageBase64));
        params.put("id_card_side", "front");
        return params;
    }

    /**
     * Both files are read and Base64-encoded on the calling thread, which is io inside the submit
     * chain. When either encoding is empty, no request is made and 0.0 is emitted, which always
     * fails the 0.75 check in submitVerificationResult.
     */
    public final Observable<Float> compareImages(String firstImagePath, String secondImagePath) {
        final String s1 = Base64Utils.encodeFile(firstImagePath);
        final String s2 = Base64Utils.encodeFile(secondImagePath);

        if (!TextUtils.isEmpty(s1)
                && !TextUtils.isEmpty(s2)) {
            return ApiClient.create(ApiUploadService.class)
                    .compareFaces(buildCompareBody(s1, s2))
                    .map(ResponseMapper::extractData)
                    .map(DataMapper::parseSimilarity);
        } else {
            return Observable.create(emitter -> {
                emitter.onNext(0.0f);
                emitter.onComplete();
            });
        }
    }

    public final RequestBody buildCompareBody(String firstImage, String secondImage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("image1", StringUtils.nullToEmpty(firstImage));
            jsonObject.put("image2", StringUtils.nullToEmpty(secondImage));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Fetches the current user and returns their photo URL. The app's user object is updated only
     * while it reports a logged-in state.
     */
    public final Observable<String> fetchUser() {
        final Observable<User> ob =
                ApiClient.create(ApiService.class).getUserInfo()
                        .map(ResponseMapper::extractData)
                        .map(DataMapper::parseUser);
        return ob.map(user -> {
            if (XPXTApp.isLoggedIn()) {
                XPXTApp.getInstance().setUser(user);
            }
            return user.getPhotoUrl();
        });
    }
}
