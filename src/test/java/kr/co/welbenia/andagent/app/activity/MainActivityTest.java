package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.idle;
import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.tap;
import static kr.co.welbenia.andagent.app.activity.Screens.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.IllegalCharsetNameException;

import app.receipt.Company;
import app.receipt.Receipt;
import app.util.AppIdProvider;
import io.realm.Realm;
import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

/** The home screen: each tile opens its screen; the two sales tiles are hidden. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachTileOpensItsScreen() {
        MainActivity main = open(MainActivity.class, null);

        assertEquals(FindSCRActivity.class.getName(), target(tap(main, R.id.scrMenu)));
        assertEquals(FindSubSCRActivity.class.getName(), target(tap(main, R.id.subScrMenu)));
        assertEquals(FindCATActivity.class.getName(), target(tap(main, R.id.catMenu)));
        assertEquals(FindSignPadActivity.class.getName(), target(tap(main, R.id.signPadMenu)));
        assertEquals(CompanyRegisterActivity.class.getName(), target(tap(main, R.id.companyRegisterMenu)));
        assertEquals(KeyDownActivity.class.getName(), target(tap(main, R.id.keyDownMenu)));
        assertEquals(CustomerCenterActivity.class.getName(), target(tap(main, R.id.customerCenterMenu)));
        assertEquals(SettingActivity.class.getName(), target(tap(main, R.id.settingMenu)));

        assertEquals(View.GONE, main.findViewById(R.id.salesMenu).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.todaySalesMenu).getVisibility());
    }

    @Test
    public void scannedPointInquiryOpensItsReceipt() {
        Context app = RuntimeEnvironment.getApplication();
        Company company = new Company();
        company.setCompanyNo(1);
        company.setCatId("1234567890");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(company);
        realm.commitTransaction();
        AppIdProvider.saveCompany(app, company);
        Util.setSharedData(app, "Device", "Connected", true);
        PointActivity point = open(PointActivity.class, null);

        // The save screen answers under the scanner's request code; that is not a scan.
        shadowOf(point).receiveResult(tap(point, R.id.btnOkSave), Activity.RESULT_OK, new Intent());

        point.findViewById(R.id.btnOkInquiry).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // QR/바코드 인식
        Intent scan = shadowOf(point).getNextStartedActivity();
        // This tree's spec library names no charset, so building the request throws before it is sent.
        assertThrows(IllegalCharsetNameException.class, () -> shadowOf(point).receiveResult(
                scan, Activity.RESULT_OK, new Intent().putExtra("outBarcodeNumber", "1234567890123456")));
        WelbeniaSpec spec = ReflectionHelpers.getField(point, "spec");
        assertEquals("1234567890123456", spec.inCardNo);
        // The server's approval, its fields set as the reply parser would leave them.
        spec.outReplyCode = "0000";
        spec.outAccepterName = "OK캐쉬백";
        point.responseListener.onSuccess(new byte[0]);

        Intent toReceipt = shadowOf(point).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), target(toReceipt));
        Receipt saved = Realm.getDefaultInstance().where(Receipt.class)
                .equalTo("receiptId", toReceipt.getIntExtra("receipt_id", 0)).findFirst();
        assertEquals("1234-5678-****-****", saved.getCardNo());
    }
}
