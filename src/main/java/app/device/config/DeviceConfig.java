/*
 * Holds the connection settings of one card reader slot, sign pad or CAT unit, and moves them
 * between public fields and settings stored under a group name and key through Util. The
 * constructor picks which group to load by configType, and each save method writes the fields back
 * under the group its load counterpart reads. The static connection checks start from a stored
 * connected flag; when the stored connect type is 0, the flag only stands if an attached USB
 * device matches the stored vendor id, product id and serial. matchesDeviceType reloads settings
 * into the instance before comparing, so it overwrites any field values set by hand.
 */
package app.device.config;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

import app.data.PosPacket;
import kr.co.welbenia.andagent.scr.util.Util;

/**
 * USB 장비 구성과 관련한 Context Class
 */
public class DeviceConfig {
    /**
     * vendorId and productId are compared with UsbDevice ids in matchesDeviceType; they hold
     * whatever group was loaded last.
     */
    public int vendorId;
    public int productId;
    public int baudRate;
    /**
     * Serial number a USB device must report to match; an empty value here only matches a device
     * that reports no serial.
     */
    public String uniqueKey;
    public String serialDeviceName;
    public String deviceName;
    /**
     * ip and port are filled only by the CAT load; reader and sign pad loads leave them untouched.
     */
    public String ip;
    public String address;
    public int port;
    /**
     * connectType is filled by the CAT and sign pad loads only; the reader load leaves it as it
     * was.
     */
    public int connectType;
    public int padType;
    public int readerType;

    public DeviceConfig() {}

    /**
     * Device 연결 설정을 읽어온다.
     * @param context Context
     */
    public void loadReaderSettings(Context context, int readerIndex) {
        // readerIndex 2 selects the MultiPad group, 1 the SubReader group and any other value,
        // such as 0 or 3, the Reader group; ReaderConfig.getSectionName maps indexes the same way.
        String groupName;
        if (readerIndex == 2) groupName = "MultiPad";
        else if (readerIndex == 1) groupName = "SubReader";
        else groupName = "Reader";
        baudRate = Util.getSharedData_Int(context, groupName, "BaudRate");
        serialDeviceName = Util.getSharedData_String(context, groupName, "SerialDeviceName");
        vendorId = Util.getSharedData_Int(context, groupName, "VendorId");
        productId = Util.getSharedData_Int(context, groupName, "ProductId");
        uniqueKey = Util.getSharedData_String(context, groupName, "UniqueKey");
        // A null stored key becomes empty so that matchesDeviceType can call equals on it without
        // a null check.
        if (uniqueKey == null) uniqueKey = "";
        deviceName = Util.getSharedData_String(context, groupName, "DeviceName");
        address = Util.getSharedData_String(context, groupName, "Address");
    }

    /**
     * Device 연결 설정을 저장한다.
     * @param context Context
     */
    public void saveReaderSettings(Context context, int readerIndex) {
        // Same index-to-group mapping as loadReaderSettings, so a save with index 1 is read back
        // by a load with index 1.
        String groupName;
        if (readerIndex == 2) groupName = "MultiPad";
        else if (readerIndex == 1) groupName = "SubReader";
        else groupName = "Reader";
        Util.setSharedData(context, groupName, "BaudRate", baudRate);
        Util.setSharedData(context, groupName, "SerialDeviceName", serialDeviceName);
        Util.setSharedData(context, groupName, "VendorId", vendorId);
        Util.setSharedData(context, groupName, "ProductId", productId);
        // A null uniqueKey is written as an empty string through ObjectUtils.defaultIfNull; the
        // cast is needed because that helper returns Object.
        Util.setSharedData(context, groupName,"UniqueKey", (String) ObjectUtils.defaultIfNull(uniqueKey, ""));
        Util.setSharedData(context, groupName,"DeviceName", deviceName);
        Util.setSharedData(context, groupName,"Address", address);
        // ReaderType is written under the same group and key that ReaderConfig reads.
        Util.setSharedData(context, groupName,"ReaderType", readerType);
    }

    /**
     * Device 연결 설정을 저장한다.
     * @param context Context
     */
    public void saveReaderSettings(Context context, PosPacket info, int readerIndex) {
        // Copies packet fields onto this object, overwriting its current values, then persists
        // them through the two-argument overload; nothing in the packet is checked before saving.
        vendorId = info.pageIndex;
        productId = info.pageSize;
        uniqueKey = info.uniqueKey;
        deviceName = info.sequenceNo;
        address = info.tag;
        baudRate = info.timeout;
        serialDeviceName = info.bankName;
        readerType = info.version;
        saveReaderSettings(context, readerIndex);
    }

