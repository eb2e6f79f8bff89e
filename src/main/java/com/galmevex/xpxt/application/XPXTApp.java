/*
 * Sets up process-wide state when the app starts and holds the current user for the rest of the
 * app. onCreate stores the instance, creates the user LiveData and installs an RxJava error
 * handler in every process. Only the main process, whose name equals the package name, goes on to
 * install crash handling, lifecycle and font-scale callbacks and the task scheduler. It then
 * starts a background pass that reloads the cached user and, once privacy consent is recorded,
 * initializes the X5 web engine and XUpdate. The static getters return null until onCreate has
 * run.
 */
package com.galmevex.xpxt.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDex;

import app.cache.FontSizeCache;
import app.cache.UserCache;
import app.crashlog.CrashHandler;
import app.lifecycle.ActivityLifecycleTracker;
import app.taskqueue.TaskScheduler;
import app.update.FileDownloader;
import app.util.PrivacyPrefs;
import app.util.SystemUtils;

import com.galmevex.xpxt.model.Config;
import com.galmevex.xpxt.model.User;
import com.tencent.smtt.sdk.QbSdk;

import com.xuexiang.xupdate.XUpdate;

import java.util.HashMap;

import io.reactivex.Observable;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.disposables.Disposable;

public class XPXTApp extends Application {

    /**
     * Monitor held while loadSavedUser reads the cached user into currentUser.
     */
    public final static Object lock = new Object();

    public static final Config config = new Config();

    @Keep
    private static XPXTApp mContext;

    /**
     * Null until onCreate creates it, so updateUser with notify true must not run earlier.
     * volatile makes the reference written on the main thread visible to other threads.
     */
    public volatile static MutableLiveData<User> userLiveData;
    /**
     * Written by loadSavedUser on the background init thread and by updateUser. volatile lets
     * readers on any thread see the latest reference.
     */
    public volatile static User currentUser;

    /**
     * Set through setCurrentActivity by ActivityLifecycleTracker, which is registered only in the
     * main process.
     */
    public Activity currentActivity;
    /**
     * Starts true in onCreate and is then toggled by the tracker's background and foreground
     * callbacks.
     */
    public boolean appForeground = false;

    public static XPXTApp getApp() {
        return mContext;
    }

    public static Config getConfig() {
        return config;
    }

    public static XPXTApp getAppContext() {
        return mContext;
    }

    public static User getUserInfo() {
        return currentUser;
    }

    /**
     * False while no user is loaded, which includes the time before the background restore has
     * finished.
     */
    public static boolean isLoggedIn() {
        return currentUser != null
                && currentUser.isLoggedIn();
    }

    private void onAppBackground() {
        appForeground = false;
    }

    private void onAppForeground() {
        appForeground = true;
    }

    private void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public static void setUser(final User user) {
        updateUser(user, true);
    }

    /**
     * Replaces the current user, persists it through UserCache and, when notify is true, pushes it
     * to userLiveData observers. setValue is the LiveData main-thread setter, so notifying calls
     * must come from the main thread. setUser is the notifying form of this call.
     */
    public static void updateUser(final User user, boolean notify) {
        currentUser = user;
        UserCache.saveUser(user);
        if (notify) {
            userLiveData.setValue(currentUser);
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // load on older platforms.
        MultiDex.install(base);
        SystemUtils.stopFinalizerWatchdog();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("XPXTApp", "XPXTApp onCreate");
        mContext = this;
        appForeground = true;
        userLiveData = new MutableLiveData();
        // Without a handler, RxJava sends undeliverable errors to the thread's uncaught-exception
        // handler, which crashes the process. Here they are only printed.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(Throwable::printStackTrace);
        String processName = SystemUtils.getProcessName(getApplicationContext());
        String packageName = getPackageName();
        Log.d("XPXTApp", String.format("process name:%s,pkg name:%s", processName, packageName));
        // Every process of the app runs onCreate, so setup is limited to the main process. If
        // getProcessName returns null, equalsIgnoreCase is false and nothing further is
        // initialized.
        if (packageName.equalsIgnoreCase(processName)) {
            initComponents();
            startDelayedInit();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e("XPXTApp", "XPXTApp onTerminate");
    }

    public final void initComponents() {
        CrashHandler.getInstance().init(this);
        registerFontScaleCallbacks();
        // API 28 is the first level that restricts non-SDK interface access, so the warning exists
        // only from there on.
        if (Build.VERSION.SDK_INT >= 28) {
            SystemUtils.disableHiddenApiWarning();
        }
        // These callbacks are what keep appForeground and currentActivity up to date.
        ActivityLifecycleTracker.register(this,
                this::onAppBackground,
                this::onAppForeground,
                this::setCurrentActivity);
        TaskScheduler.getInstance().start();
    }

    public final void registerFontScaleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Compares the application's configuration, not the activity's, with the stored
                // scale. The callback runs from the activity's super.onCreate, so layouts inflated
                // afterwards use the stored scale.
                float systemFontScale = XPXTApp.this.getResources().getConfiguration().fontScale;
                float userSetFontScale = FontSizeCache.getFontSizeScale(XPXTApp.getApp());
                Log.e("XPXTApp", "systemFontScale:" + systemFontScale + ",userSetFontScale:" + userSetFontScale);
                // Exact float comparison. With a system scale of 1.0 and a stored 1.3, the
                // activity's resources are updated to 1.3; equal values leave them untouched.
                if (systemFontScale != userSetFontScale) {
                    Resources res = activity.getResources();
                    Configuration config = res.getConfiguration();
                    config.fontScale = userSetFontScale;
                    activity.createConfigurationContext(config);
                    res.updateConfiguration(config, res.getDisplayMetrics());
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public final void startDelayedInit() {
        // One item emitted on a fresh thread moves user restore and web engine setup off the main
        // thread. onSubscribe always arrives before onNext, so disposable is set by the time
        // onNext disposes it.
        Observable.just(1)
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .subscribe(new ObserverAdapter<Integer>() {

                    public Disposable disposable;

                    @Override
                    public void onNext(@NonNull Integer result) {
                        disposable.dispose();
                        // Runs on the background thread, so activities can start before
                        // currentUser is restored, and isLoggedIn can briefly return false.
                        restoreUser(XPXTApp.this);
                        initWebEngine();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        disposable.dispose();
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }
                });
    }

    public void initWebEngine() {
        // Without recorded consent, neither X5 nor XUpdate is set up in this process run.
        if (PrivacyPrefs.isAgreed()) {
            HashMap<String, Object> map = new HashMap();
            map.put("use_speedy_classloader", true);
            map.put("use_dexloader_service", true);
            QbSdk.initTbsSettings(map);
            // X5 initialization is asynchronous; onCoreInitFinished logs when the core is ready,
            // and the view callback ignores its result.
            QbSdk.initX5Environment(getAppContext(), new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {
                    Log.d("XPXTApp", "腾讯x5运行环境加载完成");
                }

                @Override
                public void onViewInitFinished(boolean b) {

                }
            });
            // XUpdate is set to download over any network, not install silently, and fetch through
            // FileDownloader.
            XUpdate.get()
                    .debug(true)
                    .isWifiOnly(false)
                    .supportSilentInstall(false)
                    .setIUpdateHttpService(new FileDownloader())
                    .init(this);
        }
    }

    public final void loadSavedUser() {
        synchronized (lock) {
            currentUser = UserCache.getUser();
        }
    }

    /**
     * Static entry point used by startDelayedInit. Because it takes the lock in loadSavedUser,
     * concurrent restores do not interleave.
     */
    public static void restoreUser(XPXTApp app) {
        app.loadSavedUser();
    }
}
