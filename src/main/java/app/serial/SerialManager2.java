/*
 * Drives one serial port through a single shared instance. configure sets static line settings and
 * returns the instance; open checks the device against PortScanner and opens it with those
 * settings; startReadThread starts a thread that polls the port and posts each chunk to a Handler.
 * On that Handler's thread, handleReceived gathers chunks into a 4096-byte reply buffer and starts
 * a two-second CountDownTimer that judges the reply complete or an error and tells the
 * DataListener. write empties the buffer before each send, and setRecvTimer(null) lets the next
 * reply start a new timer.
 */
package app.serial;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.serialport.uart_x86;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.welbenia.andagent.scr.service.UnitService;

import app.util.AppLog;
import app.util.HexUtils;
import logging.Logger2;

public class SerialManager2 {
    public static int readTimeout = 10;
    private uart_x86 port;
    private final String threadName = "SerialPort";
    private String deviceName;
    public Handler handler;
    /**
     * Set when a chunk begins with 6; cleared by write, by setRecvTimer, and by the next chunk
     * that begins with a byte other than 6, 21 or 4.
     */
    public boolean ackReceived;
    /**
     * Set once a frame from STX to ETX has been handed to the listener; cleared only by
     * setRecvTimer.
     */
    public boolean frameComplete;
    private ReadThread readThread;
    private CountDownTimer recvTimer;
    /**
     * Reply accumulator: bytes 0 to bufferLength-1 are valid. write replaces it with a fresh
     * array, and handleReceived drops whatever no longer fits.
     */
    byte[] buffer = new byte[4096];
    int bufferLength = 0;
    /**
     * The line settings are static, so they are shared by every caller of configure and read by
     * open. They stay null until configure runs, and open then returns false.
     */
    public static BaudRate baudRate = null;
    public static DataBits dataBits = null;
    public static StopBits stopBits = null;
    public static FlowControl flowControl = null;
    public static Parity parity = null;
    private DataListener listener = null;

    public enum BaudRate {
        B_1200,
        B_2400,
        B_9600,
        B_19200,
        B_38400,
        B_57600,
        B_115200
    }

    public enum DataBits {
        D_4,
        D_5,
        D_6,
        D_7,
        D_8
    }

    public enum FlowControl {
        NO_FLOW_CONTROL,
        XON_XOFF,
        RTS_CTS
    }

    public enum Parity {
        NONE,
        ODD,
        EVEN
    }

    public enum StopBits {
        S_1,
        S_2
    }

    public interface DataListener {
        void onDataReceived(byte[] data, int length);

        void onError(int errorCode);
    }

    /**
     * The same argument feeds intToBaudRate, which matches rates in bits per second, and
     * timeoutForIndex, which matches 0 to 5. For example, 9600 gives B_9600 and, being above 5, a
     * readTimeout of 10. Data bits, stop bits, flow control and parity are always 8, 1, none and
     * none.
     */
    public static SerialManager2 configure(Context context, int BandRateIndex) {
        baudRate = intToBaudRate(BandRateIndex);
        dataBits = DataBits.D_8;
        stopBits = StopBits.S_1;
        flowControl = FlowControl.NO_FLOW_CONTROL;
        parity = Parity.NONE;
        readTimeout = timeoutForIndex(BandRateIndex);
        return InstanceHolder.INSTANCE;
    }

    /**
     * INSTANCE is created when InstanceHolder is first used, which the JVM's class initialization
     * does exactly once, even under concurrent calls to configure.
     */
    private abstract static class InstanceHolder {
        public static final SerialManager2 INSTANCE = new SerialManager2();
    }

