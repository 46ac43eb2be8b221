/*
 * Performs one reader's key download as a chain of callbacks. requestKeyDownIfReady checks the
 * state and sends a type-106 packet to the reader. A 106 reply makes requestServerKey build a
 * server request spec, which is posted to the main thread and sent by the PaymentProcessor. The
 * server's reply bytes go to requestKeyInject, which sends a type-107 packet. A 107 reply saves
 * key info and hands the spec to KeydownListener.onSpecReady. Reader errors go to onMessage and
 * processor errors to onError. The state, request and spec objects are shared by these steps, and
 * end() clears them.
 */
package app.cardreader;

import android.content.Context;
import android.os.Handler;

import app.card.session.CardReaderCallback;
import app.card.session.PosReaderPresenter;
import app.card.session.ReaderFlowController;
import app.card.session.ScreenListener;
import app.card.session.SerialReader;
import app.card.session.SerialReaderMulti;
import app.card.session.SerialReaderSub;
import app.card.session.UsbReaderController;
import app.card.session.UsbReaderMultiController;
import app.card.session.UsbReaderSub;
import app.data.PosPacket;
import app.device.config.ReaderConfig;
import app.mvi.KeyRateManager;
import app.payment2.PaymentCallback;
import app.payment2.PaymentProcessor;
import app.util.AppLog;

import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

public class KeydownHelper {

    public interface KeydownListener {
         void onSpecReady(WelbeniaSpec spec);
         void onMessage(String replyCode, String replyMessage);
         void onError(int code, String message);
    }


    /**
     * Inputs for one download, filled by the caller before requestKeyDownIfReady. reset restores
     * keyType "1", empty ids and agency code, and enabled false.
     */
    public static class KeydownState {
        public KeydownState() {
         this.reset();
        }

        public void reset() {
            enabled = false;
            terminalId = "";
            keyType = "1";
            pending = false;
            agencyCode = "";
        }

        public boolean enabled;
        public boolean pending;

        public String terminalId;
        public String keyType;
        public String agencyCode;
    }


    private final Context context;

    public final KeydownListener listener;
    private final int mode;

    public KeydownState state;
    private PaymentProcessor processor;
    private PosPacket request;
    private WelbeniaSpec spec;
    private CardReaderCallback reader;
    private final String tag = getClass().getSimpleName();

    public KeydownHelper(Context context, KeydownListener event, int mode) {
        this.context = context;
        this.listener = event;
        this.mode = mode;

        initReader();
    }

    /**
     * Connect type 0 picks a USB reader and type 2 a serial reader, each chosen by mode. Type 4
     * and any other value ignore mode.
     */
    private void initReader() {
        ReaderConfig cfg = new ReaderConfig(this.context, this.mode);

        // 연결 방식과 리더기 모드에 따라 리더기를 만든다
        switch(cfg.connectType) {
            case 0:
                switch(mode) {
                    case 0:
                        reader = new UsbReaderController(this.context, 0);
                        break;
                    case 1:
                        reader = new UsbReaderSub(this.context, 0);
                        break;
                    case 2:
                        reader = new UsbReaderMultiController(context, 0);
                        break;
                }
                break;
            case 2:
                switch(mode) {
                    case 0:
                        reader = new SerialReader(this.context, 0);
                        break;
                    case 1:
                        reader = new SerialReaderSub(this.context, 0);
                        break;
                    case 2:
                        reader = new SerialReaderMulti(this.context, 0);
                        break;
                }
                break;
            case 4:
                reader = new PosReaderPresenter(this.context);
                break;
            default:
                reader = new ReaderFlowController(this.context);
                break;
        }

        // Each helper gets its own processor, state, request and spec, so nothing carries over
        // from one reader to the next.
        this.processor = new PaymentProcessor(this.dataListener, this.context);
        this.state = new KeydownState();
        this.request = new PosPacket();
        this.spec = new WelbeniaSpec(this.context);
        this.spec.Init();
    }

