package app.card.session;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.util.HashMap;

import kr.co.welbenia.andagent.scr.activity.IntegrityActivity;

public abstract class IntegrityLauncher {

    /**
     * The request code matches the reader_interface_type extra (4 default, 2 serial, 0 USB), so
     * results can be told apart by request code.
     */
    public static void launchIntegrityDefault(Activity activity) {
        Intent intent = new Intent(activity, IntegrityActivity.class);
        intent.putExtra("reader_interface_type", 4);
        activity.startActivityForResult(intent, 4);
        // Passing 0 and 0 turns off the activity transition animation.
        activity.overridePendingTransition(0, 0);
    }

    public static void launchIntegritySerial(Activity activity, String devName, String baudRate, int readerType, int readerClass) {
        Intent intent = new Intent(activity, IntegrityActivity.class);
        intent.putExtra("reader_interface_type", 2);
        intent.putExtra("dev_name", devName);
        intent.putExtra("reader_class", readerClass);
        intent.putExtra("reader_type", readerType);
        // The baudrate extra is added only when the string is non-empty. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (baudRate.length() > 0) {
            intent.putExtra("baudrate", Integer.parseInt(baudRate));
        }
        activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Launches the integrity check activity using a USB device looked up in
     * the given device map.
     *
     * @param activity  caller Activity
     * @param deviceMap HashMap of available USB devices
     * @param serialNo  key of the target USB device in deviceMap
     * @param baudRate  string representation of baud rate
     * @param readerType reader type code
     * @param readerClass reader class code
     */
    public static void launchIntegrityUsb(Activity activity, HashMap deviceMap, String serialNo, String baudRate, int readerType, int readerClass) {
        // If serialNo is not a key in the map, get returns null and a null device extra is sent.
        UsbDevice device = (UsbDevice) deviceMap.get(serialNo);
        Intent intent = new Intent(activity, IntegrityActivity.class);
        intent.putExtra("reader_interface_type", 0);
        intent.putExtra("device", device);
        intent.putExtra("reader_class", readerClass);
        intent.putExtra("reader_type", readerType);
        if (baudRate.length() > 0) {
            intent.putExtra("baudrate", Integer.parseInt(baudRate));
        }
        activity.startActivityForResult(intent, 0);
        activity.overridePendingTransition(0, 0);
    }
}