    /**
     * Polls the port without pause and posts each non-empty chunk to handler as message 0; the
     * loop ends only when the thread is interrupted.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            String ThreaName = ThreadUtils.threadNameFor(SerialManager2.this.deviceName);
            // The check runs before this thread renames itself, so it only finds another thread
            // already named for this device; startReadThread renames the old thread to interrupt
            // first so that it no longer matches. If a match exists and the thread in readThread
            // is not interrupted, run returns without reading.
            boolean isAlreadyRunningThread = ThreadUtils.isThreadRunning(ThreaName);
            logging.Logger2.tag("SerialPort").log("[SerialReadThread] Status Thread Started = " + SerialManager2.this.deviceName + " isAlreadyRunningThread = " + isAlreadyRunningThread + " mSerialReadThread.isInterrupted() = " + SerialManager2.this.readThread.isInterrupted());
            if (!isAlreadyRunningThread || SerialManager2.this.readThread.isInterrupted()) {
                Thread.currentThread().setName(ThreaName);
                while (!isInterrupted()) {
                    try {
                        if (SerialManager2.this.port != null) {
                            byte[] arr = SerialManager2.this.readAvailable();
                            if (SerialManager2.this.handler != null && arr != null && arr.length > 0) {
                                SerialManager2.this.handler.obtainMessage(0, arr).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        // A read failure is only logged, and the loop goes on to the next poll.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * No enum constant reaches the default of 0, and a null value makes the switch throw
     * NullPointerException.
     */
    public static int baudRateToInt(BaudRate value) {
        switch (value) {
            case B_1200:
                return 1200;
            case B_38400:
                return 38400;
            case B_57600:
                return 57600;
            case B_115200:
                return 115200;
            case B_2400:
                return 2400;
            case B_9600:
                return 9600;
            case B_19200:
                return 19200;
            default:
                return 0;
        }
    }

    /**
     * Any rate not listed, such as 4800 or 0, maps to B_115200.
     */
    public static BaudRate intToBaudRate(int rate) {
        switch (rate) {
            case 1200:
                return BaudRate.B_1200;
            case 2400:
                return BaudRate.B_2400;
            case 9600:
                return BaudRate.B_9600;
            case 19200:
                return BaudRate.B_19200;
            case 38400:
                return BaudRate.B_38400;
            case 57600:
                return BaudRate.B_57600;
            default:
                return BaudRate.B_115200;
        }
    }

    public static int dataBitsToInt(DataBits value) {
        switch (value) {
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
                return 0;
        }
    }

    public static int parityToInt(Parity value) {
        switch (value) {
            case NONE:
                return 0;
            case ODD:
                return 1;
            case EVEN:
                return 2;
            default:
                return 0;
        }
    }

    public static int stopBitsToInt(StopBits value) {
        switch (value) {
            case S_1:
                return 1;
            case S_2:
                return 2;
            default:
                return 0;
        }
    }

