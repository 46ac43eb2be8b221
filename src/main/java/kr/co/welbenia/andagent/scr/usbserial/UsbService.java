/*
 * Runs a bound Android service that opens a USB serial device, asks for USB permission when
 * needed, configures the port from static settings, and passes received bytes to a caller's
 * Handler. onBind stores the device from the intent. It then either requests permission, whose
 * granted reply the receiver turns into an open, or opens the device directly; both paths start a
 * ConnectionThread. That thread creates and opens the port. If opening fails, it waits and scans
 * the device list for a device with the same vendor, product and manufacturer, then reopens it or
 * requests permission for it. Status goes out as local broadcasts, and usbDevice, serialPort,
 * connected and researchPending are shared by the main-thread receiver and the worker thread.
 */
package kr.co.welbenia.andagent.scr.usbserial;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.AppLog;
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

public class UsbService extends Service {
    /**
     * Set true in onCreate and false in onDestroy; it is static so other code can check it without
     * binding.
     */
    public static boolean running = false;
    /**
     * These static settings are read only when a port opens, so changing them affects later opens,
     * not a port that is already open.
     */
    public static SerialConfig.BaudRate baudRate = SerialConfig.BaudRate.BUAD_RATE_115200;
    public static SerialConfig.DataBits dataBits = SerialConfig.DataBits.DATA_BITS_8;
    public static SerialConfig.StopBits stopBits = SerialConfig.StopBits.STOP_BITS_1;
    public static SerialConfig.Parity parity = SerialConfig.Parity.PARITY_NONE;
    public static SerialConfig.FlowControl flowControl = SerialConfig.FlowControl.FLOW_CONTROL_OFF;

    private Handler handler;
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private SerialPort serialPort;
    private UsbDeviceConnection usbConnection;
    /**
     * Set true only after a port has opened and been configured, and cleared on detach; it decides
     * whether an attach triggers a permission request and whether detach closes the port.
     */
    private boolean connected;
    private boolean checkMode;
    /**
     * True while ConnectionThread searches for the device under a new path, so attach broadcasts
     * during the scan do not start a second permission request.
     */
    private boolean researchPending;

