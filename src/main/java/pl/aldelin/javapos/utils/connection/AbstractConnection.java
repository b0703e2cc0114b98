/*
 * Builds delimiter-based reading for device links on top of single-byte read() calls. Subclasses
 * supply byte-level read(), the writes, open/close and assertPortOpen, and this class implements
 * readUntil and the framed read with them. It also holds the timeout, 5000 by default, which the
 * subclasses pass to their socket or port as milliseconds.
 */
package pl.aldelin.javapos.utils.connection;

import java.util.ArrayDeque;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.Connection;
import pl.aldelin.javapos.utils.ConnectionException;

public abstract class AbstractConnection implements Connection {
    
    private static final Logger log = LogManager.getLogger(AbstractConnection.class);
    
    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        // The subclasses apply the timeout in open(), and to a link already open in their override.
        this.timeout = timeout;
    }
    
    /**
     * Must throw when the link is not usable; both reading methods here call it before the first
     * read().
     */
    protected abstract void assertPortOpen() throws ConnectionException;
    
    /**
     * Skips everything up to and including startSequence, then returns startSequence, the payload
     * and stopSequence together; for example, the stream "xx[S]ab[E]" with start [S] and stop [E]
     * gives "[S]ab[E]".
     */
    @Override
    public byte[] read(byte[] startSequence, byte[] stopSequence) throws ConnectionException {
        assertPortOpen();
        
        // The bytes this returns, the start sequence included, are discarded; the start sequence
        // is copied back in from startSequence below.
        readUntil(startSequence);
        byte[] cbuf = readUntil(stopSequence);

        // append to the first element
        byte[] result = new byte[cbuf.length + startSequence.length];
        int l = 0;
        
        for(int i = 0; i < startSequence.length; i++) {
            result[l] = startSequence[i];
            l++;
        }
        
        for(int i = 0; i < cbuf.length; i++) {
            result[l] = cbuf[i];
            l++;
        }
        
        log.debug("data read: " + new String(result));
		
        return result;
    }
    
    @Override
    public byte[] readUntil(byte[] sequence) throws ConnectionException {
        // An empty sequence has no first byte to search for, so it is refused before the port
        // check or any read.
        if (sequence.length < 1) {
            throw new ConnectionException("Invalid end sequence");
        }
        
        assertPortOpen();
        
        ArrayDeque<Integer> buf = new ArrayDeque<Integer>(1024);       
	int b, b1, l;

        mainloop:		
        for (;;) {
            // read until we find first char
            b = read();
            buf.add(b);

            // Every byte read, the matched sequence included, stays in buf, so the result ends
            // with the sequence. For example, sequence CR LF on input CR CR LF: the second CR
            // mismatches, the match restarts at l=1, and LF completes it, so all three bytes are
            // returned.
            if (b == sequence[0]) { // find the rest of sequence
                for (l = 1; l < sequence.length; l++) {
                    b1 = read();
                    buf.add(b1);

                    if (b1 != sequence[l]) {
                        // the mismatching byte may begin the sequence anew
                        if (b1 == sequence[0]) {
                            l = 0;
                            continue;
                        }
                        continue mainloop;
                    }
                }

                break;
            }
        }
        
        byte[] result = new byte[buf.size()];
        
        for(int i = 0; i < result.length; i++) {
            result[i] = buf.remove().byteValue();
        }
		
        log.debug("data read: " + new String(result));

        return result;
    }
    
    private int timeout = 5000;    
}
