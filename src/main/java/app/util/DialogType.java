package app.util;

import android.os.Build;

/**
 * Countdown lengths, in seconds, of the payment prompts and of the reader, sign pad, server and CAT
 * waits, plus the POS model name sent with device authentication. The reader timeouts go out as
 * the two-digit group code of a reader request, so they stay below 100.
 */
public final class DialogType {
    /** Group code of an ordinary reader request. */
    public static final int DEFAULT = 30;
    /** Group code of a key-in request, which waits for typing on the reader. */
    public static final int KEY_IN = 60;
    /** Sign pad prompts the user can cancel (PIN, account, customer info, QR). */
    public static final int CANCELABLE = 30;
    public static final int SIGN_PAD_SEARCH = 10;
    public static final int VERSION_QUERY = 10;
    public static final int MODEL_QUERY = 10;

    public static int defaultReaderTimeout = 30;
    public static int defaultSignTimeout = 30;
    public static int defaultServerTimeout = 30;
    /** Wait of the sign pad device-info request ("21"). */
    public static int serialTimeout = 3;
    /** Read timeout of a CAT terminal approval. */
    public static int catTimeoutSeconds = 120;
    /** A request arriving this soon after the previous one, still unanswered, is refused. */
    public static int duplicateCheckSeconds = 60;

    private DialogType() {
    }

    /** Model name of the POS this agent runs on. */
    public static String getPosModelName() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
