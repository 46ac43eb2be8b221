/*
 * Runs a TMS file update as a started service. A "Start" intent records the reader class and the
 * file index, version and serial, then runs a version check against the update server. A newer
 * serial on the server starts a download, and the downloaded bytes go to a save task. All three
 * tasks report back through the one downloadListener, whose callbacks chain each step to the next,
 * and every outcome ends in endNotification2. The steps share notification id 44, first posted
 * through startForeground, and the running flag stops a second Start from overlapping a run until
 * endNotification2 clears it.
 */
package kr.co.welbenia.andagent.tms;

import app.cardreader.PaymentHelper;
import app.data.PosPacket;
import app.util.AppLog;

import apkupdate.ApkDownloadTask;
import apkupdate.ApkSaveTask;
import apkupdate.DownloadCallback;
import apkupdate.VersionCheckTask;

import app.devicecheck.DownloadResponse;
import app.devicecheck.TransferConfig;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

import zalnoto.CatPacket;

import kr.co.welbenia.andagent.app.activity.SettingActivity;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

import compat.NotificationChannels;
import kr.co.welbenia.andagent.R;

/** UpdateDevice
 * 실행 시
 * 1. VersionCheckTask(버전 체크) 실행 -> checkVersion()
 * 2. ApkDownloadTask(버전 체크 성공시 파일 다운로드) 실행 -> downloadFile2()
 * 3. ApkSaveTask(파일 저장) 실행 -> runFile()
 */
public class UpdateDevice extends Service {

    /**
     * Channel id used for every notification this service posts; on API 26 and later
     * onStartCommand creates the channel before anything is posted.
     */
    private static final String CHANNEL_ID = "kr.co.welbenia.andagent.tms.UpdateDevice.Update";

    /**
     * Total byte count of the current download, taken from the first onProgress call; zero means
     * not yet known, so each Start resets it.
     */
    private int totalSize = 0; //                파일 총 길이
    private int readerClass;
    private String fileIndex;
    private String fileVersion;
    private String fileSerial;
    private byte[] fileData;
    /**
     * Set at Start and cleared only by endNotification2; it blocks a second Start and lets Stop
     * and onVersionChecked ignore a run that has already ended.
     */
    private boolean running; //                  현재 실행중
    private Context context; //                  기본 컨텍스트

    private String serverHost;
    private int serverPort;

    /**
     * Kept so Stop can call stopDownload() and onProgress can check isRunning(); null until the
     * first download is created.
     */
    private ApkDownloadTask downloadTask; //     파일 다운로드 쓰레드(AsyncTask)
    /**
     * Built once per Start from index, version and serial, and handed to both the version check
     * task and the download task.
     */
    private TransferConfig updateSession; //     버전 체크 및 파일 다운로드 정보

    private PosPacket tmsRequest;

    NotificationManager notificationManager;
    NotificationChannel notificationChannel;
    NotificationCompat.Builder notificationBuilder;

    /**
     * Picks the server pair from the static SettingActivity.serverMode at construction time: only
     * "dev" selects the development pair, and any other value, including null, selects the other
     * one; applyServerSetting may later replace this choice.
     */
    public UpdateDevice() {
        // 생성자
        context = context;
        running = false; // 현재 실행중 아님
        
        // 서버 모드 결정
        if("dev".equals(SettingActivity.serverMode)) {
            serverHost = "203.0.113.10";
            serverPort = 10309;
        }
        else {
            serverHost = "203.0.113.20";
            serverPort = 10301;
        }
    }

