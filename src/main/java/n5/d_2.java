/*
 * Subscribes to the source from a task run on the given scheduler, not on the calling thread. i()
 * gives the observer the a_2 wrapper first, then schedules a b_2, whose run() subscribes that
 * wrapper to the source. The wrapper forwards values, errors and completion unchanged. It holds
 * two references: the upstream's in m and the scheduled task's in itself, and h() passes both to
 * k5.a_2.m.
 */
package n5;

import g5.e_2;

import java.util.concurrent.atomic.AtomicReference;

public final class d_2 extends AbstractObservableWithUpstream {

    final e_2 b;

    public d_2(g5.c_2 source, e_2 scheduler) {
        super(source);
        this.b = scheduler;
    }

    @Override
    public void i(g5.d_2 observer) {
        // The wrapper reaches the observer before the task is scheduled, so the observer can call
        // h() even before the source has been subscribed.
        a_2 parent = new a_2(observer);
        observer.b(parent);
        parent.d(b.d(new b_2(parent)));
    }

    final class b_2 implements Runnable {
        private final a_2 l;

        b_2(a_2 parent) {
            this.l = parent;
        }

        @Override
        public void run() {
            d_2.this.source.a(l);
        }
    }

    static final class a_2 extends AtomicReference implements g5.d_2, h5.b_2 {
        final g5.d_2 l;
        final AtomicReference m;

        a_2(g5.d_2 downstream) {
            this.l = downstream;
            this.m = new AtomicReference();
        }

        @Override
        public void b(h5.b_2 disposable) {
            // The upstream's handle goes into m, not into this object, so it stays separate from
            // the task handle set by d().
            k5.a_2.p(m, disposable);
        }

        @Override
        public void c(Object value) {
            l.c(value);
        }

        @Override
        public void a() {
            l.a();
        }

        @Override
        public void onError(Throwable e) {
            l.onError(e);
        }

        @Override
        public void h() {
            k5.a_2.m(m);
            k5.a_2.m(this);
        }

        @Override
        public boolean l() {
            // l() reads only the task reference held by the wrapper itself, not m.
            return k5.a_2.n((h5.b_2) get());
        }

        void d(h5.b_2 disposable) {
            k5.a_2.p(this, disposable);
        }
    }
}
