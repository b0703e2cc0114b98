/*
 * Builds a device packet as one string by appending field text in call order. begin() resets the
 * buffer and must come first, since data starts null and the first append would otherwise prepend
 * the text null. Field names are accepted but never written, so fields are positional, and
 * separators come from LegacyPacketFieldSeparators. end() changes nothing; toString and getData
 * return the text built so far.
 */
package pl.aldelin.javapos.utils.printer;

import java.math.BigDecimal;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.PacketBuilder;

public class LegacyPacketBuilder implements PacketBuilder {
    private static final Logger log = LogManager.getLogger(PacketBuilder.class);
    
    private String data;

    @Override
    public PacketBuilder addRaw(String rawData) {
        data += rawData;
        return this;
    }

    @Override
    public PacketBuilder add(String name, String value) {        
        return add(name, value, -1);
    }

    @Override
    public PacketBuilder add(String name, String value, int length) {
        // A negative length means no limit, and a value no longer than length is kept whole;
        // longer values are cut, e.g. ABCDEF with length 3 gives ABC.
        if((length < 0) || (length >= value.length())) return addRaw(value);
        
        return addRaw(value.substring(0,length));
    }
    
    @Override
    public PacketBuilder add(String name, String value, int length, char padding) {
        String tmp="";

        // Pads on the right up to length and never truncates: AB with length 5 and a space gives
        // AB followed by three spaces.
        length-=value.length();
        // A new char array holds only \0 characters, which replace turns into the padding
        // character.
        if(length>0) tmp = new String(new char[length]).replace('\0', padding);
            
       
        return addRaw(value+tmp);
    }

    @Override
    public PacketBuilder add(String name, int value) {
        return add(name, Integer.toString(value));
    }

    @Override
    public PacketBuilder add(String name, int value, int length) {
        return add(name, Integer.toString(value), length);
    }

    @Override
    public PacketBuilder add(String name, int value, int length, boolean zeroPadded) {
        // Zeros go on the left of the digits, so 5 in width 3 gives "005".
        if (zeroPadded && length > 0) return addRaw(String.format(Locale.ROOT, "%0" + length + "d", value));
        // Without zero padding, the digits are space-padded on the right.
        return add(name, Integer.toString(value), length, ' ');
    }

    @Override
    public PacketBuilder add(String name, double value) {
        // Double.toString switches to exponent form from 10^7 up, e.g. 1.0E7.
        return add(name, Double.toString(value));
    }
    
    @Override
    public PacketBuilder add(String name, double value, int decimals) {
        return add(name, value, decimals, -1);
    }

    @Override
    public PacketBuilder add(String name, double value, int decimals, int length) {
        // Builds a pattern such as %.2f, so 3.14159 with 2 decimals gives 3.14; Locale.ROOT keeps
        // the decimal point a dot.
        String fmt = String.format("%%.%df", decimals);
        return add(name, String.format(Locale.ROOT, fmt, value), length);
    }
    
    @Override
    public PacketBuilder add(String name, boolean value) {
        // Booleans default to 1 for true and 0 for false.
        return add(name, value, "0", "1");
    }

    @Override
    public PacketBuilder add(String name, boolean value, String falseVal, String trueVal) {
        return addRaw(value ? trueVal : falseVal);
    }

    @Override
    public PacketBuilder end() {
        return this;
    }

    @Override
    public PacketBuilder begin() {
        data = "";
        return this;
    }

    @Override
    public PacketBuilder fieldSeparator() {
        return addRaw(LegacyPacketFieldSeparators.getFieldSeparator());
    }

    @Override
    public PacketBuilder optionalFieldSeparator() {
        return addRaw(LegacyPacketFieldSeparators.getOptionalFieldSeparator());
    }

    @Override
    public PacketBuilder valueSeparator() {
        return addRaw(LegacyPacketFieldSeparators.getValueSeparator());
    }

    @Override
    public PacketBuilder stringSeparator() {
        return addRaw(LegacyPacketFieldSeparators.getStringSeparator());
    }

    @Override
    public PacketBuilder addType(String type) {
        return addRaw(type);
    }

    @Override
    public String toString() {
        return data;
    }

    public String getData() {
        return data;
    }

    @Override
    public PacketBuilder add(String name, BigDecimal value, int length)
    {
      // Plain notation, never exponent form: new BigDecimal("1E+3") gives "1000".
      return add("",value.toPlainString(),length);
    }
    /**
     * Same as the length overload, but with no truncation.
     */
    @Override
    public PacketBuilder add(String name, BigDecimal value)
    {
        return add("",value.toPlainString(),-1);
    }
}
