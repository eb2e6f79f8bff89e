package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a route to an installed map app. The caller has already checked that the app is
 * installed; longitude comes before latitude in both signatures.
 */
public final class NavigationUtils {

    private NavigationUtils() {
    }

    /**
     * Baidu Map driving route to the point, named by the address.
     */
    public static void navigateWithBaiduMap(Context context, double longitude, double latitude, String address) {
        String uri = "baidumap://map/direction?destination=latlng:" + latitude + "," + longitude
                + "|name:" + Uri.encode(address)
                + "&coord_type=gcj02&mode=driving";
        start(context, uri, "com.baidu.BaiduMap");
    }

    /**
     * Amap driving route (t=0) to the point, named by the address.
     */
    public static void navigateWithAmap(Context context, double longitude, double latitude, String address) {
        String uri = "androidamap://route?sourceApplication=" + context.getPackageName()
                + "&dlat=" + latitude + "&dlon=" + longitude
                + "&dname=" + Uri.encode(address)
                + "&dev=0&t=0";
        start(context, uri, "com.autonavi.minimap");
    }

    private static void start(Context context, String uri, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
