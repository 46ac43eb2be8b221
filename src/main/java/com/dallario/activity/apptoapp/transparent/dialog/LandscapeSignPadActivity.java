/*
 * Shows a landscape signature pad that displays the payment amount and returns the signature as a
 * JPEG file. Touch events from the inner SignPadView are appended as PathPoint entries to the
 * shared strokes list, and onDraw joins them into lines. On confirm, saveSignature refuses an
 * empty list, renders the pad container's drawing cache to a file named with the timestamp taken
 * in onCreate, and returns the path under "sign_path". The cancel button and back navigation both
 * return RESULT_CANCELED.
 */
package com.dallario.activity.apptoapp.transparent.dialog;

import kis.app.DialogUtils;
import kis.app.DebugLog;
import app.util.AppUtils;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LandscapeSignPadActivity extends Activity {
    private TextView messageText;
    private Button cancelButton;
    private Button confirmButton;
    private TextView bizNameText;
    private TextView amountText;
    private RelativeLayout signPadContainer;

    private long startTime;
    /**
     * Fixed in onCreate in yyyyMMddHHmmss form, so the file name reflects when the pad opened, not
     * when the signature was confirmed.
     */
    private String timestamp;

    /**
     * A raw list holding only PathPoint objects, which onDraw casts back when reading them.
     */
    ArrayList strokes = new ArrayList();

    private String bizName = "";

    /**
     * The view argument is ignored; the call closes the dialog opened by DialogUtils.
     */
    private static void dismissWarning(View view) {
        DialogUtils.dismissDialog();
    }

    // 사인을 그림대로 bitmap 으로 만들어 경로, 파일명을 intent 에 담아서 돌려줌 (file 변환하는 부분)
    private void saveSignature(View view) {
        Intent intent = new Intent();

        // A single tap adds two points, one for DOWN and one for UP, so this check passes even
        // when no line has been drawn.
        if (strokes.size() < 1) {
            DialogUtils.showBlockingDialog(this, "\uc11c\uba85\uc744 \ud574\uc8fc\uc138\uc694.", v -> dismissWarning(v));
            return;
        }

        // The cache covers the whole container, including its own layout as well as the added
        // SignPadView.
        signPadContainer.buildDrawingCache();
        Bitmap bitmap = signPadContainer.getDrawingCache();

        String filePath = getFilesDir().getAbsolutePath() + "/sign";
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        boolean saved = false;
        try {
            filePath += "/sign_" + timestamp + ".jpeg";
            Logger2.debug("sign file : %s", filePath);
            FileOutputStream fileStream = new FileOutputStream(filePath);
            boolean compressed;
            try {
                // Quality 100 is the highest JPEG setting. The inner finally closes the stream
                // even if compress throws.
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
            } finally {
                fileStream.close();
            }
            if (compressed) {
                intent.putExtra("sign_path", filePath);
                saved = true;
            }
        } catch (Exception e) {
            Logger2.error(e);
        } finally {
            // RESULT_OK is returned only when compress reported success. Any exception or a false
            // result returns RESULT_CANCELED without a path, and the outer finally always closes
            // the pad once the empty check has passed.
            setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis() / 1000;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        Date currentTime = new Date();
        timestamp = formatter.format(currentTime);

        // requestWindowFeature has to be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.apptoapp_landscape_dialog_signpad);

        bizNameText = findViewById(R.id.textView_amountTitle);
        amountText = findViewById(R.id.textView_amount);

        signPadContainer = findViewById(R.id.rl_sign_area);
        cancelButton = findViewById(R.id.button_cancel);
        confirmButton = findViewById(R.id.button_amount_confirm);
        messageText = findViewById(R.id.textView_message);

        // The guide text and the business name are hidden, although bizName is still read and set
        // below.
        TextView tvChooseSign = findViewById(R.id.tv_guide_sign);
        tvChooseSign.setVisibility(View.GONE);
        bizNameText.setVisibility(View.GONE);

        Intent intent = getIntent();
        // Without a "money" extra, the amount shows as 0.
        int amount = intent.getIntExtra("money", 0);
        try {
            String msg = intent.getStringExtra("text");

            if ((msg != null) && (msg.length() > 0)) {
                messageText.setText(msg);
            }
        } catch (Exception e) {
            DebugLog.errorFormat(e.getMessage(), e);
        }

        if (getIntent().hasExtra("bizName")) {
            bizName = getIntent().getStringExtra("bizName");
        }

        bizNameText.setText(bizName);

        final Intent callerIntent = intent;

        String msgOrg = "\ucd1d \uacb0\uc81c\uae08\uc561 : " + AppUtils.formatAmount(Integer.toString(amount)) + " \uc6d0";
        // indexOf finds the formatted amount inside the message, and idxTo adds its length, so
        // only the amount itself is bolded.
        int idxFrom = msgOrg.indexOf(AppUtils.formatAmount(Integer.toString(amount)));
        int idxTo = idxFrom + AppUtils.formatAmount(Integer.toString(amount)).length();

        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(msgOrg);
        spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), idxFrom, idxTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountText.setText(spanBuilder);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The caller's own intent goes back as the result data on cancel.
                setResult(Activity.RESULT_CANCELED, callerIntent);
                finish();
            }
        });

        confirmButton.setOnClickListener(this::saveSignature);

        // The drawing view fills the container through its MATCH_PARENT layout params.
        SignPadView mSignPadView = new SignPadView(this);
        signPadContainer.addView(mSignPadView);
    }

    class PathPoint {
        float pointX;
        float pointY;
        /**
         * True means a line is drawn from the previous point to this one; false starts a new
         * stroke.
         */
        boolean connected;

        public PathPoint(float x, float y, boolean connectFlag) {
            this.pointX = x;
            this.pointY = y;
            this.connected = connectFlag;
        }
    }

    class SignPadView extends View {
        public SignPadView(Context context) {
            super(context);

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setOnTouchListener((view, event) -> {
                // DOWN and UP add unconnected points, while MOVE adds connected ones. Down at A,
                // moves to B and C, then up at D draws only A–B and B–C. D and the next stroke's
                // first point are both unconnected, so nothing joins the two strokes.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        strokes.add(new PathPoint(event.getX(), event.getY(), false));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        strokes.add(new PathPoint(event.getX(), event.getY(), true));
                        // Only MOVE forces a redraw, since DOWN and UP points never create a
                        // segment on their own.
                        invalidate();
                        break;
                }
                // Returning true consumes DOWN, which keeps the MOVE and UP events of that gesture
                // coming to this view.
                return true;
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(10f);

            // Starting at index 1 lets each connected point draw from the point before it. A new
            // Paint, black with width 10, is built on every draw.
            for (int i = 1; i < strokes.size(); i++) {
                if (((PathPoint) strokes.get(i)).connected)
                    canvas.drawLine(((PathPoint) strokes.get(i - 1)).pointX, ((PathPoint) strokes.get(i - 1)).pointY,
                            ((PathPoint) strokes.get(i)).pointX, ((PathPoint) strokes.get(i)).pointY, paint);
            }
        }
    }
}
