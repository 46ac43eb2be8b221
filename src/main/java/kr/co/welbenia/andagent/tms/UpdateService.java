/*
 * Updates this app itself as a started service. A "Start" intent runs a version check, a server
 * fileIndex above the installed version code starts a download, and an install task receives the
 * downloaded bytes under the name "Update.apk". The server comes from the constructor's choice or
 * the TMS override. Each task gets a fresh TransferConfig built from the VersionCheckTaskHandle's
 * client id, product id and check version. All task results arrive through downloadListener; every
 * outcome ends in endNotification, which clears running and stops the service, and all
 * notifications share id 44 with the foreground one.
 */
package kr.co.welbenia.andagent.tms;

import app.util.AppLog;
import app.util.AppUtils;

import app.devicecheck.DownloadResponse;
import app.devicecheck.TransferConfig;
import app.devicecheck.VersionCheckTaskHandle;

import apkupdate.ApkDownloadTask;
import apkupdate.DownloadCallback;
import apkupdate.FileInstallTask;
import apkupdate.VersionCheckTask;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

import kr.co.welbenia.andagent.app.activity.AppVersionCheckActivity;
import kr.co.welbenia.andagent.scr.util.Util;

import compat.NotificationChannels;
import kr.co.welbenia.andagent.R;

public class UpdateService extends Service {

    private static final String CHANNEL_ID = "kr.co.welbenia.andagent.tms.UpdateService.Update";
    
    /**
     * True from Start until endNotification; it rejects overlapping Starts and gates Setup, Stop
     * and the cleanup in onDestroy.
     */
    private boolean running = false;

    private VersionCheckTaskHandle taskHandle;
    private ApkDownloadTask downloadTask;

    /**
     * Bytes of the last successful download, installed again when a Setup intent arrives.
     */
    private byte[] fileData;
    private int totalSize = 0;

    private Context context;

    private String serverIp;
    private int serverPort;

    /**
     * The server follows the static AppVersionCheckActivity.serverType at construction time; only
     * "dev" selects the development pair, and any other value, including null, selects the other.
     */
    public UpdateService() {
    
        if("dev".equals(AppVersionCheckActivity.serverType)) {
            serverIp = "203.0.113.10";
            serverPort = 10309;
        }
        else {
            serverIp = "203.0.113.20";
            serverPort = 10301;
        }
    }

