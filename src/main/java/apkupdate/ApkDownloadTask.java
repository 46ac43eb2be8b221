package apkupdate;

import android.content.Context;
import android.os.AsyncTask;

import apkupdate.DownloadCallback.ResultCode;

import app.util.AppLog;

import app.devicecheck.DownloadResponse;
import app.devicecheck.TransferConfig;

import app.packet.ByteReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ApkDownloadTask extends AsyncTask<Void, Integer, ResultCode> {
    public byte[] sendBuffer;
    public byte[] recvBuffer;
    public byte[] fileBytes;
    public String serverIp;
    public int serverPort;
    public int fileLength;
    public int sendLength;
    public int recvLength;
    public DownloadResponse response;
    private final DownloadCallback callback;
    private BufferedOutputStream outStream = null;
    private BufferedInputStream inStream = null;
    private volatile boolean running;
    private Socket socket;

    public ApkDownloadTask(DownloadCallback callback, TransferConfig request, Context context) {
        this.callback = callback;
        this.response = new DownloadResponse(request);
        running = true;
    }

    private void closeSocket() {
        if (this.socket != null && this.socket.isConnected()) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    private ResultCode connectSocket() {
        AppLog.d("DownloadTask", "inServerIP [" + serverIp + "], inServerPort [" + serverPort + "]");
        this.socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(serverIp, serverPort);

        try {
            socket.connect(socketAddress, 5000);
            socket.setSoTimeout(20000);
            this.outStream = new BufferedOutputStream(this.socket.getOutputStream());
            this.inStream = new BufferedInputStream(this.socket.getInputStream());
        } catch (Exception e) {
            AppLog.d("DownloadTask", "Socket Error: " + e.getMessage());
            return ResultCode.SOCK_CONNECT_FAIL;
        }
        return ResultCode.SUCCESS;
    }

    private ResultCode receiveData() {
        recvBuffer = "".getBytes();
        int availableLength = 0;
        boolean isWaiting = true;
        int count = 0;
        // poll for incoming data for roughly two seconds
        while (isWaiting) {
            try {
                availableLength = inStream.available();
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
                recvBuffer = new byte[availableLength + 1];
                recvLength = inStream.read(recvBuffer, 0, availableLength);
            } catch (IOException ex) {
                return ResultCode.SOCK_READ_FAIL;
            }
        } else {
            recvBuffer = "".getBytes();
            return ResultCode.SOCK_TIMEOUT;
        }
        return ResultCode.SUCCESS;
    }

    private ResultCode sendData() {
        try {
            outStream.write(sendBuffer, 0, sendLength);
            outStream.flush();
        } catch (Exception e) {
            return ResultCode.SOCK_WRITE_FAIL;
        }
        return ResultCode.SUCCESS;
    }

    public boolean isRunning() {
        return this.running;
    }

    protected ResultCode downloadInBackground(Void... params) {
        AppLog.d("DeviceDownloadTask", "DeviceUpdateCallback doInBackground()");
        sendBuffer = new byte[8192];
        sendLength = this.response.buildCertificationCheck(sendBuffer);
        ResultCode netCode = connectSocket();
        if (!netCode.equals(ResultCode.SUCCESS))
            return netCode;
        netCode = sendData();
        if (!netCode.equals(ResultCode.SUCCESS))
            return netCode;
        netCode = receiveData();
        if (!netCode.equals(ResultCode.SUCCESS)) {
            AppLog.d("read()", "netCode = " + netCode);
            return netCode;
        }
        AppLog.d("DeviceDownloadTask", "outResSpec = " + new String(recvBuffer));
        this.response.parseCertificationResponse(recvBuffer);
        if (!this.response.auResCode.equals("0000"))
            return netCode;
        int totalCount = Integer.parseInt(this.response.auFileSerial);
        if (totalCount < 0 || totalCount > Integer.MAX_VALUE / 8192)
            return ResultCode.SOCK_READ_FAIL;
        fileLength = 0;
        fileBytes = new byte[totalCount * 8192];
        publishProgress(totalCount);
        int reqPage = 0;
        while (reqPage < totalCount && running) {
            sendLength = this.response.buildFileSerialCheck(sendBuffer);
            netCode = sendData();
            if (!netCode.equals(ResultCode.SUCCESS))
                return netCode;
            byte[] realBuffer = new byte[16384];
            netCode = receiveData();
            if (!netCode.equals(ResultCode.SUCCESS))
                return netCode;
            if (recvLength < 0 || recvLength > realBuffer.length)
                return ResultCode.SOCK_READ_FAIL;
            System.arraycopy(recvBuffer, 0, realBuffer, 0, recvLength);
            int currentLength = recvLength;
            int lengths = ByteReader.readNumber(realBuffer, 3, 4);
            while (currentLength < lengths && running) {
                netCode = receiveData();
                if (!netCode.equals(ResultCode.SUCCESS))
                    return netCode;
                if (recvLength < 0 || recvLength > realBuffer.length - currentLength)
                    return ResultCode.SOCK_READ_FAIL;
                System.arraycopy(recvBuffer, 0, realBuffer, currentLength, recvLength);
                currentLength += recvLength;
            }
            this.response.parseFileBlock(realBuffer);
            if (!this.response.fileSizeText.equals("0000"))
                break;
            this.response.sequenceNumber++;
            if (this.response.fileData == null
                    || this.response.blockCount < 0
                    || this.response.blockCount > this.response.fileData.length
                    || this.response.blockCount > this.fileBytes.length - this.fileLength)
                return ResultCode.SOCK_READ_FAIL;
            System.arraycopy(this.response.fileData, 0, this.fileBytes, this.fileLength, this.response.blockCount);
            this.fileLength += this.response.blockCount;
            reqPage++;
            publishProgress(reqPage);
        }
        if (!running) {
            return ResultCode.PROCCESS_STOP;
        }
        AppLog.d("DeviceDownloadTask", "SUCCESS GET UPDATE_FILE ");
        byte[] bytes = new byte[fileLength];
        System.arraycopy(fileBytes, 0, bytes, 0, fileLength);
        this.fileBytes = (byte[]) (bytes.clone());
        return netCode;
    }

    protected void onFinish(ResultCode result) {
        AppLog.d("DeviceDownloadTask", "DeviceUpdateCallback onPostExecute()");
        closeSocket();
        if (!result.equals(ResultCode.SUCCESS))
            response = null;
        this.callback.onDownloadFinished(result, response, fileBytes);
    }

    protected void reportProgress(Integer... values) {
        this.callback.onProgress(values[0]);
    }

    public void stopDownload() {
        this.running = false;
    }

    @Override
    protected ResultCode doInBackground(Void... params) {
        return downloadInBackground(params);
    }

    @Override
    protected void onPostExecute(ResultCode result) {
        onFinish(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }
}
