package pl.aldelin.javapos;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.aldelin.javapos.data.POSReport;
import pl.aldelin.javapos.service.impl.printer.LegacyPOSReportService;
import pl.aldelin.javapos.utils.ConnectionException;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.FiscalDeviceHardwareFailureException;
import pl.aldelin.javapos.utils.FiscalDeviceOfflineException;
import pl.aldelin.javapos.utils.FiscalDeviceOutOfPaperException;
import pl.aldelin.javapos.utils.connection.AbstractConnection;
import pl.aldelin.javapos.utils.converters.MazoviaCharsetConverter;
import pl.aldelin.javapos.utils.i18n.I18n;
import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;
import pl.aldelin.javapos.utils.printer.LegacyPacketChecksum;
import pl.aldelin.javapos.utils.printer.LegacyPacketParser;
import pl.aldelin.javapos.utils.transport.LegacyFiscalPrinterProtocol;

/**
 * Packet building and parsing, the checksum, Mazovia text and the protocol's framing and status checks.
 */
class ProtocolTest {

    /** A link that answers from queued bytes and keeps what is written; an empty queue is a read timeout. */
    static final class QueuedConnection extends AbstractConnection {
        final ArrayDeque<Integer> replies = new ArrayDeque<>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        QueuedConnection answer(String text) {
            for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
                replies.add((int) b);
            }
            return this;
        }

        @Override
        protected void assertPortOpen() {
        }

        @Override
        public int read() throws ConnectionException {
            if (replies.isEmpty()) {
                throw new ConnectionException("timeout");
            }
            return replies.remove();
        }

        @Override
        public byte[] read(int count) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void write(int data) {
            written.write(data);
        }