    private void requestKeyInfo() {
        AppLog.d(tag, "키정보 요청");

        this.request.reset();

        this.request.messageType = 106;
        this.request.deviceType = this.state.keyType;
        this.request.terminalId = this.state.terminalId;
        this.request.enabled = true;

        this.reader.onReaderInfo(replyListener);
        this.reader.onComplete(request);
    }

    private void requestKeyInject(byte[] raw) {

        AppLog.d(tag, "키주입 요청");

        final WelbeniaSpec s = this.spec;
        s.GetResSpec(raw, raw.length);
        // The reply code is forced to "0000" after parsing, whatever GetResSpec stored there.
        this.spec.outReplyCode = "0000";
        this.request.reset();

        this.request.messageType = 107;
        this.request.deviceType = this.state.keyType;

        PosPacket q = this.request;
        // templateData is appended in order: "09", the terminal id padded to 10, then a slice of
        // the encrypted key data parsed just above.
        q.templateData += "09";
        q.templateData += Util.rightPad(this.state.terminalId, " ", 10);
        q.templateData += Util.s_subString(s.outIC_EncKeyData, 12, 284);

        q.enabled = true;

        this.reader.onReaderInfo(replyListener);
        this.reader.onComplete(request);
    }

    private final ScreenListener replyListener = new ScreenListener() {
        @Override
        public void onPartialResult(PosPacket packet, String message) {

        }

        @Override
        public void onError(String code) {
            listener.onMessage(code, errorMessageFor(code));
        }

        // Dispatches on the reply's messageType: 106 means the reader returned its key info, and
        // 107 means key injection finished.
        @Override
        public void onSuccess(PosPacket message) {
            switch(message.messageType) {
                case 106:
                    requestServerKey();
                    break;
                case 107:
                    ReaderConfig cfg = new ReaderConfig(context);
                    // Characters 290 to 295 of the encrypted key data are saved as keyDownDate,
                    // with inCatID as tid, under this helper's mode. The spec is still filled here
                    // because end() runs only afterwards.
                    cfg.keyDownDate = spec.outIC_EncKeyData.substring(290, 296);
                    cfg.tid = spec.inCatID;
                    cfg.saveKeyInfo(context, mode);
                    listener.onSpecReady(spec);
                    break;
                default:
                    // Any other reply type clears spec and reports reply code "77ST" through
                    // onMessage.
                    spec.Init();
                    spec.outReplyCode = "77ST";
                    listener.onMessage("ST", errorMessageFor("ST"));
            }
        }
    };

    /**
     * Receives the processor's server reply. requestKeyInject parses the raw bytes into spec
     * before the processor is closed.
     */
    final PaymentCallback dataListener = new PaymentCallback() {
        @Override
        public void onSuccess(byte[] message) {
            requestKeyInject(message);
            processor.close();
        }

        @Override
        public void onError(int code, String message) {
            listener.onError(code, message);
        }
    };

    /**
     * Maps a reader reply code to its message. Any unlisted code, including one that differs only
     * in letter case, gets "미확인 오류".
     */
    private String errorMessageFor(String data) {
        switch (data) {
            case "LR": return "리더기 LRC체크오류";
            case "8C": return "IC 카드 APDU 응답 오류";
            case "8D": return "거래 조건이 맞지 않음";
            case "95": return "명령/파라미터 오류";
            case "E6": return "Safecard Key 일련번호 불일치(최초) PMF Index불일치(갱신)";
            case "EC": return "Safecard Key 일련번호가 없음(공장초기화 안됨)";
            case "F5": return "지원되지 않는 카드";
            case "E9": return "FALLBACK 거래 아님";
            case "D0": return "서명 값이 존재 하지 않음";
            case "D2": return "단말기 ID가 일치하지 않음";
            case "D1": return "암호화 KEY가 존재하지 않음";
            case "FC": return "다운로드 프로그램 무결성 훼손";
            case "FD": return "암호화 키 무결성 훼손";
            case "F8": return "요청 Message의 Data 오류";
            case "E8": return "IC 거래 우선 요망";
            case "CD": return "단말기나 POS가 취소 시";
            case "FA": return "Reader 인증 오류";
            case "FB": return "Reader 인증이 되지 않음";
            case "E1": return "MSR 동작 오류";
            case "E2": return "IFM  동작 오류";
            case "F2": return "카드가 존재하지 않음";
            case "E4": return "PMF 검증 오류";
            case "CF": return "IC EMV 거래 FALLBACK";
            case "CC": return "망 취소 (호스트 승인 후 카드 거절)";
            case "CE": return "카드 거래 거절";
            case "FE": return "키 주입 20회 초과";
            case "S1": return "시리얼 오픈 오류";
            case "FF": return "실패";
        }

        return "미확인 오류";
    }

