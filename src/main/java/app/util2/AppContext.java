/*
 * Holds process-wide statics: the Application captured by init, an ActivityLifecycleHelper, a
 * Handler bound to the main looper, and a debug flag that starts as true. getContext checks first
 * that init has run and throws ExceptionInInitializerError if it has not.
 */
package app.util2;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xuexiang.xutil.app.ActivityLifecycleHelper;

public final class AppContext {

    public static Application application;

    public static ActivityLifecycleHelper helper = new ActivityLifecycleHelper();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean debugMode = true;//是否为debug模式

    public static Context getContext() {
        checkInitialized();
        return application;
    }

    /**
     * 初始化工具类
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        // Only the application context is stored, never the context passed in, so an Activity
        // passed here is not retained.
        application = (Application) context.getApplicationContext();
    }

    public static boolean isDebug() {
        return debugMode;
    }

    public static void checkInitialized() {
        if (application == null) {
            throw new ExceptionInInitializerError("请先在全局Application中调用 XUtil.init() 初始化！");
        }
    }
}
