package app.mvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mvi.KeyRateManager.Acquirer;

/**
 * The multi-VAN choice: the merchant registration stores each acquirer's answer (as
 * CompanyRegisterActivity.saveRegistration does), every approval builds a manager for its transaction
 * code and picks an acquirer, reports a failure and picks again, or resets the acquirer that answered
 * (as PaymentHelper does).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyRateManagerTest {

    private static final String AGENCY = "A01";
    private static final String CAT_ID = "1234567890";

    private final Context context = RuntimeEnvironment.getApplication();

    private static String entry(String methodCode, String ip, int port) {
        return methodCode + String.format("%-16s", ip) + String.format("%5d", port);
    }

    // catId (10), working key (18), rate (2), 9 unread, service count (2), then 23-character entries.
    private static String answer(String catId, int rate, String... entries) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%-10s", catId)).append("WK0123456789ABCDEF")
                .append(String.format("%2d", rate)).append("XXXXXXXXX")
                .append(String.format("%02d", entries.length));
        for (String e : entries) {
            sb.append(e);
        }
        return sb.toString();
    }

    private void register(int kisRate, int niceRate) {
        KeyRateManager registration = new KeyRateManager(context, AGENCY, CAT_ID);
        registration.clearPrefs();
        registration.parseResponse(Acquirer.KIS, answer("KISCAT01", kisRate,
                entry("01", "127.0.0.1", 9001), entry("03", "127.0.0.1", 9003), entry("99", "127.0.0.9", 9999)));
        registration.parseResponse(Acquirer.NICE, answer("NICECAT01", niceRate,
                entry("01", "127.0.0.2", 9101)));
        registration.setEnabled(true);
    }

    private KeyRateManager approval(String tranCode) {
        // The catId part of the name is trimmed, so a padded terminal number finds the same settings.
        return new KeyRateManager(context, AGENCY, CAT_ID + " ", tranCode);
    }

    @Test
    public void registeredAcquirersArePickedByRateForTheTransactionKind() {
        register(60, 40);

        KeyRateManager credit = approval("D1");
        KeyRateManager.KeyStats kis = credit.getStats(Acquirer.KIS);
        assertEquals("KISCAT01", kis.catId);
        assertEquals("WK0123456789ABCDEF", kis.workingKey);
        assertEquals("127.0.0.1", kis.activeIp);
        assertEquals(9001, kis.activePort);
        assertEquals(9101, credit.getStats(Acquirer.NICE).activePort);
        int kisPicks = 0;
        for (int i = 0; i < 2000; i++) {
            Acquirer picked = credit.pickAcquirer();
            assertTrue(picked == Acquirer.KIS || picked == Acquirer.NICE);
            if (picked == Acquirer.KIS) {
                kisPicks++;
            }
        }
        assertTrue("KIS picked " + kisPicks + " of 2000 at rate 60 of 100", kisPicks > 1050 && kisPicks < 1350);
        // A pinned card code finds its acquirer.
        assertEquals(Acquirer.NICE, credit.getAcquirerByCode("NI"));

        // A default-kind code outside the multi-VAN list goes to KIS only.
        KeyRateManager other = approval("D4");
        assertNull(other.getAcquirerByCode("NI"));
        for (int i = 0; i < 50; i++) {
            assertEquals(Acquirer.KIS, other.pickAcquirer());
        }

        // A cash-IC code uses the cash-IC address; an acquirer without one is out.
        KeyRateManager cashIc = approval("400000");
        assertEquals(9003, cashIc.getStats(Acquirer.KIS).activePort);
        for (int i = 0; i < 50; i++) {
            assertEquals(Acquirer.KIS, cashIc.pickAcquirer());
        }

        // No acquirer has an address for this kind: nothing to pick, the approval ends with "no VAN".
        assertNull(approval("0100").pickAcquirer());
    }

    @Test
    public void failedAcquirerIsSkippedThenRestedThenRetried() {
        register(50, 50);

        // Within one approval: a failed acquirer is not picked again; when all failed there is none.
        KeyRateManager retry = approval("D1");
        Acquirer first = retry.pickAcquirer();
        retry.reportFailure(first);
        Acquirer second = retry.pickAcquirer();
        assertTrue(second != null && second != first);
        for (int i = 0; i < 50; i++) {
            assertEquals(second, retry.pickAcquirer());
        }
        retry.reportFailure(second);
        assertNull(retry.pickAcquirer());

        // The answer resets the count of the acquirer that answered.
        approval("D1").resetFailures(Acquirer.NICE);
        assertEquals(0, approval("D1").getStats(Acquirer.NICE).errorCount);

        // Four failures in a row put KIS out for the next nine approvals; the tenth tries it again.
        for (int i = 0; i < 3; i++) {
            approval("D1").reportFailure(Acquirer.KIS);
        }
        for (int i = 0; i < 9; i++) {
            KeyRateManager m = approval("D1");
            assertTrue("approval " + (i + 1), m.getStats(Acquirer.KIS).disabled);
            assertEquals(Acquirer.NICE, m.pickAcquirer());
        }
        KeyRateManager tenth = approval("D1");
        assertFalse(tenth.getStats(Acquirer.KIS).disabled);
        assertEquals(3, tenth.getStats(Acquirer.KIS).errorCount);
    }

    @Test
    public void acquirersAllOutAfterFailuresComeBack() {
        register(50, 50);
        // Four approvals in a row fail through every acquirer (e.g. the line is down).
        for (int i = 0; i < 4; i++) {
            KeyRateManager m = approval("D1");
            Acquirer a;
            while ((a = m.pickAcquirer()) != null) {
                m.reportFailure(a);
            }
        }
        // Both are out now; they must get their next chance like a single failed acquirer does.
        for (int i = 0; i < 9; i++) {
            assertNull("approval " + (i + 1), approval("D1").pickAcquirer());
        }
        assertTrue(approval("D1").pickAcquirer() != null);
    }
}
