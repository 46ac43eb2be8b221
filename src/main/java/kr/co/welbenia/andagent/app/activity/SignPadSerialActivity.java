/*
 * Collects a customer signature for a payment amount and returns it to the calling activity as a
 * JPEG path. It shows the merchant name and a bold amount. When preferences mark a sign pad as
 * connected, it opens a USB or serial connector whose listener streams points into SignPadView and
 * reports status. A signature is saved either when the pad reports success or when the user
 * presses the right button. The left button, onBackPressed and a cancel broadcast return
 * RESULT_CANCELED with outResCode 06; the caller reads outResCode or sign_path from the result
 * intent.
 */
package kr.co.welbenia.andagent.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import kis.app.DialogUtils;
import logging.Logger2;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import kr.co.welbenia.andagent.R;

import signpad.SerialSignPadConnector;
import signpad.SignPadListener;
import signpad.SignPadConnector;
import signpad.UsbSignPadConnector;

import protocol.SignPadStatus;
import protocol.SignPoint;

import kr.co.welbenia.andagent.scr.util.Util;

public class SignPadSerialActivity extends Activity {
    private RelativeLayout signLayout;
    public TextView signLabel;
    public TextView moneyText;
    public Button leftButton;
    public Button rightButton;
    public TextView introText;


    Intent requestIntent;

    /**
     * Stays null when no pad is marked connected or when the connect type is neither 0 (USB) nor 2
     * (serial).
     */
    private SignPadConnector connector;
    /**
     * Starts as the request sent on connect and is replaced by each status the pad reports;
     * onWindowFocusChanged writes the screen scale into it.
     */
    private SignPadStatus padStatus;
    private SignPoint signPoint;
    /**
     * Seconds since the epoch at onCreate; it names the saved file, so one screen instance always
     * writes the same file name.
     */
    public long timestamp;

    private BroadcastReceiver cancelReceiver = null;
    /**
     * Records a cancelled result with outResCode 06 and, if the pad is connected, tells it to
     * cancel. It does not finish the activity, so each caller finishes afterwards.
     */
    public void cancelSign() {
        Intent outIntent = new Intent();
        outIntent.putExtra("outResCode", "06");
        setResult(RESULT_CANCELED, outIntent);

        if(connector != null) {
            if (Util.getSharedData_Boolean(SignPadSerialActivity.this, "SignPad", "SignPadConnected"))
                connector.cancel();
        }

    }

    @Override
    public void onBackPressed() {
        cancelSign();
        super.onBackPressed();
    }


    SignPadListener padListener = new SignPadListener() {
        @Override
        public void onStatus(SignPadStatus status) {
            padStatus = status;
            // Only code 0 together with result code 00 triggers a save; any other status is just
            // stored.
            if (status.code == 0 && status.resultCode.equals("00")){
                saveSignature();
            }
        }

        @Override
        public void onPointsChanged(ArrayList<SignPoint> newPoints) {
            // The pad sends the whole point list, which replaces the local one, and invalidate
            // schedules onDraw to show it.
            points = newPoints;
            padView.invalidate();
        }

        @Override
        public void onFinish(String resCode) {
            // The pad ended the session itself, and its code is returned with RESULT_CANCELED.
            Intent outIntent = new Intent();
            outIntent.putExtra("outResCode", resCode);
            setResult(RESULT_CANCELED, outIntent);
            finish();
        }

        @Override
        public void onClear() {
            points.clear();
            padView.invalidate();
        }
    };

    SignPadView padView;
    /**
     * Shared by the listener, SignPadView and saveSignature; it must hold at least one point for a
     * signature to be saved.
     */
    ArrayList<SignPoint> points = new ArrayList<SignPoint>();
    /**
     * Full-size view added to signLayout that draws each received point as a 5-pixel black dot;
     * the points are not joined into lines.
     */
    class SignPadView extends View {
        public SignPadView(Context context) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(5);

            for (int i=0; i<points.size(); i++) {
                canvas.drawPoint(points.get(i).x, points.get(i).y, paint);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timestamp = System.currentTimeMillis() / 1000;
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_signpad);

        signLabel = (TextView) findViewById(R.id.signLabel);
        moneyText = (TextView) findViewById(R.id.moneyTv);
        signLayout = (RelativeLayout) findViewById(R.id.signpad_layout);
        leftButton = (Button) findViewById(R.id.bt_left);
        rightButton = (Button) findViewById(R.id.bt_right);
        introText = (TextView) findViewById(R.id.intro_text);

        requestIntent = getIntent();
        String companyname = requestIntent.getStringExtra("companyname");
        int money = requestIntent.getIntExtra("money", 0);

        try {
            // The optional text extra replaces the intro text; a null or empty value keeps the
            // layout's default.
            String text = requestIntent.getStringExtra("text");
            if (text != null) {
                if (text.length() > 0) {
                    introText.setText(text);
                }
            }
        }catch (Exception e) {
            Logger2.e(e.getMessage(), e);
        }

        String moneyStr = "";

        signLabel.setText(companyname);

        moneyStr = "총 결제금액 : " + AppUtils.formatAmount(Integer.toString(money)) + " 원";