    /** A "TMS" ServerIp/ServerPort setting takes the place of the built-in update server. */
    private void applyServerSetting() {
        // Read at Start, when the service Context is attached; an empty host keeps the
        // constructor's server and port.
        String host = Util.getSharedData_String(this, "TMS", "ServerIp");
        if (!host.isEmpty()) {
            serverIp = host;
            serverPort = Util.getSharedData_Int(this, "TMS", "ServerPort");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws; only startService intents drive this service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    /** startService()로 서비스 시작 시 </br>
     * TMS 파일 다운로드를 위한 초기 설정 및 실행 진행
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action becomes "", which falls to the default branch and
        // drops the foreground state.
        String action = (intent != null && intent.getAction() != null) ? intent.getAction() : "";
        
        switch(action) {
            case "Start":
                if(!running) {
                    // 러닝상태값과 컨텍스트 저장
                    context = this;
                    running = true;
                    applyServerSetting();
                    
                    // Rebuilt at each Start; it supplies the client id, product id and check
                    // version used for every TransferConfig in this run.
                    taskHandle = new VersionCheckTaskHandle(this);

                    // Reset so the first onProgress of this run records the new total.
                    totalSize = 0;

                    // 버전 정보 교환을 위한 작업
                    notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Notification Channel 생성
                        notificationChannel = NotificationChannels.create(CHANNEL_ID, "Update", NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    AppLog.g("UpdateService", "version check = " + serverIp);
                    
                    checkVersion(); // 버전 체크 실행
                } else {
                    Toast.makeText(context, "이미 실행 중 입니다.", Toast.LENGTH_SHORT).show();
                }
                break;
            case "Setup":
                // Setup comes from tapping the final notification and installs fileData again as
                // "Update.apk", but only while a run is marked running.
                if(running) {
                    // 알림 선택 시 받은 파일 저장 다시 실행
                    runFile(fileData, "Update.apk");
                }
                break;
            case "Stop":
                // Stop comes from the Cancel action on the download notification; it ends the run
                // before asking the download task to stop.
                if(running) {
                    // 노티 & 파일 다운로드 중단
                    endNotification("취소됨");
                    if (downloadTask != null) {
                        downloadTask.stopDownload();
                    }
                }
                break;

            default:
                stopForeground(true);
                break;
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    NotificationManager notificationManager;
    NotificationChannel notificationChannel;
    NotificationCompat.Builder notificationBuilder;
    
    /**
     * One callback shared by the version check, download and install tasks; each method picks the
     * next step or ends the run.
     */
    final DownloadCallback downloadListener = new DownloadCallback() {
            
            /** 프로세스 실행 상태에 따른 처리관리 */
            @Override
            public void onProgress(int progress) {
                // 파일이 처음으로 들어올 때는 totalSize를 받아 오기 때문에 totalSize를 설정.
                if(totalSize == 0) {
                    totalSize = progress;
                }
                else {
                    if(notificationBuilder != null && notificationManager != null) {
                        if(downloadTask.isRunning()) {
                            // The cast to long keeps progress*100 within range. With totalSize
                            // 40,000,000 and progress 30,000,000, the product 3,000,000,000
                            // exceeds int, but the long arithmetic gives 75 %.
                            notificationBuilder.setContentTitle("파일 다운로드 진행 중...  "+ ((long) progress *100/totalSize) +" %");
                            notificationBuilder.setContentText(String.format(Locale.KOREA, "진행률 [ %d / %d ]", progress, totalSize));
                            notificationBuilder.setProgress(totalSize, progress, false);
                            // Low priority and not ongoing, so the progress view stays quiet and
                            // can be dismissed; setOnlyAlertOnce stops an alert on every update.
                            notificationBuilder.setPriority(-1);
                            notificationBuilder.setOnlyAlertOnce(true);
                            notificationBuilder.setOngoing(false);
                            notificationManager.notify(44, notificationBuilder.build());
                        }
                    }
                }
            }

            /** 버전 체크 결과에 따른 다운로드 진행 결정 */
            @Override
            public void onVersionChecked(ResultCode resultCode, DownloadResponse resMessage) {
                if (resultCode.equals(ResultCode.SUCCESS)) {
                    if (resMessage.resultCode.equals("0000")) {
                        // The installed version code is compared with the server's fileIndex as an
                        // integer. For example, installed 41 against 42 starts a download, while
                        // 42 against 42 reports up to date. fileIndex must be a decimal string.
                        if(AppUtils.getVersionCode(context) < Integer.parseInt(resMessage.fileIndex)) {
                            // 업데이트 필요함
                            startDownload();
                        } else {
                            endNotification("최신 버전입니다.");
                        }
                    } else {
                        endNotification("버전 체크 실패 : " +resMessage.resultCode);
                    }
                } else {
                    endNotification("통신 실패 : " +resultCode);
                }
            }

            /** 다운로드 완료 후 설치 진행 결정과 처리 */
            @Override
            public void onDownloadFinished(ResultCode resultcode, DownloadResponse resMessage, byte[] mBytes) {
                if(notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setProgress(0,0,false);
                    notificationManager.notify(44, notificationBuilder.build());
                }

                if (resultcode.equals(ResultCode.SUCCESS)) {
                    if(resMessage.auResCode.equals("0000")) {
                        if (resMessage.fileSizeText.equals("0000")) {
                            // The bytes are kept and installed only when auResCode and
                            // fileSizeText both equal "0000"; Setup uses the same fixed name
                            // "Update.apk".
                            fileData = mBytes;
                            runFile(fileData,"Update.apk");
                        } else {
                            endNotification("업데이트 실패 : " + resMessage.fileSizeText);
                        }
                    } else {
                        endNotification("인증 실패 : " + resMessage.auResCode);
                    }
                } else {
                    // On PROCCESS_STOP the message is "취소됨 : " alone; other failures add their
                    // code.
                    endNotification((resultcode == ResultCode.PROCCESS_STOP ? "취소됨 : " : "통신 실패 : " + resultcode));
                }
            }

            /** 파일 다운로드 & 설치 완료 후 처리 */
            @Override
            public void onApkSaved(ResultCode resultCode) {
                endNotification("업데이트 " + (resultCode.equals(ResultCode.SUCCESS)? "성공" : "실패 : " +resultCode));
            }
    };

    /** 설치 파일 다운로드 진행 시작 */
    public void startDownload() {
            notifyDownloading();
            // notifyDownloading runs first so onProgress finds a builder; the TransferConfig is
            // built from the handle exactly as in checkVersion.
            downloadTask = new ApkDownloadTask(downloadListener, new TransferConfig(context, taskHandle.clientId, taskHandle.productId, taskHandle.checkVersion), context);

            // Ip, Port 타겟
            downloadTask.serverIp = serverIp;
            downloadTask.serverPort = serverPort;
            downloadTask.execute();
    }
    
    /** 버전 체크 및 업데이트 결과를 notification 관련 처리 */
    public void endNotification(String message) {
        // Tapping the result notification sends "Setup" back to this service through request code
        // 1.
        Intent intent = new Intent(this, UpdateService.class);

        intent.setAction("Setup");

        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        AppLog.d("endNotification","업데이트 체크");
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle("업데이트 체크");
        notificationBuilder.setContentText(message);
        notificationBuilder.setPriority(1);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(false);

        notificationManager.notify(44, notificationBuilder.build());
    
        // 26 is API level O; the service leaves the foreground, but notification 44 stays and
        // shows the result after the service stops.
        if(Build.VERSION.SDK_INT >= 26) {
            stopForeground(STOP_FOREGROUND_DETACH);
        }

        // running is cleared before stopService, so onDestroy does not cancel the result
        // notification that was just posted.
        running = false;
        
        AppLog.d("endNotification","stopService");
        stopService(new Intent(context, UpdateService.class));
    }
    
    /** TMS 설치 파일 다운로드 notification 노출 */
    public void notifyDownloading() {
        // The Cancel action sends "Stop" to this service; request code 0 keeps this PendingIntent
        // apart from the Setup one.
        Intent intent = new Intent(context, UpdateService.class).setAction("Stop");

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle("파일 다운로드 진행 중...");
        notificationBuilder.setPriority(1);
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.addAction(R.drawable.ic_update_cancel, "Cancel", pendingIntent);

        notificationManager.notify(44, notificationBuilder.build());
    }
    
    /** TMS 설치 파일 버전 체크 Notification 노출 */
    public void notifyVersionCheck() {
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle("버전 정보 조회 중...");
        notificationBuilder.setPriority(1);
        notificationBuilder.setOngoing(true);
        // Puts the service in the foreground with id 44 before the version check starts; later
        // notify(44) calls replace this notification.
        startForeground(44, notificationBuilder.build());
    }

    public void runFile(byte[] imgData, String filePath) {
        // FileInstallTask reports through onApkSaved, which ends the run.
        FileInstallTask task = new FileInstallTask(context, imgData, filePath, downloadListener);

        task.execute();
    }
    
    /** TMS 설치 파일 버전 체크 진행 시작 */
    public void checkVersion() {
        // 최종적으로 Notification 노출 후, 프로세스 진행 시작됨
        notifyVersionCheck();
        // The check gets a TransferConfig from the handle, and this run's server is assigned
        // before execute().
        VersionCheckTask versionCheck = new VersionCheckTask(downloadListener, new TransferConfig(context, taskHandle.clientId, taskHandle.productId, taskHandle.checkVersion));

        // Ip, Port 타겟
        versionCheck.serverIp = serverIp;
        versionCheck.serverPort = serverPort;
        versionCheck.execute();
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onDestroy() {
        if(Build.VERSION.SDK_INT >= 26) stopForeground(STOP_FOREGROUND_DETACH);
        // If the service is destroyed mid-run, running is still true, so the app's notifications
        // are cancelled and any download is asked to stop; after endNotification, running is false
        // and the result stays visible.
        if(notificationManager != null && running) notificationManager.cancelAll();

        if (downloadTask != null) {
            downloadTask.stopDownload();
        }

        super.onDestroy();
    }
}
