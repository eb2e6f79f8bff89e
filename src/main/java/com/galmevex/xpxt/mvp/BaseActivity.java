/*
 * Base screen for the MVP layer: onCreate registers this activity on the default EventBus, locks
 * orientation, then wires a presenter set by the subclass by handing it the shared
 * CompositeDisposable and initialising it from intent extras or restored state. The presenter is
 * added as a lifecycle observer and saves into the outgoing bundle. In onDestroy the disposable is
 * disposed and EventBus registration is removed. A posted ActivityFinish event closes the screen
 * unless shouldFinishOnEvent is overridden, and helpers cover toasts, view models, status bar
 * styling and a lazily built ActivityResultHelper.
 */
package com.galmevex.xpxt.mvp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import presenter.Presenter;

import com.galmevex.xpxt.helper.avoid.ActivityResultHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.statusbar.StatusBarUtils;
import io.reactivex.disposables.CompositeDisposable;

import org.greenrobot.eventbus.ThreadMode;

import com.brinenix.hf.xpxt.event.ActivityFinish;

/**
 * Activity基础类
 */
public class BaseActivity<V extends Presenter> extends FragmentActivity
{
    /**
     * Set by subclasses; while it is null every presenter step below is skipped.
     */
    public V presenter;
    public CompositeDisposable disposable;

    public boolean hasPresenter()
    {
        return presenter != null;
    }

    /**
     * Hook called from onCreate; its return value is not stored here, so a subclass must assign
     * presenter itself before attachDisposable and initPresenter run.
     */
    public V createPresenter()
    {
        return null;
    }

    public V getPresenter()
    {
        return presenter;
    }

    public ActivityResultHelper avoidHelper;

    /**
     * Built on the first call and reused for the rest of this activity's life.
     */
    public ActivityResultHelper getAvoidHelper()
    {
        if (avoidHelper == null)
            avoidHelper = new ActivityResultHelper(this);
        return avoidHelper;
    }

    /**
     * 除Android 8.0外锁定为竖屏
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void lockOrientation()
    {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // EventBus needs at least one @Subscribe method to register, and onEventMainThread below
        // supplies one for every subclass. Paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        lockOrientation();

        // 创建配套Presenter类
        createPresenter();

        attachDisposable();

        // A fresh launch (null savedInstanceState) initialises from the intent extras; a recreated
        // activity initialises from the bundle that saveState filled.
        initPresenter(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        Log.d("BaseActivity", "当前执行的Activity:" + this.getClass().getSimpleName());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Disposing cancels every subscription the presenter added through the shared container;
        // the field is nulled so a later getDisposable builds a new one.
        releaseDisposable();

        // 反注册
        EventBus.getDefault().unregister(this);
    }

    private void releaseDisposable()
    {
        if (disposable != null)
            disposable.dispose();
        disposable = null;
    }

    public void showToast(String message, int duration)
    {
        Toast.makeText(this, message, duration).show();
    }

    public void showToast(String message)
    {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public Activity getActivity()
    {
        return this;
    }

    public void onBackButtonClick(View view)
    {
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Presenter保存状态
        if (presenter != null)
            presenter.saveState(outState);
    }

    /**
     * Lazily created so the activity and its presenter share one container; returns a fresh one if
     * called after onDestroy released it.
     */
    public CompositeDisposable getDisposable()
    {
        if (disposable == null)
            disposable = new CompositeDisposable();
        return disposable;
    }

    @MainThread
    @NonNull
    public ViewModel createViewModel(@NonNull Class modelClass)
    {
        // Scoped to this activity's ViewModelStore, so repeated calls with the same class return
        // the same instance until the activity is finished.
        return new ViewModelProvider(this).get(modelClass);
    }

    /**
     * Does nothing unless presenter is already set, in which case the presenter never receives a
     * disposable.
     */
    public final void attachDisposable()
    {
        if (hasPresenter())
            getPresenter().setDisposable(getDisposable());
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // The status bar is restyled after every layout change, so an override of setupStatusBar
        // applies on each setContentView call.
        setupStatusBar();
    }

    public void setupStatusBar()
    {
        StatusBarUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    /**
     * 配置Presenter
     * @param savedInstanceState 保存状态
     */
    public final void initPresenter(Bundle savedInstanceState)
    {
        if (presenter != null)
        {
            // Observing the lifecycle lets the presenter receive lifecycle events, including
            // destruction.
            getLifecycle().addObserver(presenter);

            // 初始化配置
            presenter.init(savedInstanceState);

            // start runs right after init, still inside onCreate, whenever shouldStart allows it.
            if (presenter.shouldStart())
                presenter.start();
        }
    }

    /**
     * 收到事件时是否关闭当前界面
     * @return 若返回true，事件触发时关闭当前界面
     */
    public boolean shouldFinishOnEvent()
    {
        // Override and return false to keep this screen open when an ActivityFinish event is posted.
        return true;
    }

    /**
     * Delivered on the main thread, so finish runs on the UI thread whatever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivityFinish event)
    {
        if (shouldFinishOnEvent())
        {
            // 关闭当前的Activity
            finish();
        }
    }
}
