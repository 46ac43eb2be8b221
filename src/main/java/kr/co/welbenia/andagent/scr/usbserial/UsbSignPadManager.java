/*
 * Drives a serial sign pad through the bound UsbService: it writes commands, reassembles the
 * chunks the service posts back as handler message 0, and reports results, USB state broadcasts
 * and response timeouts to one SignPadListener. connect binds the service and registers the
 * broadcast receiver; once onServiceConnected hands the service a SignPadHandler, chunks flow
 * through handleReceived into either an STX packet buffer or, after a triple ENQ, a separate sign
 * data buffer. Each write clears both buffers before sending, so bytes of an earlier reply are not
 * mixed into the next one. Serial settings live in static fields on UsbService, which
 * ZalnoToManager sets as well.
 */
package kr.co.welbenia.andagent.scr.usbserial;

import android.app.ActivityManager;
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

import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.Define;

import app.util.AppLog;
import app.util.HexUtils;

public class UsbSignPadManager {
    /**
     * Static and overwritten by every getInstance call, so the context passed last is the one used
     * for binding, broadcasts and the running-service lookup.
     */
    private static Context appContext;

    private SignPadListener listener;
    private UsbService service;
    private UsbDevice device;

    /**
     * Non-null only while the 500 ms sign data wait runs; it is set back to null on success, on
     * finish, by a write and by disconnect.
     */
    public CountDownTimer signDataTimer;
    /**
     * Null until onServiceConnected creates it, which is why the timeout scheduling checks it
     * first; nothing here clears it again.
     */
    public Handler handler;

    /**
     * Turns true only in onServiceConnected, so a second connect call made before that callback
     * binds and registers the receiver again.
     */
    private boolean bound;

    /**
     * Size of recvBuffer and signData after each reset; the Math.min copies cut off anything
     * beyond the space left.
     */
    final int bufferSize = 66944;
    /**
     * Payload length read from bytes 1 and 2 of the buffered STX packet by processPacketHeader.
     */
    int packetLength = 0;

    /**
     * True from the triple ENQ until the next write or disconnect; while set, chunks not caught by
     * the marker checks go to signData instead of recvBuffer.
     */
    boolean receivingSignData = false;

    byte[] signData = new byte[bufferSize];
    byte[] recvBuffer = new byte[bufferSize];

    int recvLength = 0;
    int signDataLength = 0;
    /**
     * Sign data payload length read once from bytes 6 and 7 of signData; 0 means it has not been
     * read yet.
     */
    int expectedLength = 0;

    /**
     * The instance is built when getInstance first touches this holder, and class initialisation
     * guarantees that happens once.
     */
    private static abstract class SignPadInstanceHolder {
        public static final UsbSignPadManager INSTANCE = new UsbSignPadManager();
    }

    public static UsbSignPadManager getInstance(Context context) {
        appContext = context;
        return SignPadInstanceHolder.INSTANCE;
    }

    /**
     * The seven actions match the seven cases handled in usbReceiver.
     */
    private IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ccom.hch.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.hch.usbservice.NO_USB");
        filter.addAction("com.hch.connectivityservices.USB_READY");
        filter.addAction("com.hch.usbservice.USB_DISCONNECTED");
        filter.addAction("com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
        filter.addAction("com.hch.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.hch.usbservice.USB_PERMISSION_NOT_GRANTED");
        return filter;
    }

