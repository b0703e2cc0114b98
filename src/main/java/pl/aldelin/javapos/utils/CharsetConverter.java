package pl.aldelin.javapos.utils;

/**
 * Converts text between Java strings and the byte encoding the device uses, in both directions.
 */
public interface CharsetConverter {
    
    /**
     * Convert a UTF8 string to device bytes
     * @param s
     * @return 
     */
    public byte[] fromUTF8(String s);
    
    /**
     * Convert device bytes to a UTF8 string
     * @param buf
     * @return 
     */
    public String toUTF8(byte[] buf);
}
