/*
 * Shows a modal progress dialog on the main thread and watches it from a background AsyncTask,
 * which cancels it once a shared time limit has been counted off. Each dialog is wrapped in a
 * LoadingDialog instance and pushed onto a static stack. cancelDialogs pops the top entry, or all
 * of them, and posts the dismissals to the main looper; onCancel removes the instance when its
 * dialog is cancelled. The show methods clear the stack first and then post the dialog's creation,
 * so the new dialog appears only after they return. timeoutMillis is static and shared, and a
 * value set by showWithTimeout also applies to every later dialog.
 */
package app.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Timer;

import logging.Logger2;

/**
 *
 Loading Indicator
 - 표시 시간이 제한 시간을 넘으면 자동으로 취소됨.
 *
 */

public class LoadingDialog extends AsyncTask<Object, Integer, Integer> implements android.content.DialogInterface.OnCancelListener {

    /**
     * Limit for every watcher loop: 35000 ms unless showWithTimeout replaced it. For example, 30
     * seconds gives 30000, while 5 seconds leaves the old value.
     */
    private static int timeoutMillis = 35000;
    /**
     * Instances whose dialogs were shown and not yet cancelled, with the most recent on top.
     * Pushes happen in runnables posted to the main thread, but cancelDialogs pops on whatever
     * thread calls it.
     */
    private static volatile Stack<LoadingDialog> activeDialogs = new Stack<LoadingDialog>();
    public ProgressDialog dialog = null;
    /**
     * Counted rather than clocked: each watcher pass adds 3000 before it sleeps.
     */
    public int elapsedMillis = 0;
    public Timer timer = null;
    /**
     * The caller's listener, which may be null; onCancel calls it before closing the window.
     */
    public DialogInterface.OnCancelListener cancelListener;

