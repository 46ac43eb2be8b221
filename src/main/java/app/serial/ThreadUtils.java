/*
 * Builds the per-device read-thread name and checks whether any live thread in the JVM currently
 * bears a given name.
 */
package app.serial;

import java.util.Set;

public abstract class ThreadUtils {
    public static String threadNameFor(String deviceName) {
        return "SerialReadThread " + deviceName;
    }

    public static boolean isThreadRunning(String threadName) {
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        for (Thread thread : threads) {
            if (thread.getName().equals(threadName)) {
                return true;
            }
        }
        return false;
    }
}
