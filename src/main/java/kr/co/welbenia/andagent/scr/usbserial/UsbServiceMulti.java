/*
 * Runs a bound Android service that opens a USB serial device handed over in the bind intent,
 * applies the static line settings to it, and passes received bytes to a Handler set by the
 * client. onBind either asks the user for USB permission or opens the device at once; a granted
 * permission arrives in usbReceiver, which also starts ConnectionThread. ConnectionThread creates
 * and opens the SerialPort, and if that first open fails it rescans attached devices for one with
 * the same vendor, product and manufacturer, reopens it and saves its path in preferences. Each
 * outcome is reported as a local broadcast tagged reader_class 2, and a detach of the tracked
 * device closes the port and forgets the device.
 */
package kr.co.welbenia.andagent.scr.usbserial;

import serial.SerialDataListener;
import serial.SerialPort;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.Objects;

import app.util.AppLog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UsbServiceMulti extends Service {

    /**
     * Line settings applied to the port only right after a successful open, so changes made later
     * take effect on the next connection; being static, they are shared by every instance.
     */
    public static SerialConfig.BaudRate baudRate
            = SerialConfig.BaudRate.BUAD_RATE_115200;
    public static SerialConfig.DataBits dataBits
            = SerialConfig.DataBits.DATA_BITS_8;
    public static SerialConfig.StopBits stopBits
            = SerialConfig.StopBits.STOP_BITS_1;
    public static SerialConfig.Parity parity
            = SerialConfig.Parity.PARITY_NONE;
    public static SerialConfig.FlowControl flowControl
            = SerialConfig.FlowControl.FLOW_CONTROL_OFF;
    /**
     * Set in onCreate and cleared in onDestroy; static, so it can be read without a binding.
     */
    public static boolean running; // usb Service running flag
    private final IBinder binder = new LocalBinder();
    /**
     * Method reference to sendToHandler, registered as the port's data listener once an open
     * succeeds.
     */
    private final SerialDataListener callback;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private Handler handler;
    private SerialPort serialDriver;
    /**
     * True while ConnectionThread rescans the device list; the attach handler skips permission
     * requests during that time.
     */
    private boolean searchingPath;
    /**
     * Becomes true only after open and configuration succeed; the detach handler closes the driver
     * only when this is set.
     */
    private boolean serialPortConnected;
    /**
     * Taken from the isCheck bind extra and passed to AppLog.log.
     */
    private boolean checkMode;

    public UsbServiceMulti() {
        callback = this::sendToHandler;
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action throws NullPointerException here instead of falling
            // through the switch.
            switch (Objects.requireNonNull(intent.getAction())) {

                //USB Driver와 권한 확인
                case "com.android.example.USB_PERMISSION_MULTIPAD": {
                    // A missing "permission" key reads as false, so the not-granted broadcast is
                    // sent; missing extras throw.
                    boolean granted = Objects.requireNonNull(intent.getExtras()).getBoolean("permission");
                    if (granted) {
                        broadcastAction("ccom.hch.usbservice.USB_PERMISSION_GRANTED_MULTIPAD");
                        try {
                            // The connection is opened on the receiver's thread, and
                            // ConnectionThread then builds the driver from it.
                            usbDeviceConnection = usbManager.openDevice(usbDevice);
                            (new ConnectionThread()).start();
                        } catch (Exception e) {
                            // Only exceptions from opening the device or starting the thread reach
                            // this branch; they are reported as a disconnect.
                            broadcastAction("com.hch.usbservice.USB_DISCONNECTED_MULTIPAD");
                        }
                    } else {
                        broadcastAction("com.hch.usbservice.USB_PERMISSION_NOT_GRANTED_MULTIPAD");
                    }
                } break;

                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    // A reattach asks for permission only while no port is open, no rescan is
                    // running and a device is still remembered; after a detach of the tracked
                    // device usbDevice is null, so attaches do nothing until the next bind sets
                    // it.
                    if (!serialPortConnected && !searchingPath && usbDevice != null) {
                        requestUsbPermission();
                    }
                } break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    AppLog.d("UsbDevice", "2 DEVICE_DETACHED, serialPortConnected: " + serialPortConnected);
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Detaching some other device is ignored; if either device is null the
                    // disconnect proceeds.
                    if (usbDevice != null && detachedDevice != null && !usbDevice.equals(detachedDevice)) break;
                    broadcastAction("com.hch.usbservice.USB_DISCONNECTED_MULTIPAD");
                    if (serialPortConnected) {
                        serialDriver.close();
                    }
                    serialPortConnected = false;
                    usbDevice = null;
                } break;

            }
        }
    };
    /**
     * Stays false until the client's first write and is reset by each ConnectionThread run, so
     * bytes received before that are dropped in sendToHandler.
     */
    private boolean writeEnabled = false;

    /*
     * Sends a local broadcast for the given action, tagged with this reader class.
     */
    private void broadcastAction(String action) {
        Intent i = new Intent(action);
        // The value 2 lets receivers tell this service's broadcasts apart from those of other
        // reader services.
        i.putExtra("reader_class", 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Runs off the main thread because it sleeps and opens the port; started from onBind or the
     * permission branch of usbReceiver.
     */
    private class ConnectionThread extends Thread {

        @Override
        public void run() {
            // A null driver means the device is not supported; the final else branch closes the
            // connection and reports that.
            serialDriver = SerialPort.create(usbDevice, usbDeviceConnection);
            if (serialDriver != null) {
                AppLog.log("UsbServiceMulti", checkMode, "2 ConnectionThread : " + serialDriver.getClass().getSimpleName());
                writeEnabled = false;
                boolean connectResult = false;
                try {
                    // 200 ms pause before the first open attempt.
                    Thread.sleep(200);
                    connectResult = serialDriver.open();
                } catch (Exception e) {
                    AppLog.d("UsbServiceMulti", "2 serialPort open Failed: " + e.getMessage());
                }
                AppLog.d("UsbServiceMulti", "2 SerialOpen : " + usbDevice.getVendorId() + ", " + usbDevice.getProductId() + ", " + usbDevice.getDeviceName());
                // A failed first open is treated as the device having moved to a new path, so the
                // device list is scanned again.
                if (!connectResult) {
                    //1차 연결 실패. 선언한 Path가 변경된 것으로 판단하고 새로운 Path 검색하여 재오픈 시도.
                    AppLog.d("UsbServiceMulti", "2 Serial Open Failed! Re-Search Path..");
                    searchingPath = true;
                    boolean foundPath = false;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    // A device matches on vendor ID, product ID and manufacturer name; the loop
                    // ends at the first match that opens, and a match whose open fails lets the
                    // scan continue with the next device.
                    for (UsbDevice device : usbManager.getDeviceList().values()) {
                        AppLog.d("UsbServiceMulti", "2 DEVICE LIST PATH: " + device.getDeviceName());
                        //2. Vendor ID / Product ID / 재조회된 Path 정보 다시 가져오기
                        if (device.getVendorId() == usbDevice.getVendorId() && device.getProductId() == usbDevice.getProductId()
                                && Objects.equals(device.getManufacturerName(), usbDevice.getManufacturerName())) {
                            AppLog.d("UsbServiceMulti", "[NEW PATH INFO]");
                            AppLog.d("UsbServiceMulti", "2 vendorID: " + device.getVendorId() + ", productID: " + device.getProductId() + ", path: " + device.getDeviceName());

                            // 2.1 기존 SerialPort Close
                            if (usbDeviceConnection != null) {
                                AppLog.d("UsbServiceMulti", "SerialPort Close");
                                serialDriver.close();
                            }

                            // 3. 신규 USB Device로 변수 업데이트 하고 usbConnection 오픈
                            // 새 Path에 대한 권한이 있을 경우 USBDevice 다시 오픈 시도 해본다. (단, SerialOpen 성공시)
                            usbDevice = device;
                            // Without permission the thread clears searchingPath, requests
                            // permission and returns, so no not-working broadcast is sent; a grant
                            // then runs ConnectionThread again through the receiver.
                            if (usbManager.hasPermission(usbDevice)) {
                                AppLog.d("UsbServiceMulti", "usbManager has Permission: " + usbDevice.getDeviceName());

                                int reTry = 0;
                                // Up to five attempts with 100 ms after each null result, about
                                // 500 ms at most; an InterruptedException from the sleep is logged
                                // and the next attempt follows.
                                for (reTry = 0; reTry < 5; reTry++) {
                                    try {
                                        usbDeviceConnection = usbManager.openDevice(usbDevice);
                                        if (usbDeviceConnection != null) {
                                            AppLog.d("UsbServiceMulti", "connection Opened Successfully");
                                            serialDriver = SerialPort.create(usbDevice, usbDeviceConnection);
                                            break;
                                        } else {
                                            AppLog.d("UsbServiceMulti", "connection Not Opened");
                                            Thread.sleep(100);
                                        }
                                    } catch (InterruptedException e) {
                                        AppLog.d("UsbServiceMulti", "Previous Device have not been reset yet... Error: " + e.getMessage());
                                        AppLog.d("UsbServiceMulti", "Error: " + e.getMessage());
                                    }
                                }

                                // The success path matches the first-open configuration and also
                                // records the new path.
                                if (serialDriver != null && serialDriver.open()) {
                                    foundPath = true;
                                    AppLog.d("UsbServiceMulti", "[RE] Open SUCCESS");
                                    serialPortConnected = true;
                                    serialDriver.setBaudRate(baudRate.getValue());
                                    serialDriver.setDataBits(dataBits.getValue());
                                    serialDriver.setStopBits(stopBits.getValue());
                                    serialDriver.setParity(parity.getValue());
                                    serialDriver.setFlowControl(flowControl.getValue());
                                    serialDriver.setDataListener(callback);
                                    SharedPreferences preLoadSetting =
                                            getApplicationContext().getSharedPreferences("MultiPad", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preLoadSetting.edit();
                                    // Stored under "DeviceName" in the private "MultiPad"
                                    // preferences; apply writes asynchronously.
                                    editor.putString("DeviceName", device.getDeviceName());
                                    editor.apply();
                                    broadcastAction("com.hch.connectivityservices.USB_READY_MULTIPAD");
                                    break;
                                }
                            } else {
                                AppLog.d("UsbServiceMulti", "usbManager has No Permission: " + usbDevice.getDeviceName());
                                searchingPath = false;
                                requestUsbPermission();
                                return;
                            }
                        }
                    }//for
                    // Cleared for every outcome of the scan except the no-permission return, which
                    // clears it earlier.
                    searchingPath = false;

                    // Reached when no attached device matched or every match failed to open.
                    if (!foundPath) {
                        AppLog.d("UsbServiceMulti", "2 ACTION_USB_DEVICE_NOT_WORKING");
                        broadcastAction("com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING_MULTIPAD");
                    }
                } else {
                    // 1차 SerialOpen Success
                    AppLog.d("UsbServiceMulti", "2 Serial Open Success!");
                    // The connected flag is set before the settings and listener are applied, so a
                    // detach arriving meanwhile will close the driver.
                    serialPortConnected = true;
                    serialDriver.setBaudRate(baudRate.getValue());
                    serialDriver.setDataBits(dataBits.getValue());
                    serialDriver.setStopBits(stopBits.getValue());
                    serialDriver.setParity(parity.getValue());
                    serialDriver.setFlowControl(flowControl.getValue());
                    serialDriver.setDataListener(callback);
                    broadcastAction("com.hch.connectivityservices.USB_READY_MULTIPAD");
                }
            } else {
                AppLog.d("UsbServiceMulti", "2 SerialNULL");
                // The connection opened before this thread ran is closed when no driver can be
                // built for it.
                if (usbDeviceConnection != null) {
                    usbDeviceConnection.close();
                }
                broadcastAction("com.hch.usbservice.USB_NOT_SUPPORTED_MULTIPAD");
            }
        }
    }

    /**
     * Called by the driver with each block of received bytes and posts it as message what 2 with
     * the array as obj; the data is dropped when no handler is set or no write has happened yet.
     */
    private void sendToHandler(byte[] arg0) {
        try {
            if (handler != null && writeEnabled) {
                handler.obtainMessage(2, arg0).sendToTarget();  //READING FROM DATA - DOWNLOAD INFO
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /*
     * Request user permission. The response will be received in the BroadcastReceiver
     */
    private void requestUsbPermission() {

        AppLog.log(this.getClass().getSimpleName(), checkMode, "2 requestUserPermission");
        Intent permissionIntent = new Intent("com.android.example.USB_PERMISSION_MULTIPAD");
        // Restricting the intent to this package makes the result broadcast reach the receiver
        // registered as not exported.
        permissionIntent.setPackage(getPackageName());
        // FLAG_MUTABLE lets the system add the permission result extra; request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for every request.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, permissionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // usbDevice must be non-null here; the answer arrives in usbReceiver under the permission
        // action.
        usbManager.requestPermission(usbDevice, mPendingIntent);
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION_MULTIPAD");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From Android 13 a runtime receiver must declare whether it is exported; this one only
        // accepts broadcasts from the system and this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }


    /**
     * Lets in-process clients reach the service instance to set the handler and write data.
     */
    public class LocalBinder extends Binder {
        public UsbServiceMulti getService() {
            return UsbServiceMulti.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onBind only for the first client of a given intent, so later binds with an
        // equal intent get the same binder without these extras being read again.
        usbDevice = intent.getParcelableExtra("usbdevice");
        checkMode = intent.getBooleanExtra("isCheck",false);
        AppLog.d("UsbServiceMulti", "onBind device name = " + (usbDevice != null ? usbDevice.getDeviceName() : null));
        if (usbDevice != null) {
            // usbManager was set in onCreate, which runs before onBind.
            AppLog.d("UsbServiceMulti", "권한 체크: " + usbManager.hasPermission(usbDevice));
            if (!usbManager.hasPermission(usbDevice)) {
                requestUsbPermission();
            } else {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
                new ConnectionThread().start();
            }
        } else {
            broadcastAction("com.hch.usbservice.USB_DISCONNECTED_MULTIPAD");
        }

        return binder;
    }

    @Override
    public void onCreate() {
        this.serialPortConnected = false;
        running = true;
        registerUsbReceiver();
        // The manager must be ready before onBind or the receiver use it.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

    }

    @Override
    public void onDestroy() {
        AppLog.d("UsbServiceMulti", "onDestroy");
        super.onDestroy();
        // The receiver is not unregistered here; that happens in onUnbind.
        running = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.d("UsbServiceMulti", "onUnBind");
        // Pairs with the registration in onCreate.
        unregisterReceiver(usbReceiver);
        if (serialDriver != null) {
            serialDriver.close();
        }
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setHandler(Handler mHandler) {
        this.handler = mHandler;
    }

    /**
     * Enables forwarding of received data before sending, so responses to this write reach the
     * handler; does nothing while no driver exists.
     */
    public void write(byte[] data) {
        if (serialDriver != null) {
            writeEnabled = true;
            serialDriver.write(data);
        }
    }
}
