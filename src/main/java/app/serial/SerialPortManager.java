/*
 * Drives one serial device and turns its incoming bytes into frames for a listener. The static
 * configure sets port parameters that open later reads, and returns a shared instance.
 * startReadThread creates the handler and a polling thread that posts each chunk from read() as
 * message 3; handleData runs on the handler and either collects a frame that begins with 0x02 in
 * readBuffer, or, after a 05 05 05 marker, collects sign data in signBuffer. write clears both
 * buffers, may post a timeout message 6, then sends bytes, so replies are parsed relative to the
 * last write.
 */
package app.serial;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import app.util.AppLog;
import app.util.HexUtils;

import com.serialport.uart_x86;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.welbenia.andagent.scr.util.Util;

import logging.Logger2;

public class SerialPortManager {

    /**
     * Line settings are static, so configure on any instance changes what every later open uses.
     */
    public static BaudRate baudRate;
    public static DataBits dataBits;
    public static StopBits stopBits;
    public static FlowControl flowControl;
    public static Parity parity;
    /**
     * Created by startReadThread; write posts message 6 to it and the read thread posts message 3,
     * so startReadThread must run before either can reach the listener.
     */
    public Handler handler;
    /**
     * Non-null only while a sign-data wait started by startSignTimer is pending; write and
     * stopReadThread cancel it.
     */
    public CountDownTimer signTimer;
    /**
     * Set by configure from the baud ordinal through readIntervalForBaud.
     */
    public static int readInterval = 10;
    /**
     * Capacity of readBuffer and signBuffer as allocated here and in write; the 04 04 04 path in
     * handleData swaps readBuffer for a 16384-byte array, and fitsInBuffer checks the actual array
     * length.
     */
    final int BUFFER_SIZE = 66944;
    byte[] readBuffer;
    byte[] signBuffer;
    /**
     * Count of valid bytes at the start of readBuffer; zero means no frame has started, which
     * changes how handleData treats the next chunk.
     */
    int readLength;
    int signLength;
    /**
     * Payload length read from the two bytes after 0x02.
     */
    int frameLength = 0;
    /**
     * Sign payload length read from signBuffer offsets 6 and 7; zero means it has not been read
     * yet.
     */
    int expectedSignLength = 0;

    public enum BaudRate {
        B_1200, B_2400, B_9600, B_19200, B_38400, B_57600, B_115200
    }

    public enum DataBits {
        D_4, D_5, D_6, D_7, D_8
    }

    public enum StopBits {
        S_1, S_2
    }

    public enum FlowControl {
        NO_FLOW_CONTROL, XON_XOFF, RTS_CTS
    }

    public enum Parity {
        NONE, ODD, EVEN
    }

    /**
     * The JVM initialises INSTANCE once, on first access through configure; the constructor is
     * public, so other instances can also exist.
     */
    private abstract static class InstanceHolder {
        public static final SerialPortManager INSTANCE = new SerialPortManager();
    }

    public SerialPortManager() {
        readBuffer = new byte[BUFFER_SIZE];
        signBuffer = new byte[BUFFER_SIZE];
    }

    /**
     * onFrame gets either a buffer with its used length, a control chunk with its own length, or
     * signBuffer with -1 when sign data did not arrive in time; onTimeout follows message 6.
     */
    public interface DataListener {
        void onFrame(byte[] buff, int frameNum);

        void onTimeout();
    }

    private uart_x86 port;
    private final String TAG = "SerialPort";
    private String devName;
    private DataListener listener;
    private ReadThread readThread;

