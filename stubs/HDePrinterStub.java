/*
 * A stand-in for the HDe fiscal printer, not the printer: it answers the commands that the service's
 * LegacyFiscalPrinterProtocol and Legacy*Service classes send, from its own state, and prints every
 * document it is sent, in readable form, on its standard output. No fiscal memory, no real paper.
 *
 *   java stubs/HDePrinterStub.java tcp <port>     one client at a time
 *   java stubs/HDePrinterStub.java udp <port>     every reply byte in a datagram of its own
 *
 * Sensors are switched by lines on its standard input: "paper out", "paper in", "cover open",
 * "cover closed", "offline", "online".
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HDePrinterStub {

    static final int ESC = 0x1B, ENQ = 0x05, DLE = 0x10, BEL = 0x07, CAN = 0x18;
    static final int BAD_PARAMETER = 4, RECEIPT_NOT_OPEN = 21, RECEIPT_ALREADY_OPEN = 1002;
    static final String LETTERS = "ABCDEFG";
    static final BigDecimal EXEMPT = new BigDecimal(100), UNUSED = new BigDecimal(101);
    static final BigDecimal HUNDRED = new BigDecimal(100);

    static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    /** The printer's error code for a malformed or refused command. */
    static final class Refused extends Exception {
        final int code;

        Refused(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    /** One daily (Z) report, kept for the periodic reports. */
    record DailyReport(int number, LocalDate date, Map<Character, BigDecimal> totals, int receipts) {
    }

    // sensors
    boolean paperOut, coverOpen, offline;
    // status
    int lastError;
    boolean lastTransactionOk = true;
    // clock: the printer's time is the host's plus this offset
    Duration clockOffset = Duration.ZERO;
    // VAT rates A-G in percent, 100 = exempt, 101 = unused
    final Map<Character, BigDecimal> rates = new TreeMap<>();
    // the open (or last) transaction
    boolean open, invoice, footer;
    final Map<Character, BigDecimal> transaction = totals();
    BigDecimal currencyPaid = BigDecimal.ZERO, deposits = BigDecimal.ZERO;
    // the day, the shift, the drawer
    final Map<Character, BigDecimal> day = totals(), shift = totals();
    BigDecimal cash = BigDecimal.ZERO;
    int receiptCount, lastInvoiceNumber, receiptsToday;
    final List<DailyReport> dailyReports = new ArrayList<>();
    // names sold, with their tax letters
    final Map<String, Character> names = new HashMap<>();
    int form = -1;
    final String uniqueNumber = "HDE-STUB-0001";
    final String model = "HDe", firmware = "1.00-stub";

    HDePrinterStub() {
        String initial = "23,8,5,0,100,101,101";
        String[] r = initial.split(",");
        for (int i = 0; i < 7; i++) {
            rates.put(LETTERS.charAt(i), new BigDecimal(r[i]));
        }
    }

    static Map<Character, BigDecimal> totals() {
        Map<Character, BigDecimal> m = new TreeMap<>();
        for (char c : LETTERS.toCharArray()) {
            m.put(c, BigDecimal.ZERO);
        }
        return m;
    }

    static void add(Map<Character, BigDecimal> to, Map<Character, BigDecimal> from) {
        from.forEach((k, v) -> to.merge(k, v, BigDecimal::add));
    }

    static BigDecimal sum(Map<Character, BigDecimal> m) {
        return m.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    static String amount(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    LocalDateTime now() {
        return LocalDateTime.now().plus(clockOffset);
    }

    // ---- bytes: Mazovia text, checksum -------------------------------------------------------

    static final String POLISH = "ąćęłńóśżźĄĆĘŁŃÓŚŻŹ";
    static final int[] MAZOVIA = {0x86, 0x8D, 0x91, 0x92, 0xA4, 0xA2, 0x9E, 0xA7, 0xA6, 0x8F, 0x95, 0x90, 0x9C, 0xA5, 0xA3, 0x98, 0xA1, 0xA0};

    static String fromMazovia(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int v = b[i] & 0xFF;
            char c = (char) v;
            for (int j = 0; j < MAZOVIA.length; j++) {
                if (MAZOVIA[j] == v) {
                    c = POLISH.charAt(j);
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static String checksum(byte[] b, int len) {
        int x = 0xFF;
        for (int i = 0; i < len; i++) {
            x ^= b[i] & 0xFF;
        }
        return String.format("%02X", x);
    }

    // ---- status bytes ----------------------------------------------------------------------

    synchronized int enq() {
        return (lastTransactionOk ? 1 : 0) | (open ? 2 : 0) | (lastError == 0 ? 4 : 0) | 8;
    }

    synchronized int dle() {
        return (coverOpen ? 1 : 0) | (paperOut ? 2 : 0) | (offline ? 0 : 4);
    }

    synchronized void cancel(String why) {
        if (open) {
            out.println("*** " + (invoice ? "INVOICE" : "RECEIPT") + " CANCELLED (" + why + ") ***");
            transaction.replaceAll((k, v) -> BigDecimal.ZERO);
            open = false;
            lastTransactionOk = false;
        }
    }

    synchronized void sensor(String line) {
        switch (line.trim().toLowerCase()) {
            case "paper out" -> paperOut = true;
            case "paper in" -> paperOut = false;
            case "cover open" -> coverOpen = true;
            case "cover closed" -> coverOpen = false;
            case "offline" -> offline = true;
            case "online" -> offline = false;
            default -> {
                return;
            }
        }
        out.println("[sensor: " + line.trim() + "]");
    }

    // ---- fields of a command body ----------------------------------------------------------

    /** Reads the fields after the command code: strings end with CR, numbers with '/'. */
    static final class Fields {
        final String s;
        int i;

        Fields(String s) {
            this.s = s;
        }

        private String upTo(char end) throws Refused {
            int j = s.indexOf(end, i);
            if (j < 0) {
                throw new Refused(BAD_PARAMETER);
            }
            String r = s.substring(i, j);
            i = j + 1;
            return r;
        }

        String str() throws Refused {
            return upTo('\r');
        }

        String num() throws Refused {
            String r = upTo('/');
            if (r.indexOf('\r') >= 0) {
                throw new Refused(BAD_PARAMETER);
            }
            return r;
        }

        BigDecimal dec() throws Refused {
            return decimal(num());
        }

        boolean more() {
            return i < s.length();
        }

        /** The register and clerk ids that close many commands, as printed on the document. */
        String ids() throws Refused {
            List<String> rest = new ArrayList<>();
            while (more()) {
                rest.add(str());
            }
            String ecr = rest.size() > 0 ? rest.get(0) : "";
            String clerk = rest.size() > 1 ? rest.get(1) : "";
            return (ecr.isEmpty() ? "" : "  register " + ecr) + (clerk.isEmpty() ? "" : "  clerk " + clerk);
        }
    }

    static BigDecimal decimal(String v) throws Refused {
        try {
            return new BigDecimal(v);
        } catch (NumberFormatException e) {
            throw new Refused(BAD_PARAMETER);
        }
    }

    static int integer(String v) throws Refused {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Refused(BAD_PARAMETER);
        }
    }

    static char letter(String v) throws Refused {
        if (v.length() != 1 || LETTERS.indexOf(v.charAt(0)) < 0) {
            throw new Refused(BAD_PARAMETER);
        }
        return v.charAt(0);
    }

    // ---- commands --------------------------------------------------------------------------

    /** Runs one command body; returns the reply body (null for none). */
    synchronized String command(String body) {
        int c = 0;
        while (c < body.length() && body.charAt(c) != '$' && body.charAt(c) != '#') {
            c++;
        }
        if (c + 1 >= body.length()) {
            lastError = BAD_PARAMETER;
            return null;
        }
        String head = body.substring(0, c);
        String[] p = head.isEmpty() ? new String[0] : head.split(";");
        String code = body.substring(c, c + 2);
        Fields f = new Fields(body.substring(c + 2));
        if (code.equals("#n")) {
            return "1#E" + lastError;
        }
        try {
            String reply = run(code, p, f);
            lastError = 0;
            return reply;
        } catch (Refused e) {
            lastError = e.code;
            out.println("[refused " + printable(body) + ": error " + e.code + "]");
            return null;
        }
    }

    static String printable(String body) {
        return body.replace("\r", "\\r");
    }

    void needOpen() throws Refused {
        if (!open) {
            throw new Refused(RECEIPT_NOT_OPEN);
        }
    }

    String run(String code, String[] p, Fields f) throws Refused {
        switch (code) {
            case "#e":
                return null;
            case "$h":
                if (open) {
                    throw new Refused(RECEIPT_ALREADY_OPEN);
                }
                if (p.length >= 11) {
                    beginInvoice(integer(p[1]), f);
                } else {
                    transaction.replaceAll((k, v) -> BigDecimal.ZERO);
                    currencyPaid = deposits = BigDecimal.ZERO;
                    invoice = false;
                    out.println("========== FISCAL RECEIPT ==========");
                    out.println(date(now()));
                }
                open = true;
                return null;
            case "$l":
                line(p, f);
                return null;
            case "$L":
                taxGroupAdjustment(p, f);
                return null;
            case "$b":
                currencyPayment(p, f);
                return null;
            case "$y":
                endReceipt(p, f);
                return null;
            case "$e":
                if (p.length == 1 && integer(p[0]) == 0) {
                    String ids = f.ids();
                    if (!open) {
                        throw new Refused(RECEIPT_NOT_OPEN);
                    }
                    cancel("voided" + ids);
                } else {
                    endInvoice(f);
                }
                return null;
            case "$w":
                printout(p, f);
                return null;
            case "$z":
                footer = false;
                out.println("========== END OF DOCUMENT =========");
                return null;
            case "#i":
            case "#d": {
                BigDecimal v = f.dec();
                cash = code.equals("#i") ? cash.add(v) : cash.subtract(v);
                out.println("---------- " + (code.equals("#i") ? "CASH IN " : "CASH OUT ") + amount(v) + f.ids());
                out.println("  cash in drawer " + amount(cash));
                return null;
            }
            case "$c":
                setClock(p, f);
                return null;
            case "#c": {
                LocalDateTime t = now();
                return String.format("1#C%d;%d;%d;%d;%d", t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute());
            }
            case "#s":
                return status(p.length == 1 ? integer(p[0]) : 0);
            case "#v":
                return "1#R" + model + ";" + firmware;
            case "$g": {
                String name = f.str();
                char l = letter(f.num());
                Character held = names.get(name);
                return "1$G" + (held == null || held == l ? 0 : 1);
            }
            case "$p":
                setRates(f);
                return null;
            case "#r":
                dailyReport(p, f);
                return null;
            case "#o":
                periodicReport(p, f);
                return null;
            case "#k":
                shiftReport(p, f);
                return null;
            default:
                throw new Refused(BAD_PARAMETER);
        }
    }

    static String date(LocalDateTime t) {
        return String.format("%04d-%02d-%02d %02d:%02d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute());
    }

    void beginInvoice(int extra, Fields f) throws Refused {
        String buyer = f.str();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < extra; i++) {
            lines.add(f.str());
        }
        String taxId = f.str();
        for (int i = 0; i < 5; i++) {
            f.str();
        }
        String address = f.str();
        transaction.replaceAll((k, v) -> BigDecimal.ZERO);
        invoice = true;
        out.println("========== INVOICE No " + (lastInvoiceNumber + 1) + " ==========");
        out.println(date(now()));
        out.println("Buyer:   " + buyer);
        out.println("Tax id:  " + taxId);
        out.println("Address: " + address);
        lines.forEach(l -> out.println("         " + l));
        out.println("------------------------------------");
    }

    void line(String[] p, Fields f) throws Refused {
        String name = f.str();
        String qty = f.str();
        String tax = f.num();
        if (tax.equals("P")) {
            packageLine(p, name, qty, f);
            return;
        }
        char l = letter(tax);
        BigDecimal price = f.dec(), value = f.dec();
        int discountType = 0;
        BigDecimal discount = BigDecimal.ZERO;
        String discountName = "";
        if (p.length >= 3) {
            discountType = integer(p[1]);
            discount = f.dec();
            if (f.more()) {
                discountName = f.str();
            }
        }
        needOpen();
        if (rates.get(l).equals(UNUSED)) {
            throw new Refused(BAD_PARAMETER);
        }
        BigDecimal net = switch (discountType) {
            case 0 -> value;
            case 1 -> value.subtract(discount);
            case 2 -> value.subtract(value.multiply(discount).divide(HUNDRED, 2, RoundingMode.HALF_UP));
            case 3 -> value.add(discount);
            case 4 -> value.add(value.multiply(discount).divide(HUNDRED, 2, RoundingMode.HALF_UP));
            default -> throw new Refused(BAD_PARAMETER);
        };
        boolean isVoid = integer(p[0]) == 0;
        out.printf("%s%-24s %s x %s = %s %c%n", isVoid ? "VOID " : "", name, qty, amount(price), amount(value), l);
        if (discountType != 0) {
            out.printf("  %s %s -> %s%n", discountType <= 2 ? "discount" : "surcharge",
                    discountType % 2 == 0 ? discount.toPlainString() + "%" : amount(discount), amount(net));
            if (!discountName.isEmpty()) {
                out.println("  " + discountName);
            }
        }
        transaction.merge(l, isVoid ? net.negate() : net, BigDecimal::add);
        if (!isVoid) {
            names.put(name, l);
        }
    }

    void packageLine(String[] p, String id, String qty, Fields f) throws Refused {
        BigDecimal price = f.dec(), value = f.dec();
        int kind = p.length == 1 ? integer(p[0]) : -1;
        if (kind != 6 && kind != 10) {
            throw new Refused(BAD_PARAMETER);
        }
        integer(id);
        needOpen();
        deposits = kind == 6 ? deposits.add(value) : deposits.subtract(value);
        out.printf("%s package %s  %s x %s = %s%n", kind == 6 ? "DEPOSIT" : "DEPOSIT RETURN", id, qty, amount(price), amount(value));
    }

    void taxGroupAdjustment(String[] p, Fields f) throws Refused {
        if (p.length != 3 || !p[2].equals("16") || !p[1].matches("[1-4]")) {
            throw new Refused(BAD_PARAMETER);
        }
        int idx = integer(p[0]);
        if (idx < 0 || idx >= LETTERS.length()) {
            throw new Refused(BAD_PARAMETER);
        }
        char l = LETTERS.charAt(idx);
        f.dec();
        BigDecimal v = f.dec();
        String text = f.str();
        needOpen();
        int type = integer(p[1]);
        BigDecimal group = transaction.get(l);
        BigDecimal change = type >= 3 ? v : group.multiply(v).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        if (type % 2 == 1) {
            change = change.negate();
        }
        transaction.put(l, group.add(change));
        out.printf("VAT %c adjustment %s %s -> %s%n", l, text, amount(change), amount(transaction.get(l)));
    }

    void currencyPayment(String[] p, Fields f) throws Refused {
        BigDecimal local = f.dec();
        String currency = f.str();
        BigDecimal rate = decimal(f.str()).movePointLeft(4);
        BigDecimal foreign = f.dec();
        needOpen();
        boolean change = p.length > 4 && p[4].equals("1");
        currencyPaid = change ? currencyPaid.subtract(local) : currencyPaid.add(local);
        out.printf("  %s %s %s at %s = %s%n", change ? "change" : "paid", amount(foreign), currency, rate.stripTrailingZeros().toPlainString(), amount(local));
    }

    static final String[] PAYMENT_NAMES = {"cash", "card", "cheque", "voucher", "other", "credit", "transfer", "currency"};

    void endReceipt(String[] p, Fields f) throws Refused {
        if (p.length < 11) {
            throw new Refused(BAD_PARAMETER);
        }
        needOpen();
        if (invoice) {
            throw new Refused(BAD_PARAMETER);
        }
        int sold = integer(p[5]), returned = integer(p[6]), nonCash = integer(p[8]);
        if (p.length < 11 + nonCash) {
            throw new Refused(BAD_PARAMETER);
        }
        for (int i = 0; i < 3; i++) {
            f.str();
        }
        List<String> descr = new ArrayList<>();
        for (int i = 0; i < nonCash; i++) {
            descr.add(f.str());
        }
        List<String> soldIds = new ArrayList<>(), soldCounts = new ArrayList<>();
        List<String> returnedIds = new ArrayList<>(), returnedCounts = new ArrayList<>();
        for (int i = 0; i < sold; i++) {
            soldIds.add(f.str());
        }
        for (int i = 0; i < sold; i++) {
            soldCounts.add(f.str());
        }
        for (int i = 0; i < returned; i++) {
            returnedIds.add(f.str());
        }
        for (int i = 0; i < returned; i++) {
            returnedCounts.add(f.str());
        }
        BigDecimal posTotal = f.dec();
        f.num();
        f.num();
        BigDecimal cashPaid = f.dec();
        List<BigDecimal> paid = new ArrayList<>();
        for (int i = 0; i < nonCash; i++) {
            paid.add(f.dec());
        }
        f.num();
        List<BigDecimal> soldValues = new ArrayList<>(), returnedValues = new ArrayList<>();
        for (int i = 0; i < sold; i++) {
            soldValues.add(f.dec());
        }
        for (int i = 0; i < returned; i++) {
            returnedValues.add(f.dec());
        }

        BigDecimal total = printSales(sum(transaction).add(deposits), posTotal);
        BigDecimal allPaid = cashPaid.add(currencyPaid);
        if (cashPaid.signum() != 0) {
            out.println("  cash " + amount(cashPaid));
        }
        for (int i = 0; i < nonCash; i++) {
            int type = integer(p[11 + i]);
            String name = type >= 0 && type < PAYMENT_NAMES.length ? PAYMENT_NAMES[type] : "payment " + type;
            out.println("  " + name + (descr.get(i).isEmpty() ? "" : " (" + descr.get(i) + ")") + " " + amount(paid.get(i)));
            allPaid = allPaid.add(paid.get(i));
        }
        for (int i = 0; i < sold; i++) {
            out.println("  deposit sold " + soldIds.get(i) + " x " + soldCounts.get(i) + " = " + amount(soldValues.get(i)));
        }
        for (int i = 0; i < returned; i++) {
            out.println("  deposit returned " + returnedIds.get(i) + " x " + returnedCounts.get(i) + " = " + amount(returnedValues.get(i)));
        }
        BigDecimal change = allPaid.subtract(posTotal).max(BigDecimal.ZERO).min(cashPaid);
        if (change.signum() > 0) {
            out.println("  change " + amount(change));
        }
        cash = cash.add(cashPaid).subtract(change);
        receiptCount++;
        receiptsToday++;
        out.println("Receipt No " + receiptCount + "   " + uniqueNumber);
        close();
        footer = true;
    }

    /** Prints the sales per tax letter and the printer's own total, beside the POS's when they differ. */
    BigDecimal printSales(BigDecimal total, BigDecimal posTotal) {
        out.println("------------------------------------");
        transaction.forEach((l, v) -> {
            if (v.signum() != 0) {
                out.printf("  sales %c (%s%%) %s%n", l, rates.get(l).toPlainString(), amount(v));
            }
        });
        out.println("TOTAL PLN " + amount(total) + (posTotal.compareTo(total) != 0 ? "  (POS total " + amount(posTotal) + ")" : ""));
        return total;
    }

    void endInvoice(Fields f) throws Refused {
        for (int i = 0; i < 4; i++) {
            f.str();
        }
        BigDecimal posTotal = f.dec();
        needOpen();
        if (!invoice) {
            throw new Refused(BAD_PARAMETER);
        }
        printSales(sum(transaction), posTotal);
        lastInvoiceNumber++;
        out.println("Invoice No " + lastInvoiceNumber + "   " + uniqueNumber);
        out.println("========== END OF DOCUMENT =========");
        close();
    }

    void close() {
        add(day, transaction);
        add(shift, transaction);
        open = false;
        lastTransactionOk = true;
    }

    void printout(String[] p, Fields f) throws Refused {
        if (p.length == 4) {
            int number = integer(p[1]);
            if (integer(p[0]) == 0) {
                form = number;
                out.println("---------- printout " + number + " ----------");
            } else {
                form = -1;
                out.println("---------- end of printout ---------");
            }
        } else if (p.length == 2) {
            int number = integer(p[0]);
            String text = f.str();
            if (!footer && form != number) {
                throw new Refused(BAD_PARAMETER);
            }
            out.println((footer ? "" : String.format("%3d ", integer(p[1]))) + text);
        } else {
            throw new Refused(BAD_PARAMETER);
        }
    }

    void setClock(String[] p, Fields f) throws Refused {
        if (p.length != 6) {
            throw new Refused(BAD_PARAMETER);
        }
        LocalDateTime t;
        try {
            t = LocalDateTime.of(2000 + integer(p[0]), integer(p[1]), integer(p[2]), integer(p[3]), integer(p[4]), integer(p[5]));
        } catch (java.time.DateTimeException e) {
            throw new Refused(BAD_PARAMETER);
        }
        String ids = f.ids();
        clockOffset = Duration.between(LocalDateTime.now(), t);
        out.println("[clock set to " + date(t) + ids + "]");
    }

    String status(int mode) throws Refused {
        String body;
        if (mode == 22 || mode == 23) {
            LocalDateTime t = now();
            List<String> v = new ArrayList<>(List.of("1", String.valueOf(lastError), open ? "1" : "0", lastTransactionOk ? "1" : "0", "0", "0",
                    String.valueOf(t.getYear() % 100), String.valueOf(t.getMonthValue()), String.valueOf(t.getDayOfMonth())));
            rates.values().forEach(r -> v.add(r.stripTrailingZeros().toPlainString()));
            v.add(String.valueOf(receiptCount));
            (mode == 22 ? transaction : day).values().forEach(a -> v.add(amount(a)));
            v.add(amount(cash));
            v.add(uniqueNumber);
            body = "2#X" + String.join(";", v);
        } else if (mode == 50) {
            body = "50#X1;" + lastInvoiceNumber;
        } else if (mode == 24) {
            body = "3#X1;0;0;" + dailyReports.size();
        } else {
            throw new Refused(BAD_PARAMETER);
        }
        byte[] b = body.getBytes(StandardCharsets.US_ASCII);
        return body + checksum(b, b.length);
    }

    void setRates(Fields f) throws Refused {
        List<String> ids = new ArrayList<>();
        while (f.more() && f.s.indexOf('\r', f.i) >= 0 && (f.s.indexOf('/', f.i) < 0 || f.s.indexOf('\r', f.i) < f.s.indexOf('/', f.i))) {
            ids.add(f.str());
        }
        Map<Character, BigDecimal> set = new TreeMap<>();
        for (char l : LETTERS.toCharArray()) {
            BigDecimal r = f.dec();
            if (r.compareTo(new BigDecimal("98.99")) == 0) {
                r = EXEMPT;
            } else if (r.compareTo(new BigDecimal("99.99")) == 0) {
                r = UNUSED;
            } else if (r.signum() < 0 || r.compareTo(HUNDRED) > 0) {
                throw new Refused(BAD_PARAMETER);
            }
            set.put(l, r);
        }
        if (open) {
            throw new Refused(BAD_PARAMETER);
        }
        rates.putAll(set);
        out.println("---------- VAT RATES " + (ids.isEmpty() ? "" : String.join(" ", ids)));
        rates.forEach((l, r) -> out.println("  " + l + " " + (r.equals(EXEMPT) ? "exempt" : r.equals(UNUSED) ? "unused" : r.toPlainString() + "%")));
    }

    void printTotals(String title, Map<Character, BigDecimal> totals) {
        out.println(title);
        totals.forEach((l, v) -> out.printf("  %c %s%n", l, amount(v)));
        out.println("  total " + amount(sum(totals)));
    }

    void dailyReport(String[] p, Fields f) throws Refused {
        if (p.length != 4) {
            throw new Refused(BAD_PARAMETER);
        }
        LocalDate date;
        try {
            date = LocalDate.of(2000 + integer(p[1]), integer(p[2]), integer(p[3]));
        } catch (java.time.DateTimeException e) {
            throw new Refused(BAD_PARAMETER);
        }
        String ids = f.ids();
        if (open) {
            throw new Refused(BAD_PARAMETER);
        }
        DailyReport r = new DailyReport(dailyReports.size() + 1, date, new TreeMap<>(day), receiptsToday);
        dailyReports.add(r);
        printTotals("========== DAILY REPORT No " + r.number() + " " + date + ids, day);
        out.println("  receipts " + receiptsToday + ", cash in drawer " + amount(cash));
        out.println("========== END OF DOCUMENT =========");
        day.replaceAll((k, v) -> BigDecimal.ZERO);
        receiptsToday = 0;
    }

    void periodicReport(String[] p, Fields f) throws Refused {
        List<DailyReport> chosen = new ArrayList<>();
        String title;
        boolean today = false;
        if (p.length == 1 && integer(p[0]) == 16) {
            int from = integer(f.num()), to = integer(f.num());
            title = "numbers " + from + "-" + to;
            dailyReports.stream().filter(r -> r.number() >= from && r.number() <= to).forEach(chosen::add);
        } else if (p.length == 7) {
            LocalDate from, to;
            try {
                from = LocalDate.of(2000 + integer(p[0]), integer(p[1]), integer(p[2]));
                to = LocalDate.of(2000 + integer(p[3]), integer(p[4]), integer(p[5]));
            } catch (java.time.DateTimeException e) {
                throw new Refused(BAD_PARAMETER);
            }
            title = from + " - " + to;
            dailyReports.stream().filter(r -> !r.date().isBefore(from) && !r.date().isAfter(to)).forEach(chosen::add);
            LocalDate d = now().toLocalDate();
            today = !d.isBefore(from) && !d.isAfter(to);
        } else {
            throw new Refused(BAD_PARAMETER);
        }
        String ids = f.ids();
        Map<Character, BigDecimal> totals = totals();
        out.println("========== PERIODIC REPORT " + title + ids);
        for (DailyReport r : chosen) {
            out.println("  daily report No " + r.number() + " " + r.date() + " total " + amount(sum(r.totals())) + ", receipts " + r.receipts());
            add(totals, r.totals());
        }
        if (today) {
            out.println("  current day total " + amount(sum(day)) + ", receipts " + receiptsToday);
            add(totals, day);
        }
        printTotals("  totals:", totals);
        out.println("========== END OF DOCUMENT =========");
    }

    void shiftReport(String[] p, Fields f) throws Refused {
        if (p.length != 1) {
            throw new Refused(BAD_PARAMETER);
        }
        boolean reset = integer(p[0]) == 0;
        String name = f.str();
        String ids = f.ids();
        printTotals("========== SHIFT REPORT " + name + ids, shift);
        if (reset) {
            shift.replaceAll((k, v) -> BigDecimal.ZERO);
            out.println("  shift totals reset");
        }
        out.println("========== END OF DOCUMENT =========");
    }

    // ---- the byte stream -------------------------------------------------------------------

    /** Feeds the bytes a client sends, frame by frame; answers through reply. */
    final class Session {
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame, escape, afterEsc;

        void feed(int b, OutputStream reply) throws IOException {
            if (inFrame) {
                if (escape) {
                    escape = false;
                    if (b == '\\') {
                        inFrame = false;
                        frame(frame.toByteArray(), reply);
                        return;
                    }
                    frame.write(ESC);
                }
                if (b == ESC) {
                    escape = true;
                } else {
                    frame.write(b);
                }
                return;
            }
            if (afterEsc) {
                afterEsc = false;
                if (b == 'P') {
                    inFrame = true;
                    frame.reset();
                }
                return;
            }
            switch (b) {
                case ESC -> afterEsc = true;
                case ENQ -> {
                    reply.write(enq());
                    reply.flush();
                }
                case DLE -> {
                    reply.write(dle());
                    reply.flush();
                }
                case BEL -> out.println("[beep]");
                case CAN -> cancel("CAN");
                default -> {
                }
            }
        }

        void frame(byte[] b, OutputStream reply) throws IOException {
            if (b.length < 2 || !checksum(b, b.length - 2).equals(new String(b, b.length - 2, 2, StandardCharsets.US_ASCII))) {
                synchronized (HDePrinterStub.this) {
                    lastError = BAD_PARAMETER;
                }
                out.println("[refused packet with a wrong checksum]");
                return;
            }
            String answer = command(fromMazovia(b, b.length - 2));
            if (answer != null) {
                reply.write(new byte[]{ESC, 'P'});
                reply.write(answer.getBytes(StandardCharsets.US_ASCII));
                reply.write(new byte[]{ESC, '\\'});
                reply.flush();
            }
        }
    }

    void serveTcp(int port) throws IOException {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            out.println("[HDe printer stand-in listening on tcp port " + port + "]");
            for (;;) {
                try (Socket s = server.accept()) {
                    Session session = new Session();
                    InputStream in = s.getInputStream();
                    OutputStream o = s.getOutputStream();
                    int b;
                    while ((b = in.read()) >= 0) {
                        session.feed(b, o);
                    }
                } catch (IOException e) {
                    out.println("[client dropped: " + e.getMessage() + "]");
                }
            }
        }
    }

    void serveUdp(int port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            out.println("[HDe printer stand-in listening on udp port " + port + "]");
            Session session = new Session();
            byte[] buf = new byte[65536];
            for (;;) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                SocketAddress client = in.getSocketAddress();
                OutputStream o = new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        socket.send(new DatagramPacket(new byte[]{(byte) b}, 1, client));
                    }
                };
                for (int i = 0; i < in.getLength(); i++) {
                    session.feed(buf[i] & 0xFF, o);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 || !(args[0].equals("tcp") || args[0].equals("udp"))) {
            System.err.println("usage: java stubs/HDePrinterStub.java tcp|udp <port>");
            System.exit(2);
        }
        HDePrinterStub printer = new HDePrinterStub();
        Thread sensors = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    printer.sensor(line);
                }
            } catch (IOException e) {
                // standard input closed: the sensors stay as they are
            }
        });
        sensors.setDaemon(true);
        sensors.start();
        int port = Integer.parseInt(args[1]);
        if (args[0].equals("tcp")) {
            printer.serveTcp(port);
        } else {
            printer.serveUdp(port);
        }
    }
}
