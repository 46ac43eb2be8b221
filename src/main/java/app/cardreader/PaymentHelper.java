/*
 * Runs card payment approvals on Android. It builds reader, sub reader, multi pad and sign pad
 * controllers from saved device settings, sends each one the request that PaymentData.tranCode
 * selects, and gathers the answers into one WelbeniaSpec. That spec is either handed straight to
 * the PaymentCallback listener or encoded as a server approval request. In a typical card sale the
 * caller fills `data` and calls approve; readerCallback stores the card data, and nextStepCard may
 * ask the sign pad for a PIN or a signature before serverApproval posts sendApprovalRequest to the
 * main looper and serverCallback parses the reply. The shared fields data, spec, readerData,
 * cardMode, signRequest and tranType carry each step's result into the next, and endApproval
 * resets most of them between transactions. CAT terminal calls take a separate path through a
 * PaymentCallbacks controller and catCallback.
 */
package app.cardreader;

import app.data.PosPacket;
import app.data.SignPadSpec;
import app.card.session.ReaderFlowController;
import app.card.session.CardReaderCallback;
import app.card.session.ResultListener;
import app.card.session.PaymentCallbacks;
import app.card.session.ScreenListener;
import app.card.session.SerialCatReader;
import app.card.session.SerialReaderMulti;
import app.card.session.PosReaderPresenter;
import app.card.session.SerialReader;
import app.card.session.SerialSignPad;
import app.card.session.SerialReaderSub;
import app.card.session.TerminalCallback;
import app.card.session.SignPadListener;
import app.card.session.TcpIpCatController;
import app.card.session.UsbCatController;
import app.card.session.UsbReaderMultiController;
import app.card.session.UsbReaderController;
import app.card.session.UsbSignPad;
import app.card.session.UsbReaderSub;
import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import app.device.config.SignPadConfig;
import app.mvi.KeyRateManager;
import app.payment2.PaymentProcessor;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DialogType;
import kis.app.PrefsUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

import terminal.CatTerminal;
import zalnoto.CatPacket;

import kr.co.welbenia.andagent.inapp.InAppActivity;
import kr.co.welbenia.andagent.scr.service.UnitService;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

public class PaymentHelper {

    /**
     * Holds every input of one transaction. Callers fill its public fields before approve,
     * catApproval or startCommerApproval, and the helper's own callbacks also write back into it
     * (tranCode, secondTranCode, cardType, cardData, pinBlock, accountIndex, orgAuthDate) as the
     * flow moves on. The values serverApproval finally reads can therefore differ from what the
     * caller set.
     */
    public static class PaymentData {

        /**
         * reset() makes every field it lists non-null. Fields it does not list (filler3,
         * issuerCodeData, selectableAccounts, approvalCount (""), keyInMode, accountCount, encryptData,
         * track3Data) start as null or 0 and keep their last value across reset().
         */
        public PaymentData() {
            reset();
        }

        /**
         * Resets the listed fields so the object can be reused after endApproval. Defaults that
         * are not empty steer the flow: isDirectApproval true shows the server progress message,
         * ready true makes readerInit authenticate a single device, and authGubun "N" is what an
         * EQ request sends unless the caller changes it.
         */
        public void reset() {
            isVanMode = false;
            cardCode = "";
            tranCode = "";
            secondTranCode = "";
            kisKey = "";
            catId = "";
            cardType = "";

            // Only the first call, made from the constructor, sees a null cardData, because the
            // field has no initializer. Every later call takes the else branch.
            if (cardData == null) {
                cardData = "";
            } else {
                // overwrite the previous card data before dropping it
                if (cardData.length() > 0)
                    cardData = Util.rightPad("", "0", Util.rightPad("", "F", Util.rightPad("", "0", cardData.length()).length()).length());
                cardData = "";
            }
            signData = "";
            signFilePath = "";
            signImagePath = "";
            oilInfo = "";
            installment = "";
            amount = "";
            vatAmount = "";
            svcAmount = "";
            depositAmount = "";
            cashAuthType = "";
            orgAuthNo = "";
            orgAuthDate = "";
            businessNo = "";
            serialNo = "";
            password = "";
            agencyCode = "";
            vanKey = "";
            cardNoFull = "";
            pinYN = "";
            pinBlock = "";
            checkNumber = "";
            checkIssueDate = "";
            catIdType = "";
            modelName = "";
            checkType = "";
            checkAccountNo = "";
            cashIcFlag = false;
            sktGoodsCode = "";
            pointDepositType = "";
            accountIndex = 0;
            barcodeNumber = "";
            additionalInfo = "";
            // approveTransaction overwrites this with requestFromPin for CA, NF, NV and IP.
            // initReader and attachReaders pass it to the devices, and sendApprovalRequest shows
            // its progress message only while it is true.
            isDirectApproval = true;
            trackAvailable = false;
            // readerInit reads this flag: true authenticates the one device chosen by connectType
            // through initReader, false re-authenticates every present device through
            // attachReaders.
            ready = true;
            // attachReaders puts baudRate into the intent only when usbDevice is non-null, so with
            // no USB device the 115200 default is never sent.
            usbDevice = null;
            baudRate = 115200;
            signPrompt = "";
            catVanCode1 = "";
            // buildCatRequest and catPrint copy timeoutMs into CatTerminal.terminalNumber and
            // catVanCode1 into CatTerminal.terminalId.
            timeoutMs = 5000;
            cardProductCode = "";
            accountNumbers = "";
            catExtraData = "";
            cardNumberData = null;
            // Copied into spec.inAuthGubun only when the outgoing tran code is EQ.
            authGubun = "N";
            modelGubun = "";
            hospitalInfo = "";
        }

        public String amount;                  // 금액
        public String vatAmount;               // 부가세금액
        public String svcAmount;               // 봉사료금액
        public String depositAmount;
        public String cashAuthType;            // 현금영수증구분
        public String orgAuthNo;               // 원거래 승인번호
        public String orgAuthDate;             // 원거래 승인일자
        public String installment;             // 할부개월수
        public String oilInfo;
        public String businessNo;              // 사업자번호
        public String serialNo;
        public String password;                // 비밀번호
        public String agencyCode;              // 대리점 코드
        public String signData;
        public String signFilePath;            // 전자서명 파일 경로
        public String signImagePath;           // 전자서명 이미지 경로
        public String cardType;
        public String cardCode;
        public String catIdType;
        public String catId;
        public String tranCode;                // 거래코드
        public String secondTranCode;          // 세부거래코드
        public String cardData;                // 카드정보
        public String cardNoFull;
        public String vanKey;
        public String kisKey;
        public String pinYN;                   // PIN번호 입력 여부
        public String pinBlock;                // PIN번호
        public String checkNumber;             // 수표번호
        public String checkIssueDate;          // 수표발행일자
        public String modelName;               // 모델명
        public String checkType;               // 수표종류구분
        public String checkAccountNo;          // 수표정산계좌번호
        public String pointDepositType;        // 포인트전용입금구분
        public String sktGoodsCode;            // SKT 상품구분코드
        public String additionalInfo;          // 추가정보
        public String barcodeNumber;           // BarCode
        public String filler3;
        public String issuerCodeData;          // 발급사 코드
        public String issuerCode;              // inIssuerCode of an app-to-app request
        public String merchantName;            // inMerchant* of an app-to-app CAT request
        public String merchantAddr;
        public String merchantTelNo;
        public String signPrompt;
        public String catVanCode1;
        public String[] selectableAccounts;
        public String cardProductCode;
        public String accountNumbers;
        public String catExtraData;
        public String approvalCount = "";
        public String keyInMode;
        public String authGubun;
        public String modelGubun;
        public String hospitalInfo;

        /**
         * Index into readerData.itemNames of the account the customer picked. signPinCallback sets
         * it by matching names, and requestCashIcCardNumber sends it as a decimal string in F3
         * mode, so item 2 is sent as "2".
         */
        public int accountIndex;
        public int accountCount;

        /**
         * When true, approveTransaction picks an acquirer through KeyRateManager before anything
         * else runs. sendApprovalRequest then uses that acquirer's working key and port, and
         * serverCallback.onError may retry through another acquirer.
         */
        public boolean isVanMode;
        public boolean ready;
        public boolean cashIcFlag;
        public boolean isDirectApproval;
        public boolean trackAvailable;

        public UsbDevice usbDevice;
        public int baudRate;
        public int timeoutMs;
        /**
         * catPrint sends these bytes unchanged as the CAT request buffer and reads their length,
         * so the array must be set before catPrint is called.
         */
        public byte[] cardNumberData;

        public String encryptData;
        public String track3Data;
    }

    /**
     * Final, so each transaction reuses one object through reset() instead of a fresh one.
     */
    public final PaymentData data;
    private final String tag;

    /**
     * Chooses the request spec type in serverApproval. approveTransaction sets it for several tran
     * codes, and readerCallback sets QRPAY when an IP read returns a QR code. endApproval does not
     * reset it, so it keeps its last value until an approval sets it again.
     */
    public ApprovalType tranType;
    public SignCallback signListener;

    /**
     * One object serves as both request and response. serverApproval and the builders fill its in*
     * fields, device and server callbacks fill its out* fields, and the same instance is handed to
     * listener.onApprovalResult. endApproval calls Init on it.
     */
    private final WelbeniaSpec spec;
    private final PaymentProcessor serverClient;
    private final PaymentCallback listener;
    /**
     * Fixed at construction, 0 when a shorter constructor is used. readerInit passes it to
     * initReader as the device index, and readerInfoCallback passes it to
     * DeviceConfig.setConnectionState on a PT error.
     */
    private final int connectType; //장치연결타입
    /**
     * Must be assigned before the constructor calls the init methods, because they pass it to
     * every USB and serial controller; sendApprovalRequest also passes it to startRequest.
     */
    private final boolean isSimulated;

    /**
     * Rebuilt on every CAT call, and buildCatRequest and catPrint fill its request buffer and
     * length.
     */
    private CatTerminal catRequest;
    private CatPacket catData;
    /**
     * Current step of the cash IC sequence. processCashIc uses it to choose the next request,
     * readerInfoCallback sets it from each reader response, and requestSignPadPin and
     * requestAccountSelect set it when they start.
     */
    CardInputMode cardMode;
    /**
     * Set by setSignCallback. When true, nextStepCard and nextStepPin hand control to signListener
     * for a signature instead of going to the server.
     */
    private boolean directSign;
    private final Context context;
    /**
     * reader, subReader and multiPad are null when their device is not configured as connected.
     * checkIcInsert, requestIcAndQr and requestKeyInCard null the other two to keep one device,
     * and they stay null until the matching init method runs again.
     */
    public CardReaderCallback reader;
    public CardReaderCallback subReader;
    public CardReaderCallback multiPad;
    public TerminalCallback signPad;
    /**
     * A second controller per device, kept apart from the card-reading one so that info, firmware
     * update and mutual authentication requests can register their own callback without replacing
     * readerCallback.
     */
    private CardReaderCallback readerInfo;
    private CardReaderCallback subReaderInfo;
    private CardReaderCallback multiPadInfo;
    private TerminalCallback signPadInfo;
    /**
     * Starts as the main reader's request packet, but readerCallback and readerInfoCallback
     * replace it with the response packet. Later steps such as serverApproval's counter, extraText
     * and taxText reads and signPinCallback's itemNames lookup therefore see the latest response.
     */
    private PosPacket readerData;
    private PosPacket subReaderData;
    private PosPacket multiPadData;
    /**
     * The last request sent to the sign pad. signCallback and signPinCallback branch on its
     * commandId or outCmdId and read result fields from it, and closeReaderMulti checks it for FA.
     */
    private SignPadSpec signRequest;
    /**
     * Created only by initSignPad, which readerInfo calls. requestDeviceInfo and sendAppDown use
     * it for the sign pad case.
     */
    private SignPadSpec signPadData;
    private PaymentCallbacks catClient;
    /**
     * Created again on every VAN-mode approveTransaction with the agency code, key and tran code
     * of that transaction.
     */
    private KeyRateManager kisClient;
    private ReaderConfig readerConfig;
    private ReaderConfig subReaderConfig;
    private ReaderConfig multiPadConfig;
    private SignPadConfig signPadConfig;
    /**
     * The acquirer currently in use and its statistics. serverApproval reads catId from the
     * statistics, and sendApprovalRequest reads workingKey and activePort; serverCallback.onError
     * replaces both when it retries.
     */
    private KeyRateManager.Acquirer kisConnectType;
    private KeyRateManager.KeyStats kisConnectInfo;

    /**
     * Receives results from the CAT controllers that catApproval, catDrawerOpen, catPrint and
     * catRelease register.
     */
    final ResultListener catCallback = new ResultListener() {
        @Override
        public void onMessage(String resCode, String resMessage) {
            AppLog.d(tag, String.format("CatCallback.onCatError[%s]", resCode));
            if (resMessage == null || resMessage.length() == 0)
                resMessage = Util.SCRErrorMessage(resCode);
            listener.onCatError(resCode, resMessage);
        }

        @Override
        public void onData(CatPacket res) {
            AppLog.d(tag, String.format("CatCallback.onCatEnd[%s][%s]", res.header, res.field30));

            // The listener receives field30 as "0000" in every CAT result. The value the terminal
            // sent is only visible in the log line above.
            res.field30 = "0000";
            listener.onCatResult(res);
        }
    };

    /**
     * Handles the server reply to serverApproval, buildCommerRequest and posIdApproval requests.
     * All three share serverClient, so this one callback parses every kind of reply.
     */
    final app.payment2.PaymentCallback serverCallback = new app.payment2.PaymentCallback() {
        @Override
        public void onSuccess(byte[] rawSpec) {
            // A null reply is only logged, and the listener is not called.
            if (rawSpec == null) {
                AppLog.d(tag, "ServerCallback.onServerEnd resSpec is null");
                return;
            }

            // The EUC-KR text is built only for the log, while GetResSpec parses the raw bytes.
            String value = new String(rawSpec, Charset.forName("EUC-KR"));
            AppLog.d(tag, String.format(Locale.KOREA, "onServerEnd[%d]", rawSpec.length) + " // value : " + value);
            // Carriage returns become "^M" so that each server reply stays on one log line.
            AppLog.write(tag, "[SERVER-RES]" + value.replace("\r", "^M"));

            // Parses the reply into spec's out* fields. The lines below then overwrite some of
            // them.
            spec.GetResSpec(rawSpec, rawSpec.length);

            // For a WCC other than K, the card number reported back is receiptText from the last
            // reader response in readerData. For K, the key-in case, it is the card number that
            // was sent.
            if (!spec.inWCC.equals("K"))
                spec.outCardNo = readerData.receiptText;
            else
                spec.outCardNo = spec.inCardNo;
            // PS and MD replies keep the cat ID the server returned. Every other tran code reports
            // back the cat ID that was sent.
            if (!spec.inTranCode.equals("PS")
                    && !spec.inTranCode.equals("MD"))
                spec.outCatID = spec.inCatID;
            // A successful VAN reply clears the failure count of the acquirer used and reports
            // that acquirer's code in outVanCode.
            if (data.isVanMode) {
                kisClient.resetFailures(kisConnectType);
                spec.outVanCode = kisClient.getCode(kisConnectType);
            }

            listener.onApprovalResult(spec);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            AppLog.d(tag, String.format("onServerError[%s][%s]", errorCode, errorMessage));

            // Retries only in VAN mode and only when cardCode was not two characters, that is when
            // approveTransaction chose the acquirer with pickAcquirer rather than fixing it by
            // card code. Each retry rebuilds the whole request through requestServerApproval.
            // Retries go on until getStats returns null for the next pick, and only then does the
            // listener see the error.
            if (data.isVanMode && data.cardCode.length() != 2) {
                // retry the approval through the next acquirer
                kisClient.reportFailure(kisConnectType);
                kisConnectType = kisClient.pickAcquirer();
                kisConnectInfo = kisClient.getStats(kisConnectType);

                if (kisConnectInfo == null) {
                    listener.onServerError(errorCode, errorMessage);
                } else {
                    requestServerApproval();
                }
            } else {
                listener.onServerError(errorCode, errorMessage);
            }
        }
    };

