/*
 * Shows one stored payment receipt and lets the user resend it to the calling app, share it as an
 * image, or print it. onCreate reads receipt_id, and bindViews then calls loadReceiptData.
 * loadReceiptData looks up the matching Receipt in Realm, fills the text views, and shows or hides
 * the optional rows by trade type. Every print path reads back those view texts and row
 * visibilities, so a printout carries only the rows left visible on screen. startPrinterFlow picks
 * the JavaPOS path, the ReceiptPrinter path or the packet path from saved preferences and
 * connection state; otherwise it opens a device list and retries when that returns OK.
 */
package com.dallario.activity.apptoapp;

import app.payment.LoadingDialog;
import app.receipt.Receipt;
import app.ble.BluetoothPrinterManager;
import app.ble.BluetoothPrinterManager.PrintLineFactory;
import app.printer.BluetoothLink;
import app.printer.ReceiptPrinter;
import broadcast.BroadcastSender;
import androidx.activity.result.contract.ActivityResultContracts;
import kis.app.BmpWriter;
import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;
import logging.Logger2;
import kr.co.welbenia.andagent.R;
import util.FileUtil;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.fenvilia.config.editor.BXLConfigLoader;
import com.dallario.Util.LockButton;
import com.dallario.Util.LockRelativeLayout;
import com.dallario.activity.BaseBluetoothActivity;
import com.dallario.activity.DeviceListActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.config.JposEntry;

