package lifecycle;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

/**
 * The default bodies of TabViewLifecycle. Only initView/initStyle and onDestroy do something.
 */
public final class TabViewHelper {

    private TabViewHelper() {
    }

    /**
     * Registers the view with the lifecycle of its screen, when the context is one.
     */
    public static void initView(TabViewLifecycle view, Context context) {
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver(view);
        }
    }

    public static void initStyle(TabViewLifecycle view, Context context) {
        initView(view, context);
    }

    public static void bind(TabViewLifecycle view) {
    }

    public static void unbind(TabViewLifecycle view) {
    }

    public static void onShow(TabViewLifecycle view) {
    }

    public static void onHide(TabViewLifecycle view) {
    }

    public static void onRefresh(TabViewLifecycle view) {
    }

    public static void onReset(TabViewLifecycle view) {
    }

    public static void onStart(TabViewLifecycle view, LifecycleOwner owner) {
    }

    public static void onResume(TabViewLifecycle view, LifecycleOwner owner) {
    }

    public static void onPause(TabViewLifecycle view, LifecycleOwner owner) {
    }

    public static void onStop(TabViewLifecycle view, LifecycleOwner owner) {
    }

    /**
     * Releases the view and stops observing the screen.
     */
    public static void onDestroy(TabViewLifecycle view, LifecycleOwner owner) {
        view.release();
        owner.getLifecycle().removeObserver(view);
    }
}
