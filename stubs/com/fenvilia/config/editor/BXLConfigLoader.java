// Stand-in for the receipt printer SDK's configuration loader (vendor SDK, not served). It keeps
// the configured printers in a file of the app (files/jpos_config.txt), one entry per line:
// logicalName TAB category TAB productName TAB bus TAB address.
package com.fenvilia.config.editor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

public class BXLConfigLoader {
    public static final int DEVICE_BUS_BLUETOOTH = 0;
    public static final int DEVICE_BUS_ETHERNET = 1;
    public static final int DEVICE_BUS_USB = 2;
    public static final int DEVICE_CATEGORY_POS_PRINTER = 2;

    public static final String PROP_CATEGORY = "deviceCategory";
    public static final String PROP_PRODUCT_NAME = "productName";
    public static final String PROP_DEVICE_BUS = "deviceBus";
    public static final String PROP_ADDRESS = "address";

    private static final String FILE_NAME = "jpos_config.txt";

    private final File file;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public BXLConfigLoader(Context context) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    /** Reads the configuration file; fails when there is none or it cannot be read. */
    public void openFile() throws JposException {
        if (!file.isFile()) {
            throw new JposException(JposConst.JPOS_E_NOEXIST, "No configuration file: " + file);
        }
        entries.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length == 5) {
                    entries.put(f[0], new Entry(f[0], Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), f[4]));
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Cannot read " + file, e);
        }
    }

    /** Starts an empty configuration (written by saveFile). */
    public void newFile() {
        entries.clear();
    }

    public List<JposEntry> getEntries() {
        return new ArrayList<>(entries.values());
    }

    public JposEntry getEntry(String logicalName) {
        return entries.get(logicalName);
    }

    public boolean removeEntry(String logicalName) {
        return entries.remove(logicalName) != null;
    }

    public JposEntry addEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        if (logicalName == null || logicalName.length() == 0 || logicalName.contains("\t")) {
            throw new IllegalArgumentException("logicalName");
        }
        if (entries.containsKey(logicalName)) {
            throw new IllegalArgumentException("Entry exists: " + logicalName);
        }
        Entry e = new Entry(logicalName, deviceCategory, productName == null ? "" : productName, deviceBus, address == null ? "" : address);
        entries.put(logicalName, e);
        return e;
    }

    public void saveFile() throws JposException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Entry e : entries.values()) {
                out.write(e.logicalName + "\t" + e.category + "\t" + e.productName + "\t" + e.bus + "\t" + e.address + "\n");
            }
        } catch (IOException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Cannot write " + file, e);
        }
    }

    private static final class Entry implements JposEntry {
        final String logicalName;
        final int category;
        final String productName;
        final int bus;
        final String address;

        Entry(String logicalName, int category, String productName, int bus, String address) {
            this.logicalName = logicalName;
            this.category = category;
            this.productName = productName;
            this.bus = bus;
            this.address = address;
        }

        @Override
        public String getLogicalName() {
            return logicalName;
        }

        @Override
        public Object getPropertyValue(String name) {
            switch (name) {
                case LOGICAL_NAME_PROP_NAME:
                    return logicalName;
                case PROP_CATEGORY:
                    return String.valueOf(category);
                case PROP_PRODUCT_NAME:
                    return productName;
                case PROP_DEVICE_BUS:
                    return String.valueOf(bus);
                case PROP_ADDRESS:
                    return address;
                default:
                    return null;
            }
        }
    }
}
