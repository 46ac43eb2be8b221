package com.dallario.activity;

import static com.dallario.activity.DallarioStore.dialogMessage;
import static com.dallario.activity.DallarioStore.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.IllegalCharsetNameException;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.payment.CardReaderManager;
import kr.co.welbenia.andagent.R;

/** A card payment: amount, the Bluetooth reader's card read, then the VAN approval request. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Application app;
    private CardReaderManager manager;
    private BtReaderStandIn reader;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        System.setProperty("van.host", "127.0.0.1");
        DallarioStore.seed();
        // One engine per process; each Robolectric test has a new Application to put it on.
        manager = CardReaderManager.getInstance(app);
        manager.unregisterReceiver();
        manager.setContext(app);
        manager.registerReceiver();
        manager.clearState();
    }

    @After
    public void tearDown() {
        if (reader != null) {
            reader.close();
            manager.disconnect();
            waitFor(() -> !manager.isDeviceConnected());
        }
    }

    /** Connects the reader stand-in as the settings screen does, then opens the payment screen. */
    private CardPaymentActivity openWithReader() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("KISBTR-0001");
        reader = new BtReaderStandIn(device.createRfcommSocketToServiceRecord(SPP));
        manager.connect(ADDRESS, "KISBTR-0001");
        waitFor(manager::isDeviceConnected);
        return open();
    }

    /**
     * The installment spinner's listener selects its own position again; on each layout pass
     * Robolectric fires it anew until the stack overflows (a device does not). The screen is
     * therefore created and resumed without the window layout of visible(); nothing else changes.
     */
    private static CardPaymentActivity open() {
        return Robolectric.buildActivity(CardPaymentActivity.class).create().start().resume().get();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void cardPaymentRunsTheReaderChainToTheVanRequest() throws Exception {
        CardPaymentActivity screen = openWithReader();
        assertEquals("테스트상점", ((TextView) screen.findViewById(R.id.storeNameText)).getText().toString());
        TextView total = screen.findViewById(R.id.totalEdit);
        total.setText("50000");
        // VAT included: 50,000 holds 4,545 of VAT; 50,000 needs no signature.
        assertEquals("50,000", total.getText().toString());
        assertEquals("4,545", ((TextView) screen.findViewById(R.id.serviceFeeText)).getText().toString());
        assertEquals("50,000", ((TextView) screen.findViewById(R.id.payableAmountText)).getText().toString());

        // The reader reads the card; the approval request built from the read rests on the spec's
        // emptied literals, and building it throws on the main thread.
        screen.findViewById(R.id.payButton).performClick();
        assertThrows(IllegalCharsetNameException.class, () -> waitFor(() -> false));
        String request = reader.last("6C");
        assertEquals("000000050000", request.substring(16, 28));
        assertEquals("0", request.substring(38)); // card payment
    }

    @Test
    public void payButtonChecksReaderAndAmountShowsACardReadFailureAndAsksASignatureOver50000() throws Exception {
        // No reader connected: the screen offers to connect.
        CardPaymentActivity alone = open();
        ((TextView) alone.findViewById(R.id.totalEdit)).setText("1000");
        alone.findViewById(R.id.payButton).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        assertEquals("리더기와 연결이 되지 않았습니다.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        CardPaymentActivity screen = openWithReader();
        screen.findViewById(R.id.payButton).performClick();
        assertEquals("금액을 설정해주세요", dialogMessage());
        assertNull(reader.last("6C"));

        // The reader finds no card (status 0xF2): its message is shown, the result code kept.
        reader.failStatus = 0xF2;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the button takes one click a second
        ((TextView) screen.findViewById(R.id.totalEdit)).setText("50000");
        screen.findViewById(R.id.payButton).performClick();
        waitFor(() -> dialogMessage() != null && dialogMessage().contains("카드가 존재하지 않습니다"));
        assertEquals("카드가 존재하지 않습니다\n[77F2]", dialogMessage());
        assertTrue(reader.last("6C").startsWith("15"));

        // Over 50,000 a signature is taken first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((TextView) screen.findViewById(R.id.totalEdit)).setText("60000");
        screen.findViewById(R.id.payButton).performClick();
        Intent sign = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SignPadActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals(60000, sign.getIntExtra("money", 0));
    }

    /** With no stored user or merchant the screen opens and asks to re-register instead of crashing. */
    @Test
    public void screenWithoutStoredMerchantShowsTheNoStoredInfoDialog() {
        DallarioStore.clear();
        CardPaymentActivity screen = open();
        assertEquals("저장된 사용자 정보 또는 가맹점 정보가 없습니다.\n설정에서 앱 초기화 후 가맹점을 다시 등록해 주세요.",
                dialogMessage());
        DallarioStore.clickDialogButton("확인");
        assertTrue(screen.isFinishing());
    }
}