        @Override
        public void write(byte[] data) {
            written.writeBytes(data);
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }
    }

    private static LegacyFiscalPrinterProtocol protocol(QueuedConnection connection) {
        LegacyFiscalPrinterProtocol protocol = new LegacyFiscalPrinterProtocol();
        protocol.setConnection(connection);
        return protocol;
    }

    @Test
    void builderWritesPlainNumbersAndCutsOrPadsText() {
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        builder.begin().add("", new BigDecimal("1E+1")).valueSeparator().add("", new BigDecimal("100.00").stripTrailingZeros(), -1)
                .valueSeparator().add("", "ABCDE", 3).add("", "AB", 4, '.').add("", true)
                .add("", 5, 3, true);
        assertEquals("10/100/ABCAB..1005", builder.toString());
    }

    @Test
    void parserSplitsFieldsAroundThePacketType() throws FiscalDeviceException {
        LegacyPacketParser parser = new LegacyPacketParser("2#X");
        parser.parse("2#X1;;5/x\rlast");
        assertEquals(List.of("2#X", "1", "", "5", "x", "last"), List.copyOf(parser.getValues().values()));
        LegacyPacketParser inside = new LegacyPacketParser("$G");
        inside.parse("1$G0");
        assertEquals(List.of("1", "$G", "0"), List.copyOf(inside.getValues().values()));

        FiscalDeviceException e = assertThrows(FiscalDeviceException.class, () -> parser.parse(""));
        assertEquals(I18n.tr("strNoPacketData"), e.getMessage());
        e = assertThrows(FiscalDeviceException.class, () -> parser.parse("1#C26;1"));
        assertEquals(I18n.tr("strPacketTypeNotFound"), e.getMessage());
        assertEquals(FiscalDeviceException.Error.UNKNOWN, e.getError());
        assertEquals("5", parser.getValues().get("3"), "a failed parse keeps the earlier fields");
    }

    @Test
    void checksumIsFfXorEveryByte() {
        assertEquals("FF", new LegacyPacketChecksum(new byte[0]).toString());
        assertEquals("BE", new LegacyPacketChecksum(new byte[]{0x41}).toString());
        assertEquals("79", new LegacyPacketChecksum(new byte[]{(byte) 0x86}).toString());
        assertEquals("B9", new LegacyPacketChecksum(new byte[]{0x41, 0x07}).toString());
    }

    @Test
    void mazoviaEncodesPolishLettersBothWays() {
        MazoviaCharsetConverter converter = new MazoviaCharsetConverter();
        byte[] bytes = converter.fromUTF8("Zażółć gęślą jaźń ĄĆĘŁŃÓŚŹŻ");
        assertEquals(27, bytes.length);
        assertEquals((byte) 0xA7, bytes[2]);
        assertEquals((byte) 0x86, bytes[11]);
        assertEquals((byte) 0xA0, bytes[25]);
        assertEquals("Zażółć gęślą jaźń ĄĆĘŁŃÓŚŹŻ", converter.toUTF8(bytes));
    }

    @Test
    void framesRequestsAndChecksReplies() throws FiscalDeviceException {
        QueuedConnection link = new QueuedConnection();
        LegacyFiscalPrinterProtocol protocol = protocol(link);
        protocol.sendPacket("$gŁódź\rA/");
        byte[] body = new MazoviaCharsetConverter().fromUTF8("$gŁódź\rA/");
        assertEquals("\033P" + new String(body, StandardCharsets.ISO_8859_1) + new LegacyPacketChecksum(body) + "\033\\",
                link.written.toString(StandardCharsets.ISO_8859_1));

        String reply = "3#X1;0;0;4";
        link.answer("noise\033P" + reply + new LegacyPacketChecksum(reply.getBytes(StandardCharsets.US_ASCII)) + "\033\\");
        assertEquals(reply, protocol.receivePacket());
        link.answer("\033P" + reply + "00\033\\");
        assertThrows(FiscalDeviceException.class, protocol::receivePacket);
        link.answer("\033P1#C26;3;15;10;45\033\\");
        assertEquals("1#C26;3;15;10;45", protocol.receivePacket(true));
        byte[] polish = new MazoviaCharsetConverter().fromUTF8("50#X1;Łódź");
        String text = new String(polish, StandardCharsets.ISO_8859_1);
        link.answer("\033P" + text + new LegacyPacketChecksum(polish) + "\033\\");
        assertEquals(text, protocol.receivePacket(), "a Mazovia letter keeps its byte, so the checksum matches");
        FiscalDeviceException e = assertThrows(FiscalDeviceException.class, protocol::receivePacket);
        assertEquals(FiscalDeviceException.Error.COMM_ERROR, e.getError());
    }

    @Test
    void statusReportReadsEachFlagFromItsOwnField() throws FiscalDeviceException {
        String reply = "2#X1;21;0;1;0;0;26;12;17;23;8;5;0;100;101;101;3;0;0;0;0;0;0;0;0.00;X1";
        LegacyPOSReportService reports = new LegacyPOSReportService();
        reports.setProtocol(protocol(new QueuedConnection()
                .answer("\033P" + reply + new LegacyPacketChecksum(reply.getBytes(StandardCharsets.US_ASCII)) + "\033\\")));
        POSReport report = reports.getReport(LegacyPOSReportService.Mode.TRANSACTION);
        assertTrue(report.isFiscal());
        assertEquals(21, report.getLastError());
    }

    @Test
    void statusBytesTurnIntoTheDevicesErrors() throws FiscalDeviceException {
        QueuedConnection link = new QueuedConnection();
        LegacyFiscalPrinterProtocol protocol = protocol(link);
        link.answer("\u000c\u0004");
        protocol.checkError();
        assertEquals("\u0005\u0010", link.written.toString(StandardCharsets.ISO_8859_1));

        link.answer("\u0008\u0004\033P1#E21\033\\");
        FiscalDeviceException e = assertThrows(FiscalDeviceException.class, protocol::checkError);
        assertEquals(FiscalDeviceException.Error.RECEIPT_NOT_OPEN, e.getError());
        assertTrue(link.written.toString(StandardCharsets.ISO_8859_1).endsWith("\033P#n" + new LegacyPacketChecksum("#n".getBytes()) + "\033\\"));

        assertThrows(FiscalDeviceOfflineException.class, () -> protocol(new QueuedConnection().answer("\u000c\u0000")).checkError());
        assertThrows(FiscalDeviceOutOfPaperException.class, () -> protocol(new QueuedConnection().answer("\u000c\u0006")).checkError());
        assertThrows(FiscalDeviceHardwareFailureException.class, () -> protocol(new QueuedConnection().answer("\u000c\u0005")).checkError());

        LegacyFiscalPrinterProtocol.Status status = protocol(new QueuedConnection().answer("\u000b\u0004")).getStatus();
        assertTrue(status.isLastTransaction() && status.isTransaction() && status.isFiscal() && !status.isSuccess());
    }
}
