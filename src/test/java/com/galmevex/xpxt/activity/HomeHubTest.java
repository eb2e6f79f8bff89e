/*
 * Drives HomeActivity, its home and Me tabs, SettingActivity and AboutActivity under Robolectric,
 * with the server's store as the data source. ServerTest supplies start, idleUntil, shownDialog,
 * tapRow and text. Each test first changes store or app state, then opens the screen. It waits
 * with idleUntil for the asynchronous loads before asserting on views, toasts, dialogs or the next
 * started intent. homeTab and meTab wait for the pager's fragment objects and their fields, which
 * are filled in after the activity starts.
 */
package com.galmevex.xpxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.fontsize.FontSizeChangeDialog;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.homefragment.HomeFragment;
import com.galmevex.xpxt.activity.homefragment.MeFragment;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.testing.ServerTest;
import com.ljx.view.FontResizeView;

import app.cache.FontSizeCache;
import app.crashlog.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The home hub, the Me tab and its settings against the stand-in server, learner 1 (张三, C1) logged in. */
@RunWith(RobolectricTestRunner.class)
public class HomeHubTest extends ServerTest {

    /**
     * Waits until the pager has created fragment 0 and set its viewModel. Returning earlier could
     * hand the test a null fragment or field.
     */
    HomeFragment homeTab() {
        HomeActivity a = start(HomeActivity.class, null);
        idleUntil(() -> a.pagerAdapter.fragments[0] != null && ((HomeFragment) a.pagerAdapter.fragments[0]).viewModel != null);
        return (HomeFragment) a.pagerAdapter.fragments[0];
    }

    MeFragment meTab() {
        HomeActivity a = start(HomeActivity.class, null);
        // Calls the tab callback directly with index 3 to select the Me tab, then waits for that
        // fragment and its userManager.
        a.tabView.tabChangeCallback.onTabSelected(3);
        idleUntil(() -> a.pagerAdapter.fragments[3] != null && ((MeFragment) a.pagerAdapter.fragments[3]).userManager != null);
        return (MeFragment) a.pagerAdapter.fragments[3];
    }

    /** The server's dictionary is merged into the app's config when home opens. */
    @Test
    public void homeLoadsTheDictionary() {
        // A value other than "4", so seeing "4" later shows that the server's dictionary was
        // merged in and is not a leftover.
        XPXTApp.getConfig().subjectFourValue = "9";
        start(HomeActivity.class, null);
        idleUntil(() -> "4".equals(XPXTApp.getConfig().subjectFourValue));
    }

