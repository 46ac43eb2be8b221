/*
 * Delivers a source's signals on a worker from the given scheduler; when that scheduler is an
 * o5.k_2, the observer instead subscribes directly to the source. The inner a_2 sits between
 * source and observer. Its c, a and onError record values and terminal state, and g schedules a
 * drain run on the worker through a work counter, so at most one run delivers at a time. A run
 * either polls the queue and passes each value on (f) or, when the observer has fused, only
 * signals it to poll (e). d decides when to stop, following the delayError flag kept in n.
 */
package n5;

import g5.e_2;

import o5.k_2;

public final class c_2 extends AbstractObservableWithUpstream {

    final e_2 b;
    final boolean c;
    final int d;

    public c_2(g5.c_2 source, e_2 scheduler,
               boolean delayError, int bufferSize) {
        super(source);
        this.b = scheduler;
        this.c = delayError;
        this.d = bufferSize;
    }

    @Override
    protected void i(g5.d_2 observer) {

        e_2 sch = b;
        if (sch instanceof k_2) {
            source.a(observer);
        } else {
            e_2.b_2 w = sch.c();
            source.a(new a_2(observer, w, c, d));
        }
    }

    static final class a_2 extends m5.a_2
            implements g5.d_2, Runnable {
        final g5.d_2 l;

        final e_2.b_2 m;

        final boolean n;

        final int o;

        /**
         * The queue both drain modes read: either the fused upstream itself or a q5.d_2 created
         * with capacity o.
         */
        q5.c_2 p;

        h5.b_2 q;

        /**
         * r is written before the volatile s is set to true, so a drain that sees s also sees the
         * error.
         */
        Throwable r;
        volatile boolean s;

        /**
         * Set once on termination or after h(); after that nothing more is sent downstream.
         */
        volatile boolean t;

        /**
         * True once the downstream has fused in mode 2; run() then calls e() instead of f().
         */
        boolean v;

        /**
         * Fusion mode granted by the upstream (1 or 2); it stays 0 when this class creates its own
         * q5.d_2 queue.
         */
        int u;

        a_2(g5.d_2 actual, e_2.b_2 worker, boolean delayError, int bufferSize) {
            this.l = actual;
            this.m = worker;
            this.n = delayError;
            this.o = bufferSize;
        }

        @Override
        public void b(h5.b_2 upstream) {
            // Only an upstream that k5.a_2.q accepts is used; otherwise none of the setup below
            // runs.
            if (k5.a_2.q(this.q, upstream)) {
                this.q = upstream;

                // a fuseable upstream serves directly as the queue
                if (upstream instanceof q5.a_2) {
                    q5.b_2 f = (q5.a_2) upstream;

                    // Asks for mode 7. A reply of 1 is treated as already done, so s is set and a
                    // drain starts at once. A reply of 2 keeps the upstream as the queue and waits
                    // for c() calls to announce values.
                    int m = f.m(7);
                    if (m == 1) {
                        u = m;
                        p = f;
                        s = true;

                        l.b(this);

                        g();
                        return;
                    }
                    if (m == 2) {
                        u = m;
                        p = f;

                        l.b(this);

                        return;
                    }
                }

                // Any other reply, and any upstream that is not a q5.a_2, gets a new queue of
                // capacity o.
                p = new q5.d_2(o);

                l.b(this);
            }
        }

        @Override
        public void c(Object value) {
            if (s) {
                return;
            }

            // In mode 2 the value is already in the upstream's queue, so c() only schedules a
            // drain.
            if (u != 2) {
                p.offer(value);
            }
            g();
        }

        @Override
        public void a() {
            if (s) {
                return;
            }

            s = true;

            g();
        }

        @Override
        public void onError(Throwable throwable) {
            // An error that arrives after termination does not reach the downstream; it goes to
            // r5.a_2.j instead.
            if (s) {
                r5.a_2.j(throwable);
                return;
            }

            r = throwable;
            s = true;

            g();
        }

        void g() {
            // Only the caller that moves the counter up from 0 schedules this object on the
            // worker; later callers just raise the counter, so the run that is already going loops
            // again.
            if (getAndIncrement() == 0) {
                m.b(this);
            }
        }

        @Override
        public void run() {
            if (v) {
                e();
            } else {
                f();
            }
        }

        void f() {
            int missed = 1;

            final q5.c_2 queue = p;
            final g5.d_2 actual = l;

            for (; ; ) {

                // Checked before polling, so a cancel, or a completed source with an empty queue,
                // ends the run right away.
                if (d(s, queue.isEmpty(), actual)) {
                    return;
                }

                for (; ; ) {

                    boolean isDone = s;
                    Object value;

                    try {
                        value = queue.poll();
                    } catch (Throwable ex) {
                        i5.b_2.b(ex);
                        // A failing poll cancels the upstream, clears the queue and ends with
                        // onError on this worker.
                        t = true;
                        q.h();
                        queue.clear();
                        actual.onError(ex);
                        m.h();
                        return;
                    }

                    boolean empty = value == null;

                    if (d(isDone, empty, actual)) {
                        return;
                    }

                    if (empty) {
                        break;
                    }

                    actual.c(value);
                }

                // Subtracts the signals handled. If two more g() calls came in during the loop,
                // the counter drops from 3 to 2 and the loop runs again with missed 2, then drops
                // from 2 to 0 and the run exits.
                missed = addAndGet(-missed);
                if (missed == 0) {
                    break;
                }
            }
        }

        // fused output: the downstream is only signalled and polls the values itself
        void e() {
            int missed = 1;

            for (; ; ) {
                if (t) {
                    return;
                }
                boolean isDone = s;
                Throwable ex = r;

                // Without delayError, a recorded error goes out at once, even if the downstream
                // has not yet polled every value.
                if (!n && isDone && ex != null) {
                    t = true;
                    l.onError(r);
                    m.h();
                    return;
                }

                // The null is only a wake-up signal; the downstream pulls the actual values
                // through poll().
                l.c(null);

                if (isDone) {
                    t = true;
                    ex = r;
                    if (ex != null) {
                        l.onError(ex);
                    } else {
                        l.a();
                    }
                    m.h();
                    return;
                }

                missed = addAndGet(-missed);
                if (missed == 0) {
                    break;
                }
            }
        }

        // returns true once the sequence is cancelled or has been terminated downstream
        boolean d(boolean done, boolean empty, g5.d_2 actual) {
            // After cancellation the queue is cleared so it keeps no values, and the run stops.
            if (t) {
                p.clear();
                return true;
            }
            if (done) {
                Throwable e = r;
                // With delayError, both the error and completion wait until the queue is empty.
                // Without it, an error drops the queue and goes out at once, while completion
                // still waits for the queue to empty.
                if (n) {
                    if (empty) {
                        t = true;
                        if (e != null) {
                            actual.onError(e);
                        } else {
                            actual.a();
                        }
                        m.h();
                        return true;
                    }
                } else {
                    if (e != null) {
                        t = true;
                        p.clear();
                        actual.onError(e);
                        m.h();
                        return true;
                    } else
                    if (empty) {
                        t = true;
                        actual.a();
                        m.h();
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public int m(int requestedFusionMode) {
            // Only a request with bit 2 is accepted; any other request gets 0, and values keep
            // arriving downstream through c().
            if ((requestedFusionMode & 2) != 0) {
                v = true;
                return 2;
            }
            return 0;
        }

        @Override
        public Object poll() {
            return p.poll();
        }

        @Override
        public boolean isEmpty() {
            return p.isEmpty();
        }

        @Override
        public void clear() {
            p.clear();
        }

        @Override
        public void h() {
            if (!t) {
                t = true;

                q.h();
                m.h();

                // When not output-fused and no drain is running, the queue is cleared here; if a
                // drain is running, the t check in its next d() call clears it.
                if (!v) {
                    if (getAndIncrement() == 0) {
                        p.clear();
                    }
                }
            }
        }

        @Override
        public boolean l() {
            return t;
        }
    }
}
