/*
 * Byte-level link to a device. open() must come before any read or write. Reads take a single
 * byte, a fixed count, or bytes up to a delimiter sequence, under a settable timeout, and close()
 * ends the link.
 */
package pl.aldelin.javapos.utils;

public interface Connection {
    public int read() throws ConnectionException;
    public byte[] read(int count) throws ConnectionException;
    public byte[] readUntil(byte[] endOfResult) throws ConnectionException;
    public byte[] read(byte[] beginResult, byte[] endOfResult) throws ConnectionException;

    public void write(int data) throws ConnectionException;
    public void write(byte[] data) throws ConnectionException;

    public void open() throws ConnectionException;
    public void close() throws ConnectionException;

    public void setTimeout(int timeout);
    public int getTimeout();
}
