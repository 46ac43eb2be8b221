package kr.co.welbenia.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * VanClient: input checks, result messages, and a signed approval request sent to a VAN server
 * on this machine (van.host = 127.0.0.1, the port the client is given).
 */
@RunWith(RobolectricTestRunner.class)
public class VanClientTest {
    private static final String KEY = "000000";

    @Before
    public void redirectVan() {
        System.setProperty(NetworkTask.HOST_PROPERTY, "127.0.0.1");
    }

    private VanClient client(int commandCode, byte[] request, int port) {
        VanClient c = new VanClient(RuntimeEnvironment.getApplication());
        c.host = "van.invalid"; // replaced by van.host
        c.port = port;
        c.commandCode = commandCode;
        c.protocol = Define.SPEC_CRYPT_SEED;
        c.merchantKey = KEY;
        c.requestData = request;
        c.requestLength = request.length;
        return c;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A VAN server that reads one request of the given size and answers with reply. */
    private static Thread serve(ServerSocket server, int requestSize, byte[] reply, AtomicReference<byte[]> received) {
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                byte[] in = new byte[requestSize];
                new DataInputStream(s.getInputStream()).readFully(in);
                received.set(in);
                OutputStream out = s.getOutputStream();
                out.write(reply);
                out.flush();
                s.getInputStream().read();
            } catch (Exception ignored) {
            }
        });
        t.start();
        return t;
    }

    @Test
    public void signedApprovalIsEncryptedSentAndAnswered() throws Exception {
        byte[] request = new byte[300];
        Arrays.fill(request, (byte) '0');
        byte[] sign = "SIGNATURE".getBytes(StandardCharsets.US_ASCII);
        byte[] replyText = "APPROVED 0000".getBytes(StandardCharsets.US_ASCII);
        byte[] reply = new byte[64];
        int replyLength = new CipherHelper().encrypt(Define.SPEC_CRYPT_SEED, KEY, replyText, replyText.length, 0, reply);

        AtomicReference<byte[]> received = new AtomicReference<>();
        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = serve(server, 304 + sign.length, Arrays.copyOf(reply, replyLength), received);
            VanClient c = client(0, request, server.getLocalPort());
            c.signMode = Define.SIGN_TYPE_BITMAP;
            c.encryptedData = sign;
            c.encryptedLength = sign.length;

            assertEquals(0, c.execute());
            t.join(5000);
            assertArrayEquals(replyText, c.responseData);
            assertEquals(replyText.length, c.responseLength);
        }

        // the server got the encrypted request, marked "SN" (signed) at 285, then the signature
        byte[] got = received.get();
        byte[] plain = new byte[512];
        int n = new CipherHelper().decrypt(Define.SPEC_CRYPT_SEED, KEY, got, 304, plain);
        assertEquals(300, n);
        assertEquals("SN", new String(plain, 285, 2, StandardCharsets.US_ASCII));
        assertArrayEquals(sign, Arrays.copyOfRange(got, 304, got.length));
    }

    /** Additional service (command 5) of the new kind: the signature block is appended, the length prefix grows. */
    @Test
    public void optionRequestCarriesItsSignatureBlock() throws Exception {
        byte[] request = "0036O100KOK1 POINT 0000001004 CARD 9410".getBytes(StandardCharsets.US_ASCII);
        byte[] sign = "SIGNATURE".getBytes(StandardCharsets.US_ASCII);
        byte[] reply = new byte[32];
        int replyLength = new CipherHelper().encrypt(Define.SPEC_CRYPT_SEED, KEY, "OK".getBytes(), 2, 0, reply);
        AtomicReference<byte[]> received = new AtomicReference<>();
        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = serve(server, 64, Arrays.copyOf(reply, replyLength), received);
            VanClient c = client(5, request, server.getLocalPort());
            c.signMode = Define.SIGN_TYPE_BITMAP;
            c.encryptedData = sign;
            c.encryptedLength = sign.length;
            assertEquals(0, c.execute());
            t.join(5000);
            assertEquals("OK", new String(c.responseData, StandardCharsets.US_ASCII));
        }
        byte[] plain = new byte[128];
        int n = new CipherHelper().decrypt(Define.SPEC_CRYPT_SEED, KEY, received.get(), 64, plain);
        assertEquals(request.length + 5 + sign.length, n);
        assertEquals(String.format("%04d", n - 4) + new String(request, 4, request.length - 4, StandardCharsets.US_ASCII) + "0009KSIGNATURE",
                new String(plain, 0, n, StandardCharsets.US_ASCII));
    }

    @Test
    public void inputChecksAndTheirMessages() throws Exception {
        VanClient c = new VanClient(RuntimeEnvironment.getApplication());
        assertEquals(-11, c.execute());          // no host
        c.host = "van.invalid";
        assertEquals(-11, c.execute());          // no port
        c.port = 1;
        assertEquals(-11, c.execute());          // no request
        assertEquals("요청데이터 확인 요망.", VanClient.getResultMessage(-11));

        byte[] request = new byte[300];
        Arrays.fill(request, (byte) '0');
        int port = freePort();
        assertEquals(-2, client(99, request, port).execute());
        assertEquals("지원되지 않는 전문 형식", VanClient.getResultMessage(-2));

        VanClient badProtocol = client(6, request, port);
        badProtocol.protocol = 7;
        assertEquals(-11, badProtocol.execute());

        // signature errors are found before anything is sent
        VanClient noFile = client(0, request, port);
        noFile.signMode = Define.SIGN_TYPE_FILEPATH;
        noFile.serviceKey = "/nonexistent/sign.bmp";
        noFile.encryptedLength = 10;
        assertEquals(-17, noFile.execute());
        assertEquals("서명 암호화 오류", VanClient.getResultMessage(-17));
        VanClient noSign = client(0, request, port);
        noSign.signMode = Define.SIGN_TYPE_BITMAP;
        assertEquals(-18, noSign.execute());
        assertEquals("서명 관련 데이터 확인 요망", VanClient.getResultMessage(-18));

        // nobody listening: the port is held by a socket that is bound but not listening
        try (Socket held = new Socket()) {
            held.bind(new InetSocketAddress("127.0.0.1", 0));
            assertEquals(-21, client(6, request, held.getLocalPort()).execute());
        }
        assertEquals("거래 실패. 통신오류[Connect].", VanClient.getResultMessage(-21));

        assertEquals("정상", VanClient.getResultMessage(0));
        assertEquals("거래 실패. 망상취소 성공!!\n재거래 요망", VanClient.getResultMessage(-99));
        assertEquals("거래 실패. 망상취소 실패!!\n승인내역 확인 후 취소요망", VanClient.getResultMessage(-98));
        assertEquals("미확인 에러", VanClient.getResultMessage(-40));
    }

    /**
     * Mobile approval (command 1): the server's answer must be confirmed (ACK x5 from the client,
     * ESC x5 back). When that confirmation never comes, the client sends a reversal (D1 becomes
     * R2) and reports -99.
     */
    @Test
    public void unconfirmedApprovalIsReversed() throws Exception {
        byte[] request = new byte[300];
        Arrays.fill(request, (byte) '7');
        System.arraycopy("0D1".getBytes(StandardCharsets.US_ASCII), 0, request, 0, 3);
        byte[] answer = new byte[32];
        int answerLength = new CipherHelper().encrypt(Define.SPEC_CRYPT_SEED, KEY, "ANSWER".getBytes(), 6, 0, answer);
        AtomicReference<byte[]> reversal = new AtomicReference<>();

        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                for (int call = 0; call < 2; call++) {
                    try (Socket s = server.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        byte[] got = new byte[call == 0 ? 304 : 320];
                        in.readFully(got);
                        if (call == 1) reversal.set(got);
                        s.getOutputStream().write(answer, 0, answerLength);
                        byte[] acks = new byte[5];
                        in.readFully(acks);
                        if (call == 1) s.getOutputStream().write(Define.CMD_ESC); // only the reversal is confirmed
                        in.read(); // until the client closes
                    } catch (Exception ignored) {
                    }
                }
            });
            t.start();
            VanClient c = client(Define.SPEC_TYPE_NACF3_MOBILE, request, server.getLocalPort());
            c.signMode = Define.SIGN_TYPE_NOCVM;
            assertEquals(-99, c.execute());
            t.join(5000);
        }

        byte[] plain = new byte[512];
        int n = new CipherHelper().decrypt(Define.SPEC_CRYPT_SEED, KEY, reversal.get(), 320, plain);
        String text = new String(plain, 0, n, StandardCharsets.US_ASCII);
        assertEquals(304, n);
        assertEquals("0R2", text.substring(0, 3));
        assertEquals(new String(request, 3, 205, StandardCharsets.US_ASCII), text.substring(3, 208));
        assertEquals("\r\u0003", text.substring(302));
    }

    @Test
    public void replyThatDoesNotDecryptIsReported() throws Exception {
        byte[] request = "0100 CHECK".getBytes(StandardCharsets.US_ASCII);
        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = serve(server, 16, "NOT ENCRYPTED".getBytes(StandardCharsets.US_ASCII), new AtomicReference<>());
            VanClient c = client(6, request, server.getLocalPort());
            assertEquals(-15, c.execute());
            t.join(5000);
            assertEquals("응답 데이터 복호화 실패[복호화오류]", VanClient.getResultMessage(-15));
        }
    }
}
