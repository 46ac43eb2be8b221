/*
 * Shows a full-screen signature pad for a payment, with the company name and a bold amount taken
 * from the starting intent, and returns either a saved signature image or a cancel code. Touches
 * append points to strokes, which SignView.onDraw joins into line segments. Confirm writes the
 * container's drawing cache as a JPEG named after startTime and returns RESULT_OK with sign_path.
 * The cancel button, back, a cancel broadcast and the timeout return RESULT_CANCELED with
 * outResCode "06", or "99" for the timeout. onCreate starts the timer and registers the receiver;
 * onDestroy clears both.
 */
package kr.co.welbenia.andagent.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.KisAgentApplication;
import kr.co.welbenia.andagent.inapp.InAppActivity;

import app.util.AppUtils;
import kis.app.DialogUtils;
import logging.Logger2;

public class SignActivity extends Activity {

    private BroadcastReceiver cancelReceiver;
    /**
     * Any message it receives ends the activity with code 99; onCreate posts one after signTimeout
     * seconds.
     */
    private final Handler timeoutHandler = new TimeoutHandler();

    /**
     * connected marks a point reached by dragging, so onDraw joins it to the previous point; an
     * unconnected point starts a new stroke.
     */
    static class StrokePoint {
        final float x;
        final float y;
        final boolean connected;

        public StrokePoint(float x, float y, boolean connected) {
            this.x = x;
            this.y = y;
            this.connected = connected;
        }
    }

    /**
     * Points in touch order, added by SignView and read by onDraw and onConfirmClick.
     */
    final ArrayList strokes = new ArrayList();
    /**
     * Seconds since the epoch at onCreate, used as the signature file name.
     */
    public long startTime;
    private RelativeLayout signContainer;
    public TextView companyNameText;
    public TextView amountText;
    public TextView messageText;
    public Button cancelButton;
    public Button confirmButton;

    /**
     * Records cancel code 06 before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        setCancelResult("06");
        super.onBackPressed();
    }

    private class TimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            setCancelResult("99");
            finish();
        }
    }
    class SignView extends View {
        public SignView(Context context) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            setOnTouchListener((v, event) -> SignView.this.handleTouch(v, event));
        }

        /**
         * Down and up events add unconnected points, and move events add connected ones and
         * trigger a redraw. Example: down (10,10), move (20,20), move (30,25), up (30,25) gives
         * points F,T,T,F, so onDraw draws (10,10)-(20,20) and (20,20)-(30,25), and the next down
         * starts a fresh stroke. Returning true keeps the view receiving the rest of the gesture.
         */
        private boolean handleTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case 1: // ACTION_UP
                case 0: // ACTION_DOWN
                    strokes.add(new StrokePoint(event.getX(), event.getY(), false));
                    break;

