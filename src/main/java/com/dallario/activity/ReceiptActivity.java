/*
 * Shows one stored payment receipt from the Realm database and runs its reprint, share and
 * cancellation flows. onCreate binds the views and reads the intent, plus the request bundle for
 * app-to-app calls. loadReceiptData then finds or rebuilds the receipt and fills the screen, and
 * setupCardReader installs the reader callbacks. A cancel branches by trade type and payment type
 * into the sign pad, a barcode scan, a card read or a cash-receipt cancel; each successful reader
 * or simple-pay result saves a new cancel receipt, marks the original cancelled and restarts this
 * screen on the new receipt. Printing picks a printer path from saved preferences, pendingPrint
 * carries a print request across a reader reconnect, and the receipt, bluetoothService and
 * connector fields are shared by all these flows.
 */
package com.dallario.activity;

import app.payment.CardReaderManager;
import app.payment.CompanyInfo;
import app.payment.DialogHelper;
import app.payment.LoadingDialog;
import app.payment.PaymentCallback;
import app.payment.SimplePayRequests;

import kis.app.BmpWriter;
import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;

import broadcast.ResultBroadcaster;

import device.DeviceType;
import device.DiscoveredDevice;

import kr.co.welbenia.andagent.inapp.AppErrorCode;

import app.printer.BluetoothLink;
import app.printer.ReceiptPrinter;

import app.ble.BluetoothPrinterManager;

import java.nio.file.Files;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.ReceiptText;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.fenvilia.config.editor.BXLConfigLoader;
import kr.co.welbenia.andagent.app.Util.LockButton;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.config.JposEntry;

import kr.co.welbenia.lib.WelbeniaSpec;

/**
 * Extends BaseBluetoothActivity, whose realm, connector and bluetoothService fields are used
 * throughout; bluetoothService holds the latest reader result, with a result code in shopName and
 * its message in cashText.
 */
