/*
 * Shows the signed-in learner's profile page: avatar, name, licence model, driving school and
 * three learning-time counters, plus rows that open other screens. Once the activity exists it
 * fills the views from the app-wide user held by XPXTApp and from the UserManager view model. It
 * then starts two network requests. One refreshes the account fields (avatar, name) and the other
 * the driving fields (school, model), and each merges into that same shared user before the
 * matching views are redrawn. The account request is tracked in requestDisposable so onResume
 * refetches only when none is in flight, and a separate saveDisposable guards the delayed log-save
 * action.
 */
package com.galmevex.xpxt.activity.homefragment;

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

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.ChangeUserHeadActivity;
import com.galmevex.xpxt.activity.MessageListActivity;
import com.galmevex.xpxt.activity.SettingActivity;
import com.galmevex.xpxt.activity.UserInfoActivity;
import com.galmevex.xpxt.activity.drivertype.DriverTypeListActivity;
import com.galmevex.xpxt.activity.errorquestions.ErrorQuestionListActivity;
import com.galmevex.xpxt.activity.facereserve.FaceReserveOrderListActivity;
import com.galmevex.xpxt.activity.favorite.FavoriteListActivity;
import com.galmevex.xpxt.activity.myexam.MyExamListActivity;
import com.galmevex.xpxt.activity.teachinglog.TeachingLogActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.mvp.BaseFragment;

import app.network.RetrofitClient;
import app.api.UserApi;
import app.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

import com.brinenix.hf.xpxt.activity.homefragment.IHomeBaseFragment;

import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

import manager.UserManager;

import com.brinenix.hf.xpxt.event.UserContentChangeEvent;

import app.crashlog.LogHelper;
import com.brinenix.hf.xpxt.dialog.LoadingDialog;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import app.statusbar.StatusBarUtils;
import com.brinenix.hf.xpxt.net.json.user.UserJson;

