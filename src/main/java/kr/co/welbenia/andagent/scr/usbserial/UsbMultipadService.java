/*
 * Runs a bound Android service that opens the USB serial device passed in the bind intent and lets
 * a client write to it. Binding stores the device and asks the user for USB permission. The
 * permission broadcast opens a device connection and starts a thread that creates, opens and
 * configures the serial port. Results go to the app as local broadcasts. Received bytes, state
 * changes and errors go as messages 0, 1 and 2 to a client-set Handler, and received data is
 * forwarded only after a write since the port was opened.
 */
package kr.co.welbenia.andagent.scr.usbserial;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import logging.Logger2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.AppLog;
import serialport.CdcSerialPort;
import serialport.SerialListeners;
import serialport.SerialPort;

public class UsbMultipadService extends Service {

    /**
     * Read by ConnectionThread only right after a successful open, so changing these static
     * settings affects later opens, not a port that is already open.
     */
    public static SerialConfig.BaudRate baudRate = SerialConfig.BaudRate.BUAD_RATE_115200;
    public static SerialConfig.DataBits dataBits = SerialConfig.DataBits.DATA_BITS_8;
    public static SerialConfig.StopBits stopBits = SerialConfig.StopBits.STOP_BITS_1;
    public static SerialConfig.Parity parity = SerialConfig.Parity.PARITY_NONE;
    public static SerialConfig.FlowControl flowControl = SerialConfig.FlowControl.FLOW_CONTROL_OFF;

    /**
     * Set true only after open succeeds. The attach branch checks it so no second permission
     * request is made while open, and the detach branch checks it so only an open port is closed.
     */
    private boolean serialOpen;
    private IBinder binder = new LocalBinder();
    private Handler handler = null;

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbDeviceConnection usbConnection = null;
    private SerialPort serialPort = null;
    /**
     * Cleared when a port opens and set by write, so bytes that arrive before the first write are
     * dropped instead of reaching the handler.
     */
    private boolean writePending = false;

