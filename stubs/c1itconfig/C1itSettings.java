// Stand-in for the settings holder of the C1IT BLE reader SDK (not available): the SDK reads its
// connect/response timeout in seconds from here; the app sets it before connecting a C1IT reader.
package c1itconfig;

public class C1itSettings {
    /** Timeout in seconds for C1IT reader requests. */
    public static int timeout = 30;
}
