/*
 * Wraps android.util.Log so that a message longer than MAX_LENGTH characters is written as
 * consecutive chunks, each logged by its own call with the same tag, priority and throwable. Every
 * method follows one pattern. Short messages pass straight through and return Log's own result.
 * Long ones are split in a loop that stops at the first chunk Log does not accept. No state is
 * shared except the constant.
 */
package com.fenvilia.util;

import android.util.Log;

/**
 * Utility class for Log.
 *
 */
public final class LogService {

    /**
     * max 4048 characters per Log Print; longer messages are logged in chunks
     */
    private static final int MAX_LENGTH = 4048;

    /**
     * Returns Log.d's result for messages of at most MAX_LENGTH characters. For longer ones it
     * returns a character count: msg.length() if every chunk was accepted, or the offset of the
     * first rejected chunk. Example: 10000 characters are logged as chunks of 4048, 4048 and 1904.
     * A null msg throws NullPointerException at the length check.
     */
    public static int d(String tag, String msg) {
        if (msg.length() > MAX_LENGTH) {
            // offset only advances after a chunk is accepted, so the loop ends exactly when offset
            // reaches msg.length(), unless it returns early.
            for (int offset = 0; offset < msg.length(); ) {
                int count = MAX_LENGTH;

                // Only the final chunk can be shorter, and this keeps substring inside the string.
                if (msg.length() - offset < MAX_LENGTH) {
                    count = msg.length() - offset;
                }

                if (Log.d(tag, msg.substring(offset, offset + count)) > 0) {
                    offset += count;
                } else {
                    // A non-positive result from Log.d means nothing was written, so logging stops
                    // and the number of characters already logged is reported.
                    return offset;
                }
            }

            return msg.length();
        }

        return Log.d(tag, msg);
    }

    /**
     * Same chunking as d(String, String), but the throwable is passed with every chunk, so its
     * stack trace is logged once per chunk.
     */
    public static int d(String tag, String msg, Throwable tr) {
        if (msg.length() > MAX_LENGTH) {
            for (int offset = 0; offset < msg.length(); ) {
                int count = MAX_LENGTH;

                if (msg.length() - offset < MAX_LENGTH) {
                    count = msg.length() - offset;
                }

                if (Log.d(tag, msg.substring(offset, offset + count), tr) > 0) {
                    offset += count;
                } else {
                    return offset;
                }
            }

            return msg.length();
        }

        return Log.d(tag, msg, tr);
    }

    /**
     * Same chunking and return rules as d(String, String), at error priority.
     */
    public static int e(String tag, String msg) {
        if (msg.length() > MAX_LENGTH) {
            for (int offset = 0; offset < msg.length(); ) {
                int count = MAX_LENGTH;

                if (msg.length() - offset < MAX_LENGTH) {
                    count = msg.length() - offset;
                }

                if (Log.e(tag, msg.substring(offset, offset + count)) > 0) {
                    offset += count;
                } else {
                    return offset;
                }
            }

            return msg.length();
        }

        return Log.e(tag, msg);
    }

    /**
     * Error-priority variant that attaches tr to each chunk, as d(String, String, Throwable) does.
     */
    public static int e(String tag, String msg, Throwable tr) {
        if (msg.length() > MAX_LENGTH) {
            for (int offset = 0; offset < msg.length(); ) {
                int count = MAX_LENGTH;

                if (msg.length() - offset < MAX_LENGTH) {
                    count = msg.length() - offset;
                }

                if (Log.e(tag, msg.substring(offset, offset + count), tr) > 0) {
                    offset += count;
                } else {
                    return offset;
                }
            }

            return msg.length();
        }

        return Log.e(tag, msg, tr);
    }

    /**
     * Info-priority variant with the same chunking and return value.
     */
    public static int i(String tag, String msg) {
        if (msg.length() > MAX_LENGTH) {
            for (int offset = 0; offset < msg.length(); ) {
                int count = MAX_LENGTH;

                if (msg.length() - offset < MAX_LENGTH) {
                    count = msg.length() - offset;
                }

                if (Log.i(tag, msg.substring(offset, offset + count)) > 0) {
                    offset += count;
                } else {
                    return offset;
                }
            }

            return msg.length();
        }

        return Log.i(tag, msg);
    }

    /**
     * The caller-supplied priority is forwarded unchanged to Log.println for every chunk.
     */
    public static int println(int priority, String tag, String msg) {
        if (msg.length() > MAX_LENGTH) {
            for (int offset = 0; offset < msg.length(); ) {
                int count = MAX_LENGTH;

                if (msg.length() - offset < MAX_LENGTH)
                {
                    count = msg.length() - offset;
                }

                if (Log.println(priority, tag, msg.substring(offset, offset + count)) > 0) {
                    offset += count;
                } else {
                    return offset;
                }
            }

            return msg.length();
        }

        return Log.println(priority, tag, msg);
    }

    /**
     * Verbose-priority variant with the same chunking and return value.
     */
    public static int v(String tag, String msg) {
        if (msg.length() > MAX_LENGTH) {
            for (int offset = 0; offset < msg.length(); ) {
                int count = MAX_LENGTH;

                if (msg.length() - offset < MAX_LENGTH) {
                    count = msg.length() - offset;
                }

                if (Log.v(tag, msg.substring(offset, offset + count)) > 0) {
                    offset += count;
                } else {
                    return offset;
                }
            }

            return msg.length();
        }

        return Log.v(tag, msg);
    }

    /**
     * Warning-priority variant with the same chunking and return value.
     */
    public static int w(String tag, String msg) {
        if (msg.length() > MAX_LENGTH) {
            for (int offset = 0; offset < msg.length(); ) {
                int count = MAX_LENGTH;

                if (msg.length() - offset < MAX_LENGTH) {
                    count = msg.length() - offset;
                }

                if (Log.w(tag, msg.substring(offset, offset + count)) > 0) {
                    offset += count;
                } else {
                    return offset;
                }
            }

            return msg.length();
        }

        return Log.w(tag, msg);
    }
}
