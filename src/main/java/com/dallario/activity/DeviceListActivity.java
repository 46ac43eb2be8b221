/*
 * Lets the user pick a paired or discovered Bluetooth device, either connecting it as a reader
 * (mode 0) or registering it as a printer (mode 1), chosen by the printer extra. onCreate fills
 * the paired list and starts discovery through CardReaderManager, whose bleListener callbacks add
 * discovered rows. Each row is the name and the address joined by a newline, which
 * itemClickListener splits apart again. A reader connection completes through onData,
 * onBleConnected and finishWithResult. A printer is registered through BXLConfigLoader and
 * POSPrinter, or through CardReaderManager for names containing BTPR. onDestroy undoes the setup.
 */
package com.dallario.activity;

import app.payment.LoadingDialog;
import app.payment.PaymentCallback;
import app.payment.CardReaderManager;

import kis.app.DialogUtils;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;

import receiver.PairingReceiver;

import device.DiscoveredDevice;

import logging.Logger2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvilia.config.editor.BXLConfigLoader;

import java.util.Set;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.config.JposEntry;

import kr.co.welbenia.andagent.R;

/**
 * Lists paired and discovered Bluetooth devices for selecting a card reader
 * or a printer.
 */
public class DeviceListActivity extends Activity {

    /**
     * Key under which the chosen address is placed in the result Intent in reader mode.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private ProgressBar progressBar;

    private ArrayAdapter<String> pairedAdapter;
    private ArrayAdapter<String> discoveredAdapter;

    private BluetoothAdapter bluetoothAdapter;
    private Set<BluetoothDevice> bondedDevices;
    private PairingReceiver pairingReceiver;

    /**
     * 0 selects reader mode and 1 selects printer mode, read from the printer extra in onCreate.
     * Any other value hides the paired list.
     */
    private int mode = 0;
    /**
     * Used for discovery in both modes and for connecting readers and BTPR-named printers.
     */
    private CardReaderManager printerManager;
    private TextView emptyView;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    /**
     * Set from the clicked row before any dialog opens, so the dialog callbacks act on the row
     * that opened them.
     */
    private String deviceAddress = "";
    private String deviceName = "";

    /**
     * Result of resolvePrinterModel. It is also the BXL config entry name and the name passed to
     * posPrinter.open.
     */
    private String logicalName;

    /**
     * Always true in this code, so onCouponResult and onMembershipResult take their payCard and
     * sendMutualF1 branches.
     */
    private boolean productionMode = true;

    private boolean scanning;

    private BXLConfigLoader configLoader;
    private POSPrinter posPrinter;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        // Runs from the confirm dialog and connects with the name and address stored by
        // onItemClick.
        private void onConnectConfirm(View v) {
            DialogUtils.dismissDialog();

            printerManager.connectWithContext(DeviceListActivity.this, deviceAddress, deviceName);
        }

        // Stores the logical name and address in the default SharedPreferences, then finishes with
        // RESULT_OK so the caller refreshes its status.
        private void onPrinterRegistered(View v) {
            preferences = PreferenceManager.getDefaultSharedPreferences(DeviceListActivity.this);
            editor = preferences.edit();
            editor.putString("printer_logical", logicalName);
            editor.putString("printer_address", deviceAddress);
            editor.apply();

            DialogUtils.dismissDialog();

            // Create the result Intent
            Intent intent = new Intent();

            setResult(RESULT_OK, intent);
            finish();
        }

        private void onPrinterNotFound(View v) {
            DialogUtils.dismissDialog();
        }

