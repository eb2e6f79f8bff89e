package com.galmevex.xpxt.testing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;

import app.network.ApiUrls;
import server.Server;
import server.Store;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A test against the stand-in server on 127.0.0.1, learner 1 (张三, C1) logged in, with the looper helpers the screen tests share. */
public abstract class ServerTest {
    protected Server server;
    protected Store store;

    @Before
    public void startServer() throws Exception {
        server = Server.start(0);
        store = server.store();
        String url = "http://127.0.0.1:" + server.port() + "/";
        System.setProperty("xpxt.apiUrl", url);
        ApiUrls.apiUrl = ApiUrls.imgUrl = url; // ApiUrls may have been loaded in this sandbox by an earlier test
        User user = new User();
        user.setId("1");
        user.setDrivingModel("C1");
        user.setTokenType("bearer");
        user.setAccessToken(store.login("1"));
        // Under the app's lock, so its delayed start (which restores the cached user under the same
        // lock) can't overwrite this user with the empty cache it read before.
        synchronized (XPXTApp.lock) {
            XPXTApp.setUser(user);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the paused main looper until done holds (replies come from other threads), or fails. */
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        shadowOf(getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    public static <A extends Activity> A start(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Taps row i of a list once it is laid out. */
    public static void tapRow(RecyclerView list, int i) {
        idleUntil(() -> list.findViewHolderForAdapterPosition(i) != null);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The next activity the app started, once it has started one. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The dialog of that type shown last, once it is showing. */
    public static <T extends Dialog> T shownDialog(Class<T> type) {
        idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Every view of the given type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The serial numbers of the question's key, as the bank stores them (e.g. "AC"). */
    public String key(String questionId) {
        return store.question(questionId).key;
    }
}
