/*
 * Wraps a Callable as a source of a single value. get() just calls it. i() first gives the
 * observer an m5.b_2 built around it, skips the call if that object's l() is already true, and
 * otherwise hands the result to d(). A thrown error goes to onError, or to r5.a_2.j if l() has
 * become true.
 */
package n5;

import j5.g_2;

import java.util.concurrent.Callable;

public final class b_2 extends g5.b_2 implements g_2 {
    final Callable a;

    public b_2(Callable callable) {
        this.a = callable;
    }

    @Override
    public Object get() throws Exception {
        return p5.a_2.b(this.a.call(), "The Callable returned a null value.");
    }

    @Override
    public void i(g5.d_2 observer) {
        m5.b_2 disposable = new m5.b_2(observer);
        observer.b(disposable);

        // Checked before the call, so the Callable never runs once l() is true after observer.b.
        if (disposable.l()) return;

        Object value;
        try {
            value = p5.a_2.b(a.call(), "Callable returned a null value.");
        } catch (Throwable throwable) {
            i5.b_2.b(throwable);
            if (!disposable.l()) {
                observer.onError(throwable);
            } else {
                r5.a_2.j(throwable);
            }
            return;
        }

        disposable.d(value);
    }
}
