/*
 * Drives the video-learning screens end to end against the local test server for learner 1 and
 * checks the rules they enforce. The private helpers chain the screens in order: route() waits for
 * subject one's page to load, chapterOne() taps its first chapter, sections() opens that chapter's
 * section list, and videos() opens the first section's video list. Each step waits on the looper
 * until the screen's data has arrived. The tests seed the server's store first, through viewing(),
 * learned() or Store fields, and then read it back to see what the app sent. Upload tests restart
 * the shared TaskScheduler before they run.
 */
package com.galmevex.xpxt.activity.videolearning;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.event.LastVideoPlayCompleteEvent;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.MyPagesTest;
import com.galmevex.xpxt.activity.uploaddoc.UploadDocActivity;
import com.galmevex.xpxt.model.video.FaceSignIntentData;
import com.galmevex.xpxt.model.video.FaceSignResult;
import com.galmevex.xpxt.model.video.VideoLearnTime;
import com.galmevex.xpxt.testing.ServerTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import app.taskqueue.TaskScheduler;
import server.Store;

/** Video learning and the rules it rests on, against the stand-in server's curriculum (subject one: videos 1101-1212). */
@RunWith(RobolectricTestRunner.class)
public class VideoLearningTest extends ServerTest {

    /**
     * The per-video record map for user "1". computeIfAbsent creates an empty map on first use, so
     * a test can seed records before the server has stored any.
     */
    private Map<Long, Integer> viewing() {
        return server.store().viewing.computeIfAbsent("1", k -> new HashMap<>());
    }

    /** A new upload consumer: one of an earlier test may wait for that test's main looper, which is gone. */
    private static void freshUploads() {
        TaskScheduler.getInstance().stop();
        TaskScheduler.getInstance().start();
    }

    /**
     * Adds one study-duration record of the given minutes for user "1" in subject "1", stamped
     * with the current time. routeShowsLearnedAndRemainingTime relies on this record to show 30
     * learned minutes.
     */
    private void learned(int minutes) {
        Store.Duration d = new Store.Duration();
        d.id = server.store().nextId();
        d.userId = "1";
        d.subject = "1";
        d.minutes = minutes;
        d.created = LocalDateTime.now();
        server.store().durations.add(d);
    }

    /**
     * Consumes the next started intent and returns its target class name. The assertion fails the
     * test if no screen was started.
     */
    private static String opened(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("a screen was opened", i);
        return i.getComponent().getClassName();
    }

