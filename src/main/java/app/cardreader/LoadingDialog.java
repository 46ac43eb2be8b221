/*
 * Keeps at most one modal progress dialog in view and tracks open ones in a static stack. show and
 * showWithListener first force-close every stacked dialog, then post showDialog to the main
 * thread. showDialog builds a ProgressDialog with the new instance as its cancel listener, pushes
 * it, and runs the instance on the thread pool as a timeout watcher. cancelDialogs closes either
 * all dialogs or just the top one, posting each dismiss to the main thread. onCancel forwards to
 * the caller's listener and removes the entry from the stack.
 */
package app.cardreader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.content.DialogInterface.OnCancelListener;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Timer;

import logging.Logger2;

public class LoadingDialog extends AsyncTask implements DialogInterface.OnCancelListener {

    /**
     * Shared by all instances with the newest dialog on top. Entries leave through cancelDialogs
     * or onCancel.
     */
    private static final Stack dialogStack = new Stack();

    public ProgressDialog dialog = null;

    public int elapsedMs = 0;

    public Timer timer = null;

    public OnCancelListener cancelListener;

    public LoadingDialog(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public static boolean hasDialogs() {
        return !dialogStack.isEmpty();
    }

    /**
     * Both dismiss helpers null the dialog field even when dismiss throws. This one prints the
     * exception, and the quiet variant drops it.
     */
    private static void dismissDialog(LoadingDialog dialog) {
        try {
            dialog.dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.dialog = null;
    }

    private static void dismissDialogQuietly(LoadingDialog dialog) {
        try {
            dialog.dialog.dismiss();
        } catch (Exception e) {
        }
        dialog.dialog = null;
    }

    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return 4 == keyCode || 84 == keyCode;
    }

    private static void showDialog(OnCancelListener listener, Context context, CharSequence message, boolean cancelableKey) {

        try {
            if(!dialogStack.isEmpty()){
                cancelDialogs(true);
            }
            LoadingDialog dialog = new LoadingDialog(listener);
            dialog.dialog = ProgressDialog.show(context, "", message,true, cancelableKey, dialog);
            dialogStack.push(dialog);
            dialog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dialog);
            // Returning true consumes key codes 4 and 84 so they cannot cancel the dialog. The
            // back key is let through only when cancelableKey is set.
            dialog.dialog.setOnKeyListener((d, keyCode, event) -> isBackKey(d, keyCode, event)
                    && !(cancelableKey && keyCode == KeyEvent.KEYCODE_BACK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean cancelTopDialog() {
       return cancelDialogs(false);
    }

    /**
     * forced 이면 모든 다이얼로그를, 아니면 최상위 다이얼로그만 닫는다
     */
    public static boolean cancelDialogs(boolean forced)   {
        if(dialogStack.isEmpty()) {
            return false;
        }

        Logger2.tag("LoadingDialog").log("cancel modal dialogs");

        // dialog modal 해제
        Handler handler=new Handler(Looper.getMainLooper());
        if(forced) {
            try {
                if (!dialogStack.isEmpty()) {
                    // Once every entry is popped, Stack.pop throws EmptyStackException, which is
                    // caught below and ends the loop. Entries whose dialog is not showing are
                    // dropped without a dismiss.
                    while (true) {
                        final LoadingDialog loadingDialog = (LoadingDialog) dialogStack.pop();
                        if (loadingDialog == null) {
                            break;
                        }
                        if(loadingDialog.dialog!=null && loadingDialog.dialog.isShowing())
                        {
                            handler.post(() -> dismissDialog(loadingDialog));
                        }
                    }
                }
            } catch (EmptyStackException e) {
                e.printStackTrace();
            }
        } else {
            // Only the top entry is dismissed and popped, while holding the stack's lock.
            synchronized (dialogStack) {
            if(dialogStack.isEmpty()){
                return false;
            }

            final LoadingDialog loadingDialog=(LoadingDialog) dialogStack.lastElement();
            if(loadingDialog==null) {
                return false;
            }
            if(loadingDialog.dialog!=null
                    && loadingDialog.dialog.isShowing())
            {
                handler.post(() -> dismissDialogQuietly(loadingDialog));
            }

            if(!dialogStack.isEmpty()){
                dialogStack.pop();
            }
            }
        }

        // True means the stack was non-empty on entry, not that any dialog was actually showing.
        return true;
    }

    public static boolean show(Context context, CharSequence message) {

        try {
            showWithListener(context, message, false, null);
        } catch (Exception e) {
        }

        // Always returns true; exceptions from showWithListener are swallowed.
        return true;
    }

    public static boolean showWithListener( Context context,
                                            CharSequence message,
                                            boolean cancelableKey,
                                            OnCancelListener listener) {

        if(!dialogStack.isEmpty()){
            cancelDialogs(true);
        }

        Handler handler=new Handler(Looper.getMainLooper());

        // The dialog appears later on the main thread, after this method has returned.
        handler.post(() -> showDialog(listener, context, message, cancelableKey));

        return true;
    }

    @Override
    protected Integer doInBackground(Object... params)   {
        try {
            // Polls in 3-second sleeps while the dialog shows. elapsedMs goes 3000, 6000, and so
            // on up to 21000, so a dialog still open after seven sleeps, about 21 seconds, is
            // cancelled below.
            while(elapsedMs < 20000 && dialog!=null && dialog.isShowing()){
                    elapsedMs+=3000;
                    Thread.sleep(3000);
            }

            if(dialog.isShowing() && elapsedMs >= 20000){
                dialog.cancel();
                dialog=null;
            }
        } catch (Exception e)  {
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Object result) {
        onFinished((Integer) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values)  {
        onProgress((Integer[]) values);
    }

    /**
     * Empty hooks for subclasses, reached from onProgressUpdate and onPostExecute; onFinished
     * receives the 0 that doInBackground returns.
     */
    protected void onProgress(Integer... values) {}

    protected void onFinished(Integer result) {}

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        try  {
            if (null != this.cancelListener)  {
                this.cancelListener.onCancel(dialogInterface);
            }

            if(this.dialog!=null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(dialogStack.contains(this)){
            dialogStack.removeElement(this);
        }
    }
}
