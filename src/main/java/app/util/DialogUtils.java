package app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.brinenix.hf.xpxt.dialog.MsgDialog;

/**
 * One-button message dialogs built on MsgDialog.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    public static MsgDialog showMessage(Context context, String msg) {
        return showMessage(context, msg, null);
    }

    /**
     * Shows msg, centred, with the one button "确定"; a tap on it dismisses the dialog, then calls
     * listener.ok() when there is a listener. Not closed by a touch outside.
     */
    public static MsgDialog showMessage(Context context, String msg, MsgDialog.BtnClickListener listener) {
        MsgDialog dialog = new MsgDialog(context);
        dialog.setMsg(msg).setOk("确定");
        dialog.setMsgGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show(listener);
        return dialog;
    }

    /**
     * Dismisses the dialog when there is one and it is showing.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
