/*
 * Drives a fiscal printer through one sales receipt or invoice over the legacy text protocol. Each
 * operation builds a packet with LegacyPacketBuilder, sends it through the inherited protocol and
 * in most cases checks the printer's error state right after. Receipt state lives in instance
 * fields that beginReceipt or beginInvoice reset, so one of them must come first. isInvoice then
 * decides the item packet layout and which closing call, endReceipt or endInvoice, is accepted.
 * Sale items are held back one step in a stack so adjustments can still change the last item,
 * while payment amounts and package totals are accumulated and sent together by endReceipt.
 */
package pl.aldelin.javapos.service.impl.printer;

import static jpos.FiscalPrinterConst.*;
import static pl.aldelin.javapos.utils.FiscalDeviceException.Error.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import pl.aldelin.javapos.Consts.FiscalPrinter.PaymentType;
import pl.aldelin.javapos.Consts.Rounding;
import pl.aldelin.javapos.data.POSAndClerkId;
import pl.aldelin.javapos.data.POSReport;
import pl.aldelin.javapos.data.ReceiptItem;
import pl.aldelin.javapos.data.TaxRate;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.i18n.I18n;
import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;
import pl.aldelin.javapos.utils.printer.LegacyPacketParser;

/**
 * Service class to manage receipts with legacy protocol
 */
public class LegacyReceiptService extends LegacyServiceBase {
    /*
        Structures
     */

    private class DepositInfo {
        /**
         * Running quantity and value for one package id, summed by packageSale or packageReturn
         * and written out by endReceipt.
         */
        public BigDecimal count = BigDecimal.ZERO;
        public BigDecimal value = BigDecimal.ZERO;
    }

    /*
        Receipt data
     */
    HashMap<Integer, BigDecimal> payments = new HashMap<>();
    /**
     * Keyed by payment type like payments; holds the last non-null description given to total for
     * that type, and endReceipt reads it for non-cash types only.
     */
    HashMap<Integer, String> paymentDescr = new HashMap<>();

    /**
     * Lines already prefixed and cut to 40 characters by formatMessage; printFooterMessages sends
     * them in insertion order after the receipt is closed.
     */
    ArrayList<String> footerMessages = new ArrayList<>();
    /**
     * Keyed by the package id parsed from the item name after the # marker, so repeated sales of
     * one package collapse into one entry.
     */
    HashMap<Integer, DepositInfo> packageSales = new HashMap<>();
    HashMap<Integer, DepositInfo> packageReturns = new HashMap<>();
    List<String> messages = new ArrayList<>();
    /**
     * Empty right after a flush; otherwise holds the last sold item with any adjusted copies
     * stacked on top of it, and only the top entry ever reaches the printer.
     */
    Stack<ReceiptItem> itemBuffer = new Stack<>();
    /**
     * One-based position of the buffered item, sent as the line number when the item is flushed.
     */
    int itemCounter;
    /**
     * Limit checked by addMessage; with the default of 5 the sixth call fails.
     */
    int maxMessages = 5;
    /**
     * Overwritten, not summed, by total and totalEur; endReceipt and endInvoice send it rounded to
     * the amount scale.
     */
    BigDecimal total;
    BigDecimal subtotal;

    /**
     * Chooses the invoice item layout in itemToPacket and lets only endInvoice, not endReceipt,
     * close the document.
     */
    boolean isInvoice = false;

    /**
     * Begins new sales receipt
     *
     * @throws FiscalDeviceException
     */
    public void beginReceipt() throws FiscalDeviceException {
        // Everything collected for the previous document is dropped before the printer is asked to
        // open a new one.
        payments.clear();
        paymentDescr.clear();
        messages.clear();
        footerMessages.clear();
        packageSales.clear();
        packageReturns.clear();
        itemCounter = 0;
        total = subtotal = BigDecimal.ZERO;
        isInvoice = false;

        LegacyPacketBuilder builder = new LegacyPacketBuilder();

        // The opening packet carries a single value 0 with the $h command type.
        builder.begin().add("", 0).addType("$h").end();
        String request = builder.toString();

        getProtocol().sendPacket(request);

        // Printer errors surface as exceptions here, after the local state has already been reset.
        getProtocol().checkError();
    }

