package app.log;

public final class LogHelper {
    /**
     * Accepts and discards both arguments, so calls have no effect and null input raises no error.
     */
    public static void log(LogEntry entry, String url) {
        // Does nothing.
    }
}