    /**
     * Handles sign pad answers to F6 PIN, FA customer info, FE barcode and D1 account requests,
     * and to requestAccountSelect when requestFromPin is true. Each handler first cancels the
     * readers, because the same read may have gone to a reader and the pad at once.
     */
    final SignPadListener signCallback = new SignPadListener() {
        @Override
        public void onSignResult(ArrayList signFiles) {
            // Only stops devices and unregisters the pad listener; the payment listener hears
            // nothing here.
            cancelReaderRequests();
            signPad.onEvent(null);
        }

        @Override
        public void onError(String error) {
            AppLog.d("PaymentHelper", String.format("onSignError[%s]", error));
            cancelReaderRequests();
            signPad.onEvent(null);
            String errorMessage = "";
            // Only code 99 gets a local message. Every other code reaches the listener with an
            // empty message.
            if (error.equals("99"))
                errorMessage = "취소 키 입력";
            listener.onSignError(error, errorMessage);
        }

        @Override
        public void onSuccess(SignPadSpec signData) {
            AppLog.d("PaymentHelper", String.format(Locale.KOREA, "onSignEnd[%s][%d][%s]",
                    signData.outCmdId, signData.resultCode, signData.resultText));
            cancelReaderRequests();
            // A BC barcode read through the pad finishes here, and the barcode is taken from the
            // response's versionInfo.
            if (data.tranCode.equals("BC")) {
                AppLog.write(tag, "[READER-RES] Unit Request Barcode !");
                spec.outReplyCode = "0000";
                spec.outBarcodeNumber = signData.versionInfo;
                listener.onApprovalResult(spec);
                return;
            } else if (signRequest.commandId.equals("F6")) {
                if (signData.resultCode == 0) {
                    signPad.onEvent(null);

                    if (signRequest.amountField == null
                        || signRequest.amountField.length() == 0) {
                        listener.onSignError("PN", "서명패드 연결 오류");
                    } else {
                        data.pinBlock = signData.amountField;
                        nextStepPin();
                    }
                }
            } else if (signData.resultCode == 0) {
                signPad.onEvent(null);
                // FE is a QR read through the pad. With D1 the scanned text becomes spec.inCardNo;
                // otherwise it goes to readerData.extraText, where serverApproval turns it into
                // the length-prefixed inBarcodeNumber.
                if (data.tranCode.equals("FE")) {
                    if (data.secondTranCode.equals("D1"))
                        spec.inCardNo = signRequest.versionInfo;
                    else
                        readerData.extraText = signRequest.versionInfo;

                    nextStepCard();
                } else if (data.tranCode.equals("CI")) {
                    if (signRequest.statusInfo == null
                        || signRequest.statusInfo.length() == 0) {
                        listener.onSignError("CN", "서명패드 연결 오류");
                    } else {
                        spec.outReplyCode = "0000";
                        spec.outCardNo = signRequest.statusInfo;
                        listener.onApprovalResult(spec);
                    }
                } else if (data.tranCode.equals("AN")) {
                    spec.outReplyCode = "0000";
                    spec.outAccountNumber = signRequest.cardSeq;
                    listener.onApprovalResult(spec);
                } else {
                    // The remaining case is an FA customer-info read for a payment. Its statusInfo
                    // becomes cardData, and an empty cardType becomes K, so that serverApproval
                    // sends it as a plain card number in inCardNo.
                    data.cardData = signData.statusInfo;
                    if (data.cardType.equals(""))
                        data.cardType = "K";

                    nextStepCard();
                }
            }
        }

        // A pad cancel only stops the devices and does not notify the listener.
        @Override
        public void onCancel() {
            cancelReaderRequests();
        }
    };

    /**
     * Handles sign pad answers during the cash IC sequence. requestSignPadPin registers it, and so
     * does requestAccountSelect when requestFromPin is false. After each answer it returns to
     * processCashIc, or finishes CR and CP requests.
     */
    final SignPadListener signPinCallback = new SignPadListener() {
        @Override
        public void onSignResult(ArrayList signFiles) {
            cancelReaderRequests();
            signPad.onEvent(null);
        }

        @Override
        public void onError(String error) {
            AppLog.d("PaymentHelper", String.format("onSignError[%s]", error));
            cancelReaderRequests();
            signPad.onEvent(null);
            String errorMessage = "";
            // Only code PN gets a local message; other codes pass an empty one.
            if (error.equals("PN"))
                errorMessage = "취소 키 입력";
            listener.onSignError(error, errorMessage);
        }

        @Override
        public void onSuccess(SignPadSpec signData) {
            AppLog.d("PaymentHelper", String.format(Locale.KOREA, "onSignEnd[%s][%d][%s]", signData.outCmdId, signData.resultCode, signData.resultText));
            cancelReaderRequests();
            // For cash IC payments, a zero result moves the sequence on. CR and CP instead return
            // reader data collected earlier.
            if (!data.tranCode.trim().equals("CR") && !data.tranCode.trim().equals("CP")) {
                if (signData.resultCode == 0) {
                    signPad.onEvent(null);
                    if (!signRequest.outCmdId.equals("F7")) {
                        // Treats the answer as an account choice and looks up its position by
                        // comparing trimmed names. For example, itemNames {"A ", "B"} with cardSeq
                        // "B " gives accountIndex 1. With no match, accountIndex keeps its earlier
                        // value.
                        for (int i = 0; i < readerData.listSize; i++) {
                            if (readerData.itemNames[i].trim().equals(signRequest.cardSeq.trim())) {
                                data.accountIndex = i;
                                break;
                            }
                        }
                    } else {
                        if (signRequest.amountField == null
                                || signRequest.amountField.length() == 0) {
                            listener.onSignError("PN", "서명패드 연결 오류");
                            return;
                        }
                        // When outCmdId is F7 the answer carries a PIN block, which is kept for
                        // the F3 request.
                        data.pinBlock = signData.amountField;
                    }
                    // cardMode was set by the request that got this answer (PIN1, PIN2 or
                    // ACCOUNT), so processCashIc picks the step after it.
                    processCashIc();
                }
            } else {
                // F1 returns the account list. Other response types copy the issuer code,
                // encrypted data, track data and card number from the reader response.
                if (readerData.responseType.equals("F1")) {
                    spec.outAccountInfo = readerData.itemNames;
                } else {
                    spec.inIssuerCode = readerData.taxText;
                    spec.inEncryptData = readerData.detailText;
                    spec.inTrack3Data = readerData.extraDetail;
                    spec.inCardNo = readerData.amountText;
                }

                AppLog.write(tag, "[READER-RES] Cash IC " + data.tranCode + " " + readerData.resultCode);
                spec.outReplyCode = "0000";
                spec.outFiller = readerData.resultCode;

                listener.onApprovalResult(spec);
            }
        }

        @Override
        public void onCancel() {
            cancelReaderRequests();
        }
    };

    /**
     * Main handler for card reads started by requestCardNumber, requestFallbackCard,
     * requestBarcode, requestIcCard, queryGiftCard, requestKioskData, checkIcInsert,
     * requestKeyInCard and requestIcAndQr. onSuccess first finishes tran codes that only return
     * device data, then classifies card data by the response's commandCode and continues with
     * nextStepCard. onPartialResult handles requests that answer with an error code and always
     * ends at the listener.
     */
    private final ScreenListener readerCallback = new ScreenListener() {
        @Override
        public void onError(String error) {
            AppLog.d("PaymentHelper", String.format("onSCRError[%s]", error));
            cancelReaderRequests();
            // FB on a 6C or 9C request does not reach the listener. attachReaders re-authenticates
            // every device instead. Each device's init callback resumes the approval afterwards, or
            // reports for RI.
            if (("6C".equals(readerData.commandCode.trim()) || "9C".equals(readerData.commandCode.trim()))
                    && error.trim().equals("FB")) {
                //6C/9C FB Error - 상호인증 필요
                AppLog.d("PaymentHelper", "6C/9C, FB Error - 상호인증 필요");
                attachReaders();
            }
            else {
                AppLog.d("PaymentHelper", String.format("SCR_ERROR[%s]", error));
                // Every other error code goes to the listener with the message looked up for it.
                String errorMessage = Util.SCRErrorMessage(error);
                listener.onReaderError(error, errorMessage);
            }
        }

        @Override
        public void onSuccess(PosPacket resData) {
            AppLog.d("PaymentHelper", String.format("onSCREnd[%s]", resData.resultCode));
            // The same read may have gone to several devices at once, so the first answer cancels
            // the rest.
            cancelReaderRequests();
            // From here on readerData is the response packet, and the request fields set earlier
            // are no longer in the field.
            readerData = resData;
            // BC, GF, the kiosk codes and RI only return what the device sent; no server request
            // follows.
            if (data.tranCode.equals("BC")) {
                AppLog.d("PaymentHelper", "[READER-RES] Unit Request Barcode !");
                spec.outReplyCode = "0000";
                spec.outBarcodeNumber = resData.extraText;
                listener.onApprovalResult(spec);
                return;
            } else if (data.tranCode.equals("GF")) {
                AppLog.d("PaymentHelper", "[READER-RES] Unit Request Gift Card Data !");
                spec.outReplyCode = "0000";
                spec.inSafeCardICData = resData.memoText;
                listener.onApprovalResult(spec);
                return;
            } else if (data.tranCode.trim().equals("TI") || data.tranCode.trim().equals("TS")
                    || data.tranCode.trim().equals("TP") || data.tranCode.trim().equals("TL")) {
                AppLog.d("PaymentHelper", "[READER-RES] KIOSK Received " + data.tranCode + " " + resData.cardStatusBits + " / " + resData.cardStatusBitsB);
                spec.outReplyCode = "0000";
                spec.outFiller = resData.cardStatusBits + " / " + resData.cardStatusBitsB;
                listener.onApprovalResult(spec);
                return;
            } else if (data.tranCode.trim().equals("MC")) {
                AppLog.d("PaymentHelper", "[READER-RES] KIOSK TTM Received " + data.tranCode + " " + resData.cardStatusBits);
                spec.outReplyCode = "0000";
                spec.outFiller = resData.cardStatusBits;
                listener.onApprovalResult(spec);
                return;
            } else if (data.tranCode.trim().equals("MI") || data.tranCode.trim().equals("ME")) {
                AppLog.d("PaymentHelper", "[READER-RES] KIOSK TTM Received " + data.tranCode + " " + resData.resultCode);
                spec.outReplyCode = "0000";
                spec.outFiller = resData.resultCode;
                listener.onApprovalResult(spec);
                return;
            } else if (data.tranCode.equals("RI")) {
                AppLog.d("PaymentHelper", "[READER-RES] RI !");
                spec.outReplyCode = "0000";
                listener.onApprovalResult(spec);
                return;
            } else if ("IP".equals(data.tranCode)) {

                if (("Q".equals(Util.s_subString(resData.pageDataA, 0, 1)) || "B".equals(Util.s_subString(resData.pageDataA, 0, 1)))) {
                    // Rewrites tranType and tranCode so that serverApproval sends the QR as an FE
                    // request under the new second code.
                    tranType = ApprovalType.QRPAY;
                    data.tranCode = "FE";

                    // D1 becomes AC and every other code becomes RR. Both make serverApproval use
                    // spec type 8.
                    if ("D1".equals(data.secondTranCode))
                        data.secondTranCode = "AC";
                    else
                        data.secondTranCode = "RR";

                    // The QR length is three digits at offset 247, and the QR text starts at
                    // offset 250. For example, "012" at 247 takes 12 characters starting at 250
                    // into extraText. Non-digits there make parseInt throw.
                    int qrDataLen = Integer.parseInt(Util.s_subString(resData.pageDataA, 247, 3));
                    resData.extraText = Util.s_subString(resData.pageDataA, 250, qrDataLen);
                } else {
                    // Card branch: the second code becomes the tran code that serverApproval
                    // sends.
                    data.tranCode = data.secondTranCode;
                    spec.inCardBinEight = "Y";

                    if ("D2".equals(data.secondTranCode)) {
                        // D2 keeps six characters from index 2 of the original date, so "12345678"
                        // becomes "345678". The date must be at least 8 characters long.
                        data.orgAuthDate = data.orgAuthDate.substring(2, 8);
                    }

                    // A 9C answer carries IC data in pageDataA. Its character at index 1 sets
                    // cardType: M gives S, P gives V, anything else C. Any other command is a
                    // swiped card, F, with data in pageDataB.
                    if ("9C".equals(resData.commandCode.trim())) {
                        if (Util.s_subString(resData.pageDataA, 1, 1).equals("M")) {
                            data.cardType = "S";
                        } else if (Util.s_subString(resData.pageDataA, 1, 1).equals("P")) {
                            data.cardType = "V";
                        } else {
                            data.cardType = "C";
                        }
                        spec.outCardBrand = Util.s_subString(resData.pageDataA, 3, 1);
                        data.cardData = resData.pageDataA;
                    } else {
                        data.cardType = "F";
                        data.cardData = resData.pageDataB;
                    }
                }

                // The IP path continues to nextStepCard, and the return keeps it out of the
                // commandCode checks below.
                nextStepCard();
                return;
            } else if (resData.commandCode.trim().equals("6E") || resData.commandCode.trim().equals("9E") || resData.commandCode.trim().equals("93")) {
                AppLog.d("PaymentHelper", "[READER-RES] length : " + (resData.pageDataB == null ? 0 : resData.pageDataB.length()));
                data.cardType = "F";
                data.cardData = resData.pageDataB;
                if (resData.commandCode.trim().equals("9E")) {
                    spec.inCardBinEight = "Y";
                }
            } else if (resData.commandCode.trim().equals("6C") || resData.commandCode.trim().equals("9C")) {
                AppLog.d("PaymentHelper", "[READER-RES] length : " + (resData.pageDataA == null ? 0 : resData.pageDataA.length()));
                if (Util.s_subString(resData.pageDataA, 1, 1).equals("M")) {
                    data.cardType = "S";
                } else if (Util.s_subString(resData.pageDataA, 1, 1).equals("P")) {
                    data.cardType = "V";
                } else {
                    data.cardType = "C";
                }
                spec.outCardBrand = Util.s_subString(resData.pageDataA, 3, 1);
                data.cardData = resData.pageDataA;
                if (resData.commandCode.trim().equals("9C")) {
                    spec.inCardBinEight = "Y";
                }
            } else if (resData.commandCode.trim().equals("C9")) {
                AppLog.d("PaymentHelper", "[READER-RES] CardGubun " + resData.flag);
                spec.outReplyCode = "0000";
                spec.outPayGubun = resData.flag;
                listener.onApprovalResult(spec);
                return;
            }
            // Every card read classified above, and any command not matched, continues the payment
            // here.
            nextStepCard();
        }

        @Override
        public void onPartialResult(PosPacket resData, String errorCode) {
            AppLog.d("PaymentHelper", String.format("onUNITEnd[%s][%s]", resData.tranCode,
                    "".equals(resData.resultCode) ? "NULL" : resData.resultCode));
            cancelReaderRequests();
            if ("".equals(errorCode)) {
                listener.onReaderError("PT", Util.SCRErrorMessage("PT"));
                return;
            } else {
                if (resData.commandCode.trim().equals("C6")) {
                    AppLog.d("PaymentHelper", "[UNIT-RES] CardInsertCheck!");
                    if (!"".equals(errorCode)) {
                        spec.outReplyCode = "0000";
                        // Integer.toHexString gives lowercase hex with no padding, so status byte
                        // 0x30 gives "30", while 5 gives "5" and falls into the unknown-reply
                        // branch.
                        spec.outStatusICCard = Integer.toHexString(resData.statusByte);
                        if ("30".equals(spec.outStatusICCard)) {
                            spec.outReplyMsg1 = "IC 카드가 존재하지 않음";
                        } else if ("31".equals(spec.outStatusICCard)) {
                            spec.outReplyMsg1 = "IC 카드가 존재함";
                        } else {
                            spec.outReplyMsg1 = "미확인 응답: " + ("".equals(spec.outStatusICCard) ? "Empty" : spec.outStatusICCard);
                        }
                    }
                } else if (resData.commandCode.trim().equals("IC")) {
                    AppLog.d("PaymentHelper", "[READER-RES] Unit Request Card Data !");

                    if ("0".equals(errorCode)) {
                        AppLog.d("PaymentHelper", "CardGubun[4]: " + Util.s_subString(resData.pageDataA, 0, 4));
                        AppLog.d("PaymentHelper", "CVM: " + Util.s_subString(resData.pageDataA, 4, 1));
                        AppLog.d("PaymentHelper", "VAN ID: " + Util.s_subString(resData.pageDataA, 5, 2));
                        AppLog.d("PaymentHelper", "POS Entry: " + Util.s_subString(resData.pageDataA, 412, 4));
                        AppLog.d("PaymentHelper", "AIDData: " + Util.s_subString(resData.pageDataA, 365, 34));
                        spec.outReplyCode = "0000";
                        spec.outReplyMsg1 = "카드 리딩 성공";
                        if (Util.s_subString(resData.pageDataA, 1, 1).equals("M")) {
                            spec.inWCC = "S";
                        } else if (Util.s_subString(resData.pageDataA, 1, 1).equals("P")) {
                            spec.inWCC = "V";
                        } else {
                            spec.inWCC = "C";
                        }
                        spec.outCardBrand = Util.s_subString(resData.pageDataA, 3, 1);
                        spec.outPayGubun = Util.s_subString(resData.pageDataA, 0, 1);
                        UnitService.cachedCardData = resData.pageDataA;
                        UnitService.state = resData.counter;

                        // receiptText is passed on unmasked here, while the 6C branch masks it
                        // with PosPacket.maskCardNumber.
                        spec.outCardBin = resData.receiptText;
                    } else {
                        spec.outReplyCode = "77" + errorCode;
                        spec.outReplyMsg1 = Util.SCRErrorMessage(errorCode);
                    }
                } else if (resData.commandCode.trim().equals("6C")) {
                    AppLog.d("PaymentHelper", "[READER-RES] Unit Request Fallback !");
                    if ("0".equals(errorCode)) {

                        spec.outReplyCode = "0000";
                        spec.outReplyMsg1 = "Fallback 카드 리딩 성공";

                        spec.outCardBin = PosPacket.maskCardNumber(resData.receiptText);
                    } else if ("FB".equals(errorCode)) {
                        spec.outReplyCode = "FB";
                        spec.outReplyMsg1 = "IC 카드 인식에 실패했습니다.\\n카드를 긁어주세요.";
                        spec.inWCC = "F";

                        UnitService.cachedCardData = resData.pageDataA;
                        UnitService.state = resData.counter;
                        spec.outCardBin = resData.receiptText;
                    } else {
                        spec.outReplyCode = "77" + errorCode;
                        spec.outReplyMsg1 = Util.SCRErrorMessage(errorCode);
                    }
                } else if (resData.commandCode.trim().equals("FB")) {
                    if ("0".equals(errorCode)) {
                        if ("FB".equals(resData.payStatus)) {

                            spec.outCardBin = resData.receiptText;
                            spec.outReplyCode = "0000";
                            spec.outReplyMsg1 = "카드 리딩 성공";
                            spec.inWCC = "F";

                            UnitService.cachedCardData = resData.pageDataB;
                            UnitService.state = resData.counter;
                        } else {
                            spec.outReplyCode = "0000";
                            spec.outReplyMsg1 = "카드 리딩 성공";

                            if (Util.s_subString(resData.pageDataA, 1, 1).equals("M")) {
                                spec.inWCC = "S";
                            } else if (Util.s_subString(resData.pageDataA, 1, 1).equals("P")) {
                                spec.inWCC = "V";
                            } else {
                                spec.inWCC = "C";
                            }
                            spec.outCardBrand = Util.s_subString(resData.pageDataA, 3, 1);
                            spec.outPayGubun = Util.s_subString(resData.pageDataA, 0, 1);
                            UnitService.cachedCardData = resData.pageDataA;
                            UnitService.state = resData.counter;

                            spec.outCardBin = resData.receiptText;
                        }
                    } else {
                        spec.outReplyCode = "77" + errorCode;
                        spec.outReplyMsg1 = Util.SCRErrorMessage(errorCode);
                    }
                } else if (resData.commandCode.trim().equals("KI")) {
                    AppLog.d("PaymentHelper", "[READER-RES] Unit Request KeyIn !");
                    if ("0".equals(errorCode)) {
                        spec.outReplyCode = "0000";
                        spec.outCardBin = resData.receiptText;
                    } else {
                        spec.outReplyCode = "77" + errorCode;

                        spec.outReplyMsg1 = Util.SCRErrorMessage(errorCode);
                    }
                } else if (resData.commandCode.trim().equals("C9")) {
                    spec.outReplyCode = "0000";
                    spec.outPayGubun = resData.flag;
                }
            }

            // Commands not matched above still reach the listener, with spec as it was.
            listener.onApprovalResult(spec);
        }
    };

