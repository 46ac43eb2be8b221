/*
 * Runs one request and reply exchange with a CAT terminal over a USB serial link and reports the
 * outcome once to a ResultListener. Each PaymentCallbacks entry point stores the CatPacket and
 * CatTerminal, may show the payment dialog, picks the USB device (the static CatTerminal.usbDevice
 * or a scan) and opens the serial link. When the link reports ready, sendCommand writes the frame
 * chosen by request.command. Replies, errors and dialog actions write the result codes into
 * request.field30/field32, and every exit except a print request runs through stopService8.
 * stopService8 writes closing bytes, dismisses the dialog, disconnects and calls the listener.
 */
package app.card.session;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Iterator;
import java.util.Map;

import kr.co.welbenia.andagent.scr.usbserial.ZalnoToManager;
import kr.co.welbenia.andagent.scr.usbserial.SerialConfig;
import kr.co.welbenia.andagent.scr.util.Util;

import zalnoto.CatPacket;
import terminal.CatTerminal;

import app.device.config.DeviceConfig;
import app.ui2.PaymentDialog;
import app.util.AppLog;
import app.util.HexUtils;
import app.util.TimeoutDefaults;

/**
 * USB CAT 리더 컨트롤러
 */
public class UsbCatController extends DialogPresenter implements PaymentCallbacks {
    /**
     * Used for the USB system service, device matching, dialog display and fetching the serial
     * manager singleton.
     */
    private final Context context;

    /**
     * Set by every PaymentCallbacks entry before the link opens; onError reads its message, and a
     * print command writes its prebuilt requestBuffer.
     */
    private CatTerminal paymentData;
    /**
     * Holds both the outgoing command and the reply: listeners and stopServiceWithReason read
     * request.command and store results in field30, field31 and field32.
     */
    private CatPacket request;
    /**
     * Cleared at the end of every stopServiceWithReason, so each setListener call gets at most one
     * result report.
     */
    private ResultListener callback = null;
    private ZalnoToManager serialService;
    /**
     * Set only by dialog type -2 and consumed by setReaderEnabled, where it selects code -2
     * instead of -12 and is then reset.
     */
    private boolean dialogConfirmed = false;
    private UsbDevice usbDevice = null;
    /**
     * Overwritten by CatTerminal.usbStatus on each request and again by a matched device config in
     * findUsbDevice; openSerial maps values it does not list to 57600.
     */
    private int baudRate = 57600;

    /**
     * Routes dialog results into setReaderEnabled; text input is ignored.
     */
    final PaymentDialog.Listener dialogCallback = new PaymentDialog.Listener() {
        @Override
        public void onSubmit(String text) {
        }

        @Override
        public void onResult(int type) {
            AppLog.d(getLogTag(), "C mDialogCallback onClick(" + type + ")");
            // Type -1 calls setReaderEnabled(true) with dialogConfirmed untouched, so a plain
            // cancel ends as -12; type -2 first marks the dialog confirmed, so the same path
            // reports -2.
            if (type == -1) {
                setReaderEnabled(true);
            } else if (type == -2) {
                dialogConfirmed = true;
                setReaderEnabled(false);
            }
        }
    };

