/*
 * Checks the service classes with no printer attached. A RecordingProtocol keeps each packet that
 * a LegacyReceiptService sends, and the tests compare those packets as text. The other tests cover
 * TaxRate's mapping of rates to device markers, the fields POSAndClerkId writes, the translation
 * of device error codes into JposException, Utils.lookupTranslate and the I18n bundle. The last
 * test reads src/main/java by a relative path, so it must run with the project root as the working
 * directory.
 */
package pl.aldelin.javapos;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jpos.JposConst;
import jpos.JposException;

import org.junit.jupiter.api.Test;

import pl.aldelin.javapos.data.POSAndClerkId;
import pl.aldelin.javapos.data.ReceiptItem;
import pl.aldelin.javapos.data.TaxRate;
import pl.aldelin.javapos.service.impl.printer.LegacyReceiptService;
import pl.aldelin.javapos.service.impl.printer.LegacyServiceBase;
import pl.aldelin.javapos.utils.Connection;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.Protocol;
import pl.aldelin.javapos.utils.Utils;
import pl.aldelin.javapos.utils.i18n.I18n;
import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;

/**
 * The rules the jobs rest on: tax rates, the receipt's item buffer and payments, register and clerk
 * ids, error translation and the messages bundle.
 */
class RulesTest {

    /** Keeps the packets a service sends; the printer accepts every one. */
    static final class RecordingProtocol implements Protocol {
        /**
         * The tests compare the whole list with equals, so any extra packet would also fail them.
         */
        final List<String> sent = new ArrayList<>();

        @Override
        public void sendPacket(String packet) {
            sent.add(packet);
        }

        /**
         * Any call that waits for a reply fails at once with UnsupportedOperationException instead
         * of blocking.
         */
        @Override
        public String receivePacket() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String receivePacket(boolean checkStatus) {
            throw new UnsupportedOperationException();
        }

        /**
         * This does nothing, so no device error follows a send; every refusal seen in these tests
         * comes from the services' own checks.
         */
        @Override
        public void checkError() {
        }

        @Override
        public void setConnection(Connection connection) {
        }

        @Override
        public Connection getConnection() {
            return null;
        }

        /**
         * Throws IndexOutOfBoundsException when nothing has been sent yet.
         */
        String last() {
            return sent.get(sent.size() - 1);
        }
    }

    /**
     * A one-unit item whose price and value are equal, so "3.00" shows up as 3/3 in the expected
     * packets.
     */
    private static ReceiptItem item(String name, String value, char taxId) {
        ReceiptItem item = new ReceiptItem();
        item.setItemName(name);
        item.setQuantity(BigDecimal.ONE);
        item.setPrice(new BigDecimal(value));
        item.setValue(new BigDecimal(value));
        item.setTaxId(taxId);
        return item;
    }

    /**
     * beginReceipt sends the begin packet "0$h" at once, as the first packet check shows.
     */
    private static LegacyReceiptService begunReceipt(RecordingProtocol printer) throws FiscalDeviceException {
        LegacyReceiptService receipt = new LegacyReceiptService();
        receipt.setProtocol(printer);
        receipt.beginReceipt();
        return receipt;
    }

    /**
     * Returns the code the device refused the call with; 4 is the code most of these checks
     * expect.
     */
    private static int error(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(FiscalDeviceException.class, call).getError();
    }

    @Test
    void taxRatesMapTheDevicesMarkersAndRefuseOutOfRange() throws FiscalDeviceException {
        // 100 % is held as FREE with the marker 98.99, and 101 % as UNUSED with 99.99. The markers
        // map back to the same types, and rates outside the range, such as 120 or -1, are refused.
        TaxRate exempt = new TaxRate(new BigDecimal(100));
        assertEquals(TaxRate.Type.FREE, exempt.getType());
        assertEquals(new BigDecimal("98.99"), exempt.getRate());
        TaxRate unused = new TaxRate(new BigDecimal(101));
        assertEquals(TaxRate.Type.UNUSED, unused.getType());
        assertEquals(new BigDecimal("99.99"), unused.getRate());
        assertEquals(TaxRate.Type.FREE, new TaxRate(new BigDecimal("98.99")).getType());
        assertEquals(TaxRate.Type.UNUSED, new TaxRate(new BigDecimal("99.99")).getType());
        assertEquals("23", new TaxRate(new BigDecimal(23)).toString());
        assertThrows(FiscalDeviceException.class, () -> new TaxRate(new BigDecimal(120)));
        assertThrows(FiscalDeviceException.class, () -> new TaxRate(new BigDecimal(-1)));
        // Tax letters are counted from 1: index 3 is C, and G is 7.
        assertEquals('C', TaxRate.taxIndexToTaxId(3));
        assertEquals(7, TaxRate.taxIdToTaxIndex('G'));
    }