    /** A newer version on the server is offered when home opens. */
    @Test
    public void newVersionIsOffered() {
        // 99.0.0 is above the 43.2.6 the About screen reports, so opening home shows an update
        // dialog whose title names it.
        store.versionNumber = "99.0.0";
        start(HomeActivity.class, null);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getTitle().toString().contains("99.0.0"));
    }

    /** Car type and the learning-time figures of subject 1, then subject 4. */
    @Test
    public void carTypeAndLearnTime() {
        HomeFragment f = homeTab();
        // Waiting for 1200 in the total shows the learn-time reply has been applied before the
        // other figures are read.
        idleUntil(() -> f.tvAllTime.getText().toString().contains("1200"));
        assertEquals(View.VISIBLE, f.learnProgressLayout.getVisibility());
        assertEquals("我的车型:C1", f.titleLeftText.getText().toString());
        // Subject 1 needs 480 online and 240 face-to-face minutes; the seeded learner has only attended a class.
        assertEquals("480", f.tvNetwork.getText().toString());
        // Remaining face-to-face time is 240 minus the attended minutes, e.g. 30 attended shows
        // 210. Reading the attended figure keeps the check independent of the seeded amount.
        int attended = Integer.parseInt(f.tvCompleteTime.getText().toString());
        assertEquals(String.valueOf(240 - attended), f.tvOfflineSurplus.getText().toString());
        // The right tab switches to subject 4, whose figures are 320 online and 160 remaining
        // face-to-face.
        f.tabRight.performClick();
        assertEquals("320", f.tvNetwork.getText().toString());
        assertEquals("160", f.tvOfflineSurplus.getText().toString());
    }

    /** The hot-news banner shows the server's news; a tap opens its page. */
    @Test
    public void hotNewsBanner() {
        HomeFragment f = homeTab();
        idleUntil(() -> f.hotNewsLayout.getVisibility() == View.VISIBLE);
        idleUntil(() -> f.newsBannerView.findViewById(R.id.new_title) != null);
        // The title's parent is the banner page. The loop below climbs further up until it reaches
        // the view that holds the click listener.
        View page = (View) f.newsBannerView.findViewById(R.id.new_title).getParent();
        assertEquals(store.news.get(0).title, text(page, R.id.new_title));
        while (!page.hasOnClickListeners()) page = (View) page.getParent();
        page.performClick();
        assertEquals(H5Activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The exam-booking entrance explains how to book with the 12123 app. */
    @Test
    public void examBookingTip() {
        HomeFragment f = homeTab();
        // Row 5 of the entrance list is the exam-booking entry. The dialog it opens must mention
        // the booking app.
        tapRow(f.entranceList, 5);
        MsgDialog tip = shownDialog(MsgDialog.class);
        assertTrue(tip.getMsgView().getText().toString().contains("交管12123App"));
    }

    /** The Me tab shows name, school and car type. */
    @Test
    public void meTabShowsTheProfile() {
        MeFragment f = meTab();
        idleUntil(() -> "姓名：张三".equals(f.nickName.getText().toString()));
        idleUntil(() -> "驾校：示例驾校".equals(f.drivingSchoolText.getText().toString()));
        assertEquals("车型：C1", f.carTypeText.getText().toString());
        assertEquals("0", f.learnTime1.getText().toString());
    }

    /** Version check, cache clearing, privacy page and the font size, which restarts home. */
    @Test
    public void settings() {
        SettingActivity a = start(SettingActivity.class, null);
        // Waits for the version check to report the app as current before the other settings are
        // used.
        idleUntil(() -> "当前已是最新版本".equals(a.versionText.getText().toString()));
        a.findViewById(R.id.clear_cache_layout).performClick();
        idleUntil(() -> "成功清除缓存".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.ys_layout).performClick();
        // The privacy item opens an ACTION_VIEW intent rather than one of the app's screens.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        a.findViewById(R.id.font_layout).performClick();
        FontSizeChangeDialog dialog = shownDialog(FontSizeChangeDialog.class);
        FontResizeView slider = dialog.findViewById(R.id.font_resize_view);
        // Lays the slider out by hand at 1000 by 200px, since no window measures it here, so touch
        // coordinates map onto slider positions.
        slider.layout(0, 0, 1000, 200);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at x=990, near the right end of the 1000px slider, is the touch the
        // assertions below expect to give a scale of 1.25 and a restart of HomeActivity.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 990, 100, 0));
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(1.25f, FontSizeCache.getFontSizeScale(a), 0f);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** About shows the version and the server's QR code. */
    @Test
    public void about() {
        AboutActivity a = start(AboutActivity.class, null);
        assertEquals("43.2.6", text(a.getWindow().getDecorView(), R.id.version));
        // The QR image and its tip become visible only after the server reply, so they are waited
        // for rather than checked at once.
        idleUntil(() -> a.qrImage.getVisibility() == View.VISIBLE && a.qrTip.getVisibility() == View.VISIBLE);
    }

    /** The app log is saved to a file under Downloads. */
    @Test
    public void saveAppLog() {
        // The log is written under the public Downloads folder, which needs external storage
        // reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MeFragment f = meTab();
        LogHelper.getInstance().addLog("人脸识别--成功");
        f.getView().findViewById(R.id.app_log).performClick();
        // The buffer empties once its lines have been written out, which marks the save as
        // finished.
        idleUntil(() -> LogHelper.getInstance().buffer.isEmpty());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Xpxt_video_player_log");
        // Checks only that the log folder holds at least one entry, not what the file contains.
        assertTrue(dir.list().length > 0);
    }
}
