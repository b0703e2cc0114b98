/*
 * Drives the fiscal printer service end to end through jpos.FiscalPrinter against the stub process
 * that PrinterStub runs. Most tests pass a job to withPrinter, which opens, claims and enables the
 * printer by logical name and always resets and closes it afterwards. The tests then compare lines
 * the stub printed after a mark, or values read back through getData, getDate, getVatEntry and
 * directIO. Tests that change the clock or the VAT table put the old value back in a finally
 * block, so later tests on the shared stub see the same state.
 */
package pl.aldelin.javapos;

import static jpos.FiscalPrinterConst.*;
import static jpos.JposConst.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jpos.FiscalPrinter;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;

import org.junit.jupiter.api.Test;

import pl.aldelin.javapos.data.POSAndClerkId;
import pl.aldelin.javapos.factory.DefaultServiceFactory;
import pl.aldelin.javapos.service.HDeFiscalPrinter;
import pl.aldelin.javapos.service.impl.printer.LegacyReportService;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.i18n.I18n;

/**
 * Loading the service, printouts, reports, clock, VAT table, printer data and raw access, through
 * jpos.FiscalPrinter against the printer stand-in.
 */
class PrinterJobsTest {

    /**
     * Referencing PrinterStub here runs its static setup, so the registry and loader properties
     * exist before any FiscalPrinter is opened.
     */
    private final PrinterStub stub = PrinterStub.tcp();

    /**
     * Lets lambdas that throw checked exceptions run as jobs.
     */
    interface Job {
        void run(FiscalPrinter printer) throws Exception;
    }

    /** Runs a job on the printer opened by logical name, and closes it after. */
    private static void withPrinter(Job job) throws Exception {
        FiscalPrinter printer = PrinterStub.open("HDe");
        try {
            job.run(printer);
        } finally {
            // resetPrinter runs before close even when the job failed, so a receipt left open does
            // not carry over to the next test on the shared stub.
            printer.resetPrinter();
            printer.close();
        }
    }

    /**
     * JavaPOS returns getData results through a one-element array; the single int argument goes in
     * as a one-element array too.
     */
    private static String data(FiscalPrinter printer, int item, int arg) throws JposException {
        String[] data = new String[1];
        printer.getData(item, new int[]{arg}, data);
        return data[0];
    }

    private static void assertIllegal(org.junit.jupiter.api.function.Executable call) {
        JposException e = assertThrows(JposException.class, call);
        // The error code is checked, not only the type, because other bad calls here fail with
        // JPOS_E_FAILURE or a communication error instead.
        assertEquals(JPOS_E_ILLEGAL, e.getErrorCode(), e.getMessage());
    }

    @Test
    void loadOpenClaimEnableDescribeReleaseClose() throws JposException {
        // Opened by hand rather than through PrinterStub.open, so the states before claim and
        // after close can be checked.
        FiscalPrinter printer = new FiscalPrinter();
        printer.open("HDe");
        assertEquals(JPOS_S_IDLE, printer.getState());
        printer.claim(1000);
        printer.setDeviceEnabled(true);
        assertTrue(printer.getClaimed());
        // In the JavaPOS version encoding, major × 1000000 + minor × 1000 + build, 1014000 reads
        // as 1.14.0.
        assertEquals(1014000, printer.getDeviceServiceVersion());
        assertFalse(printer.getDeviceServiceDescription().isEmpty());
        assertFalse(printer.getPhysicalDeviceName().isEmpty());
        assertTrue(printer.getCapFiscalReceiptType());
        assertTrue(printer.getCapSetVatTable());
        assertFalse(printer.getCapAdditionalTrailer());
        assertEquals(2, printer.getAmountDecimalPlace());
        printer.setDeviceEnabled(false);
        printer.release();
        assertFalse(printer.getClaimed());
        // release closes the link, so a second claim opens it again and talks to the printer
        printer.claim(1000);
        printer.setDeviceEnabled(true);
        // getDate needs a round trip to the printer, so it proves that the reopened link works.
        printer.getDate(new String[1]);
        printer.release();
        printer.close();
        assertEquals(JPOS_S_CLOSED, printer.getState());

        // These two logical names fail already at open, unlike Nobody, which opens and fails only
        // when claim tries to reach the printer.
        assertThrows(JposException.class, () -> new FiscalPrinter().open("NoConnection"));
        assertThrows(JposException.class, () -> new FiscalPrinter().open("Usb"));
        FiscalPrinter nobody = new FiscalPrinter();
        nobody.open("Nobody");
        try {
            JposException e = assertThrows(JposException.class, () -> nobody.claim(1000));
            // The localized template holds a % placeholder; only its fixed head is compared, so
            // the check holds whatever detail fills it in.
            String text = I18n.tr("strUnableToOpenConnection");
            assertTrue(e.getMessage().startsWith(text.substring(0, text.indexOf('%'))), e.getMessage());
            assertFalse(e.getMessage().contains("[["), e.getMessage());
        } finally {
            nobody.close();
        }
    }

