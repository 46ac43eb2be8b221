/*
 * Shows details for up to three readers: the main reader, a sub reader at index 1 and a sign pad
 * at index 2. Each one is filled only when DeviceConfig reports it connected. Each block shows the
 * name, the software and firmware versions, the serial, the key download date and the connection
 * type. Tapping one of the two lock layouts starts a KeydownController, whose callback
 * bindSpecDate writes a new date into the matching date view.
 */
package kr.co.welbenia.andagent.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

import app.cardreader.KeydownController;
import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;

import app.util.AppIdProvider;
import logging.Logger2;

public class ReaderInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each stays null when its device is not connected, and its block then keeps the layout's
     * default text.
     */
    private ReaderConfig firstDevice, secondDevice;
    private ReaderConfig thirdDevice;
    /**
     * Kept as fields because bindSpecDate updates them after a key download, long after
     * bindDeviceInfo has run.
     */
    private TextView firstDateView, secondDateView, thirdDateView;
    /**
     * Kept so that onClick can tell the two clickable layouts apart.
     */
    private LockRelativeLayout lockLayout;

    private void bindDeviceInfo() {
        // Config objects are built only for connected devices; indexes 1 and 2 select the sub
        // reader and the sign pad.
        if (DeviceConfig.isDeviceConnected(this)) {
            firstDevice = new ReaderConfig(this);
        }
        if (DeviceConfig.isSubDeviceConnected(this)) {
            secondDevice = new ReaderConfig(this, 1);
        }

        if (DeviceConfig.isSignPadConnected(this)) {
        	thirdDevice = new ReaderConfig(this, 2);
        }

        lockLayout = (LockRelativeLayout) findViewById(R.id.layoutUpdateReaderLock);
        LockRelativeLayout layout2 = (LockRelativeLayout) findViewById(R.id.layoutUpdateScreenLock2);


        TextView tv_title1 = (TextView) findViewById(R.id.tv_title1);
        TextView tv_title2 = (TextView) findViewById(R.id.tv_title2);

        TextView deviceNamevIEW = (TextView) findViewById(R.id.deviceNamevIEW);
        TextView swVersionView = (TextView) findViewById(R.id.swVersionView);
        TextView fwVersionView = (TextView) findViewById(R.id.fwVersionView);
        TextView deviceSerialView = (TextView) findViewById(R.id.deviceSerialView);
        TextView connectedTypeView = (TextView) findViewById(R.id.connectedTypeView);
        firstDateView = (TextView) findViewById(R.id.dateTextView);

        TextView deviceNamevIEW2 = (TextView) findViewById(R.id.deviceNamevIEW2);
        TextView swVersionView2 = (TextView) findViewById(R.id.swVersionView2);
        TextView fwVersionView2 = (TextView) findViewById(R.id.fwVersionView2);
        TextView deviceSerialView2 = (TextView) findViewById(R.id.deviceSerialView2);
        TextView connectedTypeView2 = (TextView) findViewById(R.id.connectedTypeView2);
        secondDateView = (TextView) findViewById(R.id.dateTextView2);

        TextView deviceNamevIEW3 = (TextView) findViewById(R.id.deviceNamevIEW3);
        TextView swVersionView3 = (TextView) findViewById(R.id.swVersionView3);
        TextView fwVersionView3 = (TextView) findViewById(R.id.fwVersionView3);
        TextView deviceSerialView3 = (TextView) findViewById(R.id.deviceSerialView3);
        TextView connectedTypeView3 = (TextView) findViewById(R.id.connectedTypeView3);
        thirdDateView = (TextView) findViewById(R.id.dateTextView3);

        lockLayout.setOnClickListener(this);
        layout2.setOnClickListener(this);

        // Both sub titles are hidden every time the screen opens.
        findViewById(R.id.tv_sub_title1).setVisibility(View.GONE);
        findViewById(R.id.tv_sub_title2).setVisibility(View.GONE);

        if (firstDevice != null) {
            deviceNamevIEW.setText(firstDevice.name);
            swVersionView.setText(firstDevice.swVersion);
            fwVersionView.setText(firstDevice.fwVersion);
            deviceSerialView.setText(firstDevice.serial);
            firstDateView.setText(formatDate(firstDevice.keyDownDate));

            // The main reader's baud rate and serial device name come from DeviceConfig(this, 0),
            // not from the ReaderConfig.
            DeviceConfig config = new DeviceConfig(this, 0);
            int connectType = firstDevice.connectType;
            // 0 is USB, 2 is serial with its device name, 4 shows a fixed integrated POS label,
            // and any other value is shown as Bluetooth.
            if (connectType == 0) {
                connectedTypeView.setText("USB - BaudRate " + config.baudRate);
            } else if (connectType == 2) {
                connectedTypeView.setText("SERIAL (" + config.serialDeviceName + ") BaudRate " + config.baudRate);
            } else if (connectType == 4) {
                connectedTypeView.setText("KIS 일체형 POS");
            } else {
                connectedTypeView.setText("블루투스");
            }
        }

        if (secondDevice != null) {
            deviceNamevIEW2.setText(secondDevice.name);
            swVersionView2.setText(secondDevice.swVersion);
            fwVersionView2.setText(secondDevice.fwVersion);
            deviceSerialView2.setText(secondDevice.serial);
            secondDateView.setText(formatDate(secondDevice.keyDownDate));

            DeviceConfig config = new DeviceConfig(this, 0, 1);
            int connectType = secondDevice.connectType;
            // The sub reader shows only USB and serial; any other type leaves the layout text
            // unchanged.
            if (connectType == 0) {
                connectedTypeView2.setText("USB - BaudRate " + config.baudRate);
            } else if (connectType == 2) {
                connectedTypeView2.setText("SERIAL (" + config.serialDeviceName + ") BaudRate " + config.baudRate);
            }
        }

        if (thirdDevice != null) {
            // In sign pad mode the name comes from the reader config; otherwise it is the
            // SignPadName value saved under SignPad.
            if (DeviceConfig.isSignPadMode(this)) {
            	deviceNamevIEW3.setText(thirdDevice.name);
            } else {
            	deviceNamevIEW3.setText(Util.getSharedData_String(this, "SignPad", "SignPadName"));
            }
            swVersionView3.setText(thirdDevice.swVersion);
            fwVersionView3.setText(thirdDevice.fwVersion);
            deviceSerialView3.setText(thirdDevice.serial);
            thirdDateView.setText(formatDate(thirdDevice.keyDownDate));

            DeviceConfig config = new DeviceConfig(this, 1, 2);
            // Unlike the other two blocks, this block reads the type from DeviceConfig(this, 1, 2)
            // rather than from thirdDevice.
            int connectType = config.connectType;
            if (connectType == 0) {
            	connectedTypeView3.setText("USB - BaudRate " + config.baudRate);
            } else if (connectType == 2) {
            	connectedTypeView3.setText("SERIAL (" + config.serialDeviceName + ") - BaudRate " + config.baudRate);
            }
        }


    }

    /**
     * Empty input is returned unchanged; otherwise the text is parsed as yyMMdd and rewritten as
     * yyyy-MM-dd, with SimpleDateFormat expanding the two-digit year by its default century
     * window. Text that fails to parse throws a RuntimeException wrapping the ParseException.
     */
    private String formatDate(String date) {
        if (date.length() > 0) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new SimpleDateFormat("yyMMdd", Locale.KOREA).parse(date));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return date;
    }

    /**
     * readerGubun 1 picks the sub reader's view, 2 picks the sign pad's view, and any other value
     * picks the main reader's view. Nothing is updated when spec is null or outIC_EncKeyData has
     * 297 characters or fewer; otherwise the six characters at offsets 290 to 295 are formatted as
     * the new date.
     */
    private void bindSpecDate(WelbeniaSpec spec, int readerGubun, String bldt, String dvld) {
        if (spec != null) {
            TextView textView = firstDateView;
            switch (readerGubun) {
                case 1:
                    textView = secondDateView;
                    break;
                case 2:
                    textView = thirdDateView;
                    break;
            }
            if (spec.outIC_EncKeyData != null && spec.outIC_EncKeyData.length() > 297) {
                textView.setText(formatDate(spec.outIC_EncKeyData.substring(290, 296)));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The main lock layout passes "1" and any other clicked view passes "2"; bindSpecDate is
        // the callback that receives the result.
        new KeydownController(this, AppIdProvider.getCompany(this), ((v == lockLayout) ? "1" : "2"), this::bindSpecDate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        initNavigationbar(true, "리더기", null);

        // Device details are read once here; the only later change is the date that bindSpecDate
        // writes.
        bindDeviceInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.log("onDestroy");

    }


}
