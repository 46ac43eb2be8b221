/*
 * Finds candidate serial device nodes under /dev by matching absolute paths against a fixed list
 * of prefixes. getFamilies builds the prefix list once per scanner. Each DeviceFamily lists and
 * caches its own matches on first request, and listDevicePaths gathers the absolute paths of every
 * family in list order. A path can match more than one prefix, such as /dev/ttySs0 under both
 * /dev/ttyS and /dev/ttySs, so the returned array may hold the same path twice.
 */
package app.serial;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Vector;

public class PortScanner {
    private Vector families = null;

    public static class DeviceFamily {
        Vector devices = null;
        private final String driverName;
        private final String devicePrefix;

        public DeviceFamily(String driverName, String devicePrefix) {
            this.driverName = driverName;
            this.devicePrefix = devicePrefix;
        }

        /**
         * Scans /dev only on the first call; later calls return the same cached Vector, so a
         * device added afterwards is seen only by a new PortScanner. Subdirectories are skipped
         * and prefix matching is case-sensitive.
         */
        public Vector listDevices() throws IOException {
            if (this.devices == null) {
                this.devices = new Vector();
                // The java.nio.file directory stream is available on Android only from API level
                // 26; older devices fall back to File.listFiles, which yields null when /dev
                // cannot be listed.
                if (Build.VERSION.SDK_INT >= 26) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get("/dev"))) {
                        for (Path path : stream) {
                            if (!path.toFile().isDirectory() && path.toAbsolutePath().toString().startsWith(this.devicePrefix)) {
                                this.devices.add(path.toFile());
                            }
                        }
                    }
                } else {
                    File[] files = new File("/dev").listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (!file.isDirectory() && file.getAbsolutePath().startsWith(this.devicePrefix)) {
                                this.devices.add(file);
                            }
                        }
                    }
                }
            }
            return this.devices;
        }
    }

    public String[] listDevicePaths() {
        Vector serialDevicePaths = new Vector();
        // An IOException from any family ends the scan early, and the paths gathered so far are
        // still returned.
        try {
            Iterator it = getFamilies().iterator();
            while (it.hasNext()) {
                Iterator deviceIterator = ((DeviceFamily) it.next()).listDevices().iterator();
                while (deviceIterator.hasNext()) {
                    File f = (File) deviceIterator.next();
                    serialDevicePaths.add(f.getAbsolutePath());
                }
            }
        } catch (IOException e) {
        }
        return (String[]) serialDevicePaths.toArray(new String[0]);
    }

    Vector getFamilies() {
        if (this.families == null) {
            this.families = new Vector();
            this.families.add(new DeviceFamily("rfcomm", "/dev/rfcomm"));
            this.families.add(new DeviceFamily("g_serial", "/dev/ttyGS"));
            this.families.add(new DeviceFamily("usbserial", "/dev/ttyUSB"));
            this.families.add(new DeviceFamily("acm", "/dev/ttyACM"));
            this.families.add(new DeviceFamily("hso", "/dev/ttyHS"));
            this.families.add(new DeviceFamily("serial", "/dev/ttyS"));
            this.families.add(new DeviceFamily("serial", "/dev/ttySs"));
            this.families.add(new DeviceFamily("serial", "/dev/ttysWK"));
            this.families.add(new DeviceFamily("fiq-debugger", "/dev/ttyFIQ"));
        }
        return this.families;
    }
}