public class RecentPaymentReceiptActivity extends BaseBluetoothActivity {
    /**
     * Registered while the activity is being constructed, because the Activity Result API requires
     * registration before the activity starts. A result from the device list is passed to
     * onDeviceSelected, which reruns startPrinterFlow only on RESULT_OK.
     */
    private final ActivityResultLauncher<Intent> resultLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onDeviceSelected(result));
    private LockButton resendButton, cancelButton;
    private LockRelativeLayout printButton, shareButton;
    private TextView terminalValue, installmentValue, identifierValue;
    private TextView transactionDateValue, amountValue, surtaxValue, serviceFeeValue;
    private TextView totalValue, approvalValue, purchaseCompanyValue;
    private TextView businessNumberValue, maskedCardValue;
    private TextView representativeValue, phoneValue, merchantNameValue, merchantNumberValue,
        addressValue;
    private TextView titleText, identifierLabel, typeLabel, cardBalanceValue, pointSummaryValue, taxFreeValue;
    private RelativeLayout signatureLayout;
    private ImageView signatureImage;
    private RelativeLayout installmentLayout, cardBalanceLayout, purchaseCompanyLayout;
    private RelativeLayout surtaxLayout, serviceFeeLayout, totalLayout, pointLayout, taxFreeLayout;
    private LinearLayout receiptContainer;
    /**
     * loadReceiptData sets this to "cash", "card" or "point". It stays empty for cash-receipt
     * cancellations and for trade types that no branch matches.
     */
    private String paymentType = "";
    /**
     * Stays null until loadReceiptData runs, and stays null if no stored row has the requested id.
     * In that case the resend, share and print handlers return without doing anything.
     */
    public Receipt receipt;
    /**
     * Comes from the receipt_id intent extra, with 0 when the extra is absent. It must be set
     * before bindViews, because bindViews ends by calling loadReceiptData, which queries with it.
     */
    private int receiptId = 0;
    /**
     * loadReceiptData fills both this and purchaseCompany from the receipt's cardKind: this one
     * takes the part after the slash, and purchaseCompany the part before it.
     */
    private String terminalId = "";
    private String purchaseCompany = "";
    /**
     * approvalNumber feeds the printed and sent "승인번호" line directly, not the text of
     * approvalValue. Both come from getApprovalNo.
     */
    private String approvalNumber, issuerCode;
    private String lastMessage = null;
    /**
     * configurePrinterAndPrint creates both objects. printReceipt, printSeparator, printLine and
     * releaseQuietly all dereference posPrinter, so they may only run after that method has
     * assigned it.
     */
    private BXLConfigLoader printerConfig;
    private POSPrinter posPrinter;
    private static void closeFailureDialog(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Release and close each sit in their own try. A failing release therefore still lets close
     * run, and neither failure goes past a log entry.
     */
    private void releaseQuietly() {
        try {
            posPrinter.release();
        } catch (JposException e) {
            Logger2.error(e);
        }
        try {
            posPrinter.close();
        } catch (JposException e) {
            Logger2.error(e);
        }
    }

    /**
     * Prints the receipt on the JavaPOS printer named by portName. Every text call uses station
     * 0x02, which is the receipt station in JavaPOS. The row order matches sendReceiptData and
     * buildReceiptText, and each optional row prints only when its layout on screen is VISIBLE.
     */
    private void printReceipt(String portName) {
        try {
            // JavaPOS requires open, claim and setDeviceEnabled in this order before any output.
            // Release and close run after the final feed, or in the catch when a call fails.
            posPrinter.open(portName);
            posPrinter.claim(0);
            posPrinter.setDeviceEnabled(true);
            // The title is printed as it stands, with no padding. Every later label/value row goes
            // through printLine so that it fills 32 columns.
            posPrinter.printNormal(0x02, titleText.getText().toString() + "\n");
            printSeparator();
            printLine(typeLabel.getText().toString(), terminalValue.getText().toString());
            // The visibility checks repeat the decisions loadReceiptData made. Showing or hiding a
            // row on screen is therefore enough to add it to, or drop it from, the printout.
            if (installmentLayout.getVisibility() == RelativeLayout.VISIBLE) {
                printLine("할부", installmentValue.getText().toString());
            }
            printLine(identifierLabel.getText().toString(), identifierValue.getText().toString());
            printLine("거래일시", transactionDateValue.getText().toString());
            printSeparator();
            printLine("금액", amountValue.getText().toString());
            if (surtaxLayout.getVisibility() == RelativeLayout.VISIBLE) {
                printLine("부가세", surtaxValue.getText().toString());
            }
            if (serviceFeeLayout.getVisibility() == RelativeLayout.VISIBLE) {
                printLine("봉사료", serviceFeeValue.getText().toString());
            }
            if (taxFreeLayout.getVisibility() == RelativeLayout.VISIBLE) {
                printLine("면세금액", taxFreeValue.getText().toString());
            }
            if (totalLayout.getVisibility() == RelativeLayout.VISIBLE) {
                printLine("합계", totalValue.getText().toString());
            }
            if (pointLayout.getVisibility() == RelativeLayout.VISIBLE) {
                printLine("발생/가용/누적", pointSummaryValue.getText().toString());
            }
            if (cardBalanceLayout.getVisibility() == RelativeLayout.VISIBLE) {
                printLine("카드잔액", cardBalanceValue.getText().toString());
            }
            printSeparator();
            // An approval number of null would reach value.length() in printLine. That throws a
            // NullPointerException, which is not a JposException and so is not caught here.
            printLine("승인번호", approvalNumber);
            if (purchaseCompanyLayout.getVisibility() == RelativeLayout.VISIBLE) {
                printLine("매입사명", purchaseCompanyValue.getText().toString());
            }
            printLine("사업자 번호", businessNumberValue.getText().toString());
            printLine("대표자명", representativeValue.getText().toString());
            printLine("전화번호", phoneValue.getText().toString());
            printLine("가맹점명", merchantNameValue.getText().toString());
            printLine("주소  ", addressValue.getText().toString());
            printSeparator();
            // signatureLayout is made visible only when the receipt has a non-empty sign path.
            // This block therefore only runs when such a path exists.
            if (signatureLayout.getVisibility() == RelativeLayout.VISIBLE) {
                posPrinter.printNormal(0x02, "서명\n");
                // bitmap print parameters packed into one int
                ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.put((byte) 0x02);
                buffer.put((byte) 0x32);
                buffer.put((byte) 0x00);
                buffer.put((byte) 0x00);
                // Decodes the same file that loadReceiptData showed through Glide. That decode was
                // scaled for the screen, so this one runs again on the stored file.
                Bitmap bmp = BitmapFactory.decodeFile(receipt.getSignPath());
                // ByteBuffer is big-endian by default, so getInt(0) reads the four bytes above
                // back as 0x02320000.
                posPrinter.printBitmap(buffer.getInt(0), bmp, posPrinter.getRecLineWidth(), -1);
            }
            // Four newlines advance the paper past the last row before the device is released.
            posPrinter.printNormal(0x02, "\n\n\n\n");
            // On success, release and close run here. On any failure, the catch below calls
            // releaseQuietly instead.
            posPrinter.release();
            posPrinter.close();
            LoadingDialog.cancelTopDialog();
            DialogUtils.showBlockingDialog(this, "영수증 출력이 완료되었습니다.", view -> closeSuccessDialog(view));
        } catch (JposException e) {
            Logger2.error(e);
            releaseQuietly();
            LoadingDialog.cancelTopDialog();
            DialogUtils.showBlockingDialog(this, "영수증 출력 실패하였습니다.\n프린트 전원을 확인해 주세요.", view -> closeFailureDialog(view));
        }
    }

    /**
     * Builds label/value pairs with PrintLineFactory and hands them to
     * BluetoothPrinterManager.sendPacket. The title goes as its own argument and the signature as
     * BMP bytes. The reply arrives later in PrintResultCallback, which is what closes the loading
     * dialog opened by startPrinterFlow.
     */
    private void sendReceiptData() {
        ArrayList printDataList = new ArrayList<>();
        // The list opens with a pair that has an empty label and an empty value.
        printDataList.add(PrintLineFactory.createLine("", ""));
        printDataList.add(PrintLineFactory.createLine(typeLabel.getText().toString(), terminalValue.getText().toString()));
        if (installmentLayout.getVisibility() == RelativeLayout.VISIBLE) {
            printDataList.add(PrintLineFactory.createLine("할부", installmentValue.getText().toString()));
        }
        printDataList.add(PrintLineFactory.createLine(identifierLabel.getText().toString(), identifierValue.getText().toString()));
        printDataList.add(PrintLineFactory.createLine("거래일시", transactionDateValue.getText().toString()));

        // A "-" label with an empty value sits where printReceipt and buildReceiptText put a
        // dashed separator.
        printDataList.add(PrintLineFactory.createLine("-", ""));
        printDataList.add(PrintLineFactory.createLine("금액", amountValue.getText().toString()));

        if (surtaxLayout.getVisibility() == RelativeLayout.VISIBLE) {
            printDataList.add(PrintLineFactory.createLine("부가세", surtaxValue.getText().toString()));
        }
        if (serviceFeeLayout.getVisibility() == RelativeLayout.VISIBLE) {
            printDataList.add(PrintLineFactory.createLine("봉사료", serviceFeeValue.getText().toString()));
        }
        if (taxFreeLayout.getVisibility() == RelativeLayout.VISIBLE) {
            printDataList.add(PrintLineFactory.createLine("면세금액", taxFreeValue.getText().toString()));
        }
        if (totalLayout.getVisibility() == RelativeLayout.VISIBLE) {
            printDataList.add(PrintLineFactory.createLine("합계", totalValue.getText().toString()));
        }
        if (pointLayout.getVisibility() == RelativeLayout.VISIBLE) {
            printDataList.add(PrintLineFactory.createLine("발생/가용/누적", pointSummaryValue.getText().toString()));
        }
        if (cardBalanceLayout.getVisibility() == RelativeLayout.VISIBLE) {
            printDataList.add(PrintLineFactory.createLine("카드잔액", cardBalanceValue.getText().toString()));
        }

        printDataList.add(PrintLineFactory.createLine("-", ""));
        printDataList.add(PrintLineFactory.createLine("승인번호", approvalNumber));
        if (purchaseCompanyLayout.getVisibility() == RelativeLayout.VISIBLE) {
            printDataList.add(PrintLineFactory.createLine("매입사명", purchaseCompanyValue.getText().toString()));
        }
        printDataList.add(PrintLineFactory.createLine("사업자 번호", businessNumberValue.getText().toString()));
        printDataList.add(PrintLineFactory.createLine("대표자명", representativeValue.getText().toString()));
        printDataList.add(PrintLineFactory.createLine("전화번호", phoneValue.getText().toString()));
        printDataList.add(PrintLineFactory.createLine("가맹점명", merchantNameValue.getText().toString()));
        printDataList.add(PrintLineFactory.createLine("가맹점번호", merchantNumberValue.getText().toString()));
        // Unlike the other rows, the address takes two entries: the label with an empty value,
        // then the value with an empty label on the next line.
        printDataList.add(PrintLineFactory.createLine("주소", ""));
        printDataList.add(PrintLineFactory.createLine("", addressValue.getText().toString()));
        printDataList.add(PrintLineFactory.createLine("-", ""));

        // Stays null when there is no sign path, or when any step below fails. sendPacket then
        // receives null for the image.
        byte[] imageData = null;
        if (receipt.getSignPath() != null && !"".equals(receipt.getSignPath())) {
            try {
                String signPath = receipt.getSignPath();
                // Only the extension text is swapped. For example, /x/sign.jpeg becomes
                // /x/sign.bmp, and the scaled copy is written there.
                String bmpSignPath = signPath.replace(".jpeg", ".bmp");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at full resolution, with no density scaling, no dithering and one byte
                // per channel. The resize below therefore starts from the stored pixels.
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inSampleSize = 1;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // 이미지로딩
                Bitmap bitmap = BitmapFactory.decodeFile(signPath, options);
                // 리사이징
                Bitmap xImg = Bitmap.createScaledBitmap(bitmap, 128, 64, true);
                AppUtils.saveBitmapAsImage(xImg, bmpSignPath);
                // Reads back the bytes that saveBitmapAsImage just wrote, so the packet carries
                // the file as stored on disk.
                imageData = FileUtil.readBytes(new File(bmpSignPath));

                Logger2.info("imageByte size : " + imageData.length);
            } catch (Exception e) {
                Logger2.error(e);
            }
        }

        // Uses the application context, which outlives this activity. The callback holds this
        // activity.
        BluetoothPrinterManager.getInstance(getApplicationContext())
            .sendPacket(titleText.getText().toString(), printDataList, imageData, new PrintResultCallback(this));
    }

    /**
     * The broadcast and the result are sent, and finish is called, before the confirm dialog is
     * dismissed.
     */
    private void confirmResend(View view) {
        finishWithReceipt(receipt);
        DialogUtils.dismissDialog();
    }

    private void showResendDialog(View view) {
        if (receipt == null) {
            return;
        }
        DialogUtils.showCancelConfirmDialog(
            this, "해당 결제 내용을 재전송합니다.", v -> confirmResend(v), false);
    }

    /**
     * On Android 10 (Q) and later, the image goes through FormatUtil.saveToGallery and the Uri it
     * returns. Earlier versions write a JPEG into the app's external pictures directory, register
     * it with MediaStore and share it through FileProvider.
     */
    private void shareReceipt(View view) {
        DebugLog.error("sendBtn Clicked");
        if (receipt == null) {
            return;
        }
        // Both branches share the same snapshot of receiptContainer, which holds the receipt as
        // currently laid out on screen.
        Bitmap bitmap = AppUtils.captureView(receiptContainer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The display name joins the merchant name and the transaction date with time,
            // separated by a space. The file name puts receipt_ in front of it and .jpg after it.
            String imgName =
                String.format("%s %s", receipt.getBizName(), receipt.getTranDateWithTime());
            Uri imgUri = FormatUtil.saveToGallery(this, "/receipt_" + imgName + ".jpg", imgName, bitmap);

            Intent activityIntent = new Intent(Intent.ACTION_SEND);
            activityIntent.putExtra(Intent.EXTRA_SUBJECT, "영수증 공유하기");
            activityIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
            // The read grant lets the app the user picks open the MediaStore Uri.
            activityIntent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            activityIntent.setType("image/jpeg");
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(activityIntent, "영수증 보내기");
            chooserIntent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

            startActivity(Intent.createChooser(activityIntent, "영수증 보내기"));
        } else {
            // file is only assigned inside the try. The catch returns, so the share step below can
            // only run once file is set.
            File file;
            String storagePath = "";
            try {
                Bitmap bitmapDownScale = BmpWriter.scaleBitmap(bitmap);
                try {
                    if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
                        File imgPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        // The second argument of Objects.requireNonNull is only the exception
                        // message, not a fallback path. imgPath was checked for null on the line
                        // above.
                        storagePath = Objects.requireNonNull(
                                  imgPath, Environment.getExternalStorageDirectory().getAbsolutePath())
                                  .getAbsolutePath();
                    }
                } catch (Exception e) {
                    storagePath = e.getLocalizedMessage();
                    e.printStackTrace();
                }

                // The name has one-second resolution, so two shares within the same second write
                // to the same file.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.KOREA);
                String filename = "/receipt_" + sdf.format(new Date()) + ".jpg";
                FileOutputStream fout = new FileOutputStream(storagePath + filename);
                // JPEG quality 100 keeps the least lossy encoding of the downscaled capture.
                bitmapDownScale.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.close();
                file = new File(storagePath + filename);
                Logger2.info("[image] storagePath  : %s", storagePath);
                Logger2.info("[image] filename : %s", filename);
                Logger2.info("[image] file.getAbsolutePath() : %s", file.getAbsolutePath());

                // Registers the written file with MediaStore through its absolute path in the DATA
                // column, so the image shows up among external images.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The Uri returned by insert is not used. Sharing goes through FileProvider below.
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                Logger2.error(e);
                Toast.makeText(this, "영수증 이미지 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                Intent activityIntent = new Intent(Intent.ACTION_SEND);
                activityIntent.putExtra(Intent.EXTRA_SUBJECT, "영수증 공유하기");
                // The authority string has to match the FileProvider declared in the app manifest;
                // otherwise getUriForFile throws and the toast below is shown.
                activityIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(getApplicationContext(),
                        "kr.co.welbenia.andagent.fileprovider", file));
                // setFlags replaces any flags already set, so it must come before the addFlags
                // call. Reversing the two would drop the NEW_TASK and NO_USER_ACTION flags.
                activityIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activityIntent.setType("image/jpeg");
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(Intent.createChooser(activityIntent, "영수증 보내기"));
            } catch (Exception e) {
                Logger2.error(e);
                Toast.makeText(this, "영수증 공유를 위한 공유앱 호출에 실패하였습니다. ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The confirm dialog is dismissed before the printer flow opens its own loading dialog or the
     * device list.
     */
    private void printAfterConfirm(View view) {
        DialogUtils.dismissDialog();
        startPrinterFlow();
    }

    private void showPrintDialog(View view) {
        if (receipt == null) {
            return;
        }
        DialogUtils.showCancelConfirmDialog(
            this, "영수증을 출력하시겠습니까?", v -> printAfterConfirm(v), true);
    }

    /**
     * The no-argument Handler posts to the current thread's Looper. Called from a click, that is
     * the main thread, so printReceiptEscPos runs on the UI thread 2 seconds later.
     */
    private void printWithDelay() {
        new Handler().postDelayed(() -> printReceiptEscPos(), 2000);
    }

    /**
     * Rewrites the printer configuration so that it holds a single entry for the chosen printer,
     * then prints after a 1-second delay. Every configuration failure is only logged, so
     * printReceipt is still attempted afterwards.
     */
    private void configurePrinterAndPrint(String logicalName, String address) {
        printerConfig = new BXLConfigLoader(this);
        try {
            // If the stored configuration cannot be opened, a new empty one is created instead.
            printerConfig.openFile();
        } catch (Exception e) {
            Logger2.error(e);
            printerConfig.newFile();
        }

        // A new POSPrinter is created on every print. printReceipt then opens it against the entry
        // written below.
        posPrinter = new POSPrinter(this);
        try {
            // Every existing entry is removed by logical name, so an earlier printer's entry
            // cannot stay behind.
            for (JposEntry entry : printerConfig.getEntries()) {
                printerConfig.removeEntry(entry.getLogicalName());
            }
        } catch (Exception e) {
            Logger2.error(e);
        }

        try {
            // The logical name is used both as the entry name and as a later argument. The address
            // comes from the printer_address preference.
            printerConfig.addEntry(logicalName, 2, logicalName, 0x00, address);
            printerConfig.saveFile();
        } catch (Exception e) {
            Logger2.error(e);
        }

        // printReceipt runs on the main thread, 1 second after configuration.
        new Handler().postDelayed(() -> printReceipt(logicalName), 1000);
    }

    private void sendReceiptDelayed() {
        // Like printWithDelay, this posts to the calling thread's Looper and waits 2 seconds
        // before building and sending the packet.
        new Handler().postDelayed(() -> sendReceiptData(), 2000);
    }

    // pads the value so that a label/value line fills 32 columns; wide letters count double
    private String formatLine(String label, String value) {
        // Hangul and other OTHER_LETTER characters take two columns but count as one character in
        // %Ns. The label counts 2 per wide letter. The value counts only its wide letters, 1 extra
        // each, because %Ns already counts every character once. Example: for "금액" and "1,000 원",
        // labelSize is 4 and valueSize is 1, so maxWidth is 27. The value's 7 characters get 20
        // spaces in front, which fills 32 columns.
        int maxChars = 32;
        int labelSize = 0;
        int valueSize = 0;
        int maxWidth;
        for (int i = 0; i < label.length(); i++) {
            char ch = label.charAt(i);
            if (Character.getType(ch) == Character.OTHER_LETTER) {
                labelSize += 2;
            } else {
                labelSize += 1;
            }
        }

        for (int j = 0; j < value.length(); j++) {
            char ch = value.charAt(j);
            if (Character.getType(ch) == Character.OTHER_LETTER) {
                valueSize += 1;
            }
        }
        // When label and value need more than 32 columns, maxWidth goes negative. The pattern then
        // reads as a left-justify flag, so the value follows the label with no padding.
        maxWidth = maxChars - labelSize - valueSize;

        return String.format("%s%" + maxWidth + "s\n", label, value);
    }

    /**
     * The broadcast goes out first, then the result intent is set, and finish comes last. The
     * result must be set before finish for the caller to receive it.
     */
    private void finishWithReceipt(Receipt receipt) {
        BroadcastSender.sendResultBroadcast(this, FormatUtil.toResultMap(receipt));
        setResult(RESULT_OK, FormatUtil.toResultIntent(receipt));
        finish();
    }

    private String separatorLine() {
        // 32 dashes, the same width as the 32 columns formatLine fills.
        return "--------------------------------\n";
    }

    private void loadReceiptData() {
        // findFirst returns null when no row matches. The rest of the method then only attaches
        // the button listeners.
        receipt = realm.where(Receipt.class).equalTo("receipt_id", receiptId).findFirst();
        if (receipt != null) {
            try {
                // cardKind "AB/12345" gives purchaseCompany "AB" and terminalId "12345". Without
                // a slash, both take the whole value. If split throws on a null cardKind, both
                // take getCardKind() unchanged.
                purchaseCompany = receipt.getCardKind().split("/")[0];
                if (receipt.getCardKind().split("/").length > 1) {
                    terminalId = receipt.getCardKind().split("/")[1];
                } else {
                    terminalId = purchaseCompany;
                }
            } catch (Exception e) {
                Logger2.error(e);
                purchaseCompany = receipt.getCardKind();
                terminalId = receipt.getCardKind();
            }
            // Shows the part of cardKind after the slash. For cash and point types, the row label
            // is set to "거래종류" below.
            terminalValue.setText(terminalId);
            installmentValue.setText("일시불");
            identifierValue.setText(receipt.getCardNo());
            transactionDateValue.setText(receipt.getTranDateWithTime());

            issuerCode = receipt.getCardIssuerCode();

            approvalNumber = receipt.getApprovalNo();

            // Both null and empty sign paths leave the signature row as inflated. Glide loads the
            // file scaled to at most 800 by 500 pixels.
            if (receipt.getSignPath() != null && receipt.getSignPath().length() != 0) {
                signatureLayout.setVisibility(View.VISIBLE);
                File imgFile = new File(receipt.getSignPath());
                Glide.with(this)
                    .load(imgFile)
                    .override(800, 500)
                    .into(signatureImage);
            }

            // getTradeType() is compared with no null check, so every stored receipt must carry
            // a payment type.
            if (receipt.getTradeType().equals("현금영수증 승인")) {
                paymentType = "cash";

                // A receiptType outside 1 to 3 leaves titleText with whatever text the layout gave
                // it.
                if (receipt.getReceiptType() == 1) {
                    titleText.setText("현금(소비자) 승인");
                } else if (receipt.getReceiptType() == 2) {
                    titleText.setText("현금(자진발급) 승인");
                } else if (receipt.getReceiptType() == 3) {
                    titleText.setText("현금(지출증빙) 승인");
                }
                typeLabel.setText("거래종류");
                purchaseCompanyLayout.setVisibility(View.GONE);
            } else if (receipt.getTradeType().equals("현금영수증 취소")) {
                if (receipt.getReceiptType() == 1) {
                    titleText.setText("현금(소비자) 취소");
                } else if (receipt.getReceiptType() == 2) {
                    titleText.setText("현금(자진발급) 취소");
                } else if (receipt.getReceiptType() == 3) {
                    titleText.setText("현금(지출증빙) 취소");
                }
                typeLabel.setText("거래종류");
                purchaseCompanyLayout.setVisibility(View.GONE);
            } else if (receipt.getTradeType().equals("신용카드 승인")
                || receipt.getTradeType().equals("신용카드 취소")) {
                paymentType = "card";
                titleText.setText(receipt.getTradeType());
                typeLabel.setText("카드종류");
            } else {
                // The eight membership and point types hide the tax, fee, total, installment and
                // purchase-company rows and show the point row. A trade type matched by no branch
                // leaves every layout as inflated.
                if (receipt.getTradeType().equals("멤버십 적립 승인")
                    || receipt.getTradeType().equals("멤버십 사용 승인")
                    || receipt.getTradeType().equals("포인트 사용 승인")
                    || receipt.getTradeType().equals("포인트 적립 승인")
                    || receipt.getTradeType().equals("멤버십 사용 취소")
                    || receipt.getTradeType().equals("멤버십 적립 취소")
                    || receipt.getTradeType().equals("포인트 사용 취소")
                    || receipt.getTradeType().equals("포인트 적립 취소")) {
                    paymentType = "point";
                    titleText.setText(receipt.getTradeType());
                    typeLabel.setText("거래종류");
                    purchaseCompanyLayout.setVisibility(View.GONE);
                    surtaxLayout.setVisibility(View.GONE);
                    serviceFeeLayout.setVisibility(View.GONE);
                    totalLayout.setVisibility(View.GONE);
                    installmentLayout.setVisibility(View.GONE);
                    pointLayout.setVisibility(View.VISIBLE);
                }
            }
            // Runs after the branches for every trade type, even those whose installment row is
            // hidden.
            installmentValue.setText(receipt.getInstallment());

            // 카드잔액 표시
            if (receipt.getJanAmt() > 0) {
                cardBalanceLayout.setVisibility(View.VISIBLE);
                cardBalanceValue.setText(
                    AppUtils.formatAmount(Integer.toString(receipt.getJanAmt())) + " 원");
            }

            // This second chain sets amounts and labels. The earlier chain set titles and
            // visibility for the same trade types.
            if (receipt.getTradeType().equals("신용카드 승인")) {
                amountValue.setText(
                    AppUtils.formatAmount(Integer.toString(receipt.getSupplyAmount())) + " 원");
                surtaxValue.setText(AppUtils.formatAmount(Integer.toString(receipt.getTax())) + " 원");
                // The total is supply + tax + service. The tax-free amount is not added. Example:
                // 10000 + 1000 + 500 gives 11500, which is then passed to formatAmount.
                totalValue.setText(AppUtils.formatAmount(Integer.toString(
                    receipt.getSupplyAmount() + receipt.getTax() + receipt.getService())) + " 원");
                identifierLabel.setText("카드번호");
                installmentLayout.setVisibility(View.VISIBLE);
                if (receipt.isCancelYn()) {
                    approvalValue.setTextColor(Color.RED);
                }
            } else if (receipt.getTradeType().equals("신용카드 취소")) {
                // In cancellations, a minus sign is added only to positive parts. Zero parts show
                // a plain zero.
                if (receipt.getSupplyAmount() > 0) {
                    amountValue.setText(
                        "-" + AppUtils.formatAmount(Integer.toString(receipt.getSupplyAmount()))
                            + " 원");
                } else {
                    amountValue.setText("0원");
                }
                if (receipt.getTax() > 0) {
                    surtaxValue.setText(
                        "-" + AppUtils.formatAmount(Integer.toString(receipt.getTax())) + " 원");
                } else {
                    surtaxValue.setText("0원");
                }

                if (receipt.getService() > 0) {
                    serviceFeeLayout.setVisibility(View.VISIBLE);
                    serviceFeeValue.setText(
                        "-" + AppUtils.formatAmount(Integer.toString(receipt.getService()))
                            + " 원");
                } else {
                    serviceFeeLayout.setVisibility(View.GONE);
                    serviceFeeValue.setText("0 원");
                }

                // 면세 상품
                if (receipt.getTaxFree() == 0) {
                    taxFreeLayout.setVisibility(View.GONE);
                } else {
                    taxFreeValue.setText(
                        "-" + AppUtils.formatAmount(Integer.toString(receipt.getTaxFree()))
                            + " 원");
                }

                // The minus sign is added without a check, so a zero sum still shows with a
                // leading "-".
                totalValue.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(
                    Integer.toString(receipt.getSupplyAmount() + receipt.getTax() + receipt.getService()))));
                identifierLabel.setText("카드번호");
                installmentLayout.setVisibility(View.VISIBLE);
            } else if (receipt.getTradeType().equals("현금영수증 승인")) {
                amountValue.setText(
                    AppUtils.formatAmount(Integer.toString(receipt.getSupplyAmount())) + " 원");
                surtaxValue.setText(AppUtils.formatAmount(Integer.toString(receipt.getTax())) + " 원");
                // For cash approvals only the text is set here. The final service-fee block below
                // decides whether the row is shown.
                serviceFeeValue.setText(
                    AppUtils.formatAmount(Integer.toString(receipt.getService())) + " 원");
                totalValue.setText(AppUtils.formatAmount(Integer.toString(
                    receipt.getSupplyAmount() + receipt.getTax() + receipt.getService())) + " 원");
                identifierLabel.setText("식별정보");
                installmentLayout.setVisibility(View.GONE);
                if (receipt.isCancelYn()) {
                    approvalValue.setTextColor(Color.RED);
                }
            } else if (receipt.getTradeType().equals("현금영수증 취소")) {
                if (receipt.getSupplyAmount() > 0) {
                    amountValue.setText(
                        "-" + AppUtils.formatAmount(Integer.toString(receipt.getSupplyAmount()))
                            + " 원");
                } else {
                    amountValue.setText("0 원");
                }
                if (receipt.getTax() > 0) {
                    surtaxValue.setText(
                        "-" + AppUtils.formatAmount(Integer.toString(receipt.getTax())) + " 원");
                } else {
                    surtaxValue.setText("0 원");
                }

                if (receipt.getService() > 0) {
                    serviceFeeValue.setText("-"
                        + AppUtils.formatAmount(Integer.toString(receipt.getService())) + " 원");
                } else {
                    serviceFeeValue.setText("0 원");
                }
                totalValue.setText("-" + AppUtils.formatAmount(Integer.toString(
                    receipt.getSupplyAmount() + receipt.getTax() + receipt.getService())) + " 원");
                identifierLabel.setText("식별정보");
                installmentLayout.setVisibility(View.GONE);
            } else {
                // The point row shows three values separated by "/": the points added, the usable
                // points and the total points.
                if (receipt.getTradeType().equals("멤버십 사용 승인")
                    || receipt.getTradeType().equals("멤버십 적립 승인")
                    || receipt.getTradeType().equals("포인트 사용 승인")
                    || receipt.getTradeType().equals("포인트 적립 승인")) {
                    amountValue.setText(
                        AppUtils.formatAmount(Integer.toString(receipt.getSupplyAmount())) + " 원");
                    if (receipt.isCancelYn()) {
                        approvalValue.setTextColor(Color.RED);
                    }
                    pointSummaryValue.setText(
                        AppUtils.formatAmount(Integer.toString(receipt.getAddedPoint())) + " 원/"
                            + AppUtils.formatAmount(Integer.toString(receipt.getUsablePoint()))
                            + " 원/"
                            + AppUtils.formatAmount(Integer.toString(receipt.getTotalPoint()))
                            + " 원");

                } else if (receipt.getTradeType().equals("멤버십 사용 취소")
                    || receipt.getTradeType().equals("멤버십 적립 취소")
                    || receipt.getTradeType().equals("포인트 사용 취소")
                    || receipt.getTradeType().equals("포인트 적립 취소")) {
                    amountValue.setText(
                        "-" + AppUtils.formatAmount(Integer.toString(receipt.getSupplyAmount()))
                            + " 원");

                    String addedPoint =
                        AppUtils.formatAmount(Integer.toString(receipt.getAddedPoint())) + " 원/";
                    String usablePoint =
                        AppUtils.formatAmount(Integer.toString(receipt.getUsablePoint())) + " 원/";
                    String totalPoint =
                        AppUtils.formatAmount(Integer.toString(receipt.getTotalPoint())) + " 원";

                    if (receipt.getAddedPoint() < 0) {
                        addedPoint = "-" + addedPoint;
                    }
                    if (receipt.getUsablePoint() < 0) {
                        usablePoint = "-" + usablePoint;
                    }
                    if (receipt.getTotalPoint() < 0) {
                        totalPoint = "-" + totalPoint;
                    }

                    pointSummaryValue.setText(addedPoint + usablePoint + totalPoint);
                }
            }

            // A red approval text was set above for cancelled card, cash or point approvals.
            approvalValue.setText(receipt.getApprovalNo());
            purchaseCompanyValue.setText(purchaseCompany);
            businessNumberValue.setText(receipt.getBizNo());
            representativeValue.setText(receipt.getChipName());
            phoneValue.setText(receipt.getTelNo());
            merchantNameValue.setText(receipt.getBizName());

            // Left untouched when the number is null or empty. Otherwise it is shown trimmed.
            if (receipt.getCardMerchantRegNo() != null
                && !receipt.getCardMerchantRegNo().equals("")) {
                merchantNumberValue.setText(receipt.getCardMerchantRegNo().trim());
            }
            // Keeps the first two characters, adds four asterisks, then everything from index 6
            // on. "1234567890123456" becomes "12****7890123456". A null or shorter number throws,
            // and all asterisks are shown instead.
            try {
                maskedCardValue.setText(String.format("%s****%s",
                    receipt.getCardNo().substring(0, 2), receipt.getCardNo().substring(6)));
            } catch (Exception e) {
                maskedCardValue.setText("********");
            }
            addressValue.setText(receipt.getBizAddr());

            // This runs after the payment-type branches, so it sets the final service-fee
            // visibility for every type, and the text for all but card and cash cancellations.
            if (receipt.getService() == 0) {
                serviceFeeLayout.setVisibility(View.GONE);
            } else {
                serviceFeeLayout.setVisibility(View.VISIBLE);
                if (!receipt.getTradeType().equals("신용카드 취소")
                    && !receipt.getTradeType().equals("현금영수증 취소")) {
                    serviceFeeValue.setText(
                        AppUtils.formatAmount(Integer.toString(receipt.getService())) + " 원");
                }
            }

            // 면세 상품
            if (receipt.getTaxFree() == 0) {
                taxFreeLayout.setVisibility(View.GONE);
            } else {
                taxFreeLayout.setVisibility(View.VISIBLE);
                if (!receipt.getTradeType().equals("신용카드 취소")) {
                    taxFreeValue.setText(
                        AppUtils.formatAmount(Integer.toString(receipt.getTaxFree())) + " 원");
                }
            }
        }

        // The listeners are attached even when receipt is null. Each handler checks for null
        // itself.
        resendButton.setOnClickListener(view -> showResendDialog(view));
        shareButton.setOnClickListener(view -> shareReceipt(view));
        printButton.setOnClickListener(v -> showPrintDialog(v));
    }

    /**
     * Chooses a print path from the saved preferences and the connection state, and the first
     * matching case wins. Each of the first three cases opens a loading dialog, which its own
     * print path closes later.
     */
    private void startPrinterFlow() {
        String savedDevice =
            PrefsUtils.getString2(getApplicationContext(), "device_name", "");
        String printerLogical = PrefsUtils.getString2(getApplicationContext(), "printer_logical", "");
        String printerAddress =
            PrefsUtils.getString2(getApplicationContext(), "printer_address", "");
        // Needs both conditions: a saved device name containing "BTR" and a logical name
        // containing "SPP". Only then does it take the JavaPOS path, configured from the stored
        // logical name and address.
        if (savedDevice.contains("BTR") && printerLogical.contains("SPP")) {
            LoadingDialog.showReplacing(this, "영수증 출력중...");
            configurePrinterAndPrint(printerLogical, printerAddress);
        } else if (savedDevice.contains("BTPR") && connector.isDeviceConnected()) {
            LoadingDialog.showReplacing(this, "영수증 출력중...");
            printWithDelay();
        } else if (connector.getDeviceType() == 3000
            && connector.isDeviceConnected()) {
            LoadingDialog.showReplacing(this, "영수증 출력중...");
            sendReceiptDelayed();
        } else {
            // If no case matches, the device list opens with printer=1. A RESULT_OK brings the
            // flow back here through onDeviceSelected, and the list opens again if still nothing
            // matches.
            Intent deviceListIntent = new Intent(this, DeviceListActivity.class);
            deviceListIntent.putExtra("printer", 1);
            resultLauncher.launch(deviceListIntent);
        }
    }

    /**
     * Builds the text that printReceiptEscPos prints. Rows follow screen visibility like
     * printReceipt, but this text also includes the "가맹점번호" row.
     */
    private String buildReceiptText() {
        StringBuilder sb = new StringBuilder();
        sb.append(titleText.getText().toString()).append("\n");
        sb.append(separatorLine());
        sb.append(formatLine(typeLabel.getText().toString(), terminalValue.getText().toString()));
        if (installmentLayout.getVisibility() == RelativeLayout.VISIBLE) {
            sb.append(formatLine("할부", installmentValue.getText().toString()));
        }
        sb.append(formatLine(identifierLabel.getText().toString(), identifierValue.getText().toString()));
        sb.append(formatLine("거래일시", transactionDateValue.getText().toString()));

        sb.append(separatorLine());

        sb.append(formatLine("금액", amountValue.getText().toString()));
        if (surtaxLayout.getVisibility() == RelativeLayout.VISIBLE) {
            sb.append(formatLine("부가세", surtaxValue.getText().toString()));
        }
        if (serviceFeeLayout.getVisibility() == RelativeLayout.VISIBLE) {
            sb.append(formatLine("봉사료", serviceFeeValue.getText().toString()));
        }
        if (taxFreeLayout.getVisibility() == RelativeLayout.VISIBLE) {
            sb.append(formatLine("면세금액", taxFreeValue.getText().toString()));
        }
        if (totalLayout.getVisibility() == RelativeLayout.VISIBLE) {
            sb.append(formatLine("합계", totalValue.getText().toString()));
        }
        if (pointLayout.getVisibility() == RelativeLayout.VISIBLE) {
            sb.append(formatLine("발생/가용/누적", pointSummaryValue.getText().toString()));
        }
        if (cardBalanceLayout.getVisibility() == RelativeLayout.VISIBLE) {
            sb.append(formatLine("카드잔액", cardBalanceValue.getText().toString()));
        }

        sb.append(separatorLine());
        sb.append(formatLine("승인번호", approvalNumber));
        if (purchaseCompanyLayout.getVisibility() == RelativeLayout.VISIBLE) {
            sb.append(formatLine("매입사명", purchaseCompanyValue.getText().toString()));
        }
        sb.append(formatLine("사업자 번호", businessNumberValue.getText().toString()));
        sb.append(formatLine("대표자명", representativeValue.getText().toString()));
        sb.append(formatLine("전화번호", phoneValue.getText().toString()));
        sb.append(formatLine("가맹점명", merchantNameValue.getText().toString()));
        sb.append(formatLine("가맹점번호", merchantNumberValue.getText().toString()));
        sb.append(formatLine("주소  ", addressValue.getText().toString()));
        sb.append(separatorLine());
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.error("onCreate");
        // The layout must be set before bindViews looks up its views.
        setContentView(R.layout.activity_recent_payment_receipt);

        // Read before bindViews, because bindViews ends with loadReceiptData, which queries with
        // this id.
        receiptId = getIntent().getIntExtra("receipt_id", 0);
        initNavigationbar(true, "영수증", null);
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the device list or the share chooser.
        attachCallbacks(this);
    }

    /**
     * Binds every view field and then loads the receipt. loadReceiptData writes to these fields,
     * so the order cannot be swapped.
     */
    private void bindViews() {
        resendButton = findViewById(R.id.resend_btn);
        printButton = findViewById(R.id.print_btn);
        shareButton = findViewById(R.id.share_btn);
        terminalValue = findViewById(R.id.terminal_tv);
        installmentValue = findViewById(R.id.installment_tv);
        identifierValue = findViewById(R.id.identifier_tv);
        transactionDateValue = findViewById(R.id.transaction_date_tv);
        amountValue = findViewById(R.id.amount_tv);
        surtaxValue = findViewById(R.id.surtax_tv);
        serviceFeeValue = findViewById(R.id.service_fee_tv);
        taxFreeValue = findViewById(R.id.taxfree_value);
        totalValue = findViewById(R.id.total_tv);
        approvalValue = findViewById(R.id.approval_tv);
        purchaseCompanyValue = findViewById(R.id.purchase_company_tv);
        businessNumberValue = findViewById(R.id.business_no_tv);
        representativeValue = findViewById(R.id.repstt_tv);
        phoneValue = findViewById(R.id.phone_number_tv);
        merchantNameValue = findViewById(R.id.merchant_name_tv);
        merchantNumberValue = findViewById(R.id.merchant_num_tv);
        maskedCardValue = findViewById(R.id.masked_card_tv);
        addressValue = findViewById(R.id.address_tv);
        titleText = findViewById(R.id.title_tv);
        identifierLabel = findViewById(R.id.identifier_title_tv);
        installmentLayout = findViewById(R.id.installment_layout);
        typeLabel = findViewById(R.id.type_tv);
        cardBalanceValue = findViewById(R.id.card_balance_tv);
        cardBalanceLayout = findViewById(R.id.card_balance_layout);
        purchaseCompanyLayout = findViewById(R.id.purchase_company_layout);
        cancelButton = findViewById(R.id.card_cancel_btn);
        receiptContainer = findViewById(R.id.receipt_ly);
        signatureLayout = findViewById(R.id.signature_ly);
        signatureImage = findViewById(R.id.signature_img);
        pointSummaryValue = findViewById(R.id.point_summary_tv);
        surtaxLayout = findViewById(R.id.surtax_layout);
        serviceFeeLayout = findViewById(R.id.service_fee_layout);
        totalLayout = findViewById(R.id.total_layout);
        pointLayout = findViewById(R.id.point_sum_layout);
        taxFreeLayout = findViewById(R.id.taxfree_layout);
        // A customer-receipt resend hides the resend button and shows the hint layout instead.
        if (getIntent().getBooleanExtra("isResendCustomerReceipt", false)) {
            resendButton.setVisibility(RelativeLayout.GONE);
            LinearLayout customerReceiptHintLayout =
                findViewById(R.id.customer_receipt_hint_layout);
            customerReceiptHintLayout.setVisibility(RelativeLayout.VISIBLE);
        }
        loadReceiptData();
    }

    private void onDeviceSelected(ActivityResult result) {
        // A cancelled or failed device selection is ignored, and the user stays on the receipt.
        if (result.getResultCode() == RESULT_OK) {
            startPrinterFlow();
        }
    }

    private static void closePrintDoneDialog(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Prints through ReceiptPrinter. First comes the buildReceiptText output, then the signature
     * if its row is visible, then blank lines and the special command. The completion dialog is
     * shown unconditionally after these calls return.
     */
    private void printReceiptEscPos() {
        BluetoothLink _blueTooth = new BluetoothLink(this);
        ReceiptPrinter printer = new ReceiptPrinter(this);
        printer.printText((byte) 0x30, (byte) 0x00, (byte) 0x30, 0, buildReceiptText(), false);
        printer.feedLines(1);

        if (signatureLayout.getVisibility() == RelativeLayout.VISIBLE) {
            printer.printText((byte) 0x30, (byte) 0x0, (byte) 0x30, 0, "서명\n", false);
            Bitmap bitmap = BitmapFactory.decodeFile(receipt.getSignPath());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // Expects a BMP beside the signature file, with the path taken by replacing "jpeg"
            // with "bmp". sendReceiptData writes its scaled signature to that same path.
            printer.printImage(new File(receipt.getSignPath().replace("jpeg", "bmp")), (byte) 0x31, 51, true);
            printer.feedLines(1);
        }

        // Three newlines plus a one-line feed advance the paper before sendSpecialCommand.
        printer.printText((byte) 0x30, (byte) 0x0, (byte) 0x30, 0, "\n\n\n", false);
        printer.feedLines(1);
        printer.sendSpecialCommand();
        LoadingDialog.cancelTopDialog();
        DialogUtils.showBlockingDialog(this, "영수증 출력이 완료되었습니다.", view -> closePrintDoneDialog(view));
    }

    private static void closeSuccessDialog(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Prints 32 dashes on the receipt station. A failure is only logged, so printReceipt goes on
     * with the next row.
     */
    public void printSeparator() {
        try {
            posPrinter.printNormal(0x02, "--------------------------------\n");
        } catch (JposException e) {
            Logger2.error(e);
        }
    }

    /**
     * Uses the same column math as formatLine but prints through JavaPOS. For example, "부가세" with
     * "100 원" gives labelSize 6 and valueSize 1, so the width is 25: 20 spaces and the 5-character
     * value fill 32 columns.
     */
    public void printLine(String label, String value) {
        int maxChars = 32;
        int labelSize = 0, valueSize = 0;

        try {
            for (int i = 0; i < label.length(); i++) {
                char k = label.charAt(i);
                if (Character.getType(k) == Character.OTHER_LETTER) {
                    labelSize += 2;
                } else {
                    labelSize += 1;
                }
            }
            for (int j = 0; j < value.length(); j++) {
                char value_ = value.charAt(j);
                if (Character.getType(value_) == Character.OTHER_LETTER) {
                    valueSize += 1;
                }
            }

            int cnt = maxChars - labelSize - valueSize;

            DebugLog.error("cnt => " + cnt);
            posPrinter.printNormal(0x02, String.format("%s%" + cnt + "s\n", label, value));
        } catch (JposException e) {
            Logger2.error(e);
        }
    }
}
