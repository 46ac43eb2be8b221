package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.PosPacket;
import kr.co.welbenia.andagent.scr.util.Util;

/**
 * Reader settings saved by a passed integrity check (Util.setIntegrityResult, as the integrity
 * screen calls it) and read back through DeviceConfig / ReaderConfig.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A reader as the integrity check reports it, with how it is attached. */
    private static PosPacket reader(String name, int connectType, String port) {
        PosPacket p = new PosPacket();
        p.itemName = name;
        p.issuerCode = "KEY0000000000001";
        p.cardKind = "0100";
        p.installment = "02";
        p.count = connectType;
        p.version = 1;
        p.pageIndex = 0x1234;
        p.pageSize = 0x5678;
        p.uniqueKey = "USB-SN-1";
        p.sequenceNo = "/dev/bus/usb/001/002";
        p.tag = "00:11:22:33:44:55";
        p.timeout = 115200;
        p.bankName = port;
        return p;
    }

    private void attach(int vendorId, int productId, String serial) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "reader", "1.0", new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    @Test
    public void passedCheckSavesTheReaderAndUsbConnectionNeedsTheDevice() {
        Util.setIntegrityResult(context, true, reader("SER0000001", 0, ""), 0);

        ReaderConfig info = new ReaderConfig(context, 0);
        assertEquals("SER0000001", info.name);
        assertEquals("KEY0000000000001", info.serial);
        assertEquals("0100", info.swVersion);
        assertEquals("02", info.fwVersion);
        assertEquals(0, info.connectType);
        assertEquals(1, ReaderConfig.getReaderType(context, 0));

        DeviceConfig device = new DeviceConfig(context, 0);
        assertEquals(0x1234, device.vendorId);
        assertEquals(0x5678, device.productId);
        assertEquals("USB-SN-1", device.uniqueKey);
        assertEquals("/dev/bus/usb/001/002", device.deviceName);
        assertEquals("00:11:22:33:44:55", device.address);
        assertEquals(115200, device.baudRate);

        // USB reader: the saved flag counts only while a device with its ids and serial is attached
        assertFalse(DeviceConfig.isDeviceConnected(context));
        attach(0x1234, 0x5678, "OTHER-SN");
        assertFalse(DeviceConfig.isDeviceConnected(context));
        attach(0x1234, 0x5678, "USB-SN-1");
        assertTrue(DeviceConfig.isDeviceConnected(context));

        // a failed check changes nothing
        Util.setIntegrityResult(context, false, reader("SER0000009", 0, ""), 0);
        assertEquals("SER0000001", new ReaderConfig(context, 0).name);
    }

    @Test
    public void signPadSettingsAndMultiPadMode() {
        DeviceConfig pad = new DeviceConfig();
        pad.baudRate = 57600;
        pad.connectType = 1;
        pad.serialDeviceName = "/dev/ttyS2";
        pad.vendorId = 0x0403;
        pad.productId = 0x6001;
        pad.uniqueKey = null;
        pad.saveSignPadSettings(context);
        DeviceConfig.setConnectionState(context, 1, 0, true);

        SignPadConfig saved = new SignPadConfig(context);
        assertEquals(57600, saved.baudRate);
        assertEquals(1, saved.connectType);
        assertEquals(0x0403, saved.vendorId);
        assertEquals("", saved.uniqueKey);
        assertEquals("/dev/ttyS2", new DeviceConfig(context, 1).serialDeviceName);
        assertTrue(DeviceConfig.isSignPadConnected(context));
        assertFalse(DeviceConfig.isSignPadMode(context));

        // pad type 1: the pad is the multi pad reader, whose port and ids come from its reader group
        pad.padType = 1;
        pad.saveSignPadSettings(context);
        Util.setIntegrityResult(context, true, reader("MULTI", 2, "/dev/ttyS3"), 2);
        assertEquals("/dev/ttyS3", new DeviceConfig(context, 1).serialDeviceName);
        assertEquals("MULTI", new ReaderConfig(context, 2).name);
        assertTrue(DeviceConfig.isSignPadMode(context));
    }

    @Test
    public void secondReaderOnTheSamePortTakesTheConnectionOver() {
        Util.setIntegrityResult(context, true, reader("MAIN", 2, "/dev/ttyS1"), 0);
        assertTrue(DeviceConfig.isDeviceConnected(context));
        assertFalse(DeviceConfig.isSubDeviceConnected(context));

        Util.setIntegrityResult(context, true, reader("SUB", 2, "/dev/ttyS1"), 1);
        assertEquals("SUB", new ReaderConfig(context, 1).name);
        assertEquals("MAIN", new ReaderConfig(context, 0).name);
        assertEquals("/dev/ttyS1", new DeviceConfig(context, 0, 1).serialDeviceName);
        assertTrue(DeviceConfig.isSubDeviceConnected(context));
        assertFalse(DeviceConfig.isDeviceConnected(context));
    }
}
