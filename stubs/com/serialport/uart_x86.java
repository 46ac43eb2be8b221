// Stand-in for the tty serial-port library com.serialport.uart_x86 (a vendor JNI wrapper, not
// served): opens a /dev tty node (or any character device / file path) for reading and writing.
// setConfig keeps the line settings and open() applies them with stty when the node is a tty and
// stty is present. The streams it hands out may be closed by the caller without closing the port.
// A read returns what is waiting on the line, or nothing (0) once READ_WAIT_MS pass with no data;
// it never blocks until a byte comes.
package com.serialport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class uart_x86 {

    private static final long READ_WAIT_MS = 50;

    private final String path;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int flowControl = 0;
    private int parity = 0;

    private RandomAccessFile file;
    private FileInputStream in;
    private FileOutputStream out;

    public uart_x86(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** Line settings: baud rate, data bits (5-8), stop bits (1/2), flow control (0 none, 1 RTS/CTS), parity (0 none, 1 odd, 2 even). */
    public void setConfig(int baudRate, int dataBits, int stopBits, int flowControl, int parity) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.flowControl = flowControl;
        this.parity = parity;
    }

    /** Opens the node for reading and writing; false when it cannot be opened. */
    public synchronized boolean open() {
        if (file != null) {
            return true;
        }
        File node = new File(path);
        if (!node.exists() || !node.canRead() || !node.canWrite()) {
            return false;
        }
        try {
            applyLineSettings();
            file = new RandomAccessFile(node, "rw");
            FileDescriptor fd = file.getFD();
            in = new FileInputStream(fd);
            out = new FileOutputStream(fd);
            return true;
        } catch (IOException e) {
            close(-1);
            return false;
        }
    }

    /** Closes the port. The argument is the caller's reason code and is not used for the close. */
    public synchronized void close(int reason) {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException ignored) {
        }
        file = null;
        in = null;
        out = null;
    }

    public synchronized InputStream getInputStream() throws IOException {
        if (in == null) {
            throw new IOException("port not open: " + path);
        }
        return new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                long end = System.currentTimeMillis() + READ_WAIT_MS;
                int ready;
                while ((ready = in.available()) <= 0 && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                }
                return ready <= 0 ? 0 : in.read(b, off, Math.min(ready, len));
            }

            @Override
            public void close() {
                // the port stays open
            }
        };
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (out == null) {
            throw new IOException("port not open: " + path);
        }
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };
    }

    private void applyLineSettings() {
        if (!path.startsWith("/dev/tty")) {
            return;
        }
        String[] cmd = {
                "stty", "-F", path, String.valueOf(baudRate), "raw", "-echo",
                "cs" + dataBits,
                stopBits == 2 ? "cstopb" : "-cstopb",
                parity == 0 ? "-parenb" : "parenb",
                parity == 1 ? "parodd" : "-parodd",
                flowControl == 1 ? "crtscts" : "-crtscts"
        };
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getInputStream().close();
            p.waitFor();
        } catch (Exception ignored) {
            // no stty on this system: the node keeps its current settings
        }
    }
}
