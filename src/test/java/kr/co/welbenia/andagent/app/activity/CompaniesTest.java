package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.dialogButton;
import static kr.co.welbenia.andagent.app.activity.Screens.dialogText;
import static kr.co.welbenia.andagent.app.activity.Screens.idle;
import static kr.co.welbenia.andagent.app.activity.Screens.idleUntil;
import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.tap;
import static kr.co.welbenia.andagent.app.activity.Screens.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import io.realm.Realm;
import kr.co.welbenia.andagent.R;
import kr.co.welbenia.lib.NetworkTask;

/** Registering a company (a VAN request) and deleting stored companies. */
@RunWith(RobolectricTestRunner.class)
public class CompaniesTest {

    private static void type(CompanyRegisterActivity screen, String businessNo, String password, String terminalNo) {
        ((EditText) screen.findViewById(R.id.editBusinessNo)).setText(businessNo);
        ((EditText) screen.findViewById(R.id.editPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.editTerminalNo)).setText(terminalNo);
    }

    @Test
    public void emptyBusinessNumberIsAskedFor() {
        CompanyRegisterActivity register = open(CompanyRegisterActivity.class, null);
        type(register, "", "1234", "SN0001");
        tap(register, R.id.btnRegist);
        assertTrue(dialogText(), dialogText().contains("사업자 번호 10자리를 입력하세요"));
    }

    /**
     * The registration request goes to the VAN server (redirected here to a local socket on the
     * port the code uses). Its fixed fields come from WelbeniaSpec's emptied literals, so no server
     * reply can be computed: the local server takes the (encrypted) request and sends nothing, and
     * after the code's 20 s wait the screen shows the read error and closes; no company is stored.
     */
    @Test
    public void registrationSendsTheRequestAndEndsInTheServerError() throws Exception {
        clearCompanies();
        System.setProperty(NetworkTask.HOST_PROPERTY, "127.0.0.1");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (ServerSocket van = listenOn(60100)) {
            Thread server = new Thread(() -> {
                try (Socket s = van.accept()) {
                    s.setSoTimeout(1500);
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    try {
                        while ((n = in.read(buf)) > 0) {
                            received.write(buf, 0, n);
                        }
                    } catch (SocketTimeoutException end) {
                        // the request is complete; close without an answer
                    }
                } catch (Exception ignored) {
                    // no connection
                }
            });
            server.start();

            CompanyRegisterActivity register = open(CompanyRegisterActivity.class, null);
            type(register, "1234567890", "1234", "SN0001");
            tap(register, R.id.btnRegist);
            idleUntil(() -> !dialogText().contains("가맹점 다운로드"), 45000);
            server.join(5000);

            String request = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            System.out.println("VAN request (" + received.size() + " bytes): " + request);
            System.out.println("Screen says: " + dialogText());
            assertTrue(received.size() > 0);
            assertTrue(dialogText(), dialogText().startsWith("거래 실패. 통신오류[READ NULL]\n승인내역 확인요망|"));
            dialogButton("확인").performClick();
            idle();
            assertTrue(register.isFinishing());
        }
        assertEquals(0, Realm.getDefaultInstance().where(Company.class).findAll().size());
    }

    @Test
    public void checkedCompaniesAreDeletedWithTheirReceipts() {
        clearCompanies();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int no = 1; no <= 3; no++) {
            Company c = new Company();
            c.setCompanyNo(no);
            c.setBizNo("11111111" + no + "0");
            c.setCatId("100000000" + no);
            c.setSerialNum("SN" + no);
            c.setBizName("Shop " + no);
            realm.copyToRealm(c);
            Receipt r = new Receipt();
            r.setReceiptId(no);
            r.setCompanyNo(no);
            r.setBizNo(c.getBizNo());
            r.setCatId(c.getCatId());
            r.setTradeType("신용카드 승인");
            realm.copyToRealm(r);
        }
        Item representative = new Item();
        representative.setSequenceNo(1);
        representative.setQuantity(1);
        realm.copyToRealm(representative);
        realm.commitTransaction();

        CompanyDeleteActivity delete = open(CompanyDeleteActivity.class, null);
        RecyclerView list = delete.findViewById(R.id.recyclerView);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // The representative company (company no of the first Item) cannot be checked.
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox).isEnabled());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox).performClick();

        viewWithText(delete, delete.getString(R.string.company_delete)).performClick();
        dialogButton("삭제").performClick();
        idle();

        assertEquals("[1, 3]", companyNos());
        assertEquals(0, Realm.getDefaultInstance().where(Receipt.class).equalTo("companyNo", 2).findAll().size());
        assertEquals(2, Realm.getDefaultInstance().where(Receipt.class).findAll().size());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** A local server on the port the code uses (waits while another test run holds it). */
    private static ServerSocket listenOn(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            } catch (java.net.BindException busy) {
                if (tries > 120) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    private static String companyNos() {
        java.util.List<Integer> nos = new java.util.ArrayList<>();
        for (Company c : Realm.getDefaultInstance().where(Company.class).findAll()) {
            nos.add(c.getCompanyNo());
        }
        java.util.Collections.sort(nos);
        return nos.toString();
    }

    private static void clearCompanies() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }
}