                case 2: // ACTION_MOVE
                    strokes.add(new StrokePoint(event.getX(), event.getY(), true));
                    invalidate();
                    break;
            }

            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint paint = new Paint();
            paint.setColor(-16777216);
            paint.setStrokeWidth(10.0F);

            // Starting at 1 pairs each connected point with the point before it.
            for (int index = 1; index < strokes.size(); ++index) {
                if (((StrokePoint) strokes.get(index)).connected)
                    canvas.drawLine(((StrokePoint) strokes.get(index - 1)).x, ((StrokePoint)  strokes.get(index - 1)).y, ((StrokePoint)  strokes.get(index)).x, ((StrokePoint) strokes.get(index)).y, paint);
            }
        }
    }

    /**
     * Only sets the result; the caller still has to call finish.
     */
    public void setCancelResult(String outResCode)
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("outResCode", outResCode);
        setResult(RESULT_CANCELED, resultIntent);
    }


    private void onCancelClick(View v) {
        setCancelResult("06");
        finish();
    }

    private static void onErrorOkClick(View v) {
        DialogUtils.dismissDialog();
    }

    private void onConfirmClick(View v) {
        Intent resultIntent = new Intent();
        // A single tap already adds points, so it passes this check.
        if(this.strokes.size() < 1) {
            DialogUtils.showBlockingDialog(this, "서명을 해주세요.", v1 -> onErrorOkClick(v1));
            return;
        }

        // The image is taken from signContainer as drawn, which includes the SignView added to it
        // in onCreate.
        this.signContainer.buildDrawingCache();
        Bitmap signBitmap = this.signContainer.getDrawingCache();

        File directory = new File(KisAgentApplication.signPath);

        if(!directory.exists()) {
            directory.mkdirs();
        }

        try {
            // signPath is concatenated directly, so it has to end with a separator; two signatures
            // started in the same second get the same name. Example: a startTime of 1234 gives
            // signPath + "1234.jpeg".
            String sign_path = KisAgentApplication.signPath + this.startTime + ".jpeg";
            try (FileOutputStream fileStream = new FileOutputStream(sign_path)) {
                resultIntent.putExtra("sign_path", sign_path);
                signBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs even when writing fails; if the stream could not be opened, the RESULT_OK
            // intent carries no sign_path.
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    private void registerCancelReceiver() {
        // Keeps the receiver from being registered twice.
        if (cancelReceiver != null) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.co.welbenia.andagent.cancel");

        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setCancelResult("06");
                finish();
            }
        };

        // From API 33 the exported flag is required; the cancel may come from the calling app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cancelReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, filter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TimeoutHandler never reads the message code 6. Casting to long before multiplying keeps
        // the millisecond count from overflowing an int.
        timeoutHandler.sendEmptyMessageDelayed(6, (long)InAppActivity.signTimeout * 1000);
        startTime = System.currentTimeMillis() / 1000;
        // Android requires requestWindowFeature to be called before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_content);
        companyNameText = findViewById(R.id.companyName);
        amountText = findViewById(R.id.amount);
        signContainer = findViewById(R.id.signContainer);
        cancelButton = findViewById(R.id.cancelButton);
        confirmButton = findViewById(R.id.confirmButton);
        messageText = findViewById(R.id.messageText);
        Intent intent = getIntent();
        String companyName = intent.getStringExtra("companyname");
        // A missing money extra is shown as 0.
        int amount = intent.getIntExtra("money", 0);

        try
        {
            String msg =  intent.getStringExtra("text");
            // Without a non-empty text extra, messageText keeps the text from its layout.
            if(msg != null && msg.length() > 0){
                messageText.setText(msg);
            }
        }
        catch(Exception e)
        {
            Logger2.e(e.getMessage(), e);
        }

        companyNameText.setText(companyName);
        String amountMsg = "총 결제금액 : " + AppUtils.formatAmount(Integer.toString(amount)) + " 원";
        // The bold span covers the first occurrence of the formatted amount, and the fixed prefix
        // before it contains no digits, so that occurrence is the amount itself.
        int startIndex = amountMsg.indexOf(AppUtils.formatAmount(Integer.toString(amount)));
        int endIndex = startIndex + AppUtils.formatAmount(Integer.toString(amount)).length();

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(amountMsg);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        amountText.setText(spannableStringBuilder);
        cancelButton.setOnClickListener(v -> SignActivity.this.onCancelClick(v));
        confirmButton.setOnClickListener(v -> SignActivity.this.onConfirmClick(v));
        SignView signView = new SignView(this);
        this.signContainer.addView(signView);
        getWindow().getDecorView().setSystemUiVisibility(2822);
        registerCancelReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout so it cannot set a result or call finish after the activity
        // is destroyed.
        timeoutHandler.removeCallbacksAndMessages(null);

        if (cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
            cancelReceiver = null;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bRet = false;

        // The three keys named in the toasts are consumed by returning true, so the system takes
        // no further action on them; other keys go to the default handling.
        if(82 == keyCode)
        {
            Toast.makeText(this, "MenuKey 입력 불가.", Toast.LENGTH_SHORT).show();
            bRet = true;
        }

        if(4 == keyCode)
        {
            Toast.makeText(this, "BackKey 입력 불가.", Toast.LENGTH_SHORT).show();
            bRet = true;
        }

        if(187 == keyCode)
        {
            Toast.makeText(this, "SwitchKey 입력 불가.", Toast.LENGTH_SHORT).show();
            bRet = true;
        }

        if(bRet)
        {
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}
