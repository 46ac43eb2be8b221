/*
 * Runs a card payment requested by another app on a Bluetooth card reader, with an empty layout,
 * and hands the outcome back either as this activity's result or through a callback URL. onCreate
 * checks the extras and the shop, setPayInfo parses and checks the amounts, then Bluetooth is
 * enabled and a reader is connected or discovered and picked. startPayment then asks the reader to
 * take the card, first collecting a signature when the amount is above 50,000. A successful card
 * read leads to requestPayment, whose callback onPaymentResult stores a Receipt in Realm and
 * builds the response. Reader errors restart a recovery chain through the overridden reader
 * callbacks, guarded by the integrityChecked and keySynced flags; most failures end in
 * setFailResult followed by finish.
 */
package com.dallario.activity.apptoapp.transparent;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.dallario.activity.BaseBluetoothActivity;
import kr.co.welbenia.andagent.inapp.AppErrorCode;
import device.DiscoveredDevice;
import device.DeviceType;
import dialog.DeviceSearchDialog;
import logging.Logger2;
import app.receipt.ReceiptText;
import app.receipt.Receipt;
import app.receipt.Company;
import app.payment.CardReaderManager;
import app.payment.LoadingDialog;
import payment.bundle.PaymentBundles;
import kr.co.welbenia.andagent.R;
import app.util.AppUtils;
import kis.app.FormatUtil;
import kis.app.DialogUtils;
import kis.app.DebugLog;
import kis.app.FileLogger;
import kis.app.PrefsUtils;

import com.dallario.activity.apptoapp.transparent.dialog.LandscapeSignPadActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The overridden callbacks below are invoked by BaseBluetoothActivity, and their names do not
 * match what their bodies do. Each one is read here by the calls it makes.
 */
