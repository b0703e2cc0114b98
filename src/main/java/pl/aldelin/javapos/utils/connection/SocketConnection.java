package pl.aldelin.javapos.utils.connection;

/**
 * Base of the TCP and UDP links: the printer's host name or address and its port number.
 */
public abstract class SocketConnection extends AbstractConnection {

    private String server;
    private int port;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