public class ReceiptActivity extends BaseBluetoothActivity {
    /**
     * Id of the receipt to show, read from the receipt_id extra with 0 as default; with 0 and
     * isPayComplete false, only the app-to-app lookup in loadReceiptData can supply a receipt.
     */
    private int receiptId;
    /**
     * From the payInstant extra; every restart after a successful cancel passes 1, which together
     * with isPayComplete hides the cancel button on the new cancel receipt.
     */
    private int payInstant;
    private TextView noticeText;
    private RelativeLayout headerLayout;
    private LockButton cancelButton;
    /**
     * Request bundle from the calling app, stored under RECEIVE_PAYMENT_DATA; set only for
     * app-to-app calls, and every ResultBroadcaster.broadcastResult call here passes it back.
     */
    Bundle payBundle;
    private LockButton reprintButton;
    private LockRelativeLayout printLayout;
    /**
     * True when another app started this screen; it turns on the bundle lookup, the result
     * broadcasts, the auto-connect in setupCardReader and the reader disconnect in onDestroy.
     */
    private boolean isAppToApp;
    private LockRelativeLayout shareLayout;
    private TextView dealerNameText;
    /**
     * From the isPayComplete extra; when true, loadReceiptData skips the bundle lookup and loads
     * by receiptId, and onBackPressed sends no result.
     */
    private boolean isPayComplete;
    private TextView installmentText;
    private TextView cardNumberText;
    /**
     * Signature JPEG path from the sign pad in this session; the card and simple-pay cancel
     * receipts take it when non-empty, while the 128x64 .bmp made beside it goes to the reader
     * through setPendingKeyPath.
     */
    private String signPath;
    private TextView transDateText;
    private TextView amountText;
    private TextView surtaxText;
    private TextView serviceFeeText;
    private TextView totalAmountText;
    private TextView approvalNoText;
    private TextView purchaseCompanyText;
    private TextView bizNoText;
    private TextView maskedCardText;
    private TextView ceoNameText;
    private TextView phoneText;
    private TextView storeNameText;
    private TextView storeNoText;
    private TextView addressText;
    private TextView receiptTitleText;
    private TextView cardNoLabelText;
    private TextView typeLabelText;
    private TextView cardBalanceText;
    private TextView pointDetailText;
    private TextView feeAmountText;
    private TextView printerStatusText;
    private RelativeLayout signLayout;
    private RelativeLayout storeNoLayout;
    private ImageView signImage;
    /**
     * Receipt on screen, a managed object from a Realm query, so changing it needs an open write
     * transaction; null when no query matched, and the cancel and print flows expect it to be set.
     */
    Receipt receipt;
    private RelativeLayout installmentLayout;
    private RelativeLayout cardBalanceLayout;
    private RelativeLayout purchaseLayout;
    private RelativeLayout surtaxLayout;
    private RelativeLayout serviceFeeLayout;
    private RelativeLayout totalLayout;
    private RelativeLayout accrualLayout;
    private RelativeLayout taxFreeLayout;
    private LinearLayout receiptLayout;
    /**
     * Approval number captured from the receipt in loadReceiptData; printed on every printer path
     * and passed to the reader cancel requests in requestCardPayment.
     */
    private String approvalNo;
    /**
     * Transaction date in the receipt's short yyMMdd form, captured with approvalNo and sent with
     * it in requestCardPayment.
     */
    private String tranDate;
    /**
     * JavaPOS configuration loader, rebuilt by setupBluetoothPrinter before each JavaPOS print,
     * which leaves only the current printer's entry in it.
     */
    private BXLConfigLoader printerConfigLoader;
    /**
     * JavaPOS printer created in setupBluetoothPrinter; printWithPosPrinter, printLine and
     * printDivider all write through it, so they depend on that setup having run.
     */
    private POSPrinter posPrinter;
    /**
     * Launches the QR scan screen for a point or membership cancel; the result goes to
     * onQrScanResult.
     */
    private final ActivityResultLauncher<Intent> qrScanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            resultText -> onQrScanResult(resultText));
    /**
     * Set by processPayCancel before a reader cancel; onMembershipResult then continues the
     * handshake with sendMutualF1 instead of only logging the reader's system information.
     */
    boolean systemInfoRequested = false;
    /**
     * Trade family on screen, set in loadReceiptData to card, cash or point and otherwise left
     * empty; setupCardReader auto-connects only for card.
     */
    private String payType = "";
    /**
     * Second slash-separated part of the receipt's cardKind, or the first part when there is no
     * slash; e.g. A/B gives B.
     */
    private String dealerName = "";
    /**
     * First slash-separated part of cardKind, e.g. A/B gives A; shown in the purchase company row.
     */
    private String purchaseCompanyName = "";
    /**
     * Customer UUID returned in every result broadcast; onCreate takes it from the customerAppUUID
     * extra, then readIntentExtras replaces it with the bundle's uuid for app-to-app calls.
     */
    private String customerUuid = "";
    /**
     * Masked cash-receipt number, set only for cash trade types whose number has 10 or 11
     * characters; sent in the cash cancel broadcasts and empty otherwise.
     */
    private String maskedCardNo = "";
    private String extraText = "";
    /**
     * Receives the outcome of SimplePayRequests.requestCancel from requestSimplePayCancel; on
     * success it saves a cancel receipt and reopens this screen on it, on failure it only reports
     * the message.
     */
    private final SimplePayRequests.ResultCallback simplePayCallback = new SimplePayRequests.ResultCallback() {
        // Closes the dialog and finishes with result code 1 for the caller.
        private void finishWithResult() {
            DialogUtils.dismissDialog();
            setResult(1);
            finish();
        }

        // Posts finishWithResult to run after the current click handling returns, rather than
        // finishing from inside the dialog callback.
        private void retryFinish(View successView) {
            new Handler().post(() -> finishWithResult());
        }

        // On success this broadcasts for app-to-app calls, writes the cancel receipt in one Realm
        // transaction and restarts this screen; any exception there shows the reader text from
        // bluetoothService and finishes on OK. On failure it only reports outMessage.
        @Override
        public void onResult(boolean success, String cardNo, String outMessage, WelbeniaSpec outSpec) {
            if (success) {
                try {
                    if (isAppToApp) {
                        // The broadcast goes out before the Realm write, so the caller already has
                        // the result even when the save below throws.
                        ResultBroadcaster.broadcastResult(payBundle, getApplicationContext(),
                                ResultBroadcaster.buildSpecResult(customerUuid, outSpec));
                    }
                    realm.beginTransaction();
                    Receipt newReceipt = new Receipt();
                    // The new id is getReceiptId() + 1, and the restart below opens this screen
                    // with that same id.
                    newReceipt.setReceiptId(getReceiptId() + 1);
                    // Both date forms come from one Date so they agree: yyMMdd for lookups by
                    // tran_date and yyyy/MM/dd HH:mm:ss for the on-screen date row.
                    DateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.KOREA);
                    Date currentDate = new Date();
                    newReceipt.setTranDate(dateFormat.format(currentDate));
                    newReceipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                            Locale.KOREA).format(currentDate));
                    // copyReceiptFields fills amounts, card and merchant data into newReceipt and
                    // returns that same object; trade type and payment type are set below because
                    // it copies neither.
                    Receipt savedReceipt = copyReceiptFields(receipt, newReceipt);
                    // Customer UUID and payment type are kept only when realm.getVersion() is
                    // above zero, the same test copyReceiptFields uses for its extra fields.
                    if (realm.getVersion() > 0L) {
                        savedReceipt.setCustomerUuid(customerUuid);
                        savedReceipt.setPaymentType(receipt.getPaymentType());
                    }
                    // Marking the original happens inside the open transaction because receipt is
                    // Realm-managed; on its next load this flag hides its cancel button and
                    // recolours its approval number.
                    receipt.setCancelYn(true);
                    // The trimmed outPayType code picks the cancel trade-type label and DeviceType
                    // code, e.g. APP gives DeviceType.APP_CARD's code; a blank or unknown code
                    // falls to the generic simple-pay cancel label.
                    if ("APP".equals(outSpec.outPayType.trim())) {
                        savedReceipt.setTradeType("앱카드 취소");
                        savedReceipt.setPaymentType(DeviceType.APP_CARD.getCode());
                    } else if ("KKO".equals(outSpec.outPayType.trim())) {
                        savedReceipt.setTradeType("카카오페이 취소");
                        savedReceipt.setPaymentType(DeviceType.KAKAO_PAY.getCode());
                    } else if ("SGP".equals(outSpec.outPayType.trim())) {
                        savedReceipt.setTradeType("SSG페이 취소");
                        savedReceipt.setPaymentType(DeviceType.SSG_PAY.getCode());
                    } else if ("ZRP".equals(outSpec.outPayType.trim())) {
                        savedReceipt.setTradeType("제로페이 취소");
                        savedReceipt.setPaymentType(DeviceType.ZERO_PAY.getCode());
                    } else if ("LPY".equals(outSpec.outPayType.trim())) {
                        savedReceipt.setTradeType("L페이 취소");
                        savedReceipt.setPaymentType(DeviceType.L_PAY.getCode());
                    } else if ("ALP".equals(outSpec.outPayType.trim())) {
                        savedReceipt.setTradeType("알리페이 취소");
                        savedReceipt.setPaymentType(DeviceType.ALI_PAY.getCode());
                        savedReceipt.setApprovalNo(receipt.getApprovalNo());
                        savedReceipt.setCardNo(receipt.getCardNo());
                    } else if ("WEP".equals(outSpec.outPayType.trim())) {
                        savedReceipt.setTradeType("위챗페이 취소");
                        savedReceipt.setPaymentType(DeviceType.WE_CHAT_PAY.getCode());
                        savedReceipt.setCardNo(receipt.getCardNo());
                    } else {
                        savedReceipt.setTradeType("간편결제 취소");
                        savedReceipt.setPaymentType(DeviceType.TOTAL_SIMPLE_PAY.getCode());
                    }
                    // A signature captured in this cancel replaces the copied one only when
                    // non-empty; otherwise the original receipt's signPath stays.
                    if (!TextUtils.isEmpty(signPath)) {
                        savedReceipt.setSignPath(signPath);
                    }
                    // copyToRealm stores a managed copy; the unmanaged savedReceipt is still what
                    // the restart intent reads its id from.
                    realm.copyToRealm(savedReceipt);
                    Logger2.debug(savedReceipt.toString());
                    realm.commitTransaction();
                    Intent reIntent = new Intent(ReceiptActivity.this, ReceiptActivity.class);
                    reIntent.addFlags(262144);
                    reIntent.putExtra("receipt_id", savedReceipt.getReceiptId());
                    reIntent.putExtra("payInstant", 1);
                    reIntent.putExtra("isPayComplete", true);
                    // finish() comes before startActivity, so this instance closes and the new one
                    // loads the cancel receipt by id with payInstant 1 and isPayComplete true.
                    finish();
                    startActivity(reIntent);
                } catch (Exception e) {
                    Logger2.error(e);
                    // The dialog text is bluetoothService's cashText, not the exception message,
                    // and OK finishes with result code 1 through retryFinish.
                    String errorMsg = bluetoothService.getCashText().trim();
                    DialogUtils.showDialogIfNotShowing(
                            ReceiptActivity.this,
                            errorMsg,
                            getString(R.string.ok),
                            view -> retryFinish(view),
                            false).show();
                }
            } else {
                Logger2.debug("[결제 취소 실패]\n%s", outMessage);
                // An open dialog is dismissed and the failure goes to a toast; with no dialog open
                // an alert with a close button shows it, and in both cases the screen stays open.
                if (DialogUtils.isDialogShowing()) {
                    DialogUtils.dismissDialog();
                    Toast.makeText(ReceiptActivity.this,
                            "[결제 취소 실패]\n" + outMessage, 1)
                            .show();
                } else {
                    new androidx.appcompat.app.AlertDialog.Builder(ReceiptActivity.this)
                            .setMessage("[결제 취소 실패]\n" + outMessage)
                            .setPositiveButton("닫기", null)
                            .show();
                }
            }
        }
    };
    /**
     * Shared by startBarcodeScan and startBarcodeScanForPayment; any result that carries data goes
     * to onBarcodeResult.
     */
    private final ActivityResultLauncher<Intent> barcodeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            resultText -> onBarcodeResult(resultText));
    /**
     * Returns from the sign pad; on RESULT_OK it prepares the signature image and then starts
     * whichever cancel step the payment type needs.
     */
    private final ActivityResultLauncher<Intent> signPadLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult resultText) {
                    handleSignResult(resultText);
                }

                public void handleSignResult(ActivityResult resultText) {
                    // -1 is RESULT_OK; any other result code does nothing and leaves the screen as
                    // it was.
                    if (resultText.getResultCode() == -1) {
                        try {
                            String inputPath = resultText.getData().getStringExtra("sign_path");
                            // The reader image goes beside the JPEG with a .bmp extension, e.g.
                            // a/sign.jpeg becomes a/sign.bmp.
                            String bmpPath = inputPath.replace(".jpeg", ".bmp");
                            // These options decode at full size with no scaling, subsampling or
                            // dithering in ARGB_8888, so the only resize is the explicit one
                            // below.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            options.inDither = false;
                            options.inSampleSize = 1;
                            options.inScaled = false;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            // The signature is scaled to exactly 128x64 with filtering before
                            // saving, whatever size the pad produced; the print and send paths
                            // read this file.
                            AppUtils.saveBitmapAsImage(Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeFile(inputPath, options), 128, 64, true), bmpPath);
                            // The .bmp path is held on the connector; requestSimplePayCancel reads
                            // it back through getPendingKeyPath.
                            connector.setPendingKeyPath(bmpPath);
                            // signPath is set only after the BMP was written; if the conversion
                            // throws, it keeps its old value and the cancel still continues below.
                            signPath = inputPath;
                        } catch (Exception e) {
                            Logger2.error(e);
                        }
                        // Routing after the signature: barcode one-time-code payments scan a
                        // barcode, card payments (none of the seven simple-pay types) read the
                        // card for amount and tax, and simple-pay types scan a payment barcode.
                        if (DeviceType.CARD_BARCODE_OTC.getCode().equals(receipt.getPaymentType())) {
                            startBarcodeScan();
                        } else if (!DeviceType.TOTAL_SIMPLE_PAY.getCode().equals(receipt.getPaymentType())
                                && !DeviceType.KAKAO_PAY.getCode().equals(receipt.getPaymentType())
                                && !DeviceType.SSG_PAY.getCode().equals(receipt.getPaymentType())
                                && !DeviceType.L_PAY.getCode().equals(receipt.getPaymentType())
                                && !DeviceType.APP_CARD.getCode().equals(receipt.getPaymentType())
                                && !DeviceType.ALI_PAY.getCode().equals(receipt.getPaymentType())
                                && !DeviceType.WE_CHAT_PAY.getCode().equals(receipt.getPaymentType())) {
                            connector.requestCardRead(receipt.getAmount(), receipt.getTax(), 0);
                        } else {
                            startBarcodeScanForPayment();
                        }
                    }
                }
            });
    /**
     * Set when a print was asked for while the reader was disconnected; onData prints instead of
     * reading a card while it is true, and the BTPR and device-type-3000 print starts and the
     * cancel and share clicks clear it.
     */
    private boolean pendingPrint = false;
    /**
     * Opens DeviceListActivity to choose a printer; on RESULT_OK printReceipt runs again and
     * re-reads the printer preferences.
     */
    private final ActivityResultLauncher<Intent> printerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            resultText -> onPrinterResult(resultText));

    /**
     * Dialog button handler that only closes the dialog; used for card read errors.
     */
    private static void dismissOnClick(View dialogView) {
        DialogUtils.dismissDialog();
    }

    /**
     * Forwards the scanned barcode to requestSimplePayCancel; onBarcodeResult posts it with a
     * delay.
     */
    private void cancelSimplePay(String barcodeNo) {
        requestSimplePayCancel(barcodeNo);
    }

    /**
     * Prints only when the device list returned RESULT_OK; any other result leaves nothing
     * printed.
     */
    private void onPrinterResult(ActivityResult resultText) {
        if (resultText.getResultCode() == -1) {
            printReceipt();
        }
    }

    /**
     * Runs on the main looper after a card read; a success carries the sign-pad flag and payload
     * into requestCardPayment, a failure goes to handleCardError.
     */
    private void onCardReadResult(boolean success, boolean useCancelSignPad, String payload, String errorMessage) {
        if (success) {
            requestCardPayment(useCancelSignPad, payload);
        } else {
            handleCardError(errorMessage);
        }
    }

    private static void onPrintSuccessClick(View printView) {
        DialogUtils.dismissDialog();
    }

    /**
     * Prints on the BTPR path through ReceiptPrinter: the padded text from buildReceiptText, then
     * a heading and the signature .bmp when the signature row is visible, then blank lines. It
     * ends by closing the loading dialog and showing a completion dialog.
     */
    private void printReceiptImage() {
        new BluetoothLink(this);
        ReceiptPrinter printer = new ReceiptPrinter(this);
        printer.printText((byte) 48, (byte) 0, (byte) 48, 0, buildReceiptText(), false);
        printer.feedLines(1);
        if (signLayout.getVisibility() == 0) {
            try {
                Bitmap signBitmap = BitmapFactory.decodeFile(receipt.getSignPath());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                signBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                // Uses the .bmp sibling of the stored JPEG, the 128x64 file that handleSignResult
                // or sendReceiptData writes; if it is missing or unreadable the error is logged
                // and printing continues without the signature.
                File bmpFile = new File(receipt.getSignPath().replace("jpeg", "bmp"));
                printer.printText((byte) 48, (byte) 0, (byte) 48, 0, "서명\n", false);
                printer.printImage(bmpFile, (byte) 49, 51, true);
                printer.feedLines(1);
            } catch (Exception e) {
                Logger2.error(e);
                FileLogger.log("", e.getLocalizedMessage());
            }
        }
        printer.printText((byte) 48, (byte) 0, (byte) 48, 0, "\n\n\n", false);
        printer.feedLines(1);
        printer.sendSpecialCommand();
        // Closes the loading dialog that printReceipt opened with showReplacing before the done
        // message appears.
        LoadingDialog.cancelTopDialog();
        DialogUtils.showBlockingDialog(this, "영수증 출력이 완료되었습니다.", view -> onPrintSuccessClick(view));
    }

    private static void onPrintSuccessDismiss(View dismissView) {
        DialogUtils.dismissDialog();
    }

    private static void onPrintFailDismiss(View failView) {
        DialogUtils.dismissDialog();
    }

    /**
     * Prints through JavaPOS: open, claim and enable, one printNormal per row, the signature as a
     * bitmap, then release and close. Any JposException on those calls closes the printer and
     * shows a power-check message instead.
     */
    private void printWithPosPrinter(String deviceName) {
        try {
            // open, claim and setDeviceEnabled must run in this order before any print call;
            // claim(0) asks for exclusive access with a zero timeout.
            posPrinter.open(deviceName);
            posPrinter.claim(0);
            posPrinter.setDeviceEnabled(true);
            posPrinter.printNormal(2, receiptTitleText.getText().toString() + "\n");
            printDivider();
            printLine(typeLabelText.getText().toString(), dealerNameText.getText().toString());
            // Optional rows follow the screen: a row prints only when its layout is visible, so
            // the choices made in loadReceiptData also shape the printout.
            if (installmentLayout.getVisibility() == 0) {
                printLine("할부", installmentText.getText().toString());
            }
            printLine(cardNoLabelText.getText().toString(), cardNumberText.getText().toString());
            printLine("거래일시", transDateText.getText().toString());
            printDivider();
            printLine("금액", amountText.getText().toString());
            if (surtaxLayout.getVisibility() == 0) {
                printLine("부가세", surtaxText.getText().toString());
            }
            if (serviceFeeLayout.getVisibility() == 0) {
                printLine("봉사료", serviceFeeText.getText().toString());
            }
            if (taxFreeLayout.getVisibility() == 0) {
                printLine("면세금액", feeAmountText.getText().toString());
            }
            if (totalLayout.getVisibility() == 0) {
                printLine("합계", totalAmountText.getText().toString());
            }
            if (accrualLayout.getVisibility() == 0) {
                printLine("발생/가용/누적", pointDetailText.getText().toString());
            }
            if (cardBalanceLayout.getVisibility() == 0) {
                printLine("카드잔액", cardBalanceText.getText().toString());
            }
            printDivider();
            // Uses the approvalNo field captured in loadReceiptData rather than the approval
            // TextView.
            printLine("승인번호", approvalNo);
            if (purchaseLayout.getVisibility() == 0) {
                printLine("매입사명", purchaseCompanyText.getText().toString());
            }
            printLine("사업자 번호", bizNoText.getText().toString());
            printLine("대표자명", ceoNameText.getText().toString());
            printLine("전화번호", phoneText.getText().toString());
            printLine("가맹점명", storeNameText.getText().toString());
            printLine("주소  ", addressText.getText().toString());
            printDivider();
            // The signature prints only when the signature row is visible, which loadReceiptData
            // sets for a non-empty signPath.
            if (signLayout.getVisibility() == 0) {
                posPrinter.printNormal(2, "서명\n");
                // The four bytes are packed into the first printBitmap argument in ByteBuffer's
                // default big-endian order, first byte highest.
                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.put((byte) 2);
                byteBuffer.put((byte) 50);
                byteBuffer.put((byte) 0);
                byteBuffer.put((byte) 0);
                Bitmap signBitmap = BitmapFactory.decodeFile(receipt.getSignPath());
                // The bitmap is decoded from the stored JPEG itself and given the receipt line
                // width from getRecLineWidth.
                posPrinter.printBitmap(byteBuffer.getInt(0), signBitmap, posPrinter.getRecLineWidth(), -1);
            }
            posPrinter.printNormal(2, "\n\n\n\n");
            // release before close returns the claim taken above; this runs only when every print
            // call succeeded.
            posPrinter.release();
            posPrinter.close();
            LoadingDialog.cancelTopDialog();
            DialogUtils.showBlockingDialog(this, "영수증 출력이 완료되었습니다.", view -> onPrintSuccessDismiss(view));
        } catch (JposException posException) {
            Logger2.error(posException);
            // closing also releases the claim, so a later print can take the printer again
            try {
                posPrinter.close();
            } catch (JposException e) {
                Logger2.error(e);
            }
            LoadingDialog.cancelTopDialog();
            DialogUtils.showBlockingDialog(this, "영수증 출력 실패하였습니다.\n프린트 전원을 확인해 주세요.",
                    view -> onPrintFailDismiss(view));
        }
    }

    /**
     * Builds label/value rows and hands them, with the title and optional signature bytes, to
     * BluetoothPrinterManager.sendPacket; completion is reported to ReceiptPrintCallback. Unlike
     * printWithPosPrinter it adds the store-number row and splits the address over two rows.
     */
    private void sendReceiptData() {
        ArrayList printLines = new ArrayList<>();
        // An empty pair starts the list, and pairs labelled "-" with an empty value stand where
        // the other print paths print dashed dividers.
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("", ""));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create(typeLabelText.getText().toString(), dealerNameText.getText().toString()));
        if (installmentLayout.getVisibility() == 0) {
            printLines.add(BluetoothPrinterManager.PrintLineFactory.create("할부", installmentText.getText().toString()));
        }
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create(cardNoLabelText.getText().toString(), cardNumberText.getText().toString()));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("거래일시", transDateText.getText().toString()));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("-", ""));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("금액", amountText.getText().toString()));
        if (surtaxLayout.getVisibility() == 0) {
            printLines.add(BluetoothPrinterManager.PrintLineFactory.create("부가세", surtaxText.getText().toString()));
        }
        if (serviceFeeLayout.getVisibility() == 0) {
            printLines.add(BluetoothPrinterManager.PrintLineFactory.create("봉사료", serviceFeeText.getText().toString()));
        }
        if (totalLayout.getVisibility() == 0) {
            printLines.add(BluetoothPrinterManager.PrintLineFactory.create("합계", totalAmountText.getText().toString()));
        }
        if (accrualLayout.getVisibility() == 0) {
            printLines.add(BluetoothPrinterManager.PrintLineFactory.create("발생/가용/누적", pointDetailText.getText().toString()));
        }
        if (cardBalanceLayout.getVisibility() == 0) {
            printLines.add(BluetoothPrinterManager.PrintLineFactory.create("카드잔액", cardBalanceText.getText().toString()));
        }
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("-", ""));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("승인번호", approvalNo));
        if (purchaseLayout.getVisibility() == 0) {
            printLines.add(BluetoothPrinterManager.PrintLineFactory.create("매입사명", purchaseCompanyText.getText().toString()));
        }
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("사업자 번호", bizNoText.getText().toString()));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("대표자명", ceoNameText.getText().toString()));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("전화번호", phoneText.getText().toString()));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("가맹점명", storeNameText.getText().toString()));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("가맹점번호", storeNoText.getText().toString()));
        // The address is sent as a label-only row followed by a value-only row.
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("주소", ""));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("", addressText.getText().toString()));
        printLines.add(BluetoothPrinterManager.PrintLineFactory.create("-", ""));
        String signFilePath = receipt.getSignPath();
        byte[] signatureImageData = null;
        // Signature bytes are attached only for a non-null, non-empty signPath; otherwise null
        // goes to sendPacket and no signature row is added.
        if (signFilePath != null && !"".equals(receipt.getSignPath())) {
            printLines.add(BluetoothPrinterManager.PrintLineFactory.create("서명", ""));
            try {
                String originalFileName = receipt.getSignPath();
                String convertedFileName = originalFileName.replace(".jpeg", ".bmp");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inSampleSize = 1;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Recreates the 128x64 .bmp from the JPEG on every send, so this path does not
                // depend on the sign pad flow having run in this session.
                AppUtils.saveBitmapAsImage(Bitmap.createScaledBitmap(
                        BitmapFactory.decodeFile(originalFileName, options), 128, 64, true), convertedFileName);
                // Sends the raw bytes of the saved .bmp; if any step throws, signatureImageData
                // stays null while the signature row already added remains.
                signatureImageData = Files.readAllBytes(new File(convertedFileName).toPath());
                Logger2.debug("imageByte size : %s", signatureImageData.length);
            } catch (Exception e) {
                Logger2.error(e);
            }
        }
        // getInstance takes the application context; the activity itself goes only to
        // ReceiptPrintCallback.
        BluetoothPrinterManager.getInstance(getApplicationContext()).sendPacket(
                receiptTitleText.getText().toString(),
                printLines,
                signatureImageData,
                new ReceiptPrintCallback(this));
    }

    /**
     * Finishes after the reader-not-connected warning from onInputDeviceSelected is acknowledged.
     */
    private void finishOnClick(View closeView) {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * Handles the input-device choice for a point or membership cancel: index 0 goes through the
     * reader, with an intent for CardReadingActivity handed to ReceiptPaymentCallback, and any
     * other index launches QrcodeScanActivity. Both intents carry the cancel type, date, approval
     * number, amount and receipt id.
     */
    private void onInputDeviceSelected(DialogInterface dialogArg, int which) {
        Class target = which == 0 ? CardReadingActivity.class : QrcodeScanActivity.class;
        Intent reIntent = new Intent(this, target);
        reIntent.addFlags(262144);
        // The type extra is the card kind plus a cancel suffix, e.g. card kind X gives "X 취소".
        String typeStr = receipt.getCardKind() + " 취소";
        reIntent.putExtra("type", typeStr);
        reIntent.putExtra("tranDate", receipt.getTranDate());
        reIntent.putExtra("approvalNo", receipt.getApprovalNo());
        reIntent.putExtra("money", receipt.getAmount());
        reIntent.putExtra("receiptId", receipt.getReceiptId());
        if (which == 0) {
            boolean needsConnect;
            // needsConnect records whether the reader had to be connected; the warning dialog
            // shows only when ensureConnected returns false, and the callback below is installed
            // either way.
            if (connector.isDeviceConnected()) {
                needsConnect = false;
            } else {
                if (!connector.ensureConnected()) {
                    DialogUtils.showBlockingDialog(this,
                            "리더기가 연결되어있지 않습니다. \n 설정에서 블루투스를 연결해 주세요.",
                            view -> finishOnClick(view));
                }
                needsConnect = true;
            }
            CardReaderManager reader = connector;
            Handler handler = new Handler();
            // ReceiptPaymentCallback replaces this screen's reader callback and receives the
            // prepared intent, reader, handler, type text and needsConnect flag.
            connector.setUiCallback(new ReceiptPaymentCallback(this, handler, reIntent, reader, typeStr, needsConnect));
            if (!needsConnect) {
                // With the reader already connected the read starts at once, for an amount of 100
                // and zero tax.
                connector.requestCardRead(100, 0, 0);
            }
        } else {
            // QR path: the scan screen takes the same extras, and onQrScanResult finishes this
            // screen when it returns RESULT_OK.
            qrScanLauncher.launch(reIntent);
        }
    }

    /**
     * The print button first asks for confirmation; confirming runs onPrintConfirmClick.
     */
    private void onPrintReceiptClick(View printView) {
        DialogUtils.showCancelConfirmDialog(this, "영수증을 출력하시겠습니까?",
                view -> onPrintConfirmClick(view), true);
    }

    /**
     * Closes the screen after loadReceiptData reports that the rebuilt receipt could not be found.
     */
    private void onReissueFailClick(View reissueView) {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * Closes the screen after loadReceiptData reports that regenerateReceipt could not rebuild the
     * missing transaction.
     */
    private void onCancelTypeErrorClick(View cancelView) {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * Closes the screen after loadReceiptData's catch shows the request-argument error.
     */
    private void onRequesterErrorClick(View requesterView) {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * Confirm handler of the cancel dialog; it starts the branch selection in onCancelClick.
     */
    private void onCancelConfirm(View confirmView) {
        onCancelClick();
    }

    /**
     * Clears pendingPrint first, so a reader connection made during the cancel starts a card read
     * in onData rather than a leftover print.
     */
    private void onCancelButtonClick(View cancelView) {
        pendingPrint = false;
        DialogUtils.showCancelConfirmDialog(this, "결제를 취소하시겠습니까?",
                view -> onCancelConfirm(view), false);
    }

    /**
     * Shares a screenshot of the receipt layout. On API 29 and later it saves through
     * FormatUtil.saveToGallery and shares that content URI; earlier versions write a JPEG under
     * the app's external pictures directory, register it with MediaStore and share a FileProvider
     * URI.
     */
    private void onShareClick(View shareView) {
        pendingPrint = false;
        DebugLog.debug("sendBtn Clicked");
        Bitmap receiptBitmap = AppUtils.captureView(receiptLayout);
        if (Build.VERSION.SDK_INT >= 29) {
            // Gallery title and file name are built from the business name and the display
            // date-time, e.g. name S and time T give receipt_S T.jpg.
            String tag = String.format("%s %s", receipt.getBizName(), receipt.getTranDateWithTime());
            Uri contentUri = FormatUtil.saveToGallery(this, "/receipt_" + tag + ".jpg", tag, receiptBitmap);
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.putExtra("android.intent.extra.SUBJECT", "영수증 공유하기");
            shareIntent.putExtra("android.intent.extra.STREAM", contentUri);
            shareIntent.addFlags(262145);
            shareIntent.setType("image/jpeg");
            shareIntent.addFlags(268435456);
            Intent.createChooser(shareIntent, "영수증 보내기").addFlags(262145);
            startActivity(Intent.createChooser(shareIntent, "영수증 보내기"));
        } else {
            File imageFile;
            try {
                // Older versions write the bitmap returned by BmpWriter.scaleBitmap, not the raw
                // capture.
                Bitmap bmpBitmap = BmpWriter.scaleBitmap(receiptBitmap);
                String storagePath = "";
                try {
                    // getExternalFilesDir can return null when external storage is unavailable, so
                    // it is checked before its path is used.
                    if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
                        File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        Objects.requireNonNull(picturesDir,
                                Environment.getExternalStorageDirectory().getAbsolutePath());
                        storagePath = picturesDir.getAbsolutePath();
                    }
                } catch (Exception storageEx) {
                    storagePath = storageEx.getLocalizedMessage();
                    storageEx.printStackTrace();
                }
                // The file name carries the current time to the second, in the form
                // receipt_yyyy-MM-dd_HH:mm:ss.jpg, so two shares in the same second reuse one
                // name.
                String filename = "/receipt_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.KOREA).format(new Date())
                        + ".jpg";
                FileOutputStream fos = new FileOutputStream(storagePath + filename);
                bmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                imageFile = new File(storagePath + filename);
                Logger2.debug("[image] storagePath  : %s", storagePath);
                Logger2.debug("[image] filename : %s", filename);
                Logger2.debug("[image] file.getAbsolutePath() : %s", imageFile.getAbsolutePath());
                // Registers the written file with MediaStore by its absolute path through the
                // _data column, so it also appears among the device's images.
                ContentValues mediaValues = new ContentValues();
                mediaValues.put("_display_name", filename);
                mediaValues.put("mime_type", "image/*");
                mediaValues.put("_data", imageFile.getAbsolutePath());
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaValues);
            } catch (Exception generateEx) {
                // If writing the image fails, a toast reports it and the method returns before any
                // share sheet opens.
                Logger2.error(generateEx);
                Toast.makeText(this, "영수증 이미지 생성에 실패하였습니다.", 0).show();
                return;
            }
            // FileProvider.getUriForFile throws when the file lies outside the provider's
            // configured paths; that and any chooser failure end in a toast.
            try {
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.putExtra("android.intent.extra.SUBJECT", "영수증 공유하기");
                shareIntent.putExtra("android.intent.extra.STREAM",
                        FileProvider.getUriForFile(
                                getApplicationContext(),
                                "kr.co.welbenia.andagent.fileprovider",
                                imageFile));
                shareIntent.setFlags(1);
                shareIntent.setType("image/jpeg");
                shareIntent.addFlags(268697600);
                startActivity(Intent.createChooser(shareIntent, "영수증 보내기"));
            } catch (Exception shareEx) {
                Logger2.error(shareEx);
                Toast.makeText(this, "영수증 공유를 위한 공유앱 호출에 실패하였습니다. ", 0).show();
            }
        }
    }

    /**
     * Closes the confirmation dialog before printing, since printReceipt may open a loading dialog
     * of its own.
     */
    private void onPrintConfirmClick(View confirmView) {
        DialogUtils.dismissDialog();
        printReceipt();
    }

    /**
     * Closes the dialog and finishes with result code 1; posted from onCardCancelFailClick.
     */
    private void finishWithResult() {
        DialogUtils.dismissDialog();
        setResult(1);
        finish();
    }

    /**
     * Posts the finish so it runs after the failure dialog's click handler returns.
     */
    private void onCardCancelFailClick(View failView) {
        new Handler().post(() -> finishWithResult());
    }

    /**
     * Result of a card-approval cancel from requestCardPayment. It takes over the reader result,
     * broadcasts it for app-to-app calls whatever the outcome, and on success saves a credit-card
     * cancel receipt and restarts this screen on it.
     */
    private void onSimpleCardCancelResult(boolean status, ReceiptText resultText) {
        // bluetoothService is replaced by this cancel's result; the failure dialog below and
        // onBackPressed both read it.
        bluetoothService.clear();
        bluetoothService = resultText;
        DialogHelper.dismissDialog();
        if (isAppToApp) {
            ResultBroadcaster.broadcastResult(payBundle, getApplicationContext(),
                    ResultBroadcaster.buildCardResult(customerUuid, bluetoothService));
        }
        if (status) {
            realm.beginTransaction();
            Receipt newReceipt = new Receipt();
            newReceipt.setReceiptId(getReceiptId() + 1);
            newReceipt.setTradeType("신용카드 취소");
            DateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.KOREA);
            Date currentDate = new Date();
            newReceipt.setTranDate(dateFormat.format(currentDate));
            newReceipt.setTranDateWithTime(
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(currentDate));
            Receipt savedReceipt = copyReceiptFields(receipt, newReceipt);
            if (realm.getVersion() > 0L) {
                savedReceipt.setCustomerUuid(customerUuid);
                savedReceipt.setPaymentType(receipt.getPaymentType());
            }
            receipt.setCancelYn(true);
            // Same rule as the simple-pay path: a signature from this session replaces the copied
            // one only when non-empty.
            if (signPath != null && signPath.length() > 0) {
                savedReceipt.setSignPath(signPath);
            }
            realm.copyToRealm(savedReceipt);
            realm.commitTransaction();
            Intent reIntent = new Intent(this, ReceiptActivity.class);
            reIntent.addFlags(262144);
            reIntent.putExtra("receipt_id", savedReceipt.getReceiptId());
            reIntent.putExtra("payInstant", 1);
            reIntent.putExtra("isPayComplete", true);
            finish();
            startActivity(reIntent);
        } else {
            // Failure shows the reader's cashText and, on OK, finishes with result code 1.
            DialogUtils.showDialogIfNotShowing(
                    this,
                    bluetoothService.getCashText().trim(),
                    getString(R.string.ok),
                    view -> onCardCancelFailClick(view),
                    false).show();
        }
    }

    private void finishResultClick(View resultView) {
        DialogUtils.dismissDialog();
        setResult(1);
        finish();
    }

    /**
     * Result of the cash-receipt cancel from requestCardPayment. App-to-app callers get a
     * broadcast with the receipt-type title and code whatever the outcome; on success a
     * cash-receipt cancel is saved and this screen restarts on it.
     */
    private void onCashCancelResult(boolean success, ReceiptText text) {
        bluetoothService.clear();
        bluetoothService = text;
        if (isAppToApp) {
            String paymentTitle;
            String paymentCode;
            // Receipt type maps to a broadcast code that is not the same number: 1 gives "1", 2
            // gives "3", 3 gives "2", and anything else an empty title and code.
            if (receipt.getReceiptType() == 1) {
                paymentTitle = " 소득공제(개인)";
                paymentCode = "1";
            } else if (receipt.getReceiptType() == 2) {
                paymentTitle = "자진발급";
                paymentCode = "3";
            } else if (receipt.getReceiptType() == 3) {
                paymentTitle = "지출증빙(사업자)";
                paymentCode = "2";
            } else {
                paymentTitle = "";
                paymentCode = "";
            }
            ResultBroadcaster.broadcastResult(payBundle, getApplicationContext(),
                    ResultBroadcaster.buildFullResult(
                            customerUuid,
                            maskedCardNo,
                            paymentTitle,
                            paymentCode,
                            bluetoothService));
        }
        if (success) {
            realm.beginTransaction();
            Receipt cancelReceipt = new Receipt();
            cancelReceipt.setReceiptId(getReceiptId() + 1);
            cancelReceipt.setTradeType("현금영수증 취소");
            DateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.KOREA);
            Date currentDate = new Date();
            cancelReceipt.setTranDate(dateFormat.format(currentDate));
            cancelReceipt.setTranDateWithTime(
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(currentDate));
            // The cash cancel keeps the original paymentType only when realm.getVersion() is above
            // zero, and it never attaches a signature from this session.
            Receipt savedReceipt = copyReceiptFields(receipt, cancelReceipt);
            receipt.setCancelYn(true);
            if (realm.getVersion() > 0L) {
                savedReceipt.setCustomerUuid(customerUuid);
                savedReceipt.setPaymentType(receipt.getPaymentType());
            }
            realm.copyToRealm(savedReceipt);
            realm.commitTransaction();
            Intent reIntent = new Intent(this, ReceiptActivity.class);
            reIntent.addFlags(262144);
            reIntent.putExtra("receipt_id", savedReceipt.getReceiptId());
            reIntent.putExtra("payInstant", 1);
            reIntent.putExtra("isPayComplete", true);
            finish();
            startActivity(reIntent);
        } else {
            // Failure shows cashText and finishes with result code 1 through finishResultClick.
            DialogUtils.showDialogIfNotShowing(
                    this,
                    bluetoothService.getCashText().trim(),
                    getString(R.string.ok),
                    view -> finishResultClick(view),
                    false).show();
        }
    }

    /**
     * BTPR path: printReceiptImage runs two seconds later on this thread's handler, and
     * pendingPrint is cleared at once, before the delayed print starts.
     */
    private void retryPrintDelayed() {
        new Handler().postDelayed(() -> printReceiptImage(), 2000L);
        pendingPrint = false;
    }

    /**
     * SPP path: rewrites the JavaPOS config so it holds a single entry for this printer, saves it,
     * creates a new POSPrinter and prints one second later. A config that cannot be opened is
     * replaced by a new file, and failures while removing or adding entries are only logged.
     */
    private void setupBluetoothPrinter(String logicalName, String address) {
        BXLConfigLoader loader = printerConfigLoader = new BXLConfigLoader(this);
        try {
            loader.openFile();
        } catch (Exception e) {
            Logger2.error(e);
            printerConfigLoader.newFile();
        }
        posPrinter = new POSPrinter(this);
        try {
            // Every existing entry is removed first, so logicalName is the only device the saved
            // config describes.
            for (JposEntry entry : printerConfigLoader.getEntries()) {
                printerConfigLoader.removeEntry(entry.getLogicalName());
            }
        } catch (Exception e) {
            Logger2.error(e);
        }
        try {
            // logicalName is passed twice, with the saved printer address as the last argument.
            printerConfigLoader.addEntry(logicalName, 2, logicalName, 0, address);
            printerConfigLoader.saveFile();
        } catch (Exception saveEx) {
            Logger2.error(saveEx);
        }
        // printWithPosPrinter opens the device by this same logical name, so it has to match the
        // entry just saved.
        new Handler().postDelayed(() -> printWithPosPrinter(logicalName), 1000L);
    }

    /**
     * Device-type-3000 path: sendReceiptData runs two seconds later and pendingPrint is cleared at
     * once.
     */
    private void printViaNetworkPrinter() {
        new Handler().postDelayed(() -> sendReceiptData(), 2000L);
        pendingPrint = false;
    }

    // Pads the label/value pair to a 32-column line; wide (Korean) characters take two columns.
    private String padLine(String label, String value) {
        // Starts from the 32-column line width; each wide character (Character.OTHER_LETTER, e.g.
        // Hangul) in the label costs two columns and any other character one.
        int padAmount = 32;
        for (int charIdx = 0; charIdx < label.length(); charIdx++) {
            if (Character.getType(label.charAt(charIdx)) == Character.OTHER_LETTER) {
                padAmount -= 2;
            } else {
                padAmount--;
            }
        }
        // Each wide character in the value takes one column beyond what the format width counts.
        // Example: label 금액 gives 32 - 4 = 28, and value 1,000 원 has one wide character, so 27.
        for (int charIdx = 0; charIdx < value.length(); charIdx++) {
            if (Character.getType(value.charAt(charIdx)) == Character.OTHER_LETTER) {
                padAmount--;
            }
        }
        // The value is right-aligned in padAmount characters after the label; in the example that
        // is 27 characters, or 28 columns, ending at column 32.
        return String.format("%s%" + padAmount + "s\n", label, value);
    }

    /**
     * Sends a simple-pay cancel for the scanned barcode; the answer arrives in simplePayCallback.
     */
    private void requestSimplePayCancel(String barcodeNo) {
        Logger2.debug("requestCancelSimplePay : %s", barcodeNo);
        // Installment months come from the first two characters of the stored text, e.g. 03 개월
        // gives 3; the lump-sum text 일시불 gives 0.
        int installment = !receipt.getInstallment().equals("일시불")
                ? Integer.parseInt(receipt.getInstallment().substring(0, 2).trim()) : 0;
        // The total includes tax and service, e.g. 9,091 + 909 + 0 = 10,000.
        int totalAmt = receipt.getAmount() + receipt.getTax() + receipt.getService();
        // The zero-pay check ignores case, unlike the payment-type tests below.
        boolean isZeroPay = DeviceType.ZERO_PAY.getCode().equalsIgnoreCase(receipt.getPaymentType());
        Logger2.info("제로페이 취소 여부 :%s", isZeroPay);
        // For the two DeviceType codes tested here the arguments swap: the stored card number
        // takes the place the barcode has for other types, and the scanned barcode takes the
        // approval-number place.
        if (!DeviceType.ALI_PAY.getCode().equals(receipt.getPaymentType())
                && !DeviceType.WE_CHAT_PAY.getCode().equals(receipt.getPaymentType())) {
            SimplePayRequests.requestCancel(
                    this,
                    isZeroPay,
                    receipt.getCatId(),
                    barcodeNo,
                    installment,
                    totalAmt,
                    receipt.getTax(),
                    receipt.getService(),
                    receipt.getApprovalNo(),
                    receipt.getTranDate(),
                    connector.getPendingKeyPath(),
                    simplePayCallback);
        } else {
            SimplePayRequests.requestCancel(
                    this,
                    isZeroPay,
                    receipt.getCatId(),
                    receipt.getCardNo(),
                    installment,
                    totalAmt,
                    receipt.getTax(),
                    receipt.getService(),
                    barcodeNo,
                    receipt.getTranDate(),
                    connector.getPendingKeyPath(),
                    simplePayCallback);
        }
    }

    /**
     * Thirty-two dashes plus a newline, the same width padLine fills.
     */
    private String divider() {
        return "--------------------------------\n";
    }

    /**
     * Shows the printer status line only for device names containing BTPR or BTR2000 while the
     * reader is connected, and then asks for its battery level, which showPrinterStatus displays.
     * Other names hide the line; a matching name while disconnected leaves it as it is.
     */
    private void checkPrinterVisibility() {
        if (!PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTPR")
                && !PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTR2000")) {
            printerStatusText.setVisibility(8);
        } else if (connector.isDeviceConnected()) {
            printerStatusText.setVisibility(0);
            connector.requestBatteryLevel(status -> showPrinterStatus(status));
        }
    }

    /**
     * Chooses a printer path from saved preferences: a BTPR device name prints through the reader
     * link, connector device type 3000 uses sendReceiptData, a printer_logical containing SPP goes
     * through JavaPOS, and anything else asks the user to pick a device. The first two need the
     * reader; if it is disconnected, pendingPrint is set and ensureConnected is called, and onData
     * prints once the reader reports in.
     */
    private void printReceipt() {
        String printerName = PrefsUtils.getString2(getApplicationContext(), "device_name", "");
        String printerLogical = PrefsUtils.getString2(getApplicationContext(), "printer_logical", "");
        String printerAddress = PrefsUtils.getString2(getApplicationContext(), "printer_address", "");
        if (printerName.contains("BTPR")) {
            if (connector.isDeviceConnected()) {
                LoadingDialog.showReplacing(this, "영수증 출력중...");
                // Records the reader's own address and device name as printer_address and
                // printer_logical before printing.
                PrefsUtils.putString2(getApplicationContext(), "printer_address",
                        PrefsUtils.getString2(getApplicationContext(), "device_address", ""));
                PrefsUtils.putString2(getApplicationContext(), "printer_logical", printerName);
                retryPrintDelayed();
            } else {
                pendingPrint = true;
                connector.ensureConnected();
            }
        } else if (connector.getDeviceType() == 3000) {
            if (connector.isDeviceConnected()) {
                LoadingDialog.showReplacing(this, "영수증 출력중...");
                printViaNetworkPrinter();
            } else {
                pendingPrint = true;
                connector.ensureConnected();
            }
        } else if (printerLogical.contains("SPP")) {
            LoadingDialog.showReplacing(this, "영수증 출력중...");
            setupBluetoothPrinter(printerLogical, printerAddress);
        } else {
            // No known printer: DeviceListActivity opens with printer=1, and printerLauncher calls
            // printReceipt again on RESULT_OK.
            Intent printIntent = new Intent(this, DeviceListActivity.class);
            printIntent.putExtra("printer", 1);
            printIntent.addFlags(262144);
            printerLauncher.launch(printIntent);
        }
    }

    /**
     * Reads the app-to-app flag from the given intent and the rest from getIntent(). An app-to-app
     * start without RECEIVE_PAYMENT_DATA finishes at once, and onCreate checks isFinishing() right
     * after this call to stop there.
     */
    private void readIntentExtras(Intent extrasIntent) {
        isAppToApp = extrasIntent.getBooleanExtra("isAppToApp", false);
        isPayComplete = getIntent().getBooleanExtra("isPayComplete", false);
        Logger2.debug("isAppToApp : %s", isAppToApp);
        if (isAppToApp) {
            if ((payBundle = getIntent().getBundleExtra("RECEIVE_PAYMENT_DATA")) == null) {
                finish();
                return;
            }
            // The bundle's uuid replaces any customerAppUUID extra, defaulting to empty.
            customerUuid = payBundle.getString("uuid", "");
        }
    }

    /**
     * Finds the receipt and fills the screen. For an unfinished app-to-app call it looks up the
     * transaction named in payBundle and rebuilds it through regenerateReceipt when it is missing
     * or its amount differs; with isPayComplete or a positive receiptId it loads by id. It then
     * picks titles, signs and visible rows by trade type and wires the cancel, share and print
     * buttons.
     */
    private void loadReceiptData() {
        if (isAppToApp && !isPayComplete && isAppToApp) {
            for (String bundleKey : payBundle.keySet()) {
                DebugLog.debug(String.format("BUNDLE_DATA %s : %s", bundleKey, String.valueOf(payBundle.get(bundleKey))));
            }
            try {
                String approvalNoStr = payBundle.getString("approvalNo", "");
                String approvalDateStr = payBundle.getString("approvalDate", "");
                String bizNoStr = payBundle.getString("bizNo", "");
                String serialNoStr = payBundle.getString("serialNo", "");
                String downPasswordNoStr = payBundle.getString("downPasswordNo", "");
                // An amount of 0, also the default when missing, turns off the amount comparison
                // below.
                int amountCheck = payBundle.getInt("amount", 0);
                payBundle.getString("uuid", "");
                DebugLog.debug("@@@@@@@@@@@@@@@ 취소 영수증 조회  : " + approvalNoStr + "//"
                        + approvalDateStr + " @@@@@@@@@@@@@@@@@@@@@@");
                // Card approval numbers are left-padded with zeros to eight characters, e.g. 1234
                // becomes 00001234; longer numbers and other types keep their form.
                if (approvalNoStr.length() != 8 && payBundle.getString("type", "").equals("card")) {
                    int padCount = 8 - approvalNoStr.length();
                    for (int i = 0; i < padCount; i++) {
                        approvalNoStr = "0" + approvalNoStr;
                    }
                }
                // An eight-character date is reparsed from yyyyMMdd into the stored yyMMdd form;
                // if parsing fails it is logged and the date is used as given.
                if (approvalDateStr.length() == 8) {
                    try {
                        DateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.KOREA);
                        approvalDateStr = dateFormat.format(new SimpleDateFormat("yyyyMMdd", Locale.KOREA).parse(approvalDateStr));
                    } catch (Exception e) {
                        Logger2.error(e);
                    }
                }
                // Lookup order: approval number with a tran_date containing the date; then, if a
                // Company matches the bundle's bizNo, serialNo and downPasswordNo, the same search
                // narrowed to that biz number and the company's catId; otherwise narrowed to the
                // biz number alone.
                if ((receipt = realm.where(Receipt.class).equalTo("approval_no", approvalNoStr).contains("tran_date", approvalDateStr).findFirst())
                        == null) {
                    Company cancelCompany = realm.where(Company.class).equalTo("bizNo", bizNoStr).equalTo("serialNum", serialNoStr)
                            .equalTo("downloadPw", downPasswordNoStr).findFirst();
                    if (cancelCompany != null) {
                        receipt = realm.where(Receipt.class).equalTo("biz_no", bizNoStr).equalTo("cat_id", cancelCompany.getCatId())
                                .equalTo("approval_no", approvalNoStr).contains("tran_date", approvalDateStr).findFirst();
                    } else {
                        receipt = realm.where(Receipt.class).equalTo("biz_no", bizNoStr).equalTo("approval_no", approvalNoStr)
                                .contains("tran_date", approvalDateStr).findFirst();
                    }
                }
                Receipt found = receipt;
                // A found receipt is still rebuilt when the bundle's nonzero amount differs from
                // its requestAmount, e.g. amount 10,000 against a stored 9,000.
                if (found == null || (amountCheck != 0 && found.getRequestAmount() != amountCheck)) {
                    DebugLog.debug("@@@@@@@@@@@@@@@ 영수증 재생성 진입 @@@@@@@@@@@@@@@@@@@@@@");
                    if (!regenerateReceipt(payBundle)) {
                        DialogUtils.showBlockingDialog(this,
                                "앱에 저장되지 않은 거래건에 대한 취소요청입니다\ncancelType 인자가 제대로 설정되었는지 확인하세요.",
                                view -> onCancelTypeErrorClick(view));
                        return;
                    }
                    // After rebuilding, the receipt is re-read with an exact tran_date match and
                    // the last of the matches is used.
                    RealmResults<Receipt> recordReceipts = realm.where(Receipt.class).equalTo("approval_no", approvalNoStr)
                            .equalTo("tran_date", approvalDateStr).findAll();
                    if (recordReceipts != null && recordReceipts.size() > 0) {
                        receipt = recordReceipts.last();
                    }
                    if (receipt == null) {
                        DialogUtils.showBlockingDialog(this,
                                "앱에 저장되지 않은 거래건 요청에 대하여\n영수증 재생성에 실패하였습니다",
                                view -> onReissueFailClick(view));
                        return;
                    }
                    DebugLog.debug("@@@@@@@@@@@@@@@ 영수증 재생성 성공 @@@@@@@@@@@@@@@@@@@@@@");
                }
            } catch (Exception e) {
                // Any exception in the lookup shows the request-argument error; the method still
                // continues below with whatever receipt is set.
                Logger2.error(e);
                DialogUtils.showBlockingDialog(this, "요청인자를 확인해주세요", view -> onRequesterErrorClick(view));
            }
        }
        // A completed payment hides the cancel button when payInstant is 1 and loads the receipt
        // by receiptId.
        if (isPayComplete) {
            if (payInstant == 1) {
                cancelButton.setVisibility(8);
            }
            receipt = realm.where(Receipt.class).equalTo("receipt_id", receiptId).findFirst();
        } else if (receiptId > 0) {
            receipt = realm.where(Receipt.class).equalTo("receipt_id", receiptId).findFirst();
        }
        if (receipt != null) {
            // A stored totalAmount of 0 makes the display total amount + tax + service and the net
            // amount exclude tax-free, e.g. 9,091 + 909 + 0 = 10,000; otherwise the stored total
            // and the full amount are shown.
            int total = receipt.getTotalAmount();
            int netAmount = receipt.getAmount();
            if (total == 0) {
                netAmount = receipt.getAmount() - receipt.getTaxFree();
                total = receipt.getAmount() + receipt.getTax() + receipt.getService();
            }
            try {
                // cardKind is split at slashes: the first part is the purchase company and the
                // second, when present, the dealer; A/B gives A and B, and A alone gives A for
                // both. A null cardKind lands in the catch, which copies it into both.
                String[] companyNameSplit = receipt.getCardKind().split("/");
                String firstName = purchaseCompanyName = companyNameSplit[0];
                if (companyNameSplit.length > 1) {
                    dealerName = companyNameSplit[1];
                } else {
                    dealerName = firstName;
                }
            } catch (Exception e) {
                Logger2.error(e);
                purchaseCompanyName = receipt.getCardKind();
                dealerName = receipt.getCardKind();
            }
            dealerNameText.setText(dealerName);
            installmentText.setText("일시불");
            // Cash receipts mask the middle of 10- or 11-character numbers: 12345678901 shows as
            // 123****8901 and 1234567890 as 123***7890; other lengths show unmasked, and non-cash
            // trades show the stored number as is.
            if (receipt.getTradeType().contains("현금")) {
                if (receipt.getCardNo().length() == 11) {
                    maskedCardNo = receipt.getCardNo().substring(0, 3) + "****" + receipt.getCardNo().substring(7);
                    cardNumberText.setText(maskedCardNo);
                } else if (receipt.getCardNo().length() == 10) {
                    maskedCardNo = receipt.getCardNo().substring(0, 3) + "***" + receipt.getCardNo().substring(6);
                    cardNumberText.setText(maskedCardNo);
                } else {
                    cardNumberText.setText(receipt.getCardNo());
                }
            } else {
                cardNumberText.setText(receipt.getCardNo());
            }
            transDateText.setText(receipt.getTranDateWithTime());
            tranDate = receipt.getTranDate();
            approvalNo = receipt.getApprovalNo();
            // A non-empty signPath shows the signature row and loads the file through Glide at
            // 800x500; this visibility also decides whether printReceiptImage and
            // printWithPosPrinter add the signature.
            if (receipt.getSignPath() != null && receipt.getSignPath().length() != 0) {
                signLayout.setVisibility(0);
                File signFile = new File(receipt.getSignPath());
                Glide.with(this).load(signFile).override(800, 500).into(signImage);
            }
            // First pass sets title, type label and payType by trade type: cash approvals and
            // cancels take a title by receipt type 1, 2 or 3 and hide the purchase row, point and
            // membership trades show the accrual row instead of the tax, service, total and
            // installment rows, and card trades use the trade type as title. Other types keep the
            // layout defaults here.
            if (receipt.getTradeType().equals("현금영수증 승인")) {
                payType = "cash";
                if (receipt.getReceiptType() == 1) {
                    receiptTitleText.setText("현금(소비자) 승인");
                } else if (receipt.getReceiptType() == 2) {
                    receiptTitleText.setText("현금(자진발급) 승인");
                } else if (receipt.getReceiptType() == 3) {
                    receiptTitleText.setText("현금(지출증빙) 승인");
                }
                typeLabelText.setText("거래종류");
                purchaseLayout.setVisibility(8);
            } else if (receipt.getTradeType().equals("현금영수증 취소")) {
                if (receipt.getReceiptType() == 1) {
                    receiptTitleText.setText("현금(소비자) 취소");
                } else if (receipt.getReceiptType() == 2) {
                    receiptTitleText.setText("현금(자진발급) 취소");
                } else if (receipt.getReceiptType() == 3) {
                    receiptTitleText.setText("현금(지출증빙) 취소");
                }
                typeLabelText.setText("거래종류");
                purchaseLayout.setVisibility(8);
            } else if (!receipt.getTradeType().equals("신용카드 승인")
                    && !receipt.getTradeType().equals("신용카드 취소")) {
                if (receipt.getTradeType().equals("멤버십 적립 승인")
                        || receipt.getTradeType().equals("멤버십 사용 승인")
                        || receipt.getTradeType().equals("포인트 사용 승인")
                        || receipt.getTradeType().equals("포인트 적립 승인")
                        || receipt.getTradeType().equals("멤버십 사용 취소")
                        || receipt.getTradeType().equals("멤버십 적립 취소")
                        || receipt.getTradeType().equals("포인트 사용 취소")
                        || receipt.getTradeType().equals("포인트 적립 취소")) {
                    payType = "point";
                    receiptTitleText.setText(receipt.getTradeType());
                    typeLabelText.setText("거래종류");
                    purchaseLayout.setVisibility(8);
                    surtaxLayout.setVisibility(8);
                    serviceFeeLayout.setVisibility(8);
                    totalLayout.setVisibility(8);
                    installmentLayout.setVisibility(8);
                    accrualLayout.setVisibility(0);
                }
            } else {
                payType = "card";
                receiptTitleText.setText(receipt.getTradeType());
                typeLabelText.setText("카드종류");
            }
            // The installment text is overwritten for every trade type after the first pass;
            // layouts that hide the installment row keep the text but do not show it.
            installmentText.setText(receipt.getInstallment());
            // The card balance row appears only for a positive balance.
            if (receipt.getJanAmt() > 0) {
                cardBalanceLayout.setVisibility(0);
                cardBalanceText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getJanAmt()))));
            }
            // Second pass fills the amounts: approvals show plain values, cancels prefix a minus
            // sign to positive values, and zero values show a plain zero text.
            if (receipt.getTradeType().equals("신용카드 승인")) {
                amountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(netAmount))));
                surtaxText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTax()))));
                if (receipt.getService() == 0) {
                    serviceFeeText.setText("0원");
                } else {
                    serviceFeeText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getService()))));
                }
                if (receipt.getTaxFree() == 0) {
                    feeAmountText.setText("0원");
                } else {
                    feeAmountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTaxFree()))));
                }
                totalAmountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(total))));
                cardNoLabelText.setText("카드번호");
                installmentLayout.setVisibility(0);
                // An approval that is already cancelled hides its cancel button and changes the
                // approval number's text colour.
                if (receipt.isCancelYn()) {
                    cancelButton.setVisibility(8);
                    approvalNoText.setTextColor(-65536);
                }
            } else if (receipt.getTradeType().equals("신용카드 취소")) {
                // Cancel receipts show positive values with a minus sign and hide the cancel
                // button; the amount uses netAmount, which excludes tax-free only when the stored
                // total was 0.
                if (receipt.getAmount() > 0) {
                    amountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(netAmount))));
                } else {
                    amountText.setText("0원");
                }
                if (receipt.getTax() > 0) {
                    surtaxText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTax()))));
                } else {
                    surtaxText.setText("0원");
                }
                if (receipt.getService() > 0) {
                    serviceFeeText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getService()))));
                } else {
                    serviceFeeText.setText("0원");
                }
                if (receipt.getTaxFree() > 0) {
                    feeAmountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTaxFree()))));
                } else {
                    feeAmountText.setText("0원");
                }
                totalAmountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(total))));
                cancelButton.setVisibility(8);
                cardNoLabelText.setText("카드번호");
                installmentLayout.setVisibility(0);
            } else if (receipt.getTradeType().equals("현금영수증 승인")) {
                amountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(netAmount))));
                surtaxText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTax()))));
                serviceFeeText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getService()))));
                totalAmountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(total))));
                // Cash receipts label the number as identification info and never show the
                // installment row.
                cardNoLabelText.setText("식별정보");
                installmentLayout.setVisibility(8);
                if (receipt.isCancelYn()) {
                    cancelButton.setVisibility(8);
                    approvalNoText.setTextColor(-65536);
                }
                if (receipt.getTaxFree() > 0) {
                    feeAmountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTaxFree()))));
                } else {
                    feeAmountText.setText("0원");
                }
            } else if (receipt.getTradeType().equals("현금영수증 취소")) {
                if (receipt.getAmount() > 0) {
                    amountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(netAmount))));
                } else {
                    amountText.setText("0 원");
                }
                if (receipt.getTax() > 0) {
                    surtaxText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTax()))));
                } else {
                    surtaxText.setText("0 원");
                }
                if (receipt.getService() > 0) {
                    serviceFeeText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getService()))));
                } else {
                    serviceFeeText.setText("0 원");
                }
                if (receipt.getTaxFree() > 0) {
                    feeAmountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTaxFree()))));
                } else {
                    feeAmountText.setText("0원");
                }
                totalAmountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(total))));
                cancelButton.setVisibility(8);
                cardNoLabelText.setText("식별정보");
                installmentLayout.setVisibility(8);
            } else if (!receipt.getTradeType().equals("멤버십 사용 승인")
                    && !receipt.getTradeType().equals("멤버십 적립 승인")
                    && !receipt.getTradeType().equals("포인트 사용 승인")
                    && !receipt.getTradeType().equals("포인트 적립 승인")) {
                // Remaining trade types, such as the simple-pay approvals and cancels, are shown
                // by their wording: a type containing 승인 is laid out like a card approval and one
                // containing 취소 like a card cancel, e.g. 앱카드 취소 gets negative amounts.
                if (!receipt.getTradeType().equals("멤버십 사용 취소")
                        && !receipt.getTradeType().equals("멤버십 적립 취소")
                        && !receipt.getTradeType().equals("포인트 사용 취소")
                        && !receipt.getTradeType().equals("포인트 적립 취소")) {
                    receiptTitleText.setText(receipt.getTradeType());
                    if (receipt.getTradeType().contains("승인")) {
                        amountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(netAmount))));
                        surtaxText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTax()))));
                        if (receipt.getService() == 0) {
                            serviceFeeText.setText("0원");
                        } else {
                            serviceFeeText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getService()))));
                        }
                        if (receipt.getTaxFree() == 0) {
                            feeAmountText.setText("0원");
                        } else {
                            feeAmountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTaxFree()))));
                        }
                        totalAmountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(total))));
                        cardNoLabelText.setText("카드번호");
                        installmentLayout.setVisibility(0);
                        if (receipt.isCancelYn()) {
                            cancelButton.setVisibility(8);
                            approvalNoText.setTextColor(-65536);
                        }
                    } else if (receipt.getTradeType().contains("취소")) {
                        if (receipt.getAmount() > 0) {
                            amountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(netAmount))));
                        } else {
                            amountText.setText("0원");
                        }
                        if (receipt.getTax() > 0) {
                            surtaxText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTax()))));
                        } else {
                            surtaxText.setText("0원");
                        }
                        if (receipt.getService() > 0) {
                            serviceFeeText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getService()))));
                        } else {
                            serviceFeeText.setText("0원");
                        }
                        if (receipt.getTaxFree() > 0) {
                            feeAmountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getTaxFree()))));
                        } else {
                            feeAmountText.setText("0원");
                        }
                        totalAmountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(total))));
                        cancelButton.setVisibility(8);
                        cardNoLabelText.setText("카드번호");
                        installmentLayout.setVisibility(0);
                    }
                } else {
                    // Point and membership cancels show the amount with a minus sign and build the
                    // accrual line from added, usable and total points, prefixing "-" to each
                    // negative part.
                    amountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(receipt.getAmount()))));
                    cancelButton.setVisibility(8);
                    String occurredText = AppUtils.formatAmount(Integer.toString(receipt.getAddedPoint())) + " /";
                    String availableText = AppUtils.formatAmount(Integer.toString(receipt.getUsablePoint())) + " /";
                    String accumulatedText = AppUtils.formatAmount(Integer.toString(receipt.getTotalPoint())) + " ";
                    // Example: if formatAmount returns A, U and T for the three points, the text
                    // is "A /U /T " with a trailing space.
                    String pointText = (receipt.getAddedPoint() < 0 ? "-" + occurredText : occurredText)
                            + (receipt.getUsablePoint() < 0 ? "-" + availableText : availableText)
                            + (receipt.getTotalPoint() < 0 ? "-" + accumulatedText : accumulatedText);
                    pointDetailText.setText(pointText);
                }
            } else {
                // Point and membership approvals show the amount unsigned and the three point
                // values separated by slashes, each followed by the won unit.
                amountText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(receipt.getAmount()))));
                if (receipt.isCancelYn()) {
                    cancelButton.setVisibility(8);
                    approvalNoText.setTextColor(-65536);
                }
                pointDetailText.setText(String.format(Locale.KOREA, "%s 원/ %s 원/ %s원",
                        AppUtils.formatAmount(Integer.toString(receipt.getAddedPoint())),
                        AppUtils.formatAmount(Integer.toString(receipt.getUsablePoint())),
                        AppUtils.formatAmount(Integer.toString(receipt.getTotalPoint()))));
            }
            // Merchant fields are filled for every trade type; the biz number fills both its own
            // row and the store-number row.
            approvalNoText.setText(receipt.getApprovalNo());
            purchaseCompanyText.setText(purchaseCompanyName);
            bizNoText.setText(receipt.getBizNo());
            ceoNameText.setText(receipt.getChipName());
            phoneText.setText(receipt.getTelNo());
            storeNameText.setText(receipt.getBizName());
            // The store-number row appears only for a non-empty biz number, shown trimmed.
            if (receipt.getBizNo() != null && !receipt.getBizNo().equals("")) {
                storeNoLayout.setVisibility(0);
                storeNoText.setText(receipt.getBizNo().trim());
            } else {
                storeNoLayout.setVisibility(8);
            }
            try {
                // The terminal id is masked as its first two characters, four stars and the rest
                // from the seventh character on, e.g. ABCDEFGHIJ gives AB****GHIJ; a null id or
                // one shorter than six characters throws and shows eight stars.
                maskedCardText.setText(String.format("%s****%s", receipt.getCatId().substring(0, 2), receipt.getCatId().substring(6)));
            } catch (Exception e) {
                maskedCardText.setText("********");
            }
            addressText.setText(receipt.getBizAddr());
            // The service and tax-free rows show only for nonzero values; their text was filled in
            // the second pass.
            if (receipt.getService() == 0) {
                serviceFeeLayout.setVisibility(8);
            } else {
                serviceFeeLayout.setVisibility(0);
            }
            if (receipt.getTaxFree() == 0) {
                taxFreeLayout.setVisibility(8);
            } else {
                taxFreeLayout.setVisibility(0);
            }
        }
        // Listeners are set even when no receipt was found, so the buttons respond on an empty
        // screen too.
        cancelButton.setOnClickListener(view -> onCancelButtonClick(view));
        shareLayout.setOnClickListener(view -> onShareClick(view));
        printLayout.setOnClickListener(view -> onPrintReceiptClick(view));
        // Receipts flagged isAppToApp with isOtherCancelable false hide the cancel button whatever
        // their trade type.
        if (receipt != null && receipt.isAppToApp() && !receipt.isOtherCancelable()) {
            cancelButton.setVisibility(8);
        }
        Logger2.debug("receipt %s", receipt);
    }

    /**
     * Reports a failed card read by the connector's last error code: -46 clears the stored
     * DEFAULT_READER_TID and shows the other-merchant-reader message, -5 shows the integrity error
     * that leads to IntegrityActivity, and any other code is recorded in bluetoothService before a
     * plain dialog.
     */
    private void handleCardError(String errorMsg) {
        byte statusCode = connector.getLastErrorCode();
        if (statusCode == -46) {
            DebugLog.debug("@@@@@@@@ 해당 가맹점 단말기 아님 ...@@@@@@@@@");
            PrefsUtils.putString2(this, "DEFAULT_READER_TID", "");
            DialogUtils.showDialogIfNotShowing(this, getString(R.string.error_other_merchant_reader), "확인",
                    view -> onReaderResetClick(view), false);
        } else if (statusCode == -5) {
            DialogUtils.showDialogIfNotShowing(this, getString(R.string.error_integrity), "확인",
                    view -> onIntegrityClick(view), false).show();
        } else {
            // The stored code is 77 followed by the error byte as two unsigned hex digits, e.g. -1
            // gives 77FF and 20 gives 7714; onBackPressed later broadcasts it for app-to-app
            // calls.
            bluetoothService.setShopName("77" + String.format("%02X", Byte.valueOf(connector.getLastErrorCode())));
            bluetoothService.setCashText(errorMsg);
            DialogUtils.showBlockingDialog(this, errorMsg, view -> dismissOnClick(view));
        }
    }

    /**
     * Opens the barcode scanner for a barcode one-time-code cancel; the result comes back through
     * barcodeLauncher.
     */
    private void startBarcodeScan() {
        Intent barcodeIntent = new Intent(this, BarcodeScanActivity.class);
        barcodeIntent.addFlags(262144);
        barcodeLauncher.launch(barcodeIntent);
    }

    /**
     * A successful QR cancel ends this screen with RESULT_OK and an empty intent; any other result
     * leaves it open.
     */
    private void onQrScanResult(ActivityResult resultText) {
        if (resultText.getResultCode() == -1) {
            setResult(-1, new Intent());
            finish();
        }
    }

    /**
     * Reads barcodeOtc from the returned data and starts the simple-pay cancel 300 ms later; a
     * result without data does nothing.
     */
    private void onBarcodeResult(ActivityResult resultText) {
        if (resultText.getData() != null) {
            String barcode = resultText.getData().getStringExtra("barcodeOtc");
            new Handler().postDelayed(() -> cancelSimplePay(barcode), 300L);
        }
    }

    /**
     * Opens the same scanner for simple-pay cancels; both scanner paths lead into cancelSimplePay.
     */
    private void startBarcodeScanForPayment() {
        Intent barcodeIntent = new Intent(this, BarcodeScanActivity.class);
        barcodeIntent.addFlags(262144);
        barcodeLauncher.launch(barcodeIntent);
    }

    /**
     * Builds the text body for printReceiptImage: title, divider and padLine rows under the same
     * visibility rules as printWithPosPrinter, plus the store-number row, ending with a divider.
     */
    private String buildReceiptText() {
        StringBuilder padSb = new StringBuilder();
        padSb.append(receiptTitleText.getText().toString());
        padSb.append("\n");
        padSb.append(divider());
        padSb.append(padLine(typeLabelText.getText().toString(), dealerNameText.getText().toString()));
        if (installmentLayout.getVisibility() == 0) {
            padSb.append(padLine("할부", installmentText.getText().toString()));
        }
        padSb.append(padLine(cardNoLabelText.getText().toString(), cardNumberText.getText().toString()));
        padSb.append(padLine("거래일시", transDateText.getText().toString()));
        padSb.append(divider());
        padSb.append(padLine("금액", amountText.getText().toString()));
        if (surtaxLayout.getVisibility() == 0) {
            padSb.append(padLine("부가세", surtaxText.getText().toString()));
        }
        if (serviceFeeLayout.getVisibility() == 0) {
            padSb.append(padLine("봉사료", serviceFeeText.getText().toString()));
        }
        if (totalLayout.getVisibility() == 0) {
            padSb.append(padLine("합계", totalAmountText.getText().toString()));
        }
        if (accrualLayout.getVisibility() == 0) {
            padSb.append(padLine("발생/가용/누적", pointDetailText.getText().toString()));
        }
        if (cardBalanceLayout.getVisibility() == 0) {
            padSb.append(padLine("카드잔액", cardBalanceText.getText().toString()));
        }
        padSb.append(divider());
        padSb.append(padLine("승인번호", approvalNo));
        if (purchaseLayout.getVisibility() == 0) {
            padSb.append(padLine("매입사명", purchaseCompanyText.getText().toString()));
        }
        // Merchant rows are always included, followed by a closing divider.
        return padSb.append(padLine("사업자 번호", bizNoText.getText().toString()))
                .append(padLine("대표자명", ceoNameText.getText().toString()))
                .append(padLine("전화번호", phoneText.getText().toString()))
                .append(padLine("가맹점명", storeNameText.getText().toString()))
                .append(padLine("가맹점번호", storeNoText.getText().toString()))
                .append(padLine("주소  ", addressText.getText().toString())).append(divider()).toString();
    }

    /**
     * Sends the reader cancel after a successful card read: card approvals go to requestCardCancel
     * and cash approvals to requestCashReceiptCancel, each with its own result callback. Any other
     * trade type sends nothing.
     */
    private void requestCardPayment(boolean useCancelSignPad, String payload) {
        boolean isCardApproval = receipt.getTradeType().equals("신용카드 승인");
        int lumpSum = 0;
        if (isCardApproval) {
            // Same installment rule as requestSimplePayCancel: 일시불 gives 0, otherwise the first
            // two characters are parsed.
            int installment = !receipt.getInstallment().equals("일시불")
                    ? Integer.parseInt(receipt.getInstallment().substring(0, 2).trim()) : lumpSum;
            // The result callback is set before the request, so the reply reaches
            // onSimpleCardCancelResult.
            connector.setResultCallback((status, resultText) -> onSimpleCardCancelResult(status, resultText));
            connector.requestCardCancel(useCancelSignPad, payload, installment, receipt.getAmount(), receipt.getTax(),
                    receipt.getService(), approvalNo, tranDate);
        } else if (receipt.getTradeType().equals("현금영수증 승인")) {
            // The flag is true for receipt types 1 and 2 and false for 3; no number is passed
            // here, unlike startCardCancel, which sends the stored one.
            boolean riderFlag = receipt.getReceiptType() == 1 || receipt.getReceiptType() == 2;
            connector.setResultCallback((status, resultText) -> onCashCancelResult(status, resultText));
            connector.requestCashReceiptCancel(useCancelSignPad, payload, riderFlag, "", receipt.getAmount(),
                    receipt.getTax(), receipt.getService(), approvalNo, tranDate, "1");
        }
    }

    /**
     * Looks up every view this screen uses; onCreate and onNewIntent both call it, and it has to
     * run before loadReceiptData writes to the views.
     */
    private void bindViews8() {
        cancelButton = findViewById(R.id.btn_cancel);
        printLayout = findViewById(R.id.layout_print);
        shareLayout = findViewById(R.id.layout_share);
        dealerNameText = findViewById(R.id.tv_dealer_name);
        installmentText = findViewById(R.id.tv_installment);
        cardNumberText = findViewById(R.id.tv_card_number);
        transDateText = findViewById(R.id.tv_tran_date);
        amountText = findViewById(R.id.tv_amount);
        surtaxText = findViewById(R.id.tv_surtax);
        serviceFeeText = findViewById(R.id.tv_service_fee);
        feeAmountText = findViewById(R.id.tv_fee_amount);
        totalAmountText = findViewById(R.id.tv_total_amount);
        approvalNoText = findViewById(R.id.tv_approval_no);
        purchaseCompanyText = findViewById(R.id.tv_purchase_company);
        bizNoText = findViewById(R.id.tv_biz_no);
        ceoNameText = findViewById(R.id.tv_ceo_name);
        phoneText = findViewById(R.id.tv_phone);
        storeNameText = findViewById(R.id.tv_store_name);
        storeNoText = findViewById(R.id.tv_store_no);
        maskedCardText = findViewById(R.id.tv_masked_card);
        addressText = findViewById(R.id.tv_address);
        receiptTitleText = findViewById(R.id.tv_receipt_title);
        cardNoLabelText = findViewById(R.id.tv_card_no_label);
        installmentLayout = findViewById(R.id.layout_installment);
        typeLabelText = findViewById(R.id.tv_type_label);
        cardBalanceText = findViewById(R.id.tv_card_balance);
        cardBalanceLayout = findViewById(R.id.layout_card_balance);
        purchaseLayout = findViewById(R.id.layout_purchase);
        reprintButton = findViewById(R.id.btn_reprint);
        receiptLayout = findViewById(R.id.layout_receipt);
        signLayout = findViewById(R.id.layout_sign);
        signImage = findViewById(R.id.iv_sign);
        pointDetailText = findViewById(R.id.tv_point_detail);
        surtaxLayout = findViewById(R.id.layout_surtax);
        serviceFeeLayout = findViewById(R.id.layout_service_fee);
        totalLayout = findViewById(R.id.layout_total);
        accrualLayout = findViewById(R.id.layout_accrual);
        taxFreeLayout = findViewById(R.id.layout_tax_free);
        headerLayout = findViewById(R.id.layout_header);
        noticeText = findViewById(R.id.tv_notice);
        storeNoLayout = findViewById(R.id.layout_store_no);
        printerStatusText = findViewById(R.id.tv_printer_status);
    }

    /**
     * Closes the dialog and finishes with result code 1; posted from onCashCancelFailClick.
     */
    private void finishAfterCancel() {
        DialogUtils.dismissDialog();
        setResult(1);
        finish();
    }

    /**
     * Posts the finish so it runs after the failure dialog's click handler returns.
     */
    private void onCashCancelFailClick(View exitView) {
        new Handler().post(() -> finishAfterCancel());
    }

    /**
     * Result of the cash-receipt cancel started by startCardCancel with the stored number. On
     * success it broadcasts for app-to-app calls, saves a cash-receipt cancel, shows a success
     * toast and restarts on it; a failure shows the reader text after a failure label.
     */
    private void onCardCancelResult(boolean status, ReceiptText resultText) {
        bluetoothService.clear();
        bluetoothService = resultText;
        if (status) {
            // Unlike onCashCancelResult, a failed cancel sends no broadcast from here.
            if (isAppToApp) {
                String paymentTitle;
                String paymentCode;
                if (receipt.getReceiptType() == 1) {
                    paymentTitle = " 소득공제(개인)";
                    paymentCode = "1";
                } else if (receipt.getReceiptType() == 2) {
                    paymentTitle = "자진발급";
                    paymentCode = "3";
                } else if (receipt.getReceiptType() == 3) {
                    paymentTitle = "지출증빙(사업자)";
                    paymentCode = "2";
                } else {
                    paymentTitle = "";
                    paymentCode = "";
                }
                ResultBroadcaster.broadcastResult(payBundle, getApplicationContext(),
                        ResultBroadcaster.buildFullResult(
                                customerUuid,
                                maskedCardNo,
                                paymentTitle,
                                paymentCode,
                                bluetoothService));
            }
            realm.beginTransaction();
            Receipt cancelReceipt = new Receipt();
            cancelReceipt.setReceiptId(getReceiptId() + 1);
            cancelReceipt.setTradeType("현금영수증 취소");
            DateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.KOREA);
            Date currentDate = new Date();
            cancelReceipt.setTranDate(dateFormat.format(currentDate));
            cancelReceipt.setTranDateWithTime(
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(currentDate));
            Receipt savedReceipt = copyReceiptFields(receipt, cancelReceipt);
            // Only the customer UUID depends on the Realm version here; no payment type is set on
            // this cancel receipt.
            if (realm.getVersion() > 0L) {
                savedReceipt.setCustomerUuid(customerUuid);
            }
            receipt.setCancelYn(true);
            realm.copyToRealm(savedReceipt);
            realm.commitTransaction();
            Toast.makeText(this, "[취소성공] 현금영수증", 0).show();
            Intent reIntent = new Intent(this, ReceiptActivity.class);
            reIntent.addFlags(262144);
            reIntent.putExtra("receipt_id", savedReceipt.getReceiptId());
            reIntent.putExtra("payInstant", 1);
            reIntent.putExtra("isPayComplete", true);
            finish();
            startActivity(reIntent);
        } else {
            DialogUtils.showDialogIfNotShowing(
                    this,
                    "취소 실패 : " + bluetoothService.getCashText().trim(),
                    getString(R.string.ok),
                    view -> onCashCancelFailClick(view),
                    false).show();
        }
    }

    /**
     * Cash-receipt cancel that sends the stored identification number, used for receipts whose
     * number does not end in ****; reader results arrive in onCardCancelResult, and the personal
     * flag is true for receipt types 1 and 2.
     */
    private void startCardCancel() {
        boolean isPersonalType = receipt.getReceiptType() == 1 || receipt.getReceiptType() == 2;
        DebugLog.debug("receipt amount =>" + receipt.getAmount());
        DebugLog.debug("receipt card no => " + receipt.getCardNo());
        connector.setResultCallback((success, rText) -> onCardCancelResult(success, rText));
        connector.requestCashReceiptCancel(true, "", isPersonalType,
                receipt.getCardNo(), receipt.getAmount(), receipt.getTax(), receipt.getService(),
                receipt.getApprovalNo(), receipt.getTranDate(), "3");
    }

    /**
     * Ignores the status while the view is unbound, and an exception from setBatteryLevel only
     * prints a stack trace.
     */
    private void showPrinterStatus(String statusStr) {
        TextView statusText = this.printerStatusText;
        if (statusText != null) {
            try {
                setBatteryLevel(statusText, statusStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connect button of the reader-required dialog: closes it and starts a connection, after which
     * onData starts the card read.
     */
    private void onConnectClick(View connectView) {
        DialogUtils.dismissDialog();
        connector.ensureConnected();
    }

    private void onExitClick(View exitView) {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * Runs posted after ensureConnected; it reads the card only if the reader is connected by
     * then, and otherwise onData starts the read once the connection reports in.
     */
    private void checkConnect() {
        if (connector.isDeviceConnected()) {
            connector.requestCardRead(receipt.getAmount(), receipt.getTax(), 0);
        }
    }

    /**
     * Cancel step for card and cash approvals that go through the reader, and for point or
     * membership approvals. Card approvals skip the signature when the company allows no-sign and
     * amount plus tax is at most 50,000; cash approvals with a masked number need a card read, and
     * others cancel directly by number.
     */
    private void processPayCancel() {
        DebugLog.debug(receipt.getTradeType());
        if (receipt.getTradeType().equals("신용카드 승인")) {
            int total = receipt.getAmount() + receipt.getTax();
            // The merchant is found through the Item row with sequenceNo 1, whose quantity is used
            // as the company_no.
            Item user = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
            Company companyRealm = realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
            systemInfoRequested = true;
            DialogUtils.dismissDialog();
            // Threshold example: amount 40,000 and tax 4,000 make 44,000, so with no-sign enabled
            // the card is read at once; 50,001 or more opens the sign pad.
            if (companyRealm.isNosignUse() && 50000 >= total) {
                if (connector.isDeviceConnected()) {
                    connector.requestCardRead(receipt.getAmount(), receipt.getTax(), 0);
                }
            } else {
                Intent signIntent = new Intent(this, SignPadActivity.class);
                signIntent.addFlags(262144);
                signIntent.putExtra("bizName", companyRealm.getBizName());
                signIntent.putExtra("money", total);
                signIntent.putExtra("text", "카드결제를 취소하시겠습니까?");
                signPadLauncher.launch(signIntent);
            }
        } else if (receipt.getTradeType().equals("현금영수증 승인")) {
            // A number ending in **** cannot be sent as is, so the reader must read the card; any
            // other number lets startCancelFlow send the stored one.
            if (receipt.getCardNo().endsWith("****")) {
                systemInfoRequested = true;
                DebugLog.debug("Post Execute");
                connector.ensureConnected();
                new Handler().post(() -> checkConnect());
            } else {
                DebugLog.debug("Receipt cancel");
                startCancelFlow();
            }
            DialogUtils.dismissDialog();
        } else if (receipt.getTradeType().equals("멤버십 사용 승인")
                || receipt.getTradeType().equals("멤버십 적립 승인")
                || receipt.getTradeType().equals("포인트 사용 승인")
                || receipt.getTradeType().equals("포인트 적립 승인")) {
            // Point and membership approvals ask whether to cancel through the reader or by QR
            // scan.
            showInputDeviceDialog();
        }
    }

    /**
     * Clears the connector state after the other-merchant-reader message is acknowledged.
     */
    private void onReaderResetClick(View resultView) {
        DialogUtils.dismissDialog();
        connector.clearState();
    }

    /**
     * Leaves for IntegrityActivity and closes this screen.
     */
    private void onIntegrityClick(View view) {
        Intent intent = new Intent(this, IntegrityActivity.class);
        intent.addFlags(262144);
        startActivity(intent);
        finish();
    }

    /**
     * Prints a 32-dash line through posPrinter; a JposException is only logged, so the print
     * continues.
     */
    public void printDivider() {
        try {
            posPrinter.printNormal(2, "--------------------------------\n");
        } catch (JposException e) {
            Logger2.error(e);
        }
    }

    // Prints the label/value pair padded to a 32-column line; wide (Korean) characters take two columns.
    public void printLine(String leftText, String rightText) {
        // Same column rule as padLine but printed straight to posPrinter, e.g. label 합계 and value
        // 10,000 원 give 32 - 4 - 1 = 27.
        int cnt = 32;
        try {
            for (int i = 0; i < leftText.length(); i++) {
                if (Character.getType(leftText.charAt(i)) == Character.OTHER_LETTER) {
                    cnt -= 2;
                } else {
                    cnt--;
                }
            }
            for (int i = 0; i < rightText.length(); i++) {
                if (Character.getType(rightText.charAt(i)) == Character.OTHER_LETTER) {
                    cnt--;
                }
            }
            DebugLog.debug("cnt => " + cnt);
            // A JposException on any row is logged and the caller goes on to the next row.
            posPrinter.printNormal(2, String.format("%s%" + cnt + "s\n", leftText, rightText));
        } catch (JposException e) {
            Logger2.error(e);
        }
    }

    /**
     * Activity-level reader callback: closes the reading dialog and posts the result to the main
     * looper before any view or dialog work.
     */
    @Override
    public void onRequest(boolean success, boolean useCancelSignPad, String payload, String errorMessage) {
        DebugLog.debug("onCardReading");
        DialogHelper.dismissDialog();
        new Handler(Looper.getMainLooper()).post(() -> onCardReadResult(success, useCancelSignPad, payload, errorMessage));
    }

    /**
     * Posts startCardCancel so it runs after the current dialog handling returns.
     */
    public void startCancelFlow() {
        new Handler().post(() -> startCardCancel());
    }

    /**
     * Asks whether to cancel a point or membership trade through the reader or by QR/barcode; the
     * chosen index goes to onInputDeviceSelected.
     */
    public void showInputDeviceDialog() {
        CharSequence[] printDevices = {"리더기 리딩", "QR/바코드 인식"};
        AlertDialog.Builder printDeviceBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Dialog));
        printDeviceBuilder.setTitle("입력장치 선택");
        printDeviceBuilder.setItems(printDevices, (dialog, which) -> onInputDeviceSelected(dialog, which));
        printDeviceBuilder.show();
    }

    /**
     * Copies amounts, card, merchant and signature data from source into target and returns
     * target. It copies no id, trade type, dates, payment type, customer UUID or cancel flag, so
     * callers set those. An exception mid-copy is logged and the partly filled target is still
     * returned.
     */
    public Receipt copyReceiptFields(Receipt source, Receipt target) {
        try {
            target.setTotalAmount(source.getTotalAmount());
            target.setSupplyAmount(source.getSupplyAmount());
            target.setRequestAmount(source.getRequestAmount());
            target.setAmount(source.getAmount());
            target.setService(source.getService());
            target.setTaxFree(source.getTaxFree());
            target.setTax(source.getTax());
            target.setCardNo(source.getCardNo());
            target.setApprovalNo(source.getApprovalNo());
            target.setBizAddr(source.getBizAddr());
            target.setBizName(source.getBizName());
            target.setBizNo(source.getBizNo());
            target.setCardKind(source.getCardKind());
            target.setCatId(source.getCatId());
            target.setChipName(source.getChipName());
            target.setCompanyNo(source.getCompanyNo());
            target.setInstallment(source.getInstallment());
            target.setJanAmt(source.getJanAmt());
            target.setTelNo(source.getTelNo());
            target.setSignPath(source.getSignPath());
            target.setReceiptType(source.getReceiptType());
            // Accepter, issuer and merchant registration fields are copied only when
            // realm.getVersion() is above zero.
            if (realm.getVersion() > 0L) {
                target.setMemo(source.getMemo());
                target.setCardAccepterName(source.getCardAccepterName());
                target.setCardAccepterCode(source.getCardAccepterCode());
                target.setCardIssuerName(source.getCardIssuerName());
                target.setCardIssuerCode(source.getCardIssuerCode());
                target.setCardMerchantRegNo(source.getCardMerchantRegNo());
            }
        } catch (Exception e) {
            Logger2.error(e);
        }
        return target;
    }

    /**
     * Picks the first cancel step from trade type, payment type and reader connection. The first
     * block runs when the reader is connected or no reader read is needed; there, barcode and
     * simple-pay cancels above 50,000 of amount plus tax go through the sign pad first. The second
     * block handles a card approval or masked cash approval while disconnected.
     */
    public void onCancelClick() {
        DialogUtils.dismissDialog();
        // The condition reads: connected, or the trade is neither a card approval nor a cash
        // approval whose number ends in ****; e.g. a cash approval with an unmasked number enters
        // the first block even when disconnected.
        if (!receipt.getTradeType().equals("신용카드 승인")
                && (!receipt.getTradeType().equals("현금영수증 승인") || !receipt.getCardNo().endsWith("****"))
                || connector.isDeviceConnected()) {
            if (DeviceType.CARD_BARCODE_OTC.getCode().equals(receipt.getPaymentType())) {
                // Example: amount 45,455 plus tax 4,545 is 50,000, not above the limit, so the
                // barcode scan starts without a signature.
                if (50000 < receipt.getAmount() + receipt.getTax()) {
                    Intent signIntent = new Intent(this, SignPadActivity.class);
                    signIntent.addFlags(262144);
                    signIntent.putExtra("bizName", receipt.getBizName());
                    signIntent.putExtra("money", receipt.getAmount() + receipt.getTax());
                    signIntent.putExtra("text", "카드결제를 취소하시겠습니까?");
                    signPadLauncher.launch(signIntent);
                } else {
                    startBarcodeScan();
                }
            } else if (DeviceType.ZERO_PAY.getCode().equals(receipt.getPaymentType())) {
                // This payment type skips the signature at any amount and goes straight to the
                // payment barcode scan.
                startBarcodeScanForPayment();
            } else if (!DeviceType.TOTAL_SIMPLE_PAY.getCode().equals(receipt.getPaymentType())
                    && !DeviceType.KAKAO_PAY.getCode().equals(receipt.getPaymentType())
                    && !DeviceType.SSG_PAY.getCode().equals(receipt.getPaymentType())
                    && !DeviceType.L_PAY.getCode().equals(receipt.getPaymentType())
                    && !DeviceType.APP_CARD.getCode().equals(receipt.getPaymentType())
                    && !DeviceType.ALI_PAY.getCode().equals(receipt.getPaymentType())
                    && !DeviceType.WE_CHAT_PAY.getCode().equals(receipt.getPaymentType())) {
                // Receipts of none of the seven simple-pay types continue in processPayCancel,
                // posted so the current dialog handling finishes first.
                new Handler().post(() -> processPayCancel());
            } else if (50000 < receipt.getAmount() + receipt.getTax()) {
                Intent signIntent = new Intent(this, SignPadActivity.class);
                signIntent.addFlags(262144);
                signIntent.putExtra("bizName", receipt.getBizName());
                signIntent.putExtra("money", receipt.getAmount() + receipt.getTax());
                signIntent.putExtra("text", "카드결제를 취소하시겠습니까?");
                signPadLauncher.launch(signIntent);
            } else {
                startBarcodeScanForPayment();
            }
        } else if (DeviceType.CARD_BARCODE_OTC.getCode().equals(receipt.getPaymentType())) {
            // Disconnected barcode one-time-code cancel: the merchant comes from the Item row with
            // sequenceNo 1, and the sign pad opens only when no-sign is enabled and amount plus
            // tax exceeds 50,000.
            Item user = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
            Company companyRealm = realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
            if (companyRealm.isNosignUse() && 50000 < receipt.getAmount() + receipt.getTax()) {
                Intent signIntent = new Intent(this, SignPadActivity.class);
                signIntent.addFlags(262144);
                signIntent.putExtra("bizName", companyRealm.getBizName());
                signIntent.putExtra("money", receipt.getAmount() + receipt.getTax());
                signIntent.putExtra("text", "카드결제를 취소하시겠습니까?");
                signPadLauncher.launch(signIntent);
            } else {
                startBarcodeScan();
            }
        } else if (!DeviceType.TOTAL_SIMPLE_PAY.getCode().equals(receipt.getPaymentType())
                && !DeviceType.KAKAO_PAY.getCode().equals(receipt.getPaymentType())
                && !DeviceType.SSG_PAY.getCode().equals(receipt.getPaymentType())
                && !DeviceType.L_PAY.getCode().equals(receipt.getPaymentType())
                && !DeviceType.APP_CARD.getCode().equals(receipt.getPaymentType())
                && !DeviceType.ALI_PAY.getCode().equals(receipt.getPaymentType())
                && !DeviceType.WE_CHAT_PAY.getCode().equals(receipt.getPaymentType())) {
            // Other disconnected reader cancels stop at a dialog offering to connect or to quit
            // the screen.
            DialogUtils.showCenteredDialogCancelable(
                    this,
                    "리더기 연결이 필요합니다.",
                    "연결", view -> onConnectClick(view),
                    "종료", view -> onExitClick(view),
                    false).show();
        } else if (50000 < receipt.getAmount() + receipt.getTax()) {
            Intent signIntent = new Intent(this, SignPadActivity.class);
            signIntent.addFlags(262144);
            signIntent.putExtra("bizName", receipt.getBizName());
            signIntent.putExtra("money", receipt.getAmount() + receipt.getTax());
            signIntent.putExtra("text", "카드결제를 취소하시겠습니까?");
            signPadLauncher.launch(signIntent);
        } else {
            startBarcodeScanForPayment();
        }
    }

    /**
     * Prepares the reader for this receipt: loads the store info with the receipt's terminal id
     * and installs a callback that handles connection, the reader handshake, card reads and
     * errors. For an app-to-app card receipt it also starts connecting.
     */
    public void setupCardReader() {
        DebugLog.debug("SETTING SAFECARD READER");
        Receipt currentReceipt = this.receipt;
        CompanyInfo cardInfo = FormatUtil.loadStore(getApplicationContext(), realm);
        if (currentReceipt != null) {
            // The receipt's catId goes into the store info's bizNo slot; without a receipt the
            // loaded value stays.
            cardInfo.setBizNo(currentReceipt.getCatId());
        }
        connector.setStore(cardInfo);
        connector.setUiCallback(new PaymentCallback() {
            private void dismissOnClick(View dialogView) {
                DialogUtils.dismissDialog();
            }

            private void onCardReadResult(boolean success, boolean useCancelSignPad, String payload, String errorMessage) {
                if (success) {
                    requestCardPayment(useCancelSignPad, payload);
                } else {
                    handleCardError(errorMessage);
                }
            }

            private void openSettings(View connectView) {
                DialogUtils.dismissDialog();
                Intent settingIntent = new Intent(ReceiptActivity.this, SettingActivity.class);
                settingIntent.addFlags(262144);
                startActivity(settingIntent);
                finish();
            }

            private void markDisconnected() {
                setDisconnectedIcon();
            }

            private void closeScreen() {
                DialogUtils.dismissDialog();
                finish();
            }

            private void finishLater(View confirmView) {
                new Handler().post(() -> closeScreen());
            }

            private void finishOnClick(View confirmView) {
                DialogUtils.dismissDialog();
                finish();
            }

            // Success continues the reader handshake with sendMutualF1; a failure shows the
            // message once and finishes on OK.
            @Override
            public void onCardResult(boolean success, String message) {
                if (success) {
                    connector.sendMutualF1();
                } else if (!DialogUtils.isDialogShowing()) {
                    DialogUtils.showDialogIfNotShowing(
                            ReceiptActivity.this,
                            message,
                            getString(R.string.ok),
                            view -> finishOnClick(view),
                            false).show();
                }
            }

            // Success asks the reader for its system information next; failures are only logged.
            @Override
            public void onPointResult(boolean success, String message) {
                if (success) {
                    connector.sendSystemInfo();
                } else {
                    DebugLog.debug("onMutualAuth Error" + message);
                }
            }

            @Override
            public void onDiscoverComplete() {
            }

            // Called when the reader reports in after connecting: updates the connection state,
            // then prints if a print was waiting, else starts the card read for amount and tax.
            @Override
            public void onData(int code, byte[] data) {
                DebugLog.debug("onConnected");
                bluetoothConnected();
                if (pendingPrint) {
                    printReceipt();
                } else {
                    connector.requestCardRead(receipt.getAmount(), receipt.getTax(), 0);
                }
            }

            // A read that ends without a card shows a message unless another dialog is already up.
            @Override
            public void onFinish() {
                if (!DialogUtils.isDialogShowing()) {
                    DialogUtils.showBlockingDialog(ReceiptActivity.this, "카드를 읽을 수 없습니다.",
                            view -> dismissOnClick(view));
                }
                DebugLog.debug("onTimeOut");
            }

            // Same handling as the activity's own onRequest, routed to this callback's
            // onCardReadResult.
            @Override
            public void onRequest(boolean success, boolean useCancelSignPad, String payload, String errorMessage) {
                DebugLog.debug("onCardReading");
                DialogHelper.dismissDialog();
                new Handler(Looper.getMainLooper()).post(() -> onCardReadResult(success, useCancelSignPad, payload, errorMessage));
            }

            // Shows the disconnected icon, posted to the main looper.
            @Override
            public void onCancel() {
                new Handler(getMainLooper()).post(() -> markDisconnected());
            }

            @Override
            public void onCouponResult(boolean success, String message) {
                DebugLog.logStack("KIS", "onIntegrityCheck", false);
                DebugLog.debug("onIntegrity Check");
            }

            // With systemInfoRequested set, the handshake continues with sendMutualF1 for the
            // cancel; otherwise the reader's model, version, serial, id and app data are only
            // logged.
            @Override
            public void onMembershipResult(boolean success, String message) {
                if (success) {
                    DebugLog.debug("send Mutual F1");
                    if (systemInfoRequested) {
                        connector.sendMutualF1();
                    } else {
                        String msg = "-- SYSTEM INFO --\nHW Model : " + connector.getModelName() + "\n";
                        String msg2 = msg + "HW Version : " + connector.getFirmwareVersion() + "\n";
                        String msg3 = msg2 + "HW Serial : " + connector.getSerialNumber() + "\n";
                        String msg4 = msg3 + "HW ID : " + connector.getDeviceId() + "\n";
                        String msg5 = msg4 + "SW Model : " + connector.getAppIdentifier() + "\n";
                        String msg6 = msg5 + "SW Version : " + connector.getAppVersion() + "\n";
                        DebugLog.debug("msg => " + msg6);
                    }
                } else {
                    DebugLog.debug("onSystemInfo Error" + message);
                }
            }

            // Shows the disconnected state and, unless another dialog is up, a message whose
            // button opens SettingActivity and closes this screen.
            @Override
            public void onRetry() {
                setDisconnectedIcon();
                if (!DialogUtils.isDialogShowing()) {
                    DialogUtils.showBlockingDialog(
                            ReceiptActivity.this,
                            "리더기가 연결되어 있지 않습니다.\n설정에서 리더기를 연결해 주세요.",
                            view -> openSettings(view));
                }
            }

            // Only failures are handled: the message shows and OK finishes the screen on a posted
            // call.
            @Override
            public void onPointUsage(boolean success, String message) {
                if (!success) {
                    DialogUtils.showDialogIfNotShowing(
                            ReceiptActivity.this,
                            message,
                            getString(R.string.ok),
                            view -> finishLater(view),
                            false).show();
                }
            }

            @Override
            public void onError(String statusCode) {
            }

            @Override
            public void onCoupon(DiscoveredDevice paymentEvent) {
            }
        });
        // Auto-connect happens only for card receipts opened by another app while the reader is
        // disconnected; payType comes from loadReceiptData, so this has to run after it.
        Receipt loadedReceipt = this.receipt;
        if (loadedReceipt != null && loadedReceipt.getTradeType() != null && payType.equals("card")) {
            DebugLog.debug("SETTING SAFECARD READER AUTO CONNECT");
            if (isAppToApp && !connector.isDeviceConnected()) {
                connector.ensureConnected();
            }
        }
    }

    // Rebuilds a receipt from the app-to-app request data when the transaction is not stored locally.
    public boolean regenerateReceipt(Bundle requestBundle) {
        // Holds the cash-receipt number, empty when the bundle has none.
        String cashNum = "";
        // Reads type, then cancelType, then empty; only cash, point and card (any case) are
        // rebuilt, and anything else returns false.
        String type = requestBundle.getString("type", requestBundle.getString("cancelType", ""));
        // Merchant data comes from the Company whose company_no equals the quantity of the Item
        // with sequenceNo 1; every rebuilt receipt copies address, biz number, terminal id, names
        // and phone from it.
        Item user = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        Company companyRealm = realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
        String approvalNoStr = requestBundle.getString("approvalNo", "");
        String approvalDate = requestBundle.getString("approvalDate", "");
        // An 8-digit yyyyMMdd date is stored as yyMMdd, the form every receipt keeps and the
        // lookup after regeneration reads.
        if (approvalDate.length() == 8) {
            approvalDate = approvalDate.substring(2);
        }
        // Card approval numbers are zero-padded to eight characters, as in loadReceiptData's
        // lookup, so the re-read there can match.
        if (approvalNoStr.length() != 8 && requestBundle.getString("type", "").equals("card")) {
            int addSpaceCount = 8 - approvalNoStr.length();
            for (int i = 0; i < addSpaceCount; i++) {
                approvalNoStr = "0" + approvalNoStr;
            }
        }
        String lumpSum = "일시불";
        if (type != null && !type.equalsIgnoreCase("card")) {
            if (type.equalsIgnoreCase("cash")) {
                int amount;
                try {
                    amount = requestBundle.getInt("amount");
                } catch (Exception amountEx) {
                    DebugLog.errorFormat(amountEx.getMessage(), new Object[]{amountEx});
                    amount = 0;
                }
                int taxFree;
                try {
                    taxFree = requestBundle.getInt("taxFree");
                } catch (Exception tf) {
                    DebugLog.errorFormat(tf.getMessage(), new Object[]{tf});
                    taxFree = 0;
                }
                int fee;
                try {
                    fee = requestBundle.getInt("fee");
                } catch (Exception feeEx) {
                    DebugLog.errorFormat(feeEx.getMessage(), new Object[]{feeEx});
                    fee = 0;
                }
                String cashType = requestBundle.getString("cashReceiptType");
                if (cashType == null) {
                    cashType = "personal";
                }
                String cashReceiptNo = requestBundle.getString("cashReceiptNo");
                if (cashReceiptNo != null) {
                    cashNum = cashReceiptNo;
                }
                // Surtax is one eleventh of the taxable part with integer division: amount 11,000
                // and tax-free 0 give 1,000; tax-free 1,000 gives (11,000 - 1,000) / 11 = 909.
                int surtax = (amount - taxFree) / 11;
                realm.where(Receipt.class).findAll();
                Receipt newReceipt = new Receipt();
                newReceipt.setReceiptId(getReceiptId() + 1);
                newReceipt.setTradeType("현금영수증 승인");
                newReceipt.setInstallment("일시불");
                // The stored amount is what remains after surtax and fee, e.g. 11,000 - 1,000 - 0
                // = 10,000, so amount + tax + service gives back the requested total.
                newReceipt.setAmount(amount - surtax - fee);
                newReceipt.setTax(surtax);
                newReceipt.setTaxFree(taxFree);
                newReceipt.setService(fee);
                // personal, also the default when missing, becomes receipt type 1; any other value
                // becomes 3.
                if (cashType.equalsIgnoreCase("personal")) {
                    newReceipt.setReceiptType(1);
                } else {
                    newReceipt.setReceiptType(3);
                }
                newReceipt.setCardNo(cashNum);
                // The short date fills both date fields, so the screen shows it in yyMMdd form
                // with no time.
                newReceipt.setTranDate(approvalDate);
                newReceipt.setTranDateWithTime(approvalDate);
                newReceipt.setBizAddr(companyRealm.getBizAddr());
                newReceipt.setBizNo(companyRealm.getBizNo());
                newReceipt.setCatId(companyRealm.getCatId());
                newReceipt.setChipName(companyRealm.getChipName());
                newReceipt.setTelNo(companyRealm.getTelNo());
                newReceipt.setApprovalNo(approvalNoStr);
                newReceipt.setCompanyNo(companyRealm.getCompanyNo());
                newReceipt.setBizName(companyRealm.getBizName());
                newReceipt.setCardKind("현금 영수증");
                realm.beginTransaction();
                realm.copyToRealm(newReceipt);
                realm.commitTransaction();
                return true;
            }
            // A point rebuild needs a display name, either pointTypeString or one derived from the
            // pointType code.
            if (type.equalsIgnoreCase("point")) {
                String pointName = requestBundle.getString("pointType");
                String pointType = requestBundle.getString("pointTypeString");
                // A code of ok, skt, lgt or kt in any case becomes its display name, which is
                // written back into the bundle; an unknown code writes null and the rebuild
                // returns false below.
                if (pointName != null && pointName.length() > 0 && (pointType == null || pointType.length() == 0)) {
                    if (pointName.equalsIgnoreCase("ok")) {
                        pointType = "OK캐쉬백 사용";
                    } else if (pointName.equalsIgnoreCase("skt")) {
                        pointType = "SKT T멤버십";
                    } else if (pointName.equalsIgnoreCase("lgt")) {
                        pointType = "LG U+멤버십";
                    } else if (pointName.equalsIgnoreCase("kt")) {
                        pointType = "KT 올레클럽";
                    }
                    requestBundle.putString("pointTypeString", pointType);
                }
                if (pointType != null && pointType.length() >= 1) {
                    int point;
                    try {
                        point = requestBundle.getInt("point");
                    } catch (Exception pointEx) {
                        DebugLog.errorFormat(pointEx.getMessage(), new Object[]{pointEx});
                        point = 0;
                    }
                    realm.where(Receipt.class).findAll();
                    Receipt newReceipt = new Receipt();
                    newReceipt.setReceiptId(getReceiptId() + 1);
                    // The trade type follows the name: one containing 적립 is a point accrual
                    // approval, else one containing OK a point use approval, else a membership use
                    // approval.
                    if (pointType.contains("적립")) {
                        newReceipt.setTradeType("포인트 적립 승인");
                    } else if (pointType.contains("OK")) {
                        newReceipt.setTradeType("포인트 사용 승인");
                    } else {
                        newReceipt.setTradeType("멤버십 사용 승인");
                    }
                    newReceipt.setCardKind(pointType);
                    newReceipt.setCardNo("****-****-****-****");
                    newReceipt.setTranDate(approvalDate);
                    newReceipt.setTranDateWithTime(approvalDate);
                    newReceipt.setBizAddr(companyRealm.getBizAddr());
                    newReceipt.setBizNo(companyRealm.getBizNo());
                    newReceipt.setCatId(companyRealm.getCatId());
                    newReceipt.setChipName(companyRealm.getChipName());
                    newReceipt.setTelNo(companyRealm.getTelNo());
                    newReceipt.setApprovalNo(approvalNoStr);
                    newReceipt.setBizName(companyRealm.getBizName());
                    newReceipt.setCompanyNo(companyRealm.getCompanyNo());
                    // The point value becomes the amount, with no tax or service and all three
                    // point balances zero.
                    newReceipt.setAmount(point);
                    newReceipt.setTax(0);
                    newReceipt.setService(0);
                    newReceipt.setAddedPoint(0);
                    newReceipt.setUsablePoint(0);
                    newReceipt.setTotalPoint(0);
                    realm.beginTransaction();
                    realm.copyToRealm(newReceipt);
                    realm.commitTransaction();
                    return true;
                }
            }
            return false;
        }
        // Card rebuild, reached only when type is card in any case.
        realm.where(Receipt.class).findAll();
        int installment;
        try {
            installment = requestBundle.getInt("installment", 0);
        } catch (Exception install) {
            DebugLog.errorFormat(install.getMessage(), new Object[]{install});
            installment = 0;
        }
        int amount;
        try {
            amount = requestBundle.getInt("amount", 0);
        } catch (Exception amountEx) {
            DebugLog.errorFormat(amountEx.getMessage(), new Object[]{amountEx});
            amount = 0;
        }
        int taxFree;
        try {
            taxFree = requestBundle.getInt("taxFree", 0);
        } catch (Exception tf) {
            DebugLog.errorFormat(tf.getMessage(), new Object[]{tf});
            taxFree = 0;
        }
        int fee;
        try {
            fee = requestBundle.getInt("fee", 0);
        } catch (Exception feeEx) {
            DebugLog.errorFormat(feeEx.getMessage(), new Object[]{feeEx});
            fee = 0;
        }
        // Same split as the cash rebuild: tax = (amount - taxFree) / 11, and the amount is stored
        // net of tax and fee.
        int tax = (amount - taxFree) / 11;
        Receipt newReceipt = new Receipt();
        newReceipt.setReceiptId(getReceiptId() + 1);
        newReceipt.setTradeType("신용카드 승인");
        // Installment 0 gives 일시불, otherwise e.g. 3 gives 3 개월, the form requestCardPayment parses
        // back from its first two characters.
        newReceipt.setInstallment(installment != 0 ? installment + " 개월" : lumpSum);
        newReceipt.setAmount(amount - tax - fee);
        newReceipt.setTax(tax);
        newReceipt.setTaxFree(taxFree);
        newReceipt.setService(fee);
        newReceipt.setJanAmt(0);
        newReceipt.setCardNo("******");
        newReceipt.setTranDate(approvalDate);
        newReceipt.setTranDateWithTime(approvalDate);
        newReceipt.setBizAddr(companyRealm.getBizAddr());
        newReceipt.setBizNo(companyRealm.getBizNo());
        newReceipt.setCatId(companyRealm.getCatId());
        newReceipt.setChipName(companyRealm.getChipName());
        newReceipt.setTelNo(companyRealm.getTelNo());
        newReceipt.setApprovalNo(approvalNoStr);
        newReceipt.setBizName(companyRealm.getBizName());
        newReceipt.setCardKind("N/A");
        newReceipt.setCompanyNo(companyRealm.getCompanyNo());
        newReceipt.setCardNo("****-****-****-****");
        newReceipt.setSignPath(null);
        // usePaymentBarcode marks the receipt as a barcode one-time-code payment, which
        // onCancelClick routes to the barcode scan.
        if (requestBundle.getBoolean("usePaymentBarcode", false)) {
            newReceipt.setPaymentType(DeviceType.CARD_BARCODE_OTC.getCode());
        }
        // A recognised simplePayType code overrides both trade type and payment type, e.g. APP
        // gives the app-card approval; an unknown code keeps the card approval values.
        if (!TextUtils.isEmpty(requestBundle.getString("simplePayType", ""))) {
            if ("APP".equals(requestBundle.getString("simplePayType", ""))) {
                newReceipt.setTradeType("앱카드 승인");
                newReceipt.setPaymentType(DeviceType.APP_CARD.getCode());
            } else if ("KKO".equals(requestBundle.getString("simplePayType", ""))) {
                newReceipt.setTradeType("카카오페이 승인");
                newReceipt.setPaymentType(DeviceType.KAKAO_PAY.getCode());
            } else if ("SGP".equals(requestBundle.getString("simplePayType", ""))) {
                newReceipt.setTradeType("SSG페이 승인");
                newReceipt.setPaymentType(DeviceType.SSG_PAY.getCode());
            } else if ("ZRP".equals(requestBundle.getString("simplePayType", ""))) {
                newReceipt.setTradeType("제로페이 승인");
                newReceipt.setPaymentType(DeviceType.ZERO_PAY.getCode());
            } else if ("LPY".equals(requestBundle.getString("simplePayType", ""))) {
                newReceipt.setTradeType("L페이 승인");
                newReceipt.setPaymentType(DeviceType.L_PAY.getCode());
            } else if ("ALP".equals(requestBundle.getString("simplePayType", ""))) {
                newReceipt.setTradeType("알리페이 승인");
                newReceipt.setPaymentType(DeviceType.ALI_PAY.getCode());
            } else if ("WEP".equals(requestBundle.getString("simplePayType", ""))) {
                newReceipt.setTradeType("위챗페이 승인");
                newReceipt.setPaymentType(DeviceType.WE_CHAT_PAY.getCode());
            }
        }
        DebugLog.debug("GENERATED : " + newReceipt.toString());
        // Saved in one transaction; loadReceiptData then finds it by approval number and exact
        // date.
        realm.beginTransaction();
        realm.copyToRealm(newReceipt);
        realm.commitTransaction();
        return true;
    }

    /**
     * For an unfinished app-to-app call, back sends the current reader result to the caller unless
     * its code is 0000; an empty code is first replaced by AppErrorCode.APP_FINISH with its
     * message. super.onBackPressed runs first, so the broadcast follows the finish request.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isAppToApp && !isPayComplete && !"0000".equals(bluetoothService.getShopName())) {
            if ("".equalsIgnoreCase(bluetoothService.getShopName())) {
                ReceiptText result = bluetoothService;
                AppErrorCode finishCode = AppErrorCode.APP_FINISH;
                result.setShopName(finishCode.getCode());
                bluetoothService.setCashText(finishCode.getMessage());
            }
            ResultBroadcaster.broadcastResult(payBundle, getApplicationContext(), ResultBroadcaster.buildCardResult(customerUuid, bluetoothService));
        }
    }

    /**
     * Order matters: views are bound before readIntentExtras and loadReceiptData fill them, a
     * finish from readIntentExtras stops the setup, and setupCardReader runs after loadReceiptData
     * has set payType.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_receipt);
        initNavigationbar(true, "영수증", null);
        DebugLog.debug("onCreate");
        FileLogger.log("", "=========== 영수증 화면 진입 =====================");
        if (getIntent().hasExtra("customerAppUUID")) {
            customerUuid = getIntent().getStringExtra("customerAppUUID");
        }
        // Starts with a cleared reader result, so onBackPressed sees an empty code unless a reader
        // or card error sets one.
        bluetoothService.clear();
        receiptId = getIntent().getIntExtra("receipt_id", 0);
        payInstant = getIntent().getIntExtra("payInstant", 0);
        // Drops any result callback left from before; each cancel path installs its own before its
        // request.
        connector.setResultCallback(null);
        updateConnectionIcon(connector);
        bindViews8();
        readIntentExtras(getIntent());
        if (isFinishing()) {
            return;
        }
        loadReceiptData();
        setupCardReader();
        // The printer status line is checked only outside app-to-app calls and while the reader is
        // connected.
        if (!isAppToApp && connector.isDeviceConnected()) {
            checkPrinterVisibility();
        }
        Logger2.verbose("영수증\n%s", receipt);
    }

    /**
     * App-to-app sessions disconnect the reader when this screen is destroyed; every session
     * unregisters the connector's receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isAppToApp) {
            connector.disconnect();
        }
        connector.unregisterReceiver();
    }

    /**
     * Called when an existing instance is relaunched: optionally vibrates, then refreshes
     * receiptId and payInstant and rebinds the views.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        connector.setResultCallback(null);
        if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
            // The setting is in seconds, e.g. 1.5 gives a 1,500 ms vibration.
            float duration = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
            Vibrator vibrator = (Vibrator) getSystemService("vibrator");
            if (vibrator != null) {
                vibrator.vibrate((long) (duration * 1000L));
            }
        }
        receiptId = intent.getIntExtra("receipt_id", 0);
        payInstant = intent.getIntExtra("payInstant", 0);
        bindViews8();
    }

    /**
     * Refreshes the connection icon and re-attaches this activity's callbacks on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateConnectionIcon(connector);
        attachCallbacks(this);
    }
}
