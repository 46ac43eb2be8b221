package printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import bluetooth.BluetoothCallback;

/**
 * Classic Bluetooth (SPP) connection to a reader/printer that reports through a
 * bluetooth.BluetoothCallback: onConnected, onDataReceived for every chunk read, onDisconnected.
 * One instance per process; getInstance replaces the callback.
 */
public class PrinterConnector {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_ADAPTER = -1;
    public static final int RESULT_CONNECT_FAILED = -2;
    public static final int RESULT_NO_DEVICE = -3;

    private static PrinterConnector instance;

    private final Context context;
    private BluetoothCallback callback;
    private BluetoothSocket socket;
    private OutputStream output;
    private Thread readThread;

    private PrinterConnector(Context context) {
        this.context = context;
    }

    public static synchronized PrinterConnector getInstance(Context context, BluetoothCallback callback) {
        if (instance == null) {
            instance = new PrinterConnector(context);
        }
        instance.callback = callback;
        return instance;
    }

    /**
     * Connects to the device with this address (blocking). Returns RESULT_OK when connected,
     * otherwise a negative RESULT_* code.
     */
    public int requestValue(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return RESULT_NO_ADAPTER;
        }
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return RESULT_NO_DEVICE;
        }
        disconnect();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothSocket s;
        try {
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException ignored) {
            }
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            try {
                s.connect();
            } catch (IOException | SecurityException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        } catch (IOException | SecurityException e) {
            return RESULT_CONNECT_FAILED;
        }
        InputStream in;
        synchronized (this) {
            socket = s;
            try {
                output = s.getOutputStream();
                in = s.getInputStream();
            } catch (IOException e) {
                closeQuietly();
                return RESULT_CONNECT_FAILED;
            }
            readThread = new Thread(() -> readLoop(s, in), "printer-connector-read");
            readThread.start();
        }
        BluetoothCallback cb = callback;
        if (cb != null) {
            cb.onConnected();
        }
        return RESULT_OK;
    }

    private void readLoop(BluetoothSocket s, InputStream in) {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                BluetoothCallback cb = callback;
                if (n > 0 && cb != null) {
                    cb.onDataReceived(Arrays.copyOf(buffer, n));
                }
            }
        } catch (IOException ignored) {
            // socket closed or link lost
        }
        boolean wasCurrent;
        synchronized (this) {
            wasCurrent = socket == s;
            if (wasCurrent) {
                closeQuietly();
            }
        }
        BluetoothCallback cb = callback;
        if (wasCurrent && cb != null) {
            cb.onDisconnected();
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /** Writes the bytes to the open connection; false when not connected or the write fails. */
    public boolean write(byte[] data) {
        OutputStream out;
        synchronized (this) {
            out = output;
        }
        if (out == null || data == null) {
            return false;
        }
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void disconnect() {
        boolean had;
        synchronized (this) {
            had = socket != null;
            closeQuietly();
        }
        BluetoothCallback cb = callback;
        if (had && cb != null) {
            cb.onDisconnected();
        }
    }

    private void closeQuietly() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        output = null;
        readThread = null;
    }
}
