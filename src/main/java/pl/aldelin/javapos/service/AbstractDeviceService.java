/*
 * Keeps the open, claimed and enabled flags and the reported state for a JavaPOS device service,
 * and ties the claim to a Connection supplied through setConnection. open moves the service to
 * idle and stores the event callbacks. claim opens the connection, and release or close closes it
 * again. The check methods guard later calls by throwing the matching JposException code. A
 * connection must be set before claim, release or close is called. Every close ends by calling the
 * subclass reset, even when the service was not open.
 */
package pl.aldelin.javapos.service;

import jpos.JposConst;
import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.Connection;
import pl.aldelin.javapos.utils.ConnectionException;
import pl.aldelin.javapos.utils.i18n.I18n;

/**
 * Abstract base class for device services implementing the BaseService,
 * JposServiceInstance and Connectable interfaces.
 */
public abstract class AbstractDeviceService implements BaseService, JposServiceInstance, Connectable {

    private static final Logger log = LogManager.getLogger(AbstractDeviceService.class);

    /**
     * Returned by getDeviceServiceDescription, but only while the service is open.
     */
    static final String DS_DESCRIPTION = "POS Printer UnifiedPOS compatible control, (C) 2019 Example Vendor";
    /**
     * Reported by getDeviceServiceVersion with no open check, so it can be read in any state.
     */
    public static final int DS_VERSION = 1014000;
    protected EventCallbacks callbacks;
    /**
     * Starts closed; open sets it to idle and close sets it back to closed.
     */
    protected int state = JposConst.JPOS_S_CLOSED;
    private boolean open;
    private boolean claimed;
    private boolean enabled;

    /**
     * Opened by claim and closed by release and close; set through setConnection.
     */
    private Connection connection;
    protected boolean asyncMode = false;

    protected boolean dayOpened = false;

    /**
     * Called at the end of every close, whether or not the service was open.
     */
    public abstract void reset();

    /*
     * Convenience method for error handling. Throws an exception if an invalid
     * data method is invoked.
     */
    protected void notSupportedError() throws JposException {
        // Always throws, so callers can use it as the whole body of an unsupported method.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, I18n.tr("strMethodOrArgNotSupported"));
    }

    /**
     * Guard used before operations that need an open service; it throws JPOS_E_CLOSED otherwise.
     */
    protected void checkIfOpen() throws JposException {
        log.debug("open=" + open);
        if (!open) {
            throw new JposException(JposConst.JPOS_E_CLOSED, I18n.tr("strDeviceNotOpen"));
        }
    }

    /**
     * Throws JPOS_E_NOTCLAIMED unless claim succeeded and no release or close has run since.
     */
    protected void checkIfClaimed() throws JposException {
        log.debug("claimed=" + claimed);
        if (!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, I18n.tr("strDeviceNotClaimed"));
        }
    }

    protected void checkIfEnabled() throws JposException {
        log.debug("enabled=" + enabled);
        if (!enabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, I18n.tr("strDeviceNotEnabled"));
        }
    }

    /**
     * Nothing is allocated when the instance is created, so this only logs.
     */
    @Override
    public void deleteInstance() throws JposException {
        log.debug("releasing instance");
        // no resources allocated at the instance creation time so we do not
        // release anything here
    }

    @Override
    public void release() throws JposException {
        // The link is closed too, so the next claim opens it anew.
        checkIfClaimed();
        // The flag is cleared before the link is closed, and a failed close is only logged, so
        // release succeeds whenever the device was claimed.
        claimed = false;
        closeConnection();
    }

    @Override
    public void open(String deviceName, EventCallbacks eventCallbacks) throws JposException {
        // A second open without a close throws JPOS_E_ILLEGAL; after close the service can be
        // opened again.
        if (open != false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, I18n.tr("strDeviceIsOpen"));
        }
        open = true;
        state = JposConst.JPOS_S_IDLE;
        callbacks = eventCallbacks;
    }

    @Override
    public void close() throws JposException {
        log.debug("called");
        // Closing a service that is not open skips the teardown but still runs reset below.
        if (open) {
            open = false;
            state = JposConst.JPOS_S_CLOSED;
            callbacks = null;
            enabled = false;
            claimed = false;
            closeConnection();
        }
        reset();
        log.debug("completed");
    }

    /**
     * A ConnectionException is logged as a warning and swallowed, so release and close do not fail
     * because of the link.
     */
    private void closeConnection() {
        try {
            connection.close();
        } catch (ConnectionException ex) {
            String msg = "Exception thrown from connection.close(): "+ex;
            log.warn(msg);
        }
    }

    @Override
    public void claim(int timeout) throws JposException {
        log.debug("called");
        checkIfOpen();
        // A claim while already claimed does nothing, so the connection is not opened twice; the
        // timeout argument is not used.
        if (!claimed) {
            try {
                connection.open();
            } catch (ConnectionException ex) {
                // The localised message is filled with the cause's message and thrown as
                // JPOS_E_FAILURE, and claimed stays false.
                String msg = String.format(I18n.tr("strUnableToOpenConnection"), ex.getMessage());
                log.error(msg);
                throw new JposException(JposConst.JPOS_E_FAILURE, msg);
            }
            claimed = true;
        }
        log.debug("completed");
    }

    @Override
    public int getState() {
        return state;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean getClaimed() {
        return claimed;
    }

    public boolean getDeviceEnabled() {
        return enabled;
    }

    /**
     * Only the flag changes; no command is sent to the device, but the service must be open and
     * claimed first.
     */
    public void setDeviceEnabled(boolean enabled) throws JposException {
        checkIfOpen();
        checkIfClaimed();
        this.enabled = enabled;
    }

    public String getDeviceServiceDescription() throws JposException {
        checkIfOpen();
        return DS_DESCRIPTION;
    }

    public int getDeviceServiceVersion() throws JposException {
        log.debug("returning " + DS_VERSION);
        return DS_VERSION;
    }

    @Override
    public void setConnection(Connection conn) {
        this.connection = conn;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

}
