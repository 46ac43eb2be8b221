package apkupdate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.AsyncTask;
import android.os.Build;

import apkupdate.DownloadCallback.ResultCode;

import app.util.AppLog;

import kr.co.welbenia.andagent.app.KisAgentApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a downloaded app update under kisPath (like ApkSaveTask) and hands it to the system
 * package installer. The installer asks the user to confirm; that screen is opened from the
 * installer's status broadcast. onApkSaved reports whether the file was saved and handed over.
 */
public class FileInstallTask extends AsyncTask<Void, Void, ResultCode> {
    static final String ACTION_INSTALL_STATUS = "kr.co.welbenia.andagent.apkupdate.INSTALL_STATUS";

    final DownloadCallback callback;
    private final Context context;
    private final byte[] apkBytes;
    private final String fileName;

    public FileInstallTask(Context context, byte[] apkBytes, String fileName, DownloadCallback callback) {
        this.context = context;
        this.apkBytes = apkBytes;
        this.fileName = fileName;
        this.callback = callback;
    }

    private boolean saveApk() {
        AppLog.d("FileRunTask", "saveApk()");
        try {
            File apkFile = new File(KisAgentApplication.kisPath, fileName);
            try (FileOutputStream out = new FileOutputStream(apkFile)) {
                out.write(apkBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean installApk() {
        AppLog.d("FileRunTask", "installApk()");
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        PackageInstaller.Session session = null;
        try {
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try (OutputStream out = session.openWrite(fileName, 0, apkBytes.length)) {
                out.write(apkBytes);
                session.fsync(out);
            }

            registerStatusReceiver();
            Intent statusIntent = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The installer adds its status extras to this intent.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, statusIntent, flags);
            session.commit(pendingIntent.getIntentSender());
            session.close();
        } catch (IOException | RuntimeException e) {
            AppLog.d("FileRunTask", "install failed: " + e.getMessage());
            if (session != null) {
                session.abandon();
            }
            return false;
        }
        return true;
    }

    /** Opens the installer's confirmation screen and logs the final status. */
    private void registerStatusReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                AppLog.d("FileRunTask", "install status = " + status + " "
                        + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(confirm);
                    }
                } else {
                    ctx.getApplicationContext().unregisterReceiver(this);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    protected ResultCode installInBackground(Void... params) {
        AppLog.d("FileRunTask", "UpdateCallback doInBackground()");
        if (!saveApk()) {
            return ResultCode.SAVE_APK_FAIL;
        }
        if (!installApk()) {
            return ResultCode.EXECUTE_APK_FAIL;
        }
        return ResultCode.SUCCESS;
    }

    @Override
    protected ResultCode doInBackground(Void... params) {
        return installInBackground(params);
    }

    @Override
    protected void onPostExecute(ResultCode result) {
        AppLog.d("FileRunTask", "UpdateCallback onPostExecute()");
        this.callback.onApkSaved(result);
    }
}
