/*
 * Runs a screen where the user picks a front ID-card image from the gallery and takes a face photo
 * with the camera, then submits both for identity verification. Picking an ID image starts an OCR
 * chain that fills the name and number fields. Commit starts a longer RxJava chain that does these
 * steps in order: read the ID entity, compress both images, upload each as base64, fetch and
 * download the student's standard photo, compare each compressed image with it, and post the
 * verification result. Each step leaves its output in instance fields for later steps, so the
 * fields must be filled in chain order. The chain hops between the io and main threads, and two
 * disposables track the OCR and upload chains so either can be cancelled.
 */
package com.galmevex.xpxt.activity.uploaddoc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.CameraActivity;
import com.galmevex.xpxt.activity.HomeActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.model.comm.IdEntity;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.luck.picture.lib.utils.SandboxTransformUtils;

import app.util.DialogUtils;
import app.util.ListUtils;
import app.util.StringUtils;
import app.util.ScreenUtils;

import app.api.FaceRecognitionApi;
import app.api.UserApi;

import app.network.RetrofitClient;

import app.picture.GlideImageEngine;
import app.picture.PictureStyleProvider;

import app.request.ImageCompressor;

import app.factory.HandleFactory;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import image.ImageEncoder;

import com.brinenix.hf.xpxt.net.exception.ExceptionProcess;

import com.bumptech.glide.request.RequestListener;

import app.network.ResponseMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.request.target.Target;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import com.tbruyelle.rxpermissions2.RxPermissions;

import app.statusbar.StatusBarUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.DataSource;

import com.brinenix.hf.xpxt.dialog.LoadingDialog;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import com.brinenix.hf.xpxt.net.json.user.UserJson;

import app.request.ResultHandler;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

