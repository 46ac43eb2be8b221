/*
 * Gates app startup on a splash screen. On creation it wipes Realm receipt data and login
 * preferences when items or companies are missing, asks for a permission set that depends on the
 * Android version, and starts POS SDK setup. Once every permission is granted, a root check runs
 * on an I/O thread and reports back on the main thread. A rooted device gets a blocking dialog
 * that closes the task. Otherwise Realm data is normalized and the stored login flags in mPref
 * choose between MainActivity and TermsActivity.
 */
package kr.co.welbenia.andagent.app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import app.cardreader.LoadingDialog;
import app.cardreader.RealmDataFixer;
import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.Tag;
import app.util.AppLog;
import app.util.AppUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.realm.Realm;

import java.io.File;
import java.util.AbstractCollection;
import java.util.List;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.KisAgentApplication;

public class SplashActivity extends BaseActivity {

    /**
     * Candidate locations, each built from ROOT_PATH; a path counts only if it exists and is a
     * regular file, so a directory at one of these paths does not match.
     */
    private final String[] suPaths = {
            ROOT_PATH + "/system/bin/su",
            ROOT_PATH + "/system/xbin/su",
            ROOT_PATH + "/system/app/SuperUser.apk",
            ROOT_PATH + "/data/data/com.noshufou.android.su"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // This runs before the permission request, so any reset of "initial", "user_no" and
        // "auto_login" is already applied when checkLoginState later reads them.
        clearStaleDataIfEmpty();
        requestPermissions();
        // This runs in onCreate whatever the permission outcome turns out to be.
        KisAgentApplication.initPosSdk(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void clearStaleDataIfEmpty() {
        Realm realm = Realm.getDefaultInstance();
        AbstractCollection<Item> itemList = realm.where(Item.class).findAll();
        AbstractCollection<Company> companyList = realm.where(Company.class).findAll();

        // Either table being empty triggers the wipe; for example, 3 items with 0 companies still
        // deletes all four tables.
        if (itemList.isEmpty() || companyList.isEmpty()) {
            // All four deletions sit in one transaction, so they commit together.
            realm.beginTransaction();
            realm.where(Receipt.class).findAll().deleteAllFromRealm();
            realm.where(Item.class).findAll().deleteAllFromRealm();
            realm.where(Company.class).findAll().deleteAllFromRealm();
            realm.where(Tag.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();

            // Setting user_no to -1 and initial to false makes checkLoginState send the user to
            // the terms screen.
            SharedPreferences.Editor edit = mPref.edit();
            edit.putBoolean("auto_login", false);
            edit.putBoolean("initial", false);
            edit.putInt("user_no", -1);
            edit.apply();
        }
        // This closes the instance opened at the top of the method; both the wipe and no-wipe
        // branches reach it.
        realm.close();
    }

    private void requestPermissions() {
        TedPermission.Builder permissionBuilder = TedPermission.create();

        // There are three tiers: API 33 and up, API 31 to 32, and below 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionBuilder.setPermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.CAMERA,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.POST_NOTIFICATIONS);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionBuilder.setPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                permissionBuilder.setPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN);
            }
        }

        // The root check starts only from the all-granted callback.
        permissionBuilder.setPermissionListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                startRootCheck();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                // The dialog cannot be cancelled, and its dismiss listener calls
                // requestPermissions again, so the app keeps asking until every permission is
                // granted.
                new AlertDialog.Builder(SplashActivity.this)
                        .setTitle("\uc54c\ub9bc") // "알림"
                        .setMessage("\uad8c\ud55c \ud5c8\uc6a9\ud6c4 \uc774\uc6a9 \uac00\ub2a5\ud569\ub2c8\ub2e4.") // "권한 허용후 이용 가능합니다."
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .setOnDismissListener(dialog -> requestPermissions())
                        .create()
                        .show();
            }
        });

        permissionBuilder.check();
    }

    /**
     * Returns true at the first file that both exists and is a regular file, and stops scanning
     * there; an empty argument list returns false.
     */
    private boolean checkRootingFiles(File... files) {
        AppLog.d("SplashActivity", "checkRootingFiles");
        boolean check = false;
        for (File file : files) {
            AppLog.d("SplashActivity", "************ Path[" + file.getPath() + "] ************");
            AppLog.d("SplashActivity", "Null Check: " + true);
            AppLog.d("SplashActivity", "Exist Check: " + file.exists());
            AppLog.d("SplashActivity", "is File: " + file.isFile());
            if (file.exists() && file.isFile()) {
                check = true;
                break;
            }
        }
        return check;
    }

    /**
     * Maps the path strings one to one, keeping their order.
     */
    private File[] toFiles(String[] paths) {
        File[] fileArr = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            fileArr[i] = new File(paths[i]);
        }
        return fileArr;
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // The flags reuse an existing MainActivity instance, and finish removes the splash so it
        // is not left on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Checks run in a fixed order: a failed signature blocks everything; no connection goes
     * straight to main without reading preferences; a stored initial flag with a user_no other
     * than -1 lets auto_login decide; anything else goes to terms.
     */
    private void checkLoginState() {
        if (!AppUtils.verifySignature(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // "POS프로그램 무결성점검 실패\n재설치 바랍니다."
            builder.setMessage("POS\uD504\uB85C\uADF8\uB7A8 \uBB34\uACB0\uC131\uC810\uAC80 \uC2E4\uD328\n\uC7AC\uC124\uCE58 \uBC14\uB78D\uB2C8\uB2E4.");
            // "확인"
            builder.setPositiveButton("\uD655\uC778", this::exitOnPosCheckFailed);
            // Cancelling with back also exits, so the failure dialog cannot be dismissed into
            // further startup.
            builder.setOnCancelListener(this::exitOnPosCheckCancel);
            builder.show();
        } else if (!isInternetConnected()) {
            goToMain();
        } else if (mPref.getBoolean("initial", false)
                && mPref.getInt("user_no", -1) != -1) {
            if (mPref.getBoolean("auto_login", false)) {
                goToMain();
            } else {
                goToTerms();
            }
        } else {
            goToTerms();
        }
    }

    private void goToTerms() {
        Intent intent = new Intent(this, TermsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Called on the main thread with the root check's value. A null result takes the same path as
     * false.
     */
    private void onRootCheckResult(Boolean result) {
        LoadingDialog.cancelTopDialog();
        if (result != null) {
            if (result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // 이용자 정보보호와 보안을 위해 루팅된 단말기에서는 앱 이용이 제한됩니다.
                builder.setMessage("\uc774\uc6a9\uc790 \uc815\ubcf4\ubcf4\ud638\uc640 \ubcf4\uc548\uc744 \uc704\ud574 \ub8e8\ud305\ub41c \ub2e8\ub9d0\uae30\uc5d0\uc11c\ub294 \uc571 \uc774\uc6a9\uc774 \uc81c\ud55c\ub429\ub2c8\ub2e4.");
                builder.setPositiveButton("\ud655\uc778", this::exitOnRootingConfirm);
                builder.setOnCancelListener(this::exitOnRootingCancel);
                builder.show();
            } else {
                RealmDataFixer.normalizeRealmData();
                checkLoginState();
            }
        } else {
            RealmDataFixer.normalizeRealmData();
            checkLoginState();
        }
    }

    private void exitOnPosCheckFailed(DialogInterface dialog, int which) {
        // finishAffinity closes this activity and those below it in the same task.
        finishAffinity();
    }

    private void exitOnPosCheckCancel(DialogInterface dialog) {
        finishAffinity();
    }

    private void exitOnRootingConfirm(DialogInterface dialog, int which) {
        finishAffinity();
    }

    private void exitOnRootingCancel(DialogInterface dialog) {
        finishAffinity();
    }

    // Treats the device as rooted if "su" can be executed, otherwise falls back to the known su file paths.
    private Boolean performRootCheck() {
        // If "su" runs, the device is counted as rooted without using the file check.
        boolean result;
        try {
            AppLog.d("SplashActivity", "performCheck()");
            checkRootingFiles(toFiles(suPaths));
            // A successful exec is enough to set true; destroy ends the spawned process right
            // away. If exec throws, the catch block decides from the file paths instead.
            Runtime.getRuntime().exec("su").destroy();
            result = true;
        } catch (Exception e) {
            AppLog.d("SplashActivity", "exec su Exception: " + e.getMessage());
            result = checkRootingFiles(toFiles(suPaths));
        }
        return result;
    }

    public void startRootCheck() {
        // fromCallable emits the single Boolean from performRootCheck. The work runs on the I/O
        // scheduler and the result is delivered on the main thread, where onNext hands it to
        // onRootCheckResult. On error the stack trace is only printed, and no navigation follows.
        Observable.fromCallable(this::performRootCheck)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object t) {
                        onRootCheckResult((Boolean) t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }
}