public class MeFragment extends BaseFragment implements IHomeBaseFragment, View.OnClickListener {
    public CircleImageView avatar;
    public TextView nickName;
    public TextView carTypeText;
    public TextView drivingSchoolText;
    public TextView learnTime1;
    public TextView learnTime2;
    public TextView learnTime3;
    public RelativeLayout messageLayout;
    /**
     * Set in onActivityCreated; updateLearnTimes reads it, so that method must not run before the
     * view model exists.
     */
    public UserManager userManager;
    /**
     * Handle of the account request started by fetchUserInfo; null means none is tracked, which
     * onResume checks before fetching again.
     */
    public Disposable requestDisposable;
    /**
     * Non-null and not disposed while a log save is pending; onClick uses it to ignore repeated
     * taps on the save row.
     */
    public Disposable saveDisposable;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These eight views are kept in fields; the rows below only need a listener, and every one
        // of them routes to onClick, which tells them apart by view id.
        avatar = view.findViewById(R.id.user_icon);
        nickName = view.findViewById(R.id.user_nick);
        carTypeText = view.findViewById(R.id.cer_type);
        drivingSchoolText = view.findViewById(R.id.cer_type_jx);
        learnTime1 = view.findViewById(R.id.learn_time1);
        learnTime2 = view.findViewById(R.id.learn_time2);
        learnTime3 = view.findViewById(R.id.learn_time3);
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


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model must exist before the update calls, since updateLearnTimes reads it; the
        // three update calls draw whatever the cached user holds now, so the page is filled before
        // either request returns.
        this.userManager = (UserManager) createViewModel(UserManager.class);
        updateAvatarAndNick();
        updateCertTexts();
        updateLearnTimes();
        fetchUserInfo();
        subscribeUserUpdates();

    }

    @Override
    public void onResume() {
        super.onResume();
        // fetchUserInfo stores the handle in onSubscribe and clears it on success or error, so a
        // request still running from onActivityCreated is not duplicated on the first resume,
        // while later resumes fetch again because the handle is null.
        if (requestDisposable == null || requestDisposable.isDisposed()) {
            fetchUserInfo();
        }
    }

    public final void subscribeUserUpdates() {
        // Added to the fragment's getDisposable() container rather than to requestDisposable, so
        // disposeRequest and onResume never cancel or repeat this request; it runs once per
        // onActivityCreated.
        getDisposable().add(RetrofitClient.createService(UserApi.class)
                .getStudentInfoDetail()
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(UserJson::parserStudentInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .map(user -> {
                    // The merge runs on the main thread because observeOn comes before this map;
                    // when no user is logged in the parsed user passes on unmerged and
                    // updateCertTexts, which reads only the shared user, changes nothing.
                    if (XPXTApp.isLoggedIn()) {
                        // Only the driving part is copied here, while fetchUserInfo copies the
                        // account part into the same object; the change is then announced through
                        // EventBus.
                        XPXTApp.getUserInfo().copyDrivingProfile(user);
                        EventBus.getDefault().post(new UserContentChangeEvent(true));
                    }
                    return user;
                })
                .subscribe(this::onUserLoaded, Throwable::printStackTrace)
        );
    }

    /**
     * The parsed user is not used; updateCertTexts reads the merged copy from XPXTApp instead.
     */
    private void onUserLoaded(User user) throws Exception {
        updateCertTexts();
    }

    public final void fetchUserInfo() {
        // Cancels any earlier account request first, so at most one is tracked in
        // requestDisposable at a time.
        disposeRequest();
        RetrofitClient.createService(UserApi.class)
                .getCurrentUser()
                .subscribeOn(Schedulers.io())
                .map(ResponseMapper::extract)
                .map(UserJson::parserUserInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<User>(getActivity(), false) {
                    @Override
                    public void onNext(@NonNull User user) {
                        // Clearing the handle on success marks the request as finished, which lets
                        // the next onResume fetch again.
                        MeFragment.this.disposeRequest();
                        //update account
                        if (XPXTApp.isLoggedIn()) {
                            XPXTApp.getUserInfo().copyAccountProfile(user);
                        }
                        MeFragment.this.updateAvatarAndNick();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        MeFragment.this.disposeRequest();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stores the handle as soon as the subscription starts, so disposeRequest
                        // and onResume can see and cancel this request.
                        MeFragment.this.requestDisposable = d;
                    }

                });

    }

    @Override
    public void onDestroyView() {
        // Cancels an unfinished account request before the views go away, so onNext does not run
        // against the views of a destroyed layout.
        disposeRequest();
        super.onDestroyView();
    }

    public final void disposeRequest() {
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        // Reset to null even after disposal, because onResume treats null as no request being
        // tracked.
        requestDisposable = null;
    }

    public final void updateLearnTimes() {
        // Without a learn record each counter shows "0"; otherwise each value is turned into text
        // with String.valueOf, so 125 becomes "125".
        if (userManager.getLearnRecord() == null) {
            this.learnTime1.setText("0");
            this.learnTime2.setText("0");
            this.learnTime3.setText("0");
        } else {
            this.learnTime1.setText(String.valueOf(userManager.getLearnRecord().getLearnTime1()));
            this.learnTime2.setText(String.valueOf(userManager.getLearnRecord().getLearnTime2()));
            this.learnTime3.setText(String.valueOf(userManager.getLearnRecord().getLearnTime3()));
        }

    }

    @SuppressLint("SetTextI18n")
    public final void updateCertTexts() {
        // Nothing is changed when no user is logged in, so both texts keep what they showed
        // before.
        if (XPXTApp.isLoggedIn()) {
            // The school name follows its label only when it is neither empty nor the literal
            // string "null" in any letter case: "NULL" or "" yields just the label, while any
            // other name is appended as is.
            User user = XPXTApp.getUserInfo();
            //驾校
            this.drivingSchoolText.setText("驾校：" + (TextUtils.isEmpty(user.getDrivingSchoolName()) ? "" :
                     ("null".equalsIgnoreCase(user.getDrivingSchoolName()) ? "" : user.getDrivingSchoolName())));
            //驾照
            if (!TextUtils.isEmpty(user.getDrivingModel())) {
                // The model is appended to its label; an empty or null model leaves just the
                // label.
                this.carTypeText.setText("车型：" + user.getDrivingModel());
            } else {
                this.carTypeText.setText("车型：");
            }
        }
    }

    public final void updateAvatarAndNick() {
        // When logged in, Glide loads the head image URL into the avatar and shows the default
        // icon while loading or on failure; a user with an empty name gets the same fixed text as
        // a logged-out visitor, otherwise the name follows its label.
        if (XPXTApp.isLoggedIn()) {
            //update avatar
            User user = XPXTApp.getUserInfo();
            Glide.with(MeFragment.this.getActivity())
                    .load(user.getHeadImgUrl())
                    .placeholder(R.drawable.icon_user_default)
                    .error(R.drawable.icon_user_default)
                    .into(avatar);
            //update userName
            nickName.setText(TextUtils.isEmpty(user.getName()) ? "游客" : "姓名：" + user.getName());
        } else {
            this.avatar.setImageResource(R.drawable.icon_user_default);
            this.nickName.setText("游客");
        }
    }

    @Override
    public void onFragmentSelected(String key) {
        // Called when this tab becomes the selected home page; it passes false to
        // setLightStatusBar, unlike the news and service tabs, which pass true.
        StatusBarUtils.setLightStatusBar(getActivity(), false);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each navigation case only picks an intent and breaks to the shared startActivity call;
        // the log-save and default cases return early, so startActivity is never reached with a
        // null intent.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.user_icon:
            case R.id.user_nick:
            case R.id.cer_type:
                intent = UserInfoActivity.createIntent(getActivity());
                break;
            case R.id.setting_icon:
                intent = SettingActivity.createIntent(getActivity());
                break;
            case R.id.faces:
                intent = ChangeUserHeadActivity.createIntent(getActivity());
                break;
            case R.id.teacher_log:
                intent = TeachingLogActivity.createIntent(getActivity());
                break;
            case R.id.error_list:
                intent = ErrorQuestionListActivity.createIntent(getActivity());
                break;
            case R.id.like:
                intent = FavoriteListActivity.createIntent(getActivity());
                break;
            case R.id.kaoshi:
                intent = MyExamListActivity.createIntent(getActivity());
                break;
            case R.id.yuyue:
                intent = FaceReserveOrderListActivity.createIntent(getActivity());
                break;
            case R.id.change:
                intent = DriverTypeListActivity.createIntent(getActivity());
                break;
            case R.id.re_message:
                intent = MessageListActivity.newIntent(getActivity());
                break;
            case R.id.app_log:
                LoadingDialog.build(getActivity())
                        .show("正在保存").setCancelable(false);
                // A tap while a save is still pending stops here, so only one delayed save runs at
                // a time.
                if (saveDisposable != null && !saveDisposable.isDisposed()) {
                    return;
                }
                // Waits 3 * 1000 = 3000 ms, runs LogHelper.writeToFile, then dismisses the dialog on
                // the main thread.
                Observable.just(1)
                        .delay(3 * 1000, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .map(integer -> {
                            // Runs off the main thread after the delay, before observeOn switches
                            // back for the dialog work.
                            LogHelper.getInstance().writeToFile();
                            return integer;
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ObserverAdapter<Integer>() {

                            @Override
                            public void onNext(@Nullable Integer integer) {
                                // Success and failure both dismiss the dialog and clear
                                // saveDisposable, so the next tap can start another save.
                                LoadingDialog.dis();
                                if (saveDisposable != null && !saveDisposable.isDisposed()) {
                                    saveDisposable.dispose();
                                }
                                saveDisposable = null;
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                LoadingDialog.dis();
                                if (saveDisposable != null && !saveDisposable.isDisposed()) {
                                    saveDisposable.dispose();
                                }
                                saveDisposable = null;
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                saveDisposable = d;
                            }
                        });
                return;
            default:
                return;
        }
        startActivity(intent);
    }

}
