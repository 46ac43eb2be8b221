package reply;

/**
 * The reply code and message of the last app-to-app request that ended without a payment screen.
 * The entry screens set them; ResultBroadcaster.buildDefaultResult sends them back to the caller.
 */
public final class ReplyConstants {
    public static String code = "";
    public static String message = "";

    private ReplyConstants() {
    }
}
