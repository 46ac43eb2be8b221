/*
 * Runs one CAT terminal exchange over a serial port and reports its result to a ResultListener. An
 * entry callback such as onRequestAccepted stores the CatPacket request and CatTerminal codes and
 * picks the device name and baud rate; startService then opens the port, registers serialCallback
 * and has sendCommand write the frame built for request.command. A reply or error reaches
 * serialCallback, which fills request.field30/field32 and calls stopAndNotify; stopService answers
 * the terminal, dismisses the dialog, closes the port and maps field30 to one listener call.
 * Dialog buttons go through setReaderEnabled, which can turn a CQ into an NQ retry or report a
 * cancel.
 */
package app.card.session;

import app.serial.SerialManager2;

import android.content.Context;

import kr.co.welbenia.andagent.scr.util.Util;

import zalnoto.CatPacket;
import terminal.CatTerminal;

import app.util.AppLog;
import app.util.HexUtils;
import app.util.TimeoutDefaults;

import app.device.config.DeviceConfig;

import app.ui2.PaymentDialog;

public class SerialCatReader extends DialogPresenter implements PaymentCallbacks {

    private final Context context;
    private String serialNumber;
    /**
     * Default only; every entry callback overwrites it with CatTerminal.usbStatus before the port
     * is opened.
     */
    private int baudRate = 57600;
    private SerialManager2 serialPort;
    private ResultListener callback;
    private CatPacket request;
    /**
     * Supplies the print buffer for PR and the message compared with IQ in onError.
     */
    private CatTerminal codes;
    /**
     * Set by the dialog's -2 button and consumed once by setReaderEnabled to choose reply code -2
     * over -12.
     */
    private boolean cancelRequested = false;

    public SerialCatReader(Context ctx) {
        context = ctx;
    }

    /**
     * Overrides the serial name and baud only when DeviceConfig reports a CAT link; otherwise the
     * values taken from CatTerminal stay, even an empty name.
     */
    private void loadTerminalConfig() {
        if (isConfigLoaded()) {
            DeviceConfig config = new DeviceConfig(context, 2);
            baudRate = config.baudRate;
            serialNumber = config.serialDeviceName;
        }
    }

    private void sendCommand() {
        try {
            byte[] cmdBuf;
            int len;
            int cmdKind = -1;
            String command = request.command;
            // The string hash narrows the choice and equals confirms it; "CQ" hashes to 67*31+81 =
            // 2158, giving cmdKind 0. Any other command, including an unknown one, takes the
            // default frame.
            int hashCode = command.hashCode();
            if (hashCode != 2158) {
                if (hashCode != 2187) {
                    if (hashCode != 2499) {
                        if (hashCode == 2562 && command.equals("PR")) cmdKind = 2;
                    } else if (command.equals("NQ")) cmdKind = 1;
                } else if (command.equals("DO")) cmdKind = 3;
            } else if (command.equals("CQ")) cmdKind = 0;
            switch (cmdKind) {
                case 0: {
                    cmdBuf = new byte[30];
                    len = request.makeCatInfoRequest(cmdBuf);
                    break;
                }

                case 1: {
                    cmdBuf = new byte[30];
                    len = request.makeCheckRequest(cmdBuf);
                    break;
                }

                // PR writes the prebuilt print buffer, waits 2 s for it to go out, then closes the
                // port itself and returns without stopService, so the listener gets no result for
                // a print.
                case 2: {
                    byte[] buffer = codes.requestBuffer;
                    int length = codes.requestLength;
                    serialPort.write(buffer, 0);
                    Thread.sleep(2000L);
                    serialPort.setListener(null);
                    serialPort.stopReadThread();
                    serialPort.close();
                    AppLog.d(getTag(), "Print Cat End");
                    return;
                }

                case 3: {
                    cmdBuf = new byte[7];
                    len = request.makeInitRequest(cmdBuf);
                    break;
                }

                // makeRequest fills a 4096-byte scratch buffer and returns the frame length;
                // copying into a buffer of exactly len bytes keeps the unused tail off the wire.
                default: {
                    byte[] commandBuffer = new byte[4096];
                    len = request.makeRequest(commandBuffer);
                    cmdBuf = new byte[len];
                    System.arraycopy(commandBuffer, 0, cmdBuf, 0, len);
                    break;
                }
            }
            // Hex output has two characters per byte, so substring(0, len * 2) logs only the
            // frame, e.g. a len of 7 logs 14 characters.
            AppLog.d(getTag(), "C Send [" + HexUtils.toHexString(cmdBuf).substring(0, len * 2) + "]");
            this.serialPort.write(cmdBuf, TimeoutDefaults.catSendTimeout);
        } catch (Exception e) {
            AppLog.d(getTag(), e.toString());
            stopAndNotify(false);
        }
    }