        // The amount is bolded by finding the formatted number in the label, and the prefix holds
        // no digits, so indexOf lands right after it. For example a 6-character formatted amount
        // after the 9-character prefix gets a span from 9 to 15.
        int from = moneyStr.indexOf(AppUtils.formatAmount(Integer.toString(money))) ;
        int length = AppUtils.formatAmount(Integer.toString(money)).length();
        int to = from + length ;

        SpannableStringBuilder builder = new SpannableStringBuilder(moneyStr);
        builder.setSpan(new StyleSpan(Typeface.BOLD),
                from , to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        moneyText.setText(builder);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSign();
                SignPadSerialActivity.this.finish();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Stops when saveSignature returns -1 because nothing was drawn; in that case
               // saveSignature has shown a dialog asking for a signature.
               if (SignPadSerialActivity.this.saveSignature() == -1) return;

                if(SignPadSerialActivity.this.connector != null) {
                    if (Util.getSharedData_Boolean(SignPadSerialActivity.this, "SignPad", "SignPadConnected"))
                        connector.requestSignature();
                }
            }
        });

        padView = new SignPadView(this);
        signLayout.addView(padView);

        // Connection state and type come from the SignPad preferences, where type 0 selects USB
        // and type 2 selects serial.
        if(Util.getSharedData_Boolean(SignPadSerialActivity.this, "SignPad", "SignPadConnected")) {
            int connectType = Util.getSharedData_Int(SignPadSerialActivity.this, "SignPad", "SignPadConnectType");

            if(connectType == 0) {
                connector = new UsbSignPadConnector(this);
            } else if (connectType == 2) {
                connector = new SerialSignPadConnector(this);
            }

            // The request carries command E8, the money extra as a string and a timeout of 20000;
            // connect starts the session, and the listener receives its events.
            padStatus = new SignPadStatus();
            padStatus.command = "E8";
            padStatus.amount = Integer.toString(requestIntent.getIntExtra("money", 0));
            padStatus.timeout = 20000;
            if (connector != null) {
                connector.setListener(padListener);
                connector.connect(padStatus);
            }
        }

        // Registered whatever the pad state, so another component can cancel signing by
        // broadcasting the cancel action.
        registerCancelReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
            // Clearing the field keeps registerCancelReceiver's null check accurate.
            cancelReceiver = null;
        }
    }

    private void registerCancelReceiver() {
        // The null check prevents registering a second receiver.
        if (cancelReceiver != null)
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.co.welbenia.andagent.cancel");

        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelSign();
                finish();
            }
        };
        registerReceiver(cancelReceiver, filter);
    }

    /**
     * Captures signLayout, drawn points included, as a JPEG at quality 100 in
     * files/sign/sign_<timestamp>.jpeg, puts that path in sign_path and finishes with RESULT_OK.
     * The path is set before compressing, and the finally block sets the result and finishes even
     * when writing throws; the exception is only printed.
     */
    private int saveSignature() { //서명을 이미지파일로 저장하는 코드입니다.
        Intent outIntent = new Intent();

        if(points.size() < 1) { // 서명패드에서 서명한게 없는지 체크,
            DialogUtils.showBlockingDialog(this, "서명을 해주세요.", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.dismissDialog();
                }
            });
            return -1;
        }

        // Detaching the listener stops further pad events from reaching this screen once saving
        // begins.
        connector.setListener(null);



        setResult(RESULT_OK);
        // The drawing cache supplies a bitmap of the layout as it is currently drawn.
        signLayout.buildDrawingCache();
        Bitmap captureView = signLayout.getDrawingCache();

        String sign_dir = getFilesDir().getAbsolutePath() + "/sign";

        File sign_dir_f = new File(sign_dir);
        // The sign directory is created on first use.
        if(!sign_dir_f.exists())
            sign_dir_f.mkdirs();


        try {
            String sign_path = sign_dir + "/sign_" + timestamp + ".jpeg";
            FileOutputStream fos = new FileOutputStream(sign_path);
            try {
                outIntent.putExtra("sign_path", sign_path);
                captureView.compress(Bitmap.CompressFormat.JPEG, 100,  fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            setResult(RESULT_OK, outIntent);
            finish();
        }
        return 0;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu, back and app-switch keys are consumed with a toast so the user cannot leave during
        // signing; other keys get the default handling.
        if ( KeyEvent.KEYCODE_MENU==keyCode ) {
            Toast.makeText(this, "MenuKey 입력 불가.", Toast.LENGTH_SHORT).show();
            return true;
        } else if ( KeyEvent.KEYCODE_BACK==keyCode ) {
            Toast.makeText(this, "BackKey 입력 불가.", Toast.LENGTH_SHORT).show();
            return true;
        } else if ( KeyEvent.KEYCODE_APP_SWITCH==keyCode ) {
            Toast.makeText(this, "SwitchKey 입력 불가.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Divides the layout size by 128 and 64 using integer division and stores the result in
        // padStatus.screenSize; for example a 1280 by 640 layout gives 10 and 10. This runs on
        // every focus change and updates padStatus only when a pad connection created it.
        signPoint = new SignPoint(signLayout.getWidth()/128, signLayout.getHeight()/64, false);
        // 서명패드 미연결 시 상태 정보가 없음
        if (padStatus != null) {
            padStatus.screenSize.x = signPoint.x;
            padStatus.screenSize.y = signPoint.y;
        }
    }
}
