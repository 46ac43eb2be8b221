/*
 * Builds, encrypts and sends payment request messages from a set of public fields, and keeps the
 * decrypted reply. A caller fills in host, port, commandCode, protocol, signMode, the keys and
 * requestData, then calls execute. execute checks those fields and picks one private send routine
 * by commandCode. Each routine encrypts into the shared sendBuffer through CipherHelper, may sign
 * encryptedData into signatureBuffer, picks SslTransmitWorker or PlainTransmitWorker by protocol,
 * runs it on the calling thread and decrypts a reply into a new responseData. On send or read
 * failures most routines rewrite the request into a reversal message, send it once and return -99
 * or -98; reset clears request state between transactions.
 */
package kr.co.welbenia.lib;

import android.content.Context;
import android.util.Base64;

import java.util.Arrays;

/**
 * Library SDK Interface Class
 */
public class VanClient {

    //MAIN context
    private final Context context;

    public static boolean enabled = true;

    // Request 서버 정보
    public String host;
    /**
     * After reset this is -1 and host is "", so execute returns -11 until the caller sets both.
     */
    public int port;

    // Command 타입
    public int commandCode;

    //프로토콜
    public int protocol;

    //서명 모드
    public int signMode;

    //전문
    public byte[] requestData;
    /**
     * Count of leading requestData bytes that are encrypted and sent. Some routines also write at
     * fixed offsets in requestData (285 and 389), so the array must reach those offsets.
     */
    public int requestLength;
    /**
     * Input to helper.sign together with encryptedLength and serviceKey. Encryption here writes to
     * sendBuffer, never to this field.
     */
    public byte[] encryptedData;
    public int encryptedLength;

    /**
     * Replaced by a new array of exactly responseLength bytes only when decryption returns a
     * positive length. Otherwise it keeps whatever it held before.
     */
    public byte[] responseData;
    public int responseLength;

    //버퍼
    private final byte[] sendBuffer = new byte[4096];
    /**
     * Shared by every send routine. Each encrypt call writes the outgoing bytes here and
     * sendLength records how many, so at most 4096 bytes can go out per message.
     */
    private final byte[] signatureBuffer = new byte[4096];
    private int sendLength = 0;
    private int signatureLength = 0;

    //인증정보
    public String merchantKey;

    /**
     * Not touched by reset. saveEncryptedPos reads it to build preference keys, so it must be set
     * before a registration command runs.
     */
    public String terminalId;

    /**
     * Key passed to helper.sign. reset sets it to "".
     */
    public String serviceKey;

    /**
     * Calling reset here starts the instance with empty host, port -1 and lengths -1, so execute
     * fails with -11 until the caller fills the fields.
     */
    public VanClient(Context context) {

        //MAIN context
        this.context = context;

        reset();

    }

    /**
     * 전문 요청
     * @return 요청 성공 : 0, 실패 : 0 이외의 값
     */
    public int execute() {

        // Each failed check returns -11, which getResultMessage reports as request data to be
        // checked. Examples are an empty host, port 0 or requestLength -1 left over from reset.
        if (host == null || host.length() == 0) {
            return -11;
        }

        if (port <= 0) {
            return -11;
        }

        if (requestLength <= 0 ||
                requestData.length <= 0 ||
                host.length() <= 0 ||
                port <= 0) {
            return -11;
        }

        // rc starts at -2, so a commandCode with no case, such as 14 or 15, returns -2
        // ("unsupported message format") without any network call.
        int rc = -2;

        // Example: commandCode 12 goes to sendSignedNc, which signs and sends. Codes 6 and 9 go to
        // sendRequest, which sends without a signature. Code 10 registers the terminal.
        switch (commandCode) {

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 11:
            case 12:
            case 13:
                rc = sendSignedNc();
                break;

            case 5:
                rc = sendOptionRequest();
                break;

            case 6:
            case 9:
                rc = sendRequest();
                break;

            case 7:
                rc = sendReversalRequest();
                break;

            case 8:
                rc = sendCancelRequest();
                break;

            case 10:
                rc = sendRegisterRequest();
                break;

            case 16:
                rc = sendSignedRequest();
                break;

        }

        return rc;
    }

