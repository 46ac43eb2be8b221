/*
 * Runs one exchange with a serial signature pad. Each start method stores the request, sets a sign
 * type and a command code, loads port settings when the pad is connected, opens the port and sends
 * the command. Replies reach portCallback, which parses them into the request and, depending on
 * the sign type, either passes points or a cancel to the listener or finishes through
 * stopService6. stopService6 tears down the dialog and port and reports success or error. signType
 * and signCommand are static, so all instances share them and the latest start call sets them.
 */
package app.card.session;

import app.data.SignPadSpec;
import app.data.SignPadSpec.SignType;

import app.device.config.DeviceConfig;

import app.serial.SerialPortManager;

import app.ui2.PaymentDialog;

import android.content.Context;
import android.content.Intent;

import kr.co.welbenia.andagent.inapp.InAppActivity;
import kr.co.welbenia.lib.Define;

import app.util.AppLog;
import app.util.DialogType;
import app.util.HexUtils;

public class SerialSignPad extends DialogHandler implements TerminalCallback {

    private final Context context;
    private SerialPortManager port;
    /**
     * Used as is when initDevice finds no connected pad. Otherwise DeviceConfig's value replaces
     * it.
     */
    private int baudRate = 57600;
    private String devName;
    private SignPadSpec request;
    private static SignType signType;
    private SignPadListener listener = null;
    /**
     * The command code that startService sends. It is also set by sendCommand and changed to CA
     * when a sign reply with outCmdId 05 arrives.
     */
    private static String signCommand;

    public SerialSignPad(Context context) {
        this.context = context;
    }


    final PaymentDialog.Listener readCallback = new PaymentDialog.Listener() {

        @Override
        public void onSubmit(String submitData) {
            // The escape write has its own try block, so a failure writing it does not stop the
            // submitted text from being stored and delivered.
            try {
                port.write(Define.CMD_ESC, InAppActivity.signTimeout);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The submitted text is returned as statusInfo with resultCode 0, so stopService6
                // reports it through onSuccess.
                request.resultCode = 0;
                request.statusInfo = submitData;

                stopService6();

            } catch (Exception e) {
            }
        }

        @Override
        public void onResult(int result) {
            // Every dialog result closes the session: an escape, cleared messages, then
            // stopService6.
            close();
        }
    };

    /**
     * 명령전송 후 응답데이터가 리턴되었을 때
     */
    final SerialPortManager.DataListener portCallback = new SerialPortManager.DataListener() {

        @Override
        public void onTimeout() {
            AppLog.d("SerialSignPad", "S onTimeout()");
            close();
        }

        @Override
        public void onFrame(byte[] recvBytes, int recvLen) {
            try {
                // An empty reply sets resultText to SC and finishes without checking signType.
                // resultCode is not changed here, so stopService6 picks success or error from its
                // earlier value.
                if (recvLen > 0) {
                    request.parseResponse(recvBytes);
                } else {
                    request.resultText = "SC";
                    stopService6();
                    return;
                }

                // For serial, account and barcode types, any parsed reply finishes the session.
                // Custinfo and PIN types first write an escape to the pad.
                if (signType == SignType.SIGN_SERIAL) {
                    AppLog.d(getTag(), "onReceivedData SIGN_SERIAL");
                    try {
                        stopService6();
                    } catch (Exception e1) {
                        AppLog.d(getTag(), "SIGN SERIAL Error: " + e1.getMessage());
                    }
                } else if (signType == SignType.SIGN_CUSTINFO) {
                    AppLog.d(getTag(), "onReceivedData SIGN_CUSTINFO");
                    port.write(Define.CMD_ESC, 0);
                    try {
                        stopService6();
                    } catch (Exception e2) {
                        AppLog.d(getTag(), "SIGN CUSTINFO Error: " + e2.getMessage());
                    }
                } else if (signType == SignType.SIGN_PIN) {
                    AppLog.d(getTag(), "onReceivedData SIGN_PIN");
                    port.write(Define.CMD_ESC, 0);
                    try {
                        stopService6();
                    } catch (Exception e3) {
                        AppLog.d(getTag(), "SIGN PIN Error: " + e3.getMessage());
                    }
                } else if (signType == SignType.SIGN_ACCOUNT) {
                    AppLog.d(getTag(), "onReceivedData SIGN_ACCOUNT");
                    try {
                        stopService6();
                    } catch (Exception e4) {
                        AppLog.d(getTag(), "SIGN ACCOUNT Error: " + e4.getMessage());
                    }
                } else if (signType == SignType.SING_BARCODE) {
                    AppLog.d(getTag(), "onReceivedData SIGN_BARCODE");
                    try {
                        stopService6();
                    } catch (Exception e5) {
                        AppLog.d(getTag(), "SIGN BARCODE Error: " + e5.getMessage());
                    }
                } else if (signType == SignType.SIGN_SIGN) {
                    // For the sign type, outCmdId decides what happens. C0 or C1 with resultCode 0
                    // passes the points to the listener and leaves the port open for more. 04
                    // reports a cancel. 05 sets signCommand to CA and finishes. CA writes an
                    // escape and finishes. Any other id is ignored.
                    switch (request.outCmdId) {
                        case "C0":
                        case "C1":
                            if (request.resultCode == 0)
                                listener.onSignResult(request.points);
                            break;
                        case "04":
                            AppLog.d(getTag(), "onReceivedData SIGN_EOT");
                            listener.onCancel();
                            break;
                        case "05":
                            AppLog.d(getTag(), "onReceivedData SIGN_ENQ");
                            signCommand = "CA";
                            try {
                                stopService6();
                            } catch (Exception e6) {
                                AppLog.d(getTag(), "SIGN ENQ Error: " + e6.getMessage());
                            }
                            break;
                        case "CA":
                            AppLog.d(getTag(), "onReceivedData SIGN_CMDCA");
                            port.write(Define.CMD_ESC, InAppActivity.signTimeout);
                            stopService6();
                            break;
                    }
                }
            } catch (Exception e) {
                // Any exception while handling a reply ends the session, including one from
                // parseResponse, a write, or a null listener.
                stopService6();
            }
        }
    };

