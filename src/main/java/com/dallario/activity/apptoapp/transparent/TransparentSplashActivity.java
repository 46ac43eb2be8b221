/*
 * Acts as the entry point for app-to-app requests. It first secures location and storage
 * permissions, then forwards the incoming intent to the matching activity based on its "mode"
 * extra, plus its "type" extra when mode is pay. The targets are card payment, cash receipt,
 * cancel, print and shop-info download. Each forward reuses the caller's intent with
 * FLAG_ACTIVITY_FORWARD_RESULT and finishes at once, so the target's result goes straight back to
 * the caller. A denied permission, a pending print error, or an unknown mode or type is reported
 * through returnError as RESULT_FIRST_USER with a "response" bundle.
 */
package com.dallario.activity.apptoapp.transparent;

import androidx.activity.result.contract.ActivityResultContracts;

import app.dialog.ActionDialogFragment;

import app.payment.LoadingDialog;

import kr.co.welbenia.andagent.inapp.AppErrorCode;
import reply.PrintState;
import reply.ReplyConstants;

import kis.app.DebugLog;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import com.dallario.activity.BaseBluetoothActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.util.List;

public class TransparentSplashActivity extends BaseBluetoothActivity {
    /**
     * Relays whatever result a launched activity returns as this activity's own result, then
     * finishes. It is registered during field initialisation, which comes before onCreate, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher resultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                setResult(result.getResultCode(), result.getData());
                finish();
            });

    /********** 이벤트 핸들러 **********/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("landscape".equals(getIntent().getStringExtra("screenOrientation"))) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setContentView(R.layout.apptoapp_empty_layout);
        // Routing only happens from the permission listener's grant callback, never directly from
        // onCreate.
        checkPermissions();
    }

    /********** 주요 함수 **********/

    private void checkPermissions() {
        // The builder requests four permissions, but the pre-check below tests only three of them
        // and leaves out WRITE_EXTERNAL_STORAGE.
        Logger2.debug("checkAppPermission");
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                routeByMode();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                // Denial also fills the static ReplyConstants fields, returns REFUSE_PERMISSION to
                // the caller and closes the screen without routing.
                AppErrorCode errorCode = AppErrorCode.REFUSE_PERMISSION;
                ReplyConstants.code = errorCode.getCode();
                ReplyConstants.message = errorCode.getMessage();

                Toast.makeText(TransparentSplashActivity.this, "\uc77c\ubd80 \uad8c\ud55c \ud5c8\uc6a9 \ud558\uc9c0 \uc54a\uc74c", Toast.LENGTH_SHORT).show();
                returnError(getIntent(), errorCode.getCode(), errorCode.getMessage());

                finish();
            }
        };

        TedPermission.Builder tedPBuilder = TedPermission.create()
                .setPermissionListener(permissionListener)
                .setDeniedMessage("\uad8c\ud55c\uc744 \uc124\uc815\ud558\uc9c0 \uc54a\uc73c\uc2dc\uba74, \uc11c\ube44\uc2a4\ub97c \uc774\uc6a9\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.\n\n[\uc124\uc815] > [\uad8c\ud55c]\uc5d0\uc11c \uad8c\ud55c\uc744 \uc124\uc815\ud574\uc8fc\uc138\uc694.")
                .setPermissions(
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                );

        // GPS(위치), 외부저장소 권한 부여
        DebugLog.error("\uad8c\ud55c \ucd5c\ucd08 \uccb4\ud06c - SDK OVER 23");

        // If any of the three checked permissions is missing, an ActionDialogFragment is shown
        // first and its action starts the permission check. Otherwise the check is started at
        // once.
        if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
            ActionDialogFragment dialog = new ActionDialogFragment();
            dialog.setActionListener(tedPBuilder::check);

            dialog.show(getSupportFragmentManager(), dialog.getTag());
        } else {
            // 사용자권한설정이 다 되어있는 상태래서 자동권한설정 (팝업 X)
            DebugLog.error("Ted UnCheck");
            tedPBuilder.check();
        }
    }

    private void routeByMode() {
        // Cancels any loading dialog still on top before this screen hands off to another
        // activity.
        LoadingDialog.cancelTopDialog();

        Intent intent = getIntent();
        // The log works on a copy because replaceExtras would otherwise strip the extras that are
        // about to be forwarded.
        Log.d("devlog", new Intent(intent).replaceExtras((Bundle) null).toUri(0));
        // With no extras at all, an empty bundle makes mode "", which ends in BAD_REQUEST_MODE.
        Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();

        String mode = args.getString("mode", "");

        // A pending print error takes priority over every mode: a "pay" request while
        // PrintState.printError is true gets PRINTING_ERROR. The flag is then cleared so the next
        // request is routed normally.
        if (PrintState.printError) {
            AppErrorCode errorCode = AppErrorCode.PRINTING_ERROR;
            returnError(getIntent(), errorCode.getCode(), errorCode.getMessage());

            PrintState.printError = false;

            finish();
            return;
        }

        // Modes and types are compared ignoring case, so "PAY" and "Card" both match.
        if ("pay".equalsIgnoreCase(mode)) {
            String type = args.getString("type", "");

            // An empty type returns the same BAD_REQUEST_TYPE as an unrecognised one, checked
            // first so it never reaches the comparisons.
            if (TextUtils.isEmpty(type)) {
                AppErrorCode errorCode = AppErrorCode.BAD_REQUEST_TYPE;
                returnError(getIntent(), errorCode.getCode(), errorCode.getMessage());

                finish();
                return;
            }

            if ("card".equalsIgnoreCase(type)) {
                Log.d("devlog", "\uce74\ub4dc\uacb0\uc81c\uc694\uccad");
                intent.setClass(TransparentSplashActivity.this, TransparentCardPaymentActivity.class);
                // FORWARD_RESULT makes the target's setResult go to whoever started this screen.
                // Finishing right after removes this screen from the stack, and every original
                // extra carries over on the reused intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            } else if ("cash".equalsIgnoreCase(type)) {
                Log.d("devlog", "\ud604\uae08\uc601\uc218\uc99d \ubc1c\uae09");
                intent.setClass(TransparentSplashActivity.this, TransparentCashPaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            } else {
                // type 이 card 도, cash 도 아니면 이상하니까 BAD_REQEST_TYPE 리턴
                AppErrorCode errorCode = AppErrorCode.BAD_REQUEST_TYPE;
                returnError(getIntent(), errorCode.getCode(), errorCode.getMessage());

                finish();
            }
        } else if ("cancel".equalsIgnoreCase(mode)) {
            // Cancel, print and catdown need no further extras here and forward with the same
            // pattern.
            intent.setClass(TransparentSplashActivity.this, TransparentCancelActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else if ("print".equalsIgnoreCase(mode)) {
            intent.setClass(TransparentSplashActivity.this, TransparentPrintActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else if ("catdown".equalsIgnoreCase(mode)) {
            intent.setClass(TransparentSplashActivity.this, TransparentShopInfoDownActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else {
            AppErrorCode errorCode = AppErrorCode.BAD_REQUEST_MODE;
            returnError(getIntent(), errorCode.getCode(), errorCode.getMessage());

            finish();
        }
    }

    /**
     * Uses the same response format as the shop-info download screen: outReplyCode and
     * outDisplayMsg in a "response" bundle on the caller's intent, with RESULT_FIRST_USER.
     */
    private void returnError(Intent originalIntent, String replyCode, String displayMsg) {
        Bundle response = new Bundle();
        response.putString("outReplyCode", replyCode);
        response.putString("outDisplayMsg", displayMsg);

        originalIntent.putExtra("response", response);

        setResult(Activity.RESULT_FIRST_USER, originalIntent);
    }
}
