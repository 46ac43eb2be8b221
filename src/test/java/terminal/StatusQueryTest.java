package terminal;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CatTerminalServer;
import zalnoto.CatPacket;

/** One-shot TCP send to the CAT terminal (stand-in on a local port) and the first byte it answers. */
@RunWith(RobolectricTestRunner.class)
public class StatusQueryTest {
    private CatTerminalServer terminal;

    @Before
    public void startTerminal() throws Exception {
        terminal = new CatTerminalServer(0);
        terminal.start();
    }

    @After
    public void stopTerminal() throws Exception {
        terminal.stop();
    }

    /** CatTerminal.queryStatus, which sends the held request through a new StatusQuery. */
    private int query(byte[] request, int port) {
        CatTerminal cat = new CatTerminal();
        CatTerminal.terminalId = "127.0.0.1";
        CatTerminal.terminalNumber = port;
        CatTerminal.timeoutSeconds = 3;
        cat.requestBuffer = request;
        cat.requestLength = request == null ? 0 : request.length;
        return cat.queryStatus();
    }

    @Test
    public void terminalAcksAGoodFrameAndNaksABadOne() throws Exception {
        byte[] buf = new byte[64];
        byte[] frame = Arrays.copyOf(buf, new CatPacket().makeCheckRequest(buf));
        assertEquals(0, query(frame, terminal.getPort()));

        frame[frame.length - 1] ^= 0x01; // LRC no longer matches
        assertEquals(-5, query(frame, terminal.getPort()));
    }

    @Test
    public void nothingToSendAndNoTerminal() throws Exception {
        assertEquals(-11, query(null, terminal.getPort()));
        assertEquals(-11, query(new byte[]{0x02, 0x03}, 0));
        // port 1: nothing listens there, and being outside the ephemeral range, it can't be met by
        // the client's own source port as a closed ephemeral port sometimes is (a self-connect)
        assertEquals(-21, query(new byte[]{0x02, 0x03}, 1));
    }
}
