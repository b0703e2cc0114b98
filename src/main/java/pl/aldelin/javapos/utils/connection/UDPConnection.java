/*
 * UDP link to the inherited getServer() and getPort(). open() binds a DatagramSocket locally to
 * that same port number and connects it to the server, so only that peer's datagrams are received.
 * Each read receives one whole datagram and each write sends one. Byte-stream calls such as
 * readUntil, which call read() once per byte, therefore consume one datagram per byte.
 */
package pl.aldelin.javapos.utils.connection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.ConnectionException;
import pl.aldelin.javapos.utils.ConnectionTimeoutException;
import pl.aldelin.javapos.utils.i18n.I18n;

public class UDPConnection extends SocketConnection {
    
    /**
     * Check that socket is created and connected.
     * @throws ConnectionException 
     */
    @Override
    protected void assertPortOpen() throws ConnectionException {
        // Rejects use before open() or after close(), which clears the field.
        if (udpSocket == null || !udpSocket.isConnected()) {
            throw new ConnectionException("strSocketNotConnected");
        }
    }

    /**
     * Read a single byte of data.
     * @throws ConnectionException 
     */
    @Override
    public int read() throws ConnectionException {
        // The one-byte buffer keeps only the first byte of the datagram; the rest of that datagram
        // is dropped.
        byte res[] = read(1);
        
        try {
            // An empty datagram yields a zero-length array, so indexing fails and is reported as a
            // no-data ConnectionException.
            return res[0];
        }
        catch(Exception ex) {
            String msg = String.format(I18n.tr("strSocketReadErrorNoData"), getServer(), getPort());
            log.error(msg);
            throw new ConnectionException(msg);
        }
    }

    /**
     * Read data from socket. This command tries to read count of bytes. Result
     * length may be smaller than count. If read timed out, then ConnectionTimeoutException
     * is raised
     * @param count Number of bytes to read
     * @return Read bytes.
     * @throws ConnectionException
     */
    @Override
    public byte[] read(int count) throws ConnectionException {
        assertPortOpen();
        
        byte[] buf = new byte[count];
        // count caps the datagram size: a longer datagram is cut to count bytes and the rest is
        // lost.
        DatagramPacket p = new DatagramPacket(buf, count);
        
        try {
            // Blocks until a datagram comes or the socket timeout ends; the timeout arrives as an
            // InterruptedIOException, so that handler comes first.
            udpSocket.receive(p);
            // The copy trims the buffer to what arrived; for example, count 64 and a 10-byte
            // datagram give 10 bytes.
            return Arrays.copyOf(buf, p.getLength());
        }
        catch(InterruptedIOException ex) {
            /*
             * if interrupted then read timed out
             * */
            String msg = String.format(I18n.tr("strPortReadTimeout"), getServer());
            log.error(msg);
            throw new ConnectionTimeoutException(msg);
        }
        catch(IOException ex) {
            String msg = String.format(I18n.tr("strSocketReadError"), getServer(), getPort(), ex.getMessage());
            log.error(msg);
            throw new ConnectionException(msg);
        }
    }
    
    @Override
    public void setTimeout(int timeout) {
        // A failure to apply the new timeout is only logged; the stored value still takes effect
        // at the next open().
        super.setTimeout(timeout);
        try {
            // an open socket takes the new read timeout at once
            if (udpSocket != null) udpSocket.setSoTimeout(timeout);
        } catch (SocketException ex) {
            log.warn("Unable to set the socket timeout: " + ex.getMessage());
        }
    }

    /**
     * Writes a single byte of data.
     * @param   data   the byte to be written.
     * @throws  ConnectionException
     */
    @Override
    public void write(int data) throws ConnectionException {
        byte[] buf = {(byte) data};
        write(buf);
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        assertPortOpen();

        // The whole array goes as a single datagram addressed to the server the socket is
        // connected to.
        DatagramPacket p = new DatagramPacket(data, data.length, serverAddress, getPort());
        try {
            udpSocket.send(p);
        }
        catch(IOException ex) {
            String msg = String.format(I18n.tr("strSocketWriteError"), getServer(), getPort(), ex.getMessage());
            log.error(msg);
            throw new ConnectionException(msg);
        }
    }
    
    @Override
    public void open() throws ConnectionException {
        
        try {
            log.debug(String.format("Opening UDP connection to %s, port %d", getServer(), getPort()));
            
            serverAddress = InetAddress.getByName(getServer());
            // The local bind uses the server's port number, so open() fails with a SocketException
            // when that port is already taken on this host.
            udpSocket = new DatagramSocket(getPort());
            // connect only fixes the peer and exchanges no packet, so success here does not show
            // that the server is reachable.
            udpSocket.setSoTimeout(getTimeout());
            udpSocket.connect(serverAddress, getPort());
            
            log.debug(String.format("Connection to %s:%d succeeded.", getServer(), getPort()));
        }
        catch (UnknownHostException ex)  {
            log.error(String.format("Error: unknown host %s", getServer()));
            throw new ConnectionException(String.format(I18n.tr("strSocketUnknownHost"), getServer()));
        }
        catch(SocketException ex) {
            log.error(String.format("Error opening UDP socket: %s", ex.getMessage()));
            throw new ConnectionException(String.format(I18n.tr("strSocketSocketError"), ex.getMessage()));
        }        
    }

    @Override
    public void close() throws ConnectionException {
        log.debug("Closing UDP connection");
        
        if(udpSocket != null) {
           udpSocket.close();
        }
        
        // Clearing the field makes later I/O fail in assertPortOpen and a repeated close harmless.
        udpSocket = null;
        
        log.debug("UDP connection closed");
    }

    private static final Logger log = LogManager.getLogger(UDPConnection.class);

    private DatagramSocket udpSocket;
    private InetAddress serverAddress;
}