    /**
     * Clears pending handler messages before teardown, dismisses the dialog, then detaches the
     * listener before stopping and closing the port. If stopping or closing throws, the method
     * returns without filling in the request or notifying the listener.
     */
    private void stopService6() {

        AppLog.d(getTag(), "S stopService() ........ " + "");

        begin();

        if (dialog != null) {
            dialog.stopAndDismiss();
        }

        if (port != null) {

            port.setListener(null);

            try {
                port.stopReadThread();
                port.close();
            } catch (Exception e) {
                AppLog.d(getTag(), "SerialSignPad Error Message: " + e.getMessage());
                e.printStackTrace();
                return;
            }
        }

        // request must already be set by a start method or onResult. The port settings are copied
        // in, and itemCount is set to 2 every time.
        request.baudRate = baudRate;
        request.terminalNo = devName;
        request.statusText = "";
        request.itemCount = 2;

        if (listener != null) {
            // resultCode 0 means onSuccess with the whole request. Any other value means onError
            // with resultText.
            if (request.resultCode == 0) {
                listener.onSuccess(request);
            } else {
                listener.onError(request.resultText);
            }
        }
    }

    private void initDevice() {
        // Settings are read only when the pad is reported connected. Otherwise baudRate keeps its
        // current value, 57600 by default, and devName stays as it was, possibly null.
        if (isReady()) {
            DeviceConfig session = new DeviceConfig(context, 1, 2);
            baudRate = session.baudRate;
            devName = session.serialDeviceName;
        }
    }

    private void sendCommand(String sendCmdId) {

        try {
            AppLog.d(getTag(), "[ESC, ESC, ESC, ESC, ESC]");

            // An escape is written and followed by a 200 ms pause before the real request is built
            // and sent.
            port.write(Define.CMD_ESC, 0);

            SerialSignPad.signCommand = sendCmdId;

            Thread.sleep(200);

            request.commandId = sendCmdId;

            // The status dialog appears only when request.enabled is set.
            if (request.enabled) {
                showStatusDialog(context, request, readCallback, sendCmdId);
            }

            // For example, command 21 waits DialogType.serialTimeout, while E8 or any other code
            // waits InAppActivity.signTimeout.
            int timeout = "21".equals(request.commandId) ? DialogType.serialTimeout : InAppActivity.signTimeout;

            byte[] sendData = request.buildRequest(context);

            AppLog.d(getTag(), "SendData: [" + HexUtils.toHexString(sendData) + "]");

            port.write(sendData, timeout);

        } catch (Exception e) {
            // Any failure, including an interrupted sleep or a failed build or write, finishes
            // through stopService6.
            AppLog.d(getTag(), "SendData Error Message: " + e.getMessage());
            stopService6();
        }
    }

