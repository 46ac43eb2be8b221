/*
 * Lists nearby Bluetooth devices whose names contain one of two marker substrings and saves the
 * tapped device as the reader. onCreate starts discovery and registers a receiver that fills the
 * list, confirms pairing for devices with the second marker, and stops scanning when discovery
 * finishes. The receiver ignores broadcasts whenever the scanning flag is false, and the scan
 * button reads that flag to refuse a second scan. Tapping a device or pressing complete stops the
 * scan and returns RESULT_OK; leaving any other way keeps RESULT_CANCELED.
 */
package kr.co.welbenia.andagent.app.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.util.Util;

import app.device.config.ReaderConfig;
import app.device.config.DeviceConfig;

public class DeviceListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String selectedName;
    private String selectedAddress; // 선택된 장치의 주소
    /**
     * True from startScan until stopScan; the receiver drops every broadcast while it is false.
     */
    private boolean scanning = false;
    /**
     * Fetched once when the class loads and shared by every instance.
     */
    private static final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    private ProgressBar progressBar;
    /**
     * Display names in list order; the adapter shows this list directly, so each addition is
     * followed by notifyDataSetChanged.
     */
    private ArrayList deviceNames;
    private ArrayAdapter deviceAdapter;
    /**
     * Maps a device name to its address; entries are added only together with new names, so each
     * name keeps the first address found for it.
     */
    private ArrayMap deviceAddresses;
    /**
     * Does nothing without BLUETOOTH_SCAN permission or while discovery is already running.
     * Otherwise it registers the receiver for the found, started, finished and pairing broadcasts
     * before starting discovery, so the receiver is in place before discovery sends any broadcast.
     */
    public void startScan() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) return;
        if (!bluetoothAdapter.isDiscovering()) {
            scanning = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            registerReceiver(receiver, intentFilter);  // 브로드 캐스트 등록
            bluetoothAdapter.startDiscovery();
        }
    }
    /**
     * Clears the flag first so late broadcasts are ignored. It can be called repeatedly:
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, and
     * that exception is caught and logged.
     */
    public void stopScan() {
        scanning = false;
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnComplete) {
            stopScan();
            setResult(RESULT_OK);
            finish();
        } else if (v.getId() == R.id.btnScan) {
            if (scanning)
                Toast.makeText(this, "장치 검색 중입니다.", Toast.LENGTH_SHORT).show();
            else {
                startScan();
                Toast.makeText(this, "장치 검색 시작", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(5);
        setContentView(R.layout.bluetooth_list);
        // Default result, so backing out without a choice returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        deviceAddresses = new ArrayMap();
        deviceNames = new ArrayList();
        deviceAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, deviceNames);
		ImageButton btnScan = findViewById(R.id.btnScan);

		progressBar = findViewById(R.id.pg_bluetooth);
		TextView completeBtn = (TextView) findViewById(R.id.btnComplete);
		ListView listView = findViewById(R.id.listDevices);
		listView.setAdapter(deviceAdapter);
		ReaderConfig readerConfig = new ReaderConfig(this);

        // Reads reader settings slot 0, the same slot onItemClick writes.
        DeviceConfig deviceConfig = new DeviceConfig(this, 0);
		// When a reader is already connected with connect type 1, the complete button shows its
		// saved name.
		if (isConnected() && readerConfig.connectType == 1) {
			this.selectedName = deviceConfig.deviceName;
			this.selectedAddress = deviceConfig.address;
			completeBtn.setText(this.selectedName);
        }
        completeBtn.setOnClickListener(this);
        btnScan.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        startScan();
        // The progress bar is shown at once rather than waiting for the discovery-started
        // broadcast.
        scanning=true; progressBar.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onDestroy() {
        // Stops discovery and unregisters the receiver before the activity is destroyed.
        stopScan();
        super.onDestroy();
    }
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (scanning) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // When discovery ends, the progress bar is hidden and stopScan unregisters
                    // this receiver; pressing scan starts a new round.
                    progressBar.setVisibility(View.GONE);
                    stopScan();
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                        try { Thread.sleep(200); }catch (Exception ex) { }
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Unnamed devices are ignored, and a named device is listed only if its
                        // name contains one of the two marker substrings.
                        if (device.getName() != null) {
                            if (device.getName().contains("KIS") || device.getName().contains("BTR")) {
                                boolean exists = false; // 이미 존재하는가
                                int count = deviceAdapter.getCount();
                                // Compares each listed name, trimmed, with the device name, so
                                // each name is listed only once; for example, a second found
                                // broadcast for the same reader matches and adds nothing.
                                for (int i = 0; i < count; i++) {
                                    String displayName = (String) deviceNames.get(i);
                                    if (displayName.trim().equals(device.getName())) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    deviceNames.add(device.getName());
                                    deviceAddresses.put(device.getName(), device.getAddress());
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    try {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String name = device.getName();
                        // BTR readers pair with the last six characters of their name as PIN
                        if (name.contains("BTR")) {
                            // The name needs at least six characters, because a shorter one throws
                            // StringIndexOutOfBoundsException, which the catch below logs. For
                            // example, a name ending in "A1B2C3" yields the UTF-8 bytes of
                            // "A1B2C3" as the PIN.
                            String pin = name.substring(name.length() - 6);
                            byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
                            device.setPin(pinBytes);
                            device.setPairingConfirmation(true);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        stopScan();
        this.selectedName = (String) deviceNames.get(position);
        this.selectedAddress = (String) deviceAddresses.get(this.selectedName);
        Util.setSharedData(this, "Device", "Connected", true);

        DeviceConfig deviceConfig = new DeviceConfig();
        deviceConfig.deviceName = selectedName;
        deviceConfig.address = selectedAddress;
        deviceConfig.saveReaderSettings(this, 0);

        setResult(RESULT_OK);
        finish();
    }
}
