package app.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.card.session.PosReaderPresenter;
import app.card.session.ReaderFlowController;
import app.card.session.SerialReader;
import app.card.session.UsbReaderController;
import app.data.PosPacket;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;
import standin.CatTerminalServer;
import zalnoto.CatPacket;

/** The payment engine: the reader it builds for the configured connection, and a CAT approval over TCP. */
@RunWith(RobolectricTestRunner.class)
public class PaymentHelperTest {
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private CatPacket catResult;

    private final PaymentHelper.PaymentCallback listener = new PaymentHelper.PaymentCallback() {
        @Override
        public void onServerError(int errorCode, String errorMessage) {
            events.add("server " + errorCode);
        }

        @Override
        public void onReaderError(String errorCode, String errorMessage) {
            events.add("reader " + errorCode);
        }

        @Override
        public void onApprovalResult(WelbeniaSpec resSpec) {
            events.add("approval");
        }

        @Override
        public void onCatResult(CatPacket resData) {
            catResult = resData;
            events.add("cat");
        }

        @Override
        public void onCatError(String errorCode, String errorMessage) {
            events.add("cat error " + errorCode + " " + errorMessage);
        }

        @Override
        public void onSignError(String errorCode, String errorMessage) {
            events.add("sign " + errorCode);
        }

        @Override
        public void onDeviceInfo(PosPacket resData) {
            events.add("info");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A main reader as a passed integrity check saves it, attached over connectType. */
    private void passedReader(int connectType) {
        PosPacket p = new PosPacket();
        p.itemName = "RD00000001";
        p.issuerCode = "RD-FAKE";
        p.count = connectType;
        p.pageIndex = 0x1FC9;
        p.pageSize = 0x0083;
        p.uniqueKey = "USBSN01";
        p.sequenceNo = "/dev/bus/usb/001/007";
        p.bankName = "/dev/ttyS1";
        p.timeout = 115200;
        Util.setIntegrityResult(activity, true, p, 0);
    }

    @Test
    public void readerIsBuiltForTheConnectionType() {
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/007", 0x1FC9, 0x0083, 0, 0, 0,
                "maker", "reader", "1.0", new UsbConfiguration[0], "USBSN01", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "USBSN01";
                    }
                });
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        passedReader(0);
        assertNull("a USB reader counts only while it is attached", new PaymentHelper(activity, listener).reader);
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        assertTrue(new PaymentHelper(activity, listener).reader instanceof UsbReaderController);
        shadowOf(usbManager).removeUsbDevice(usb);

        passedReader(2);
        assertTrue(new PaymentHelper(activity, listener).reader instanceof SerialReader);
        passedReader(4);
        assertTrue(new PaymentHelper(activity, listener).reader instanceof PosReaderPresenter);
        passedReader(1);
        assertTrue(new PaymentHelper(activity, listener).reader instanceof ReaderFlowController);
    }

    private PaymentHelper catPayment(int port) {
        PaymentHelper helper = new PaymentHelper(activity, listener);
        helper.data.tranCode = "D1";
        helper.data.amount = "1004";
        helper.data.vatAmount = "91";
        helper.data.svcAmount = "0";
        helper.data.installment = "00";
        helper.data.catVanCode1 = "127.0.0.1";
        helper.data.timeoutMs = port;
        return helper;
    }

    private void runUntilEvent() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void catApprovalOverTcpReturnsTheTerminalsAnswerOrConnectError() throws Exception {
        CatTerminalServer terminal = new CatTerminalServer(0);
        terminal.start();
        int port = terminal.getPort();
        try {
            assertEquals(0, catPayment(port).catApproval(false, 3));
            runUntilEvent();

            assertEquals(List.of("cat"), events);
            assertEquals("A0", catResult.header);
            assertEquals("D1", catResult.field1);
            assertEquals("1004", catResult.field5);
            assertEquals("0000", catResult.field30);
        } finally {
            terminal.stop();
        }

        // no terminal listening on a port held by a socket that is bound but not listening: the
        // connect fails (-21)
        events.clear();
        try (Socket held = new Socket()) {
            held.bind(new InetSocketAddress("127.0.0.1", 0));
            assertEquals(0, catPayment(held.getLocalPort()).catApproval(false, 3));
            runUntilEvent();
        }
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("cat error -21 "));
    }
}
