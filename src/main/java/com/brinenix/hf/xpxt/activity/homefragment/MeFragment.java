/*
 * Shows the user's profile screen: avatar, name, driving school, car type, three learning-time
 * counters, and entries that open other screens. Once the activity exists, it first paints from
 * the cached app user and the view model, then fetches user info and license info from the server.
 * Each response is merged into the cached user, and the matching views are repainted. The user
 * request is tracked in userDisposable, so onResume refetches only when no request is live, and
 * onDestroyView cancels it. A delayed background save runs behind a dialog, and a second
 * Disposable field keeps repeated taps from starting parallel saves.
 */
package com.brinenix.hf.xpxt.activity.homefragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.ChangeUserHeadActivity;
import com.brinenix.hf.xpxt.activity.MessageListActivity;
import com.brinenix.hf.xpxt.activity.SettingActivity;
import com.brinenix.hf.xpxt.activity.UserInfoActivity;
import com.brinenix.hf.xpxt.activity.drivertype.DriverTypeListActivity;
import com.brinenix.hf.xpxt.activity.errorquestions.ErrorQuestionListActivity;
import com.brinenix.hf.xpxt.activity.facereserve.FaceReserveOrderListActivity;
import com.brinenix.hf.xpxt.activity.favorite.FavoriteListActivity;
import com.brinenix.hf.xpxt.activity.myexam.MyExamListActivity;
import com.brinenix.hf.xpxt.activity.teachinglog.TeachingLogActivity;
import com.brinenix.hf.xpxt.application.XPXTApp;
import com.brinenix.hf.xpxt.model.User;
import com.brinenix.hf.xpxt.mvp.BaseFragment;

import com.bumptech.glide.Glide;
import d.j.a.a.a.c2.ToastView;
import d.j.a.a.d.LoadingDialog;
import d.j.a.a.e.UserEvent;
import d.j.a.a.g.StringUtils;
import d.j.a.a.g.b0.StatusBarUtils;
import d.j.a.a.g.x.LoadingManager;
import d.j.a.a.g.z.ProgressObserver;
import d.j.a.a.h.f.UserViewModel;
import d.j.a.a.j.ApiClient;
import d.j.a.a.j.c.UserApi;
import d.j.a.a.j.h.ResponseMapper;
import d.j.a.a.j.h.o.UserMapper;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

public class MeFragment extends BaseFragment implements ToastView, View.OnClickListener {
    public CircleImageView avatarView;
    public TextView nickNameView;
    public TextView carTypeView;
    public TextView drivingSchoolView;
    public TextView learnTimeOneView;
    public TextView learnTimeTwoView;
    public TextView learnTimeThreeView;
    public RelativeLayout messageLayout;

    /**
     * Non-null only while a user-info request is in flight; disposeUserRequest resets it, and
     * onResume treats null or disposed as the signal to fetch again.
     */
    public Disposable userDisposable;
    /**
     * Set in onSubscribe of the delayed save and reset to null in onNext or onError; while it is
     * live, further taps on the save entry return before subscribing.
     */
    public Disposable actionDisposable;

