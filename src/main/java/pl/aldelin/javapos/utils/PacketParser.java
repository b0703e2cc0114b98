/*
 * Parses a reply string, then exposes its fields as name-value pairs in insertion order.
 */
package pl.aldelin.javapos.utils;

import java.util.LinkedHashMap;

public interface PacketParser {
    void parse(String data) throws FiscalDeviceException;
    LinkedHashMap<String, String> getValues();
}