    /** A "TMS" ServerIp/ServerPort setting takes the place of the built-in update server. */
    private void applyServerSetting() {
        // Runs from onStartCommand, when the service Context is attached and shared data can be
        // read; an empty host keeps the constructor's server, while a non-empty host also takes
        // its port from the stored ServerPort value.
        String host = Util.getSharedData_String(this, "TMS", "ServerIp");
        if (!host.isEmpty()) {
            serverHost = host;
            serverPort = Util.getSharedData_Int(this, "TMS", "ServerPort");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only startService intents with the actions Start, Setup and
        // Stop drive this service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** startService()로 서비스 시작 시 </br>
     * TMS 파일 다운로드를 위한 초기 설정 및 실행 진행
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.d("UpdateService","onStartCommand");
        // A null intent or an intent without an action starts nothing and only returns the default
        // start result.
        if (intent == null || intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        
        switch(action) {
            case "Start":
                // Only one run at a time: a Start that arrives while running only shows a toast.
                if(!running) {
                    // 필요한 정보들 저장
                    context = this; // 컨텍스트 저장
                    running = true; // 러닝중 true
                    // The override is read again at each Start, so a setting changed between runs
                    // takes effect.
                    applyServerSetting();
        
                    // A missing readerClass extra becomes 0; the value is passed back to
                    // SettingActivity in the final notification's intent.
                    readerClass = intent.getIntExtra("readerClass", 0);
        
                    // TMS 파일 다운로드 관련 설정 전달용 데이터
                    fileIndex = intent.getStringExtra("FILE_INDEX");
                    // Missing extras leave these null; fileSerial must later parse as a decimal
                    // integer for the comparison in onVersionChecked.
                    fileVersion = intent.getStringExtra("FILE_VERSION");
                    fileSerial = intent.getStringExtra("FILE_SERIAL");
        
                    tmsRequest = new PosPacket();
                    tmsRequest.counter = readerClass;
                    tmsRequest.dateCode = fileIndex;
                    tmsRequest.installment = fileVersion;
        
                    AppLog.d("UpdateService","inFileIndex = " + fileIndex);
                    AppLog.d("UpdateService","inFileVersion = " + fileVersion);
                    AppLog.d("UpdateService","inFileSerial = " + fileSerial);
        
                    // 파일 다운로드 정보
                    updateSession = new TransferConfig(context, fileIndex, fileVersion, fileSerial);

                    // Reset so the first onProgress of this run records the new total instead of
                    // keeping the previous run's.
                    totalSize = 0;
        
                    // 버전 정보 교환을 위한 작업
                    notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        
                    // Notification channels are required from API 26; creating a channel whose id
                    // already exists does not add a second one.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Notification Channel 생성
                        notificationChannel = NotificationChannels.create(CHANNEL_ID, "Update", NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
        
                    AppLog.g("UpdateService", "version check = " +serverHost);
        
                    // updateSession is set above because the version check task is built from it.
                    checkVersion(); // 버전 체크 실행
                } else {
                    AppLog.g("onStartCommand", "이미 실행 중 입니다.");
                    Toast.makeText(context, "이미 실행 중 입니다.", Toast.LENGTH_SHORT).show();
                }
                break;
            case "Setup":
                AppLog.d("onStartCommand", "Setup");
                break;
            case "Stop":
                // Stop posts the cancelled notification first, which clears running, and then asks
                // any download task to stop.
                if(running) {
                    // 노티 & 파일 다운로드 중단
                    endNotification2("취소됨");
                    if (downloadTask != null) {
                        downloadTask.stopDownload();
                    }
                }
                break;
    
            default:
                // Any other action removes the foreground notification.
                stopForeground(true);
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void hideForeground() {
        // STOP_FOREGROUND_DETACH takes the service out of the foreground but keeps notification 44
        // on screen, so the final result stays visible.
        stopForeground(STOP_FOREGROUND_DETACH);
    }

    /**
     * One callback shared by the version check, download and save tasks; each method picks the
     * next step, so control moves from check to download to save to the final notification through
     * these methods.
     */
    final DownloadCallback downloadListener = new DownloadCallback() {
        /** 프로세스 실행 상태에 따른 처리관리 */
        @Override
        public void onProgress(int progress) {
            // The tap target reopens SettingActivity with the current file extras;
            // FLAG_UPDATE_CURRENT replaces the extras of the request-code-1 PendingIntent, and
            // FLAG_MUTABLE states its mutability, which API 31 requires.
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);

            intent.putExtra("FILE_INDEX", fileIndex);
            intent.putExtra("FILE_VERSION", fileVersion);
            intent.putExtra("FILE_SERIAL", fileSerial);
            intent.putExtra("FILE_FW_SU", "FILE_FW_SU");

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            // The first value stored becomes the total. For example, a first call with 2000 sets
            // totalSize, and a later call with 500 then shows 500*100/2000 = 25 %.
            if(totalSize == 0) {
                totalSize = progress;
            }
            else {
                if(notificationBuilder != null && notificationManager != null) {
                    // Progress that arrives after the task has stopped is not drawn, so a
                    // cancelled notification is not overwritten.
                    if(downloadTask.isRunning()) {
                        notificationBuilder.setContentTitle("파일 다운로드 진행 중...  "+ (progress *100/totalSize) +" %");
                        notificationBuilder.setContentText(String.format(Locale.KOREA, "진행률 [ %d / %d ]", progress, totalSize));
                        notificationBuilder.setProgress(totalSize, progress, false);
                        notificationBuilder.setPriority(1);
                        notificationBuilder.setOnlyAlertOnce(true);
                        notificationBuilder.setOngoing(true);
                        notificationBuilder.setFullScreenIntent(pendingIntent, true);
                        
                        // When the count reaches the total, an OK action that opens
                        // SettingActivity is added.
                        if(progress == totalSize) {
                            AppLog.d("UpdateDevice","progress: " + progress + ", totalSize: " + totalSize);
                            notificationBuilder.addAction(R.drawable.ic_device_update_ok, "OK", pendingIntent);
                        }
                        
                        // Uses the same id 44 as the foreground notification, so each update
                        // replaces it rather than adding a new one.
                        notificationManager.notify(44, notificationBuilder.build());
                    }
                }
            }
        }

        private final PaymentHelper.PaymentCallback resultListener = new PaymentHelper.PaymentCallback() {
            @Override
            public void onDeviceInfo(PosPacket message) { }
            @Override
            public void onSignError(String errorCode, String error) { }
            @Override
            public void onCatResult(CatPacket message) { }
            @Override
            public void onCatError(String errorCode, String error) { }
            @Override
            public void onApprovalResult(WelbeniaSpec message) { }
            @Override
            public void onReaderError(String code, String msg) { }
            @Override
            public void onServerError(int errorCode, String msg) { }
        };

        /** 파일 다운로드 & 설치 완료 후 처리 */
        @Override
        public void onApkSaved(DownloadCallback.ResultCode resultCode) {
            // SUCCESS shows the success message; any other result shows its code after "실패 : ".
            // Either way the run ends here.
            AppLog.d("UpdateDevice","onRunFileEnd(), resultCode = " + resultCode);
            endNotification2("업데이트 " + (resultCode.equals(DownloadCallback.ResultCode.SUCCESS)? "성공" : "실패 : " +resultCode));
        }

        /** 버전 체크 결과에 따른 다운로드 진행 결정 */
        @Override
        public void onVersionChecked(DownloadCallback.ResultCode resultCode, DownloadResponse resMessage) {
            AppLog.d("UpdateDevice","onVersionCheckEnd() netCode: " + resultCode);
            // A result that arrives after Stop or another ending has cleared running is ignored,
            // so no download starts for a finished run.
            if (!running) {
                return;
            }

            if (resultCode.equals(DownloadCallback.ResultCode.SUCCESS)) {
                // Only the server code "0000" continues; any other code is shown in the final
                // notification.
                if (resMessage.resultCode.equals("0000")) {
                    AppLog.d("UpdateDevice","reqFileSerial [" + fileSerial + "], resFileSerial [" + resMessage.fileIndex + "]");
                    // Serials are compared as integers. For example, local "12" against server
                    // fileIndex "15" starts a download and adopts 15 and the server's version,
                    // while "15" against "15" ends with the up-to-date message. Both must be
                    // decimal strings.
                    if (Integer.parseInt(fileSerial) < Integer.parseInt(resMessage.fileIndex)) {
                        fileSerial = resMessage.fileIndex;
                        fileVersion = resMessage.fileVersion;
                        AppLog.d("UpdateDevice","inFileSerial [" + fileSerial + "], inFileVersion [" + fileVersion + "]");
                        // The adopted serial and version go into the extras of later notification
                        // intents.
                        downloadFile2();
                    } else {
                        endNotification2("최신 버전입니다.");
                    }
                } else {
                    endNotification2("버전 체크 실패 : " +resMessage.resultCode);
                }
            } else {
                endNotification2("통신 실패 : " +resultCode);
            }
        }

        /** 다운로드 완료 후 설치 진행 결정과 처리 */
        @Override
        public void onDownloadFinished(DownloadCallback.ResultCode resultcode, DownloadResponse resMessage, byte[] mBytes) {
            if(notificationBuilder != null && notificationManager != null) {
                // setProgress(0, 0, false) removes the progress bar before the result is handled.
                notificationBuilder.setProgress(0,0,false);
                notificationManager.notify(44, notificationBuilder.build());
            }
            
            if (resultcode.equals(DownloadCallback.ResultCode.SUCCESS)) {
                // The save name is fileIndex, then the server's fileHeader, then ".bin"; for
                // example, index "X" and header "Y" give "XY.bin".
                String strFilePath = fileIndex + resMessage.fileHeader + ".bin";

                // Saving happens only when both auResCode and fileSizeText equal "0000"; any other
                // value ends the run with its own message.
                if(resMessage.auResCode.equals("0000")) {
                    if (resMessage.fileSizeText.equals("0000")) {
                        fileData = mBytes;
                        AppLog.d("onDownloadEnd", "saveFile [" + strFilePath + "]");
                        runFile(fileData,strFilePath);
                    } else {
                        AppLog.d("onDownloadEnd", "업데이트 실패 [" + resMessage.fileSizeText + "]");
                        endNotification2("업데이트 실패 : " + resMessage.fileSizeText);
                    }
                } else {
                    AppLog.d("onDownloadEnd", "인증 실패[" + resMessage.auResCode + "]");
                    endNotification2("인증 실패 : " + resMessage.auResCode);
                }
            } else {
                // On PROCCESS_STOP the message is only "취소됨 : " with no code, because the
                // concatenation belongs to the other branch alone.
                endNotification2((resultcode == ResultCode.PROCCESS_STOP ? "취소됨 : " : "통신 실패 : " + resultcode));
            }
        }
    };

    /** TMS 설치 파일 다운로드 진행시작 */
    public void downloadFile2() {
        AppLog.d("UpdateDevice","downloadFile()");
        
        // The downloading notification is posted before the task is created, so
        // notificationBuilder already exists when onProgress runs.
        notifyDownloading2();
        downloadTask = new ApkDownloadTask(downloadListener, updateSession, context);
        
        // Ip, Port 타겟
        downloadTask.serverIp = serverHost;
        downloadTask.serverPort = serverPort;
        downloadTask.execute();
    }

    /** 버전 체크 및 업데이트 결과를 notification 관련 처리 */
    public void endNotification2(String message) {
        AppLog.d("UpdateDevice","endNotification(), message: " + message + ", chanelID: " + CHANNEL_ID);

        // The tap intent carries the reader class and the file index, version and serial back to
        // SettingActivity.
        Intent notificationIntent = new Intent(this, SettingActivity.class);
        notificationIntent.putExtra("readerClass", readerClass);
        notificationIntent.putExtra("FILE_INDEX", fileIndex);
        notificationIntent.putExtra("FILE_VERSION", fileVersion);
        notificationIntent.putExtra("FILE_SERIAL", fileSerial);
        notificationIntent.putExtra("FILE_FW_SU", "FILE_FW_SU");

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle("업데이트 체크");
        notificationBuilder.setFullScreenIntent(pendingIntent, true);
        notificationBuilder.setContentText(message);
        notificationBuilder.setPriority(1);
        notificationBuilder.setContentIntent(pendingIntent);
        // Not ongoing and auto-cancelled, so the user can dismiss the result or clear it by
        // tapping.
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);

        notificationManager.notify(44, notificationBuilder.build());
    
        // On API 26 and later, the foreground state is dropped 300 ms later on the main thread
        // while the result notification stays; running is cleared at once, so a new Start can
        // arrive before that delay ends.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                hideForeground();
            }, 300);
        }
        
        // Clearing running ends the run: later version-check results are ignored and Start is
        // accepted again.
        running = false;
    }

