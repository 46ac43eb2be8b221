/*
 * Exchanges framed requests and replies with a serial device over the bound UsbService and reports
 * replies, errors and USB state broadcasts to one ZalnoToListener. connect binds only once a
 * device is set; onServiceConnected installs a ReceiveHandler, whose message 0 feeds chunks to
 * onBytesReceived and whose message 3 reports a response timeout. Chunks pile up in recvBuffer,
 * and a CountDownTimer started by the first non-ACK chunk polls that buffer every 200 ms to tell a
 * complete STX to ETX frame, a NAK, an EOT or an incomplete reply apart. writeData clears the
 * buffer before each send, but recvTimer must be set back to null through setRecvTimer before
 * incoming data can start another timer.
 */
package kr.co.welbenia.andagent.scr.usbserial;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Objects;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.co.welbenia.andagent.scr.service.UnitService;

import app.util.AppLog;
import app.util.HexUtils;

public class ZalnoToManager {
    /**
     * Static and overwritten by each getInstance call; the last context given is used for binding
     * and broadcasts.
     */
    private static Context appContext;

    private UsbService service;
    private UsbDevice device;
    /**
     * Assigned in onServiceConnected; writeData uses it without a null check when timeSec > 0, so
     * such a call needs the service connected first.
     */
    public Handler handler;
    private boolean bound = false;

    public ZalnoToListener listener;
    /**
     * Reply buffer, replaced on connect and on each write; bytes beyond its 4096 are dropped.
     */
    private byte[] recvBuffer = new byte[4096];
    private int recvLength = 0;

    /**
     * Set true whenever a complete frame goes to the listener; only setRecvTimer clears it.
     */
    public boolean frameReceived;
    /**
     * Set by a chunk starting with ACK; cleared by the next chunk that starts with anything but
     * ACK, NAK or EOT, by writeData and by setRecvTimer.
     */
    public boolean ackReceived;

    /**
     * Stays assigned after the timer is cancelled or finishes; onBytesReceived starts a new one
     * only while this is null.
     */
    private CountDownTimer recvTimer;

    private static class InstanceHolder {
        public static final ZalnoToManager INSTANCE = new ZalnoToManager();
    }

    public static ZalnoToManager getInstance(Context context) {
        appContext = context;
        return ZalnoToManager.InstanceHolder.INSTANCE;
    }

    private IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ccom.hch.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.hch.usbservice.NO_USB");
        filter.addAction("com.hch.connectivityservices.USB_READY");
        filter.addAction("com.hch.usbservice.USB_DISCONNECTED");
        filter.addAction("com.hch.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.hch.usbservice.USB_PERMISSION_NOT_GRANTED");
        filter.addAction("com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
        return filter;
    }

    public CountDownTimer getRecvTimer() {
        return this.recvTimer;
    }

    /**
     * Runs on the handler thread for message 0. Nothing is buffered while no listener is set. Any
     * first byte other than ACK, or an ACK chunk carrying more than ACKs, starts the 2-second poll
     * timer, but only if no timer is assigned yet.
     */
    public void onBytesReceived(byte[] data) {
        if(data.length == 0) return;

        int i = 0;
        int j = data.length;

        if(listener != null) {
            AppLog.d(getClass().getSimpleName(), "C Recv(" + j + "): [" + HexUtils.toHexString(data).substring(0, j * 2) + "]");

            if (data[0] == 0x06) { // First Byte is ACK
                ackReceived = true;
                // Leading ACK bytes are stripped from chunks of 1 to 5 bytes and from the first
                // chunk of a reply, e.g. 06 02 41 03 7F gives i = 1, j = 4, so only 02 41 03 7F is
                // buffered. Longer chunks later in a reply are copied whole.
                if(data.length <= 5 || recvLength == 0) {
                    int k = 0;
                    while (k < data.length && data[k] == 0x06) {
                        i++;
                        j--;
                        k++;
                    }
                }
                if(j > 0 && recvTimer == null)
                    startRecvTimer(2);
            } else if (data[0] == 0x15) { // First Byte is NAK
                if(recvTimer == null)
                    startRecvTimer(2);
            } else if (data[0] == 0x04) { // First Byte is EOT
                if(recvTimer == null)
                    startRecvTimer(2);
            } else if(ackReceived) {
                if(recvTimer == null)
                    startRecvTimer(2);
                ackReceived = false;
            } else {
                if(recvTimer == null)
                    startRecvTimer(2);
            }

            // i is where the kept bytes start and j how many there are after ACK stripping; the
            // copy is clamped to the free space, so once 4096 bytes are held further bytes are
            // lost.
            int copyLength = Math.min(j, recvBuffer.length - recvLength);
            if (copyLength > 0) {
                System.arraycopy(data, i, recvBuffer, recvLength, copyLength);
                recvLength += copyLength;
            }
        }
    }

