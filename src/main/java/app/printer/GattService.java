/*
 * Bluetooth LE client for one GATT service with a notify characteristic for replies and a write
 * characteristic for commands. connect() opens the link, the callback discovers services, enables
 * notifications and reports state 3 600 ms later; every state is sent to the UI handler as what=1.
 * Outgoing data pass through queueWrite into a FIFO with at most one write in flight, the next
 * being sent from onCharacteristicWrite. Incoming chunks build up in a shared static buffer, and
 * validateFrame decides whether it holds a whole frame to send now, a partial one to flush after a
 * delay, or data sent chunk by chunk. The chunk handler and the delayed flush both lock the
 * callback object, and most fields are static, shared with any other instance.
 */
package app.printer;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class GattService extends Service {
    // Bluetooth Context
    public static Context appContext;
    public static Handler uiHandler;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothManager bluetoothManager;
    public static BluetoothGatt bluetoothGatt;

    // Gatt Characteristics
    public static BluetoothGattService gattService;
    public static BluetoothGattCharacteristic notifyChar; // Tx read
    public static BluetoothGattCharacteristic writeChar; // Rx write
    // used to receive data
    public static byte[] receiveBuffer = new byte[4096];
    public static int receivedLength = 0;

    /**
     * Raw queue of byte[] values; writePending stays true from a successful writeCharacteristic
     * until onCharacteristicWrite.
     */
    private Queue writeQueue;
    private boolean writePending;


    /**
     * Set to 2 by connect, 3 once notifications are on, 4 when setup fails or an attempt drops, 5
     * when a ready link drops; getConnectionState reads it.
     */
    public static int connectionState;

    // UUIDS
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // client characteristic configuration descriptor
    public static final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"); // the service
    public static final UUID writeCharUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"); // the write characteristic
    public static final UUID notifyCharUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"); // the read characteristic

    /**
     * At most one delayed flush is pending; cancelPendingFlush clears both fields.
     */
    private TimerTask timeoutTask;
    private Timer timeoutTimer;
    private final IBinder binder = new LocalBinder();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            final byte[] data;
            int validateResult;

            // A new chunk means the frame is still arriving, so any delayed flush of the older
            // bytes is dropped first.
            cancelPendingFlush();
            final byte[] value = characteristic.getValue();
            if (value == null) {
                return;
            }
            // Example: 4000 bytes are held and a 200-byte chunk comes, so the 4000 are sent first
            // and the chunk starts an empty buffer; a chunk larger than 4096 on its own is sent
            // directly and never stored.
            if (receivedLength + value.length > receiveBuffer.length) {
                // no room left, pass on what has been collected so far
                if (receivedLength > 0) {
                    flushReceiveBuffer(0);
                }
                if (value.length > receiveBuffer.length) {
                    uiHandler.obtainMessage(2,
                            value.length, -1, value)
                            .sendToTarget();
                    return;
                }
            }
            // concatenate data
            System.arraycopy(value, 0, receiveBuffer, receivedLength, value.length);
            receivedLength += characteristic.getValue().length;
            // Validates the whole buffer, not only this chunk, so a frame spread over several
            // notifications is checked once its last piece arrives.
            validateResult = validateFrame(receiveBuffer, receivedLength);

            if (validateResult == 1) { // validated
                flushReceiveBuffer(0);
            } else { // not validated yet
                // Values 4 and 21 match HexUtil.eotCommand and nakCommand; a lone such byte fails
                // the STX check and would otherwise only be sent by the branch below.
                if (receivedLength == 1 && (receiveBuffer[0] == 4 || receiveBuffer[0] == 21 || receiveBuffer[0] == 6)) {
                    // single-byte response, pass it on right away
                    flushReceiveBuffer(0);
                    return;
                }
                // keep on collecting, can't tell when it's ended
                if (validateResult == 0) {
                    return;
                }

                // Reached for -1 (BCC mismatch) and -2 (not a frame). Only this latest chunk is
                // sent, then the buffer is emptied. For -1, the delayed flush that validateFrame
                // scheduled is dropped first.
                cancelPendingFlush();
                data = characteristic.getValue();
                uiHandler.obtainMessage(2,
                        data.length, -1, data)
                        .sendToTarget();

                try {
                    Arrays.fill(receiveBuffer, (byte) 0);
                    receivedLength = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        // Only successful reads are forwarded, in the same what=2 form as notifications but
        // without going through the buffer.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] data = characteristic.getValue();
                uiHandler.obtainMessage(2, data.length, -1, data)
                        .sendToTarget();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {
            // Locks the service so the flag change and next write cannot interleave with
            // queueWrite; the status is not checked, so a failed write still frees the queue.
            synchronized (GattService.this) {
                writePending = false;
                drainWriteQueue();
            }
        }


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            // Services are discovered on every connect; enabling notifications waits for
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop from ready (3) becomes 5 and closes the GATT object; a drop while
                // connecting (2) becomes 4; other states are sent unchanged.
                if (connectionState == 3) {
                    connectionState = 5;
                    disconnect();
                }
                else if (connectionState == 2) {
                    connectionState = 4;
                }
                uiHandler.obtainMessage(1,
                        connectionState, -1).sendToTarget();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // if enabling notifications fails, retry once after a short delay
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The ready state is posted 600 ms later from a Timer thread, after the descriptor
                // write has been issued.
                if (enableNotifications()) {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            connectionState = 3;
                            uiHandler.obtainMessage(1,
                                    connectionState, -1).sendToTarget();
                        }
                    }, 600);
                }
                else {
                    // Blocks the callback thread for the 500 ms pause before the second try.
                    SystemClock.sleep(500);
                    if (enableNotifications()) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                connectionState = 3;
                                uiHandler.obtainMessage(1,
                                        connectionState, -1).sendToTarget();
                            }
                        }, 600);
                    } else {
                        connectionState = 4;
                        uiHandler.obtainMessage(1,
                                connectionState, -1).sendToTarget();
                    }
                }
            } else {
                connectionState = 4;
                uiHandler.obtainMessage(1,
                        connectionState, -1).sendToTarget();
            }
        }
    };
    public class LocalBinder extends Binder {
    }
    /**
     * Stores the context and handler in static fields that the callback and timer tasks use, then
     * looks up the adapter.
     */
    public GattService(Context context, Handler handler) {
        writePending = false;
        writeQueue = new LinkedList();
        connectionState = 0;
        appContext = context;
        uiHandler = handler;
        this.initialize();
    }
    /**
     * Sends only the queue head and returns; the next value goes out when onCharacteristicWrite
     * clears writePending. Both this and queueWrite lock the service, so only one write is issued
     * at a time.
     */
    private synchronized void drainWriteQueue() {
        if (writePending) {
            return;
        }

        if (writeQueue.size() == 0){
            return;
        }

        writePending = true;
        // Looked up lazily if enableNotifications has not run or did not find them.
        if (gattService == null) {
            gattService = bluetoothGatt.getService(serviceUuid);
        }
        if (writeChar == null) {
            writeChar = gattService.getCharacteristic(writeCharUuid);
        }
        byte[] value =  (byte[])writeQueue.poll();
        writeChar.setValue(value);
        boolean issuedWrite = bluetoothGatt.writeCharacteristic(writeChar);
        // When the write is refused, the value goes back to the head of the queue and
        // writePending is cleared. Discovery is rerun and the calling thread sleeps 500 ms.
        if (!issuedWrite) {
            ((LinkedList) writeQueue).addFirst(value);
            writePending = false;
            bluetoothGatt.discoverServices();
            SystemClock.sleep(500); // sleep to wait for service discovery to finish
        }
    }

    /**
     * Delay before a delayed flush, growing with collected bytes: 300 bytes wait 500 ms, 1500
     * bytes 2000 ms; 4096 or more falls through to 250.
     */
    public long getDelayForLength(int bufferLength) {
        if (bufferLength < 256) {
            return 250;
        } else if (bufferLength < 500) {
            return 500;
        } else if (bufferLength < 800) {
            return 800;
        } else if (bufferLength < 1024) {
            return 1000;
        } else if (bufferLength < 2048) {
            return 2000;
        } else if (bufferLength < 3072) {
            return 2500;
        } else if (bufferLength < 4096) {
            return 3000;
        }
        return 250;
    }


    // Validates the received frame
    // returns 1 if validated
    // returns 0 if not validated but should keep collecting
    // returns -1 if error
    // returns -2 to ignore validation
    public int validateFrame(byte[] arrayList, int length) {
        // Each case that breaks moves on to the next step via x++; each other path returns, so
        // checks run in order STX, protocol, length, size, checksum.
        int fieldLength = 0;

        for (int x = 1; x > 0; x++) {
            switch(x) {
                case 1: // STX
                    // Reading indexes 1 to 3 even for short input is in bounds because the caller
                    // passes the 4096-byte buffer.
                    if (arrayList[0] == 0x02) {
                        break;
                    }
                    // This is not STX, Ignore
                    return -2;


                case 2: // Protocol ID
                    if (arrayList[1] != 0x00) {
                        break;
                    }
                    return -2;


                case 3: // Field Length
                    {
                        if (length >= 4) {
                            try {
                                // The two length bytes are read as hex digits then parsed as
                                // decimal: bytes 0x01 0x23 give "0123" and a length of 123, while
                                // a byte such as 0x1A makes parseInt throw and gives -2; fewer
                                // than 4 bytes also give -2.
                                String fieldLengthStr = HexUtil.toHexRange(2,4, arrayList).substring(0,4);
                                fieldLength = Integer.parseInt(fieldLengthStr);
                                break;
                            } catch (Exception e) {
                                // string conversion may fail while data is still being collected
                            }
                        }
                        return -2;
                    }

                case 4: // Data (length should be fieldLength + 5)
                    {
                        // Total size is the length field plus 5; with a field of 123 the frame
                        // ends at 128 bytes, and until then a delayed flush is armed.
                        if (length == fieldLength + 5) {
                            break;
                        }
                        // keep on collecting data, flush after a delay if nothing more arrives
                        flushReceiveBuffer(1);
                        return 0;
                    }

                case 5: // Verify BCC
                    {
                        int end = length -1;

                        // XOR of every byte before the last must equal the last. Example: 02 01 00
                        // 01 41 XOR to 0x43, so a final 0x43 returns 1 and any other value returns
                        // -1.
                        if (HexUtil.xorChecksum(arrayList, end) == arrayList[end]) {
                            return 1; // completed successful transmission
                        }
                        else {
                            flushReceiveBuffer(1);
                            return -1;
                        }
                    }

                case 6:
                    return -2;

                default:
                    continue;
            }

        }
        return -1;
    }


    // sends the collected data off to the handler, right away (0) or after a delay
    public void flushReceiveBuffer(int timerDelay) {
        // Copies the collected bytes now, so a delayed send carries what was held when it was
        // scheduled even if the buffer changes later.
        final int length = receivedLength;
        final byte[] data = new byte[length];
        Arrays.fill(data, (byte) 0);
        System.arraycopy(receiveBuffer, 0, data, 0, receivedLength);


        if (timerDelay == 0) {
            uiHandler.obtainMessage(2,
                    length, -1, data)
                    .sendToTarget();

            try {
                Arrays.fill(receiveBuffer, (byte) 0);
                receivedLength = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // If a flush is already pending, no new one is scheduled; the chunk handler cancels it
            // at the start of each chunk, so each new chunk rearms the delay for the current
            // length.
            if (timeoutTask == null) {
                timeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Takes the same lock as onCharacteristicChanged, so the buffer is not
                        // cleared halfway through a chunk being added.
                        synchronized (gattCallback) {
                            // a newer chunk has already taken over the buffer
                            if (timeoutTask != this) {
                                return;
                            }

                            uiHandler.obtainMessage(2,
                                    length, -1, data)
                                    .sendToTarget();

                            try {
                                Arrays.fill(receiveBuffer, (byte) 0);
                                receivedLength = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                };
                timeoutTimer = new Timer();
                timeoutTimer.schedule(timeoutTask, getDelayForLength(receivedLength));
            }
        }

    }

    /**
     * Stops both the task and its Timer thread; calling it with nothing pending does nothing.
     */
    public void cancelPendingFlush() {
        try {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;

                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are released properly.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Returns true once the connection attempt is started, not when it succeeds; the outcome
     * arrives in onConnectionStateChange.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            return false;
        }

        // Any previous GATT object is closed first, so only one is open and the callback only ever
        // serves bluetoothGatt.
        closeGatt();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);

        connectionState = 2;
        uiHandler.obtainMessage(1, connectionState,
                -1).sendToTarget();

        return true;
    }

    /**
     * Does nothing unless initialize() found an adapter and a GATT object is open.
     */
    public void disconnect() {
        if (bluetoothAdapter == null) {
            return;
        }

        if (bluetoothGatt == null) {
            return;
        }

        bluetoothGatt.disconnect();
        closeGatt();
    }

    /**
     * Returns false after posting a what=5 toast if the service or either characteristic is
     * missing; true means the notification descriptor write was issued, not that it was confirmed.
     */
    public boolean enableNotifications() {
        // notifyChar: Tx read
        // writeChar: Rx write, this is where the data gets sent

        gattService = bluetoothGatt.getService(serviceUuid);

        if (gattService == null) {
            Message msg;
            msg = uiHandler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString(HexUtil.toastKey, "Noti Error. Rx service not found!" +
                    "\nPlease restart after a while.");
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return false;
        }

        notifyChar = gattService.getCharacteristic(notifyCharUuid);

        if (notifyChar == null) {
            Message msg;
            msg = uiHandler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString(HexUtil.toastKey, "Tx charateristic not found!");
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return false;
        }

        writeChar = gattService.getCharacteristic(writeCharUuid);

        if (writeChar == null) {
            Message msg;
            msg = uiHandler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString(HexUtil.toastKey, "Rx charateristic not found!");
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return false;
        }

        // Enabling locally only affects this device; writing the descriptor asks the remote side
        // to start sending notifications.
        bluetoothGatt.setCharacteristicNotification(notifyChar, true);
        BluetoothGattDescriptor descriptor = notifyChar
                .getDescriptor(descriptorUuid);
        descriptor
                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);

        return true;

    }

    public synchronized int getConnectionState() {
        return connectionState;
    }

    /**
     * The manager is cached in a static field and reused, while the adapter is read again on every
     * call.
     */
    public boolean initialize() {
        /*
         * Get a reference to BluetoothAdapter through BluetoothManager.
         */
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) appContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }

        return true;
    }

    /**
     * Adds to the tail and tries to send at once; if a write is already pending, the data wait
     * their turn.
     */
    public synchronized void queueWrite(byte[] data) {
        writeQueue.offer(data);
        drainWriteQueue();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // make sure BluetoothGatt.close() is called so that resources are
        // cleaned up properly when the UI is disconnected from the Service.
        closeGatt();
        return super.onUnbind(intent);

    }
}
