/*
 * The project's log: information goes to standard output, errors to standard error, and an
 * exception's stack trace with its error line.
 */
package common.util;

/**
 * Writes the log lines that the client, the briefings and the garrison bots emit.
 */
public final class MWLogger {

    private MWLogger() {}

    /** Logs a line of information. */
    public static void infoLog(String message) {
        System.out.println(message);
    }

    /** Logs an error line. */
    public static void errLog(String message) {
        System.err.println(message);
    }

    /** Logs an exception with its stack trace. */
    public static void errLog(Exception ex) {
        ex.printStackTrace(System.err);
    }
}
