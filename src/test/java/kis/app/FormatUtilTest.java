package kis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.payment.CompanyInfo;
import app.receipt.Company;
import app.receipt.Item;
import app.util.AppIdProvider;
import app.util.AppUtils;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilTest {

    @Test
    public void amountTextReadsBackWithOrWithoutSeparators() {
        assertEquals(1234567, FormatUtil.parseAmount(AppUtils.formatAmount("1234567")));
        assertEquals(1000, FormatUtil.parseAmount(" 1000 "));
        for (String notANumber : new String[]{"", "null", "12a", null}) {
            assertEquals(0, FormatUtil.parseAmount(notANumber));
        }
    }

    @Test
    public void currentMerchantComesBackAsRegistered() {
        Context context = RuntimeEnvironment.getApplication();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // Nothing registered: an empty CompanyInfo.
        assertNull(FormatUtil.loadStore(context, realm).getBizNo());

        CompanyInfo registered = new CompanyInfo();
        registered.setBizNo("CAT00001");
        registered.setDownloadPw("shop");
        registered.setPhone("서울시 중구");
        registered.setSerialNum("CHIP-1");
        registered.setAddress("02-000-0000");
        registered.setRemark("07");
        AppIdProvider.saveCompany(context, AppIdProvider.createCompany("1234567890", "pw", "T0001", registered));

        // The reader connector gets the same values the registration stored, field for field.
        CompanyInfo loaded = FormatUtil.loadStore(context, realm);
        assertEquals("CAT00001", loaded.getBizNo());
        assertEquals("shop", loaded.getDownloadPw());
        assertEquals("서울시 중구", loaded.getPhone());
        assertEquals("CHIP-1", loaded.getSerialNum());
        assertEquals("02-000-0000", loaded.getAddress());
        assertEquals("07", loaded.getRemark());
    }
}
