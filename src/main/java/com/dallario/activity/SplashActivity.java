/*
 * Decides where the app goes after launch. onCreate first wipes the Realm tables and login
 * preferences when the Item or Company table is empty. It then asks for location, storage and
 * camera permissions through TedPermission, showing PermissionDialogFragment first unless every
 * permission is already granted. When the listener hears that permissions are granted and the
 * device is online, it clears old logs, loads settings and routes to MainActivity or TermsActivity
 * after a 100 ms delay, finishing this screen. The "initial", "auto_login" and "user_no"
 * preferences are shared by the reset, the pre-Marshmallow dialog gate and the routing decision.
 */
package com.dallario.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import dialog.PermissionDialogFragment;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.AbstractList;
import java.util.List;

import app.receipt.Receipt;
import app.receipt.Company;
import app.receipt.Tag;
import app.receipt.Item;

import app.payment.FileLogger;
import setup.SettingsHelper;

import kis.app.DialogUtils;
import kis.app.DebugLog;
import kis.app.PrefsUtils;

import kr.co.welbenia.andagent.R;

public class SplashActivity extends BaseBluetoothActivity {

    private SharedPreferences.Editor editor;

    /**
     * Treats an empty Item or Company table as a fresh install: it clears all four Realm tables in
     * one transaction and logs the user out in preferences. It runs before init because init and
     * routeNextScreen read the flags it resets.
     */
    private void  resetSession(){
        AbstractList<Item>record  = realm.where(Item.class).findAll();
        AbstractList<Company> cacheRecord = realm.where(Company.class).findAll();
        // Either table being empty is enough; for example 3 items but 0 companies still wipes
        // everything, including receipts and tags.
        if(record.isEmpty() || cacheRecord.isEmpty()){
            // 앱 처음 설치시 작동.
            realm.beginTransaction();
            realm.where(Receipt.class).findAll().deleteAllFromRealm();
            realm.where(Item.class).findAll().deleteAllFromRealm();
            realm.where(Company.class).findAll().deleteAllFromRealm();
            realm.where(Tag.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();
            editor = prefs.edit();
            editor.putBoolean("auto_login", false);
            editor.putBoolean("initial", false);
            // user_no becomes -1, so routeNextScreen's user_no == 1 test fails and the user is
            // sent to the terms screen unless the scheme flag is set.
            editor.putInt("user_no", -1);
            editor.apply();
        }
    }


    /**
     * Posts openMainScreen to the main looper to run 100 ms later rather than starting it inline.
     */
    private void scheduleMainScreen() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::openMainScreen, 100);
    }

    /**
     * The isSchemeCatDown flag alone is enough to go to the main screen; otherwise main is chosen
     * only when initial is true, user_no is exactly 1 and auto_login is true. For example
     * initial=true, user_no=1, auto_login=false goes to the terms screen, as does any user_no
     * other than 1.
     */
    private void routeNextScreen() {
        if (PrefsUtils.getBoolean2(getApplicationContext(),"isSchemeCatDown",false))
            scheduleMainScreen();
        else
            if (prefs.getBoolean("initial", false) && prefs.getInt("user_no", 0) == 1)
                if (prefs.getBoolean("auto_login", false))
                    scheduleMainScreen();
                else
                    scheduleTermsScreen();
            else
                scheduleTermsScreen();
    }

    private void scheduleTermsScreen() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::openTermsScreen, 100);
    }

    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of stacking
        // another, and finish removes the splash so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.transition, R.anim.transition);
        finish();
    }


    private void openTermsScreen() {
        Intent intent = new Intent(this, TermsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.transition, R.anim.transition);
        finish();
    }

    /**
     * Tapping the splash image routes without waiting for the permission grant or the internet
     * check.
     */
    private void onStartClick(View v) {
        routeNextScreen();
    }

    /**
     * Builds one request for five permissions; nothing is asked until builder.check() runs, and
     * the outcome arrives in permissionListener.
     */
    private void init(){
        TedPermission.Builder builder =
                TedPermission.with(SplashActivity.this)
                        .setPermissionListener(permissionListener)
                        .setDeniedMessage("권한을 설정하지 않으시면, 서비스를 이용하실 수 없습니다.\n\n[설정] > [권한]에서 권한을 설정해주세요.")
                        .setPermissions(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA);

        // 6.0 버전 대응작업.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // When all five are already granted, check() is called directly and no explanation
            // dialog is shown.
            if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                DebugLog.debug("Ted UnCheck");
                builder.check();
            }else {
                // Otherwise the custom dialog explains the request first, and the permission
                // request starts only when the user confirms it.
                PermissionDialogFragment dialog = new PermissionDialogFragment();
                dialog.setOnConfirmListener(builder::check);
                dialog.show(getSupportFragmentManager(), dialog.getTag());

            }
                /*
                 * Ted Permission 사용법.
                 * 커스텀 다이얼로그를 만들어서, TedPermission.check() 메소드를 실행하면, 퍼미션을 요구함.
                 */
        }else{
            // Below Marshmallow the explanation dialog appears only while initial is false;
            // initial is set to true before showing it, so later launches call check() directly
            // unless resetSession clears the flag again.
            if(prefs.getBoolean("initial", false)){
                builder.check();
            }else{
                editor = prefs.edit();
                editor.putBoolean("initial", true);
                editor.apply();
                PermissionDialogFragment dialog = new PermissionDialogFragment();
                dialog.setOnConfirmListener(builder::check);
                dialog.show(getSupportFragmentManager(), dialog.getTag());


            }
        }
    }

    private PermissionListener permissionListener = new PermissionListener() {
        // Click handler for the no-internet dialog: it dismisses the dialog and closes the splash,
        // so the user must relaunch to retry.
        private void onPermissionRetry(View v) {
            DialogUtils.dismissDialog();
            finish();
        }

        @Override
        public void onPermissionGranted() {
            // Log cleanup, settings loading and routing happen only when online;
            // SettingsHelper.load reads from the same realm that onDestroy closes.
            if(isInternetConnected()) {
                FileLogger.deleteOldLogsAsync(getApplicationContext());
                SettingsHelper.load(realm);
                routeNextScreen();
            }else{
                DialogUtils.showBlockingDialog(SplashActivity.this,
                        "인터넷이 연결되어 있지 않습니다",
                        this::onPermissionRetry);
            }

        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            // Any denied permission closes the screen; the denied list is not inspected.
            finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dallario_activity_splash);

        // 데이터 초기화.
        resetSession();
        // 초기화 설정
        init();

        ImageView startButton = (ImageView) findViewById(R.id.splashImage);
        startButton.setOnClickListener(this::onStartClick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the inherited realm used by resetSession and SettingsHelper.load; nothing may use
        // it after this.
        realm.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        attachCallbacks(this);
    }

}
