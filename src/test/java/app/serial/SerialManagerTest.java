package app.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.card.session.CardReaderBase;
import app.data.PosPacket;
import app.posdevice.PosDevice;
import app.poslistener.PosCallbacks;

/** The POS terminal's built-in reader (stand-in PosDevice) on channel 0 of SerialManager. */
@RunWith(RobolectricTestRunner.class)
public class SerialManagerTest {
    private final SerialManager serial = SerialManager.getInstance(RuntimeEnvironment.getApplication(), 0);
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private final CountDownLatch received = new CountDownLatch(1);

    private void listen() {
        serial.setCallback(new SerialManager.Callback() {
            @Override
            public void onReceived(byte[] recv, int length) {
                frames.add(Arrays.copyOf(recv, length));
                received.countDown();
            }

            @Override
            public void onError(int code) {
                errors.add(code);
            }
        });
    }

    @After
    public void close() {
        serial.closePort0();
        serial.setCallback(null);
    }

    @Test
    public void deviceInformationIsReadFromThePosReader() throws Exception {
        assertTrue(serial.openPos());
        listen();
        PosPacket request = new PosPacket();
        request.messageType = 0x31;
        serial.writePos(request.buildCommand(), 5);

        assertTrue(received.await(5, TimeUnit.SECONDS));
        assertEquals(1, frames.size()); // the leading ACK is not a frame
        byte[] frame = frames.get(0);
        byte lrc = 0;
        for (int i = 0; i < frame.length - 1; i++) lrc ^= frame[i];
        assertEquals("LRC = XOR of every byte before it, STX included", lrc, frame[frame.length - 1]);
        PosPacket reply = new PosPacket();
        reply.parseResponse(frames.get(0));
        assertEquals("31", reply.commandCode);
        assertEquals("0", reply.resultCode);
        assertEquals("SI00000001", reply.itemName);
        assertEquals("SIK0000000000001", reply.approvalNo);
        assertEquals("POS-STANDIN", reply.issuerCode);
        assertEquals("0100", reply.cardKind);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void replyArrivingInPiecesIsJoinedIntoOneFrame() throws Exception {
        byte[] frame = new byte[47];
        frame[0] = 0x02;
        frame[1] = 0x31;
        frame[2] = 0x00;
        frame[3] = 0x42; // 42 data bytes (BCD)
        Arrays.fill(frame, 4, 46, (byte) 'A');
        // a reader whose answer comes as ACK + start, the rest of the header, then the data
        serial.posDevice = new PosDevice() {
            @Override
            public void send(byte[] request, PosCallbacks.PosDataListener listener) {
                listener.onDataReceived(new byte[]{0x06, 0x02, 0x31});
                listener.onDataReceived(Arrays.copyOfRange(frame, 2, 10));
                listener.onDataReceived(Arrays.copyOfRange(frame, 10, 47));
            }
        };
        assertTrue(serial.openPos());
        listen();
        serial.writePos(new byte[]{0x02, 0x31, 0x00, 0x00, 0x33}, 5);

        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void unansweredRequestTimesOutAsErrorThree() throws Exception {
        assertTrue(serial.openPos());
        listen();
        CardReaderBase.clearPendingFlags();
        PosPacket stop = new PosPacket();
        stop.messageType = 0x21; // "!!" has no STX: the device does not answer it
        serial.writePos(stop.buildCommand(), 2);

        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(errors.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(3), errors);
        assertTrue(frames.isEmpty());
    }
}