    private SerialListeners.DataListener dataListener = new SerialListeners.DataListener() {
        @Override
        public void onDataReceived(byte[] data) {
            try {
                if (handler != null && writePending) {
                    // Message what 0 carries the raw received bytes as its obj.
                    handler.obtainMessage(0, data).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private SerialListeners.StateListener stateListener = new SerialListeners.StateListener() {

        @Override
        public void onStateChanged(boolean connected) {
            if (handler != null) {
                // The connected flag is not passed on, so the handler only learns that the state
                // changed.
                handler.obtainMessage(1).sendToTarget();
            }
        }
    };

    private SerialListeners.ErrorListener errorListener = new SerialListeners.ErrorListener() {

        @Override
        public void onErrorChanged(boolean error) {
            if (handler != null) {
                // As with state changes, the error flag is dropped and message what 2 has no
                // payload.
                handler.obtainMessage(2).sendToTarget();

            }
        }
    };

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        // Sent through LocalBroadcastManager, so only receivers registered with it in this app's
        // process get the action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class ConnectionThread extends Thread {
        @Override
        public void run() {
            // Runs on its own thread, started from the permission receiver; a null port is handled
            // by the final else branch.
            serialPort = SerialPort.create(usbDevice, usbConnection);
            if (serialPort != null) {
                AppLog.d("UsbMultipadService", "ConnectionThread : " + serialPort.getClass().getSimpleName());
                writePending = false;

                boolean openSuccess = false;

                try {
                    // An exception from open is treated the same as a false return.
                    openSuccess = serialPort.open();
                } catch (Exception e) {
                    // an exception while opening is handled as a failed open
                }

                if (openSuccess) {
                    AppLog.d("UsbMultipadService", "SerialOpen : " + serialPort.getDeviceInfo(usbDevice.getVendorId(), usbDevice.getProductId()) + "," + usbDevice.getDeviceName());
                    serialOpen = true;
                    // Line settings and listeners are applied before the ready broadcast, so a
                    // client reacting to it finds the port configured.
                    serialPort.setBaudRate(baudRate.getValue());
                    serialPort.setDataBits(dataBits.getValue());
                    serialPort.setStopBits(stopBits.getValue());
                    serialPort.setParity(parity.getValue());
                    serialPort.setFlowControl(flowControl.getValue());
                    serialPort.setDataListener(dataListener);
                    serialPort.setStateListener(stateListener);
                    serialPort.setErrorListener(errorListener);

                    broadcastAction("com.hch.connectivityservices.USB_READY_MULTIPAD");

                } else {
                    AppLog.d("UsbMultipadService", "SerialOpenFail");
                    // Releases the connection opened in the receiver after the failed open.
                    if (usbConnection != null) {
                        usbConnection.close();
                    }
                    // CDC ports report a different failure action from other port types.
                    if (serialPort instanceof CdcSerialPort) {
                        broadcastAction("ccom.hch.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING_MULTIPAD");
                    } else {
                        broadcastAction("com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING_MULTIPAD");
                    }
                }
            } else {
                AppLog.d("UsbMultipadService", "SerialNULL");
                if (usbConnection != null) {
                    usbConnection.close();
                }
                broadcastAction("com.hch.usbservice.USB_NOT_SUPPORTED_MULTIPAD");
            }
        }
    }

    private void requestUsbPermission() {
        AppLog.d("UsbMultipadService", "requestUserPermission");
        // The same action string is registered in registerUsbReceiver, so the user's answer comes
        // back to usbReceiver.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION_MULTIPAD"), 0);
        usbManager.requestPermission(usbDevice, mPendingIntent);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.example.USB_PERMISSION_MULTIPAD")) {
                if (intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                    broadcastAction("ccom.hch.usbservice.USB_PERMISSION_GRANTED_MULTIPAD");

                    try {
                        // If openDevice or starting the thread throws, the client is told the
                        // device is disconnected.
                        usbConnection = usbManager.openDevice(usbDevice);
                        new ConnectionThread().start();
                    } catch (Exception e) {
                        broadcastAction("com.hch.usbservice.USB_DISCONNECTED_MULTIPAD");
                    }
                } else {
                    broadcastAction("com.hch.usbservice.USB_PERMISSION_NOT_GRANTED_MULTIPAD");
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {

                // The device in the attach intent is not read; permission is requested again for
                // the stored device, and only when one is stored and no port is open.
                if (!serialOpen && usbDevice != null) {
                    requestUsbPermission();
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Detaching some other device is ignored; if either device is null, the detach is
                // treated as this service's device.
                if (usbDevice != null && detachedDevice != null && !usbDevice.equals(detachedDevice)) return;
                broadcastAction("com.hch.usbservice.USB_DISCONNECTED_MULTIPAD");
                if (serialOpen) {
                    serialPort.close();
                }
                serialOpen = false;

                // With the device cleared, later attach broadcasts do nothing until a new bind
                // supplies a device.
                usbDevice = null;
            }
        }
    };

    private void registerUsbReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION_MULTIPAD");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Registered in onCreate and unregistered in onUnbind.
        registerReceiver(usbReceiver, filter);
    }

    public class LocalBinder extends Binder {
        public UsbMultipadService getService() {
            return UsbMultipadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Taken from the "usbdevice" extra; without it the service reports disconnected at once
        // but still returns the binder.
        usbDevice = intent.getParcelableExtra("usbdevice");
        Logger2.log("UsbService onBind device name = " + (usbDevice != null ? usbDevice.getDeviceName() : null));

        if (usbDevice != null) {
            requestUsbPermission();
        } else {
            broadcastAction("com.hch.usbservice.USB_DISCONNECTED_MULTIPAD");
        }
        return binder;
    }

    @Override
    public void onCreate() {
        serialOpen = false;
        // Sets the static running flag of UsbService, which onDestroy clears again.
        UsbService.running = true;
        registerUsbReceiver();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UsbService.running = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        unregisterReceiver(usbReceiver);
        if (serialPort != null) {
            serialPort.close();
        }

        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Listener callbacks post to this handler; while it is null, no data, state or error messages
     * are sent.
     */
    public void setHandler(Handler mHandler) {
        this.handler = mHandler;
    }

    /**
     * Does nothing until ConnectionThread has created a port; otherwise it turns on forwarding of
     * received data before writing.
     */
    public void write(byte[] data) {
        AppLog.d("UsbMultipadService", "write");
        if (serialPort != null) {
            writePending = true;
            serialPort.write(data);
        }
    }

}
