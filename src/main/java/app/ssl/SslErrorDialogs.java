/*
 * Decides how a web view reacts to a certificate error reported through its SslErrorHandler:
 * either a dialog lets the user continue or cancel, or the load is cancelled at once. Since
 * shouldPromptUser returns false, every call cancels the handler and no dialog is built.
 */
package app.ssl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;

public class SslErrorDialogs {

  public static void showSslErrorDialog(
      Context context,
      final SslErrorHandler handler,
      SslError error) {
    // In the dialog branch the handler stays pending until one of the two buttons calls proceed or
    // cancel.
    boolean shouldShowDialog = shouldPromptUser();

    if (shouldShowDialog) {
      String message = "SSL Certificate error."
          + " Do you want to continue anyway?";

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("SSL Certificate Error");
      builder.setMessage(message);
      builder.setPositiveButton("continue",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              proceedOnSslError(handler, dialog, which);
            }
          });
      builder.setNegativeButton("cancel",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              cancelOnSslError(handler, dialog, which);
            }
          });

      AlertDialog dialog = builder.create();
      dialog.show();
    }
    else {
      // Without the user's consent an invalid certificate is not accepted.
      handler.cancel();
    }
  }

  public static boolean shouldPromptUser() {
    return false;
  }

  /**
   * Lets the page load continue despite the certificate error; reached only from the dialog's
   * continue button.
   */
  public static void proceedOnSslError(SslErrorHandler handler, DialogInterface dialog, int which) {
    handler.proceed();
  }

  public static void cancelOnSslError(SslErrorHandler handler, DialogInterface dialog, int which) {
    handler.cancel();
  }
}
