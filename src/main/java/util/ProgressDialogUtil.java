package util;

import android.content.Context;
import android.content.Intent;

public final class ProgressDialogUtil {

    private ProgressDialogUtil() {
    }

    /**
     * True when an installed app can handle the intent.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