    /**
     * Handles reader answers to requestCashIcCardNumber during the cash IC sequence, and answers
     * to the CR and CP account and card queries.
     */
    private final ScreenListener readerInfoCallback = new ScreenListener() {
        @Override
        public void onError(String error) {
            AppLog.d("PaymentHelper", String.format("SCR_ERROR[%s]", error));
            cancelReaderRequests();
            // PT marks device index 0 as disconnected for this connectType before the error is
            // reported.
            if (error.equals("PT")) {
                DeviceConfig.setConnectionState(context, 0, connectType, false);
            }
            String errorMessage = Util.SCRErrorMessage(error);
            listener.onReaderError(error, errorMessage);
        }

        @Override
        public void onSuccess(PosPacket SCRData) {
            AppLog.d("PaymentHelper", String.format("onSCREnd[%s][%s]", SCRData.resultCode, SCRData.responseType));
            cancelReaderRequests();
            readerData = SCRData;

            if (!data.tranCode.trim().equals("CR") && !data.tranCode.trim().equals("CP")) {
                // Maps the response type to the next cardMode. Any other value leaves cardMode
                // unchanged, so processCashIc repeats the step it came from.
                switch (SCRData.responseType) {
                    case "F1": cardMode = CardInputMode.F1; break;
                    case "F2": cardMode = CardInputMode.F2; break;
                    case "F3": cardMode = CardInputMode.F3; break;
                }

                // For example, an F1 answer with one account and cashIcFlag false makes
                // processCashIc ask for a PIN2.
                processCashIc();
            } else {
                // CR and CP finish after a single step: F1 returns the account list, F2 adds
                // nothing, and any other type returns the card fields.
                if (SCRData.responseType.equals("F1")) {
                    spec.outAccountInfo = SCRData.itemNames;
                } else if (!SCRData.responseType.equals("F2")) {
                    spec.inIssuerCode = SCRData.taxText;
                    spec.inEncryptData = SCRData.detailText;
                    spec.inTrack3Data = SCRData.extraDetail;
                    spec.inCardNo = SCRData.amountText;
                }

                AppLog.write(tag, "[READER-RES] Cash IC " + data.tranCode + " " + SCRData.resultCode);
                spec.outReplyCode = "0000";
                spec.outFiller = SCRData.resultCode;

                listener.onApprovalResult(spec);
            }
        }

        @Override
        public void onPartialResult(PosPacket SCRData, String errorCode) {
            AppLog.d("PaymentHelper", String.format("onUNITEnd[%s][%s]", "".equals(SCRData.resultCode) ? "NULL" : SCRData.resultCode, SCRData.deviceType));
            cancelReaderRequests();
            // Only CR and CP fill spec here. Other tran codes reach the listener with spec
            // unchanged.
            if (data.tranCode.trim().equals("CR") || data.tranCode.trim().equals("CP")) {
                if ("".equals(errorCode)) {
                    listener.onReaderError("PT", Util.SCRErrorMessage("PT"));
                    return;
                } else if ("0".equals(errorCode)) {
                    spec.outReplyCode = "0000";

                    // deviceType tells which step answered. F1 gives accounts, F2 a PIN check, and
                    // anything else card data.
                    if ("F1".equals(SCRData.deviceType)) {
                        spec.outAccountInfo = SCRData.itemNames;
                    } else if ("F2".equals(SCRData.deviceType)) {
                        spec.outReplyMsg1 = "PIN 검증 완료";
                    } else {
                        spec.outCardNo = SCRData.amountText;
                        spec.outIssuerCode = SCRData.taxText;
                        spec.inEncryptData = SCRData.detailText;
                        spec.inTrack3Data = SCRData.extraDetail;
                    }
                } else {
                    // A failed F2 PIN check also reports the reader's option value, converted to
                    // text, in outCount.
                    spec.outReplyCode = "77" + errorCode;
                    spec.outReplyMsg1 = Util.SCRErrorMessage(errorCode);

                    if ("F2".equals(SCRData.deviceType)) {
                        spec.outCount = "" + SCRData.option;
                    }
                }
            }

            listener.onApprovalResult(spec);
        }
    };

    /**
     * Receives the mutual authentication and integrity result for the main reader, stored under
     * index 0 (sub reader 1, multi pad 2). RI gets a reply; any other code resumes the approval.
     * An error is reported without cancelling other devices.
     */
    private final ScreenListener readerInitCallback = new ScreenListener() {
        @Override
        public void onError(String error) {
            AppLog.d("PaymentHelper", "readerInitCallback - 상호인증 및 무결성체크 실패");

            listener.onReaderError(error, Util.SCRErrorMessage(error));
        }

        @Override
        public void onSuccess(PosPacket SCRData) {
            AppLog.d("PaymentHelper", "상호인증 및 무결성체크 성공: " + data.tranCode);

            // Index 0 stores the integrity result for the main reader; the sub reader and multi
            // pad callbacks use 1 and 2.
            Util.setIntegrityResult(context, true, SCRData, 0);
            if (data.tranCode.equals("RI")) {
                spec.outReplyCode = "0000";
                spec.outReplyMsg1 = "상호인증 및 무결성체크 성공";

                listener.onApprovalResult(spec);
            } else {
                // resumes the approval that triggered initReader(0), as multiPadInitCallback does
                approve(true);
            }
        }

        @Override
        public void onPartialResult(PosPacket SCRData, String errorCode) {

        }
    };

    /**
     * Handles requestDeviceInfo for the three readers. The packet's counter tells the listener
     * which device answered: 0 reader, 1 sub reader, anything else multi pad.
     */
    private final ScreenListener deviceInfoCallback = new ScreenListener() {
        @Override
        public void onError(String errorCode) {
            AppLog.d("PaymentHelper", "Device Info load failed");
            listener.onReaderError(errorCode, Util.SCRErrorMessage(errorCode));
        }

        @Override
        public void onSuccess(PosPacket resPacket) {
            cancelReaderRequests();
            AppLog.d("PaymentHelper", "Connected Device Info load");
            AppLog.d("PaymentHelper", resPacket.counter == 0 ? "[READER]" : resPacket.counter == 1 ? "[SUB READER]" : "[MULTI PAD]");
            AppLog.d("PaymentHelper", "[Model Type]: " + resPacket.timeText);
            AppLog.d("PaymentHelper", "[Model Gubun]: " + resPacket.dateCode);
            AppLog.d("PaymentHelper", "[Model Name]: " + resPacket.issuerCode);
            AppLog.d("PaymentHelper", "[FW Version]: " + resPacket.version);
            AppLog.d("PaymentHelper", "[FW Version Date]: " + resPacket.dateText);
            AppLog.d("PaymentHelper", "[Device SN]: " + resPacket.itemName);
            AppLog.d("PaymentHelper", "[Info]: " + resPacket.infoText);

            // The listener gets the device's own packet, while signPadInfoCallback builds a packet
            // for the pad.
            listener.onDeviceInfo(resPacket);
        }

        @Override
        public void onPartialResult(PosPacket SCRData, String errorCode) {

        }
    };

    /**
     * Handles firmware updates started by sendAppDown for the three readers, and reports both
     * outcomes through onApprovalResult.
     */
    private final ScreenListener deviceUpdateCallback = new ScreenListener() {
        @Override
        public void onError(String error) {
            cancelReaderRequests();
            AppLog.d("PaymentHelper", "Reader/Multi Pad Device Update Failed.");
            // On failure, outReplyCode holds the device's error code itself, not "77" plus the
            // code as in readerCallback.
            spec.outReplyCode = error;
            spec.outReplyMsg1 = "펌웨어 업데이트 실패";

            listener.onApprovalResult(spec);
        }

        @Override
        public void onSuccess(PosPacket SCRData) {
            cancelReaderRequests();
            AppLog.d("PaymentHelper", "Reader/Multi Pad Device Update Success.");
            spec.outReplyCode = "0000";
            spec.outReplyMsg1 = "펌웨어 업데이트 성공";

            listener.onApprovalResult(spec);
        }

        @Override
        public void onPartialResult(PosPacket SCRData, String errorCode) {

        }
    };

