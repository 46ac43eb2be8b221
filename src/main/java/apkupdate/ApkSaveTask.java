package apkupdate;

import android.content.Context;
import android.os.AsyncTask;

import apkupdate.DownloadCallback.ResultCode;

import app.util.AppLog;

import kr.co.welbenia.andagent.app.KisAgentApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ApkSaveTask extends AsyncTask<Void, Void, ResultCode> {
    final DownloadCallback callback;
    private File apkFile;
    private final Context context;
    private final byte[] apkBytes;
    private final String fileName;

    public ApkSaveTask(Context context, byte[] apkBytes, String fileName, DownloadCallback callback) {
        this.context = context;
        this.apkBytes = apkBytes;
        this.fileName = fileName;
        this.callback = callback;
    }

    private boolean saveApk2() {
        AppLog.d("DeviceFileRunTask", "saveApk()");

        try {
            this.apkFile = new File(KisAgentApplication.kisPath, this.fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(this.apkFile);
            try {
                fileOutputStream.write(apkBytes);
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected ResultCode saveInBackground(Void... params) {
        AppLog.d("DeviceFileRunTask", "DeviceUpdateCallback doInBackground()");
        ResultCode code = ResultCode.SUCCESS;
        if (!saveApk2())
            code = ResultCode.SAVE_APK_FAIL;

        return code;
    }

    protected void notifyResult(ResultCode result){
        AppLog.d("DeviceFileRunTask", "DeviceUpdateCallback onPostExecute()");
        this.callback.onApkSaved(result);
    }

    @Override
    protected ResultCode doInBackground(Void... params) {
        return saveInBackground(params);
    }

    @Override
    protected void onPostExecute(ResultCode result) {
        notifyResult(result);
    }
}
