/*
 * Keeps pending result handlers in a retained, UI-less fragment, keyed by request code, and passes
 * each Activity result to whatever is registered under its code: an RxJava subject, a callback, or
 * both. Each entry is removed as it is delivered, so it fires at most once.
 */
package com.galmevex.xpxt.helper.avoid;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import app.result.ActivityResult;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public class AvoidOnResultFragment extends Fragment {
    public Map<Integer, PublishSubject<ActivityResult>> pendingEmitters = new HashMap<>();
    public Map<Integer, ActivityResultHelper.ResultCallback> pendingCallbacks = new HashMap<>();

    public void startActivityForCallback(Intent intent, ActivityResultHelper.ResultCallback callback) {
        // The callback's hashCode doubles as the request code, so registering the same callback
        // again replaces the earlier entry under that code.
        pendingCallbacks.put(callback.hashCode(), callback);
        startActivityForResult(intent, callback.hashCode());
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Observable
        PublishSubject<ActivityResult> emitter = pendingEmitters.remove(requestCode);
        if (emitter != null) {
            emitter.onNext(new ActivityResult(requestCode, resultCode, data));
            emitter.onComplete();
        }

        //Callback
        ActivityResultHelper.ResultCallback callback = pendingCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onResult(requestCode, resultCode, data);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps both maps across configuration changes such as rotation, so
        // a result that arrives after a rebuild still finds its handler.
        setRetainInstance(true);
    }
}
