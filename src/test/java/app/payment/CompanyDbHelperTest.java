package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;

import io.realm.Realm;
import io.realm.RealmResults;

/** The merchant (company) records: saving one from the VAN's answer, and repairing the stored set. */
@RunWith(RobolectricTestRunner.class)
public class CompanyDbHelperTest {
    private Realm realm;

    @Before
    public void setUp() {
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    private static CompanyInfo answer(String catId, String name, String remark) {
        CompanyInfo info = new CompanyInfo();
        info.setBizNo(catId);
        info.setDownloadPw(name);
        info.setPhone("Seoul, Jung-gu 1");
        info.setSerialNum("CHIP-A");
        info.setAddress("02-123-4567");
        info.setRemark(remark);
        return info;
    }

    @Test
    public void saveCompanyInsertsANewMerchantAndUpdatesAKnownOne() {
        Company first = CompanyDbHelper.saveCompany(realm, "1018100000", "pw", "POS01", answer("1234567890", "Cafe", null));
        assertEquals(1, first.getCompanyNo());
        assertEquals(1, first.getUserNo());
        assertEquals("1234567890", first.getCatId());
        assertEquals("Cafe", first.getBizName());
        assertEquals("Seoul, Jung-gu 1", first.getBizAddr());
        assertEquals("CHIP-A", first.getChipName());
        assertEquals("02-123-4567", first.getTelNo());
        assertEquals("", first.getAgencyTelephoneNumber());

        Company second = CompanyDbHelper.saveCompany(realm, "1018100000", "pw", "POS02", answer("2234567890", "Bar", null));
        assertEquals(2, second.getCompanyNo());

        // The same three keys update the stored record in place.
        Company again = CompanyDbHelper.saveCompany(realm, "1018100000", "pw", "POS01", answer("1234567891", "Cafe 2", "1588-0000"));
        assertEquals(1, again.getCompanyNo());
        assertEquals(2, realm.where(Company.class).findAll().size());
        Company stored = CompanyDbHelper.findCompany(realm, "1018100000", "pw", "POS01");
        assertSame(again, stored);
        assertEquals("1234567891", stored.getCatId());
        assertEquals("Cafe 2", stored.getBizName());
        assertEquals("1588-0000", stored.getAgencyTelephoneNumber());
    }

    private void store(Object... rows) {
        realm.beginTransaction();
        for (Object row : rows) {
            realm.copyToRealm((io.realm.RealmModel) row);
        }
        realm.commitTransaction();
    }

    private static Item user(int sequenceNo, int currentCompany) {
        Item user = new Item();
        user.setSequenceNo(sequenceNo);
        user.setQuantity(currentCompany);
        return user;
    }

    private static Company company(int companyNo, String catId, String name) {
        Company company = new Company();
        company.setCompanyNo(companyNo);
        company.setCatId(catId);
        company.setBizName(name);
        company.setUserNo(5);
        return company;
    }

    private static Receipt receipt(int id, String catId, int companyNo) {
        Receipt receipt = new Receipt();
        receipt.setReceiptId(id);
        receipt.setCatId(catId);
        receipt.setCompanyNo(companyNo);
        return receipt;
    }

    @Test
    public void fixRealmDataKeepsOneUserAndOneMerchantPerCatId() {
        // Three user records, none numbered 1; the current company is a duplicate of an earlier one.
        store(user(5, 8), user(6, 8), user(7, 8),
                company(7, "1001", "kept"), company(8, "1001", "duplicate"),
                receipt(1, "1001", 8), receipt(2, "3003", 8));

        CompanyDbHelper.fixRealmData(realm);

        RealmResults<Item> users = realm.where(Item.class).findAll();
        assertEquals(1, users.size());
        assertEquals(1, users.get(0).getSequenceNo());
        RealmResults<Company> companies = realm.where(Company.class).findAll();
        assertEquals(1, companies.size());
        assertEquals("kept", companies.get(0).getBizName());
        assertEquals(1, companies.get(0).getUserNo());
        // The receipt of the removed duplicate now points at the kept merchant; others stay.
        assertEquals(7, realm.where(Receipt.class).equalTo("receiptId", 1).findFirst().getCompanyNo());
        assertEquals(8, realm.where(Receipt.class).equalTo("receiptId", 2).findFirst().getCompanyNo());
        // The new user's current company (1) does not exist: it becomes the first merchant.
        assertEquals(7, users.get(0).getQuantity());
    }
}
