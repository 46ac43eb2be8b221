package app.card.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import kr.co.welbenia.andagent.scr.usbserial.UsbService;

/**
 * Test side of a USB serial device: a CDC-ACM device attached with permission, a device model
 * behind its connection (ShadowFakeUsbConnection), and the system's part of binding the app's
 * UsbService (Robolectric hands bindService the service's binder; onBind, which opens the device,
 * is delivered with the app's own bind intent; the service is listed as running).
 */
class UsbLink {
    final UsbDevice device;
    private final Application app;
    private final ServiceController<UsbService> service;

    UsbLink(Application app, String path, int vendorId, int productId, String serial, ShadowFakeUsbConnection.Peer peer) {
        this.app = app;
        this.device = cdcDevice(path, vendorId, productId, serial);
        ShadowFakeUsbConnection.attach(peer);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        service = Robolectric.buildService(UsbService.class).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, UsbService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                (IBinder) ReflectionHelpers.getField(service.get(), "binder"));
    }

    /** A CDC-ACM device: a control interface and a data interface with bulk IN/OUT. */
    private static UsbDevice cdcDevice(String path, int vendorId, int productId, String serial) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0x80, 50);
        config.setInterfaces(new Parcelable[]{control, data});
        return new UsbDevice.Builder(path, vendorId, productId, 2, 0, 0,
                "maker", "device", "1.0", new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** Delivers the app's pending bind request for UsbService (the device must be the one it names). */
    void deliverBind() {
        Intent bind;
        do {
            bind = shadowOf(app).getNextStartedService();
        } while (bind != null && !UsbService.class.getName().equals(bind.getComponent().getClassName()));
        assertEquals(device, bind.getParcelableExtra("usbdevice"));
        service.get().onBind(bind);
    }

    void close() {
        service.get().onUnbind(new Intent());
        ShadowFakeUsbConnection.peer = null;
    }

    /** Runs the main looper (in real time: the port's threads post to it) until done or 10 s. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
