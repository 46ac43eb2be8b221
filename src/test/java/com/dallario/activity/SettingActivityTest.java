package com.dallario.activity;

import static com.dallario.activity.DallarioStore.clickDialogButton;
import static com.dallario.activity.DallarioStore.dialogMessage;
import static com.dallario.activity.DallarioStore.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.payment.CardReaderManager;
import app.receipt.Company;
import io.realm.Realm;
import kis.app.PrefsUtils;
import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.activity.FindSCRActivity;

/** The Bluetooth reader settings: reached from the reader search, device list, app reset, signup. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The reader engine is one per process; under Robolectric each test has a new Application,
        // so its discovery receiver is put on this one (a device has one Application per process).
        CardReaderManager manager = CardReaderManager.getInstance(app);
        manager.unregisterReceiver();
        manager.setContext(app);
        manager.registerReceiver();
    }

    @Test
    public void findReaderBluetoothTabOpensTheBluetoothReaderSettings() {
        FindSCRActivity find = Robolectric.buildActivity(FindSCRActivity.class).setup().get();
        find.findViewById(R.id.type_bluetooth).performClick();

        Intent next = shadowOf(find).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        assertEquals("블루투스 리더기 설정", ((TextView) setting.findViewById(R.id.navTitle)).getText().toString());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.layout_company_info).getVisibility());
    }

    @Test
    public void deviceListScansAndListsAFoundReader() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.layout_reader_connect).performClick();
        Intent open = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), open.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.pb_list_progress).getVisibility());

        found("KISBTR-0001", ADDRESS);
        found("Galaxy Buds", "66:77:88:99:AA:BB"); // not a reader: left out
        found("KISBTR-0001", ADDRESS); // seen twice: listed once
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        ListView discovered = list.findViewById(R.id.ll_discovered_devices);
        assertEquals(1, discovered.getAdapter().getCount());
        assertEquals("KISBTR-0001\n" + ADDRESS, discovered.getAdapter().getItem(0));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.pb_list_progress).getVisibility());

        // Picking it asks to connect and already answers the settings screen with the address.
        TextView row = (TextView) discovered.getAdapter().getView(0, null, discovered);
        discovered.performItemClick(row, 0, 0);
        assertEquals(String.format(list.getString(R.string.ps_confirm_connection), "KISBTR-0001"), dialogMessage());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    private void found(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void appResetLeadsThroughTermsToSignup() {
        DallarioStore.seed();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("initial", true).commit();
        PrefsUtils.putString2(app, "device_name", "KISBTR-0001");

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.layout_reset_app).performClick();
        assertTrue(dialogMessage(), dialogMessage().startsWith("앱을 초기화시키겠습니까?"));
        clickDialogButton("확인");
        assertTrue(dialogMessage(), dialogMessage().startsWith("앱을 초기화 시킬 경우"));
        clickDialogButton("확인");

        Intent terms = shadowOf(setting).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, terms.getFlags());
        assertTrue(setting.isFinishing());
        assertEquals(0, Realm.getDefaultInstance().where(Company.class).findAll().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("initial", true));
        assertEquals("", PrefsUtils.getString2(app, "device_name", ""));

        TermsActivity termsScreen = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        // Next before agreeing names the first term not agreed to.
        termsScreen.findViewById(R.id.next_button).performClick();
        String first = ((TextView) termsScreen.findViewById(R.id.terms_check1)).getText().toString();
        assertEquals(first + "에 동의해야 합니다.", dialogMessage());

        // The third-party terms are read from the app's assets into the text view.
        termsScreen.findViewById(R.id.view_terms3_button).performClick();
        Intent detail = shadowOf(termsScreen).getNextStartedActivity();
        assertEquals(TermsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("index", 0));
        TermsDetailActivity detailScreen = Robolectric.buildActivity(TermsDetailActivity.class, detail).setup().get();
        TextView text = detailScreen.findViewById(R.id.terms_text);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().length() > 0);

        for (int id : new int[]{R.id.terms_check1, R.id.terms_check2, R.id.terms_check3}) {
            termsScreen.findViewById(id).performClick();
        }
        assertTrue(((android.widget.CheckBox) termsScreen.findViewById(R.id.all_agree_check)).isChecked());
        termsScreen.findViewById(R.id.next_button).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(termsScreen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PrefsUtils.getBoolean2(app, "isPrivacyOption", true));
    }

    @Test
    public void signupChecksItsFieldsThenEndsInTheMerchantRequestFailure() throws Exception {
        DallarioStore.clear();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        TextView bizNo = signup.findViewById(R.id.biz_no_input);
        TextView managerNo = signup.findViewById(R.id.manager_no_input);
        TextView terminalNo = signup.findViewById(R.id.terminal_no_input);
        View submit = signup.findViewById(R.id.submit_button);

        bizNo.setText("123456789");
        submit.performClick();
        assertEquals("사업자 번호 10자리를 입력하세요", dialogMessage());
        bizNo.setText("1234567890");
        managerNo.setText("12");
        submit.performClick();
        assertEquals("관리번호 4자리를 입력하세요", dialogMessage());
        managerNo.setText("0001");
        submit.performClick();
        assertEquals("단말기 일련번호를 입력하세요", dialogMessage());

        // The merchant request goes out to the VAN (here a local one that reads it and hangs up:
        // nothing can answer a request framed by the spec's emptied literals). The client waits
        // about 20 s for an answer, then reports that none came.
        terminalNo.setText("T0001");
        try (LocalVan van = new LocalVan(60100)) {
            submit.performClick();
            long end = System.currentTimeMillis() + 30000;
            while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(20);
            }
            assertTrue(van.request().length > 0);
            assertEquals("거래 실패. 통신오류[READ NULL]\n승인내역 확인요망", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(signup.isFinishing());
        assertEquals(0, Realm.getDefaultInstance().where(Company.class).findAll().size());
    }

    /** The company list (company info's delete button): the checked companies, and only they, are deleted. */
    @Test
    public void companyDeleteRemovesExactlyTheCheckedCompanies() {
        DallarioStore.seed();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int no = 11; no <= 13; no++) {
            Company company = new Company();
            company.setCompanyNo(no);
            company.setBizNo("10000000" + no);
            company.setSerialNum(String.valueOf((char) ('A' + no - 11)));
            realm.copyToRealm(company);
        }
        realm.commitTransaction();

        CompanyDeleteActivity delete = Robolectric.buildActivity(CompanyDeleteActivity.class).setup().get();
        idle();
        RecyclerView list = delete.findViewById(R.id.companyRecyclerView);
        assertEquals(4, list.getAdapter().getItemCount());
        // Scroll to B (row 2) and C (row 3) and check them.
        for (int position = 2; position <= 3; position++) {
            list.scrollToPosition(position);
            idle();
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            assertEquals(position == 2 ? "B" : "C", ((TextView) row.findViewById(R.id.serialNumText)).getText().toString());
            row.findViewById(R.id.deleteCheckBox).performClick();
        }
        ViewGroup screen = (ViewGroup) list.getParent();
        screen.getChildAt(screen.getChildCount() - 1).performClick(); // the delete button
        clickDialogButton("삭제");

        StringBuilder left = new StringBuilder();
        for (Object company : Realm.getDefaultInstance().where(Company.class).findAll()) {
            left.append(((Company) company).getCompanyNo()).append(' ');
        }
        assertEquals(DallarioStore.COMPANY_NO + " 11 ", left.toString());
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