    /**
     * The listener is set before the read thread starts so early bytes reach serialCallback, and
     * the command is written only after the port is open.
     */
    private void startService() {
        AppLog.d(getTag(), "startService");
        this.serialPort = SerialManager2.configure(context, this.baudRate);
        serialPort.setListener(serialCallback);
        serialPort.setDeviceName(serialNumber);
        serialPort.open(serialNumber);
        serialPort.startReadThread();
        sendCommand();
    }

    /**
     * Ends every exchange, for results and cancels alike; isCancelCmd only changes how the result
     * is reported.
     */
    private void stopService(boolean isCancelCmd, String cancelMsg) {
        AppLog.d(getTag(), "C stopService(" + (isCancelCmd ? "T" : "F") + ")" + ("".equals(cancelMsg) ? cancelMsg : "........" + cancelMsg));
        try {
            // For commands other than CQ and NQ the closing five bytes depend on
            // serialPort.frameComplete; CQ and NQ always get the 16 pattern. A write failure is
            // logged and teardown continues.
            if (!"CQ".equals(request.command) && !"NQ".equals(request.command)) {
                if (serialPort.frameComplete) {
                    serialPort.write(new byte[]{6, 6, 6, 6, 6}, -1);
                } else {
                    serialPort.write(new byte[]{16, 16, 16, 16, 16}, -1);
                }
            } else {
                serialPort.write(new byte[]{16, 16, 16, 16, 16}, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (currentDialog != null) {
            currentDialog.stopAndDismiss();
        }
        if (serialPort != null) {
            try {
                if (serialPort.getRecvTimer() != null) {
                    serialPort.setRecvTimer(null);
                }
                // Dropping the listener before stopping the read thread keeps late bytes from
                // re-entering serialCallback during close.
                serialPort.setListener(null);
                serialPort.stopReadThread();
                serialPort.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Maps the reply code: "" becomes a not-connected message, "0" and "0000" are delivered
        // through onData, the listed negative codes report field32, and any other code
        // reports field31.
        if (!isCancelCmd) {
            if (callback != null && request != null) {
                AppLog.d(getTag(), "isCancelCmd: [" + isCancelCmd + "] outReplyCode: " + request.field30);
                String str = request.field30;
                int i;
                // For example field30 "-13" gives i = 5 and the listener receives field30 with the
                // field32 text, while "-6" matches no case and is reported with field31.
                switch (str) {
                    case "":
                        i = 0;
                        break;
                    case "0":
                        i = 1;
                        break;
                    case "-2":
                        i = 2;
                        break;
                    case "-11":
                        i = 3;
                        break;
                    case "-12":
                        i = 4;
                        break;
                    case "-13":
                        i = 5;
                        break;
                    case "-34":
                        i = 6;
                        break;
                    case "0000":
                        i = 7;
                        break;
                    default:
                        i = -1;
                        break;
                }
                switch (i) {
                    case 0: {
                        callback.onMessage("PT", "CAT 연결 안됨");
                        break;
                    }

                    case 1:
                    case 7: {
                        callback.onData(request);
                        break;
                    }

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        ResultListener resultListener = callback;
                        CatPacket catPacket = request;
                        resultListener.onMessage(catPacket.field30, catPacket.field32);
                        break;
                    }

                    default: {
                        ResultListener resultListener = callback;
                        CatPacket catPacket = request;
                        resultListener.onMessage(catPacket.field30, catPacket.field31);
                        break;
                    }
                }
            } else {
                AppLog.d(getTag(), "isCancelCmd: [" + isCancelCmd + "] mCatCallback = null, mZalnoToSpec = null");
            }
        } else if (callback != null && request != null) {
            AppLog.d(getTag(), "isCancelCmd: [" + isCancelCmd + "] outReplyCode: " + request.field30);
            ResultListener resultListener = callback;
            CatPacket catPacket = request;
            resultListener.onMessage(catPacket.field30, catPacket.field32);
        } else {
            // With a listener but no request, a fixed pair of strings still tells the listener the
            // exchange ended.
            if (callback != null) {
                callback.onMessage("Callback or CatSpec", "null");
            }
            AppLog.d(getTag(), "isCancelCmd: [" + isCancelCmd + "] mCatCallback = null, mZalnoToSpec = null");
        }
        // Cleared so the listener hears at most one result; a later stopService call stays silent
        // until setListener runs again.
        callback = null;
    }

    final SerialManager2.DataListener serialCallback = new SerialManager2.DataListener() {
        @Override
        public void onDataReceived(byte[] buf, int length) {
            try {
                AppLog.d(getTag(), "C Received(" + length + ") [" + HexUtils.toHexString(buf).substring(0, length * 2) + "]");

                // Clearing the port handler's queued messages first keeps them from acting on an
                // exchange this reply is about to close.
                removeHandlerMessages();

                // Frames longer than 5 bytes are parsed into the request and then zeroed in place;
                // a short CQ reply whose first byte is 21 counts as success "0"; any other short
                // reply becomes error -6.
                if (length > 5) {
                    request.parseResponse(buf, length);
                    Util.MemSet(buf, (byte) 0, length);
                } else if ("CQ".equals(request.command) && buf[0] == 21) {
                    request.field30 = "0";
                } else {
                    onError(-6);
                    // onError already stops the port and reports, so returning here avoids a
                    // second stopService call.
                    return;
                }
                stopAndNotify(false);
            } catch (Exception e) {
                // A parse failure still closes the exchange, reporting field30 as it stands.
                stopAndNotify(false);
            }
        }

        @Override
        public void onError(int errorCode) {
            AppLog.d(getTag(), "onCatError " + errorCode);
            int replyCode;
            // An NQ error is mapped to "0", which stopService delivers through onData like a
            // success; an IQ message forces -34; other commands keep the raw code, e.g. -6 from a
            // short reply.
            if ("NQ".equals(request.command)) {
                replyCode = 0;
            } else if ("IQ".equals(codes.message)) {
                replyCode = -34;
            } else {
                replyCode = errorCode;
            }
            request.field30 = String.valueOf(replyCode);
            request.field32 = CatTerminal.describeResult(replyCode);
            removeHandlerMessages();
            stopAndNotify(false);
        }
    };

    protected void stopAndNotify(boolean isCancel) {
        stopService(isCancel, "");
    }

    final PaymentDialog.Listener dialogCallback = new PaymentDialog.Listener() {
        @Override
        public void onSubmit(String str) {
        }

        @Override
        public void onResult(int choice) {
            AppLog.d(getTag(), "C mDialogCallback onClick(" + choice + ")");
            // -1 reaches setReaderEnabled with cancelRequested unchanged; -2 sets it first so the
            // reported code becomes -2 instead of -12.
            if (choice == -1) {
                setReaderEnabled(true);
            } else if (choice == -2) {
                cancelRequested = true;
                setReaderEnabled(false);
            }
        }
    };

    @Override
    public void setReaderEnabled(boolean cancelled) {
        AppLog.d(getTag(), "C cancelDeviceCmd(" + (cancelled ? "T" : "F") + ") .... " + "");
        removeHandlerMessages();
        if ("CQ".equals(request.command)) {
            if (currentDialog != null) {
                currentDialog.stopAndDismiss();
                AppLog.d(getTag(), "ShowDialog no CQ");
                currentDialog.showInputDialog();
                // Changing the command before sendCommand makes it build the NQ frame, and later
                // button presses and errors see NQ.
                request.command = "NQ";
                sendCommand();
                return;
            }
        } else if ("NQ".equals(request.command)) {
            stopAndNotify(false);
            return;
        }

        Integer replyCode;
        // After the -2 button field30 becomes "-2"; the -1 button or a direct call gives "-12".
        // Resetting the flag makes the next cancel start from -12 again.
        if (cancelRequested) {
            replyCode = -2;
            cancelRequested = false;
        } else {
            replyCode = -12;
        }
        request.field30 = String.valueOf(replyCode);
        request.field32 = CatTerminal.describeResult(replyCode);
        stopAndNotify(true);
    }

    @Override
    public void setListener(ResultListener callback) {
        this.callback = callback;
    }

    public boolean isConfigLoaded() {
        return DeviceConfig.isCatConnected(context);
    }

    public String getTag() {
        return "SerialCat";
    }

    /**
     * Shows the dialog with CatTerminal.timeoutSeconds before opening the port; the saved
     * DeviceConfig is consulted only when CatTerminal's serial name is null or empty.
     */
    @Override
    public void onRequestAccepted(CatPacket request, CatTerminal codes) {
        AppLog.d(getTag(), "requestPayment");
        this.request = request;
        this.codes = codes;
        showDialog(context, dialogCallback, CatTerminal.timeoutSeconds, request.command);
        serialNumber = CatTerminal.usbSerial;
        baudRate = CatTerminal.usbStatus;
        if (serialNumber == null || serialNumber.length() == 0) {
            loadTerminalConfig();
        }
        startService();
    }

    @Override
    public void onRequestFailed(CatPacket request, CatTerminal codes) {
        this.request = request;
        this.codes = codes;
        showDialog(context, dialogCallback, CatTerminal.timeoutSeconds, request.command);
        serialNumber = CatTerminal.usbSerial;
        baudRate = CatTerminal.usbStatus;
        if (serialNumber == null || serialNumber.length() == 0) {
            loadTerminalConfig();
        }
        startService();
    }

    @Override
    public void onPaymentResult(CatPacket request, CatTerminal codes) {
        // Starts the exchange the same way as onRequestAccepted but shows no dialog.
        this.request = request;
        this.codes = codes;
        serialNumber = CatTerminal.usbSerial;
        baudRate = CatTerminal.usbStatus;
        if (serialNumber == null || serialNumber.length() == 0) {
            loadTerminalConfig();
        }
        startService();
    }

    @Override
    public void onTimeout(CatPacket request, CatTerminal codes) {
        this.request = request;
        this.codes = codes;
        serialNumber = CatTerminal.usbSerial;
        baudRate = CatTerminal.usbStatus;
        if (serialNumber == null || serialNumber.length() == 0) {
            loadTerminalConfig();
        }
        startService();
    }

    @Override
    public void onCancelled2(CatPacket request, CatTerminal codes) {
        // Only stores the packets; no port is opened and nothing is sent.
        this.request = request;
        this.codes = codes;
    }

    /**
     * Called from both reply paths and from setReaderEnabled; a port not yet opened, or one
     * without a handler, is skipped.
     */
    public void removeHandlerMessages() {
        AppLog.d(getTag(), "removeHandlerMessages");
        if (serialPort != null && serialPort.handler != null) {
            serialPort.handler.removeMessages(0);
            serialPort.handler.removeMessages(3);
        }
    }
}
