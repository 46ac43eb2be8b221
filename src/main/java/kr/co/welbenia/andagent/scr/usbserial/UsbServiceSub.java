/*
 * Runs a bound service that opens a USB device, supplied in the bind intent, as a serial port and
 * passes the bytes it receives to a client Handler. onBind either opens the device directly or
 * asks the user for permission, and usbReceiver handles the reply. Either way, a ConnectionThread
 * then creates and opens the port and applies the static line settings. If opening fails, the
 * thread searches the attached devices for one with the same identity and retries there. Every
 * status change goes out as a local broadcast, and received data is forwarded only once write has
 * been called after the thread started.
 */
package kr.co.welbenia.andagent.scr.usbserial;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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

import java.util.Collection;
import java.util.Objects;

import app.util.AppLog;

public class UsbServiceSub extends Service {

    /**
     * The line settings are static, so they are shared by every instance and read only when a
     * ConnectionThread configures a freshly opened port; changing them later does not affect a
     * port that is already open.
     */
    public static SerialConfig.BaudRate baudRate = SerialConfig.BaudRate.BUAD_RATE_115200; // default baudRate
    public static SerialConfig.DataBits dataBits = SerialConfig.DataBits.DATA_BITS_8; // default dataBits
    public static SerialConfig.StopBits stopBits = SerialConfig.StopBits.STOP_BITS_1; // default stopBits
    public static SerialConfig.Parity parity = SerialConfig.Parity.PARITY_NONE; // default parity
    public static SerialConfig.FlowControl flowControl = SerialConfig.FlowControl.FLOW_CONTROL_OFF; // default flowControl

    /**
     * Set true in onCreate and false in onDestroy, so other code can see whether the service
     * exists without binding to it.
     */
    public static boolean running; // usb Service running flag

    private UsbManager usbManager; // usbManager
    private UsbDeviceConnection usbDeviceConnection; // usb device connection
    private UsbDevice usbDevice; // usb device
    private SerialPort serialPort;  // serial port

    /**
     * Set true only by a ConnectionThread after a successful open. The receiver reads it to decide
     * whether to close the port on detach and whether an attach should ask for permission.
     */
    private boolean serialPortConnected; // serial port connect flag

    /**
     * Taken from the isCheck bind extra and only passed to AppLog.log in requestPermission.
     */
    private boolean check;

    private Handler handler; // handler

    /**
     * True while a ConnectionThread is searching for a replacement device, or is waiting on a
     * permission reply it asked for; while it is set, ACTION_USB_DEVICE_ATTACHED does not send a
     * second permission request.
     */
    private boolean reconnecting = false;

    /**
     * Cleared each time a ConnectionThread starts and set by write, so data arriving on a newly
     * opened port is dropped until the client has written something.
     */
    private boolean forwardEnabled = false;

    private final SerialDataListener dataCallback = data -> forwardData(data);

