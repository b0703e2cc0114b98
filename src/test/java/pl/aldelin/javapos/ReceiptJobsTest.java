/*
 * Drives a fiscal printer through the public jpos.FiscalPrinter API, opened again before each
 * test, and checks each job three ways: the codes of the JposExceptions thrown by refused calls,
 * the totals and counters read back with getData or a status report, and the lines the printer
 * prints after a mark taken before the job. Amounts follow the JavaPOS convention of four implied
 * decimals and quantities three, so 35000 is 3.50 and 2000 is 2. Each test ends with resetPrinter
 * and close, so a receipt left open by a refusal does not reach the next test.
 */
package pl.aldelin.javapos;

import static jpos.FiscalPrinterConst.*;
import static jpos.JposConst.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigDecimal;

import jpos.FiscalPrinter;
import jpos.JposException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.i18n.I18n;

/**
 * Receipts, invoices, cash and the printer's answers, run as a POS application runs them: jpos.FiscalPrinter
 * opened by logical name, against the printer stand-in.
 */
class ReceiptJobsTest {

    /**
     * JUnit Jupiter's default lifecycle makes one test object per test method, so each test gets
     * its own instance; the values from its mark() are the starting points passed to awaitLine and
     * linesSince.
     */
    private final PrinterStub stub = PrinterStub.tcp();
    private FiscalPrinter printer;

    @BeforeEach
    void open() throws JposException {
        printer = PrinterStub.open("HDe");
    }

    @AfterEach
    void close() throws JposException {
        // resetPrinter comes first because some tests, such as the sensors one, end with a receipt
        // still open; the voided receipt test shows that it takes the printer back to monitor
        // state before the device is closed.
        printer.resetPrinter();
        printer.close();
    }

    /**
     * The one-element array is the out-parameter that getData fills, and the value comes back as
     * text, for example "17.50" for a current total.
     */
    private String data(int item) throws JposException {
        String[] data = new String[1];
        printer.getData(item, new int[]{1}, data);
        return data[0];
    }

    /**
     * Totals are compared with compareTo rather than equals, because BigDecimal.equals also
     * compares scale, so "36.00" would not equal "36.0".
     */
    private BigDecimal amount(int item) throws JposException {
        return new BigDecimal(data(item));
    }

    /**
     * Besides the extended code, the check requires that the message was found in the messages
     * bundle: as RulesTest shows, I18n.tr returns "[[key]]" for a key it lacks. The exception is
     * returned so that callers can check more of it.
     */
    static JposException assertRefused(int extended, Executable call) {
        JposException e = assertThrows(JposException.class, call);
        assertEquals(extended, e.getErrorCodeExtended(), e.getMessage());
        assertFalse(e.getMessage().startsWith("[["), e.getMessage());
        return e;
    }

    private void beginSales() throws JposException {
        printer.setFiscalReceiptType(FPTR_RT_SALES);
        printer.beginFiscalReceipt(true);
    }

    @Test
    void salesReceiptWithVoidAdjustmentsPaymentsAndFooter() throws JposException {
        // These baselines are taken before the receipt, so the checks below hold whatever earlier
        // tests added to the day.
        int mark = stub.mark();
        BigDecimal day = amount(FPTR_GD_DAILY_TOTAL);
        int receipts = Integer.parseInt(data(FPTR_GD_RECEIPT_NUMBER));

        beginSales();
        printer.printRecItem("Chleb żytni", 70000, 2000, 1, 35000, "szt");
        printer.printRecItem("Mąka", 40000, 1000, 2, 40000, "kg");
        printer.printRecItemVoid("Mąka", 40000, 1000, 2, 40000, "kg");
        printer.printRecItem("Ser", 100000, 1000, 1, 100000, "");
        // Voiding an adjustment that the item does not have yet is refused with BAD_PARAMETER, and
        // the same discount is then accepted on the next line.
        assertRefused(FiscalDeviceException.Error.BAD_PARAMETER, () -> printer.printRecItemAdjustmentVoid(FPTR_AT_AMOUNT_DISCOUNT, "", 20000, 1));
        printer.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "", 20000, 1);
        printer.printRecItemAdjustment(FPTR_AT_PERCENTAGE_SURCHARGE, "", 100000, 1);
        // The 10 % surcharge is added and then voided, so Ser stays at 8.00.
        printer.printRecItemAdjustmentVoid(FPTR_AT_PERCENTAGE_SURCHARGE, "", 100000, 1);
        printer.printRecItem("Jaja", 100000, 1000, 1, 100000, "");
        printer.printRecItemAdjustment(FPTR_AT_PERCENTAGE_DISCOUNT, "", 100000, 1);
        printer.printRecItem("Miód", 100000, 1000, 1, 100000, "");
        printer.printRecItemAdjustment(FPTR_AT_AMOUNT_SURCHARGE, "", 20000, 1);
        printer.printRecSubtotal(360000);
        // The first field of the description must be a payment form number; "card" is refused with
        // extended code 215 and pays nothing, so the whole 36.00 is still due.
        JposException e = assertThrows(JposException.class, () -> printer.printRecTotal(360000, 50000, "card;x"));
        assertEquals(JPOS_E_EXTENDED, e.getErrorCode());
        assertEquals(215, e.getErrorCodeExtended());
        // Pays 5.00 by card (form 1, with the text Visa) and then the remaining 31.00 in cash
        // (form 0): 5.00 + 31.00 = 36.00 closes the receipt.
        printer.printRecTotal(360000, 50000, "1;Visa");
        printer.printRecTotal(360000, 310000, "0");
        // The cashier's name is printed after its bundle label. Free text gets no label because
        // the bundle's FPTR_MT_FREE_TEXT text is empty.
        printer.setMessageType(FPTR_MT_CASHIER);
        printer.printRecMessage("Anna");
        printer.setMessageType(FPTR_MT_FREE_TEXT);
        printer.printRecMessage("Dziękujemy");
        printer.endFiscalReceipt(false);

