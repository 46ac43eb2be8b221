package terminal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CatTerminalServer;
import zalnoto.CatPacket;

/** CAT terminal over TCP (CatTerminal / CatSocket) against a terminal on a local port. */
@RunWith(RobolectricTestRunner.class)
public class CatTerminalTest {
    private CatTerminalServer terminal;
    private CatTerminal cat;

    @Before
    public void startTerminal() throws Exception {
        terminal = new CatTerminalServer(0);
        terminal.start();
        cat = new CatTerminal();
        CatTerminal.terminalId = "127.0.0.1";
        CatTerminal.terminalNumber = terminal.getPort();
        CatTerminal.timeoutSeconds = 5;
    }

    @After
    public void stopTerminal() throws Exception {
        terminal.stop();
    }

    /**
     * Runs one terminal request the way TcpIpCatController does: a timer suspends the socket if
     * the terminal never finishes, and stop() clears the worker once the result is taken.
     */
    private int call(java.util.function.IntSupplier request) {
        final boolean[] done = {false};
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(8000);
                if (!done[0]) cat.setSuspended(false);
            } catch (Exception ignored) {
            }
        });
        timer.setDaemon(true);
        timer.start();
        int result = request.getAsInt();
        done[0] = true;
        return result;
    }

    private static byte[] approvalRequest() {
        CatPacket request = new CatPacket();
        request.command = "D1";
        request.segment02 = "00";
        request.segment03 = "1004";
        byte[] buf = new byte[2048];
        return Arrays.copyOf(buf, request.makeRequest(buf));
    }

    @Test(timeout = 20000)
    public void approvalCheckAndInfoAreAnswered() {
        byte[] request = approvalRequest();
        cat.requestBuffer = request;
        cat.requestLength = request.length;
        assertEquals(0, call(() -> cat.requestApproval(null)));
        CatPacket reply = new CatPacket();
        reply.command = "D1";
        assertEquals(0, reply.parseResponse(Arrays.copyOf(cat.responseBuffer, cat.responseLength), cat.responseLength));
        assertEquals("D1", reply.field1);
        assertEquals("1004", reply.field3);
        assertEquals("0000", reply.field30);
        cat.stop();

        assertEquals(0, call(cat::checkTerminal));
        assertEquals(0x02, cat.responseBuffer[0]);
        assertEquals((byte) 0xCF, cat.responseBuffer[1]);
        cat.stop();

        assertEquals(0, call(cat::getTerminalInfo));
        reply.reset();
        reply.command = "CQ";
        reply.parseResponse(Arrays.copyOf(cat.responseBuffer, cat.responseLength), cat.responseLength);
        assertEquals("CQ", reply.field1);
        assertEquals("0000", reply.field30);
    }

    /**
     * A terminal whose answer fails the LRC check: each bad answer is refused with NAK x5 and sent
     * again, goodAfter NAKs later it comes right. Returns what the app sent after each answer.
     */
    private static Thread noisyTerminal(ServerSocket server, byte[] answer, int goodAfter, List<String> heard) {
        byte[] bad = answer.clone();
        bad[bad.length - 1] ^= 0x01;
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int b;
                boolean etx = false;
                while ((b = in.read()) >= 0) {
                    request.write(b);
                    if (etx) break;
                    etx = b == 0x03;
                }
                int naks = 0;
                out.write(goodAfter == 0 ? answer : bad);
                while (true) {
                    byte[] reply = new byte[5];
                    new DataInputStream(in).readFully(reply);
                    heard.add(String.format("%02X", reply[0]));
                    if (reply[0] != 0x15) break;
                    naks++;
                    out.write(naks >= goodAfter ? answer : bad);
                }
            } catch (Exception ignored) {
            }
        });
        t.start();
        return t;
    }

    @Test(timeout = 20000)
    public void answerWithBadLrcIsRefusedAndRetriedThreeTimes() throws Exception {
        byte[] request = approvalRequest();
        byte[] answer = CatTerminalServer.answer(request);

        List<String> heard = new ArrayList<>();
        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = noisyTerminal(server, answer, 1, heard);
            CatTerminal.terminalNumber = server.getLocalPort();
            cat.requestBuffer = request;
            cat.requestLength = request.length;
            assertEquals(0, call(() -> cat.requestApproval(null)));
            t.join(5000);
        }
        assertEquals(Arrays.asList("15", "06"), heard); // one NAK, then ACK for the good answer
        assertEquals(answer.length - 5, cat.responseLength);
        cat.stop();

        heard.clear();
        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = noisyTerminal(server, answer, 99, heard);
            CatTerminal.terminalNumber = server.getLocalPort();
            request = approvalRequest(); // stop() wiped the sent buffer
            cat.requestBuffer = request;
            cat.requestLength = request.length;
            assertEquals(-20, call(() -> cat.requestApproval(null)));
            t.join(5000);
        }
        assertEquals(Arrays.asList("15", "15", "15", "10"), heard);
        assertEquals("LRC 체크 오류\n 확인요망", CatTerminal.describeResult(-20));
    }

    @Test(timeout = 20000)
    public void requestChecksAndNoTerminal() throws Exception {
        byte[] request = approvalRequest();
        cat.requestBuffer = request;
        cat.requestLength = 0;
        assertEquals(-11, cat.requestApproval(null));
        cat.requestLength = request.length;
        CatTerminal.terminalNumber = 0;
        assertEquals(-11, cat.requestApproval(null));
        CatTerminal.terminalId = "";
        assertEquals(-11, cat.checkTerminal());

        CatTerminal.terminalId = "127.0.0.1";
        // A port held by a socket that is bound but not listening refuses connections, and no
        // other socket can take it meanwhile, as a freshly closed port could.
        try (Socket held = new Socket()) {
            held.bind(new InetSocketAddress("127.0.0.1", 0));
            CatTerminal.terminalNumber = held.getLocalPort();
            assertEquals(-21, call(() -> cat.requestApproval(null)));
        }
        assertEquals("거래 실패. 통신오류[Connect].", CatTerminal.describeResult(-21));
    }
}