    /**
     * Called on the handler's thread for message 0 with one chunk from the service; state in
     * recvBuffer, signData and their lengths carries across calls, so chunks must arrive in order.
     * Nothing is processed while no listener is set, and an empty chunk or a missing service is
     * only logged.
     */
    private void handleReceived(byte[] data) {
        if(data.length == 0 || service == null) {
            AppLog.d("UsbSignPadManager", "data: " + HexUtils.toHexString(data).substring(0, data.length*2) + ", mService is null");
            return;
        }

        if(listener != null) {
            try {
                // The marker checks run on every chunk, even during sign data: a triple ESC is
                // forwarded unchanged, a triple EOT is forwarded after emptying the packet buffer,
                // and a chunk with 0x6C at index 1 and 0xCD at index 4 is dropped. An exception
                // here is printed and the chunk then goes on to normal buffering.
                if(data.length >= 3 && data[0] == 0x1B && data[1] == 0x1B && data[2] == 0x1B) {
                    AppLog.d("UsbSignPadManager", "0x1B Received: " + HexUtils.toHexString(data).substring(0, data.length*2));
                    listener.onSignData(data, data.length);
                    return;
                } else if(data.length >= 3 && data[0] == 0x04 && data[1] == 0x04 && data[2] == 0x04) {
                    AppLog.d("UsbSignPadManager", "0x04 Received: " + HexUtils.toHexString(data).substring(0, data.length*2));
                    recvLength = 0;
                    // This replacement holds 16384 bytes, fewer than bufferSize, until the next
                    // write or connect restores the full size.
                    recvBuffer = new byte[16384];

                    listener.onSignData(data, data.length);
                    return;
                } else if(data.length >= 5 && data[1] == 0x6C && data[4] == (byte)0xCD) {
                    AppLog.d(getClass().getSimpleName(), "S skip 0x6C");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!receivingSignData) {
                // At the start of a packet, bytes before the first STX are discarded, and an ACK
                // among them cancels the pending message 6 timeout; e.g. 06 02 00 1A ... cancels
                // the timeout and buffers from index 1. A chunk without STX stores nothing and
                // leaves recvLength at 0.
                if (recvLength == 0) {
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] == 0x02) {
                            int copyLength = Math.min(data.length - i, recvBuffer.length - recvLength);
                            System.arraycopy(data, i, recvBuffer, recvLength, copyLength);
                            recvLength += copyLength;

                            processPacketHeader();
                            break;
                        } else if (data[i] == 0x06) {
                            // ACK received: cancel the pending timeout
                            handler.removeMessages(6);
                        }
                    }
                } else {
                    if(data.length >= 3 && data[0] == 0x05 && data[1] == 0x05 && data[2] == 0x05) {
                        // three ENQ bytes start the sign data transfer
                        AppLog.d("UsbSignPadManager", "data: " + HexUtils.toHexString(data).substring(0, data.length*2));
                        // Setting the flag here lets this same chunk fall into the block below, so
                        // the ENQ chunk itself becomes the first bytes of signData.
                        receivingSignData = true;
                        startSignDataTimer();
                    } else {
                        int copyLength = Math.min(data.length, recvBuffer.length - recvLength);
                        System.arraycopy(data, 0, recvBuffer, recvLength, copyLength);
                        recvLength += copyLength;

                        processPacketHeader();
                    }
                }
            }