    /**
     * Posts message what=1 with the raw byte array as obj. Data is dropped when no handler is set
     * or forwarding is not yet enabled, and any exception is only printed.
     */
    private void forwardData(byte[] data) {
        try {
            if (handler != null && forwardEnabled) { // 핸들러가 등록되어 있고 수신이 허용되었다면
                handler.obtainMessage(1, data).sendToTarget();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    private final IBinder binder = new LocalBinder();

    /**
     * Returned from onBind so that clients in the same process can reach the instance and call
     * setHandler and write.
     */
    public class LocalBinder extends Binder {
        public UsbServiceSub getService() {
            return UsbServiceSub.this;
        }
    }

    /**
     * The PendingIntent is limited to this package and carries the SUB permission action, so the
     * user's answer arrives at usbReceiver. FLAG_MUTABLE lets the system add
     * EXTRA_PERMISSION_GRANTED to it.
     */
    private void requestPermission(){
        AppLog.log(getClass().getSimpleName(), check, "1 requestUserPermission");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0, new Intent("com.android.example.USB_PERMISSION_SUB").setPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    /**
     * Sends through LocalBroadcastManager only, so the intent stays inside this process, and every
     * status intent carries reader_class 1.
     */
    private void sendBroadcast(String action) //인텐트 날림
    {
        Intent intent = new Intent(action);
        intent.putExtra("reader_class", 1);
        LocalBroadcastManager.getInstance(UsbServiceSub.this).sendBroadcast(intent);
    }

    /**
     * BroadcastReceiver when insert/remove the device USB plug into/from a USB port
     * 연결과 연결 해제시 호출되는 함수
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Throws if the received intent has no action.
            switch (Objects.requireNonNull(intent.getAction()))
            {
                case "com.android.example.USB_PERMISSION_SUB":
                    // Clearing this flag on any permission reply lets a later attach request
                    // permission again, including after a request made during a reconnect search.
                    reconnecting = false;
                    if (Objects.requireNonNull(intent.getExtras()).getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) // User accepted our USB connection. Try to open the device as a serial port
                    {
                        sendBroadcast("ccom.hch.usbservice.USB_PERMISSION_GRANTED_SUB");

                        // Only an exception from openDevice is reported here as disconnected; a
                        // null connection is passed on to the thread unchanged.
                        try {
                            usbDeviceConnection = usbManager.openDevice(usbDevice);
                            new ConnectionThread().start();
                        }
                        catch (Exception e)
                        {
                            sendBroadcast("com.hch.usbservice.USB_DISCONNECTED_SUB");
                        }
                    }
                    else // User not accepted our USB connection. Send an Intent to the Main Activity
                        sendBroadcast("com.hch.usbservice.USB_PERMISSION_NOT_GRANTED_SUB");
                    break;

                case UsbManager.ACTION_USB_DEVICE_ATTACHED: // USB디바이스 연결 시
                    // A detach of the current device sets usbDevice to null, so an attach after
                    // that requests nothing; a new bind is needed to supply a device again.
                    if (!serialPortConnected && !reconnecting && usbDevice != null) // 시리얼 포트가 연결되어 있지 않다면
                        requestPermission(); // 권한 요청
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED: // USB 디바이스 연결해제 시
                    AppLog.d("UsbDevice", "1 DEVICE_DETACHED, serialPortConnected: " + serialPortConnected);
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Detaches of other devices are ignored. If either device is null, the event
                    // is treated as belonging to this service.
                    if (usbDevice != null && detachedDevice != null && !usbDevice.equals(detachedDevice)) break;
                    sendBroadcast("com.hch.usbservice.USB_DISCONNECTED_SUB"); // 끊김 인텐트 전송
                    if (serialPortConnected) // 시리얼 포트가 연결되어 있다면
                        serialPort.close(); // 포트 종료
                    serialPortConnected = false; // 접속 플래그 off
                    usbDevice = null; // 장치 null
                    break;
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onUnbind. On Android 13 and later it is
     * registered as not exported.
     */
    private void registerUsbReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION_SUB"); // USB 권한 요청 결과
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); // USB 디바이스가 장착 되었을 때
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service after killing it; all of
        // the work is driven by onBind.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The device comes only from the usbdevice extra. When it is null, a disconnected status
        // is sent at once and no thread starts.
        usbDevice = intent.getParcelableExtra("usbdevice");
        check = intent.getBooleanExtra("isCheck", false);

        AppLog.d("UsbServiceSub","onBind device name = " + (usbDevice != null ? usbDevice.getDeviceName() : null));

        if(usbDevice != null) {
            AppLog.d("UsbServiceSub","권한 체크: " + usbManager.hasPermission(usbDevice));
            if (!usbManager.hasPermission(usbDevice)) // 권한 없을시 요청
                requestPermission();
            else {
                // Permission is already granted, so the device is opened here without waiting for
                // a permission reply.
                usbDeviceConnection = usbManager.openDevice(usbDevice);
                new ConnectionThread().start();
            }
        } else {
            sendBroadcast("com.hch.usbservice.USB_DISCONNECTED_SUB");
        }
        return binder;
    }

    @Override
    public void onCreate()
    {

        this.serialPortConnected = false;
        running = true; // 서비스 시작됨
        // The receiver is registered before usbManager is assigned; onBind runs after onCreate, so
        // usbManager is set by the time onBind uses it.
        registerUsbReceiver(); // 인텐트 받을 리시버 등록
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE); // 매니저 선언
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false; // 서비스 종료
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.d("UsbServiceSub","onUnBind");
        // Unbinding closes the port without clearing serialPortConnected or sending a status
        // broadcast.
        unregisterReceiver(usbReceiver); // 인텐트 리시버 해제
        if(serialPort != null)
            serialPort.close(); // 시리얼 포트 종료
        return super.onUnbind(intent);
    }

    /**
     * A simple thread to open a serial port.
     * Although it should be a fast operation. moving usb operations away from UI thread is a good thing.
     */
    private class ConnectionThread extends Thread
    {
        @Override
        public void run()
        {
            // A null result means no driver matches the device, which leads to the not-supported
            // branch at the end.
            serialPort = SerialPort.create(usbDevice, usbDeviceConnection); // 시리얼 포트를 얻어오고
            if (serialPort != null)
            {
                AppLog.d("UsbServiceSub","1 ConnectionThread : " + serialPort.getClass().getSimpleName());
                forwardEnabled = false;
                boolean openResult = false;
                try {
                    // The 200 ms wait comes before open. An exception from sleep or from open
                    // leaves openResult false, so it is handled the same way as a failed open.
                    Thread.sleep(200);
                    openResult = serialPort.open();
                } catch (Exception e) {
                    AppLog.d("UsbServiceSub","1 serialPort open Failed: " + e.getMessage());
                }

                AppLog.d("UsbServiceSub","1 SerialPort Open : " + usbDevice.getVendorId() + ", " + usbDevice.getProductId() + ", " + usbDevice.getDeviceName());

                if (!openResult) { // 구동 실패
                    AppLog.d("UsbServiceSub","1 Serial Open Failed! Re-Search Path..");

                    // Set before the search so that attach events arriving meanwhile do not start
                    // a second permission request.
                    reconnecting = true;
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {
                    }
                    // The device list is read again because the same hardware may now be present
                    // under a different device path.
                    usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

                    Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();
                    boolean reconnected = false;

                    for (UsbDevice device : usbDevices) {
                        AppLog.d("UsbServiceSub", "1 DEVICE LIST PATH: " + device.getDeviceName()); // 연결된 Device의 정보(Path)를 가져옴
                        // A device counts as the same one when vendor id, product id and
                        // manufacturer name all match; Objects.equals makes two null names match.
                        // For example, an old device with vendor 10 and product 20 at one path
                        // matches a new entry with vendor 10 and product 20 at another path.
                        if (device.getVendorId() == usbDevice.getVendorId() && device.getProductId() == usbDevice.getProductId()) {
                            if (Objects.equals(device.getManufacturerName(), usbDevice.getManufacturerName())) {
                                // VendorId, ProductId, 제조사가 일치한다면
                                AppLog.d("UsbServiceSub","[NEW PATH INFO]");
                                AppLog.d("UsbServiceSub","1 vendorID: " + device.getVendorId() + ", productID: " + device.getProductId() + ", path: "
                                        + device.getDeviceName());
                                // The old port is closed before the device is replaced. This test
                                // checks the connection field, not the port.
                                if (usbDeviceConnection != null) { // 연결 끊고
                                    AppLog.d("UsbServiceSub","SerialPort Close");
                                    serialPort.close();
                                }
                                usbDevice = device;
                                if (usbManager.hasPermission(usbDevice)) { // 권한이 있으면
                                    AppLog.d("UsbServiceSub","usbManager has Permission: " + usbDevice.getDeviceName());
                                    // Makes up to five attempts, sleeping 100 ms after each null
                                    // connection, and stops at the first connection that opens;
                                    // serialPort is rebuilt on that new connection.
                                    for (int i = 0; i < 5; i++) { // 접속 시도하고
                                        try {
                                            usbDeviceConnection = usbManager.openDevice(usbDevice);
                                            if (usbDeviceConnection != null) {
                                                AppLog.d("UsbServiceSub","connection Opened Successfully");
                                                serialPort = SerialPort.create(usbDevice, usbDeviceConnection); // 새 연결로 시리얼 포트를 다시 만든다
                                                break;
                                            } else
                                                AppLog.d("UsbServiceSub","connection Not Opened");
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            AppLog.d("UsbServiceSub","Previous Device have not been reset yet... Error: " + e.getMessage());
                                            AppLog.d("UsbServiceSub","Error: " + e.getMessage());
                                        }
                                    }
                                    if (serialPort != null) {
                                        // On success the port gets the same setup as the direct
                                        // path, and the new device path is also saved.
                                        if (serialPort.open()) {
                                            AppLog.d("UsbServiceSub","[RE] Open SUCCESS"); // 재접속 성공
                                            serialPortConnected = true;
                                            serialPort.setBaudRate(baudRate.getValue());
                                            serialPort.setDataBits(dataBits.getValue());
                                            serialPort.setStopBits(stopBits.getValue());
                                            serialPort.setParity(parity.getValue());
                                            serialPort.setFlowControl(flowControl.getValue());
                                            serialPort.setDataListener(dataCallback);

                                            // Only this reconnect path writes DeviceName to the
                                            // SubReader preferences; a direct successful open does
                                            // not.
                                            SharedPreferences registered = getApplicationContext().getSharedPreferences("SubReader", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor registeredEditor = registered.edit();
                                            registeredEditor.putString("DeviceName", device.getDeviceName());
                                            registeredEditor.apply();

                                            sendBroadcast("com.hch.connectivityservices.USB_READY_SUB");
                                            reconnected = true;
                                            // Stops the device loop at the first matching device
                                            // that opens.
                                            break;
                                        }
                                    }
                                } else { // 권한 얻기
                                    AppLog.d("UsbServiceSub","usbManager has No Permission: " + usbDevice.getDeviceName());
                                    // The permission reply starts a new ConnectionThread. This run
                                    // ends here without sending NOT_WORKING, and reconnecting is
                                    // left true until the permission reply arrives.
                                    requestPermission();
                                    return;
                                }
                            }
                        }
                    }
                    // When no device matched or none opened, reconnecting is cleared and
                    // NOT_WORKING_SUB is sent.
                    reconnecting = false;
                    if (!reconnected) { // 재접속하지 못했을 때
                        AppLog.d("UsbServiceSub","1 ACTION_USB_DEVICE_NOT_WORKING");
                        sendBroadcast("com.hch.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING_SUB");
                    }
                }
                else // 연결 성공
                {
                    AppLog.d("UsbServiceSub","1 Serial Open Success!");
                    // Order on success: mark the port connected, apply the five static settings,
                    // attach the listener, then announce USB_READY_SUB.
                    serialPortConnected = true;
                    serialPort.setBaudRate(baudRate.getValue());
                    serialPort.setDataBits(dataBits.getValue());
                    serialPort.setStopBits(stopBits.getValue());
                    serialPort.setParity(parity.getValue());
                    serialPort.setFlowControl(flowControl.getValue());
                    serialPort.setDataListener(dataCallback);

                    sendBroadcast("com.hch.connectivityservices.USB_READY_SUB");
                }
            } else // No driver for given device
            {
                AppLog.d("UsbServiceSub","1 SerialNULL");
                // No driver exists for the device, so the opened connection is closed and
                // serialPortConnected stays false.
                if (usbDeviceConnection != null) usbDeviceConnection.close();
                sendBroadcast("com.hch.usbservice.USB_NOT_SUPPORTED_SUB");
            }
        }
    }

    /**
     * Returns null after a detach of the current device, or after a bind that carried no device.
     */
    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * Passing null stops forwarding, because forwardData checks for a handler.
     */
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public void write(byte[] data) // 데이터를 쓰고
    {
        if(serialPort != null) {
            // Forwarding is enabled before the write, so a reply that arrives right after the
            // write is passed to the handler.
            forwardEnabled = true; // 결과 수신 허용
            serialPort.write(data); // 쓴다
        }
    }

}
