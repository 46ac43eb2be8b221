/*
 * Runs one TCP exchange with a CAT device on its own thread: the caller sets ip, port, request,
 * requestLen, timeoutSec and shortTimeout, starts run, then reads resultCode, response and
 * responseLen. run connects, writes the request, and polls the input stream, handing each read to
 * onReceive, which strips leading ACK bytes, appends data to response and sets resultCode to 0
 * once a frame ending in ETX plus one byte is complete. In normal mode a bad LRC is answered with
 * NAK and re-read up to three times, after which close2 replies with ACK or DLE and closes the
 * streams and the shared static socket. resultCode stays 999 until something sets it, and each
 * failure path sets a negative value.
 */
package zalnoto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import kr.co.welbenia.andagent.scr.usbserial.ZalnoToManager.ZalnoToListener;
import app.util.AppLog;
import app.util.HexUtils;

public class CatSocket implements Runnable {
    /**
     * Static, so all instances share one connection: closeSocket from any instance closes and
     * nulls it, and run reuses it while it is still non-null.
     */
    public static Socket socket;
    public String ip;
    public int port;
    private OutputStream boSOCK;
    /**
     * Used only when shortTimeout is false, as timeoutSec*1000 ms for both the read timeout and
     * the idle limit; a value of 0 leaves the poll loop with no idle limit.
     */
    public int timeoutSec;
    public byte[] request;
    public int requestLen;
    public byte[] response;
    public int responseLen;
    public byte[] readBuf;
    public int readLen;
    private InputStream biSOCK;
    /**
     * Counts NAKs sent in the current exchange; at 3 the next bad LRC is final (-20), and close2
     * sends DLE instead of ACK. close2 sets it back to 0.
     */
    private int retryCount;
    public int resultCode;
    /**
     * Probe mode: a 3000 ms limit, no LRC check, DLE on close, and a five-byte NAK or EOT burst
     * counts as resultCode 0.
     */
    public boolean shortTimeout;
    /**
     * Loop condition for run; set true just before polling and cleared by onReceive in probe mode
     * or by another thread through setConnected.
     */
    private boolean connected;
    /**
     * Each control reply is five copies of one byte; onReceive likewise recognises NAK and EOT
     * only when a read returns exactly five bytes.
     */
    private byte[] ackBytes = new byte[]{0x06, 0x06, 0x06, 0x06, 0x06};
    private byte[] dleBytes = new byte[]{0x10, 0x10, 0x10, 0x10, 0x10};
    private byte[] nakBytes = new byte[]{0x15, 0x15, 0x15, 0x15, 0x15};
    private final ZalnoToListener listener;

    public CatSocket(ZalnoToListener listener) {
        this.listener = listener;
        ip = "";
        port = -1;
        reset();
        responseLen = 0;
        resultCode = 999;
    }

    /**
     * Called at the end of run on both its normal and exception paths. DLE is chosen in probe
     * mode, when response does not start with STX, or after three NAK retries, and ACK otherwise;
     * a write failure is only logged, so the streams are still closed. response and responseLen
     * stay intact for the caller.
     */
    public void close2() {
        try {
            boolean useDLE;

            if (shortTimeout) {
                useDLE = true;
            } else {
                useDLE = response[0] != 0x02 || retryCount >= 3;
            }

            if (useDLE) {
                AppLog.d("ZalnoToSocket", "close(), send DLE");

                boSOCK.write(dleBytes);
            } else {
                AppLog.d("ZalnoToSocket", "close(), send ACK");

                boSOCK.write(ackBytes);
            }
        } catch (Exception e) {
            AppLog.d(getClass().getSimpleName(), "close(), send DLE/ACK error " + e.getMessage());
        }

        try {
            if(biSOCK != null) {
                biSOCK.close();
                biSOCK = null;
                AppLog.d("ZalnoToSocket", "InputStream Closed.");
            }

            if (boSOCK != null) {
                boSOCK.flush();
                boSOCK.close();
                boSOCK = null;
                AppLog.d("ZalnoToSocket", "OutputStream Closed.");
            }

            closeSocket();
        } catch (Exception e) {
            AppLog.d(getClass().getSimpleName(), "close(), sock getOutPutStream() " + e.getMessage());
        }

        shortTimeout = false;
        readBuf = new byte[4096];
        readLen = 0;
        retryCount = 0;
    }

