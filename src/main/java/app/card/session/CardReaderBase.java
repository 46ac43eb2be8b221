/*
 * Holds the state shared by one card-reader session and turns reader status codes into the
 * on-screen PaymentDialog. A subclass supplies the log tag and the dialog listener;
 * showReaderDialog picks a message and a timeout argument from the status code, builds the dialog
 * and posts its display to a main-thread handler. While a dialog is open, later codes only replace
 * it for the fallback codes 0x6E/0x9E and the card-removal code 0x55. stopReader drops pending
 * posts, dismisses the dialog and closes serialReader. Static flags such as pendingCardRead are
 * shared by every reader instance in the process.
 */
package app.card.session;

import app.data.PosPacket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.AppLog;
import kis.app.PrefsUtils;
import app.util.HexUtils;
import app.util.TimeoutDefaults;

import app.device.config.FileReadBuffer;

import app.cardreader.RealmDataFixer;

import app.ui2.PaymentDialog;

public abstract class CardReaderBase implements CardReaderCallback {

    /**
     * Process-wide flags shared by every reader instance; clearPendingFlags resets all three and
     * hasPendingFlags reports whether any one is set.
     */
    public static boolean pendingCardRead;
    public static boolean pendingPinRead;
    public static boolean pendingAuth;
    protected CardReaderCallback.ScreenState screenState;
    protected ScreenListener readerInfo;
    public int readerId;
    protected int baudRate = 115200;
    protected int mode;
    protected int dataBits = 108;
    protected Context context;
    public FileReadBuffer serialReader;
    protected int errorCode;
    protected PosPacket transaction;
    protected boolean exitRequested;
    protected boolean cardInserted;
    protected boolean keyInjected;
    protected boolean fallbackAllowed;
    protected boolean running;
    protected boolean dismissed;
    /**
     * Chooses how a newly built dialog is shown: true posts showProgressDialog with serialReader,
     * false posts showInputDialog.
     */
    public static boolean cancelOnTimeout;
    public static boolean isStopped;
    /** Whether a reader session is running; cleared when the process starts. */
    public static boolean active;
    /**
     * At most one dialog per reader; a non-null value makes showReaderDialogInternal treat later
     * codes as updates instead of opening a new dialog.
     */
    private PaymentDialog progressDialog;
    /**
     * Bound to the main looper so delayed dialog shows run on the UI thread; stopReader clears its
     * whole queue.
     */
    private final Handler dialogHandler = new Handler(Looper.getMainLooper());

    /**
     * True for mode 1 or 2; only then does the dialog log line append the packet's deviceType.
     */
    private boolean isCardMode() {
        return isPrimaryMode() || isSecondaryMode();
    }

    public static boolean isModeOneCode(int replyCode) {
        return replyCode == 1;
    }

    public static boolean isModeTwoCode(int replyCode) {
        return replyCode == 2;
    }

    private void onDelayedDialogAction() {
        progressDialog.showInputDialog();
    }

    private void onDelayedCardAction() {
        progressDialog.showProgressDialog(serialReader);
    }

    public static void clearPendingFlags() {
        CardReaderBase.pendingCardRead = false;
        CardReaderBase.pendingPinRead = false;
        CardReaderBase.pendingAuth = false;
    }

    public static boolean hasPendingFlags() {
        return CardReaderBase.pendingCardRead
                || CardReaderBase.pendingPinRead
                || CardReaderBase.pendingAuth;
    }

    /**
     * Matches reply code 1 or 2, the same two values isPrimaryMode and isSecondaryMode test on
     * mode.
     */
    protected boolean isAnyModeCode(int replyCode) {
        return isModeOneCode(replyCode) || isModeTwoCode(replyCode);
    }

    protected boolean isPrimaryMode() {
        return mode == 1;
    }

    protected boolean isSecondaryMode() {
        return mode == 2;
    }

    /**
     * Always passes forceCardRetry as false, so the dialog logic inside showReaderDialogInternal
     * runs.
     */
    protected void showReaderDialog(PosPacket packet, int mode2) {
        showReaderDialogInternal(packet, mode2, false);
    }

    /**
     * Subclasses supply the tag used in every log line here and a fresh listener for each
     * PaymentDialog built.
     */
    public abstract String getLogTag();

    public abstract PaymentDialog.Listener createDialogListener();

