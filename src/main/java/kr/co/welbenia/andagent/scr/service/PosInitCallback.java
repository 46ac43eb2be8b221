/*
 * Listener passed to the POS SDK during initialisation. When a result arrives it posts to the main
 * looper and marks POS initialisation done. The original request bundle then goes through
 * UnitService.processRequest, unless InitTimeoutTask has already set posInitError and replied with
 * a timeout.
 */
package kr.co.welbenia.andagent.scr.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.pos.callback.ExtendedActionListener;
import app.util.AppLog;

import com.dralero.oversea.libpos.model.ActionResult;

class PosInitCallback implements ExtendedActionListener {
    final RequestHandler handler;
    final Bundle requestBundle;

    PosInitCallback(RequestHandler handler, Bundle requestBundle) {
        this.handler = handler;
        this.requestBundle = requestBundle;
    }

    private void handleInit(Bundle bundle) {
        this.handler.service.posInitDone = true;

        if (this.handler.service.posInitError) {
            AppLog.d("UnitService", "pos init FAil ERROR return");
        } else {
            this.handler.service.processRequest(bundle);
        }
    }

    @Override
    public void onFinished() {
        AppLog.d("UnitService", "Dralero sdk onStart()");
    }

    @Override
    public void onResult2(ActionResult result) {
        // The request continues whatever the result code is; the code is only logged.
        new Handler(Looper.getMainLooper()).post(() -> handleInit(requestBundle));
        AppLog.d("UnitService", "Dralero sdk onResult() " + result.getResultCode());
    }
}