    private final IBinder binder = new LocalBinder();

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // An intent with no action throws here instead of falling through the switch.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "com.android.example.USB_PERMISSION":
                    if (Objects.requireNonNull(intent.getExtras()).getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                        broadcastAction("ccom.hch.usbservice.USB_PERMISSION_GRANTED");
                        try {
                            // The device is opened here on the main thread; creating and opening
                            // the serial port is left to the worker thread.
                            usbConnection = usbManager.openDevice(usbDevice);
                            new ConnectionThread().start();
                        } catch (Exception e) {
                            broadcastAction("com.hch.usbservice.USB_DISCONNECTED");
                        }
                    } else {
                        broadcastAction("com.hch.usbservice.USB_PERMISSION_NOT_GRANTED");
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    AppLog.d("UsbService", "USB ATTACHED");
                    // Skipped while a port is open, a re-search is running or no device is stored.
                    if ((!connected) && !researchPending && usbDevice != null) {
                        requestUsbPermission();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    AppLog.d("UsbDevice", "0 DEVICE_DETACHED, serialPortConnected: " + connected);
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A detach of some other device is ignored; if either the stored or the
                    // detached device is null, the event is treated as this service's device.
                    if (usbDevice != null && detachedDevice != null && !usbDevice.equals(detachedDevice)) break;
                    broadcastAction("com.hch.usbservice.USB_DISCONNECTED");
                    // The port is closed only when connected, because otherwise serialPort may be
                    // null or never opened.
                    if (connected) serialPort.close();
                    connected = false;
                    // Clearing the device stops later attach broadcasts from requesting permission
                    // until a new bind supplies a device.
                    usbDevice = null;
                    break;
            }
        }
    };

    /**
     * False until write() is called and reset on every new ConnectionThread, so bytes arriving
     * before the first write after a connect are dropped in forwardData.
     */
    private boolean listening = false;

    @Override
    public IBinder onBind(Intent intent) {
        usbDevice = intent.getParcelableExtra("usbdevice");
        checkMode = intent.getBooleanExtra("isCheck", false);
        AppLog.d("UsbService", "onBind device name = " + (usbDevice != null ? usbDevice.getDeviceName() : null));

        if (usbDevice != null) {
            AppLog.d("UsbService", "권한 체크: " + usbManager.hasPermission(usbDevice));
            // Without permission, the system's grant reply reaches usbReceiver, which opens the
            // device and starts the thread.
            if (!usbManager.hasPermission(usbDevice)) requestUsbPermission();
            else {
                usbConnection = usbManager.openDevice(usbDevice);
                new ConnectionThread().start();
            }
        } else {
            // With no device extra the binder is still returned, and the client learns of the
            // failure from the broadcast.
            broadcastAction("com.hch.usbservice.USB_DISCONNECTED");
        }
        return binder;
    }

    @Override
    public void onCreate() {
        connected = false;
        running = true;
        researchPending = false;
        // Registered here and unregistered in onUnbind, so the receiver lives exactly as long as
        // the binding.
        registerUsbReceiver();
        // Assigned after registration; a USB broadcast handled before this line would find
        // usbManager still null.
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.d("UsbService", "onStartCommand");
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.d("UsbService", "onUnBind");
        unregisterReceiver(usbReceiver);
        if (serialPort != null) serialPort.close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        AppLog.d("UsbService", "onDestroy");
        super.onDestroy();
        running = false;
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    public void setHandler(Handler mHandler) {
        this.handler = mHandler;
    }

    // Hands received serial data to the handler once a write has been made
    private void forwardData(byte[] data) {
        try {
            if (handler != null && listening) {
                // Message what is 0 and obj is the raw byte array, as received from the port.
                handler.obtainMessage(0, data).sendToTarget();
            }
        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] data) {
        if (serialPort != null) {
            // Set before writing so the device's reply to this write is forwarded and not dropped.
            listening = true;
            serialPort.write(data);
        }
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        // Every status broadcast carries reader_class 0, whatever the action.
        intent.putExtra("reader_class", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void registerUsbReceiver() {
        AppLog.d("UsbService", "setFilter");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the receiver is registered as not exported; the permission intent is still
        // delivered because requestUsbPermission limits it to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    private void requestUsbPermission() {
        AppLog.log(getClass().getSimpleName(), checkMode, "requestUserPermission: " + usbManager.hasPermission(usbDevice));

        Intent permissionIntent = new Intent("com.android.example.USB_PERMISSION");
        permissionIntent.setPackage(getPackageName());
        // FLAG_MUTABLE lets the system add the granted flag and device extras to the intent; with
        // request code 0 and FLAG_UPDATE_CURRENT, repeated requests reuse one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, permissionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    public class LocalBinder extends Binder {
        /**
         * Gives clients in the same process the service instance, so they can call setHandler,
         * write and getDevice.
         */
        public UsbService getService() {
            return UsbService.this;
        }
    }

    private final SerialDataListener dataListener = this::forwardData;


    private class ConnectionThread extends Thread {
        @Override
        public void run() {
            // A null result is treated as an unsupported device in the final else branch.
            serialPort = SerialPort.create(usbDevice, usbConnection);
            String className = UsbService.this.getClass().getSimpleName();
            if (serialPort != null) {
                AppLog.log(className, checkMode, "0 ConnectionThread : " + serialPort.getClass().getSimpleName());

                // Clears the forwarding gate, so the first write after each connect starts
                // forwarding again.
                listening = false;

                boolean isOpen = false;
                try {
                    // A 200 ms pause before opening; any exception from sleep or open leaves
                    // isOpen false and takes the re-search path.
                    Thread.sleep(200);
                    isOpen = serialPort.open();
                } catch (Exception ignored) {
                }

                AppLog.log(className, checkMode, "0 SerialPort Open : "
                        + usbDevice.getVendorId() + ", "
                        + usbDevice.getProductId() + ", "
                        + usbDevice.getDeviceName());

                if (!isOpen) {
                    // Opening failed: look for the same device under a new path
                    AppLog.d("UsbService", "0 Serial Open Failed! Re-Search Path..");
                    boolean find = false;
                    researchPending = true;

                    // Waits 500 ms before listing devices, giving a re-enumerated device time to
                    // appear under its new path.
                    long time = 500;
                    try {
                        Thread.sleep(time);
                    } catch (Exception ignored) {
                    }

                    usbManager = (UsbManager) getSystemService(USB_SERVICE);
                    for (UsbDevice item : usbManager.getDeviceList().values()) {
                        AppLog.d("UsbService", "0 DEVICE LIST PATH: " + item.getDeviceName());

                        // Matches by vendor id, product id and manufacturer name, with
                        // Objects.equals accepting two null names; the path may differ, for
                        // example the same ids found at bus path 001/005 instead of 001/004.
                        if (item.getVendorId() == usbDevice.getVendorId() && item.getProductId() == usbDevice.getProductId() && Objects.equals(item.getManufacturerName(), usbDevice.getManufacturerName())) {
                            AppLog.d("UsbService", "[NEW PATH INFO]");
                            AppLog.d("UsbService", "0 vendorID: " + item.getVendorId() + ", productID: " + item.getProductId() + ", path: " + item.getDeviceName());

                            if (usbConnection != null) {
                                AppLog.d(className, "SerialPort Close");
                                serialPort.close();
                            }

                            // Replacing the stored device makes the permission receiver and later
                            // detach checks act on the new path.
                            usbDevice = item;

                            if (!usbManager.hasPermission(usbDevice)) {
                                AppLog.d(className, "usbManager has No Permission: " + usbDevice.getDeviceName());

                                // Cleared before the request because this return skips the reset
                                // after the loop.
                                researchPending = false;
                                requestUsbPermission();
                                // Leaves the thread and lets the permission receiver reopen the
                                // device and start a new ConnectionThread. This returns without
                                // sending the not-working broadcast.
                                return;
                            } else {
                                AppLog.d(className, "usbManager has Permission: " + usbDevice.getDeviceName());
                            }
                            // Up to five open attempts 100 ms apart; an interrupted sleep is
                            // logged and the loop moves on to the next attempt.
                            for (int i = 0; i < 5; i++) {
                                try {
                                    usbConnection = usbManager.openDevice(usbDevice);
                                    if (usbConnection != null) {
                                        AppLog.d(className, "connection Opened Successfully");
                                        serialPort = SerialPort.create(usbDevice, usbConnection);
                                        break;
                                    } else{
                                        AppLog.d(className, "connection Not Opened");
                                        Thread.sleep(100);
                                    }
                                } catch (InterruptedException e) {
                                    AppLog.d(className, "Previous Device have not been reset yet... Error: " + e.getMessage());
                                    AppLog.d(className, "Error: " + e.getMessage());
                                }
                            }

                            // The reopen path applies the same port settings as a direct open and
                            // also saves the new path under DeviceName in the Reader preferences.
                            if (serialPort != null && serialPort.open()) {
                                AppLog.d("UsbService", "[RE] Open SUCCESS");
                                connected = true;
                                serialPort.setBaudRate(baudRate.getValue());
                                serialPort.setDataBits(dataBits.getValue());
                                serialPort.setStopBits(stopBits.getValue());
                                serialPort.setParity(parity.getValue());
                                serialPort.setFlowControl(flowControl.getValue());
                                serialPort.setDataListener(dataListener);

                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("Reader", MODE_PRIVATE).edit();
                                editor.putString("DeviceName", item.getDeviceName());
                                editor.apply();

                                broadcastAction("com.hch.connectivityservices.USB_READY");
                                find = true;
                                // Stops at the first matching device that opens; a match that
                                // fails to open lets the scan go on to later devices.
                                break;
                            }
                        }
                    }
                    // Every path that reaches here clears the flag, whether or not a device was
                    // found.
                    researchPending = false;
                    if (!find) {
                        AppLog.d("UsbService", "0 ACTION_USB_DEVICE_NOT_WORKING");
                        // Sent when no matching device could be opened, including when the list
                        // held no match at all.
                        broadcastAction("com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
                    }
                } else {
                    AppLog.d("UsbService", "0 Serial Open Success!");
                    // The direct-open path configures the port and signals ready without saving
                    // the device path.
                    connected = true;
                    serialPort.setBaudRate(baudRate.getValue());
                    serialPort.setDataBits(dataBits.getValue());
                    serialPort.setStopBits(stopBits.getValue());
                    serialPort.setParity(parity.getValue());
                    serialPort.setFlowControl(flowControl.getValue());
                    serialPort.setDataListener(dataListener);
                    broadcastAction("com.hch.connectivityservices.USB_READY");
                }
            } else {
                AppLog.log(className, checkMode, "0 SerialNULL");
                // Closed here because no serial port was created to own the connection.
                if (usbConnection != null) usbConnection.close();
                broadcastAction("com.hch.usbservice.USB_NOT_SUPPORTED");
            }
        }
    }
}