    /**
     * Begins new invoice
     *
     * @param header
     * @throws FiscalDeviceException
     */
    public void beginInvoice(String header) throws FiscalDeviceException {
        payments.clear();
        paymentDescr.clear();
        messages.clear();
        footerMessages.clear();
        packageSales.clear();
        packageReturns.clear();
        itemCounter = 0;
        total = subtotal = BigDecimal.ZERO;
        // The flag stays false until the printer accepts the header, so a failed send or error
        // check leaves endInvoice refusing to run.
        isInvoice = false;

        // Pattern.quote is needed because a bare | is regex alternation, and splitting on it would
        // break the header into single characters.
        String fields[] = header.split(Pattern.quote("|"));

        // The first three fields are mandatory; any fields after them are optional extra lines.
        if (fields.length < 3) {
            throw new FiscalDeviceException(BAD_PARAMETER, I18n.tr("strIncompleteInvoiceHeader"));
        }

        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        // The second value is the number of extra lines: for header A|B|C|D|E it is 2.
        builder.begin()
                .add("", 0).fieldSeparator()
                .add("", fields.length - 3).fieldSeparator()
                .add("", 1).fieldSeparator()
                .add("", 2).fieldSeparator()
                .add("", 0).fieldSeparator()
                .add("", "").fieldSeparator()
                .add("", 0).fieldSeparator()
                .add("", "").fieldSeparator()
                .add("", "").fieldSeparator()
                .add("", 1).fieldSeparator()
                .add("", 0).
                addType("$h")
                .add("", fields[0]).stringSeparator();

        // Extra fields follow directly after the first field; for A|B|C|D|E the strings go out as
        // A, D, E, B, five empty strings, then C.
        for (int idx = 3; idx < fields.length; ++idx) {
            builder.add("", fields[idx]).stringSeparator();
        }
        builder.add("", fields[1]).stringSeparator()
                .add("", "").stringSeparator()
                .add("", "").stringSeparator()
                .add("", "").stringSeparator()
                .add("", "").stringSeparator()
                .add("", "").stringSeparator()
                .add("", fields[2]).stringSeparator()
                .end();
        String request = builder.toString();

        getProtocol().sendPacket(request);
        getProtocol().checkError();
        // Set last so it is only true once the printer has accepted the invoice header.
        isInvoice = true;
    }

    /**
     * An index past the end of the stored lines yields an empty string instead of an exception.
     */
    private String getMessage(int idx) {
        if (messages.size() > idx) {
            return messages.get(idx);
        } else {
            return "";
        }
    }

    /**
     * Types without a stored description give an empty string, so endReceipt always has a value to
     * send.
     */
    private String getPaymentDescr(int idx) {
        if (paymentDescr.containsKey(idx)) {
            return paymentDescr.get(idx);
        } else {
            return "";
        }
    }

