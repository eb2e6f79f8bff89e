/*
 * Shows a loading indicator with optional text, shared through one static instance; a back press
 * cancels it but a touch outside does not. build reuses the instance only while it is showing and
 * otherwise makes a new one for the given context. dis dismisses and forgets the shared instance,
 * and detaching the window also clears the reference when it still points at this dialog.
 */
package com.brinenix.hf.xpxt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galmevex.xpxt.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;

public class LoadingDialog extends Dialog {

    private Context mContext;
    AVLoadingIndicatorView mLoadingView;
    TextView mLoadingTv;
    private static LoadingDialog mDialog;

    public LoadingDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);
        mContext = context;
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
        this.setContentView(R.layout.dialog_loading);
        mLoadingView = findViewById(R.id.loading_view);
        mLoadingTv = findViewById(R.id.loading_text);
    }

    public static LoadingDialog build(Context context) {
        // A dialog that exists but is hidden is replaced, so each new loading cycle gets a dialog
        // bound to the latest context.
        if (mDialog == null || !mDialog.isShowing()) {
            WeakReference<Context> contextRef = new WeakReference<Context>(context);
            mDialog = new LoadingDialog(contextRef.get());
        }
        return mDialog;
    }

    public LoadingDialog show(String msg) {
        return show(msg, null);
    }

    public LoadingDialog show(String msg, DialogInterface.OnCancelListener onCancelListener) {
        try {
            mLoadingTv.setText(msg);
            // Null or empty text hides the label, leaving only the spinner.
            mLoadingTv.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
            // When the dialog is already showing, only the text changes, and the cancel listener
            // passed in this call is ignored.
            if (!this.isShowing()) {
                setOnCancelListener(onCancelListener);
                super.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public void setMsg(String msg) {
        mLoadingTv.setText(msg);
        mLoadingTv.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    public static void dis() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Cleared even when the dialog was not showing, so the next build always creates a
            // fresh one.
            mDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            // Any exception thrown while dismissing is printed and swallowed instead of reaching
            // the caller.
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the shared instance clears the static field; some other LoadingDialog detaching
        // leaves it alone.
        if (mDialog == this) {
            mDialog = null;
        }
    }
}