public class UploadDocActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag shared by every Log.e call in the class and returned by getTag.
     */
    public static String TAG = "UploadDoc";
    /**
     * Gallery selection for the ID image; it stays null until openGallery returns a non-empty
     * result, and startIdOcr, startUpload and loadIdEntity all require it to have an image MIME
     * type.
     */
    public LocalMedia idMedia;
    /**
     * Set only from the camera result path; startUpload refuses to run unless this file exists.
     */
    public File faceFile;
    public ImageView idImageView, faceImageView;
    public TextView idNameText, idNumberText;
    public EditText originPwEdit, newPwEdit;

    /**
     * Captured in onSubscribe of the OCR chain so that disposeOcrSubscription can stop it before a
     * new OCR, before an upload, after its first result or error, and in onDestroy.
     */
    public Disposable ocrDisposable;
    /**
     * Captured in onSubscribe of the upload chain; it is disposed when the loading dialog is
     * cancelled, after the result or an error, before a new upload, and in onDestroy.
     */
    public Disposable uploadDisposable;

    /**
     * Builds a plain intent with no extras, since the screen reads nothing from its launch intent.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, UploadDocActivity.class);
        return intent;
    }

    /**
     * Written by both encode methods and read by postIdOcr and postIdOcrAlt through
     * buildOcrHeaders, so encoding must come before the OCR post in the same chain.
     */
    public String idImageBase64;// 身份证正面照base64

    /**
     * Filled from OCR results and cleared when a new ID image is picked; when both this and
     * idNumber are non-empty, loadIdEntity reuses them instead of repeating OCR.
     */
    public String idName;// 姓名
    public String idNumber;// 号码

    /**
     * Set by checkIdImageUrl and, with faceImageUrl, read by buildVerifyBody when the final
     * request is built.
     */
    public String idImageUrl;// 身份证正面照上传地址
    public String faceImageUrl;// 人脸照上传地址
    /**
     * Path of the downloaded standard photo; both compare steps use it as the right-hand image.
     */
    public String studentPhotoLocalPath;// 用户标准照本地路径

    /**
     * Kept in fields because each flatMap passes only one value forward; the upload and compare
     * steps read these files later in the chain.
     */
    public File idCompressedFile;// 经过压缩处理后的身份证正面照本地图片
    public File faceCompressedFile; //经过压缩处理后的人脸照本地图片

    /**
     * Written by compareFaceImage before the face comparison runs, then read together with
     * faceImageSimilarity in submitVerification.
     */
    public float idImageSimilarity; // 用户上传的身份证面部图像与用户提供的标准照的比较结果
    public float faceImageSimilarity; // 用户上传的人脸图像与用户提供的标准照的比较结果

    /**
     * The base64 emitted by the previous map is not sent here; only the token request is made, and
     * the image reaches OCR through the idImageBase64 field.
     */
    public static ObservableSource<String> requestOcrToken(String base64) throws Exception {
        return RetrofitClient.createService(UserApi.class).getOcrAccessToken();
    }

    /**
     * Uses the parsed access token plus headers holding the ID image base64 and card side.
     */
    private ObservableSource<String> postIdOcr(String accessToken) throws Exception {
        return RetrofitClient.createService(UserApi.class).recognizeIdCard(accessToken, buildOcrHeaders(idImageBase64));
    }

    /**
     * Same token request as requestOcrToken, used by the loadIdEntity chain inside the upload
     * flow.
     */
    public static ObservableSource<String> requestOcrTokenAlt(String base64) throws Exception {
        return RetrofitClient.createService(UserApi.class).getOcrAccessToken();
    }

    /**
     * Same OCR request as postIdOcr, used by the loadIdEntity chain.
     */
    private ObservableSource<String> postIdOcrAlt(String accessToken) throws Exception {
        return RetrofitClient.createService(UserApi.class).recognizeIdCard(accessToken, buildOcrHeaders(idImageBase64));
    }

    /**
     * Emits one entity from the cached name and number, then completes, so the upload chain skips
     * a repeat OCR.
     */
    private void emitIdEntity(ObservableEmitter<IdEntity> observableEmitter) throws Exception {
        observableEmitter.onNext(new IdEntity(idName, idNumber));
        observableEmitter.onComplete();
    }

    /**
     * Used when there is neither a cached name and number nor an image; applyIdEntity then decides
     * from isComplete whether the chain goes on.
     */
    public static void emitEmptyIdEntity(ObservableEmitter<IdEntity> observableEmitter) throws Exception {
        observableEmitter.onNext(new IdEntity());
        observableEmitter.onComplete();
    }

    /**
     * A score of 0.0 is below the 0.75 threshold in submitVerification, so either image failing to
     * encode leads to status "100".
     */
    public static void emitZeroScore(ObservableEmitter<Float> observableEmitter) throws Exception {
        observableEmitter.onNext(0.0f);
        observableEmitter.onComplete();
    }

    /**
     * Passes the file through unchanged when compressImage finds it is not a readable file;
     * uploadFile then emits an empty URL for it.
     */
    public static void emitFile(File uploadFile, ObservableEmitter<File> observableEmitter) throws Exception {
        observableEmitter.onNext(uploadFile);
        observableEmitter.onComplete();
    }

    /**
     * The output name is the current time in milliseconds turned into a string.
     */
    public static String compressOutputName(Bitmap.CompressFormat compressFormat) {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Runs ImageCompressor at quality 100 with a 300 by 300 bound and the output name from
     * compressOutputName. Both outcomes emit exactly one file and complete, so the following
     * flatMap always gets a value: the compressed file on success, the original on error.
     */
    private void compressFile(File uploadFile, ObservableEmitter<File> observableEmitter) throws Exception {
        ImageCompressor.with(this, uploadFile).setCompressListener(new ResultHandler.Listener<File>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(File file) {
                // The bitmap is decoded only to log the compressed width and height.
                Bitmap compressedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                Log.e(TAG, "压缩成功,压缩之后文件大小:" + (file.length() / 1024) + "k");
                Log.e(TAG, "压缩成功,压缩之后文件尺寸:" + compressedBitmap.getWidth() + "*" + compressedBitmap.getHeight());
                Log.e(TAG, "压缩成功,localPath:" + file.getAbsolutePath());
                observableEmitter.onNext(file);
                observableEmitter.onComplete();
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "压缩失败");
                // 压缩失败时使用原图
                observableEmitter.onNext(uploadFile);
                observableEmitter.onComplete();
            }
        }).setRenameListener(format -> compressOutputName(format)).setQuality(100).setHandle(HandleFactory.instance.createHandle()).setMaxWidth(300.0f).setMaxHeight(300.0f).launch();
    }

    /**
     * Cancelling the loading dialog disposes the upload chain, so no later step, navigation or
     * error message follows.
     */
    private void onUploadDialogCancel(DialogInterface dialog) {
        disposeUploadSubscription();
    }

    /**
     * Filter predicate run on the main thread because it touches views. An incomplete entity
     * dismisses the dialog, shows a message and returns false, which drops the item so the
     * subscriber's onNext never runs. The fields and text views are updated from the entity in
     * both cases.
     */
    private boolean applyIdEntity(IdEntity idEntity) throws Exception {
        boolean isSuccess = idEntity.isComplete();
        if (!isSuccess) {
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "上传失败");
        }
        idName = idEntity.getName();
        idNumber = idEntity.getNum();
        idNameText.setText(idEntity.getName());
        idNumberText.setText(idEntity.getNum());
        Log.e(TAG, "idEntity complete:" + isSuccess);
        return isSuccess;
    }

    /**
     * The entity only gates this step; the value emitted is the compressed ID image, or the
     * original if compression fails.
     */
    private ObservableSource<File> compressIdImage(String idImagePath, IdEntity idEntity) throws Exception {
        return compressImage(new File(idImagePath));
    }

    /**
     * Saves the compressed ID file for the later upload and comparison before starting the face
     * compression.
     */
    private ObservableSource<File> compressFaceImage(String faceImagePath, File idCompressedFile) throws Exception {
        this.idCompressedFile = idCompressedFile;
        return compressImage(new File(faceImagePath));
    }

    /**
     * Saves the compressed face file, then uploads the compressed ID file under the file name of
     * the uncompressed ID path.
     */
    private ObservableSource<String> uploadIdFile(String idImagePath, File faceCompressedFile) throws Exception {
        this.faceCompressedFile = faceCompressedFile;
        return uploadFile(idCompressedFile, new File(idImagePath).getName());
    }

    /**
     * Stores the returned URL. An empty URL, as emitted by uploadFile for a missing file,
     * dismisses the dialog, shows a message and ends the chain.
     */
    private boolean checkIdImageUrl(String idImageUrl) throws Exception {
        this.idImageUrl = idImageUrl;
        boolean isSuccess = !TextUtils.isEmpty(idImageUrl);
        if (!isSuccess) {
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "上传失败");
        }
        Log.e(TAG, "idImageUrl:" + idImageUrl);
        return isSuccess;
    }

    /**
     * The ID image URL only orders this step after the ID upload; the compressed face file is
     * uploaded under the face path's file name.
     */
    private ObservableSource<String> uploadFaceFile(String faceImagePath, String idImageUrl) throws Exception {
        return uploadFile(faceCompressedFile, new File(faceImagePath).getName());
    }

    /**
     * Same pattern as checkIdImageUrl: it stores the face URL and stops the chain when it is
     * empty.
     */
    private boolean checkFaceImageUrl(String faceImageUrl) throws Exception {
        this.faceImageUrl = faceImageUrl;
        boolean isSuccess = !TextUtils.isEmpty(faceImageUrl);
        if (!isSuccess) {
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "上传失败");
        }
        Log.e(TAG, "faceImageUrl:" + faceImageUrl);
        return isSuccess;
    }

    /**
     * The face URL only orders the steps; the student's photo address comes from a fresh profile
     * request.
     */
    private ObservableSource<String> fetchStudentPhotoUrlStep(String faceImageUrl) throws Exception {
        return fetchStudentPhotoUrl();
    }

    /**
     * Does not store the URL; downloadAvatar receives it as the next value.
     */
    private boolean checkStudentPhotoUrl(String studentPhotoUrl) throws Exception {
        boolean isSuccess = !TextUtils.isEmpty(studentPhotoUrl);
        if (!isSuccess) {
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "上传失败");
        }
        Log.e(TAG, "studentPhotoUrl:" + studentPhotoUrl);
        return isSuccess;
    }

    /**
     * An empty path is what fetchAvatarFile emits when the download fails, so a failed download
     * stops the chain here.
     */
    private boolean checkStudentPhotoLocalPath(String studentPhotoLocalPath) throws Exception {
        this.studentPhotoLocalPath = studentPhotoLocalPath;
        boolean isSuccess = !TextUtils.isEmpty(studentPhotoLocalPath);
        if (!isSuccess) {
            LoadingDialog.dis();
            DialogUtils.showMessage(getActivity(), "上传失败");
        }
        Log.e(TAG, "studentPhotoLocalPath:" + studentPhotoLocalPath);
        return isSuccess;
    }

    /**
     * Compares the compressed ID image with the downloaded standard photo.
     */
    private ObservableSource<Float> compareIdImage(String studentPhotoLocalPath) throws Exception {
        return compareImages(idCompressedFile.getAbsolutePath(), studentPhotoLocalPath);
    }

    /**
     * Records the ID score first; submitVerification needs it after the face comparison finishes.
     */
    private ObservableSource<Float> compareFaceImage(Float idImageCompareResult) throws Exception {
        this.idImageSimilarity = idImageCompareResult;
        Log.e(TAG, "idImageCompareResult:" + idImageCompareResult);
        return compareImages(faceCompressedFile.getAbsolutePath(), studentPhotoLocalPath);
    }

    /**
     * Passes only when both scores are at least 0.75. For example, ID 0.9 and face 0.8 give status
     * "200" with similarity "0.9", while ID 0.9 and face 0.6 give "100" with "0.6", the lower
     * score. A score of exactly 0.75 passes.
     */
    private ObservableSource<String> submitVerification(Float faceImageCompareResult) throws Exception {
        this.faceImageSimilarity = faceImageCompareResult;
        Log.e(TAG, "faceImageCompareResult:" + faceImageCompareResult);
        boolean isSuccess = idImageSimilarity >= 0.75f && faceImageSimilarity >= 0.75f;
        Log.e(TAG, "imageCompareResult isSuccess:" + isSuccess);
        String imgStatus = isSuccess ? "200" : "100";
        String similarity = String.valueOf(isSuccess ? idImageSimilarity : Math.min(idImageSimilarity, faceImageSimilarity));
        Log.e(TAG, "imgStatus:" + imgStatus + ",similarity:" + similarity);
        return RetrofitClient.createService(UserApi.class).submitVerification(buildVerifyBody(imgStatus, similarity));
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                startUpload();
                break;
            case R.id.left_img:
                // The subscription goes into the base class's disposable container; the gallery
                // opens only if the storage permission is granted.
                getDisposable().add(requestStoragePermission().subscribe(this::onIdPickPermission));
                break;
            case R.id.right_img:
                // The same storage permission gates the camera for the face photo.
                getDisposable().add(requestStoragePermission().subscribe(this::onFacePickPermission));
                break;
        }
    }

    private void onCameraResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result that carries data is used; the photo path comes from the
        // "t_extra_result" extra.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String filePath = data.getStringExtra("t_extra_result");
            Log.e(TAG, "filePath:" + filePath);
            faceFile = new File(filePath);
            refreshFaceImageView();
        }
    }

    /**
     * Compress engine given to the picker. Each result goes back through the callback as a pair of
     * source and compressed path, with null as the path when compression fails; nothing is
     * reported when the callback is null.
     */
    private void compressWithLuban(final Context context, final ArrayList<Uri> list, final OnKeyValueResultCallbackListener call) {
        Luban.with(context)
                .load(list)
                .ignoreBy(1024) // 1M = 1024
                .setCompressListener(new OnNewCompressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(String source, final File compressFile) {
                    if (call != null) {
                        call.onCallback(source, compressFile.getAbsolutePath());
                    }
                }

                @Override
                public void onError(String source, Throwable e) {
                    if (call != null) {
                        call.onCallback(source, null);
                    }
                }
            }).launch();
    }

    /**
     * Copies the source into the app sandbox and reports the result at once through the callback;
     * nothing happens when the callback is null.
     */
    public static void copyToSandbox(final Context context, final String srcPath, String mineType, final OnKeyValueResultCallbackListener call) {
        if (call != null) {
            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
        }
    }

    private void fetchAvatarFile(String studentPhotoUrl, ObservableEmitter<String> observableEmitter) throws Exception {
        // downloadOnly fetches the image into a cache file and gives its File, and submit starts
        // the request without a view target. Both listener methods emit one path, or "" on
        // failure, and complete; returning false leaves Glide's own handling unchanged.
        Glide.with(this).downloadOnly().load(studentPhotoUrl).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                Log.e(TAG, "用户头像下载失败");
                observableEmitter.onNext("");
                observableEmitter.onComplete();
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                observableEmitter.onNext(StringUtils.orEmpty(resource.getAbsolutePath()));
                observableEmitter.onComplete();
                return false;
            }
        }).submit();
    }

    /**
     * Emits an empty URL, which the following URL check rejects.
     */
    public static void emitEmptyString(ObservableEmitter<String> observableEmitter) throws Exception {
        observableEmitter.onNext("");
        observableEmitter.onComplete();
    }

    /**
     * Receives true only when the permission was granted; otherwise nothing opens.
     */
    private void onIdPickPermission(Boolean isPermissionRequest) throws Exception {
        if (isPermissionRequest) {
            openGallery();
        }
    }

    private void onFacePickPermission(Boolean isPermissionRequest) throws Exception {
        if (isPermissionRequest) {
            openCamera();
        }
    }

    /**
     * Static bridge that lets the picker's anonymous callback refresh the ID preview.
     */
    public static void notifyIdImageChanged(UploadDocActivity uploadDocActivity) {
        uploadDocActivity.refreshIdImageView();
    }

    /**
     * Static bridge that lets the picker's anonymous callback start OCR on the new image.
     */
    public static void notifyStartOcr(UploadDocActivity uploadDocActivity) {
        uploadDocActivity.startIdOcr();
    }

    /**
     * 已登录时将用户信息保存到本地用户对象，并返回用户标准照地址。
     */
    public static String saveUserAndGetPhotoUrl(User user) throws Exception {
        // When nobody is logged in the profile is not copied, but the photo address is still
        // returned to the chain.
        if (XPXTApp.isLoggedIn()) {
            XPXTApp.getUserInfo().copyDrivingProfile(user);
        }

        return user.getStudentPhotoAddress();
    }

    /**
     * Static bridge used from the OCR observer to dispose its own subscription.
     */
    public static void cancelOcrSubscription(UploadDocActivity activity) {
        activity.disposeOcrSubscription();
    }

    public static String getTag() {
        return TAG;
    }

    public final Observable<Boolean> requestStoragePermission() {
        // RxPermissions emits true only if the permission is granted.
        return new RxPermissions(this).request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }
    /**
     * Static bridge used from the upload observer to dispose its own subscription.
     */
    public static void cancelUploadSubscription(UploadDocActivity activity) {
        activity.disposeUploadSubscription();
    }

    /**
     * Maps the student-info response to a User, stores it through saveUserAndGetPhotoUrl and emits
     * the photo address.
     */
    public final Observable<String> fetchStudentPhotoUrl() {
        return RetrofitClient.createService(UserApi.class)
                .getStudentInfoDetail()
                .map(ResponseMapper::extract)
                .map(UserJson::parserStudentInfo)
                .map(UploadDocActivity::saveUserAndGetPhotoUrl);
    }

    public final void refreshFaceImageView() {
        // Shows the face photo when the file exists, passing content: paths to Glide as a Uri;
        // otherwise it shows the default face drawable.
        if (faceFile != null && faceFile.exists()) {
            String path = faceFile.getAbsolutePath();
            Object loadData = path;
            if (PictureMimeType.isContent(path)) {
                loadData = Uri.parse(path);
            }
            (
                    (RequestBuilder) (
                            (RequestBuilder) Glide.with(getActivity())
                                    .load(loadData)
                                    .placeholder(R.drawable.image_holder))
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(faceImageView);
        } else {
            faceImageView.setImageResource(R.drawable.icon_id_def_v2);
        }
    }

    public final void refreshIdImageView() {
        // Needs an image MIME type and a non-empty available path; content: paths are parsed into
        // a Uri before loading.
        if (idMedia != null &&
                PictureMimeType.isHasImage(idMedia.getMimeType()) &&
                !TextUtils.isEmpty(idMedia.getAvailablePath())) {
            String path = idMedia.getAvailablePath();
            Object loadData = path;
            if (PictureMimeType.isContent(path)) {
                loadData = Uri.parse(path);
            }
            (
                    (RequestBuilder) (
                            (RequestBuilder) Glide.with(getActivity())
                                    .load(loadData)
                                    .placeholder(R.drawable.image_holder))
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(idImageView);
        } else {
            idImageView.setImageResource(R.drawable.icon_id_img_def);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Views must be bound before adjustImageHeights and the two refresh calls, which all read
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_doc);
        idImageView = findViewById(R.id.left_img);
        faceImageView = findViewById(R.id.right_img);
        idNameText = findViewById(R.id.id_name);
        idNumberText = findViewById(R.id.id_num);
        originPwEdit = findViewById(R.id.origin_pw_et);
        newPwEdit = findViewById(R.id.new_pw_et);
        idImageView.setOnClickListener(this);
        faceImageView.setOnClickListener(this);
        findViewById(R.id.commit).setOnClickListener(this);
        adjustImageHeights();
        refreshIdImageView();
        refreshFaceImageView();
    }

    /**
     * Splits the screen width left over after fixed dp margins into two columns and scales the
     * heights by fixed ratios. For example, a 1080 px width with 408 px of margins gives itemWidth
     * 336, an ID height of 336*339/480 = 237 and a face height of 336*254/360 = 237, after integer
     * truncation. Both views need FrameLayout.LayoutParams, or the casts throw.
     */
    public final void adjustImageHeights() {
        // 图片区域高度 根据屏幕宽度来设定
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int margin = ScreenUtils.dp2px(this, 58 + 38 + 20 + 20);
        int itemWidth = (screenWidth - margin) / 2;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) idImageView.getLayoutParams();
        layoutParams.height = itemWidth * 339 / 480;
        idImageView.setLayoutParams(layoutParams);

        layoutParams = (FrameLayout.LayoutParams) faceImageView.getLayoutParams();
        layoutParams.height = itemWidth * 254 / 360;
        faceImageView.setLayoutParams(layoutParams);
    }

    /**
     * Can be called repeatedly; the field is always nulled, so a later call does nothing.
     */
    public final void disposeOcrSubscription() {
        if (ocrDisposable != null && !ocrDisposable.isDisposed()) {
            ocrDisposable.dispose();
        }
        ocrDisposable = null;
    }

    /**
     * Same pattern as disposeOcrSubscription, for the upload chain.
     */
    public final void disposeUploadSubscription() {
        if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
            uploadDisposable.dispose();
        }
        uploadDisposable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both chains so their callbacks do not touch views after the activity is destroyed.
        disposeOcrSubscription();
        disposeUploadSubscription();
    }

    /**
     * Cancels any earlier OCR so results from an older image cannot overwrite the name and number;
     * it returns silently when no image is selected.
     */
    public final void startIdOcr() {
        disposeOcrSubscription();
        if (idMedia == null || !PictureMimeType.isHasImage(idMedia.getMimeType())) {
            return;
        }
        // The value 1 only triggers the chain; encodeIdImageBase64 ignores it. Encoding and
        // network calls run on io, and the result is delivered on the main thread.
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                // 正面照转base64
                .map(UploadDocActivity.this::encodeIdImageBase64)
                .flatMap(UploadDocActivity::requestOcrToken)
                .map(ResponseMapper::extract)
                .map(UserJson::parserBaiduOcrToken)
                .flatMap(this::postIdOcr)
                .map(ResponseMapper::extract)
                .map(UserJson::parserIdInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<IdEntity>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        ocrDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull IdEntity idEntity) {
                        // Disposes after the first result, since the chain emits a single entity.
                        cancelOcrSubscription(UploadDocActivity.this);
                        Log.e(TAG, "ocrResult complete:" + idEntity.isComplete());
                        idName = idEntity.getName();
                        idNumber = idEntity.getNum();
                        idNameText.setText(StringUtils.orEmpty(idEntity.getName()));
                        idNumberText.setText(StringUtils.orEmpty(idEntity.getNum()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelOcrSubscription(UploadDocActivity.this);
                    }
                });
    }

    /**
     * Turns a content: path into a file path before encoding, then stores the base64 in the field
     * that buildOcrHeaders reads.
     */
    private String encodeIdImageBase64(Integer value) throws Exception {
        String finalPath = idMedia.getAvailablePath();
        if (PictureMimeType.isContent(finalPath)) {
            Uri uri = Uri.parse(finalPath);
            finalPath = PictureFileUtils.getPath(getActivity(), uri);
        }
        Log.e(TAG, "finalPath:" + finalPath);
        idImageBase64 = ImageEncoder.encode(finalPath);

        Log.e(TAG, "IdImageBase64 length:" + (idImageBase64 == null ? 0 : idImageBase64.length()));
        return idImageBase64;
    }

    /**
     * File.length returns 0 for a missing file, so the size log runs even when the file does not
     * exist.
     */
    public final Observable<String> uploadFile(File uploadFile, String uploadFileName) {
        Log.e(TAG, "文件大小:" + (uploadFile.length() / 1024) + "k");
        // A missing file gives an empty URL instead of an error, and checkIdImageUrl or
        // checkFaceImageUrl then stops the chain.
        if (!uploadFile.isFile() || !uploadFile.exists()) {
            return Observable.create(UploadDocActivity::emitEmptyString);
        }
        // The image is sent as base64 text in the "file" form field, with its name and the "app"
        // directory; the response is parsed into the stored file path.
        String base64 = ImageEncoder.encode(uploadFile.getPath());
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("file", StringUtils.orEmpty(base64));
        builder.addFormDataPart("fileName", uploadFileName);
        builder.addFormDataPart("directory", "app");

        MultipartBody multipartBody = builder.build();

        return RetrofitClient.createService(FaceRecognitionApi.class)
                .uploadBase64(multipartBody)
                .map(ResponseMapper::extract)
                .map(UserJson::parserFilePath);
    }

    /**
     * Checks the inputs before showing the loading dialog, so a missing image shows a message
     * without starting a request.
     */
    public final void startUpload() {
        disposeUploadSubscription();
        if (idMedia == null || !PictureMimeType.isHasImage(idMedia.getMimeType())) {
            DialogUtils.showMessage(this, "请选择身份证正面照");
            return;
        }

        if (faceFile == null || !faceFile.exists()) {
            DialogUtils.showMessage(this, "请拍摄人脸照");
            return;
        }


        LoadingDialog.build(this).show("正在上传", this::onUploadDialogCancel);

        String finalIdImagePath = idMedia.getAvailablePath();
        if (PictureMimeType.isContent(finalIdImagePath)) {
            Uri uri = Uri.parse(finalIdImagePath);
            finalIdImagePath = PictureFileUtils.getPath(getActivity(), uri);
        }
        Log.e(TAG, "finalIdImagePath:" + finalIdImagePath);

        String finalFaceImagePath = faceFile.getAbsolutePath();
        if (PictureMimeType.isContent(finalFaceImagePath)) {
            Uri uri = Uri.parse(finalFaceImagePath);
            finalFaceImagePath = PictureFileUtils.getPath(getActivity(), uri);
        }
        Log.e(TAG, "finalFaceImagePath:" + finalFaceImagePath);

        // Stops a running OCR so it cannot change idName and idNumber while the upload reads them;
        // loadIdEntity repeats OCR when they are empty.
        disposeOcrSubscription();
        // Copies are needed because the path variables are reassigned above and so cannot be
        // captured by the lambdas below.
        String idPath = finalIdImagePath;
        String facePath = finalFaceImagePath;
        // Every filter runs on the main thread because it shows dialogs and updates views, and
        // each upload, download and compare step is moved back to io. A filter that returns false
        // ends the chain without calling onNext.
        loadIdEntity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::applyIdEntity)
                .flatMap(idEntity -> compressIdImage(idPath, idEntity))
                .flatMap(file -> compressFaceImage(facePath, file))
                .observeOn(Schedulers.io())
                .flatMap(file -> uploadIdFile(idPath, file))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkIdImageUrl)
                .observeOn(Schedulers.io())
                .flatMap(s -> uploadFaceFile(facePath, s))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkFaceImageUrl)
                .observeOn(Schedulers.io())
                .flatMap(this::fetchStudentPhotoUrlStep)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkStudentPhotoUrl)
                .observeOn(Schedulers.io())
                .flatMap(this::downloadAvatar)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::checkStudentPhotoLocalPath)
                .observeOn(Schedulers.io())
                .flatMap(this::compareIdImage)
                .flatMap(this::compareFaceImage)
                .flatMap(this::submitVerification)
                .map(ResponseMapper::extract)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        uploadDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        // Disposes the chain, closes the dialog, opens the home screen and closes
                        // this one.
                        cancelUploadSubscription(UploadDocActivity.this);
                        LoadingDialog.dis();
                        startActivity(HomeActivity.createIntent(getActivity()));
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Turns the error into a user message through ExceptionProcess after
                        // closing the dialog.
                        super.onError(e);
                        cancelUploadSubscription(UploadDocActivity.this);
                        LoadingDialog.dis();
                        DialogUtils.showMessage(getActivity(), ExceptionProcess.getErrorMsg(getActivity(), e));
                    }
                });
    }

    public final void openCamera() {
        // The camera result is delivered through the helper's callback instead of
        // onActivityResult.
        getAvoidHelper().startForResult(CameraActivity.createIntent(this),
                (requestCode, resultCode, data) -> onCameraResult(requestCode, resultCode, data));
    }

    public final void openGallery() {
        // Passes the current selection so it shows as already selected in the picker.
        final List<LocalMedia> selectedResult = new ArrayList<>();
        if (idMedia != null) {
            selectedResult.add(idMedia);
        }

        // Single-image selection with the Luban compress engine and sandbox copying configured
        // above.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setSelectorUIStyle(PictureStyleProvider.createStyle(this))
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setMaxSelectNum(1)
                .isDisplayTimeAxis(false)
                .isMaxSelectEnabledMask(false)
                .setImageEngine(GlideImageEngine.getInstance())
                .setCompressEngine((CompressFileEngine) this::compressWithLuban)
                .setSandboxFileEngine((context, srcPath, mineType, call) -> copyToSandbox(context, srcPath, mineType, call))
                .setSelectedData(selectedResult)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> list) {
                        // Clearing name and number forces new OCR, so values read from the
                        // previous image are not reused; cancelling the picker keeps the current
                        // selection.
                        if (ListUtils.isNotEmpty(list)) {
                            idMedia = list.get(0);
                            idName = null;
                            idNumber = null;
                            notifyIdImageChanged(UploadDocActivity.this);
                            notifyStartOcr(UploadDocActivity.this);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

    }

    /**
     * Three cases: both cached values give an immediate entity; an image with no cached values
     * runs OCR again; otherwise an empty entity is emitted for applyIdEntity to check.
     */
    public final Observable<IdEntity> loadIdEntity() {
        if (!TextUtils.isEmpty(idNumber) && !TextUtils.isEmpty(idName)) {
            return Observable.create(this::emitIdEntity);
        } else if (idMedia != null && PictureMimeType.isHasImage(idMedia.getMimeType())) {
            // This chain has no scheduler of its own and runs on the io scheduler that startUpload
            // subscribes it on.
            return Observable.just(1)
                    .map(UploadDocActivity.this::encodeIdImageBase64Async)
                    .flatMap(UploadDocActivity::requestOcrTokenAlt)
                    .map(ResponseMapper::extract)
                    .map(UserJson::parserBaiduOcrToken)
                    .flatMap(this::postIdOcrAlt)
                    .map(ResponseMapper::extract)
                    .map(UserJson::parserIdInfo);
        } else {
            return Observable.create(UploadDocActivity::emitEmptyIdEntity);
        }
    }

    /**
     * Same steps as encodeIdImageBase64, used by the loadIdEntity chain.
     */
    private String encodeIdImageBase64Async(Integer value) throws Exception {
        String finalPath = idMedia.getAvailablePath();
        if (PictureMimeType.isContent(finalPath)) {
            Uri uri = Uri.parse(finalPath);
            finalPath = PictureFileUtils.getPath(getActivity(), uri);
        }
        Log.e(TAG, "finalPath:" + finalPath);
        idImageBase64 = ImageEncoder.encode(finalPath);

        Log.e(TAG, "IdImageBase64 length:" + (idImageBase64 == null ? 0 : idImageBase64.length()));
        return idImageBase64;
    }

    public final Observable<String> downloadAvatar(String studentPhotoUrl) {
        // Wraps the Glide callback download in an Observable that emits one path and completes.
        return Observable.create(observableEmitter -> fetchAvatarFile(studentPhotoUrl, observableEmitter));
    }

    public final Observable<Float> compareImages(String leftPath, String rightPath) {
        // If either image fails to encode, no request is sent and the score is 0.0.
        String leftBase64 = ImageEncoder.encode(leftPath);
        String rightBase64 = ImageEncoder.encode(rightPath);
        if (TextUtils.isEmpty(leftBase64) || TextUtils.isEmpty(rightBase64)) {
            return Observable.create(UploadDocActivity::emitZeroScore);
        }
        // Sends both images as JSON fields image1 and image2 and parses the returned similarity.
        return RetrofitClient.createService(FaceRecognitionApi.class)
                .getFaceMatchInfo(buildCompareBody(leftBase64, rightBase64))
                .map(ResponseMapper::extract)
                .map(UserJson::parserCompareResult);
    }

    /**
     * The file check runs when this method is called, not when the Observable is subscribed.
     */
    public final Observable<File> compressImage(File file) {
        ObservableOnSubscribe<File> source;
        if (file.isFile() && file.exists()) {
            Log.e(TAG, "压缩之前文件大小:" + (file.length() / 1024) + "k");
            source = observableEmitter -> compressFile(file, observableEmitter);
        } else {
            source = observableEmitter -> UploadDocActivity.emitFile(file, observableEmitter);
        }
        return Observable.create(source);
    }

    /**
     * The OCR request carries the image base64 and a fixed front card side in this map.
     */
    public final Map<String, String> buildOcrHeaders(String idImageBase64) {
        Map<String, String> headers = new HashMap<>();
        headers.put("image", StringUtils.orEmpty(idImageBase64));
        headers.put("id_card_side", "front");
        return headers;
    }

    @Override
    public void setupStatusBar() {
        // Sets a white status bar in colour mode.
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 0x70, true);
    }

    /**
     * A JSONException is only printed, and the body is still built from whatever fields were
     * added.
     */
    public final RequestBody buildCompareBody(String leftBase64, String rightBase64) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("image1", StringUtils.orEmpty(leftBase64));
            jsonObject.put("image2", StringUtils.orEmpty(rightBase64));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Collects the URLs, ID name and number set by earlier steps, plus the computed status and
     * similarity, with a fixed deviceType "2".
     */
    public final RequestBody buildVerifyBody(String imgStatus, String similarity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("headImgUrl", StringUtils.orEmpty(faceImageUrl));
            jsonObject.put("idCardImg", StringUtils.orEmpty(idImageUrl));
            jsonObject.put("imgStatus", StringUtils.orEmpty(imgStatus));
            jsonObject.put("idCard", StringUtils.orEmpty(idNumber));
            jsonObject.put("name", StringUtils.orEmpty(idName));
            jsonObject.put("deviceType", "2");
            jsonObject.put("similarity", StringUtils.orEmpty(similarity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }
}