    @Test
    void nonFiscalPrintout() throws Exception {
        int mark = stub.mark();
        withPrinter(printer -> {
            printer.beginNonFiscal();
            printer.printNormal(FPTR_S_RECEIPT, "Zamówienie 12");
            printer.printNormal(FPTR_S_RECEIPT, "Stolik 4");
            printer.endNonFiscal();
        });
        // The stub prefixes each non-fiscal line with its index, starting at 0 and right-aligned
        // in three characters.
        assertEquals("  0 Zamówienie 12", stub.awaitLine(mark, "Zamówienie 12"));
        assertEquals("  1 Stolik 4", stub.awaitLine(mark, "Stolik 4"));
        stub.awaitLine(mark, "end of printout");
    }

    @Test
    void fixedOutputForm() throws Exception {
        int mark = stub.mark();
        withPrinter(printer -> {
            // Fixed output is accepted only on the receipt station; the journal is rejected as
            // illegal.
            assertIllegal(() -> printer.beginFixedOutput(FPTR_S_JOURNAL, 7));
            printer.beginFixedOutput(FPTR_S_RECEIPT, 7);
            printer.printFixedOutput(7, 3, "Bon nr 3");
            printer.endFixedOutput();
        });
        stub.awaitLine(mark, "printout 7");
        // The line number passed to printFixedOutput, 3, shows up as the printed prefix.
        assertEquals("  3 Bon nr 3", stub.awaitLine(mark, "Bon nr 3"));
    }