    public void notifyDownloading2() {
        AppLog.d("UpdateDevice","notifyDownloading(), chanelID: " + CHANNEL_ID);

        // The 0-of-100 bar is a placeholder until onProgress sets the real total as the maximum;
        // this notification offers no cancel action.
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle("파일 다운로드 진행 중...");
        notificationBuilder.setPriority(1);
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setOngoing(true);
        notificationManager.notify(44, notificationBuilder.build());
    }
    
    /** TMS 설치 파일 버전 체크 Notification 노출 */
    public void notifyVersionCheck2() {
        AppLog.d("UpdateDevice","notifyVersionCheck(), chanelID: " + CHANNEL_ID);

        // A builder left from an earlier run means notification 44 may still show that run's
        // result, so it is cancelled first.
        if(notificationBuilder != null) {
            notificationManager.cancel(44);
        }

        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle("버전 정보 조회 중...");
        notificationBuilder.setPriority(1);
        notificationBuilder.setOngoing(true);
        // startForeground with id 44 puts the service in the foreground; every later notify(44)
        // replaces this notification.
        startForeground(44, notificationBuilder.build());
    }

    public void runFile(byte[] imgData, String filePath) {
        // The save task reports through onApkSaved, which ends the run.
        ApkSaveTask task = new ApkSaveTask(context, imgData, filePath, downloadListener);
        task.execute();
    }
    
    /** TMS 설치 파일 버전 체크 진행 시작 */
    public void checkVersion() {
        // 최종적으로 Notification 노출 후, 프로세스 진행 시작됨
        notifyVersionCheck2();
        VersionCheckTask checkTask = new VersionCheckTask(downloadListener, updateSession);

        checkTask.serverIp = serverHost;
        checkTask.serverPort = serverPort;

        // The task fields are filled as deviceId = fileIndex, appVersion = fileVersion and
        // deviceModel = fileSerial, together with this run's server.
        checkTask.deviceId = fileIndex;
        checkTask.appVersion = fileVersion;
        checkTask.deviceModel = fileSerial;

        checkTask.execute();
    }
}
