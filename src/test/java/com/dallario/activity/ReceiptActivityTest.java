package com.dallario.activity;

import static com.dallario.activity.DallarioStore.clickDialogButton;
import static com.dallario.activity.DallarioStore.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import app.payment.CardReaderManager;
import app.receipt.Receipt;
import io.realm.Realm;
import kis.app.PrefsUtils;
import kr.co.welbenia.andagent.R;

/** A stored card receipt shown, then printed on the Bluetooth (SPP) printer picked for it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {
    private static final String PRINTER = "00:11:22:33:44:66";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void storedCardReceiptIsShownAndPrintedOnThePrinterPickedForIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DallarioStore.seed();
        Receipt receipt = new Receipt();
        receipt.setReceiptId(5);
        receipt.setTradeType("신용카드 승인");
        receipt.setCardKind("비씨카드/비씨");
        receipt.setCardNo("4579-73**-****-****");
        receipt.setInstallment("일시불");
        receipt.setAmount(9091);
        receipt.setTax(909);
        receipt.setTotalAmount(10000);
        receipt.setApprovalNo("12345678");
        receipt.setTranDate("261217");
        receipt.setTranDateWithTime("2026/12/17 10:00:00");
        receipt.setBizName("테스트상점");
        receipt.setBizNo("1234567890");
        receipt.setCompanyNo(DallarioStore.COMPANY_NO);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(receipt);
        realm.commitTransaction();

        // A paired SPP receipt printer; the app has no printer set up yet.
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
        shadowOf(printer).setName("SPP-R200II");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SPP);
        InputStream paper = shadowOf(socket).getOutputStreamSink();

        Intent intent = new Intent(app, ReceiptActivity.class);
        intent.putExtra("receipt_id", 5);
        ReceiptActivity screen = Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();
        assertEquals("신용카드 승인", text(screen, R.id.tv_receipt_title));
        assertEquals("비씨", text(screen, R.id.tv_dealer_name));
        assertEquals("4579-73**-****-****", text(screen, R.id.tv_card_number));
        assertEquals("9,091 원", text(screen, R.id.tv_amount));
        assertEquals("909 원", text(screen, R.id.tv_surtax));
        assertEquals("10,000 원", text(screen, R.id.tv_total_amount));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_cancel).getVisibility());

        // Printing without a printer opens the device list in printer mode.
        screen.findViewById(R.id.layout_print).performClick();
        assertEquals("영수증을 출력하시겠습니까?", dialogMessage());
        clickDialogButton("확인");
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(1, pick.intent.getIntExtra("printer", 0));

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
        ListView paired = list.findViewById(R.id.ll_paired_devices);
        assertEquals(1, paired.getAdapter().getCount());
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertEquals("프린터 등록 완료", dialogMessage());
        clickDialogButton("확인");
        assertTrue(list.isFinishing());
        assertEquals("SPP-R200II", PrefsUtils.getString2(app, "printer_logical", ""));
        assertEquals(PRINTER, PrefsUtils.getString2(app, "printer_address", ""));

        // Back on the receipt, the registered printer prints it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("영수증 출력이 완료되었습니다.", dialogMessage());

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        while (paper.available() > 0) {
            printed.write(paper.read());
        }
        String out = new String(printed.toByteArray(), Charset.forName("EUC-KR"));
        assertTrue(out, out.startsWith("\u001b@신용카드 승인\n"));
        assertTrue(out, out.contains("4579-73**-****-****"));
        assertTrue(out, out.contains("10,000 원"));
        assertTrue(out, out.contains("12345678"));
    }

    /** A barcode-paid card receipt over 50,000 won, cancelled with the reader connected, asks for one signature. */
    @Test
    public void barcodePaidCardReceiptCancelStartsOneFlow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DallarioStore.seed();
        Receipt receipt = new Receipt();
        receipt.setReceiptId(6);
        receipt.setTradeType("신용카드 승인");
        receipt.setPaymentType("OTC");
        receipt.setCardKind("비씨카드/비씨");
        receipt.setCardNo("4579-73**-****-****");
        receipt.setAmount(54546);
        receipt.setTax(5454);
        receipt.setApprovalNo("12345679");
        receipt.setTranDate("261217");
        receipt.setCompanyNo(DallarioStore.COMPANY_NO);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(receipt);
        realm.commitTransaction();

        CardReaderManager manager = CardReaderManager.getInstance(app);
        manager.unregisterReceiver();
        manager.setContext(app);
        manager.registerReceiver();
        manager.clearState();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("KISBTR-0001");
        BtReaderStandIn reader = new BtReaderStandIn(device.createRfcommSocketToServiceRecord(SPP));
        manager.connect("00:11:22:33:44:55", "KISBTR-0001");
        try {
            long end = System.currentTimeMillis() + 8000;
            while (!manager.isDeviceConnected() && System.currentTimeMillis() < end) {
                DallarioStore.idle();
                Thread.sleep(10);
            }
            ReceiptActivity screen = Robolectric.buildActivity(ReceiptActivity.class,
                    new Intent(app, ReceiptActivity.class).putExtra("receipt_id", 6)).setup().get();
            screen.findViewById(R.id.btn_cancel).performClick();
            clickDialogButton("확인");
            DallarioStore.idle();
            assertEquals(SignPadActivity.class, DallarioStore.startedClass(screen));
            assertNull(DallarioStore.startedClass(screen));
        } finally {
            reader.close();
            manager.disconnect();
            long end = System.currentTimeMillis() + 8000;
            while (manager.isDeviceConnected() && System.currentTimeMillis() < end) {
                DallarioStore.idle();
                Thread.sleep(10);
            }
        }
    }

    private static ReceiptActivity cancelRequest(Bundle payment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class).putExtra("isAppToApp", true);
        if (payment != null) {
            intent.putExtra("RECEIVE_PAYMENT_DATA", payment);
        }
        return Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();
    }

    @Test
    public void appToAppCancelOfAnUnstoredCardPaymentRegeneratesItsReceiptOrEndsTheRequest() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        DallarioStore.seed();

        // An 8-digit approval date: the regenerated receipt keeps it as yyMMdd and is shown.
        Bundle payment = new Bundle();
        payment.putString("type", "card");
        payment.putString("approvalNo", "12345678");
        payment.putString("approvalDate", "20261217");
        payment.putInt("amount", 11000);
        ReceiptActivity screen = cancelRequest(payment);
        assertNull(dialogMessage());
        assertEquals("11,000 원", text(screen, R.id.tv_total_amount));
        assertEquals("261217", Realm.getDefaultInstance().where(Receipt.class).equalTo("approval_no", "12345678")
                .findFirst().getTranDate());

        // A cancel type that can't be regenerated ends in its dialog (was a crash).
        payment.putString("type", "gift");
        payment.putString("approvalNo", "99");
        cancelRequest(payment);
        assertEquals("앱에 저장되지 않은 거래건에 대한 취소요청입니다\ncancelType 인자가 제대로 설정되었는지 확인하세요.", dialogMessage());

        // Without the payment data the screen just closes (was a crash).
        assertTrue(cancelRequest(null).isFinishing());
    }
}
