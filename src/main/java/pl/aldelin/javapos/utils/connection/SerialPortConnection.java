/*
 * Serial-port link built on jSerialComm. Line settings and the port name are stored by setters and
 * applied only when open() looks up and opens the port, except the timeout, which an open port
 * takes at once. All reads and writes go through the single port field, which must be open.
 * readError splits read failures into a timeout message and a general read-error message. main
 * offers a console port listing and a one-byte send test.
 */
package pl.aldelin.javapos.utils.connection;

import com.fazecast.jSerialComm.SerialPort;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.ConnectionException;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.i18n.I18n;

/**
 * Serial Port implementation of Connection 
 */
public class SerialPortConnection extends AbstractConnection {
    
    private static final Logger log = LogManager.getLogger(SerialPortConnection.class);
    
    /**
     * Public aliases of the jSerialComm constants, accepted by setParity, setFlowControl and
     * setStopBits.
     */
    public static final int PARITY_EVEN = SerialPort.EVEN_PARITY;
    public static final int PARITY_ODD = SerialPort.ODD_PARITY;
    public static final int PARITY_NONE = SerialPort.NO_PARITY;
    public static final int FLOWCTL_NONE = SerialPort.FLOW_CONTROL_DISABLED;
    public static final int FLOWCTL_XONOFF = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
    public static final int FLOWCTL_DTRDSR = SerialPort.FLOW_CONTROL_DTR_ENABLED | SerialPort.FLOW_CONTROL_DSR_ENABLED;
    public static final int FLOWCTL_CTSRTS = SerialPort.FLOW_CONTROL_CTS_ENABLED | SerialPort.FLOW_CONTROL_RTS_ENABLED;
    
    public static final int STOPBITS_1 = SerialPort.ONE_STOP_BIT;
    public static final int STOPBITS_15 = SerialPort.ONE_POINT_FIVE_STOP_BITS;
    public static final int STOPBITS_2 = SerialPort.TWO_STOP_BITS;   

    @Override
    protected void assertPortOpen() throws ConnectionException {
        // Rejects both a null port (never opened, or closed) and a port object that exists but is
        // not open.
        if(port == null || !port.isOpen()) {
            throw new ConnectionException(String.format(I18n.tr("strSerialPortNotOpen"), getPortName()));
        }
    }

    @Override
    public int read() throws ConnectionException {
        assertPortOpen();

        byte[] buf = new byte[1];

        // Any result other than exactly one byte is reported with the timeout message.
        if(1 != port.readBytes(buf, 1)) {
            readError(true);
        }

        log.debug(String.format("read: %d %s", buf[0], new String(buf)));
        
        // The byte comes back sign-extended, for example 0xFF returns -1; this matches how
        // readUntil compares it against signed sequence bytes.
        return buf[0];
    }

    @Override
    public byte[] read(int count) throws ConnectionException {
        assertPortOpen();

        byte[] buf = new byte[count];
        int l = port.readBytes(buf, count);

        // A short read chooses the message: some bytes but not all, for example 2 of 4, reports a
        // timeout, while zero or fewer reports a read error; the partial data is dropped.
        if(l < count) {
            readError(l > 0);
        }

        return buf;
    }