public class TransparentCardPaymentActivity extends BaseBluetoothActivity {
    /**
     * Set once the integrity-check callback succeeds, so repeated successes are ignored.
     * handleReaderError clears it to let the chain run again.
     */
    boolean integrityChecked;
    /**
     * Set once the key-sync callback succeeds and F1 has been sent. Like integrityChecked, it is
     * reset by handleReaderError.
     */
    boolean keySynced;
    /**
     * The amounts are all parsed in setPayInfo, and that method requires amount == supplyAmount +
     * tax + taxFree + fee before the reader is touched.
     */
    private int supplyAmount;
    private int tax;
    private int fee;
    private int taxFree;
    private int amount;
    /**
     * Holds 0 for a lump-sum payment. An input of 1 is normalised to 0 in setPayInfo, and the
     * receipt treats anything below 2 as lump sum.
     */
    private int installment;
    private Company shop;
    private Bundle extras;
    /**
     * Set when a discovered device name contains "C1IT". It stops further auto-prompts and,
     * together with deviceSelected, suppresses the manual device list.
     */
    private boolean deviceFound;
    private boolean deviceSelected;
    /**
     * When true, a successful integrity check goes straight back to startPayment instead of
     * continuing with key sync. Only the -5 error path sets it.
     */
    private boolean integrityOnly;
    /**
     * Comes from the "catId" extra and must be non-empty. It selects the shop through
     * CategoryQuery.findCategoryById.
     */
    private String catId = "";
    /**
     * Path of the JPEG returned by the sign pad. It stays empty for payments that skip the
     * signature, so the saved receipt then has an empty sign path.
     */
    private String signPath = "";
    private String transDate = "";
    private String customerUuid = "";
    /**
     * Defaults to true when the caller does not send "isOtherCancelable", and is copied onto the
     * stored receipt.
     */
    private boolean otherCancelable = true;
    /**
     * Maps each discovered device name to its address. A second device with the same name
     * overwrites the earlier address, so the search dialog shows one entry per name.
     */
    private final Bundle discoveredDevices = new Bundle();
    /**
     * Signature bitmap encoded by FormatUtil.bitmapToString. It is included in the success
     * response, and stays empty when no signature was taken.
     */
    private String signImage = "";
    /**
     * When non-empty, the success response is sent by launching a VIEW intent on this URL rather
     * than through setResult.
     */
    private String callbackUrl = "";
    /**
     * Registered as a field initialiser so it exists before the activity starts, as the Activity
     * Result API requires. It receives the result of LandscapeSignPadActivity, launched from
     * startPayment.
     */
    private final ActivityResultLauncher<Intent> signPadLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // On success the signature is saved, turned into a BMP for the reader, and the
                    // card payment starts. Any failure on the way, such as missing data or an
                    // undecodable file, is caught and shown as a dialog, and the activity stays
                    // open for another try.
                    if (result.getResultCode() == RESULT_OK) {
                        try {
                            TransparentCardPaymentActivity.this.signPath = result.getData().getStringExtra("sign_path");
                            // The BMP is written beside the JPEG under the same name, for example
                            // /x/sign.jpeg becomes /x/sign.bmp.
                            String bmpFilePath = TransparentCardPaymentActivity.this.signPath.replace(".jpeg", ".bmp");
                            Logger2.debug("TransparentCardPaymentActivity|bmpFilePath : %s", bmpFilePath);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Full-size, unscaled, undithered ARGB decoding, so the later scale to
                            // 128x64 works from the original pixels.
                            options.inJustDecodeBounds = false;
                            options.inDither = false;
                            options.inSampleSize = 1;
                            options.inScaled = false;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            // The reader expects a 128x64 signature bitmap
                            Bitmap bitmap = Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeFile(TransparentCardPaymentActivity.this.signPath, options),
                                    128, 64, false);
                            AppUtils.saveBitmapAsImage(bitmap, bmpFilePath);
                            // The BMP path is handed to the connector before payCard, so the
                            // reader request can use the saved file.
                            TransparentCardPaymentActivity.this.connector.setPendingKeyPath(bmpFilePath);
                            TransparentCardPaymentActivity.this.signImage = FormatUtil.bitmapToString(bitmap);
                            // The first argument works out to supplyAmount + taxFree. For example,
                            // amount 60,000 with tax 5,000 and fee 0 sends 55,000, 5,000 and 0.
                            TransparentCardPaymentActivity.this.connector.payCard(
                                    TransparentCardPaymentActivity.this.amount
                                            - TransparentCardPaymentActivity.this.tax
                                            - TransparentCardPaymentActivity.this.fee,
                                    TransparentCardPaymentActivity.this.tax, TransparentCardPaymentActivity.this.fee);
                        } catch (Exception e) {
                            Logger2.error(e);
                            DialogUtils.showDialogIfNotShowing(TransparentCardPaymentActivity.this,
                                    "\uc11c\uba85 \uc774\ubbf8\uc9c0 \uc0dd\uc131 \uc2e4\ud328\n\ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.",
                                    "\ud655\uc778", view -> DialogUtils.dismissDialog(), false).show();
                        }
                    } else if (result.getResultCode() == RESULT_CANCELED) {
                        // A cancelled signature ends the whole request with RESULT_CANCELED and no
                        // response bundle.
                        TransparentCardPaymentActivity.this.setResult(RESULT_CANCELED);
                        TransparentCardPaymentActivity.this.finish();
                    }
                }
            });
    /**
     * Used by checkBluetooth when Bluetooth is off. The reply goes to handleBluetoothEnableResult.
     */
    private final ActivityResultLauncher<Intent> bluetoothLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> handleBluetoothEnableResult(result));
    /**
     * Shows a Toast with the "msg" string from the message's data. onRetry uses it to report a
     * connection failure.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("msg");
            Toast.makeText(TransparentCardPaymentActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * checkBluetoothState is called up to twice. 0 connects right away, 1 asks the user to enable
     * Bluetooth, and any other value takes neither branch.
     */
    private void checkBluetooth() {
        if (checkBluetoothState() == 0) {
            connectBluetoothDevice();
        } else if (checkBluetoothState() == 1) {
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            intent.addFlags(262144);
            bluetoothLauncher.launch(intent);
        }
    }

    /**
     * First validation step after onCreate. It reads the callback URL and catId, then resolves the
     * shop; both failure ends return EMPTY_SERIAL_NO or, later, BAD_REQUEST_SHOP.
     */
    private void checkShopInfo() {
        Logger2.debug("TransparentCardPaymentActivity | checkShopInfo");
        callbackUrl = extras.getString("callback", "");
        catId = extras.getString("catId", "");
        Logger2.debug("\uac00\ub9f9\uc810 1 size : %s", realm.where(Company.class).findAll().size());
        Logger2.debug("mCatId : %s", catId);
        if (TextUtils.isEmpty(catId)) {
            Intent intent = getIntent();
            AppErrorCode code = AppErrorCode.EMPTY_SERIAL_NO;
            setFailResult(intent, code.getCode(), code.getMessage());
            finish();
        } else {
            // May yield null. setPayInfoFromCallAppToApp checks for that before any amount is
            // read.
            shop = kis.app.CategoryQuery.findCategoryById(catId);
            setPayInfoFromCallAppToApp();
        }
    }

    /**
     * Called when Bluetooth is on. A connected reader goes straight to payment, an idle one
     * triggers a toast and a new scan, and while a connection attempt is in progress nothing is
     * done here.
     */
    private void connectBluetoothDevice() {
        if (connector.isDeviceConnected()) {
            Logger2.debug("TransparentCardPaymentActivity|connectBluetoothDevice : connected");
            startPayment();
        } else if (connector.isDeviceConnected()) {
            startPayment();
        } else if (!connector.isConnecting()) {
            Toast.makeText(this,
                    String.format("%s \uc5f0\uacb0 \uc2e4\ud328", PrefsUtils.getString2(getApplicationContext(), "device_name", "")),
                    Toast.LENGTH_SHORT).show();
            // Results of the scan arrive through onCoupon for each device and onDiscoverComplete
            // at the end.
            startDeviceScan();
        }
    }

    /**
     * Shared by onError and failed card reads, and decided by the connector's last error byte.
     */
    private void handleReaderError(String message) {
        byte errorCode = connector.getLastErrorCode();
        // -46 / -47: the reader is not registered to this shop, its keys have to be downloaded again
        if (errorCode != -46 && errorCode != -47) {
            // -5: the reader's integrity check has to be run again
            if (errorCode == -5) {
                integrityOnly = true;
                Toast.makeText(this, "\ub9ac\ub354\uae30 \ubb34\uacb0\uc131 \uac80\uc0ac\ub97c \uc9c4\ud589", Toast.LENGTH_SHORT).show();
                integrityChecked = false;
                keySynced = false;
                LoadingDialog.showReplacing(this, "\ub2e8\ub9d0\uae30 \uc815\ubcf4 \uc870\ud68c\uc911...");
                connector.sendSystemInfo();
            } else {
                // Builds the reply code as "77" plus the error byte in two-digit hex, using its
                // two's-complement form. For example, byte -3 gives "77FD". The code and message
                // are stored on bluetoothService and returned as the failure result.
                bluetoothService.setShopName("77" + String.format("%02X", Byte.valueOf(connector.getLastErrorCode())));
                bluetoothService.setCashText(message);
                Toast.makeText(this, String.format("%s\n[%s]", bluetoothService.getShopName(), message), Toast.LENGTH_SHORT).show();
                setFailResult(getIntent(), bluetoothService.getShopName(), message);
                finish();
            }
        } else {
            Logger2.debug("TransparentCardPaymentActivity|@@@@@@@@ \ud574\ub2f9 \uac00\ub9f9\uc810 \ub2e8\ub9d0\uae30 \uc544\ub2d8 ...@@@@@@@@@");
            // Clearing the stored reader TID and resetting both flags makes the following chain
            // repeat the integrity check, key sync, mutual auth and key download before paying.
            PrefsUtils.putString2(this, "DEFAULT_READER_TID", "");
            integrityOnly = false;
            Toast.makeText(this, "\ub2e8\ub9d0\uae30 \ud0a4 \ub2e4\uc6b4\ub85c\ub4dc \uc9c4\ud589", Toast.LENGTH_SHORT).show();
            integrityChecked = false;
            keySynced = false;
            LoadingDialog.showReplacing(this, "\ub2e8\ub9d0\uae30 \uc815\ubcf4 \uc870\ud68c\uc911...");
            connector.sendSystemInfo();
        }
    }

    /**
     * Wraps onPaymentResult as the connector's result callback. requestPayment installs it just
     * before each payment request.
     */
    private CardReaderManager.ResultCallback createPaymentListener() {
        TransparentCardPaymentActivity activity = this;
        return (success, result) -> activity.onPaymentResult(success, result);
    }

    /**
     * Final step of a payment. The reader's ReceiptText replaces bluetoothService, so later reads
     * such as getShopNo, getCardNo and getCashText come from this reply.
     */
    private void onPaymentResult(boolean success, ReceiptText result) {
        LoadingDialog.cancelTopDialog();
        this.bluetoothService = result;
        Logger2.debug("\uacb0\uc81c \uc131\uacf5 \uc5ec\ubd80 : " + success);
        if (success) {
            try {
                Receipt receipt = new Receipt();
                // The new id is one above whatever getReceiptId returns.
                receipt.setReceiptId(getReceiptId() + 1);
                receipt.setTradeType("\uc2e0\uc6a9\uce74\ub4dc \uc2b9\uc778");
                if (installment < 2) {
                    receipt.setInstallment("\uc77c\uc2dc\ubd88");
                } else {
                    receipt.setInstallment(installment + " \uac1c\uc6d4");
                }
                receipt.setAmount(amount);
                receipt.setSupplyAmount(supplyAmount);
                receipt.setAmount(supplyAmount + taxFree);
                receipt.setTax(tax);
                receipt.setTaxFree(taxFree);
                receipt.setService(fee);
                // The receipt's amount field is written twice above, and the later value,
                // supplyAmount + taxFree, is the one stored. totalAmount keeps the full requested
                // amount.
                receipt.setTotalAmount(amount);
                try {
                    // A date text that is not a plain integer falls back to sequence 0 instead of
                    // aborting the receipt.
                    receipt.setTranSeq(Integer.parseInt(result.getDateText()));
                } catch (Exception e) {
                    receipt.setTranSeq(0);
                }
                receipt.setCardNo(result.getMemoText());
                Locale locale = Locale.KOREA;
                DateFormat format = new SimpleDateFormat("yyMMdd", locale);
                Date date = new Date();
                receipt.setTranDate(format.format(date));
                receipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale).format(date));
                receipt.setBizNo(shop.getBizNo());
                receipt.setChipName(shop.getChipName());
                receipt.setCatId(shop.getCatId());
                receipt.setTelNo(shop.getTelNo());
                receipt.setBizAddr(shop.getBizAddr());
                receipt.setApprovalNo(this.bluetoothService.getShopNo());
                receipt.setBizName(shop.getBizName());
                receipt.setCardKind(this.bluetoothService.getReceiptNo().trim() + "/" + this.bluetoothService.getCountText().trim());
                receipt.setCompanyNo(shop.getCompanyNo());
                receipt.setSignPath(signPath);
                // Only the first six digits of the card number are kept on the receipt
                String cardBin = this.bluetoothService.getMemoText();
                // Masks to the first six digits, so "1234567890123456" becomes
                // "1234-56**-****-****". A card text shorter than six characters throws here; the
                // outer catch logs it, no receipt is stored, and the response is still returned
                // below.
                receipt.setCardNo(cardBin.substring(0, 4) + "-" + cardBin.substring(4, 6) + "**-****-****");
                receipt.setCustomerUuid(customerUuid);
                receipt.setCardIssuerName(this.bluetoothService.getReceiptNo());
                receipt.setCardIssuerCode(this.bluetoothService.getPosNo());
                receipt.setCardAccepterName(this.bluetoothService.getCountText());
                receipt.setCardAccepterCode(this.bluetoothService.getItemText());
                receipt.setCardMerchantRegNo(this.bluetoothService.getCardNo());
                receipt.setMemo("");
                receipt.setPaymentTypeText(DeviceType.CARD_READER_DEVICE.getCode());
                receipt.setOtherCancelable(otherCancelable);
                receipt.setAppToApp(true);
                // Each successful payment inserts exactly one Receipt inside its own Realm
                // transaction.
                realm.beginTransaction();
                realm.insert(receipt);
                realm.commitTransaction();
            } catch (Exception e) {
                Logger2.error(e);
            }
            // The success response is built by PaymentBundles.makePaymentResponse2 from the reader
            // reply and the signature string. For small payments that signature string is empty.
            Intent intent = getIntent();
            if (TextUtils.isEmpty(callbackUrl)) {
                intent.putExtra("response", PaymentBundles.makePaymentResponse2(this.bluetoothService, signImage));
                setResult(RESULT_OK, intent);
            } else {
                // The callback intent carries both the response and the caller's original extras
                // under "requestParam". On this path no result is set on the activity itself.
                Intent callbackIntent = new Intent("android.intent.action.VIEW", Uri.parse(callbackUrl));
                callbackIntent.putExtra("response", PaymentBundles.makePaymentResponse2(this.bluetoothService, signImage));
                callbackIntent.putExtra("requestParam", getIntent().getExtras());
                callbackIntent.addFlags(603979776);
                try {
                    startActivity(callbackIntent);
                } catch (ActivityNotFoundException e) {
                    Logger2.error(e);
                    // If no app can open the callback URL, the same response falls back to the
                    // normal activity result.
                    intent.putExtra("response", PaymentBundles.makePaymentResponse2(this.bluetoothService, signImage));
                    setResult(RESULT_OK, intent);
                }
            }
            finish();
        } else {
            // The failure reply code and message are taken from the ReceiptText just received, not
            // from AppErrorCode.
            Toast.makeText(this, "[\uacb0\uc81c \uc2e4\ud328]\n" + this.bluetoothService.getCashText(), Toast.LENGTH_SHORT).show();
            if (DialogUtils.isDialogShowing()) {
                DialogUtils.dismissDialog();
            }
            setFailResult(getIntent(), this.bluetoothService.getShopName(), this.bluetoothService.getCashText());
            finish();
        }
    }

    /**
     * Runs on the main looper, posted by onRequest. Successful card data goes to requestPayment,
     * and anything else goes into the error recovery in handleReaderError.
     */
    private void handleCardReading(boolean success, boolean isFallback, String cardData, String message) {
        if (success) {
            requestPayment(isFallback, cardData);
        } else {
            handleReaderError(message);
        }
    }

    /**
     * Runs 500 ms after onData and re-checks the link first. A reader that dropped in that window
     * ends with FAIL_DEVICE_CONNECT instead of a payment attempt.
     */
    private void handleConnected() {
        LoadingDialog.cancelTopDialog();
        if (connector.isDeviceConnected()) {
            Toast.makeText(this, "\ub9ac\ub354\uae30 \uc5f0\uacb0", Toast.LENGTH_SHORT).show();
            startPayment();
        } else {
            Toast.makeText(this, "\ub9ac\ub354\uae30 \uc5f0\uacb0\uc774 \ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT)
                    .show();
            Intent intent = getIntent();
            AppErrorCode code = AppErrorCode.FAIL_DEVICE_CONNECT;
            setFailResult(intent, code.getCode(), code.getMessage());
            finish();
        }
    }

    /**
     * Any disconnect reported through onCancel ends the request with DISCONNECT_DEVICE, even in
     * the middle of a payment.
     */
    private void handleDisconnected() {
        LoadingDialog.cancelTopDialog();
        Toast.makeText(this, "\ub9ac\ub354\uae30 \uc5f0\uacb0\uc774 \ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT)
                .show();
        Intent intent = getIntent();
        AppErrorCode code = AppErrorCode.DISCONNECT_DEVICE;
        setFailResult(intent, code.getCode(), code.getMessage());
        finish();
    }

    /**
     * Listener target of the manual DeviceSearchDialog. A choice with an empty name or address
     * fails the request with FAIL_DEVICE_CONNECT.
     */
    private void connectSelectedDevice(DeviceSearchDialog dialog, String name, String address) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(address)) {
            if (dialog.isAdded()) {
                dialog.dismiss();
            }
            connector.connect(address, name);
        } else {
            Toast.makeText(this,
                    "\ub9ac\ub354\uae30\ub97c \uc5f0\uacb0\ud574\uc57c \ud569\ub2c8\ub2e4.\n\ub9ac\ub354\uae30 \uc0c1\ud0dc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694.",
                    Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            AppErrorCode code = AppErrorCode.FAIL_DEVICE_CONNECT;
            setFailResult(intent, code.getCode(), code.getMessage());
            finish();
        }
    }

    /**
     * Confirm button of the auto-prompt from onCoupon. Discovery is stopped before connecting, and
     * deviceSelected keeps onDiscoverComplete from opening the manual list.
     */
    private void onConnectConfirmed(String address, String name, View view) {
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
        connector.cancelDiscovery();
        deviceSelected = true;
        connector.connect(address, name);
    }

    /**
     * Clearing both flags lets a later "C1IT" device prompt again and allows the manual list when
     * discovery completes.
     */
    private void onConnectCanceled(View view) {
        DialogUtils.dismissDialog();
        deviceSelected = false;
        deviceFound = false;
    }

    private static void dismissKeyInjectionDialog(View view) {
        DialogUtils.dismissDialog();
    }

    private static void dismissKeySyncDialog(View view) {
        DialogUtils.dismissDialog();
    }

    private static void dismissMutualAuthDialog(View view) {
        DialogUtils.dismissDialog();
    }

    private static void dismissSystemInfoDialog(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Retry button of the not-connected alert in startPayment, which starts a fresh scan.
     */
    private void onRetryClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        startDeviceScan();
    }

    private void onCloseClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Posted from setPayInfoFromCallAppToApp. It reads and checks every amount, and only then
     * calls checkBluetooth.
     */
    private void setPayInfo() {
        customerUuid = extras.getString("uuid", "");
        try {
            // Amounts may arrive as int or as string extras
            if ((amount = extras.getInt("amount", 0)) == 0) {
                // A zero from getInt means the extra is missing or is not an int. The raw value is
                // then converted with String.valueOf and parsed, so "11000" as a string also
                // works. A parse exception aborts with EMPTY_PAY_INFO.
                amount = FormatUtil.parseAmount(String.valueOf(extras.get("amount")));
            }
            if ((supplyAmount = extras.getInt("supplyAmt", 0)) == 0) {
                supplyAmount = FormatUtil.parseAmount(String.valueOf(extras.get("supplyAmt")));
            }
            if ((taxFree = extras.getInt("taxFree", 0)) == 0) {
                taxFree = FormatUtil.parseAmount(String.valueOf(extras.get("taxFree")));
            }
            if ((fee = extras.getInt("fee", 0)) == 0) {
                fee = FormatUtil.parseAmount(String.valueOf(extras.get("fee")));
            }
            if ((installment = extras.getInt("installment", 0)) == 0) {
                installment = FormatUtil.parseAmount(String.valueOf(extras.get("installment")));
            }
            // An installment of 1 is treated as lump sum, the same as 0.
            if (installment == 1) {
                installment = 0;
            }
            if ((tax = extras.getInt("tax", 0)) == 0) {
                tax = FormatUtil.parseAmount(String.valueOf(extras.get("tax")));
            }
            otherCancelable = extras.getBoolean("isOtherCancelable", true);
        } catch (Exception e) {
            Logger2.error(e);
            Toast.makeText(this,
                    "\uacb0\uc81c \uc2e4\ud328\n[\uacb0\uc81c \ub370\uc774\ud130 \uac80\uc99d \uc2e4\ud328]", Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            AppErrorCode code = AppErrorCode.EMPTY_PAY_INFO;
            setFailResult(intent, code.getCode(), code.getMessage());
            finish();
            return;
        }
        // Example: amount 11,000 with supply 10,000, tax 1,000, taxFree 0 and fee 0 passes. Amount
        // 0 or any sum mismatch fails with EMPTY_PAY_INFO and a custom message.
        int total = amount;
        if (total == 0) {
            setFailResult(getIntent(), AppErrorCode.EMPTY_PAY_INFO.getCode(), "\uacb0\uc81c\uae08\uc561 0\uc6d0");
            finish();
            return;
        } else if (total != supplyAmount + tax + taxFree + fee) {
            setFailResult(getIntent(), AppErrorCode.EMPTY_PAY_INFO.getCode(),
                    "\uacb0\uc81c\uae08\uc561\uacfc \uacf5\uae09\uac00\uc561, \ubd80\uac00\uc138, \uba74\uc138\uae08\uc561, \ubd09\uc0ac\ub8cc\uc758 \ud569\uacc4\uc640 \ub2e4\ub984\n\uacb0\uc81c\uae08\uc561 = \uacf5\uae09\uac00\uc561+\ubd80\uac00\uc138+\uba74\uc138\uae08\uc561+\ubd09\uc0ac\ub8cc");
            finish();
            return;
        }
        // Reached only once the amounts are valid, so the amount fields are final from here on.
        checkBluetooth();
    }

    private void startDeviceScan() {
        LoadingDialog.showReplacing(this, "\ub9ac\ub354\uae30 \uac80\uc0c9 \uc911...");
        connector.startDiscovery();
    }

    /**
     * All failures share this shape: a "response" bundle with outReplyCode and outDisplayMsg,
     * returned with result code 1. That code is distinct from RESULT_OK (-1) and RESULT_CANCELED
     * (0). The caller must still call finish.
     */
    private void setFailResult(Intent intent, String replyCode, String displayMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("outReplyCode", replyCode);
        bundle.putString("outDisplayMsg", displayMsg);
        intent.putExtra("response", bundle);
        setResult(1, intent);
    }

    private void setPayInfoFromCallAppToApp() {
        Logger2.debug("TransparentCardPaymentActivity|setPayInfoFromCallAppToApp");
        if (shop != null) {
            TransparentCardPaymentActivity activity = this;
            // setPayInfo is posted rather than called directly, so it runs after onCreate has
            // returned.
            new Handler(Looper.getMainLooper()).post(() -> activity.setPayInfo());
        } else {
            Toast.makeText(this, "\uac00\ub9f9\uc810 \uc815\ubcf4 \uc5c6\uc74c", Toast.LENGTH_LONG).show();
            Intent intent = getIntent();
            AppErrorCode code = AppErrorCode.BAD_REQUEST_SHOP;
            setFailResult(intent, code.getCode(), code.getMessage());
            finish();
        }
    }

    /**
     * Called after a successful card read. The payment callback is installed before the request so
     * the reply reaches onPaymentResult.
     */
    private void requestPayment(boolean isFallback, String cardData) {
        connector.setResultCallback(createPaymentListener());
        transDate = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
        // Sends the shop's catId together with the full amount, tax and fee, plus installment 0
        // for lump sum.
        connector.requestCardPaymentWithCatId(shop.getCatId(), isFallback, cardData, installment, amount, tax, fee);
    }

    /**
     * Refusing to enable Bluetooth finishes without setFailResult, so the caller gets the default
     * result.
     */
    private void handleBluetoothEnableResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            connectBluetoothDevice();
        } else {
            Toast.makeText(this,
                    "\ube14\ub8e8\ud22c\uc2a4\ub97c \ud65c\uc131\ud654\ub97c \ud574\uc57c \uc774\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Entry point for the card read. It is reached after connection, after a successful
     * integrity-only check, or after key injection succeeds.
     */
    public void startPayment() {
        if (connector.isDeviceConnected()) {
            // Payments above 50,000 need a signature before the card is read
            if (amount <= 50000) {
                connector.payCard(amount - tax - fee, tax, fee);
            } else {
                // The sign pad receives the amount and shop name. payCard is then issued from
                // signPadLauncher's callback instead of here.
                Intent intent = new Intent(this, LandscapeSignPadActivity.class);
                intent.addFlags(262144);
                intent.putExtra("money", amount);
                intent.putExtra("bizName", shop.getBizName());
                signPadLauncher.launch(intent);
            }
        } else {
            // With no reader connected, the user can scan again or close the activity.
            TransparentCardPaymentActivity activity = this;
            new AlertDialog.Builder(this).setCancelable(false).setTitle("\uc54c\ub9bc")
                    .setMessage("\ub9ac\ub354\uae30\uc640 \uc5f0\uacb0\uc774 \ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.")
                    .setPositiveButton("\uc5f0\uacb0", (dialog, which) -> activity.onRetryClick(dialog, which))
                    .setNegativeButton("\uc885\ub8cc", (dialog, which) -> activity.onCloseClick(dialog, which)).show();
        }
    }

    /**
     * Key-sync step. Success sends mutual F1 once, and later calls are ignored until
     * handleReaderError clears keySynced. Failure only shows a dialog if none is open, and the
     * activity stays open.
     */
    @Override
    public void onCardResult(boolean success, String message) {
        Logger2.debug("onKeySync()");
        if (keySynced) {
            return;
        }
        if (success) {
            keySynced = true;
            connector.sendMutualF1();
        } else if (!DialogUtils.isDialogShowing()) {
            DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc624\ub958", message, view -> dismissKeySyncDialog(view));
        }
    }

    /**
     * Mutual-auth step. Success requests the key download, and failure shows a dialog without
     * ending the request.
     */
    @Override
    public void onPointResult(boolean success, String message) {
        if (success) {
            connector.requestKeyDownload();
        } else {
            DebugLog.error("onMutualAuth Error" + message);
            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc624\ub958", message, view -> dismissMutualAuthDialog(view));
            }
        }
    }

    /**
     * After the scan ends, the manual list of every device seen is shown only if no "C1IT" reader
     * was auto-found and none was picked. The state-saved check avoids showing a fragment after
     * the activity's state has been saved.
     */
    @Override
    public void onDiscoverComplete() {
        Logger2.debug("onDiscoverComplete()");
        LoadingDialog.cancelTopDialog();
        Logger2.debug("isFoundReader : %s", deviceFound);
        if (!deviceFound && !deviceSelected) {
            DeviceSearchDialog dialog = DeviceSearchDialog.newInstance(discoveredDevices, "all");
            TransparentCardPaymentActivity activity = this;
            dialog.setOnDeviceSelectedListener((name, address) -> activity.connectSelectedDevice(dialog, name, address));
            if (!getSupportFragmentManager().isStateSaved() && !dialog.isAdded()) {
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        }
    }

    /**
     * Treated as the connected event. The state and data arguments are not used.
     */
    @Override
    public void onData(int state, byte[] data) {
        Logger2.debug("onConnected()");
        TransparentCardPaymentActivity activity = this;
        new Handler(getMainLooper()).postDelayed(() -> activity.handleConnected(), 500L);
    }

    /**
     * Treated as a card-read timeout, which fails the request with TIMEOUT_CARD_READING.
     */
    @Override
    public void onFinish() {
        DebugLog.error("onTimeout");
        Toast.makeText(this, getString(R.string.card_read_timeout), Toast.LENGTH_LONG).show();
        Intent intent = getIntent();
        AppErrorCode code = AppErrorCode.TIMEOUT_CARD_READING;
        setFailResult(intent, code.getCode(), code.getMessage());
        finish();
    }

    /**
     * Card-read result. Loading dialogs are closed, and the handling is posted to the main looper
     * because the Toasts and dialogs it may show need the UI thread.
     */
    @Override
    public void onRequest(boolean success, boolean isFallback, String cardData, String message) {
        Logger2.debug("TransparentCardPaymentActivity|onCardReading");
        LoadingDialog.cancelTopDialog();
        LoadingDialog.cancelTopDialog();
        TransparentCardPaymentActivity activity = this;
        new Handler(Looper.getMainLooper()).post(() -> activity.handleCardReading(success, isFallback, cardData, message));
    }

    /**
     * Treated as the disconnect event, with its handling posted to the main looper.
     */
    @Override
    public void onCancel() {
        Logger2.debug("onDisconnected()");
        TransparentCardPaymentActivity activity = this;
        new Handler(getMainLooper()).post(() -> activity.handleDisconnected());
    }

    /**
     * Integrity-check step, run once per recovery round. On success, integrityOnly chooses between
     * paying right away (error -5) and starting key sync (errors -46/-47). Failure ends the
     * request with a "77"+hex reply code built as in handleReaderError.
     */
    @Override
    public void onCouponResult(boolean success, String message) {
        Logger2.debug("onIntegrityCheck()");
        DebugLog.error("onIntegrity Check");
        if (integrityChecked) {
            return;
        }
        if (success) {
            integrityChecked = true;
            if (integrityOnly) {
                startPayment();
            } else {
                connector.sendInitialKeySync();
            }
        } else {
            LoadingDialog.cancelTopDialog();
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            setFailResult(getIntent(), "77" + String.format("%02X", Byte.valueOf(connector.getLastErrorCode())), message);
            finish();
        }
    }

    /**
     * System-info step. Success logs the reader's model, firmware, serial and app details, then
     * starts the integrity check. Failure only shows a dialog.
     */
    @Override
    public void onMembershipResult(boolean success, String message) {
        if (success) {
            String msg = "-- SYSTEM INFO --\nHW Model : " + connector.getModelName() + "\n"
                    + "HW Version : " + connector.getFirmwareVersion() + "\n"
                    + "HW Serial : " + connector.getSerialNumber() + "\n"
                    + "HW ID : " + connector.getDeviceId() + "\n"
                    + "SW Model : " + connector.getAppIdentifier() + "\n"
                    + "SW Version : " + connector.getAppVersion() + "\n";
            Logger2.debug("TransparentCardPaymentActivity|msg => %s", msg);
            connector.sendIntegrityCheck();
        } else {
            DebugLog.error("onSystemInfo Error" + message);
            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc624\ub958",
                        "\ub9ac\ub354\uae30 \uc815\ubcf4 \uac00\uc838\uc624\uae30 \uc2e4\ud328", view -> dismissSystemInfoDialog(view));
            }
        }
    }

    /**
     * Connection failure. The message is shown through messageHandler and discovery restarts, so
     * the scan callbacks run again.
     */
    @Override
    public void onRetry() {
        Logger2.debug("onConnectFail()");
        LoadingDialog.cancelTopDialog();
        Message message = Message.obtain(messageHandler, -1);
        message.getData().putString("msg", getString(R.string.reader_connect_failed));
        messageHandler.sendMessage(message);
        LoadingDialog.showReplacing(this, "\ub9ac\ub354\uae30 \uac80\uc0c9\uc911");
        connector.startDiscovery();
    }

    /**
     * Key-injection step, the last in the chain started by a -46/-47 error. Success moves on to
     * startPayment.
     */
    @Override
    public void onPointUsage(boolean success, String message) {
        Logger2.debug("onKeyInjection()");
        if (success) {
            startPayment();
        } else if (!DialogUtils.isDialogShowing()) {
            DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc624\ub958", message, view -> dismissKeyInjectionDialog(view));
        }
    }

    /**
     * Generic reader error, routed into the same recovery as a failed card read.
     */
    @Override
    public void onError(String message) {
        LoadingDialog.cancelTopDialog();
        handleReaderError(message);
    }

    /**
     * Called per discovered device. Every device with a name and an address is remembered for the
     * manual list, and the first one whose name contains "C1IT" triggers a single connect prompt.
     */
    @Override
    public void onCoupon(DiscoveredDevice device) {
        Logger2.debug("onDiscoverOneDevice()");
        if (!TextUtils.isEmpty(device.getName()) && !TextUtils.isEmpty(device.getAddress())) {
            discoveredDevices.putString(device.getName(), device.getAddress());
        }
        if (!deviceFound && device.getName() != null && device.getName().contains("C1IT")) {
            deviceFound = true;
            String address = device.getAddress();
            String name = device.getName();
            if (!DialogUtils.isDialogShowing()) {
                TransparentCardPaymentActivity activity = this;
                DialogUtils.showCenteredDialogCancelable(this, String.format(getString(R.string.connect_device_format), name), "\uc5f0\uacb0",
                        view -> activity.onConnectConfirmed(address, name, view),
                        "\ucde8\uc18c", view -> activity.onConnectCanceled(view), false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("TransparentCardPaymentActivity|onCreate");
        // Switches orientation only when the caller passes "landscape". Otherwise the default is
        // kept.
        if ("landscape".equals(getIntent().getStringExtra("screenOrientation"))) {
            setRequestedOrientation(6);
        }
        setContentView(R.layout.apptoapp_empty_layout);
        // Clears the shared ReceiptText so the reply fields of an earlier payment are not reused.
        bluetoothService.clear();
        if (getIntent().hasExtra("customerAppUUID")) {
            FileLogger.log("",
                    String.format("=========\uce74\ub4dc \uacb0\uc81c \ud654\uba74 \uc9c4\uc785 [%s]========= ",
                            getIntent().getStringExtra("customerAppUUID")));
        } else {
            FileLogger.log("", "=========\uce74\ub4dc \uacb0\uc81c \ud654\uba74 \uc9c4\uc785=========");
        }
        // The store and callbacks are set up before any path that can reach the connector. Even
        // the early-failure paths run after them.
        connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
        attachCallbacks(this);
        // No extras at all fails with BAD_REQUEST, and otherwise the chain continues in
        // checkShopInfo.
        if ((extras = getIntent().getExtras()) == null) {
            Intent intent = getIntent();
            AppErrorCode code = AppErrorCode.BAD_REQUEST;
            setFailResult(intent, code.getCode(), code.getMessage());
            finish();
        } else {
            checkShopInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.log("", "=========\uce74\ub4dc \uacb0\uc81c \ud654\uba74 \uc885\ub8cc=========");
    }
}
