/*
 * Drives up to three serial links, numbered 0, 1 and 2, as one process-wide singleton, plus a POS
 * device that shares link 0's receive path. Each link has its own read thread that polls its
 * uart_x86 port and posts every chunk as a Message to that link's Handler. The Handler runs the
 * matching onData method on its Looper thread. That method strips leading ACK/NAK bytes, appends
 * the rest to a fixed 2048-byte buffer, works out the expected frame length from the header, and
 * calls the link's Callback once the byte count matches. Write methods reset the link's receive
 * state and may post a delayed timeout message that reports onError through the same Handler.
 * Before writing, callers must set port names and baud rates with setPortConfig, open the port,
 * set a callback and start the read thread.
 */
package app.serial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dralero.oversea.libpos.dev.pos.Pos;
import com.serialport.uart_x86;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import kr.co.welbenia.andagent.scr.util.Util;

import app.posdevice.PosDevice;

import app.poslistener.PosCallbacks;

import app.card.session.CardReaderBase;

import app.cardreader.RealmDataFixer;

import app.device.config.FileReadBuffer;
import app.device.config.ReaderConfig;

import app.util.AppLog;
import app.util.HexUtils;

/**
 * Per-link state lives in instance fields, but the Context, mode and line settings are static and
 * shared by every link.
 */
public class SerialManager {
    /**
     * Set only by the first getInstance call, and later calls keep that first Context;
     * getTotalLength uses it to look up the reader type.
     */
    private static Context context;
    /**
     * Each RECV code carries a received chunk in msg.obj, and each TIMEOUT code is posted delayed
     * by a write method. Each timeout code equals the error code that its handler passes to
     * onError (3, 4, 5).
     */
    private final static int READER_USB_RECV = 0;
    private final static int READER_USB_TIMEOUT = 3;
    private final static int READER_SUB_RECV = 1;
    private final static int READER_SUB_TIMEOUT = 4;
    private final static int READER_MULTI_RECV = 2;
    private final static int READER_MULTI_TIMEOUT = 5;

    /**
     * Shared by all three links, so whichever openPort call ran last decides whether AppLog.f
     * output is enabled.
     */
    private boolean debug;
    public int baudRate0, baudRate1, baudRate2;
    private String portName0, portName1, portName2;
    /**
     * Line settings applied to every port at open. getInstance fills them once with 8 data bits, 1
     * stop bit, no flow control and no parity, through the to...Value helpers.
     */
    public static int dataBits;
    public static int stopBits;
    public static int flowControl;
    public static int parity;
    /**
     * Written by the first getInstance call and by setMode.
     */
    public static int mode = 0;
    public uart_x86 serialPort0, serialPort1, serialPort2;

    /**
     * Callbacks for links 0, 1 and 2; link 0's callback also receives POS replies. With a null
     * callback, onData0 and onDataMulti log the chunk as ignored and onDataSub returns silently.
     */
    private Callback callback, subCallback, multiCallback;
    private FileReadBuffer listener;
    private ReadThread readThread;
    private SubReadThread subReadThread;
    private MultiReadThread multiReadThread;
    public PosDevice posDevice;

    /**
     * One reassembly buffer per link. A chunk that would push the total past 2048 bytes is dropped
     * by the overflow check in onData.
     */
    public final byte[] buffer = new byte[2048];
    public final byte[] bufferSub = new byte[2048];
    public final byte[] bufferMulti = new byte[2048];
    /**
     * totalLength is the expected frame size, with 0 meaning not yet known, and recvLength is how
     * many bytes have been copied into the buffer. Only the write methods reset them, so one reply
     * is assembled per request.
     */
    private int totalLength, totalLengthSub, totalLengthMulti;
    private int recvLength, recvLengthSub, recvLengthMulti;

    /**
     * The start...ReadThread methods create these, and writePos also creates readHandler. Each is
     * created on the calling thread, so that thread needs a Looper, and all onData processing runs
     * there.
     */
    public Handler readHandler;
    public Handler subReadHandler;
    public Handler multiReadHandler;

