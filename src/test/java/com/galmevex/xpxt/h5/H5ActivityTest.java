/*
 * Shows pages in H5Activity against a local server started fresh for each test. A served HTML file
 * is loaded by URL. A link followed from it is simulated by pushing a second history entry and
 * notifying the WebViewClient, after which back goes back in the web history, the activity stays
 * open and the close button shows. A second activity is then started with an HTML string and a
 * title, and the test checks the data it loaded and the title it shows.
 */
package com.galmevex.xpxt.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galmevex.xpxt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import server.Server;

/** A page of the stand-in server, a link followed from it, then an HTML string, shown in H5Activity. */
@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {

    private Server server;

    @Before
    public void startServer() throws Exception {
        // The chosen port is read back later through server.port() to build the page URL.
        server = Server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ShadowWebView web(H5Activity activity) {
        // The activity's webView wraps an Android WebView, and the Robolectric shadow of that view
        // records its loads and history.
        return shadowOf((android.webkit.WebView) activity.webView.getView());
    }

    @Test
    public void showsServedPageThenHtmlString() {
        // Files in the store are served under /files/, the path used in the URL below.
        server.store().files.put("protocol.html",
                "<html><body>用户服务协议</body></html>".getBytes(StandardCharsets.UTF_8));
        String url = "http://127.0.0.1:" + server.port() + "/files/protocol.html";
        try (ActivityController<H5Activity> page = Robolectric.buildActivity(H5Activity.class,
                H5Activity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), url)).setup()) {
            assertEquals(url, web(page.get()).getLastLoadedUrl());

            // A link followed to a second page: back returns to the first, and close shows.
            ShadowWebView web = web(page.get());
            web.pushEntryToHistory(url);
            web.pushEntryToHistory(url + "#second");
            // Tells the client about the visit to the second entry, the way a followed link would.
            web.getWebViewClient().doUpdateVisitedHistory((android.webkit.WebView) page.get().webView.getView(), url + "#second", false);
            assertEquals(View.VISIBLE, page.get().closeButton.getVisibility());
            // With history to go back through, back calls goBack once and does not finish the
            // activity.
            page.get().onBackPressed();
            assertEquals(1, web.getGoBackInvocations());
            assertFalse(page.get().isFinishing());

            String html = "<p>考试通知</p>";
            H5Activity.startHtmlActivity(page.get(), html, "通知");
            Intent next = shadowOf(page.get()).getNextStartedActivity();
            try (ActivityController<H5Activity> notice = Robolectric.buildActivity(H5Activity.class, next).setup()) {
                // The second activity loads the string through loadDataWithBaseURL, not through a
                // URL.
                assertEquals(html, web(notice.get()).getLastLoadDataWithBaseURL().data);
                assertEquals("通知", ((TextView) notice.get().findViewById(R.id.h5_title_text)).getText().toString());
            }
        }
    }
}
