/*
 * TCP link to the inherited getServer() and getPort(). open() resolves the host and connects one
 * Socket, using the stored timeout as both the connect and the read limit. read(count) loops until
 * exactly count bytes arrive, and the single-byte read and write delegate to the array forms.
 * Timeouts surface as ConnectionTimeoutException and other socket errors as ConnectionException,
 * each logged first. close() drops the socket whatever happens.
 */
package pl.aldelin.javapos.utils.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.ConnectionException;
import pl.aldelin.javapos.utils.ConnectionTimeoutException;
import pl.aldelin.javapos.utils.i18n.I18n;

public class TCPConnection extends SocketConnection {
    /**
     * Check that socket is created and connected.
     * @throws ConnectionException 
     */
    @Override
    protected void assertPortOpen() throws ConnectionException {
        // The null test rejects use after close(), which clears the field; isConnected rejects a
        // socket that was created but never connected, as after a failed open().
        if(null == tcpSocket || false == tcpSocket.isConnected()) {
            throw new ConnectionException("strSocketNotConnected");
        }
    }
    
    /**
     * Read a single byte of data.
     * @throws ConnectionException 
     */
    @Override
    public int read() throws ConnectionException {
        // read(1) returns a full one-byte array or throws; the byte is sign-extended, so 0xFF
        // gives -1.
        byte res[] = read(1);
        
        try{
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
     * length is always equal to count. If read timed out, then ConnectionTimeoutException
     * is raised
     * @param count Number of bytes to read
     * @return Read bytes.
     * @throws ConnectionException
     */
    @Override
    public byte[] read(int count) throws ConnectionException {
        assertPortOpen();
        
        byte[] buf = new byte[count];
        
        // A read timeout raises SocketTimeoutException, an InterruptedIOException, which is
        // handled first as ConnectionTimeoutException; that handler must stay ahead of the
        // IOException one, its supertype. Bytes read before a failure are discarded.
        try{
            int pos = 0;
            int c;
            
            // Each pass asks only for the bytes still missing; for example, count 10 arriving as 6
            // then 4 ends after two reads with pos at 10.
            for(int i = count; i > 0; i -= c) {
                c = tcpSocket.getInputStream().read(buf, pos, i);
                // A result of -1 means the peer closed the stream before count bytes came; the
                // IOException handler below reports this.
                if (c < 0) {
                    throw new EOFException("End of stream");
                }
                pos += c;
            }
            
            return buf;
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
        // A failure to apply the timeout to the socket is only logged; the stored value still
        // changes and is used at the next open().
        super.setTimeout(timeout);
        try {
            // an open socket takes the new read timeout at once
            if (tcpSocket != null) tcpSocket.setSoTimeout(timeout);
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
        // Only the low 8 bits are sent.
        byte[] buf = {(byte) data};
        write(buf);
    }

    /**
     * Writes data to stream
     * @param data Data to write
     * @throws ConnectionException 
     */
    @Override
    public void write(byte[] data) throws ConnectionException {
        assertPortOpen();
        
        try {
            tcpSocket.getOutputStream().write(data);
        }
        catch(IOException ex) {
            String msg = String.format(I18n.tr("strSocketWriteError"), getServer(), getPort(), ex.getMessage());
            log.error(msg);
            throw new ConnectionException(msg);
        }
    }
    
    /**
     * Open tcp socket
     * @throws ConnectionException 
     */
    @Override
    public void open() throws ConnectionException {
        
        try {
            log.debug(String.format("Opening TCP connection to %s, port %d", getServer(), getPort()));
            
            // The host is resolved first, so an unknown name fails before any socket is created.
            serverAddress = InetAddress.getByName(getServer());
            InetSocketAddress socketAddress = new InetSocketAddress(serverAddress, getPort());
            tcpSocket = new Socket();
            // The read timeout is set before connect, so reads are bounded from the start; the
            // same value limits how long connect waits.
            tcpSocket.setSoTimeout(getTimeout());

            // A connect timeout throws SocketTimeoutException, which is not a SocketException and
            // so reaches the last handler.
            tcpSocket.connect(socketAddress, getTimeout());
            
            log.debug(String.format("Connection to %s:%d succeeded.", getServer(), getPort()));
        }
        catch (UnknownHostException ex)  {
            log.error(String.format("Error: unknown host %s", getServer()));
            throw new ConnectionException(String.format(I18n.tr("strSocketUnknownHost"), getServer()));
        }
        catch(SocketException ex) {
            log.error(String.format("Error opening TCP socket: %s", ex.getMessage()));
            throw new ConnectionException(String.format(I18n.tr("strSocketSocketError"), ex.getMessage()));
        }        
        catch(IOException ex) {
            log.error(String.format("Error opening TCP socket: %s", ex.getMessage()));
            throw new ConnectionException(String.format(I18n.tr("strSocketSocketError"), ex.getMessage()));
        }        
    }

    /**
     * Close TCP socket.
     * @throws ConnectionException 
     */
    @Override
    public void close() throws ConnectionException {
        log.debug("Closing TCP connection");
        
        try{
            if(tcpSocket != null)
                tcpSocket.close();
            
            log.debug("TCP connection closed");
        }
        catch(Exception ex) {
            log.warn("Error encountered while closing TCP socket: " + ex.getMessage());
        }
        
        // The field is cleared even if close() failed, so the link always counts as closed
        // afterwards and a later open() builds a new socket.
        tcpSocket = null;
    }

    
    private static final Logger log = LogManager.getLogger(TCPConnection.class);
    
    private Socket tcpSocket;
    private InetAddress serverAddress;
}