    /**
     * Waits on the looper until the row is bound. findViewHolderForAdapterPosition returns null
     * before layout, so reading the row any earlier would give a null holder.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int row) {
        idleUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
        return list.findViewHolderForAdapterPosition(row);
    }

    private static void tap(Activity a, int row) {
        row(a.findViewById(R.id.recycler_view), row).itemView.performClick();
    }

    /**
     * Returns the subject-one page only after its video list data has loaded, and null otherwise,
     * so callers can poll it with idleUntil.
     */
    private static VideoSubjectFragment subjectOne(VideoRouteActivity route) {
        for (Fragment f : route.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoSubjectFragment && "1".equals(((VideoSubjectFragment) f).subjectId)
                    && ((VideoSubjectFragment) f).videoListData != null) {
                return (VideoSubjectFragment) f;
            }
        }
        return null;
    }

    private VideoRouteActivity route() {
        VideoRouteActivity route = Robolectric.buildActivity(VideoRouteActivity.class).setup().get();
        // Without this wait, chapterOne() could read the page's recyclerView before its rows
        // exist.
        idleUntil(() -> subjectOne(route) != null);
        return route;
    }

    private Intent chapterOne() {
        VideoRouteActivity route = route();
        row(subjectOne(route).recyclerView, 0).itemView.performClick();
        return shadowOf(route).getNextStartedActivity();
    }

    private static VideoSectionListActivity sections(Intent chapter) {
        VideoSectionListActivity a = Robolectric.buildActivity(VideoSectionListActivity.class, chapter).setup().get();
        // Waits until the screen has cleared its disposable before any tap. sections(chapter) is
        // called repeatedly in gatesStopStudy with the same intent.
        idleUntil(() -> a.disposable == null);
        return a;
    }

    private VideoListActivity videos() {
        VideoSectionListActivity s = sections(chapterOne());
        tap(s, 0);
        VideoListActivity a = Robolectric.buildActivity(VideoListActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        // Same wait as in sections(), here on the list request, so row 0 is the loaded first
        // video.
        idleUntil(() -> a.listDisposable == null);
        return a;
    }

    /** Learned and remaining minutes of subject one, online and face to face. */
    @Test
    public void routeShowsLearnedAndRemainingTime() {
        learned(30);
        VideoRouteActivity a = Robolectric.buildActivity(VideoRouteActivity.class).setup().get();
        idleUntil(() -> a.learnTime != null);
        // The learned text shows the 30 minutes added by learned(30). The remaining online figure
        // is 450, so learned plus remaining comes to 480 for subject one.
        assertEquals("30分钟(网络学习)\n120分钟(面授学习)", a.learnedText.getText().toString());
        assertEquals("450分钟(网络学习)\n120分钟(面授学习)", a.noLearnedText.getText().toString());
    }

    /** Chapters before the current video are learned, and the prompt opens the current video. */
    @Test
    public void chaptersShowProgressAndPromptToContinue() {
        // Marks five videos as watched with a record of 60. These span the first chapter and the
        // start of the next, and the page is expected to put its study position at 4.
        for (long id : new long[]{1101, 1102, 1111, 1112, 1201}) viewing().put(id, 60);
        VideoRouteActivity route = route();
        VideoSubjectFragment page = subjectOne(route);
        assertEquals(4, page.studyPosition);
        assertEquals("已学习", ((TextView) row(page.recyclerView, 0).itemView.findViewById(R.id.status)).getText().toString());
        // The continue prompt names the current video. Confirming it goes straight to the player
        // instead of through the section screens.
        MsgDialog prompt = shownDialog(MsgDialog.class);
        assertTrue(prompt.getMsgView().getText().toString().contains("交通信号灯（一）"));
        prompt.findViewById(R.id.confirm).performClick();
        assertEquals(VideoPlayerActivity2.class.getName(), opened(route));
    }

    /** Of a chapter's sections only the one holding the current video opens. */
    @Test
    public void onlyTheCurrentSectionOpens() {
        VideoSectionListActivity a = sections(chapterOne());
        // Row 1 does not hold the current video, so tapping it starts nothing. Row 0 is tapped
        // second so that the null check is not hidden by a pending intent.
        tap(a, 1);
        assertNull(shadowOf(a).getNextStartedActivity());
        tap(a, 0);
        assertEquals(VideoListActivity.class.getName(), opened(a));
    }

    /** A locked video does not open; the current one opens the player. */
    @Test
    public void aLockedVideoDoesNotOpen() {
        VideoListActivity a = videos();
        tap(a, 1);
        assertNull(shadowOf(a).getNextStartedActivity());
        tap(a, 0);
        assertEquals(VideoPlayerActivity2.class.getName(), opened(a));
    }

    /** The latest face sign-in the player asked for, or null. */
    private static ShadowActivity.IntentForResult signRequest(Activity player) {
        ShadowActivity.IntentForResult found = null, r;
        while ((r = shadowOf(player).getNextStartedActivityForResult()) != null) {
            if (VideoFaceSignActivity.class.getName().equals(r.intent.getComponent().getClassName())) found = r;
        }
        return found;
    }

    /** After the start sign-in the video plays with seeking locked, its position reaches the server and a sign-in is asked at the interval. */
    @Test
    public void watchingReportsProgressAndSignsInAtTheInterval() {
        // A 65-unit sign-in interval. The loop below idles one second at a time for at most 80
        // steps, which leaves room to reach it.
        server.store().faceInterval = 65;
        freshUploads();
        VideoListActivity list = videos();
        tap(list, 0);
        // Registers a 300000 ms clip for the video's URL. Robolectric's ShadowMediaPlayer cannot
        // prepare a data source that has no registered media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + server.port() + "/files/v1101.mp4"),
                new ShadowMediaPlayer.MediaInfo(300_000, 0));
        VideoPlayerActivity2 p = Robolectric.buildActivity(VideoPlayerActivity2.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Confirms the start prompt, which makes the player request the first face sign-in.
        shownDialog(MsgDialog.class).findViewById(R.id.confirm).performClick();
        ShadowActivity.IntentForResult sign = signRequest(p);
        FaceSignResult signed = new FaceSignResult();
        signed.setLearnTime(new VideoLearnTime());
        // Returns a successful sign-in with an empty learn time under the "t_extra_result" key the
        // player reads. Playback is awaited only after this.
        shadowOf(p).receiveResult(sign.intent, Activity.RESULT_OK, new Intent().putExtra("t_extra_result", signed));
        idleUntil(() -> p.player.isPlaying());
        assertFalse(p.lockView.findViewById(R.id.seekBar).isEnabled());
        ShadowActivity.IntentForResult next = null;
        // Advances the paused main looper in one-second steps until the player asks for a second
        // sign-in.
        for (int s = 0; s < 80 && next == null; s++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = signRequest(p);
        }
        FaceSignIntentData again = next.intent.getParcelableExtra("t_extra_data");
        // The second request is not marked as first, and its learning time has reached the 65
        // interval. Meanwhile the player has paused.
        assertFalse(again.isFirst());
        assertTrue(again.getLearnTime().getLearningTime() >= 65);
        assertFalse(p.player.isPlaying());
        // The progress upload runs on the scheduler's thread, so the test polls until the record
        // for 1101 reaches the server.
        idleUntil(() -> viewing().containsKey(1101L));
        assertTrue(viewing().get(1101L) >= 55);
    }

    /** When a section's last video ends, an unlock record for the next video is sent in the background. */
    @Test
    public void finishingASectionUnlocksTheNextVideo() {
        // Both videos of the first section are watched. The event below reports 1102 as that
        // section's last video.
        viewing().put(1101L, 60);
        viewing().put(1102L, 60);
        freshUploads();
        route();
        EventBus.getDefault().post(new LastVideoPlayCompleteEvent("1", 1102L));
        idleUntil(() -> viewing().containsKey(1111L));
        // The next section's first video, 1111, receives an unlock record with the value 1.
        assertEquals(Integer.valueOf(1), viewing().get(1111L));
    }

    /**
     * Opens the face sign-in screen for a study span of 09:00:00 to 09:02:30, which is 150 in
     * learningTime, and presses start. Camera permission is granted first.
     */
    private VideoFaceSignActivity signIn() {
        MyPagesTest.grantCamera();
        VideoLearnTime time = new VideoLearnTime();
        time.setSubjectType("1");
        time.setStartTime("2024-05-01 09:00:00");
        time.setEndTime("09:02:30");
        time.setLearningTime(150);
        FaceSignIntentData data = new FaceSignIntentData();
        data.setLearnTime(time);
        VideoFaceSignActivity a = Robolectric.buildActivity(VideoFaceSignActivity.class,
                VideoFaceSignActivity.createIntent(RuntimeEnvironment.getApplication(), data)).setup().get();
        a.startButton.performClick();
        return a;
    }

    /** A matching photo is uploaded and the learned whole minutes are added to today's total. */
    @Test
    public void signInSubmitsTheLearnedMinutes() {
        // Serves a grey image as the portrait so the captured photo matches it.
        // aDifferentFaceIsRefused stores no such file.
        server.store().files.put("face1.jpg", MyPagesTest.grey());
        VideoFaceSignActivity a = signIn();
        idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Store.Duration d = server.store().durations.get(server.store().durations.size() - 1);
        // 150 learned seconds becomes 2 whole minutes, because the half minute is dropped.
        assertEquals(2, d.minutes);
        FaceSignResult result = shadowOf(a).getResultIntent().getParcelableExtra("t_extra_result");
        // The photo path the server stored is the one handed back to the player in the result.
        assertEquals(d.photo, result.getLearnTime().getCheckPhotos());
    }

    /** Below 0.75 of the portrait the sign-in is refused and nothing is submitted. */
    @Test
    public void aDifferentFaceIsRefused() {
        int before = server.store().durations.size();
        VideoFaceSignActivity a = signIn();
        assertTrue(shownDialog(MsgDialog.class).getMsgView().getText().toString().contains("比对不通过"));
        // A refused sign-in adds no duration record, and the screen stays open.
        assertEquals(before, server.store().durations.size());
        assertFalse(a.isFinishing());
    }

    /**
     * Opens the sections screen, reads the gate dialog and dismisses it. shownDialog picks up only
     * a showing dialog, so the next gate call waits for a new one instead of returning this one.
     */
    private static String gate(Intent chapter) {
        sections(chapter);
        MsgDialog d = shownDialog(MsgDialog.class);
        d.dismiss();
        return d.getMsgView().getText().toString();
    }

    /** The gates of study, in the order the screens check them: forbidden period, daily limit, portrait status. */
    @Test
    public void gatesStopStudy() {
        Intent chapter = chapterOne();
        Store st = server.store();
        // A window covering the whole day always holds the current time, so the first gate stops
        // study.
        st.disableBegin = "00:00:00";
        st.disableEnd = "23:59:59";
        assertEquals("当前时间处于禁止学习时间段", gate(chapter));
        st.disableBegin = st.disableEnd = "";
        st.dailyMax = 0;
        assertEquals("您今日已学满每日最大学时270分钟", gate(chapter));
        // A window within one day that doesn't hold the present time lets study on to the next gate.
        boolean morning = LocalDateTime.now().getHour() < 12;
        // The window is chosen on the side of the day away from now. At 10:00 it is 23:00 to
        // 23:30, and at 15:00 it is 01:00 to 02:00.
        st.disableBegin = morning ? "23:00:00" : "01:00:00";
        st.disableEnd = morning ? "23:30:00" : "02:00:00";
        assertEquals("您今日已学满每日最大学时270分钟", gate(chapter));
        st.disableBegin = st.disableEnd = "";
        st.dailyMax = 270;
        // A portrait status of "100" stops study with the review message. An empty status lets the
        // sections screen open the document upload screen instead.
        st.users.get("1").headStatus = "100";
        assertEquals("人像审核中，请等待", gate(chapter));
        st.users.get("1").headStatus = "";
        assertEquals(UploadDocActivity.class.getName(), opened(sections(chapter)));
    }
}
