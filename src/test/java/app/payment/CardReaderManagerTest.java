package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dallario.activity.BaseBluetoothActivity;

import device.DiscoveredDevice;
import receiver.PairingReceiver;

import kr.co.welbenia.andagent.R;

/**
 * The dallario reader engine against a Bluetooth (SPP) card reader stand-in: connect, system info,
 * battery, the reader checks and key sync, the card read, and the VAN requests that follow.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String TID = "1234567890";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** PaymentCallback as CardReaderManager uses it (see the names in PaymentCallback). */
    static class Recorder implements PaymentCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        DiscoveredDevice found;

        public void onCancel() { events.add("disconnected"); }
        public void onData(int length, byte[] data) { events.add("connected"); }
        public void onRetry() { events.add("connectFail"); }
        public void onRequest(boolean ok, boolean fallback, String data, String message) {
            events.add("cardRead:" + ok + ":" + fallback + ":" + data + ":" + message);
        }
        public void onError(String text) { events.add("error:" + text); }
        public void onFinish() { events.add("timeout"); }
        public void onDiscoverComplete() { events.add("discoverComplete"); }
        public void onCoupon(DiscoveredDevice device) { found = device; events.add("found"); }
        public void onMembershipResult(boolean ok, String text) { events.add("systemInfo:" + ok + ":" + text); }
        public void onCardResult(boolean ok, String text) { events.add("keySync:" + ok + ":" + text); }
        public void onPointResult(boolean ok, String text) { events.add("mutualAuth:" + ok + ":" + text); }
        public void onCouponResult(boolean ok, String text) { events.add("integrity:" + ok + ":" + text); }
        public void onPointUsage(boolean ok, String text) { events.add("keyDownload:" + ok + ":" + text); }
    }

    private Application app;
    private CardReaderManager manager;
    private final Recorder recorder = new Recorder();
    private SppReaderFake reader;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        manager = CardReaderManager.getInstance(app);
        // The instance is process-wide; it listens on the context it was last given.
        manager.unregisterReceiver();
        manager.setContext(app);
        manager.registerReceiver();
        manager.clearState();
        manager.setUiCallback(recorder);
        CardReaderManager.setCatId(TID);
        CompanyInfo store = new CompanyInfo();
        store.setBizNo(TID);
        manager.setStore(store);
    }

    @After
    public void tearDown() {
        if (reader != null) {
            reader.close();
            manager.disconnect();
            idleFor(300);
        }
    }

    /** Pairs the reader stand-in with the socket the link will open, then connects as a screen does. */
    private void connect(String name) throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP);
        reader = new SppReaderFake(socket);
        manager.connect(ADDRESS, name);
        waitFor("connected");
    }

    private void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until an event starting with prefix arrives; returns it. */
    private String waitFor(String prefix) {
        long end = System.currentTimeMillis() + 5000;
        int seen = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : recorder.events) {
                if (e.startsWith(prefix)) {
                    recorder.events.remove(e);
                    return e;
                }
            }
            sleep(10);
        }
        fail("no " + prefix + " among " + recorder.events + (reader == null ? "" : ", reader got " + reader.received));
        return null;
    }

    private String lastFrame(String cmd) {
        String last = null;
        for (String frame : new ArrayList<>(reader.received)) {
            if (frame.startsWith(cmd + ":")) {
                last = frame.substring(cmd.length() + 1);
            }
        }
        return last;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ITRON", 0);
    }

    @Test
    public void connectsReadsSystemInfoAndBatteryThenSeesReaderGo() throws IOException {
        connect("KISBTR2000");
        assertTrue(manager.isDeviceConnected());
        assertEquals("KISBTR2000", prefs().getString("device_name", ""));

        // The picked reader's pairing request gets its PIN; another BTR device's is left alone.
        BluetoothDevice picked = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(picked).setName("KISBTR2000");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        shadowOf(other).setName("KISBTR2000");
        for (BluetoothDevice device : new BluetoothDevice[]{picked, other}) {
            new PairingReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        assertEquals("TR2000", new String(shadowOf(picked).getPin(), StandardCharsets.UTF_8));
        assertNull(shadowOf(other).getPin());

        manager.sendSystemInfo();
        // A success carries the engine's last error text, whatever it was: only the flag counts.
        waitFor("systemInfo:true");
        assertEquals("", lastFrame("31"));
        assertEquals(reader.serial, manager.getSerialNumber());
        assertEquals(reader.model, manager.getModelName());
        assertEquals(reader.version, manager.getFirmwareVersion());
        assertEquals(reader.dikn, manager.getSystemInfoDeviceName());

        List<String> levels = new CopyOnWriteArrayList<>();
        assertTrue(manager.requestBatteryLevel(levels::add));
        long end = System.currentTimeMillis() + 5000;
        while (levels.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertEquals("[085]", levels.toString());

        reader.close();
        waitFor("disconnected");
        assertFalse(manager.isDeviceConnected());
        reader = null;
    }

    @Test
    public void btr1000ReaderAnswersThroughThePrinterConnector() throws IOException {
        connect("KISBTR1000");
        assertTrue(manager.isDeviceConnected());
        manager.sendSystemInfo();
        waitFor("systemInfo:true");
        assertEquals(reader.serial, manager.getSerialNumber());

        reader.close();
        waitFor("disconnected");
        assertFalse(manager.isDeviceConnected());
        reader = null;
    }

    @Test
    public void readerThatRefusesTheLinkReportsConnectFailure() throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("KISBTR2000");
        // Robolectric's socket fails to connect once closed.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP);
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        manager.connect(ADDRESS, "KISBTR2000");
        waitFor("connectFail");
        assertFalse(manager.isDeviceConnected());
    }

    @Test
    public void keyDownloadSequenceRunsUpToTheVanRequest() throws IOException {
        connect("KISBTR2000");
        // The screen's chain: system info, mutual auth, integrity, key sync, key download.
        manager.sendSystemInfo();
        waitFor("systemInfo:true");
        manager.sendMutualF1();
        waitFor("mutualAuth:true");
        assertTrue(lastFrame("A0").startsWith("F3"));
        manager.sendIntegrityCheck();
        waitFor("integrity:true");
        manager.sendInitialKeySync();
        assertEquals("keySync:true:", waitFor("keySync"));
        assertEquals("1" + TID, lastFrame("6A"));
        assertEquals(reader.deviceId, manager.getDeviceId());
        assertEquals(reader.deviceId, prefs().getString(reader.serial + "_DeviceID", ""));

        // The key download request rests on the spec's emptied literals: building it throws.
        assertThrows(IllegalCharsetNameException.class, () -> manager.requestKeyDownload());

        // What a VAN answer would start: the key injection into the reader.
        String encKey = SppReaderFake.pad("ENCKEY", 256);
        manager.sendKeyDownloadCommand(false, reader.dikn, "000001", encKey, "261231", "001");
        assertEquals("keyDownload:true:암호화 키 주입 성공", waitFor("keyDownload"));
        assertEquals("109" + TID + reader.dikn + "000001" + encKey + "261231001", lastFrame("6B"));
        assertEquals("yes", prefs().getString(reader.serial + "_InitialKey", ""));
        assertEquals(TID, prefs().getString("DEFAULT_READER_TID", ""));

        reader.answers.put(0x6B, data -> new byte[]{(byte) 0xF5});
        manager.sendKeyDownloadCommand(true, reader.dikn, "000001", encKey, "261231", "001");
        assertEquals("keyDownload:false:암호화 키 주입 실패 [F5]", waitFor("keyDownload"));
        assertTrue(lastFrame("6B").startsWith("209" + TID));
        assertEquals("no", prefs().getString(reader.serial + "_InitialKey", ""));
    }

    @Test
    public void readerChecksRejectAFailedAuthenticationAndRefreshAnExpiringKey() throws IOException {
        connect("KISBTR2000");
        manager.sendSystemInfo();
        waitFor("systemInfo:true");

        // The reader does not accept the app's F3 proof.
        reader.answers.put(0xA0, data -> new String(data).startsWith("F3")
                ? SppReaderFake.ok("F31") : reader.reply(0xA0, data));
        manager.sendMutualF1();
        assertEquals("mutualAuth:false:상호 인증 실패(MUTUAL F3)", waitFor("mutualAuth"));
        // Without mutual auth no integrity check is sent.
        manager.sendIntegrityCheck();
        idleFor(300);
        assertEquals(null, lastFrame("A1"));

        reader.answers.remove(0xA0);
        manager.sendMutualF1();
        waitFor("mutualAuth:true");
        reader.answers.put(0xA1, data -> new byte[]{(byte) 0xFD});
        manager.sendIntegrityCheck();
        assertEquals("integrity:false:암호화 키 무결성 검증 실패\n(0xFD)", waitFor("integrity"));

        // A PMK that expires within a week makes a passed check refresh the key.
        reader.answers.remove(0xA1);
        String soon = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        prefs().edit().putString(reader.serial + "_PMKDATE", soon).commit();
        manager.sendIntegrityCheck();
        assertEquals("keySync:true:", waitFor("keySync"));
        assertEquals("2" + TID, lastFrame("6A"));
    }

    @Test
    public void cardReadRunsUpToTheVanRequest() throws IOException {
        connect("KISBTR2000");
        manager.sendSystemInfo();
        waitFor("systemInfo:true");
        manager.payCard(1000, 0, 4);
        String read = waitFor("cardRead");
        assertTrue(read, read.startsWith("cardRead:true:false:" + reader.cardInfo));
        String request = lastFrame("6C");
        assertEquals(39, request.length());
        assertEquals("000000001004" + TID + "0", request.substring(16));
        assertTrue(manager.isDeviceReady());
        assertEquals(TID, prefs().getString("DEFAULT_READER_TID", ""));
        assertEquals("1", prefs().getString(reader.serial + "_COUNTER", ""));

        String cardData = read.split(":")[3];
        // The approval request rests on the spec's emptied literals: building it throws.
        assertThrows(IllegalCharsetNameException.class, () -> manager.requestCardPayment(false, cardData, 0, 1000, 0, 4));
    }

    @Test
    public void cardReadFailuresReachTheScreen() throws IOException {
        connect("KISBTR2000");

        reader.answers.put(0x6C, data -> new byte[]{(byte) 0xF2}); // -14
        manager.requestCardRead(1000, 0, 0);
        assertEquals("cardRead:false:false:null:카드가 존재하지 않습니다", waitFor("cardRead"));
        assertFalse(manager.isDeviceReady());
        assertTrue(lastFrame("6C").endsWith(TID + "1"));

        reader.answers.remove(0x6C);
        reader.cardInfo = "IC0C";
        manager.payCard(1000, 0, 0);
        assertEquals("cardRead:false:false:null:은련카드는 지원하지 않습니다.", waitFor("cardRead"));

        reader.cardInfo = "IC0V";
        reader.answers.put(0x6C, data -> {
            byte[] ok = reader.reply(0x6C, data);
            ok[176] = '9'; // chip length 9xxx: more than the frame holds
            return ok;
        });
        manager.payCard(1000, 0, 0);
        assertEquals("cardRead:false:false:null:비정상 응답 패킷", waitFor("cardRead"));

        // Chip unreadable: the reader is told to fall back to the swipe.
        reader.answers.put(0x6C, data -> new byte[]{(byte) 0xCF}); // -49
        manager.payCard(1000, 0, 0);
        long end = System.currentTimeMillis() + 5000;
        while (lastFrame("6E") == null && System.currentTimeMillis() < end) {
            idleFor(20);
        }
        assertEquals("15" + SppReaderFake.pad("DISPLAY_MESSAGE", 64), lastFrame("6E"));

        // A reader without keys answers -47: the engine asks for the system info again.
        reader.answers.put(0x6C, data -> new byte[]{(byte) 0xD1}); // -47
        manager.payCard(1000, 0, 0);
        waitFor("systemInfo:true");
    }

    /** A screen of the engine's kind: the card prompt is shown only on one. */
    public static class ReaderScreen extends BaseBluetoothActivity {
    }

    @Test
    public void cardPromptStopsTheReaderWhenCancelledAndReportsATimeout() throws IOException {
        BaseBluetoothActivity screen = Robolectric.buildActivity(ReaderScreen.class).setup().get();
        manager.setContext(screen);
        connect("KISBTR2000");
        reader.answers.put(0x6C, data -> null); // no card is presented

        manager.payCard(1000, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogHelper.dialog.getDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals("error:종료키 입력", waitFor("error"));
        long end = System.currentTimeMillis() + 5000;
        while (!reader.received.contains("EOT:") && System.currentTimeMillis() < end) {
            idleFor(20);
        }
        assertTrue(reader.received.toString(), reader.received.contains("EOT:"));

        manager.payCard(1000, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor("timeout");
    }

    @Test
    public void discoveryEventsReachTheUiCallback() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("KISBTR-0001");
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("KISBTR-0001", recorder.found.getName());
        assertEquals(ADDRESS, recorder.found.getAddress());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("discoverComplete", recorder.events.get(recorder.events.size() - 1));
    }
}
