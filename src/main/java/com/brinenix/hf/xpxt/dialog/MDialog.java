package com.brinenix.hf.xpxt.dialog;

import android.app.Dialog;
import android.content.Context;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Dialog that owns a CompositeDisposable cleared when the window detaches, so requests started by
 * the dialog die with it.
 */
public class MDialog extends Dialog {

    private CompositeDisposable compositeDisposable;

    public MDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Created on first use; a new one after the window detached.
     */
    public CompositeDisposable getCompositeDisposable() {
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        return compositeDisposable;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
    }
}
