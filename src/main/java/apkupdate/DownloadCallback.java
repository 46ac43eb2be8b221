package apkupdate;

import app.devicecheck.DownloadResponse;

public interface DownloadCallback {

    public static enum ResultCode {
        SUCCESS,
        SOCK_CONNECT_FAIL,
        SOCK_WRITE_FAIL,
        SOCK_READ_FAIL,
        SOCK_TIMEOUT,
        CRC_ERROR,
        FILE_HASH_FAIL,
        PROCCESS_STOP,
        SAVE_APK_FAIL,
        EXECUTE_APK_FAIL,
        EXCEPTION_FAIL;

    }

    void onApkSaved(ResultCode result);

    void onDownloadFinished(ResultCode result, DownloadResponse response, byte[] fileByte);

    void onProgress(int total);

    void onVersionChecked(ResultCode result, DownloadResponse response);

}
