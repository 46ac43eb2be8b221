package terminal;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import app.util.AppLog;

/**
 * One-shot send to the CAT terminal over its own TCP connection (the shared CatSocket is not
 * touched). Used for output the terminal only acknowledges, such as print data.
 * terminalId is the IP address and terminalNumber the port, as in CatTerminal.
 *
 * result: 0 sent (and ACK or no answer within the wait), -5 NAK, -2 EOT,
 * -11 nothing to send, -21 connect error, -22 send error.
 */
public class StatusQuery implements Runnable {
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int EOT = 0x04;
    // Waiting time for the terminal's answer to the sent bytes.
    private static final int ANSWER_WAIT_MS = 3000;

    public String terminalId;
    public int terminalNumber;
    public int timeoutSeconds;
    public byte[] requestBuffer;
    public int requestLength;
    public int result = 999;

    @Override
    public void run() {
        if (requestBuffer == null || requestLength <= 0 || requestLength > requestBuffer.length) {
            result = -11;
            return;
        }
        Socket socket = new Socket();
        try {
            try {
                socket.connect(new InetSocketAddress(terminalId, terminalNumber), 5000);
                socket.setSoTimeout(Math.min(ANSWER_WAIT_MS, Math.max(timeoutSeconds, 1) * 1000));
            } catch (Exception e) {
                AppLog.d(getClass().getSimpleName(), "connect error: " + e.getMessage());
                result = -21;
                return;
            }
            try {
                OutputStream out = socket.getOutputStream();
                out.write(requestBuffer, 0, requestLength);
                out.flush();
            } catch (Exception e) {
                AppLog.d(getClass().getSimpleName(), "send error: " + e.getMessage());
                result = -22;
                return;
            }
            result = 0;
            try {
                InputStream in = socket.getInputStream();
                int b = in.read();
                if (b == NAK) {
                    result = -5;
                } else if (b == EOT) {
                    result = -2;
                } else if (b == ACK || b < 0) {
                    result = 0;
                }
            } catch (SocketTimeoutException e) {
                // No answer: the bytes were sent.
                result = 0;
            } catch (Exception e) {
                AppLog.d(getClass().getSimpleName(), "read error: " + e.getMessage());
            }
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
