/*
 * Exercises the user-info, head-photo, teaching-log, driver-type and debug screens against the
 * server's in-memory Store. The tests seed data into Store and read results back from it. grey()
 * and grantCamera() describe the device. Storing grey() as the portrait decides whether the face
 * comparison passes or the photo goes to review. Screens are built with Robolectric.buildActivity
 * and polled with idleUntil until their asynchronous loads land.
 */
package com.galmevex.xpxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.drivertype.DriverTypeListActivity;
import com.galmevex.xpxt.activity.teachinglog.TeachingLogActivity;
import com.galmevex.xpxt.activity.teachinglog.TeachingLogFragment;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;
import com.galmevex.xpxt.model.teachinglog.TeachingLog;
import com.galmevex.xpxt.testing.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Store;

/** My pages against the stand-in server, learner 1 (张三) logged in. */
@RunWith(RobolectricTestRunner.class)
public class MyPagesTest extends ServerTest {

    /** A plain grey JPEG: what the stand-in camera sees, so a portrait stored as this one matches it. */
    public static byte[] grey() {
        // A 480x640 bitmap filled with mid grey (128,128,128), compressed as JPEG at quality 90.
        // Changing its size or colour can stop it matching the camera picture and break the
        // matching test.
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(128, 128, 128));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The device: a mounted storage for the pictures and the camera and storage permissions granted. */
    public static void grantCamera() {
        // Mounted storage and an added external dir give the camera a place to write its picture
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The phone and ID number are masked, school and model come from the profile the Me tab keeps. */
    @Test
    public void userInfoShowsTheMaskedProfile() {
        // These fields are set on the cached user before the screen opens. The name is then waited
        // for, because it appears only after the screen's load.
        User me = XPXTApp.getUserInfo();
        me.setIdCard("110101199001011234");
        me.setDrivingSchoolName("示例驾校");
        me.setDrivingModel("C1");
        UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        idleUntil(() -> "张三".equals(a.nameText.getText().toString()));
        // The mobile number keeps its first 3 and last 4 digits. The 18-digit ID keeps its first 3
        // and last 4 with 11 stars between.
        assertEquals("138****0001", a.mobileText.getText().toString());
        assertEquals("110***********1234", a.idNumText.getText().toString());
        assertEquals("示例驾校", a.schoolText.getText().toString());
        assertEquals("C1", a.drivingTypeText.getText().toString());
    }

    private ChangeUserHeadActivity takeHeadPhoto() {
        // Runs before the activity is built, so the activity finds storage and permissions ready
        // when it starts.
        grantCamera();
        ChangeUserHeadActivity a = Robolectric.buildActivity(ChangeUserHeadActivity.class).setup().get();
        a.startButton.performClick();
        return a;
    }

    /** The photo matches the current portrait, is uploaded and becomes the head image. */
    @Test
    public void aMatchingPhotoBecomesTheHeadImage() {
        // Storing grey() as learner 1's portrait makes it match the camera picture, so the photo
        // passes the check without a dialog.
        server.store().files.put("face1.jpg", grey());
        ChangeUserHeadActivity a = takeHeadPhoto();
        idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Store.User u = server.store().users.get("1");
        // Status "200" marks the head image as accepted. The head URL must point at an uploaded
        // file under /files/app-.
        assertEquals("200", u.headStatus);
        assertTrue(u.head, u.head.contains("/files/app-"));
    }

    /** Below 0.75 the photo is only submitted for review when the user agrees. */
    @Test
    public void aDifferentFaceGoesToReview() {
        // With no grey portrait seeded the comparison fails, and a confirm dialog asks first.
        // Confirming submits the photo, which the store records as headStatus "100".
        ChangeUserHeadActivity a = takeHeadPhoto();
        shownDialog(MsgDialog.class).findViewById(R.id.confirm).performClick();
        idleUntil(a::isFinishing);
        assertEquals("100", server.store().users.get("1").headStatus);
    }

    /**
     * Adds a 20-minute subject-1 record for learner 1, created minutesAgo minutes before now.
     * nextId gives each record its own id.
     */
    private void duration(int minutesAgo) {
        Store.Duration d = new Store.Duration();
        d.id = server.store().nextId();
        d.userId = "1";
        d.subject = "1";
        d.minutes = 20;
        d.startTime = "09:00:00";
        d.endTime = "09:20:00";
        d.content = "驾驶证和行驶证（一）";
        d.created = LocalDateTime.now().minusMinutes(minutesAgo);
        server.store().durations.add(d);
    }

    /**
     * Returns the push-state names from the first TeachingLogFragment of the given type whose page
     * has loaded: no request in flight and a filled adapter. Null means not loaded yet, which
     * idleUntil uses as its wait condition.
     */
    private static List<String> flags(TeachingLogActivity a, String type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            TeachingLogFragment log = f instanceof TeachingLogFragment ? (TeachingLogFragment) f : null;
            if (log != null && type.equals(log.type) && log.pageRequest == null && log.adapter != null && !log.adapter.getData().isEmpty()) {
                List<String> out = new ArrayList<>();
                for (TeachingLog row : log.adapter.getData()) out.add(row.getPushFlagName());
                return out;
            }
        }
        return null;
    }

    /** All logs on the first tab, only pushed ones on the second, the others on the third. */
    @Test
    public void teachingLogFiltersByPushState() {
        // Two records created ten minutes apart. The expected lists show one as pushed and one as
        // not.
        duration(10);
        duration(0);
        TeachingLogActivity a = Robolectric.buildActivity(TeachingLogActivity.class).setup().get();
        // Tab types "", "1" and "2" match the fragments' type field for all, pushed and not-pushed
        // logs.
        String[] types = {"", "1", "2"};
        List<List<String>> shown = new ArrayList<>();
        for (int tab = 0; tab < 3; tab++) {
            // The false argument turns off the scroll animation when switching tabs.
            a.viewPager.setCurrentItem(tab, false);
            String type = types[tab];
            idleUntil(() -> flags(a, type) != null);
            shown.add(flags(a, type));
        }
        assertEquals(Arrays.asList(Arrays.asList("未推送", "已推送"), Arrays.asList("已推送"), Arrays.asList("未推送")), shown);
    }

    /** The permitted driving types and the certificate types. */
    @Test
    public void driverTypesShowBothLists() {
        DriverTypeListActivity a = Robolectric.buildActivity(DriverTypeListActivity.class).setup().get();
        idleUntil(() -> !a.licenceAdapter.getData().isEmpty());
        assertEquals(Arrays.asList("C1", "C2"), a.licenceAdapter.getData());
        assertEquals(Arrays.asList("道路客运", "道路货运"), a.certificateAdapter.getData());
    }

    /** Nothing opens the debug screen; the manifest declares it and it shows its page. */
    @Test
    public void debugScreenStartsAsDeclared() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // getActivityInfo throws NameNotFoundException when the manifest lacks the activity, so
        // this line alone checks the declaration.
        app.getPackageManager().getActivityInfo(new ComponentName(app, DebugActivity.class), 0);
        DebugActivity a = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // contentEquals compares the CharSequence from getText directly, so a styled title also
        // counts as a match.
        assertEquals(1, views(a.getWindow().getDecorView(), android.widget.TextView.class).stream()
                .filter(t -> "调试".contentEquals(t.getText())).count());
    }
}
