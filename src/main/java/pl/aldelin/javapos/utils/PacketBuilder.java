/*
 * Fluent builder for the text of a device command packet. Every method except toString returns a
 * PacketBuilder, so begin(), named value additions, separators and end() can be chained, and
 * toString() yields the assembled text. The add overloads differ in value type (String, int,
 * double, boolean or BigDecimal) and in optional length, fill and field-width arguments, whose
 * formatting each implementation defines. addRaw takes a value with no name.
 */
package pl.aldelin.javapos.utils;

import java.math.BigDecimal;

public interface PacketBuilder {
    public PacketBuilder addRaw(String v);
    public PacketBuilder add(String n, String v);
    public PacketBuilder add(String n, String v, int len);
    public PacketBuilder add(String n, String v, int len, char fillChar);
    public PacketBuilder add(String n, int v);
    public PacketBuilder add(String n, int v, int len); 
    public PacketBuilder add(String n, int v, int len, boolean fillZero);
    public PacketBuilder add(String n, double v);
    public PacketBuilder add(String n, double v, int len);    
    public PacketBuilder add(String n, double v, int len, int fieldLen);
    public PacketBuilder add(String n, boolean v);
    
    /**
     * Add boolean value
     * @param n Name
     * @param v Value to encode
     * @param onTrue Value when true
     * @param onFalse Value when false
     */
    public PacketBuilder add(String n, boolean v, String onTrue, String onFalse);
    public PacketBuilder add(String n, BigDecimal v);
    public PacketBuilder add(String n, BigDecimal v, int len);

    public PacketBuilder end();
    public PacketBuilder begin();
    
    public PacketBuilder fieldSeparator();
    public PacketBuilder valueSeparator();
    public PacketBuilder stringSeparator();
    
    public PacketBuilder optionalFieldSeparator();
    public PacketBuilder addType(String type);
    
    @Override
    public String toString();
}
