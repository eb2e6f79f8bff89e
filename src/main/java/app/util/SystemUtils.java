/*
 * Gathers static Android helpers for intents, package and process queries, keyboard and view
 * tweaks, and two reflection-based changes to hidden framework internals. The methods share no
 * state; where no context is passed in, they use the application context from XPXTApp. Most of
 * them catch their own exceptions, so failures show up only as logs or default return values.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.application.XPXTApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 描述： 系统工具类
 */
public class SystemUtils {

    /**
     * dialPhone
     *
     * @param ctx c
     * @param phone p
     */
    public static void dialPhone(Context ctx, String phone){
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call. Any failure, such as no activity to handle the intent, is printed and ignored.
        try{
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            ctx.startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * isPackageInstalled
     *
     * @param context a
     * @param packageName p
     * @return true/false
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // An empty or null name returns false without querying the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Only the exception matters: NameNotFoundException gives false, and any other outcome
            // gives true. The flag also counts uninstalled packages whose data was kept as
            // installed.
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * disableHiddenApiWarning
     */
    public static void disableHiddenApiWarning(){
        // 系统创建 Package 提示
        try {
            // Looks up the hidden PackageParser$Package class and its String constructor and makes
            // the constructor accessible, without creating an instance; failures are printed.
            Class<?> packageParserClass = Class
                    .forName("android.content.pm.PackageParser$Package");
            Constructor<?> packageParserConstructor = packageParserClass
                    .getDeclaredConstructor(String.class);
            packageParserConstructor.setAccessible(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 系统弹框提示
        try {
            // Gets the current ActivityThread through its static method and sets its
            // mHiddenApiWarningShown field to true, so the framework treats the hidden-API warning
            // as already shown. Errors here are swallowed silently.
            Class<?> activityThreadClass = Class
                    .forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass
                    .getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object activityThread = currentActivityThreadMethod.invoke(null);
            Field mHiddenApiWarningShown = activityThreadClass
                    .getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
        }
    }

    /**
     * stopFinalizerWatchdog
     */
    public static void stopFinalizerWatchdog(){
        try {
            // Does nothing unless RomUtils reports a Vivo device; the check result is logged
            // first.
            Log.d("Helper", "isVivo = " + RomUtils.isVivo());
            if (!RomUtils.isVivo()) {
                return;
            }

            // Reads the watchdog daemon singleton from its static INSTANCE field.
            Class clazz = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Field field = clazz.getDeclaredField("INSTANCE");
            field.setAccessible(true);
            Object object = field.get(null);
            try {
                // First tries to null the thread field on the daemon's superclass; if that throws,
                // it falls back to invoking the superclass stop method. Each step logs its own
                // failure.
                Field threadField = clazz.getSuperclass().getDeclaredField("thread");
                threadField.setAccessible(true);
                threadField.set(object, null);
            }catch (Throwable t2){
                Log.e("Helper", "stopWatchDog, set null occur error:" + t2);
                t2.printStackTrace();

                try{
                    Method stopMethod = clazz.getSuperclass().getDeclaredMethod("stop", new Class[0]);
                    stopMethod.setAccessible(true);
                    stopMethod.invoke(object, new Object[0]);
                }catch (Throwable t3){
                    Log.e("Helper", "stopWatchDog, stop occur error:" + t3);
                    t3.printStackTrace();
                }
            }
        }catch (Throwable t){
            Log.e("Helper", "stopWatchDog, get object occur error:" + t);
            t.printStackTrace();
        }
    }

    /**
     * 获取当前版本名
     *
     * @return 返回versionName
     */
    public static String getVersionName() {
        // Stays an empty string if the package lookup fails.
        String versionName = "";
        try {
            PackageInfo packageInfo = XPXTApp.getAppContext()
                    .getPackageManager()
                    .getPackageInfo(XPXTApp.getAppContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * getProcessName
     *
     * @param context c
     * @return 进程包名
     */
    public static String getProcessName(Context context){
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the current pid against the running processes; if none matches, it returns the
        // package name, which is the default name of the main process.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return XPXTApp.getAppContext().getPackageName();
    }

    /**
     * 隐藏键盘
     *
     * @param context
     * @param window
     */
    public static void hideKeyboard(Context context, Window window) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window, the focused view and the window token may each be null, and any null leaves
        // the keyboard as it is.
        if (null != window) {
            View view = window.getCurrentFocus();
            if (null != view) {
                IBinder token = view.getWindowToken();
                if (null != token) {
                    imm.hideSoftInputFromWindow(token, 0);//隐藏
                }
            }
        }
    }

    /**
     * 设置ViewPager2内部RecyclerView的item变化动画是否启用
     */
    public static void setChangeAnimationsEnabled(ViewPager2 viewPager2, boolean b) {
        // Scans the ViewPager2 children for its inner RecyclerView and stops at the first one. The
        // animator is cast to SimpleItemAnimator, the base of RecyclerView's default animator.
        for (int i = 0; i < viewPager2.getChildCount(); i++) {
            View child = viewPager2.getChildAt(i);
            if (child instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) child;
                RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                if (null != itemAnimator) {
                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(b);
                }
                break;
            }
        }
    }
}