    @Test
    void reports() throws Exception {
        int mark = stub.mark();
        withPrinter(printer -> {
            printer.setFiscalReceiptType(FPTR_RT_SALES);
            printer.beginFiscalReceipt(true);
            // A sale first, so the day has turnover before the daily report.
            printer.printRecItem("Pieczywo", 50000, 1000, 1, 50000, "");
            printer.printRecTotal(50000, 50000, "0");
            printer.endFiscalReceipt(false);
            // Reads the last daily report number so the new one can be expected as last + 1.
            int last = Integer.parseInt(data(printer, FPTR_GD_Z_REPORT, 0));
            String[] date = new String[1];
            printer.getDate(date);

            printer.printXReport();
            printer.printZReport();
            assertEquals(last + 1, Integer.parseInt(data(printer, FPTR_GD_Z_REPORT, 0)));
            assertEquals("0.00", data(printer, FPTR_GD_DAILY_TOTAL, 0));
            // getDate gives ddMMyyyyHHmm, so "150320251045" becomes "2025-03-15", the form the
            // stub prints.
            String iso = date[0].substring(4, 8) + "-" + date[0].substring(2, 4) + "-" + date[0].substring(0, 2);
            stub.awaitLine(mark, "DAILY REPORT No " + (last + 1) + " " + iso);

            printer.printReport(FPTR_RT_ORDINAL, "1", String.valueOf(last + 1));
            stub.awaitLine(mark, "PERIODIC REPORT numbers 1-" + (last + 1));
            // Both dates are ddMMyyyyHHmm; the stub prints only the date parts, so "010120250000"
            // appears as 2025-01-01.
            printer.printReport(FPTR_RT_DATE, "010120250000", "311220301200");
            stub.awaitLine(mark, "PERIODIC REPORT 2025-01-01 - 2030-12-31");
            // Report type 4 and unparsable dates are both rejected as illegal.
            assertIllegal(() -> printer.printReport(4, "1", "2"));
            assertIllegal(() -> printer.printReport(FPTR_RT_DATE, "yesterday", "today"));
        });
        stub.awaitLine(mark, "PERIODIC REPORT " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    @Test
    void shiftReportThroughTheService() throws Exception {
        SimpleEntry entry = new SimpleEntry();
        // The factory builds the service class named in the entry directly, without the JavaPOS
        // loader or the registry.
        entry.addProperty("serviceClass", HDeFiscalPrinter.class.getName());
        entry.addProperty("connection", "tcp");
        entry.addProperty("server", "localhost");
        entry.addProperty("port", String.valueOf(stub.port()));
        HDeFiscalPrinter service = (HDeFiscalPrinter) new DefaultServiceFactory().createInstance("HDe", entry);
        int mark = stub.mark();
        service.open("HDe", null);
        try {
            service.claim(1000);
            LegacyReportService reports = new LegacyReportService();
            // The report service sends through the claimed service's protocol instead of opening
            // its own link.
            reports.setProtocol(service.getProtocol());
            POSAndClerkId ids = new POSAndClerkId();
            ids.setClerkId("Ewa");
            // With the flag true, the stub's output shows the shift totals being reset after the
            // report.
            reports.changeReport(ids, true, "Zmiana 2");
        } finally {
            service.close();
        }
        stub.awaitLine(mark, "SHIFT REPORT Zmiana 2  clerk Ewa");
        stub.awaitLine(mark, "shift totals reset");
    }

    @Test
    void printerClock() throws Exception {
        withPrinter(printer -> {
            try {
                // A fixed value, so the read-back can be compared exactly.
                printer.setDate("150320251045");
                String[] date = new String[1];
                printer.getDate(date);
                assertEquals("150320251045", date[0]);
                assertIllegal(() -> printer.setDate("not a date"));
            } finally {
                // Puts the clock back to the current time; Locale.ROOT keeps the digits ASCII
                // whatever the default locale is.
                printer.setDate(new SimpleDateFormat("ddMMyyyyHHmm", Locale.ROOT).format(new Date()));
            }
        });
    }

    @Test
    void vatTable() throws Exception {
        withPrinter(printer -> {
            int[] rate = new int[1];
            // Saves the current rate of entry 3 so it can be restored.
            printer.getVatEntry(3, 0, rate);
            int before = rate[0];
            try {
                printer.setVatValue(3, "7");
                printer.setVatTable();
                printer.getVatEntry(3, 0, rate);
                // Rates come back in hundredths of a percent, so "7" reads as 700.
                assertEquals(700, rate[0]);
            } finally {
                // Turns the saved 700 back into "7.00"; under JavaPOS, setVatValue only stages a
                // value and setVatTable sends it.
                printer.setVatValue(3, new BigDecimal(before).movePointLeft(2).toPlainString());
                printer.setVatTable();
            }
            // A rate of 120 fails with JPOS_E_FAILURE, not with the JPOS_E_ILLEGAL that index 8
            // gets below.
            JposException e = assertThrows(JposException.class, () -> printer.setVatValue(3, "120"));
            assertEquals(JPOS_E_FAILURE, e.getErrorCode());
            assertIllegal(() -> printer.getVatEntry(8, 0, rate));
        });
    }

    @Test
    void printerData() throws Exception {
        withPrinter(printer -> {
            // The daily total and receipt count are read first, because other tests on the shared
            // stub have already changed them.
            BigDecimal day = new BigDecimal(data(printer, FPTR_GD_DAILY_TOTAL, 0));
            int receipts = Integer.parseInt(data(printer, FPTR_GD_RECEIPT_NUMBER, 0));
            printer.setFiscalReceiptType(FPTR_RT_SALES);
            printer.beginFiscalReceipt(true);
            // 123400 in ten-thousandths is 12.34, booked at VAT rate 3.
            printer.printRecItem("Herbata zielona", 123400, 1000, 3, 123400, "");
            printer.printRecTotal(123400, 123400, "0");
            printer.endFiscalReceipt(false);

            assertEquals("12.34", data(printer, FPTR_GD_CURRENT_TOTAL, 0));
            String[] totalizer = new String[1];
            printer.getTotalizer(3, FPTR_TT_DOCUMENT, totalizer);
            assertEquals("12.34", totalizer[0]);
            // compareTo ignores scale, so "12.34" and "12.340" count as equal where equals would
            // not.
            assertEquals(0, day.add(new BigDecimal("12.34")).compareTo(new BigDecimal(data(printer, FPTR_GD_DAILY_TOTAL, 0))));
            assertEquals(receipts + 1, Integer.parseInt(data(printer, FPTR_GD_RECEIPT_NUMBER, 0)));
            assertTrue(printer.getDayOpened());
            // The printer id must match field 26 of the day status report, which
            // PrinterStub.report reads raw.
            assertEquals(PrinterStub.report(printer, 23).get("26"), data(printer, FPTR_GD_PRINTER_ID, 0));
            // The firmware data is the raw "#v" reply without its first three characters and with
            // semicolons turned into spaces.
            assertEquals(rawReply(printer, "#v").substring(3).replace(';', ' '), data(printer, FPTR_GD_FIRMWARE, 0));
            assertEquals(I18n.tr("strFPTR_PDL_CASH"), data(printer, FPTR_GD_TENDER, FPTR_PDL_CASH));
            assertEquals(String.valueOf(printer.getDescriptionLength()), data(printer, FPTR_GD_DESCRIPTION_LENGTH, 1));
            // Refund data is rejected as illegal.
            assertIllegal(() -> data(printer, FPTR_GD_REFUND, 0));
        });
    }

    private static String rawReply(FiscalPrinter printer, String request) throws JposException {
        ArrayList<Byte> bytes = new ArrayList<>();
        for (byte b : request.getBytes(StandardCharsets.US_ASCII)) {
            bytes.add(b);
        }
        // The same list goes into both calls and is read as the reply afterwards; the second call
        // replaces the request with the printer's answer, which is why "#v" comes back starting
        // with "1#R".
        printer.directIO(30, new int[1], bytes);
        printer.directIO(21, new int[1], bytes);
        StringBuilder reply = new StringBuilder();
        // Each byte becomes one char; the replies checked here are plain ASCII.
        bytes.forEach(b -> reply.append((char) b.byteValue()));
        return reply.toString();
    }

    @Test
    void rawDeviceAccess() throws Exception {
        int mark = stub.mark();
        withPrinter(printer -> {
            ArrayList<Byte> out = new ArrayList<>();
            printer.directIO(2, new int[1], out);
            // Bits of the first status byte are tested one at a time, with the meanings that the
            // assertion messages give.
            assertEquals(4, out.get(0) & 4, "online");
            printer.setFiscalReceiptType(FPTR_RT_SALES);
            printer.beginFiscalReceipt(true);
            printer.directIO(1, new int[1], out);
            assertEquals(2 | 8, out.get(0) & (2 | 8), "fiscal, in a transaction");
            printer.directIO(4, new int[1], out);
            printer.directIO(1, new int[1], out);
            assertEquals(0, out.get(0) & 2, "CAN cancels the transaction");
            printer.directIO(3, new int[1], out);
            assertTrue(rawReply(printer, "#v").startsWith("1#R"));

            // Shortens the read timeout to one second, as the timing check below expects.
            printer.directIO(10, new int[]{1}, out);
            long start = System.nanoTime();
            // Nothing was asked for, so the read waits out the timeout and ends in COMM_ERROR.
            JposException e = assertThrows(JposException.class, () -> printer.directIO(21, new int[1], new ArrayList<Byte>()));
            assertEquals(FiscalDeviceException.Error.COMM_ERROR, e.getErrorCodeExtended());
            // Four seconds leaves slack above the one-second timeout.
            assertTrue(System.nanoTime() - start < 4_000_000_000L, "the read timed out after the second set by directIO 10");
            printer.directIO(10, new int[]{5}, out);

            // Data that is not a byte list is rejected as illegal.
            assertIllegal(() -> printer.directIO(1, new int[1], "not a list"));
        });
        stub.awaitLine(mark, "[beep]");
    }
}
