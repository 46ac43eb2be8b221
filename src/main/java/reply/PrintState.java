package reply;

/**
 * Outcome of the last headless print (mode=print). A print that failed leaves printError set; the next
 * call to TransparentSplashActivity answers it with PRINTING_ERROR and clears it.
 */
public final class PrintState {
    public static boolean printError = false;

    private PrintState() {
    }
}
