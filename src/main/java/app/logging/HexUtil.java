/*
 * Converts between byte arrays and hexadecimal strings, two uppercase digits per byte on output
 * and either case accepted on input.
 */
package app.logging;

public abstract class HexUtil {
	public static String toHex(byte[] b)	{
		if (b == null) return "null";
		String result = "";
		for (int i=0; i < b.length; i++)
			result += byteToHex(b[i]);
		return result;
	}
	
	
	/**
	 * Reads bytes position to position+length-1; a range past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String toHex(byte[] b, int position, int length) {
		String result = "";
		if (b == null) return "";
		for (int i = 0; i < length; i++)	{
			result += byteToHex(b[i+position]);
		}
		return result;
	}
	
	public static byte[] fromHex(String hex) {
		if (hex == null || hex.trim().length() == 0) return new byte[0];
		hex = hex.trim().toLowerCase();
		
		// Any character other than a hex digit, including inner spaces, makes the result an empty
		// array.
		if (!hex.matches("[0-9a-f]*")) return new byte[0];
		
		// An odd length drops the last digit, e.g. "0a1" gives one byte, 0x0A.
		byte[] result = new byte[hex.length()/2];
		
		for (int i = 0; i < result.length; i++) {
			int b1 = hex.charAt(2 * i);
			int b2 = hex.charAt(2 * i + 1);
			
			if (b1 >= '0' && b1 <= '9') { b1 = b1 - '0'; }
			else if (b1 >= 'a' && b1 <= 'f') { b1 = b1 - 'a' + 10; }
			if (b2 >= '0' && b2 <= '9') { b2 = b2 - '0'; }
			else if (b2 >= 'a' && b2 <= 'f') { b2 = b2 - 'a' + 10; }
			
			result[i] = (byte)((b1 << 4) | b2);
		}
		return result;
		
	}
	
	public static String byteToHex(byte b)	{
		String result = "";
		String hexDigits = "0123456789ABCDEF";
		
		// Masking after the shift keeps the high nibble in 0..15 for negative bytes: -1 (0xFF)
		// gives 'F' then 'F'.
		result += hexDigits.charAt((b >> 4) & 0x0f);
		result += hexDigits.charAt( b & 0x0f);
		return result;
	}
	
}
