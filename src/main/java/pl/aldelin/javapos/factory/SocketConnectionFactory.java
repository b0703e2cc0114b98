/*
 * Builds TCP or UDP socket connections from a JavaPOS entry. Both creators make a new connection
 * and pass it to configure. configure requires "server" and "port", takes "timeout" with the
 * connection's own value as the default, and then sets the server and port. Missing properties
 * throw JposException with a translated message.
 */
package pl.aldelin.javapos.factory;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.connection.SocketConnection;
import pl.aldelin.javapos.utils.connection.TCPConnection;
import pl.aldelin.javapos.utils.connection.UDPConnection;
import pl.aldelin.javapos.utils.i18n.I18n;

public final class SocketConnectionFactory {

    private static final Logger log = LogManager.getLogger(SocketConnectionFactory.class);
    protected static final String P_SERVER = "server";
    protected static final String P_PORT = "port";
    protected static final String P_TIMEOUT = "timeout";
    String server;
    int port;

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
     * The message comes from the translated "strConnPropertyMissing" template with the missing
     * property name filled in, and it is logged before being thrown.
     */
    void checkPropertyExists(JposEntry entry, String name) throws JposException {
        if (entry.getProp(name) == null) {
            String msg = String.format(I18n.tr("strConnPropertyMissing"), name);
            log.error(msg);
            throw new JposException(JposConst.JPOS_E_FAILURE, msg);
        }
    }

    void configure(SocketConnection connection, JposEntry entry) throws JposException {
        // Both required properties are checked before any setter runs, so a missing one leaves the
        // connection unchanged.
        checkPropertyExists(entry, P_SERVER);
        checkPropertyExists(entry, P_PORT);
        // A non-numeric timeout throws NumberFormatException, which is not wrapped in a
        // JposException.
        connection.setTimeout(Integer.parseInt(propValueDefault(entry, P_TIMEOUT, connection.getTimeout())));
        // The server text is taken as it is; only its presence was checked.
        connection.setServer(entry.getProp(P_SERVER).getValueAsString());

        try {
            // Any failure here, whether from parsing or from setPort, becomes JPOS_E_FAILURE with
            // the "strSocketConnInvalidPort" message, and the original exception is not attached
            // as a cause.
            connection.setPort(Integer.parseInt(entry.getProp(P_PORT).getValueAsString()));
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, I18n.tr("strSocketConnInvalidPort"));
        }
    }

    public SocketConnection createUDPConnection(JposEntry entry) throws JposException {

        log.debug("Creating UDP connection");
        UDPConnection connection = new UDPConnection();
        configure(connection, entry);
        return connection;
    }

    public SocketConnection createTCPConnection(JposEntry entry) throws JposException {

        log.debug("Creating TCP connection");
        TCPConnection connection = new TCPConnection();
        configure(connection, entry);
        return connection;
    }
}