    /**
     * Every event here ends the session through stopService8(false), except onPermissionGranted,
     * which only logs, and onReady, which starts sending.
     */
    final ZalnoToManager.ZalnoToListener serialListener = new ZalnoToManager.ZalnoToListener() {
        @Override
        public void onDataReceived(byte[] data, int size) {
            try {
                AppLog.d(getLogTag(), "C Received [" + HexUtils.toHexString(data)
                        .substring(0, size * 2) + "]");

                // Pending handler messages 0 and 3 are removed before the reply is handled, so
                // they cannot act on a session that is already ending.
                removeHandlerMessages();
                // Replies longer than five bytes are parsed into request. A short reply to "CQ"
                // whose first byte is 0x15 is stored as result "0", which stopService8 reports
                // through onData. Any other short reply becomes error -6.
                if (size > 5) {
                    request.parseResponse(data, size);
                    // Zeroes the received bytes once they have been parsed.
                    Util.MemSet(data, (byte) 0, size);
                } else if ("CQ".equals(request.command) && data[0] == 0x15) {
                    request.field30 = "0";
                } else {
                    // This onError is the listener's own method, which already calls stopService8,
                    // so the return stops the session from being shut down twice.
                    onError(-6);
                    return;
                }
                stopService8(false);
            } catch (Exception e) {
                stopService8(false);
            }
        }

        @Override
        public void onDisconnected() {
            AppLog.d("USBCat", "UsbDisconnected");
            stopService8(false);
        }

        @Override
        public void onPermissionGranted() {
            AppLog.d("USBCat", "UsbPermissionGranted");
        }

        @Override
        public void onError(int errorType) {
            AppLog.d(getLogTag(), "onCatError " + errorType);
            int errCode = errorType;
            // An "NQ" error is stored as 0, so stopService8 delivers it through onData. An "IQ"
            // terminal message maps to -34, which is reported with the field32 text.
            if ("NQ".equals(request.command)) {
                errCode = 0;
            } else if ("IQ".equals(paymentData.message)) {
                errCode = -34;
            }

            // Only codes in stopService8's fixed list are reported with this field32 text. For
            // example, errorType -6 on a command other than NQ, with a message other than IQ,
            // falls to the default branch and is reported as onMessage("-6", field31).
            request.field30 = String.valueOf(errCode);
            request.field32 = CatTerminal.describeResult(errCode);

            removeHandlerMessages();
            stopService8(false);
        }

        @Override
        public void onReady() {
            AppLog.d("USBCat", "UsbConnected");
            // Sending waits for this event: openSerial calls connect, the manager reports ready
            // here, and only then is the frame written.
            sendCommand();
        }

        @Override
        public void onPermissionDenied() {
            AppLog.d("USBCat", "UsbPermissionNotGranted");
            stopService8(false);
        }

        @Override
        public void onNoUsb() {
            AppLog.d("USBCat", "UsbNoUsb");
            stopService8(false);
        }

        @Override
        public void onNotSupported() {
            AppLog.d("USBCat", "UsbNotSupported");
            stopService8(false);
        }
    };

    public UsbCatController(Context context) {
        this.context = context;
    }

    public boolean isUsbSupported() {
        return DeviceConfig.isCatConnected(context);
    }

    /**
     * Scans only when isUsbSupported is true and returns the first attached device that a mode-2
     * DeviceConfig matches, copying that config's baud rate. It returns null when nothing matches,
     * and openSerial reports that as -21.
     */
    private UsbDevice findUsbDevice() {
        if (isUsbSupported()) {
            DeviceConfig usbFinder = new DeviceConfig(context, 2);
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Iterator<Map.Entry<String, UsbDevice>> it = usbManager.getDeviceList()
                    .entrySet()
                    .iterator();

            while (it.hasNext()) {
                UsbDevice entry = it.next().getValue();
                if (usbFinder.matchesDevice(context, entry, 2)) {
                    baudRate = usbFinder.baudRate;
                    return entry;
                }
            }
        }

        return null;
    }

