/*
 * Read-only view of the sign pad settings: the constructor loads every field from the SignPad
 * group, using the same keys as the sign pad load and save of DeviceConfig. Unlike DeviceConfig it
 * also reads SignPadName, and it has no save method.
 */
package app.device.config;

import android.content.Context;

import java.io.Serializable;

import kr.co.welbenia.andagent.scr.util.Util;

/**
 * 서명패드 구성에 대한 Context Class
 */
public class SignPadConfig implements Serializable {
    public String name;             /****************/ /* 서명패드명 */
    public int baudRate;            /***************/ /* BaudRate */
    public String uniqueKey;        /***************/ /* Serial Key */
    public int vendorId;            /***************/ /* VendorID */
    public int productId;           /***************/ /* ProductID */
    public int connectType;         /***************/ /* 연결타입 */
    /**
     * padType 1 is the type for which DeviceConfig also loads the MultiPad reader settings and
     * isSignPadMode reports true.
     */
    public int padType;             /***************/ /* 패드타입 */

    /**
     * SignPadConfig 객체를 생성한다.
     * @param context Context
     */
    public SignPadConfig(Context context) {
        loadFromPrefs(context);
    }

    /**
     * 환결설정 값을 읽어온다.
     * @param context Context
     */
    public void loadFromPrefs(Context context) {
        name = Util.getSharedData_String(context, "SignPad", "SignPadName");
        baudRate = Util.getSharedData_Int(context, "SignPad", "SignPadBaudRate");
        uniqueKey = Util.getSharedData_String(context, "SignPad", "SignPadUniqueKey");
        vendorId = Util.getSharedData_Int(context, "SignPad", "SignPadVendorId");
        productId = Util.getSharedData_Int(context, "SignPad", "SignPadProductId");
        connectType = Util.getSharedData_Int(context, "SignPad", "SignPadConnectType");
        padType = Util.getSharedData_Int(context, "SignPad", "SignPadType");
    }
}