    public LoadingDialog(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public static boolean hasActiveDialogs() {
        return !activeDialogs.isEmpty();
    }

    /**
     * Exceptions from dismiss are logged, not thrown. Clearing the reference makes the watcher
     * loop in doInBackground stop at its next check.
     */
    private static void dismissDialog(LoadingDialog loadingDialog) {
        try {
            loadingDialog.dialog.dismiss();
        } catch (Exception e) {
            Logger2.error(e);
        }
        loadingDialog.dialog = null;
    }

    /**
     * Same steps as dismissDialog; used by the single-entry branch of cancelDialogs.
     */
    private static void dismissDialogNow(LoadingDialog loadingDialog) {
        try {
            loadingDialog.dialog.dismiss();
        } catch (Exception e) {
            Logger2.error(e);
        }
        loadingDialog.dialog = null;
    }

    /**
     * Must run on the main thread, where showCancelable posts it. watchTimeout is passed as
     * ProgressDialog's cancelable flag. The instance registers itself as the cancel listener, so
     * any cancel reaches onCancel.
     */
    private static void showProgressDialog(DialogInterface.OnCancelListener cancelListener, Context context, CharSequence message, boolean watchTimeout) {
        try {

            LoadingDialog dialog = new LoadingDialog(cancelListener);

            dialog.dialog = ProgressDialog.show(context, "",
                    message, true, watchTimeout, dialog);

            // Pushed before the watcher starts, so hasActiveDialogs reports the dialog at once.
            // The task argument is ignored by doInBackground.
            activeDialogs.push(dialog);
            // The thread pool lets several watchers sleep at once instead of queuing on
            // AsyncTask's serial executor.
            dialog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dialog);
            // 뒤로가기/검색 키 입력은 소비하여 무시
            dialog.dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_SEARCH:
                        // Returning true marks the key as handled, so the dialog's own back-key
                        // cancel never runs. Other keys fall through to default handling.
                        return true;
                }
                return false;
            });

        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    /**
     * Same steps as showProgressDialog, reached through showWithTimeout's posted runnable.
     */
    private static void showProgressDialogPosted(DialogInterface.OnCancelListener cancelListener, Context context, CharSequence message, boolean watchTimeout) {
        try {
            final LoadingDialog dialog = new LoadingDialog(cancelListener);
            dialog.dialog = ProgressDialog.show(context, "",
                    message, true, watchTimeout, dialog);

            activeDialogs.push(dialog);
            dialog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dialog);
            // 뒤로가기/검색 키 입력은 소비하여 무시
            dialog.dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                }
                return false;
            });
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    public static boolean cancelTopDialog() {
        return cancelDialogs(false);
    }

    /**
     * Returns false when the stack is empty. Otherwise entries are popped at once but their
     * windows close later on the main looper. Dismissing does not fire onCancel, so callers'
     * listeners are not told about these closures.
     */
    public static boolean cancelDialogs(boolean all) {

        if (activeDialogs.isEmpty()) {
            return false;
        }

        Log.w("LoadingDialog", "cancel modal dialogs");

        Handler mainHandler = new Handler(Looper.getMainLooper());

        if (all) {
            try {
                if (!activeDialogs.isEmpty()) {
                    // 스택이 비면 EmptyStackException으로 종료
                    while (true) {
                        LoadingDialog dialog = activeDialogs.pop();
                        if (dialog == null) {
                            break;
                        }
                        // Only dialogs still showing get a dismiss; entries cleared by their
                        // watcher, or already hidden, are simply dropped.
                        if (dialog.dialog != null) {
                            if (dialog.dialog.isShowing()) {
                                mainHandler.post(() -> {
                                    dismissDialog(dialog);
                                });
                            }
                        }
                    }
                }


            } catch (EmptyStackException e) {
                Logger2.error(e);
            }
        } else {
            if (activeDialogs.isEmpty()) {
                return false;
            }
            // lastElement is the stack top, the same entry that the pop below removes.
            LoadingDialog dialog = activeDialogs.lastElement();
            if (dialog != null) {
                if (dialog.dialog != null) {
                    if (dialog.dialog.isShowing()) {
                        mainHandler.post(() -> {
                            dismissDialogNow(dialog);
                        });
                    }
                }
                if (!activeDialogs.isEmpty()) {
                    activeDialogs.pop();
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Closes the top dialog, then shows a non-cancelable one with the message; showCancelable also
     * clears any remaining entries. Errors in either step are logged, and true is returned
     * regardless.
     */
    public static boolean showReplacing(Context context, CharSequence message) {


        try {
            if (hasActiveDialogs()) {
                cancelTopDialog();
            }
        } catch (Exception e) {
            Logger2.error(e);
        }

        try {
            showCancelable(context, message, false, null);
        } catch (Exception e) {
            Logger2.error(e);
        }

        return true;

    }

    /**
     * A timeoutSeconds above 10 replaces the shared limit: 20 gives 20000 ms, and 10 or less keeps
     * the current value. Returns true before the dialog exists.
     */
    public static boolean showWithTimeout(Context context, CharSequence message, int timeoutSeconds, boolean dismissable, DialogInterface.OnCancelListener cancelListener) {
        if (!activeDialogs.isEmpty()) {
            cancelDialogs(true);
        }

        if (timeoutSeconds > 10) {
            timeoutMillis = timeoutSeconds * 1000;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(() -> {
            showProgressDialogPosted(cancelListener, context, message, dismissable);
        });
        return true;

    }

    /**
     * Like showWithTimeout but leaves timeoutMillis unchanged; the dismissable flag becomes the
     * dialog's cancelable setting.
     */
    public static boolean showCancelable(Context context, CharSequence message, boolean dismissable, DialogInterface.OnCancelListener cancelListener) {
        if (!activeDialogs.isEmpty()) {
            cancelDialogs(true);
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(() -> {
            showProgressDialog(cancelListener, context, message, dismissable);
        });
        return true;
    }

    /**
     * Polls every 3000 ms on a pool thread. With the default 35000, the count reads 33000 after
     * eleven passes, so a twelfth pass runs, giving 36000 and about 36 seconds of sleep before the
     * loop ends. The loop ends early if the dialog is cleared or hidden.
     */
    @Override
    protected Integer doInBackground(Object... arg0) {

        try {
            while (elapsedMillis < timeoutMillis) {
                if (dialog == null) {
                    break;
                }
                if (!dialog.isShowing()) {
                    break;
                }
                final int checkInterval = 3000;
                elapsedMillis += checkInterval;
                Thread.sleep(checkInterval);
            }

            Log.e("LoadingDialog", "Showing : " + dialog.isShowing());
            // cancel, unlike dismiss, fires onCancel. That notifies the caller's listener and
            // removes this instance from the stack.
            if ((dialog.isShowing() && elapsedMillis >= timeoutMillis)) {
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
        }


        return 0;
    }

    /**
     * Runs for any cancel of the wrapped dialog: it notifies the caller, closes the window if it
     * is still showing, and then drops this entry from the stack.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            if (cancelListener != null)
                cancelListener.onCancel(dialog);
            if (this.dialog != null) {
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger2.error(e);
        }

        if (activeDialogs.contains(this)) {
            activeDialogs.removeElement(this);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onTaskProgress(values);
    }

    /**
     * Runs on the main thread after the watcher ends, always with 0.
     */
    @Override
    protected void onPostExecute(Integer result) {
        onTaskResult(result);
    }

    /**
     * Empty hook for subclasses; it receives the watcher's result.
     */
    protected void onTaskResult(Integer result) {
    }

    protected void onTaskProgress(Integer... values) {
    }
}
