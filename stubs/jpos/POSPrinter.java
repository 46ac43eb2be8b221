// Stand-in for the receipt printer SDK's JavaPOS POSPrinter control with its Android constructor
// (vendor SDK, not served). open() looks the logical name up in the SDK's configuration
// (BXLConfigLoader), claim() connects to the configured Bluetooth printer over SPP,
// setDeviceEnabled(true) initialises it (ESC @), printNormal sends the text (EUC-KR) and
// printBitmap sends the picture as an ESC/POS raster image (GS v 0). JavaPOS state rules apply:
// a closed, unclaimed or disabled device raises JposException.
package jpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenvilia.config.editor.BXLConfigLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import jpos.config.JposEntry;

public class POSPrinter {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Dots per receipt line of the printers this app configures (58 mm head).
    private static final int REC_LINE_WIDTH_DOTS = 384;

    private final Context context;
    private JposEntry entry;
    private BluetoothSocket socket;
    private OutputStream out;
    private boolean enabled;

    public POSPrinter(Context context) {
        this.context = context;
    }

    public synchronized void open(String logicalName) throws JposException {
        if (entry != null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Already open");
        }
        BXLConfigLoader loader = new BXLConfigLoader(context);
        loader.openFile();
        JposEntry found = loader.getEntry(logicalName);
        if (found == null) {
            throw new JposException(JposConst.JPOS_E_NOEXIST, "No device named " + logicalName);
        }
        entry = found;
    }

    public synchronized void claim(int timeout) throws JposException {
        checkOpen();
        if (socket != null) {
            return;
        }
        Object bus = entry.getPropertyValue(BXLConfigLoader.PROP_DEVICE_BUS);
        if (!String.valueOf(BXLConfigLoader.DEVICE_BUS_BLUETOOTH).equals(bus)) {
            throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Unsupported device bus " + bus);
        }
        String address = (String) entry.getPropertyValue(BXLConfigLoader.PROP_ADDRESS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new JposException(JposConst.JPOS_E_NOHARDWARE, "No Bluetooth device " + address);
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            socket = s;
            out = s.getOutputStream();
        } catch (IOException | SecurityException e) {
            closeSocket();
            throw new JposException(JposConst.JPOS_E_OFFLINE, "Cannot connect to " + address, e);
        }
    }

    public synchronized void setDeviceEnabled(boolean enable) throws JposException {
        checkClaimed();
        if (enable && !enabled) {
            send(new byte[]{0x1B, 0x40});
        }
        enabled = enable;
    }

    public synchronized boolean getDeviceEnabled() {
        return enabled;
    }

    public synchronized int getRecLineWidth() throws JposException {
        checkOpen();
        return REC_LINE_WIDTH_DOTS;
    }

    public synchronized void printNormal(int station, String data) throws JposException {
        checkEnabled();
        checkStation(station);
        if (data == null) {
            return;
        }
        send(data.getBytes(Charset.forName("EUC-KR")));
    }

    /**
     * Prints the bitmap scaled down to width dots when wider; alignment is PTR_BM_LEFT, _CENTER,
     * _RIGHT or a dot offset.
     */
    public synchronized void printBitmap(int station, Bitmap bitmap, int width, int alignment) throws JposException {
        checkEnabled();
        // The app passes the signature with a station packed as four bytes (kind, brightness, 0, 0):
        // that prints on the receipt station too.
        if ((station >>> 24) == 0) {
            checkStation(station);
        }
        if (bitmap == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "No bitmap");
        }
        int maxWidth = Math.min(width > 0 ? width : REC_LINE_WIDTH_DOTS, REC_LINE_WIDTH_DOTS);
        Bitmap src = bitmap;
        if (src.getWidth() > maxWidth) {
            int h = Math.max(1, src.getHeight() * maxWidth / src.getWidth());
            src = Bitmap.createScaledBitmap(bitmap, maxWidth, h, true);
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int offset;
        if (alignment == POSPrinterConst.PTR_BM_CENTER) {
            offset = (REC_LINE_WIDTH_DOTS - w) / 2;
        } else if (alignment == POSPrinterConst.PTR_BM_RIGHT) {
            offset = REC_LINE_WIDTH_DOTS - w;
        } else if (alignment >= 0) {
            offset = Math.min(alignment, REC_LINE_WIDTH_DOTS - w);
        } else {
            offset = 0;
        }
        int rowDots = offset + w;
        int bytesPerRow = (rowDots + 7) / 8;
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        img.write(0x1D);
        img.write('v');
        img.write('0');
        img.write(0);
        img.write(bytesPerRow & 0xFF);
        img.write((bytesPerRow >> 8) & 0xFF);
        img.write(h & 0xFF);
        img.write((h >> 8) & 0xFF);
        byte[] row = new byte[bytesPerRow];
        for (int y = 0; y < h; y++) {
            java.util.Arrays.fill(row, (byte) 0);
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && lum < 128) {
                    int dot = offset + x;
                    row[dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
            img.write(row, 0, row.length);
        }
        send(img.toByteArray());
    }

    public synchronized void release() throws JposException {
        checkClaimed();
        enabled = false;
        closeSocket();
    }

    public synchronized void close() throws JposException {
        checkOpen();
        enabled = false;
        closeSocket();
        entry = null;
    }

    private void send(byte[] data) throws JposException {
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new JposException(JposConst.JPOS_E_OFFLINE, "Write failed", e);
        }
    }

    private void checkOpen() throws JposException {
        if (entry == null) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        }
    }

    private void checkClaimed() throws JposException {
        checkOpen();
        if (socket == null) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }
    }

    private void checkEnabled() throws JposException {
        checkClaimed();
        if (!enabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }
    }

    private static void checkStation(int station) throws JposException {
        if (station != POSPrinterConst.PTR_S_RECEIPT) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Only the receipt station is supported");
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }
}
