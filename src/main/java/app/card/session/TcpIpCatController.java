/*
 * Drives a CAT terminal operation from PaymentCallbacks events through background AsyncTasks and
 * reports the outcome to a ResultListener. Each event stores its packet and terminal in reply and
 * buffer, and most of them start one task: onRequestAccepted runs PayTask, onRequestFailed runs
 * InfoTask with NoCqInfoTask as its fallback, onPaymentResult runs PrintTask and onTimeout runs
 * StatusTask. Tasks write a result code into reply.field30 and text into reply.field32.
 * stopCommand then turns those fields into a listener call, clears the listener and stops the
 * terminal. Dialog button presses come back through dialogCallback into setReaderEnabled.
 */
package app.card.session;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.ui2.PaymentDialog;
import app.util.AppLog;
import zalnoto.CatPacket;
import terminal.CatTerminal;
import kr.co.welbenia.andagent.scr.service.UnitService;
import kr.co.welbenia.andagent.scr.usbserial.ZalnoToManager;

public class TcpIpCatController extends DialogPresenter implements PaymentCallbacks {
    private final Context context;
    private InfoTask infoTask;
    private NoCqInfoTask noCqInfoTask;
    private PayTask payTask;
    private StatusTask statusTask;
    private PrintTask printTask;
    /**
     * Terminal from the latest event. The tasks and stopCommand read it, and stopCommand ends with
     * buffer.stop(), so an event must have stored it before any task finishes.
     */
    private CatTerminal buffer;
    /**
     * Packet from the latest event. stopCommand reads field30, field31 and field32 from it to
     * choose what the listener receives.
     */
    private CatPacket reply;
    /**
     * Set when the reader is disabled from the dialog and reset by each onRequestAccepted. While
     * it is set, a failed PayTask result is reported as -2, and the flag is cleared at that point.
     */
    private boolean cancelPending = false;
    final ZalnoToManager.ZalnoToListener usbListener = new ZalnoToManager.ZalnoToListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onDataReceived(byte[] data,  int length) {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onNotSupported() {
        }

        @Override
        public void onNoUsb() {
        }

        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied() {
        }

        @Override
        public void onError(int errorCode) {
        }
    };
    /**
     * Set by setListener and nulled by stopCommand after each dispatch. setListener must therefore
     * be called again before the next operation, or its outcome is only logged.
     */
    private ResultListener callback = null;
    /**
     * Checks the task fields in the order info, no-CQ info, pay, status, print, and acts only on
     * the first non-null one, and only while it is RUNNING. The positive button calls
     * setReaderEnabled(true) and the negative button calls setReaderEnabled(false). The field is
     * cleared afterwards; the call must come first because setReaderEnabled(true) reaches the
     * payment through payTask.
     */
    final PaymentDialog.Listener dialogCallback = new PaymentDialog.Listener() {
        @Override
        public void onResult(int whichButton) {
            if (infoTask != null) {
                if (infoTask.getStatus() == AsyncTask.Status.RUNNING) {
                    AppLog.d(getLogTag(), "CatInfoTask mDialogCallback onClick(" + whichButton + ")");
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        setReaderEnabled(true);
                    } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                        setReaderEnabled(false);
                    }
                    infoTask = null;
                }
            } else if (noCqInfoTask != null) {
                if (noCqInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
                    AppLog.d(getLogTag(), "CatNoCqInfoTask mDialogCallback onClick(" + whichButton + ")");
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        setReaderEnabled(true);
                    } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                        setReaderEnabled(false);
                    }
                    noCqInfoTask = null;
                }
            } else if (payTask != null) {
                if (payTask.getStatus() == AsyncTask.Status.RUNNING) {
                    AppLog.d(getLogTag(), "CatPayTask mDialogCallback onClick(" + whichButton + ")");
                    if ( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                        setReaderEnabled(true);
                    } else if ( whichButton == DialogInterface.BUTTON_NEGATIVE ) {
                        setReaderEnabled(false);
                    }
                    payTask = null;
                }
            } else if (statusTask != null) {
                if (statusTask.getStatus() == AsyncTask.Status.RUNNING) {
                    AppLog.d(getLogTag(), "ZalnoToDrawerTask mDialogCallback onClick(" + whichButton + ")");
                    if ( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                        setReaderEnabled(true);
                    } else if ( whichButton == DialogInterface.BUTTON_NEGATIVE ) {
                        setReaderEnabled(false);
                    }
                    statusTask = null;
                }
            } else if (printTask != null) {
                if (printTask.getStatus() == AsyncTask.Status.RUNNING) {
                    AppLog.d(getLogTag(), "ZalnoToPrintTask mDialogCallback onClick(" + whichButton + ")");
                    if ( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                        setReaderEnabled(true);
                    } else if ( whichButton == DialogInterface.BUTTON_NEGATIVE ) {
                        setReaderEnabled(false);
                    }
                    printTask = null;
                }
            }
        }

        // Submitted input is ignored by this controller.
        @Override
        public void onSubmit(String formattedPhoneNumber) {
        }
    };

    public TcpIpCatController(Context context) {
        super();
        this.context = context;
    }

    /**
     * Dismisses the dialog and hands reply to the listener. On the normal path, codes -2, -11,
     * -12, -13, -20 and -34 send field32, an empty code sends a PT message with a fixed
     * not-connected text, 0 or 0000 send the whole packet through onData, and any other code sends
     * field31. With isCancelCmd, every code sends field32. Example: a cancelled payment leaves
     * field30 as -12 and yields onMessage("-12", field32). mCatSpec only affects the log line.
     */
    private void stopCommand(boolean isCancelCmd, String mCatSpec) {
        AppLog.d(getLogTag(), "C stopService(" + (isCancelCmd ? "T" : "F") + ")" + ("".equals(mCatSpec) ? mCatSpec : "........" + mCatSpec));
        if (currentDialog != null)
            currentDialog.stopAndDismiss();
        if (!isCancelCmd) {
            if (callback != null && reply != null) {
                AppLog.d(getLogTag(), "isCancelCmd: [" + isCancelCmd + "] outReplyCode: " + reply.field30);
                switch (reply.field30) {
                    case "-2":
                    case "-11":
                    case "-12":
                    case "-13":
                    case "-20":
                    case "-34":
                        callback.onMessage(reply.field30, reply.field32);
                        break;
                    case "":
                        callback.onMessage("PT", "CAT 연결 안됨");
                        break;
                    case "0":
                    case "0000":
                        callback.onData(reply);
                        break;
                    default:
                        callback.onMessage(reply.field30, reply.field31);
                        break;
                }
            } else
                AppLog.d(getLogTag(), "isCancelCmd: [" + isCancelCmd + "] mCatCallback = null, mZalnoToSpec = null");
        } else {
            if (callback != null && reply != null) {
                AppLog.d(getLogTag(), "isCancelCmd: [" + isCancelCmd + "] outReplyCode: " + reply.field30);

                switch (reply.field30) {
                    case "-2":
                    case "-11":
                    case "-12":
                    case "-13":
                    case "-20":
                    case "-34":
                    default:
                        callback.onMessage(reply.field30, reply.field32);
                        break;
                }
            } else {
                // When reply is missing, the cancel path still tells the listener, whereas the
                // normal path only logs.
                if (callback != null)
                    callback.onMessage("Callback or CatSpec", "null");
                AppLog.d(getLogTag(), "isCancelCmd: [" + isCancelCmd + "] mCatCallback = null or mZalnoToSpec = null");
            }
        }
        // The listener is dropped before the terminal stops, so another task finishing later for
        // the same operation only logs instead of reporting twice.
        callback = null;
        buffer.stop();
    }

    public String getLogTag() {
        return "TcpIpCat";
    }

    /**
     * Every call in this class passes false, so task results always take the normal path of
     * stopCommand.
     */
    protected void stopService7(boolean isCancelCmd) {
        stopCommand(isCancelCmd, "");
    }

    /**
     * True comes from the positive button. It calls payTask.onCancelled() directly, which on its
     * first call sets calledCancel and calls setSuspended(false). This does not cancel the
     * AsyncTask, so the task still finishes and handleResult reports -12. False sets cancelPending
     * and calls setSuspended(false), so a failed payment reports -2.
     */
    @Override
    public void setReaderEnabled(boolean cancel) {
        AppLog.d(getLogTag(), "C cancelDeviceCmd(" + (cancel ? "T" : "F") + ") .... " + "");
        if (cancel) {
            if (payTask != null) {
                payTask.onCancelled();
            }
            if (currentDialog != null) {
                currentDialog.stopAndDismiss();
            }
        } else {
            cancelPending = true;
            buffer.setSuspended(false);
        }
    }

    /**
     * cancelPending is cleared first so that a cancel from an earlier operation cannot turn this
     * result into -2. The dialog is then shown with the terminal timeout, and PayTask sends the
     * approval request on the thread pool.
     */
    @Override
    public void onRequestAccepted(CatPacket output, CatTerminal buffer) {
        AppLog.d(getLogTag(), "requestPayment");
        this.reply = output;
        this.buffer = buffer;
        cancelPending = false;
        showDialog(context, dialogCallback, CatTerminal.timeoutSeconds, output.command);
        payTask = new PayTask();
        payTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setListener(ResultListener callback) {
        this.callback = callback;
    }

    /**
     * Queries terminal information instead of paying; if that query fails, InfoTask falls back to
     * NoCqInfoTask.
     */
    @Override
    public void onRequestFailed(CatPacket output, CatTerminal buffer) {
        this.buffer = buffer;
        this.reply = output;
        showDialog(context, dialogCallback, CatTerminal.timeoutSeconds, output.command);
        infoTask = new InfoTask();
        infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * PrintTask only queries the status and never reaches stopCommand, so the listener is neither
     * notified nor cleared and the terminal is not stopped.
     */
    @Override
    public void onPaymentResult(CatPacket output, CatTerminal buffer) {
        this.reply = output;
        this.buffer = buffer;
        printTask = new PrintTask();
        printTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * StatusTask opens the drawer and discards its result, so no listener call follows.
     */
    @Override
    public void onTimeout(CatPacket output, CatTerminal buffer) {
        this.reply = output;
        this.buffer = buffer;
        statusTask = new StatusTask();
        statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only records the packet and terminal; no task starts and the listener is not called.
     */
    @Override
    public void onCancelled2(CatPacket output, CatTerminal buffer) {
        this.reply = output;
        this.buffer = buffer;
    }

    public class StatusTask extends AsyncTask<Void, Integer, Integer> {

        protected Integer runInBackground(Void... params) {
            return buffer.openDrawer();
        }

        protected void handleResult(Integer resCode) {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer resCode) {
            handleResult(resCode);
        }
    }

    public class InfoTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Any exception becomes null, which handleResult treats like any other failure code.
         */
        protected Integer runInBackground(Void... params) {
            try {
                AppLog.d(getLogTag(), "ZalnoToInfoTask doInBackground()");
                return buffer.getTerminalInfo();
            } catch (Exception e) {
                AppLog.d(getLogTag(), "ZalnoToInfoTask Error: " + e.getMessage());
                return null;
            }
        }

        /**
         * A 0 result finishes with onData, and -11 finishes with that code and its description.
         * Null or any other code keeps the operation open: the dialog is shown again, the terminal
         * is unsuspended, and NoCqInfoTask retries with checkTerminal.
         */
        protected void handleResult(Integer resCode) {
            AppLog.d(getLogTag(), "ZalnoToInfoTask onPostExecute(), resCode = " + resCode);
            if (resCode != null && resCode == 0) {
                // a NAK (0x15) reply is not parsed
                if (buffer.responseBuffer[0] != 21) {
                    parseBuffer();
                }
                // field30 is set after parsing, so it reads 0 regardless of what parseResponse
                // wrote, which routes the packet to onData.
                reply.field30 = String.valueOf(resCode);
                reply.field32 = CatTerminal.describeResult(resCode);
                stopService7(false);
            } else if (resCode != null && resCode == -11) {
                reply.field30 = String.valueOf(resCode);
                reply.field32 = CatTerminal.describeResult(resCode);
                stopService7(false);
            } else {
                if (currentDialog != null)
                    currentDialog.stopAndDismiss();
                currentDialog.showInputDialog();
                buffer.setSuspended(false);
                noCqInfoTask = new NoCqInfoTask();
                noCqInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer resCode) {
            handleResult(resCode);
        }
    }

    public class NoCqInfoTask extends AsyncTask<Void, Integer, Integer> {

        protected Integer runInBackground(Void... params) {
            try {
                AppLog.d(getLogTag(), "ZalnoToNoCQInfoTask doInBackground()");
                return buffer.checkTerminal();
            } catch (Exception e) {
                AppLog.d(getLogTag(), "ZalnoToNoCQInfoTask Error: " + e.getMessage());
                return null;
            }
        }

        /**
         * Last step of the info flow: every branch ends in stopService7(false), so the listener
         * hears back. 0 and -11 report as in InfoTask, and any other code reports itself, or an
         * empty field30 when the query threw.
         */
        protected void handleResult(Integer resCode) {
            AppLog.d(getLogTag(), "ZalnoToNoCQInfoTask onPostExecute(), resCode = " + resCode);
            if (resCode != null && resCode == 0) {
                // NAK (0x15) or EOT (0x04) replies are discarded instead of parsed
                if (buffer.responseBuffer[0] == 21 || buffer.responseBuffer[0] == 0x04) {
                    // Performs the same reset as parseBuffer, so a discarded NAK or EOT does not
                    // carry over into the next response.
                    buffer.responseBuffer = new byte[4096];
                    buffer.responseLength = 0;
                } else {
                    parseBuffer();
                }
                reply.field30 = String.valueOf(resCode);
                reply.field32 = CatTerminal.describeResult(resCode);
                stopService7(false);
            } else if (resCode != null && resCode == -11) {
                reply.field30 = String.valueOf(resCode);
                reply.field32 = CatTerminal.describeResult(resCode);
                stopService7(false);
            } else {
                if (currentDialog != null)
                    currentDialog.stopAndDismiss();
                currentDialog.showInputDialog();
                buffer.setSuspended(false);
                AppLog.d(getLogTag(), "ZalnoToInfoTask checkZalnoTo resCode = " + resCode);
                // Null comes from an exception in runInBackground. The empty field30 makes
                // stopCommand send the PT message, and field32 keeps its earlier value.
                if (resCode == null) {
                    reply.field30 = "";
                } else {
                    reply.field30 = String.valueOf(resCode);
                    reply.field32 = CatTerminal.describeResult(resCode);
                }
                stopService7(false);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer resCode) {
            handleResult(resCode);
        }
    }

    public class PayTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Set on the first onCancelled so that setSuspended(false) runs only once, and read later
         * by handleResult to report -12.
         */
        private boolean calledCancel;

        protected Integer runInBackground(Void... params) {
            try {
                AppLog.d(getLogTag(), "ZalnoToPayTask doInBackground()");
                return buffer.requestApproval(usbListener);
            } catch (Exception e) {
                AppLog.d(getLogTag(), "ZalnoToPayTask Error: " + e.getMessage());
                return null;
            }
        }

        /**
         * Reached directly from setReaderEnabled(true), or from AsyncTask after cancel(), whose
         * default onCancelled(result) calls this method.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppLog.d(getLogTag(), "ZalnoToPayTask onCancelled(), calledCancel = " + calledCancel);
            if (!calledCancel) {
                calledCancel = true;
                buffer.setSuspended(false);
            }
        }

        /**
         * On 0, the parsed response decides field30, so stopCommand routes by the code the
         * terminal sent. Otherwise the code is replaced in order: calledCancel gives -12, or else
         * cancelPending gives -2 and clears the flag, and an IQ message then overrides either with
         * -34. Example: after the negative button, a return of 5 with a non-IQ message becomes
         * field30 -2, giving onMessage("-2", field32).
         */
        protected void handleResult(Integer resCode) {
            AppLog.d(getLogTag(), "ZalnoToPayTask onPostExecute(), resCode = " + resCode);
            if (resCode != null && resCode == 0) {
                parseBuffer();
                buffer.setSuspended(false);
                stopService7(false);
            } else {
                // cancelPending 시 응답값을 -2 로 고정.
                if (calledCancel) {
                    resCode = -12;
                } else if (cancelPending) {
                    resCode = -2;
                    cancelPending = false;
                }
                if ("IQ".equals(buffer.message)) {
                    resCode = -34;
                }
                // Null survives only when no cancel applies and the message is not IQ; the empty
                // code becomes the PT message in stopCommand.
                if (resCode == null) {
                    reply.field30 = "";
                } else {
                    reply.field30 = String.valueOf(resCode);
                    reply.field32 = CatTerminal.describeResult(resCode);
                }
                stopService7(false);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer resCode) {
            handleResult(resCode);
        }
    }

    public class PrintTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Clears UnitService.writePending both before the query and after it completes. The
         * returned status is not used beyond this task.
         */
        protected Integer runInBackground(Void... params) {
            try {
                UnitService.writePending = false;
                AppLog.d(getLogTag(), "ZalnoToPrintTask doInBackground()");
                return buffer.queryStatus();
            } catch (Exception e) {
                AppLog.d(getLogTag(), "ZalnoToPrintTask Error: " + e.getMessage());
                return null;
            }
        }

        protected void handleResult(Integer resCode) {
            UnitService.writePending = false;
            AppLog.d(getLogTag(), "ZalnoToPrintTask onPostExecute()");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer resCode) {
            handleResult(resCode);
        }
    }

    /**
     * Passes the stored response bytes and length to reply.parseResponse, then gives the terminal
     * a fresh 4096-byte buffer with length 0 so that the next response is not read together with
     * this one.
     */
    private int parseBuffer() {
        byte[] retBytes = buffer.responseBuffer;
        int bytesReturned = buffer.responseLength;
        int res = reply.parseResponse(retBytes, bytesReturned);
        buffer.responseBuffer = new byte[4096];
        buffer.responseLength = 0;
        return res;
    }
}
