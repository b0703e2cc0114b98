/*
 * Builds a Connection from a JavaPOS entry according to its "connection" property: "serial" goes
 * to SerialPortConnectionFactory, and "tcp" and "udp" go to SocketConnectionFactory. A missing
 * property or an unknown value throws JposException with JPOS_E_FAILURE. A JposException from a
 * sub-factory is logged and rethrown unchanged.
 */
package pl.aldelin.javapos.factory;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.Connection;
import pl.aldelin.javapos.utils.i18n.I18n;

public class DefaultConnectionFactory {

    private static final Logger log = LogManager.getLogger(DefaultConnectionFactory.class);

    protected static final String P_CONNECTION = "connection";
    protected static final String V_SERIAL = "serial";
    protected static final String V_TCP = "tcp";
    protected static final String V_UDP = "udp";

    /**
     * Tworzy połączenie szeregowe na podstawie konfiguracji zawartej w obiekcie <code>entry</code>.
     *
     * @param entry konfiguracja połączenia.
     * @return Połączenie szeregowe.
     * @throws JposException gdy nie uda się stworzyć połączenia.
     */
    private Connection createSerialConnection(JposEntry entry) throws JposException {
        return new SerialPortConnectionFactory().createSerialConnection(entry);
    }

    private Connection createTcpConnection(JposEntry entry) throws JposException {
        return new SocketConnectionFactory().createTCPConnection(entry);
    }

    private Connection createUdpConnection(JposEntry entry) throws JposException {
        return new SocketConnectionFactory().createUDPConnection(entry);
    }

    public Connection createInstance(JposEntry entry) throws JposException {

        if (!entry.hasPropertyWithName(P_CONNECTION)) {
            // The message comes from the translated "strConnPropertyMissing" template with the
            // property name filled in.
            String msg = String.format(I18n.tr("strConnPropertyMissing"), P_CONNECTION);
            log.error(msg);
            throw new JposException(JposConst.JPOS_E_FAILURE, msg);
        }

        // The value is used through toString and compared case-sensitively below, so "TCP" does
        // not match and is reported as an unknown type.
        String conn = entry.getPropertyValue(P_CONNECTION).toString();
        log.debug(String.format("Service has connection type '%s'", conn));

        try {
            if (conn.equals(V_SERIAL)) {
                return createSerialConnection(entry);
            } else if (conn.equals(V_TCP)) {
                return createTcpConnection(entry);
            } else if (conn.equals(V_UDP)) {
                return createUdpConnection(entry);
            }
        } catch (JposException e) {
            log.error(String.format("Unable to create service. %s", e.getMessage()));
            throw e;
        }

        // Reached only when no branch matched; this failure is thrown outside the try, so it is
        // not logged.
        throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Unknown connection type: '%s'", conn));
    }
}
