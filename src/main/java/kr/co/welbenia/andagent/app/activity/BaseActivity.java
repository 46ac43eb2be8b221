package kr.co.welbenia.andagent.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.KisAgentApplication;
import kr.co.welbenia.andagent.app.Util.LockImageButton;
import kr.co.welbenia.andagent.scr.util.Util;

import app.cardreader.ImmersiveModeHelper;
import app.device.config.DeviceConfig;
import app.printer.BluetoothLink;
import app.util.AppLog;
import app.util.DisplayUtil;
import app.util.ProgressDialogHelper;

import app.preference.PreferenceHelper;

/**
 * 앱 전체에서 사용되는 기본 액티비티 베이스 클래스
 * 공통 UI 요소(네비게이션바, 블루투스 상태 등) 관리 및 설정 제공
 * 
 * 주요 기능:
 * - 네비게이션바 초기화 및 관리
 * - 블루투스 연결 상태 표시
 * - 다양한 기기 연결 상태 확인
 * - 디버그 모드 및 설정 변경 감지
 */
public abstract class BaseActivity extends AppCompatActivity {

    // 상수 및 정적 변수
    protected static final String ROOT_PATH = String.valueOf(Environment.getExternalStorageDirectory());

    /**
     * These are static, so their values are shared by every activity and last for the life of the
     * process.
     */
    public static boolean isChecking = false;
    public static boolean isRunning = false;
    public static String lastReaderName = null;
    public static String lastSubReaderName = null;
    public static String lastMultipadName = null;

    protected static boolean userCanceled;

    // 애플리케이션 및 UI 컴포넌트
    protected KisAgentApplication appInfo;
    protected SharedPreferences mPref;
    protected ProgressDialogHelper basicProgress;

    // 네비게이션 바 관련 UI 컴포넌트
    protected TextView navigationText;
    protected ImageView centerImg;
    protected ImageButton navigationBtnSetting;
    protected ImageButton navigationBtnEdit;
    protected ImageButton navigationBtnAdd;
    protected LockImageButton backBtn;
    protected TextView textBluetoothState;
    private ImageView iconBtConnectedState;
    private Configuration preConfig;
    protected RelativeLayout navigationParent;

    /**
     * 네비게이션 바 관련 뷰 초기화
     */
    private void initNavigationViews() {
        // This must run after setContentView, and the layout must contain every one of these ids.
        // The navigation fields stay null until an initNavigationbar overload calls this.
        navigationText = (TextView) findViewById(R.id.navigation_text);
        backBtn = (LockImageButton) findViewById(R.id.navigation_btn_back);
        centerImg = (ImageView) findViewById(R.id.center_img);
        navigationParent = (RelativeLayout) findViewById(R.id.navigation);
        navigationBtnSetting = (ImageButton) findViewById(R.id.navigation_btn_setting);
        navigationBtnEdit = (ImageButton) findViewById(R.id.navigation_btn_edit);
        navigationBtnAdd = (ImageButton) findViewById(R.id.navigation_btn_add);
        iconBtConnectedState = (ImageView) findViewById(R.id.iv_bluetooth_state);
        textBluetoothState = (TextView) findViewById(R.id.tv_bluetooth_state);
    }

    /**
     * 기본 네비게이션 바 이벤트 핸들러
     */
    private void handleBackClick(View v) {
        onBackPressed();
    }

    private void handleBackClickWithSettings(View v) {
        onBackPressed();
    }

    private void handleBackClickWithEdit(View v) {
        onBackPressed();
    }

    /**
     * 블루투스 연결 상태 표시 (연결됨)
     */
    protected void bluetoothConnected() {
        // This needs the navigation views to be initialized first, or iconBtConnectedState is
        // null.
        iconBtConnectedState.setImageResource(R.drawable.ic_bt_connected);
    }

    /**
     * 블루투스 연결 상태 표시 (연결 안 됨)
     */
    protected void bluetoothDisConnected() {
        iconBtConnectedState.setImageResource(R.drawable.ic_bt_disconnected);
    }

    /**
     * Bluetooth 상태 확인 (BluetoothLink.getState() 사용)
     */
    protected void checkBluetoothConnected(Context context) {
        textBluetoothState.setVisibility(View.VISIBLE);

        // Any state other than 3 shows the disconnected icon.
        if (BluetoothLink.getState() == 3) { // BLUETOOTH_STATE_CONNECTED
            iconBtConnectedState.setImageResource(R.drawable.ic_bt_connected);
        } else {
            iconBtConnectedState.setImageResource(R.drawable.ic_bt_disconnected);
        }
    }

