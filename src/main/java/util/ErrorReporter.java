/*
 * Logs a throwable as one error line made of the prefix, its message, a newline and its stack
 * trace.
 */
package util;

import android.util.Log;

/**
 * Logs an error with its prefix, its message and its stack trace.
 */
public final class ErrorReporter {
    public static void report(Throwable e, StringBuilder prefix) {
        // The text is appended into the caller's builder, so reusing one builder would repeat
        // earlier text.
        AppLog.error(prefix.append(e.getMessage()).append('\n').append(Log.getStackTraceString(e)).toString());
    }
}
