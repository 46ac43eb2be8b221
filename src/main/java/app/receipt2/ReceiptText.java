/*
 * Lays out receipt text 48 columns wide and wraps it in printer control bytes. buildReceiptLines
 * turns label/value pairs into lines through padLine, which measures text with displayWidth;
 * toEucKrPrintBytes then encodes the text between a fixed header and trailer.
 */
package app.receipt2;

import app.ble.BluetoothPrinterManager;
import zalnoto.TextPadder;

import java.util.List;
import java.util.regex.Pattern;

public abstract class ReceiptText {
    // Printed width: one column for ASCII letters, digits, whitespace and symbols, two for anything else
    public static int displayWidth(String str) {
        int n = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            Character character = Character.valueOf(ch);

            // The regex adds the listed punctuation to ASCII letters and digits; for example "A가"
            // measures 1 + 2 = 3.
            if (isSafeChar(ch) || Character.isDigit(ch) || Character.isWhitespace(ch)||Pattern.compile("[/\\\\\\[\\]$&+,:;=?@#|'<>.\\-_^*()%!]").matcher(String.valueOf(character)).find()) {
                n++;
            } else {
                n += 2;
            }
        }

        return n;
    }
    /**
     * ':' follows '9', '@' precedes 'A' and '`' precedes 'a', so this matches 0-9, A-Z and a-z.
     */
    public static boolean isSafeChar(char c) {
        return (c >= '0' && c < ':') || (c > '@' && c <= 'Z') || (c > '`' && c <= 'z');
    }

    /**
     * str is unused; each element must be a PrintLineFactory. Its first field picks the layout:
     * "-" gives a dashed rule, "sign" a padded signature label, the address label is followed by
     * four spaces and its value unpadded, and anything else is padded to 48.
     */
    public static String buildReceiptLines(String str, List list) {
        StringBuilder sb = new StringBuilder();

        for (BluetoothPrinterManager.PrintLineFactory printLineFactory : (List<BluetoothPrinterManager.PrintLineFactory>) list) {
            if ("-".equals(printLineFactory.first)) {
                sb.append(TextPadder.fillLine("- ", 48,"- "));
                sb.append("\n");
            }else if ("sign".equals(printLineFactory.first)){
                sb.append(padLine("고객서명", "", " ", 48));
                sb.append("\n");
            }else if ("주    소".equals(printLineFactory.first)){
                sb.append(printLineFactory.first);
                sb.append("    ");
                sb.append(printLineFactory.second);
                sb.append("\n");
            }else {

                sb.append(padLine(printLineFactory.first, printLineFactory.second, " ", 48));
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public static byte[] toEucKrPrintBytes(String str) {
        byte[] result = null;

        try {
            result = str.getBytes("EUC-KR");
        } catch (Exception unused) {
        }

        byte[] buffer = new byte[result.length + 20];

        // ESC/POS: initialize, drawer pulse, center alignment, double width and height
        byte[] head = new byte[]{0x0D, 0x0A,0x1B,0x40, 0x1B,0x70,0x01,50,50, 0x1B ,0x61,1,0x1B,0x21,0x30};

        // ESC/POS: reset print mode, then line break
        int byteLength = 5;
        byte[] tail = new byte[byteLength];
        tail[0] = 0x1B;
        tail[1] = 0x21;
        tail[2] = 0x00;
        tail[3] = 0x0D;
        tail[4] = 0x0A;


        // The header fills bytes 0-14 and the text starts at 15; 10 text bytes give a 30-byte
        // buffer with the tail at 25-29.
        System.arraycopy(head, 0, buffer,0 , 15);
        System.arraycopy(result, 0, buffer, head.length, result.length);
        System.arraycopy(tail, 0, buffer, head.length+ result.length, tail.length);

        return buffer;
    }

    public static String padLine(String left, String right, String fill, int width_fixed) {
        String res = "";
        // A fill that is not exactly one character yields an empty string; a pair wider than
        // width_fixed is joined with no gap.
        if (fill.length() != 1) {
            res = "";
        }else if(displayWidth(left)+displayWidth(right)>width_fixed){
            res = left+right;

        } else {
            // Left "Total" (5) and right "1,000" (5) at width 48 get 38 fill characters between
            // them.
            int len = width_fixed - (displayWidth(left)+displayWidth(right));
            for(int i = 0; i < len; i++) {
                res = res + fill;
            }
            res = left+res+right;
        }
        return res;
    }
}