    private void startService() {
        AppLog.d(getTag(), "S startService");

        // A new port object is created for the current baud rate, and portCallback is registered
        // before the port opens.
        port = SerialPortManager.configure(baudRate);

        port.setListener(portCallback);

        port.setDevName(devName);

        boolean isOpen = port.open(devName);

        if (!isOpen) {
            // Port not available: the customer info is asked for on screen
            if (signType == SignType.SIGN_CUSTINFO) {
                dialog = new PaymentDialog(context, readCallback, "\uace0\uac1d\uc815\ubcf4 \uc785\ub825 \uc911", request.counter);

                dialog.setCancelText("\ucde8\uc18c");
                dialog.setInputHint("\ud734\ub300\ud3f0 \ub610\ub294 \uc0ac\uc5c5\uc790\ubc88\ud638", true);
                dialog.showInputDialog();
                return;
            }
            // When the port does not open, every type except custinfo finishes with resultText PT.
            request.resultText = "PT";
            stopService6();
        } else {
            // The read thread starts before the command is written so the reply is picked up.
            port.startReadThread();
            sendCommand(signCommand);
        }
    }

    @Override
    public boolean isReady() {
        return DeviceConfig.isSignPadConnected(context);
    }

    /**
     * Unlike close, abort never calls stopService6, so the listener gets no result.
     */
    @Override
    public void abort() {
        try {
            begin();

            if (port != null) {

                port.write(Define.CMD_ESC, 0);
                port.setListener(null);

                port.stopReadThread();

                port.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void begin() {
        // Removes messages 6 and 3 from the port handler. It is called before teardown, by abort
        // and by close.
        if (port != null && port.handler != null) {
            port.handler.removeMessages(6);
            port.handler.removeMessages(3);
        }
    }

    @Override
    public void close() {

        try {

            AppLog.d("SerialSignPad", "removeMessage " + "TIMEOUT_SIGNPAD");

            // The escape and message clearing happen only when a port exists, but stopService6
            // always runs.
            if (port != null) {
                port.write(Define.CMD_ESC, 0);
                begin();
            }

            stopService6();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIntent(Intent data) {
        // Nothing
    }

    @Override
    public void reset() {
        // Does nothing if no port has been created. Otherwise it writes the five-byte frame with
        // the sign timeout and finishes.
        if (port != null) {
            try {
                byte[] sendBy = new byte[]{6, 6, 6, 6, 6};
                port.write(sendBy, InAppActivity.signTimeout);
                stopService6();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing. The request is not stored, so no exchange starts.
     */
    @Override
    public void startStatus(SignPadSpec request) {
        return;
    }

    /**
     * The six start methods below follow one pattern: store the request, set the static type and
     * command code, load settings, then open the port and send. Only the pair of type and code
     * differs.
     */
    @Override
    public void startRead(SignPadSpec request) {
        this.request = request;
        signType = SignType.SIGN_ACCOUNT; // D1
        signCommand = "D1";

        initDevice();
        startService();
    }

    @Override
    public void startWrite(SignPadSpec request) {
        this.request = request;
        signType = SignType.SIGN_SIGN; // E8
        signCommand = "E8";

        initDevice();
        startService();
    }

    @Override
    public void startPrint(SignPadSpec request) {
        this.request = request;
        signType = SignType.SIGN_CUSTINFO; // FA
        signCommand = "FA";

        initDevice();
        startService();
    }

    @Override
    public void startInfo(SignPadSpec request) {
        this.request = request;
        signType = SignType.SIGN_PIN; // F6
        signCommand = "F6";

        initDevice();
        startService();
    }

    @Override
    public void startNoCqInfo(SignPadSpec request) {
        this.request = request;
        signType = SignType.SIGN_SERIAL; // 21
        signCommand = "21";

        initDevice();
        startService();
    }

    @Override
    public void startSpecial(SignPadSpec request) {
        this.request = request;
        signType = SignType.SING_BARCODE; // FE
        signCommand = "FE";

        initDevice();
        startService();
    }

    @Override
    public void onEvent(SignPadListener listener) {
        this.listener = listener;
    }

    /**
     * Starts an exchange from an Intent rather than a caller's request. It uses a fresh reset
     * SignPadSpec, the serial sign type and command E9.
     */
    @Override
    public void onResult(boolean success, Intent data) {
        request = new SignPadSpec();
        request.reset();
        signType = SignType.SIGN_SERIAL; // E9
        signCommand = "E9";

        // The baudrate extra defaults to 57600. DeviceConfig is checked only when dev_name is
        // missing or empty, and even then only if the pad is connected.
        baudRate = data.getIntExtra("baudrate", 57600);
        devName = data.getStringExtra("dev_name");
        if (devName == null || devName.length() == 0) {
            initDevice();
        }

        startService();
    }

    public String getTag() {
        return "SerialSignPad";
    }

}
