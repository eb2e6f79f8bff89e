package lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * A tab header view that follows its screen's lifecycle. The defaults are TabViewHelper's; a view
 * registers itself with TabViewHelper.initView(view, context) and is released when the screen is
 * destroyed.
 */
public interface TabViewLifecycle extends DefaultLifecycleObserver {

    default void bind() {
        TabViewHelper.bind(this);
    }

    default void unbind() {
        TabViewHelper.unbind(this);
    }

    default void onShow() {
        TabViewHelper.onShow(this);
    }

    default void onHide() {
        TabViewHelper.onHide(this);
    }

    default void onRefresh() {
        TabViewHelper.onRefresh(this);
    }

    default void onReset() {
        TabViewHelper.onReset(this);
    }

    /**
     * Stops what the view runs (animations); called when the screen is destroyed.
     */
    void release();

    @Override
    default void onDestroy(@NonNull LifecycleOwner owner) {
        TabViewHelper.onDestroy(this, owner);
    }
}
