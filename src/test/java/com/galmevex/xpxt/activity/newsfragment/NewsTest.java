package com.galmevex.xpxt.activity.newsfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.xpxt.dialog.server.OnlineCallDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.MessageListActivity;
import com.galmevex.xpxt.activity.homefragment.ServerFragment;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.testing.ServerTest;

import app.cache.HtmlCache;
import app.network.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** News, notices, announcements and the service tab against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends ServerTest {

    private static <F extends Fragment> F host(F fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Pages until the server has no more rows; the load-more footer then shows the end. */
    private static void loadAll(BaseQuickAdapter<?, ?> adapter) {
        while (adapter.getLoadMoreModule().getLoadMoreStatus() != LoadMoreStatus.End) {
            int before = adapter.getData().size();
            adapter.getLoadMoreModule().loadMoreToLoading();
            idleUntil(() -> adapter.getData().size() > before || adapter.getLoadMoreModule().getLoadMoreStatus() == LoadMoreStatus.End);
        }
    }

    /** Opens the first row and checks that its HTML is what the H5 screen shows. */
    private static void openFirst(Activity activity, RecyclerView list, String title, String html) {
        idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        Intent h5 = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), h5.getComponent().getClassName());
        assertTrue(h5.getBooleanExtra("extra_load_html", false));
        assertEquals(html, HtmlCache.getContent());
    }

    /** 20 news a page, the second page brings the last 5, a third page ends the list; an article opens. */
    @Test
    public void newsPagesToTheEndAndOpensAnArticle() {
        NewsChannelFragment f = host(new NewsChannelFragment());
        idleUntil(() -> f.adapter.getData().size() >= 20);
        loadAll(f.adapter);
        assertEquals(25, f.adapter.getData().size());
        // A view made again over the kept model starts again from the first page.
        f.getParentFragmentManager().beginTransaction().detach(f).commitNow();
        f.getParentFragmentManager().beginTransaction().attach(f).commitNow();
        idleUntil(() -> f.adapter.getData().size() == 20);
        openFirst(f.getActivity(), f.recyclerView, "【安全提示】驾驶证业务办理指南（第1期）", f.adapter.getItem(0).getContent());
    }

    /** The notice list and one notice. */
    @Test
    public void noticesListAndOpenOne() {
        NoticesChannelFragment f = host(new NoticesChannelFragment());
        idleUntil(() -> f.adapter.getData().size() == 20);
        openFirst(f.getActivity(), f.recyclerView, "学员通知第1号", "<p>各位学员：请按时完成网络学时与面授学习（通知1）。</p>");
    }

    /** The announcements screen, paged like the notices; made again, it starts from the first page. */
    @Test
    public void announcementsPageToTheEnd() {
        ActivityController<MessageListActivity> screen = Robolectric.buildActivity(MessageListActivity.class).setup();
        MessageListActivity a = screen.get();
        idleUntil(() -> a.noticeAdapter.getData().size() >= 20);
        loadAll(a.noticeAdapter);
        assertEquals(25, a.noticeAdapter.getData().size());
        MessageListActivity again = screen.recreate().get();
        idleUntil(() -> again.noticeAdapter.getData().size() == 20);
        openFirst(again, again.noticeList, "学员通知第1号", again.noticeAdapter.getItem(0).getPubContent());
    }

    /** The service tab shows the FAQ page of the configured server; the hotline goes to the dialler. */
    @Test
    public void serviceTabShowsTheFaqAndDialsTheHotline() {
        ServerFragment f = host(new ServerFragment());
        idleUntil(() -> f.webLayout.getUrl() != null);
        assertEquals(ApiUrls.apiUrl + "protocol/常见问题.html", f.webLayout.getUrl());

        f.getView().findViewById(R.id.kefu_layout).performClick();
        OnlineCallDialog dialog = shownDialog(OnlineCallDialog.class);
        View call = dialog.findViewById(R.id.call_layout);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Intent dial = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
    }
}
