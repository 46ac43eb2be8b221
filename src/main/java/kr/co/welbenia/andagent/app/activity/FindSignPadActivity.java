/*
 * Lets the user find a sign pad over USB or a serial port, test it, and store the working
 * settings. The search and refresh buttons create a UsbSignPad or SerialSignPad as the shared
 * `connection`. For USB, the code walks the filtered device list one device at a time using
 * deviceIndex and deviceCount. The connectionListener callback then either ends the search or
 * moves on to the next device. For pad types other than spinner positions 0 and 2, a good reply
 * first launches an integrity check through IntegrityLauncher, whose outcome comes back in
 * onActivityResult. finishSearch saves the settings and then either returns a result to the caller
 * or shows a timed dialog.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.util.Util;

import app.card.session.IntegrityLauncher;
import app.card.session.SerialSignPad;
import app.card.session.SignPadListener;
import app.card.session.TerminalCallback;
import app.card.session.UsbSignPad;
import app.data.SignPadSpec;
import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import app.serial.SerialManager;
import app.util.AppLog;
import kis.app.DialogUtils;

public class FindSignPadActivity extends BaseActivity {

    private UsbManager usbManager = null;
    private LinearLayout usbPanel;
    private LinearLayout serialPanel;
    private Spinner baudRateSpinner;
    private Spinner signPadTypeSpinner;
    /**
     * Keys of usbDevices copied in the map's iteration order; deviceIndex indexes into this array,
     * and only the first deviceCount slots are filled.
     */
    private String[] deviceNames;
    private UsbDevice selectedDevice;
    private SignPadSpec connectedPad;
    private Button usbButton;
    private Button serialButton;
    private Button searchButton;
    private Button disconnectButton;
    /**
     * Device name to UsbDevice map from UsbManager.getDeviceList(), after both Util filters have
     * run on it.
     */
    private HashMap usbDevices;
    /**
     * Active pad session; its listener is registered before each connect request and cleared in
     * finishSearch by passing null to onEvent.
     */
    private TerminalCallback connection;
    private TextView guideText;
    private TextView statusText;
    private ArrayList serialPorts;
    private Spinner serialPortSpinner;
    /**
     * Number of names stored in deviceNames; zero on the serial path, so any failed serial reply
     * ends the search at once.
     */
    private int deviceCount;
    /**
     * Index of the next device to try, not the current one; after a device is tried it points one
     * past it, which is why the listener subtracts 1.
     */
    private int deviceIndex;
    /**
     * Receives each connect attempt's outcome and decides whether the search ends, moves to the
     * next device, or goes on to an integrity check.
     */
    final SignPadListener connectionListener = new SignPadListener() {
        @Override
        public void onSuccess(SignPadSpec spec) {
            // The spec is stored even on a failed reply, so finishSearch and onDisconnectClicked
            // always read the latest reply.
            FindSignPadActivity.setConnectedPad(FindSignPadActivity.this, spec);
            if (spec.resultCode == 0) {
                // Pad types 0 and 2 finish successfully on a zero resultCode alone; any other type
                // needs the integrity check, whose result arrives in onActivityResult.
                if (FindSignPadActivity.getSignPadTypeSpinner(FindSignPadActivity.this).getSelectedItemPosition() == 0 || FindSignPadActivity.getSignPadTypeSpinner(FindSignPadActivity.this).getSelectedItemPosition() == 2) {
                    FindSignPadActivity.setSearchResult(FindSignPadActivity.this, true);
                    return;
                } else if (FindSignPadActivity.getUsbButton(FindSignPadActivity.this).isSelected()) {
                    // connectNextDevice has already advanced the index, so the device just tried
                    // is at deviceIndex - 1; e.g. the first attempt leaves deviceIndex at 1 and
                    // reuses names[0].
                    IntegrityLauncher.launchIntegrityUsb(FindSignPadActivity.this, FindSignPadActivity.getUsbDevices(FindSignPadActivity.this), FindSignPadActivity.getDeviceNames(FindSignPadActivity.this)[FindSignPadActivity.getDeviceIndex(FindSignPadActivity.this) - 1], (String) FindSignPadActivity.getBaudRateSpinner(FindSignPadActivity.this).getSelectedItem(), 0, 2);
                    return;
                } else {
                    IntegrityLauncher.launchIntegritySerial(FindSignPadActivity.this, (String) FindSignPadActivity.getSerialPorts(FindSignPadActivity.this).get(FindSignPadActivity.getSerialPortSpinner(FindSignPadActivity.this).getSelectedItemPosition()), (String) FindSignPadActivity.getBaudRateSpinner(FindSignPadActivity.this).getSelectedItem(), 0, 2);
                    return;
                }
            }
            // On the serial path deviceCount is 0, so connectNextDevice reports failure
            // immediately instead of trying another port.
            FindSignPadActivity.continueDeviceSearch(FindSignPadActivity.this);
        }

        @Override
        public void onSignResult(ArrayList resultList) {
        }

        @Override
        public void onError(String errorMessage) {
            // Errors are handled like a nonzero resultCode: the search moves on, and it ends in
            // failure once the list is used up.
            FindSignPadActivity.continueDeviceSearch(FindSignPadActivity.this);
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Ends a search; z is the outcome. On success the connected pad's spec is copied into
     * DeviceConfig and shared data before any result or dialog is shown.
     */
    private void finishSearch(boolean z) {
        this.searchButton.setEnabled(true);
        this.searchButton.setBackgroundResource(R.drawable.btn_style_green_pressed);
        // Clearing the listener stops late replies from the session from restarting the device
        // walk.
        TerminalCallback callback = this.connection;
        if (callback != null) {
            callback.onEvent(null);
        }
        String readerName;
        String message;
        String infoCode;
        if (z) {
            readerName = new ReaderConfig(this, 2).name;
            Object[] buffer = new Object[1];
            infoCode = this.connectedPad.infoCode;
            buffer[0] = infoCode;
            Util.setSharedData(this, "SignPad", "SignPadConnected", true);
            Util.setSharedData(this, "SignPad", "SignPadName", infoCode);
            DeviceConfig.isSignPadMode(this);
            message = String.format("검색 성공\n [%s]", buffer);
            // SignPadSpec fields map onto DeviceConfig as shown (terminalNo to serialDeviceName,
            // sequenceNo to vendorId, retryCount to productId, statusText to uniqueKey, itemCount
            // to connectType), so showSignPadInfo later reads these values back.
            DeviceConfig config = new DeviceConfig();
            config.baudRate = this.connectedPad.baudRate;
            config.serialDeviceName = this.connectedPad.terminalNo;
            config.vendorId = this.connectedPad.sequenceNo;
            config.productId = this.connectedPad.retryCount;
            config.uniqueKey = this.connectedPad.statusText;
            config.connectType = this.connectedPad.itemCount;
            // Pad type is taken from the spinner's current position, not from the pad reply.
            config.padType = this.signPadTypeSpinner.getSelectedItemPosition();
            config.saveSignPadSettings(this);
        } else {
            readerName = "";
            message = "검색 실패";
            infoCode = "";
        }
        // When launched with is_call, the activity returns RESULT_OK (-1) with the pad and reader
        // names, or RESULT_CANCELED (0), and closes without showing the dialog.
        if (getIntent().getBooleanExtra("is_call", false)) {
            if (z) {
                setResult(-1, new Intent().putExtra("outSignPadName", infoCode).putExtra("outReaderName", readerName));
            } else {
                setResult(0);
            }
            finish();
            return;
        }
        if (z) {

            showSignPadInfo();
        }


        // The dialog's confirm button goes through onSearchDialogConfirmed, which posts the close
        // to a Handler.
        DialogUtils.showTimedDialog(this, message, getString(R.string.string_ok), v -> onSearchDialogConfirmed(v), false, true, 3000L);

    }

    /**
     * Rebuilds the status text from the stored DeviceConfig and restores the USB/serial buttons
     * and spinners to match. Connect types other than 0 and 2 only get the name and type lines.
     */
    private void showSignPadInfo() {
        String configText;

        DeviceConfig deviceConfig = new DeviceConfig(this, 1, 2);
        ReaderConfig readerConfig = new ReaderConfig(this, 2);
        if (DeviceConfig.isSignPadMode(this)) {
            configText = "설정된 서명패드 : " + readerConfig.name + "\n";
            configText = configText + "서명패드 Type : 멀티패드\n";
        } else {
            // Outside multipad mode, the name comes from shared data written by finishSearch;
            // padType 2 is labelled NP11 and every other value as the normal type.
            configText = "설정된 서명패드 : [" + Util.getSharedData_String(this, "SignPad", "SignPadName") + "]\n";
            configText = configText + "서명패드 Type : " + (deviceConfig.padType == 2 ? "NP11\n" : "일반\n");
        }
        if (deviceConfig.connectType == 0) {
            configText = configText + "USB - BaudRate " + deviceConfig.baudRate;
            this.usbButton.setSelected(true);
            this.serialButton.setSelected(false);
            this.signPadTypeSpinner.setSelection(deviceConfig.padType);
            Adapter adapter = this.baudRateSpinner.getAdapter();
            int count = adapter.getCount();
            int i = 0;
            // Linear search for the stored baud rate among the spinner entries; if none matches,
            // the selection stays as it was. Each entry must parse as an integer.
            while (true) {
                if (i >= count) {
                    break;
                } else if (deviceConfig.baudRate == Integer.parseInt((String) adapter.getItem(i))) {
                    this.baudRateSpinner.setSelection(i);
                    break;
                } else {
                    i++;
                }
            }
        } else if (deviceConfig.connectType == 2) {
            configText = configText + "SERIAL (" + deviceConfig.serialDeviceName + ") BaudRate " + deviceConfig.baudRate;
            this.usbButton.setSelected(false);
            this.serialButton.setSelected(true);
            this.signPadTypeSpinner.setSelection(deviceConfig.padType);
            Adapter adapter = this.baudRateSpinner.getAdapter();
            int count = adapter.getCount();
            int i = 0;
            while (true) {
                if (i >= count) {
                    break;
                } else if (deviceConfig.baudRate == Integer.parseInt((String) adapter.getItem(i))) {
                    this.baudRateSpinner.setSelection(i);
                    break;
                } else {
                    i++;
                }
            }
            // Serial ports are re-enumerated so that the saved device name can be matched against
            // ports present now; if it is absent, the port selection is left unchanged.
            this.serialPorts = SerialManager.findSerialDevices();
            ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, this.serialPorts);
            this.serialPortSpinner.setAdapter(arrayAdapter);
            int count2 = arrayAdapter.getCount();
            int i2 = 0;
            while (true) {
                if (i2 >= count2) {
                    break;
                } else if (deviceConfig.serialDeviceName.equals(arrayAdapter.getItem(i2))) {
                    this.serialPortSpinner.setSelection(i2);
                    break;
                } else {
                    i2++;
                }
            }
            this.serialPanel.setVisibility(0);
        }
        this.statusText.setText(configText);
        this.disconnectButton.setVisibility(0);
    }

    /**
     * Sends the chosen port name and baud rate to the serial session; the listener is registered
     * first so that the reply reaches connectionListener. A port must be selected, and
     * onSerialSelected only switches to serial when at least one port exists.
     */
    private void connectSerialPort() {
        Intent intent = new Intent();
        intent.putExtra("dev_name", (String) this.serialPorts.get(this.serialPortSpinner.getSelectedItemPosition()));
        intent.putExtra("baudrate", Integer.parseInt((String) this.baudRateSpinner.getSelectedItem()));
        this.connection.onEvent(this.connectionListener);
        this.connection.onResult(true, intent);
    }

    /**
     * Tries the device at deviceIndex and advances the index; with two devices, calls try
     * names[0], then names[1], and a third call ends the search as failed.
     */
    private void connectNextDevice() {
        if (this.deviceCount <= this.deviceIndex) {
            finishSearch(false);
            return;
        }
        HashMap map = this.usbDevices;
        String[] names = this.deviceNames;
        int i = this.deviceIndex;
        this.deviceIndex = i + 1;
        this.selectedDevice = (UsbDevice) map.get(names[i]);
        Intent intent = new Intent();
        intent.putExtra("device", this.selectedDevice);
        intent.putExtra("baudrate", Integer.parseInt((String) this.baudRateSpinner.getSelectedItem()));
        this.connection.onEvent(this.connectionListener);
        // The USB request goes through onResult here, while the refresh path uses onIntent for the
        // same Intent.
        this.connection.onResult(true, intent);
    }

    private void closeSearchDialog() {
        dismissProgress();
        DialogUtils.dismissDialog();
        overridePendingTransition(0, 0);
    }

    /**
     * Posting runs closeSearchDialog after the click handler returns rather than inside it.
     */
    private void onSearchDialogConfirmed(View view) {
        new Handler().post(() -> {
            closeSearchDialog();
        });
    }

    private void onUsbSelected(View view) {
        this.usbPanel.setVisibility(View.VISIBLE);
        this.serialPanel.setVisibility(View.GONE);
        this.usbButton.setSelected(true);
        this.serialButton.setSelected(false);
        this.guideText.setText("서명패드 연결 후 검색 버튼을 클릭해 주세요");
    }

    /**
     * Switching to serial is refused with a toast when no serial device is found, leaving the USB
     * selection in place.
     */
    private void onSerialSelected(View view) {
        if (SerialManager.findSerialDevices().size() == 0) {
            Toast.makeText(this, "연결된 시리얼이 없습니다", 0).show();

        } else {
            this.usbPanel.setVisibility(View.VISIBLE);
            this.serialPanel.setVisibility(View.VISIBLE);
            this.usbButton.setSelected(false);
            this.serialButton.setSelected(true);
            this.guideText.setText("서명패드 연결 후 검색 버튼을 클릭해 주세요");
            // The port list is read again so that the spinner and serialPorts stay aligned index
            // by index, which connectSerialPort relies on.
            this.serialPorts = SerialManager.findSerialDevices();
            this.serialPortSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, this.serialPorts));
        }
    }

    /**
     * Clears the connected flag and overwrites the saved settings with the values of a freshly
     * built SignPadSpec, keeping only the pad type from the spinner.
     */
    private void onDisconnectClicked(View view) {
        Util.setSharedData(this, "SignPad", "SignPadConnected", false);
        DeviceConfig config = new DeviceConfig();
        this.connectedPad = new SignPadSpec();
        config.baudRate = this.connectedPad.baudRate;
        config.serialDeviceName = this.connectedPad.terminalNo;
        config.vendorId = this.connectedPad.sequenceNo;
        config.productId = this.connectedPad.retryCount;
        config.uniqueKey = this.connectedPad.statusText;
        config.connectType = this.connectedPad.itemCount;
        config.padType = this.signPadTypeSpinner.getSelectedItemPosition();
        config.saveSignPadSettings(this);
        this.statusText.setText("설정된 서명패드가 없습니다");
        this.disconnectButton.setVisibility(View.GONE);
    }

    /**
     * Disables the button for the whole search; it is re-enabled by finishSearch,
     * onActivityResult, onDestroy, or the no-device branches below.
     */
    private void onSearchButtonClicked(View view) {
        this.searchButton.setEnabled(false);
        this.searchButton.setBackgroundColor(Color.GRAY);
        if (this.usbButton.isSelected()) {
            this.connection = new UsbSignPad(this);
            this.deviceIndex = 0;
            this.deviceCount = 0;
            this.usbManager = (UsbManager) getSystemService("usb");
            this.usbDevices = this.usbManager.getDeviceList();
            if (this.usbDevices.size() == 0) {
                this.searchButton.setEnabled(true);
                this.searchButton.setBackgroundResource(R.drawable.btn_style_green_pressed);
            }
            // Names are collected only after both filters have run on the map, so only the
            // remaining devices are tried.
            Util.filterUsbDevice(this.usbDevices);
            Util.filterPosDevice(this.usbDevices);
            if (this.usbDevices.size() > 0) {
                this.deviceNames = new String[this.usbDevices.size()];
                // Try order follows HashMap iteration order, which is not tied to the order in
                // which devices were attached.
                for (Map.Entry entry : (Set<Map.Entry>) this.usbDevices.entrySet()) {
                    this.deviceNames[this.deviceCount++] = (String) entry.getKey();
                }
                connectNextDevice();
                return;
            }
            this.searchButton.setEnabled(true);
            this.searchButton.setBackgroundResource(R.drawable.btn_style_green_pressed);
            // When nothing is left after filtering, the USB pad is recorded as not connected and
            // the search ends without calling finishSearch.
            DeviceConfig.setDeviceConnected(this, 1, false);
            Toast.makeText(this, "연결된 서명패드가 존재하지 않습니다", 0).show();
            return;
        }
        // Serial search tries only the port selected in the spinner; the zeroed counters make any
        // failure final.
        this.connection = new SerialSignPad(this);
        this.deviceIndex = 0;
        this.deviceCount = 0;
        connectSerialPort();
    }

    /**
     * Same device walk as the search button, but it leaves the button enabled and starts with
     * connectNextUsbDevice. Later failures reported to the listener continue through
     * connectNextDevice.
     */
    private void onRefreshButtonClicked(View view) {
        if (this.usbButton.isSelected()) {
            this.connection = new UsbSignPad(this);
            this.deviceIndex = 0;
            this.deviceCount = 0;
            this.usbManager = (UsbManager) getSystemService("usb");
            this.usbDevices = this.usbManager.getDeviceList();
            Util.filterUsbDevice(this.usbDevices);
            Util.filterPosDevice(this.usbDevices);
            if (this.usbDevices.size() > 0) {
                this.deviceNames = new String[this.usbDevices.size()];
                for (Map.Entry entry : (Set<Map.Entry>) this.usbDevices.entrySet()) {
                    this.deviceNames[this.deviceCount++] = (String) entry.getKey();
                }
                connectNextUsbDevice();
                return;
            }
            DeviceConfig.setDeviceConnected(this, 1, false);
            Toast.makeText(this, "연결된 서명패드가 존재하지 않습니다.", 0).show();
            return;
        }
        this.connection = new SerialSignPad(this);
        this.deviceIndex = 0;
        this.deviceCount = 0;
        connectSerialPort();
    }

    /**
     * Same stepping as connectNextDevice, except that the request is delivered through onIntent.
     */
    private void connectNextUsbDevice() {
        if (this.deviceCount <= this.deviceIndex) {
            finishSearch(false);
            return;
        }
        HashMap map = this.usbDevices;
        String[] names = this.deviceNames;
        int i = this.deviceIndex;
        this.deviceIndex = i + 1;
        this.selectedDevice = (UsbDevice) map.get(names[i]);
        Intent intent = new Intent();
        intent.putExtra("device", this.selectedDevice);
        intent.putExtra("baudrate", Integer.parseInt((String) this.baudRateSpinner.getSelectedItem()));
        this.connection.onEvent(this.connectionListener);
        this.connection.onIntent(intent);
    }

    /**
     * These static accessors give the anonymous listener access to the activity's private state
     * and methods.
     */
    static String[] getDeviceNames(FindSignPadActivity activity) {
        return activity.deviceNames;
    }

    static int getDeviceIndex(FindSignPadActivity activity) {
        return activity.deviceIndex;
    }

    static Button getUsbButton(FindSignPadActivity activity) {
        return activity.usbButton;
    }

    static ArrayList getSerialPorts(FindSignPadActivity activity) {
        return activity.serialPorts;
    }

    static Spinner getBaudRateSpinner(FindSignPadActivity activity) {
        return activity.baudRateSpinner;
    }

    static Spinner getSerialPortSpinner(FindSignPadActivity activity) {
        return activity.serialPortSpinner;
    }

    static Spinner getSignPadTypeSpinner(FindSignPadActivity activity) {
        return activity.signPadTypeSpinner;
    }

    static HashMap getUsbDevices(FindSignPadActivity activity) {
        return activity.usbDevices;
    }

    static void setConnectedPad(FindSignPadActivity activity, SignPadSpec spec) {
        activity.connectedPad = spec;
    }

    static void setSearchResult(FindSignPadActivity activity, boolean success) {
        activity.finishSearch(success);
    }

    static void continueDeviceSearch(FindSignPadActivity activity) {
        activity.connectNextDevice();
    }

    /**
     * Receives the integrity check outcome: a true "result" extra means success. For request code
     * 0, a failure launches the check for the next USB device; any other code fails.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.searchButton.setEnabled(true);
        this.searchButton.setBackgroundResource(R.drawable.btn_style_green_pressed);
        if (data != null && data.getBooleanExtra("result", false)) {
            finishSearch(true);
        } else {
            if (requestCode == 0) {
                // Example: with three devices and a failure on names[1] (deviceIndex 2), this
                // launches names[2] and sets deviceIndex to 3; the next failure ends the search.
                if (this.deviceCount <= this.deviceIndex) {
                    finishSearch(false);
                    return;
                }
                HashMap usbDevices = this.usbDevices;
                String[] names = this.deviceNames;
                int index = this.deviceIndex;
                this.deviceIndex = index + 1;
                IntegrityLauncher.launchIntegrityUsb(this, usbDevices, names[index], (String) this.baudRateSpinner.getSelectedItem(), 0, 2);
            } else {
                finishSearch(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets the inherited userCanceled flag after the default back handling.
        userCanceled = true;
    }

    /**
     * Binds the views, shows the stored configuration, and wires the buttons. Without the shared
     * connected flag, the screen falls back to USB mode with the serial panel and disconnect
     * button hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_signpad);
        initNavigationbar(true, "서명패드 검색", null);

        this.usbPanel = (LinearLayout) findViewById(R.id.usb_panel);
        this.serialPanel = (LinearLayout) findViewById(R.id.serial_panel);
        this.baudRateSpinner = (Spinner) findViewById(R.id.baudrate_spinner);
        this.signPadTypeSpinner = (Spinner) findViewById(R.id.sign_pad_type_spinner);
        this.usbButton = (Button) findViewById(R.id.sign_pad_usb_button);
        this.serialButton = (Button) findViewById(R.id.sign_pad_serial_button);
        this.disconnectButton = (Button) findViewById(R.id.sign_pad_disconnect_button);
        this.serialPorts = SerialManager.findSerialDevices();
        this.serialPortSpinner = (Spinner) findViewById(R.id.serial_port_spinner);
        // The port spinner's adapter wraps serialPorts, so spinner positions index that list
        // directly.
        this.serialPortSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, this.serialPorts));
        this.guideText = (TextView) findViewById(R.id.sign_pad_guide_text);
        this.guideText.setText("서명패드 연결 후 검색 버튼을 클릭해 주세요");
        this.statusText = (TextView) findViewById(R.id.sign_pad_connection_text);
        showSignPadInfo();
        if (Util.getSharedData_Boolean(this, "SignPad", "SignPadConnected")) {
            showSignPadInfo();
        } else {
            this.usbButton.setSelected(true);
            this.serialButton.setSelected(false);
            this.serialPanel.setVisibility(8);
            this.statusText.setText("(설정된 서명패드가 없습니다)");
            this.disconnectButton.setVisibility(8);
        }
        this.usbButton.setOnClickListener(v -> {
            onUsbSelected(v);
        });
        this.serialButton.setOnClickListener(v -> {
            onSerialSelected(v);
        });
        this.disconnectButton.setOnClickListener(v -> {
            onDisconnectClicked(v);
        });
        this.searchButton = (Button) findViewById(R.id.sign_pad_search_button);
        this.searchButton.setOnClickListener(v -> {
            onSearchButtonClicked(v);
        });
        ((Button) findViewById(R.id.sign_pad_refresh_button)).setOnClickListener(v -> {
            onRefreshButtonClicked(v);
        });
    }

    /**
     * Restores the search button's enabled look when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        AppLog.d("FindSignPadActivity", "onDestroy");
        super.onDestroy();
        this.searchButton.setEnabled(true);
        this.searchButton.setBackgroundResource(R.drawable.btn_style_green_pressed);
    }
}
