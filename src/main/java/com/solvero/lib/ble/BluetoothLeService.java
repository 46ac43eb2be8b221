/*
 * Android bound service that owns one BLE GATT connection and turns incoming characteristic values
 * into complete frames for a ResultListener. A caller binds through LocalBinder, calls initialize
 * to get the adapter, reset the receive buffer and store the listener, and then calls connect.
 * Connecting runs through the callback chain: link up, MTU request with BleController.mtu, a bond
 * check or PairingWaiter, service discovery, then enableNotifications on the configured data and
 * rx characteristics. Notified or read values are filtered by BleConstants.moduleType in
 * broadcastUpdate2 and assembled by processReceivedData, which keeps receiveBuffer and receiveSize
 * across callbacks. Write completions and unbinding are forwarded to BleController.
 */
package com.solvero.lib.ble;

import util.ByteUtils;

import core.ResultListener;
import core.ReceiveBuffer;
import core.BleConstants;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private BluetoothAdapter bluetoothAdapter;
    private String bluetoothAddress;
    public BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    private byte[] lastWrite;
    public static final UUID serviceUuid = UUID.fromString(BleConstants.defaultUuidString);
    /**
     * Static, so every instance shares it; connect clears it, and the connected callback stores
     * whether the MTU request was accepted.
     */
    private static boolean mtuRequested = false;
    public static boolean enabled = false;
    /**
     * The connection steps run in order through these callbacks: connected, requestMtu,
     * onMtuChanged, discoverServices (directly or via PairingWaiter), onServicesDiscovered,
     * enableNotifications.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // 2 is BluetoothProfile.STATE_CONNECTED and 0 is STATE_DISCONNECTED; status is not
            // checked, so the transition is broadcast whatever its status.
            if (newState == 2) {
                Log.i("C1itBle LIB", "CONNECT  1  mGattCallback.onConnectionStateChange()  broadcastUpdate(ACTION_GATT_CONNECTED)");
                broadcastAction(ACTION_GATT_CONNECTED);
                Log.i("C1itBle LIB", "CONNECT  2  mGattCallback.onConnectionStateChange()  gatt.requestMtu(158)");
                // Discovery is started only from onMtuChanged, so the rest of the connect sequence
                // depends on this MTU request completing.
                mtuRequested = bluetoothGatt.requestMtu(BleController.mtu);
            } else if (newState == 0) {
                Log.i("C1itBle LIB", "DISCONNECT  #  mGattCallback.onConnectionStateChange()  broadcastUpdate(ACTION_GATT_DISCONNECTED)");
                broadcastAction(ACTION_GATT_DISCONNECTED);
            }
        }

        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Status 0 is BluetoothGatt.GATT_SUCCESS; on any other status nothing further happens
            // and the listener is not told.
            if (status == 0) {
                Log.d("C1itBle LIB", "CONNECT  5  mGattCallback.onServicesDiscovered() status=" + status);
                // Posted to the main looper, so the 100 ms sleeps in enableNotifications run on
                // the main thread rather than inside this callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        List supportedGattServices = gatt.getServices();
                        Iterator it = supportedGattServices.iterator();
                        while (it.hasNext()) {
                            BluetoothGattService bluetoothGattService = (BluetoothGattService) it.next();
                            if (bluetoothGattService.getUuid().equals(BleConstants.gattServiceUuid)) {
                                // Order matters: enableNotifications writes a descriptor only for
                                // the last array element, which here is the rxUuid characteristic.
                                BluetoothGattCharacteristic[] bluetoothGattCharacteristicArr = {bluetoothGattService.getCharacteristic(BleConstants.dataUuid), bluetoothGattService.getCharacteristic(BleConstants.rxUuid)};
                                BluetoothLeService.this.enableNotifications(bluetoothGattCharacteristicArr, true);
                            }
                        }
                    }
                });
            }
        }

        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
            // Read results go through the same UUID filter and framing as notifications.
            if (status == 0) {
                broadcastUpdate2(ACTION_DATA_AVAILABLE, bluetoothGattCharacteristic);
            }
        }

        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
            if (status != 0) {
                Log.d("dev.xy", "onCharacteristicWrite -> status :" + String.valueOf(status));
            }
            // Called for every completed write, successful or not; a non-zero status has only been
            // logged above.
            BleController.onWriteComplete(status);
        }

        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
            broadcastUpdate2(ACTION_DATA_AVAILABLE, bluetoothGattCharacteristic);
        }

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d("C1itBle LIB", "CONNECT  3  mGattCallback.onMtuChanged()  mtu=" + mtu);
            // Only a successful MTU change continues the connection; the connected-device list is
            // searched for the address stored by connect.
            if (status == 0) {
                Iterator it = BluetoothLeService.this.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).iterator();
                while (it.hasNext()) {
                    final BluetoothDevice bluetoothDevice = (BluetoothDevice) it.next();
                    if (bluetoothDevice.getAddress().equals(BluetoothLeService.this.bluetoothAddress)) {
                        // 12 is BluetoothDevice.BOND_BONDED. A bonded device goes straight to
                        // service discovery; otherwise PairingWaiter polls the bond state every
                        // 100 ms for up to 30 seconds.
                        if (bluetoothDevice.getBondState() == 12) {
                            Log.d("C1itBle LIB", "CONNECT  4  mGattCallback.onMtuChanged()  mBluetoothGatt.discoverServices()");
                            BluetoothLeService.this.bluetoothGatt.discoverServices();
                        } else {
                            // Created on the main looper, since a CountDownTimer delivers its
                            // ticks through a handler on the thread that creates it.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    new PairingWaiter(bluetoothDevice, 30000, 100).start();
                                }
                            });
                        }
                    }
                }
            }
        }

        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }
    };
    /**
     * Bytes collected so far for the current frame; initialize creates it, so initialize must run
     * before any data arrives.
     */
    private ReceiveBuffer receiveBuffer;
    /**
     * Expected total length of the frame being collected; 0 means the length is not known yet.
     */
    int receiveSize;

    /**
     * Waits for the device to finish bonding, then starts service discovery.
     */
    private class PairingWaiter extends CountDownTimer {
        private final BluetoothDevice device;

        /**
         * Runs on every 100 ms tick; the first tick that sees BOND_BONDED starts discovery and
         * cancels the timer, so discovery starts only once.
         */
        public void onTick(long millisUntilFinished) {
            if (this.device.getBondState() == 12) {
                Log.d("C1itBle LIB", "CONNECT  4  mGattCallback.onMtuChanged()  PairingWaiter  mBluetoothGatt.discoverServices()");
                BluetoothLeService.this.bluetoothGatt.discoverServices();
                cancel();
            }
        }

        private PairingWaiter(BluetoothDevice bluetoothDevice, long j, long j2) {
            super(j, j2);
            device = bluetoothDevice;
        }

        /**
         * Nothing happens on timeout, so a device still not bonded after 30 seconds never reaches
         * service discovery.
         */
        public void onFinish() {
        }
    }

    /**
     * Static: initialize replaces it, and every later callback on any instance reports to the last
     * listener set.
     */
    private static ResultListener listener;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public void clearMtuRequested() {
        mtuRequested = false;
    }

    /**
     * Passes a value on only when it comes from the characteristic configured for the module type.
     * Type 10 uses moduleType10Uuid and type 20 uses dataUuid. Any other type also uses dataUuid,
     * which is set to the default UUID string on first use. Values from any other characteristic
     * are dropped.
     */
    private void broadcastUpdate2(String action, BluetoothGattCharacteristic characteristic) {
        if (BleConstants.moduleType == 10) {
            if (BleConstants.moduleType10Uuid != null && BleConstants.moduleType10Uuid.equals(characteristic.getUuid())) {
                processReceivedData(characteristic.getValue());
            }
        } else if (BleConstants.moduleType == 20) {
            if (BleConstants.dataUuid != null && BleConstants.dataUuid.equals(characteristic.getUuid())) {
                processReceivedData(characteristic.getValue());
            }
        } else {
            if (BleConstants.dataUuid == null) {
                // This assignment changes the shared BleConstants.dataUuid, so later calls such as
                // enableNotifications also see the default.
                BleConstants.dataUuid = UUID.fromString(BleConstants.defaultUuidString);
            }
            if (BleConstants.dataUuid.equals(characteristic.getUuid())) {
                processReceivedData(characteristic.getValue());
            }
        }
    }

    /**
     * Collects received chunks into a frame and passes each complete frame to the listener.
     */
    private void processReceivedData(byte[] recBuf) {
        // Every chunk is appended before any check, so the special-header branches below clear a
        // buffer that already holds it.
        receiveBuffer.append(recBuf);

        if (recBuf.length > 2) {
            // A chunk starting 02 06 00 discards everything collected so far, and nothing is
            // delivered.
            if ((recBuf[0] == (byte) 0x02) && (recBuf[1] == (byte) 0x06) && (recBuf[2] == (byte) 0x00)) {
                receiveSize = 0;
                receiveBuffer.clear();
                return;
            } else if ((recBuf[0] == (byte) 0x10) && (recBuf[1] == (byte) 0x10) && (recBuf[2] == (byte) 0x10)) {
                byte[] temp = recBuf.clone();
                listener.onDataReceived(temp);
                receiveSize = 0;
                receiveBuffer.clear();
                return;
            }
        }

        // Chunks starting 06 06 06 are likewise delivered alone and reset the buffer, after a hex
        // dump is logged.
        if (recBuf.length > 2 && recBuf[0] == (byte) 0x06 && recBuf[1] == (byte) 0x06 && recBuf[2] == (byte) 0x06) {
            String s = ByteUtils.toDumpString(recBuf);
            Log.d("qwertqwe", s);
            byte[] temp = recBuf.clone();
            listener.onDataReceived(temp);

            receiveSize = 0;
            receiveBuffer.clear();
            return;
        }

        // For a buffer starting 0x02, once more than 4 bytes are held, the expected size is the
        // byte at index 2 read through a hex round trip, plus 5. If it reads as 16, the frame is
        // complete at 21 bytes. This size is set only while receiveSize is 0.
        if (receiveSize == 0 && receiveBuffer.byteAt(0) == 0x02 && receiveBuffer.length() > 4) {
            receiveSize = ByteUtils.parseHex(ByteUtils.toHexString(receiveBuffer.subArray(2, 3))) + 5;
        }

        // A 0x02 buffer with 0x1c at index 5 overrides that size on every chunk. The bytes from
        // subArray(1, 4) are read as ASCII decimal digits and 7 is added, so "012" gives 19.
        // Non-digit bytes there make Integer.parseInt throw NumberFormatException.
        if (receiveBuffer.length() > 5 && receiveBuffer.byteAt(0) == 0x02 && receiveBuffer.byteAt(5) == 0x1c) {
            receiveSize = Integer.parseInt(new String(receiveBuffer.subArray(1, 4))) + 7;
        } else if (receiveBuffer.byteAt(0) == 0x21 && receiveBuffer.byteAt(1) == 0x52) {
            byte[] temp = receiveBuffer.toByteArray().clone();
            listener.onDataReceived(temp);

            receiveSize = 0;
            receiveBuffer.clear();
        }

        // Until the buffer reaches exactly the expected size, or while no size is known and bytes
        // are held, the data is kept and the method waits for more chunks.
        if (receiveBuffer.length() != receiveSize)
            return;


        // A complete frame is cloned, so the array handed to the listener is separate from the
        // buffer that is cleared and reused.
        if (receiveBuffer.length() == receiveSize && receiveSize > 0) {
            byte[] temp = receiveBuffer.toByteArray().clone();
            listener.onDataReceived(temp);

            receiveSize = 0;
            receiveBuffer.clear();
        } else {
            Log.d("C1itBle LIB", "수신데이터 이상 발생 확인 필요 private void RecvDataUpdate(byte[] recv) 검사");
            Log.d("C1itBle LIB", "mbyteArray.getlength() == mReceiveDataSize " + receiveBuffer.length() + "  +  " + receiveSize);

            Log.d("dev.xy:RecvData", "Device -> App : " + ByteUtils.toLogString(recBuf));
            receiveSize = 0;
            receiveBuffer.clear();
        }
    }

    /**
     * Broadcasts an Intent that carries only the action, with no device address or data attached.
     */
    public void broadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Nulling the field makes the next connect create a new GATT client instead of reusing this
     * one, and makes later calls see no connection.
     */
    public void close() {
        Log.i("C1itBle LIB", "DISCONNECT  3  BluetoothLeService.close()  mBluetoothGatt NULL CHECK");
        if (bluetoothGatt != null) {
            Log.i("C1itBle LIB", "DISCONNECT  4  BluetoothLeService.close()  mBluetoothGatt.close()");
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * There are three paths. A missing adapter or address reports STATE_DISCONNECTED and returns
     * false. The same address with a live GATT object reconnects that object. Anything else opens
     * a new GATT client. initialize must run first, since this uses the adapter and listener.
     */
    public boolean connect(String address, boolean doesRemoteDeviceRequirePairing) {
        // Reset before each attempt, so the flag reflects only this attempt's MTU request.
        clearMtuRequested();
        if (bluetoothAdapter == null || address == null) {
            Log.w("C1itBle LIB", "BluetoothAdapter not initialized or unspecified address.");
            Log.i("C1itBle LIB", "@@@@ BluetoothLeService.connect -> (STATE_DISCONNECTED)");
            listener.onConnectionStateChanged(BluetoothProfile.STATE_DISCONNECTED);
            Log.d("C1itBle LIB", "mResultLintener -> State Disconnected out");
            return false;
        } else if (bluetoothAddress != null && address.equals(bluetoothAddress) && bluetoothGatt != null) {
            Log.d("C1itBle LIB", "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                Log.i("C1itBle LIB", "@@@@ BluetoothLeService.connect  mBluetoothGatt.connect()  -> (STATE_CONNECTING)");
                listener.onConnectionStateChanged(BluetoothProfile.STATE_CONNECTING);
                Log.d("C1itBle LIB", "mResultLintener -> Success ==> State Connected out");
                return true;
            }
            Log.d("C1itBle LIB", "mResultLintener -> Fail ==> State Connected out");
            return false;
        } else {
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
            if (remoteDevice == null) {
                Log.w("C1itBle LIB", "Device not found.  Unable to connect.");
                return false;
            }
            Log.i("C1itBle LIB", "CONNECT  0  BluetoothLeService.connect()  connectGatt(alreadyPaired=" + doesRemoteDeviceRequirePairing + ")");
            // The boolean is passed as connectGatt's autoConnect flag, and 2 selects
            // BluetoothDevice.TRANSPORT_LE; results arrive in gattCallback.
            bluetoothGatt = remoteDevice.connectGatt(this, doesRemoteDeviceRequirePairing, gattCallback, 2);
            bluetoothAddress = address;
            // STATE_CONNECTING is reported as soon as the request is made; for module type 20,
            // STATE_CONNECTED comes later from enableNotifications.
            listener.onConnectionStateChanged(BluetoothProfile.STATE_CONNECTING);
            return true;
        }
    }

    public void disconnect() {

        Log.i("C1itBle LIB", "DISCONNECT  1  BluetoothLeService.disconnect()  " + bluetoothAdapter + "  " + bluetoothGatt);
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("C1itBle LIB", "BluetoothAdapter not initialized");
        } else {
            Log.i("C1itBle LIB", "DISCONNECT  2  BluetoothLeService.disconnect()  mBluetoothGatt.disconnect()");
            // disconnect is followed straight away by close, which nulls bluetoothGatt, so the
            // next connect always takes the new-client path.
            bluetoothGatt.disconnect();
            close();
        }
    }

    public List getSupportedGattServices() {
        // Returns null when there is no GATT object; otherwise the services known to that object.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /**
     * Resolves the manager and adapter, creates a fresh receive buffer with no expected size, and
     * stores the listener in the static field. Returns false, leaving the listener unchanged, if
     * either system object is missing.
     */
    public boolean initialize(ResultListener reusltLintener) {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("C1itBle LIB", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("C1itBle LIB", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        receiveBuffer = new ReceiveBuffer();
        receiveSize = 0;
        listener = reusltLintener;

        return true;
    }

    /**
     * Turns on local notification for each characteristic, pausing 100 ms between them, so result
     * and characteristic end up holding only the last element's values. The descriptor write and
     * the STATE_CONNECTED report then depend on that last characteristic and on
     * BleConstants.moduleType.
     */
    public void enableNotifications(BluetoothGattCharacteristic[] characteristics, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("C1itBle LIB", "BluetoothAdapter not initialized");
            return;
        }

        BluetoothGattDescriptor descriptor;
        boolean result = true;
        BluetoothGattCharacteristic characteristic = null;
        for (BluetoothGattCharacteristic characteristic2 : characteristics) {
            characteristic = characteristic2;
            result = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            try {
                Thread.sleep((long) 100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!result)
            Log.d("C1itBle LIB", " mBluetoothGatt.setCharacteristicNotification(characteristic, enabled) : false");
        if (characteristic == null) {
            Log.d("C1itBle LIB", " mBluetoothGatt.characteristic is null");
            return;
        }


        // Type 10 only compares the UUID; no descriptor is written.
        if (BleConstants.moduleType == 10) {
            if (BleConstants.moduleType10Uuid.equals(characteristic.getUuid())) {
            }
        } else if (BleConstants.moduleType == 20) {
            if (BleConstants.rxUuid.equals(characteristic.getUuid())) {

                // Writes the notification-enable value to the descriptor; STATE_CONNECTED is
                // reported once the write is accepted for sending, before onDescriptorWrite
                // arrives.
                descriptor = characteristic.getDescriptor(BleConstants.descriptorUuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!bluetoothGatt.writeDescriptor(descriptor)) {
                    Log.d("C1itBle LIB", "mBluetoothGatt.writeDescriptor(ble_rx) : false");
                } else {
                    Log.i("C1itBle LIB", "CONNECT  6  BluetoothLeService.setCharacteristicNotification()  ConnectionResultLinstener(STATE_CONNECTED)");
                    listener.onConnectionStateChanged(BluetoothProfile.STATE_CONNECTED);
                }
            }
        } else {
            // Other module types enable the data characteristic's descriptor but report no
            // connected state here.
            if (BleConstants.dataUuid.equals(characteristic.getUuid())) {
                descriptor = characteristic.getDescriptor(BleConstants.descriptorUuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!bluetoothGatt.writeDescriptor(descriptor)) {
                    Log.d("C1itBle LIB", "mBluetoothGatt.writeDescriptor : false");
                }
            }
        }
    }

    /**
     * The caller must set the value on the characteristic first. True only means the write was
     * started; its result arrives in onCharacteristicWrite, which forwards the status to
     * BleController.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        lastWrite = null;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("C1itBle LIB", "BluetoothAdapter not initialized");
            return false;
        }
        boolean isWrite = bluetoothGatt.writeCharacteristic(characteristic);
        if (!isWrite) {
            Log.d("Dev.xy", "writeCharacteristic -> 실패 : " + characteristic.getValue());
        }
        return isWrite;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onDestroy() {
        Log.i("C1itBle LIB", "DISCONNECT  5  BluetoothLeService.onDestroy()  ConnectionResultLinstener(STATE_DISCONNECTED)");
        // Reports STATE_DISCONNECTED whenever the service is destroyed, whatever the previous
        // state was.
        listener.onConnectionStateChanged(BluetoothProfile.STATE_DISCONNECTED);
        super.onDestroy();
    }

    public boolean onUnbind(Intent intent) {
        Log.i("C1itBle LIB", "DISCONNECT  0  BluetoothLeService.onUnbind()   bleDevice.m_LeService.disconnect()");
        // Disconnects through the static BleController.leService reference rather than through
        // this instance directly.
        BleController.leService.disconnect();
        return super.onUnbind(intent);
    }

}
