/*
 * Shows the version screen, where the user picks the update server, switches automatic updates on
 * or off, and starts an update check. The server choice is kept in the static serverType, so it
 * outlives this screen's instances; it sets the checkbox on entry and is passed to UpdateService
 * as the "server" extra. The auto-update flag is loaded from preferences in onCreate, changed only
 * through the dialog that showAutoUpdateDialog builds, and saved and displayed by
 * updateAutoUpdateStatus.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.tms.UpdateService;

import kis.app.DialogUtils;
import kis.app.PrefsUtils;

public class AppVersionCheckActivity extends BaseActivity {
    /**
     * Starts as true, and true is also the default when the "auto_update_flag" preference is
     * missing, so a fresh install shows "사용".
     */
    private boolean autoUpdateFlag = true;
    private CheckBox checkbox_appgat_test = null;
    private Context context;
    private TextView tv_auto_update_on_off;
    /**
     * Null until the checkbox is first clicked; while null, the checkbox keeps its layout state
     * and the service receives a null "server" extra.
     */
    public static String serverType;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting_app_version);
        initNavigationbar(true,"버전 확인",null);

        this.checkbox_appgat_test = (CheckBox)findViewById(R.id.checkbox_appgat_test);
        // Only a non-null value overrides the checkbox: "dev" checks it, and any other value, such
        // as "real", unchecks it.
        if (serverType != null) {
            this.checkbox_appgat_test.setChecked("dev".equals(serverType));
        }
        this.context = this;
        // Must be loaded before updateAutoUpdateStatus runs at the end of onCreate, because that
        // call writes the field back to preferences and would otherwise store the default true
        // over the saved choice.
        this.autoUpdateFlag = PrefsUtils.getBoolean2(getApplicationContext(), "auto_update_flag", true);
        RelativeLayout rl_auto_update = (RelativeLayout)findViewById(R.id.rl_auto_update);
        this.tv_auto_update_on_off = (TextView)findViewById(R.id.tv_auto_update_on_off);
        // 체크 여부에 따라 업데이트 서버 선택
        this.checkbox_appgat_test.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The checked state after the click decides the server: checked gives "dev",
                // unchecked gives "real".
                if(checkbox_appgat_test.isChecked()){
                    serverType = "dev";
                }else{
                    serverType = "real";
                }

            }
        });

        rl_auto_update.setOnClickListener(v -> {
            showAutoUpdateDialog(v);
        });

        ((TextView)findViewById(R.id.tv_current_version_name)).setText("1070");
        ((TextView)findViewById(R.id.tv_current_version_date)).setText("2025.02.17");
        // Fills the on/off label from the flag loaded above and writes the same value back to
        // preferences.
        updateAutoUpdateStatus();
    }

    /**
     * Builds the dialog content in code: a prompt followed by "사용" and "미사용" buttons. The button
     * that matches the current flag is drawn blue with white text and the other white with gray
     * text. The dialog's "취소" button only calls DialogUtils.dismissDialog.
     */
    private void showAutoUpdateDialog(View view) {

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so this spacing does not scale with screen density.
        mainLayout.setPadding(100,80,100,50);

        // TextView 설정
        TextView textView = new TextView(this);
        textView.setText("자동 업데이트를 설정해 주세요");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, 0, 0, 100);
        mainLayout.addView(textView, textParams);

        Button btn_use = new Button(this);
        btn_use.setText("사용");
        btn_use.setOnClickListener(v -> {
            setAutoUpdateOn(v);
        });

        if(autoUpdateFlag){
            btn_use.setBackground(ContextCompat.getDrawable(this,R.drawable.button_small_blue));
            btn_use.setTextColor(Color.WHITE);
        }else{
            btn_use.setBackground(ContextCompat.getDrawable(this,R.drawable.button_small_white));
            btn_use.setTextColor(Color.GRAY);
        }
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both buttons share btnParams, so both get the same 30-pixel bottom margin.
        btnParams.setMargins(0, 0, 0, 30);
        mainLayout.addView(btn_use, btnParams);

        Button btn_not_use = new Button(this);
        btn_not_use.setText("미사용");

        if(autoUpdateFlag){
            btn_not_use.setTextColor(Color.GRAY);
            btn_not_use.setBackground(ContextCompat.getDrawable(this,R.drawable.button_small_white));
        }else{
            btn_not_use.setTextColor(Color.WHITE);
            btn_not_use.setBackground(ContextCompat.getDrawable(this,R.drawable.button_small_blue));
        }
        btn_not_use.setOnClickListener(v -> {
            setAutoUpdateOff(v);
        });
        mainLayout.addView(btn_not_use,btnParams);

        DialogUtils.showGroupDialog(this,mainLayout,"취소", v -> {
            dismissDialog(v);
        },false);
    }

    /**
     * Both choices set the flag and then go through updateAutoUpdateStatus, which saves it,
     * refreshes the label and calls DialogUtils.dismissDialog.
     */
    private void setAutoUpdateOn(View view){
        autoUpdateFlag =true;
        updateAutoUpdateStatus();
    }

    private void setAutoUpdateOff(View view){
        autoUpdateFlag =false;
        updateAutoUpdateStatus();
    }

    /**
     * Saving to preferences happens only here, so any new way of changing autoUpdateFlag must call
     * this method for the change to persist.
     */
    public void updateAutoUpdateStatus() {
        PrefsUtils.putBoolean2(getApplicationContext(), "auto_update_flag", autoUpdateFlag);
        tv_auto_update_on_off.setText(autoUpdateFlag ? "사용" : "미사용");
        DialogUtils.dismissDialog();
    }

    private static void dismissDialog(View view) {
        DialogUtils.dismissDialog();
    }

    public void clickAppVersionCheck(View v) {
        // On API 26 and later, installing packages needs the per-app "install unknown apps"
        // permission. If it is missing, this package's settings page opens with request code 1,
        // and the service start below still runs at once without waiting for that result.
        if (Build.VERSION.SDK_INT >= 26 && !this.context.getPackageManager().canRequestPackageInstalls()) {
            startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse(String.format("package:%s", new Object[]{getPackageName()}))), 1);
        }
        Intent serviceInt = new Intent(this, UpdateService.class).setAction("Start");
        serviceInt.putExtra("server",serverType);
        // On API 33 and later, a result other than 0 (PERMISSION_GRANTED) requests the
        // notification permission with code 101, and this call does not start the service.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);
            } else {
                this.context.startForegroundService(serviceInt);
            }
        } else if (Build.VERSION.SDK_INT >= 26) {
            this.context.startForegroundService(serviceInt);
        } else {
            this.context.startService(serviceInt);
        }
    }

}
