package apkupdate;

import android.os.AsyncTask;

import apkupdate.DownloadCallback.ResultCode;

import app.util.AppLog;

import app.devicecheck.DownloadResponse;
import app.devicecheck.TransferConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VersionCheckTask extends AsyncTask<Void, Integer, ResultCode> {
    public byte[] sendBuffer;
    public byte[] responseBytes;
    public String deviceId;
    public String deviceModel;
    public String appVersion;
    public String serverIp;
    public int serverPort;
    public int sendLength;
    public int responseLength;
    private final DownloadCallback callback;
    private DownloadResponse session;

    public VersionCheckTask(DownloadCallback callback, TransferConfig request) {
        this.callback = callback;
        session = new DownloadResponse(request);
    }

    private ResultCode checkVersion() {
        AppLog.d("DeviceVersionCheckTask", "DeviceUpdateCallback Approval()");
        responseBytes = "".getBytes();
        Socket socket;
        OutputStream outputStream;
        InputStream inputStream;
        try {
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(serverIp, serverPort);
            socket.connect(socketAddress, 5000);
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            socket.setSoTimeout(20000);
        } catch (Exception e) {
            return ResultCode.SOCK_CONNECT_FAIL;
        }

        try {
            outputStream.write(sendBuffer, 0, sendLength);
            outputStream.flush();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (Exception ex) {
            }
            return ResultCode.SOCK_WRITE_FAIL;
        }

        boolean isWaiting = true;
        int availableLength = 0;
        int count = 0;
        // poll for incoming data for roughly two seconds
        while (isWaiting) {
            try {
                availableLength = inputStream.available();
                if (availableLength > 0 || count > 200) {
                    isWaiting = false;
                }
                Thread.sleep(10);
                count++;
            } catch (IOException ex) {
                return ResultCode.SOCK_TIMEOUT;
            } catch (InterruptedException ex) {
                return ResultCode.SOCK_TIMEOUT;
            }
        }
        if (availableLength > 0) {
            try {
                responseBytes = new byte[availableLength + 1];
                inputStream.read(responseBytes, 0, availableLength);
                responseLength = availableLength;
            } catch (IOException ex) {
                return ResultCode.SOCK_READ_FAIL;
            }
        } else {
            responseBytes = "".getBytes();
            return ResultCode.SOCK_TIMEOUT;
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
        return ResultCode.SUCCESS;
    }

    protected ResultCode checkInBackground(Void... params) {
        AppLog.d("DeviceVersionCheckTask", "DeviceUpdateCallback doInBackground()");
        sendBuffer = new byte[8192];
        sendLength = session.buildVersionCheckSpec(sendBuffer);
        return checkVersion();
    }

    protected void onCheckFinished(ResultCode result) {
        AppLog.d("DeviceVersionCheckTask", "DeviceUpdateCallback onPostExecute()");
        if (result.equals(ResultCode.SUCCESS)) {
            session.parseVersionCheckSpec(responseBytes);
        } else {
            session = null;
        }
        this.callback.onVersionChecked(result, session);
    }

    protected void reportProgress(Integer... values) {
    }

    @Override
    protected ResultCode doInBackground(Void... params) {
        return checkInBackground(params);
    }

    @Override
    protected void onPostExecute(ResultCode result) {
        onCheckFinished(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress((Integer[]) values);
    }
}
