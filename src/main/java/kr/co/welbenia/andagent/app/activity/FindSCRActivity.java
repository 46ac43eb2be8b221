/*
 * Lets the user pick how a card reader is attached (USB, Bluetooth, serial or integrated POS)
 * through four tab buttons, shows the saved reader settings, and runs a search that ends in an
 * integrity check started through IntegrityLauncher or IntegrityActivity. A USB search lists the
 * attached devices, filters them with Util and tries them one at a time: each failed result with
 * request code 0 in onActivityResult calls tryNextDevice until the list runs out. Integrity
 * results otherwise end in finishWithResult, which either hands the reader name back to a calling
 * activity or shows a timed dialog. The static mode field and the tabs' selected state are the
 * shared state: searchReader branches on the tabs, while updateReaderView consults mode. A
 * "check.reader" broadcast can refresh the view or start a search.
 */
package kr.co.welbenia.andagent.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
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
import kr.co.welbenia.andagent.scr.activity.IntegrityActivity;
import kr.co.welbenia.andagent.scr.util.Util;

import app.card.session.CardReaderBase;
import app.card.session.IntegrityLauncher;
import app.data.PosPacket;
import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import app.serial.SerialManager;
import app.util.AppLog;
import kis.app.DialogUtils;

/**
 * Relies on members inherited from BaseActivity: isRunning, lastReaderName, userCanceled,
 * dismissProgress and initNavigationbar.
 */
public class FindSCRActivity extends BaseActivity
{
    private static final String TAG = "FindSCRActivity";

    /** USB 설정 모드 **/
    private static final int USB_MODE               = 0;
    /** 블루투스 설정 모드 **/
    private static final int BLUETOOTH_MODE         = 1;
    /** 시리얼 설정 모드 **/
    private static final int VIRTUAL_SERIAL_MODE    = 2;
    /** POS 설정 모드 **/
    private static final int POS_MODE               = 3;

    /**
     * Shown or hidden together with optionLayout and serialLayout, according to the chosen mode or
     * the saved connection type.
     */
    private LinearLayout readerLayout, serialLayout;

    /**
     * Static, so one value is shared by every instance of this activity for the life of the
     * process. It starts at 0, which is USB_MODE. The select methods write it, and
     * updateReaderView reads it to decide whether the saved connection type may switch the visible
     * tab.
     */
    private static int mode = 0;

    /**
     * Each baudSpinner item is a numeric string that is parsed with Integer.parseInt. The
     * slotSpinner position serves directly as the reader type.
     */
    private Spinner baudSpinner, portSpinner, slotSpinner;

    private TextView statusText,guideText;
    private Button searchButton, connectButton;
    /**
     * The selected state of these buttons, not mode, decides which branch searchReader takes.
     */
    private Button usbTab, bluetoothTab, serialTab, posTab;
    private UsbManager usbManager = null;

    private LinearLayout optionLayout;


    /**
     *  "check.reader" 수신 시
     *  used 가 true 이면 리더기 설정 화면을 갱신하고,
     *  false 이면 검색 버튼을 눌러 검색을 시작한다.
     ***/
    private final BroadcastReceiver checkReceiver = new BroadcastReceiver()
    {
        // Runs on the main thread through the registration in onCreate.
        @Override
        public void onReceive(Context context, android.content.Intent intent)
        {
            AppLog.d(TAG, "Action: " + intent.getAction());
            if ("check.reader".equals(intent.getAction()))
            {
                // A broadcast without the extra counts as true, so it only refreshes the view.
                boolean used = intent.getBooleanExtra("used", true);
                // performClick goes through the listener set in onCreate, so it runs searchReader
                // in full, including disabling the button.
                if(used)
                    updateReaderView();
                else
                    searchButton.performClick();
            }
        }
    };

