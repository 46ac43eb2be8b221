/*
 * Holds the descriptive and key information of one card reader slot and copies it between public
 * fields and that slot's stored settings group through Util. The slot is chosen by readerIndex and
 * mapped to a group name by getSectionName, so every load and save for the same index touches the
 * same group. The constructor reads settings and key information together, but they are saved by
 * separate methods, and applyFromInfo fills the settings from a packet before saving them.
 * DeviceConfig reads connectType from here to decide whether a USB scan is needed.
 */
package app.device.config;

import android.content.Context;

import java.io.Serializable;

import app.data.PosPacket;
import kr.co.welbenia.andagent.scr.util.Util;

/**
 * Reader정보 Class
 */
public class ReaderConfig implements Serializable {
    public String name;                 /****************/ /* Device Name */
    public String serial;               /****************/ /* Serial No */
    public String tid;                  /****************/ /* TID */
    public String swVersion;            /****************/ /* SW Version */
    public String fwVersion;            /****************/ /* FW Version */
    public String keyDownDate;          /****************/ /* Key DownLoad Date */
    /**
     * Read by DeviceConfig.isConnected; 0 makes it confirm the stored connected flag against
     * attached USB devices.
     */
    public int connectType;             /****************/ /* 연결 정보 */
    public int readerType;              /****************/ /* Reader 종류 */

    /**
     * 생성자
     * @param context Context
     * @param readerIndex Reader의 종류
     */
    public ReaderConfig(Context context, int readerIndex) {
        loadSettings(context, readerIndex);
        // Both loads run on construction, so a new instance reflects the current stored value of
        // every field.
        loadKeyInfo(context, readerIndex);
    }

    /**
     * 생성자
     * @param context Context
     */
    public ReaderConfig(Context context) {
        this(context, 0);
    }

    /**
     * 1 maps to SubReader, 2 to MultiPad, and any other index, negative ones included, to Reader.
     */
    private static String getSectionName(int readerIndex) {
        switch (readerIndex) {
            case 1:
                return "SubReader";
            case 2:
                return "MultiPad";
            default:
                return "Reader";
        }
    }

    /**
     * Static read of one key, for callers that need the type without loading the other fields.
     */
    public static int getReaderType(Context context, int readerIndex) {
        return Util.getSharedData_Int(context, getSectionName(readerIndex), "ReaderType");
    }

    public void loadSettings(Context context, int readerIndex) {
        String groupName = getSectionName(readerIndex);
        this.name = Util.getSharedData_String(context, groupName, "ReaderName");
        this.serial = Util.getSharedData_String(context, groupName, "ReaderSerial");
        this.swVersion = Util.getSharedData_String(context, groupName, "ReaderSWVer");
        this.fwVersion = Util.getSharedData_String(context, groupName, "ReaderFWVer");
        this.connectType = Util.getSharedData_Int(context, groupName, "ReaderConnectType");
        this.readerType = Util.getSharedData_Int(context, groupName, "ReaderType");
    }

    public void loadKeyInfo(Context context, int readerIndex) {
        String groupName = getSectionName(readerIndex);
        this.keyDownDate = Util.getSharedData_String(context, groupName, "KeyDownDate");
        this.tid = Util.getSharedData_String(context, groupName, "ReaderTID");
    }

    /**
     * Reader 구성 값을 저장한다.
     * @param context Context
     * @param readerIndex Reader 종류
     */
    public void saveSettings(Context context, int readerIndex) {
        String groupName = getSectionName(readerIndex);

        Util.setSharedData(context, groupName,"ReaderName", this.name);
        Util.setSharedData(context, groupName,"ReaderSerial", this.serial);
        Util.setSharedData(context, groupName,"ReaderSWVer", this.swVersion);
        Util.setSharedData(context, groupName,"ReaderFWVer", this.fwVersion);
        Util.setSharedData(context, groupName,"ReaderConnectType", this.connectType);
        Util.setSharedData(context, groupName,"ReaderType", this.readerType);
    }

    public void applyFromInfo(Context context, PosPacket info, int readerIndex) {
        this.name = info.itemName;
        this.serial = info.issuerCode;
        this.swVersion = info.cardKind;
        this.fwVersion = info.installment;
        this.connectType = info.count;
        // Packet fields are mapped onto the settings fields as listed, then saveSettings persists
        // them; tid and keyDownDate are neither set nor saved here.
        this.readerType = info.version;
        saveSettings(context, readerIndex);
    }

    /**
     * Kept apart from saveSettings so that KeyDownDate and ReaderTID change only when key
     * information is saved.
     */
    public void saveKeyInfo(Context context, int readerIndex) {
        String groupName = getSectionName(readerIndex);

        Util.setSharedData(context, groupName,"KeyDownDate", this.keyDownDate);
        Util.setSharedData(context, groupName,"ReaderTID", this.tid);
    }

    /**
     * Writes the name straight to the stored group without changing this object's name field.
     */
    public void saveReaderName(Context context, int readerIndex, String name) {
        String groupName = getSectionName(readerIndex);
        Util.setSharedData(context, groupName,"ReaderName", name);
    }
}
