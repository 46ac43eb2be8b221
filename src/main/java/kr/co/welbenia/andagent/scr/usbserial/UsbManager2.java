/*
 * Manages three independent USB serial channels (a main reader, a sub reader and a multipad), each
 * through its own bound Android service, local broadcast receiver and Handler. A start call binds
 * the channel's service with the chosen UsbDevice and registers its receiver. Once connected, the
 * service gets a Handler whose data messages feed the matching receive method, which rebuilds a
 * frame in a fixed 2048-byte buffer and hands it to the channel's UsbEventListener when it is
 * complete. A write clears that buffer, may post a delayed timeout message and sends the command,
 * so a reply is tracked per write. A stop unbinds at once and runs the receiver teardown, EOT
 * write and service shutdown on a separate thread, which the next start on that channel joins
 * first.
 */
package kr.co.welbenia.andagent.scr.usbserial;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Objects;

import kr.co.welbenia.andagent.scr.util.Util;

import app.util.AppLog;
import app.util.HexUtils;

import app.card.session.CardReaderBase;

import app.device.config.FileReadBuffer;
import app.device.config.ReaderConfig;

// USB 서비스 관리 클래스 (리더기, 서브 리더기, 멀티패드 USB 서비스를 각각 처리하기 위한 클래스)
public class UsbManager2 {

    /**
     * Static and replaced by every getInstance call; every bind, unbind and LocalBroadcastManager
     * lookup uses the latest Context passed in.
     */
    private static Context appContext = null;
    private UsbService usbService = null; // 리더기성 USB 서비스
    private UsbServiceSub usbServiceSub = null; // 서브 리더기 USB 서비스
    private UsbServiceMulti usbServiceMulti = null; // 멀티패드 USB 서비스
    private UsbDevice mainDevice = null;
    private UsbDevice multiDevice = null;
    private FileReadBuffer config = null;
    private UsbDevice subDevice = null;
    /**
     * Each flag is true once bindService has reported success for its channel, and false again
     * after the matching stop unbinds; start methods do no work while it is set.
     */
    private boolean mIsBind = false;
    private boolean mIsBindSub = false;
    private boolean mIsBindMulti = false;
    // The stop threads of each channel; a start waits for its channel's stop to end.
    private Thread mainStopThread, multiStopThread, subStopThread;
    /**
     * Public and static, set by getInstance and setSerialMode; getPacketLength takes its mode as a
     * parameter instead of reading this field.
     */
    public static int serialMode = 0;
    /**
     * Count of bytes held in the channel's buffer for the frame being rebuilt; reset by the
     * channel's write method and on buffer overflow.
     */
    private int recvLen = 0;
    private int recvLenSub = 0;
    private int recvLenMulti = 0;
    /**
     * Expected total length of the current frame, worked out once from its first bytes; zero means
     * it is not known yet.
     */
    private int totResLen = 0;
    private int totResLenSub = 0;
    private int totResLenMulti = 0;
    /**
     * Shared by all three channels: the last start call sets it, and it is passed to AppLog.log
     * and to the service as the isCheck extra.
     */
    private boolean isCheck;
    /**
     * A null listener makes that channel drop received data and ignore its broadcasts.
     */
    private UsbEventListener mainCallback;
    private UsbEventListener multiCallback;
    private UsbEventListener subCallback;

    /**
     * Each channel's reassembly buffer; onData receives the array itself, so a listener must copy
     * what it needs before the next write or stop clears it.
     */
    public final byte[] recvBuf = new byte[2048];
    public final byte[] recvBufSub = new byte[2048];
    public final byte[] recvBufMulti = new byte[2048];
    /**
     * Created on connection and handed to the bound service; the write methods post timeout
     * messages to them, and they stay null until the first connection.
     */
    public Handler readerHandler;
    public Handler subReaderHandler;
    public Handler multiHandler;

    // 리더기성 USB 서비스 연결 처리 리스너
    private final ServiceConnection mainConnection = new ServiceConnection() {

        // When the service starts
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {

            AppLog.d("KisUsbManager", "onServiceConnected: " + arg0);
            // ServiceConnection callbacks run on the main thread, so the Handler created next uses
            // the main Looper and every receive step runs there.
            usbService = ((UsbService.LocalBinder) arg1).getService();
            readerHandler = new ReaderHandler();
            usbService.setHandler(readerHandler);
        }

        // When the Service is disconnected
        public void onServiceDisconnected(ComponentName arg0) {

            AppLog.d("KisUsbManager", "onServiceDisConnected: " + arg0);
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService; a normal stop clears the field in stopMainService instead.
            usbService = null;
        }
    };

    // 서브 리더기 USB 서비스 연결 처리 리스너
    private final ServiceConnection subConnection = new ServiceConnection() {

        // When the service starts
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {

            AppLog.d("KisUsbManager", "mServiceSubConnected: " + arg0);
            usbServiceSub = ((UsbServiceSub.LocalBinder) arg1).getService();
            subReaderHandler = new SubHandler();
            usbServiceSub.setHandler(subReaderHandler);
        }

        // When the Service is disconnected
        public void onServiceDisconnected(ComponentName arg0) {

            AppLog.d("KisUsbManager", "mServiceSubDisConnected: " + arg0);
            usbServiceSub = null;
        }
    };

    // 멀티패드 USB 서비스 연결 처리 리스너
    private final ServiceConnection multiConnection = new ServiceConnection() {

        // When the service starts
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {

            AppLog.d("KisUsbManager", "mServiceMultiConnected: " + arg0);
            usbServiceMulti = ((UsbServiceMulti.LocalBinder) arg1).getService();
            multiHandler = new MultiHandler();
            usbServiceMulti.setHandler(multiHandler);
        }

        // When the Service is disconnected
        public void onServiceDisconnected(ComponentName arg0) {

            AppLog.d("KisUsbManager", "mServiceMultiDisConnected: " + arg0);
            usbServiceMulti = null;
        }
    };

