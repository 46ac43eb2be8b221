/*
 * Builds and shows ConfirmDialog popups. Most of them first inflate a shared layout and put the
 * message into it; when inflation returns null, the dialog gets a null view with no message. Each
 * successful show records the dialog in the static currentDialog. dismissDialog, isDialogShowing
 * and the built-in button handlers all act on that most recent dialog. Exceptions from building or
 * showing are logged rather than thrown, so callers must accept a null or partly set-up result.
 */
package kis.app;

import ui2.ConfirmDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

public abstract class DialogUtils {
  /**
   * Holds the dialog most recently recorded by any show method. It is replaced on each show and
   * never cleared, so it can point at a dialog that was already dismissed.
   */
  private static ConfirmDialog currentDialog = null;

  /**
   * Posts the work to the main looper so this can be called from any thread; the dialog is built
   * later, and nothing is returned to the caller.
   */
  public static void showDialog(Context context, String title, String message, View.OnClickListener callback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      showOkDialog(context, message, callback);
    });
  }

  /**
   * Dismisses the recorded dialog but keeps the reference; exceptions from dismiss are logged, not
   * thrown.
   */
  public static void dismissDialog() {
    try {
      if (currentDialog != null) {
        Dialog dlg = currentDialog;
        dlg.dismiss();
      }
    } catch (Exception e) {
      Logger2.logException(e);
    }
  }

  /**
   * Returns false when no dialog has ever been recorded; otherwise returns the recorded dialog's
   * own showing state.
   */
  public static boolean isDialogShowing() {
    if (currentDialog != null) {
      return currentDialog.isShowing();
    } else return false;
  }

  private static void showOkDialog(Context context, String message, View.OnClickListener callback) {
    // If inflation yields null, the message is skipped and a null view reaches ConfirmDialog.
    LinearLayout linearLayout = (LinearLayout) PacketCodec.inflate(R.layout.dialog, context);
    if (linearLayout != null) {
      TextView text1 = linearLayout.findViewById(R.id.message);
      text1.setText(message);
    }

    try{

      // Not cancelable, so the single fixed-label button, wired to the caller's callback, is the
      // intended way out.
      ConfirmDialog dialog = new ConfirmDialog(context, linearLayout, "확인", callback);
      dialog.setCancelable(false);
      dialog.show();
      currentDialog = dialog;
      dialog.show();
    }catch (Exception e){
      Logger2.logException(e);
    }

  }

  /**
   * Default confirm handler for showConfirmDialog. It dismisses whatever currentDialog holds,
   * which is the most recently shown dialog, not necessarily the one whose button was pressed.
   */
  private static void onConfirmClick(View v) {
    if (currentDialog != null) {
      Dialog dialog = currentDialog;
      dialog.dismiss();
    }
  }

  /**
   * Default cancel handler for showCancelConfirmDialog; it acts on currentDialog in the same way.
   */
  private static void onCancelClick(View v) {
    if (currentDialog != null) {
      Dialog dialog = currentDialog;
      dialog.dismiss();
    }
  }

  /**
   * Shows the caller's own view group with two buttons. The six-argument ConfirmDialog constructor
   * takes the cancel label and callback before the confirm pair. Returns null if construction
   * throws. If only show throws, the dialog is still returned but is not recorded in
   * currentDialog.
   */
  public static ConfirmDialog showCustomDialog(Context context, ViewGroup viewGroup, String cancelText,
                                              View.OnClickListener cancelCallback, String confirmText,
                                              View.OnClickListener confirmCallback, boolean isCancelable) {
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    ConfirmDialog dialogResult = null;
    try{
      ConfirmDialog dialog = new ConfirmDialog(context, viewGroup, cancelText, cancelCallback, confirmText, confirmCallback);
      dialogResult = dialog;
      dialog.setCancelable(isCancelable);
      dialog.show();
      currentDialog = dialog;
    }catch (Exception e){
      Logger2.logException(e);
    }

    return dialogResult;
  }

  /**
   * Single-button variant of showCustomDialog using the caller's view group instead of the
   * inflated message layout.
   */
  public static ConfirmDialog showGroupDialog(Context context, ViewGroup viewGroup, String confirmText,
                                             View.OnClickListener confirmCallback, boolean isCancelable) {
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    ConfirmDialog dialogResult = null;

    try{
      ConfirmDialog dialog = new ConfirmDialog(context, viewGroup, confirmText, confirmCallback);
      dialogResult = dialog;
      dialog.setCancelable(isCancelable);
      dialog.show();
      currentDialog = dialog;
    }catch (Exception e){
      Logger2.logException(e);
    }

    return dialogResult;
  }

  /**
   * The cancel button uses a fixed label and onCancelClick; the confirm button uses a fixed label
   * and the caller's callback.
   */
  public static ConfirmDialog showCancelConfirmDialog(Context context, String message,
                                                     View.OnClickListener confirmCallback, boolean isCancelable) {
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    LinearLayout contentView = (LinearLayout) PacketCodec.inflate(R.layout.dialog, context);
    if (contentView != null) {
      TextView messageText = contentView.findViewById(R.id.message);
      messageText.setText(message);
    }

    ConfirmDialog dialogResult = null;
    try {
      ConfirmDialog dialog = new ConfirmDialog(context, contentView, "취소",
              v -> onCancelClick(v), "확인", confirmCallback);
      dialogResult = dialog;
      dialog.setCancelable(isCancelable);
      dialog.show();
      currentDialog = dialog;
    } catch (Exception e) {
      Logger2.logException(e);
    }

    return dialogResult;
  }

  /**
   * This method's parameters list confirm before cancel, but they are passed to the constructor
   * cancel first, matching the constructor's order.
   */
  public static ConfirmDialog showTwoButtonDialog(Context context, String message, String confirmText,
                                                 String cancelText, View.OnClickListener confirmCallback,
                                                 View.OnClickListener cancelCallback, boolean isCancelable) {
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    LinearLayout contentView = (LinearLayout) PacketCodec.inflate(R.layout.dialog, context);
    if (contentView != null) {
      TextView messageText = contentView.findViewById(R.id.message);
      messageText.setText(message);
    }

    ConfirmDialog dialogResult = null;
    try {
      ConfirmDialog dialog = new ConfirmDialog(context, contentView, cancelText, cancelCallback, confirmText, confirmCallback);
      dialogResult = dialog;
      dialog.setCancelable(isCancelable);
      dialog.show();
      currentDialog = dialog;
    } catch (Exception e) {
      Logger2.logException(e);
    }

    return dialogResult;
  }

  /**
   * Its single fixed-label button is wired to onConfirmClick, so pressing it closes the recorded
   * dialog and no caller callback runs.
   */
  public static ConfirmDialog showConfirmDialog(Context context, String message, boolean isCancelable) {
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    LinearLayout contentView = (LinearLayout) PacketCodec.inflate(R.layout.dialog, context);
    if (contentView != null) {
      TextView messageText = contentView.findViewById(R.id.message);
      messageText.setText(message);
    }

    ConfirmDialog dialogResult = null;
    try {
      ConfirmDialog dialog = new ConfirmDialog(context, contentView, "확인",
              v -> onConfirmClick(v));
      dialogResult = dialog;
      dialog.setCancelable(isCancelable);
      dialog.show();
      currentDialog = dialog;
    } catch (Exception e) {
      Logger2.logException(e);
    }

    return dialogResult;
  }

  /**
   * Single-button dialog on the inflated message layout, with a caller-chosen label, callback and
   * cancelability; the result is recorded as currentDialog.
   */
  public static ConfirmDialog showDialogIfNotShowing(Context context, String message, String confirmText,
                                                    View.OnClickListener confirmCallback, boolean isCancelable) {
    LinearLayout contentView = (LinearLayout) PacketCodec.inflate(R.layout.dialog, context);
    if (contentView != null) {
      TextView messageText = contentView.findViewById(R.id.message);
      messageText.setText(message);
    }

    ConfirmDialog dialogResult = null;
    try {
      ConfirmDialog dialog = new ConfirmDialog(context, contentView, confirmText, confirmCallback);
      dialogResult = dialog;
      dialog.setCancelable(isCancelable);
      if (!dialog.isShowing()) {
        dialog.show();
      }
      currentDialog = dialog;
    } catch (Exception e) {
      Logger2.logException(e);
    }

    return dialogResult;
  }

  /**
   * Always non-cancelable with a fixed button label, so only the button dismisses it.
   */
  public static ConfirmDialog showBlockingDialog(Context context, String message,
                                                View.OnClickListener confirmCallback) {
    LinearLayout contentView = (LinearLayout) PacketCodec.inflate(R.layout.dialog, context);
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    if (contentView != null) {
      TextView messageText = contentView.findViewById(R.id.message);
      messageText.setText(message);
    }

    ConfirmDialog dialogResult = null;
    try {
      ConfirmDialog dialog = new ConfirmDialog(context, contentView, "확인", confirmCallback);
      dialogResult = dialog;
      dialog.setCancelable(false);
      dialog.show();
      currentDialog = dialog;
    } catch (Exception e) {
      Logger2.logException(e);
    }

    return dialogResult;
  }

  /**
   * The message is aligned to the text start, and the dialog is always cancelable.
   */
  public static ConfirmDialog showCenteredDialog(Context context, String message, String confirmText,
                                                View.OnClickListener confirmCallback, String cancelText,
                                                View.OnClickListener cancelCallback) {
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    LinearLayout contentView = (LinearLayout) PacketCodec.inflate(R.layout.dialog, context);
    if (contentView != null) {
      TextView messageText = contentView.findViewById(R.id.message);
      messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
      messageText.setText(message);
    }

    ConfirmDialog dialogResult = null;
    try {
      ConfirmDialog dialog = new ConfirmDialog(context, contentView, cancelText, cancelCallback, confirmText, confirmCallback);
      dialogResult = dialog;
      dialog.setCancelable(true);
      dialog.show();
      currentDialog = dialog;
    } catch (Exception e) {
      Logger2.logException(e);
    }

    return dialogResult;
  }

  /**
   * Same as showCenteredDialog except that cancelability comes from isCancelable.
   */
  public static ConfirmDialog showCenteredDialogCancelable(Context context, String message,
                                                          String confirmText, View.OnClickListener confirmCallback,
                                                          String cancelText, View.OnClickListener cancelCallback,
                                                          boolean isCancelable) {
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    LinearLayout contentView = (LinearLayout) PacketCodec.inflate(R.layout.dialog, context);
    if (contentView != null) {
      TextView messageText = contentView.findViewById(R.id.message);
      messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
      messageText.setText(message);
    }

    ConfirmDialog dialogResult = null;
    try {
      ConfirmDialog dialog = new ConfirmDialog(context, contentView, cancelText, cancelCallback, confirmText, confirmCallback);
      dialogResult = dialog;
      dialog.setCancelable(isCancelable);
      dialog.show();
      currentDialog = dialog;
    } catch (Exception e) {
      Logger2.logException(e);
    }

    return dialogResult;
  }

  /**
   * Like showDialogIfNotShowing; with autoClose the dialog dismisses itself closeAfterMillis after
   * it was shown, unless it is already gone.
   */
  public static ConfirmDialog showTimedDialog(Context context, String message, String confirmText,
                                              View.OnClickListener confirmCallback, boolean isCancelable,
                                              boolean autoClose, long closeAfterMillis) {
    // The dialog is null only if ConfirmDialog construction threw; in that case no timer is set.
    ConfirmDialog dialog = showDialogIfNotShowing(context, message, confirmText, confirmCallback, isCancelable);
    if (dialog != null && autoClose) {
      // The delay is counted from this post on the main looper. The isShowing check skips a dialog
      // that was already closed, and errors from dismiss are logged.
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        try {
          if (dialog.isShowing()) {
            dialog.dismiss();
          }
        } catch (Exception e) {
          Logger2.logException(e);
        }
      }, closeAfterMillis);
    }
    return dialog;
  }
}
