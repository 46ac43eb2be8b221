/*
 * Sends requests to a terminal through a CatSocket, passing terminalId as ip and terminalNumber as
 * port. Each request method fills requestBuffer, loads the reusable worker, calls its run()
 * directly and, on result 0, copies the response into responseBuffer. Connection settings are
 * static and the constructor's reset() clears them, so they must be set after creating an
 * instance. Each request method returns -11 for a null or empty terminalId, and describeResult
 * turns the integer codes into messages.
 */
package terminal;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

import app.util.AppLog;
import kr.co.welbenia.andagent.scr.usbserial.ZalnoToManager.ZalnoToListener;
import zalnoto.CatPacket;
import zalnoto.CatSocket;
import zalnoto.TextPadder;

public class CatTerminal {
    /**
     * Static fields are shared by every instance and by queryStatus. reset() on any instance
     * clears them for all.
     */
    public static int terminalNumber;
    public static String terminalId;
    public static int timeoutSeconds;
    public static int usbStatus;
    public static UsbDevice usbDevice;
    public static String usbSerial;
    public String message;
    /**
     * Created on first use and then reused. Only requestApproval passes a listener, so a worker
     * first made by another method keeps a null listener.
     */
    private CatSocket worker;
    /**
     * requestApproval and queryStatus send whatever the caller stored here. The other request
     * methods replace the buffer.
     */
    public byte[] requestBuffer;
    public int requestLength;
    /**
     * Updated only after a run with result 0 and a positive length. A failed call leaves the
     * previous response in place.
     */
    public byte[] responseBuffer;
    public int responseLength;

    public CatTerminal() {
        this.reset();
    }

    /**
     * Maps codes to Korean-language messages. Codes -22 and -23 share a message, as do -24 to -26
     * and -30 to -33, and any unlisted code gets the final fallback.
     */
    public static String describeResult(int result) {
        if (result == 0) {
            return "정상";
        } else if (result == -1) {
            return "단말기 다른 동작 중";
        } else if (result == -2) {
            return "단말기 종료 or TIMEOUT";
        } else if (result == -3) {
            return "지원되지 않는 거래구분";
        } else if (result == -4) {
            return "inReqSpec 메모리 부족";
        } else if (result == -5) {
            return "응답전문 데이터 확인요망";
        } else if (result == -6) {
            return "지원되지 않는 전문버전";
        } else if (result == -11) {
            return "요청데이터 확인 요망.";
        } else if (result == -12) {
            return "사용자 취소";
        } else if (result == -20) {
            return "LRC 체크 오류\n 확인요망";
        } else if (result == -21) {
            return "거래 실패. 통신오류[Connect].";
        } else if (result != -22 && result != -23) {
            if (result != -24 && result != -25 && result != -26) {
                if (result == -27) {
                    return "거래 실패. 통신오류[READ NULL]\n승인내역 확인요망";
                } else if (result == -28) {
                    return "거래 실패. 통신오류[SEND ACK]\n승인내역 확인요망";
                } else if (result == -29) {
                    return "거래 실패. 통신오류[SEND ACK FLUSH]\n승인내역 확인요망";
                } else {
                    return result != -30 && result != -31 && result != -32 && result != -33 ? (result == -34 ? "조회 거래 내역 없음" : (result == -99 ? "거래 실패. 망상취소 성공!!\n재거래 요망" : "미확인 에러")) : "거래 실패. 통신오류[READ ESC]\n승인내역 확인요망";
                }
            } else {
                return "거래 실패. 통신오류[READ]\n 확인요망";
            }
        } else {
            return "거래 실패. 통신오류[SEND]\n 확인요망";
        }
    }

    /**
     * Checks in order for a non-empty terminalId, a positive requestLength with a non-empty
     * buffer, and a positive terminalNumber. Each failure returns -11. It clears shortTimeout and
     * returns the worker's resultCode unchanged.
     */
    public int requestApproval(ZalnoToListener controller) {
        AppLog.d(this.getClass().getSimpleName(), "approvalTerminal");
        if (terminalId != null && terminalId.length() != 0) {
            if (this.requestLength <= 0 || this.requestBuffer.length == 0) {
                return -11;
            }

            if (terminalNumber <= 0) {
                return -11;
            }

            if (this.worker == null) {
                this.worker = new CatSocket(controller);
            }

            // Every worker field is rewritten before each run because the worker is shared across
            // calls.
            this.worker.shortTimeout = false;
            this.worker.ip = terminalId;
            this.worker.port = terminalNumber;
            this.worker.timeoutSec = timeoutSeconds;
            this.worker.request = this.requestBuffer;
            this.worker.requestLen = this.requestLength;
            this.worker.run();
            int code = this.worker.resultCode;
            if (code == 0 && this.worker.responseLen > 0) {
                this.responseBuffer = this.worker.response;
                this.responseLength = this.worker.responseLen;
            }

            AppLog.d(this.getClass().getSimpleName(), "Result Code: [" + code + "]");
            return code;
        } else {
            return -11;
        }
    }