    /**
     * 저장된 디바이스 연결 상태 확인
     */
    protected void checkConnected(Context context) {
        textBluetoothState.setVisibility(View.VISIBLE);
        // Only the stored flag is read here. There is no live device check, unlike
        // isMainConnected.
        if (Util.getSharedData_Boolean(getApplicationContext(), "Device", "Connected")) {
            iconBtConnectedState.setImageResource(R.drawable.ic_bt_connected);
        } else {
            iconBtConnectedState.setImageResource(R.drawable.ic_bt_disconnected);
        }
    }

    /**
     * 시리얼 연결 상태 확인
     */
    protected void checkSerialConnected() {
        textBluetoothState.setVisibility(View.VISIBLE);

        // 시리얼 연결 상태 확인
        if (Util.getSharedData_Boolean(getApplicationContext(), "Device", "Connected")) {
            iconBtConnectedState.setImageResource(R.drawable.ic_bt_connected);
        } else {
            iconBtConnectedState.setImageResource(R.drawable.ic_bt_disconnected);
        }
    }

    /**
     * 진행 중인 진행상황 다이얼로그 닫기
     */
    public void dismissProgress() {
        try {
            // Exceptions are logged and swallowed, so a failed dismiss never reaches the caller.
            if (basicProgress != null && basicProgress.isShowing()) {
                basicProgress.dismiss();
            }
        } catch (Exception e) {
            AppLog.debug("BaseActivity", "dismissProgress Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 애플리케이션 정보 반환
     */
    public KisAgentApplication getAppInfo() {
        return appInfo;
    }

    /**
     * 지정된 키에 대한 로컬 설정값 반환
     * @param target 설정 키
     * @param key 기본값
     * @return 설정값 또는 기본값
     */
    public String getPref(String target, String key) {
        // The second argument is the default value returned when target is not stored.
        return PreferenceHelper.getPreferences(this).getString(target, key);
    }

    /**
     * 사용자 정의 네비게이션 텍스트로 네비게이션 바 초기화
     * @param isUsedNavi 네비게이션 바 사용 여부
     * @param naviText 네비게이션 텍스트
     * @param backClick 뒤로가기 버튼 클릭 리스너
     */
    protected void initNavigationbar(boolean isUsedNavi, String naviText, View.OnClickListener backClick) {
        // When false, nothing is initialized, and every navigation field stays null.
        if (isUsedNavi) {
            initNavigationViews();
            // 배경 색상 설정
            navigationParent.setBackgroundColor(DisplayUtil.getColor(this, R.color.navigation_background));
            centerImg.setVisibility(View.GONE);

            // 네비게이션 텍스트 설정
            navigationText.setText(naviText);

            // 뒤로가기 버튼 설정
            backBtn.setVisibility(View.VISIBLE);
            navigationText.setVisibility(View.VISIBLE);

            // 사용자 정의 또는 기본 뒤로가기 클릭 이벤트 설정
            if (backClick != null) {
                // With no listener, back calls onBackPressed, so a subclass override such as an
                // exit prompt still applies.
                backBtn.setOnClickListener(backClick);
            } else {
                backBtn.setOnClickListener(v -> handleBackClick(v));
            }

            // 기능 버튼 숨기기 (기본 네비게이션 바)
            navigationBtnSetting.setVisibility(View.GONE);
            navigationBtnAdd.setVisibility(View.GONE);
            navigationBtnEdit.setVisibility(View.GONE);
        }
    }

    /**
     * 각종 기기 연결 상태 확인
     * @return 연결 상태
     */
    protected boolean isConnected() {
        // 일반 디바이스 연결 확인
        if (Util.getSharedData_Boolean(getApplicationContext(), "Device", "Connected")) {
            // A true main-device flag counts as connected without a live check. The checks run in
            // order and stop at the first flag set. For example, with SubDevice set but not live
            // and SignPad connected, the result is false.
            return true;
        }

        // 서브 디바이스 연결 확인
        if (Util.getSharedData_Boolean(getApplicationContext(), "SubDevice", "Connected")) {
            return DeviceConfig.isSubDeviceConnected(this);
        }

        // 서명패드 디바이스 연결 확인
        if (Util.getSharedData_Boolean(this, "SignPad", "SignPadConnected")) {
            return DeviceConfig.isSignPadMode(this);
        }

        return false;
    }

    /**
     * 디버그 모드 확인
     * @param context 컨텍스트
     * @return 디버그 모드 여부
     */
    protected boolean isDebuggable(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // Only the FLAG_DEBUGGABLE bit of the manifest flags is tested.
            return (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            // 패키지 정보를 찾지 못하면 false 반환
            return false;
        }
    }

    /**
     * 네트워크 연결 상태 확인
     * @return 네트워크 연결 여부
     */
    public boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Any non-null active network returns true. The type branches only change what is logged.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                AppLog.debug("BaseActivity", "네트워크 연결 : " + activeNetwork.getTypeName());
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                AppLog.debug("BaseActivity", "네트워크 연결 : " + activeNetwork.getTypeName());
            } else {
                AppLog.debug("BaseActivity", "네트워크 연결 : " + activeNetwork.getTypeName());
            }
            return true;
        } else {
            AppLog.debug("BaseActivity", "네트워크 연결 안됨  ====");
        }

        return false;
    }

