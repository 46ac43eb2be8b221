/*
 * A stateless Disposable that doubles as an always-empty queue: INSTANCE reports disposed, NEVER
 * reports not disposed, and dispose changes neither.
 */
package app.disposable;

import fuseable.QueueDisposable;

public enum EmptyDisposable
implements QueueDisposable {
    INSTANCE,
    NEVER;


    @Override
    public int requestFusion(int mode) {
        // Keeps only bit value 2 of the requested mode: mode 3 gives 2, and mode 1 gives 0.
        return mode & 2;
    }

    @Override
    public boolean isDisposed() {
        return this == INSTANCE;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean offer(Object object) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public Object poll() {
        return null;
    }
}
