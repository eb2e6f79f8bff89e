/*
 * Exercises face-to-face class booking end to end through Robolectric. It covers the class list
 * with its station, date and distance pickers, booking from a row or from the detail screen, my
 * bookings with cancellation, and the station search that hands a route to a map app. Seats are
 * counted straight from the server's order list, so every booking check compares what the screen
 * did with what the server recorded. The tests share helpers that open the list and wait for data,
 * fetch a bound row or a view inside it, and accept the success dialog. The distance test changes
 * app-wide config and restores it in finally.
 */
package com.galmevex.xpxt.activity.facereserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.xpxt.dialog.AlertMenuDialog;
import com.brinenix.hf.xpxt.dialog.MsgDialog;
import com.brinenix.hf.xpxt.dialog.facereserve.FaceReserveAreaDialog;
import com.brinenix.hf.xpxt.dialog.facereserve.FaceReserveDistanceDialog;
import com.contrarywind.view.WheelView;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.station.StationDistributedActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.comm.MLatLng;
import com.galmevex.xpxt.model.facereserve.FaceReserveEntity;
import com.galmevex.xpxt.testing.ServerTest;

import app.cache.HtmlCache;
import server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** Face-to-face classes, bookings and teaching stations against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FaceReserveTest extends ServerTest {

    /**
     * Builds and resumes the list activity, then waits until its adapter holds rows, since the
     * classes arrive after setup returns.
     */
    private FaceReserveListActivity openList() {
        FaceReserveListActivity a = Robolectric.buildActivity(FaceReserveListActivity.class).setup().get();
        idleUntil(() -> !a.adapter.getData().isEmpty());
        return a;
    }

    /**
     * Returns a bound row, or one view inside it; id 0 means the whole row. RecyclerView binds
     * rows only on layout and gives null for an unbound position, so the holder is waited for
     * first.
     */
    private static View row(RecyclerView list, int position, int id) {
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    /**
     * Counts orders for one class with status SUCCESS, across all users, from the server's store.
     * Orders in any other status are not counted, so after a cancel the count drops back to 0.
     */
    private int booked(String planId) {
        int n = 0;
        for (Store.Order o : server.store().orders) n += o.planId.equals(planId) && "SUCCESS".equals(o.status) ? 1 : 0;
        return n;
    }

    /**
     * Asserts that the shown message dialog reports success, then presses its confirm button. In
     * the tests below, this press is followed by the my-bookings screen starting.
     */
    private static void confirmSuccess() {
        MsgDialog dialog = shownDialog(MsgDialog.class);
        assertEquals("预约成功", dialog.getMsgView().getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
    }

    /** The future classes in start order, no distance without a location; the station picker narrows them. */
    @Test
    public void listShowsFutureClassesAndTheStationPickerNarrowsThem() {
        FaceReserveListActivity a = openList();
        List<FaceReserveEntity> rows = a.adapter.getData();
        assertEquals(8, rows.size()); // the seeded class of last week is not offered
        for (int i = 1; i < rows.size(); i++) assertTrue(rows.get(i - 1).getStartTime().compareTo(rows.get(i).getStartTime()) <= 0);
        // No location is set in the config here, so the first row's distance view stays hidden.
        assertEquals(View.GONE, row(a.recyclerView, 0, R.id.distance).getVisibility());

        a.areaText.performClick();
        Dialog picker = shownDialog(FaceReserveAreaDialog.class);
        ((WheelView) picker.findViewById(R.id.wheel_view)).setCurrentItem(1);
        // Item 1 of the station wheel is the station the assertions below expect; pressing ok
        // reloads the list to that station's three classes.
        picker.findViewById(R.id.ok).performClick();
        idleUntil(() -> a.adapter.getData().size() == 3);
        assertEquals("城西教学站", a.areaText.getText().toString());
        for (FaceReserveEntity e : a.adapter.getData()) assertEquals("城西教学站", e.getTeachingStationName());
    }

    /** Booking from the row button takes a seat, the success dialog leads to my bookings, the row turns booked. */
    @Test
    public void bookingFromTheListTakesASeat() {
        FaceReserveListActivity a = openList();
        assertEquals("p1", a.adapter.getItem(0).getId());
        // The row's button books p1 from the list itself, with no detail screen and no agreement
        // tick.
        row(a.recyclerView, 0, R.id.btn).performClick();
        confirmSuccess();
        assertEquals(1, booked("p1"));
        assertEquals(FaceReserveOrderListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The row's status text and lock flag change only after the list reloads, hence the wait.
        idleUntil(() -> "已预约".equals(a.adapter.getItem(0).getOrderStatus()) && a.adapter.getItem(0).isLock());
    }

    /** A class that filled after the list was shown, and a second booking of one class, are refused with the server's message. */
    @Test
    public void fullOrAlreadyBookedClassesAreRefused() {
        FaceReserveListActivity a = openList();
        // Another user's SUCCESS order fills p4, which has one seat, after the list was already
        // shown. The refusal therefore comes from the server, not from what the screen knew.
        Store.Order other = new Store.Order();
        other.id = "other";
        other.planId = "p4"; // one seat only
        other.userId = "2";
        other.status = "SUCCESS";
        server.store().orders.add(other);
        // Calls the booking request directly, without a tap, so the outcome rests only on the
        // server's reply.
        FaceReserveListActivity.requestReserve(a, "p4");
        idleUntil(() -> "该课程已约满".equals(ShadowToast.getTextOfLatestToast()));
        // Still 1, which is the other user's order; the refused request added none.
        assertEquals(1, booked("p4"));

        FaceReserveListActivity.requestReserve(a, "p1");
        confirmSuccess();
        // Booking p1 a second time is refused with the server's message, and the SUCCESS count
        // stays at 1.
        FaceReserveListActivity.requestReserve(a, "p1");
        idleUntil(() -> "您已预约该面授".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, booked("p1"));
    }

    /** The detail screen opens the agreement from its link, books only once it is ticked. */
    @Test
    public void detailShowsTheAgreementAndBooksOnceAgreed() {
        FaceReserveListActivity list = openList();
        // Id 0 clicks the whole row, which starts the detail screen. Robolectric records the
        // started intent, and the test then builds the detail activity from it.
        row(list.recyclerView, 0, 0).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        FaceReserveDetailActivity a = Robolectric.buildActivity(FaceReserveDetailActivity.class, detail).setup().get();
        assertEquals("城东教学站", ((TextView) a.findViewById(R.id.teaching_station)).getText().toString());

        // Without the agreement ticked, the button only shows a toast and books nothing.
        a.reserveBtn.performClick();
        assertEquals("请先阅读并同意《预约协议》", ShadowToast.getTextOfLatestToast());
        TextView agreement = a.findViewById(R.id.agree_text);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        // The link's ClickableSpan was invoked directly. The agreement HTML goes into HtmlCache
        // and H5Activity is started, so the test waits until that start is recorded.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(H5Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(HtmlCache.getContent().contains("面授预约须知"));

        // Ticking the icon is what lets the next press book. After confirming, the detail screen
        // opens my bookings and finishes itself.
        a.agreeIcon.performClick();
        a.reserveBtn.performClick();
        confirmSuccess();
        assertEquals(1, booked("p1"));
        assertEquals(FaceReserveOrderListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Finds a page of the bookings pager by tag. ViewPager2's FragmentStateAdapter tags fragments
     * "f" plus the item id, which by default is the position. It then waits for the fragment's
     * adapter to exist and hold rows, since both come after the fragment's view is made.
     */
    private static FaceReserveOrderFragment page(FaceReserveOrderListActivity a, int index) {
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("f" + index) != null);
        FaceReserveOrderFragment f = (FaceReserveOrderFragment) a.getSupportFragmentManager().findFragmentByTag("f" + index);
        idleUntil(() -> f.adapter != null && !f.adapter.getData().isEmpty());
        return f;
    }

    /** My successful bookings, cancelling one gives the seat back and moves it to the failed ones. */
    @Test
    public void myBookingsListThemAndCancellingGivesTheSeatBack() {
        FaceReserveListActivity.requestReserve(openList(), "p1");
        confirmSuccess();
        FaceReserveOrderListActivity a = Robolectric.buildActivity(FaceReserveOrderListActivity.class).setup().get();
        // Page 0 holds the successful bookings and page 1 the failed ones.
        FaceReserveOrderFragment success = page(a, 0);
        assertEquals(2, success.adapter.getData().size()); // p1 and last week's attended class
        assertEquals("课程标题:道路交通安全法律法规面授", ((TextView) row(success.recyclerView, 0, R.id.title)).getText().toString());

        // Cancelling removes the row from this page and frees the seat on the server, so the
        // SUCCESS count falls to 0.
        row(success.recyclerView, 0, R.id.cancel).performClick();
        idleUntil(() -> "预约取消成功".equals(ShadowToast.getTextOfLatestToast()) && success.adapter.getData().size() == 1);
        assertEquals(0, booked("p1"));

        // A new screen is built to read page 1, where the cancelled booking now sits with its
        // cancel button hidden.
        FaceReserveOrderListActivity again = Robolectric.buildActivity(FaceReserveOrderListActivity.class).setup().get();
        FaceReserveOrderFragment failed = page(again, 1);
        assertEquals(1, failed.adapter.getData().size());
        assertEquals(View.GONE, row(failed.recyclerView, 0, R.id.cancel).getVisibility());
    }

    /** Typing narrows the stations; a station hands its route to the installed map app. */
    @Test
    public void stationSearchNarrowsAndHandsTheRouteToTheMapApp() {
        StationDistributedActivity a = Robolectric.buildActivity(StationDistributedActivity.class).setup().get();
        // Three stations are listed before any text is typed.
        idleUntil(() -> a.searchView.adapter.getData().size() == 3);
        a.searchEdit.setText("城西");
        idleUntil(() -> a.searchView.adapter.getData().size() == 1);

        // Installing a package under the Baidu map name makes the chooser offer that app; its
        // first row leads to the route intent checked below.
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(a.getPackageManager()).installPackage(baidu);
        row(a.searchView.recyclerView, 0, 0).performClick();
        Dialog chooser = shownDialog(AlertMenuDialog.class);
        row(chooser.findViewById(R.id.recycler_view), 0, 0).performClick();
        Intent route = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        // Only the start of the URI is checked: the destination coordinates up to the bar. The
        // rest after the bar is not compared.
        assertTrue(route.getDataString(), route.getDataString().startsWith("baidumap://map/direction?destination=latlng:34.746,113.58|"));
    }

    /**
     * Sets every wheel in a picker dialog to its first item or its last (getItemsCount() - 1).
     * Each wheel's onItemSelected is run so the picker takes the new item. The dialog is then
     * confirmed by clicking any TextView labelled 确定, since it is found by text rather than by id.
     */
    private static void pick(Dialog picker, boolean last) {
        List<WheelView> wheels = views(picker.getWindow().getDecorView(), WheelView.class);
        for (WheelView wheel : wheels) {
            wheel.setCurrentItem(last ? wheel.getItemsCount() - 1 : 0);
            wheel.onItemSelected();
        }
        for (TextView t : views(picker.getWindow().getDecorView(), TextView.class)) {
            if ("确定".contentEquals(t.getText())) t.performClick();
        }
    }

    /** The date picker offers today up to three months ahead; the chosen day filters the list. */
    @Test
    public void datesRunFromTodayToThreeMonthsAhead() {
        FaceReserveListActivity a = openList();
        // The expected last day is today plus three months in the same format; e.g. on the 15th of
        // a month, the last item should read the 15th three months on.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 3);

        a.dateText.performClick();
        // true moves every wheel to its last item, the latest day offered.
        pick(shownDialog(Dialog.class), true);
        assertEquals(day.format(end.getTime()), a.dateText.getText().toString());
        idleUntil(() -> a.adapter.getData().isEmpty()); // no class is seeded that far out

        a.dateText.performClick();
        // false moves every wheel to its first item, which must be today.
        pick(shownDialog(Dialog.class), false);
        assertEquals(day.format(Calendar.getInstance().getTime()), a.dateText.getText().toString());
    }

    /** With a known location the search sends it (encrypted) and each class comes back with its distance. */
    @Test
    public void distanceOrderSendsTheLocation() {
        // Builds an MLatLng through its parcel CREATOR from two doubles. setDataPosition(0)
        // rewinds the parcel before it is read, and recycle returns it afterwards.
        Parcel p = Parcel.obtain();
        p.writeDouble(34.7570); // at 城东教学站
        p.writeDouble(113.6900);
        p.setDataPosition(0);
        XPXTApp.getConfig().latLng = MLatLng.CREATOR.createFromParcel(p);
        p.recycle();
        // The location lives in app-wide config, so finally clears it even when an assertion
        // fails; otherwise later tests would see a location.
        try {
            FaceReserveListActivity a = openList();
            a.distanceText.performClick();
            Dialog picker = shownDialog(FaceReserveDistanceDialog.class);
            ((WheelView) picker.findViewById(R.id.wheel_view)).setCurrentItem(1);
            // Item 1 of the distance wheel is the far-to-near order whose label is asserted next.
            picker.findViewById(R.id.ok).performClick();
            assertEquals("由远到近", a.distanceText.getText().toString());
            // Rows carry a distance only after the reload that sends the location, so the wait is
            // for a non-empty distance on the first item.
            idleUntil(() -> !a.adapter.getData().isEmpty() && !a.adapter.getItem(0).getDistance().isEmpty());
            for (FaceReserveEntity e : a.adapter.getData()) {
                // The location was set on that station, so its classes are 0.0km away.
                if ("城东教学站".equals(e.getTeachingStationName())) assertEquals("0.0km", e.getDistance());
            }
            assertEquals(View.VISIBLE, row(a.recyclerView, 0, R.id.distance).getVisibility());
            assertEquals(a.adapter.getItem(0).getDistance(), ((TextView) row(a.recyclerView, 0, R.id.distance)).getText().toString());
        } finally {
            XPXTApp.getConfig().latLng = null;
        }
    }
}