    /**
     * 메인 디바이스 연결 상태 확인
     * @return 메인 디바이스 연결 여부
     */
    public boolean isMainConnected() {
        if (Util.getSharedData_Boolean(getApplicationContext(), "Device", "Connected")) {
            return DeviceConfig.isDeviceConnected(this);
        }
        return false;
    }

    /**
     * 서브 디바이스 연결 상태 확인
     * @return 서브 디바이스 연결 여부
     */
    public boolean isSubConnected() {
        if (Util.getSharedData_Boolean(getApplicationContext(), "SubDevice", "Connected")) {
            return DeviceConfig.isSubDeviceConnected(this);
        }
        return false;
    }

    /**
     * 텔레포니 기능 활성화 여부 확인
     * @return 텔레포니 기능 활성화 여부
     */
    protected boolean isTelephonyEnabled() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Devices with no SIM, or with a locked SIM, report false.
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * 설정 변경 이벤트 처리
     * @param newConfig 새로운 설정
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String logTag = "BaseActivity";
        super.onConfigurationChanged(newConfig);

        // 변경된 첫 번째 설정 항목 로깅 (orientation, density 등)
        if ((newConfig.keyboard - preConfig.keyboard) != 0) {
            AppLog.debug(logTag, "newConfig keyboard: " + newConfig.keyboard + ", preConfig keyboard: " + preConfig.keyboard);
        } else if ((newConfig.orientation - preConfig.orientation) != 0) {
            AppLog.debug(logTag, "newConfig orientation: " + newConfig.orientation + ", preConfig orientation: " + preConfig.orientation);
        } else if ((newConfig.keyboardHidden - preConfig.keyboardHidden) != 0) {
            AppLog.debug(logTag, "newConfig keyboardHidden: " + newConfig.keyboardHidden + ", preConfig keyboardHidden: " + preConfig.keyboardHidden);
        } else if ((newConfig.densityDpi - preConfig.densityDpi) != 0) {
            AppLog.debug(logTag, "newConfig densityDpi: " + newConfig.densityDpi + ", preConfig densityDpi: " + preConfig.densityDpi);
        } else if ((newConfig.hardKeyboardHidden - preConfig.hardKeyboardHidden) != 0) {
            AppLog.debug(logTag, "newConfig hardKeyboardHidden: " + newConfig.hardKeyboardHidden + ", preConfig hardKeyboardHidden: " + preConfig.hardKeyboardHidden);
        } else if ((newConfig.mcc-preConfig.mcc) != 0) {
            AppLog.debug(logTag, "newConfig mcc: " + newConfig.mcc + ", preConfig mcc: " + preConfig.mcc);
        } else if ((newConfig.mnc-preConfig.mnc) != 0) {
            AppLog.debug(logTag, "newConfig mnc: " + newConfig.mnc + ", preConfig mnc: " + preConfig.mnc);
        } else if ((newConfig.navigation-preConfig.navigation) != 0) {
            AppLog.debug(logTag, "newConfig navigation: " + newConfig.navigation + ", preConfig navigation: " + preConfig.navigation);
        } else if ((newConfig.navigationHidden-preConfig.navigationHidden) != 0) {
            AppLog.debug(logTag, "newConfig navigationHidden: " + newConfig.navigationHidden + ", preConfig navigationHidden: " + preConfig.navigationHidden);
        } else if ((newConfig.screenHeightDp-preConfig.screenHeightDp) != 0) {
            AppLog.debug(logTag, "newConfig screenHeightDp: " + newConfig.screenHeightDp + ", preConfig screenHeightDp: " + preConfig.screenHeightDp);
        } else if ((newConfig.screenLayout-preConfig.screenLayout) != 0) {
            AppLog.debug(logTag, "newConfig screenLayout: " + newConfig.screenLayout + ", preConfig screenLayout: " + preConfig.screenLayout);
        } else if ((newConfig.screenWidthDp-preConfig.screenWidthDp) != 0) {
            AppLog.debug(logTag, "newConfig screenWidthDp: " + newConfig.screenWidthDp + ", preConfig screenWidthDp: " + preConfig.screenWidthDp);
        } else if ((newConfig.smallestScreenWidthDp-preConfig.smallestScreenWidthDp) != 0) {
            AppLog.debug(logTag, "newConfig smallestScreenWidthDp: " + newConfig.smallestScreenWidthDp + ", preConfig smallestScreenWidthDp: " + preConfig.smallestScreenWidthDp);
        } else if ((newConfig.touchscreen-preConfig.touchscreen) != 0) {
            AppLog.debug(logTag, "newConfig touchscreen: " + newConfig.touchscreen + ", preConfig touchscreen: " + preConfig.touchscreen);
        } else if ((newConfig.uiMode-preConfig.uiMode) != 0) {
            AppLog.debug(logTag, "newConfig uiMode: " + newConfig.uiMode + ", preConfig uiMode: " + preConfig.uiMode);
        } else if ((newConfig.fontScale-preConfig.fontScale) != 0) {
            AppLog.debug(logTag, "newConfig fontScale: " + newConfig.fontScale + ", preConfig fontScale: " + preConfig.fontScale);
        } else {
            AppLog.debug(logTag, "Not Supported Configuration.");
        }

