package app.card.session;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Test-side serial line to a card reader (ReaderDeviceFake): a pseudo-terminal whose device end is
 * linked under /dev, where the app's port scan looks. Java cannot make a pseudo-terminal, so
 * python3's pty module makes it and copies bytes between it and this process; the reader answers
 * what the app writes, and sends nothing unasked. The line is cut after LIFETIME_SECONDS, which
 * ends a read that would otherwise block for ever.
 */
public final class PtyReaderLine implements Closeable {
    private static final int LIFETIME_SECONDS = 30;
    private static final String BRIDGE = String.join("\n",
            "import os, pty, select, sys, tty",
            "m, s = pty.openpty()",
            "tty.setraw(s)",
            "os.symlink(os.ttyname(s), sys.argv[1])",
            "try:",
            "    while True:",
            "        r = select.select([m, 0], [], [])[0]",
            "        if m in r:",
            "            os.write(1, os.read(m, 4096))",
            "        if 0 in r:",
            "            d = os.read(0, 4096)",
            "            if not d:",
            "                break",
            "            os.write(m, d)",
            "finally:",
            "    os.unlink(sys.argv[1])");

    public final String path;
    private final Process bridge;

    /** Links the line at path (for example /dev/ttyACM9) with a reader that answers, or a silent one. */
    public PtyReaderLine(String path, boolean silent) throws Exception {
        this.path = path;
        new File(path).delete();
        bridge = new ProcessBuilder("python3", "-c", BRIDGE, path).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ReaderDeviceFake reader = new ReaderDeviceFake(silent);
        Thread pump = new Thread(() -> {
            byte[] buf = new byte[4096];
            try (InputStream fromApp = bridge.getInputStream(); OutputStream toApp = bridge.getOutputStream()) {
                for (int n; (n = fromApp.read(buf)) > 0; ) {
                    for (byte[] chunk : reader.write(Arrays.copyOf(buf, n))) {
                        toApp.write(chunk);
                    }
                    toApp.flush();
                }
            } catch (Exception ignored) {
            }
        }, "pty-reader");
        pump.setDaemon(true);
        pump.start();
        Thread cut = new Thread(() -> {
            try {
                if (!bridge.waitFor(LIFETIME_SECONDS, TimeUnit.SECONDS)) bridge.destroy();
            } catch (InterruptedException ignored) {
            }
        }, "pty-cut");
        cut.setDaemon(true);
        cut.start();
        for (int i = 0; i < 100 && !new File(path).exists(); i++) {
            Thread.sleep(50);
        }
        if (!new File(path).exists()) {
            throw new IllegalStateException("no pseudo-terminal at " + path);
        }
    }

    @Override
    public void close() {
        try {
            bridge.getOutputStream().close();
            bridge.waitFor();
        } catch (Exception ignored) {
        }
        bridge.destroy();
        new File(path).delete();
    }
}
