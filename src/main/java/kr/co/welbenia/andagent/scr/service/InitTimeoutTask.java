/*
 * Timer task that, if POS initialisation still hasn't finished when it fires, sets the service's
 * posInitError, sends the 77IT reply through MessengerClient with code 101 and stops the service;
 * PosInitCallback reads the same flag, so a late callback does not go on to run the request.
 */
package kr.co.welbenia.andagent.scr.service;

import android.os.Bundle;

import androidx.annotation.NonNull;

import app.messaging.MessengerClient;
import app.util.AppLog;

import java.util.TimerTask;

// POS 초기화가 끝나지 않았으면 초기화 오류를 응답하고 서비스를 종료한다.
class InitTimeoutTask extends TimerTask {
    final RequestHandler handler;

    InitTimeoutTask(@NonNull RequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // Runs on the Timer's own thread, not the main thread.
        if (!this.handler.service.posInitDone) {
            this.handler.service.posInitError = true;
            AppLog.d("UnitService", "에이전트 초기화 오류");
            Bundle reply = new Bundle();
            reply.putString("outReplyCode", "77IT");
            reply.putString("outReplyMsg1", "에이전트 초기화 오류");
            MessengerClient messengerClient = MessengerClient.getInstance(handler.context);
            messengerClient.sendMessage(101, reply);
            handler.service.stopSelf();
        }
    }
}