    /**
     * The 64-byte buffer is allocated before the terminalId check, so even a -11 return replaces
     * requestBuffer. Unlike requestApproval, this method skips the terminalNumber check and sets
     * shortTimeout.
     */
    public int checkTerminal() {
        AppLog.d(this.getClass().getSimpleName(), "checkTerminal");
        this.requestBuffer = new byte[64];
        if (terminalId != null && terminalId.length() != 0) {
            CatPacket cp = new CatPacket();
            cp.reset();
            this.requestLength = cp.makeCheckRequest(this.requestBuffer);
            if (this.worker == null) {
                this.worker = new CatSocket((ZalnoToListener)null);
            }

            this.worker.shortTimeout = true;
            this.worker.ip = terminalId;
            this.worker.port = terminalNumber;
            this.worker.timeoutSec = timeoutSeconds;
            this.worker.request = this.requestBuffer;
            this.worker.requestLen = this.requestLength;
            this.worker.run();
            int code = this.worker.resultCode;
            if (code == 0 && this.worker.responseLen > 0) {
                this.responseBuffer = this.worker.response;
                this.responseLength = this.worker.responseLen;
            }

            AppLog.d(this.getClass().getSimpleName(), "Result Code: [" + code + "]");
            return code;
        } else {
            return -11;
        }
    }

    /**
     * Same flow as checkTerminal with a 26-byte request. It first closes the static socket if it
     * is open and prints any IOException instead of throwing it.
     */
    public int getTerminalInfo() {
        AppLog.d(this.getClass().getSimpleName(), "getTerminalInfo");
        this.requestBuffer = new byte[26];
        if (terminalId != null && terminalId.length() != 0) {
            CatPacket cp = new CatPacket();
            this.requestLength = cp.makeCatInfoRequest(this.requestBuffer);
            if (this.worker == null) {
                this.worker = new CatSocket((ZalnoToListener)null);
            }

            if (CatSocket.socket != null && !CatSocket.socket.isClosed()) {
                try {
                    CatSocket.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            this.worker.shortTimeout = true;
            this.worker.ip = terminalId;
            this.worker.port = terminalNumber;
            this.worker.timeoutSec = timeoutSeconds;
            this.worker.request = this.requestBuffer;
            this.worker.requestLen = this.requestLength;
            this.worker.run();
            int code = this.worker.resultCode;
            if (code == 0 && this.worker.responseLen > 0) {
                this.responseBuffer = this.worker.response;
                this.responseLength = this.worker.responseLen;
            }

            AppLog.d(this.getClass().getSimpleName(), "Result Code: [" + code + "]");
            return code;
        } else {
            return -11;
        }
    }

    /**
     * Sets terminalId and usbSerial to empty, terminalNumber to 0 and timeoutSeconds to 120. Each
     * existing buffer is overwritten three times with TextPadder output before being dropped, and
     * both lengths become -1.
     */
    public void reset() {
        terminalId = "";
        terminalNumber = 0;
        timeoutSeconds = 120;
        this.message = "";
        usbStatus = 0;
        usbDevice = null;
        usbSerial = "";
        int wordLength;
        if (this.requestBuffer != null) {
            wordLength = this.requestBuffer.length;
            System.arraycopy(TextPadder.pad("", "0", wordLength).getBytes(), 0, this.requestBuffer, 0, wordLength);
            System.arraycopy(TextPadder.pad("", "F", wordLength).getBytes(), 0, this.requestBuffer, 0, wordLength);
            System.arraycopy(TextPadder.pad("", "0", wordLength).getBytes(), 0, this.requestBuffer, 0, wordLength);
            this.requestBuffer = null;
        }

        this.requestLength = -1;
        if (this.responseBuffer != null) {
            wordLength = this.responseBuffer.length;
            System.arraycopy(TextPadder.pad("", "0", wordLength).getBytes(), 0, this.responseBuffer, 0, wordLength);
            System.arraycopy(TextPadder.pad("", "F", wordLength).getBytes(), 0, this.responseBuffer, 0, wordLength);
            System.arraycopy(TextPadder.pad("", "0", wordLength).getBytes(), 0, this.responseBuffer, 0, wordLength);
            this.responseBuffer = null;
        }

        this.responseLength = -1;
    }

    /**
     * Resets the worker created by an earlier request method.
     */
    public void stop() {
        this.worker.reset();
    }

    /**
     * Builds a 7-byte request with makeInitRequest, closes any open static socket as
     * getTerminalInfo does, and runs the worker without shortTimeout.
     */
    public int openDrawer() {
        AppLog.d(this.getClass().getSimpleName(), "openTerminalDrawer");
        this.requestBuffer = new byte[7];
        if (terminalId != null && terminalId.length() != 0) {
            int code = 0;
            CatPacket cp = new CatPacket();
            this.requestLength = cp.makeInitRequest(this.requestBuffer);
            if (this.worker == null) {
                this.worker = new CatSocket((ZalnoToListener)null);
            }

            if (CatSocket.socket != null && !CatSocket.socket.isClosed()) {
                try {
                    CatSocket.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            this.worker.shortTimeout = false;
            this.worker.ip = terminalId;
            this.worker.port = terminalNumber;
            this.worker.timeoutSec = timeoutSeconds;
            this.worker.request = this.requestBuffer;
            this.worker.requestLen = this.requestLength;
            this.worker.run();
            return code;
        } else {
            return -11;
        }
    }

    /**
     * Copies the static settings and the current request into a new StatusQuery, runs it and
     * returns its result. The worker and responseBuffer are untouched.
     */
    public int queryStatus() {
        if (terminalId != null && terminalId.length() != 0) {
            if (terminalNumber <= 0) {
                return -11;
            } else {
                StatusQuery worker = new StatusQuery();
                worker.terminalId = terminalId;
                worker.terminalNumber = terminalNumber;
                worker.timeoutSeconds = timeoutSeconds;
                worker.requestBuffer = this.requestBuffer;
                worker.requestLength = this.requestLength;
                worker.run();
                return worker.result;
            }
        } else {
            return -11;
        }
    }

    /**
     * Passes the flag to the worker's setConnected.
     */
    public void setSuspended(boolean b) {
        this.worker.setConnected(b);
    }
}