    //요청/응답 버퍼 내용을 덮어쓴 뒤 해제
    public void reset(){
        if (request != null){
            int length = request.length;

            System.arraycopy(TextPadder.pad("","0", length).getBytes(), 0, request,  0, length);
            System.arraycopy(TextPadder.pad("","F", length).getBytes(), 0, request,  0, length);
            System.arraycopy(TextPadder.pad("","0", length).getBytes(), 0, request,  0, length);

            request = null;
        }

        requestLen = -1;

        if (response != null){
            System.arraycopy(TextPadder.pad("","0", response.length).getBytes(), 0, response,  0, response.length);
            System.arraycopy(TextPadder.pad("","F", response.length).getBytes(), 0, response,  0, response.length);
            System.arraycopy(TextPadder.pad("","0", response.length).getBytes(), 0, response,  0, response.length);
            response = null;
        }
        responseLen = 0;
        resultCode = 999;
    }

    /**
     * If close throws, the catch logs and calls close again, and any exception from that second
     * call propagates to the caller.
     */
    public void closeSocket() throws IOException {
        AppLog.d(getClass().getSimpleName(), "Socket closed");

        try{
            if (socket != null){
                if (!socket.isClosed()){
                    socket.close();
                }
                socket = null;
            }
        } catch (Exception e){
            AppLog.d(getClass().getSimpleName(), "initSocket() sock close error = " + e.getMessage());
            socket.close();
        }
    }

    /**
     * From run the parameter is the same array as the field, so its length is the 4096 capacity;
     * the number of bytes actually read is this.readLen.
     */
    public void onReceive(byte[] readBuf) {
        if (readBuf.length == 0){
            return;
        }

        AppLog.d(
            getClass().getSimpleName(),
            "C Recv("+readLen+"): [" + (HexUtils.toHexString(this.readBuf)).substring(0, readLen*2) +"]"
        );
        int cnt = 0;

        // Up to five leading ACK bytes are dropped by lowering readLen and starting the copy at
        // cnt; e.g. a 7-byte read of five ACKs then two data bytes copies 2 bytes from offset 5.
        if (readBuf[0] == (byte) 0x06){      //ACK 제거 (동글 수신, 인식용)
            if (readBuf.length >= 5) {
                for (int i = 0; i < 5; i++) {
                    if (readBuf[i] == (byte) 0x06) {
                        cnt++;
                        --this.readLen;
                    } else {
                        break;
                    }
                }
            }
        } else if ((readBuf[0] == (byte) 0x15) && (this.readLen == 5)) {
            try {
                if (shortTimeout) {
                    connected = false;
                    resultCode = 0;
                } else {
                    resultCode = -5;
                }
            } catch (Exception e) {
                AppLog.d("ZalnoToSocket", "Close Error: " + e);
                return;
            }
        } else if (readBuf[0] == (byte)0x04 && readLen == 5){       //EOT
            try{
                if(shortTimeout){
                    connected = false;
                    resultCode = 0;
                } else {
                    resultCode = -2;
                }
            } catch (Exception e) {
                AppLog.d("ZalnoToSocket", "Close Error: " + e);
                return;
            }
        }

        // Appending after earlier reads reassembles a frame split across reads; it is complete
        // when it starts with STX and its second-to-last byte is ETX, the last being the LRC, e.g.
        // 26 bytes with ETX at index 24.
        System.arraycopy(readBuf, cnt, response, this.responseLen, this.readLen);
        responseLen += readLen;
        if (response[0] == (byte)0x02 && responseLen >= 2 && response[responseLen-2] == (byte)0x03){
            resultCode = 0;
        }
    }

    /**
     * Lets another thread stop the poll loop, which exits at its next iteration.
     */
    public void setConnected(boolean connected){
        this.connected = connected;
    }

