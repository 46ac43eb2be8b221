package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.payment.CompanyInfo;
import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import io.realm.Realm;

/**
 * Merchant registration as the registration screens do it (createCompany, then saveCompany to make it
 * current) and the receipts stored for it, as the receipt search and statistics screens query them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppIdProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Realm realm;

    @Before
    public void clearTables() {
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    private static CompanyInfo merchant(String catId, String name) {
        // The registration screen fills these from the VAN answer (catId under bizNo, name under downloadPw).
        CompanyInfo info = new CompanyInfo();
        info.setBizNo(catId);
        info.setDownloadPw(name);
        info.setPhone("서울시 중구");
        info.setSerialNum("CHIP-1");
        info.setAddress("02-000-0000");
        return info;
    }

    private Company register(String bizNo, String catId, String name) {
        Company company = AppIdProvider.createCompany(bizNo, "pw", "T0001", merchant(catId, name));
        AppIdProvider.saveCompany(context, company);
        return company;
    }

    private int receiptFor(Company company) {
        Receipt receipt = new Receipt();
        receipt.setTranDate("20261217");
        receipt.setCompanyNo(company.getCompanyNo());
        receipt.setCatId(company.getCatId());
        return AppIdProvider.saveReceipt(receipt);
    }

    /** The query of the statistics screen for one company's day. */
    private int shownInStatistics(int companyNo) {
        return realm.where(Receipt.class).equalTo("tran_date", "20261217")
                .equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll().size();
    }

    @Test
    public void registeredMerchantBecomesCurrentAndItsReceiptsAreListed() {
        assertNull(AppIdProvider.getCompany(context));

        Company first = register("1234567890", "CAT00001", "first shop");
        Company current = AppIdProvider.getCompany(context);
        assertEquals("CAT00001", current.getCatId());
        assertEquals("first shop", current.getBizName());
        // The first merchant's receipts appear in search and statistics (company_no 0 is left out there).
        assertEquals(1, receiptFor(first));
        assertEquals(2, receiptFor(first));
        assertEquals(2, shownInStatistics(current.getCompanyNo()));

        // Registering the same keys again updates the stored merchant.
        register("1234567890", "CAT00009", "renamed shop");
        assertEquals(1, realm.where(Company.class).findAll().size());
        assertEquals("renamed shop", AppIdProvider.getCompany(context).getBizName());

        // Another merchant gets the next number and becomes current; there is still one user.
        Company second = register("2222222222", "CAT00002", "second shop");
        assertEquals(first.getCompanyNo() + 1, second.getCompanyNo());
        assertEquals("CAT00002", AppIdProvider.getCompany(context).getCatId());
        assertEquals(1, realm.where(Item.class).findAll().size());
        assertEquals(3, receiptFor(second));
        assertEquals(1, shownInStatistics(second.getCompanyNo()));
    }
}
