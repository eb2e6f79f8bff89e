/*
 * Reports app-level foreground and background from activity callbacks. A count of started
 * activities rises on each start and falls on each stop. The foreground runnable fires when the
 * count reaches 1, and the background runnable fires when it reaches 0. Each resume passes the
 * activity to the consumer. Callbacks only arrive after register() has added the tracker, so it
 * has to be registered before any activity starts for the count to match.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.core.util.Consumer;

/**
 * Follows the app's activities: the count of started activities going 0 -> 1 reports the app in
 * the foreground, 1 -> 0 in the background, and each resumed activity is reported as the current
 * one.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final Runnable onBackground;
    public final Runnable onForeground;
    public final Consumer<Activity> onActivityResumed;
    /**
     * Started minus stopped activities. It is public and writable, so a change from outside shifts
     * when the runnables fire.
     */
    public int startedCount = 0;

    public ActivityLifecycleTracker(Runnable onBackground, Runnable onForeground, Consumer<Activity> onActivityResumed) {
        this.onBackground = onBackground;
        this.onForeground = onForeground;
        this.onActivityResumed = onActivityResumed;
    }

    public static ActivityLifecycleTracker register(Application application, Runnable onBackground,
                                                    Runnable onForeground, Consumer<Activity> onActivityResumed) {
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(onBackground, onForeground, onActivityResumed);
        application.registerActivityLifecycleCallbacks(tracker);
        return tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Incrementing before the check means only the first start (0 to 1) fires onForeground; a
        // second activity starting (1 to 2) does not.
        startedCount++;
        if (startedCount == 1) {
            onForeground.run();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityResumed.accept(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            onBackground.run();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
