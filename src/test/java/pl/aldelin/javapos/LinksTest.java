/*
 * Tests how the connection properties of a JavaPOS registry entry become serial, TCP or UDP links.
 * The helpers build a SimpleEntry from key-value pairs and hand it to DefaultConnectionFactory, so
 * the property checks need no printer. The serial and UDP tests instead run a real cash-in through
 * logical names of the registry that PrinterStub writes, and skip themselves when socat or a
 * network namespace is missing.
 */
package pl.aldelin.javapos;

import static jpos.FiscalPrinterConst.*;
import static jpos.JposConst.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.fazecast.jSerialComm.SerialPort;

import jpos.FiscalPrinter;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;

import org.junit.jupiter.api.Test;

import pl.aldelin.javapos.factory.DefaultConnectionFactory;
import pl.aldelin.javapos.factory.DefaultServiceFactory;
import pl.aldelin.javapos.utils.Connection;
import pl.aldelin.javapos.utils.connection.SerialPortConnection;
import pl.aldelin.javapos.utils.connection.TCPConnection;
import pl.aldelin.javapos.utils.connection.UDPConnection;
import pl.aldelin.javapos.utils.i18n.I18n;

/**
 * The links to the printer as the entry's properties name them, and the checks on those properties.
 */
class LinksTest {

    /**
     * Creating this field loads PrinterStub, which starts the shared TCP stub and points the
     * JavaPOS loader at its registry before any test opens a printer.
     */
    private final PrinterStub stub = PrinterStub.tcp();

    /**
     * Arguments come as key, value, key, value; an odd count makes the last key read past the
     * array and throw ArrayIndexOutOfBoundsException.
     */
    private static SimpleEntry entry(String... props) {
        SimpleEntry entry = new SimpleEntry();
        for (int i = 0; i < props.length; i += 2) {
            entry.addProperty(props[i], props[i + 1]);
        }
        return entry;
    }

    private static Connection connection(String... props) throws JposException {
        // Property errors surface here as JposException; the link is not opened, which is why the
        // serial test calls open itself.
        return new DefaultConnectionFactory().createInstance(entry(props));
    }

    /** Prints a cash-in through the logical name after a release and a new claim, and checks that the printer printed it. */
    private static void cashIn(String logicalName, PrinterStub printerStub, String amount) throws JposException {
        // Taken before opening, so a matching line from an earlier cash-in cannot satisfy the
        // wait.
        int mark = printerStub.mark();
        FiscalPrinter printer = PrinterStub.open(logicalName);
        try {
            // PrinterStub.open has already claimed; releasing and claiming again makes the service
            // reopen the link, so the cash-in also covers a second claim over this link kind.
            printer.release();
            printer.claim(1000);
            printer.setDeviceEnabled(true);
            printer.setFiscalReceiptType(FPTR_RT_CASH_IN);
            printer.beginFiscalReceipt(true);
            // The amount must be written with two decimals: "12.50" becomes 1250, and times 100
            // gives 125000; "12.5" would give 12500, a tenth of the sum.
            printer.printRecCash(Long.parseLong(amount.replace(".", "")) * 100);
            printer.endFiscalReceipt(false);
        } finally {
            printer.close();
        }
        printerStub.awaitLine(mark, "CASH IN " + amount);
    }

    @Test
    void serialLineThroughAPseudoTerminal() throws Exception {
        // socat makes the pseudo-terminal, so without it the test is skipped rather than failed.
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat is not installed");
        // A link left by an earlier run would satisfy the existence wait below before socat has
        // made the new one.
        new File(PrinterStub.TTY).delete();
        // socat bridges a new raw pseudo-terminal, linked at TTY, to the TCP stub's port, so the
        // serial service talks to the same stub as the TCP tests.
        Process socat = new ProcessBuilder("socat", "pty,link=" + PrinterStub.TTY + ",raw,echo=0", "tcp:localhost:" + stub.port()).start();
        try {
            // Polls up to 100 times every 100 ms, about ten seconds; if the link never appears,
            // the cash-in fails instead.
            for (int i = 0; i < 100 && !new File(PrinterStub.TTY).exists(); i++) {
                Thread.sleep(100);
            }
            cashIn("HDeSerial", stub, "12.50");

            // Lowercase "cts/rts" must map to the same constant as "CTS/RTS" does in the mapping
            // test.
            SerialPortConnection serial = (SerialPortConnection) connection("connection", "serial", "port", PrinterStub.TTY, "flowControl", "cts/rts");
            serial.open();
            try {
                // Checks that the flow control reached the opened jSerialComm port, not just the
                // connection's own field.
                assertEquals(SerialPortConnection.FLOWCTL_CTSRTS, serial.getPort().getFlowControlSettings());
            } finally {
                serial.close();
            }
        } finally {
            socat.destroy();
            // destroy returns at once; waitFor makes sure socat has ended before the next test.
            socat.waitFor();
        }
    }