    @Test
    void itemBufferSendsTheLastVersionOfAnItemWhenTheNextArrives() throws FiscalDeviceException {
        RecordingProtocol printer = new RecordingProtocol();
        LegacyReceiptService receipt = begunReceipt(printer);
        // Adjusting when no item is held is refused with error 4.
        assertEquals(4, error(() -> receipt.adjustItem(new ReceiptItem())));

        // The first item is only held, so only the begin packet has gone out so far.
        receipt.additem(item("Mleko", "3.00", 'B'));
        assertEquals(List.of("0$h"), printer.sent);
        receipt.additem(item("Chleb", "7.00", 'A'));
        // The next item pushes Mleko out: its name, quantity 1, letter B, price 3, value 3 and
        // discount 0, with 1 in the head's first field.
        assertEquals("1;0;0$lMleko\r1\rB/3/3/0/", printer.last());

        assertEquals(4, error(() -> receipt.voidAdjustItem(new ReceiptItem())));
        ReceiptItem discount = new ReceiptItem();
        discount.setDiscountType(ReceiptItem.DiscountType.DISCOUNT_AMOUNT);
        // This amount discount of -10.00 is sent below as type 1 with the amount 10.
        discount.setDiscount(new BigDecimal("-10.00"));
        receipt.adjustItem(discount);
        ReceiptItem surcharge = new ReceiptItem();
        surcharge.setDiscountType(ReceiptItem.DiscountType.MARKUP_PERCENT);
        surcharge.setDiscount(new BigDecimal(5));
        receipt.adjustItem(surcharge);
        // The 5 % surcharge is added and then voided, so only the amount discount is left on Chleb
        // when the subtotal pushes it out. Its head is 2;1;0, where 1 is the type the printer
        // reads as an amount discount.
        receipt.voidAdjustItem(surcharge);
        receipt.subtotal(new BigDecimal(10));
        assertEquals("2;1;0$lChleb\r1\rA/7/7/10/", printer.last());

        receipt.additem(item("Masło", "8.00", 'A'));
        // Voiding the held item first sends the item, with 3 in the first field, and then the
        // void, which carries 0 there.
        receipt.voidItem(item("Masło", "8.00", 'A'));
        assertEquals("3;0;0$lMasło\r1\rA/8/8/0/", printer.sent.get(printer.sent.size() - 2));
        assertEquals("0;0;0$lMasło\r1\rA/8/8/0/", printer.last());
    }

    @Test
    void endReceiptSendsPaymentsByTypeAndTheFooter() throws FiscalDeviceException {
        RecordingProtocol printer = new RecordingProtocol();
        LegacyReceiptService receipt = begunReceipt(printer);
        // The two cash payments (type 0) of 5 and 3 are summed into one cash field of 8, and the
        // card payment of 2.5 keeps its text Visa.
        receipt.total(new BigDecimal(10), new BigDecimal(5), 0, null);
        receipt.total(new BigDecimal(10), new BigDecimal(3), 0, null);
        receipt.total(new BigDecimal(10), new BigDecimal("2.5"), 1, "Visa");
        receipt.addFooterMessage(24, "Dziękujemy");
        // Footer message 24 was accepted, while 99 is refused with 4.
        assertEquals(4, error(() -> receipt.addFooterMessage(99, "x")));
        receipt.endReceipt();
        // After the begin packet come the end packet (one non-cash payment, POS total 10, cash 8,
        // card 2.5), then the footer line, then the end-of-document packet.
        assertEquals(List.of("0;3;0;0;0;0;0;0;1;0;1;1;$y\r\r\rVisa\r10/0/0/8/2.5/0/", "200;0$wDziękujemy\r\r\r\r\r\r\r", "28$z"),
                printer.sent.subList(1, 4));

        // Fills the message limit so that one more message is refused.
        for (int i = 0; i < receipt.getMaxMessages(); i++) {
            receipt.addMessage("line " + i);
        }
        assertEquals(FiscalDeviceException.Error.TOO_MANY_MESSAGES, error(() -> receipt.addMessage("one more")));

        // With no invoice begun, endInvoice is refused. Once an invoice is begun, endReceipt and
        // the two package calls are refused with 4 as well.
        assertEquals(4, error(receipt::endInvoice));
        receipt.beginInvoice("Firma|123|Adres");
        assertEquals(4, error(receipt::endReceipt));
        assertEquals(4, error(() -> receipt.packageSale(item("Butelka#", "0.50", 'A'))));
        assertEquals(4, error(() -> receipt.packageReturn(item("#1#2", "0.50", 'A'))));
    }