    public void setBaudRate(SerialConfig.BaudRate baudRate) {
        UsbService.baudRate = baudRate;
    }

    public void setDataBits(SerialConfig.DataBits dataBit) {
        UsbService.dataBits = dataBit;
    }

    public void setFlowControl(SerialConfig.FlowControl flowControl) {
        UsbService.flowControl = flowControl;
    }

    public void setListener(ZalnoToListener listener) {
        this.listener = listener;
    }

    public void setParity(SerialConfig.Parity parity) {
        UsbService.parity = parity;
    }

    /**
     * Also clears ackReceived and frameReceived, so passing null readies the manager for the next
     * reply's timer.
     */
    public void setRecvTimer(CountDownTimer recvTimer) {
        this.ackReceived = false;
        this.frameReceived = false;
        this.recvTimer = recvTimer;
    }

    public void setStopBits(SerialConfig.StopBits stopBits) {
        UsbService.stopBits = stopBits;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    /**
     * Does nothing until setDevice has supplied a device, and nothing while bound.
     */
    public void connect() {
        if (!bound && device != null) {
            recvBuffer = new byte[4096];
            recvLength = 0;

            Intent startService = new Intent(appContext, UsbService.class);
            startService.putExtra("usbdevice", this.device);
            appContext.bindService(startService, connection, Context.BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(appContext).registerReceiver(usbReceiver, buildIntentFilter());
        }
    }

    /**
     * Replaces recvTimer without cancelling an earlier one, then ticks every 200 ms for timeSec
     * seconds; a tick reports a frame, NAK or EOT as soon as the buffer shows one, otherwise
     * onFinish classifies what is left.
     */
    public void startRecvTimer(int timeSec) {
        AppLog.d(getClass().getSimpleName(), "recvDataTimer Start");

        recvTimer = new CountDownTimer( timeSec * 1000L, 200) {
            @Override
            public void onTick(long l) {
                if(recvLength == 0)
                    return;

                // A 5-byte buffer is checked only for NAK or EOT, e.g. a reply starting 0x15
                // reports -6; a 5-byte STX frame such as 02 41 42 03 7F is not recognised here and
                // reaches the listener only from onFinish.
                if(recvLength == 5) {
                    if (recvBuffer[0] == 0x15) {
                        AppLog.d("ZalnoToSocket", "Received NAK(" + recvLength + ")");

                        getRecvTimer().cancel();
                        listener.onError(-6);
                    } else if (recvBuffer[0] == 0x04) {
                        AppLog.d("ZalnoToSocket", "Received EOT(" + recvLength + ")");

                        getRecvTimer().cancel();
                        listener.onError(-2);
                    }
                } else {
                    // A frame is complete when it starts with STX and ETX is the second-to-last
                    // byte, leaving one trailing byte; e.g. 02 41 03 7F, length 4, has ETX at
                    // index 2.
                    if(recvBuffer[0] == 0x02 && recvLength >= 2) {
                        if(recvBuffer[recvLength - 2] == 0x03) {
                            AppLog.d("ZalnoToSocket", "Received From STX to ETX");
                            frameReceived = true;

                            getRecvTimer().cancel();
                            listener.onDataReceived(recvBuffer, recvLength);
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                AppLog.d("ZalnoToManager", "recvDataTimer Finish");
                if(recvLength == 0)
                    return;

                if(recvBuffer[0] == 0x04) {
                    listener.onError(-2);
                } else if(recvBuffer[0] == 0x15) {
                    listener.onError(-6);
                } else if(recvBuffer[0] == 0x02 && recvLength >= 2 && recvBuffer[recvLength-2] == 0x03) {
                    frameReceived = true;
                    listener.onDataReceived(recvBuffer, recvLength);
                } else {
                    listener.onError(99);
                }
            }
        }.start();
    }

    /**
     * Swallows errors from unregistering, unbinds if bound and stops the service; recvTimer and
     * queued handler messages are left as they are.
     */
    public void disconnect() {
        if(appContext != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(usbReceiver);
            } catch (Exception e) {
            }
            if (bound) {
                appContext.unbindService(connection);
                bound = false;
            }
            if (this.service != null) {
                this.service.stopSelf();
                this.service = null;
            }
        }
    }

    /**
     * timeSec is in seconds; the timeout message is posted before the write, even when no service
     * is set. Reply state is reset only when there is a service to write to, and recvTimer,
     * frameReceived and any earlier pending message 3 are left untouched.
     */
    public void writeData(byte[] bytes, int timeSec) {
        AppLog.d("ZalnoToManager", "C write() Send: [" + HexUtils.toHexString(bytes) + "]");
        if(timeSec > 0) {
            // message 3: response timeout
            this.handler.sendEmptyMessageDelayed(3, timeSec * 1000L);
        }

        if(this.service != null) {
            ackReceived = false;
            recvBuffer = new byte[4096];
            recvLength = 0;

            this.service.write(bytes);

            // Cleared after every write handed to the service.
            UnitService.writePending = false;
        }
    }

    /**
     * USB_DISCONNECTED and DEVICE_NOT_WORKING both report onDisconnected, and permission granted
     * carries no device here.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Objects.requireNonNull(action);

            switch (action) {
                case "ccom.hch.usbservice.USB_PERMISSION_GRANTED":
                    if (listener != null)
                        listener.onPermissionGranted();
                    break;
                case "com.hch.usbservice.NO_USB":
                    if (listener != null)
                        listener.onNoUsb();
                    break;
                case "com.hch.usbservice.USB_DISCONNECTED":
                case "com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING":
                    if (listener != null)
                        listener.onDisconnected();
                    break;
                case "com.hch.usbservice.USB_NOT_SUPPORTED":
                    if (listener != null)
                        listener.onNotSupported();
                    break;
                case "com.hch.usbservice.USB_PERMISSION_NOT_GRANTED":
                    if (listener != null)
                        listener.onPermissionDenied();
                    break;
                case "com.hch.connectivityservices.USB_READY":
                    if (listener != null)
                        listener.onReady();
                    break;
            }
        }
    };

    /**
     * Sets service, handler and bound together; onServiceDisconnected clears only service, so
     * later writes skip sending while bound stays true.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            service = ((UsbService.LocalBinder) binder).getService();
            handler = new ReceiveHandler();
            service.setHandler(handler);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    private ZalnoToManager() {
    }

    /**
     * Built in onServiceConnected with the no-argument Handler constructor, so it runs on that
     * callback's thread, the main thread for bound services.
     */
    private class ReceiveHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // data from the serial port
                case 0:
                    onBytesReceived((byte[]) message.obj);
                    break;

                // response timeout
                case 3:
                    // Queued data chunks are dropped before the error, but the receive timer keeps
                    // running, so its own outcome can still follow onError(3).
                    handler.removeMessages(0);
                    if(listener != null) {
                        listener.onError(3);
                    }
                    break;
            }
        }
    }

    /**
     * onDataReceived gets the whole receive buffer, of which only the first length bytes hold the
     * reply; onError codes used here are -6 for NAK, -2 for EOT, 99 for an incomplete reply and 3
     * for a response timeout.
     */
    public interface ZalnoToListener {
        void onDataReceived(byte[] data, int length);

        void onDisconnected();

        void onError(int errorCode);

        void onNoUsb();

        void onNotSupported();

        void onPermissionDenied();

        void onPermissionGranted();

        void onReady();
    }
}
