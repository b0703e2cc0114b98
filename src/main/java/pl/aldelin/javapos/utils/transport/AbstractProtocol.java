package pl.aldelin.javapos.utils.transport;

import pl.aldelin.javapos.utils.Connection;
import pl.aldelin.javapos.utils.Protocol;

/**
 * Holds the Connection that a protocol sends its packets through.
 */
public abstract class AbstractProtocol implements Protocol {

    private Connection connection;

    @Override
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }
}
