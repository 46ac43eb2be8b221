package app.cardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import app.util.AppLog;

/**
 * Full-screen (immersive) mode for the in-app payment screens and their dialogs, and the single
 * countdown message the Bluetooth reader shows while it waits for the card (fallback swipe).
 */
public final class ImmersiveModeHelper {

    private static final String TAG = "ImmersiveModeHelper";

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** Set from the caller's "inFullScreenFlag" extra. */
    private static boolean immersiveEnabled;

    private static AlertDialog countdownDialog;
    private static CountDownTimer countdownTimer;

    /**
     * Listener of the countdown message: onTimeout when the time runs out, onCancel when the user
     * presses the cancel button.
     */
    public interface CountdownListener {
        void onTimeout();

        void onCancel();
    }

    private ImmersiveModeHelper() {
    }

    public static void setImmersiveEnabled(boolean enabled) {
        immersiveEnabled = enabled;
    }

    public static boolean isImmersiveEnabled() {
        return immersiveEnabled;
    }

    /** Hides the status and navigation bars of the activity when full screen was requested. */
    public static void enableImmersiveMode(Activity activity) {
        if (!immersiveEnabled || activity == null || activity.getWindow() == null) {
            return;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    /** Same for a dialog window, so showing it does not bring the system bars back. */
    public static void enableDialogImmersiveMode(Dialog dialog) {
        if (!immersiveEnabled || dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    public static boolean isCountdownShowing() {
        return countdownDialog != null && countdownDialog.isShowing();
    }

    /**
     * Shows msg with the seconds left, replacing any countdown already shown. Runs on the main
     * thread whatever thread calls it.
     */
    public static void showCountdown(final Context context, final String msg, final int seconds,
                                     final CountdownListener listener) {
        runOnMain(() -> {
            dismissNow();
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(formatMessage(msg, seconds))
                    .setCancelable(false)
                    .setNegativeButton("취소", (DialogInterface d, int which) -> {
                        dismissNow();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    })
                    .create();
            countdownDialog = dialog;
            countdownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (countdownDialog == dialog) {
                        dialog.setMessage(formatMessage(msg, (int) ((millisUntilFinished + 999) / 1000)));
                    }
                }

                @Override
                public void onFinish() {
                    if (countdownDialog != dialog) {
                        return;
                    }
                    dismissNow();
                    if (listener != null) {
                        listener.onTimeout();
                    }
                }
            };
            try {
                dialog.show();
                enableDialogImmersiveMode(dialog);
                countdownTimer.start();
            } catch (Exception e) {
                AppLog.d(TAG, "showCountdown failed: " + e);
                countdownDialog = null;
                countdownTimer = null;
            }
        });
    }

    /** Closes the countdown without calling its listener. */
    public static void dismissCountdown() {
        runOnMain(ImmersiveModeHelper::dismissNow);
    }

    private static void dismissNow() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownDialog != null) {
            try {
                countdownDialog.dismiss();
            } catch (Exception e) {
                AppLog.d(TAG, "dismissCountdown: " + e);
            }
            countdownDialog = null;
        }
    }

    private static String formatMessage(String msg, int seconds) {
        return msg + "\n\n" + seconds + "초";
    }

    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
