/*
 * Builds fixed-size thread pools whose size is derived from the CPU count found in sysfs, falling
 * back to the JVM's processor count. Workers pass through beforeExecute before every task; while
 * the paused flag is set, they wait on a condition tied to a shared lock.
 */
package app.executor;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class PausableThreadPool extends ThreadPoolExecutor {
    private static final int POOL_SIZE = computeCoreCount();
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition resumeCondition = pauseLock.newCondition();
    private boolean paused;

    private static int computeCoreCount() {
        // Counts entries such as cpu0 and cpu1 under the sysfs CPU directory; 0 means none were
        // readable, so the runtime count is used instead.
        int numberOfCores = countMatchingFiles("/sys/devices/system/cpu/", "cpu[0-9]+");
        if (numberOfCores <= 0) {
            numberOfCores = Runtime.getRuntime().availableProcessors();
        }
        if (numberOfCores > 0) {
            // Twice the cores plus one, e.g. 4 cores gives a pool of 9 threads.
            return 1 + numberOfCores * 2;
        }
        return 1;
    }

    private static int countMatchingFiles(String dirPath, final String fileNameRegex) {
        final Pattern pattern = Pattern.compile(fileNameRegex);
        final File dir = new File(dirPath);
        try {
            File[] files = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    return pattern.matcher(file.getName()).matches();
                }
            });
            // listFiles returns null when the path is missing or not a directory, which leads to
            // 0.
            if (files != null) {
                return files.length;
            }
        }
        catch (SecurityException ignored) {
        }
        return 0;
    }

    private PausableThreadPool(int poolSize, int maximumPoolSize) {
        // Core and maximum sizes are equal in both factories, so the pool stays fixed. The
        // 100-slot bounded queue means that once it is full and every thread is busy, the
        // executor's rejection handler receives new tasks.
        super(poolSize, maximumPoolSize, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(100));
    }

    public static PausableThreadPool create() {
        return new PausableThreadPool(POOL_SIZE, POOL_SIZE);
    }

    public static PausableThreadPool createSingle() {
        return new PausableThreadPool(1, 1);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            while (paused) {
                resumeCondition.await();
            }
        }
        catch (InterruptedException ex) {
            // Restores the worker's interrupt flag after the wait is cut short; the task then runs
            // even though the pool may still be paused.
            t.interrupt();
        }
        finally {
            pauseLock.unlock();
        }
    }
}
