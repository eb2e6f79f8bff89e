/*
 * Shows the current user's profile: avatar, name, masked phone and ID number, school and driving
 * model. loadUserInfo chains two requests. It fetches the current user, copies it into the
 * app-wide user when someone is logged in, then fetches student info. When the chain finishes, the
 * views are redrawn from XPXTApp.getUserInfo(). statusView switches between loading, content and
 * an error whose retry calls loadUserInfo again. Tapping the avatar opens ChangeUserHeadActivity
 * and reloads on RESULT_OK.
 */
package com.galmevex.xpxt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.StatusView;

import app.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import app.api.UserApi;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.disposables.Disposable;

import com.brinenix.hf.xpxt.event.UserContentChangeEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;
import app.network.RetrofitClient;
import app.network.ResponseMapper;
import com.brinenix.hf.xpxt.net.json.user.UserJson;
import app.statusbar.StatusBarUtils;

/**
 * 用户信息页面
 */
public class UserInfoActivity extends BaseActivity {

    public ConstraintLayout headImageLayout;
    public CircleImageView userHeadImage;
    public TextView nameText;
    public TextView mobileText;
    public TextView idNumText;
    public TextView schoolText;
    public TextView drivingTypeText;
    public StatusView statusView;

    /**
     * Subscription of the running load chain, or null; set in onSubscribe and cleared by
     * disposeUserInfoRequest.
     */
    public Disposable userInfoDisposable;

    public static Intent createIntent(Context context) {
        return new Intent(context, UserInfoActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        headImageLayout = findViewById(R.id.head_image_layout);
        // A tap on the avatar area starts the head-image flow.
        headImageLayout.setOnClickListener(v -> pickHeadImage());
        userHeadImage = findViewById(R.id.user_head);
        nameText = findViewById(R.id.name);
        mobileText = findViewById(R.id.mobile);
        idNumText = findViewById(R.id.id_num);
        schoolText = findViewById(R.id.school);
        drivingTypeText = findViewById(R.id.driving_type);
        statusView = findViewById(R.id.status_view);

        loadUserInfo();
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeUserInfoRequest();
    }

    /** 选择头像，成功后重新加载用户信息 */
    public final void pickHeadImage() {
        // The result callback reloads only on RESULT_OK; a cancelled pick leaves the current view
        // as it is.
        getAvoidHelper().startForResult(
                ChangeUserHeadActivity.createIntent(this),
                (requestCode, resultCode, data) -> {
                    if (resultCode == RESULT_OK)
                        loadUserInfo();
                });
    }

    /** 加载用户信息 */
    public final void loadUserInfo() {
        // The previous chain is disposed first, so retries and reloads after an avatar change
        // never run two chains at once.
        disposeUserInfoRequest();
        statusView.showLoading();

        RetrofitClient.createService(UserApi.class)
                .getCurrentUser()
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .map(user -> {
                    // Runs on the main thread because of the preceding observeOn. It copies the
                    // account profile into the global user only when someone is logged in, posts a
                    // no-argument UserContentChangeEvent and passes the user through unchanged.
                    if (XPXTApp.isLoggedIn()) {
                        XPXTApp.getUserInfo().copyAccountProfile(user);
                        EventBus.getDefault().post(new UserContentChangeEvent());
                    }

                    return user;
                })
                .observeOn(Schedulers.io())
                .flatMap(user -> RetrofitClient.createService(UserApi.class).getStudentInfoDetail())
                .map(ResponseMapper::extract)
                .map(UserJson::parserStudentInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<User>(this) {
                    @Override
                    public void onNext(@NonNull User user) {
                        statusView.showContent();
                        // Redraws from XPXTApp.getUserInfo(), not from the User passed to onNext.
                        refreshUserView();
                        // A second event, this time built with false, follows the redraw.
                        EventBus.getDefault().post(new UserContentChangeEvent(false));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        userInfoDisposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Shows an error state whose tap restarts the whole two-request chain.
                        statusView.showError("加载失败", v -> loadUserInfo());
                    }
                });
    }

    /** 刷新用户信息显示 */
    public final void refreshUserView() {
        // Reads the global user rather than a passed value. Glide shows the default icon while
        // loading and again if the load fails.
        User user = XPXTApp.getUserInfo();
        Glide.with(getActivity())
                .load(user.getHeadImgUrl())
                .placeholder(R.drawable.icon_user_default)
                .error(R.drawable.icon_user_default)
                .into(userHeadImage);
        // The name goes through StringUtils.orDefault with "游客" as the fallback. Phone and ID
        // number are masked by StringUtils before display.
        nameText.setText(StringUtils.orDefault(user.getName(), "游客"));
        mobileText.setText(StringUtils.maskPhone(user.getMobile()));
        idNumText.setText(StringUtils.maskIdCard(user.getIdCard()));
        schoolText.setText(StringUtils.orEmpty(user.getDrivingSchoolName()));
        drivingTypeText.setText(StringUtils.orEmpty(user.getDrivingModel()));
    }

    /** 释放用户信息请求 */
    public final void disposeUserInfoRequest() {
        // Disposes only a live subscription, then nulls the field; repeated calls do nothing
        // further.
        if (userInfoDisposable != null && !userInfoDisposable.isDisposed())
            userInfoDisposable.dispose();
        userInfoDisposable = null;
    }
}