    public static int baudRateValue(BaudRate rate) {
        switch (rate) {
            case B_1200:
                return 1200;
            case B_2400:
                return 2400;
            case B_9600:
                return 9600;
            case B_19200:
                return 19200;
            case B_38400:
                return 38400;
            case B_57600:
                return 57600;
            case B_115200:
                return 115200;
            default:
                // Reached only by a constant not listed; a null argument fails earlier at the
                // switch with a NullPointerException, and the same holds for the other value
                // mappers.
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Rates without a matching constant fall back to B_115200: 4800 passes every test and returns
     * at the fallback, while 1200 skips it and reaches the final line, giving B_1200.
     */
    public static BaudRate baudRateFromValue(int rate) {
        if (rate != 9600) {
            if (rate == 19200) {
                return BaudRate.B_19200;
            }
            if (rate == 2400) {
                return BaudRate.B_2400;
            }
            if (rate == 38400) {
                return BaudRate.B_38400;
            }
            if (rate == 57600) {
                return BaudRate.B_57600;
            }
            if (rate == 115200) {
                return BaudRate.B_115200;
            }
            if (rate != 1200) {
                return BaudRate.B_115200;
            }
        }
        return rate == 9600 ? BaudRate.B_9600 : BaudRate.B_1200;
    }

    public static int dataBitsValue(DataBits bits) {
        switch (bits) {
            case D_4:
                return 4;
            case D_5:
                return 5;
            case D_6:
                return 6;
            case D_7:
                return 7;
            case D_8:
                return 8;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    public static int stopBitsValue(StopBits bits) {
        switch (bits) {
            case S_1:
                return 1;
            case S_2:
                return 2;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * The codes for this and parityValue are passed as plain integers to uart_x86.setConfig in
     * open.
     */
    public static int flowControlValue(FlowControl flow) {
        switch (flow) {
            case NO_FLOW_CONTROL:
                return 0;
            case XON_XOFF:
                return 1;
            case RTS_CTS:
                return 2;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    public static int parityValue(Parity parity2) {
        switch (parity2) {
            case NONE:
                return 0;
            case ODD:
                return 1;
            case EVEN:
                return 2;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Takes a BaudRate ordinal, not a rate: ordinal 0 (1200) gives 1600, ordinal 2 (9600) gives
     * 200, ordinal 6 (115200) falls to the default of 10.
     */
    public static int readIntervalForBaud(int rate) {
        switch (rate) {
            case 0:
                return 1600;
            case 1:
                return 800;
            case 2:
                return 200;
            case 3:
                return 50;
            case 4:
                return 40;
            case 5:
                return 30;
            default:
                return 10;
        }
    }

    /**
     * Must precede open, which reads these statics; with baudRate still null, open hits a
     * NullPointerException, catches it and returns false.
     */
    public static SerialPortManager configure(int rate) {
        baudRate = baudRateFromValue(rate);
        dataBits = DataBits.D_8;
        stopBits = StopBits.S_1;
        flowControl = FlowControl.NO_FLOW_CONTROL;
        parity = Parity.NONE;
        readInterval = readIntervalForBaud(baudRate.ordinal());
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns false when the path is not among the scanned device paths or when any exception
     * occurs; otherwise returns the result of the port's own open.
     */
    public boolean open(String devPath) {
        try {
            Logger2.tag(TAG).log("[SERIAL OPEN] Init");
            int baudRateVal = baudRateValue(baudRate);
            int dataBitsVal = dataBitsValue(dataBits);
            int parityVal = parityValue(parity);
            int stopBitsVal = stopBitsValue(stopBits);
            int flowControlValue = flowControlValue(flowControl);
            Logger2.tag(TAG).log("[SERIAL OPEN] Set config value devName = %s", devPath);
            // Only open a device that is among the available ports
            for (String inDevPath : new PortScanner().listDevicePaths()) {
                if (inDevPath.equals(devPath)) {
                    this.port = new uart_x86(devPath);
                    // setConfig takes stop bits before flow control and parity, unlike the order
                    // in which the values were computed above.
                    this.port.setConfig(baudRateVal, dataBitsVal, stopBitsVal, flowControlValue, parityVal);
                    return this.port.open();
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clearing dataReady first means a later chunk is no longer routed to signBuffer. Exceptions
     * from closing are printed and rethrown rather than reported as false.
     */
    public boolean close() {
        Logger2.tag(TAG).log("[SERIAL CLOSE] Close start");
        this.dataReady = false;
        try {
            if (this.port != null) {
                this.port.close(-1);
                this.port = null;
            }
            Logger2.tag(TAG).log("[SERIAL CLOSE] Close end");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads once, into an array sized to available() when bytes are waiting, or 16384 bytes
     * otherwise, and returns a copy trimmed to the count read. It returns null when there is no
     * port or on failure; a -1 from read makes the array size negative, which is caught, so null
     * comes back. The input stream is closed after every call.
     */
    public byte[] read() {
        InputStream is = null;
        byte[] data = null;
        try {
            byte[] inTemp = new byte[16384];
            if (this.port != null) {
                try {
                    is = this.port.getInputStream();
                    if (is.available() > 0) {
                        inTemp = new byte[is.available()];
                    }
                    int len = is.read(inTemp);
                    data = new byte[len];
                    System.arraycopy(inTemp, 0, data, 0, len);
                    try {
                        is.close();
                        return data;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return data;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            return data;
                        }
                    }
                } catch (Throwable th) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e4) {
                            e4.printStackTrace();
                            throw th;
                        }
                    }
                    throw th;
                }
            }
        } catch (Exception e5) {
            e5.printStackTrace();
        }
        return data;
    }

    public void setListener(DataListener listener2) {
        this.listener = listener2;
    }

    public void setDevName(String devName2) {
        this.devName = devName2;
    }

    /**
     * The handler is replaced before the old thread is stopped. The old thread gets up to one
     * second to end; the new one starts even if it has not.
     */
    public void startReadThread() {
        this.handler = new SignHandler();
        if (this.readThread != null) {
            this.readThread.setName("interrupt");
            this.readThread.interrupt();
            try {
                this.readThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.readThread = new ReadThread();
        this.readThread.start();
    }

    /**
     * readThread is cleared only when join returns normally; an interrupted join is turned into a
     * RuntimeException and the field keeps the old thread.
     */
    public void stopReadThread() {
        if (this.signTimer != null) {
            this.signTimer.cancel();
            this.signTimer = null;
        }
        if (this.readThread != null) {
            this.readThread.setName("interrupt");
            this.readThread.interrupt();
            try {
                this.readThread.join(1000);
                this.readThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    private class ReadThread extends Thread {
        ReadThread() {
        }

        public void run() {
            super.run();
            // Polling happens only if isThreadRunning reports no live thread under the derived
            // name, or the manager's current readThread is already interrupted; otherwise run
            // returns at once. Taking that name afterwards lets a later thread detect this one.
            String threadName = ThreadUtils.threadNameFor(SerialPortManager.this.devName);
            boolean isAlreadyRunningThread = ThreadUtils.isThreadRunning(threadName);
            Logger2.tag(SerialPortManager.this.TAG).log("[SerialReadThread] Status Thread Started = " + SerialPortManager.this.devName + " isAlreadyRunningThread = " + isAlreadyRunningThread + " mSerialReadThread.isInterrupted() = " + SerialPortManager.this.readThread.isInterrupted());
            if (!isAlreadyRunningThread || SerialPortManager.this.readThread.isInterrupted()) {
                Thread.currentThread().setName(threadName);
                // Poll the port and hand each chunk to the handler on its thread
                while (!isInterrupted()) {
                    try {
                        if (SerialPortManager.this.port != null) {
                            byte[] data = SerialPortManager.this.read();
                            if (!(SerialPortManager.this.handler == null || data == null || data.length <= 0)) {
                                // Message 3 hands the chunk to handleData on the handler's thread,
                                // so buffer parsing does not run on the polling thread.
                                SerialPortManager.this.handler.obtainMessage(3, data).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Every write restarts parsing: dataReady is cleared, any sign timer is cancelled, and both
     * buffers and their counters are reset. A timeout of 5 posts message 6 after 5000 ms; zero or
     * less posts nothing. Earlier pending 6 messages are not removed here. Returns 1 after the
     * bytes are written and the output stream is closed.
     */
    public int write(byte[] data, int timeout) throws IOException {
        this.dataReady = false;
        if (this.handler != null && timeout > 0) {
            this.handler.sendEmptyMessageDelayed(6, ((long) timeout) * 1000);
        }
        if (this.signTimer != null) {
            this.signTimer.cancel();
            this.signTimer = null;
        }
        try {
            this.readBuffer = new byte[BUFFER_SIZE];
            this.readLength = 0;
            this.signBuffer = new byte[BUFFER_SIZE];
            this.signLength = 0;
            this.expectedSignLength = 0;
            this.frameLength = 0;
            OutputStream os = this.port.getOutputStream();
            os.write(data);
            os.close();
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * True from the 05 05 05 marker until the next write or close; while true, whole chunks go to
     * signBuffer.
     */
    boolean dataReady;

    /**
     * Message 6 drops any queued but unhandled chunks before onTimeout, so data arriving after the
     * timeout is not parsed.
     */
    private class SignHandler extends Handler {
        private SignHandler() {
        }

        public void handleMessage(Message msg) {
            int i = msg.what;
            if (i == 3) {
                SerialPortManager.this.handleData((byte[]) msg.obj);
            } else if (i == 6) {
                SerialPortManager.this.handler.removeMessages(3);
                if (SerialPortManager.this.listener != null) {
                    SerialPortManager.this.listener.onTimeout();
                }
            }
        }
    }

    /**
     * Two lowercase hex digits per byte, treating bytes as unsigned: -1 becomes "ff".
     */
    private String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02x", Byte.valueOf(bytes[i])));
        }
        return sb.toString();
    }

    /**
     * Big-endian unsigned value of len bytes: 0x01 0x2C gives "012c", which gives 300. With len 2,
     * as parseFrame uses, the range is 0 to 65535.
     */
    private int hexToInt(byte[] data, int offset, int len) {
        byte[] nowVal = new byte[len];
        System.arraycopy(data, offset, nowVal, 0, len);
        return Integer.parseInt(toHexString(nowVal), 16);
    }

    // A frame starts with 0x02 followed by a two-byte length; report it once complete
    private void parseFrame(int added) {
        byte[] bArr = this.readBuffer;
        // At least four bytes are needed before reading the two length bytes at offsets 1 and 2.
        if (bArr[0] == 2 && this.readLength > 3) {
            this.frameLength = hexToInt(bArr, 1, 2);
            // Complete when the buffer holds the 0x02, two length bytes, the payload and 3 more
            // bytes: a length of 300 needs at least 306 bytes. Everything up to readLength is
            // passed, including bytes after the frame. Only the chunk of added bytes that
            // completes the frame reports it; the frame stays buffered until the next write.
            if (this.frameLength + 6 <= this.readLength && this.frameLength + 6 > this.readLength - added) {
                this.listener.onFrame(this.readBuffer, this.readLength);
            }
        }
    }

    /**
     * Runs on the handler thread. Chunks are dropped when the list is empty, when the read thread
     * has been stopped, or when no listener is set.
     */
    private void handleData(byte[] data) {
        if (data.length == 0 || this.readThread == null) {
            AppLog.d("SerialSignPadManager", "data: " + HexUtils.toHexString(data).substring(0, data.length * 2) + ", mSerialReadThread is null");
            return;
        }
        if (this.listener != null) {
            // Control sequences are passed on directly or skipped
            try {
                if (data.length >= 3) {
                    byte b = data[0];
                    // 1B 1B 1B goes straight to the listener and leaves the frame buffer
                    // untouched.
                    if (b == 27 && data[1] == 27 && data[2] == 27) {
                        AppLog.d("SerialSignPadManager", "0x1B Received: " + HexUtils.toHexString(data).substring(0, data.length * 2));
                        this.listener.onFrame(data, data.length);
                        return;
                    }
                    // 04 04 04 discards any partial frame before going to the listener.
                    if (b == 4 && data[1] == 4 && data[2] == 4) {
                        AppLog.d("SerialSignPadManager", "0x04 Received: " + HexUtils.toHexString(data).substring(0, data.length * 2));
                        this.readLength = 0;
                        this.readBuffer = new byte[16384];
                        this.listener.onFrame(data, data.length);
                        return;
                    }
                    // A chunk with 0x6C at index 1 and 0xCD (-51) at index 4 is dropped entirely.
                    if (data.length >= 5 && data[1] == 108 && data[4] == -51) {
                        AppLog.d(getClass().getSimpleName(), "S skip 0x6C");
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!this.dataReady) {
                int i = 0;
                int i2 = this.readLength;
                // With nothing buffered, bytes before the first 0x02 are discarded; a 0x06 among
                // them cancels any pending timeout. For the chunk 06 02 00 05, the timeout is
                // removed and copying starts at index 1. A chunk with no 0x02 leaves the buffer
                // empty.
                if (i2 == 0) {
                    while (true) {
                        if (i >= data.length) {
                            break;
                        }
                        byte b6 = data[i];
                        if (b6 == 2) {
                            // A start that would overflow is dropped, leaving readLength at zero.
                            if (!fitsInBuffer(this.readBuffer, this.readLength, data.length - i)) {
                                break;
                            }
                            System.arraycopy(data, i, this.readBuffer, this.readLength, data.length - i);
                            this.readLength += data.length - i;
                            parseFrame(data.length - i);
                            break;
                        }
                        if (b6 == 6) {
                            this.handler.removeMessages(6);
                        }
                        i++;
                    }
                } else if (data.length < 3 || data[i] != 5 || data[1] != 5 || data[2] != 5) {
                    if (!fitsInBuffer(this.readBuffer, i2, data.length)) {
                        this.readLength = 0;
                        return;
                    }
                    System.arraycopy(data, 0, this.readBuffer, i2, data.length);
                    this.readLength += data.length;
                    parseFrame(data.length);
                } else {
                    // 0x05 0x05 0x05 announces sign data
                    AppLog.d("SerialSignPadManager", "data: " + HexUtils.toHexString(data).substring(0, data.length * 2));
                    // dataReady is set before the check below, so the marker chunk itself becomes
                    // the first bytes of signBuffer.
                    this.dataReady = true;
                    startSignTimer();
                }
            }
            if (this.dataReady) {
                // A chunk that does not fit is dropped and signLength stays where it was.
                if (!fitsInBuffer(this.signBuffer, this.signLength, data.length)) {
                    return;
                }
                System.arraycopy(data, 0, this.signBuffer, this.signLength, data.length);
                this.signLength += data.length;
                int i3 = this.expectedSignLength;
                // If the length bytes read as zero, they are read again on each chunk until
                // nonzero.
                if (i3 == 0 && this.signLength >= 8) {
                    this.expectedSignLength = Util.bytesToInt(this.signBuffer, 6, 2);
                }
                int i4 = this.signLength;
                int end = this.expectedSignLength + 11;
                // Completion fires once, on the chunk that brings signLength to expected length
                // plus 11 bytes or past it; bytes beyond that count are not delivered.
                if (i4 >= end && i4 - data.length < end) {
                    // The first five buffered bytes are left out: an expected length of 100 makes
                    // end 111, and 106 bytes are copied from offset 5.
                    byte[] totalData = new byte[end - 5];
                    System.arraycopy(this.signBuffer, 5, totalData, 0, end - 5);
                    AppLog.d("SerialSignPadManager", "totalData: " + HexUtils.toHexString(totalData).substring(0, totalData.length * 2));
                    this.listener.onFrame(totalData, totalData.length);
                }
            }
        }
    }

    /**
     * True when count bytes fit after used: with a 66944-byte buffer and used 66900, a count of 50
     * fails because only 44 remain.
     */
    private boolean fitsInBuffer(byte[] buffer, int used, int count) {
        return used >= 0 && count >= 0 && count <= buffer.length - used;
    }

    /**
     * Gives sign data 500 ms, checked every 100 ms. A tick that sees 0x02 at signBuffer[5] cancels
     * the timer so onFinish never runs. Otherwise onFinish sends signBuffer with length -1 to mark
     * that the data did not arrive.
     */
    private void startSignTimer() {
        AppLog.d("SerialSignPadManager", "start SignDataTimer");
        CountDownTimer timer = new CountDownTimer(500, 100) {
            @Override
            public void onTick(long l) {
                if (SerialPortManager.this.signBuffer[5] == 2) {
                    AppLog.d("SerialSignPadManager", "Received SignData");
                    AppLog.d("SerialSignPadManager", HexUtils.toHexString(SerialPortManager.this.signBuffer).substring(0, SerialPortManager.this.signLength * 2));
                    SerialPortManager.this.signTimer.cancel();
                    SerialPortManager.this.signTimer = null;
                }
            }

            @Override
            public void onFinish() {
                // Cleared before the callback so write and stopReadThread do not cancel a timer
                // that has already finished.
                SerialPortManager.this.signTimer = null;
                if (SerialPortManager.this.listener != null) {
                    AppLog.d("SerialSignPadManager", "Not Received SignData");
                    SerialPortManager.this.listener.onFrame(SerialPortManager.this.signBuffer, -1);
                }
            }
        };
        this.signTimer = timer;
        this.signTimer.start();
    }
}
