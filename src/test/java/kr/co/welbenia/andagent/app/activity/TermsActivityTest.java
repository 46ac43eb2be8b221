package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.dialogText;
import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.tap;
import static kr.co.welbenia.andagent.app.activity.Screens.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.welbenia.andagent.R;

/** The first-run terms screen: both agreements are needed before sign-up opens. */
@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    @Test
    public void signupOpensOnlyAfterBothAgreements() {
        TermsActivity terms = open(TermsActivity.class, null);
        assertNull(tap(terms, R.id.btn_apply));
        assertTrue(dialogText(), dialogText().contains("이용약관에 동의하셔야 합니다"));

        tap(terms, R.id.btn_checkbox_terms);
        assertNull(tap(terms, R.id.btn_apply));
        assertTrue(dialogText(), dialogText().contains("개인정보수집/이용안내에 동의하셔야 합니다."));

        tap(terms, R.id.ib_checkbox_all);
        assertEquals(SignupActivity.class.getName(), target(tap(terms, R.id.btn_apply)));
    }
}