    @Override
    public void write(int data) throws ConnectionException {
        assertPortOpen();

        // Only the low 8 bits are sent; for example, 0x141 goes out as 0x41.
        byte[] buf = new byte[]{(byte) data};

        if(1 != port.writeBytes(buf, 1)) {
            throw new ConnectionException(String.format(I18n.tr("strSerialPortWriteError"), getPortName()));
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        assertPortOpen();

        // A partial write counts as a failure, and the remaining bytes are not retried.
        if(data.length != port.writeBytes(data, data.length)) {
            throw new ConnectionException(
                String.format(I18n.tr("strSerialPortWriteError"), getPortName()));
        }
    }

    @Override
    public void open() throws ConnectionException {

        // A missing or empty name is rejected before any port lookup.
        if(StringUtils.isEmpty(portName)) {
            throw new ConnectionException(I18n.tr("strSerialNoPortName"));
        }

        // The port is looked up by name on each open, and the current field values are applied
        // before openPort, so the port opens with them.
        port = SerialPort.getCommPort(getPortName());        
        port.setComPortParameters(baudRate, bits, stopBits, parity);
        port.setFlowControl(flowControl);
        // Reads block until the requested bytes arrive or getTimeout() milliseconds pass; the
        // write timeout is 0.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, getTimeout(), 0);
        port.openPort();

        // If opening fails, port stays set but closed, so assertPortOpen still rejects any I/O.
        if(port.isOpen() == false) {
            throw new ConnectionException(String.format(I18n.tr("strSerialPortOpenError"), getPortName()));
        }
    }

    @Override
    public void setTimeout(int timeout) {
        super.setTimeout(timeout);
        // an open port takes the new read timeout at once
        if (port != null) port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, timeout, 0);
    }

    @Override
    public void close() throws ConnectionException {
        if (port != null) {
            // Clearing the field makes later I/O fail in assertPortOpen and makes a repeated close
            // do nothing.
            port.closePort();
            port = null;
        }
    }
    
    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Like the other line setters, this only changes the field; an open port keeps its settings
     * until the next open().
     */
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getBits() {
        return bits;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public int getFlowControl() {
        return flowControl;
    }

    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public SerialPort getPort() {
        return port;
    }

    /**
     * Replaces the port object directly, bypassing open(); the I/O methods use it as long as it
     * reports open.
     */
    public void setPort(SerialPort port) {
        this.port = port;
    }
      
    /**
     * Console helper. "list" prints each port's system name, description and descriptive name, cut
     * to 15, 30 and 30 characters. "test" opens the first port at 9600 baud, 8 data bits and 1
     * stop bit, then writes one byte. Any other argument, or none, does nothing.
     */
    public static void main(String[] args) throws FiscalDeviceException {
        if(args.length > 0) {
            if(args[0].equalsIgnoreCase("list")) {
                System.out.println("SerialPortConnection: showPorts");
                int l = SerialPort.getCommPorts().length;

                if (l > 0) {
                    System.out.println("Serial ports available:\n");
                    System.out.println(String.format("%-15s  %-30s %-30s", "portName", "description", "information"));
                    System.out.println(StringUtils.repeat("-", 78));

                    for(int i = 0; i < l; i++) {
                        SerialPort port = SerialPort.getCommPorts()[i];

                        System.out.println(
                            String.format(
                                "%-15.15s  %-30.30s %-30.30s",
                                port.getSystemPortName(),
                                port.getPortDescription(),
                                port.getDescriptivePortName()));
                    }

                    System.out.println("\nFound " + l + " port(s).");
                } else {
                    System.out.println("No serial ports found.");
                }
            }
            
            if(args[0].equalsIgnoreCase("test")) {
                SerialPort p = SerialPort.getCommPorts()[0];
                p.setBaudRate(9600);
                p.setNumDataBits(8);
                p.setNumStopBits(1);
                p.openPort();
                p.writeBytes(new byte[]{0x07}, 1);
            }
        }
    }
    
    /**
     * Selects the message key by the flag; both paths throw a plain ConnectionException, and the
     * method never returns normally.
     */
    private void readError(boolean timeout) throws ConnectionException {
        if(timeout) {
            throw new ConnectionException(String.format(I18n.tr("strPortReadTimeout"), getPortName()));
        } else {
            throw new ConnectionException(String.format(I18n.tr("strPortReadError"), getPortName()));
        }
    }
   
    /**
     * The defaults give 9600 baud, 8 data bits, one stop bit, no parity, and XON/XOFF flow control
     * in both directions.
     */
    private int baudRate = 9600;
    private int bits = 8;
    private int stopBits = SerialPort.ONE_STOP_BIT;
    private int parity = SerialPort.NO_PARITY;
    private int flowControl = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED|SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
    
    private String portName;
    SerialPort port;
}
