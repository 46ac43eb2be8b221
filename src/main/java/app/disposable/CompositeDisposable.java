/*
 * Holds a thread-safe set of Disposables and disposes all of them at once; any item added after
 * that is disposed immediately. The volatile disposed flag is read without a lock as a fast path
 * and checked again inside synchronized(this). dispose detaches the list under the lock and
 * disposes the items outside it, so an item's dispose code never runs while the monitor is held.
 * The backing list is created on the first add.
 */
package app.disposable;

import io.reactivex.rxjava3.internal.util.ExceptionHelper;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.DisposableContainer;

import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public final class CompositeDisposable
implements Disposable,
DisposableContainer {
    /**
     * Null until the first add and again after dispose; it may hold the same item more than once,
     * because add does not check for duplicates.
     */
    List disposables;
    /**
     * Volatile so that the unlocked fast-path reads see a dispose made by another thread.
     */
    volatile boolean disposed;

    @Override
    public boolean isDisposed() {
        return this.disposed;
    }

    @Override
    public void dispose() {
        if (this.disposed) {
            return;
        }
        List list;
        synchronized (this) {
            if (this.disposed) {
                return;
            }
            // Setting the flag and detaching the list under one lock means a concurrent add either
            // lands in the list before it is detached or sees disposed and disposes its own item.
            this.disposed = true;
            list = this.disposables;
            this.disposables = null;
        }
        this.disposeAll(list);
    }


    // Disposes every item; failures are collected and rethrown once all items were handled.
    void disposeAll(List list) {
        if (list == null) {
            return;
        }
        List<Throwable> list2 = null;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Disposable disposable = (Disposable)iterator.next();
            try {
                disposable.dispose();
            }
            catch (Throwable throwable) {
                // Errors that RxJava classes as fatal are rethrown at once, and the remaining
                // items are then left undisposed.
                Exceptions.throwIfFatal(throwable);
                if (list2 == null) {
                    list2 = new ArrayList<Throwable>();
                }
                list2.add(throwable);
            }
        }
        if (list2 != null) {
            // With one failure, that throwable is rethrown, wrapped by wrapOrThrow when it is
            // checked. With two or more, all are combined; for example, three items whose second
            // and third fail give a CompositeException holding two causes.
            if (list2.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(list2.get(0));
            }
            throw new CompositeException(list2);
        }
    }

    @Override
    public boolean remove(Disposable disposable) {
        // Only an item that was actually held gets disposed; delete alone removes it without
        // disposing.
        if (this.delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(Disposable disposable) {
        Objects.requireNonNull(disposable, "Disposable item is null");
        if (this.disposed) {
            return false;
        }
        synchronized (this) {
            if (this.disposed) {
                return false;
            }
            List list = this.disposables;
            // List.remove matches by equals and drops only the first occurrence of a duplicated
            // item.
            if (list != null && list.remove(disposable)) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean add(Disposable disposable) {
        Objects.requireNonNull(disposable, "d is null");
        if (!this.disposed) {
            synchronized (this) {
                List list;
                if (!this.disposed) {
                    list = this.disposables;
                    if (list == null) {
                        list = new LinkedList();
                        this.disposables = list;
                    }
                    list.add(disposable);
                    return true;
                }
            }
        }
        // Reached only when the container is already disposed: the item is disposed immediately
        // and false is returned.
        disposable.dispose();
        return false;
    }
}
