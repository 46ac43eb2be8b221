/*
 * Reads a card through the connected reader and hands its data to payment. onCreate attaches this
 * activity as the connector's callback target and, when the reader is neither connected nor ready,
 * shows a dialog that closes the screen. Reader callbacks arrive through onData, onRequest and
 * onFinish. onRequest moves the card result onto the main thread, where success starts
 * PaymentHandler.requestPayment with the starting Intent's type and money extras, and failure
 * shows the error message.
 */
package com.dallario.activity;

import app.payment.PaymentHandler;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FormatUtil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import kr.co.welbenia.andagent.R;

public class CardReadingActivity extends BaseBluetoothActivity {
    private TextView statusText;

    private void showReadingPrompt() {
        statusText.setText("카드의 마그네틱 부분을 읽혀주세요");
    }

    private static void dismissDialog(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Precondition: the starting Intent must carry extras; money falls back to 0 when it is
     * absent.
     */
    private void onCardRead(boolean isSuccess, String cardData, String errorMessage) {
        if (isSuccess) {
            statusText.setText("데이터 통신 중 .... ");
            Intent intent = getIntent();
            String type = intent.getExtras().getString("type");
            int money = intent.getExtras().getInt("money", 0);
            PaymentHandler.requestPayment(realm, connector, this, getIntent(), type, cardData,
                    money, "S", true);
        } else {
            // The error dialog only dismisses itself and leaves this screen open.
            DialogUtils.showBlockingDialog(this, errorMessage, CardReadingActivity::dismissDialog);
        }
    }

    private void closeOnConfirm(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    private void closeOnError(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    @Override
    public void onData(int tag, byte[] buffer) {
        connector.payCard(100, 0, 0);
    }

    @Override
    public void onFinish() {
        // When the reader does not respond, the dialog's button dismisses it and closes the
        // screen.
        DialogUtils.showBlockingDialog(this, "리더기가 응답하지 않습니다.", CardReadingActivity.this::closeOnError);
    }

    @Override
    public void onRequest(boolean isSuccess, boolean isOtc, String data, String errorMessage) {
        // Both posts go to the main looper in order, so the prompt is shown first and then
        // replaced by the result handling; the card data itself is logged only by its length.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(this::showReadingPrompt);
        DebugLog.error("Card Reading" + isSuccess);
        DebugLog.error("data length " + (data == null ? 0 : data.length()));
        mainHandler.post(() -> onCardRead(isSuccess, data, errorMessage));
    }

    @Override
    public void onError(String msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_reading_layout);
        initNavigationbar(true, "카드 읽기", null);

        statusText = (TextView)findViewById(R.id.cardReadingText);
        findViewById(R.id.hiddenView).setVisibility(View.GONE);
        connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
        attachCallbacks(this);
        if (!connector.isDeviceConnected() && !connector.isDeviceReady()) {
            DialogUtils.showBlockingDialog(this, "리더기가 연결되어있지 않습니다. \n 설정에서 블루투스를 연결해 주세요.", this::closeOnConfirm);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reader connection is dropped when this screen is destroyed.
        connector.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaching again on every resume keeps this activity as the callback target when it
        // returns to the foreground.
        attachCallbacks(this);
    }
}
