/*
 * Drives a non-fiscal printout as three steps sent as "$w" packets. begin opens a form and
 * remembers its id, printLine sends one text line, and end closes the form using the remembered
 * id. The first field tells begin (0) and end (1) apart, so end must be called on the same
 * instance after begin. Each packet is followed by an error check on the protocol.
 */
package pl.aldelin.javapos.service.impl.printer;

import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;

/**
 * Improved printouts service implementation.
 */
public class LegacyNonFiscalPrintoutService extends LegacyServiceBase {

    /**
     * Set by begin and reused by end; it stays 0 if end runs without an earlier begin.
     */
    private int formId;

    public void begin(int formId) throws FiscalDeviceException {
        this.formId = formId;
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        String request = builder
                .begin()
                .add("", 0).fieldSeparator()
                .add("", formId).fieldSeparator()
                .add("", 0).fieldSeparator()
                .add("", 0).addType("$w")
                .end()
                .toString();
        // The trailing two zero fields are sent the same way by begin and end.
        getProtocol().sendPacket(request);
        getProtocol().checkError();
    }

    public void end() throws FiscalDeviceException {
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        String request = builder
                .begin()
                .add("", 1).fieldSeparator()
                .add("", formId).fieldSeparator()
                .add("", 0).fieldSeparator()
                .add("", 0).addType("$w")
                .end()
                .toString();
        getProtocol().sendPacket(request);
        getProtocol().checkError();
    }

    public static final int FREE_TEXT_TYPE_ID = 200;
    /**
     * The maximum equals the base id, so the range they bound holds a single id.
     */
    public static final int FREE_TEXT_TYPE_ID_MAX = FREE_TEXT_TYPE_ID;

    /**
     * Unlike begin and end, the text goes after the type and ends with a string separator, and
     * formId is not used.
     */
    public void printLine(int printoutNumber, int lineNumber, String data) throws FiscalDeviceException {
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        String request = builder
                .begin()
                .add("", printoutNumber).fieldSeparator()
                .add("", lineNumber).addType("$w")
                .add("", data).stringSeparator()
                .end()
                .toString();
        getProtocol().sendPacket(request);
        getProtocol().checkError();
    }

}
