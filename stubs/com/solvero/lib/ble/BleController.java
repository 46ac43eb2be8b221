// Stand-in for the BLE printer/reader SDK's controller (vendor SDK, not served). It drives a GATT
// link with the platform API: connect(address) opens GATT, discovers services, enables
// notifications on the notify characteristic (via the descriptor), and reports state 2; data the
// device notifies goes to onBytesReceived; write() sends in packet-size chunks to the write
// characteristic. It also sends the SDK's broadcasts
// com.example.bluetooth.le.ACTION_GATT_CONNECTED / ACTION_GATT_DISCONNECTED.
package com.solvero.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.UUID;

import app.bleinterface.ResultListener;

public class BleController {
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    // Module/protocol code chosen by the application (configure()).
    private static int moduleType;

    private final Context context;
    private final ResultListener listener;
    private int packetSize = 20;
    private UUID descriptorUuid;
    private UUID writeUuid;
    private UUID notifyUuid;
    private UUID serviceUuid;
    private UUID readUuid;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private int state = STATE_DISCONNECTED;

    public BleController(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static synchronized void configure(int type) {
        moduleType = type;
    }

    public static synchronized int getModuleType() {
        return moduleType;
    }

    public void setPacketSize(int size) {
        this.packetSize = Math.max(1, size);
    }

    public void setUuids(UUID descriptor, UUID write, UUID notify, UUID service, UUID read) {
        this.descriptorUuid = descriptor;
        this.writeUuid = write;
        this.notifyUuid = notify;
        this.serviceUuid = service;
        this.readUuid = read;
    }

    public synchronized int getState() {
        return state;
    }

    /** Opens a GATT link to the device with this address. */
    public synchronized boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        closeGatt();
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            setState(STATE_CONNECTING);
            gatt = device.connectGatt(context, false, gattCallback);
            return gatt != null;
        } catch (SecurityException e) {
            setState(STATE_DISCONNECTED);
            return false;
        }
    }

    /** Writes data to the write characteristic in packet-size chunks; false when not connected. */
    public boolean write(byte[] data) {
        BluetoothGatt g;
        BluetoothGattCharacteristic c;
        synchronized (this) {
            g = gatt;
            c = writeChar;
            if (state != STATE_CONNECTED || g == null || c == null || data == null) {
                return false;
            }
        }
        try {
            for (int off = 0; off < data.length; off += packetSize) {
                c.setValue(Arrays.copyOfRange(data, off, Math.min(data.length, off + packetSize)));
                if (!g.writeCharacteristic(c)) {
                    return false;
                }
            }
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public synchronized void disconnect() {
        boolean wasOpen = gatt != null;
        closeGatt();
        if (wasOpen) {
            setState(STATE_DISCONNECTED);
        }
    }

    private void closeGatt() {
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException ignored) {
            }
        }
        gatt = null;
        writeChar = null;
    }

    private void setState(int newState) {
        int old;
        synchronized (this) {
            old = state;
            state = newState;
        }
        if (old != newState && listener != null) {
            listener.onStateChanged(newState);
        }
        if (newState == STATE_CONNECTED) {
            context.sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
        } else if (newState == STATE_DISCONNECTED && old != STATE_DISCONNECTED) {
            context.sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    synchronized (BleController.this) {
                        if (gatt == g) {
                            closeGatt();
                        }
                    }
                    setState(STATE_DISCONNECTED);
                }
            } catch (SecurityException e) {
                setState(STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = serviceUuid == null ? null : g.getService(serviceUuid);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = notifyUuid == null ? null : service.getCharacteristic(notifyUuid);
            BluetoothGattCharacteristic write = writeUuid == null ? null : service.getCharacteristic(writeUuid);
            if (write == null) {
                disconnect();
                return;
            }
            try {
                if (notify != null) {
                    g.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor d = descriptorUuid == null ? null : notify.getDescriptor(descriptorUuid);
                    if (d != null) {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(d);
                    }
                }
            } catch (SecurityException e) {
                disconnect();
                return;
            }
            synchronized (BleController.this) {
                writeChar = write;
            }
            setState(STATE_CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0 && listener != null) {
                listener.onBytesReceived(value.clone());
            }
        }
    };
}