    /**
     * SignPad 연결 설정을 읽어온다.
     * @param context Context
     */
    public void loadSignPadSettings(Context context) {
        // Sign pad settings live in one SignPad group whose keys carry a SignPad prefix.
        baudRate = Util.getSharedData_Int(context, "SignPad", "SignPadBaudRate");
        connectType = Util.getSharedData_Int(context, "SignPad", "SignPadConnectType");
        serialDeviceName = Util.getSharedData_String(context, "SignPad", "SignPadSerialDeviceName");
        vendorId = Util.getSharedData_Int(context, "SignPad", "SignPadVendorId");
        productId = Util.getSharedData_Int(context, "SignPad", "SignPadProductId");
        uniqueKey = Util.getSharedData_String(context, "SignPad", "SignPadUniqueKey");
        padType = Util.getSharedData_Int(context, "SignPad", "SignPadType");
        // Same null-to-empty step as for readers, needed by the equals call in matchesDeviceType.
        if (uniqueKey == null) uniqueKey = "";
    }

    /**
     * SignPad 연결 설정을 저장한다.
     * @param context Context
     */
    public void saveSignPadSettings(Context context) {
        Util.setSharedData(context, "SignPad", "SignPadBaudRate", baudRate);
        Util.setSharedData(context, "SignPad", "SignPadConnectType", connectType);
        Util.setSharedData(context, "SignPad", "SignPadSerialDeviceName", serialDeviceName);
        Util.setSharedData(context, "SignPad", "SignPadVendorId", vendorId);
        Util.setSharedData(context, "SignPad", "SignPadProductId", productId);
        Util.setSharedData(context, "SignPad", "SignPadType", padType);
        Util.setSharedData(context, "SignPad", "SignPadUniqueKey", (String) ObjectUtils.defaultIfNull(uniqueKey, ""));
    }

    /**
     * CAT 연결 설정을 읽어온다.
     * @param context Context
     */
    public void loadCatSettings(Context context) {
        // The CAT load is the only one that also fills ip and port.
        baudRate = Util.getSharedData_Int(context, "Cat", "CatBaudRate");
        connectType = Util.getSharedData_Int(context, "Cat", "CatConnectType");
        serialDeviceName = Util.getSharedData_String(context, "Cat", "CatSerialDeviceName");
        vendorId = Util.getSharedData_Int(context, "Cat", "CatVendorId");
        productId = Util.getSharedData_Int(context, "Cat", "CatProductId");
        uniqueKey = Util.getSharedData_String(context, "Cat", "CatUniqueKey");
        if (uniqueKey == null) uniqueKey = "";
        ip = Util.getSharedData_String(context, "Cat", "CatIP");
        port = Util.getSharedData_Int(context, "Cat", "CatPort");
        deviceName = Util.getSharedData_String(context, "Cat", "CatDeviceName");
    }

    /**
     * CAT 연결 설정을 저장한다.
     * @param context Context
     */
    public void saveCatSettings(Context context) {
        Util.setSharedData(context, "Cat", "CatBaudRate", baudRate);
        Util.setSharedData(context, "Cat", "CatConnectType", connectType);
        Util.setSharedData(context, "Cat", "CatSerialDeviceName", serialDeviceName);
        Util.setSharedData(context, "Cat", "CatVendorId", vendorId);
        Util.setSharedData(context, "Cat", "CatProductId", productId);
        Util.setSharedData(context, "Cat", "CatUniqueKey", uniqueKey);
        Util.setSharedData(context, "Cat", "CatDeviceName", deviceName);
        Util.setSharedData(context, "Cat", "CatIP", ip);
        Util.setSharedData(context, "Cat", "CatPort", port);
    }

    /**
     * DeviceConfig 객체를 생성한다.
     * @param context Context
     * @param configType Config 종류 (0: Reader, 1: SignPad, 2: CAT)
     */
    public DeviceConfig(Context context, int configType, int readerIndex) {
        // configType 0 loads the reader group chosen by readerIndex, 1 the sign pad, 2 the CAT;
        // any other value leaves every field at its Java default.
        if (configType == 0) {
            loadReaderSettings(context, readerIndex);
        } else if (configType == 1) {
            loadSignPadSettings(context);
            // A sign pad of type 1 also loads the MultiPad reader group, which replaces baudRate,
            // serialDeviceName, the USB ids, uniqueKey, deviceName and address while keeping the
            // sign pad's connectType and padType.
            if (padType == 1) {
                loadReaderSettings(context, 2);
            }
        } else if (configType == 2) {
            loadCatSettings(context);
        }
    }

    /**
     * Uses reader index 0, so configType 0 reads the Reader group.
     */
    public DeviceConfig(Context context, int configType) {
        this(context, configType, 0);
    }

    /**
     * Returns an empty string when the device reports no serial or the app lacks permission to
     * read it; matchesDeviceType treats an empty serial as matching any stored key.
     */
    private String readSerialNumber(UsbDevice device) {
        String serialString = "";
        try {
            if (device.getSerialNumber() != null) {
                serialString = device.getSerialNumber();
            }
        } catch (SecurityException e) {
            // permission denied
        }
        return serialString;
    }

