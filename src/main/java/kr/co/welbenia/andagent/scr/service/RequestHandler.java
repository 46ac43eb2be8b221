/*
 * Receives the messages that reach UnitService through its Messenger and turns them into work on
 * the service. A receipt-print message (c1itPrt) is cut into framed chunks, queued in the
 * service's pendingChunks and sent one at a time. Any other message is a payment request: it must
 * pass a company check and a duplicate-request window, then arms a 5-second InitTimeoutTask, and
 * then either waits for POS initialisation through PosInitCallback or goes straight to
 * processRequest. The handler writes the service's fields directly, so both share processing,
 * posInitDone, posInitError, company and replyBundle.
 */
package kr.co.welbenia.andagent.scr.service;

import app.preference.PreferenceHelper;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.cardreader.CardReader;
import app.cardreader.RealmDataFixer;
import app.devicecontrol.DeviceInfoUploader;
import app.devicecontrol.RemoteConfigFetcher;
import app.messaging.MessengerClient;
import app.receipt.Company;
import app.util.AppIdProvider;
import app.util.AppLog;
import app.util.DialogType;

import com.dralero.oversea.libpos.dev.pos.Pos;

import java.util.Calendar;
import java.util.Timer;

import kr.co.welbenia.andagent.inapp.AppFlags;

class RequestHandler extends ServiceMessageHandler {
    final UnitService service;

    RequestHandler(@NonNull UnitService svc, Context context) {
        super(context);
        this.service = svc;
    }

    @Override
    void onReset() {
        AppLog.d("UnitService", "cancelReader()");
        // Only the first non-null device is reset, in the order reader, subReader, multiPad,
        // signPad; a helper that holds both a reader and a signPad has only its reader reset.
        if (this.service.paymentHelper != null) {
            if (this.service.paymentHelper.reader != null) {
                this.service.paymentHelper.reader.onReset();
            } else if (this.service.paymentHelper.subReader != null) {
                this.service.paymentHelper.subReader.onReset();
            } else if (this.service.paymentHelper.multiPad != null) {
                this.service.paymentHelper.multiPad.onReset();
            } else if (this.service.paymentHelper.signPad != null) {
                this.service.paymentHelper.signPad.abort();
            } else {
                AppLog.d("UnitService", "All Reader Interface is NULL");
            }
        } else {
            AppLog.d("UnitService", "PaymentHelper is NULL");
        }
    }

