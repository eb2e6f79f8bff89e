/*
 * Decides whether to ask before using location. If there is no usable Activity or fine location is
 * already granted, it reports openLocation at once. Otherwise it shows LocationAskDialog and keeps
 * it in a static field so isDialogShow can report whether the prompt is on screen.
 */
package com.brinenix.hf.xpxt.helper.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.galmevex.xpxt.R;

public class LocationAskHelper {

    private static LocationAskDialog askDialog;

    public static boolean isDialogShow(){
        return askDialog != null && askDialog.isShowing();
    }

    public static void askBeforeLocation(Context context, LocationAskDialog.AskLocationListener listener){
        askBeforeLocation(context,listener,context.getString(R.string.location_ask_content_default));
    }

    public static void askBeforeLocation(Context context, LocationAskDialog.AskLocationListener listener, String content){
        boolean isHasPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // A non-Activity context or a finishing Activity cannot host the dialog, so these cases
        // skip the prompt and go on as if the user agreed.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing() || isHasPermission) {
            if(listener!=null){
                listener.openLocation();
            }
        } else {
            askDialog = LocationAskDialog.build(context)
                    .setContent(content)
                    .setAskLocationListener(listener);
            askDialog.show();
        }
    }

}
