/*
 * Lets the user choose one of two key download modes and start the download. The two buttons act
 * as a toggle through their selected state, and each sets its own guide text. The download button
 * passes the choice to KeydownController as "1" or "2", together with the company from
 * AppIdProvider.
 */
package kr.co.welbenia.andagent.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.cardreader.KeydownController;
import kr.co.welbenia.andagent.R;
import app.util.AppIdProvider;

public class KeyDownActivity extends BaseActivity {

    private Button mButton1;
    private Button mButton2;
    private TextView mGuide;

    private void onButtonClick(View v) {
        mButton1.setSelected(true);
        mButton2.setSelected(false);
        mGuide.setText("리더기를 장비에 연결 후\n키 다운로드 버튼을 클릭해주세요.");
    }

    private void onButton2Click(View v) {
        mButton1.setSelected(false);
        mButton2.setSelected(true);
        mGuide.setText("동일 가맹점으로 최초 키 다운로드를 진행한 경우\n키 다운로드 버튼을 클릭해주세요.");
    }

    private void onKeyDown(View v) {
        boolean button1Pressed = mButton1.isSelected();

        // Mode "1" is used when the first button is selected, otherwise "2"; the controller object
        // is not kept.
        new KeydownController(this, AppIdProvider.getCompany(this), button1Pressed ? "1" : "2");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_key_down);

        initNavigationbar(true, "키 다운로드", null);

        mButton1 = (Button) findViewById(R.id.button1);
        mButton2 = (Button) findViewById(R.id.button2);
        // The first mode is preselected, so a download with no toggle click uses "1".
        mButton1.setSelected(true);

        mGuide = (TextView) findViewById(R.id.text_guide);
        mGuide.setText("리더기를 장비에 연결 후\n키 다운로드 버튼을 클릭해주세요.");

        mButton1.setOnClickListener((v) -> {
                    onButtonClick(v);
        });
        mButton2.setOnClickListener((v) -> {
                    onButton2Click(v);
        });
        findViewById(R.id.btnDownload).setOnClickListener((v) -> {
                    onKeyDown(v);
        });
    }

}
