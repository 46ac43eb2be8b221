/*
 * Base activity for screens that use a Bluetooth card reader. It holds the shared UI state that
 * subclasses build on. onCreate gets the shared CardReaderManager, a Realm instance and the
 * default preferences. onResume and onPause register and unregister a pairing-request receiver on
 * each visible cycle. When the reader is not ready, a cancel callback brings up a blocking prompt
 * that launches DeviceListActivity; a successful result loads the store into the connector and
 * shows the connected icon, and any other result ends the screen. The class also sets up the
 * navigation bar, the battery label, string preferences, network checks and the Bluetooth and
 * location checks.
 */
package com.dallario.activity;

import app.payment.CardReaderManager;
import app.payment.LoadingDialog;
import app.payment.PaymentCallback;

import app.receipt.Receipt;
import app.receipt.ReceiptText;

import app.logging.FileLogger;

import logging.Logger2;

import kis.app.DialogUtils;
import kis.app.FormatUtil;
import kis.app.PrefsUtils;
import app.util.DisplayUtil;

import receiver.PairingReceiver;
import device.DiscoveredDevice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import kr.co.welbenia.andagent.app.Util.LockImageButton;

import io.realm.Realm;

import java.util.Locale;

import kr.co.welbenia.andagent.R;

/**
 * Every PaymentCallback method is implemented here, most as no-ops, so a subclass overrides only
 * the callbacks it needs; onCancel is the one with behaviour.
 */
