package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * The stored models as the screens query and write them, on the Realm the Application set up
 * (in-memory stand-in, one store per process).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    private Realm realm;

    @Before
    public void clearTables() {
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Tag.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    private static Receipt receipt(int id, String tranDate, int companyNo, String approvalNo) {
        Receipt r = new Receipt();
        r.setReceiptId(id);
        r.setTranDate(tranDate);
        r.setCompanyNo(companyNo);
        r.setApprovalNo(approvalNo);
        r.setAmount(1000 * id);
        return r;
    }

    private static Company company(int companyNo, String bizName) {
        Company c = new Company();
        c.setCompanyNo(companyNo);
        c.setBizName(bizName);
        return c;
    }

    private static List<Integer> ids(RealmResults<Receipt> results) {
        List<Integer> ids = new ArrayList<>();
        for (Receipt r : results) {
            ids.add(r.getReceiptId());
        }
        return ids;
    }

    @Test
    public void queriesUseTheScreensFieldNames() {
        realm.beginTransaction();
        realm.copyToRealm(company(2, "second"));
        realm.copyToRealm(company(1, "first"));
        Item user = new Item();
        user.setSequenceNo(1);
        user.setQuantity(2);
        realm.copyToRealm(user);
        realm.copyToRealm(receipt(1, "20261217", 2, "A1"));
        realm.copyToRealm(receipt(2, "20261216", 2, "A2"));
        realm.copyToRealm(receipt(3, "20261217", 1, "A3"));
        realm.copyToRealm(receipt(4, "20261217", 0, "A4"));
        for (int i = 0; i < 3; i++) {
            Tag tag = new Tag();
            tag.setTitle("signpad");
            tag.setCreatedAt(100 + i);
            realm.copyToRealm(tag);
        }
        realm.commitTransaction();

        // The current user (Item 1) names the current company by its quantity.
        Item current = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        Company company = realm.where(Company.class).equalTo("company_no", current.getQuantity()).findFirst();
        assertEquals("second", company.getBizName());
        assertNull(realm.where(Company.class).equalTo("company_no", 9).findFirst());

        // Snake-case and field names reach the same fields; conditions are joined with AND.
        assertEquals(List.of(1), ids(realm.where(Receipt.class).equalTo("tran_date", "20261217")
                .equalTo("company_no", 2).notEqualTo("company_no", 0).findAll()));
        assertEquals(List.of(1, 3), ids(realm.where(Receipt.class).equalTo("tran_date", "20261217")
                .notEqualTo("company_no", 0).findAll()));
        assertEquals(3, realm.where(Receipt.class).equalTo("approval_no", "A3").findFirst().getReceiptId());
        assertEquals(2, realm.where(Receipt.class).contains("tran_date", "1216").findFirst().getReceiptId());
        assertEquals(4L, realm.where(Receipt.class).max("receipt_id").longValue());
        assertEquals(4L, realm.where(Receipt.class).max("receiptId").longValue());
        assertEquals(2L, realm.where(Company.class).max("company_no").longValue());
        assertNull(realm.where(Receipt.class).equalTo("company_no", 7).max("receipt_id"));

        // Sorting: companies in number order, tags newest first.
        RealmResults<Company> companies = realm.where(Company.class).findAll().sort("company_no", Sort.ASCENDING);
        assertEquals(1, companies.get(0).getCompanyNo());
        assertEquals(2, companies.last().getCompanyNo());
        assertEquals(102L, realm.where(Tag.class).equalTo("title", "signpad").findAll()
                .sort("createdAt", Sort.DESCENDING).get(0).getCreatedAt());

        // A name that is no field fails, as on the device.
        try {
            realm.where(Receipt.class).equalTo("tran_dates", "20261217");
            throw new AssertionError("unknown field accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void copiesKeysDeletesAndRollbacks() throws Exception {
        Receipt original = receipt(10, "20261217", 2, "B1");
        realm.beginTransaction();
        Receipt stored = realm.copyToRealm(original);
        realm.commitTransaction();
        assertNotSame(original, stored);
        // A receipt saved without a payment type reports NONE.
        assertEquals("NONE", stored.paymentTypeOrNone());
        // Changing the unmanaged original afterwards stores nothing.
        original.setAmount(1);
        assertEquals(10000, realm.where(Receipt.class).equalTo("receipt_id", 10).findFirst().getAmount());

        // Writes need a transaction; a second receipt under the same id is refused, an update by key is not.
        try {
            realm.copyToRealm(receipt(11, "20261217", 2, "B2"));
            throw new AssertionError("write outside a transaction accepted");
        } catch (IllegalStateException expected) {
        }
        realm.beginTransaction();
        try {
            realm.copyToRealm(receipt(10, "20261217", 2, "B3"));
            throw new AssertionError("duplicate primary key accepted");
        } catch (IllegalArgumentException expected) {
        }
        Receipt cancelled = receipt(10, "20261217", 2, "B1");
        cancelled.setCancelYn(true);
        realm.copyToRealmOrUpdate(cancelled);
        realm.commitTransaction();
        assertEquals(1, realm.where(Receipt.class).findAll().size());
        assertTrue(realm.where(Receipt.class).equalTo("receipt_id", 10).findFirst().isCancelYn());

        // A transaction whose work throws leaves rows and values as they were.
        RealmResults<Receipt> all = realm.where(Receipt.class).findAll();
        try {
            realm.executeTransaction(r -> {
                r.copyToRealm(receipt(12, "20261217", 2, "B4"));
                stored.setAmount(5);
                throw new IllegalStateException("cancelled");
            });
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, all.size());
        assertEquals(10000, all.get(0).getAmount());

        // Closing the last reference on a thread with its write still open rolls it back and frees the lock.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread writer = new Thread(() -> {
            try {
                Realm other = Realm.getDefaultInstance();
                other.beginTransaction();
                other.copyToRealm(receipt(13, "20261217", 2, "B5"));
                other.close();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        writer.start();
        writer.join(5000);
        assertNull(failure.get());
        assertEquals(1, all.size());

        // Deleting needs a transaction; the live results follow the delete.
        try {
            all.deleteAllFromRealm();
            throw new AssertionError("delete outside a transaction accepted");
        } catch (IllegalStateException expected) {
        }
        realm.beginTransaction();
        assertTrue(all.deleteAllFromRealm());
        realm.commitTransaction();
        assertEquals(0, all.size());
        assertEquals(0, realm.where(Receipt.class).findAll().size());
    }
}
