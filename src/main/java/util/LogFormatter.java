package util;

/**
 * String joins for the log lines.
 */
public final class LogFormatter {
    private LogFormatter() {}

    public static String concat(String head, String tail) {
        return head + tail;
    }

    /**
     * Returns the builder so the caller can append the rest of the line.
     */
    public static StringBuilder concat(String head, int value, String tail) {
        return new StringBuilder(head).append(value).append(tail);
    }
}
