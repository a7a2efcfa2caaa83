/*
 * Static hooks for reporting errors and messages; their bodies shown do nothing.
 */
package app.playlist;

public class ErrorLogger {
    public static void logError(Throwable e) {
    }
    public static void logMessage(String message) {
    }
}