    public static int flowControlToInt(FlowControl value) {
        switch (value) {
            case NO_FLOW_CONTROL:
                return 0;
            case XON_XOFF:
                return 1;
            case RTS_CTS:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Smaller indexes give larger values: 0 gives 1600, 5 gives 30, and any other index, negative
     * ones included, gives 10.
     */
    public static int timeoutForIndex(int index) {
        switch (index) {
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
     * Must run on a thread with a Looper, because the no-argument Handler constructor binds to the
     * calling thread's Looper; handleReceived and the timer then run there. Any previous read
     * thread is renamed, interrupted and given up to one second to end before the new one starts.
     */
    public void startReadThread() {
        this.handler = new MessageHandler();
        ReadThread readThread = this.readThread;
        if (readThread != null) {
            readThread.setName("interrupt");
            this.readThread.interrupt();
            try {
                this.readThread.join(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.readThread = new ReadThread();
        this.readThread.start();
    }

    /**
     * Unlike startReadThread, if the caller is interrupted during the join the exception is
     * rethrown as a RuntimeException, and readThread is then left set.
     */
    public void stopReadThread() {
        ReadThread readThread = this.readThread;
        if (readThread != null) {
            readThread.setName("interrupt");
            this.readThread.interrupt();
            try {
                this.readThread.join(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        this.readThread = null;
    }

    /**
     * Message 0 carries a received chunk. Message 3 is the delay posted by write, which discards
     * chunks still queued and reports error 3 to the listener.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int i = msg.what;
            if (i >= 0) {
                if (i == 0) {
                    SerialManager2.this.handleReceived((byte[]) msg.obj);
                } else if (i == 3) {
                    SerialManager2.this.handler.removeMessages(0);
                    if (SerialManager2.this.listener != null) {
                        SerialManager2.this.listener.onError(3);
                    }
                }
            }
        }
    }

    public boolean open(String deviceName) {
        try {
            AppLog.d("SerialCatManager", "[SERIAL OPEN] Init");
            // A null setting from a missing configure call makes these switches throw, and the
            // catch below turns that into false.
            int n_br = baudRateToInt(baudRate);
            int n_dbits = dataBitsToInt(dataBits);
            int n_parity = parityToInt(parity);
            int n_stop = stopBitsToInt(stopBits);
            int n_flw = flowControlToInt(flowControl);
            AppLog.d("SerialCatManager", "[SERIAL OPEN] Set config value devName = " + deviceName);
            String[] paths = new PortScanner().listDevicePaths();
            boolean isFounded = false;
            // The name must exactly equal one of the scanned absolute paths, such as /dev/ttyS1; a
            // relative or differently spelled path returns false without touching the port.
            for (String path : paths) {
                if (path.equals(deviceName)) {
                    isFounded = true;
                }
            }
            if (!isFounded) {
                return false;
            }
            this.port = new uart_x86(deviceName);
            // The argument order is rate, data bits, stop bits, flow control, parity, which
            // differs from the order the values were computed in.
            this.port.setConfig(n_br, n_dbits, n_stop, n_flw, n_parity);
            return this.port.open();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any exception from the port is rethrown rather than turned into false, and port then stays
     * set.
     */
    public boolean close() {
        AppLog.d("SerialCatManager", "[SERIAL CLOSE] Close");
        try {
            if (this.port != null) {
                this.port.close(-1);
                this.port = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public CountDownTimer getRecvTimer() {
        return this.recvTimer;
    }

    /**
     * Also clears ackReceived and frameComplete. Passing null lets handleReceived start a new
     * timer for the next reply, since the timer code never resets recvTimer itself.
     */
    public void setRecvTimer(CountDownTimer recvTimer) {
        this.ackReceived = false;
        this.frameComplete = false;
        this.recvTimer = recvTimer;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * Appends the chunk to the reply buffer, and only while a listener is set. ASCII codes: 6 ACK,
     * 21 NAK, 4 EOT, 2 STX, 3 ETX. Only the first received chunk that is not only ACKs starts the
     * timer, because it starts only while recvTimer is null.
     */
    public void handleReceived(byte[] buffer) {
        if (buffer.length == 0) {
            return;
        }
        if (this.listener != null) {
            // Example: with bufferLength 0, the chunk {6, 2, 65, 3, 7} sets ackReceived and skips
            // its one leading ACK, so offset is 1 and readLength is 4. It then starts the timer
            // and stores 2, 65, 3, 7. A chunk of only ACK bytes leaves readLength at 0, so no
            // timer starts and nothing is copied.
            int readLength = buffer.length;
            AppLog.d(getClass().getSimpleName(), "C Recv(" + readLength + "): [" + HexUtils.toHexString(buffer).substring(0, readLength * 2) + "]");
            int offset = 0;
            if (buffer[0] == 6) {
                this.ackReceived = true;
                // Leading ACK bytes of a short chunk or of a reply's first chunk are not stored
                if (buffer.length <= 5 || this.bufferLength == 0) {
                    // A chunk longer than five bytes that arrives mid-reply keeps its leading ACKs
                    // as data.
                    for (int i = 0; i < buffer.length && buffer[i] == 6; i++) {
                        offset++;
                        readLength--;
                    }
                }
                if (readLength > 0 && this.recvTimer == null) {
                    startRecvTimer(2);
                }
            } else if (buffer[0] == 21) {
                if (this.recvTimer == null) {
                    startRecvTimer(2);
                }
            } else if (buffer[0] == 4) {
                if (this.recvTimer == null) {
                    startRecvTimer(2);
                }
            } else if (this.ackReceived) {
                if (this.recvTimer == null) {
                    startRecvTimer(2);
                }
                this.ackReceived = false;
            } else if (this.recvTimer == null) {
                startRecvTimer(2);
            }
            byte[] target = this.buffer;
            int position = this.bufferLength;
            // Once all 4096 bytes are filled, copyLength is zero or less, and the rest of this
            // chunk and every later chunk is dropped until write resets the buffer.
            int copyLength = Math.min(readLength, target.length - position);
            if (copyLength <= 0) {
                return;
            }
            System.arraycopy(buffer, offset, target, position, copyLength);
            this.bufferLength += copyLength;
        }
    }

    /**
     * When timeOutSec is positive, startReadThread must have set handler beforehand. The delayed
     * message 3 fires after timeOutSec seconds; for example, 5 gives 5000 ms.
     */
    public void write(byte[] sendBuffer, int timeOutSec) throws IOException {
        AppLog.d("SerialCatManager", "Write() Send: [" + HexUtils.toHexString(sendBuffer) + "]");
        if (timeOutSec > 0) {
            this.handler.sendEmptyMessageDelayed(3, timeOutSec * 1000);
        }
        if (this.port != null) {
            try {
                this.ackReceived = false;
                // A fresh array is assigned instead of clearing the old one, so an array already
                // passed to onDataReceived keeps its contents.
                this.buffer = new byte[4096];
                this.bufferLength = 0;
                OutputStream os = this.port.getOutputStream();
                os.write(sendBuffer);
                // writePending on UnitService is cleared after the bytes are written and before
                // the stream is closed; with no port nothing is sent and the flag is left
                // unchanged.
                UnitService.writePending = false;
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Runs for second seconds in total and checks the buffer every 500 ms. Each call replaces
     * recvTimer without cancelling an earlier timer.
     */
    public void startRecvTimer(int second) {
        AppLog.d(getClass().getSimpleName(), "recvDataTimer Start");
        this.recvTimer = new CountDownTimer(second * 1000L, 500L) {
            @Override
            public void onTick(long octatics) {
                if (SerialManager2.this.bufferLength != 0) {
                    // Exactly five bytes beginning with NAK or EOT end the wait early with error
                    // -6 or -2. A five-byte reply beginning with STX skips the frame check here,
                    // so {2, 65, 66, 3, 9} is delivered only by onFinish.
                    if (SerialManager2.this.bufferLength == 5) {
                        if (SerialManager2.this.buffer[0] == 21) {
                            AppLog.d("ZalnoToSocket", "Received NAK(" + SerialManager2.this.bufferLength + ")");
                            SerialManager2.this.recvTimer.cancel();
                            SerialManager2.this.listener.onError(-6);
                            return;
                        }
                        if (SerialManager2.this.buffer[0] == 4) {
                            AppLog.d("ZalnoToSocket", "Received EOT(" + SerialManager2.this.bufferLength + ")");
                            SerialManager2.this.recvTimer.cancel();
                            SerialManager2.this.listener.onError(-2);
                            return;
                        }
                    } else if (SerialManager2.this.buffer[0] == 2 && SerialManager2.this.bufferLength >= 2 && SerialManager2.this.buffer[SerialManager2.this.bufferLength - 2] == 3) {
                        // Frame starts with STX and has ETX just before its last byte
                        AppLog.d("ZalnoToSocket", "Received From STX to ETX");
                        SerialManager2.this.frameComplete = true;
                        // Cancelling stops further ticks and suppresses onFinish, so the listener
                        // gets the frame only once.
                        SerialManager2.this.recvTimer.cancel();
                        SerialManager2.this.listener.onDataReceived(SerialManager2.this.buffer, SerialManager2.this.bufferLength);
                    }
                }
            }

            @Override
            public void onFinish() {
                AppLog.d("ZalnoToManager", "recvDataTimer Finish");
                // Runs only if no tick cancelled the timer. Unlike onTick, it judges by the first
                // byte at any length; anything else, such as a frame whose ETX is not second to
                // last, is reported as error 99. An empty buffer reports nothing.
                if (SerialManager2.this.bufferLength != 0) {
                    if (SerialManager2.this.buffer[0] == 4) {
                        SerialManager2.this.listener.onError(-2);
                    } else if (SerialManager2.this.buffer[0] == 21) {
                        SerialManager2.this.listener.onError(-6);
                    } else if (SerialManager2.this.buffer[0] == 2 && SerialManager2.this.bufferLength >= 2 && SerialManager2.this.buffer[SerialManager2.this.bufferLength - 2] == 3) {
                        SerialManager2.this.frameComplete = true;
                        SerialManager2.this.listener.onDataReceived(SerialManager2.this.buffer, SerialManager2.this.bufferLength);
                    } else {
                        SerialManager2.this.listener.onError(99);
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the bytes from one read, or null when there is no port or the read fails. If
     * available() is zero, the read goes into a 16384-byte array and is then copied down to its
     * real length. A read result of -1 makes the array allocation throw; that is caught, so null
     * is returned. The input stream is closed after every call.
     */
    public byte[] readAvailable() {
        byte[] buffer = new byte[16384];
        InputStream inputStream = null;
        byte[] result = null;
        uart_x86 serialPort = this.port;
        if (serialPort == null) {
            return null;
        }
        try {
            inputStream = serialPort.getInputStream();
            if (inputStream.available() > 0) {
                buffer = new byte[inputStream.available()];
            }
            int numRead = inputStream.read(buffer);
            result = new byte[numRead];
            System.arraycopy(buffer, 0, result, 0, numRead);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
