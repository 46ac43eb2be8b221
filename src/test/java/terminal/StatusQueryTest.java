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

/** One-shot TCP send to the CAT terminal (stand-in on a local port) and the answer it reports. */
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

    private StatusQuery query(byte[] request, int port) {
        StatusQuery q = new StatusQuery();
        q.terminalId = "127.0.0.1";
        q.terminalNumber = port;
        q.timeoutSeconds = 3;
        q.requestBuffer = request;
        q.requestLength = request == null ? 0 : request.length;
        q.run();
        return q;
    }

    @Test
    public void terminalAcksAGoodFrameAndNaksABadOne() throws Exception {
        byte[] buf = new byte[64];
        byte[] frame = Arrays.copyOf(buf, new CatPacket().makeCheckRequest(buf));
        assertEquals(0, query(frame, terminal.getPort()).result);

        frame[frame.length - 1] ^= 0x01; // LRC no longer matches
        assertEquals(-5, query(frame, terminal.getPort()).result);
    }

    @Test
    public void nothingToSendAndNoTerminal() throws Exception {
        assertEquals(-11, query(null, terminal.getPort()).result);
        int port = terminal.getPort();
        terminal.stop();
        assertEquals(-21, query(new byte[]{0x02, 0x03}, port).result);
    }
}
