/*
 * Home screen that routes buttons to payment, point, sales, customer-center and settings screens
 * and manages the card-reader link. On create it binds the buttons to one click handler, attaches
 * itself for reader callbacks and may auto-connect to a saved reader. Connection callbacks close
 * the loading dialog and toast the saved device name when one is set. On each resume it reattaches
 * callbacks, shows pending transactions and copies the default company number from prefs into a
 * stored Item. Back press asks for confirmation, then disconnects the reader and closes every
 * activity in the task.
 */
package com.dallario.activity;

import app.payment.CardReaderManager;
import app.payment.LoadingDialog;

import app.receipt.Item;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FormatUtil;
import kis.app.PrefsUtils;

import logging.Logger2;

import device.DiscoveredDevice;

import kr.co.welbenia.andagent.app.activity.SalesActivity;
import kr.co.welbenia.andagent.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import kr.co.welbenia.andagent.app.Util.LockButton;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

public class MainActivity extends BaseBluetoothActivity implements View.OnClickListener
{
	private LockButton cashPaymentButton;
	private LockButton todaySalesButton;
	private LockButton monthlySalesButton;
	private LockButton salesButton;
	private LockRelativeLayout settingLayout;
	private LockRelativeLayout customerCenterLayout;
	private LockButton cardPaymentButton;
	private LockButton pointButton;
	/**
	 * Registered as a field initializer because AndroidX requires registerForActivityResult before
	 * the activity is started.
	 */
	private final ActivityResultLauncher<Intent> bluetoothLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> onBluetoothResult(result));

	@Override
	public void onDiscoverComplete()
	{
        Logger2.debug("onDiscoverComplete");
        LoadingDialog.cancelTopDialog();
	}

	/**
	 * Both simple-pay entries open the same activity and differ only in the isZeroPay extra.
	 */
	public void clickSimplePay(View v) {
		Intent intent = new Intent(this, SimplePayActivity.class);
		intent.putExtra("isZeroPay", false);
		startActivity(intent);
	}

	public void clickZeroPay(View v) {
		Intent intent = new Intent(this, SimplePayActivity.class);
		intent.putExtra("isZeroPay", true);
		startActivity(intent);
	}

    @Override
    public void onData( int resultCode, byte[] data) {
		 LoadingDialog.cancelTopDialog();
		 Logger2.debug( "onConnected");

        // check whether device name has been set
		String deviceName = PrefsUtils.getString2(getApplicationContext(), "device_name", "");
		if (!TextUtils.isEmpty(deviceName)) {
			Toast.makeText(this, String.format("[%s] 연결", deviceName), Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    public void onError( String errorMessage) { }
    
    @Override
    public void onFinish() {
        Logger2.debug("onTimeout");
        LoadingDialog.cancelTopDialog();
	}
	
    @Override
    public void onCancel() {
        LoadingDialog.cancelTopDialog();
         
        Logger2.debug("onDisconnected");

		// check whether device name has been set
		String deviceName = PrefsUtils.getString2(getApplicationContext(), "device_name", "");
		if (!TextUtils.isEmpty(deviceName)) {
			Toast.makeText(this, String.format("[%s] 연결 종료", deviceName), Toast.LENGTH_SHORT).show();
		}

	}
    
	@Override
    public void onCoupon(DiscoveredDevice device) {
        Logger2.debug("onDiscoverOneDevice");
		LoadingDialog.cancelTopDialog();
	}
	  
    @Override
    public void onBackPressed() {
    	DialogUtils.showCancelConfirmDialog(this, "앱을 종료하시겠습니까?",
    			    view-> exitApp2(view), true);
    }
  
    /**
     * Dismisses the dialog and disconnects the reader before finishAffinity closes this task's
     * activities.
     */
    private void exitApp2(View view) {
    	DialogUtils.dismissDialog();
    	connector.disconnect();
		finishAffinity();
    }

	/**
	 * Connects only when auto-connect is enabled (default true), location is not required,
	 * checkBluetoothState() reports 0, no reader is already connected and one was saved; the
	 * checks short-circuit in that order.
	 */
	private void autoConnectReader() {
		if (PrefsUtils.getBoolean2(getApplicationContext(), "is_auto_connect_reader_device", true) &&
				!isLocationRequired() &&
				checkBluetoothState() == 0 &&
				!connector.isDeviceConnected() &&
				connector.hasSavedDevice()) {

			connector.ensureConnected();
		}
	}

	/**
	 * On RESULT_OK the store is reloaded into the connector before bluetoothConnected(); any other
	 * result shows a long toast and closes the screen.
	 */
	private void onBluetoothResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK) {
			connector.setStore(FormatUtil.loadStore(
					getApplicationContext(),
					realm
			));

			bluetoothConnected();
		} else {
			Toast.makeText(this, "리더기를 연결 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.dallario_activity_main);
        
        cashPaymentButton = (LockButton) findViewById(R.id.cash_payment_button);
        cardPaymentButton = (LockButton) findViewById(R.id.card_payment_button);
        pointButton = (LockButton) findViewById(R.id.point_button);
        salesButton = (LockButton) findViewById(R.id.sales_button);
        todaySalesButton = (LockButton) findViewById(R.id.today_sales_button);
        monthlySalesButton = (LockButton) findViewById(R.id.monthly_sales_button);
        customerCenterLayout= (LockRelativeLayout) findViewById(R.id.customer_center_layout);
        settingLayout = (LockRelativeLayout) findViewById(R.id.setting_layout);

        this.cashPaymentButton.setOnClickListener(this);
        this.cardPaymentButton.setOnClickListener(this);
        this.pointButton.setOnClickListener(this);
        this.salesButton.setOnClickListener(this);
        this.todaySalesButton.setOnClickListener(this);
        this.monthlySalesButton.setOnClickListener(this);
        this.customerCenterLayout.setOnClickListener(this);
        this.settingLayout.setOnClickListener(this);

		attachCallbacks(this);
		autoConnectReader();

	}

    @Override
	public void onClick(View v) {
		// Each branch compares the clicked view by identity, so exactly one branch matches a given
		// view.
		if(cashPaymentButton == v) {
			Intent intent = new Intent(this, CashPaymentActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance on the back stack instead of
            // stacking a new one, removing activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

		if(cardPaymentButton == v){
		    // Card payment opens only when location is not required; otherwise the location dialog
		    // is shown.
		    if (isLocationRequired()) {
				showLocationRequiredDialog(null);
            } else {
                Intent intent = new Intent(this, CardPaymentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }

		if(pointButton == v) {
			Intent intent = new Intent(this, PointActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

		if(salesButton == v) {
			startActivity(new Intent(this, SalesActivity.class));
        }
		
		// Today's and monthly sales open the same screen with today set to true or false; the
		// plain sales button passes no extra.
		if(todaySalesButton == v) {
			Intent intent = new Intent(this, SalesActivity.class);
			intent.putExtra("today", true);
			startActivity(intent);
        }
		
		if(monthlySalesButton == v) {
			Intent intent = new Intent(this, SalesActivity.class);
			intent.putExtra("today", false);
			startActivity(intent);
        }

        if(customerCenterLayout == v) {
            startActivity(new Intent(this, CustomerCenterActivity.class));
        }

        if(settingLayout == v) {
        	startActivity(new Intent(this, SettingActivity.class));
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
		attachCallbacks(this);

		// Pending transactions are surfaced every time the home screen returns to the foreground.
		CardReaderManager.showPendingTransactions(this);
		String defaultCompany = getPref("DEFAULT_COMPANY_NO", "");
		// An empty pref skips the Realm write entirely; a value like "12" sets quantity 12 on the
		// Item whose sequenceNo is 1.
		if (!defaultCompany.equals("")) {
			realm.beginTransaction();
			try {
				// When no such Item exists findFirst returns null, and the resulting exception is
				// caught and logged like a parse failure.
				Item item = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
				// A non-numeric value throws NumberFormatException, which is logged below while
				// realm.commitTransaction() still runs in finally.
				item.setQuantity(Integer.parseInt(defaultCompany));
			} catch (Exception e) {
				DebugLog.errorFormat(e.getMessage(), new Object[]{e});
			} finally {
				realm.commitTransaction();
			}
		}
	}
}
