package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.InputStream;

import kr.co.welbenia.andagent.R;

import app.util.AppUtils;
import kis.app.DialogUtils;
import logging.Logger2;

/**
 * 약관 동의 액티비티
 * 이용약관과 개인정보수집/이용안내에 대한 사용자 동의를 받는 액티비티
 * 
 * 주요 기능:
 * - 이용약관과 개인정보수집/이용안내 표시
 * - 전체 동의 및 개별 동의 처리
 * - 동의 상태에 따른 다음 단계 버튼 표시 변경
 * - 동의 완료 후 회원가입 액티비티로 이동
 */
public class TermsActivity extends BaseActivity implements View.OnClickListener {

    /** 전체 동의 버튼 */
    private ImageButton allAgreeButton;
    /** 이용약관 동의 버튼 */
    private Button termsButton;
    /** 개인정보수집/이용안내 동의 버튼 */
    private Button privacyButton;
    /** 다음 단계 버튼 */
    private Button nextButton;

    /**
     * UI 컴포넌트 설정
     * assets에서 약관 내용을 읽어와서 TextView에 설정
     */
    private void setupViews() {
        // 버튼 초기화
        allAgreeButton = (ImageButton) findViewById(R.id.ib_checkbox_all);
        termsButton = (Button) findViewById(R.id.btn_checkbox_terms);
        privacyButton = (Button) findViewById(R.id.btn_checkbox_privacy);
        
        // 텍스트뷰 초기화
        TextView termsText = (TextView) findViewById(R.id.tv_terms);
        TextView privacyText = (TextView) findViewById(R.id.tv_privacy);
        
        // 다음 단계 버튼 초기화
        nextButton = (Button) findViewById(R.id.btn_apply);
        // This background is the same one updateNextButton uses for "not all agreed", so the first
        // look matches zero agreements.
        nextButton.setBackgroundResource(R.drawable.button_apply_disabled);

        // 클릭 리스너 설정
        allAgreeButton.setOnClickListener(this);
        termsButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // assets에서 약관 내용 읽기
        AssetManager assetManager = getAssets();

        InputStream isTerms = null;
        InputStream isPrivacy = null;
        try {
            // 약관 파일 읽기
            isTerms = assetManager.open("terms.txt");
            isPrivacy = assetManager.open("privacy.txt");

            // The buffers are sized from available() before reading.
            byte[] bufferTerms = new byte[isTerms.available()];
            byte[] bufferPrivacy = new byte[isPrivacy.available()];

            // Any failure in this block is only printed. The text views are left as the layout set
            // them, and the screen stays usable.
            isTerms.read(bufferTerms);
            isTerms.close();
            isPrivacy.read(bufferPrivacy);
            isPrivacy.close();

            // The bytes are decoded with the platform default charset.
            String strTerms = new String(bufferTerms);
            String strPrivacy = new String(bufferPrivacy);

            // TextView에 약관 내용 설정
            termsText.setText(strTerms);
            privacyText.setText(strPrivacy);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 다음 단계 버튼 상태 업데이트
     * 이용약관과 개인정보수집/이용안내 모두에 동의했을 때 버튼 표시 변경
     */
    private void updateNextButton() {
        // 동의한 약관 개수 계산
        int agreedCount = 0;

        if (termsButton.isSelected()) {
            agreedCount++;
        }

        if (privacyButton.isSelected()) {
            agreedCount++;
        }

        // 모든 약관에 동의했을 때 버튼 표시 변경
        if (agreedCount == 2) {
            Logger2.info("All selected");
            nextButton.setBackgroundResource(R.drawable.button_apply_enabled);
            nextButton.setTextColor(ContextCompat.getColor(this, R.color.apply_text_enabled));
        } else {
            Logger2.info("Not All selected");
            nextButton.setBackgroundResource(R.drawable.button_apply_disabled);
            nextButton.setTextColor(ContextCompat.getColor(this, R.color.apply_text_disabled));
        }
    }

    /**
     * 앱 종료 처리
     * 
     * @param v 클릭된 뷰
     */
    private void exitApp(View v) {
        // Dialogs are closed before the activities finish, so none stays attached to a finished
        // window.
        DialogUtils.dismissDialog();

        AppUtils.finishAllActivities(this);
    }

    /**
     * 개별 약관 동의 토글
     * 
     * @param button 약관 동의 버튼
     */
    private void toggleAgreement(Button button) {
        button.setSelected(!button.isSelected());
        allAgreeButton.setSelected(termsButton.isSelected() && privacyButton.isSelected());
        updateNextButton();
    }

    /**
     * 뒤로 가기 버튼 클릭 시 앱 종료 확인 다이얼로그 표시
     */
    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. It asks to close the whole app.
        DialogUtils.showCancelConfirmDialog(this, "앱을 종료하시겠습니까?", view -> exitApp(view), true);
    }

    /**
     * 클릭 이벤트 처리
     * 
     * @param v 클릭된 뷰
     */
    @Override
    public void onClick(View v) {
        // 전체 동의 버튼 클릭 처리
        if (allAgreeButton == v) {
            // Selecting all sets both items to the same state. Toggling a single item keeps
            // allAgreeButton in step with the items, so its next tap follows the items' state.
            if (allAgreeButton.isSelected() == false) {
                // 전체 동의 선택
                allAgreeButton.setSelected(true);
                termsButton.setSelected(true);
                privacyButton.setSelected(true);
            } else {
                // 전체 동의 해제
                allAgreeButton.setSelected(false);
                termsButton.setSelected(false);
                privacyButton.setSelected(false);
            }
            updateNextButton();
        }

        // 개별 약관 동의 토글
        if (termsButton == v) {
            toggleAgreement(termsButton);
        }

        if (privacyButton == v) {
            toggleAgreement(privacyButton);
        }

        // 다음 단계 버튼 클릭 처리
        if (nextButton == v) {
            // 이용약관 동의 확인
            if (!termsButton.isSelected()) {
                DialogUtils.showConfirmDialog(this, "이용약관에 동의하셔야 합니다", true);
                return;
            }

            // 개인정보수집/이용안내 동의 확인
            if (!privacyButton.isSelected()) {
                DialogUtils.showConfirmDialog(this, "개인정보수집/이용안내에 동의하셔야 합니다.", true);
                return;
            }

            // 회원가입 액티비티로 이동
            startActivity(new Intent(this, SignupActivity.class));
        }
    }

    /**
     * 액티비티 생성 시 호출
     * - 레이아웃 설정 및 네비게이션 바 초기화
     * - UI 컴포넌트 설정 및 약관 내용 표시
     * 
     * @param savedInstanceState 이전 인스턴스 상태
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_agree);

        // 네비게이션 바 초기화
        initNavigationbar(true, "약관", null);

        // UI 컴포넌트 설정
        setupViews();
    }
}
