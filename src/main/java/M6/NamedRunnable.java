package M6;

// Runs execute() on the current thread while the thread carries the formatted name.
public abstract class NamedRunnable implements Runnable {
    protected final String name;

    public NamedRunnable(String format, Object... args) {
        this.name = okhttp3.internal.Util.format(format, args);
    }

    @Override
	public final void run() {
        String originalName = Thread.currentThread().getName();
        Thread.currentThread().setName(this.name);
        try {
            execute();
        } finally {
            Thread.currentThread().setName(originalName);
        }
    }

    protected abstract void execute();
}
