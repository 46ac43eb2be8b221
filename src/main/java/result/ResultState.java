package result;

/**
 * The outcome of the last point, membership or cash-receipt request, shared by the payment screens.
 * A screen writes code/message (or resultCode/resultMessage) when a request fails in the app, and
 * reads the balance and point figures when it builds the receipt. Values are text as received;
 * readers parse the numeric ones and fall back when a value is missing.
 */
public class ResultState {
    // point / membership requests
    public static String code = "";
    public static String message = "";
    public static String janAmount = "";
    public static String balance = "";
    public static String usablePoint = "";
    public static String totalPoint = "";
    public static String addedPoint = "";

    // cash receipt requests
    public static String resultCode = "";
    public static String resultMessage = "";
    public static String resultNumber = "";

    private ResultState() {
    }
}
