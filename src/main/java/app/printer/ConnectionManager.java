/*
 * Manages one RFCOMM Bluetooth link through two worker threads. connect() starts a thread that
 * blocks on the socket connect; on success that thread passes the socket to connected(), which
 * starts a second thread that reads replies and writes outgoing bytes. State changes, received and
 * sent bytes, the device name and toast texts are all posted to the supplied Handler, told apart
 * by the message what code (1, 2, 3, 4, 5). The state field and both thread references change only
 * under the instance lock, and a thread reports failure only while it is still the current one, so
 * a replaced or cancelled thread ends silently.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class ConnectionManager {

    // Debugging
    private static final String logTag = "d";

    private static final UUID secureUuid =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final UUID insecureUuid =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    private final BluetoothAdapter adapter;
    private final Handler handler;

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state;
    /**
     * Static, so every instance shares one delay; the reader thread sleeps this long after its
     * first read so more of the reply can arrive, and failure, loss and stop() put it back to 250.
     */
    private static int readDelayMs = 250;

    public ConnectionManager(Context context, Handler handler) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = 0;
        this.handler = handler;
    }

    /**
     * Posts what=1 with the new state in arg1, so the UI sees every transition in order.
     */
    private synchronized void setState(int state) {
        this.state = state;

        handler.obtainMessage(1, state, -1).sendToTarget();
    }


    /**
     * Called from the connecting thread while it holds the manager lock; the synchronized calls
     * below reenter that lock.
     */
    private void connectionFailed() {

        // Send a failure message back to the Activity
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString(HexUtil.toastKey, "Unable to connect device");
        msg.setData(bundle);
        handler.sendMessage(msg);

        // State 4 survives the call below: resetState only calls setState(1) for arguments other
        // than 1, so here it just cancels the threads.
        setState(4);
        setReadDelay(250);
        resetState(1);
    }

    private void connectionLost() {
        // Send a failure message back to the Activity
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString(HexUtil.toastKey, "Device connection was lost");
        msg.setData(bundle);
        handler.sendMessage(msg);

        // As in connectionFailed, state 5 stays after resetState(1) cancels the threads.
        setState(5);
        setReadDelay(250);
        resetState(1);
    }


    /**
     * Callers get state 2 at once; success or failure arrives later through handler messages from
     * the worker threads.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Only an attempt in progress (state 2) is cancelled here; cancelling closes its socket,
        // so its blocking connect() throws and it ends without reporting because it is no longer
        // current.
        if (state == 2) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to connect with the given device
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(2);
    }

    /**
     * Runs on the connecting thread, which has already cleared connectThread, so the check below
     * does not close the socket being handed over.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device, final String socketType) {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }


        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }



        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();

        // State 3 is set before the device-name message, so the UI sees the state change first.
        setState(3);

        // Send the name of the connected device back to the UI Activity
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString(HexUtil.deviceNameKey, device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getReadDelay() {
        return readDelayMs;
    }

    public synchronized void setReadDelay(int delay) {
        readDelayMs = delay;
    }

    /**
     * Cancels both threads; an argument of 1 keeps the current state, and any other value sets
     * state 1.
     */
    public synchronized void resetState(int nextState)
    {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (nextState != 1) {
            setState(1);
        }
    }
    /**
     * Unlike resetState, always ends in state 0 and restores the 250 ms read delay.
     */
    public synchronized void stop() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(0);
        setReadDelay(250);
    }

    /**
     * Drops the data silently unless state is 3; the thread reference is read under the lock and
     * the write runs outside it, so a blocking socket write does not hold up connect(), stop() or
     * getState().
     */
    public void write(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (state != 3) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }
    /**
     * Owns one connection attempt; the socket is created in the constructor and connected in
     * run().
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private String securityType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            BluetoothSocket tmp = null;
            // The label goes into the thread name and into every log line of this attempt.
            securityType = secure ? "Secure" : "Insecure";

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(
                            secureUuid);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(
                            insecureUuid);
                }
            } catch (IOException e) {
                Log.e(logTag, "Socket Type: " + securityType +
                        "create() failed", e);
            }
            socket = tmp;
        }

        /**
         * Runs once per attempt: either reports failure, or clears itself and calls connected().
         */
        public void run() {
            setName("ConnectThread" + securityType);

            // Always cancel discovery because it will slow down a connection
            adapter.cancelDiscovery();

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
            } catch (IOException e) {
                // Close the socket
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e(logTag, "unable to close() " + securityType +
                            " socket during connection failure", e2);
                }
                // cancel() also lands in this catch by closing the socket, so the failure is only
                // reported if this thread is still the current attempt.
                synchronized (ConnectionManager.this) {
                    if (connectThread == this) {
                        connectionFailed();
                    }
                }
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (ConnectionManager.this) {
                connectThread = null;
            }

            // Start the connected thread
            connected(socket, device, securityType);
        }

        /**
         * Closing the socket is the only way to stop run(), because it makes the blocking
         * connect() throw.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(logTag, "close() of connect " + securityType + " socket failed", e);

            }
        }
    }


    /**
     * Reads replies and writes commands on a connected socket until a read fails.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inStream;
        private final OutputStream outStream;


        public ConnectedThread(BluetoothSocket socket, String socketType) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();

            } catch (IOException e) {
                Log.e(logTag, "temp sockets not created", e);
            }

            inStream = tmpIn;
            outStream = tmpOut;
        }

        /**
         * Each pass takes the first chunk, waits getReadDelay() ms, then adds whatever is already
         * buffered without blocking. Example: 10 bytes arrive, after 250 ms available() is 30, so
         * x11 = min(30, 4096 - 10) = 30 and arg1 = 40.
         */
        public void run() {
            byte[] buffer = new byte[4096];
            byte[] tempBuffer = new byte[4096];
            int bytes = 0;
            int x11 = 0;

            while (true) {
                try {
                    // Read from the InputStream, this is where the response from the remote device arrives
                    bytes = inStream.read(tempBuffer);
                    // A read of -1 at end of stream is not skipped here; the arraycopy below
                    // throws on the negative length and the catch reports the loss.
                    if (bytes == 0) {
                        continue;
                    }
                    SystemClock.sleep(getReadDelay());
                    // reset the buffer, and then reuse it
                    Arrays.fill(buffer, (byte)0);
                    System.arraycopy(tempBuffer, 0, buffer, 0, bytes);
                    // read whatever else has arrived in the meantime after the first part
                    x11 = Math.min(inStream.available(), buffer.length - bytes);
                    bytes += inStream.read(buffer, bytes, x11);
                    // Send the obtained bytes to the UI Activity
                    handler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, buffer.length))
                            .sendToTarget();



                } catch (Exception e) {

                    // cancel() closes the socket, which makes read() throw, so only the
                    // still-current thread reports a lost link.
                    synchronized (ConnectionManager.this) {
                        if (connectedThread == this) {
                            connectionLost();
                        }
                    }

                    break;
                }
            }
        }
        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer) {
            try {

                new String(buffer);

                outStream.write(buffer);

                // Share the sent message back to the UI Activity
                handler.obtainMessage(3, -1, -1, buffer)
                        .sendToTarget();

            } catch (IOException e) {
                Log.e(logTag, "Exception during write", e);
            }
        }

        /**
         * Closing the socket makes the blocking read in run() throw, which ends the loop.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(logTag, "close() of connect socket failed", e);
            }
        }
    }
}
