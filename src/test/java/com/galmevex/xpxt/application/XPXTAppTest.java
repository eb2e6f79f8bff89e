/*
 * Checks what the app object sets up when Robolectric starts it. One test covers the main-process
 * start: the app singleton, the crash handler, the running task scheduler, the font scale applied
 * to new activities, and the tracking of the current activity and foreground state through the
 * lifecycle. The other test runs a subclass that saves a user before start-up and polls until the
 * app's delayed start restores that user.
 */
package com.galmevex.xpxt.application;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.galmevex.xpxt.model.User;

import app.cache.FontSizeCache;
import app.cache.UserCache;
import app.crashlog.CrashHandler;
import app.taskqueue.TaskScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The app's start under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class XPXTAppTest {

    /** The app as it starts after an earlier run left a logged-in user in UserCache. */
    public static class SavedUserApp extends XPXTApp {
        /**
         * Saves the user before the app's own start-up runs. For that, the static context
         * UserCache reads from has to be set first.
         */
        @Override
        public void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            try {
                // UserCache reads XPXTApp's context, which onCreate sets; an earlier run had it.
                Field context = XPXTApp.class.getDeclaredField("mContext");
                context.setAccessible(true);
                // The field is static, so the target object passed to Field.set is null.
                context.set(null, this);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            User user = new User();
            user.setId("7");
            user.setName("王五");
            user.setTokenType("bearer");
            user.setAccessToken("t-7");
            UserCache.saveUser(user);
        }
    }

    @Test
    public void mainProcessInitRuns() {
        // Robolectric builds the application before each test, so the start-up checks need no
        // set-up of their own.
        XPXTApp app = (XPXTApp) RuntimeEnvironment.getApplication();
        assertSame(app, XPXTApp.getApp());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertSame(app, CrashHandler.getInstance().context);
        assertTrue(TaskScheduler.getInstance().started);

        // The font scale the user chose is applied to each new activity.
        FontSizeCache.setFontSizeScale(app, 1.25f);
        // The scale set just above is applied to this activity's configuration as it is created.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertEquals(1.25f, activity.getResources().getConfiguration().fontScale, 0f);

        // The lifecycle tracker follows the current activity and the foreground state.
        assertSame(activity, app.currentActivity);
        assertTrue(app.appForeground);
        // Pausing and stopping the only activity clears the foreground flag, and starting it again
        // sets the flag back.
        controller.pause().stop();
        assertFalse(app.appForeground);
        controller.start().resume();
        assertTrue(app.appForeground);
    }

    @Test
    @Config(application = SavedUserApp.class)
    public void delayedInitRestoresTheSavedUser() throws InterruptedException {
        // The user is restored on a delayed path, so the loop idles the main looper in 5 ms steps
        // for up to 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (XPXTApp.getUserInfo() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        User user = XPXTApp.getUserInfo();
        assertEquals("7", user.getId());
        assertEquals("王五", user.getName());
        assertTrue(XPXTApp.isLoggedIn());
        // The authorization value is the token type and the token joined by a space.
        assertEquals("bearer t-7", user.getAuthorization());
    }
}
