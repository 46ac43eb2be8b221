/*
 * Checks that an int is positive, throwing IllegalArgumentException for zero or negative values
 * and otherwise returning the value unchanged.
 */
package common;

import checks.Checker;

public abstract class Preconditions {
    static final Checker impl = new NoopImpl();

    public static int checkPositive(int i, String message) {
        if (i <= 0) {
            throw new IllegalArgumentException(message + " > 0 required but it was " + i);
        } else {
            return i;
        }
    }

    static final class NoopImpl implements Checker {
    }
}
