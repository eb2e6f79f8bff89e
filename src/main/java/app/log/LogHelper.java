/*
 * Accepts a channel entry and a URL but performs no action.
 */
package app.log;

import com.brinenix.hf.xpxt.activity.newsfragment.INewsChannelBase;

public final class LogHelper {
    public static void log(INewsChannelBase entry, String url) {
        // Does nothing.
    }
}
