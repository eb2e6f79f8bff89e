package com.galmevex.xpxt.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StatusViewTest {

    @Test
    public void errorRetriesOnceThenLoadsAndShowsContent() {
        StatusView view = new StatusView(RuntimeEnvironment.getApplication(), null);
        AtomicInteger retries = new AtomicInteger();
        view.showError("加载失败", v -> {
            retries.incrementAndGet();
            view.showLoading("加载中");
        });
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, view.retryView.getVisibility());
        assertEquals(View.GONE, view.progressBar.getVisibility());

        view.performClick();
        view.performClick();
        assertEquals(1, retries.get());
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        assertEquals("加载中", view.messageView.getText().toString());

        view.showEmpty("暂无数据");
        view.performClick();
        assertEquals(1, retries.get());
        assertEquals(View.GONE, view.retryView.getVisibility());

        view.showContent();
        assertEquals(View.GONE, view.getVisibility());
    }
}
