package cardreader;

/**
 * Status of the last card read reported by the reader: a code ("7700" on success, "77" plus the
 * reader's status byte in hex otherwise) and its message.
 */
public class ResponseStatus {
    public static String code = "";
    public static String message = "";
}