    /**
     * 변수 초기화
     */
    public void reset() {

        host = "";

        //포트 초기화
        port = -1;

        //요청 전문
        if (requestData != null) {
            // Each non-null buffer is written over in place three times, with bytes of strings
            // that CodecUtil.pad builds from "0", "F" and "0" at the array's length. The reference
            // is then dropped and its length set to -1.
            int dataLength = requestData.length;
            System.arraycopy(CodecUtil.pad("","0", dataLength).getBytes(), 0, requestData, 0, dataLength);
            System.arraycopy(CodecUtil.pad("","F", dataLength).getBytes(), 0, requestData, 0, dataLength);
            System.arraycopy(CodecUtil.pad("","0", dataLength).getBytes(), 0, requestData, 0, dataLength);

            requestData = null;
        }

        requestLength = -1;

        //요청 전문 암호값
        if (encryptedData != null) {
            int dataLength = encryptedData.length;
            System.arraycopy(CodecUtil.pad("","0", dataLength).getBytes(), 0, encryptedData, 0, dataLength);
            System.arraycopy(CodecUtil.pad("","F", dataLength).getBytes(), 0, encryptedData, 0, dataLength);
            System.arraycopy(CodecUtil.pad("","0", dataLength).getBytes(), 0, encryptedData, 0, dataLength);

            encryptedData = null;
        }
        encryptedLength = -1;

        //응답 전문
        if (responseData != null) {
            int dataLength = responseData.length;
            System.arraycopy(CodecUtil.pad("","0", dataLength).getBytes(), 0, responseData, 0, dataLength);
            System.arraycopy(CodecUtil.pad("","F", dataLength).getBytes(), 0, responseData, 0, dataLength);
            System.arraycopy(CodecUtil.pad("","0", dataLength).getBytes(), 0, responseData, 0, dataLength);

            responseData = null;
        }
        responseLength = -1;

        //command code 변수
        commandCode = 0;

        //프로토콜
        protocol = 1;

        //서명 모드
        signMode = 0;
        // protocol is now 1, which selects PlainTransmitWorker until the caller sets 2 or 3.
        // terminalId, host-independent context and the shared buffers are left as they are.
        serviceKey = "";

        merchantKey = "";

    }

    /**
     * 일반 승인 전문 요청 처리
     * @return 성공 : 0, 실패 : 0 이외의 값
     */
    private int sendRequest() {

        // encrypt returns the number of bytes written to sendBuffer, or a negative code. -1
        // becomes -11 and any other negative becomes -12, so the caller sees this class's codes
        // rather than CipherHelper's.
        CipherHelper helper = new CipherHelper();
        int rc = helper.encrypt(protocol, merchantKey,
                        requestData, requestLength, signMode,
                        sendBuffer);

        if (rc < 0) {

            if (rc == -1) {
                //지원되지 않는 전문암호화 방식
                rc = -11;
            } else {
                //요청 전문 암호화 실패[Key생성오류]
                rc = -12;
            }

            return rc;
        }

        sendLength = rc;

        NetworkTask worker;

        // Protocols 2 and 3 use SslTransmitWorker; any other value, including the default 1, uses
        // PlainTransmitWorker.
        if (protocol == 2 || protocol == 3) {
            //SSL 망 이용시
            worker = new SslTransmitWorker();
        } else {
            worker = new PlainTransmitWorker();
        }

        worker.command = commandCode;
        worker.host = host;
        worker.port = port;
        worker.sendData = sendBuffer;
        worker.sendLength = sendLength;
        // No signature goes with this message, so signData is null and signLength is 0.
        worker.signData = null;
        worker.signLength = 0;

        //네트워크 요청
        worker.run();

        // run is called directly, so the network exchange blocks the caller. A result of 0 is
        // success; negative values follow the codes in getResultMessage.
        rc = worker.result;

        //수신 데이터 처리
        if (rc == 0 && worker.receiveLength > 0) {

            // Decryption goes into a local 4096-byte buffer. A positive return is the plaintext
            // length, which is copied into a fresh responseData, and rc becomes 0. A return of 0
            // or less is passed back as it is.
            byte[] buffer = new byte[4096];

            rc = helper.decrypt(protocol, merchantKey,
                            worker.receiveData, worker.receiveLength, buffer);

            if (rc > 0) {
                responseLength = rc;
                responseData = new byte[responseLength];
                System.arraycopy(buffer, 0, responseData, 0, responseLength);
                rc = 0;
            }

            return rc;

        }

        //변수 재사용을 위한 초기화 처리
        CodecUtil.fill(worker.receiveData,
                (byte) 0, worker.receiveLength);
        // Reached on a failed exchange or an empty reply. Received bytes up to receiveLength are
        // zeroed and the length is cleared before worker.result is returned.
        worker.receiveLength = 0;

        return rc;

    }

