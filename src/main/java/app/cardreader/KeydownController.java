/*
 * Drives key download across up to three card readers in turn, starting with the mode-0 reader as
 * soon as it is constructed. startKeyDown copies the terminal id, key type and agency code into a
 * KeydownHelper's state and asks it to begin. The helper reports back through helperListener, and
 * each outcome is shown as a toast and appended to messages. finishKeyDown then either ends the
 * helper and moves on to the next mode's reader, or passes the final result to resultListener when
 * one was given.
 */
package app.cardreader;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import app.receipt.Company;
import app.util.AppLog;

import kr.co.welbenia.lib.WelbeniaSpec;

public class KeydownController {

    private KeydownHelper helper;
    private final Context context;
    private final Company company;
    private final KeydownResultListener resultListener;

    private final String keyType;   // "1" = 최초, 그 외 = 갱신
    private final StringBuilder messages = new StringBuilder();

    public KeydownController(Context context, Company company, String keyType) {
        this(context, company, keyType, null);
    }

    public KeydownController(Context context, Company company, String keyType,
                             KeydownResultListener resultListener) {
        this.context = context;
        this.company = company;
        this.keyType = keyType;
        this.resultListener = resultListener;
        helper = new KeydownHelper(context, helperListener, 0);
        startKeyDown();
    }

    /**
     * Builds the toast and result text from the mode, keyType and replyMessage. For example, mode
     * 0, keyType "1" and "연결 안됨" give "리더기 최초키 다운 - 실패 [연결 안됨]"; a null replyMessage means
     * success.
     */
    private String buildStatusText(String replyMessage) {
        String readerName;
        switch (helper.getMode()) {
            case 2: readerName = "멀티패드"; break;
            case 1: readerName = "서브리더기"; break;
            default: readerName = "리더기"; break;
        }

        return readerName
                + (keyType.equals("1") ? " 최초" : " 갱신")
                + "키 다운 - "
                + (replyMessage == null ? "성공" : "실패 [" + replyMessage + "]");
    }

    // 다음 모드의 리더기에도 키 다운로드가 필요한지 확인
    private boolean hasOtherReader() {
        AppLog.d(KeydownController.this.getClass().getSimpleName(), "hasOther");

        // Mode 0 moves on when a sub device is connected and mode 1 when sign-pad mode is on, and
        // either also moves on when isOtherReaderAvailable holds. Mode 2 is always the last
        // reader.
        switch(helper.getMode()) {
            case 0:
                return (DeviceConfig.isSubDeviceConnected(context) || isOtherReaderAvailable());
            case 1:
                return (DeviceConfig.isSignPadMode(context) || isOtherReaderAvailable());
        }

        return false;
    }

    private boolean isOtherReaderAvailable() {
        ReaderConfig usb = new ReaderConfig(context, 2);
        ReaderConfig serial = new ReaderConfig(context);

        // True only when the mode-2 reader config has a different name from the default config and
        // sign-pad mode is on.
        return !usb.name.equals(serial.name) && DeviceConfig.isSignPadMode(context);
    }

    private final KeydownHelper.KeydownListener helperListener = new KeydownHelper.KeydownListener() {
        @Override
        public void onSpecReady(WelbeniaSpec spec) {
            showSuccess(spec);
        }

        @Override
        public void onMessage(String replyCode, String replyMessage) {
            showFailure(replyCode, replyMessage);
        }

        @Override
        public void onError(int code, String message) {
            showErrorCode(code, message);
        }
    };

    /**
     * Called once per reader. messages joins every reader's text with ", ", but the spec and
     * replyCode given to resultListener come from the last reader only.
     */
    private void finishKeyDown(WelbeniaSpec spec, String replyCode, String text) {
        AppLog.d(KeydownController.this.getClass().getSimpleName(), "keyDownLoadEnd");

        messages.append(text);

        if(hasOtherReader()) {
            helper.end();
            messages.append(", ");
            switchReader();
        } else {
            if (resultListener != null) {
                resultListener.onResult(spec, helper.getMode(), replyCode, messages.toString());
            }
            // The listener reads the spec first; end() clears it.
            helper.end();
        }
    }

    private void switchReader() {
        if(helper.getMode() == 0) {
            helper = new KeydownHelper(context, helperListener, 1);
            startKeyDown();
        } else if(helper.getMode() == 1) {
            helper = new KeydownHelper(context, helperListener, 2);
            startKeyDown();
        }
    }

    private void showFailure(String replyCode, String replyMessage) {
        String text = buildStatusText(replyMessage);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        finishKeyDown(null, "77" + replyCode, text);
    }

    private void showSuccess(WelbeniaSpec spec) {
        String text = buildStatusText(null);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        finishKeyDown(spec, "0000", text);
    }

    private void showErrorCode(int errorCode, String raw) {
        // Pads the code to two digits, so error 5 becomes "05" and the reported replyCode becomes
        // "7705".
        String errCode = String.format(Locale.KOREA, "%02d", errorCode);
        String text = buildStatusText(raw);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        finishKeyDown(null, "77" + errCode, text);
    }

    public void startKeyDown() {
        if (this.helper.isReaderReady()) {
            KeydownHelper.KeydownState state = helper.state;

            state.keyType = keyType;
            state.terminalId = company.getCatId();

            // A remark that is exactly two characters after trimming becomes the agency code and
            // enables the agency path. A null or other remark falls back to "AA" with that path
            // disabled.
            if (company.getRemark() == null || company.getRemark().trim().length() != 2) {
                state.agencyCode = "AA";
                state.enabled = false;
            } else {
                state.enabled = true;
                state.agencyCode = company.getRemark().trim();
            }

            // If the helper's own checks reject this state, nothing is sent and no callback
            // reaches finishKeyDown.
            this.helper.requestKeyDownIfReady();
        } else {
            // A reader that is not ready is reported as failure "PT", giving replyCode "77PT". It
            // still goes through finishKeyDown, so later readers are still tried.
            WelbeniaSpec s = new WelbeniaSpec(context);
            s.outReplyCode = "PT";
            s.outReplyMsg1 = "연결 안됨";
            this.showFailure(s.outReplyCode, s.outReplyMsg1);
        }
    }
}