    @Override
    public void run() {
        // Fresh 4096-byte buffers each run, replacing whatever reset or a previous run left in
        // response.
        resultCode = 999;
        readBuf = new byte[4096];
        response = new byte[4096];

        try {
            if(socket == null) {
                socket = new Socket();
            }

            InetSocketAddress socketAddress = new InetSocketAddress(this.ip, this.port);
            AppLog.d(getClass().getSimpleName(), "ip: " + this.ip + ", port: " + this.port);
            // Connect waits at most 5000 ms; on failure resultCode is -21 and the static socket is
            // closed and discarded.
            socket.connect(socketAddress, 5000);
        }catch (Exception e){
            AppLog.d(getClass().getSimpleName(), "sock connect() error:  " + e.getMessage());
            resultCode = -21;
            try {
                closeSocket();
            }catch (IOException ex){
                throw new RuntimeException(ex);
            }
            return;
        }

        try{
            boSOCK = socket.getOutputStream();
            // The socket timeout doubles as the idle limit checked in the poll loop, because read
            // is only called when bytes are already available.
            if(shortTimeout) {
                socket.setSoTimeout(3000);
            } else {
                socket.setSoTimeout((timeoutSec * 1000));
            }
        } catch (Exception e){
            AppLog.d(getClass().getSimpleName(), "sock getOutPutStream() error:  " + e.getMessage());
            resultCode = -21;
            try {
                closeSocket();
            }catch (IOException ex){
                throw new RuntimeException(ex);
            }
            return;
        }

        try {
            AppLog.d(getClass().getSimpleName(), "inReqSpec: ["+ (HexUtils.toHexString(this.request)).substring(0, requestLen*2) +"]");
            boSOCK.write(request, 0, this.requestLen);
            boSOCK.flush();
        } catch (Exception e) {
            AppLog.d(getClass().getSimpleName(), "boSOCK write error:  " + e.getMessage());
            resultCode = -22;
            try {
                closeSocket();
            }catch (IOException ex){
                throw new RuntimeException(ex);
            }
            return;
        }

        try {
            biSOCK = socket.getInputStream();
        } catch (IOException e) {
            AppLog.d(getClass().getSimpleName(), "biSOCK getInputStream(): " + e.getMessage());
            resultCode = -24;
            try {
                closeSocket();
            } catch (IOException ex){
                throw new RuntimeException(ex);
            }
            return;
        }

        try {
            connected = true;
            long lastRead = System.currentTimeMillis();

            while (connected) {
                if ((!socket.isClosed()) && biSOCK != null) {
                    // Polling available() keeps read from blocking; on an idle exit resultCode
                    // stays 999 unless onReceive already set it, and a timeout of 0 disables the
                    // idle exit.
                    if (biSOCK.available() == 0) {
                        // 응답 없이 소켓 타임아웃이 지나면 종료
                        if (socket.getSoTimeout() > 0 && System.currentTimeMillis() - lastRead >= socket.getSoTimeout()) {
                            break;
                        }
                        Thread.sleep(10);
                    } else {
                        lastRead = System.currentTimeMillis();
                        readLen = biSOCK.read(readBuf);
                        onReceive(readBuf);

                        if (shortTimeout) {
                            if (resultCode == 0) {
                                break;
                            }
                        } else{
                            if (resultCode == 0) {
                                //LRC 불일치 시 NAK 전송 후 최대 3회 재수신
                                byte loSUM[] = new byte[responseLen-1];
                                System.arraycopy(response, 1, loSUM, 0, responseLen-2);
                                if (HexUtils.xorChecksumLowerCase(loSUM) != response[responseLen-1]){
                                    // A mismatch after three NAKs ends with -20; before that the
                                    // partial response is discarded, resultCode returns to 999 and
                                    // a NAK asks the device to send again.
                                    if (retryCount >= 3) {
                                        resultCode = -20;
                                    } else {
                                        response = new byte[4096];
                                        responseLen = 0;
                                        resultCode = 999;
                                        retryCount++;

                                        boSOCK.write(nakBytes);
                                        continue;
                                    }
                                }
                                break;
                            }

                            // A negative code from onReceive (-5 or -2) ends the loop, while 999
                            // keeps polling for more bytes.
                            if (resultCode < 0) {
                                break;
                            }
                        }
                    }
                } else {
                    AppLog.d(getClass().getSimpleName(), "sock closed or boSOCK = NULL");
                    break;
                }
            }

            AppLog.d(
                    getClass().getSimpleName(),
                    "outResultCode: "+ resultCode +", C Received(" + responseLen + ") [" + (HexUtils.toHexString(this.response)).substring(0, responseLen*2) + "]"
            );

            // The setup failures above call only closeSocket, so ACK or DLE is sent only from here
            // and from the exception path below.
            close2();

            AppLog.d(getClass().getSimpleName(), "ZalnoToSocket run() End..");
        } catch (Exception e) {
            AppLog.d(getClass().getSimpleName(), "biSOCK.available Error: " + e.getMessage());
            close2();
        }
    }
}
