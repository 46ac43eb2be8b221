/*
 * Lets the user choose how a sub reader is attached (USB or serial), search for it, and view or
 * clear the saved sub reader. ClickSearch picks a branch from the selected mode buttons in the
 * order USB, serial, external; if none is selected, it opens a device list. The USB branch
 * collects device names and tries them one at a time through searchStart; the other branches make
 * a single launch. Every result returns through onActivityResult, which re-enables the scan button
 * and then calls onSearchDone, searchStart again, or checkIntegrity. onSearchDone either returns
 * the saved sub reader to a calling activity or refreshes this screen with updateUI.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import app.data.PosPacket;
import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.activity.IntegrityActivity;
import kr.co.welbenia.andagent.scr.util.Util;
import app.serial.SerialManager;
import app.card.session.CardReaderBase;
import app.card.session.IntegrityLauncher;
import app.util.AppLog;
import kis.app.DialogUtils;

public class FindSubSCRActivity extends BaseActivity {

    private UsbManager mUsbManager;
    /**
     * Devices from UsbManager, filtered in ClickSearch and passed whole to each USB launch.
     */
    private HashMap<String, UsbDevice> mDeviceList;
    private Button mHiddenModeButton;
    private Button mExternalModeButton;
    private Spinner mBaudRateSpinner;
    private LinearLayout mDeviceLayout;
    private LinearLayout mSerialLayout;
    private Button mConnectButton;
    private Button mScanButton;
    private TextView mGuideTextView;
    private Spinner mSerialPortSpinner;
    private Spinner mReaderProtocolSpinner;
    private LinearLayout mPortLayout;
    /**
     * Port names behind mSerialPortSpinner; ClickSearch reads the selected spinner position from
     * this list, so the list and the spinner adapter must always be replaced together.
     */
    private ArrayList mSerialPortList;
    /**
     * Keys of mDeviceList captured at search time; searchStart walks them in order.
     */
    private String[] names;
    /**
     * Number of names ClickSearch filled in; it also serves as the write index while filling.
     */
    private int mCount;
    /**
     * Index of the next name searchStart will try; once it reaches mCount the search ends as a
     * failure.
     */
    private int mSearchCount;

    private Button mUsbModeButton;
    private Button mSerialModeButton;
    private TextView mStatusText;

    /**
     * Rebuilds the status text and mode controls from the saved sub reader settings at index 1.
     * Only connectType 0 (USB) and 2 (serial) select a mode button; any other value leaves all
     * four unselected, so a later search falls through to the device list.
     */
    private void updateUI(){
        DeviceConfig subDevice = new DeviceConfig(this, 0, 1);
        ReaderConfig subReader = new ReaderConfig(this, 1);
        String st = "설정된 서브 리더기 : " + subReader.name + "\n";
        if (subReader.connectType == 0) {
            st += "USB";
            mUsbModeButton.setSelected(true);
            mHiddenModeButton.setSelected(false);
            mSerialModeButton.setSelected(false);
            mExternalModeButton.setSelected(false);

            // readerType is used directly as the protocol spinner position.
            mReaderProtocolSpinner.setSelection(subReader.readerType);
            Adapter baudAdapter = mBaudRateSpinner.getAdapter();
            // Each baud item is parsed as an int and compared with the saved rate, e.g. baudRate
            // 9600 against items "115200","9600" selects position 1; no match keeps the current
            // selection, and a non-numeric item throws NumberFormatException.
            for (int pos = 0, len = baudAdapter.getCount(); pos < len; pos++) {
                if (subDevice.baudRate == Integer.parseInt((String) baudAdapter.getItem(pos))) {
                    mBaudRateSpinner.setSelection(pos);
                    break;
                }
            }
        } else if (subReader.connectType == 2) {
            st += "SERIAL (" + subDevice.serialDeviceName + ") BaudRate " + subDevice.baudRate;
            mUsbModeButton.setSelected(false);
            mHiddenModeButton.setSelected(false);
            mSerialModeButton.setSelected(true);
            mExternalModeButton.setSelected(false);

            mReaderProtocolSpinner.setSelection(subReader.readerType);
            Adapter baudAdapter = mBaudRateSpinner.getAdapter();
            for (int pos = 0, len = baudAdapter.getCount(); pos < len; pos++) {
                if (subDevice.baudRate == Integer.parseInt((String) baudAdapter.getItem(pos))) {
                    mBaudRateSpinner.setSelection(pos);
                    break;
                }
            }

            // The port list is read again and the adapter replaced, then the saved
            // serialDeviceName is matched; if that port is gone, no position is selected.
            mSerialPortList = SerialManager.findSerialDevices();
            ArrayAdapter serialAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mSerialPortList);
            mSerialPortSpinner.setAdapter(serialAdapter);
            for (int pos = 0, len = serialAdapter.getCount(); pos < len; pos++) {
                if (subDevice.serialDeviceName.equals(serialAdapter.getItem(pos))) {
                    mSerialPortSpinner.setSelection(pos);
                    break;
                }
            }

            mSerialLayout.setVisibility(View.VISIBLE);
        }

        // The connect button is shown for either connect type so the saved reader can be cleared.
        mStatusText.setText(st);
        mConnectButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after the result dialog is confirmed: closes the progress indicator and the dialog and
     * asks for no transition animation.
     */
    private void onSearchResultPopup() {
        dismissProgress();
        DialogUtils.dismissDialog();
        overridePendingTransition(0, 0);

    }

    private void onResultDialogConfirmed(View v) {
        // The dismissal runs on a later pass of the message loop rather than inside the click
        // callback.
        new Handler().post(() -> onSearchResultPopup());
    }

    /**
     * Shows the USB device and port sections and hides the serial options; the selected states set
     * here decide the next search branch.
     */
    private void UsbModeSetting(View v){
        mDeviceLayout.setVisibility(View.VISIBLE);
        mScanButton.setVisibility(View.VISIBLE);
        mPortLayout.setVisibility(View.VISIBLE);
        mSerialLayout.setVisibility(View.GONE);
        mUsbModeButton.setSelected(true);
        mHiddenModeButton.setSelected(false);
        mSerialModeButton.setSelected(false);
        mExternalModeButton.setSelected(false);
        mGuideTextView.setText("서브 리더기 연결 후 검색 버튼을 클릭해 주세요\n※ 서브 리더기 지원 모델 : NR-100 / BTR-1200N");
    }

    private void SerialModeSetting(View v) {
        // When no serial port is found, only the toast is shown and the previous mode stays
        // selected.
        ArrayList ports = SerialManager.findSerialDevices();
        if (ports.size() == 0) {
            Toast.makeText(this, "연결된 시리얼이 없습니다", Toast.LENGTH_SHORT).show();
            return;
        }
        // The list and adapter are replaced together so spinner positions index into
        // mSerialPortList.
        mSerialPortList = ports;
        mSerialPortSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mSerialPortList));

        mScanButton.setVisibility(View.VISIBLE);
        mPortLayout.setVisibility(View.VISIBLE);
        mDeviceLayout.setVisibility(View.VISIBLE);
        mSerialLayout.setVisibility(View.VISIBLE);
        mUsbModeButton.setSelected(false);
        mHiddenModeButton.setSelected(false);
        mSerialModeButton.setSelected(true);
        mExternalModeButton.setSelected(false);

        mGuideTextView.setText("서브 리더기 연결 후 검색 버튼을 클릭해 주세요\n※ 서브 리더기 지원 모델 : NR-100 / BTR-1200N");

    }

    /**
     * Hides the device and port sections; a search in this mode launches the default integrity
     * flow and uses no spinner values.
     */
    private void ExternalModeSetting(View v) {
        mDeviceLayout.setVisibility(View.GONE);
        mPortLayout.setVisibility(View.GONE);
        mScanButton.setVisibility(View.VISIBLE);
        mSerialLayout.setVisibility(View.GONE);
        mUsbModeButton.setSelected(false);
        mHiddenModeButton.setSelected(false);
        mSerialModeButton.setSelected(false);
        mExternalModeButton.setSelected(true);
        mGuideTextView.setText("서브 리더기 연결 후 검색 버튼을 클릭해 주세요\n※ 서브 리더기 지원 모델 : NR-100 / BTR-1200N");
    }

    private void ClickConnectButton(View v) {
        // 서브리더기 해제 (Sub Reader Offline)
        Util.setSharedData(FindSubSCRActivity.this, "SubDevice", "Connected", false);

        // The field values of a freshly built PosPacket are written as the sub reader settings for
        // index 1 through saveReaderSettings.
        DeviceConfig nullDeviceConfig = new DeviceConfig();
        PosPacket nullPosData = new PosPacket();
        nullDeviceConfig.vendorId = nullPosData.pageIndex;
        nullDeviceConfig.productId = nullPosData.pageSize;
        nullDeviceConfig.uniqueKey = nullPosData.uniqueKey;
        nullDeviceConfig.deviceName = nullPosData.sequenceNo;
        nullDeviceConfig.address = nullPosData.tag;
        nullDeviceConfig.baudRate = nullPosData.timeout;
        nullDeviceConfig.serialDeviceName = nullPosData.bankName;
        nullDeviceConfig.readerType = nullPosData.version;
        nullDeviceConfig.saveReaderSettings(FindSubSCRActivity.this, nullPosData, 1);

        // Only the shown status and the connect button change; the current mode selection is kept.
        mStatusText.setText("(설정된 서브 리더기가 없습니다)");
        mConnectButton.setVisibility(View.GONE);
    }

    // Search
    private void ClickSearch(View v) {
        // The scan button stays disabled until a result arrives in onActivityResult, or until the
        // USB branch finds no device.
        mScanButton.setEnabled(false);
        mScanButton.setBackgroundColor(Color.GRAY);

        if (mUsbModeButton.isSelected()) {
            // Counters are reset so a repeated search starts again from the first device.
            mCount = 0;
            mSearchCount = 0;
            mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            mDeviceList = mUsbManager.getDeviceList();
            // An empty device list re-enables the button here, and the else branch below does so
            // again after filtering.
            if (mDeviceList.size() == 0) {
                mScanButton.setEnabled(true);
                mScanButton.setBackgroundResource(R.drawable.btn_roundbox4);
            }

            Util.filterUsbDevice(mDeviceList);
            Util.filterPosDevice(mDeviceList);

            if (mDeviceList.size() > 0) // 서브 리더기를 연결한 경우
            {
                // names is sized after filtering, and mCount serves as the write index, ending
                // equal to the number of names.
                names = new String[mDeviceList.size()];
                Iterator<Map.Entry<String, UsbDevice>> deviceIterator = mDeviceList.entrySet().iterator();
                while (deviceIterator.hasNext()) {
                    String dn = deviceIterator.next().getKey();
                    names[mCount++] = dn;
                }
                searchStart();
            } else {
                mScanButton.setEnabled(true);
                mScanButton.setBackgroundResource(R.drawable.btn_roundbox4);
                Util.setSharedData(this, "SubDevice", "Connected", false);
                Toast.makeText(this, "연결된 서브 리더기가 존재하지 않습니다", Toast.LENGTH_SHORT).show();
            }
        } else if (mSerialModeButton.isSelected()) {
            // The spinner position indexes mSerialPortList, which depends on both being set
            // together.
            String serialName = (String) mSerialPortList.get(mSerialPortSpinner.getSelectedItemPosition());
            IntegrityLauncher.launchIntegritySerial(this, serialName,
                    (String) mBaudRateSpinner.getSelectedItem(),
                    mReaderProtocolSpinner.getSelectedItemPosition(),
                    1);
        } else if (mExternalModeButton.isSelected()) {
            IntegrityLauncher.launchIntegrityDefault(this);

        } else {
            // Reached when no mode button is selected, for example after updateUI with a saved
            // connectType other than 0 or 2; the result returns under request code 3000.
            Intent intent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(intent, 3000);
        }
    }

    /**
     * Ends a search using the sub reader settings at index 1, read fresh here. With the is_call
     * extra, the name and software version go back to the caller and the activity finishes;
     * otherwise a success refreshes the screen, and a timed dialog shows the outcome.
     */
    protected void onSearchDone(boolean result) {
        ReaderConfig subReader = new ReaderConfig(this, 1);

        boolean isCall = getIntent().getBooleanExtra("is_call", false);
        if (isCall) {
            if (result) {
                Intent out = new Intent();
                out.putExtra("outReaderName", subReader.name);
                out.putExtra("outReaderSW", subReader.swVersion);
                setResult(RESULT_OK, out);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            if (result) {
                updateUI();
            }

            String message = result ? String.format("검색 성공\n[%s]", subReader.name) : "검색 실패";

            DialogUtils.showTimedDialog(this,
                    message, getString(R.string.btn_confirm),
                    this::onResultDialogConfirmed,
                    false, true, 3000L);
        }
    }

    /**
     * Starts IntegrityActivity with interface type 1 under request code 1; its result reaches the
     * non-3000 branch of onActivityResult, where a failure ends the search because the code is not
     * 0.
     */
    protected void checkIntegrity() {
        Intent integrityIntent = new Intent(FindSubSCRActivity.this, IntegrityActivity.class);
        integrityIntent.putExtra("reader_interface_type", 1);
        startActivityForResult(integrityIntent, 1);
        overridePendingTransition(0, 0);
    }

    /**
     * Tries the next collected USB device, or reports failure once all have been tried. With two
     * names, the first call launches names[0] (mSearchCount becomes 1). A failed result with
     * request code 0 calls here again for names[1] (mSearchCount becomes 2). A third call finds 2
     * <= 2 and calls onSearchDone(false).
     */
    protected void searchStart() {
        if (mCount <= mSearchCount) {
            onSearchDone(false);
            return;
        }

        IntegrityLauncher.launchIntegrityUsb(this,
                mDeviceList,
                names[mSearchCount++],
                (String) mBaudRateSpinner.getSelectedItem(),
                mReaderProtocolSpinner.getSelectedItemPosition(),
                1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every returning result re-enables the scan button before anything else.
        mScanButton.setEnabled(true);
        mScanButton.setBackgroundResource(R.drawable.btn_roundbox4);

        if (requestCode == 3000) {
            if (resultCode == RESULT_OK) {
                checkIntegrity();
            } else {
                Toast.makeText(this, "블루투스 연결 취소", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Missing result data or a missing "result" extra counts as failure.
            boolean result = data != null && data.getBooleanExtra("result", false);

            if (result) {
                onSearchDone(true);
            } else {
                // Only request code 0 continues the USB walk; any other failed code, such as 1
                // from checkIntegrity, ends the search.
                if (requestCode == 0) {
                    searchStart();
                } else {
                    onSearchDone(false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is set on the static field shared through BaseActivity, after
        // super.onBackPressed().
        BaseActivity.userCanceled = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_find_sub_scr);

        initNavigationbar(true, "서브 리더기 검색", null);

        // UI Component Initialize
        {
            mDeviceLayout = (LinearLayout) findViewById(R.id.usb_layout);
            mSerialLayout = (LinearLayout) findViewById(R.id.serial_layout);
            mBaudRateSpinner = (Spinner) findViewById(R.id.spinnerBaudRate);
            mUsbModeButton = (Button) findViewById(R.id.tab_usb);

            mHiddenModeButton = (Button) findViewById(R.id.tab_hidden);
            mSerialModeButton = (Button) findViewById(R.id.tab_serial);
            mExternalModeButton = (Button) findViewById(R.id.tab_external);

            mConnectButton = (Button) findViewById(R.id.btnConnect);
            mScanButton = (Button) findViewById(R.id.btn_scan);
            mPortLayout = (LinearLayout) findViewById(R.id.usb_serial_port_layout);

            //Serial Activity ReaderMode Button hidden
            mHiddenModeButton.setVisibility(View.GONE);
            mExternalModeButton.setVisibility(View.GONE);


            // The serial list and spinner are filled once here, before updateUI may replace them.
            mSerialPortList = SerialManager.findSerialDevices();
            mSerialPortSpinner = (Spinner) findViewById(R.id.serial_serial_port_spinner);
            SpinnerAdapter serialAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mSerialPortList);
            mSerialPortSpinner.setAdapter(serialAdapter);
            mReaderProtocolSpinner = (Spinner) findViewById(R.id.serial_reader_protocol_spinner);

            mGuideTextView = (TextView) findViewById(R.id.guide_text);
            mGuideTextView.setText("서브 리더기 연결 후 검색 버튼을 클릭해 주세요\n※ 서브 리더기 지원 모델 : NR-100 / BTR-1200N");
            mStatusText = (TextView) findViewById(R.id.label_bluetooth_state);
        }

        // A saved connected flag restores the saved settings; otherwise USB mode is preselected
        // and the connect button is hidden.
        boolean hasSubDevice = Util.getSharedData_Boolean(this, "SubDevice", "Connected");
        if (hasSubDevice) {
            updateUI();
        } else {
            mUsbModeButton.setSelected(true);
            mStatusText.setText("설정된 서브 리더기가 없습니다");
            mConnectButton.setVisibility(View.GONE);
        }


        // --------------------------------------------
        // 버튼 초기화 (Button Init)
        // --------------------------------------------
        mUsbModeButton.setOnClickListener((v) -> {
                    UsbModeSetting(v);
        });
        mSerialModeButton.setOnClickListener((v) -> {
                    SerialModeSetting(v);
        });
        mExternalModeButton.setOnClickListener((v) -> {
                    ExternalModeSetting(v);
        });
        mConnectButton.setOnClickListener((v) -> {
                    ClickConnectButton(v);
        });
        mScanButton.setOnClickListener((v) -> {
                    ClickSearch(v);
        });

        // Choosing a protocol resets the baud spinner to position 6 when either CardReaderBase
        // check accepts the index, and to position 0 otherwise.
        mReaderProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                if (CardReaderBase.isModeOneCode(index) || CardReaderBase.isModeTwoCode(index)) {
                    mBaudRateSpinner.setSelection(6);
                } else {
                    mBaudRateSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        AppLog.d("FindSubSCRActivity", "onDestroy");
        super.onDestroy();
        // The scan button is restored on teardown as well as after each result.
        mScanButton.setEnabled(true);
        mScanButton.setBackgroundResource(R.drawable.btn_roundbox4);
    }
    
}