    private void requestServerKey() {
        AppLog.d(tag, "서버 키 요청");

        final WelbeniaSpec s = this.spec;

        s.inSpecType = 3;
        s.inTranCode = "KD";

        // keyType "1" requests "0200" and any other value requests "0400", matching the 최초/갱신
        // split in KeydownController.
        if(this.state.keyType.equals("1")) {
            s.inIC_KeyDownGubun = "0200";
        } else {
            s.inIC_KeyDownGubun = "0400";
        }

        s.inAgencyCode = this.state.agencyCode;
        s.inVanId = "09";

        // The emptiness test strips Unicode separator characters, but a non-empty fileName is kept
        // unchanged. An empty or blank one is replaced by the terminal id.
        String fn = this.request.fileName.replaceAll("\\p{Z}", "");

        if (fn.length() < 1) {
            this.request.fileName = this.state.terminalId;
        }

        s.inCatID = this.request.fileName;
        s.inIC_DeviceId = this.request.itemName;
        s.inDIKSerialNo = this.request.approvalNo;
        s.inPMKSerialNo = this.request.fileDate;
        s.inIC_RandomNo = this.request.fileData;

        byte[] pkt = new byte[2048];
        // The return value of MakeReqSpec is passed on as the packet size for the 2048-byte
        // buffer.
        final int pktSize = s.MakeReqSpec(pkt);

        // Posted to the main looper so that processor setup and its progress dialog run on the
        // main thread, whichever thread delivered the reader reply.
        new Handler(this.context.getMainLooper()).post(
                () -> KeydownHelper.this.sendKeyDownRequest(pkt, pktSize)
        );
    }

    private void sendKeyDownRequest(byte[] pkt, int size) {
        // With the agency path enabled, the server address comes from KeyRateManager's KIS stats
        // for this agency and terminal. Otherwise the processor's default connection is used.
        if (state.enabled) {

            KeyRateManager.KeyStats server = new KeyRateManager(
                    context,
                    spec.inAgencyCode,
                    spec.inCatID,
                    "KD"
            ).getStats(KeyRateManager.Acquirer.KIS);

            processor.configureWithEndpoint(this.spec.inSpecType, pkt, size, server.ip, server.port);
        } else {
            processor.configureConnection(this.spec.inSpecType, pkt, size);
        }

        processor.showProgressWithMessage(this.context, "키 다운로드 요청 중");
        processor.start();
    }

    public void end() {
        AppLog.d(tag, "KeydownHelper End");

        this.state.reset();
        this.request.reset();
        this.spec.Init();
    }

    public boolean isReaderReady() {
        return this.reader.isReady();
    }

    /**
     * Returns silently when keyType is not exactly one character after trimming, or, with enabled
     * set, when agencyCode is not two characters after trimming. In that case nothing is sent and
     * no listener is called.
     */
    public void requestKeyDownIfReady() {
        if (this.state.keyType == null
                || this.state.keyType.trim().length() != 1) {
            return;
        }

        if (this.state.enabled) {
            if (this.state.agencyCode == null || this.state.agencyCode.trim().length() != 2) {
                return;
            }
        }

        requestKeyInfo();
    }

    public int getMode() { return this.mode; }
}