    /**
     * Shows the saved reader and, when one is configured, mirrors its settings into the spinners.
     * It branches on readerConfig.connectType: 0 is USB, 2 is serial, 4 is integrated POS, and any
     * other value is shown as Bluetooth. Tabs and panes only change when the current mode is
     * USB_MODE or already matches the saved type. For example, with a saved USB reader while mode
     * is BLUETOOTH_MODE, the spinners are set but the Bluetooth tab stays active.
     */
    private void updateReaderView()
    {
        if(DeviceConfig.isDeviceConnected(this))
        {
            ReaderConfig readerConfig = new ReaderConfig(this);
            DeviceConfig deviceConfig = new DeviceConfig(this, 0);

            String connType = null;
            // Starts with the reader name; each branch below appends its connection label.
            String connTypeView = "설정된 리더기 : " + readerConfig.name + "\n";
            int connectType = readerConfig.connectType;
            if(connectType == 0)
            {
                // USB
                connType = "USB";
                connTypeView += connType;
                if(mode == USB_MODE)
                {
                    optionLayout.setVisibility(View.VISIBLE);
                    readerLayout.setVisibility(View.VISIBLE);
                    serialLayout.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);

                    usbTab.setSelected(true);
                    bluetoothTab.setSelected(false);
                    serialTab.setSelected(false);
                    posTab.setSelected(false);
                }
                // The saved reader type is used as a spinner position, so it must fall inside the
                // slot list's range.
                slotSpinner.setSelection(readerConfig.readerType);

                //BaudRate
                Adapter baudAdapter = baudSpinner.getAdapter();
                // Linear search for the saved rate among the parsed items. For example, a saved
                // 9600 selects the index whose item is "9600". If nothing matches, the current
                // selection is kept.
                for (int i = 0, max = baudAdapter.getCount(); i < max; i++)
                {
                    int baudRate = deviceConfig.baudRate;
                    if(baudRate == Integer.parseInt((String) baudAdapter.getItem(i)))
                    {
                        baudSpinner.setSelection(i);
                        break;
                    }
                }
            }
            else if(connectType == 2)
            {
                // 시리얼
                connType = "SERIAL (" + deviceConfig.serialDeviceName + ") BaudRate " + deviceConfig.baudRate;
                connTypeView += connType;
                // Serial also takes over when mode is still the default USB_MODE.
                if(mode == USB_MODE || mode == VIRTUAL_SERIAL_MODE)
                {
                    optionLayout.setVisibility(View.VISIBLE);
                    readerLayout.setVisibility(View.VISIBLE);
                    serialLayout.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);

                    usbTab.setSelected(false);
                    bluetoothTab.setSelected(false);
                    serialTab.setSelected(true);
                    posTab.setSelected(false);
                }
                slotSpinner.setSelection(readerConfig.readerType);

                //BaudRate
                Adapter baudAdapter = baudSpinner.getAdapter();
                for (int i = 0, max = baudAdapter.getCount(); i < max; i++)
                {
                    int baudRate = deviceConfig.baudRate;
                    if(baudRate == Integer.parseInt((String) baudAdapter.getItem(i)))
                    {
                        baudSpinner.setSelection(i);
                        break;
                    }
                }

                //Serial
                portList = SerialManager.findSerialDevices();
                ArrayAdapter<String> portArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, portList);
                portSpinner.setAdapter(portArrayAdapter);
                for(int i = 0, max = portArrayAdapter.getCount(); i < max; ++i)
                {
                    // Uses equals on the saved name, so that name must be non-null here. If it is
                    // not in the current list, the new adapter keeps its first entry selected.
                    String name =  deviceConfig.serialDeviceName;
                    if(name.equals(portArrayAdapter.getItem(i)))
                    {
                        portSpinner.setSelection(i);
                        break;
                    }
                }
                // The serial pane is shown even when the mode check above left the tabs alone.
                serialLayout.setVisibility(View.VISIBLE);
            }
            else if(connectType != 4)
            {
                // 블루투스
                connType = "블루투스";
                connTypeView += connType;
                if(mode == USB_MODE || mode == BLUETOOTH_MODE)
                {
                    // Bluetooth hides the search button and options, since that mode is configured
                    // in a separate screen (see selectBluetoothMode).
                    optionLayout.setVisibility(View.GONE);
                    readerLayout.setVisibility(View.GONE);
                    serialLayout.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);

                    usbTab.setSelected(false);
                    bluetoothTab.setSelected(true);
                    serialTab.setSelected(false);
                    posTab.setSelected(false);
                }
            }
            else
            {
                // 일체형 POS
                connType = "KIS 일체형 POS";
                connTypeView += connType;
                if(mode == USB_MODE || mode == POS_MODE)
                {
                    optionLayout.setVisibility(View.GONE);
                    readerLayout.setVisibility(View.GONE);
                    serialLayout.setVisibility(View.GONE);
                    // For the integrated POS the search button stays, but it needs no slot, baud
                    // or port options.
                    searchButton.setVisibility(View.VISIBLE);

                    usbTab.setSelected(false);
                    bluetoothTab.setSelected(false);
                    serialTab.setSelected(false);
                    posTab.setSelected(true);
                }
            }

            statusText.setText(connTypeView);
            // The connect button only appears while a device is configured; connectReader hides it
            // again.
            connectButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // Selects only the tab that matches mode and does not clear the others.
            switch(mode)
            {
                case USB_MODE:
                    usbTab.setSelected(true);
                    break;
                case BLUETOOTH_MODE:
                    bluetoothTab.setSelected(true);
                    break;
                case VIRTUAL_SERIAL_MODE:
                    serialTab.setSelected(true);
                    serialLayout.setVisibility(View.VISIBLE);
                    break;
                case POS_MODE:
                    posTab.setSelected(true);
                    break;
            }
            statusText.setText("(설정된 리더기가 없습니다)");
            connectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the option and reader panes but no serial pane. Searching then uses the USB branch of
     * searchReader.
     */
    private void selectUsbMode(View v)
    {
        optionLayout.setVisibility(View.VISIBLE);
        readerLayout.setVisibility(View.VISIBLE);
        serialLayout.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);

        usbTab.setSelected(true);
        bluetoothTab.setSelected(false);
        serialTab.setSelected(false);
        posTab.setSelected(false);

        mode = USB_MODE;
        guideText.setText("리더기 연결 후 검색 버튼을 클릭해 주세요");
    }

    /**
     * Besides switching the tab, opens SettingActivity for Bluetooth setup.
     * FLAG_ACTIVITY_NO_USER_ACTION stops Android from calling onUserLeaveHint on this activity as
     * it is paused.
     */
    private void selectBluetoothMode(View v)
    {
        optionLayout.setVisibility(View.GONE);
        readerLayout.setVisibility(View.GONE);
        serialLayout.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);

        usbTab.setSelected(false);
        bluetoothTab.setSelected(true);
        serialTab.setSelected(false);
        posTab.setSelected(false);

        mode = BLUETOOTH_MODE;
        guideText.setText("블루투스 리더기 설정 화면을 이용하세요");

        Intent i = new Intent(this,com.dallario.activity.SettingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        this.startActivity(i);
    }

    /**
     * Rebuilds the port list and spinner first, so that portList matches what the spinner shows.
     * If a scan finds no port, it shows a toast and returns before the tab, panes or mode change.
     */
    private void selectSerialMode(View v)
    {
        portList = SerialManager.findSerialDevices();
        portSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, portList));
        if(SerialManager.findSerialDevices().size() == 0)
        {
            Toast.makeText(FindSCRActivity.this, "연결된 시리얼이 없습니다", Toast.LENGTH_SHORT).show();
            return;
        }
        optionLayout.setVisibility(View.VISIBLE);
        readerLayout.setVisibility(View.VISIBLE);
        serialLayout.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);

        usbTab.setSelected(false);
        bluetoothTab.setSelected(false);
        serialTab.setSelected(true);
        posTab.setSelected(false);
        mode = VIRTUAL_SERIAL_MODE;
        guideText.setText("리더기 연결 후 검색 버튼을 클릭해 주세요");
    }

    /**
     * Hides every option pane but keeps the search button; searchReader then launches the default
     * integrity check.
     */
    private void selectPosMode(View v)
    {
        optionLayout.setVisibility(View.GONE);
        readerLayout.setVisibility(View.GONE);
        serialLayout.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);

        usbTab.setSelected(false);
        bluetoothTab.setSelected(false);
        serialTab.setSelected(false);
        posTab.setSelected(true);

        mode = POS_MODE;
        guideText.setText("리더기 연결 후 검색 버튼을 클릭해 주세요");
    }

    /**
     * Records the current reader name in BaseActivity.lastReaderName before anything changes. It
     * then marks the device as not connected in shared data and overwrites the saved reader
     * settings with the field values of a newly constructed PosPacket. Finally it shows the "no
     * reader" status text and hides this button, as updateReaderView does when nothing is
     * configured.
     */
    private void connectReader(View v)
    {
        ReaderConfig readerConfig = new ReaderConfig(this);
        BaseActivity.lastReaderName = readerConfig.name;
        Util.setSharedData(this, "Device", "Connected", false);
        DeviceConfig deviceConfig = new DeviceConfig();

        final PosPacket posPacket = new PosPacket();
        deviceConfig.vendorId = posPacket.pageIndex;
        deviceConfig.productId = posPacket.pageSize;
        deviceConfig.uniqueKey = posPacket.uniqueKey;
        deviceConfig.deviceName = posPacket.sequenceNo;
        deviceConfig.address = posPacket.tag;
        deviceConfig.baudRate = posPacket.timeout;
        deviceConfig.serialDeviceName = posPacket.bankName;
        deviceConfig.readerType = posPacket.version;
        deviceConfig.saveReaderSettings(this, posPacket, 0);

        statusText.setText("(설정된 리더기가 없습니다)");
        connectButton.setVisibility(View.GONE);
    }

    /**
     * Filled from UsbManager.getDeviceList in searchReader and narrowed in place by the Util
     * filters; it is later passed whole to launchIntegrityUsb.
     */
    private HashMap usbDevices;
    /**
     * Holds the keys of usbDevices in map iteration order, which is the order in which devices are
     * tried. deviceCount counts the filled entries.
     */
    private String[] deviceNames;
    private int deviceCount;

    /**
     * Index of the next name that tryNextDevice will launch; it is reset to 0 at each USB search.
     */
    private int deviceIndex;

    /**
     * Must hold the same items, in the same order, as the portSpinner adapter, because
     * searchReader reads it by spinner position.
     */
    private ArrayList portList;

    /**
     * Sets isRunning and greys out the search button, then branches on whichever tab is selected.
     * Only the empty-USB case re-enables the button here; every other path leaves it disabled
     * until onActivityResult or finishWithResult runs.
     */
    private void searchReader(View v)
    {
        isRunning = true;

        searchButton.setEnabled(false);
        searchButton.setBackgroundColor(Color.GRAY);

        if(usbTab.isSelected())
        {
            deviceIndex = 0;
            deviceCount = 0;

            usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
            usbDevices = usbManager.getDeviceList();
            AppLog.d(TAG, "UsbDevices List: " + usbDevices.size());
            //usbDevices가 없을 경우 다시 검색할 수 있도록 버튼 복원
            if(usbDevices.size() == 0)
            {
                searchButton.setEnabled(true);
                searchButton.setBackgroundResource(R.drawable.rounded_rect_levender);
            }

            // Their return values are not used; the size logged below shows that these filters are
            // expected to remove entries from usbDevices itself.
            Util.filterUsbDevice(usbDevices);
            Util.filterPosDevice(usbDevices);
            AppLog.d(TAG, "After Filter, UsbDevices List: " + usbDevices.size());

            if (usbDevices.size() > 0)
            {
                deviceNames = new String[usbDevices.size()];
                // The raw map is cast entry by entry; each key is stored as a device name.
                for (Iterator<Map.Entry<String, Object>> i = usbDevices.entrySet().iterator(); i.hasNext(); )
                    deviceNames[deviceCount++] = (String) ((Map.Entry<String, Object>) i.next()).getKey();

                // Starts the one-device-at-a-time chain; onActivityResult continues it.
                tryNextDevice();
            } else {
                Util.setSharedData(this, "Device", "Connected", false);
                Toast.makeText(FindSCRActivity.this, "연결된 리더기가 존재하지 않습니다", Toast.LENGTH_SHORT).show();
                searchButton.setEnabled(true);
                searchButton.setBackgroundResource(R.drawable.rounded_rect_levender);
                isRunning = false;
            }
        }
        else if(serialTab.isSelected())
        {
            // Passes the selected port name, the baud rate as its string item, and the slot
            // position as reader type.
            IntegrityLauncher.launchIntegritySerial(this, (String)portList.get(portSpinner.getSelectedItemPosition()), (String)baudSpinner.getSelectedItem(), slotSpinner.getSelectedItemPosition(), 0);
        }
        else if(posTab.isSelected())
        {
            IntegrityLauncher.launchIntegrityDefault(this);
        }
        else
        {
            // Reached for the Bluetooth tab, or when no tab is selected. Request code 3000 marks
            // the device list result in onActivityResult.
            Intent intent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(intent, 3000);
        }
    }

    /**
     * Dismisses the progress indicator and the dialog and turns off the transition animation; it
     * does not finish the activity.
     */
    private void dismissAndClose()
    {
        dismissProgress();
        DialogUtils.dismissDialog();
        overridePendingTransition(0, 0);
    }

    /**
     * Posts to the main looper, so the dialog's confirm callback touches the views on the UI
     * thread whatever thread it comes from.
     */
    private void closeOnMainThread(final View v)
    {
        // 안드로이드 메인 스레드에서 다이얼로그를 닫음
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissAndClose();
            }
        });
    }

    /**
     * When started with the "is_call" extra, it returns the reader name and software version with
     * RESULT_OK, or RESULT_CANCELED, and then finishes. Otherwise it stays open, refreshes the
     * view on success and shows a timed result dialog. isRunning is cleared in both flows.
     */
    protected void finishWithResult(boolean success)
    {
        AppLog.d(TAG, "close");

        // Read at this point so that the name reflects the settings saved at the time the search
        // ends.
        ReaderConfig readerConfig = new ReaderConfig(this);
        if(this.getIntent().getBooleanExtra("is_call", false))
        {
            if(success)
            {
                Intent intent = new Intent();
                intent.putExtra("outReaderName", readerConfig.name);
                intent.putExtra("outReaderSW", readerConfig.swVersion);
                setResult(Activity.RESULT_OK, intent);
            }
            else
            {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
        else
        {
            if(success)
            {
                updateReaderView();
            }
            // For a reader named "R1", success shows the success text followed by a new line and
            // "[R1]".
            String successStr = (success) ? String.format("검색 성공\n[%s]", readerConfig.name) : "검색 실패";

            final FindSCRActivity activity = FindSCRActivity.this;

            DialogUtils.showTimedDialog(this, successStr, getString(R.string.confirm), (View v) ->
            {
                activity.closeOnMainThread(v);
            }, false, true, 3000L);
        }

        isRunning = false;
    }

    /**
     * Request code 1 sends its result through onActivityResult's non-3000 branch. A failure there
     * ends the search, because only request code 0 retries.
     */
    protected void startIntegrityCheck()
    {
        Intent intent = new Intent(this, IntegrityActivity.class);
        intent.putExtra("reader_interface_type", 1);
        startActivityForResult(intent, 1);
        overridePendingTransition(0, 0);
    }

    /**
     * Each call launches one device and advances deviceIndex. For example, with two devices, index
     * 0 and then index 1 are launched; the third call finds 2 <= 2 and reports failure.
     */
    protected void tryNextDevice()
    {
        if(deviceCount <= deviceIndex)
        {
            finishWithResult(false);
        }
        else
        {
            IntegrityLauncher.launchIntegrityUsb(this, usbDevices, deviceNames[deviceIndex++], (String)baudSpinner.getSelectedItem(), slotSpinner.getSelectedItemPosition(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result re-enables the search button, whichever branch follows.
        searchButton.setEnabled(true);
        searchButton.setBackgroundResource(R.drawable.rounded_rect_levender);

        if(requestCode == 3000)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                startIntegrityCheck();
            }
            else
            {
                Toast.makeText(this, "블루투스 연결 취소", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Success is signalled by a true "result" extra; a result without data counts as
            // failure.
            if(data != null && data.getBooleanExtra("result", false))
            {
                finishWithResult(true);
            }
            else
            {
                // Only request code 0 moves on to the next USB device. Any other code, such as 1
                // from startIntegrityCheck, ends the search as a failure.
                if(requestCode == 0)
                {
                    tryNextDevice();
                }
                else
                {
                    finishWithResult(false);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Set after super.onBackPressed, which finishes the activity by default.
        BaseActivity.userCanceled = true;
    }

    /**
     * Binds every view before updateReaderView runs, since that method touches almost all of them.
     * The click listeners and the receiver are attached only after that first refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppLog.d(TAG, "onCreate");
        setContentView(R.layout.activity_find_reader);

        initNavigationbar(true,"리더기 검색",null);

        readerLayout    = (LinearLayout)    findViewById(R.id.readerPane);
        serialLayout    = (LinearLayout)    findViewById(R.id.reader_serial_pane);
        baudSpinner     = (Spinner)         findViewById(R.id.device_baudrate);

        usbTab          = (Button)          findViewById(R.id.type_usb);
        bluetoothTab    = (Button)          findViewById(R.id.type_bluetooth);
        serialTab       = (Button)          findViewById(R.id.type_serial);
        posTab          = (Button)          findViewById(R.id.type_pos);
        connectButton   = (Button)          findViewById(R.id.button_accept);
        searchButton    = (Button)          findViewById(R.id.reader_search_ok);

        optionLayout = (LinearLayout)findViewById(R.id.reader_setting_pane);

        // The spinner adapter is built from the same list, so portList and portSpinner start out
        // aligned.
        portList        = SerialManager.findSerialDevices();
        ArrayAdapter<String> portAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, portList);
        portSpinner = (Spinner) findViewById(R.id.device_port);
        portSpinner.setAdapter(portAdapter);
        slotSpinner = (Spinner) findViewById(R.id.reader_slot);

        guideText         = (TextView)    findViewById(R.id.reader_find_detail);
        guideText.setText("리더기 연결 후 검색 버튼을 클릭해 주세요");

        statusText = (TextView) findViewById(R.id.status);
        updateReaderView();

        final FindSCRActivity activity = this;
        usbTab.setOnClickListener((View v) -> { activity.selectUsbMode(v); });
        bluetoothTab.setOnClickListener((View v) -> { activity.selectBluetoothMode(v); });
        serialTab.setOnClickListener((View v) -> { activity.selectSerialMode(v); });
        posTab.setOnClickListener((View v) -> { activity.selectPosMode(v); });
        connectButton.setOnClickListener((View v) -> { activity.connectReader(v); });
        searchButton.setOnClickListener((View v) -> { activity.searchReader(v); });

        slotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The baud spinner goes to position 6 for slots that either CardReaderBase check
                // accepts, and to position 0 for all other slots.
                int code = 0;
                if(CardReaderBase.isModeOneCode(position) || CardReaderBase.isModeTwoCode(position))
                    code = 6;
                baudSpinner.setSelection(code);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Registered last, because onReceive may click searchButton or update the views, and both
        // need the bound fields.
        // From API 33 a receiver of app broadcasts must say who may send: only this app does.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(checkReceiver, new IntentFilter("check.reader"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(checkReceiver, new IntentFilter("check.reader"));
        }
    }

    @Override
    protected void onDestroy()
    {
        AppLog.d(TAG, "onDestroy");

        super.onDestroy();

        // Leaves the search button enabled and restores its normal background.
        searchButton.setEnabled(true);
        searchButton.setBackgroundResource(R.drawable.rounded_rect_levender);

        // Pairs with the single registerReceiver call in onCreate.
        unregisterReceiver(checkReceiver);
    }
}