            // Sign data is stored from offset 0, and the first five bytes are left out of what is
            // reported; the timer looks for STX at signData[5], so the frame is expected to start
            // there.
            if (receivingSignData) {
                int copyLength = Math.min(data.length, signData.length - signDataLength);
                System.arraycopy(data, 0, signData, signDataLength, copyLength);
                signDataLength += copyLength;

                if(expectedLength == 0 && signDataLength >= 8)
                    expectedLength = Util.bytesToInt(signData, 6, 2);

                // Completion needs the count to match exactly: 5 leading bytes, expectedLength,
                // then 6 more. With expectedLength 100, the listener gets 106 bytes once 111 have
                // arrived; a chunk that takes the count from below 111 to above it reports
                // nothing.
                if (signDataLength == 5 + expectedLength + 6) {
                    byte[] totalData = new byte[signDataLength - 5];
                    System.arraycopy(signData, 5, totalData, 0, totalData.length);

                    AppLog.d("UsbSignPadManager", "totalData(" + totalData.length + "): " + HexUtils.toHexString(totalData).substring(0, totalData.length*2));
                    listener.onSignData(totalData, totalData.length);
                }
            }
        }
    }

    /**
     * Forwards the whole recvBuffer once it holds STX, a two-byte length and at least length + 6
     * bytes, e.g. length 26 needs 32 buffered bytes. The buffer is not emptied here, so each later
     * chunk appended before the next write forwards it again with a larger length.
     */
    private void processPacketHeader() {
        if(recvBuffer[0] == 0x02 && recvLength > 3) {
            packetLength = parseHexField(recvBuffer, 1, 2);

            if(packetLength + 6 <= recvLength) {
                listener.onSignData(recvBuffer, recvLength);
            }
        }
    }

    /**
     * Waits up to 500 ms, polling every 100 ms for STX at signData[5]; once seen, the timer is
     * cancelled and only logs, leaving delivery to the length check in handleReceived. If time
     * runs out, the listener gets signData with length -1 as the failure signal.
     */
    private void startSignDataTimer() {
        AppLog.d("UsbSignPadManager", "start SignDataTimer");
        signDataTimer = new CountDownTimer(500, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(signData[5] == 0x02) {
                    AppLog.d("UsbSignPadManager", "Received SignData: " + HexUtils.toHexString(signData).substring(0, signDataLength*2));
                    signDataTimer.cancel();
                    signDataTimer = null;
                }
            }

            @Override
            public void onFinish() {
                signDataTimer = null;

                if(listener != null) {
                    AppLog.d("UsbSignPadManager", "Not Received SignData");
                    listener.onSignData(signData, -1);
                }
            }
        }.start();
    }

    /**
     * Compares serviceName with the class name of every running service that ActivityManager
     * reports; disconnect uses it before unbinding.
     */
    public boolean isServiceRunning(String serviceName) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes a static field on UsbService, so the value belongs to the service class as a whole
     * and is shared with ZalnoToManager's setter of the same name.
     */
    public void setBaudRate(SerialConfig.BaudRate baudRate) {
        UsbService.baudRate = baudRate;
    }

    public void setDataBits(SerialConfig.DataBits dataBit) {
        UsbService.dataBits = dataBit;
    }

    public void setFlowControl(SerialConfig.FlowControl flowControl) {
        UsbService.flowControl = flowControl;
    }

    public void setListener(SignPadListener listener) {
        this.listener = listener;
    }

    public void setParity(SerialConfig.Parity parity) {
        UsbService.parity = parity;
    }

    public void setStopBits(SerialConfig.StopBits stopBits) {
        UsbService.stopBits = stopBits;
    }

    /**
     * Read only by connect, which does nothing while already bound.
     */
    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    /**
     * Unlike ZalnoToManager, this binds even when no device has been set.
     */
    public void connect() {
        // A fresh full-size receive buffer is allocated before binding so that leftovers from an
        // earlier session are not parsed.
        if (!bound) {
            recvBuffer = new byte[bufferSize];
            recvLength = 0;

            Intent startService = new Intent(appContext, UsbService.class);
            startService.putExtra("usbdevice", this.device);
            appContext.bindService(startService, connection, Context.BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(appContext).registerReceiver(usbReceiver, buildIntentFilter());
        }
    }

    /**
     * Any exception from unregistering is swallowed and teardown continues. Unbinding happens only
     * if the service class still shows as running; otherwise bound stays true and later connect
     * calls do nothing.
     */
    public void disconnect() {
        if(appContext != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(usbReceiver);
            } catch (Exception e) {
            }

            if(this.signDataTimer != null) {
                this.signDataTimer.cancel();
                this.signDataTimer = null;
            }

            if (bound) {
                if (isServiceRunning("kr.co.welbenia.andagent.scr.usbserial.UsbService")) {
                    bound = false;
                    receivingSignData = false;
                    appContext.unbindService(connection);
                }
            }
            if (this.service != null) {
                this.service.stopSelf();
                this.service = null;
            }
        }
    }

    /**
     * Sends without scheduling a response timeout.
     */
    public void writeData(byte[] bytes) {
        writeDataWithTimeout(bytes, 0);
    }

    /**
     * timeout is in seconds; message 6 is posted when the handler exists and timeout > 0, even if
     * no service is there to write to. Sign data mode and its timer are dropped, and all buffers
     * and lengths are reset right before the write so the reply starts from empty state.
     */
    public void writeDataWithTimeout(byte[] bytes, int timeout) {
        receivingSignData = false;

        if(this.handler != null && timeout > 0) {
            // message 6: response timeout
            this.handler.sendEmptyMessageDelayed(6, timeout * 1000L);
        }

        if(this.signDataTimer != null) {
            this.signDataTimer.cancel();
            this.signDataTimer = null;
        }

        if(this.service != null) {
            recvBuffer = new byte[bufferSize];
            recvLength = 0;

            signData = new byte[bufferSize];
            signDataLength = 0;
            expectedLength = 0;

            packetLength = 0;

            this.service.write(bytes);
        }
    }

    /**
     * Two lower-case hex digits per byte; %02x formats a negative Byte as unsigned, so 0xFF gives
     * ff.
     */
    private String toHex(byte[] arr) {
        StringBuilder s = new StringBuilder();
        for (byte b : arr) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    /**
     * Reads length bytes at offset as an unsigned big-endian number by way of hex text, e.g. 01 2C
     * gives "012c" and so 300. Four bytes with the top bit set exceed int and make parseInt throw.
     */
    private int parseHexField(byte[] inputBytes, int offset, int length) {
        byte[] packetLengthArray = new byte[length];
        System.arraycopy(inputBytes, offset, packetLengthArray, 0, length);
        return Integer.parseInt(toHex(packetLengthArray), 16);
    }

    /**
     * Turns each USB state broadcast into one listener call, and reports nothing while no listener
     * is set. Permission granted passes the service's device, so that case relies on the service
     * already being connected.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Objects.requireNonNull(action);
            switch (action) {
                case "ccom.hch.usbservice.USB_PERMISSION_GRANTED":
                    if (listener != null)
                        listener.onPermissionGranted(service.getDevice());
                    break;
                case "com.hch.usbservice.NO_USB":
                    if (listener != null)
                        listener.onNoUsb();
                    break;
                case "com.hch.usbservice.USB_DISCONNECTED":
                    if (listener != null)
                        listener.onDisconnected();
                    break;
                case "com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING":
                    if (listener != null)
                        listener.onNotWorking();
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
     * Built by onServiceConnected with the no-argument Handler constructor, so it runs on that
     * callback's thread, which for bound services is the main thread.
     */
    private class SignPadHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch(message.what) {
                // data from the serial port
                case 0:
                    handleReceived((byte[]) message.obj);
                    break;

                // response timeout
                case 6:
                    // Queued data chunks are dropped, then Define.CMD_ESC is sent through
                    // writeData, which also clears all receive state, before the listener hears of
                    // the timeout.
                    handler.removeMessages(0);
                    if(listener != null) {
                        handler.removeMessages(6);
                        writeData(Define.CMD_ESC);
                        if(listener != null) {
                            listener.onTimeout();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sets service, handler and bound together; onServiceDisconnected clears only service, so
     * bound and handler keep their values and later chunks are only logged by handleReceived.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            service = ((UsbService.LocalBinder) binder).getService();
            handler = new SignPadHandler();
            service.setHandler(handler);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    private UsbSignPadManager() {
        bound = false;
    }

    /**
     * onSignData may receive a larger internal buffer, so only the first length bytes are
     * meaningful; length -1 means the sign data wait ran out.
     */
    public interface SignPadListener {
        void onDisconnected();
        void onNoUsb();
        void onNotSupported();
        void onPermissionDenied();
        void onPermissionGranted(UsbDevice device);
        void onReady();
        void onNotWorking();
        void onTimeout();
        void onSignData(byte[] data, int length);
    }
}