public abstract class BaseBluetoothActivity extends AppCompatActivity
        implements PaymentCallback {
    protected ImageView logoView;
    protected TextView titleView;
    protected ImageButton menuButton;
    protected ImageButton secondButton;
    protected ImageButton thirdButton;
    protected String[] rootPaths;
    protected PairingReceiver pairingReceiver;
    protected LockImageButton backButton;
    protected RelativeLayout navigationBar;
    /**
     * Not assigned anywhere in this class; connector is the manager this class itself uses.
     */
    protected CardReaderManager deviceHelper;
    public Realm realm;
    protected SharedPreferences prefs;
    public CardReaderManager connector;
    /**
     * Read by onCancel: while it is false, a cancel from the reader reopens the device-connect
     * prompt.
     */
    protected boolean ready;
    /**
     * Looked up in onCreate and again in bindViews; it can be null, so each icon method checks it
     * first.
     */
    private ImageView bluetoothIcon;
    /**
     * A fresh ReceiptText is created and cleared on every onCreate.
     */
    protected ReceiptText bluetoothService;
    protected TextView batteryText;
    /**
     * Concatenating with an empty string turns the external storage File into its path string; the
     * rootPaths entries in the constructor are built from it.
     */
    protected static final String storageRoot = "" + Environment.getExternalStorageDirectory();
    /**
     * Assigned in the constructor, because the Activity Result API requires registration before
     * the activity reaches the created state.
     */
    protected final ActivityResultLauncher<Intent> enableBtLauncher;

    /**
     * Must run after the subclass has set a layout that contains these ids, because both
     * initNavigationbar overloads dereference the fields right away.
     */
    private void bindViews() {
        this.titleView = findViewById(R.id.navTitle);
        this.backButton = findViewById(R.id.navBack);
        this.logoView = findViewById(R.id.navLogo);
        this.navigationBar =
                findViewById(R.id.navBar);
        this.menuButton = findViewById(R.id.navMenu);
        this.secondButton = findViewById(R.id.navSecond);
        this.thirdButton = findViewById(R.id.navThird);
        this.batteryText = findViewById(R.id.batteryText);
        this.bluetoothIcon = findViewById(R.id.bluetoothIcon);
    }

    /**
     * Dismisses any shared dialog before finishAffinity closes this activity and the ones below it
     * in the task.
     */
    private void exitApp(View paramView) {
        DialogUtils.dismissDialog();
        finishAffinity();
    }

    private void onBackButtonClick(View paramView) {
        onBackPressed();
    }

    private void onCloseButtonClick(View paramView) {
        onBackPressed();
    }

    /**
     * Handles the result of DeviceListActivity. Result code -1 is Activity.RESULT_OK: the store
     * from Realm is handed to the connector and the icon switches to on. Any other code, such as
     * backing out of the list, shows a long toast and finishes this screen.
     */
    private void onBluetoothEnableResult(ActivityResult result) {
        if (result.getResultCode() == -1) {
            this.connector.setStore(FormatUtil.loadStore(getApplicationContext(), this.realm));
            bluetoothConnected();
        } else {
            Toast.makeText(this, "리더기를 연결 해야 이용할 수 있습니다.", 1).show();
            finish();
        }
    }

    /**
     * The launch goes through enableBtLauncher, so the device list's result always comes back to
     * onBluetoothEnableResult.
     */
    private void openDeviceList(View paramView) {
        DialogUtils.dismissDialog();
        Intent localIntent = new Intent(this, DeviceListActivity.class);
        localIntent.addFlags(262144);
        this.enableBtLauncher.launch(localIntent);
    }

    /**
     * Cancels the top loading dialog and marks the icon disconnected. The saved device_name, or an
     * empty string if none is saved, is put into the prompt text. The check on isDialogShowing
     * keeps repeated cancels from stacking prompts. The dialog's button opens the device list.
     */
    private void showDeviceConnectDialog() {
        LoadingDialog.cancelTopDialog();
        setDisconnectedIcon();
        String localObject = PrefsUtils.getString2(getApplicationContext(), "device_name", "");

        if (!DialogUtils.isDialogShowing()) {
            DialogUtils.showBlockingDialog(this,
                    String.format(getString(R.string.deviceConnectPrompt),
                            localObject), paramView -> openDeviceList(paramView));
        }
    }

    private void openLocationSettings(DialogInterface paramDialogInterface, int paramInt) {
        paramDialogInterface.dismiss();
        Intent localIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        startActivity(localIntent);
    }

    /**
     * Runs before onCreate, so it only fills plain fields and registers the result launcher; views
     * and Realm are not available yet.
     */
    public BaseBluetoothActivity() {
        String root = storageRoot;
        // Common locations of the su binary and superuser app
        rootPaths = new String[]{
                root + "/system/bin/su",
                root + "/system/xbin/su",
                root + "/system/app/SuperUser.apk",
                root + "/data/data/com.noshufou.android.su"
        };

        // The callback only forwards to onBluetoothEnableResult, so all handling of the result
        // lives in one place.
        enableBtLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            onBluetoothEnableResult(result);
        });
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    public void onDiscoverComplete() {
    }

    @Override
    public void onCardResult(boolean paramBoolean, String paramString) {
    }

    @Override
    public void onCouponResult(boolean paramBoolean, String paramString) {
    }

    @Override
    public void onCoupon(DiscoveredDevice paramDiscoveredDevice) {
    }

    public void bluetoothConnected() {
        ImageView view = this.bluetoothIcon;
        if (view != null) {
            view.setImageResource(R.drawable.bluetooth_on);
        }
    }

    public void setDisconnectedIcon() {
        ImageView view = this.bluetoothIcon;
        if (view != null) {
            view.setImageResource(R.drawable.bluetooth_off);
        }
    }

    /**
     * Shows the icon that matches the connector's current state. The battery label is set visible
     * only when the icon exists, so batteryText must also be bound in that case.
     */
    protected void updateConnectionIcon(CardReaderManager connector) {
        ImageView view = this.bluetoothIcon;
        if (view != null) {
            view.setImageResource(connector.isDeviceConnected() ? R.drawable.bluetooth_on : R.drawable.bluetooth_off);

            this.batteryText.setVisibility(0);
        }
    }

    // 0: enabled, 1: disabled, 2: no Bluetooth adapter
    protected int checkBluetoothState() {
        // Returns 2 after showing a non-cancelable dialog whose button exits the app. Returns 1
        // when the adapter is off and 0 when it is on; only the no-adapter case shows anything
        // here.
        BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (localBluetoothAdapter == null) {
            DialogUtils.showDialogIfNotShowing(this, getString(R.string.bluetoothUnavailableTitle),
                    getString(R.string.bluetoothUnavailableMessage), (View paramView) -> {
                        exitApp(paramView);
                    }, false).show();
            return 2;
        }
        if (!localBluetoothAdapter.isEnabled()) {
            return 1;
        }
        return 0;
    }

    protected boolean isGpsEnabled() {
        // Checks the GPS provider only, so network-based location being on still gives false.
        boolean bool = ((LocationManager) getSystemService("location")).isProviderEnabled("gps");
        Logger2.debug("GPS : %s", new Object[]{Boolean.valueOf(bool)});
        return bool;
    }

    /**
     * True only on API 29 and above with GPS off. For example, API 28 with GPS off gives false,
     * and API 30 with GPS off gives true.
     */
    protected boolean isLocationRequired() {
        boolean bool = ((LocationManager) getSystemService("location")).isProviderEnabled("gps");
        Logger2.debug("GPS : %s", new Object[]{Boolean.valueOf(bool)});
        return (Build.VERSION.SDK_INT >= 29) && (!bool);
    }

    @Override
    public void onData(int paramInt, byte[] paramArrayOfByte) {
    }

    @Override
    public void onError(String paramString) {
    }

    @Override
    public void onFinish() {
    }

    /**
     * Returns the highest stored receipt_id, not a new one: with receipts 3 and 7 it gives 7.
     * Realm's max returns null when there are no Receipt rows, which gives 0.
     */
    protected int getReceiptId() {
        Number maxId = this.realm.where(Receipt.class).max("receipt_id");
        if (maxId != null) {
            return maxId.intValue();
        }
        return 0;
    }

    @Override
    public void onMembershipResult(boolean paramBoolean, String paramString) {
    }

    /**
     * Posting to a Handler on the main looper makes the prompt run on the UI thread whatever
     * thread delivered the cancel.
     */
    @Override
    public void onCancel() {
        if (!this.ready) {
            new Handler(getMainLooper()).post(() -> showDeviceConnectDialog());
        }
    }

    /**
     * The Realm instance opened here is the one getReceiptId queries and the store is loaded from
     * after a successful device pick.
     */
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        this.connector = CardReaderManager.getInstance(this);
        this.bluetoothIcon = ((ImageView) findViewById(R.id.bluetoothIcon));
        this.bluetoothService = new ReceiptText();
        this.bluetoothService.clear();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.realm = Realm.getDefaultInstance();
        // Turns off debug mode on the file logger each time an activity of this type is created.
        FileLogger.getInstance(BaseBluetoothActivity.class).setDebugMode(false);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any shared dialog so it is not left tied to a destroyed activity.
        super.onDestroy();
        DialogUtils.dismissDialog();
    }

    @Override
    public void onPointResult(boolean paramBoolean, String paramString) {
    }

    @Override
    public void onPointUsage(boolean paramBoolean, String paramString) {
    }

    /**
     * Does nothing on API levels below 29 or when GPS is already on. The positive button opens
     * location settings, and the negative button runs the caller's listener. The dialog cannot be
     * cancelled, so the user has to pick one of the two.
     */
    protected void showLocationRequiredDialog(DialogInterface.OnClickListener paramOnClickListener) {
        if ((!isGpsEnabled()) && (Build.VERSION.SDK_INT >= 29)) {
            new AlertDialog.Builder(this)
                    .setTitle("알림")
                    .setMessage("블루투스 리더기 검색 및 연결을 위해서 위치정보가 사용되어야 합니다.")
                    .setPositiveButton("설정", (paramAnonymousDialogInterface, paramAnonymousInt) ->
                            openLocationSettings(paramAnonymousDialogInterface, paramAnonymousInt))
                    .setNegativeButton("닫기", paramOnClickListener)
                    .setCancelable(false).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.debug("onPause()");
        // unregisterReceiver throws if the receiver was never registered, for example after a
        // failed register in onResume; the exception is logged and onPause continues.
        try {
            unregisterReceiver(pairingReceiver);
            Logger2.debug("onPause.unregisterReceiver(mPairingRequestReceiver)");
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is created on every resume and replaces the field, so onPause always
        // unregisters the one registered most recently.
        this.pairingReceiver = new PairingReceiver();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        try {
            registerReceiver(pairingReceiver, localIntentFilter);
            Logger2.debug("onResume.registerReceiver(mPairingRequestReceiver)");
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    @Override
    public void onRequest(boolean paramBoolean1, boolean paramBoolean2, String paramString1, String paramString2) {
    }

    @Override
    public void onRetry() {
    }

    /**
     * Reads from the default shared preferences, the same store as the prefs field; the second
     * argument is returned when the key is missing.
     */
    public String getPref(String paramString1, String paramString2) {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(paramString1, paramString2);
    }

    public void setPref(String paramString1, String paramString2) {
        // apply writes to disk in the background, but getPref sees the new value at once through
        // the in-memory preferences.
        SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        localEditor.putString(paramString1, paramString2);
        localEditor.apply();
    }

    /**
     * The argument has to be both a PaymentCallback and a Context, usually the calling activity;
     * any other object fails its cast with a ClassCastException.
     */
    protected void attachCallbacks(Object paramObject) {
        this.connector.setUiCallback((PaymentCallback) paramObject);
        this.connector.setContext((Context) paramObject);
    }

    /**
     * Does nothing when the flag is false. Otherwise it shows a title-only bar with the logo and
     * all three action buttons hidden (visibility 8 is GONE, 0 is VISIBLE). Back uses the given
     * listener, or onBackPressed when the listener is null.
     */
    protected void initNavigationbar(boolean paramBoolean, String paramString, View.OnClickListener paramOnClickListener) {
        if (paramBoolean == true) {
            bindViews();
            this.navigationBar.setBackgroundColor(DisplayUtil.getColor(this, R.color.navigationBarColor));
            this.logoView.setVisibility(8);
            this.titleView.setText(paramString);
            this.backButton.setVisibility(0);
            this.titleView.setVisibility(0);
            if (paramOnClickListener != null) {
                this.backButton.setOnClickListener(paramOnClickListener);
            } else {
                this.backButton.setOnClickListener((View paramView) -> {
                    onBackButtonClick(paramView);
                });

            }
            this.menuButton.setVisibility(8);
            this.thirdButton.setVisibility(8);
            this.secondButton.setVisibility(8);
        }
    }

    /**
     * Shows all three action buttons and always wires back to onBackPressed. The listeners map in
     * order: the first goes to menu, the second to second and the third to third.
     */
    protected void initNavigationbar(String paramString, View.OnClickListener paramOnClickListener1, View.OnClickListener paramOnClickListener2, View.OnClickListener paramOnClickListener3) {
        bindViews();
        this.titleView.setText(paramString);
        this.navigationBar.setBackgroundColor(DisplayUtil.getColor(this, R.color.navigationBarColor));
        this.logoView.setVisibility(8);
        this.backButton.setVisibility(0);
        this.titleView.setVisibility(0);
        this.menuButton.setVisibility(0);
        this.thirdButton.setVisibility(0);
        this.secondButton.setVisibility(0);
        this.backButton.setOnClickListener((View paramView) -> {
            onCloseButtonClick(paramView);
        });

        this.menuButton.setOnClickListener(paramOnClickListener1);
        this.thirdButton.setOnClickListener(paramOnClickListener3);
        this.secondButton.setOnClickListener(paramOnClickListener2);
    }

    /**
     * Returns true for any active network; the Wi-Fi and mobile branches differ from other types
     * only in reaching the same log line. Returns false when there is no ConnectivityManager or no
     * active network.
     */
    public boolean isInternetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");

        if (connectivityManager != null) {

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    kis.app.FileLogger.log("", " 네트워크 연결 : " + networkInfo.getTypeName());
                    return true;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    kis.app.FileLogger.log("", " 네트워크 연결 : " + networkInfo.getTypeName());
                    return true;
                } else {
                    kis.app.FileLogger.log("", " 네트워크 연결 : " + networkInfo.getTypeName());
                    return true;
                }
            }else
                kis.app.FileLogger.log("", " 네트워크 연결 안됨  ====");
        }
        return false;
    }

    // Picks a battery icon by tens of percent; non-numeric input is shown as is without an icon
    protected void setBatteryLevel(TextView paramTextView, String paramString) {
        try {
            int i = Integer.parseInt(paramString);
            switch (i / 10) {
                case 2:
                    paramTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.battery20, 0, 0, 0);
                    break;
                case 4:
                case 3:
                    paramTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.battery30, 0, 0, 0);
                    break;
                case 5:
                    paramTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.battery50, 0, 0, 0);
                    break;
                case 7:
                case 6:
                    paramTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.battery60, 0, 0, 0);
                    break;
                case 8:
                    paramTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.battery80, 0, 0, 0);
                    break;
                case 9:
                    paramTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.battery90, 0, 0, 0);
                    break;
                case 10:
                    paramTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.battery100, 0, 0, 0);
                    break;
                default:
                    paramTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    break;
            }
            paramTextView.setText(String.format(Locale.KOREA, "%d%%", new Object[]{Integer.valueOf(i)}));
            paramTextView.setTextColor(getResources().getColor(R.color.batteryTextColor));
        } catch (Exception e) {
            // A null string also ends up here, because parseInt throws NumberFormatException, and
            // the label then reads "null%".
            e.printStackTrace();
            paramTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            paramTextView.setText(String.format(Locale.KOREA, "%s%%", new Object[]{paramString}));
            paramTextView.setTextColor(getResources().getColor(R.color.batteryTextColor));
        }
    }
}