    // 리더기성 USB 서비스 이벤트 리스너
    private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // Broadcasts that arrive while no listener is set are dropped, not queued.
            if (null != getMainCallback()) {
                // An intent without an action throws NullPointerException here; actions outside
                // the switch fall through with no effect.
                switch (Objects.requireNonNull(arg1.getAction())) {
                    case "ccom.hch.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                        // The granted device is read from the bound service, not from the intent.
                        getMainCallback().onPermissionGranted(getUsbService().getDevice());
                        break;
                    case "com.hch.usbservice.NO_USB": // NO USB CONNECTED
                        getMainCallback().onNoUsb();
                        break;
                    case "com.hch.connectivityservices.USB_READY": // USB READY
                        getMainCallback().onReady();
                        break;
                    case "com.hch.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                        getMainCallback().onDisconnected();
                        break;
                    case "com.hch.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                        getMainCallback().onNotSupported();
                        break;
                    case "com.hch.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                        getMainCallback().onPermissionNotGranted();
                        break;
                    case "com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING": // USB DEVICE NOT WORKING
                        getMainCallback().onDeviceNotWorking();
                        break;
                }
            }
        }
    };

    // 서브 리더기 USB 서비스 이벤트 리스너
    private final BroadcastReceiver subReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // Same dispatch as mainReceiver, with the sub actions and the sub service's device.
            if (null != getSubCallback()) {
                switch (Objects.requireNonNull(arg1.getAction())) {
                    case "ccom.hch.usbservice.USB_PERMISSION_GRANTED_SUB": // USB PERMISSION GRANTED
                        getSubCallback().onPermissionGranted(getUsbServiceSub().getUsbDevice());
                        break;
                    case "com.hch.usbservice.NO_USB_SUB": // NO USB CONNECTED
                        getSubCallback().onNoUsb();
                        break;
                    case "com.hch.connectivityservices.USB_READY_SUB": // USB READY
                        getSubCallback().onReady();
                        break;
                    case "com.hch.usbservice.USB_DISCONNECTED_SUB": // USB DISCONNECTED
                        getSubCallback().onDisconnected();
                        break;
                    case "com.hch.usbservice.USB_NOT_SUPPORTED_SUB": // USB NOT SUPPORTED
                        getSubCallback().onNotSupported();
                        break;
                    case "com.hch.usbservice.USB_PERMISSION_NOT_GRANTED_SUB": // USB PERMISSION NOT GRANTED
                        getSubCallback().onPermissionNotGranted();
                        break;
                    case "com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING_SUB": // USB DEVICE NOT WORKING
                        getSubCallback().onDeviceNotWorking();
                        break;
                }
            }
        }
    };

    // 멀티패드 USB 서비스 이벤트 리스너
    private final BroadcastReceiver multiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Same dispatch as mainReceiver, with the multipad actions and the multipad service's
            // device.
            if (null != getMultiCallback()) {
                switch (Objects.requireNonNull(arg1.getAction())) {
                    case "ccom.hch.usbservice.USB_PERMISSION_GRANTED_MULTIPAD": // USB PERMISSION GRANTED
                        getMultiCallback().onPermissionGranted(getUsbServiceMulti().getUsbDevice());
                        break;
                    case "com.hch.usbservice.NO_USB_MULTIPAD": // NO USB CONNECTED
                        getMultiCallback().onNoUsb();
                        break;
                    case "com.hch.connectivityservices.USB_READY_MULTIPAD": // USB READY
                        getMultiCallback().onReady();
                        break;
                    case "com.hch.usbservice.USB_DISCONNECTED_MULTIPAD": // USB DISCONNECTED
                        getMultiCallback().onDisconnected();
                        break;
                    case "com.hch.usbservice.USB_NOT_SUPPORTED_MULTIPAD": // USB NOT SUPPORTED
                        getMultiCallback().onNotSupported();
                        break;
                    case "com.hch.usbservice.USB_PERMISSION_NOT_GRANTED_MULTIPAD": // USB PERMISSION NOT GRANTED
                        getMultiCallback().onPermissionNotGranted();
                        break;
                    case "com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING_MULTIPAD": // USB DEVICE NOT WORKING
                        getMultiCallback().onDeviceNotWorking();
                        break;
                }
            }
        }
    };

    // USB 서비스 관련 이벤트를 수신받기 위한 Interface
    public interface UsbEventListener {
        void onPermissionGranted(UsbDevice usbDevice); // USB Device 권한 승인

        void onPermissionNotGranted(); // USB Device 권한 미승인

        void onNoUsb(); // 연결할 USB Device 없음

        void onReady(); // USB Device 데이터 송수신 가능 상태

        /**
         * handlerNo is the timeout message code of the channel: 3 for the main reader, 4 for the
         * sub reader, 5 for the multipad.
         */
        void onTimeout(int handlerNo); // USB Device 응답 대기시간 초과

        /**
         * bytes is the channel's shared receive buffer, valid up to length.
         */
        void onData(byte[] bytes, int length); // 데이터 수신

        void onDisconnected(); // USB Device 연결 해제

        void onNotSupported(); // USB Device 연결 불가능

        void onDeviceNotWorking(); // USB Device 동작하지 않음
    }

    // 리더기성 USB 서비스 핸들러 클래스
    @SuppressLint("HandlerLeak")
    private class ReaderHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {

            // Code 0 carries a byte[] chunk from the service; code 3 is the delayed timeout posted
            // by writeMainData.
            switch (msg.what) {
                case 0:
                    // 수신 데이터
                    handleMainData(msg.obj);
                    break;

                case 3:
                    // TIMEOUT
                    AppLog.d("KisUsbManager", "[READER TIMEOUT]");
                    // Clears the flag set when an ACK arrived on this channel before checking
                    // whether any pending flag still holds back the timeout.
                    CardReaderBase.pendingCardRead = false;
                    // Drops data chunks still waiting in the queue, so none queued before the
                    // timeout are parsed afterwards.
                    readerHandler.removeMessages(0);
                    // The listener hears of the timeout only when CardReaderBase reports no
                    // pending flags after this clear; any flag still pending suppresses the call.
                    if (null != getMainCallback() && !CardReaderBase.hasPendingFlags()) {
                        getMainCallback().onTimeout(msg.what);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // 서브 리더기 USB 서비스 핸들러 클래스
    @SuppressLint("HandlerLeak")
    private class SubHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {

            // Same scheme as ReaderHandler with code 1 for data and code 4 for the timeout posted
            // by writeSubData; the timeout clears pendingPinRead.
            switch (msg.what) {
                case 1:
                    // 수신 데이터
                    handleSubData(msg.obj);
                    break;

                case 4:
                    // TIMEOUT
                    AppLog.d("KisUsbManager", "[SUB READER TIMEOUT]");
                    CardReaderBase.pendingPinRead = false;
                    subReaderHandler.removeMessages(1);
                    if (null != getSubCallback() && !CardReaderBase.hasPendingFlags()) {
                        getSubCallback().onTimeout(msg.what);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // 멀티패드 USB 서비스 핸들러 클래스
    @SuppressLint("HandlerLeak")
    private class MultiHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {

            // Code 2 for data and code 5 for the timeout posted by writeMultiData; the timeout
            // clears pendingAuth.
            switch (msg.what) {
                case 2:
                    // 수신 데이터
                    handleMultiData(msg.obj);
                    break;

                case 5:
                    // TIMEOUT
                    AppLog.d("KisUsbManager", "[MULTI PAD TIMEOUT]");
                    CardReaderBase.pendingAuth = false;
                    multiHandler.removeMessages(2);
                    if (null != getMultiCallback() && !CardReaderBase.hasPendingFlags()) {
                        getMultiCallback().onTimeout(msg.what);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private UsbService getUsbService() {
        return usbService;
    }

    private UsbServiceSub getUsbServiceSub() {
        return usbServiceSub;
    }

    private UsbServiceMulti getUsbServiceMulti() {
        return usbServiceMulti;
    }

    private UsbEventListener getMainCallback() { return mainCallback; }

    private UsbEventListener getMultiCallback() { return multiCallback; }

    private UsbEventListener getSubCallback() { return subCallback; }

    private void setUsbService(UsbService paramUsbService) { usbService = paramUsbService; }

    private void setUsbServiceSub(UsbServiceSub paramUsbServiceSub) { usbServiceSub = paramUsbServiceSub; }

    private void setUsbServiceMulti(UsbServiceMulti paramUsbServiceMulti) { usbServiceMulti = paramUsbServiceMulti; }

    /**
     * The service posts each chunk as Message.obj; anything other than a byte[] throws
     * ClassCastException here.
     */
    private void handleMainData(Object data) { receiveMainData((byte[]) data); }

    private void handleMultiData(Object data) {
        receiveMultiData((byte[]) data);
    }

    private void handleSubData(Object data) { receiveSubData((byte[]) data); }
    /**
     * Private, so the only instance is the one InstanceHolder creates.
     */
    private UsbManager2() {}

    /**
     * Returns the length field of a frame led by 0x02, without the fixed overhead that the callers
     * add.
     */
    private int getPacketLength(int serialMode) {
        // Mode 0 reads the main buffer and any other mode reads the sub buffer; the multipad
        // channel works out its length inline instead.
        byte[] tmpBuf = (serialMode == 0)?recvBuf:recvBufSub;

        // For reader type 1, when byte 3 is 0x50 or 0x4E, the length comes from bytes 1 and 2
        // through Util.bytesToInt.
        if (ReaderConfig.getReaderType(appContext, serialMode) == 1 && ((tmpBuf[3] == 0x50) || (tmpBuf[3] == 0x4E))) {
            return Util.bytesToInt(tmpBuf, 1, 2);
        } else {
            // In every other case, bytes 2 and 3 are combined by HexUtils.bytesToInt.
            return HexUtils.bytesToInt(tmpBuf[2], tmpBuf[3]);
        }
    }

    // UsbManager2 싱글톤 인스턴스 반환
    public static UsbManager2 getInstance(Context context, int serialMode) {
        AppLog.d("KisUsbManager", "getInstance");
        // Every call overwrites the static Context and serial mode, even though the instance is
        // created only once.
        appContext = context;
        UsbManager2.serialMode = serialMode;

        // The holder class initializes INSTANCE on first access, and JVM class initialization
        // makes that creation happen exactly once.
        return UsbManager2.InstanceHolder.INSTANCE;
    }

    // 리더기성 USB 서비스 종료
    private void stopMainService() {
        AppLog.d("KisUsbManager", "stopService Thread Start");
        // Runs on the stop thread started by stopMainConnection; 10 is Thread.MAX_PRIORITY.
        Thread.currentThread().setPriority(10);

        // Unregister the BroadcastReceiver once. so it does not listen anymore.
        try {
            // Overwrites the used span with zero, then 0xFF, then zero, leaving it zeroed; recvLen
            // itself is left for the next write to reset.
            Util.MemSet(recvBuf, (byte) 0x00, recvLen);
            Util.MemSet(recvBuf, (byte) 0xFF, recvLen);
            Util.MemSet(recvBuf, (byte) 0x00, recvLen);
            totResLen = 0;
            // Any exception from clearing or unregistering is logged, and the service shutdown
            // below still runs.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mainReceiver);
        } catch (Exception e) {
            AppLog.error("KisUsbManager", "stopService Exception while unregistering receiver: " + e.getMessage());
        }

        // If UsbService has been successfully started, send EOT, stop its service and clear its handler
        if (null != getUsbService()) {
            // The EOT write has its own try, so a failed write does not keep the service from
            // being stopped.
            try {
                byte[] sndBuf = new byte[1];

                sndBuf[0] = 0x04; // EOT
                getUsbService().write(sndBuf);
            } catch (Exception e) {
                AppLog.error("KisUsbManager", "stopService while writing EOT: " + e.getMessage());
            }
            getUsbService().stopSelf();
            if (null != readerHandler) {
                // Removes pending timeout and data messages so none reach the listener after the
                // stop.
                readerHandler.removeCallbacksAndMessages(null);
            }
            // Detaching the Handler and nulling the field makes receiveMainData and writeMainData
            // ignore the channel until a new connection.
            getUsbService().setHandler(null);
            setUsbService(null);
        }

        AppLog.d("KisUsbManager", "stopService Thread End");
    }

    // 멀티패드 USB 서비스 종료
    private void stopMultiService() {
        AppLog.d("KisUsbManager", "stopServiceMulti Thread Start");
        Thread.currentThread().setPriority(10);

        // Unregister the BroadcastReceiver once. so it does not listen anymore.
        try {
            // Same teardown sequence as stopMainService, applied to the multipad buffer, receiver,
            // Handler and service.
            Util.MemSet(recvBufMulti, (byte) 0x00, recvLenMulti);
            Util.MemSet(recvBufMulti, (byte) 0xFF, recvLenMulti);
            Util.MemSet(recvBufMulti, (byte) 0x00, recvLenMulti);
            totResLenMulti = 0;
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(multiReceiver);
        } catch (Exception e) {
            AppLog.error("KisUsbManager", "stopServiceMulti Exception while unregistering receiver: " + e.getMessage());
        }

        // If UsbServiceMulti has been successfully started, send EOT, stop its service and clear its handler
        if (null != getUsbServiceMulti()) {
            try {
                byte[] sndBuf = new byte[1];

                sndBuf[0] = 0x04; // EOT
                getUsbServiceMulti().write(sndBuf);
            } catch (Exception e) {
                AppLog.error("KisUsbManager", "stopServiceMulti while writing EOT: " + e.getMessage());
            }
            getUsbServiceMulti().stopSelf();
            if (null != multiHandler) {
                multiHandler.removeCallbacksAndMessages(null);
            }
            getUsbServiceMulti().setHandler(null);
            setUsbServiceMulti(null);
        }

        AppLog.d("KisUsbManager", "stopServiceMulti Thread End");
    }

    // 서브 리더기 USB 서비스 종료
    private void stopSubService() {

        AppLog.d("KisUsbManager", "stopServiceSub Thread Start");
        Thread.currentThread().setPriority(10);

        // Unregister the BroadcastReceiver once. so it does not listen anymore.
        try {
            // Same teardown sequence as stopMainService, applied to the sub reader buffer,
            // receiver, Handler and service.
            Util.MemSet(recvBufSub, (byte) 0x00, recvLenSub);
            Util.MemSet(recvBufSub, (byte) 0xFF, recvLenSub);
            Util.MemSet(recvBufSub, (byte) 0x00, recvLenSub);
            totResLenSub = 0;
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(subReceiver);
        } catch (Exception e) {
            AppLog.error("KisUsbManager", "stopServiceSub Exception while unregistering receiver: " + e.getMessage());
        }

        // If UsbServiceSub has been successfully started, send EOT, stop its service and clear its handler
        if (null != getUsbServiceSub()) {
            try {
                byte[] sndBuf = new byte[1];

                sndBuf[0] = 0x04; // EOT
                getUsbServiceSub().write(sndBuf);
            } catch (Exception e) {
                AppLog.error("KisUsbManager", "stopServiceSub while writing EOT: " + e.getMessage());
            }
            getUsbServiceSub().stopSelf();
            if (null != subReaderHandler) {
                subReaderHandler.removeCallbacksAndMessages(null);
            }
            getUsbServiceSub().setHandler(null);
            setUsbServiceSub(null);
        }

        AppLog.d("KisUsbManager", "stopServiceSub Thread End");
    }

    // 리더기성 USB 서비스 필터링
    private IntentFilter createMainFilter() {

        // Holds the same seven actions that mainReceiver switches on; an action added to only one
        // of the two is either never delivered or ignored.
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

    // 멀티패드 USB 서비스 필터링
    private IntentFilter createMultiFilter() {

        // The same seven actions that multiReceiver handles; their order here does not affect
        // matching.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ccom.hch.usbservice.USB_PERMISSION_GRANTED_MULTIPAD");
        filter.addAction("com.hch.usbservice.NO_USB_MULTIPAD");
        filter.addAction("com.hch.usbservice.USB_DISCONNECTED_MULTIPAD");
        filter.addAction("com.hch.usbservice.USB_NOT_SUPPORTED_MULTIPAD");
        filter.addAction("com.hch.usbservice.USB_PERMISSION_NOT_GRANTED_MULTIPAD");
        filter.addAction("com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING_MULTIPAD");
        filter.addAction("com.hch.connectivityservices.USB_READY_MULTIPAD");
        return filter;
    }

    // 서브 리더기 USB 서비스 필터링
    private IntentFilter createSubFilter() {

        // The same seven actions that subReceiver handles, in the order used for the multipad.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ccom.hch.usbservice.USB_PERMISSION_GRANTED_SUB");
        filter.addAction("com.hch.usbservice.NO_USB_SUB");
        filter.addAction("com.hch.usbservice.USB_DISCONNECTED_SUB");
        filter.addAction("com.hch.usbservice.USB_NOT_SUPPORTED_SUB");
        filter.addAction("com.hch.usbservice.USB_PERMISSION_NOT_GRANTED_SUB");
        filter.addAction("com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING_SUB");
        filter.addAction("com.hch.connectivityservices.USB_READY_SUB");
        return filter;
    }

    // AFTER SEND COMMAND, HANDLER MESSAGE (READER)
    private void receiveMainData(byte[] bytes) {

        // An empty chunk would make the bytes[0] checks below throw.
        if (bytes.length == 0) {
            return;
        }

        // A chunk that arrives after the stop thread cleared the service is dropped.
        if (null == getUsbService()) {
            return;
        }

        // With no listener the chunk is logged and discarded, and recvLen does not advance.
        if (null == getMainCallback()) {
            AppLog.log(getClass().getSimpleName(), isCheck, "[IGNORE] 0 Recv [" + HexUtils.toHexString(bytes) + "]");
            return;
        }

        if (bytes.length >= 5) {
            // A chunk of at least five bytes with 0x02 at index 0, 'l' at index 1 and -14 (0xF2)
            // at index 4 is dropped before logging or buffering.
            if ((bytes[0] == 2) && ((char) bytes[1] == 'l') && (bytes[4] == -14)) {
                return;
            }
        }

        AppLog.log(getClass().getSimpleName(), isCheck, "0 Recv [" + HexUtils.toHexString(bytes) + "]");

        // index is where copying starts in the chunk and rcvLen is how many bytes get copied; the
        // ACK/NAK step below moves both.
        int index = 0;
        int rcvLen = bytes.length;

        // ACK/NAK FILTER
        if (bytes[0] == 0x06 || bytes[0] == 0x15) {
            // An ACK sets pendingCardRead, which can keep the reader timeout from reaching the
            // listener until a complete frame clears the flags.
            if (bytes[0] == 0x06) {
                CardReaderBase.pendingCardRead = true;
            }

            // A lone ACK/NAK, or one that arrives while a frame is already partly buffered, is
            // dropped whole; otherwise the leading byte is skipped and the rest of the chunk is
            // kept.
            if (recvLen != 0 || rcvLen == 1) {
                return;
            }
            else {
                rcvLen -= 1;
                index = 1;
            }

            // For chunks of two to five bytes, further 0x06 bytes right after the first are also
            // skipped: {06, 06, 02} ends with index 2 and rcvLen 1, so only 02 is copied. The loop
            // strips only 0x06, even after a leading NAK.
            if ((bytes.length >= 2) && (bytes.length <= 5)) {
                for (int i=1; i<bytes.length; i++) {
                    if (bytes[i] == 0x06) {
                        index++;
                        rcvLen--;
                    } else {
                        break;
                    }
                }
            }
        }

        // The space left is 2048 minus recvLen; a chunk that does not fit discards both the
        // partial frame and the chunk, and the next chunk starts a new frame.
        if (rcvLen > recvBuf.length - recvLen) {
            AppLog.d(getClass().getSimpleName(), "receive buffer full, discard recvLen: " + recvLen + ", rcvLen: " + rcvLen);
            recvLen = 0;
            totResLen = 0;
            return;
        }

        // Appends the chunk after the bytes already held, so a frame split across several USB
        // reads is rebuilt in order.
        System.arraycopy(bytes, index, recvBuf, recvLen, rcvLen);
        recvLen = recvLen + rcvLen;

        // ESC로 시작하면 수신 즉시 전달
        if (bytes[0] == 27) {
            // A chunk that starts with ESC is passed on at once with everything buffered so far.
            // Parsing then goes on, so the same frame can be delivered a second time below if it
            // is also complete.
            AppLog.d(getClass().getSimpleName(), "recvLen: " + recvLen + ", totResLen: " + totResLen +
                    ", data: " + HexUtils.toHexString(bytes));

            getMainCallback().onData(recvBuf, recvLen);
        }

        // The expected length is worked out once per frame, as soon as enough bytes are present,
        // and stays fixed until a write or an overflow resets it.
        if (totResLen == 0) {
            // A frame led by 0x02 needs at least four bytes before its length is worked out,
            // because byte 3 decides the layout.
            if (recvBuf[0] == 0x02 && recvLen >= 4) {
                if (recvBuf[3] == (byte) 0xFE) {
                    // When byte 3 is 0xFE, the total is the length from bytes 1 and 2 plus 6: a
                    // length field of 10 gives 16 bytes.
                    totResLen = Util.bytesToInt(recvBuf, 1, 2) + 6;
                }
                else {
                    // Other frames led by 0x02 take the length from getPacketLength plus 5: a
                    // length field of 10 means the frame is complete at 15 bytes, for example
                    // after chunks of 8 and 7.
                    totResLen = getPacketLength(0) + 5;
                }
            }
            else if (recvBuf[0] == 0x21) {
                // A frame that starts with 0x21 is taken as 112 bytes; any other first byte leaves
                // totResLen at 0, so the check below never delivers that frame.
                totResLen = 112;
            }
        }

        AppLog.log(getClass().getSimpleName(), isCheck,"parse(0) recvLen: " + recvLen + ", totResLen: " + totResLen);

        // Only an exact match delivers: if the buffered bytes pass the expected total, the frame
        // waits until the next write or an overflow clears it.
        if (recvLen == totResLen && recvLen > 0) { // 수신완료
            // Every pending flag is cleared before the listener runs.
            CardReaderBase.clearPendingFlags();

            // recvLen and totResLen are not reset here, so bytes that arrive after a complete
            // frame are appended to it until the next write.
            getMainCallback().onData(recvBuf, recvLen);
        }
        else {
            AppLog.d(getClass().getSimpleName(), "recvLen: " + recvLen + ", totResLen: " + totResLen +
                    ", data: " + HexUtils.toHexString(bytes));
        }
    }

    // AFTER SEND COMMAND, HANDLER MESSAGE (MULTI PAD)
    private void receiveMultiData(byte[] bytes) {

        // Same reassembly as receiveMainData on the multipad buffer, except that an ACK sets
        // pendingAuth.
        if (bytes.length == 0) {
            return;
        }

        if (null == getUsbServiceMulti()) {
            return;
        }

        if (null  == getMultiCallback()) {
            AppLog.log(getClass().getSimpleName(), isCheck,"[IGNORE] 2 Recv [" + HexUtils.toHexString(bytes) + "]");
            return;
        }

        if (bytes.length >= 5) {
            if ((bytes[0] == 2) && ((char) bytes[1] == 'l') && (bytes[4] == -14)) {
                return;
            }
        }

        AppLog.log(getClass().getSimpleName(), isCheck, "2 Recv [" + HexUtils.toHexString(bytes) + "]");

        int index = 0;
        int rcvLen = bytes.length;

        // ACK/NAK FILTER
        if (bytes[0] == 0x06 || bytes[0] == 0x15) {
            if (bytes[0] == 0x06) {
                CardReaderBase.pendingAuth = true;
            }

            if (recvLenMulti != 0 || rcvLen == 1) {
                return;
            }
            else {
                rcvLen -= 1;
                index = 1;
            }

            if ((bytes.length >= 2) && (bytes.length <= 5)) {
                for (int i=1; i<bytes.length; i++) {
                    if (bytes[i] == 0x06) {
                        index++;
                        rcvLen--;
                    } else {
                        break;
                    }
                }
            }
        }

        if (rcvLen > recvBufMulti.length - recvLenMulti) {
            AppLog.d(getClass().getSimpleName(), "receive buffer full, discard recvLenMulti: " + recvLenMulti + ", rcvLen: " + rcvLen);
            recvLenMulti = 0;
            totResLenMulti = 0;
            return;
        }

        System.arraycopy(bytes, index, recvBufMulti, recvLenMulti, rcvLen);
        recvLenMulti = recvLenMulti + rcvLen;

        // ESC로 시작하면 수신 즉시 전달
        if (bytes[0] == 27) {
            AppLog.d(getClass().getSimpleName(), "recvLenMulti: " + recvLenMulti + ", totResLenMulti: " + totResLenMulti +
                    ", data: " + HexUtils.toHexString(bytes));

            // As on the main channel, a chunk led by ESC is passed on at once.
            getMultiCallback().onData(recvBufMulti, recvLenMulti);
        }

        if (totResLenMulti == 0) {
            if (recvBufMulti[0] == 0x02 && recvLenMulti >= 4) {
                if (recvBufMulti[3] == (byte) 0xFE) {
                    totResLenMulti = Util.bytesToInt(recvBufMulti, 1, 2) + 6;
                } else {
                    // Unlike the main channel, frames without 0xFE always combine bytes 2 and 3
                    // through HexUtils.bytesToInt and add 5, because getPacketLength cannot read
                    // the multipad buffer.
                    totResLenMulti = HexUtils.bytesToInt(recvBufMulti[2], recvBufMulti[3]) + 5;
                }
            }
            else if (recvBufMulti[0] == 0x21) {
                totResLenMulti = 112;
            }
        }

        AppLog.log(getClass().getSimpleName(), isCheck,"parse(2) recvLen: " + recvLenMulti + ", totResLen: " + totResLenMulti);

        // Completion needs the exact length here too; the counters stay until writeMultiData
        // resets them.
        if (recvLenMulti == totResLenMulti && recvLenMulti > 0) { // 수신완료
            CardReaderBase.clearPendingFlags();

            getMultiCallback().onData(recvBufMulti, recvLenMulti);
        }
        else {
            AppLog.d(getClass().getSimpleName(), "recvLenMulti: " + recvLenMulti + ", totResLenMulti: " + totResLenMulti +
                    ", data: " + HexUtils.toHexString(bytes));
        }
    }

    // AFTER SEND COMMAND, HANDLER MESSAGE (SUB READER)
    private void receiveSubData(byte[] bytes) {

        // Sub reader reassembly follows receiveMainData with fewer steps: no log when the listener
        // is missing, no stripping of repeated ACKs, no early ESC delivery and no 0xFE length
        // rule.
        if (bytes.length == 0) {
            return;
        }

        if (null == getUsbServiceSub()) {
            return;
        }

        if (null  == getSubCallback()) {
            return;
        }

        if (bytes.length >= 5) {
            if ((bytes[0] == 2) && ((char) bytes[1] == 'l') && (bytes[4] == -14)) {
                return;
            }
        }

        AppLog.log(getClass().getSimpleName(), isCheck,"1 Recv [" + HexUtils.toHexString(bytes) + "]");

        int index = 0;
        int rcvLen = bytes.length;

        // ACK/NAK FILTER
        if (bytes[0] == 0x06 || bytes[0] == 0x15) {
            // An ACK sets pendingPinRead for this channel.
            if (bytes[0] == 0x06) {
                CardReaderBase.pendingPinRead = true;
            }

            // A lone ACK/NAK, or one that arrives mid-frame, is dropped; otherwise only the first
            // byte is skipped, so {06, 06, 02} copies 06 and 02.
            if (recvLenSub != 0 || rcvLen == 1) {
                return;
            }
            else {
                rcvLen -= 1;
                index = 1;
            }
        }

        if (rcvLen > recvBufSub.length - recvLenSub) {
            AppLog.d(getClass().getSimpleName(), "receive buffer full, discard recvLenSub: " + recvLenSub + ", rcvLen: " + rcvLen);
            recvLenSub = 0;
            totResLenSub = 0;
            return;
        }

        System.arraycopy(bytes, index, recvBufSub, recvLenSub, rcvLen);
        recvLenSub = recvLenSub + rcvLen;

        if (totResLenSub == 0) {
            if (recvBufSub[0] == 0x02 && recvLenSub >= 4) {
                // getPacketLength(1) reads the sub buffer and applies the reader-type rule for
                // mode 1.
                totResLenSub = getPacketLength(1) + 5;
            }
            else if (recvBufSub[0] == 0x21) {
                totResLenSub = 112;
            }
        }

        AppLog.log(getClass().getSimpleName(), isCheck,"parse(1) recvLen: " + recvLenSub + ", totResLen: " + totResLenSub);

        // The frame counts as complete only when exactly totResLenSub bytes are buffered.
        if (recvLenSub == totResLenSub && recvLenSub > 0) { // 수신완료
            CardReaderBase.clearPendingFlags();

            getSubCallback().onData(recvBufSub, recvLenSub);
        }
        else {
            AppLog.d(getClass().getSimpleName(), "recvLenSub: " + recvLenSub + ", totResLenSub: " + totResLenSub +
                    ", data: " + HexUtils.toHexString(bytes));
        }
    }

    // Service Config 설정
    public void setServiceCallbacks(int type, SerialConfig.BaudRate baudRate, SerialConfig.DataBits dataBits,
                                    SerialConfig.StopBits stopBits, SerialConfig.Parity parity, SerialConfig.FlowControl flowControl) {

        AppLog.d("KisUsbManager", type + " set UsbService");

        /**
         * 1 - Sub Reader Serial Port
         * 2 - Multi Pad Serial Port
         * 그 외 - Reader Serial Port
         */
        switch (type) {
            // Any type other than 1 or 2, including 0, sets the main reader's settings; the values
            // are static fields of the service class, shared by all its instances.
            default:
                UsbService.baudRate = baudRate;
                UsbService.dataBits = dataBits;
                UsbService.stopBits = stopBits;
                UsbService.parity = parity;
                UsbService.flowControl = flowControl;
                break;

            case 1:
                UsbServiceSub.baudRate = baudRate;
                UsbServiceSub.dataBits = dataBits;
                UsbServiceSub.stopBits = stopBits;
                UsbServiceSub.parity = parity;
                UsbServiceSub.flowControl = flowControl;
                break;

            case 2:
                UsbServiceMulti.baudRate = baudRate;
                UsbServiceMulti.dataBits = dataBits;
                UsbServiceMulti.stopBits = stopBits;
                UsbServiceMulti.parity = parity;
                UsbServiceMulti.flowControl = flowControl;
                break;
        }
    }

    // USB서비스 콜백 설정
    public void setCallback(UsbEventListener callback, int type) {

        AppLog.d("KisUsbManager", type + " setCallback");

        /**
         * 0 - Reader Serial Port
         * 1 - Sub Reader Serial Port
         * 2 - Multi Pad Serial Port
         */
        switch (type) {
            // Unlike setServiceCallbacks, this ignores types other than 0, 1 and 2; passing null
            // detaches the listener, so the receive methods and receivers drop that channel's
            // events.
            case 0:
                this.mainCallback = callback;
                break;

            case 1:
                this.subCallback = callback;
                break;

            case 2:
                this.multiCallback = callback;
                break;
        }
    }

    // Config 설정값 주입
    public void setConfig(FileReadBuffer config) {
        this.config = config;
    }

    // 시리얼 모드 설정
    public void setSerialMode(int serialMode) {
        // Changes the same static mode that getInstance also sets.
        UsbManager2.serialMode = serialMode;
    }

    // 리더기성 USB Device 설정
    public void setMainDevice(UsbDevice usbDevice) {
        this.mainDevice = usbDevice;
    }

    // 멀티패드 USB Device 설정
    public void setMultiDevice(UsbDevice usbDevice) {
        this.multiDevice = usbDevice;
    }

    // 서브 리더기 USB Device 설정
    public void setSubDevice(UsbDevice usbDevice) {
        this.subDevice = usbDevice;
    }

    // 리더기성 USB 서비스 시작
    public void startMainService(boolean isCheck) {
        AppLog.d("KisUsbManager", "startService mIsBind: " + mIsBind);
        // isCheck is stored even when the channel is already bound, so this call changes logging
        // for all channels.
        this.isCheck = isCheck;
        if (!mIsBind) {
            // With no device set through setMainDevice, the call returns without binding or
            // registering anything.
            if (this.mainDevice == null) {
                return;
            }
            // Blocks the calling thread until the previous stop thread of this channel has
            // finished.
            awaitStop(mainStopThread);

            Intent startService = new Intent(appContext, UsbService.class);
            startService.putExtra("usbdevice", this.mainDevice);
            startService.putExtra("isCheck", isCheck);

            // mIsBind takes the result of bindService; the service and Handler are set only later,
            // in mainConnection.onServiceConnected.
            mIsBind = appContext.bindService(startService, mainConnection, Context.BIND_AUTO_CREATE); // Start UsbService(if it was not started before) and Bind it
            // The receiver is registered whether or not the bind succeeded; stopMainService
            // unregisters it.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(mainReceiver, createMainFilter());
        }
    }

    // 멀티패드 USB 서비스 시작
    public void startMultiService(boolean isCheck) {
        AppLog.d("KisUsbManager", "startServiceMulti mIsBindMulti: " + mIsBindMulti);
        this.isCheck = isCheck;
        if (!mIsBindMulti) {
            if (this.multiDevice == null) {
                return;
            }
            // Same order as startMainService: wait for the old stop, bind with multiDevice, then
            // register multiReceiver.
            awaitStop(multiStopThread);

            Intent startService = new Intent(appContext, UsbServiceMulti.class);
            startService.putExtra("usbdevice", this.multiDevice);
            startService.putExtra("isCheck",isCheck);

            mIsBindMulti = appContext.bindService(startService, multiConnection, Context.BIND_AUTO_CREATE); // Start UsbServiceMulti(if it was not started before) and Bind it
            LocalBroadcastManager.getInstance(appContext).registerReceiver(multiReceiver, createMultiFilter());
        }
    }

    // 서브 리더기 USB 서비스 시작
    public void startSubService(boolean isCheck) {
        AppLog.d("KisUsbManager", "startServiceSub mIsBindSub: " + mIsBindSub);
        this.isCheck = isCheck;
        if (!mIsBindSub) {
            if (this.subDevice == null) {
                return;
            }
            // Same order as startMainService: wait for the old stop, bind with subDevice, then
            // register subReceiver.
            awaitStop(subStopThread);

            Intent startService = new Intent(appContext, UsbServiceSub.class);
            startService.putExtra("usbdevice", this.subDevice);
            startService.putExtra("isCheck",isCheck);

            mIsBindSub = appContext.bindService(startService, subConnection, Context.BIND_AUTO_CREATE); // Start UsbServiceSub(if it was not started before) and Bind it
            LocalBroadcastManager.getInstance(appContext).registerReceiver(subReceiver, createSubFilter());
        }
    }

    // A stop still running would unregister the new receiver and clear the new service.
    private static void awaitStop(Thread stopThread) {
        // A channel that was never stopped has no thread to wait for.
        if (stopThread == null) {
            return;
        }
        try {
            stopThread.join();
        } catch (InterruptedException e) {
            // An interrupted wait restores the interrupt flag and lets the start go on before the
            // stop has finished.
            Thread.currentThread().interrupt();
        }
    }

    // 리더기성 USB 서비스 STOP
    public void stopMainConnection() {

        // Does nothing until getInstance has supplied a Context.
        if (appContext != null) {
            AppLog.d("KisUsbManager", "stopService isBind: " + mIsBind);
            (mainStopThread = new Thread(this::stopMainService)).start();
            // The stop thread starts before this unbind, so the two run at the same time, and the
            // thread is kept in mainStopThread for the next start to join; unbinding only while
            // bound avoids the IllegalArgumentException that unbindService throws for an unknown
            // connection.
            if (mIsBind) {
                appContext.unbindService(mainConnection);
                mIsBind = false;
            }
            AppLog.d("KisUsbManager", "stopService isBind: " + mIsBind);
        }
    }

    // 멀티패드 USB 서비스 STOP
    public void stopMultiConnection() {

        if (appContext != null) {
            AppLog.d("KisUsbManager", "stopServiceMulti isBindMulti: " + mIsBindMulti);
            (multiStopThread = new Thread(this::stopMultiService)).start();
            // Same order as stopMainConnection: start the multipad stop thread, then unbind if
            // bound.
            if (mIsBindMulti) {
                appContext.unbindService(multiConnection);
                mIsBindMulti = false;
            }
            AppLog.d("KisUsbManager", "stopServiceMulti isBindMulti: " + mIsBindMulti);
        }
    }

    // 서브 리더기 USB 서비스 STOP
    public void stopSubConnection() {

        if (appContext != null) {
            AppLog.d("KisUsbManager", "stopServiceSub isBindSub: " + mIsBindSub);
            (subStopThread = new Thread(this::stopSubService)).start();
            // Same order as stopMainConnection: start the sub stop thread, then unbind if bound.
            if (mIsBindSub) {
                appContext.unbindService(subConnection);
                mIsBindSub = false;
            }
            AppLog.d("KisUsbManager", "stopServiceSub isBindSub: " + mIsBindSub);
        }
    }

    // 리더기성 USB Device 데이터 전송 요청
    public void writeMainData(byte[] bufData, int waitSeconds) {
        AppLog.d("KisUsbManager", "write() Send: [" + HexUtils.toHexString(bufData) + "]");

        // The timeout is posted before the write, and only when the Handler exists and waitSeconds
        // is positive: 5 seconds posts code 3 after 5000 ms. Earlier timeouts are not removed, so
        // each write with a wait adds its own.
        if (readerHandler != null) {
            if (waitSeconds > 0) {
                readerHandler.sendEmptyMessageDelayed(3, waitSeconds * 1000L); // TIMEOUT CHECK
            }
        }

        // With no connected service nothing is sent and the buffer is not reset, though a timeout
        // may already have been posted.
        if (null != getUsbService()) {
            Util.MemSet(recvBuf, (byte) 0x00, recvLen);
            Util.MemSet(recvBuf, (byte) 0xFF, recvLen);
            Util.MemSet(recvBuf, (byte) 0x00, recvLen);
            // Resetting both counters makes each write start a fresh frame, so a listener must
            // have copied the previous frame by now.
            recvLen = 0;
            totResLen = 0;
            getUsbService().write(bufData);
        }
    }

    // 멀티패드 USB Device 데이터 전송 요청
    public void writeMultiData(byte[] bufData, int waitSeconds) {
        AppLog.d("KisUsbManager", "writeMulti() Send: [" + HexUtils.toHexString(bufData) + "]");

        // Same as writeMainData, with timeout code 5 and the multipad buffer.
        if (multiHandler != null) {
            if (waitSeconds > 0) {
                multiHandler.sendEmptyMessageDelayed(5, waitSeconds * 1000L); // TIMEOUT CHECK
            }
        }

        if (null != getUsbServiceMulti()) {
            Util.MemSet(recvBufMulti, (byte) 0x00, recvLenMulti);
            Util.MemSet(recvBufMulti, (byte) 0xFF, recvLenMulti);
            Util.MemSet(recvBufMulti, (byte) 0x00, recvLenMulti);
            recvLenMulti = 0;
            totResLenMulti = 0;
            getUsbServiceMulti().write(bufData);
        }
    }

    // 서브 리더기 USB Device 데이터 전송 요청
    public void writeSubData(byte[] bufData, int waitSeconds) {
        AppLog.d("KisUsbManager", "writeSub() Send: [" + HexUtils.toHexString(bufData) + "]");

        // Same as writeMainData, with timeout code 4 and the sub reader buffer.
        if (subReaderHandler != null) {
            if (waitSeconds > 0) {
                subReaderHandler.sendEmptyMessageDelayed(4, waitSeconds * 1000L); // TIMEOUT CHECK
            }
        }

        if (null != getUsbServiceSub()) {
            Util.MemSet(recvBufSub, (byte) 0x00, recvLenSub);
            Util.MemSet(recvBufSub, (byte) 0xFF, recvLenSub);
            Util.MemSet(recvBufSub, (byte) 0x00, recvLenSub);
            recvLenSub = 0;
            totResLenSub = 0;
            getUsbServiceSub().write(bufData);
        }
    }

    // Instance Holder(singleton)
    private abstract static class InstanceHolder {
        /**
         * Created on the first access to InstanceHolder, which getInstance triggers.
         */
        private static final UsbManager2 INSTANCE = new UsbManager2();
    }
}