    /**
     * 서명 전문 요청 처리
     * @return 성공 : 0, 실패 : 0 이외의 값
     */
    private int sendSignedRequest() {

        // The message is encrypted first, then encryptedData is signed. Sign failures map -1 to
        // -17 and any other negative to -18.
        CipherHelper helper = new CipherHelper();
        //전문 암호화 처리
        int rc = helper.encrypt(protocol, merchantKey,
                        requestData, requestLength, signMode,
                        sendBuffer);

        if (rc < 0) {
            if (rc == -1) {
                //지원되지 않는 전문암호화 방식
                rc = -11;
            } else {
                //요청 전문 암호화 실패[Key생성오류]
                rc = -12;
            }
            return rc;
        }

        sendLength = rc;

        //서명 만들기
        rc = helper.sign(signMode,
                encryptedData,
                serviceKey,
                encryptedLength,
                signatureBuffer);

        if (rc < 0) {
            if (rc == -1) {
                //서명 암호화 오류
                rc = -17;
            } else {
                //서명 관련 데이터 확인 요망
                rc = -18;
            }
            return rc;
        }

        // signatureLength is the signature's byte count in signatureBuffer. It is sent with the
        // message through signData below.
        signatureLength = rc;

        NetworkTask worker;

        if (protocol == 2 || protocol == 3) {
            //tls 접속
            worker = new SslTransmitWorker();
        } else {
            worker = new PlainTransmitWorker();
        }

        worker.command = commandCode;
        worker.host = host;
        worker.port = port;
        worker.sendData = sendBuffer;
        worker.sendLength = sendLength;
        worker.signData = signatureBuffer;
        worker.signLength = signatureLength;

        //서버에 요청
        worker.run();

        rc = worker.result;

        //수신 데이터 처리
        if (rc == 0 && worker.receiveLength > 0) {

            byte[] buffer = new byte[4096];

            rc = helper.decrypt(
                            protocol,
                            merchantKey,
                            worker.receiveData,
                            worker.receiveLength,
                            buffer);

            if (rc > 0) {
                responseLength = rc;

                responseData = new byte[responseLength];
                System.arraycopy(buffer, 0, responseData, 0, responseLength);
                rc = 0;
            }

            return rc;

        }

        //연결실패 망취소 전송
        if (rc <= -22 && commandCode != 2) {

            //작업 변수 초기화
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveData.length);
            // A reversal is sent only for codes of -22 or below, which are the send and read
            // failures. A connect failure (-21) and commandCode 2 fall to the else branch and just
            // return rc.
            worker.receiveLength = 0;

            //요청 전문을 복사
            String inData = new String(requestData);
            String tmpData;
            String gubun;

            // Only the first 208 characters are kept. Characters 1-2 name the kind: "D1" is
            // rewritten to "R2" and "H1" to "H4", with character 0 and everything from 3 kept. Any
            // other kind returns the original failure without sending.
            inData = CodecUtil.mid(inData, 0, 208);
            gubun = CodecUtil.mid(inData, 1, 2);

            if (gubun.equals("D1")) {
                tmpData = CodecUtil.mid(inData, 0, 1) + "R2"
                        + CodecUtil.mid(inData, 3, inData.length()
                        - 3);
            } else if (gubun.equals("H1")) {
                tmpData = CodecUtil.mid(inData, 0, 1) + "H4"
                        + CodecUtil.mid(inData, 3, inData.length()
                        - 3);

            } else {
                //그 외는 응답반환
                return rc;
            }

            // The trailer is 8 spaces, a copy of the 6 characters at index 14, then 80 spaces
            // (format pads " " to width 80), then CR and 0x03. Example: 208 input characters give
            // 208+8+6+80+2 = 304 characters.
            tmpData += "        ";
            tmpData += CodecUtil.mid(tmpData, 14, 6);
            tmpData += String.format("%80s", " ");

            gubun = tmpData + (char) 0x0D + (char) 0x03;

            // The reversal is encrypted with signMode 0 and sent without a signature.
            byte[] gdata = gubun.getBytes();
            int gSnt = gdata.length;

            //전문 암호화 처리
            sendLength = helper.encrypt(protocol,
                    merchantKey,
                    gdata,
                    gSnt,
                    0,
                    sendBuffer);

            if (protocol == 2 || protocol == 3) {
                //tls 접속
                worker = new SslTransmitWorker();
            } else {
                worker = new PlainTransmitWorker();
            }

            worker.command = commandCode;
            worker.host = host;
            worker.port = port;
            worker.sendData = sendBuffer;
            worker.sendLength = sendLength;
            worker.signData = null;
            worker.signLength = 0;

            //네트워크 요청
            worker.run();

            // rc now reports the reversal, not the first request. -99 means it went out and the
            // sale should be retried; -98 means it failed and the approval must be checked and
            // cancelled by hand.
            if (worker.result == 0) {
                rc = -99;
            } else {
                rc = -98;
            }

        } else {
            //변수 재사용을 위한 초기화 처리
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveLength);
            // Also reached when the first exchange succeeded but returned no bytes; rc is then 0
            // and responseData is left unchanged.
            worker.receiveLength = 0;
        }

        return rc;

    }

    /**
     * 망취소 요청 처리
     * @return 성공 : 0, 실패 : 0 이외의 값
     */
    private int sendReversalRequest() {

        // Unlike the other routines, requestData is handed to the worker as given, with no
        // encryption or signature. A reply is still decrypted with protocol and merchantKey.
        CipherHelper helper = new CipherHelper();
        NetworkTask worker;
        int rc;

        if (protocol == 2 || protocol == 3) {
            //tls 접속
            worker = new SslTransmitWorker();
        } else {
            worker = new PlainTransmitWorker();
        }

        worker.command = commandCode;
        worker.host = host;
        worker.port = port;
        worker.sendData = requestData;
        worker.sendLength = requestLength;
        worker.signData = null;
        worker.signLength = 0;

        worker.run();

        rc = worker.result;

        //수신 데이터 처리
        if (rc == 0 && worker.receiveLength > 0) {

            byte[] buffer = new byte[4096];

            //응답데이터 복호화
            rc = helper.decrypt(this.protocol,
                    this.merchantKey,
                    worker.receiveData,
                    worker.receiveLength,
                    buffer);

            if (rc > 0) {
                responseLength = rc;

                responseData = new byte[responseLength];
                System.arraycopy(buffer, 0, responseData, 0, responseLength);
                rc = 0;
            }

            return rc;

        }

        if (rc <= -22) {

            //변수 재사용을 위한 초기화 처리
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveData.length);
            worker.receiveLength = 0;

            String inData = new String(requestData);

            String gDate;

            //거래구분
            gDate = CodecUtil.mid(inData, 20, 6);

            // Only when the six characters at index 20 equal "400000" is a second message built.
            // Otherwise the failure code is returned as it is.
            if (gDate.equals("400000")) {

                try {
                    // Waits five seconds on the calling thread before resending. An interrupt only
                    // cuts the wait short and the send still follows.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }

                // gDate is reused to hold the current date-time from CodecUtil.getDateTime.
                gDate = CodecUtil.getDateTime();

                // Characters 4-5 become "CN"; the rest of the message is kept.
                inData = CodecUtil.mid(inData, 0, 4)
                        + "CN"
                        + CodecUtil.mid(inData, 6, inData.length() - 6);

                // The eight characters at index 29 are copied into 420-427 before index 29 is
                // overwritten on the next step, so this slot keeps their earlier value.
                inData = CodecUtil.mid(inData, 0, 420) + CodecUtil.mid(inData, 29, 8) + CodecUtil.mid(inData, 428, inData.length() - 428);

                // Characters 29-42 and then 61-74 are replaced by gDate. The message keeps its
                // length only if gDate has 14 characters.
                inData = CodecUtil.mid(inData, 0, 29)
                        + gDate
                        + CodecUtil.mid(inData, 43, inData.length() - 43);

                inData = CodecUtil.mid(inData, 0, 61)
                        + gDate
                        + CodecUtil.mid(inData, 75, inData.length() - 75);

                // This resend also goes out unencrypted, the same way as the first request in this
                // routine.
                byte[] gdata = inData.getBytes();
                int gSnt = gdata.length;

                if (protocol == 2 || protocol == 3) {
                    //tls 접속
                    worker = new SslTransmitWorker();
                } else {
                    worker = new PlainTransmitWorker();
                }

                worker.command = commandCode;
                worker.host = host;
                worker.port = port;
                worker.sendData = gdata;
                worker.sendLength = gSnt;
                worker.signData = null;
                worker.signLength = 0;

                //네트워크 요청
                worker.run();

                // As in the other routines, -99 means the reversal was sent and -98 means it was
                // not.
                if (worker.result == 0) {
                    rc = -99;
                } else {
                    rc = -98;
                }

            }

        } else {
            //변수 재사용을 위한 초기화 처리
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveLength);

            worker.receiveLength = 0;
        }

        return rc;

    }

    /**
     * 결과 메시지
     * @param resultCode 처리 결과
     * @return 결과 메시지
     */
    public static String getResultMessage(int resultCode) {

        // Several codes share one text: -22 and -23, -24 to -26, and -30 to -33. Any code not
        // listed, such as -7 or 1, gives "미확인 에러".
        if (resultCode == 0) {
            return "정상";
        } else if (resultCode == -1) {
            return "지원되지 않는 전문암호화 방식";
        } else if (resultCode == -2) {
            return "지원되지 않는 전문 형식";
        } else if (resultCode == -3) {
            return "지원되지 않는 거래구분";
        } else if (resultCode == -4) {
            return "inReqSpec 메모리 부족";
        } else if (resultCode == -5) {
            return "응답전문 데이터 확인요망";
        } else if (resultCode == -6) {
            return "지원되지 않는 전문버전";
        } else if (resultCode == -11) {
            return "요청데이터 확인 요망.";
        } else if (resultCode == -12) {
            return "요청 전문 암호화 실패[Key생성오류]";
        } else if (resultCode == -13) {
            return "요청 데이터 암호화 실패[암호화오류]";
        } else if (resultCode == -14) {
            return "응답 데이터 복호화 실패[Key생성오류]";
        } else if (resultCode == -15) {
            return "응답 데이터 복호화 실패[복호화오류]";
        } else if (resultCode == -16) {
            return "응답 데이터 길이 오류";
        } else if (resultCode == -17) {
            return "서명 암호화 오류";
        } else if (resultCode == -18) {
            return "서명 관련 데이터 확인 요망";
        } else if (resultCode == -21) {
            return "거래 실패. 통신오류[Connect].";
        } else if (resultCode == -22 || resultCode == -23) {
            return "거래 실패. 통신오류[SEND]\n승인내역 확인요망";
        } else if (resultCode == -24 || resultCode == -25 || resultCode == -26) {
            return "거래 실패. 통신오류[READ]\n승인내역 확인요망";
        } else if (resultCode == -27) {
            return "거래 실패. 통신오류[READ NULL]\n승인내역 확인요망";
        } else if (resultCode == -28) {
            return "거래 실패. 통신오류[SEND ACK]\n승인내역 확인요망";
        } else if (resultCode == -29) {
            return "거래 실패. 통신오류[SEND ACK FLUSH]\n승인내역 확인요망";
        } else if (resultCode == -30 || resultCode == -31 || resultCode == -32 || resultCode == -33) {
            return "거래 실패. 통신오류[READ ESC]\n승인내역 확인요망";
        } else if (resultCode == -98) {
            return "거래 실패. 망상취소 실패!!\n승인내역 확인 후 취소요망";
        } else if (resultCode == -99) {
            return "거래 실패. 망상취소 성공!!\n재거래 요망";
        }

        return "미확인 에러";

    }

    /**
     * 부가서비스 요청
     * @return 성공 : 0, 실패 : 0 이외의 값
     */
    private int sendOptionRequest() {

        // bytes is a local 4096-byte work area for rebuilding the message when the division fields
        // match.
        byte[] bytes = new byte[4096];
        byte[] szNewDivision = {0x4F, 0x31, 0x30, 0x30};
        byte[] szOldDivision = {0x4B, 0x4F, 0x4B, 0x31};

        int rc = 0;
        int sLength = 0;

        byte[] division1 = new byte[4];
        byte[] division2 = new byte[4];

        CipherHelper helper = new CipherHelper();
        NetworkTask worker;

        // Bytes 4-7 go into division1 and bytes 8-11 into division2 for the comparisons below.
        // requestData must therefore hold at least 12 bytes.
        System.arraycopy(requestData, 4, division1, 0, 4);
        System.arraycopy(requestData, 8, division2, 0, 4);

        // The message is rebuilt with a tail only when division2 matches szOldDivision. Signing is
        // tried only if division1 also matches szNewDivision; otherwise signatureLength is set to
        // 0 and the no-signature tail is used.
        if (Arrays.equals(szOldDivision, division2)) {
            if (Arrays.equals(szNewDivision, division1)) {
                //서명처리
                rc = helper.sign(signMode,
                        encryptedData,
                        serviceKey,
                        encryptedLength,
                        signatureBuffer);

                if (rc < 0) {
                    if (rc == -1) {
                        //서명 암호화 오류
                        rc = -17;
                    } else {
                        //서명 관련 데이터 확인 요망
                        rc = -18;
                    }
                    return rc;
                }

                signatureLength = rc;

            } else {
                signatureLength = 0;
            }

            // Without a signature the tail is the five bytes "0000 ". With one, it is a 4-byte
            // length from toLengthBytes, then "K", then the signature bytes.
            if (signatureLength <= 0) {

                System.arraycopy(requestData, 0, bytes, 0, requestLength);
                System.arraycopy("0000 ".getBytes(), 0, bytes, requestLength, 5);

                sLength = requestLength + 5;

            } else {

                System.arraycopy(requestData, 0, bytes, 0, requestLength);

                System.arraycopy(CodecUtil.toLengthBytes(signatureLength), 0, bytes, requestLength, 4);
                System.arraycopy("K".getBytes(), 0, bytes, requestLength + 4, 1);
                System.arraycopy(signatureBuffer, 0, bytes, requestLength + 5, signatureLength);

                sLength = requestLength + 5 + signatureLength;
            }

            // The first four bytes are overwritten with the total length minus this 4-byte header.
            // Example: requestLength 300 with no signature gives sLength 305 and header 301; a
            // 120-byte signature gives 425 and header 421.
            System.arraycopy(CodecUtil.toLengthBytes(sLength - 4), 0, bytes, 0, 4);

        } else {
            // Other division values send requestData unchanged.
            bytes = requestData;
            sLength = requestLength;
        }

        rc = helper.encrypt(protocol,
                merchantKey,
                bytes,
                sLength,
                signMode,
                sendBuffer);

        if (rc < 0) {
            if (rc == -1) {
                //지원되지 않는 전문암호화 방식
                rc = -11;
            } else {
                //요청 전문 암호화 실패[Key생성오류]
                rc = -12;
            }

            return rc;

        }

        sendLength = rc;


        if (protocol == 2 || protocol == 3) {
            //tls 접속
            worker = new SslTransmitWorker();
        } else {
            worker = new PlainTransmitWorker();
        }

        worker.command = commandCode;
        worker.host = host;
        worker.port = port;
        worker.sendData = sendBuffer;
        worker.sendLength = sendLength;
        worker.signData = null;
        worker.signLength = 0;

        //네트워크 요청
        worker.run();

        rc = worker.result;

        //수신 데이터 처리
        if (rc == 0 && worker.receiveLength > 0) {

            byte[] buffer = new byte[4096];

            //응답데이터 복호화
            rc = helper.decrypt(protocol,
                    merchantKey,
                    worker.receiveData,
                    worker.receiveLength,
                    buffer);

            if (rc > 0) {
                responseLength = rc;

                responseData = new byte[responseLength];
                System.arraycopy(buffer, 0, responseData, 0, responseLength);
                rc = 0;
            }

            return rc;

        }

        // Here any code of -22 or below triggers the reversal, with no test on commandCode. The
        // first 295 characters plus "0000 " make 300 characters, and characters 4-7 "O100" become
        // "O101". Any other value returns rc without sending.
        if (rc <= -22) {
            //작업 변수 초기화
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveData.length);
            worker.receiveLength = 0;

            //요청 전문을 복사
            String inData = new String(requestData);
            String tmpData;
            String gubun;

            inData = CodecUtil.mid(inData, 0, 295)
                    + "0000 ";

            gubun = CodecUtil.mid(inData, 4, 4);

            if (gubun.equals("O100")) {
                tmpData = CodecUtil.mid(inData, 0, 4)
                        + "O101"
                        + CodecUtil.mid(inData, 8, inData.length()
                        - 8);
            } else {
                //그 외는 응답반환
                return rc;
            }

            // The reversal is encrypted with signMode 0 and sent without a signature.
            byte[] gdata = tmpData.getBytes();
            int gSnt = gdata.length;

            //전문 암호화 처리
            sendLength = helper.encrypt(protocol,
                    merchantKey,
                    gdata,
                    gSnt,
                    0,
                    sendBuffer);

            if (protocol == 2 || protocol == 3) {
                //tls 접속
                worker = new SslTransmitWorker();
            } else {
                worker = new PlainTransmitWorker();
            }

            worker.command = commandCode;
            worker.host = host;
            worker.port = port;
            worker.sendData = sendBuffer;
            worker.sendLength = sendLength;
            worker.signData = null;
            worker.signLength = 0;

            //네트워크 요청
            worker.run();

            if (worker.result == 0) {
                rc = -99;
            } else {
                rc = -98;
            }

        } else {
            //작업 변수 초기화
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveLength);
            worker.receiveLength = 0;
        }

        return rc;

    }

    /**
     * 단말기 등록 요청
     * @return 성공 : 0, 실패 : 0 이외의 값
     */
    private int sendRegisterRequest() {

        // This routine has no reversal step. A failed exchange just clears the receive state and
        // returns worker.result.
        CipherHelper helper = new CipherHelper();

        int sndSize = requestLength;
        NetworkTask worker;

        int rc = helper.encrypt(protocol,
                merchantKey,
                requestData,
                sndSize,
                signMode,
                sendBuffer);

        if (rc < 0) {

            if (rc == -1) {
                //지원되지 않는 전문암호화 방식
                rc = -11;
            } else {
                //요청 전문 암호화 실패[Key생성오류]
                rc = -12;
            }

            return rc;
        }

        sendLength = rc;

        if (protocol == 2 || protocol == 3) {
            //tls 접속
            worker = new SslTransmitWorker();
        } else {
            worker = new PlainTransmitWorker();
        }

        worker.command = commandCode;
        // A fixed host and port are used here in place of the host and port fields. execute still
        // requires those fields to be set before it reaches this routine.
        worker.host = "203.0.113.10";
        worker.port = 60107;
        worker.sendData = sendBuffer;
        worker.sendLength = sendLength;
        worker.signData = null;
        worker.signLength = 0;

        //네트워크로 전송
        worker.run();

        //정상 수신 처리
        rc = worker.result;

        //수신 데이터 처리
        if (rc == 0 && worker.receiveLength > 0) {

            byte[] buffer = new byte[4096];

            //응답데이터 복호화
            rc = helper.decrypt(protocol,
                    merchantKey,
                    worker.receiveData,
                    worker.receiveLength,
                    buffer);

            if (rc > 0) {
                responseLength = rc;

                responseData = new byte[responseLength];
                System.arraycopy(buffer, 0, responseData, 0, responseLength);
                rc = 0;
            }

        } else {
            //변수 재사용을 위한 초기화 처리
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveLength);
            worker.receiveLength = 0;
        }

        // Raw received bytes are passed, not the decrypted responseData. After a failure
        // receiveLength has already been set to 0. rc is returned whatever storeResponse yields.
        storeResponse(worker.receiveData, worker.receiveLength);

        return rc;

    }

    /**
     * 단말기 등록 응답 처리
     * @param data 응답데이터
     * @param size 응답데이터 길이
     * @return 성공 : true, 실패 : false
     */
    private boolean storeResponse(byte[] data, int size) {

        // WelbeniaSpec with inSpecType 10 parses the registration reply. Only outReplyCode "0000"
        // leads to saving outPosId; every other reply code gives false.
        WelbeniaSpec inNoSpec = new WelbeniaSpec(context);
        inNoSpec.inSpecType = 10;

        inNoSpec.GetResSpec(data, size);

        if (inNoSpec.outReplyCode.equals("0000")) {
            //정상 응답
            return saveEncryptedPos(inNoSpec.outPosId);
        }

        return false;

    }

    /**
     * 암호화 POS ID 저장
     * @param posId POSID
     * @return 성공 : true, 실패 : false
     */
    private boolean saveEncryptedPos(String posId) {

        // Two values are stored: posId in Base64, and CipherHelper.encryptString of the device
        // info string followed by posId.
        byte[] base64Data = Base64.encode(posId.getBytes(), 0);
        byte[] posIdData;

        int posIdLength;
        String spec = CodecUtil.getDeviceInfo(context);

        CipherHelper helper = new CipherHelper();
        posIdData = helper.encryptString(spec + posId);

        String tmp = terminalId;
        posIdLength = tmp.length();

        // The key suffix is terminalId cut to 8 characters when it has 10 or more. Example:
        // "1234567890" gives the keys "pos_id12345678" and "encrypted_value12345678"; a
        // 9-character id is used whole.
        if (posIdLength >= 10) {
            tmp = tmp.substring(0, 8);
        }

        // There is no failure branch after these two saves, so the method returns true once both
        // are called.
        CodecUtil.savePreference(context, "pos_id" + tmp, new String(base64Data));
        CodecUtil.savePreference(context, "encrypted_value" + tmp, new String(posIdData));

        return true;
    }

    /**
     * 서명 전문 요청 처리 (서명 구분값 설정)
     * @return 성공 : 0, 실패 : 0 이외의 값
     */
    private int sendSignedNc() {

        // Same flow as sendSignedRequest, including the reversal rules, but a two-character marker
        // is written into requestData before encryption.
        CipherHelper helper = new CipherHelper();

        //서명 모드에 따른 구분값 설정
        if (signMode != 1 && signMode != 0) {

            // signMode 1 writes "NC" and any value other than 0 or 1 writes "SN" at offsets
            // 285-286. signMode 0 leaves those bytes as they are.
            System.arraycopy("SN".getBytes(), 0, requestData, 285, 2);

        } else if (signMode == 1) {

            System.arraycopy("NC".getBytes(), 0, requestData, 285, 2);

        }

        int sndSize = requestLength;
        NetworkTask worker;

        int rc = helper.encrypt(protocol,
                merchantKey,
                requestData,
                sndSize,
                signMode,
                sendBuffer);

        if (rc < 0) {

            if (rc == -1) {
                //지원되지 않는 전문암호화 방식
                rc = -11;
            } else {
                //요청 전문 암호화 실패[Key생성오류]
                rc = -12;
            }

            return rc;
        }
        // The encrypted message is ready in sendBuffer before signing starts. A sign failure
        // returns -17 or -18 and nothing is sent.
        sendLength = rc;

        //서명 만들기
        rc = helper.sign(signMode,
                encryptedData,
                serviceKey,
                encryptedLength,
                signatureBuffer);

        if (rc < 0) {
            if (rc == -1) {
                //서명 암호화 오류
                rc = -17;
            } else {
                //서명 관련 데이터 확인 요망
                rc = -18;
            }
            return rc;
        }

        signatureLength = rc;

        if (protocol == 2 || protocol == 3) {
            //tls 접속
            worker = new SslTransmitWorker();
        } else {
            worker = new PlainTransmitWorker();
        }

        worker.command = commandCode;
        worker.host = host;
        worker.port = port;
        worker.sendData = sendBuffer;
        worker.sendLength = sendLength;
        // The signature in signatureBuffer goes with the message.
        worker.signData = signatureBuffer;
        worker.signLength = signatureLength;

        //네트워크로 전송
        worker.run();

        //정상 수신 처리
        rc = worker.result;

        //수신 데이터 처리
        if (rc == 0 && worker.receiveLength > 0) {

            byte[] buffer = new byte[4096];

            //응답데이터 복호화
            rc = helper.decrypt(protocol,
                    merchantKey,
                    worker.receiveData,
                    worker.receiveLength,
                    buffer);

            if (rc > 0) {
                responseLength = rc;

                responseData = new byte[responseLength];
                System.arraycopy(buffer, 0, responseData, 0, responseLength);
                rc = 0;
            }

            return rc;

        }

        //연결실패 망취소 전송
        if (rc <= -22 && commandCode != 2) {

            //작업 변수 초기화
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveData.length);
            worker.receiveLength = 0;

            //요청 전문을 복사
            String inData = new String(requestData);
            String tmpData;
            String gubun;

            inData = CodecUtil.mid(inData, 0, 208);
            gubun = CodecUtil.mid(inData, 1, 2);

            if (gubun.equals("D1")) {
                tmpData = CodecUtil.mid(inData, 0, 1) + "R2"
                        + CodecUtil.mid(inData, 3, inData.length()
                        - 3);
            } else if (gubun.equals("H1")) {
                tmpData = CodecUtil.mid(inData, 0, 1) + "H4"
                        + CodecUtil.mid(inData, 3, inData.length()
                        - 3);

            } else {
                //그 외는 응답반환
                return rc;
            }

            tmpData += "        ";
            tmpData += CodecUtil.mid(tmpData, 14, 6);
            tmpData += String.format("%80s", " ");

            gubun = tmpData + (char) 0x0D + (char) 0x03;

            byte[] gdata = gubun.getBytes();
            int gSnt = gdata.length;

            //전문 암호화 처리
            sendLength = helper.encrypt(protocol,
                    merchantKey,
                    gdata,
                    gSnt,
                    0,
                    sendBuffer);

            if (protocol == 2 || protocol == 3) {
                //tls 접속
                worker = new SslTransmitWorker();
            } else {
                worker = new PlainTransmitWorker();
            }

            worker.command = commandCode;
            worker.host = host;
            worker.port = port;
            worker.sendData = sendBuffer;
            worker.sendLength = sendLength;
            worker.signData = null;
            worker.signLength = 0;

            //네트워크 요청
            worker.run();

            // rc now reports the reversal: -99 if it was sent, -98 if not.
            if (worker.result == 0) {
                rc = -99;
            } else {
                rc = -98;
            }

        } else {
            //변수 재사용을 위한 초기화 처리
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveLength);
            worker.receiveLength = 0;
        }

        return rc;

    }

    /**
     * 서명 전문 요청 처리 (인증 구분값 설정)
     * @return 성공 : 0, 실패 : 0 이외의 값
     */
    private int sendCancelRequest() {

        // Signs before encrypting, the reverse of the other signed routines. It also writes a
        // one-character flag into requestData first.
        CipherHelper helper = new CipherHelper();
        int rc;

        //단말기 인증 처리 방식에 따른 분기
        if (signMode != 1 && signMode != 0) {

            // Offset 389 gets "Y" for a signMode other than 0 or 1, and "N" for signMode 1.
            // signMode 0 leaves that byte as it is.
            System.arraycopy("Y".getBytes(), 0, requestData, 389, 1);

        } else if (signMode == 1) {

            System.arraycopy("N".getBytes(), 0, requestData, 389, 1);

        }

        //서명 만들기
        rc = helper.sign(signMode,
                encryptedData,
                serviceKey,
                encryptedLength,
                signatureBuffer);

        if (rc < 0) {
            if (rc == -1) {
                //서명 암호화 오류
                rc = -17;
            } else {
                //서명 관련 데이터 확인 요망
                rc = -18;
            }
            return rc;
        }

        signatureLength = rc;

        int sndSize = requestLength;
        NetworkTask worker;

        rc = helper.encrypt(protocol,
                merchantKey,
                requestData,
                sndSize,
                signMode,
                sendBuffer);

        // Every encryption failure, including -1, is reported here as -12.
        if (rc < 0) {
            //요청 전문 암호화 실패[Key생성오류]
            return -12;
        }

        sendLength = rc;

        if (protocol == 2 || protocol == 3) {
            //tls 접속
            worker = new SslTransmitWorker();
        } else {
            worker = new PlainTransmitWorker();
        }

        worker.command = commandCode;
        worker.host = host;
        worker.port = port;
        worker.sendData = sendBuffer;
        worker.sendLength = sendLength;
        worker.signData = signatureBuffer;
        worker.signLength = signatureLength;

        worker.run();

        rc = worker.result;

        //수신 데이터 처리
        if (rc == 0 && worker.receiveLength > 0) {

            byte[] buffer = new byte[4096];

            //응답데이터 복호화
            rc = helper.decrypt(protocol,
                    merchantKey,
                    worker.receiveData,
                    worker.receiveLength,
                    buffer);

            if (rc > 0) {
                responseLength = rc;

                responseData = new byte[responseLength];
                System.arraycopy(buffer, 0, responseData, 0, responseLength);
                rc = 0;
            }

            return rc;

        }

        // Any code of -22 or below triggers the reversal, regardless of commandCode. The copy
        // covers only the first requestLength bytes.
        if (rc <= -22) {
            //작업 변수 초기화
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveData.length);
            worker.receiveLength = 0;

            //요청 전문을 복사
            String inData = new String(requestData, 0, requestLength);
            String tmpData;
            String gubun;

            // Characters 7-8 must be "AC" or "IQ" and are replaced by "R2". Any other value
            // returns the failure code without sending.
            gubun = CodecUtil.mid(inData, 7, 2);

            if (gubun.equals("AC") || gubun.equals("IQ")) {
                tmpData = CodecUtil.mid(inData, 0, 7)
                        + "R2"
                        + CodecUtil.mid(inData, 7 + 2, (inData.length() - (7 + 2)));
            } else {
                //그 외는 응답반환
                return rc;
            }

            // Waits five seconds on the calling thread before the reversal. An interrupt only
            // shortens the wait.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }

            // The current date-time replaces the 14 characters at index 48 (48-61).
            gubun = CodecUtil.getDateTime();
            tmpData = CodecUtil.mid(tmpData, 0, 48)
                    + gubun
                    + CodecUtil.mid(tmpData, 48 + 14, tmpData.length() - (48 + 14));

            // Characters 516-523 get characters 48-55 of the updated message. Because this runs
            // after the step above, they hold the first 8 characters of the new date-time.
            tmpData = CodecUtil.mid(tmpData, 0, 516)
                    + CodecUtil.mid(tmpData, 48, 8)
                    + CodecUtil.mid(tmpData, 516 + 8, tmpData.length() - (516 + 8));

            byte[] gdata = tmpData.getBytes();
            int gSnt = gdata.length;

            // Prints the reversal length before encryption to standard output. gSnt is then reused
            // for the encrypted length.
            System.out.println("망생성길 : " + gSnt);

            //전문 암호화 처리
            gSnt = helper.encrypt(protocol,
                    merchantKey,
                    gdata,
                    gSnt,
                    0,
                    sendBuffer);

            System.out.println("망취소길이 : " + gSnt);

            if (protocol == 2 || protocol == 3) {
                //tls 접속
                worker = new SslTransmitWorker();
            } else {
                worker = new PlainTransmitWorker();
            }

            worker.command = commandCode;
            worker.host = host;
            worker.port = port;
            worker.sendData = sendBuffer;
            // The encrypted length travels in gSnt; the sendLength field keeps the first request's
            // value.
            worker.sendLength = gSnt;
            worker.signData = null;
            worker.signLength = 0;

            //네트워크 요청
            worker.run();

            // -99 means the reversal was sent and -98 means it was not.
            if (worker.result == 0) {
                rc = -99;
            } else {
                rc = -98;
            }

        } else {
            //작업 변수 초기화
            CodecUtil.fill(worker.receiveData,
                    (byte) 0, worker.receiveLength);
            worker.receiveLength = 0;
        }

        return rc;

    }
}
