/*
 * Makes fetch throw the given exception, so it never returns data.
 */
package app.flow;

import app.fetch.DataFetcher;
import app.fetch.FetchException;
import app.coroutine.Continuation;

public final class ExceptionThrower implements DataFetcher {
    @Override
    public Object fetch(FetchException exception, Continuation continuation) {
        try {
            throw exception;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets a checked throwable escape unwrapped; the RuntimeException return
        // type just permits throw rethrow(...).
        throw (T) thrown;
    }
}