        // Both modes cancel discovery first. Each row is name, newline, address, so strings[0] and
        // strings[1] give the name and the address. The placeholder row has no newline, but its
        // list is disabled in onCreate.
        public void onItemClick(AdapterView<?> av, View view, int arg2, long arg3) {
            if (mode == 0) {
                printerManager.cancelDiscovery();
                String[] strings = ((TextView) view).getText().toString().split("\n");
                Logger2.info("KisSharedPreference.getString(getApplicationContext(), BaseConstant.DEVICE_NAME) : %s", PrefsUtils.getString2(getApplicationContext(), "device_name", ""));
                Logger2.info("name : %s", strings[0]);
                Logger2.info("address : %s", strings[1]);

                deviceName = strings[0];
                deviceAddress = strings[1];

                String msg = String.format(getString(R.string.ps_confirm_connection), deviceName);
                DialogUtils.showCancelConfirmDialog(DeviceListActivity.this, msg, v -> onConnectConfirm(v), true);

                // Create the result Intent and include the MAC
                // address
                Intent intent = new Intent();
                // RESULT_OK with the address is recorded now. If the connection later completes,
                // finishWithResult replaces it with an Intent that has no address extra.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);

                setResult(RESULT_OK, intent);
            } else {
                printerManager.cancelDiscovery();

                String[] strings = ((TextView) view).getText().toString().split("\n");
                deviceName = strings[0];
                deviceAddress = strings[1];

                // Names without BTPR go through the BXL configuration and a POSPrinter. BTPR names
                // are connected through CardReaderManager instead.
                if (!deviceName.contains("BTPR")) {

                    // BXL 설정 파일 열기 (없으면 새로 생성)
                    configLoader = new BXLConfigLoader(DeviceListActivity.this);

                    // If opening the existing config file throws, a new one is created so the
                    // entry below has a file to go into.
                    try {
                        configLoader.openFile();
                    } catch (Exception e) {
                        Logger2.error(e);
                        configLoader.newFile();
                    }

                    // Closes a printer opened by an earlier click before the instance is replaced.
                    closePrinter();
                    posPrinter = new POSPrinter(DeviceListActivity.this);

                    // remove all existing entries
                    try {
                        // Every existing entry is removed so the saved config holds only the
                        // selected printer.
                        for (JposEntry entry : configLoader.getEntries()) {
                            configLoader.removeEntry(entry.getLogicalName());
                        }

                    } catch (Exception e) {
                        Logger2.error(e);
                    }

                    try {
                        // For example, a name containing SPP-R215 gives the logical name SPP-R215.
                        logicalName = resolvePrinterModel(deviceName);
                        configLoader.addEntry(logicalName, BXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER, logicalName, BXLConfigLoader.DEVICE_BUS_BLUETOOTH, deviceAddress);
                        configLoader.saveFile();
                    } catch (Exception e) {
                        Logger2.error(e);
                    }

                    Logger2.info("LogicalName => " + logicalName);

                    try {
                        // Preferences are written only after open returns without a JposException.
                        // On failure they are left unchanged and a dialog asks the user to connect
                        // the printer.
                        posPrinter.open(logicalName);
                        PrefsUtils.putString2(getApplicationContext(), "printer_logical", logicalName);
                        PrefsUtils.putString2(getApplicationContext(), "printer_address", deviceAddress);
                        String msg = "프린터 등록 완료";
                        DialogUtils.showBlockingDialog(DeviceListActivity.this, msg, v -> onPrinterRegistered(v));
                    } catch (JposException e) {
                        Logger2.error(e);
                        String msg = "프린터에 연결해주세요";
                        DialogUtils.showBlockingDialog(DeviceListActivity.this, msg, v -> onPrinterNotFound(v));
                    }
                } else {
                    // When the manager already reports a connection, nothing is stored or
                    // connected and the click only cancels discovery.
                    if (!printerManager.isDeviceConnected()) {
                        // Logical name
                        logicalName = resolvePrinterModel(deviceName);
                        PrefsUtils.putString2(getApplicationContext(), "printer_logical", logicalName);
                        // Address
                        PrefsUtils.putString2(getApplicationContext(), "printer_address", deviceAddress);

                        printerManager.connectWithContext(DeviceListActivity.this, deviceAddress, deviceName);
                    }
                }
            }
        }
    };

    /**
     * 기기 이름으로 프린터 모델명(논리 이름)을 결정
     */
    private String resolvePrinterModel(String deviceName) {
        // Falls back to SPP-R200II when no known model text is present; for example, a name like
        // ABC resolves to SPP-R200II. The checks run in order, so a name containing both SPP-R210
        // and BTPR gives SPP-R210.
        String ret = "SPP-R200II";
        int matchIndex = deviceName.indexOf("SPP-R200II");
        if (matchIndex >= 0) {
            ret = "SPP-R200II";
            if (deviceName.length() > matchIndex + 10) {
                // "SPP-R200II" is 10 characters, so index 10 is the character right after it when
                // the name starts with it. For example, "SPP-R200III" has 'I' at index 10 and
                // resolves to SPP-R200III. The check uses the character right after the match.
                if (deviceName.substring(matchIndex + 10, matchIndex + 11).equals("I")) {
                    ret = "SPP-R200III";
                }
            }
        } else if (deviceName.indexOf("SPP-R210") >= 0) {
            ret = "SPP-R210";
        } else if (deviceName.indexOf("SPP-R215") >= 0) {
            ret = "SPP-R215";
        } else if (deviceName.contains("BTPR")) {
            ret = "KIS-BTPR";
        }
        return ret;
    }

    /**
     * Public View handler that restarts discovery and shows the progress bar. The results arrive
     * through bleListener.
     */
    public void clickScanDevice(View view) {
        scanning = true;
        printerManager.startDiscovery();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_progress);

        // Register for Bluetooth pairing requests
        pairingReceiver = new PairingReceiver();
        // Unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
        registerReceiver(pairingReceiver, filter);

        // Initialize the progress bar and the empty message view
        progressBar = findViewById(R.id.pb_list_progress);
        emptyView = findViewById(R.id.tv_empty_msg);

        // Set result CANCELED in case the user backs out
        setResult(RESULT_CANCELED);

        // Defaults to 0, reader mode, when the extra is absent.
        mode = getIntent().getIntExtra("printer", 0);
        printerManager = CardReaderManager.getInstance(this);
        // Manager events go to bleListener. This must be set before startDiscovery is called at
        // the end of onCreate.
        printerManager.setUiCallback(bleListener);

        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        pairedAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        discoveredAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Find and set up the ListView for paired devices
        final ListView pairedListView = findViewById(R.id.ll_paired_devices);
        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);

        // Find and set up the ListView for newly discovered devices
        final ListView discoveredListView = findViewById(R.id.ll_discovered_devices);
        discoveredListView.setAdapter(discoveredAdapter);
        discoveredListView.setOnItemClickListener(itemClickListener);

        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        bondedDevices = bluetoothAdapter.getBondedDevices();

        final String recentDName = PrefsUtils.getString2(getApplicationContext(), "device_name", "");
        final String recentDAddress = PrefsUtils.getString2(getApplicationContext(), "device_address", "");

        // Reader mode also shows the last saved reader, but only when both its saved name and
        // address are non-empty. Tapping it connects directly, without the confirm dialog.
        if (mode == 0) {
            if (!"".equals(recentDAddress) && !"".equals(recentDName)) {
                TextView lastPairedDevice = findViewById(R.id.txt_paired_device_condition);
                TextView lastPairedDeviceName = findViewById(R.id.txt_last_paired_device);
                lastPairedDevice.setVisibility(View.VISIBLE);
                lastPairedDeviceName.setVisibility(View.VISIBLE);
                lastPairedDeviceName.setText(PrefsUtils.getString2(getApplicationContext(), "device_name", ""));
                lastPairedDeviceName.setOnClickListener(v -> connectSavedDevice(recentDName, recentDAddress, v));
            }
            // Devices with an empty name, or one ReaderUtils rejects for this mode, are skipped.
            // The list can therefore stay empty even when devices are paired, since the
            // placeholder is added only when nothing is paired.
            if (bondedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : bondedDevices) {

                    if (!TextUtils.isEmpty(device.getName())) {
                        if (ReaderUtils.isSupportedDevice(0, device.getName()))
                            pairedAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            } else {
                String noDevices = "알고있는 기기가 없습니다.";
                pairedAdapter.add(noDevices);
                pairedListView.setClickable(false);
                pairedListView.setEnabled(false);
            }
        } else if (mode == 1) {
            // If there are paired devices
            if (bondedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : bondedDevices) {
                    if (!TextUtils.isEmpty(device.getName())) {
                        if (ReaderUtils.isSupportedDevice(1, device.getName()))
                            pairedAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            } else {
                String noDevices = "알고있는 기기가 없습니다.";
                pairedAdapter.add(noDevices);
                pairedListView.setClickable(false);
                pairedListView.setEnabled(false);
            }
        } else {
            // Any other mode hides the paired list and the empty message, but discovery still runs
            // below.
            pairedListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        printerManager.startDiscovery();

        scanning = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info("onDestroy");
        // unregisterReceiver throws when the receiver is not registered. The exception is logged
        // and cleanup continues.
        try {
            unregisterReceiver(pairingReceiver);
        } catch (Exception e) {
            Logger2.error(e);
        }
        if (DialogUtils.isDialogShowing()) {
            DialogUtils.dismissDialog();
        }
        // Stops discovery and clears the manager state before closing any POSPrinter.
        printerManager.cancelDiscovery();
        printerManager.clearState();
        closePrinter();
    }

    /**
     * Works when no printer is open. The field is nulled even when close throws, so a second call
     * does nothing.
     */
    private void closePrinter() {
        if (posPrinter != null) {
            try {
                posPrinter.close();
            } catch (JposException e) {
                Logger2.error(e);
            }
            posPrinter = null;
        }
    }

    /**
     * Skips the connect when the manager already reports a connection.
     */
    private void connectSavedDevice(String name, String address, View v) {
        DialogUtils.dismissDialog();
        Logger2.info("%s 연결 요청", name);
        if (!printerManager.isDeviceConnected()) {
            printerManager.connectWithContext(DeviceListActivity.this, address, name);
        }
    }

    /**
     * Runs on the main thread, posted from onData. It stops discovery and the progress bar, then
     * shows a blocking dialog whose button finishes with RESULT_OK.
     */
    private void onBleConnected() {
        LoadingDialog.cancelTopDialog();
        Logger2.info("BLE 연결됨");
        printerManager.cancelDiscovery();
        scanning = false;
        progressBar.setVisibility(View.INVISIBLE);
        String msg = "블루투스 연결이 완료되었습니다.";
        DialogUtils.showBlockingDialog(this, msg, v -> finishWithResult(v));
    }

    private void finishWithResult(View v) {
        // Create the result Intent
        Intent intent = new Intent();

        setResult(RESULT_OK, intent);
        DialogUtils.dismissDialog();
        // Finish the activity
        finish();
    }

    /**
     * onCoupon serves as the per-device discovery callback, onData as the signal that a connection
     * completed, and onRetry as a connection failure.
     */
    private PaymentCallback bleListener = new PaymentCallback() {

        @Override
        public void onCoupon(DiscoveredDevice device) {
            Logger2.info("Discover Device");
            String name = device.getName();
            String address = device.getAddress();

            // getPosition returns -1 when the row text is not listed yet, so a device reported
            // twice is added once. Each branch also filters by the current mode through
            // ReaderUtils.
            int position = discoveredAdapter.getPosition(name + "\n" + address);
            if (position == -1 && mode == 0 && ReaderUtils.isSupportedDevice(0, device.getName())) {
                discoveredAdapter.add(name + "\n" + address);
                discoveredAdapter.notifyDataSetChanged();
            }
            if (position == -1 && mode == 1 && ReaderUtils.isSupportedDevice(1, device.getName())) {
                discoveredAdapter.add(name + "\n" + address);
                discoveredAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDiscoverComplete() {
            scanning = false;
            progressBar.setVisibility(View.INVISIBLE);
            if (discoveredAdapter.getCount() == 0) {
                Logger2.info("Zero");
            } else {
                Logger2.info("NO Zero");
            }
        }

        @Override
        public void onFinish() {
            Logger2.info("on Timeout");
            Toast.makeText(DeviceListActivity.this, "블루투스 연결 실패, 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
        }

        // Any data message counts as a completed connection. It is posted to the main looper so
        // the view and dialog work in onBleConnected runs on the main thread.
        @Override
        public void onData(int msgType, byte[] buffer) {
            new Handler(getMainLooper()).post(() -> onBleConnected());
        }

        @Override
        public void onError(String err) {

        }

        @Override
        public void onCardResult(boolean b, String s) {
            // A successful card result triggers the key download. A failure shows its message in a
            // toast.
            if(b) {
                printerManager.requestKeyDownload();
            }else{
                Toast.makeText(DeviceListActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequest(boolean b, boolean b1, String s, String s1) {
            Logger2.info("Card Reading");
        }

        @Override
        public void onRetry() {
            // Posted to the main looper, like onData, because it touches dialogs and toasts.
            new Handler(getMainLooper()).post(() -> showConnectFailure());
        }

        private void showConnectFailure() {
            LoadingDialog.cancelTopDialog();
            Toast.makeText(DeviceListActivity.this, "블루투스 연결 실패, 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Logger2.warn("onDisconnected()");
        }

        @Override
        public void onPointResult(boolean b, String s) {

        }

        @Override
        public void onCouponResult(boolean integrityCheck, String couponNum) {
            Logger2.info("onIntegrity Check");
            // With productionMode true, a passed check is followed by payCard(1004, 0, 0).
            // Otherwise it is only logged.
            if (integrityCheck) {
                if (productionMode) {
                    printerManager.payCard(1004, 0, 0);
                } else {
                    Logger2.info("무결성 성공");
                }
            } else {
                Logger2.info("onIntegrityCheck Error" + couponNum);
            }
        }

        @Override
        public void onMembershipResult(boolean isSystemState, String msg) {
            // With productionMode true this calls sendMutualF1. Otherwise it overwrites msg with
            // the manager's model, version, serial, id and app details and logs it.
            if (isSystemState) {
                Logger2.info("send Mutual F1");
                if(productionMode) {
                    printerManager.sendMutualF1();
                }else {
                    msg = "-- SYSTEM INFO --\n";
                    msg += "HW Model : " + printerManager.getModelName() + "\n";
                    msg += "HW Version : " + printerManager.getFirmwareVersion() + "\n";
                    msg += "HW Serial : " + printerManager.getSerialNumber() + "\n";
                    msg += "HW ID : " + printerManager.getDeviceId() + "\n";
                    msg += "SW Model : " + printerManager.getAppIdentifier() + "\n";
                    msg += "SW Version : " + printerManager.getAppVersion() + "\n";
                    Logger2.info("msg => " + msg);
                }
            } else {
                Logger2.info("onSystemInfo Error" +msg);
            }
        }

        @Override
        public void onPointUsage(boolean isSuccess, String msg) {
            Logger2.info(msg);
        }
    };

}