    @Override
    void onClose() {
        // Any exception is printed and swallowed, including the NullPointerException when
        // paymentHelper or its signPad is null, so closing never throws.
        try {
            service.paymentHelper.signPad.abort();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void onData(Bundle bundle) {
        boolean printToC1 = bundle.getBoolean("c1itPrt", false);
        // Loaded before either branch because the duplicate check below reads DuplicateCheckMillis
        // from these preferences.
        service.prefs = PreferenceHelper.getPreferences(this.context);
        if (printToC1) {
            byte[] receiptData = bundle.getByteArray("receiptDataBytes");
            // Key of the first chunk this message adds; only that chunk is sent from here, and the
            // rest follow from printReceipt's completion callback.
            int sendIndex = service.chunkIndex;
            int chunkSize = 3072;
            // Example: 7000 bytes lose the 4-byte header, leaving 6996, which are cut at offsets
            // 0, 3072 and 6144 into 3072, 3072 and 852 bytes, each rewrapped 4 bytes longer. Data
            // of 3072 bytes or fewer, or null, is queued unchanged.
            if ( receiptData != null && receiptData.length > chunkSize ) {
                // 1. 0x02,0xC6,0x0X,0X00 프로토콜 헤더 데이터 삭제
                byte[] cleanData = new byte[receiptData.length - 4];
                System.arraycopy(receiptData, 4, cleanData, 0, receiptData.length - 4);
                // 2. 프로토콜 헤더 데이터 일부 삭제된 통합 데이터 3072 단위 분할
                for(int i = 0; i < cleanData.length; i = i+3072) {
                    int remainingLen = cleanData.length - i;
                    if (i + chunkSize > cleanData.length) {
                        byte[] remainingBuff = new byte[remainingLen];
                        System.arraycopy(cleanData, i, remainingBuff, 0, remainingLen);
                        // 3. 분할된 데이터 다시 0x02,0xC6,0x0X,0X00 프로토콜 헤더 삽입
                        byte[] newOutData = service.wrapPacket(remainingBuff);
                        service.pendingChunks.put(service.chunkIndex, newOutData);
                    }
                    else {
                        byte[] currentBuff = new byte[chunkSize];
                        System.arraycopy(cleanData, i, currentBuff, 0, chunkSize);
                        // 3. 분할된 데이터 다시 0x02,0xC6,0x0X,0X00 프로토콜 헤더 삽입
                        byte[] newOutData = service.wrapPacket(currentBuff);
                        service.pendingChunks.put(service.chunkIndex, newOutData);
                    }
                    // chunkIndex is never reset, so keys keep rising across print messages and
                    // stay consecutive, which printReceipt's index + 1 lookup relies on.
                    service.chunkIndex++;
                }
            }
            else {
                // 프로토콜 데이터 그대로 전송
                service.pendingChunks.put(service.chunkIndex, receiptData);
                service.chunkIndex++;
            }

            // While a send is under way AppFlags.enabled is true, so this message only queues its
            // chunks and the running chain picks them up.
            if (AppFlags.enabled) return;
            if (service.cardReader == null) {
                service.cardReader = CardReader.getInstance(context);
                service.cardReader.setCallback(service.progressListener);
            }
            service.sendPacket(sendIndex, (byte[]) service.pendingChunks.get(sendIndex));
            return;
        }

        if (!service.resolveCompany(bundle)) {
            return;
        }

        AppLog.d("UnitService", "Service Checking...");

        Calendar duplicateCheckTime = Calendar.getInstance();
        duplicateCheckTime.setTimeInMillis(service.prefs.getLong("DuplicateCheckMillis", 0));
        duplicateCheckTime.add(Calendar.SECOND, DialogType.duplicateCheckSeconds);

        long currentMillis = System.currentTimeMillis();
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(currentMillis);

        AppLog.d("UnitService", "[onCreate] is Processing: " + UnitService.processing);
        // A request is refused only while one is marked processing and the clock is still before
        // the last accepted time plus DialogType.duplicateCheckSeconds, so a stale processing flag
        // stops blocking once that window passes.
        if (UnitService.processing && currentTime.before(duplicateCheckTime)) {
            AppLog.d("UnitService", "... Service is Processing.");
            Toast.makeText(this.context, "이전 요청 처리 중 ...", Toast.LENGTH_SHORT).show();
            service.stopSelf();
            return;
        }

        service.prefs.edit().putLong("DuplicateCheckMillis", currentMillis).apply();

        UnitService.processing = true;
        // Cleared so that a timeout left over from an earlier request does not make
        // PosInitCallback drop this one.
        service.posInitError = false;

        AppLog.d("UnitService", "... no Processing Service.");
        AppLog.d("UnitService", "============================================== [V1070][2025.02.17] ==============================================");

        RealmDataFixer.setTestMode(false);

        new RemoteConfigFetcher().fetch();

        // 5초 안에 POS 초기화가 끝나지 않으면 오류를 응답한다.
        new Timer().schedule(new InitTimeoutTask(this), 5000);

        service.replyBundle = new Bundle();

        // Repeats resolveCompany's lookup into service.company: an unknown inCatId becomes a new
        // Company only when inDefaultCatId is true and a registered company exists. That company
        // lends its remark and, for a two-character trimmed remark, its working key.
        String catId = bundle.getString("inCatId", "");
        if (catId.length() > 0) {
            service.company = kis.app.CategoryQuery.findCategoryById(catId);
            Company companyInfo = AppIdProvider.getCompany(this.context);
            if (service.company == null && companyInfo != null && bundle.getBoolean("inDefaultCatId", false)) {
                service.company = new Company();
                service.company.setCatId(catId);
                service.company.setRemark(companyInfo.getRemark());
                if (service.company.getRemark() != null && service.company.getRemark().trim().length() == 2) {
                    service.company.setWorkingKey(companyInfo.getWorkingKey());
                } else {
                    service.company.setWorkingKey("");
                }
            }
        } else {
            service.company = AppIdProvider.getCompany(context);
        }

        if (service.company == null) {
            AppLog.d("UnitService", "가맹점 정보 오류");
            service.replyBundle.putString("outReplyCode", "55PT");
            service.replyBundle.putString("outReplyMsg1", "가맹점 미등록");
            MessengerClient messengerClient = MessengerClient.getInstance(this.context);
            messengerClient.sendMessage(101, service.replyBundle);
            service.stopSelf();
        } else {
            new DeviceInfoUploader().uploadDeviceInfo(service.company.getBizNo(), service.company.getBizName(), service.company.getCatId());
            // On this path the request continues only when PosInitCallback is called; otherwise
            // posInitDone is set at once, so the pending InitTimeoutTask finds it done and does
            // nothing.
            if(RealmDataFixer.isKisTerminal()) {
                Pos.get().l(context, new PosInitCallback(this, bundle));
            } else {
                service.posInitDone = true;
                service.processRequest(bundle);
            }
        }
    }

    @Override
    void onTimestamp(long timestamp) {
        Toast.makeText(this.service.getApplicationContext(), "Agent에서 정상적으로 데이터 받음 " + timestamp, Toast.LENGTH_SHORT).show();
    }
}
