/*
 * Builds a SerialPortConnection from a JavaPOS entry. "port" is required, and every other setting
 * falls back to the value a new SerialPortConnection already holds. Named settings go through the
 * parallel name/code arrays in two steps: the current code is turned back into a name that serves
 * as the default, then the chosen name is turned into a code. That way a missing value and a given
 * value follow the same path.
 */
package pl.aldelin.javapos.factory;

import static pl.aldelin.javapos.utils.connection.SerialPortConnection.*;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.Connection;
import pl.aldelin.javapos.utils.connection.SerialPortConnection;

public final class SerialPortConnectionFactory {

    private static final Logger log = LogManager.getLogger(SerialPortConnectionFactory.class);
    protected static final String P_BAUDRATE = "baudRate";
    protected static final String P_BITS = "bits";
    protected static final String P_STOPBITS = "stopBits";
    protected static final String P_PARITY = "parity";
    protected static final String P_FLOWCTRL = "flowControl";
    protected static final String P_PORT = "port";
    protected static final String P_TIMEOUT = "timeout";
    /**
     * These are parallel arrays: the name at index i maps to the code at index i, so keep both the
     * same length and order. Several names share one code, and reverse lookup returns the first,
     * e.g. FLOWCTL_DTRDSR gives "dtr".
     */
    protected static final String[] V_STOPBITS = {"1", "1.5", "2"};
    protected static final int[] VI_STOPBITS = {STOPBITS_1, STOPBITS_15, STOPBITS_2};
    protected static final String[] V_FLOW = {"none", "dtr", "dtrdsr", "dtr/dsr", "cts", "ctsrts", "cts/rts", "xon", "xonxoff", "xon/xoff"};
    protected static final int[] VI_FLOW = {FLOWCTL_NONE, FLOWCTL_DTRDSR, FLOWCTL_DTRDSR, FLOWCTL_DTRDSR, FLOWCTL_CTSRTS, FLOWCTL_CTSRTS, FLOWCTL_CTSRTS, FLOWCTL_XONOFF, FLOWCTL_XONOFF, FLOWCTL_XONOFF};
    protected static final String[] V_PARITY = {"none", "n", "even", "e", "odd", "o"};
    protected static final int[] VI_PARITY = {PARITY_NONE, PARITY_NONE, PARITY_EVEN, PARITY_EVEN, PARITY_ODD, PARITY_ODD};

    /**
     * defValue must not be null, since its toString is taken first; values are returned as text,
     * and callers that parse them with Integer.parseInt get NumberFormatException, not
     * JposException, for non-numeric input.
     */
    private String propValueDefault(JposEntry entry, String propName, Object defValue) throws JposException {
        String result = defValue.toString();
        if (entry.getProp(propName) != null) {
            result = entry.getPropertyValue(propName).toString();
            log.debug(String.format("  serial port property '%s' set to '%s'", propName, result));
        } else {
            log.debug(String.format("  missing serial port property '%s' set to default value '%s'", propName, result));
        }

        return result;
    }

    /**
     * Matching ignores case, so "XON/XOFF" gives FLOWCTL_XONOFF. An unknown name throws with the
     * list of accepted names.
     */
    private int lookupValue(String val, String[] vals, int[] ivals) throws JposException {
        for (int i = 0; i < ivals.length; ++i) {
            if (vals[i].equalsIgnoreCase(val)) {
                return ivals[i];
            }
        }

        throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Invalid property value '%s'. Valid values are: %s", val, String.join(",", vals)));
    }

    /**
     * Used only to turn a connection's current code into a default name; it throws if that code is
     * missing from the array.
     */
    private String revLookupValue(int intValue, String[] vals, int[] ivals) throws JposException {
        for (int i = 0; i < ivals.length; ++i) {
            if (ivals[i] == intValue) {
                return vals[i];
            }
        }

        throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Invalid property value. Valid values are: %s", String.join(",", vals)));
    }

    /**
     * Tworzy połączenie szeregowe na podstawie konfiguracji zawartej w obiekcie <code>entry</code>.
     *
     * @param entry konfiguracja połączenia.
     * @return Połączenie szeregowe.
     * @throws JposException gdy nie uda się stworzyć połączenia.
     */
    public Connection createSerialConnection(JposEntry entry) throws JposException {
        log.debug("Creating serial connection");
        SerialPortConnection result = new SerialPortConnection();

        // The port is checked before any other property, so a missing port fails before anything
        // else is read.
        if (entry.getProp(P_PORT) == null) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Required property 'port' is missing in serial connection configuration");
        } else {
            result.setPortName(entry.getPropertyValue(P_PORT).toString());
            log.debug(String.format("  serial port: '%s'", result.getPortName()));
        }

        // If "baudRate" is absent, the default is the connection's current getBaudRate, which goes
        // through toString and is parsed back to the same int.
        result.setBaudRate(Integer.parseInt(propValueDefault(entry, P_BAUDRATE, result.getBaudRate())));
        result.setBits(Integer.parseInt(propValueDefault(entry, P_BITS, result.getBits())));
        // A given value such as "dtr/dsr" is matched at index 3 and becomes FLOWCTL_DTRDSR; when
        // absent, the first name for the current code is looked up again and gives back the same
        // code.
        String value = propValueDefault(entry, P_FLOWCTRL, revLookupValue(result.getFlowControl(), V_FLOW, VI_FLOW));
        result.setFlowControl(lookupValue(value, V_FLOW, VI_FLOW));
        value = propValueDefault(entry, P_PARITY, revLookupValue(result.getParity(), V_PARITY, VI_PARITY));
        result.setParity(lookupValue(value, V_PARITY, VI_PARITY));
        // Stop bits are matched as text, so a value must be written exactly as "1", "1.5" or "2".
        value = propValueDefault(entry, P_STOPBITS, revLookupValue(result.getStopBits(), V_STOPBITS, VI_STOPBITS));
        result.setStopBits(lookupValue(value, V_STOPBITS, VI_STOPBITS));
        // The timeout is set last; a non-numeric value throws after the earlier settings have
        // already been applied to the connection.
        result.setTimeout(Integer.parseInt(propValueDefault(entry, P_TIMEOUT, result.getTimeout())));
        return result;
    }
}
