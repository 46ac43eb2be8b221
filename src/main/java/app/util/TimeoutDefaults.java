package app.util;

/**
 * Countdown lengths, in seconds, of the reader prompts and of a CAT send.
 */
public final class TimeoutDefaults {
    public static int versionQueryTimeout = 10;
    public static int readerAuthTimeout = 30;
    public static int keyRequestTimeout = 30;
    public static int cardRemoveTimeout = 30;
    public static int catSendTimeout = 3;

    private TimeoutDefaults() {
    }
}
