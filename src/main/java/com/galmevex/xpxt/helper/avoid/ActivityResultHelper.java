/*
 * Lets an Activity start another Activity and get its result through a callback. It routes the
 * request through a headless AvoidOnResultFragment found by tag, which every helper built for the
 * same Activity shares. The constructor finds or adds that fragment once, and startForResult hands
 * each intent and callback to it.
 */
package com.galmevex.xpxt.helper.avoid;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

public class ActivityResultHelper {
    public AvoidOnResultFragment fragment;

    public ActivityResultHelper(Activity activity) {
        this.fragment = getOrCreateFragment(activity);
    }

    public final AvoidOnResultFragment findFragment(Activity activity) {
        return (AvoidOnResultFragment) activity.getFragmentManager()
                .findFragmentByTag("AvoidOnResult");
    }

    public final AvoidOnResultFragment getOrCreateFragment(Activity activity) {
        AvoidOnResultFragment fragment = findFragment(activity);
        if (null == fragment) {
            fragment = new AvoidOnResultFragment();
            FragmentManager fm = activity.getFragmentManager();
            fm.beginTransaction()
                    .add(fragment, "AvoidOnResult")
                    .commitAllowingStateLoss();
            // Runs the pending add now so the fragment is attached before it is returned and used
            // to start an Activity; a later lookup by the same tag then finds it rather than
            // adding a second one.
            fm.executePendingTransactions();
        }
        return fragment;
    }

    public void startForResult(Intent intent, ResultCallback callback) {
        fragment.startActivityForCallback(intent, callback);
    }

    public interface ResultCallback {
        void onResult(int requestCode, int resultCode, Intent data);
    }
}