    /**
     * Assigned in onActivityCreated; updateLearnStats dereferences it, so that method must not run
     * earlier.
     */
    public UserViewModel userViewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }


    /**
     * Avatar, name and car type all get this listener and open the same screen in onClick.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = view.findViewById(R.id.user_icon);
        nickNameView = view.findViewById(R.id.user_nick);
        carTypeView = view.findViewById(R.id.cer_type);
        drivingSchoolView = view.findViewById(R.id.cer_type_jx);
        learnTimeOneView = view.findViewById(R.id.learn_time1);
        learnTimeTwoView = view.findViewById(R.id.learn_time2);
        learnTimeThreeView = view.findViewById(R.id.learn_time3);
        messageLayout = view.findViewById(R.id.re_message);


        view.findViewById(R.id.user_icon).setOnClickListener(this);
        view.findViewById(R.id.user_nick).setOnClickListener(this);
        view.findViewById(R.id.cer_type).setOnClickListener(this);

        view.findViewById(R.id.setting_icon).setOnClickListener(this);
        view.findViewById(R.id.faces).setOnClickListener(this);


        view.findViewById(R.id.teacher_log).setOnClickListener(this);
        view.findViewById(R.id.error_list).setOnClickListener(this);
        view.findViewById(R.id.like).setOnClickListener(this);
        view.findViewById(R.id.kaoshi).setOnClickListener(this);
        view.findViewById(R.id.yuyue).setOnClickListener(this);
        view.findViewById(R.id.change).setOnClickListener(this);
        view.findViewById(R.id.re_message).setOnClickListener(this);
        view.findViewById(R.id.app_log).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetched before the three update calls below because updateLearnStats reads it.
        userViewModel = getViewModel(UserViewModel.class);

        // Paints cached state at once so the screen is filled while the requests run; each
        // response repaints its own views later.
        updateAvatarAndName();
        updateLicenseInfo();
        updateLearnStats();

        // onSubscribe fires synchronously inside subscribe, so userDisposable is already set when
        // onResume runs next, and the fetch is not doubled.
        loadUserInfo();
        requestLicenseInfo();
    }

    /**
     * Navigation branches only choose an intent, and the single start after the switch launches
     * it; the save branch and unknown ids leave it null, so nothing starts.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Intent intent = null;
        int id = v.getId();
        switch (id) {
            case R.id.cer_type:
            case R.id.user_icon:
            case R.id.user_nick:
                intent = UserInfoActivity.createIntent(getActivity());
                break;
            case R.id.kaoshi:
                intent = MyExamListActivity.createIntent(getActivity());
                break;
            case R.id.like:
                intent = FavoriteListActivity.newIntent(getActivity());
                break;
            case R.id.teacher_log:
                intent = TeachingLogActivity.newIntent(getActivity());
                break;
            case R.id.faces:
                intent = ChangeUserHeadActivity.createIntent(getActivity());
                break;
            case R.id.setting_icon:
                intent = SettingActivity.createIntent(getActivity());
                break;
            case R.id.error_list:
                intent = ErrorQuestionListActivity.newIntent(getActivity());
                break;
            case R.id.yuyue:
                intent = FaceReserveOrderListActivity.createIntent(getActivity());
                break;
            case R.id.change:
                intent = DriverTypeListActivity.newIntent(getActivity());
                break;
            case R.id.re_message:
                intent = MessageListActivity.createIntent(getActivity());
                break;
            case R.id.app_log:
                // The dialog is shown before the guard, so a tap during a running save shows it
                // again; the pending save's onNext or onError dismisses it.
                LoadingDialog.with(getActivity()).show("正在保存").setCancelable(false);
                if (actionDisposable != null && !actionDisposable.isDisposed()) {
                    return;
                }
                // Emits one value after 3000 ms, runs LoadingManager.save off the main thread, and
                // then hops back to the main thread to dismiss the dialog.
                Observable.just(1)
                        .delay(3000L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .map(integer -> {
                            LoadingManager.getInstance().save();
                            return integer;
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ProgressObserver<Integer>() {
                            @Override
                            public void onNext(@Nullable Integer integer) {
                                // 隐藏保存对话框
                                LoadingDialog.dismiss();
                                // Clearing the field here lets the next tap pass the guard and
                                // start a new save.
                                if (actionDisposable != null && !actionDisposable.isDisposed()) {
                                    actionDisposable.dispose();
                                }
                                actionDisposable = null;
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // 隐藏保存对话框
                                LoadingDialog.dismiss();

                                if (actionDisposable != null && !actionDisposable.isDisposed()) {
                                    actionDisposable.dispose();
                                }
                                actionDisposable = null;
                            }

                            @Override
                            public void onSubscribe(Disposable disposable) {
                                // Stored during subscribe itself, so a tap arriving within the
                                // 3000 ms delay already sees a live Disposable and returns.
                                actionDisposable = disposable;
                            }
                        });
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Checks and parses the response on the io thread, then merges it into the app user on the
     * main thread; if not logged in, the merge and event are skipped and only the repaint runs.
     */
    public final void requestLicenseInfo() {
        final Disposable disposable = ApiClient.create(UserApi.class).getLicenseInfo()
                .subscribeOn(Schedulers.io())
                // 处理网络异常
                .map(ResponseMapper::checkResponse)
                // 解析数据
                .map(UserMapper::parseLicenseInfo)
                .observeOn(AndroidSchedulers.mainThread())
                // 更新登录用户信息并发送事件
                .map(user -> {
                    if (XPXTApp.isLogin()) {
                        XPXTApp.getUser().mergeLicenseInfo(user);
                        // Tells other subscribers that the shared user object changed, since the
                        // merge mutates it in place.
                        EventBus.getDefault().post(new UserEvent(true));
                    }
                    return user;
                })
                .subscribe(this::onUserInfoLoaded, Throwable::printStackTrace);
        getDisposables().add(disposable);
    }

    /**
     * The parameter is ignored: the merge already happened upstream, so this just repaints from
     * the app-wide user.
     */
    private void onUserInfoLoaded(User user) throws Exception {
        updateLicenseInfo();
    }

    /**
     * Refetches user info on every resume unless a fetch is still outstanding.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (userDisposable == null || userDisposable.isDisposed()) {
            loadUserInfo();
        }
    }

    /**
     * Cancels any in-flight request first, so only one response can reach the views.
     */
    public final void loadUserInfo() {
        disposeUserRequest();
        final Observable<User> observable = ApiClient.create(UserApi.class).getUserInfo()
                .subscribeOn(Schedulers.io())
                // 处理网络异常
                .map(ResponseMapper::checkResponse)
                // 解析数据
                .map(UserMapper::parseUserInfo)
                .observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(new ProgressObserver<User>(getActivity(), false) {
            @Override
            public void onNext(@NonNull User user) {
                // Resetting the field lets the next onResume fetch again.
                disposeUserRequest();
                // 更新存储的用户信息
                if (XPXTApp.isLogin()) {
                    XPXTApp.getUser().mergeUserInfo(user);
                }
                // 刷新用户信息
                updateAvatarAndName();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Also cleared on failure, so the next resume retries.
                disposeUserRequest();
            }

            @Override
            public void onSubscribe(@NonNull Disposable disposable) {
                userDisposable = disposable;
            }
        });
    }

    /**
     * With no stats, all three counters show 0; otherwise each shows its own learn time as a plain
     * number.
     */
    public final void updateLearnStats() {
        if (userViewModel.getLearnStats() == null) {
            learnTimeOneView.setText(String.valueOf(0));
            learnTimeTwoView.setText(String.valueOf(0));
            learnTimeThreeView.setText(String.valueOf(0));
        } else {
            learnTimeOneView.setText(String.valueOf(userViewModel.getLearnStats().getFirstLearnTime()));
            learnTimeTwoView.setText(String.valueOf(userViewModel.getLearnStats().getSecondLearnTime()));
            learnTimeThreeView.setText(String.valueOf(userViewModel.getLearnStats().getThirdLearnTime()));
        }
    }

    /**
     * When logged out, the texts are left unchanged. The driving school also treats the literal
     * text "null", in any case, as empty and shows only the label; car type checks only for empty.
     */
    @SuppressLint("SetTextI18n")
    public final void updateLicenseInfo() {
        if (XPXTApp.isLogin()) {
            final User user = XPXTApp.getUser();
            if (!TextUtils.isEmpty(user.getDrivingSchool()) && !"null".equalsIgnoreCase(user.getDrivingSchool())) {
                drivingSchoolView.setText("驾校：" + user.getDrivingSchool());
            } else {
                drivingSchoolView.setText("驾校：");
            }
            if (!TextUtils.isEmpty(user.getCarType())) {
                carTypeView.setText("车型：" + user.getCarType());
            } else {
                carTypeView.setText("车型：");
            }
        }
    }

    /**
     * Glide uses the default icon as both placeholder and error image, so a missing or failing
     * avatar URL still shows it. An empty name shows the guest label without the name prefix.
     */
    public final void updateAvatarAndName() {
        if (XPXTApp.isLogin()) {
            final User user = XPXTApp.getUser();
            Glide.with(getActivity())
                    .load(user.getAvatar())
                    .placeholder(R.drawable.icon_user_default)
                    .error(R.drawable.icon_user_default)
                    .into(avatarView);
            nickNameView.setText(TextUtils.isEmpty(user.getName()) ? "游客" : "姓名：" + user.getName());
        } else {
            avatarView.setImageResource(R.drawable.icon_user_default);
            nickNameView.setText("游客");
        }
    }

    /**
     * Can be called repeatedly; the field always ends up null.
     */
    public final void disposeUserRequest() {
        if (userDisposable != null && !userDisposable.isDisposed()) {
            userDisposable.dispose();
        }
        userDisposable = null;
    }


    /**
     * Cancelling before the view is torn down keeps a late onNext from writing into released
     * views.
     */
    @Override
    public void onDestroyView() {
        disposeUserRequest();
        super.onDestroyView();
    }

    /**
     * Ignores msg and only calls StatusBarUtils.setDarkMode with false; the other two tabs pass
     * true.
     */
    @Override
    public void showToast(String msg) {
        StatusBarUtils.setDarkMode(getActivity(), false);
    }
}
