package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;


/**
 * Classic Bluetooth (SPP) link to a reader or receipt printer, shared by the whole process.
 * The connection itself runs in app.printer.ConnectionManager, which reports to the handler given
 * to connect(): what 1 state change (arg1 = state), 2 data read (arg1 = length, obj = bytes),
 * 3 data written, 4 device name, 5 toast text.
 * States: 0 none, 1 listen, 2 connecting, 3 connected, 4 connect failed, 5 connection lost.
 * Mode 1 makes the printer code show toasts when not connected.
 */
public class BluetoothLink {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static ConnectionManager manager;
    private static int forcedState = -1;
    private static int mode = 0;
    private static int readerType = 0;

    private final Context context;
    private Handler handler;
    private boolean secure = true;

    public BluetoothLink(Context context) {
        this(context, null);
    }

    public BluetoothLink(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** Current link state. */
    public static synchronized int getState() {
        if (forcedState >= 0) {
            return forcedState;
        }
        return manager == null ? STATE_NONE : manager.getState();
    }

    /** Marks the link state; 0 drops an open connection. */
    public static synchronized void setState(int state) {
        if (state == STATE_NONE && manager != null) {
            manager.stop();
            forcedState = -1;
            return;
        }
        forcedState = state;
    }

    public static synchronized int getMode() {
        return mode;
    }

    public static synchronized void setMode(int newMode) {
        mode = newMode;
    }

    public static synchronized int getReaderType() {
        return readerType;
    }

    /** Sends length bytes of data over the open link (nothing when not connected). */
    public static void send(byte[] data, int length) {
        ConnectionManager m;
        synchronized (BluetoothLink.class) {
            m = manager;
        }
        if (m == null || data == null || length <= 0) {
            return;
        }
        byte[] out = new byte[Math.min(length, data.length)];
        System.arraycopy(data, 0, out, 0, out.length);
        m.write(out);
    }

    /** Prepares the link: no connection is open until connect(). */
    public void start() {
        synchronized (BluetoothLink.class) {
            if (manager != null) {
                manager.stop();
            }
            forcedState = -1;
        }
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Connects to the device with this address, or to the bonded device with this name. A
     * non-zero type asks for a secure (authenticated) RFCOMM link.
     */
    public void connect(String addressOrName, int type, Handler handler) {
        this.handler = handler;
        this.secure = type != 0;
        synchronized (BluetoothLink.class) {
            readerType = type;
        }
        BluetoothDevice device = findDevice(addressOrName);
        if (device == null) {
            if (handler != null) {
                handler.obtainMessage(1, 4, -1).sendToTarget();
            }
            return;
        }
        connect(device);
    }

    public void connect(BluetoothDevice device) {
        Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        synchronized (BluetoothLink.class) {
            if (manager != null) {
                manager.stop();
            }
            forcedState = -1;
            manager = new ConnectionManager(context, h);
            manager.connect(device, secure);
        }
    }

    public void write(byte[] data) {
        send(data, data == null ? 0 : data.length);
    }

    public void write(byte[] data, int length) {
        send(data, length);
    }

    /** Closes the link (the argument names the device/model the caller is leaving). */
    public void disconnect(int modelCode) {
        stopLink();
    }

    public void disconnect(String address) {
        stopLink();
    }

    private static void stopLink() {
        synchronized (BluetoothLink.class) {
            if (manager != null) {
                manager.stop();
            }
            forcedState = -1;
        }
    }

    private static BluetoothDevice findDevice(String addressOrName) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || addressOrName == null) {
            return null;
        }
        if (BluetoothAdapter.checkBluetoothAddress(addressOrName)) {
            return adapter.getRemoteDevice(addressOrName);
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    if (addressOrName.equals(d.getName())) {
                        return d;
                    }
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }
}