    public static boolean isCatConnected(Context context) {
        boolean isConnected;
        // The stored flag is returned as is unless the CAT uses connect type 0; only then is it
        // confirmed against attached USB devices.
        isConnected = Util.getSharedData_Boolean(context, "Cat", "CatConnected");
        DeviceConfig deviceConfig = new DeviceConfig(context, 2);
        // 연결 타입이 0이면 USB 장치 목록에서 설정된 장치를 찾는다.
        if (isConnected && deviceConfig.connectType == 0) {
            boolean deviceFounded = false;
            UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                // matchesDevice reloads the CAT group into deviceConfig on each entry, so the
                // constructor load only serves the connectType test; the loop stops at the first
                // match, and with no devices attached the result is false.
                if (deviceConfig.matchesDevice(context, entry.getValue(), 2)) {
                    deviceFounded = true;
                    break;
                }
            }
            isConnected = deviceFounded;
        }
        return isConnected;
    }

    public static void setDeviceConnected(Context context, int connectType, boolean isConnected) {
        setConnectionState(context, connectType, 0, isConnected);
    }

    /**
     * Connect type 0 writes Connected in SubDevice for readerIndex 1 and in Device for any other
     * index; type 1 writes SignPadConnected; other types write nothing. These groups are separate
     * from the Reader and SubReader groups that hold settings.
     */
    public static void setConnectionState(Context context, int connectType, int readerIndex, boolean isConnected) {
        switch (connectType) {
            case 0:
                Util.setSharedData(context, readerIndex == 1 ? "SubDevice" : "Device", "Connected", isConnected);
                break;
            case 1:
                Util.setSharedData(context, "SignPad", "SignPadConnected", isConnected);
                break;
        }
    }

    public static boolean isDeviceConnected(Context context) {
        return isConnected(context, 0);
    }

    public static boolean isSignPadConnected(Context context) {
        boolean isConnected;
        // Same pattern as isCatConnected with the sign pad flag and settings; when padType is 1
        // the ids compared are those of the MultiPad group.
        isConnected = Util.getSharedData_Boolean(context, "SignPad", "SignPadConnected");
        DeviceConfig deviceConfig = new DeviceConfig(context, 1);
        if (isConnected && deviceConfig.connectType == 0) {
            boolean deviceFounded = false;
            UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                if (deviceConfig.matchesDevice(context, entry.getValue(), 1)) {
                    deviceFounded = true;
                    break;
                }
            }
            isConnected = deviceFounded;
        }
        return isConnected;
    }

    public static boolean isSignPadMode(Context context) {
        // True only when the sign pad passes isSignPadConnected and its stored type is 1, the type
        // for which MultiPad reader settings are loaded.
        return isSignPadConnected(context) && Util.getSharedData_Int(context, "SignPad", "SignPadType") == 1;
    }

    public static boolean isSubDeviceConnected(Context context) {
        return isConnected(context, 1);
    }

    /**
     * readerIndex 1 checks the sub reader; any other value the main reader.
     */
    private static boolean isConnected(Context context, int readerIndex) {
        boolean isConnected;
        String groupName = readerIndex == 1 ? "SubDevice" : "Device";
        isConnected = Util.getSharedData_Boolean(context, groupName, "Connected");
        DeviceConfig deviceConfig = new DeviceConfig(context, 0);
        // The connect type tested comes from ReaderConfig's ReaderConnectType key for the same
        // index, because the reader load of DeviceConfig does not fill connectType.
        ReaderConfig readerConfig = new ReaderConfig(context, readerIndex);
        if (isConnected && readerConfig.connectType == 0) {
            boolean deviceFounded = false;
            UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                // Passing readerIndex makes matchesDeviceType reload the matching group, so index
                // 1 compares against SubReader ids even though deviceConfig was built from the
                // Reader group.
                if (deviceConfig.matchesDeviceType(context, entry.getValue(), 0, readerIndex)) {
                    deviceFounded = true;
                    break;
                }
            }
            isConnected = deviceFounded;
        }
        return isConnected;
    }

    public boolean matchesDevice(Context context, UsbDevice device, int configType) {
        return matchesDeviceType(context, device, configType, 0);
    }

    /**
     * Reloads settings for configType into this instance, then compares them with the device; an
     * unknown configType returns false without touching any field.
     */
    public boolean matchesDeviceType(Context context, UsbDevice device, int configType, int readerIndex) {
        boolean isMatched = false;
        if (configType == 0) {
            this.loadReaderSettings(context, readerIndex);
        } else if (configType == 1) {
            this.loadSignPadSettings(context);
            if (this.padType == 1) {
                this.loadReaderSettings(context, 2);
            }
        } else if (configType == 2) {
            this.loadCatSettings(context);
        } else {
            return isMatched;
        }

        String serialNumber = readSerialNumber(device);
        // Ids must be equal and the serial must be empty or equal uniqueKey. Example: stored ids
        // 1234 and 5678 with key "A1" match a device 1234/5678 reporting "A1" or no serial, but
        // not one reporting "B2" or with product 5679.
        if (this.vendorId == device.getVendorId() && this.productId == device.getProductId() && (serialNumber.equals("") || this.uniqueKey.equals(serialNumber))) {
            isMatched = true;
        }
        return isMatched;
    }
}
