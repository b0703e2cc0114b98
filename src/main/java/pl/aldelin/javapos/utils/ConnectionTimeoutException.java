/*
 * Connection failure subtype used when a read gives up waiting for data.
 */
package pl.aldelin.javapos.utils;

public class ConnectionTimeoutException extends ConnectionException {
    public ConnectionTimeoutException(String msg) {
        super(msg);
    }
}