        // The stored copy becomes the baseline for the next change.
        preConfig = new Configuration(newConfig);
    }

    /**
     * 액티비티 생성 시 초기화
     * @param savedInstanceState 이전 인스턴스 상태
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 설정 관리
        preConfig = new Configuration(getResources().getConfiguration());
        Configuration config = getResources().getConfiguration();

        // 화면 방향 미지정
        try {
            // Failures are ignored, and the activity keeps whatever orientation it already had.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {

        }

        // 호출 액티비티 로깅
        if (getCallingActivity() != null) {
            // getCallingActivity is non-null only when this activity was started for a result.
            AppLog.debug("BaseActivity", "onCreate : " + getCallingActivity().getClassName());
        }

        // 애플리케이션 및 설정 초기화
        appInfo = (KisAgentApplication) this.getApplication();
        mPref = PreferenceHelper.getPreferences(this);
    }

    /**
     * 액티비티 종료 시 로깅
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.debug("BaseActivity", "[ONDESTROY]");
        AppLog.debug("BaseActivity", "\n");
    }

    /**
     * 액티비티 일시 정지 시 전환 애니메이션 제거
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppLog.debug("BaseActivity", "[ONPAUSE]");
        // Passing 0, 0 turns off the transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }

    /**
     * 전체 화면 모드 설정
     */
    protected void setFullScreen() {
        // The mask limits the change to the fullscreen bit; other window flags are kept.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 로컬 설정값 저장
     * @param target 설정 키
     * @param key 설정값
     */
    public void setPref(String target, String key) {
        SharedPreferences sp = PreferenceHelper.getPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(target, key);
        // apply updates memory at once and writes to disk in the background.
        ed.apply();
    }

    /**
     * 진행상황 다이얼로그 표시
     */
    public void showProgress() {
        // No dialog is shown while the countdown is visible. Otherwise the previous dialog is
        // closed first, so only one is ever tracked, and the new one cannot be cancelled by the
        // user.
        if (ImmersiveModeHelper.isCountdownShowing()) {
            return;
        }

        try {
            if (basicProgress != null && basicProgress.isShowing()) {
                basicProgress.dismiss();
            }
            ProgressDialogHelper.ProgressDialogBuilder progressBuilder = new ProgressDialogHelper.ProgressDialogBuilder(this);
            basicProgress = progressBuilder.build();
            basicProgress.setCancelable(false);
            basicProgress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 지정된 컨텍스트로 진행상황 다이얼로그 표시
     * @param context 컨텍스트
     */
    public void showProgress(Context context) {
        if (ImmersiveModeHelper.isCountdownShowing()) {
            return;
        }

        try {
            if (basicProgress != null && basicProgress.isShowing()) {
                basicProgress.dismiss();
            }
            // The dialog is built on the given context but stored in the same field, so
            // dismissProgress closes it too.
            ProgressDialogHelper.ProgressDialogBuilder progressBuilder = new ProgressDialogHelper.ProgressDialogBuilder(context);
            basicProgress = progressBuilder.build();
            basicProgress.setCancelable(false);
            basicProgress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 아이콘 이미지를 포함하는 네비게이션 바 초기화
     * @param isUsedNavi 네비게이션 바 사용 여부
     * @param iconImg 아이콘 이미지 리소스 ID
     */
    protected void initNavigationbar(boolean isUsedNavi, int iconImg) {
        // This variant hides the back button and sets no back listener.
        if (isUsedNavi) {
            initNavigationViews();
            // 배경 색상 설정
            navigationParent.setBackgroundColor(DisplayUtil.getColor(this, R.color.navigation_background_icon));

            // 아이콘 이미지 설정
            centerImg.setImageResource(iconImg);
            centerImg.setVisibility(View.VISIBLE);
            backBtn.setVisibility(View.GONE);
            navigationText.setVisibility(View.GONE);

            // 기능 버튼 숨기기
            navigationBtnSetting.setVisibility(View.GONE);
            navigationBtnAdd.setVisibility(View.GONE);
            navigationBtnEdit.setVisibility(View.GONE);
        }
    }

    /**
     * 설정 및 추가 버튼을 포함하는 네비게이션 바 초기화
     * @param isUsedNavi 네비게이션 바 사용 여부
     * @param naviText 네비게이션 텍스트
     * @param settingClick 설정 버튼 클릭 리스너
     * @param addClick 추가 버튼 클릭 리스너
     */
    protected void initNavigationbar(boolean isUsedNavi, String naviText, View.OnClickListener settingClick, View.OnClickListener addClick) {
        if (isUsedNavi) {
            initNavigationViews();
            // 네비게이션 텍스트 설정
            navigationText.setText(naviText);

            // 배경 색상 설정
            navigationParent.setBackgroundColor(DisplayUtil.getColor(this, R.color.navigation_background));
            centerImg.setVisibility(View.GONE);

            // 뒤로가기 버튼 설정
            backBtn.setVisibility(View.VISIBLE);
            navigationText.setVisibility(View.VISIBLE);

            // 기능 버튼 표시
            navigationBtnSetting.setVisibility(View.VISIBLE);
            navigationBtnAdd.setVisibility(View.VISIBLE);

            // 이벤트 핸들러 설정
            backBtn.setOnClickListener(v -> handleBackClickWithSettings(v));
            navigationBtnSetting.setOnClickListener(settingClick);
            navigationBtnAdd.setOnClickListener(addClick);

            // 편집 버튼 숨기기
            navigationBtnEdit.setVisibility(View.GONE);
        }
    }

    /**
     * 설정, 편집, 추가 버튼을 포함하는 네비게이션 바 초기화
     * @param naviText 네비게이션 텍스트
     * @param settingClick 설정 버튼 클릭 리스너
     * @param editClick 편집 버튼 클릭 리스너
     * @param addClick 추가 버튼 클릭 리스너
     */
    protected void initNavigationbar(String naviText, View.OnClickListener settingClick, View.OnClickListener editClick, View.OnClickListener addClick) {
        // There is no isUsedNavi check, so the views are always looked up and every button is
        // shown.
        initNavigationViews();
        // 네비게이션 텍스트 설정
        navigationText.setText(naviText);

        // 배경 색상 설정
        navigationParent.setBackgroundColor(DisplayUtil.getColor(this, R.color.navigation_background));
        centerImg.setVisibility(View.GONE);

        // 뒤로가기 버튼 설정
        backBtn.setVisibility(View.VISIBLE);
        navigationText.setVisibility(View.VISIBLE);

        // 기능 버튼 표시
        navigationBtnSetting.setVisibility(View.VISIBLE);
        navigationBtnAdd.setVisibility(View.VISIBLE);
        navigationBtnEdit.setVisibility(View.VISIBLE);

        // 이벤트 핸들러 설정
        backBtn.setOnClickListener(v -> handleBackClickWithEdit(v));
        navigationBtnSetting.setOnClickListener(settingClick);
        navigationBtnAdd.setOnClickListener(addClick);
        navigationBtnEdit.setOnClickListener(editClick);
    }
}
