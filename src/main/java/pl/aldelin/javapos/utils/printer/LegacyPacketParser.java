/*
 * Splits a received packet into numbered fields around the packet type given at construction.
 * parse finds the type, makes it a field of its own, splits on every separator and stores the
 * pieces under keys 0, 1, 2 and so on. getValues returns that same map, so each later parse
 * replaces its contents. Any failure is logged and rethrown as a FiscalDeviceException of kind
 * UNKNOWN.
 */
package pl.aldelin.javapos.utils.printer;

import static pl.aldelin.javapos.utils.FiscalDeviceException.Error.*;

import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.PacketParser;
import pl.aldelin.javapos.utils.i18n.I18n;

public final class LegacyPacketParser implements PacketParser {
    private static final Logger log = LogManager.getLogger(LegacyPacketParser.class);
    
    private String packetType;
    private LinkedHashMap<String, String> values;

    public LegacyPacketParser(String packetType) {
        this.packetType = packetType;
        values = new LinkedHashMap<String, String>();
    }

    @Override
    public void parse(String data) throws FiscalDeviceException {
        try {
            log.debug("Packet to parse: "+data);
            if((data == null) || data.isEmpty()) {
                throw new Exception(I18n.tr("strNoPacketData"));
            }

            String packet = data;
            if(!packet.contains(packetType)) {
                throw new Exception(I18n.tr("strPacketTypeNotFound"));
            }

            // Only the first occurrence decides the wrapping, but replace below rewrites every
            // occurrence. E.g. type #X in 1#X2;3 follows 1, so the packet becomes 1;#X;2;3 and
            // splits into 1, #X, 2, 3; at the start or after a separator, only a trailing ; is
            // added.
            int typeIndex = packet.indexOf(packetType);
            String rpType;

            // make the packet type a separate field
            if((typeIndex > 0) && !LegacyPacketFieldSeparators.instance().isSeparator(packet.charAt(typeIndex - 1))) {
                rpType = ";" + packetType + ";";
            } else {
                rpType = packetType + ";";
            }
            packet = packet.replace(packetType, rpType);            
            String[] parts = packet.split(LegacyPacketFieldSeparators.instance().getSeparatorsAsRegex());
            if(parts.length < 1) {
                throw new Exception(I18n.tr("strPacketFieldsNotFound"));
            }

            // Old values survive any failure before this point, since the map is cleared only once
            // the split succeeds.
            values.clear();
            log.debug("Found "+parts.length+" fields.");
            for(int i = 0; i < parts.length; i++) {
                log.debug("  field #"+i+", value: "+parts[i]);
                values.put(Integer.toString(i), parts[i]);
            }
        } catch(Exception e) {
            log.error(e.getMessage());
            throw new FiscalDeviceException(UNKNOWN, e.getMessage());
        }
    }

    @Override
    public LinkedHashMap<String, String> getValues() {
        return values;
    }
}
