/*
 * Checked error raised when opening, reading or writing a device link fails.
 */
package pl.aldelin.javapos.utils;

public class ConnectionException extends Exception {
    public ConnectionException(String msg) {
        super(msg);
    }
}