    /**
     * stripTrailingZeros can turn 10.00 into 1E+1, which is why callers render the result with
     * toPlainString; unpaid types give zero.
     */
    private BigDecimal getPaymentVal(int idx) {
        if (payments.containsKey(idx)) {
            return payments.get(idx).setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Ends invoice
     *
     * @throws FiscalDeviceException
     */
    public void endInvoice() throws FiscalDeviceException {
        LegacyPacketBuilder builder = new LegacyPacketBuilder();

        // Only a document opened by a successful beginInvoice can be closed here.
        if (!isInvoice) {
            throw new FiscalDeviceException(BAD_PARAMETER, I18n.tr("strNotInvoice"));
        }

        // The same rounded total is written into two value slots of the $e packet.
        builder.begin().
                add("", 1).fieldSeparator().
                add("", 0).fieldSeparator().
                add("", 0).fieldSeparator().
                add("", 0).fieldSeparator().
                add("", 0).fieldSeparator().
                add("", 1).fieldSeparator().
                add("", 0).fieldSeparator().
                add("", 1).fieldSeparator().
                add("", 1).fieldSeparator().addType("$e")
                .add("", "").stringSeparator()
                .add("", "").stringSeparator()
                .add("", "").stringSeparator()
                .add("", "").stringSeparator()
                .add("", total.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()).valueSeparator()
                .add("", total.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()).valueSeparator()
                .add("", 0).valueSeparator();
        builder.end();

        String request = builder.toString();

        getProtocol().sendPacket(request);
        getProtocol().checkError();
    }

    /**
     * Registers a payment of the given type and stores the receipt total
     *
     * @param total   total amount since receipt started
     * @param payment payment amount, added to earlier payments of the same type
     * @param type    payment type
     * @param descr   payment description, kept when not null
     * @throws FiscalDeviceException
     */
    public void total(BigDecimal total, BigDecimal payment, int type, String descr) throws FiscalDeviceException {
        // Amounts for one type accumulate: cash 10 followed by cash 5 stores 15 under the cash
        // type.
        if (this.payments.containsKey(type)) {
            payment = payment.add(this.payments.get(type));
        }
        this.payments.put(type, payment);
        if (descr != null) {
            this.paymentDescr.put(type, descr);
        }
        // The caller's running total replaces the stored one each time.
        this.total = total;
    }

    /**
     * Sends a foreign currency payment; a negative payment is sent as change
     *
     * @param total   total amount since receipt started
     * @param payment payment amount
     * @param type    payment type
     * @param data    currency data, index 1 is the currency name and index 2 the exchange rate
     * @throws FiscalDeviceException
     */
    public void totalEur(BigDecimal total, BigDecimal payment, int type, String data[]) throws FiscalDeviceException {
        // Index 0 of data is never read, but three entries are required so indexes 1 and 2 exist.
        if (data.length < 3) {
            throw new FiscalDeviceException(BAD_PARAMETER);
        }
        String currName = null;
        BigDecimal xchgRate = BigDecimal.ZERO;

        // The sign only selects the change flag; the amount itself is sent as an absolute value.
        boolean change = payment.compareTo(BigDecimal.ZERO) < 0;
        payment = payment.abs();

        try {
            currName = data[1];
            // A non-numeric rate, or any other failure while reading the data, is reported as a
            // bad parameter.
            xchgRate = jposValueToValue(Integer.parseInt(data[2]));
        } catch (Exception e) {
            throw new FiscalDeviceException(BAD_PARAMETER);
        }

        // The buffered last item goes to the printer before the payment, as subtotal sends it on
        // the PLN path.
        flushItemBuffer();
        this.total = total; //Total since beginFiscalReceipt
        // The sent amount is payment times rate: a payment of -20 at rate 4.5 becomes change with
        // an amount of 90.
        BigDecimal currAmt = payment.multiply(xchgRate);
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        // Unlike total, nothing is recorded in payments, so this tender is not listed again by
        // endReceipt. The rate is scaled by 10^4 before sending, so 4.5 goes out as 45000.
        builder.begin().add("", 0).fieldSeparator().add("", PaymentType.CURRENCY).fieldSeparator().add("", 0).fieldSeparator().add("", 0).fieldSeparator().add("", change ? 1 : 0).fieldSeparator().add("", 0).addType("$b")
                .add("", currAmt.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()).valueSeparator()
                .add("", currName).stringSeparator()
                .add("", xchgRate.scaleByPowerOfTen(4).stripTrailingZeros().toPlainString()).stringSeparator()
                .add("", payment.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()).valueSeparator()
                .end();
        String request = builder.toString();

        getProtocol().sendPacket(request);
        getProtocol().checkError();
    }

    /**
     * Cancels current transaction and drops buffered items.
     *
     * @param posAndClerkId
     * @throws FiscalDeviceException
     */
    public void cancelReceipt(POSAndClerkId posAndClerkId) throws FiscalDeviceException {
        // Clearing first means a cancelled item can never be flushed into a later receipt.
        itemBuffer.clear();
        LegacyPacketBuilder builder = new LegacyPacketBuilder();

        builder.begin().add("", 0).addType("$e");
        // posAndClerkId appends its own fields to the $e packet before it is ended.
        posAndClerkId.addToPacket(builder);
        builder.end();

        String request = builder.toString();
        getProtocol().sendPacket(request);
        // The counter restarts so the next receipt numbers its lines from 1 again.
        itemCounter = 0;
    }

    private String itemToPacket(ReceiptItem item, int counter) {
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        // Quantity and unit are joined with nothing between them: quantity 2.5 and unit kg give
        // 2.5kg.
        String qtyunit = item.getQuantity().toPlainString() + "" + item.getUnit();
        // Receipt lines carry the counter, discount type, discount value and an optional discount
        // name; invoice lines carry only the counter, name, quantity, tax id, price and value.
        if (!isInvoice) {
            builder.begin()
                    .add("", counter).fieldSeparator()
                    .add("", item.getDiscountType()).fieldSeparator()
                    .add("", 0)
                    .addType("$l").add("", (item.getItemName() == null) ? "" : item.getItemName(), 40).stringSeparator()
                    .add("", qtyunit, 16).stringSeparator()
                    .add("", String.valueOf(item.getTaxId())).valueSeparator()
                    .add("", item.getPrice().toPlainString()).valueSeparator()
                    .add("", item.getValue().toPlainString()).valueSeparator()
                    .add("", item.getDiscount()).valueSeparator();
            // The discount name string is added only when one is set, so the packet length varies.
            if (item.getDiscountName() != null) {
                builder.add("", item.getDiscountName(), 16).stringSeparator();
            }
        } else {
            // Invoice lines use the same $l type but drop the discount type and discount fields.
            builder.begin()
                    .add("", counter).
                    addType("$l").add("", (item.getItemName() == null) ? "" : item.getItemName(), 40).stringSeparator()
                    .add("", qtyunit, 16).stringSeparator()
                    .add("", String.valueOf(item.getTaxId())).valueSeparator()
                    .add("", item.getPrice().toPlainString()).valueSeparator()
                    .add("", item.getValue().toPlainString()).valueSeparator();

        }
        return builder.end().toString();
    }

    /**
     * Forces flush of item buffer
     *
     * @throws FiscalDeviceException
     */
    public void flushItemBuffer() throws FiscalDeviceException {
        // Only the top of the stack, meaning the latest adjusted copy, is sent, numbered with the
        // current itemCounter.
        if (itemBuffer.size() > 0) {
            ReceiptItem item = itemBuffer.pop();
            String request = itemToPacket(item, itemCounter);
            // Clearing also discards the original item and earlier adjustments beneath the top, so
            // at most one line reaches the printer per buffered item.
            itemBuffer.clear();
            getProtocol().sendPacket(request);
            getProtocol().checkError();
        }
    }

    /**
     * Adds fiscal receipt item. The item is placed in buffer and sent to the printer
     * with the next buffer flush, so adjustments can still be applied to it
     *
     * @param item
     * @throws FiscalDeviceException
     */
    public void additem(ReceiptItem item) throws FiscalDeviceException {
        flushItemBuffer();
        try {
            // A clone is stored so that later changes to the caller's object do not alter the
            // buffered line.
            itemBuffer.push(item.clone());
        } catch (CloneNotSupportedException ex) {
            Logger.getLogger(LegacyReceiptService.class.getName()).log(Level.SEVERE, null, ex);
        }
        itemCounter++;
    }

    /**
     * Voids item
     *
     * @param item
     * @throws FiscalDeviceException
     */
    public void voidItem(ReceiptItem item) throws FiscalDeviceException {
        flushItemBuffer();
        // The void line is sent with counter 0, after any pending sale has been flushed so the
        // printer already knows that line.
        String request = itemToPacket(item, 0);

        getProtocol().sendPacket(request);
        getProtocol().checkError();
        // The counter is decremented but never goes below zero.
        itemCounter = (itemCounter > 0) ? itemCounter - 1 : 0;
    }

    /**
     * Sets discount for last sale receipt line item
     *
     * @param item
     * @throws FiscalDeviceException
     */
    public void adjustItem(ReceiptItem item) throws FiscalDeviceException {

        // Adjustments only reach an item still held in the buffer, meaning the last one added and
        // not yet flushed.
        if (itemBuffer.size() == 0) {
            throw new FiscalDeviceException(BAD_PARAMETER, "No receipt item to apply adjustment");
        }
        ReceiptItem oldItem;
        try {
            oldItem = itemBuffer.peek().clone(); //need a copy, otherwise old item has new name or value
        } catch (CloneNotSupportedException ex) {
            Logger.getLogger(LegacyReceiptService.class.getName()).log(Level.SEVERE, null, ex);
            throw new FiscalDeviceException(UNKNOWN);
        }
        // Only the discount type, discount and optionally the name are taken from the adjustment;
        // price, quantity and value stay those of the buffered item.
        oldItem.setDiscountType(item.getDiscountType());

        //always use positive discount value, the discount type tells
        //discount from surcharge
        oldItem.setDiscount(item.getDiscount().abs());  //set discount, once again

        // Only apply the new name if non-null.
        if (item.getItemName() != null) {
            oldItem.setItemName(item.getItemName());
        }

        // The adjusted copy goes on top and the previous version stays underneath. After adjusting
        // twice the stack holds the original, the first copy and the second copy.
        itemBuffer.push(oldItem);
    }

    /**
     * Voids adjustment for last sale receipt line item
     *
     * @param item
     * @throws FiscalDeviceException
     */
    public void voidAdjustItem(ReceiptItem item) throws FiscalDeviceException {
        // At least two entries are needed, the original and one adjustment; popping restores the
        // previous version as the line to be sent.
        if (itemBuffer.size() < 2) {
            throw new FiscalDeviceException(BAD_PARAMETER, "No receipt item to void adjustment");
        }
        itemBuffer.pop();
    }

    /**
     * Adds additional text lines to be printed on the receipt after all tender lines
     * are printed.
     *
     * @param messageType
     * @param message
     * @throws FiscalDeviceException
     */
    public void addFooterMessage(int messageType, String message) throws FiscalDeviceException {
        // An unknown message type fails here, so only formatted lines are ever stored.
        footerMessages.add(Converters.MessageType.formatMessage(messageType, message, 40));
    }


    /**
     * Stores an additional text line; fails when the maximum number of lines is reached.
     * @param message
     * @throws FiscalDeviceException
     */
    public void addMessage(String message) throws FiscalDeviceException {
        // The check compares for equality with the limit: with a limit of 5 the fifth message is
        // stored and the sixth is rejected.
        if (messages.size() == getMaxMessages()) {
            throw new FiscalDeviceException(TOO_MANY_MESSAGES);
        }
        messages.add(message);
    }

    /**
     * Get subtotal.
     * @return subtotal
     */
    public BigDecimal getSubtotal() {
        return subtotal;
    }

    /**
     * Tell the fiscal printer the receipt subtotal.
     * @param subtotal
     * @throws FiscalDeviceException
     */
    public void subtotal(BigDecimal subtotal) throws FiscalDeviceException {
        // Only the buffered item is sent to the printer; the subtotal value itself is just stored
        // for getSubtotal.
        flushItemBuffer();

        this.subtotal = subtotal;
    }

    /**
     * Gets maximum number of additional text lines that can be printed before or after any text line item.
     *
     * @return
     */
    public int getMaxMessages() {
        return maxMessages;
    }

    /**
     * Sets maximum number of additional text lines that can be printed before or after any text line item.
     *
     * @param maxMessages
     */
    public void setMaxMessages(int maxMessages) {
        this.maxMessages = maxMessages;
    }

    public interface Converters {

        /**
         * Turns a JavaPOS message type number into a localized label that is put in front of
         * footer text.
         */
        class MessageType {

            // Message types according to JavaPos Service definition
            private static final int JPOS_CODES[] = {
                    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
                    14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
                    28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
                    42, 43, 44, 45, 46, 47, 48, 49, 50
            };
            /**
             * Filled lazily on first lookup and shared by all service instances.
             */
            private static HashMap<Integer, String> msgs = new HashMap<>();

            /**
             * Synchronized so concurrent first lookups do not fill the shared map at the same
             * time.
             */
            private synchronized static void initializeMessages() {
                msgs.put(1, I18n.tr("FPTR_MT_ADVANCE"));
                msgs.put(2, I18n.tr("FPTR_MT_ADVANCE_PAID"));
                msgs.put(3, I18n.tr("FPTR_MT_AMOUNT_TO_BE_PAID"));
                msgs.put(4, I18n.tr("FPTR_MT_AMOUNT_TO_BE_PAID_BACK"));
                msgs.put(5, I18n.tr("FPTR_MT_CARD"));
                msgs.put(6, I18n.tr("FPTR_MT_CARD_NUMBER"));
                msgs.put(7, I18n.tr("FPTR_MT_CARD_TYPE"));
                msgs.put(8, I18n.tr("FPTR_MT_CASH"));
                msgs.put(9, I18n.tr("FPTR_MT_CASHIER"));
                msgs.put(10, I18n.tr("FPTR_MT_CASH_REGISTER_NUMBER"));
                msgs.put(11, I18n.tr("FPTR_MT_CHANGE"));
                msgs.put(12, I18n.tr("FPTR_MT_CHEQUE"));
                msgs.put(13, I18n.tr("FPTR_MT_CLIENT_NUMBER"));
                msgs.put(14, I18n.tr("FPTR_MT_CLIENT_SIGNATURE"));
                msgs.put(15, I18n.tr("FPTR_MT_COUNTER_STATE"));
                msgs.put(16, I18n.tr("FPTR_MT_CREDIT_CARD"));
                msgs.put(17, I18n.tr("FPTR_MT_CURRENCY"));
                msgs.put(18, I18n.tr("FPTR_MT_CURRENCY_VALUE"));
                msgs.put(19, I18n.tr("FPTR_MT_DEPOSIT"));
                msgs.put(20, I18n.tr("FPTR_MT_DEPOSIT_RETURNED"));
                msgs.put(21, I18n.tr("FPTR_MT_DOT_LINE"));
                msgs.put(22, I18n.tr("FPTR_MT_DRIVER_NUMB"));
                msgs.put(23, I18n.tr("FPTR_MT_EMPTY_LINE"));
                msgs.put(24, I18n.tr("FPTR_MT_FREE_TEXT"));
                msgs.put(25, I18n.tr("FPTR_MT_FREE_TEXT_WITH_DAY_LIMIT"));
                msgs.put(26, I18n.tr("FPTR_MT_GIVEN_DISCOUNT"));
                msgs.put(27, I18n.tr("FPTR_MT_LOCAL_CREDIT"));
                msgs.put(28, I18n.tr("FPTR_MT_MILEAGE_KM"));
                msgs.put(29, I18n.tr("FPTR_MT_NOTE"));
                msgs.put(30, I18n.tr("FPTR_MT_PAID"));
                msgs.put(31, I18n.tr("FPTR_MT_PAY_IN"));
                msgs.put(32, I18n.tr("FPTR_MT_POINT_GRANTED"));
                msgs.put(33, I18n.tr("FPTR_MT_POINTS_BONUS"));
                msgs.put(34, I18n.tr("FPTR_MT_POINTS_RECEIPT"));
                msgs.put(35, I18n.tr("FPTR_MT_POINTS_TOTAL"));
                msgs.put(36, I18n.tr("FPTR_MT_PROFITED"));
                msgs.put(37, I18n.tr("FPTR_MT_RATE"));
                msgs.put(38, I18n.tr("FPTR_MT_REGISTER_NUMB"));
                msgs.put(39, I18n.tr("FPTR_MT_SHIFT_NUMBER"));
                msgs.put(40, I18n.tr("FPTR_MT_STATE_OF_AN_ACCOUNT"));
                msgs.put(41, I18n.tr("FPTR_MT_SUBSCRIPTION"));
                msgs.put(42, I18n.tr("FPTR_MT_TABLE"));
                msgs.put(43, I18n.tr("FPTR_MT_THANK_YOU_FOR_LOYALTY"));
                msgs.put(44, I18n.tr("FPTR_MT_TRANSACTION_NUMB"));
                msgs.put(45, I18n.tr("FPTR_MT_VALID_TO"));
                msgs.put(46, I18n.tr("FPTR_MT_VOUCHER"));
                msgs.put(47, I18n.tr("FPTR_MT_VOUCHER_PAID"));
                msgs.put(48, I18n.tr("FPTR_MT_VOUCHER_VALUE"));
                msgs.put(49, I18n.tr("FPTR_MT_WITH_DISCOUNT"));
                msgs.put(50, I18n.tr("FPTR_MT_WITHOUT_UPLIFT"));
            }

            /**
             * An id outside 1 to 50 returns null, which formatMessage turns into an exception.
             */
            private static String getMessage(int message) {
                if (msgs.isEmpty()) {
                    initializeMessages();
                }
                return msgs.get(message);
            }

            public static String formatMessage(int id, String msg, int msgLen) throws FiscalDeviceException {
                String m = getMessage(id);
                // A message type without a label fails with code 4. Otherwise the label is put in
                // front of the text, and the line is cut to msgLen characters.
                if (m == null) {
                    throw new FiscalDeviceException(BAD_PARAMETER);
                }
                String out = m + msg;
                // A 10-character label with a 35-character message gives 45 characters, which is
                // cut to the first 40.
                return out.length() > msgLen ? out.substring(0, msgLen) : out;
            }
        }

        /**
         * Maps JavaPOS item adjustment types to ReceiptItem discount type codes, with 0 meaning no
         * adjustment.
         */
        class AdjustmentType {
            /**
             * JavaPOS codes 5 and 6 map to the same device codes as 1 and 3.
             */
            private static final Map<Integer, Integer> M_JPOS_ADJUSTMENT_TYPES = new HashMap<Integer, Integer>() {{
                put(0, ReceiptItem.DiscountType.NONE);
                put(FPTR_AT_AMOUNT_DISCOUNT, ReceiptItem.DiscountType.DISCOUNT_AMOUNT);
                put(FPTR_AT_AMOUNT_SURCHARGE, ReceiptItem.DiscountType.MARKUP_AMOUNT);
                put(FPTR_AT_PERCENTAGE_DISCOUNT, ReceiptItem.DiscountType.DISCOUNT_PERCENT);
                put(FPTR_AT_PERCENTAGE_SURCHARGE, ReceiptItem.DiscountType.MARKUP_PERCENT);
                put(FPTR_AT_COUPON_AMOUNT_DISCOUNT, ReceiptItem.DiscountType.DISCOUNT_AMOUNT);
                put(FPTR_AT_COUPON_PERCENTAGE_DISCOUNT, ReceiptItem.DiscountType.DISCOUNT_PERCENT);
            }};

            /**
             * Any code not in the map, such as 7, throws; codes 1 to 6 and 0 return their mapped
             * discount type.
             */
            public int fromJavaPos(int jpcode) throws FiscalDeviceException {
                int result = -1;

                // A code missing from the map leaves -1 and fails with code 4.
                if (M_JPOS_ADJUSTMENT_TYPES.containsKey(jpcode)) {
                    result = M_JPOS_ADJUSTMENT_TYPES.get(jpcode);
                }

                if (result < 0) {
                    throw new FiscalDeviceException(BAD_PARAMETER);
                }
                return result;
            }
        }

        /**
         * Maps JavaPOS tax group adjustment types to device codes by swapping pairs: 1 becomes 3,
         * 2 becomes 4, 3 becomes 1, 4 becomes 2, and 0 stays 0.
         */
        class TaxGroupAdjustmentType {
            private static final Map<Integer, Integer> M_JPOS_ADJUSTMENT_TYPES = new HashMap<Integer, Integer>() {{
                put(0, 0);
                put(1, 3);
                put(2, 4);
                put(3, 1);
                put(4, 2);
            }};

            /**
             * Codes other than 0 to 4 throw a bad parameter exception.
             */
            public int fromJavaPos(int jpcode) throws FiscalDeviceException {
                int result = -1;

                // A code missing from the map leaves -1 and fails with code 4.
                if (M_JPOS_ADJUSTMENT_TYPES.containsKey(jpcode)) {
                    result = M_JPOS_ADJUSTMENT_TYPES.get(jpcode);
                }

                if (result < 0) {
                    throw new FiscalDeviceException(BAD_PARAMETER);
                }
                return result;
            }
        }
    }

    /**
     * Checks whether the printer accepts the item name with its tax rate
     * @param item
     * @param posAndClerkId
     * @throws FiscalDeviceException
     */
    public void verifyItem(ReceiptItem item, POSAndClerkId posAndClerkId) throws FiscalDeviceException {
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        // The $g query carries the item name, or an empty string, and the tax id.
        builder.begin().addType("$g").add("", item.getItemName() == null ? "" : item.getItemName()).stringSeparator()
                .add("", String.valueOf(item.getTaxId())).valueSeparator().end();
        getProtocol().sendPacket(builder.toString());
        // Unlike the other commands, this one reads the printer's reply and parses it against the
        // 1$G layout.
        String response = getProtocol().receivePacket(true);
        LegacyPacketParser parser = new LegacyPacketParser("1$G");
        parser.parse(response);
        // Any value other than 0 under key 1 is reported as RECORD_EXISTS; a non-numeric value
        // makes parseInt throw NumberFormatException.
        int r = Integer.parseInt(parser.getValues().get("1"));
        if (r != 0) {
            throw new FiscalDeviceException(RECORD_EXISTS);
        }
    }

    /**
     * Ends sales receipt with payments and packages, then prints footer messages
     *
     * @throws FiscalDeviceException
     */
    public void endReceipt() throws FiscalDeviceException {
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        builder.begin();

        // Invoices must be closed with endInvoice; this check runs before anything is sent.
        if (isInvoice) {
            throw new FiscalDeviceException(BAD_PARAMETER, I18n.tr("strNotReceipt"));
        }
        // Counts in the header must match the lists that follow. Payments of cash 50, type 2 and
        // type 3 give 2 non-cash methods and a cash flag of 1.
        builder.add("", 0).fieldSeparator().
                add("", 3).fieldSeparator().
                add("", 0).fieldSeparator().add("", 0).fieldSeparator().
                add("", 0).fieldSeparator().
                add("", packageSales.size()).fieldSeparator().//number of packages bought
                add("", packageReturns.size()).fieldSeparator().//number of packages returned
                add("", 0).fieldSeparator().
                add("", payments.size() - (payments.containsKey(PaymentType.CASH) ? 1 : 0)).fieldSeparator().//payment methods, except cash
                add("", 0).fieldSeparator().
                add("", payments.containsKey(PaymentType.CASH) ? 1 : 0).fieldSeparator();

        // The keySet is walked again for descriptions and values; since the map is not changed in
        // between, each walk yields the same order and the lists line up.
        for (int pt : payments.keySet()) {
            if (pt != PaymentType.CASH) {
                builder.add("", pt).fieldSeparator(); //payment types
            }
        }
        builder.addType("$y")
                .add("", "").stringSeparator()
                .add("", "").stringSeparator()
                .add("", "").stringSeparator();

        for (int pt : payments.keySet()) {
            if (pt != PaymentType.CASH) {
                builder.add("", getPaymentDescr(pt)).stringSeparator(); //payment description
            }
        }

        // All sold package ids go first, then their counts in the same entry order; returns follow
        // the same pattern.
        for (Map.Entry<Integer, DepositInfo> e : packageSales.entrySet()) {
            builder.add("", e.getKey());
            builder.stringSeparator();
        }
        for (Map.Entry<Integer, DepositInfo> e : packageSales.entrySet()) {
            builder.add("", e.getValue().count.toPlainString());
            builder.stringSeparator();
        }
        for (Map.Entry<Integer, DepositInfo> e : packageReturns.entrySet()) {
            builder.add("", e.getKey());
            builder.stringSeparator();
        }
        for (Map.Entry<Integer, DepositInfo> e : packageReturns.entrySet()) {
            builder.add("", e.getValue().count.toPlainString());
            builder.stringSeparator();
        }
        // Value section: total, two zeros, the cash amount (0 when there was no cash), then
        // non-cash amounts in key order.
        builder.add("", total.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()).valueSeparator().//total
                add("", 0).valueSeparator().
                add("", 0).valueSeparator().
                add("", getPaymentVal(PaymentType.CASH).toPlainString()).valueSeparator();//cash
        for (int pt : payments.keySet()) {
            if (pt != PaymentType.CASH) {
                builder.add("", getPaymentVal(pt).toPlainString()).valueSeparator(); //payment values
            }
        }

        // A zero slot separates payment values from the package values that follow.
        builder.add("", 0).valueSeparator();
        //sold packages
        for (Map.Entry<Integer, DepositInfo> e : packageSales.entrySet()) {
            builder.add("", e.getValue().value.toPlainString());
            builder.valueSeparator();
        }
        //returned packages
        for (Map.Entry<Integer, DepositInfo> e : packageReturns.entrySet()) {
            builder.add("", e.getValue().value.toPlainString());
            builder.valueSeparator();
        }
        builder.end();
        String request = builder.toString();

        getProtocol().sendPacket(request);
        getProtocol().checkError();
        // Footer lines are printed only after the printer has accepted the closing packet without
        // error.
        printFooterMessages();
    }

    /**
     * Each stored footer line is sent as its own $w free-text packet, followed by seven string
     * separators, and a single 28$z packet is sent after all of them.
     */
    private void printFooterMessages() throws FiscalDeviceException {
        for (String i : footerMessages) {
            LegacyPacketBuilder builder = new LegacyPacketBuilder();
            builder.begin();
            builder.add("", LegacyNonFiscalPrintoutService.FREE_TEXT_TYPE_ID).fieldSeparator().add("", 0).
                    addType("$w")
                    .add("", i).stringSeparator()
                    .stringSeparator()
                    .stringSeparator()
                    .stringSeparator()
                    .stringSeparator()
                    .stringSeparator()
                    .stringSeparator();
            builder.end();
            String request = builder.toString();
            getProtocol().sendPacket(request);
            getProtocol().checkError();
        }

        // Sent even when there are no footer lines, so every receipt closed by endReceipt ends
        // with this packet.
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        builder.begin().addType("28$z").end();

        String request = builder.toString();
        getProtocol().sendPacket(request);
        getProtocol().checkError();
    }

    private BigDecimal getTaxTotal(int taxIdx) throws FiscalDeviceException {
        // A report service sharing this connection reads the current transaction totalizers from
        // the printer.
        LegacyPOSReportService reportService = new LegacyPOSReportService();
        reportService.setProtocol(getProtocol());
        POSReport report = reportService.getReport(LegacyPOSReportService.Mode.TRANSACTION);
        // The one-based tax index is converted to a tax id, whose string form is the totalizer
        // key; a missing key fails as a bad parameter.
        String tr = String.valueOf(TaxRate.taxIndexToTaxId(taxIdx));

        if (!report.getTotalizers().keySet().contains(tr)) {
            throw new FiscalDeviceException(BAD_PARAMETER);
        }
        BigDecimal res = report.getTotalizers().get(tr);
        // The result is multiplied by 100, for example 12.34 becomes 1234, and adjustTaxGroup
        // shifts it back by two places.
        res = res.scaleByPowerOfTen(2);
        return res;
    }

    /**
     * Performs an adjustment to a specific tax group. This is normally used for Value Added Tax
     * implementations
     */
    public void adjustTaxGroup(int jposAdjType, String data, String descr) throws FiscalDeviceException {
        // data must hold exactly a tax index and an amount: 2,1.50 means tax index 2 and value
        // 1.50.
        String dataParts[] = data.split(",");
        if (dataParts.length != 2) {
            throw new FiscalDeviceException(BAD_PARAMETER);
        }
        int taxIdx = Integer.parseInt(dataParts[0]);
        int aType = new Converters.TaxGroupAdjustmentType().fromJavaPos(jposAdjType);
        // Asking the printer for the current tax total costs a report round trip before the
        // adjustment is sent.
        BigDecimal rateTotal = getTaxTotal(taxIdx); //in grosz
        rateTotal = rateTotal.movePointLeft(2);
        BigDecimal aValue = new BigDecimal(dataParts[1]);

        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        // The device expects the zero-based rate id, so tax index 2 goes out as 1.
        builder.begin().add("", taxIdx - 1).fieldSeparator(). //tax rate id
                add("", aType).fieldSeparator().//adj type
                addType("16$L")
                .add("", rateTotal.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()).valueSeparator() //total
                .add("", aValue.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()).valueSeparator() //value
                .add("", descr).stringSeparator()
                .end();

        String request = builder.toString();
        getProtocol().sendPacket(request);
        getProtocol().checkError();
    }

    /**
     * The item name must contain exactly one such marker followed by a numeric package id.
     */
    public static final String PACKAGE_NAME_MARKER = "#";

    /**
     * Treats receipt item as package sale. The package is identified by id provided in
     * item name after # marker
     * @param item
     * @throws FiscalDeviceException
     */
    public void packageSale(ReceiptItem item) throws FiscalDeviceException {
        // Bottle#12 splits into Bottle and 12, giving package id 12; a name without the marker
        // gives one part and is rejected.
        String nameParts[] = item.getItemName().split(PACKAGE_NAME_MARKER);
        int packageId = 0;
        if (nameParts.length != 2) {
            throw new FiscalDeviceException(BAD_PARAMETER);
        }
        try {
            packageId = Integer.parseInt(nameParts[1]);
        } catch (Exception e) {
            throw new FiscalDeviceException(BAD_PARAMETER);
        }

        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        builder.begin().
                addType("6$l")
                .add("", packageId).stringSeparator()
                .add("", item.getQuantity().toPlainString()).stringSeparator()
                .add("", "P").valueSeparator()
                .add("", item.getPrice().toPlainString()).valueSeparator()
                .add("", item.getValue().toPlainString()).valueSeparator()
                .end();

        String request = builder.toString();
        getProtocol().sendPacket(request);
        getProtocol().checkError();
        // Totals are kept per id: selling id 12 at quantity 2 for 1.00 and then at quantity 3 for
        // 1.50 stores count 5 and value 2.50.
        DepositInfo deposit = packageSales.containsKey(packageId) ? packageSales.get(packageId) : new DepositInfo();
        deposit.value = deposit.value.add(item.getValue());
        deposit.count = deposit.count.add(item.getQuantity());
        packageSales.put(packageId, deposit);
    }

    /**
     * Treats receipt item as package return. The package is identified by id provided in
     * item name after #
     * @param item
     * @throws FiscalDeviceException
     */
    public void packageReturn(ReceiptItem item) throws FiscalDeviceException {
        // Same parsing as packageSale; the item goes out as a 10$l packet and is summed into
        // packageReturns.
        String nameParts[] = item.getItemName().split(PACKAGE_NAME_MARKER);
        int packageId = 0;
        if (nameParts.length != 2) {
            throw new FiscalDeviceException(BAD_PARAMETER);
        }
        try {
            packageId = Integer.parseInt(nameParts[1]);
        } catch (Exception e) {
            throw new FiscalDeviceException(BAD_PARAMETER);
        }

        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        builder.begin().
                addType("10$l")
                .add("", packageId).stringSeparator()
                .add("", item.getQuantity().toPlainString()).stringSeparator()
                .add("", "P").valueSeparator()
                .add("", item.getPrice().toPlainString()).valueSeparator()
                .add("", item.getValue().toPlainString()).valueSeparator()
                .end();

        String request = builder.toString();
        getProtocol().sendPacket(request);
        getProtocol().checkError();
        // The return totals are only updated after the printer has accepted the packet, so a
        // failed return is not counted by endReceipt.
        DepositInfo deposit = packageReturns.containsKey(packageId) ? packageReturns.get(packageId) : new DepositInfo();
        deposit.value = deposit.value.add(item.getValue());
        deposit.count = deposit.count.add(item.getQuantity());
        packageReturns.put(packageId, deposit);
    }
}