    /**
     * Handles the sign pad info request and converts the answer into a PosPacket so that
     * onDeviceInfo has one shape for all four devices.
     */
    final SignPadListener signPadInfoCallback = new SignPadListener() {
        @Override
        public void onSignResult(ArrayList signFiles) {

        }

        @Override
        public void onError(String error) {
            AppLog.d("PaymentHelper", "Device Info load failed");
            listener.onSignError(error, Util.SCRErrorMessage(error));
        }

        @Override
        public void onSuccess(SignPadSpec resData) {
            cancelReaderRequests();
            PosPacket resPacket = new PosPacket();
            AppLog.d("PaymentHelper", "Connected Device Info load");

            AppLog.d("PaymentHelper", "[SIGN PAD]");
            AppLog.d("PaymentHelper", "[Model Type]: " + resData.responseCode);
            AppLog.d("PaymentHelper", "[Model Gubun]: " + resData.responseFlag);
            AppLog.d("PaymentHelper", "[Model Name]: " + resData.deviceSerial);
            AppLog.d("PaymentHelper", "[FW Version]: " + resData.deviceCode);
            AppLog.d("PaymentHelper", "[FW Version Date]: " + resData.dateText);
            AppLog.d("PaymentHelper", "[Device SN]: " + resData.merchantName);
            AppLog.d("PaymentHelper", "[Info]: " + resData.responseMessage);

            // Counter 3 marks the packet as coming from the sign pad; the readers use 0 to 2.
            resPacket.counter = 3;
            resPacket.timeText = resData.responseCode;
            resPacket.dateCode = resData.responseFlag;
            resPacket.issuerCode = resData.deviceSerial;
            // The pad's firmware version goes into installment, while reader packets carry it in
            // version.
            resPacket.installment = resData.deviceCode;
            resPacket.dateText = resData.dateText;
            resPacket.itemName = resData.merchantName;
            resPacket.infoText = resData.responseMessage;
            // Clears the pad's response object after its values were copied out.
            resData.reset();

            listener.onDeviceInfo(resPacket);
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Handles sign pad firmware updates started by sendAppDown.
     */
    final SignPadListener signPadUpdateCallback = new SignPadListener() {
        @Override
        public void onSignResult(ArrayList signFiles) {

        }

        @Override
        public void onError(String error) {
            AppLog.d("PaymentHelper", "SignPad Device Update Failed.");
            listener.onSignError(error, Util.SCRErrorMessage(error));
        }

        @Override
        public void onSuccess(SignPadSpec resData) {
            cancelReaderRequests();
            AppLog.d("PaymentHelper", "SignPad Device Update Success.");

            // On success the listener receives readerData, not a pad packet.
            listener.onDeviceInfo(readerData);
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Same as readerInitCallback, but for the sub reader, with integrity index 1.
     */
    private final ScreenListener subReaderInitCallback = new ScreenListener() {
        @Override
        public void onError(String error) {
            AppLog.d("PaymentHelper", "subReaderInitCallback - 상호인증 및 무결성체크 실패");

            listener.onReaderError(error, Util.SCRErrorMessage(error));
        }

        @Override
        public void onSuccess(PosPacket SCRData) {
            AppLog.d("PaymentHelper", "상호인증 및 무결성체크 성공: " + data.tranCode);

            // Index 1 is the sub reader's slot.
            Util.setIntegrityResult(context, true, SCRData, 1);
            if (data.tranCode.equals("RI")) {
                spec.outReplyCode = "0000";
                spec.outReplyMsg1 = "상호인증 및 무결성체크 성공";

                listener.onApprovalResult(spec);
            } else {
                approve(true);
            }
        }

        @Override
        public void onPartialResult(PosPacket SCRData, String errorCode) {

        }
    };

    /**
     * Same as readerInitCallback, but for the multi pad, with integrity index 2.
     */
    private final ScreenListener multiPadInitCallback = new ScreenListener() {
        @Override
        public void onError(String error) {
            AppLog.d("PaymentHelper", "multiPadInitCallback - 상호인증 및 무결성체크 실패");

            listener.onReaderError(error, Util.SCRErrorMessage(error));
        }

        @Override
        public void onSuccess(PosPacket SCRData) {
            AppLog.d("PaymentHelper", "상호인증 및 무결성체크 성공: " + data.tranCode);

            Util.setIntegrityResult(context, true, SCRData, 2);
            if (data.tranCode.equals("RI")) {
                spec.outReplyCode = "0000";
                spec.outReplyMsg1 = "상호인증 및 무결성체크 성공";

                listener.onApprovalResult(spec);
            } else {
                approve(true);
            }
        }

        @Override
        public void onPartialResult(PosPacket SCRData, String errorCode) {

        }
    };

    /**
     * Builds the device controllers first, then the transaction data, the spec and the server
     * client. The helper starts at tranType DEFAULT and cash IC step F1.
     */
    public PaymentHelper(Context context, PaymentCallback listener, int connectType, boolean isSimulated) {
        this.context = context;
        this.listener = listener;
        this.connectType = connectType;
        this.isSimulated = isSimulated;
        tag = getClass().getSimpleName();

        // The init methods use only context, connectType-independent settings and isSimulated, so
        // they can run before data and spec exist.
        initReaderDevice();
        initSubReader();
        initMultiPad();
        data = new PaymentData();
        spec = new WelbeniaSpec(context);
        // Init puts the new spec into its starting state; endApproval calls it again after each
        // transaction.
        spec.Init();
        serverClient = new PaymentProcessor(serverCallback, context);
        tranType = ApprovalType.DEFAULT;
        cardMode = CardInputMode.F1;
    }

    /**
     * connectType 0 and isSimulated false are the defaults of the shorter constructors.
     */
    public PaymentHelper(Context context, PaymentCallback listener, int connectType) {
        this(context, listener, connectType, false);
    }

    public PaymentHelper(Context context, PaymentCallback listener, boolean isSimulated) {
        this(context, listener, 0, isSimulated);
    }

    public PaymentHelper(Context context, PaymentCallback listener) {
        this(context, listener, 0);
    }

    /**
     * Chooses what follows once card data is known. CU and CD with a 16-character full card number
     * ask the pad for a PIN, M3 may ask for a point PIN, directSign asks for a signature, and
     * everything else goes straight to the server.
     */
    private void nextStepCard() {
        AppLog.d("PaymentHelper", "CardNextStep");
        // Any other length of cardNoFull skips the PIN step and falls through to the later
        // branches.
        if ((data.tranCode.equals("CU") || data.tranCode.equals("CD")) && data.cardNoFull.length() == 16) {
            // The sign field is 16 characters: six BIN characters twice, then "1234". For example,
            // cardData "123456" gives "1234561234561234". For CD a 16-character vanKey is used as
            // it is.
            String signData;
            if (data.tranCode.equals("CD") && data.vanKey.length() == 16)
                signData = data.vanKey;
            else if (data.cardData.length() == 6)
                signData = String.format("%6s%6s1234", data.cardData, data.cardData);
            else {
                // Longer card data holds the BIN at a different offset per card type: 0 for key-in
                // K, 166 for swiped F, 169 for IC.
                if (data.cardType.equals("K"))
                    signData = String.format("%6s%6s1234", Util.s_subString(data.cardData, 0, 6), Util.s_subString(data.cardData, 0, 6));
                else if (data.cardType.equals("F"))
                    signData = String.format("%6s%6s1234", Util.s_subString(data.cardData, 166, 6), Util.s_subString(data.cardData, 166, 6));
                else
                    signData = String.format("%6s%6s1234", Util.s_subString(data.cardData, 169, 6), Util.s_subString(data.cardData, 169, 6));
            }
            // requestSignPadData returns true when the pad is not ready, and the approval then
            // goes to the server without a PIN. Otherwise signCallback's F6 branch continues
            // through nextStepPin.
            if (requestSignPadData(true, signData, Util.leftPad(data.cardNoFull, " ", 16)))
                requestServerApproval();
        } else
        if (data.tranCode.equals("M3")) {
            // The use_point_pinpad preference, true when unset, decides whether M3 asks the pad
            // for a point PIN.
            if (PrefsUtils.getBoolean2(context, "use_point_pinpad", true)) {
                data.pinYN = " ";
                // Here a pad that is not ready is reported as a PN sign error instead of going on
                // to the server.
                if (requestSignPadData(false, Util.leftPad("", " ", 16), Util.leftPad("", " ", 16)))
                    listener.onSignError("PN", "서명패드 연결오류");
            } else {
                // Without the pin pad, PIN entry is marked as not used and the PIN block is a
                // single space.
                data.pinBlock = " ";
                data.pinYN = "N";
                requestServerApproval();
            }
        } else if (directSign) {
            signListener.onSignRequest(data.amount, data.signFilePath);
        } else {
            requestServerApproval();
        }
    }

    /**
     * Runs after the pad returned a PIN. PN returns the PIN block on its own; other codes add a
     * signature if one is needed and then go to the server.
     */
    private void nextStepPin() {
        AppLog.d("PaymentHelper", "PinNextStep");

        // Connect type 0 is USB and 2 is serial. Any other stored value keeps the pad object that
        // was already there.
        switch (Util.getSharedData_Int(context, "SignPad", "SignPadConnectType")) {
            case 0: signPad = new UsbSignPad(context); break;
            case 2: signPad = new SerialSignPad(context); break;
        }

        // A PN request ends here with the PIN block in outCardNo.
        if (data.tranCode.equals("PN")) {
            spec.outReplyCode = "0000";
            spec.outCardNo = data.pinBlock;
            listener.onApprovalResult(spec);
        }  else {
            // A signature file supplied by the caller takes priority over a live signature: it is
            // converted by requestSignImage instead of calling signListener.
            if (data.signFilePath.length() > 0)
                directSign = false;

            if (directSign) {
                signListener.onSignRequest(data.amount, data.signFilePath);
            } else if (data.signFilePath.length() > 0) {
                requestSignImage(data.signFilePath);
            } else {
                requestServerApproval();
            }
        }
    }

    /**
     * Builds the merchant download request from the business fields of data and posts it to the
     * main looper for sending.
     */
    private void buildCommerRequest() {
        AppLog.d("PaymentHelper", "CommerApproval");
        // Spec type 9 is used in VAN mode and 2 otherwise.
        if (data.isVanMode)
            spec.inSpecType = 9;
        else
            spec.inSpecType = 2;

        spec.inTranCode = data.tranCode;
        spec.inAgencyCode = data.agencyCode;
        spec.inBusinessNo = data.businessNo;
        spec.inSerialNo = data.serialNo;
        spec.inPwd = data.password;
        spec.inLocalNo = "02";

        // From here on the name data is this local byte buffer, while the lines above read the
        // PaymentData field. MakeReqSpec fills the buffer and returns the encoded length.
        byte[] data = new byte[2048];
        int length = spec.MakeReqSpec(data);

        AppLog.write(tag, String.format(Locale.KOREA, "[SERVER-REQ] length : %d", length));

        // serverClient shows a progress message and starts from the main looper, so the send is
        // posted there.
        new Handler(context.getMainLooper()).post(() -> sendCommerRequest(data, length));
    }

    /**
     * Builds an MI request, spec type 10, that asks the server for a unique number for this
     * terminal, using the Android ID and the reader ID from readerData.
     */
    private void posIdApproval(String catId, boolean isEncrypted) {
        AppLog.d("PaymentHelper", "POSIdApproval");

        spec.inSpecType = 10;
        spec.inTranCode = "MI";
        spec.inOrgAuthDate = Util.GetTime_YYYYMMDDhhmmss();
        spec.inCatID = catId;
        spec.inDeviceUniqueValue = Util.getAndroidID(context);

        // "10" is sent in VAN mode and "00" otherwise.
        spec.inMultiVan = "00";
        if (data.isVanMode)
            spec.inMultiVan = "10";

        // isEncrypted chooses "1", and otherwise "2" is sent.
        if (isEncrypted)
            spec.inNewData = "1";
        else
            spec.inNewData = "2";
        // itemName comes from whatever packet readerData holds at this point, usually the last
        // reader response.
        spec.inIC_DeviceId = readerData.itemName;
        spec.inPosModelName = DialogType.getPosModelName();

        byte[] data = new byte[2048];
        int length = spec.MakeReqSpec(data);

        AppLog.write(tag, String.format(Locale.KOREA, "[SERVER-REQ] length : %d", length));

        new Handler(context.getMainLooper()).post(() -> sendPosIdRequest(data, length));
    }

    /**
     * Shares serverClient and serverCallback with the approval path, so the reply is parsed by
     * serverCallback.onSuccess.
     */
    private void sendCommerRequest(byte[] data, int length) {
        serverClient.configureConnection(spec.inSpecType, data, length);
        serverClient.showProgressWithMessage(context, "가맹점 다운로드 중...");
        serverClient.start();
    }

    private void sendPosIdRequest(byte[] data, int length) {
        serverClient.configureConnection(spec.inSpecType, data, length);
        serverClient.showProgressWithMessage(context, "단말기 고유번호 요청 중...");
        serverClient.start();
    }

    /**
     * The parameter data is the encoded request, while this.data is the transaction. VAN mode
     * sends to the chosen acquirer's endpoint: the Acquirer.KIS value uses configureWithEndpoint,
     * and every other acquirer uses configureWithPriority with 3.
     */
    private void sendApprovalRequest(byte[] data, int length) {
        if (this.data.isVanMode) {
            if (kisConnectType.equals(KeyRateManager.Acquirer.KIS)) {
                serverClient.configureWithEndpoint(spec.inSpecType, data, length, kisConnectInfo.workingKey, kisConnectInfo.activePort);
            } else {
                serverClient.configureWithPriority(spec.inSpecType, data, length, 3, kisConnectInfo.workingKey, kisConnectInfo.activePort);
            }
        } else {
            serverClient.configureConnection(spec.inSpecType, data, length);
        }

        // The progress message appears only when isDirectApproval is true; the request is sent
        // either way.
        if (this.data.isDirectApproval)
            serverClient.showProgressWithMessage(context, "결제 진행 중...");

        // isSimulated is passed on to the server client with each approval request.
        serverClient.startRequest(isSimulated);
    }

    /**
     * Copies the transaction fields into a new CatPacket. The special cases below run in order, so
     * a later one overwrites what an earlier one set.
     */
    private void buildCatData() {
        catData = new CatPacket();
        catData.command = data.tranCode;
        catData.segment03 = data.cardType;
        catData.segment04 = data.cardData;
        catData.segment05 = data.installment;
        catData.segment12 = data.pointDepositType;
        catData.segment06 = data.amount;
        catData.segment07 = data.vatAmount;
        catData.segment08 = data.svcAmount;
        // Writes the deposit amount into spec, not into the CAT packet.
        spec.inDepositAmt = data.depositAmount;
        catData.segment09 = data.orgAuthDate;
        catData.segment10 = data.orgAuthNo;
        catData.segment20 = data.accountNumbers;
        catData.segment19 = data.catExtraData;
        catData.segment21 = data.approvalCount;

        // v1 and v2 send the barcode in segment04 in place of card data.
        if (catData.command.equals("v1") || catData.command.equals("v2")) {
            catData.segment13 = data.cardProductCode;
            catData.segment04 = data.barcodeNumber;
        }

        // v7 adds the VAN key in segment15 with "@" in segment14.
        if (catData.command.equals("v7")) {
            catData.segment13 = data.cardProductCode;
            catData.segment14 = "@";
            catData.segment15 = data.vanKey;
        }

        // Product code D7 replaces the card type in segment03 with "@", for any CAT command.
        if (data.cardProductCode.equals("D7")) {
            catData.segment13 = data.cardProductCode;
            catData.segment03 = "@";
        }
    }

    /**
     * Encodes catData into a 2048-byte buffer and stores it in catRequest, which the caller must
     * have created. Only the TCP/IP path of catApproval and catDrawerOpen uses it. A negative
     * encode result is printed and -11 is returned, leaving catRequest without a buffer.
     */
    private int buildCatRequest() {
        AppLog.d(getClass().getSimpleName(), "setReqCatData");

        byte[] data = new byte[2048];
        buildCatData();
        int length = catData.makeRequest(data);    // KIS CAT 요청 Data

        // A negative length is an error result from makeRequest.
        if (length < 0) {
            System.out.println(CatTerminal.describeResult(length));
            CatTerminal.describeResult(length);
            return -11;
        }

        System.out.println("요청 : " + length);
        // These are static fields of CatTerminal, so they are shared by every terminal
        // instance.
        CatTerminal.terminalId = this.data.catVanCode1;
        CatTerminal.terminalNumber = this.data.timeoutMs;
        CatTerminal.timeoutSeconds = DialogType.catTimeoutSeconds;

        // catRequest takes the encoded bytes and their length, which the TCP/IP controller is
        // given together with catData.
        catRequest.requestBuffer = data;
        catRequest.requestLength = length;
        return length;
    }

    /**
     * Sends reason 0 to serverApproval.
     */
    public void requestServerApproval() {
        serverApproval(0);
    }

    public int getConnectType() {
        return connectType;
    }

    /**
     * Counts only the card reading controllers; a connected sign pad alone gives false.
     */
    public boolean isDeviceConnected() {
        return reader != null || subReader != null || multiPad != null;
    }

    /**
     * Stops every pending device request. Each callback calls this first, so when a read went to
     * several devices at once, the first answer cancels the rest.
     */
    public void cancelReaderRequests() {
        if (reader != null)
            reader.onReset();
        if (subReader != null)
            subReader.onReset();
        if (multiPad != null)
            multiPad.onReset();
        if (signPad != null)
            signPad.abort();
    }

    /**
     * Same as approveTransaction with isEncrypted false. The init callbacks call approve(true) to
     * resume after authentication.
     */
    public int approve(boolean requestFromPin) {
        return approveTransaction(requestFromPin, false);
    }

    /**
     * Starts the step that tranCode selects and returns at once; results come through the
     * listener. Returns -4 when no acquirer is found in VAN mode, -1 when tranCode or amount is
     * null, -2 or -3 when a device request could not start, -5 when a key-in or NF request has no
     * card data, and 0 otherwise.
     */
    public int approveTransaction(boolean requestFromPin, boolean isEncrypted) {
        AppLog.d("PaymentHelper", "KIS_Approval");
        // readerConfig exists from construction, and requestKioskData may replace it with freshly
        // read settings.
        spec.readerName = readerConfig.name;

        if (data.isVanMode) {
            kisClient = new KeyRateManager(context, data.agencyCode, data.kisKey, data.tranCode);
            // A two-character card code fixes the acquirer by code, and getStats is skipped when
            // that code is not known. Any other card code lets pickAcquirer choose, which also
            // enables serverCallback's retry.
            if (data.cardCode.trim().length() == 2) {
                kisConnectType = kisClient.getAcquirerByCode(data.cardCode);
                if (kisConnectType != null)
                    kisConnectInfo = kisClient.getStats(kisConnectType);
            } else {
                kisConnectType = kisClient.pickAcquirer();
                kisConnectInfo = kisClient.getStats(kisConnectType);
            }
            if (kisConnectType == null || kisConnectInfo == null)
                return -4;
        }

        // Only null is rejected; the empty strings set by reset pass this check.
        if (data.tranCode == null || data.amount == null)
            return -1;
        else {
            switch (data.tranCode) {
                // AC and RR are simple-pay approvals whose card data is already present.
                case "AC":
                case "RR":
                    tranType = ApprovalType.SIMPLEPAY;
                    nextStepCard();
                    break;

                // SN only collects a signature. A signature file path takes priority over an image
                // path.
                case "SN":
                    signListener.onSignRequest(data.amount, data.signFilePath.length() > 0 ? data.signFilePath : data.signImagePath);
                    break;

                // C6 checks whether an IC card is inserted in the device that secondTranCode
                // names.
                case "C6":
                    if (!checkIcInsert(requestFromPin))
                        return -2;
                    break;
                case "C9":
                    if (!requestIcCard(requestFromPin))
                        return -3;
                    break;
                // requestBarcode returns true when it could not start a read, so true is the
                // failure here.
                case "BC":
                    if (requestBarcode(requestFromPin))
                        return -3;
                    break;
                // requestKioskData also returns true on failure. Each kiosk code passes its own
                // request mode value to the reader.
                case "MC":
                case "ME":
                case "MI":
                    if (requestKioskData(requestFromPin, 207))
                        return -2;
                    break;
                case "GF":
                    if (!queryGiftCard(requestFromPin))
                        return -2;
                    break;

                // CA is a cash IC approval whose card fields come from the caller. They are copied
                // into readerData, which serverApproval reads for CASHIC.
                case "CA":
                    data.isDirectApproval = requestFromPin;
                    if (data.signFilePath.length() > 0)
                        serverClient.setPayload(data.signFilePath);
                    else if (data.signImagePath.length() > 0)
                        serverClient.setPayload(data.signImagePath);

                    tranType = ApprovalType.CASHIC;
                    // readerData must still exist at this point, because endApproval only resets
                    // it.
                    readerData.taxText = data.issuerCodeData;
                    readerData.detailText = data.encryptData;
                    readerData.extraDetail = data.track3Data;
                    readerData.amountText = data.cardData;
                    nextStepCard();
                    break;

                // NF and NV approve with data already supplied. NF needs card data or a barcode,
                // while NV needs neither.
                case "NF":
                case "NV":
                    if (data.tranCode.equals("NF")
                            && (data.cardData == null || data.cardData.trim().length() == 0)
                            && (data.barcodeNumber == null || data.barcodeNumber.trim().length() == 0))
                        return -5;
                    if (data.signFilePath.length() > 0)
                        serverClient.setPayload(data.signFilePath);
                    else if (data.signImagePath.length() > 0)
                        serverClient.setPayload(data.signImagePath);

                    // RR and AC as the second code make this a simple-pay approval, spec type 8.
                    if (data.secondTranCode.equals("RR") || data.secondTranCode.equals("AC"))
                        tranType = ApprovalType.SIMPLEPAY;

                    data.isDirectApproval = requestFromPin;
                    nextStepCard();
                    break;

                // VE is a device check sent with spec type 11; serverApproval's DEVICECHECK branch
                // leaves that type unchanged.
                case "C1":
                case "VE":
                    if (data.tranCode.equals("VE")) {
                        tranType = ApprovalType.DEVICECHECK;
                        spec.inSpecType = 11;
                    }
                    nextStepCard();
                    break;

                // CR queries the cash IC card. A second code of F2 or F3 picks that step, and
                // anything else picks F1.
                case "CR":
                    if (!requestCashIcCardNumber(requestFromPin,
                            data.secondTranCode.equals("F2") ? CardInputMode.F2
                                    : data.secondTranCode.equals("F3") ? CardInputMode.F3 : CardInputMode.F1))
                        return -2;
                    break;

                // Cash IC payments. 410000 sets cashIcFlag. For the other two codes a set flag is
                // cleared by 500000 or by an amount over 50000; for example "60000" clears it. The
                // flag decides in processCashIc whether a second PIN is asked. amount must be
                // numeric here.
                case "400000":
                case "410000":
                case "500000":
                    tranType = ApprovalType.CASHIC;

                    if (data.tranCode.equals("410000")) {
                        data.cashIcFlag = true;
                    } else {
                        if (data.cashIcFlag) {
                            if (data.tranCode.equals("500000") || Integer.parseInt(data.amount) > 50000)
                                data.cashIcFlag = false;
                        }
                    }

                    // Starts the sequence with the F1 account query. cardMode is taken from the
                    // answer in readerInfoCallback.
                    if (!requestCashIcCardNumber(true, CardInputMode.F1))
                        return -2;
                    break;

                case "CI":
                    if (!requestCustomerInfo(requestFromPin, false))
                        return -3;
                    break;

                // AN asks the pad to choose among caller-supplied accounts; signCallback's AN
                // branch returns the result.
                case "AN":
                    if (!requestAccountSelect(data.accountCount, data.selectableAccounts, true, requestFromPin))
                        return -3;
                    break;

                // H1, H2 and H4 read a card only when no card data was supplied. Key-in cards go
                // through the pad's customer info, and other cards through the readers with
                // signData true, which can also ask the pad.
                case "H1":
                case "H2":
                case "H4":
                    if (data.cardData == null || data.cardData.trim().length() == 0) {
                        if (data.cardType.equals("K")) {
                            if (!requestCustomerInfo(true, false))
                                return -3;
                        } else if (requestCardNumber(true, true, isEncrypted))
                            return -2;

                    } else
                        nextStepCard();
                    break;

                // IP asks device index 2, the multi pad, for its info and fails with -2 when that
                // device has no info controller.
                case "IP":
                    data.isDirectApproval = requestFromPin;
                    if (!requestDeviceInfo(2))
                        return -2;
                    break;

                // IC reads card data for the caller without a server request;
                // readerCallback.onPartialResult returns it.
                case "IC":
                    if (requestCardNumber(requestFromPin, false, isEncrypted))
                        return -2;
                    break;

                // requestKeyInCard returns false only when no reader device exists.
                case "KI":
                    if (!requestKeyInCard(requestFromPin))
                        return -2;
                    break;

                // FB is a fallback read; requestFallbackCard returns false only when no reader
                // device exists.
                case "FB":
                    if (!requestFallbackCard(requestFromPin, isEncrypted))
                        return -2;
                    break;

                // PN asks the pad for a PIN only; nextStepPin returns the PIN block.
                case "PN":
                    if (!requestPinData(requestFromPin))
                        return -3;
                    break;

                // Each kiosk status command passes its own mode value, and readerCallback returns
                // the status bits.
                case "TS":
                    if (requestKioskData(requestFromPin, 83))
                        return -2;
                    break;
                case "TP":
                    if (requestKioskData(requestFromPin, 82))
                        return -2;
                    break;
                case "TL":
                    if (requestKioskData(requestFromPin, 69))
                        return -2;
                    break;
                case "TI":
                    if (requestKioskData(requestFromPin, 65))
                        return -2;
                    break;

                // FE is a QR payment. Supplied QR data skips the scan: with AC it goes to
                // readerData.extraText, otherwise to spec.inCardNo, and the barcode scan is
                // started only when none was supplied.
                case "FE":
                    tranType = ApprovalType.QRPAY;
                    if (data.cardData != null && data.cardData.length() > 0) {
                        if (data.secondTranCode.equals("AC"))
                            readerData.extraText = data.cardData;
                        else
                            spec.inCardNo = data.cardData;
                        nextStepCard();
                    } else if (requestBarcode(requestFromPin)) {
                        return -2;
                    }

                    break;

                // Default card payment. Key-in K needs card data, V is turned into K, and any
                // other card type reads from a reader, authenticating the device first when
                // needed.
                default:
                    if (data.cardType.equals("K")) {
                        if (data.cardData == null || data.cardData.trim().length() == 0) {
                            return -5;
                        } else {
                            nextStepCard();
                        }
                    } else if (data.cardType.equals("V")) {
                        // A V card is sent on as a key-in card with the card data it already has.
                        data.cardType = "K";
                        nextStepCard();
                    } else {
                        // Only the first flag that is set selects a device to re-create, checked
                        // in the order main reader, sub reader, multi pad.
                        if (needReaderInit) {
                            initReaderDevice();
                        } else if (needSubReaderInit) {
                            initSubReader();
                        } else if (needMultiPadInit) {
                            initMultiPad();
                        }

                        // A device is authenticated first unless its name is 12 characters or its
                        // serial is 4. This call then returns 0 without reading a card. The
                        // device's init callback resumes the approval.
                        if (reader != null &&
                                (readerConfig.name.trim().length() != 12 &&
                                        readerConfig.serial.trim().length() != 4)) {
                            initReader(0);
                            needReaderInit = true;
                            break;
                        } else if (subReader != null &&
                                (subReaderConfig.name.trim().length() != 12 &&
                                        subReaderConfig.serial.trim().length() != 4)) {
                            initReader(1);
                            needSubReaderInit = true;
                            break;
                        } else if (multiPad != null) {
                            if (multiPadConfig.name.trim().length() != 12 &&
                                    multiPadConfig.serial.trim().length() != 4) {
                                initReader(2);
                                needMultiPadInit = true;
                                break;
                            }
                        }

                        // requestCardNumber returns true only when no reader device exists.
                        if (requestCardNumber(requestFromPin, false, isEncrypted))
                            return -2;

                    }
                    break;
            }
        }
        // 0 means a step started, not that the payment finished.
        return 0;
    }

    /**
     * Resets the transaction data, the three reader packets, spec, the server client and
     * UnitService's processing flag. tranType, cardMode, directSign and signRequest keep their
     * values.
     */
    public void endApproval() {
        AppLog.d("PaymentHelper", "KIS_Approval_End");

        data.reset();
        // readerData may be a response packet that readerCallback installed; reset clears
        // whichever packet the field holds now.
        readerData.reset();
        subReaderData.reset();
        multiPadData.reset();
        spec.Init();
        serverClient.resetState();
        UnitService.processing = false;
    }

    /**
     * The connectType parameter, not the field, picks the CAT link: 3 is TCP/IP with an encoded
     * request, 0 USB and 2 serial send the CatPacket alone. Any other value starts nothing and
     * still returns 0, as do the three paths.
     */
    public int catApproval(boolean requestFromPin, int connectType) {
        AppLog.d("PaymentHelper", "KIS_CatApproval");

        if (data.tranCode == null || data.amount == null)
            return -1;
        else {
            // A new terminal object per call; timeoutSeconds is a static field shared by every
            // CatTerminal.
            catRequest = new CatTerminal();
            catRequest.reset();
            CatTerminal.timeoutSeconds = DialogType.catTimeoutSeconds;
            catRequest.message = data.tranCode;

            if (connectType == 3) {
                buildCatRequest();
                catClient = new TcpIpCatController(context);
                catClient.setListener(catCallback);
                catClient.onRequestAccepted(catData, catRequest);
            } else if (connectType == 0) {
                buildCatData();
                catClient = new UsbCatController(context);
                catClient.setListener(catCallback);
                catClient.onRequestAccepted(catData, catRequest);
            } else if (connectType == 2) {
                buildCatData();
                catClient = new SerialCatReader(context);
                catClient.setListener(catCallback);
                catClient.onRequestAccepted(catData, catRequest);
            }
        }
        return 0;
    }

    /**
     * Starts the merchant download after null checks; the reply arrives through serverCallback.
     */
    public int startCommerApproval() {
        AppLog.d("PaymentHelper", "KIS_CommerDown");

        // Empty strings pass, because only null is rejected.
        if (data.tranCode == null || data.businessNo == null || data.serialNo == null || data.password == null || data.agencyCode == null)
            return -1;
        else {
            buildCommerRequest();
        }

        return 0;
    }

    /**
     * Uses the same connectType routing as catApproval, but calls onTimeout on the controller and
     * does not set catRequest.message.
     */
    public int catDrawerOpen(int connectType) {
        AppLog.d("PaymentHelper", "KIS_CatDrawerOpen");

        catRequest = new CatTerminal();
        catRequest.reset();

        if (connectType == 3) {
            buildCatRequest();
            catClient = new TcpIpCatController(context);
            catClient.setListener(catCallback);
            catClient.onTimeout(catData, catRequest);
        } else if (connectType == 0) {
            buildCatData();
            catClient = new UsbCatController(context);
            catClient.setListener(catCallback);
            catClient.onTimeout(catData, catRequest);
        } else if (connectType == 2) {
            buildCatData();
            catClient = new SerialCatReader(context);
            catClient.setListener(catCallback);
            catClient.onTimeout(catData, catRequest);
        }
        return 0;
    }

    /**
     * Needs a non-null tranCode and catId; the reply comes through serverCallback.
     */
    public int getPosId(String catId, boolean isEncrypted) {
        AppLog.d("PaymentHelper", "KIS_GetPOSId");

        if (data.tranCode == null || catId == null)
            return -1;
        else {
            posIdApproval(catId, isEncrypted);
        }
        return 0;
    }

    /**
     * Sends raw bytes from data.cardNumberData through onPaymentResult; catData carries only the
     * command.
     */
    public int catPrint(int connectType) {
        AppLog.d("PaymentHelper", "KIS_CatPrint");

        catRequest = new CatTerminal();
        catRequest.reset();
        catRequest.message = data.tranCode;
        // The buffer is the caller's array itself, and its full length is sent.
        catRequest.requestBuffer = data.cardNumberData;
        catRequest.requestLength = catRequest.requestBuffer.length;
        CatTerminal.terminalId = data.catVanCode1;
        CatTerminal.terminalNumber = data.timeoutMs;
        CatTerminal.timeoutSeconds = DialogType.catTimeoutSeconds;

        // catData is replaced here, so a later catRelease uses this packet.
        catData = new CatPacket();
        catData.command = data.tranCode;

        if (connectType == 3) {
            catClient = new TcpIpCatController(context);
            catClient.setListener(catCallback);
            catClient.onPaymentResult(catData, catRequest);
        } else if (connectType == 0) {
            catClient = new UsbCatController(context);
            catClient.setListener(catCallback);
            catClient.onPaymentResult(catData, catRequest);
        } else if (connectType == 2) {
            catClient = new SerialCatReader(context);
            catClient.setListener(catCallback);
            catClient.onPaymentResult(catData, catRequest);
        }
        return 0;
    }

    /**
     * Always uses a TCP/IP controller, whatever link was used before, and then disables the
     * reader.
     */
    public int catRelease() {
        AppLog.d("PaymentHelper", "KIS_CatRelease");

        catRequest = new CatTerminal();
        catRequest.reset();

        catClient = new TcpIpCatController(context);
        catClient.setListener(catCallback);
        // catData is whatever the last CAT call left, and null if none has run.
        catClient.onCancelled2(catData, catRequest);
        catClient.setReaderEnabled(false);
        return 0;
    }

    /**
     * originMode 0 to 2 selects a reader, and any other value the sign pad. initSignPad runs first
     * so the sign pad case has signPadData and signPadInfo.
     */
    public int readerInfo(int originMode) {
        AppLog.d("PaymentHelper", "KIS_SCRInfo");
        initSignPad();
        if (data.tranCode == null)
            return -1;
        else {
            if (!requestDeviceInfo(originMode))
                return -2;
        }
        return 0;
    }

    /**
     * Runs mutual authentication. The result arrives through the init callbacks, which answer RI
     * or resume approve(true).
     */
    public int readerInit() {
        AppLog.d("PaymentHelper", "KIS_SCRInit");

        if (data.tranCode == null)
            return -1;
        else {
            // initReader returns false when the chosen device has no info controller.
            if (data.ready) {
                if (!initReader(connectType))
                    return -2;
            } else {
                attachReaders();
            }
        }
        return 0;
    }

    /**
     * Runs when the multi pad disconnects: closes the main reader, the sub reader and the pad.
     */
    private void closeAllDevices() {
        if (reader != null) reader.onCancelCommand(true);
        if (subReader != null) subReader.onCancelCommand(true);
        if (signPad != null) signPad.close();
    }

    /**
     * Runs when the sub reader disconnects. The pad is closed only when there is no multi pad and
     * the last pad request was FA, the customer info read.
     */
    private void closeReaderMulti() {
        if (reader != null) reader.onCancelCommand(true);
        if (multiPad != null) multiPad.onCancelCommand(true);
        else if (signPad != null && signRequest != null && signRequest.commandId.equals("FA"))
            signPad.close();
    }

    /**
     * Runs when the main reader disconnects: closes the sub reader and the multi pad, or the pad
     * when there is no multi pad.
     */
    private void closeSubDevices() {
        if (subReader != null) subReader.onCancelCommand(true);
        if (multiPad != null) multiPad.onCancelCommand(true);
        else if (signPad != null)
            signPad.close();
    }

    /**
     * Builds the full approval request from data, readerData and tranType, then posts it to the
     * main looper. data.amount must be numeric. The reason argument is not read.
     */
    public void serverApproval(int reason) {
        AppLog.d("PaymentHelper", "ServerApproval");

        spec.inAgencyCode = data.agencyCode;
        spec.inVanId = "09";

        // The signature file is attached only above 50000, so "50000" sends none and "50001" sends
        // it.
        if (Integer.parseInt(data.amount) > 50000 && data.signFilePath.length() > 0)
            serverClient.setPayload(data.signFilePath);

        // In VAN mode the cat ID comes from the acquirer's statistics. For CU and CD an ID of up
        // to 8 characters gets the code added after left-justifying it to 8, so "1234" becomes
        // "1234    CU".
        if (data.isVanMode) {
            if (data.tranCode.equals("CU") && kisConnectInfo.catId.trim().length() <= 8)
                spec.inCatID = String.format("%-8sCU", kisConnectInfo.catId);
            else if (data.tranCode.equals("CD") && kisConnectInfo.catId.trim().length() <= 8)
                spec.inCatID = String.format("%-8sCD", kisConnectInfo.catId);
            else
                spec.inCatID = kisConnectInfo.catId;
        } else {
            // Without VAN mode, CU, CD and ZR always add their code after the 8-character field,
            // even when the caller's cat ID is longer.
            switch (data.tranCode) {
                case "CU":
                    spec.inCatID = String.format("%-8sCU", data.catId);
                    break;
                case "CD":
                    spec.inCatID = String.format("%-8sCD", data.catId);
                    break;
                case "ZR":
                    spec.inCatID = String.format("%-8sZR", data.catId);
                    break;
                default:
                    spec.inCatID = data.catId;
                    break;
            }
        }

        // readerData.counter picks whose name and serial identify the device: 0 main reader, 1 sub
        // reader, 2 multi pad. Any other counter leaves the previous inDeviceAuthValue.
        spec.inCatIDGubun = data.catIdType;
        if (readerData.counter == 0)
            spec.inDeviceAuthValue = Util.leftPad(readerConfig.name + readerConfig.serial, "#", 16) + Util.leftPad(DialogType.getPosModelName(), "#", 16);
        else if (readerData.counter == 1)
            spec.inDeviceAuthValue = Util.leftPad(subReaderConfig.name + subReaderConfig.serial, "#", 16) + Util.leftPad(DialogType.getPosModelName(), "#", 16);
        else if (readerData.counter == 2)
            spec.inDeviceAuthValue = Util.leftPad(multiPadConfig.name + multiPadConfig.serial, "#", 16) + Util.leftPad(DialogType.getPosModelName(), "#", 16);

        // Cancel-type codes are sent as D7 when vanKey is exactly 16 characters and as D2
        // otherwise. CU is sent as D1.
        switch (data.tranCode) {
            case "ZR":
            case "CD":
            case "D2":
            case "D7":
                if (data.vanKey.length() == 16)
                    spec.inTranCode = "D7";
                else
                    spec.inTranCode = "D2";
                break;
            case "CU":
                spec.inTranCode = "D1";
                break;
            // CA, NF and NV send their second code, with the same D7 or D2 choice for cancel
            // codes.
            case "CA":
            case "NF":
            case "NV":
                spec.inTranCode = data.secondTranCode;
                if (spec.inTranCode.equals("CD") || spec.inTranCode.equals("D2") || spec.inTranCode.equals("ZR") || spec.inTranCode.equals("D7")) {
                    if (data.vanKey.length() == 16)
                        spec.inTranCode = "D7";
                    else
                        spec.inTranCode = "D2";
                }
                break;
            default:
                spec.inTranCode = data.tranCode;
                break;
        }

        // cardType is sent as WCC; the QR branch below replaces it with K.
        spec.inWCC = data.cardType;
        spec.inInstallment = data.installment;
        spec.inTotAmt = data.amount;
        spec.inVatAmt = data.vatAmount;
        spec.inSvcAmt = data.svcAmount;
        spec.inDepositAmt = data.depositAmount;
        spec.inCashAuthType = data.cashAuthType;
        spec.inOrgAuthDate = data.orgAuthDate;
        spec.inOrgAuthNo = data.orgAuthNo;
	    spec.inOilInfo = data.oilInfo;
	    spec.inPinBlock = data.pinBlock;
        spec.inPinYN = data.pinYN;
        spec.inCashCancelType = "1";

        // vanKey is sent only with D7.
        if (spec.inTranCode.equals("D7")) {
            spec.inVanKey = data.vanKey;
        }

        spec.inCheckNumber = data.checkNumber;
        spec.inCheckIssueDate = data.checkIssueDate;
        spec.inModelName = data.modelName;
        spec.inCheckType = data.checkType;
        spec.inCheckAccountNo = data.checkAccountNo;
        spec.inSKTGoodsCode = data.sktGoodsCode;
        spec.inFiller3 = data.filler3;
        spec.inPointDepositType = data.pointDepositType;
        spec.inSerialNo = data.serialNo;

        // Picks the spec type and card fields. CASHIC uses the card fields in readerData with type
        // 7, SIMPLEPAY uses 8, and QRPAY uses 8 for AC and RR. DEVICECHECK keeps the 11 set in
        // approveTransaction; the default branch is below.
        if (tranType.equals(ApprovalType.CASHIC)) {
            spec.inIssuerCode = readerData.taxText;
            spec.inEncryptData = readerData.detailText;
            spec.inTrack3Data = readerData.extraDetail;
            spec.inCardNo = readerData.amountText;
            spec.inSpecType = 7;
        } else if (tranType.equals(ApprovalType.SIMPLEPAY)) {
            spec.inSpecType = 8;
        } else if (tranType.equals(ApprovalType.QRPAY)) {
            // A QR payment with another second code keeps whatever inSpecType held before.
            if (data.secondTranCode.equals("AC") || data.secondTranCode.equals("RR"))
                spec.inSpecType = 8;

            // A QR request goes out under its second code. When extraText contains the literal
            // hQVD, inAppPayGubn is set to EMQ as well.
            if (spec.inTranCode.equals("FE"))
            {
                if (readerData.extraText != null && readerData.extraText.contains("hQVD")) {
                    spec.inTranCode = data.secondTranCode;
                    spec.inAppPayGubn = "EMQ";
                } else {
                    spec.inTranCode = data.secondTranCode;
                }
                spec.inWCC = "K";
            }
        } else if (tranType.equals(ApprovalType.DEVICECHECK)) {
            AppLog.d("PaymentHelper", "Device Check ");
        } else {
            // Card data goes into one field by type. K and Q are sent as the card number, F sends
            // up to 172 characters as swiped data, and anything else sends up to 492 as IC data.
            if (data.cardType.trim().equals("K")
                || data.cardType.trim().equals("Q"))
                spec.inCardNo = data.cardData;
            else if (data.cardType.trim().equals("F"))
                spec.inSafeCardMSData = Util.s_subString(data.cardData, 0, 172);
            else
                spec.inSafeCardICData = Util.s_subString(data.cardData, 0, 492);

            // EQ sends a fixed amount "100" with spec type 12 and the auth flag; DF uses 13 and
            // everything else 3.
            if (spec.inTranCode.equals("EQ")) {
                spec.inTotAmt = "100";
                spec.inSpecType = 12;
                spec.inAuthGubun = data.authGubun;
            } else if (spec.inTranCode.equals("DF")) {
                spec.inSpecType = 13;
            } else {
                spec.inSpecType = 3;
            }

            // Hospital info, when present, overrides the type to 4, even after EQ or DF.
            if (!"".equals(data.hospitalInfo)) {
                spec.inSpecType = 4;
                spec.inHospitalInfo = data.hospitalInfo;
            }
        }

        // A barcode read by a device gets a three-digit length prefix; for example, 25 characters
        // become "025" followed by the text. Without one, the caller's barcode is sent unchanged.
        if (readerData.extraText != null && readerData.extraText.length() > 0)
        {
            spec.inBarcodeNumber = String.format(Locale.KOREA, "%03d", readerData.extraText.length()) + readerData.extraText;
        } else {
            spec.inBarcodeNumber = data.barcodeNumber;
        }

        spec.inAdditionalInfo = data.additionalInfo;

        // The request is encoded into a 2048-byte buffer, and MakeReqSpec returns its length.
        byte[] buf = new byte[2048];
        int length = spec.MakeReqSpec(buf);

        AppLog.d(tag, String.format(Locale.KOREA, "Request [%d]", length));
        AppLog.write(tag, String.format(Locale.KOREA, "[SERVER-REQ] length : %d", length));

        // Sending is posted to the main looper, and serverCallback gets the reply.
        new Handler(context.getMainLooper()).post(() -> sendApprovalRequest(buf, length));
    }

    /**
     * Turns a signature image into a 128x64 bitmap that the approval request carries. SN returns
     * only the path, and other codes attach the bitmap and go to the server.
     */
    public void requestSignImage(String imagePath) {
        AppLog.d("PaymentHelper", "SignNextStep");
        // Only the ".jpeg" text is replaced. A path without it stays the same, so the bitmap is
        // written over the source file.
        String bmpPath = imagePath.replace(".jpeg", ".bmp");
        // the approval request carries the signature as a 128x64 bitmap
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = 1;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null for an unreadable file, and createScaledBitmap then throws.
            // The catch reports this as a sign error and stops.
            AppUtils.saveBitmapAsImage(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imagePath, options), 128, 64, false), bmpPath);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onSignError("D0", Util.SCRErrorMessage("D0"));
            return;
        }
        // outSignDataLen holds the length of the path text, so "/a/s.bmp" gives 8, not the file
        // size.
        spec.outSignType = 4;
        spec.outSignFilePath = bmpPath;
        spec.outSignDataLen = bmpPath.length();
        data.signFilePath = bmpPath;
        AppLog.d("PaymentHelper", "SignFilePath: " + bmpPath + ", length: " + bmpPath.length());
        // SN stops after conversion and returns the path in spec.
        if (data.tranCode.equals("SN")) {
            spec.outReplyCode = "0000";
            listener.onApprovalResult(spec);
            return;
        }
        serverClient.setPayload(bmpPath);
        requestServerApproval();
    }

    /**
     * Registers the signature handler and decides whether nextStepCard asks for a live signature.
     * data.amount must already be numeric.
     */
    public void setSignCallback(SignCallback callback, String amount) {
        AppLog.d(tag, "서명연결");

        // The threshold is tested on data.amount and the argument only by length. For example,
        // data.amount "30000" with argument "30000" gives false, while an empty argument gives
        // true.
        if (Integer.parseInt(data.amount) > 50000 || amount.length() <= 1)
            directSign = true;
        else
            directSign = false;

        signListener = callback;
    }

    /**
     * Closes the server client's connection, stopping a request that is still running.
     */
    public void stopServerRequests() {
        serverClient.close();
    }

    /**
     * Called with the amount and a signature path by nextStepCard, nextStepPin and the SN case
     * when a signature is needed.
     */
    public interface SignCallback {
        void onSignRequest(String amount, String imagePath);
    }

    /**
     * Every outcome reaches the caller through this interface. onApprovalResult also carries
     * results that came only from a device, with no server request.
     */
    public interface PaymentCallback {
        void onServerError(int errorCode, String errorMessage);
        void onReaderError(String errorCode, String errorMessage);
        /**
         * Receives the shared spec instance, which endApproval later clears.
         */
        void onApprovalResult(WelbeniaSpec resSpec);
        void onCatResult(CatPacket resData);
        void onCatError(String errorCode, String errorMessage);
        void onSignError(String errorCode, String errorMessage);
        void onDeviceInfo(PosPacket resData);
    }

    /**
     * Picks the request spec type in serverApproval: CASHIC 7, SIMPLEPAY 8, QRPAY 8 for AC or RR,
     * DEVICECHECK keeps 11, and DEFAULT chooses from the tran code.
     */
    public enum ApprovalType {
        CASHIC, SIMPLEPAY, DEFAULT, DEVICECHECK, QRPAY
    }

    /**
     * Steps of the cash IC sequence in processCashIc. F1 to F3 are reader steps set from reader
     * answers; PIN1, ACCOUNT and PIN2 are pad steps set when those requests start.
     */
    private enum CardInputMode {
        F1, PIN1, F2, ACCOUNT, PIN2, F3
    }

    // set once a reader needed mutual authentication, so it is re-created on the next approval
    private static boolean needReaderInit;
    /**
     * These flags are static, so they are shared by every PaymentHelper instance in the process.
     */
    private static boolean needSubReaderInit;
    private static boolean needMultiPadInit;

    /**
     * Starts mutual authentication on one device: 1 sub reader, 2 multi pad, any other value the
     * main reader. Returns false when that device, or every device, has no info controller; the
     * result arrives through the device's init callback.
     */
    public boolean initReader(int readerType) {
        if (readerInfo == null && subReaderInfo == null && multiPadInfo == null) {
            AppLog.d("PaymentHelper", "Call_SCRInit() 상호인증 및 무결성체크 리더기 연결 안됨");
            return false;
        }

        // An empty intent is passed, without the USB device and baud rate that attachReaders adds.
        switch (readerType) {
            case 1:
                if (subReaderInfo == null)
                    return false;
                subReaderInfo.onReaderInfo(subReaderInitCallback);
                subReaderInfo.onActivityResult(data.isDirectApproval, new Intent());
                break;
            case 2:
                if (multiPadInfo == null)
                    return false;
                multiPadInfo.onReaderInfo(multiPadInitCallback);
                multiPadInfo.onActivityResult(data.isDirectApproval, new Intent());
                break;
            default:
                if (readerInfo == null)
                    return false;
                readerInfo.onReaderInfo(readerInitCallback);
                readerInfo.onActivityResult(data.isDirectApproval, new Intent());
                break;
        }

        return true;
    }

    /**
     * Sends a firmware update to the device that the packet's counter names: 0 to 2 the readers,
     * any other value the sign pad. Results go to deviceUpdateCallback or signPadUpdateCallback.
     */
    public boolean sendAppDown(PosPacket tempReaderData) {
        if ((readerInfo == null && subReaderInfo == null && multiPadInfo == null && signPadInfo == null) || tempReaderData == null) {
            AppLog.d("PaymentHelper", "Call_APPDown() reader, sub reader, multipad, signPad = null");
            return false;
        }

        // Only the readers receive tempReaderData; the sign pad case sends signPadData, which
        // readerInfo must have created through initSignPad.
        switch (tempReaderData.counter) {
            case 0:
                if (readerInfo == null)
                    return false;

                readerInfo.onReaderInfo(deviceUpdateCallback);
                readerInfo.onTransactionEnd(tempReaderData);
                break;
            case 1:
                if (subReaderInfo == null)
                    return false;

                subReaderInfo.onReaderInfo(deviceUpdateCallback);
                subReaderInfo.onTransactionEnd(tempReaderData);
                break;
            case 2:
                if (multiPadInfo == null)
                    return false;

                multiPadInfo.onReaderInfo(deviceUpdateCallback);
                multiPadInfo.onTransactionEnd(tempReaderData);
                break;
            default:
                if (signPadInfo == null)
                    return false;
                // The sign pad answers through signPadUpdateCallback, which reports via
                // onDeviceInfo.
                signPadInfo.onEvent(signPadUpdateCallback);
                signPadInfo.startStatus(signPadData);
                break;
        }

        return true;
    }

    /**
     * Sends the same fallback read to every present device, and readerCallback takes the first
     * answer. Returns false only when no reader device exists.
     */
    public boolean requestFallbackCard(boolean executeSignal, boolean executeRequest) {
        AppLog.d("PaymentHelper", "Fallback 카드번호 요청");
        if (reader == null && subReader == null && multiPad == null) {
            return false;
        }

        if (reader != null) {
            reader.onReaderInfo(readerCallback);

            readerData.groupCode = InAppActivity.readerTimeout;
            readerData.deviceType = "0";
            readerData.terminalId = readerConfig.tid;
            readerData.enabled = executeSignal;
            readerData.transactionNo = data.amount;
            readerData.tranCode = data.tranCode;

            // A second code of FB asks for the swipe itself, 0x9E or 0x6E, and marks it with
            // payStatus. Otherwise it is the IC attempt, 0x9C or 0x6C. executeRequest picks the 9x
            // form, which readerCallback marks as an eight-digit BIN.
            if ("FB".equals(data.secondTranCode)) {
                readerData.messageType = executeRequest ? 0x9E : 0x6E;
                readerData.payStatus = data.secondTranCode;
            } else {
                readerData.messageType = executeRequest ? 0x9C : 0x6C;
            }
            // The request is started through onFailure on the reader controller.
            reader.onFailure(readerData);
        }

        if (subReader != null) {
            subReader.onReaderInfo(readerCallback);

            subReaderData.groupCode = InAppActivity.readerTimeout;
            subReaderData.deviceType = "0";
            subReaderData.terminalId = subReaderConfig.tid;
            subReaderData.enabled = executeSignal;
            subReaderData.transactionNo = data.amount;
            subReaderData.tranCode = data.tranCode;

            if ("FB".equals(data.secondTranCode)) {
                subReaderData.messageType = executeRequest ? 0x9E : 0x6E;
                subReaderData.payStatus = data.secondTranCode;
            } else {
                subReaderData.messageType = executeRequest ? 0x9C : 0x6C;
            }
            subReader.onFailure(subReaderData);
        }

        if (multiPad != null) {
            multiPad.onReaderInfo(readerCallback);

            multiPadData.groupCode = InAppActivity.readerTimeout;
            multiPadData.deviceType = "0";
            multiPadData.terminalId = multiPadConfig.tid;
            multiPadData.enabled = executeSignal;
            multiPadData.transactionNo = data.amount;
            multiPadData.tranCode = data.tranCode;

            if ("FB".equals(data.secondTranCode)) {
                multiPadData.messageType = executeRequest ? 0x9E : 0x6E;
                multiPadData.payStatus = data.secondTranCode;
            } else {
                multiPadData.messageType = executeRequest ? 0x9C : 0x6C;
            }
            multiPad.onFailure(multiPadData);
        }
        // true means at least one device was asked, not that a card was read.
        return true;
    }

    /**
     * Asks the one device named by the second code, "0", "1" or "2", whether an IC card is
     * inserted. The other two reader fields become null, so later requests in this helper reach
     * only that device.
     */
    public boolean checkIcInsert(boolean executeSignal) {
        AppLog.d("PaymentHelper", "IC카드Insert체크");
        if (reader == null && subReader == null && multiPad == null) {
            AppLog.d(getClass().getSimpleName(), "No Connected Device.");
            return false;
        }
        // An empty second code fails before any device is touched.
        if ("".equals(data.secondTranCode)) {
            AppLog.d(getClass().getSimpleName(), "No inSecondTranCode");
            return false;
        }

        // Only the named device is kept. The rest are nulled before the request starts.
        if (reader != null && "0".equals(data.secondTranCode)) {
            subReader = null;
            multiPad = null;
            reader.onReaderInfo(readerCallback);
            readerData.enabled = executeSignal;
            readerData.tranCode = data.tranCode;
            reader.onCardInserted(readerData);
        } else if (subReader != null && "1".equals(data.secondTranCode)) {
            reader = null;
            multiPad = null;
            subReader.onReaderInfo(readerCallback);
            subReaderData.enabled = executeSignal;
            subReaderData.tranCode = data.tranCode;
            subReader.onCardInserted(subReaderData);
        } else if (multiPad != null && "2".equals(data.secondTranCode)) {
            reader = null;
            subReader = null;
            multiPad.onReaderInfo(readerCallback);
            multiPadData.enabled = executeSignal;
            multiPadData.counter = 2;
            multiPadData.tranCode = data.tranCode;
            multiPad.onCardInserted(multiPadData);
        } else {
            // When the named device is missing, the empty error code makes readerCallback report
            // PT and no device is touched.
            readerData.commandCode = data.tranCode;
            readerCallback.onPartialResult(readerData, "");
        }
        return true;
    }

    /**
     * Returns true when the reader is missing, or when it is disconnected and is neither
     * readerType 1 nor 2. Sign pad mode forces type 0.
     */
    public boolean requestKioskData(boolean executeSignal, int requestMode) {
        AppLog.d("PaymentHelper", "키오스크 데이터 ");

        // Reads the saved reader settings again, so tid and readerType reflect the current
        // configuration and replace the field for later steps.
        readerConfig = new ReaderConfig(context);
        readerData.readerType = readerConfig.readerType;

        // In sign pad mode readerType 0 is used, so a reader that is not ready always fails here.
        if (DeviceConfig.isSignPadMode(context))
            readerData.readerType = 0;

        if (reader == null)
            return true;
        if (!reader.isReady()) {
            if (readerData.readerType != 1 && readerData.readerType != 2)
                return true;
        }

        // Only the main reader is asked; the sub reader and multi pad are ignored here.
        readerData.groupCode = InAppActivity.readerTimeout;
        readerData.deviceType = "0";
        readerData.terminalId = readerConfig.tid;
        readerData.enabled = executeSignal;
        readerData.transactionNo = data.amount;
        readerData.tranCode = data.tranCode;

        reader.onReaderInfo(readerCallback);
        // requestMode is passed to the reader as given by approveTransaction for each kiosk code.
        reader.onTransactionError(readerData, requestMode);
        return false;
    }

    /**
     * Asks the sign pad for a PIN with F6. signCallback stores the PIN block and continues with
     * nextStepPin. Returns false when the pad is not ready.
     */
    public boolean requestPinData(boolean mode) {
        AppLog.d("PaymentHelper", "핀 데이터 요청");

        // A saved connect type other than 0 or 2 keeps the existing pad object, so one must
        // already exist.
        switch (Util.getSharedData_Int(context, "SignPad", "SignPadConnectType")) {
            case 0: signPad = new UsbSignPad(context); break;
            case 2: signPad = new SerialSignPad(context); break;
        }

        if (!signPad.isReady())
            return false;

        signRequest = new SignPadSpec();
        signRequest.commandId = "F6";
        signRequest.timeoutMs = InAppActivity.signTimeout;
        signRequest.amount = data.amount;
        signRequest.signOn = true;
        signRequest.userName = "B34C3C6FBB02226A";
        signRequest.fullCardNumber = "1234567890123456";
        signRequest.remark = data.signPrompt;
        // mode is sent as the request's enabled flag.
        signRequest.enabled = mode;

        signPad.onEvent(signCallback);
        signPad.startInfo(signRequest);
        return true;
    }

    /**
     * Asks for a PIN with the given sign field and card field. The return is inverted: true means
     * the pad was not ready and nothing was sent.
     */
    public boolean requestSignPadData(boolean msrMode, String signData, String cardData) {
        if (msrMode) AppLog.d("PaymentHelper", "핀 데이터 요청 : 암호화방식");
        else AppLog.d("PaymentHelper", "핀 데이터 요청 : 평문방식");
        switch (Util.getSharedData_Int(context, "SignPad", "SignPadConnectType")) {
            case 0: signPad = new UsbSignPad(context); break;
            case 2: signPad = new SerialSignPad(context); break;
        }
        // Callers read true as failure: nextStepCard goes to the server for CU and CD, and reports
        // PN for M3.
        if (!signPad.isReady())
            return true;

        signRequest = new SignPadSpec();
        signRequest.commandId = "F6";
        signRequest.timeoutMs = InAppActivity.signTimeout;
        signRequest.amount = data.amount;
        // msrMode sets signOn, while the other PIN requests always send true.
        signRequest.signOn = msrMode;
        signRequest.userName = cardData;
        signRequest.fullCardNumber = signData;
        signRequest.enabled = true;
        signPad.onEvent(signCallback);
        signPad.startInfo(signRequest);
        return false;
    }

    /**
     * Asks for a PIN during the cash IC sequence; signPinCallback handles the answer.
     */
    public boolean requestSignPadPin(CardInputMode mode) {
        AppLog.d("PaymentHelper", "핀 데이터 요청 : 암호화방식");
        // cardMode is set before the readiness check, so that on failure processCashIc sees a pad
        // step and reports a PN sign error, not a reader error.
        cardMode = mode;
        switch (Util.getSharedData_Int(context, "SignPad", "SignPadConnectType")) {
            case 0: signPad = new UsbSignPad(context); break;
            case 2: signPad = new SerialSignPad(context); break;
        }

        if (!signPad.isReady())
            return false;

        signRequest = new SignPadSpec();
        signRequest.commandId = "F6";
        signRequest.timeoutMs = InAppActivity.signTimeout;
        signRequest.amount = data.amount;
        signRequest.signOn = true;
        signRequest.userName = "B34C3C6FBB02226A";
        signRequest.fullCardNumber = "1234567890123456";
        signRequest.enabled = true;

        // PIN1 asks for the card PIN, and every other mode for the account password.
        if (mode.equals(CardInputMode.PIN1))
        {
            signRequest.remark = "카드핀 6자리를 입력해주세요.";
        } else {
            signRequest.remark = "비밀번호 4자리를 입력해주세요.";
        }

        signPad.onEvent(signPinCallback);
        signPad.startInfo(signRequest);
        return true;
    }

    /**
     * Sends an info request to one device: 0 main reader, 1 sub reader, 2 multi pad, any other
     * value the sign pad. Returns false when that device has no info controller.
     */
    public boolean requestDeviceInfo(int deviceType) {
        AppLog.d("PaymentHelper", "Call_SCRInfo() 정보 조회");

        if (readerInfo == null && subReaderInfo == null && multiPadInfo == null && signPadInfo == null) {
            AppLog.d("PaymentHelper", "Call_SCRInfo() 정보 조회 리더기 연결 안됨");
            return false;
        }

        switch (deviceType) {
            case 0:
                if (readerInfo == null) {
                    return false;
                }
                readerInfo.onReaderInfo(deviceInfoCallback);
                readerInfo.onSignature(readerData);
                break;
            case 1:
                if (subReaderInfo == null) {
                    return false;
                }
                // The counter tells deviceInfoCallback which device answered. The main reader case
                // leaves readerData.counter as it is.
                subReaderData.counter = deviceType;
                subReaderInfo.onReaderInfo(deviceInfoCallback);
                subReaderInfo.onSignature(subReaderData);
                break;
            case 2:
                if (multiPadInfo == null) {
                    return false;
                }
                multiPadData.counter = deviceType;
                multiPadInfo.onReaderInfo(deviceInfoCallback);
                multiPadInfo.onSignature(multiPadData);
                break;
            default:
                if (signPadInfo == null) {
                    return false;
                }
                // signPadData comes from initSignPad, which only readerInfo calls.
                signPadData.counter = deviceType;
                signPadInfo.onEvent(signPadInfoCallback);
                signPadInfo.startNoCqInfo(signPadData);
                break;
        }

        return true;
    }

    /**
     * Starts a barcode read and returns false once any reader was asked. With no reader it may use
     * the sign pad and returns true when nothing was started.
     */
    public boolean requestBarcode(boolean requestFromPin) {
        AppLog.d("PaymentHelper", "바코드 요청");

        if (reader == null && subReader == null && multiPad == null) {
            // The pad is used only when it is marked connected and either its type is 2 or the
            // tran code is BC.
            if (Util.getSharedData_Boolean(context, "SignPad", "SignPadConnected")
                    && (new DeviceConfig(context, 1, 2).padType == 2 || data.tranCode.equals("BC"))) {
                return !requestBarcodeSignPad();
            }
            return true;
        }

        // Every present reader is asked, and readerCallback takes the first answer.
        if (reader != null) {
            reader.onReaderInfo(readerCallback);

            readerData.groupCode = InAppActivity.readerTimeout;
            readerData.deviceType = "0";
            readerData.terminalId = readerConfig.tid;
            readerData.enabled = requestFromPin;
            readerData.transactionNo = data.amount;
            reader.onCardRead(readerData);
        }

        if (subReader != null) {
            subReader.onReaderInfo(readerCallback);

            subReaderData.groupCode = InAppActivity.readerTimeout;
            subReaderData.deviceType = "0";
            subReaderData.terminalId = subReaderConfig.tid;
            subReaderData.enabled = requestFromPin;
            subReaderData.transactionNo = data.amount;
            subReader.onCardRead(subReaderData);
        }

        if (multiPad != null) {
            multiPad.onReaderInfo(readerCallback);

            multiPadData.groupCode = InAppActivity.readerTimeout;
            multiPadData.deviceType = "0";
            multiPadData.terminalId = multiPadConfig.tid;
            multiPadData.enabled = requestFromPin;
            multiPadData.transactionNo = data.amount;
            multiPad.onCardRead(multiPadData);
        }
        // false here means at least one reader was asked.
        return false;
    }

    /**
     * Asks the sign pad to scan a barcode with FE; signCallback's FE or BC branch handles the
     * answer. Returns false when the pad is not ready.
     */
    public boolean requestBarcodeSignPad() {
        AppLog.d("PaymentHelper", "바코드 요청 (서명패드)");
        switch (Util.getSharedData_Int(context, "SignPad", "SignPadConnectType")) {
            case 0: signPad = new UsbSignPad(context); break;
            case 2: signPad = new SerialSignPad(context); break;
        }
        if (!signPad.isReady())
            return false;

        signRequest = new SignPadSpec();
        signRequest.commandId = "FE";
        signRequest.timeoutMs = InAppActivity.signTimeout;
        signPad.onEvent(signCallback);
        signPad.startSpecial(signRequest);
        return true;
    }

    /**
     * Runs mutual authentication on every device that has an info controller. Each success
     * callback answers RI or calls approve(true), so with several devices attached approve can run
     * once per device.
     */
    public void attachReaders() {
        AppLog.d("PaymentHelper", "Call_SCRAttached() 상호인증 및 무결성체크 요청");

        Intent intent = new Intent();
        AppLog.d("PaymentHelper", "data.inUsbDevice : " + data.usbDevice);
        AppLog.d("PaymentHelper", "data.inBaudRate : " + data.baudRate);

        // Without a USB device the intent carries no extras.
        if (data.usbDevice != null) {
            intent.putExtra("baudrate", data.baudRate);
            intent.putExtra("device", data.usbDevice);
        }

        // readerCallback.onError calls this after an FB error on 6C or 9C. Each init callback then
        // resumes the approval.
        if (readerInfo != null) {
            readerInfo.onReaderInfo(readerInitCallback);
            readerInfo.onActivityResult(data.isDirectApproval, intent);
        }

        if (subReaderInfo != null) {
            subReaderInfo.onReaderInfo(subReaderInitCallback);
            subReaderInfo.onActivityResult(data.isDirectApproval, intent);
        }

        if (multiPadInfo != null) {
            multiPadInfo.onReaderInfo(multiPadInitCallback);
            multiPadInfo.onActivityResult(data.isDirectApproval, intent);
        }
    }

    /**
     * Starts a card read on every present reader, and readerCallback takes the first answer.
     * Returns true only when no reader exists.
     */
    public boolean requestCardNumber(boolean executeSignal, boolean signData, boolean executeRequest) {
        AppLog.d("PaymentHelper", "카드번호 요청");

        // With no reader device nothing is sent, not even to the sign pad.
        if (reader == null && subReader == null && multiPad == null) {
            return true;
        }

        if (reader != null) {
            reader.onReaderInfo(readerCallback);

            readerData.groupCode = InAppActivity.readerTimeout;
            readerData.deviceType = "0";
            readerData.terminalId = readerConfig.tid;
            readerData.enabled = executeSignal;
            readerData.transactionNo = data.amount;
            readerData.tranCode = data.tranCode;
            // 156 and 108 are 0x9C and 0x6C, the codes readerCallback matches; executeRequest
            // picks 0x9C, which marks an eight-digit BIN.
            readerData.messageType = executeRequest ? 156 : 108;
            reader.onTransactionStart(readerData);
        }

        if (subReader != null) {
            subReader.onReaderInfo(readerCallback);

            subReaderData.groupCode = InAppActivity.readerTimeout;
            subReaderData.deviceType = "0";
            subReaderData.terminalId = subReaderConfig.tid;
            subReaderData.enabled = executeSignal;
            subReaderData.transactionNo = data.amount;
            subReaderData.tranCode = data.tranCode;
            subReaderData.messageType = executeRequest ? 156 : 108;
            subReader.onTransactionStart(subReaderData);
        }

        if (multiPad != null) {
            multiPad.onReaderInfo(readerCallback);

            multiPadData.groupCode = InAppActivity.readerTimeout;
            multiPadData.deviceType = "0";
            multiPadData.terminalId = multiPadConfig.tid;
            multiPadData.enabled = executeSignal;
            multiPadData.transactionNo = data.amount;
            multiPadData.tranCode = data.tranCode;
            multiPadData.messageType = executeRequest ? 156 : 108;
            multiPad.onTransactionStart(multiPadData);
        } else {
            // Without a multi pad, signData true also asks a connected sign pad for customer info
            // in parallel, and cancelReaderRequests in the first answering callback stops the
            // other.
            if (signData && DeviceConfig.isSignPadConnected(context)) {
                requestCustomerInfo(false, true);
            }
        }
        // The result does not tell whether a read went to the multi pad or to the sign pad.
        return false;
    }

    /**
     * Asks the sign pad for customer info with FA; signCallback handles the answer. It never
     * checks readiness and returns true.
     */
    public boolean requestCustomerInfo(boolean requestFromPin, boolean useReaderTimeout) {
        AppLog.d("PaymentHelper", "커스토머 정보 요청");
        // Any connect type other than 2 gives a USB pad.
        signPad = Util.getSharedData_Int(context, "SignPad", "SignPadConnectType") == 2
                ? new SerialSignPad(context) : new UsbSignPad(context);

        signRequest = new SignPadSpec();
        signRequest.commandId = "FA";
        // useReaderTimeout uses the reader timeout, so a pad read started alongside a reader read
        // ends at the same time.
        signRequest.timeoutMs = useReaderTimeout ? InAppActivity.readerTimeout : InAppActivity.signTimeout;
        signRequest.enabled = requestFromPin;

        signPad.onEvent(signCallback);
        signPad.startPrint(signRequest);
        return true;
    }

    /**
     * Moves the cash IC sequence one step on from cardMode. A full run with several accounts goes
     * F1, PIN1 card PIN, F2 check, account choice, then PIN2 password unless cashIcFlag is set,
     * F3, and finally the server. With a single account, F1 skips the card PIN and the account
     * choice.
     */
    public void processCashIc() {
        AppLog.d("PaymentHelper", "CashICProcess");
        boolean requested = true;
        switch (cardMode) {
            case F1:
                // listSize 1 means one account, so no choice is offered.
                if (readerData.listSize == 1) {
                    if (data.cashIcFlag)
                        requested = requestCashIcCardNumber(true, CardInputMode.F3);
                    else
                        requested = requestSignPadPin(CardInputMode.PIN2);
                } else
                    requested = requestSignPadPin(CardInputMode.PIN1);
                break;
            // After the card PIN, the F2 reader step sends the PIN block for checking.
            case PIN1:
                requested = requestCashIcCardNumber(true, CardInputMode.F2);
                break;
            // After the F2 check the pad shows readerData's account names, and signPinCallback
            // stores the choice.
            case F2:
                requested = requestAccountSelect(readerData.listSize, readerData.itemNames, false, true);
                break;
            // cashIcFlag skips the password and goes straight to the final F3 request.
            case ACCOUNT:
                if (data.cashIcFlag)
                    requested = requestCashIcCardNumber(true, CardInputMode.F3);
                else
                    requested = requestSignPadPin(CardInputMode.PIN2);
                break;
            // After the password, F3 sends the account index and PIN block.
            case PIN2:
                requested = requestCashIcCardNumber(true, CardInputMode.F3);
                break;
            // F3's answer completes the card data, and the approval goes to the server.
            case F3:
                requestServerApproval();
                break;
        }

        // A step that could not start is reported as PT when the mode is a reader step and as PN
        // when it is a pad step. requestCashIcCardNumber does not change cardMode, so its failure
        // is reported against the mode it came from.
        if (!requested) {
            if (cardMode.equals(CardInputMode.F1) || cardMode.equals(CardInputMode.F2) || cardMode.equals(CardInputMode.F3)) {
                String error = "PT";
                String errorMessage = Util.SCRErrorMessage(error);
                listener.onReaderError(error, errorMessage);
            } else
                listener.onSignError("PN", "서명패드 연결오류");
        }
    }

    /**
     * Sends one cash IC step to every present reader, with answers going to readerInfoCallback.
     * Returns false only when no reader device exists.
     */
    public boolean requestCashIcCardNumber(boolean executeSignal, CardInputMode mode) {
        AppLog.d("PaymentHelper", "현금IC 카드번호 요청");

        if (reader == null && subReader == null && multiPad == null) {
            return false;
        }

        if (reader != null) {
            reader.onReaderInfo(readerInfoCallback);

            // F1 asks for the account list, F2 sends the PIN block, and F3 sends the account index
            // as text together with the PIN block. Other modes change nothing but the enabled
            // flag.
            switch (mode) {
                case F1:
                    readerData.deviceType = "F1";
                    readerData.groupCode = InAppActivity.readerTimeout;
                    readerData.cardNumber = "1234567890123456";
                    break;

                // The PIN block here is the one signPinCallback stored.
                case F2:
                    readerData.deviceType = "F2";
                    readerData.serialNo = data.pinBlock;
                    break;
                // deviceType ends as "1" or "0" from cashIcFlag.
                case F3:
                    readerData.deviceType = "F3";
                    readerData.subCode = String.format(Locale.KOREA, "%d", data.accountIndex);
                    readerData.serialNo = data.pinBlock;
                    readerData.deviceType = data.cashIcFlag ? "1" : "0";
                    break;
            }

            readerData.enabled = executeSignal;
            reader.onCardRemoved(readerData);
        }

        if (subReader != null) {
            subReader.onReaderInfo(readerInfoCallback);

            switch (mode) {
                case F1:
                    subReaderData.deviceType = "F1";
                    subReaderData.groupCode = InAppActivity.readerTimeout;
                    subReaderData.cardNumber = "1234567890123456";
                    break;

                case F2:
                    subReaderData.deviceType = "F2";
                    subReaderData.serialNo = data.pinBlock;
                    break;
                case F3:
                    subReaderData.deviceType = "F3";
                    subReaderData.subCode = String.format(Locale.KOREA, "%d", data.accountIndex);
                    subReaderData.serialNo = data.pinBlock;
                    subReaderData.deviceType = data.cashIcFlag ? "1" : "0";
                    break;
            }

            subReaderData.enabled = executeSignal;
            subReader.onCardRemoved(subReaderData);
        }

        if (multiPad != null) {
            multiPad.onReaderInfo(readerInfoCallback);

            switch (mode) {
                case F1:
                    multiPadData.deviceType = "F1";
                    multiPadData.groupCode = InAppActivity.readerTimeout;
                    multiPadData.cardNumber = "1234567890123456";
                    break;

                case F2:
                    multiPadData.deviceType = "F2";
                    multiPadData.serialNo = data.pinBlock;
                    break;
                case F3:
                    multiPadData.deviceType = "F3";
                    multiPadData.subCode = String.format(Locale.KOREA, "%d", data.accountIndex);
                    multiPadData.serialNo = data.pinBlock;
                    multiPadData.deviceType = data.cashIcFlag ? "1" : "0";
                    break;
            }

            multiPadData.enabled = executeSignal;
            multiPad.onCardRemoved(multiPadData);
        }
        return true;
    }

    /**
     * Shows a list of accounts on the sign pad with D1. requestFromPin false sends the answer to
     * signPinCallback for the cash IC sequence, and true to signCallback, whose AN branch returns
     * the choice. Returns false when the pad is not ready.
     */
    public boolean requestAccountSelect(int itemCount, String[] itemNames, boolean requestFromPin, boolean executeSignal) {
        AppLog.d("PaymentHelper", "결제계좌 정보 선택요청");

        // Set before the readiness check so that a failure reports as a pad step in processCashIc.
        cardMode = CardInputMode.ACCOUNT;
        switch (Util.getSharedData_Int(context, "SignPad", "SignPadConnectType")) {
            case 0: signPad = new UsbSignPad(context); break;
            case 2: signPad = new SerialSignPad(context); break;
        }

        if (!signPad.isReady())
            return false;

        signRequest = new SignPadSpec();
        signRequest.commandId = "D1";
        signRequest.timeoutMs = InAppActivity.signTimeout;
        signRequest.itemTotal = itemCount;
        signRequest.items = itemNames;
        signRequest.enabled = executeSignal;

        // The answer handler follows requestFromPin as described for this method.
        signPad.onEvent(!requestFromPin ? signPinCallback : signCallback);
        signPad.startRead(signRequest);
        return true;
    }

    /**
     * Asks the multi pad for an IC card or a QR code in one read. Returns true when there is no
     * multi pad; otherwise the other two readers are nulled and false is returned.
     */
    public boolean requestIcAndQr(boolean requestFromPin) {
        AppLog.d("PaymentHelper", "IC+QR 동시 요청");
        if (multiPad == null)
            return true;

        if (multiPad != null) {
            reader = null;
            subReader = null;
            multiPad.onReaderInfo(readerCallback);

            multiPadData.groupCode = InAppActivity.readerTimeout;
            // D1 sends "5", and any other second code "6".
            multiPadData.deviceType = "D1".equals(data.secondTranCode) ? "5" : "6";
            multiPadData.terminalId = multiPadConfig.tid;
            multiPadData.enabled = requestFromPin;
            multiPadData.transactionNo = data.amount;
            multiPadData.tranCode = data.tranCode;
            multiPadData.messageType = 156;

            multiPad.onAuthorized(multiPadData);
        } else
            readerCallback.onError("PT");

        return false;
    }

    /**
     * Asks the multi pad for a keyed-in card number. With only other readers present, PT is
     * reported through readerCallback. Returns false only when no reader device exists.
     */
    public boolean requestKeyInCard(boolean executeRequest) {
        AppLog.d("PaymentHelper", "KeyIn Card번호 요청");

        if (reader == null && subReader == null && multiPad == null) {
            return false;
        }

        // Only the multi pad takes key-in requests; the other readers are nulled first.
        if (multiPad != null) {
            reader = null;
            subReader = null;
            multiPad.onReaderInfo(readerCallback);

            // Key entry uses the sign timeout, not the reader timeout.
            multiPadData.groupCode = InAppActivity.signTimeout;
            multiPadData.deviceType = data.keyInMode;
            multiPadData.terminalId = multiPadConfig.tid;
            multiPadData.enabled = executeRequest;
            multiPadData.transactionNo = data.amount;
            multiPadData.tranCode = data.tranCode;
            multiPadData.payStatus = data.secondTranCode;

            multiPad.onPinRequest(multiPadData);
        } else if (reader != null || subReader != null) {
            if (reader != null)
                reader.onReaderInfo(readerCallback);
            readerCallback.onPartialResult(readerData, "");
        }
        return true;
    }

    /**
     * Asks every present reader for the IC card type through onRetry, and readerCallback's C9
     * branch returns the flag. Returns false only when no reader device exists.
     */
    public boolean requestIcCard(boolean requestFromPin) {
        AppLog.d("PaymentHelper", "IC카드조회");

        if (reader == null && subReader == null && multiPad == null) {
            return false;
        }

        if (reader != null) {
            reader.onReaderInfo(readerCallback);

            readerData.groupCode = InAppActivity.readerTimeout;
            readerData.deviceType = "0";
            readerData.terminalId = readerConfig.tid;
            readerData.enabled = requestFromPin;
            readerData.transactionNo = data.amount;
            // The request goes out through the reader's onRetry.
            reader.onRetry(readerData);
        }

        if (subReader != null) {
            subReader.onReaderInfo(readerCallback);

            subReaderData.groupCode = InAppActivity.readerTimeout;
            subReaderData.deviceType = "0";
            subReaderData.terminalId = subReaderConfig.tid;
            subReaderData.enabled = requestFromPin;
            subReaderData.transactionNo = data.amount;
            subReader.onRetry(subReaderData);
        }

        if (multiPad != null) {
            multiPad.onReaderInfo(readerCallback);

            multiPadData.groupCode = InAppActivity.readerTimeout;
            multiPadData.deviceType = "0";
            multiPadData.terminalId = multiPadConfig.tid;
            multiPadData.enabled = requestFromPin;
            multiPadData.transactionNo = data.amount;
            multiPad.onRetry(multiPadData);
        }
        return true;
    }

    /**
     * Asks every present reader for gift card data, and readerCallback's GF branch returns it.
     * Returns false only when no reader device exists.
     */
    public boolean queryGiftCard(boolean executeSignal) {
        AppLog.d("PaymentHelper", "전자상품권 조회");

        if (reader == null && subReader == null && multiPad == null) {
            return false;
        }
        if (reader != null) {
            reader.onReaderInfo(readerCallback);

            readerData.groupCode = InAppActivity.readerTimeout;
            readerData.deviceType = "0";
            readerData.terminalId = readerConfig.tid;
            readerData.enabled = executeSignal;
            readerData.transactionNo = data.amount;
            // The request goes out through the reader's onTimeout.
            reader.onTimeout(readerData);
        }

        if (subReader != null) {
            subReader.onReaderInfo(readerCallback);

            subReaderData.groupCode = InAppActivity.readerTimeout;
            subReaderData.deviceType = "0";
            subReaderData.terminalId = subReaderConfig.tid;
            subReaderData.enabled = executeSignal;
            subReaderData.transactionNo = data.amount;
            subReader.onTimeout(subReaderData);
        }

        if (multiPad != null) {
            multiPad.onReaderInfo(readerCallback);

            multiPadData.groupCode = InAppActivity.readerTimeout;
            multiPadData.deviceType = "0";
            multiPadData.terminalId = multiPadConfig.tid;
            multiPadData.enabled = executeSignal;
            multiPadData.transactionNo = data.amount;
            multiPad.onTimeout(multiPadData);
        }
        return true;
    }

    /**
     * Creates the main reader controller and its info controller from the saved reader settings.
     * Connect type 0 is USB, 2 serial, 4 the presenter, and any other value the flow controller.
     */
    private void initReaderDevice() {
        readerData = new PosPacket();
        readerConfig = new ReaderConfig(context);

        // When no device is marked connected, reader and readerInfo keep their earlier values,
        // which are null on the first call.
        if (DeviceConfig.isDeviceConnected(context)) {
            switch (readerConfig.connectType) {
                case 0:
                    // The reading controller closes the sub devices when it disconnects; the info
                    // controller has no such override.
                    reader = new UsbReaderController(context, readerConfig.readerType, isSimulated) {
                        @Override
                        public void onDisconnectStop() {
                            closeSubDevices();
                        }
                    };

                    readerInfo = new UsbReaderController(context, readerConfig.readerType, isSimulated);
                    break;
                case 2:
                    reader = new SerialReader(context, readerConfig.readerType, isSimulated) {
                        @Override
                        public void onServiceStopped() {
                            closeSubDevices();
                        }
                    };

                    readerInfo = new SerialReader(context, readerConfig.readerType, isSimulated);
                    break;
                // Type 4 uses the same presenter class for both controllers, and only the reading
                // one closes the sub devices.
                case 4:
                    AppLog.d("PaymentHelper", "Serial 리더기 설정");
                    reader = new PosReaderPresenter(context) {
                        @Override
                        public void onStopped() {
                            closeSubDevices();
                        }
                    };

                    readerInfo = new PosReaderPresenter(context);
                    break;
                // The default controllers do not override a disconnect hook.
                default:
                    AppLog.d("PaymentHelper", "블루투스 리더기 설정");
                    reader = new ReaderFlowController(context);
                    readerInfo = new ReaderFlowController(context);
                    break;
            }
        }
    }

    /**
     * Creates the sub reader from settings slot 1. Only connect types 0 and 2 create a controller.
     */
    private void initSubReader() {
        subReaderData = new PosPacket();
        subReaderConfig = new ReaderConfig(context, 1);

        // When the sub device is not marked connected, the fields keep their earlier values.
        if (DeviceConfig.isSubDeviceConnected(context)) {
            switch (subReaderConfig.connectType) {
                case 0:
                    subReader = new UsbReaderSub(context, subReaderConfig.readerType, isSimulated) {
                        @Override
                        public void onDisconnectStop() {
                            closeReaderMulti();
                        }
                    };

                    subReaderInfo = new UsbReaderSub(context, subReaderConfig.readerType, isSimulated);
                    break;
                case 2:
                    subReader = new SerialReaderSub(context, subReaderConfig.readerType, isSimulated) {
                        @Override
                        public void onServiceStopped() {
                            closeReaderMulti();
                        }
                    };

                    subReaderInfo = new SerialReaderSub(context, subReaderConfig.readerType, isSimulated);
                    break;
            }
        }
    }

    /**
     * Creates the multi pad from settings slot 2. It depends on sign pad mode rather than a
     * connected check, and it always uses reader type 0.
     */
    private void initMultiPad() {
        multiPadData = new PosPacket();
        multiPadConfig = new ReaderConfig(context, 2);

        // Outside sign pad mode only the packet and settings are refreshed.
        if (DeviceConfig.isSignPadMode(context)) {
            switch (multiPadConfig.connectType) {
                case 0:
                    multiPad = new UsbReaderMultiController(context, 0, isSimulated) {
                        @Override
                        public void onDisconnectStop() {
                            closeAllDevices();
                        }
                    };

                    multiPadInfo = new UsbReaderMultiController(context, 0, isSimulated);
                    break;
                case 2:
                    multiPad = new SerialReaderMulti(context, 0, isSimulated) {
                        @Override
                        public void onServiceStopped() {
                            AppLog.d("PaymentHelper", "SerialMulti done()");
                            closeAllDevices();
                        }
                    };

                    multiPadInfo = new SerialReaderMulti(context, 0, isSimulated);
                    break;
            }
        }
    }

    /**
     * Creates the sign pad and its info controller for info and firmware requests; readerInfo is
     * the only caller.
     */
    private void initSignPad() {
        signPadData = new SignPadSpec();
        signPadConfig = new SignPadConfig(context);

        // When the pad is not marked connected, signPad and signPadInfo keep their earlier values,
        // but signPadData is still replaced.
        if (DeviceConfig.isSignPadConnected(context)) {
            switch (signPadConfig.connectType) {
                case 0:
                    signPad = new UsbSignPad(context) {

                    };

                    signPadInfo = new UsbSignPad(context);
                    break;
                case 2:
                    signPad = new SerialSignPad(context) {

                    };

                    signPadInfo = new SerialSignPad(context);
                    break;
            }
        }
    }
}