    @Test
    void udpToAPrinterOnAnotherHost() throws Exception {
        assumeTrue(PrinterStub.UDP_NETNS != null, "no network namespace for the printer (HDE_UDP_NETNS, set by .ci/run)");
        // The prefix runs a second stub inside the namespace through ip netns exec, on the
        // UDP_PORT that the registry gives HDeUdp.
        PrinterStub udp = PrinterStub.start(PrinterStub.UDP_PORT, "udp", "ip", "netns", "exec", PrinterStub.UDP_NETNS);
        try {
            cashIn("HDeUdp", udp, "7.25");
        } finally {
            // Only this extra stub is stopped; the shared TCP stub lives until the JVM's shutdown
            // hook.
            udp.stop();
        }
    }

    @Test
    void connectionKindAndSocketPropertiesAreChecked() throws JposException {
        JposException e = assertThrows(JposException.class, () -> connection("server", "localhost"));
        assertEquals(String.format(I18n.tr("strConnPropertyMissing"), "connection"), e.getMessage());
        // Upper-case "TCP" is rejected even with server and port present, so the kind must be
        // written in lower case.
        assertThrows(JposException.class, () -> connection("connection", "TCP", "server", "localhost", "port", "1"));
        // Socket kinds need both server and port; the message names the one that is absent.
        e = assertThrows(JposException.class, () -> connection("connection", "tcp", "port", "9100"));
        assertEquals(String.format(I18n.tr("strConnPropertyMissing"), "server"), e.getMessage());
        e = assertThrows(JposException.class, () -> connection("connection", "udp", "server", "localhost"));
        assertEquals(String.format(I18n.tr("strConnPropertyMissing"), "port"), e.getMessage());
        // A port that is not a number gets its own localized message.
        e = assertThrows(JposException.class, () -> connection("connection", "tcp", "server", "localhost", "port", "lpt1"));
        assertEquals(I18n.tr("strSocketConnInvalidPort"), e.getMessage());

        UDPConnection udp = (UDPConnection) connection("connection", "udp", "server", "10.0.0.5", "port", "4001", "timeout", "2500");
        assertEquals("10.0.0.5", udp.getServer());
        assertEquals(4001, udp.getPort());
        assertEquals(2500, udp.getTimeout());
        TCPConnection tcp = (TCPConnection) connection("connection", "tcp", "server", "printer", "port", "9100");
        // Without a timeout property the TCP link keeps 5000.
        assertEquals(5000, tcp.getTimeout());

        // Creating a service from an entry that holds only a connection kind ends in
        // JPOS_E_NOSERVICE.
        e = assertThrows(JposException.class, () -> new DefaultServiceFactory().createInstance("x", entry("connection", "tcp")));
        assertEquals(JPOS_E_NOSERVICE, e.getErrorCode());
    }

    @Test
    void serialPropertiesAreCheckedAndMapped() throws JposException {
        assertThrows(JposException.class, () -> connection("connection", "serial", "baudRate", "9600"));
        JposException e = assertThrows(JposException.class, () -> connection("connection", "serial", "port", "/dev/ttyS0", "parity", "mark"));
        // The rejection quotes the bad value and lists the accepted ones, of which "even" is
        // checked.
        assertTrue(e.getMessage().contains("'mark'") && e.getMessage().contains("even"), e.getMessage());
        e = assertThrows(JposException.class, () -> connection("connection", "serial", "port", "/dev/ttyS0", "flowControl", "rts"));
        assertTrue(e.getMessage().contains("'rts'"), e.getMessage());

        // One-letter parity and upper-case flow control are accepted, and "1.5" stop bits map to
        // their own constant.
        SerialPortConnection serial = (SerialPortConnection) connection("connection", "serial", "port", "/dev/ttyS1", "baudRate", "19200",
                "bits", "7", "stopBits", "1.5", "parity", "E", "flowControl", "CTS/RTS");
        assertEquals("/dev/ttyS1", serial.getPortName());
        assertEquals(19200, serial.getBaudRate());
        assertEquals(7, serial.getBits());
        assertEquals(SerialPortConnection.STOPBITS_15, serial.getStopBits());
        assertEquals(SerialPortConnection.PARITY_EVEN, serial.getParity());
        assertEquals(SerialPortConnection.FLOWCTL_CTSRTS, serial.getFlowControl());

        // Only the port is given, so the rest shows the defaults: 9600 baud, no parity, XON/XOFF.
        SerialPortConnection defaults = (SerialPortConnection) connection("connection", "serial", "port", "COM1");
        assertEquals(9600, defaults.getBaudRate());
        assertEquals(SerialPortConnection.PARITY_NONE, defaults.getParity());
        assertEquals(SerialPortConnection.FLOWCTL_XONOFF, defaults.getFlowControl());
    }

    @Test
    void serialPortHelperListsThePorts() throws Exception {
        // System.out is swapped for a buffer so the helper's listing can be checked, and it is
        // restored in finally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            SerialPortConnection.main(new String[]{"list"});
        } finally {
            System.setOut(out);
        }
        // The expected count and names come from the same jSerialComm enumeration, so the test
        // holds on machines with or without ports.
        SerialPort[] ports = SerialPort.getCommPorts();
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains(ports.length > 0 ? "Found " + ports.length + " port(s)." : "No serial ports found."), text);
        for (SerialPort port : ports) {
            assertTrue(text.contains(port.getSystemPortName()), text);
        }
    }
}
