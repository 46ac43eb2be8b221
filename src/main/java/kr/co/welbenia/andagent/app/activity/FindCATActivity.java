/*
 * Lets the user find a card terminal over USB, serial or TCP/IP and records the one that answers.
 * The tab buttons swap panels and set which tab is selected, and the search button starts the
 * search for whichever tab is selected. Each search builds a fresh CatPacket with command "CQ" and
 * a connectType (0 USB, 2 serial, 3 TCP). It puts the connection values into static CatTerminal
 * fields, then passes both objects to a controller that reports back through resultListener.
 * Success saves the reader to shared data and DeviceConfig. The outcome is then either returned to
 * the caller through setResult or shown in a timed dialog.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.util.Util;

import zalnoto.CatPacket;
import terminal.CatTerminal;
import app.card.session.PaymentCallbacks;
import app.card.session.ResultListener;
import app.card.session.SerialCatReader;
import app.card.session.TcpIpCatController;
import app.card.session.UsbCatController;
import app.util.AppLog;
import kis.app.DialogUtils;
import app.device.config.DeviceConfig;
import app.serial.SerialManager;

public class FindCATActivity extends BaseActivity {

    private PaymentCallbacks currentTask;
    private Button disconnectButton;
    private LinearLayout devicePanel;
    private Button serialTab;
    /**
     * Filtered USB devices from the last USB search, keyed by the device map keys; deviceKeys,
     * keyCount and searchIndex walk this map one device at a time.
     */
    private HashMap deviceMap;
    private LinearLayout serialPanel;
    private LinearLayout tcpPanel;
    private Button tcpTab;
    private Button usbTab;
    private Spinner baudSpinner;
    private Spinner portSpinner;
    private TextView guideText;
    private TextView settingsText;
    private CatPacket catPacket;
    private CatTerminal catTerminal;
    private UsbManager usbManager = null;
    private UsbDevice usbDevice;
    private int keyCount;
    /**
     * Serial port names from the last serial-tab visit; the port spinner's positions index into
     * this list.
     */
    private ArrayList portNames;
    private int searchIndex;
    private String[] deviceKeys;

    /**
     * Saves and reports the search outcome, reading the reader details and error code from the
     * current catPacket, which onData or onMessage has just filled.
     */
    private void showResult(boolean ok) {
        String name = catPacket.readerInfo;
        String model = "";
        String msg;

        if (ok) {
            // readerInfo holds the reader name and firmware version separated by two spaces
            try {
                String ff = catPacket.readerInfo;
                // If readerInfo has no double-space separator, the [1] on the next line throws;
                // name keeps the whole string and model stays "". For example, "CAT  No CQ" gives
                // name "CAT" and model "No CQ".
                name = ff.split("  ")[0];
                model = catPacket.readerInfo.split("  ")[1];
            } catch (Exception e) {
                e.printStackTrace();
            }

            msg = String.format("검색 성공\n[%s]", catPacket.readerInfo);
            Util.setSharedData(this, "Cat", "CatConnected", true);
            Util.setSharedData(this, "Cat", "CatName", name);
            Util.setSharedData(this, "Cat", "CatFWVer", model);

            DeviceConfig cfg = new DeviceConfig();
            cfg.baudRate        = catPacket.baudRate;
            cfg.serialDeviceName= catPacket.serialPortName;
            cfg.vendorId        = catPacket.vendorId;
            cfg.productId       = catPacket.productId;
            cfg.deviceName      = catPacket.deviceName;
            cfg.uniqueKey       = catPacket.serialNumber;
            cfg.connectType     = catPacket.connectType;
            cfg.ip              = catPacket.ip;
            // For TCP, onData copied CatTerminal.terminalNumber into timeoutMs, and startTcpSearch
            // set that to 5000, so 5000 is what is stored as the port here.
            cfg.port            = catPacket.timeoutMs;
            cfg.saveCatSettings(this);

        } else {
            msg = "검색 실패";
        }
        // When started with the is_call extra, the activity closes and returns -1 with the reader
        // name and version on success. On failure it returns 21 for error "-21", 22 for "-11" and
        // 20 for anything else; field30 holds the last code from onMessage.
        if (getIntent().getBooleanExtra("is_call", false)) {
            if (ok) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("outReaderName", name);
                resultIntent.putExtra("outReaderSW", model);
                setResult(-1, resultIntent);
            } else if ("-21".equals(catPacket.field30)) {
                setResult(21);
            } else if ("-11".equals(catPacket.field30)) {
                setResult(22);
            } else {
                setResult(20);
            }
            finish();
        } else {
            if (ok) displaySetting();
            // Confirming the dialog goes through onConfirmClick to finishSearch; 3000L is passed
            // as the dialog's timing value.
            DialogUtils.showTimedDialog(this, msg, getString(R.string.btn_ok), view -> onConfirmClick(view), false, true, 3000L);
        }
    }

    /**
     * Builds the "configured terminal" summary from the saved name and version plus the stored
     * DeviceConfig fields. connectType 0 shows USB, 2 shows serial, and any other value is shown
     * as LAN.
     */
    private void displaySetting() {
        DeviceConfig deviceConfig = new DeviceConfig(this, 2);
        String deviceName = "설정된 단말기 : " + Util.getSharedData_String(this, "Cat", "CatName") + " (" + Util.getSharedData_String(this, "Cat", "CatFWVer") + ")\n";
        if (deviceConfig.connectType == 0) {
            deviceName = deviceName + "USB - BaudRate " + deviceConfig.baudRate;
        } else if (deviceConfig.connectType == 2) {
            deviceName = deviceName + "SERIAL (" + deviceConfig.serialDeviceName + ") BaudRate " + deviceConfig.baudRate;
        } else {
            deviceName = deviceName + "LAN IP : " + deviceConfig.ip + " / PORT : " + deviceConfig.port;
        }
        settingsText.setText(deviceName);
        disconnectButton.setVisibility(View.VISIBLE);
    }

    /**
     * The selected spinner position indexes portNames. This only runs when the serial tab is
     * selected, and showSerialPanel selects that tab only with a non-empty list.
     */
    private void startSerialSearch() {
        catPacket = new CatPacket();
        this.catTerminal = new CatTerminal();
        this.catTerminal.reset();
        CatTerminal.usbSerial = (String) this.portNames.get(this.portSpinner.getSelectedItemPosition());
        // The baud spinner items are parsed as integers, so every entry must be numeric text.
        CatTerminal.usbStatus = Integer.parseInt((String) this.baudSpinner.getSelectedItem());
        this.catPacket.command = "CQ";
        this.catPacket.connectType = 2;
        this.currentTask = new SerialCatReader(this);
        currentTask.setListener(resultListener);
        currentTask.onRequestFailed(this.catPacket, this.catTerminal);
    }

    private void startTcpSearch() {
        this.catPacket = new CatPacket();
        this.catTerminal = new CatTerminal();
        this.catTerminal.reset();
        // The IP from the edit field is kept in a static CatTerminal field, and onData reads it
        // back when building the packet to save.
        CatTerminal.terminalId = ((TextView) findViewById(R.id.editText_ipAddress)).getText().toString();
        CatTerminal.terminalNumber = 5000;
        this.catPacket.command = "CQ";
        this.catPacket.connectType = 3;
        this.currentTask = new TcpIpCatController(this);

        currentTask.setListener(resultListener);
        currentTask.onRequestFailed(this.catPacket, this.catTerminal);
    }

    /**
     * Shared by all three search paths; each controller receives this same listener through
     * setListener.
     */
    final ResultListener resultListener = new ResultListener() {
        @Override
        public void onMessage(String errCode, String errMsg) {
            AppLog.d("FindCATActivity", String.format("onCatError[%s]", errCode));
            // Keeping the error code on catPacket lets showResult map it to a result code for
            // is_call callers.
            catPacket.field30 = errCode;
            catPacket.field32 = errMsg;
            // A USB failure only ends the search for the current device; searchNextUsbDevice tries
            // the next one and reports failure once the list is used up.
            if (catPacket.connectType == 0) {
                searchNextUsbDevice();
                return;
            }
            showResult(false);
        }

        @Override
        public void onData(CatPacket resData) {
            // The response packet replaces the request, so connection details that were set on the
            // request must be copied in again below from the static CatTerminal fields and
            // usbDevice.
            catPacket = resData;

            if (FindCATActivity.this.catPacket.connectType == 3) {
                FindCATActivity.this.catPacket.ip = CatTerminal.terminalId;
                FindCATActivity.this.catPacket.timeoutMs = CatTerminal.terminalNumber;
                if ("".equals(FindCATActivity.this.catPacket.readerInfo)) {
                    // An empty readerInfo gets a "CAT" + two spaces + detail value, so the split
                    // in showResult always finds a name and a second part.
                    FindCATActivity.this.catPacket.readerInfo = "CAT" + "  " + "No CQ";
                }
            } else if (FindCATActivity.this.catPacket.connectType == 0) {
                FindCATActivity.this.catPacket.baudRate = CatTerminal.usbStatus;
                FindCATActivity.this.catPacket.serialNumber = FindCATActivity.this.usbDevice.getSerialNumber();
                FindCATActivity.this.catPacket.deviceName = FindCATActivity.this.usbDevice.getDeviceName();
                FindCATActivity.this.catPacket.vendorId = FindCATActivity.this.usbDevice.getVendorId();
                FindCATActivity.this.catPacket.productId = FindCATActivity.this.usbDevice.getProductId();
                if ("".equals(FindCATActivity.this.catPacket.readerInfo)) {
                    FindCATActivity.this.catPacket.readerInfo = "CAT" + "  " + FindCATActivity.this.catPacket.deviceName;
                }
            } else if (FindCATActivity.this.catPacket.connectType == 2) {
                FindCATActivity.this.catPacket.baudRate = CatTerminal.usbStatus;
                FindCATActivity.this.catPacket.serialPortName = CatTerminal.usbSerial;
                if ("".equals(FindCATActivity.this.catPacket.readerInfo)) {
                    FindCATActivity.this.catPacket.readerInfo = "CAT" + "  " + FindCATActivity.this.catPacket.serialPortName;
                }
            }
            showResult(true);
        }
    };

    /**
     * Tries USB devices in key order, one per call, and each onMessage failure calls back here.
     * With two devices, keyCount is 2: it tries key 0 (index becomes 1), then key 1 (index becomes
     * 2), and after a second failure 2 <= 2 reports failure.
     */
    private void searchNextUsbDevice() {
        if (this.keyCount <= this.searchIndex) {
            showResult(false);
            return;
        }

        HashMap hashMap = this.deviceMap;
        String[] strArr = this.deviceKeys;
        int i = this.searchIndex;
        // The index is advanced before the attempt starts, so the failure callback always moves on
        // to the following key.
        this.searchIndex = i + 1;
        this.usbDevice = (UsbDevice) hashMap.get(strArr[i]);
        catPacket = new CatPacket();
        this.catTerminal = new CatTerminal();
        this.catTerminal.reset();
        // The device and baud rate go to static CatTerminal fields that the USB controller and
        // onData read.
        CatTerminal.usbDevice = this.usbDevice;
        CatTerminal.usbStatus = Integer.parseInt((String) this.baudSpinner.getSelectedItem());
        catPacket.command = "CQ";
        catPacket.connectType = 0;
        currentTask = new UsbCatController(this);
        currentTask.setListener(resultListener);
        currentTask.onRequestFailed(catPacket, this.catTerminal);
    }

    /**
     * Closes the progress indicator and any dialog, and sets no transition animation.
     */
    private void finishSearch() {
        dismissProgress();
        DialogUtils.dismissDialog();
        overridePendingTransition(0, 0);
    }

    private void onConfirmClick(View view) {
        // Posting defers finishSearch until the current click has been handled on this thread's
        // looper.
        new Handler().post(new Runnable() {
            public void run() {
                FindCATActivity.this.finishSearch();
            }
        });
    }

    private void showUsbPanel(View view) {
        this.devicePanel.setVisibility(View.VISIBLE);
        this.serialPanel.setVisibility(View.GONE);
        this.tcpPanel.setVisibility(View.GONE);
        this.usbTab.setSelected(true);
        this.tcpTab.setSelected(false);
        this.serialTab.setSelected(false);
        this.guideText.setText("단말기를 장비에 연결 후\n검색 버튼을 클릭해주세요.");
    }


    /**
     * Shows only the TCP panel and fills the IP field. It uses the saved CatIP when a terminal is
     * connected and that value is non-empty; otherwise it uses the default address.
     */
    private void showTcpPanel(TextView textView_ipAddress, View view) {
        devicePanel.setVisibility(View.GONE);
        serialPanel.setVisibility(View.GONE);
        tcpPanel.setVisibility(View.VISIBLE);
        usbTab.setSelected(false);
        tcpTab.setSelected(true);
        serialTab.setSelected(false);
        if (Util.getSharedData_Boolean(this, "Cat", "CatConnected")) {
            String addrCAT = Util.getSharedData_String(this, "Cat", "CatIP");
            if (addrCAT.equals("")) {
                textView_ipAddress.setText("192.168.23.4");
            } else {
                textView_ipAddress.setText(addrCAT);
            }
        } else {
            textView_ipAddress.setText("192.168.23.4");
        }
        this.guideText.setText("단말기를 인터넷에 연결 후\n검색 버튼을 클릭해주세요.");
    }


    private void showSerialPanel(View view) {
        portNames = SerialManager.findSerialDevices();
        // Returning before the tab states change, or moving back to the USB tab, leaves the serial
        // tab unselected, so a search cannot start serial with an empty port list.
        if (portNames.size() == 0) {
            Toast.makeText(this, "연결된 시리얼이 없습니다", Toast.LENGTH_SHORT).show();
            this.portSpinner.setAdapter(null);
            if (this.serialTab.isSelected()) showUsbPanel(view);
            return;
        }

        ArrayAdapter portAdapter = new ArrayAdapter (this, android.R.layout.simple_spinner_dropdown_item, this.portNames);
        this.portSpinner.setAdapter(portAdapter);
        this.devicePanel.setVisibility(View.VISIBLE);
        this.serialPanel.setVisibility(View.VISIBLE);
        this.tcpPanel.setVisibility(View.GONE);
        this.usbTab.setSelected(false);
        this.tcpTab.setSelected(false);
        this.serialTab.setSelected(true);
        this.guideText.setText("단말기 장비에 연결 후\n검색 버튼을 클릭해주세요.");
    }

    /**
     * Only clears the CatConnected flag, so the saved name, version and DeviceConfig stay stored;
     * the IP field goes back to the default address.
     */
    private void disconnectCat(TextView ipAddressView, View view) {
        Util.setSharedData(this, "Cat", "CatConnected", false);
        settingsText.setText("(" + "설정된 단말기가 없습니다. ".trim() + ")");
        ipAddressView.setText("192.168.23.4");
        disconnectButton.setVisibility(View.GONE);
    }

    /**
     * The selected tab decides the transport, and the USB tab is selected at start, so USB is the
     * default.
     */
    private void onSearchClick(View view) {
        if (usbTab.isSelected()) {
            // Resetting both counters lets a repeated search walk the device list from the start
            // again.
            searchIndex = 0;
            keyCount = 0;
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
            // Both Util filters run on the map before its size is checked, so only the devices
            // they leave are counted and tried.
            Util.filterUsbDevice(usbDevices);
            Util.filterPosDevice(usbDevices);
            this.deviceMap = usbDevices;
            if (deviceMap.size() <= 0) {
                Util.setSharedData(this, "Cat", "CatConnected", false);
                Toast.makeText(this, "연결된 단말기가 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The keys are copied into an array so searchNextUsbDevice can pick them by index
            // across callbacks; keyCount ends equal to the array length.
            this.deviceKeys = new String[deviceMap.size()];
            Iterator<Map.Entry<String, UsbDevice>> it = usbDevices.entrySet().iterator();
            while (it.hasNext()) {
                int i = keyCount;
                keyCount = i + 1;
                deviceKeys[i] = it.next().getKey();
            }
            searchNextUsbDevice();
        } else if (serialTab.isSelected()) {
            startSerialSearch();
        } else {
            startTcpSearch();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A true "result" extra counts as success. Otherwise failure is reported only when
        // requestCode is non-zero, so request code 0 without a result leaves the screen unchanged.
        if (data.getBooleanExtra("result", false)) {
            showResult(true);
        } else if (requestCode != 0) {
            showResult(false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets the inherited userCanceled flag after the default back handling has run.
        userCanceled = true;
    }

    /**
     * Wires the views and listeners, starts with the USB tab selected, and shows either the saved
     * terminal summary or the "no terminal" text with the disconnect button hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_cat_device);
        initNavigationbar(true, "단말기 검색", null);

        ((Button) findViewById(R.id.button_findDevice_search)).setOnClickListener((v) -> onSearchClick(v));

        devicePanel = (LinearLayout) findViewById(R.id.panelContent);
        serialPanel = (LinearLayout) findViewById(R.id.ll_serial);
        tcpPanel = (LinearLayout) findViewById(R.id.ll_tcp);

        baudSpinner = (Spinner) findViewById(R.id.baudrateSpinner);

        usbTab = (Button) findViewById(R.id.tabPosUsb);
        tcpTab = (Button) findViewById(R.id.tabPosInternet);
        serialTab = (Button) findViewById(R.id.tabResDevice_serial);
        disconnectButton = (Button) findViewById(R.id.btn_disconnect);
        portSpinner = (Spinner) findViewById(R.id.serialSpinner);

        // The IP edit field is captured once and handed to the TCP tab and disconnect handlers,
        // which both reset or fill it.
        TextView textView_pairedCatDevice = (TextView) findViewById(R.id.editText_ipAddress);
        usbTab.setSelected(true);
        this.guideText = (TextView) findViewById(R.id.guideText);
        this.guideText.setText("단말기를 장비에 연결 후\n검색 버튼을 클릭해주세요.");
        this.settingsText = (TextView) findViewById(R.id.settingsText);


        if(Util.getSharedData_Boolean(this, "Cat", "CatConnected")){
            displaySetting();
        } else {
            this.settingsText.setText("설정된 단말기가 없습니다.");
            this.disconnectButton.setVisibility(View.GONE);
        }

        usbTab.setOnClickListener((v) -> showUsbPanel(v));
        tcpTab.setOnClickListener((v) -> showTcpPanel(textView_pairedCatDevice,v));
        serialTab.setOnClickListener((v) -> showSerialPanel(v));
        disconnectButton.setOnClickListener((v) -> disconnectCat(textView_pairedCatDevice, v));
    }
}
