/*
 * Shows one countdown notice dialog over a BaseBluetoothActivity and dismisses it. Each show first
 * cancels the top loading dialog and dismisses the dialog held in the static field. It then
 * removes any fragment tagged "dialog" and shows a new NoticeCountdownDialogFragment under that
 * tag, so only one is tracked at a time. Type 1 carries one message and an optional button; type 2
 * carries a top and a bottom message.
 */
package app.payment;

import app.dialog.NoticeCountdownDialogFragment;

import com.dallario.activity.BaseBluetoothActivity;

import kis.app.DebugLog;

import logging.Logger2;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class DialogHelper {
  /**
   * Shared by all callers: each show replaces it and dismissDialog clears it.
   */
  static NoticeCountdownDialogFragment dialog;

  public static void showDialog(Context context, String text,
                                int countdownSeconds, DialogCallback listener) {
    showDialogInternal(context, text, countdownSeconds, listener, false);
  }

  public interface DialogCallback {
    void onConfirm();

    void onCancel();
  }

  /**
   * dismissAllowingStateLoss lets the dialog close even after the activity has saved its state.
   * The field is cleared on failure too, so a failed dialog is not dismissed again.
   */
  public static void dismissDialog() {
    try {
      if (dialog != null) {
        dialog.dismissAllowingStateLoss();
        dialog = null;
      }
    } catch (Exception e) {
      dialog = null;
      Logger2.logException(e);
    }
  }

  public static void showDialogInternal(Context context, String text,
                                        int countdownSeconds, DialogCallback listener, boolean showBtn) {
    LoadingDialog.cancelTopDialog();

    dismissDialog();
    // Any other context gets no dialog, though the previous one has already been dismissed.
    if (context instanceof BaseBluetoothActivity) {
      FragmentManager fm =
          ((BaseBluetoothActivity) context).getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment prev = fm.findFragmentByTag("dialog");
      if (prev != null) {
        ft.remove(prev);
      }

      dialog = new NoticeCountdownDialogFragment();
      dialog.setListener(listener);
      Bundle args = new Bundle();
      args.putInt("seconds", countdownSeconds);
      args.putInt("type", 1);
      args.putString("msg_noticeTop", text);
      dialog.setArguments(args);
      dialog.setShowButton(showBtn);
      try {
        dialog.show(ft, "dialog");
      } catch (Exception e) {
        Logger2.logException(e);
      }
    }
  }

  public static void showCountdownDialog(Context context, String text1,
                                         String text2, int countdownSeconds, DialogCallback listener) {
    // Unlike showDialogInternal, the whole body is guarded, so a failure anywhere is only logged.
    try {
      DebugLog.error("SHOWCOUNTDOWN : " + context);
      LoadingDialog.cancelTopDialog();
      dismissDialog();
      if (context instanceof BaseBluetoothActivity) {
        FragmentManager fm = ((BaseBluetoothActivity) context).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
          ft.remove(prev);
        }

        dialog = new NoticeCountdownDialogFragment();
        dialog.setListener(listener);
        Bundle args = new Bundle();
        args.putInt("seconds", countdownSeconds);
        args.putInt("type", 2);
        args.putString("msg_noticeTop", text1);
        args.putString("msg_noticeBottom", text2);
        dialog.setArguments(args);
        dialog.show(ft, "dialog");
      }
    } catch (Exception e) {
      Logger2.logException(e);
    }
  }
}