        // 2 x 3.50, 10.00 less 2.00, 10.00 less 10 % and 10.00 plus 2.00 at A; the flour sold and voided at B
        assertEquals(0, new BigDecimal("36.00").compareTo(amount(FPTR_GD_DAILY_TOTAL).subtract(day)));
        assertEquals(receipts + 1, Integer.parseInt(data(FPTR_GD_RECEIPT_NUMBER)));
        stub.awaitLine(mark, "Chleb żytni");
        // The voided flour is still printed, as a VOID line, even though it adds nothing to the
        // day total.
        stub.awaitLine(mark, "VOID Mąka");
        stub.awaitLine(mark, "discount 2.00 -> 8.00");
        stub.awaitLine(mark, "discount 10% -> 9.00");
        stub.awaitLine(mark, "surcharge 2.00 -> 12.00");
        // Here the card line carries its text in brackets; the card line of the next receipt has
        // none.
        stub.awaitLine(mark, "(Visa) 5.00");
        stub.awaitLine(mark, "cash 31.00");
        stub.awaitLine(mark, I18n.tr("FPTR_MT_CASHIER") + "Anna");
        assertTrue(stub.linesSince(mark).contains("Dziękujemy"), "free text is printed without a label");

        // the card text stays with the receipt it was given for
        int next = stub.mark();
        beginSales();
        printer.printRecItem("Sól", 20000, 1000, 1, 20000, "");
        // A description of just "1" names the card form with no text.
        printer.printRecTotal(20000, 20000, "1");
        printer.endFiscalReceipt(false);
        stub.awaitLine(next, "card 2.00");
    }

    @Test
    void depositPackagesAreSoldReturnedAndCounted() throws JposException {
        int mark = stub.mark();
        beginSales();
        printer.printRecItem("Woda", 20000, 1000, 1, 20000, "");
        // A description starting with '#' sells a deposit package with that number: 2 at 0.25
        // gives 0.50, which is printed as "deposit sold 12 x 2 = 0.50".
        printer.printRecItem("#12", 5000, 2000, 1, 2500, "");
        printer.printRecItemRefund("#7", 5000, 1000, 1, 5000, "");
        // Refunding an ordinary item inside a sales receipt is illegal. A '#' id that is not a
        // number is refused by the printer.
        JposException e = assertThrows(JposException.class, () -> printer.printRecItemRefund("Woda", 20000, 1000, 1, 20000, ""));
        assertEquals(JPOS_E_ILLEGAL, e.getErrorCode());
        assertRefused(FiscalDeviceException.Error.BAD_PARAMETER, () -> printer.printRecItemRefund("#abc", 5000, 1000, 1, 5000, ""));
        // The packages cancel out, 0.50 sold less 0.50 returned, so 2.00 for the water settles the
        // receipt.
        printer.printRecTotal(20000, 20000, "0");
        printer.endFiscalReceipt(false);

        stub.awaitLine(mark, "deposit sold 12 x 2 = 0.50");
        stub.awaitLine(mark, "deposit returned 7 x 1 = 0.50");
    }

    @Test
    void foreignCurrencyPaymentAndChange() throws JposException {
        int mark = stub.mark();
        beginSales();
        printer.printRecItem("Kawa", 100000, 1000, 1, 100000, "");
        // The description takes the form form;currency;rate. A rate that is not a number, or a
        // missing rate, is refused.
        assertRefused(FiscalDeviceException.Error.BAD_PARAMETER, () -> printer.printRecTotal(100000, 20000, "7;EUR;abc"));
        assertRefused(FiscalDeviceException.Error.BAD_PARAMETER, () -> printer.printRecTotal(100000, 20000, "7;EUR"));
        // The rate field has four implied decimals, so 43000 is printed as 4.3 and 3.00 EUR comes
        // to 12.90 PLN.
        printer.printRecTotal(100000, 30000, "7;EUR;43000");
        // A negative amount in the same form is change given in the foreign currency.
        printer.printRecTotal(100000, -1000, "7;EUR;43000");
        printer.endFiscalReceipt(false);

        // 3.00 EUR at 4.30 and 0.10 EUR back; no subtotal, so the payment sends the last item
        stub.awaitLine(mark, "paid 3.00 EUR at 4.3 = " + new BigDecimal("3.00").multiply(new BigDecimal("4.3")).setScale(2));
        stub.awaitLine(mark, "change 0.10 EUR at 4.3 = 0.43");
        stub.awaitLine(mark, "TOTAL PLN 10.00");
    }

    @Test
    void vatPackageAdjustmentUsesTheGroupTotal() throws JposException {
        beginSales();
        printer.printRecItem("Herbata", 200000, 1000, 1, 200000, "");
        printer.printRecSubtotal(200000);
        // The data "1,2.50" names VAT group 1 and an amount. The 2.50 discount takes the group
        // from 20.00 to 17.50, which is read back as text with two decimals.
        printer.printRecPackageAdjustment(FPTR_AT_DISCOUNT, "Rabat", "1,2.50");
        assertEquals("17.50", data(FPTR_GD_CURRENT_TOTAL));
        // Data naming a group but no amount is refused.
        assertRefused(FiscalDeviceException.Error.BAD_PARAMETER, () -> printer.printRecPackageAdjustment(FPTR_AT_DISCOUNT, "Rabat", "1"));
        printer.printRecTotal(175000, 175000, "0");
        printer.endFiscalReceipt(false);
        // Once the receipt has ended, a package adjustment is illegal.
        JposException e = assertThrows(JposException.class, () -> printer.printRecPackageAdjustment(FPTR_AT_DISCOUNT, "Rabat", "1,1.00"));
        assertEquals(JPOS_E_ILLEGAL, e.getErrorCode());
    }

    @Test
    void voidedReceiptLeavesTheDayAndResetReturnsToMonitor() throws JposException {
        BigDecimal day = amount(FPTR_GD_DAILY_TOTAL);
        String receipts = data(FPTR_GD_RECEIPT_NUMBER);
        int mark = stub.mark();
        beginSales();
        printer.printRecItem("Drożdże", 15000, 1000, 1, 15000, "");
        // printRecVoid cancels the receipt, but endFiscalReceipt must still be called to return to
        // monitor state.
        printer.printRecVoid("");
        printer.endFiscalReceipt(false);
        assertEquals(FPTR_PS_MONITOR, printer.getPrinterState());
        beginSales();
        printer.printRecItem("Drożdże", 15000, 1000, 1, 15000, "");
        // resetPrinter also cancels a receipt that is still open.
        printer.resetPrinter();

        assertEquals(FPTR_PS_MONITOR, printer.getPrinterState());
        // Neither cancelled receipt reaches the day total or the receipt number.
        assertEquals(0, day.compareTo(amount(FPTR_GD_DAILY_TOTAL)));
        assertEquals(receipts, data(FPTR_GD_RECEIPT_NUMBER));
        stub.awaitLine(mark, "CANCELLED");
        // Each receipt was cancelled while Drożdże was still the held last item. RulesTest shows
        // that a held item is only sent when the next item, a subtotal or a void arrives.
        assertTrue(stub.linesSince(mark).stream().noneMatch(l -> l.contains("Drożdże")), "the buffered item is dropped");
    }

    @Test
    void simpleInvoiceWithItsHeader() throws JposException {
        int invoices = Integer.parseInt(data(FPTR_GD_FISCAL_DOC));
        int mark = stub.mark();
        String header = "Łąka sp. z o.o.|5260001246|ul. Polna 1|00-001 Warszawa";
        printer.setFiscalReceiptType(FPTR_RT_SIMPLE_INVOICE);
        // The header "A|B" is accepted when it is set, but beginning the invoice is then refused
        // with BAD_PARAMETER.
        printer.setAdditionalHeader("A|B");
        assertRefused(FiscalDeviceException.Error.BAD_PARAMETER, () -> printer.beginFiscalReceipt(true));
        printer.setAdditionalHeader(header);
        assertEquals(header, printer.getAdditionalHeader());
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Usługa", 1230000, 1000, 1, 1230000, "");
        printer.printRecTotal(1230000, 1230000, "0");
        printer.endFiscalReceipt(false);

        // A finished invoice adds one to FPTR_GD_FISCAL_DOC.
        assertEquals(invoices + 1, Integer.parseInt(data(FPTR_GD_FISCAL_DOC)));
        stub.awaitLine(mark, "Buyer:   Łąka sp. z o.o.");
        stub.awaitLine(mark, "Tax id:  5260001246");
        stub.awaitLine(mark, "00-001 Warszawa");
        stub.awaitLine(mark, "TOTAL PLN 123.00");
    }

    @Test
    void cashInAndOutMoveTheDrawer() throws Exception {
        // Key "25" of report 23 is read as the cash in the drawer. The check at the end expects
        // 100.00 in less 30.00 out, a net 70.
        BigDecimal cash = new BigDecimal(PrinterStub.report(printer, 23).get("25"));
        // printRecCash is illegal outside a cash-in or cash-out receipt, and the service receipt
        // type is not accepted at all.
        JposException e = assertThrows(JposException.class, () -> printer.printRecCash(10000));
        assertEquals(JPOS_E_ILLEGAL, e.getErrorCode());
        e = assertThrows(JposException.class, () -> printer.setFiscalReceiptType(FPTR_RT_SERVICE));
        assertEquals(JPOS_E_ILLEGAL, e.getErrorCode());

        printer.setFiscalReceiptType(FPTR_RT_CASH_IN);
        printer.beginFiscalReceipt(true);
        printer.printRecCash(1000000);
        printer.endFiscalReceipt(false);
        printer.setFiscalReceiptType(FPTR_RT_CASH_OUT);
        printer.beginFiscalReceipt(true);
        printer.printRecCash(300000);
        printer.endFiscalReceipt(false);

        assertEquals(0, cash.add(new BigDecimal(70)).compareTo(new BigDecimal(PrinterStub.report(printer, 23).get("25"))));
    }

    @Test
    void posAndClerkIdsGoWithTheCommandsThatTakeThem() throws JposException {
        int mark = stub.mark();
        // The ids are printed by the next command that takes them, here the X report, in the form
        // "register K7  clerk Jan".
        printer.setPOSID("K7", "Jan");
        printer.printXReport();
        stub.awaitLine(mark, "register K7  clerk Jan");
    }

    @Test
    void sensorsPowerAndRefusedCommands() throws JposException, IOException {
        // The finally block puts every sensor back even when an assertion fails, so the rest of
        // this test and the later tests find the paper in and the cover closed.
        try {
            assertFalse(printer.getCoverOpen());
            stub.sensor("cover open");
            assertTrue(printer.getCoverOpen());
            assertFalse(printer.getRecEmpty());
            stub.sensor("paper out");
            assertTrue(printer.getRecEmpty());
            // With power notification disabled, JavaPOS reports the power state as unknown, so
            // notification is enabled before the state is read.
            printer.setPowerNotify(JPOS_PN_ENABLED);
            assertEquals(JPOS_PS_ONLINE, printer.getPowerState());
            stub.sensor("offline");
            assertEquals(JPOS_PS_OFFLINE, printer.getPowerState());
        } finally {
            stub.sensor("online");
            stub.sensor("paper in");
            stub.sensor("cover closed");
        }

        beginSales();
        // Beginning a second receipt while one is open gives device error 1002, which becomes
        // JPOS_E_FAILURE with the bundle's text for that code; the error string also names the
        // number.
        JposException e = assertRefused(FiscalDeviceException.Error.RECEIPT_ALREADY_OPEN, () -> printer.beginFiscalReceipt(true));
        assertEquals(I18n.tr("strFPLError-1002"), e.getMessage());
        assertEquals(JPOS_E_FAILURE, e.getErrorCode());
        assertTrue(printer.getErrorString().contains("1002"), printer.getErrorString());

        printer.printRecItem("Sól", 20000, 1000, 1, 20000, "");
        // When the paper runs out mid-receipt, the next command, the subtotal, fails with
        // NO_PAPER. The receipt stays open until resetPrinter in close().
        stub.sensor("paper out");
        try {
            assertRefused(FiscalDeviceException.Error.NO_PAPER, () -> printer.printRecSubtotal(20000));
        } finally {
            stub.sensor("paper in");
        }
    }

    @Test
    void verifyItemRefusesANameHeldAtAnotherRate() throws JposException {
        beginSales();
        // Selling Kefir at VAT 2 records the name together with that rate.
        printer.printRecItem("Kefir", 30000, 1000, 2, 30000, "");
        printer.printRecTotal(30000, 30000, "0");
        printer.endFiscalReceipt(false);

        // Verifying the name at its own rate passes, and so does an unknown name; the same name at
        // another rate is refused with RECORD_EXISTS.
        printer.verifyItem("Kefir", 2);
        printer.verifyItem("Jogurt", 1);
        assertRefused(FiscalDeviceException.Error.RECORD_EXISTS, () -> printer.verifyItem("Kefir", 1));
    }
}