    /**
     * Maps the enum to the integer that setConfig takes, so D_8 gives 8. A null argument throws
     * NullPointerException from the switch.
     */
    public static int toDataBitsValue(DataBits value) {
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
                // Reached only if the enum gains a constant that this switch was not compiled
                // against.
                throw new IncompatibleClassChangeError();
        }
    }
    /**
     * NO_FLOW_CONTROL gives 0, XON_XOFF gives 1 and RTS_CTS gives 2, the same as their declaration
     * order.
     */
    public static int toFlowControlValue(FlowControl value) {
        switch (value) {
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

    /**
     * NONE gives 0, ODD gives 1 and EVEN gives 2; a null argument throws NullPointerException.
     */
    public static int toParityValue(Parity value) {
        switch (value) {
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
     * S_1 gives 1 and S_2 gives 2.
     */
    public static int toStopBitsValue(StopBits value) {
        switch (value) {
            case S_1:
                return 1;
            case S_2:
                return 2;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Returns the length field of a frame header already in the buffer, reading link 0's buffer
     * for portNo 0 and link 1's buffer for any other value; callers then add fixed overhead. For
     * reader type 1 with byte 3 equal to 0x50 or 0x4E, the length comes from Util.bytesToInt
     * starting at index 1. Otherwise bytes 2 and 3 are combined by HexUtils.bytesToInt. Callers
     * invoke it only after at least 4 bytes are buffered, so indexes 1 to 3 hold received data.
     */
    private int getTotalLength(int portNo) {
        byte[] rBuffer = portNo == 0 ? buffer : bufferSub;
        byte typeCode = rBuffer[3];

        // The reader type is fetched from ReaderConfig on every call, so a configuration change is
        // seen the next time a frame length is computed.
        int readerType = ReaderConfig.getReaderType(context, portNo);
        if (readerType == 1 && (typeCode == (byte) 0x50 || typeCode == (byte) 0x4E)) {
            return Util.bytesToInt(rBuffer, 1, 2);
        } else {
            return HexUtils.bytesToInt(rBuffer[2], typeCode);
        }

    }

    /**
     * Converted to the driver's integer by toParityValue.
     */
    public enum Parity {
        NONE,
        ODD,
        EVEN
    }

    public enum StopBits {
        S_1,
        S_2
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
        RTS_CTS,
    }

    /**
     * Delivers a completed frame as the shared buffer plus a byte count, and only the first length
     * bytes belong to the frame. The array is reused and is overwritten by the next write, so a
     * receiver must copy whatever it keeps.
     */
    public interface Callback {
        void onReceived(byte[] recv, int length);
        /**
         * Called with 3, 4 or 5 when the matching link's timeout fires and no CardReaderBase
         * pending flag remains.
         */
        void onError(int code);
    }

    /**
     * Returns the single shared instance. The context, mode and line settings are taken only while
     * the static context is still null, so arguments passed on later calls are only logged.
     */
    public static SerialManager getInstance(Context mContext, int deviceMode) {
        AppLog.d("KisSerialManager", "getInstance: " + mContext);
        if (SerialManager.context == null) {
            SerialManager.context = mContext;
            mode = deviceMode;

            dataBits = toDataBitsValue(DataBits.D_8);
            stopBits = toStopBitsValue(StopBits.S_1);
            flowControl = toFlowControlValue(FlowControl.NO_FLOW_CONTROL);
            parity = toParityValue(Parity.NONE);
        }
        // Holder's class initializer builds the instance the first time this line runs.
        return SerialManager.Holder.instance;
    }

    /**
     * Paths from PortScanner are deduplicated through a HashSet, so the result does not follow the
     * scan order. A path is kept only if Util.isSerialDevName accepts it, the process can both
     * read and write the file, and the path contains no "USB". When RealmDataFixer.isKisTerminal()
     * is true, paths containing "ACM" are also dropped. Returns a raw ArrayList of String, which
     * is empty when nothing qualifies.
     */
    public static ArrayList findSerialDevices() {
        AppLog.d("KisSerialManager", "findSerialDevice() Connectable Device");

        PortScanner portScanner = new PortScanner();
        String [] Devices = new HashSet<>(Arrays.asList(portScanner.listDevicePaths())).toArray(new String[0]);
        ArrayList serialDevices = new ArrayList<>();

        for (String sDevice : Devices) {
            if (Util.isSerialDevName(sDevice)) {
                File dev1 = new File(sDevice);
                if (dev1.canRead() && dev1.canWrite() && !sDevice.contains("USB")) {
                    AppLog.d("KisSerialManager", "Can W/R: " + sDevice);
                    if (RealmDataFixer.isKisTerminal()) {
                        if (!sDevice.contains("ACM")) serialDevices.add(sDevice);
                    } else {
                        serialDevices.add(sDevice);
                    }
                }
            }
        }
        return serialDevices;
    }

    /**
     * Closes link 2's driver and nulls the field, so the read loop and writeMulti2 skip it from
     * then on. It then overwrites the first recvLengthMulti bytes of bufferMulti. The counters
     * keep their values until writeMulti2 resets them, and exceptions are printed, not thrown.
     */
    public void closePort2() {
        try {
            if (serialPort2 != null) {
                serialPort2.close(-1);
                serialPort2 = null;
            }
            Util.MemSet(bufferMulti, (byte) 0, recvLengthMulti);
            Util.MemSet(bufferMulti, (byte) 0xFF, recvLengthMulti);
            Util.MemSet(bufferMulti, (byte) 0, recvLengthMulti);
            AppLog.f("KisSerialManager", debug, "2 Serial Close");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as closePort2, applied to serialPort1 and bufferSub.
     */
    public void closePort1() {
        try {
            if (serialPort1 != null) {
                serialPort1.close(-1);
                serialPort1 = null;
            }
            Util.MemSet(bufferSub, (byte) 0, recvLengthSub);
            Util.MemSet(bufferSub, (byte) 0xFF, recvLengthSub);
            Util.MemSet(bufferSub, (byte) 0, recvLengthSub);
            AppLog.f("KisSerialManager", debug, "1 Serial Close");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes link 0's port and then the POS device in separate try blocks, so a failure closing
     * the port does not stop the POS device from closing. The finally blocks null both fields even
     * when close throws. The first recvLength bytes of buffer are then overwritten.
     */
    public void closePort0() {
        try {
            if (serialPort0 != null) {
                serialPort0.close(-1);
                serialPort0 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            serialPort0 = null;
        }
        try {
            if (posDevice != null) {
                posDevice.close();
                posDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            posDevice = null;
        }
        Util.MemSet(buffer, (byte) 0, recvLength);
        Util.MemSet(buffer, (byte) 0xFF, recvLength);
        Util.MemSet(buffer, (byte) 0, recvLength);
    }

    /**
     * Poll loop for link 0, named by ThreadUtils.threadNameFor(portName0). It polls only if no
     * thread with that name is reported running, or if the readThread field's thread is
     * interrupted; otherwise run returns at once. Each non-empty chunk from readBytes goes to
     * readHandler as READER_USB_RECV, and the loop ends once this thread is interrupted.
     * Exceptions inside the loop are printed and polling continues.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            String mThreadName = ThreadUtils.threadNameFor(portName0);
            boolean isAlreadyRunning = ThreadUtils.isThreadRunning(mThreadName);
            // readThread is the outer field, which startReadThread assigns to this thread before
            // calling start.
            boolean wasInterrupted = readThread.isInterrupted();
            AppLog.f(getClass().getSimpleName(), debug,
                    "0 SerialReadThread Started : " + portName0 +
                    ", isAlreadyRunningThread : " + isAlreadyRunning + ", isInterrupted() : " + wasInterrupted);

            if (!isAlreadyRunning || readThread.isInterrupted())
            {
                Thread.currentThread().setName(mThreadName);
                while (!isInterrupted()) {
                    try {
                        byte[] data;
                        // While serialPort0 is null, the loop keeps checking without reading until
                        // it is interrupted.
                        if (serialPort0 != null) {
                            data = readBytes(serialPort0);
                            if (readHandler != null && data != null && data.length > 0) {
                                readHandler.obtainMessage(READER_USB_RECV, data).sendToTarget();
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
     * Runs on the Looper of the thread that created it. A RECV message goes to onData0. A TIMEOUT
     * message clears pendingCardRead, drops queued chunks, and reports onError(3) only if no other
     * CardReaderBase pending flag is set.
     */
    private class ReaderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READER_USB_RECV:
                    byte[] data = (byte[]) msg.obj;
                    onData0(data);
                    break;
                case READER_USB_TIMEOUT:
                    AppLog.d("KisSerialManager", "[READER TIMEOUT]");

                    CardReaderBase.pendingCardRead = false;
                    // Chunks already read from the port but still queued are discarded once the
                    // timeout fires.
                    readHandler.removeMessages(READER_USB_RECV);

                    if (callback != null && !CardReaderBase.hasPendingFlags()) {
                        callback.onError(3);
                    }
                    break;
            }
        }
    }

    /**
     * Reassembles link 0 replies into buffer, whether they come from the serial read thread or
     * from the POS device listener. A chunk of at least 5 bytes starting 0x02 0x6C, with byte 4
     * equal to 0xF2, is skipped and not buffered.
     */
    private void onData0(byte[] data) {
        // && binds tighter than ||, so this returns when data is empty or when readThread and
        // posDevice are both null.
        if (data.length == 0 || readThread == null && posDevice == null) return;
        if (callback != null) {
            if (data.length >= 5 && data[0] == 0x02 && data[1] == 0x6C && data[4] == (byte) 0xF2) {
                return;
            }
            AppLog.f(getClass().getSimpleName(), debug,"0 Recv [" + HexUtils.toHexString(data) + "]");

            int inlen = data.length;
            int sOffset = 0;
            int copyLen;

            // 0x06 = ACK, 0x15 = NAK
            if (data[0] == 0x06 || data[0] == 0x15) {
                // An ACK marks a card read as pending, even when the rest of the chunk is then
                // ignored.
                if (data[0] == 0x06) CardReaderBase.pendingCardRead = true;

                // Prefixes are stripped only at the start of a reply. Once any bytes are buffered,
                // a chunk that begins with 0x06 or 0x15 is dropped whole.
                if (recvLength != 0) return;
                // A lone ACK or NAK has no payload, so it adds nothing to the buffer.
                if (inlen == 1) return;
                //빈 응답 무시
                if (data.length >= 2 && data.length <= 5) {
                    copyLen = inlen - 1;
                    sOffset = 1;
                    for (int i = 1; i < data.length; i++) {
                        if (data[i] != 0x06) {
                            break;
                        }
                        sOffset++;
                        copyLen--;
                    }
                } else {
                    copyLen = inlen - 1;
                    sOffset = 1;
                }
            } else {
                copyLen = inlen;
            }
            // Free space is 2048 minus recvLength. A chunk that would not fit is dropped whole,
            // and recvLength stays unchanged.
            if (copyLen > buffer.length - recvLength) {
                AppLog.d(getClass().getSimpleName(),
                        "[OVERFLOW] 0 recvLen: " + recvLength + ", len: " + copyLen);
                return;
            }
            System.arraycopy(data, sOffset, buffer, recvLength, copyLen);
            recvLength += copyLen;

            // A chunk starting with 0x1B is reported at once, with every byte buffered so far,
            // before the length check below. If that check also matches, the callback runs twice
            // for the same data.
            if (data[0] == (byte) 0x1B) {
                AppLog.d(getClass().getSimpleName(),
                        "recvLen: " + recvLength + ", totResLen: " + totalLength + ", data: " + HexUtils.toHexString(data));
                callback.onReceived(buffer, recvLength);
            }

            // The expected length is fixed once, as soon as 4 bytes are buffered, and kept until
            // the next write resets it.
            if (totalLength == 0) {
                // With byte 3 equal to 0xFE, the field from index 1 plus 6 is used; otherwise
                // getTotalLength(0) plus 5 is used, so a length field of 10 gives a 15-byte frame.
                // A buffer starting 0x21 expects 112 bytes. Any other first byte leaves
                // totalLength at 0, so the frame never completes.
                if (buffer[0] == (byte) 0x02 && recvLength >= 4) {
                    if (buffer[3] == (byte) 0xFE) {
                        totalLength = Util.bytesToInt(buffer, 1, 2) + 6;
                    } else {
                        totalLength = getTotalLength(0) + 5;
                    }
                } else if(buffer[0] == (byte) 0x21) {
                    totalLength = 0x70;
                }
            }

            AppLog.f(getClass().getSimpleName(), debug, "parse(0) recvLen: " + recvLength + ", totResLen: " + totalLength);
            // Completion needs exact equality. With totalLength 15, chunks of 8 and 7 bytes fire
            // here, but chunks of 8 and 9 reach 17 and never fire. Pending flags are cleared
            // before the callback runs.
            if (recvLength == totalLength && recvLength > 0) {
                CardReaderBase.clearPendingFlags();
                callback.onReceived(buffer, recvLength);
            } else {
                AppLog.d(getClass().getSimpleName(),
                        "recvLen: " + recvLength + ", totResLen: " + totalLength + ", data: " + HexUtils.toHexString(data));
            }
        } else {
            AppLog.f(getClass().getSimpleName(), debug, "[IGNORE] 0 Recv [" + HexUtils.toHexString(data) + "]");
        }
    }

    /**
     * Poll loop for link 2. It works like ReadThread but uses portName2, serialPort2 and
     * multiReadHandler, and posts READER_MULTI_RECV.
     */
    private class MultiReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            String mThreadName = ThreadUtils.threadNameFor(portName2);
            boolean isAlreadyRunning = ThreadUtils.isThreadRunning(mThreadName);
            boolean wasInterrupted = multiReadThread.isInterrupted();
            AppLog.f(getClass().getSimpleName(), debug, "2 SerialReadThread Started : " + portName2 +
                    ", isAlreadyRunningThread : " + isAlreadyRunning + ", isInterrupted() : " + wasInterrupted);

            if (!isAlreadyRunning || multiReadThread.isInterrupted()) {
                Thread.currentThread().setName(mThreadName);
                while (!isInterrupted()) {
                    try {
                        byte[] data;
                        if (serialPort2 != null) {
                            data = readBytes(serialPort2);
                            if (multiReadHandler != null && data != null && data.length > 0) {
                                multiReadHandler.obtainMessage(READER_MULTI_RECV, data).sendToTarget();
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
     * The MULTI timeout clears pendingAuth and, when no pending flag remains, reports onError(5)
     * through multiCallback.
     */
    private class MultiReaderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READER_MULTI_RECV:
                    byte[] data = (byte[]) msg.obj;
                    onDataMulti(data);
                    break;
                case READER_MULTI_TIMEOUT:
                    AppLog.d("KisSerialManager", "[MULTI PAD TIMEOUT]");

                    CardReaderBase.pendingAuth = false;
                    multiReadHandler.removeMessages(READER_MULTI_RECV);

                    if (multiCallback != null && !CardReaderBase.hasPendingFlags()) {
                        multiCallback.onError(5);
                    }
                    break;
            }
        }
    }

    /**
     * Link 2 counterpart of onData0, working on bufferMulti. An ACK sets pendingAuth before the
     * recvLength and single-byte checks. Only a missing read thread stops processing, since there
     * is no POS device path. When byte 3 is not 0xFE, the frame length comes straight from bytes 2
     * and 3 without consulting the reader type.
     */
    private void onDataMulti(byte[] data) {
        if (data.length == 0 || multiReadThread == null) return;
        if (multiCallback != null) {
            if (data.length >= 5 && data[0] == 0x02 && data[1] == 0x6C && data[4] == (byte) 0xF2) {
                return;
            }
            AppLog.f(getClass().getSimpleName(), debug, "2 Recv [" + HexUtils.toHexString(data) + "]");

            int inlen = data.length;
            int sOffset = 0;
            int copyLen;

            // Set before the ACK/NAK block, so an ACK counts even when the chunk is then dropped.
            if (data[0] == 0x06)
                CardReaderBase.pendingAuth = true;

            // 0x06 = ACK, 0x15 = NAK
            if (data[0] == 0x06 || data[0] == 0x15) {

                if (recvLengthMulti != 0) return;
                if (inlen == 1) return;
                //빈 응답 무시
                if (data.length >= 2 && data.length <= 5) {
                    copyLen = inlen - 1;
                    sOffset = 1;
                    for (int i = 1; i < data.length; i++) {
                        if (data[i] != 0x06) {
                            break;
                        }
                        sOffset++;
                        copyLen--;
                    }
                } else {
                    copyLen = inlen - 1;
                    sOffset = 1;
                }
            } else {
                copyLen = inlen;
            }
            if (copyLen > bufferMulti.length - recvLengthMulti) {
                AppLog.d(getClass().getSimpleName(),
                        "[OVERFLOW] 2 recvLen: " + recvLengthMulti + ", len: " + copyLen);
                return;
            }
            System.arraycopy(data, sOffset, bufferMulti, recvLengthMulti, copyLen);
            recvLengthMulti += copyLen;

            if (data[0] == (byte) 0x1B) {
                AppLog.d(getClass().getSimpleName(),
                        "recvLenMulti: " + recvLengthMulti + ", totResLenMulti: " + totalLengthMulti + ", data: " + HexUtils.toHexString(data));
                multiCallback.onReceived(bufferMulti, recvLengthMulti);
            }

            if (totalLengthMulti == 0) {
                if (bufferMulti[0] == (byte) 0x02 && recvLengthMulti >= 4) {
                    if (bufferMulti[3] == (byte) 0xFE) {
                        totalLengthMulti = Util.bytesToInt(bufferMulti, 1, 2) + 6;
                    } else {
                        // There is no reader-type branch here: bytes 2 and 3 plus 5 give the frame
                        // size.
                        totalLengthMulti = HexUtils.bytesToInt(bufferMulti[2], bufferMulti[3]) + 5;
                    }
                } else if(bufferMulti[0] == (byte) 0x21) {
                    totalLengthMulti = 0x70;
                }
            }

            AppLog.f(getClass().getSimpleName(), debug, "parse(2) recvLen: " + recvLengthMulti + ", totResLen: " + totalLengthMulti);
            // Same exact-equality rule as link 0; a frame that overshoots its computed length
            // never reaches multiCallback.
            if (recvLengthMulti == totalLengthMulti && recvLengthMulti > 0) {
                CardReaderBase.clearPendingFlags();
                multiCallback.onReceived(bufferMulti, recvLengthMulti);
            } else {
                AppLog.d(getClass().getSimpleName(),
                        "recvLenMulti: " + recvLengthMulti + ", totResLenMulti: " + totalLengthMulti + ", data: " + HexUtils.toHexString(data));
            }
        } else {
            AppLog.f(getClass().getSimpleName(), debug, "[IGNORE] 2 Recv [" + HexUtils.toHexString(data) + "]");
        }
    }

    /**
     * Poll loop for link 1, using portName1, serialPort1 and subReadHandler with READER_SUB_RECV.
     * It makes the same start-up check as ReadThread.
     */
    private class SubReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            String mThreadName = ThreadUtils.threadNameFor(portName1);
            boolean isAlreadyRunning = ThreadUtils.isThreadRunning(mThreadName);
            boolean wasInterrupted = subReadThread.isInterrupted();
            AppLog.f(getClass().getSimpleName(), debug, "1 SerialReadThread Started : " + portName1 +
                    ", isAlreadyRunningThread : " + isAlreadyRunning + ", isInterrupted() : " + wasInterrupted);

            if (!isAlreadyRunning || subReadThread.isInterrupted()) {
                Thread.currentThread().setName(mThreadName);
                while (!isInterrupted()) {
                    try {
                        byte[] data;
                        if (serialPort1 != null) {
                            data = readBytes(serialPort1);
                            if (subReadHandler != null && data != null && data.length > 0) {
                                subReadHandler.obtainMessage(READER_SUB_RECV, data).sendToTarget();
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
     * The SUB timeout clears pendingPinRead and, when no pending flag remains, reports onError(4)
     * through subCallback.
     */
    private class SubReaderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READER_SUB_RECV:
                    byte[] data = (byte[]) msg.obj;
                    onDataSub(data);
                    break;
                case READER_SUB_TIMEOUT:
                    AppLog.d("KisSerialManager", "[SUB READER TIMEOUT]");

                    CardReaderBase.pendingPinRead = false;
                    subReadHandler.removeMessages(READER_SUB_RECV);
                    if (subCallback != null && !CardReaderBase.hasPendingFlags()) {
                        subCallback.onError(4);
                    }
                    break;
            }
        }
    }

    /**
     * Link 1 reassembly into bufferSub, simpler than onData0. Without a callback it returns with
     * no log. An ACK or NAK start drops only the first byte, with no skipping of repeated ACKs.
     * There is no 0x1B early report and no 0xFE case.
     */
    private void onDataSub(byte[] data) {
        if (data.length == 0 || subReadThread == null || subCallback == null) return;

        if (data.length >= 5 && data[0] == 0x02 && data[1] == 0x6C && data[4] == (byte) 0xF2) {
            return;
        }
        AppLog.f(getClass().getSimpleName(), debug, "1 Recv [" + HexUtils.toHexString(data) + "]");

        int inlen = data.length;
        int sOffset, copyLen;

        if (data[0] == 0x06) CardReaderBase.pendingPinRead = true;

        // 0x06 = ACK, 0x15 = NAK
        if (data[0] == 0x06 || data[0] == 0x15) {
            // As on the other links, a prefixed chunk that arrives after data has been buffered is
            // discarded whole.
            if (recvLengthSub != 0) return;
            if (inlen == 1) return;
            copyLen = inlen - 1;
            sOffset = 1;
        } else {
            copyLen = inlen;
            sOffset = 0;
        }

        if (copyLen > bufferSub.length - recvLengthSub) {
            AppLog.d(getClass().getSimpleName(),
                    "[OVERFLOW] 1 recvLen: " + recvLengthSub + ", len: " + copyLen);
            return;
        }
        System.arraycopy(data, sOffset, bufferSub, recvLengthSub, copyLen);
        recvLengthSub += copyLen;

        if (totalLengthSub == 0) {
            if (bufferSub[0] == (byte) 0x02 && recvLengthSub >= 4) {
                // Every 0x02 frame takes getTotalLength(1) plus 5, so a length field of 20 expects
                // 25 bytes.
                totalLengthSub = getTotalLength(1) + 5;
            } else if (bufferSub[0] == (byte) 0x21) {
                totalLengthSub = 0x70;
            }
        }

        AppLog.f(getClass().getSimpleName(), debug, "parseSub(1) recvLen: " + recvLengthSub + ", totResLen: " + totalLengthSub);
        if (recvLengthSub == totalLengthSub && recvLengthSub > 0) {
            CardReaderBase.clearPendingFlags();
            subCallback.onReceived(bufferSub, recvLengthSub);
        } else {
            AppLog.d(getClass().getSimpleName(),
                    "recvLenSub: " + recvLengthSub + ", totResLenSub: " + totalLengthSub + ", data: " + HexUtils.toHexString(data));
        }
    }

    /**
     * Opens link 2 only if portName2 appears exactly in PortScanner's current listing. If it does
     * not, or if portName2 is null, the method returns false without creating a driver. Otherwise
     * the driver is configured with baudRate2 and the shared static line settings, and the result
     * of open is returned. Any exception also returns false.
     */
    public boolean openPort2(boolean debug) {
        try {
            this.debug = debug;
            AppLog.f(getClass().getSimpleName(), debug, "2 Serial Open");
            PortScanner portscanner = new PortScanner();
            String [] list = portscanner.listDevicePaths();
            for (String path :  list) {
                if (path.equals(portName2)) {
                    serialPort2 = new uart_x86(portName2);
                    serialPort2.setConfig(baudRate2,
                            dataBits,
                            stopBits,
                            flowControl,
                            parity);
                    return serialPort2.open();
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same steps as openPort2, using portName1, baudRate1 and serialPort1.
     */
    public boolean openPort1(boolean debug) {
        try {
            this.debug = debug;
            AppLog.f(getClass().getSimpleName(), debug, "1 Serial Open");
            PortScanner portscanner = new PortScanner();
            String [] list = portscanner.listDevicePaths();
            for (String path :  list) {
                if (path.equals(portName1)) {
                    serialPort1 = new uart_x86(portName1);
                    serialPort1.setConfig(baudRate1,
                            dataBits,
                            stopBits,
                            flowControl,
                            parity);
                    return serialPort1.open();
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same steps as openPort2 for link 0. The debug flag set here also controls logging for links
     * 1 and 2.
     */
    public boolean openPort0(boolean debug) {
        try {
            this.debug = debug;
            AppLog.f(getClass().getSimpleName(), debug, "0 Serial Open");
            PortScanner portscanner = new PortScanner();
            String [] list = portscanner.listDevicePaths();
            for (String path :  list) {
                if (path.equals(portName0)) {
                    serialPort0 = new uart_x86(portName0);
                    serialPort0.setConfig(baudRate0,
                            dataBits,
                            stopBits,
                            flowControl,
                            parity);
                    return serialPort0.open();
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Obtains the POS device once and keeps reusing it, but calls open on every call. Returns
     * false, with a log line, if either step throws. Replies reach onData0 only through the
     * listener that writePos installs.
     */
    public boolean openPos() {
        try {
            if (posDevice == null) {
                posDevice = Pos.get().k();
            }
            posDevice.open();
            return true;
        }
        catch (Exception e) {
            AppLog.d("KisSerialManager","openKisPos Error: " +  e.getMessage());
            return false;
        }
    }

    /**
     * Renames link 0's thread so it no longer carries the port-derived name that a new thread's
     * start-up check looks up. It then interrupts the thread, drops readHandler's queue and waits
     * up to one second. The field is cleared even if the thread is still alive after the wait. If
     * the caller is interrupted during the wait, that is rethrown as RuntimeException.
     */
    public void stopSerialReadThread() {
        AppLog.d("KisSerialManager", "stopSerialReadThread");
        if (readThread != null) {
            readThread.setName("interrupt");
            readThread.interrupt();
            if (readHandler != null) {
                // Passing null removes every pending message, including a READER_USB_TIMEOUT
                // posted by a write, so no timeout error follows a stop.
                readHandler.removeCallbacksAndMessages(null);
            }
            try {
                readThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            readThread = null;
        }
    }

    /**
     * Same steps as stopSerialReadThread for link 2, using the name "interrupt3". An interrupted
     * wait is rethrown here without being printed.
     */
    public void stopSerialReadThreadMulti() {
        AppLog.d("KisSerialManager", "stopSerialReadThreadMulti");
        if (multiReadThread != null) {
            multiReadThread.setName("interrupt3");
            multiReadThread.interrupt();
            if (multiReadHandler != null) {
                multiReadHandler.removeCallbacksAndMessages(null);
            }
            try {
                multiReadThread.join(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            multiReadThread = null;
        }
    }

    /**
     * Same steps as stopSerialReadThread for link 1, using the name "interrupt2".
     */
    public void stopSerialReadThreadSub() {
        AppLog.d("KisSerialManager", "stopSerialReadThreadSub");
        if (subReadThread != null) {
            subReadThread.setName("interrupt2");
            subReadThread.interrupt();
            if (subReadHandler != null) {
                subReadHandler.removeCallbacksAndMessages(null);
            }
            try {
                subReadThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            subReadThread = null;
        }
    }

    /**
     * Reads one chunk from a port and returns a copy trimmed to the count that read returned. It
     * reads into a 16 KB array, or into exactly available() bytes when some are already waiting.
     * Returns null for a null port or after any exception. If read returns -1, the negative array
     * size throws and is caught, so null comes back then too. The stream obtained here is closed
     * at the end of every call.
     */
    public byte[] readBytes(uart_x86 serialPort) {
        if (serialPort == null) return null;
        byte[] readData = null;
        InputStream inputS = null;
        try {
            inputS = serialPort.getInputStream();

            byte[] inputbuffer = new byte[16 * 1024];

            if (inputS.available() > 0) {
                inputbuffer = new byte[inputS.available()];
            }
            int size = inputS.read(inputbuffer);

            readData = new byte[size];

            System.arraycopy(inputbuffer, 0, readData, 0, size);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputS != null) inputS.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return readData;
    }

    /**
     * Creates a new ReaderHandler on the caller's Looper. It then stops any existing link 0
     * thread, interrupting it and waiting up to one second, and starts a fresh one. An interrupted
     * wait is printed, not rethrown. Must run after the port is opened for the new thread to read
     * anything.
     */
    public void startReadThread() {
        readHandler = new ReaderHandler();
        if (readThread != null) {
            readThread.setName("interrupt");
            readThread.interrupt();
            try {
                readThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        readThread = new ReadThread();
        readThread.start();
    }

    /**
     * Same steps as startReadThread for link 2, using MultiReaderHandler and the name "interrupt3"
     * for the old thread.
     */
    public void startMultiReadThread() {
        multiReadHandler = new MultiReaderHandler();
        if (multiReadThread != null) {
            multiReadThread.setName("interrupt3");
            multiReadThread.interrupt();
            try {
                multiReadThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        multiReadThread = new MultiReadThread();
        multiReadThread.start();
    }

    /**
     * Same steps as startReadThread for link 1, using SubReaderHandler and the name "interrupt2"
     * for the old thread.
     */
    public void startSubReadThread() {
        subReadHandler = new SubReaderHandler();
        if (subReadThread != null) {
            subReadThread.setName("interrupt2");
            subReadThread.interrupt();
            try {
                subReadThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        subReadThread = new SubReadThread();
        subReadThread.start();
    }

    /**
     * Sets the callback for link 0, which also serves POS replies.
     */
    public void setCallback(Callback callback) {
        setCallbackAt(callback, 0);
    }

    /**
     * readerId 0, 1 or 2 selects the link, and any other value is ignored. A null callback stops
     * completed frames on that link from being reported.
     */
    public void setCallbackAt(Callback callback, int readerId) {
        AppLog.d("KisSerialManager", readerId + " setCallback");
        switch (readerId) {
            case 0:
                this.callback = callback;
                break;
            case 1:
                this.subCallback = callback;
                break;
            case 2:
                this.multiCallback = callback;
                break;
        }
    }

    public void setListener(FileReadBuffer t) {
        this.listener = t;
    }

    /**
     * Records the name and baud rate for portNo 0 to 2, and other numbers are ignored. The values
     * are used by the next openPort call for that link, not by a port that is already open.
     */
    public void setPortConfig(int portNo, String portName, int baudRate) {
        switch (portNo) {
            case 0:
                portName0 = portName;
                baudRate0 = baudRate;
                break;
            case 1:
                portName1 = portName;
                baudRate1 = baudRate;
                break;
            case 2:
                portName2 = portName;
                baudRate2 = baudRate;
                break;
        }
    }

    public void setMode(int deviceMode) {
        SerialManager.mode = deviceMode;
    }

    /**
     * Sends a request on link 0 and arms its timeout, converting seconds to milliseconds, so a
     * timeout of 3 posts READER_USB_TIMEOUT 3000 ms later. No timeout is posted when readHandler
     * is null or the timeout is 0 or less. When serialPort0 is null, the timeout is still armed
     * but nothing is sent. Write errors are printed, not thrown.
     */
    public void write2(byte[] data, int timeout) {
        AppLog.d("KisSerialManager","write() Send: [" + HexUtils.toHexString(data) + "]");
        if (readHandler != null && timeout > 0) readHandler.sendEmptyMessageDelayed(READER_USB_TIMEOUT, timeout * 1000L);
        if (serialPort0 != null) {
            try {
                Util.MemSet(buffer, (byte) 0, recvLength);
                Util.MemSet(buffer, (byte) 0xFF, recvLength);
                Util.MemSet(buffer, (byte) 0, recvLength);
                // Resetting both counters lets onData0 accept a new ACK prefix and recompute the
                // frame length for the reply.
                recvLength = 0;
                totalLength = 0;
                OutputStream out = serialPort0.getOutputStream();
                out.write(data);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Link 2 counterpart of write2: it arms READER_MULTI_TIMEOUT, resets bufferMulti's counters
     * and writes to serialPort2.
     */
    public void writeMulti2(byte[] data, int timeout) {
        AppLog.d("KisSerialManager", "writeMulti() Send: [" + HexUtils.toHexString(data) + "]");
        if (multiReadHandler != null && timeout > 0)
            multiReadHandler.sendEmptyMessageDelayed(READER_MULTI_TIMEOUT, timeout * 1000L);

        if (serialPort2 != null) {
            try {
                Util.MemSet(bufferMulti, (byte) 0, recvLengthMulti);
                Util.MemSet(bufferMulti, (byte) 0xFF, recvLengthMulti);
                Util.MemSet(bufferMulti, (byte) 0, recvLengthMulti);
                recvLengthMulti = 0;
                totalLengthMulti = 0;
                OutputStream out = serialPort2.getOutputStream();
                out.write(data);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a request through the POS device, sharing link 0's buffer, counters, callback and
     * timeout codes. It removes any pending timeout from the current handler and creates a new
     * ReaderHandler on the caller's Looper, so readHandler is replaced on every call. With a
     * positive timeout, each reply chunk from the device listener is passed to onData0 and its
     * exceptions are printed. With a timeout of 0 or less, the data is sent with no listener, so
     * no reply is handled. If posDevice is null, nothing is sent but the timeout is still armed.
     * Exceptions from the send are printed and rethrown.
     */
    public void writePos(byte[] data, int timeout) {
        AppLog.d("KisSerialManager", "writePosKis() Send: [" + HexUtils.toHexString(data) + "]");

        if (readHandler != null) readHandler.removeMessages(READER_USB_TIMEOUT);
        readHandler = new ReaderHandler();
        if (timeout > 0) readHandler.sendEmptyMessageDelayed(READER_USB_TIMEOUT, timeout * 1000L);

        try {
            if (posDevice != null) {
                Util.MemSet(buffer, (byte) 0, recvLength);
                Util.MemSet(buffer, (byte) 0xFF, recvLength);
                Util.MemSet(buffer, (byte) 0, recvLength);
                recvLength = 0;
                totalLength = 0;

                if (timeout > 0)
                    posDevice.send(data, new PosCallbacks.PosDataListener() {
                        @Override
                        public void onDataReceived(byte[] data) {
                            try {
                                onData0(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                else
                    posDevice.send(data, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Link 1 counterpart of write2: it arms READER_SUB_TIMEOUT, resets bufferSub's counters and
     * writes to serialPort1.
     */
    public void writeSub2(byte[] data, int timeout) {
        AppLog.d("KisSerialManager","writeSub() Send: [" + HexUtils.toHexString(data) + "]");
        if (subReadHandler != null && timeout > 0) subReadHandler.sendEmptyMessageDelayed(READER_SUB_TIMEOUT, timeout * 1000L);
        if (serialPort1 != null) {
            try {
                Util.MemSet(bufferSub, (byte) 0, recvLengthSub);
                Util.MemSet(bufferSub, (byte) 0xFF, recvLengthSub);
                Util.MemSet(bufferSub, (byte) 0, recvLengthSub);
                recvLengthSub = 0;
                totalLengthSub = 0;
                OutputStream out = serialPort1.getOutputStream();
                out.write(data);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The JVM initializes Holder only on first access to instance, and class initialization runs
     * once even with concurrent callers, so one SerialManager is built lazily.
     */
    abstract static class Holder {
        public final static SerialManager instance = new SerialManager();
    }

}
