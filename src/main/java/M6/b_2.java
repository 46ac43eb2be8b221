package M6;

// Runs f() on the current thread while the thread carries the formatted name l.
public abstract class b_2 implements Runnable {
    protected final String l;

    public b_2(String format, Object... args) {
        this.l = okhttp3.internal.Util.format(format, args);
    }

    @Override
	public final void run() {
        String originalName = Thread.currentThread().getName();
        Thread.currentThread().setName(this.l);
        try {
            f();
        } finally {
            Thread.currentThread().setName(originalName);
        }
    }

    protected abstract void f();
}
