/*
 * Callback that delivers a chosen date along with a view.
 */
package app.listener;

import android.view.View;

import java.util.Date;

public interface DateViewListener {
    void onDateSelected(Date date, View view);
}