    private void openSerial(UsbDevice device) {
        AppLog.d(getLogTag(), "startService");
        if (device == null) {
            AppLog.d(getClass().getSimpleName(), "startService");
            // A missing device still goes through stopService8, so the listener hears -21 and its
            // describeResult text instead of waiting.
            request.field30 = "-21";
            request.field32 = CatTerminal.describeResult(-21);

            stopService8(false);
        } else {
            // The listener must be attached before connect so that onReady can trigger
            // sendCommand.
            serialService = ZalnoToManager.getInstance(context);
            serialService.setListener(serialListener);
            // The stored rate is mapped to the manager's enum. For example, usbStatus 9600 selects
            // 9600, while 0 or 57600 falls to the final else and also selects 57600.
            if (baudRate == 2400) {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_2400);
            } else if (baudRate == 4800) {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_4800);
            } else if (baudRate == 9600) {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_9600);
            } else if (baudRate == 14400) {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_14400);
            } else if (baudRate == 19200) {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_19200);
            } else if (baudRate == 38400) {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_38400);
            } else if (baudRate == 115200) {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_115200);
            } else if (baudRate == 128000) {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_128000);
            } else if (baudRate == 256000) {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_256000);
            } else {
                serialService.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_57600);
            }
            // Framing is fixed at 8 data bits, 1 stop bit, no parity and no flow control, whatever
            // the rate.
            serialService.setDataBits(SerialConfig.DataBits.DATA_BITS_8);
            serialService.setStopBits(SerialConfig.StopBits.STOP_BITS_1);
            serialService.setParity(SerialConfig.Parity.PARITY_NONE);
            serialService.setFlowControl(SerialConfig.FlowControl.FLOW_CONTROL_OFF);
            serialService.setDevice(device);
            serialService.connect();
        }
    }

    private void sendCommand() {
        try {
            byte[] send = null;
            int length;
            // CQ, NQ and DO use fixed buffers whose builders return the number of bytes used; PR
            // bypasses the builders entirely.
            switch (request.command) {
                case "CQ":
                    send = new byte[30];
                    length = request.makeCatInfoRequest(send);
                    break;
                case "NQ":
                    send = new byte[30];
                    length = request.makeCheckRequest(send);
                    break;
                case "DO":
                    send = new byte[7];
                    length = request.makeInitRequest(send);
                    break;
                case "PR":
                    // A print writes the terminal's prebuilt buffer with timeout 0, waits two
                    // seconds, detaches the listener and disconnects. It returns without
                    // stopService8, so no closing bytes are written and no ResultListener report
                    // is made.
                    byte[] printTemp = paymentData.requestBuffer;
                    int printTempLen = paymentData.requestLength;
                    serialService.writeData(printTemp, 0);
                    Thread.sleep(2000);
                    serialService.setListener(null);
                    serialService.disconnect();
                    AppLog.d(getLogTag(), "Print Cat End");
                    return;
                default:
                    // Other commands are built in a 4096-byte scratch buffer, and exactly length
                    // bytes are copied out so the write carries no trailing zeros.
                    byte[] temp = new byte[4096];
                    length = request.makeRequest(temp);
                    send = new byte[length];
                    System.arraycopy(temp, 0, send, 0, length);
                    break;
            }
            AppLog.d(getLogTag(), "C Send [" + HexUtils.toHexString(send)
                    .substring(0, length * 2) + "]");

            // Uses the shared CAT send timeout; replies arrive later through onDataReceived.
            serialService.writeData(send, TimeoutDefaults.catSendTimeout);
        } catch (Exception e) {
            // Any failure while building or writing ends the session, with whatever result is
            // already in field30.
            AppLog.d(getLogTag(), e.toString());
            stopService8(false);
        }
    }

    public String getLogTag() {
        return "USBCat";
    }

    /**
     * Both checks allow this to run before openSerial has created the manager.
     */
    public void removeHandlerMessages() {
        AppLog.d(getLogTag(), "removeHandlerMessages");
        if (serialService != null && serialService.handler != null) {
            serialService.handler.removeMessages(0);
            serialService.handler.removeMessages(3);
        }
    }

    // 카드취소
    @Override
    public void setReaderEnabled(boolean enabled) {
        AppLog.d(getLogTag(),
                "C cancelDeviceCmd(" + (enabled ? "T" : "F") + ") .... ");
        removeHandlerMessages();
        // With the dialog open, a CQ cancel does not end the session. The dialog is swapped for
        // the input dialog, the command becomes "NQ" and is sent on the same link. A CQ with no
        // dialog falls through to the cancel code below.
        if ("CQ".equals(request.command)) {
            if (currentDialog != null) {
                currentDialog.stopAndDismiss();
                AppLog.d(getLogTag(), "ShowDialog no CQ");

                currentDialog.showInputDialog();
                request.command = "NQ";
                sendCommand();
                return;
            }
        } else if ("NQ".equals(request.command)) {
            // Cancelling during NQ closes as a normal, non-cancel stop, so routing depends on the
            // result already in field30.
            stopService8(false);
            return;
        }

        // The code is stored with its describeResult text, and stopService8(true) reports that
        // pair directly. For example, dialog type -1 leaves dialogConfirmed false and gives
        // onMessage("-12", text).
        int code = dialogConfirmed ? -2 : -12;
        dialogConfirmed = false;
        request.field30 = String.valueOf(code);
        request.field32 = CatTerminal.describeResult(code);
        stopService8(true);
    }

    /**
     * Passes an empty reason, so the stop log line gets no suffix.
     */
    protected void stopService8(boolean isCancelCmd) {
        stopServiceWithReason(isCancelCmd, "");
    }

    // CAT 연결을 종료한다.
    private void stopServiceWithReason(boolean isCancelCmd, String reason) {
        AppLog.d(getLogTag(), "C stopService(" + (isCancelCmd ? "T" : "F") + ")" + (!"".equals(reason) ? "........" + reason :
                reason));

        try {
            // For commands other than CQ and NQ, the ack array is written when the manager has
            // seen a frame and the nak array otherwise; CQ and NQ always get the nak array. Write
            // errors, including a manager never created, are only printed, and shutdown continues.
            if (!"CQ".equals(request.command) && !"NQ".equals(request.command)) {
                if (serialService.frameReceived) {
                    byte[] ack = {0x06, 0x06, 0x06, 0x06, 0x06};
                    serialService.writeData(ack, -1);
                } else {
                    byte[] nak = {0x10, 0x10, 0x10, 0x10, 0x10};
                    serialService.writeData(nak, -1);
                }
            } else {
                byte[] nak = {0x10, 0x10, 0x10, 0x10, 0x10};
                serialService.writeData(nak, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is dismissed and the receive timer cleared, and the listener is detached
        // before disconnect so that late serial events cannot re-enter this class.
        if (currentDialog != null) {
            currentDialog.stopAndDismiss();
        }

        if (serialService != null) {
            if (serialService.getRecvTimer() != null) {
                serialService.setRecvTimer(null);
            }
            serialService.setListener(null);
            serialService.disconnect();
        }

        // A normal stop routes on field30. "0000" or "0" delivers the whole packet through onData.
        // Codes -2, -12, -13, -11 and -34 pass field32, and any other code passes field31.
        if (!isCancelCmd) {
            if (callback != null &&
                    request != null)
            {
                AppLog.d(getLogTag(),
                        "isCancelCmd: [" + isCancelCmd + "] outReplyCode: " + request.field30);
                switch (request.field30) {
                    case "0000":
                    case "0":
                        callback.onData(request);
                        break;
                    case "-2":
                    case "-12":
                    case "-13":
                    case "-11":
                    case "-34":
                        callback.onMessage(request.field30, request.field32);
                        break;
                    // An empty code means nothing recorded a result, and it is reported under "PT"
                    // with a connection-failure text.
                    case "":
                        callback.onMessage("PT", "CAT 연결 안됨");
                        break;
                    default:
                        callback.onMessage(request.field30, request.field31);
                }
            } else {
                AppLog.d(getLogTag(), "isCancelCmd: [" + isCancelCmd + "] mCatCallback = null, mZalnoToSpec = null");
            }
        } else {
            // A cancel stop skips the code table and always passes field30 with field32.
            if (callback != null &&
                    request != null) {
                AppLog.d(getLogTag(),
                        "isCancelCmd: [" + isCancelCmd + "] outReplyCode: " + request.field30);
                callback.onMessage(request.field30, request.field32);
            } else {
                if (callback != null) {
                    callback.onMessage("Callback or CatSpec", "null");
                }
                AppLog.d(getLogTag(), "isCancelCmd: [" + isCancelCmd + "] mCatCallback = null or mZalnoToSpec = null");
            }
        }
        // Clearing the listener makes any later stop on this instance log instead of reporting
        // again.
        callback = null;
    }

    @Override
    public void setListener(ResultListener listener) {
        callback = listener;
    }

    /**
     * Only stores the packet and terminal; no link is opened.
     */
    @Override
    public void onCancelled2(CatPacket request, CatTerminal paymentData) {
        this.request = request;
        this.paymentData = paymentData;
    }

    @Override
    public void onPaymentResult(CatPacket request, CatTerminal paymentData) {
        this.request = request;
        this.paymentData = paymentData;
        usbDevice = CatTerminal.usbDevice;
        baudRate = CatTerminal.usbStatus;
        if (usbDevice == null) {
            usbDevice = findUsbDevice();
        }

        openSerial(usbDevice);
    }

    @Override
    public void onRequestAccepted(CatPacket request, CatTerminal paymentData) {
        AppLog.d(getLogTag(), "requestPayment");

        this.request = request;
        this.paymentData = paymentData;
        // The dialog is shown before the link opens, using the terminal's timeout and the command;
        // its results reach setReaderEnabled through dialogCallback.
        showDialog(context, dialogCallback, CatTerminal.timeoutSeconds, request.command);
        usbDevice = CatTerminal.usbDevice;
        baudRate = CatTerminal.usbStatus;
        if (usbDevice == null) {
            usbDevice = findUsbDevice();
        }

        openSerial(usbDevice);
    }

    @Override
    public void onRequestFailed(CatPacket request, CatTerminal paymentData) {
        this.request = request;
        this.paymentData = paymentData;
        showDialog(context, dialogCallback, CatTerminal.timeoutSeconds, request.command);
        usbDevice = CatTerminal.usbDevice;
        baudRate = CatTerminal.usbStatus;
        if (usbDevice == null) {
            usbDevice = findUsbDevice();
        }

        openSerial(usbDevice);
    }

    /**
     * Like onPaymentResult, this reopens the link without a dialog.
     */
    @Override
    public void onTimeout(CatPacket request, CatTerminal paymentData) {
        this.request = request;
        this.paymentData = paymentData;
        usbDevice = CatTerminal.usbDevice;
        baudRate = CatTerminal.usbStatus;
        if (usbDevice == null) {
            usbDevice = findUsbDevice();
        }

        openSerial(usbDevice);
    }
}