    @Test
    void posAndClerkIdsFillTheirFieldsInOrder() {
        POSAndClerkId ids = new POSAndClerkId();
        // With no ids set, nothing is appended. A clerk alone still writes the empty register
        // field before it, so the two fields keep their order.
        assertEquals("#i", ids.addToPacket((LegacyPacketBuilder) new LegacyPacketBuilder().begin().addType("#i")).toString());
        ids.setClerkId("Jan");
        assertEquals("#i\rJan\r", ids.addToPacket((LegacyPacketBuilder) new LegacyPacketBuilder().begin().addType("#i")).toString());
        ids.setEcrId("K1");
        assertEquals("#iK1\rJan\r", ids.addToPacket((LegacyPacketBuilder) new LegacyPacketBuilder().begin().addType("#i")).toString());
    }

    @Test
    void deviceErrorsBecomeJposExceptionsWithTheBundlesText() throws Exception {
        LegacyServiceBase service = new LegacyServiceBase();
        // Every public constant of Error is translated in turn, so a code without a bundle entry
        // fails here under its field name.
        for (Field code : FiscalDeviceException.Error.class.getFields()) {
            int error = code.getInt(null);
            JposException e = assertThrows(JposException.class, () -> service.translateError(new FiscalDeviceException(error)));
            assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
            assertEquals(error, e.getErrorCodeExtended());
            assertEquals(I18n.tr("strFPLError-" + error), e.getMessage());
            assertFalse(e.getMessage().startsWith("[["), code.getName());
        }
        // A code with no constant gets the unknown-code text, formatted with its number.
        assertEquals(String.format(I18n.tr("strFPLError-unknown"), 999), service.getErrorDescription(new FiscalDeviceException(999)));
        assertTrue(service.getErrorDescription(new FiscalDeviceException(999)).contains("999"));
        // Constructing the exception records its code in static state, which getLastErrorString
        // reads back.
        new FiscalDeviceException(21);
        assertEquals("Error 21", FiscalDeviceException.getLastErrorString());

        // lookupTranslate maps by position: 2 is at index 1 of the first table, which gives 20. A
        // value not in the table, such as 5, gives JPOS_E_ILLEGAL with the bundle's
        // invalid-parameter text.
        assertEquals(20, Utils.lookupTranslate(2, new int[]{1, 2}, new int[]{10, 20}));
        JposException e = assertThrows(JposException.class, () -> Utils.lookupTranslate(5, new int[]{1, 2}, new int[]{10, 20}));
        assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        assertEquals(I18n.tr("strInvalidParam"), e.getMessage());
    }

    @Test
    void everyKeyTheCodeLooksUpIsInTheBundle() throws IOException {
        // Only literal keys in the form I18n.tr("...") are found. Keys built at run time, such as
        // "strFPLError-" plus a code, are covered by the test above.
        Pattern literal = Pattern.compile("I18n\\.tr\\(\"([^\"]+)\"\\)");
        List<String> keys = new ArrayList<>();
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            for (Path source : sources.filter(p -> p.toString().endsWith(".java")).toList()) {
                Matcher m = literal.matcher(Files.readString(source));
                while (m.find()) {
                    keys.add(m.group(1));
                }
            }
        }
        // At least 91 keys must be found, so a wrong path or a pattern that matches nothing cannot
        // pass on an empty list.
        assertTrue(keys.size() > 90, "keys found: " + keys.size());
        for (String key : keys) {
            assertFalse(I18n.tr(key).startsWith("[["), key);
        }
        // A missing key comes back wrapped in double brackets, which is the mark the other tests
        // check for.
        assertEquals("[[noSuchKey]]", I18n.tr("noSuchKey"));
        // The free-text label is empty and the change label ends with a space, so text appended to
        // either one reads correctly.
        assertEquals("", I18n.tr("FPTR_MT_FREE_TEXT"));
        assertTrue(I18n.tr("FPTR_MT_CHANGE").endsWith(" "));
    }
}
