package app.receipt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.BluetoothPrinterManager.PrintLineFactory;

/**
 * Receipt text: the reusable text holder (app.receipt.ReceiptText) and the 48-column print layout the
 * Bluetooth printer sends (app.receipt2.ReceiptText, through BluetoothPrinterManager.sendPacket).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTextTest {

    @Test
    public void clearLeavesNothingOfThePreviousReceipt() {
        ReceiptText text = new ReceiptText();
        text.setAmountText("15,000");
        text.setCardNo("9409-12**-****-1234");
        text.setApprovalNo("30001234");
        text.setTitle("신용승인");
        text.setBody("body");
        text.clear();
        for (String value : Arrays.asList(text.getAmountText(), text.getCardNo(), text.getApprovalNo(),
                text.getBody(), text.getDateText(), text.getShopName(), text.getTaxText(), text.getTotalText())) {
            assertEquals("", value);
        }
    }

    @Test
    public void printLinesFillFortyEightColumns() {
        List<PrintLineFactory> lines = new ArrayList<>();
        lines.add(PrintLineFactory.create("승인금액", "15,000원"));
        lines.add(PrintLineFactory.create("-", ""));
        lines.add(PrintLineFactory.create("sign", null));
        lines.add(PrintLineFactory.create("주    소", "서울시 중구"));
        lines.add(PrintLineFactory.create("0123456789012345678901234567890", "ABCDEFGHIJKLMNOPQRSTU"));
        String[] out = app.receipt2.ReceiptText.buildReceiptLines("title", lines).split("\n", -1);

        // Korean characters take two columns: 8 + 32 blanks + 8 = 48.
        assertEquals("승인금액" + " ".repeat(32) + "15,000원", out[0]);
        assertEquals(48, app.receipt2.ReceiptText.displayWidth(out[0]));
        assertEquals("- ".repeat(24), out[1]);
        assertEquals("고객서명" + " ".repeat(40), out[2]);
        // The address is not padded.
        assertEquals("주    소    서울시 중구", out[3]);
        // Too wide for one line: both parts are joined.
        assertEquals("0123456789012345678901234567890ABCDEFGHIJKLMNOPQRSTU", out[4]);
        assertEquals("", out[5]);
        // A fill of more than one character gives no line.
        assertEquals("", app.receipt2.ReceiptText.padLine("a", "b", "  ", 48));
    }

    @Test
    public void titleBytesAreEucKrBetweenPrinterCommands() {
        byte[] out = app.receipt2.ReceiptText.toEucKrPrintBytes("가A");
        assertArrayEquals(new byte[]{0x0D, 0x0A, 0x1B, 0x40, 0x1B, 0x70, 0x01, 50, 50, 0x1B, 0x61, 1, 0x1B, 0x21, 0x30,
                (byte) 0xB0, (byte) 0xA1, 0x41,
                0x1B, 0x21, 0x00, 0x0D, 0x0A}, out);
    }
}
