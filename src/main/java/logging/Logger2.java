package logging;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The tree's logcat facade. Messages are format strings ("%s" and the like) with their arguments;
 * a message without any '%' gets its arguments appended instead, which also serves the
 * (tag, message) calls. Untagged lines carry the simple name of the calling class, tag(...) gives
 * a logger with a fixed tag.
 */
public final class Logger2 {

    /** Lets callers write Logger2.instance.tag(...). */
    public static final Logger2 instance = new Logger2();

    private static final int MAX_TAG_LENGTH = 23;

    private Logger2() {
    }

    public static void verbose(String message, Object... args) {
        print(Log.VERBOSE, null, null, message, args);
    }

    public static void trace(String message, Object... args) {
        print(Log.VERBOSE, null, null, message, args);
    }

    public static void debug(String message, Object... args) {
        print(Log.DEBUG, null, null, message, args);
    }

    public static void log(String message, Object... args) {
        print(Log.DEBUG, null, null, message, args);
    }

    public static void info(String message, Object... args) {
        print(Log.INFO, null, null, message, args);
    }

    public static void logMessage(String message) {
        print(Log.INFO, null, null, message);
    }

    public static void warn(String message, Object... args) {
        print(Log.WARN, null, null, message, args);
    }

    public static void error(String message, Object... args) {
        print(Log.ERROR, null, null, message, args);
    }

    public static void error(String message, Throwable t) {
        print(Log.ERROR, null, t, message);
    }

    public static void e(String message, Throwable t) {
        print(Log.ERROR, null, t, message);
    }

    public static void error(Throwable t) {
        print(Log.ERROR, null, t, null);
    }

    public static void logException(Throwable t) {
        print(Log.ERROR, null, t, null);
    }

    public static void exception(Throwable t) {
        print(Log.ERROR, null, t, null);
    }

    /** An exception that is expected now and then: logged at debug level. */
    public static void d(Throwable t) {
        print(Log.DEBUG, null, t, null);
    }

    public static Tagged tag(String tag) {
        return new Tagged(tag);
    }

    public static Tagged withTag(String tag) {
        return new Tagged(tag);
    }

    /** A logger whose lines all carry one tag. */
    public static final class Tagged {
        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public void log(String message, Object... args) {
            print(Log.DEBUG, tag, null, message, args);
        }

        public void debug(String message, Object... args) {
            print(Log.DEBUG, tag, null, message, args);
        }

        public void info(String message, Object... args) {
            print(Log.INFO, tag, null, message, args);
        }

        public void warn(String message, Object... args) {
            print(Log.WARN, tag, null, message, args);
        }

        public void error(String message, Object... args) {
            print(Log.ERROR, tag, null, message, args);
        }

        public void error(Throwable t) {
            print(Log.ERROR, tag, t, null);
        }
    }

    static String format(String message, Object... args) {
        if (message == null) {
            message = "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        if (message.indexOf('%') < 0) {
            StringBuilder sb = new StringBuilder(message);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
        try {
            return String.format(Locale.getDefault(), message, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(message);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    private static void print(int priority, String tag, Throwable t, String message, Object... args) {
        String text = message == null && t != null ? "" : format(message, args);
        if (t != null) {
            text = text.isEmpty() ? Log.getStackTraceString(t) : text + '\n' + Log.getStackTraceString(t);
        }
        if (tag == null) {
            tag = callerTag();
        } else if (tag.length() > MAX_TAG_LENGTH && android.os.Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }
        Log.println(priority, tag, text);
    }

    /** Simple name of the class that called into this facade, as the tag of untagged lines. */
    private static String callerTag() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (!className.startsWith(Logger2.class.getName())) {
                String name = className.substring(className.lastIndexOf('.') + 1);
                int inner = name.indexOf('$');
                if (inner > 0) {
                    name = name.substring(0, inner);
                }
                if (name.length() > MAX_TAG_LENGTH && android.os.Build.VERSION.SDK_INT < 26) {
                    name = name.substring(0, MAX_TAG_LENGTH);
                }
                return name;
            }
        }
        return "Logger2";
    }
}