    /**
     * When forceCardRetry is true nothing happens. With no dialog open, statusCode selects the
     * message; an unlisted code leaves progressDialog null and nothing is shown. With a dialog
     * open, only 0x55, 0x6E and 0x9E have any effect.
     */
    protected void showReaderDialogInternal(PosPacket packet, int statusCode, boolean forceCardRetry) {
        if (!forceCardRetry) {
            if (progressDialog == null) {
                AppLog.d(getLogTag(), readerId + " showDialog() 0x" + HexUtils.intToHex(statusCode) + (isCardMode() ? "(" + packet.deviceType + ")" : ""));

                int groupCode = packet.groupCode;
                // Records the code that opened the dialog; the replacement codes handled further
                // down do not update it.
                errorCode = statusCode;
                int actionDelay = 0;
                // Version, auth and key dialogs take a fixed TimeoutDefaults value as the fourth
                // argument, card prompts take packet.groupCode, and firmware download takes
                // serialReader.getPageCount(); only the card and download prompts get cancel text.
                switch (statusCode) {
                    case 0x21:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "디바이스 버전 정보 조회 중입니다.", TimeoutDefaults.versionQueryTimeout);
                        break;
                    case 0x31:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "리더기 인증 중...", TimeoutDefaults.readerAuthTimeout);
                        break;
                    case 0x41:
                    case 0xCF:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "카드를 삽입해 주시기 바랍니다.", groupCode);
                        progressDialog.setCancelText("취소");
                        break;
                    case 0x63:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "IC 카드 리딩 or\nQR 코드를 스캔해주세요", groupCode);
                        progressDialog.setCancelText("취소");
                        break;
                    case 0x80:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "현금IC 카드 정보를 리딩 중 입니다.", groupCode);
                        progressDialog.setCancelText("취소");
                        break;
                    case 0x90:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "카드번호 수기 입력\n카드 번호를 입력해 주세요.", groupCode);
                        progressDialog.setCancelText("취소");
                        break;
                    case 0x6C:
                    case 0x9C:
                        // Version 1 or 2 shows a fixed reading message without cancel text; any
                        // other version shows the stored iccard_msg when use_card_msg is on, or
                        // the default insert-or-swipe prompt.
                        if (isModeOneCode(packet.version) || isModeTwoCode(packet.version)) {
                            progressDialog = new PaymentDialog(context, createDialogListener(), "IC 카드 정보를 리딩 중 입니다.", groupCode);
                        } else {
                            // Use configured card message or default
                            String cardMsg = "";
                            if (PrefsUtils.getBoolean2(context, "use_card_msg", false)) {
                                cardMsg = PrefsUtils.getString2(context, "iccard_msg", "");
                                progressDialog = new PaymentDialog(context, createDialogListener(), cardMsg, groupCode);
                            }
                            // Runs when use_card_msg is off, or when it is on but iccard_msg is
                            // empty, so an empty stored message still ends in the default prompt
                            // rather than a blank dialog.
                            if (cardMsg.length() == 0) {
                                progressDialog = new PaymentDialog(context, createDialogListener(),
                                        "IC 카드를 꽂아 주세요.\nIC가 없을 경우 긁어 주세요.", groupCode,
                                        RealmDataFixer.isKisTerminal(), RealmDataFixer.isKisTerminal());
                            }
                            progressDialog.setCancelText("취소");
                        }
                        break;
                    case 0xBD:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "전자상품권 조회\n카드를 긁어 주세요.", groupCode);
                        progressDialog.setCancelText("취소");
                        break;
                    case 0xFE:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "QR코드를 스캔해 주세요.", groupCode);
                        progressDialog.setCancelText("취소");
                        break;
                    case 0xC8:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "FW 다운로드를 시작합니다.\n펌웨어 업데이트 진행 중..", serialReader.getPageCount());
                        progressDialog.setCancelText("취소");
                        break;
                    case 0xC9:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "IC 카드를 조회 중입니다.", groupCode);
                        progressDialog.setCancelText("취소");
                        break;
                    case 0x6A:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "키 정보 요청 중 입니다...", TimeoutDefaults.keyRequestTimeout);
                        break;
                    case 0x6B:
                        progressDialog = new PaymentDialog(context, createDialogListener(), "키 주입 요청 중 입니다...", TimeoutDefaults.keyRequestTimeout);
                        break;
                    default:
                        break;
                }

                if (progressDialog != null) {
                    // Insert-card prompts (0x41, 0xCF) appear 500 ms later; every other code posts
                    // with 0 ms, which still defers the show to a later turn of the main loop.
                    if (statusCode == 0x41 || statusCode == 0xCF) {
                        actionDelay = 500;
                    }
                    if (cancelOnTimeout) {
                        dialogHandler.postDelayed(this::onDelayedCardAction, actionDelay);
                    } else {
                        dialogHandler.postDelayed(this::onDelayedDialogAction, actionDelay);
                    }
                }
            } else if (statusCode != 0x55) {
                // A dialog is already shown: only the fallback codes replace it
                if (statusCode == 0x6E || statusCode == 0x9E) {
                    progressDialog.stopAndDismiss();
                    // getRemainingSeconds is read from the old dialog before the assignment, so
                    // the fallback prompt inherits the time left, e.g. 23 seconds remaining
                    // carries into the new dialog; it is shown at once, not posted.
                    progressDialog = new PaymentDialog(context, createDialogListener(), "Fallback 거래 입니다.\n카드를 긁어 주세요.", progressDialog.getRemainingSeconds(), RealmDataFixer.isKisTerminal(), RealmDataFixer.isKisTerminal());
                    progressDialog.showInputDialog();
                }
            } else {
                // Code 0x55 always replaces the open dialog with the card-removal prompt using
                // TimeoutDefaults.cardRemoveTimeout, shown immediately.
                progressDialog.stopAndDismiss();
                progressDialog = new PaymentDialog(context, createDialogListener(), "카드를 천천히 뽑아 주세요.", TimeoutDefaults.cardRemoveTimeout);
                progressDialog.showInputDialog();
            }
        }
    }

    /**
     * Removing the handler callbacks first keeps a still-pending delayed show from opening a
     * dialog after the stop; the dialog is dismissed only while dismissed is false, and
     * progressDialog keeps its value, so a later showReaderDialog call treats it as open.
     */
    public void stopReader() {
        dialogHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && !dismissed) {
            progressDialog.stopAndDismiss();
        }
        if (serialReader != null) {
            serialReader.close();
        }
    }
}
