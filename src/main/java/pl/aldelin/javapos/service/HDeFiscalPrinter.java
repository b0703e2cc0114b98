/*
 * Implements the JavaPOS fiscal printer control and service for HDe printers by turning each
 * JavaPOS call into requests on a set of Legacy*Service helpers, all of which share one
 * LegacyFiscalPrinterProtocol bound to the current connection. setConnection builds or reuses that
 * protocol and hands it to every helper, and claim initializes it. Most operations then check the
 * claim, build a ReceiptItem or similar value from the JavaPOS arguments, call the matching
 * helper, and pass any FiscalDeviceException to that helper's translateError. The printerState
 * field follows the monitor, fiscal-receipt and fixed-output phases, so callers must keep the
 * JavaPOS begin, print, end order. Many capabilities report false, and their methods answer
 * through notSupportedError, while directIO gives raw byte-level access to the same connection.
 */
package pl.aldelin.javapos.service;

import static jpos.FiscalPrinterConst.*;
import static jpos.JposConst.*;
import static pl.aldelin.javapos.Consts.FiscalPrinter.DirectIO.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jpos.FiscalPrinterControl114;
import jpos.JposException;
import jpos.events.DirectIOListener;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateListener;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService114;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.Consts.FiscalPrinter.PaymentType;
import pl.aldelin.javapos.Consts.Rounding;
import pl.aldelin.javapos.data.POSAndClerkId;
import pl.aldelin.javapos.data.POSReport;
import pl.aldelin.javapos.data.ReceiptItem;
import pl.aldelin.javapos.data.TaxRate;
import pl.aldelin.javapos.service.impl.printer.LegacyCashService;
import pl.aldelin.javapos.service.impl.printer.LegacyDateTimeService;
import pl.aldelin.javapos.service.impl.printer.LegacyNonFiscalPrintoutService;
import pl.aldelin.javapos.service.impl.printer.LegacyPOSReportService;
import pl.aldelin.javapos.service.impl.printer.LegacyPOSReportService.Mode;
import pl.aldelin.javapos.service.impl.printer.LegacyReceiptService;
import pl.aldelin.javapos.service.impl.printer.LegacyReportService;
import pl.aldelin.javapos.service.impl.printer.LegacyTaxRatesService;
import pl.aldelin.javapos.utils.Connection;
import pl.aldelin.javapos.utils.ConnectionException;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.Protocol;
import pl.aldelin.javapos.utils.Utils;
import pl.aldelin.javapos.utils.i18n.I18n;
import pl.aldelin.javapos.utils.transport.LegacyFiscalPrinterProtocol;

/**
 * JavaPOS driver for HDe fiscal printers
 */
public class HDeFiscalPrinter extends AbstractDeviceService
        implements FiscalPrinterControl114, FiscalPrinterService114 {
    private static final Logger log = LogManager.getLogger(HDeFiscalPrinter.class);

    /**
     * Returned by getDeviceControlVersion. It follows the JavaPOS major*1000000 + minor*1000 +
     * build form, so 1014000 reads as 1.14.0, which matches the 114 control and service interfaces
     * this class implements.
     */
    final static int DC_VERSION = 1014000;
    final static String DC_DESCRIPTION = "Examplo HDe fiscal printer driver v1.0h, (C) 2019 Examplo";

    /**
     * Reported by getMessageLength as the longest message the application should pass.
     */
    public static final int MESSAGE_LENGTH = 25;

    /**
     * printerState is MONITOR after construction, claim, release and resetPrinter. It is
     * FISCAL_RECEIPT between beginFiscalReceipt and endFiscalReceipt (FISCAL_RECEIPT_ENDING after
     * printRecVoid), and FIXED_OUTPUT between the begin and end calls of fixed output and
     * non-fiscal printing.
     */
    protected int printerState;
    /**
     * Set to the receipt station in open and changed only through setFiscalReceiptStation. Nothing
     * in this class reads it except getFiscalReceiptStation.
     */
    protected int fiscalReceiptStation;
    /**
     * Chooses the begin and end commands for fiscal receipts and whether printRecCash can run. It
     * is CASH_OUT right after open and becomes SALES once claim succeeds.
     */
    protected int fiscalReceiptType;
    /**
     * Handed unchanged with every printRecMessage text to addFooterMessage. It defaults to free
     * text in open.
     */
    protected int messageType;
    /**
     * Holds DAY or RECEIPT as accepted by setTotalizerType. It is only returned by
     * getTotalizerType; getTotalizer works from its own optArg instead.
     */
    protected int totalizerType;
    /**
     * Only the real-time clock type can be stored here, through setDateType.
     */
    protected int dateType;
    /**
     * Read by getPowerState: while it is DISABLED, the printer is never queried and the state
     * reads as unknown.
     */
    protected int powerNotify;
    /**
     * Fixed to Poland in open and only returned by getCountryCode.
     */
    protected int countryCode;

    /**
     * Starts at 0 and stays there, because no method in this class changes it. getOutputID returns
     * it.
     */
    protected int outputId = 0;

    /**
     * False after open. setFreezeEvents is not supported, so the value never changes after that.
     */
    protected boolean freezeEvents;
    /**
     * Set to an empty string in open. checkHealth is not supported, so getCheckHealthText returns
     * that empty text.
     */
    protected String healthCheckText;
    /**
     * Attached as the item description to every item, void, refund and adjustment built after it
     * is set. It is never cleared after use, so one setPostLine applies to all later items until
     * it is changed; it is null until first set.
     */
    protected String postLine;
    /**
     * Line index for printNormal. beginNonFiscal resets it to 0, and each successful printNormal
     * send moves it up by one.
     */
    protected int nonFiscalLineCounter;
    /**
     * Filled by setPOSID and passed to the cash, cancel, report, date, tax-rate and verify calls.
     * It keeps its default contents until setPOSID runs.
     */
    protected POSAndClerkId posAndClerkId = new POSAndClerkId();
    /**
     * Each helper receives the same protocol object in setConnection, so all of them talk over one
     * connection. Until the first setConnection they hold no protocol from this class.
     */
    protected LegacyReceiptService receiptService = new LegacyReceiptService();
    protected LegacyDateTimeService dateTimeService = new LegacyDateTimeService();
    protected LegacyNonFiscalPrintoutService nfprintoutService = new LegacyNonFiscalPrintoutService();
    protected LegacyPOSReportService posReportService = new LegacyPOSReportService();
    protected LegacyTaxRatesService taxRatesService = new LegacyTaxRatesService();
    protected LegacyReportService reportService = new LegacyReportService();
    protected LegacyCashService cashService = new LegacyCashService();
    /**
     * Empty by default. Only beginFiscalReceipt uses it, for simple-invoice receipts, where it
     * goes to beginInvoice.
     */
    protected String additionalHeader = "";

    /**
     * Created by the first setConnection and kept afterwards. Later calls to setConnection only
     * replace the connection inside it.
     */
    private Protocol protocol;

    protected void assertPrinterState(int state) throws JposException {

    }

    /**
     * Starts in MONITOR, the same state that claim, release and resetPrinter return to.
     */
    public HDeFiscalPrinter() {
        super();
        this.setPrinterState(FPTR_PS_MONITOR);
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * The downcast holds because setConnection only ever creates a LegacyFiscalPrinterProtocol.
     * Before the first setConnection this returns null.
     */
    LegacyFiscalPrinterProtocol getFPProtocol() {
        return (LegacyFiscalPrinterProtocol) getProtocol();
    }

    @Override
    public void setConnection(Connection conn) {
        // On a repeat call, the previous connection is closed first. A close failure is only
        // logged, so the switch to the new connection still goes ahead.
        if (protocol != null) {
            try {
                protocol.getConnection().close();
            } catch (ConnectionException ex) {
                log.warn("Exception thrown from connection.close(): " + ex.toString());
            }
        } else {
            protocol = new LegacyFiscalPrinterProtocol();
        }
        // super.setConnection must come first, because the protocol and the helpers are then given
        // getConnection(), which is the value just stored.
        super.setConnection(conn);
        protocol.setConnection(this.getConnection());
        receiptService.setProtocol(protocol);
        dateTimeService.setProtocol(protocol);
        nfprintoutService.setProtocol(protocol);
        posReportService.setProtocol(protocol);
        taxRatesService.setProtocol(protocol);
        reportService.setProtocol(protocol);
        cashService.setProtocol(protocol);
    }

    @Override
    public int getDeviceControlVersion() {
        log.debug("returning " + DC_VERSION);
        return DC_VERSION;
    }

    @Override
    public String getDeviceControlDescription() {
        return DC_DESCRIPTION;
    }

    @Override
    public void open(String deviceName, EventCallbacks cb) throws JposException {
        super.open(deviceName, cb);

        this.freezeEvents = false;
        this.fiscalReceiptStation = FPTR_RS_RECEIPT;
        this.fiscalReceiptType = FPTR_RT_CASH_OUT;
        this.messageType = FPTR_MT_FREE_TEXT;
        this.totalizerType = FPTR_TT_RECEIPT;
        this.dateType = FPTR_DT_RTC;
        this.powerNotify = JPOS_PN_DISABLED;
        // COUNTRY CODE
        this.countryCode = FPTR_CC_POLAND;
        this.healthCheckText = "";
    }

    @Override
    public void reset() {
        log.debug("reset()");
    }

    @Override
    public void claim(int i) throws JposException {
        super.claim(i);
        try {
            // Runs after super.claim because setFiscalReceiptType checks the claim before storing
            // the type.
            this.setFiscalReceiptType(FPTR_RT_SALES);
            this.getFPProtocol().initialize();
            this.setPrinterState(FPTR_PS_MONITOR);
        } catch (FiscalDeviceException ex) {
            log.warn("Unable to set error processing mode");
            throw new JposException(JPOS_E_FAILURE,"Can't initialize device connection");
        }
    }

    @Override
    public void printRecItemRefund(String name, long val, int q, int vat, long p, String unit) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        try {
            ReceiptItem item = new ReceiptItem();
            item.setItemName(name);
            item.setUnit(unit);
            item.setValue(receiptService.jposValueToValue(val));
            // Zero is taken to mean one unit, so a quantity of 0 is sent as the converted value of
            // 1.
            q = (q != 0) ? q : 1;
            item.setQuantity(receiptService.jposQuantityToQuantity(q));
            item.setPrice(receiptService.jposValueToValue(p));
            item.setTaxId(TaxRate.taxIndexToTaxId(vat));
            item.setItemDescription(postLine);
            // A name must not be null here, since startsWith is called on it directly.
            if (item.getItemName().startsWith("#")) {
                receiptService.packageReturn(item);
            } else {
                notSupportedError();
            }
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void printRecItemRefundVoid(String description, long value, int quantity, int vat, long unitPrice, String unitName) throws JposException {
        notSupportedError();
    }

    @Override
    public boolean getCapPositiveSubtotalAdjustment() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public void printRecItemVoid(String name, long val, int q, int vat, long p, String unit) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        try {
            ReceiptItem item = new ReceiptItem();
            item.setItemName(name);
            item.setUnit(unit);
            item.setValue(receiptService.jposValueToValue(val));
            q = (q != 0) ? q : 1;
            item.setQuantity(receiptService.jposQuantityToQuantity(q));
            item.setPrice(receiptService.jposValueToValue(p));
            item.setTaxId(TaxRate.taxIndexToTaxId(vat));
            item.setItemDescription(postLine);
            receiptService.voidItem(item);
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void printRecItemAdjustmentVoid(int adj, String name, long val, int vat) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        try {
            ReceiptItem item = new ReceiptItem();
            item.setDiscountType(new LegacyReceiptService.Converters.AdjustmentType().fromJavaPos(adj));
            item.setValue(receiptService.jposValueToValue(val));
            item.setTaxId(TaxRate.taxIndexToTaxId(vat));
            item.setItemDescription(postLine);
            receiptService.voidAdjustItem(item);
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public void compareFirmwareVersion(String fileName, int[] result) throws JposException {
        notSupportedError();
    }

    @Override
    public void updateFirmware(String fileName) throws JposException {
        notSupportedError();
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        return false;
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        return false;
    }

    @Override
    public void resetStatistics(String statisticsBuffer) throws JposException {
        notSupportedError();
    }

    @Override
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        notSupportedError();
    }

    @Override
    public void updateStatistics(String statisticsBuffer) throws JposException {
        notSupportedError();
    }

    /**
     * Requires the device to be enabled, while most getters here only need it open.
     * getAmountDecimalPlace calls this method, so it has the same requirement.
     */
    public int getAmountDecimalPlaces() throws JposException {
        checkIfEnabled();
        return Rounding.AMOUNT_SCALE;
    }

    @Override
    public boolean getCapAdditionalHeader() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapAdditionalTrailer() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapChangeDue() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapEmptyReceiptIsVoidable() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapFiscalReceiptStation() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapFiscalReceiptType() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapMultiContractor() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapOnlyVoidLastItem() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapPackageAdjustment() throws JposException {
        checkIfOpen();
        // Package adjustments are still handled, by printRecPackageAdjustment through
        // adjustTaxGroup.
        return false;
        // NOTE: Package adjustment is sent as a tax group
    }

    @Override
    public boolean getCapPostPreLine() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapSetCurrency() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapTotalizerType() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public int getActualCurrency() throws JposException {
        checkIfOpen();
        return FPTR_AC_PLZ; // PLN
    }

    @Override
    public String getAdditionalHeader() throws JposException {
        return additionalHeader;
    }

    @Override
    public void setAdditionalHeader(String header) throws JposException {
        additionalHeader = header;
    }

    @Override
    public String getAdditionalTrailer() throws JposException {
        return "";
    }

    @Override
    public void setAdditionalTrailer(String trailer) throws JposException {
        notSupportedError();
    }

    @Override
    public String getChangeDue() throws JposException {
        checkIfOpen();
        return "";
    }

    @Override
    public void setChangeDue(String changeDue) throws JposException {
        notSupportedError();
    }

    @Override
    public int getContractorId() throws JposException {
        checkIfOpen();
        return 0;
    }

    @Override
    public void setContractorId(int contractorId) throws JposException {
        notSupportedError();
    }

    @Override
    public int getDateType() throws JposException {
        checkIfOpen();
        return dateType;
    }

    @Override
    public void setDateType(int type) throws JposException {
        checkIfOpen();
        int[] allowed = {FPTR_DT_RTC};
        if (ArrayUtils.contains(allowed, type)) {
            this.dateType = type;
        } else {
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strDateTypeNotSupported"));
        }
    }

    @Override
    public int getFiscalReceiptStation() throws JposException {
        checkIfEnabled();
        return this.fiscalReceiptStation;
    }

    @Override
    public void setFiscalReceiptStation(int station) throws JposException {
        if (getCapFiscalReceiptStation()) {
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strSwitchingStationsNotSupported"));
        } else {
            this.fiscalReceiptStation = station;
        }
    }

    @Override
    public int getFiscalReceiptType() throws JposException {
        return fiscalReceiptType;
    }

    @Override
    public void setFiscalReceiptType(int type) throws JposException {
        if (!getCapFiscalReceiptType()) notSupportedError();
        checkIfClaimed();
        assertPrinterState(FPTR_PS_MONITOR);
        // type 3 is handled as type 4
        if (type == FPTR_RT_GENERIC) type = FPTR_RT_SALES;
        // After GENERIC has been mapped to SALES, these four are the only types that can be
        // stored. For example, CASH_IN is stored as is, and GENERIC is stored as SALES.
        Set<Integer> allowedTypes = new HashSet<>(Arrays.asList(
                FPTR_RT_CASH_IN,
                FPTR_RT_CASH_OUT,
                FPTR_RT_SALES,
                FPTR_RT_SIMPLE_INVOICE
        ));
        // A type outside the set goes to notSupportedError before the assignment below.
        if (!allowedTypes.contains(type)) notSupportedError();

        this.fiscalReceiptType = type;
    }

    @Override
    public int getMessageType() throws JposException {
        checkIfOpen();
        return messageType;
    }

    @Override
    public void setMessageType(int type) throws JposException {
        messageType = type;
    }

    @Override
    public String getPostLine() throws JposException {
        checkIfOpen();
        return postLine;
    }

    @Override
    public void setPostLine(String line) throws JposException {
        checkIfOpen();
        postLine = line;
    }

    @Override
    public String getPreLine() throws JposException {
        checkIfOpen();
        return "";
    }

    @Override
    public void setPreLine(String line) throws JposException {
        notSupportedError();
    }

    @Override
    public int getTotalizerType() throws JposException {
        checkIfOpen();
        return totalizerType;
    }

    @Override
    public void setTotalizerType(int type) throws JposException {
        checkIfOpen();
        int[] allowed = {FPTR_TT_DAY, FPTR_TT_RECEIPT};
        if (ArrayUtils.contains(allowed, type)) {
            this.totalizerType = type;
        } else {
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strTotalizerNotSupported"));
        }
    }

    @Override
    public void setCurrency(int newCurrency) throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecCash(long amount) throws JposException {
        checkIfClaimed();
        if (this.getPrinterState() != FPTR_PS_FISCAL_RECEIPT) {
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strRecCashWrongMode"));
        }

        BigDecimal v = receiptService.jposValueToValue(amount);
        try {
            switch (this.getFiscalReceiptType()) {
                case FPTR_RT_CASH_IN:
                    cashService.cashIn(v, posAndClerkId);
                    break;

                case FPTR_RT_CASH_OUT:
                    cashService.cashOut(v, posAndClerkId);
                    break;

                default:
                    notSupportedError();
                    break;
            }
        } catch (FiscalDeviceException e) {
            cashService.translateError(e);
        }
    }

    @Override
    public void printRecItemFuel(String name, long val, int q, int vat, long p, String unit, long specialval, String specialname) throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecItemFuelVoid(String name, long val, int q, long p) throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecPackageAdjustment(int adjustmentType, String description, String vatAdjustment) throws JposException {
        checkIfClaimed();
        if (this.getPrinterState() != FPTR_PS_FISCAL_RECEIPT) {
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strRecCashWrongMode"));
        }

        try {
            receiptService.adjustTaxGroup(adjustmentType, vatAdjustment, description);
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void printRecPackageAdjustVoid(int adjustmentType, String vatAdjustment) throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecRefundVoid(String description, long amount, int vatInfo) throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecSubtotalAdjustVoid(int adjustmentType, long amount) throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecTaxID(String taxID) throws JposException {
        notSupportedError();
    }

    @Override
    public boolean getCapAdditionalLines() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapAmountAdjustment() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapAmountNotPaid() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapCheckTotal() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapCoverSensor() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapDoubleWidth() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapDuplicateReceipt() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapFixedOutput() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapHasVatTable() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapIndependentHeader() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapItemList() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapJrnEmptySensor() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapJrnNearEndSensor() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapJrnPresent() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapNonFiscalMode() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapOrderAdjustmentFirst() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapPercentAdjustment() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapPositiveAdjustment() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapPowerLossReport() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public int getCapPowerReporting() throws JposException {
        checkIfOpen();
        return JPOS_PR_STANDARD;
    }

    @Override
    public boolean getCapPredefinedPaymentLines() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapReceiptNotPaid() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapRecEmptySensor() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapRecNearEndSensor() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapRecPresent() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapRemainingFiscalMemory() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapReservedWord() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapSetHeader() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapSetPOSID() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapSetStoreFiscalID() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapSetTrailer() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapSetVatTable() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapSlpEmptySensor() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapSlpFiscalDocument() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapSlpFullSlip() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapSlpNearEndSensor() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapSlpPresent() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapSlpValidation() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapSubAmountAdjustment() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapSubPercentAdjustment() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapSubtotal() throws JposException {
        checkIfOpen();
        return true;
    }

    @Override
    public boolean getCapTrainingMode() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapValidateJournal() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getCapXReport() throws JposException {
        checkIfOpen();
        return true;
    }

    /**
     * Older name of AmountDecimalPlaces.
     */
    @Override
    public int getAmountDecimalPlace() throws JposException {
        return getAmountDecimalPlaces();
    }

    @Override
    public boolean getAsyncMode() throws JposException {
        checkIfOpen();
        return asyncMode;
    }

    @Override
    public void setAsyncMode(boolean enabled) throws JposException {
        notSupportedError();
    }

    @Override
    public boolean getCheckTotal() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public void setCheckTotal(boolean enabled) throws JposException {
        notSupportedError();
    }

    @Override
    public int getCountryCode() throws JposException {
        checkIfOpen();
        return countryCode;
    }

    @Override
    public boolean getCoverOpen() throws JposException {
        boolean r = false;
        if (!getCapCoverSensor()) {
            notSupportedError();
        }
        checkIfClaimed();
        try {
            LegacyFiscalPrinterProtocol.Status s = getFPProtocol().getStatus();
            r = s.isHwError();
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
        return r;
    }

    @Override
    public boolean getDayOpened() throws JposException {
        log.debug("enter");
        checkIfClaimed();
        BigDecimal rv = new BigDecimal("0.00");
        try {
            POSReport report = posReportService.getReport(Mode.DAY);
            for (BigDecimal d : report.getTotalizers().values()) {
                rv = rv.add(d);
            }

        } catch (FiscalDeviceException ex) {
            posReportService.translateError(ex);
        }
        return rv.compareTo(BigDecimal.ZERO) != 0;

    }

    @Override
    public int getDescriptionLength() throws JposException {
        checkIfOpen();
        return 40;
    }

    @Override
    public boolean getDuplicateReceipt() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public void setDuplicateReceipt(boolean enabled) throws JposException {
        notSupportedError();
    }

    @Override
    public int getErrorLevel() throws JposException {
        checkIfOpen();
        return 0;
    }

    @Override
    public int getErrorOutID() throws JposException {
        checkIfOpen();
        return 0;
    }

    @Override
    public int getErrorState() throws JposException {
        checkIfOpen();
        return 0;
    }

    @Override
    public int getErrorStation() throws JposException {
        checkIfOpen();
        return FPTR_S_RECEIPT;
    }

    @Override
    public String getErrorString() throws JposException {
        return FiscalDeviceException.getLastErrorString();
    }

    @Override
    public boolean getFlagWhenIdle() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public void setFlagWhenIdle(boolean enabled) throws JposException {
        notSupportedError();
    }

    @Override
    public boolean getJrnEmpty() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getJrnNearEnd() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public int getMessageLength() throws JposException {
        return MESSAGE_LENGTH;
    }

    @Override
    public int getNumHeaderLines() throws JposException {
        checkIfOpen();
        return 5;
    }

    @Override
    public int getNumTrailerLines() throws JposException {
        checkIfOpen();
        return 3;
    }

    @Override
    public int getNumVatRates() throws JposException {
        checkIfOpen();
        return 7;
    }

    @Override
    public int getOutputID() throws JposException {
        checkIfOpen();
        return outputId;
    }

    @Override
    public int getPowerNotify() throws JposException {
        checkIfOpen();
        return powerNotify;
    }

    @Override
    public void setPowerNotify(int notify) throws JposException {
        checkIfOpen();
        int[] allowed = {JPOS_PN_ENABLED, JPOS_PN_DISABLED};
        if (ArrayUtils.contains(allowed, notify)) {
            this.powerNotify = notify;
        } else {
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strPowerNotifyTypeNotSupported"));
        }
    }

    @Override
    public int getPowerState() throws JposException {
        checkIfOpen();
        try {
            if (this.powerNotify == JPOS_PN_DISABLED) {
                return JPOS_PS_UNKNOWN;
            } else if (!this.getClaimed()) {
                return JPOS_PS_UNKNOWN;
            } else {
                LegacyFiscalPrinterProtocol.Status status = this.getFPProtocol().getStatus();
                return status.isOnline() ? JPOS_PS_ONLINE : JPOS_PS_OFFLINE;
            }
        } catch (FiscalDeviceException e) {
            log.error("Error reading device power state: " + e.getMessage());
            return JPOS_PS_UNKNOWN;
        }
    }

    @Override
    public String getPredefinedPaymentLines() throws JposException {
        checkIfOpen();
        return "";
    }

    @Override
    public int getPrinterState() throws JposException {
        checkIfOpen();
        return printerState;
    }

    @Override
    public int getQuantityDecimalPlaces() throws JposException {
        checkIfOpen();
        return Rounding.QUANTITY_SCALE;
    }

    @Override
    public int getQuantityLength() throws JposException {
        checkIfOpen();
        return 10;
    }

    @Override
    public boolean getRecEmpty() throws JposException {
        checkIfClaimed();
        try {
            LegacyFiscalPrinterProtocol.Status s = getFPProtocol().getStatus();
            return s.isNoPaper();
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
            return false;
        }
    }

    @Override
    public boolean getRecNearEnd() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public int getRemainingFiscalMemory() throws JposException {
        checkIfOpen();
        return 0;
    }

    @Override
    public String getReservedWord() throws JposException {
        checkIfOpen();
        return "";
    }

    @Override
    public boolean getSlpEmpty() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public boolean getSlpNearEnd() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public int getSlipSelection() throws JposException {
        checkIfOpen();
        return 0;
    }

    @Override
    public void setSlipSelection(int newSlipSelection) throws JposException {
        notSupportedError();
    }

    @Override
    public boolean getTrainingModeActive() throws JposException {
        checkIfOpen();
        return false;
    }

    @Override
    public void beginFiscalDocument(int documentAmount) throws JposException {
        notSupportedError();
    }

    @Override
    public void beginFiscalReceipt(boolean printHeader) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_MONITOR);

        try {
            switch (this.getFiscalReceiptType()) {
                case FPTR_RT_SALES:
                    receiptService.beginReceipt();
                    break;

                case FPTR_RT_SIMPLE_INVOICE:
                    receiptService.beginInvoice(additionalHeader);
                    break;

                default:
                    break;
            }
            // Set only after the device call has succeeded. The cash types still enter
            // FISCAL_RECEIPT here, which printRecCash requires.
            setPrinterState(FPTR_PS_FISCAL_RECEIPT);
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void beginFixedOutput(int station, int documentType) throws JposException {
        checkIfClaimed();

        if (station != FPTR_S_RECEIPT) {
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strNoSlipPrinter"));
        }

        assertPrinterState(FPTR_PS_MONITOR);

        try {
            nfprintoutService.begin(documentType);
            setPrinterState(FPTR_PS_FIXED_OUTPUT);
        } catch (FiscalDeviceException ex) {
            nfprintoutService.translateError(ex);
        }

    }

    @Override
    public void beginInsertion(int timeout) throws JposException {
        notSupportedError();
    }

    @Override
    public void beginItemList(int vatId) throws JposException {
        notSupportedError();
    }

    @Override
    public void beginNonFiscal() throws JposException {
        checkIfClaimed();
        nonFiscalLineCounter = 0;
        assertPrinterState(FPTR_PS_MONITOR);
        try {
            nfprintoutService.begin(LegacyNonFiscalPrintoutService.FREE_TEXT_TYPE_ID);
            setPrinterState(FPTR_PS_FIXED_OUTPUT);
        } catch (FiscalDeviceException ex) {
            nfprintoutService.translateError(ex);
        }
    }

    @Override
    public void beginRemoval(int timeout) throws JposException {
        notSupportedError();
    }

    @Override
    public void beginTraining() throws JposException {
        notSupportedError();
    }

    @Override
    public void clearError() throws JposException {
        notSupportedError();
    }

    @Override
    public void clearOutput() throws JposException {
        notSupportedError();
    }

    @Override
    public void endFiscalDocument() throws JposException {
        notSupportedError();
    }

    @Override
    public void endFiscalReceipt(boolean printHeader) throws JposException {
        checkIfClaimed();
        if (printerState == FPTR_PS_FISCAL_RECEIPT_ENDING) {
            // printRecVoid has cancelled the receipt on the printer already
            setPrinterState(FPTR_PS_MONITOR);
            return;
        }
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        try {

            switch (this.getFiscalReceiptType()) {
                case FPTR_RT_SALES:
                    receiptService.endReceipt();
                    break;

                case FPTR_RT_SIMPLE_INVOICE:
                    receiptService.endInvoice();
                    break;

                default:
                    break;

            }
            setPrinterState(FPTR_PS_MONITOR);
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void endFixedOutput() throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FIXED_OUTPUT);
        try {
            nfprintoutService.end();
            setPrinterState(FPTR_PS_MONITOR);
        } catch (FiscalDeviceException ex) {
            nfprintoutService.translateError(ex);
        }
    }

    @Override
    public void endInsertion() throws JposException {
        notSupportedError();
    }

    @Override
    public void endItemList() throws JposException {
        notSupportedError();
    }

    @Override
    public void endNonFiscal() throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FIXED_OUTPUT);
        try {
            nfprintoutService.end();
            setPrinterState(FPTR_PS_MONITOR);
        } catch (FiscalDeviceException ex) {
            nfprintoutService.translateError(ex);
        }
    }

    @Override
    public void endRemoval() throws JposException {
        notSupportedError();
    }

    @Override
    public void endTraining() throws JposException {
        notSupportedError();
    }

    @Override
    public void getData(int dataItem, int[] optArgs, String[] data) throws JposException {
        checkIfClaimed();
        try {
            switch (dataItem) {
                case FPTR_GD_CURRENT_TOTAL:
                case FPTR_GD_DAILY_TOTAL: {
                    // DAILY_TOTAL reads the day report and CURRENT_TOTAL reads the transaction
                    // report. Both add up every totalizer value; for example, 12.50 and 7.25 give
                    // 19.75, which is then set to the amount scale with half-up rounding and
                    // written without an exponent.
                    POSReport r = posReportService.getReport((dataItem == FPTR_GD_DAILY_TOTAL) ? Mode.DAY : Mode.TRANSACTION);
                    BigDecimal sum = BigDecimal.ZERO;

                    for (String key : r.getTotalizers().keySet()) {
                        sum = sum.add(r.getTotalizers().get(key));
                    }
                    data[0] = sum.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).toPlainString();
                }
                break;

                case FPTR_GD_RECEIPT_NUMBER: {
                    POSReport r = posReportService.getReport(Mode.DAY);
                    // The receipt count comes from the day report and is written as a plain
                    // decimal number.
                    data[0] = String.format("%d", r.getReceiptCount());
                }
                break;

                case FPTR_GD_Z_REPORT:
                    data[0] = posReportService.getLastDailyReportNumber();
                    break;

                // The printer id is the unique number in the day report. It costs a full report
                // read, the same as the totals.
                case FPTR_GD_PRINTER_ID: {
                    POSReport r = posReportService.getReport(Mode.DAY);
                    data[0] = r.getUniqueNumber();
                }
                break;

                case FPTR_GD_FIRMWARE:
                    data[0] = posReportService.getFirmwareVersion();
                    break;

                case FPTR_GD_FISCAL_DOC:
                    data[0] = posReportService.getLastInvoiceNumber();
                    break;

                case FPTR_GD_TENDER: {
                    // Tender names are localized texts, and the swipe and manual card codes share
                    // one name. Any other code ends in notSupportedError.
                    switch (optArgs[0]) {
                        case FPTR_PDL_CASH:
                            data[0] = I18n.tr("strFPTR_PDL_CASH");
                            break;

                        case FPTR_PDL_CHEQUE:
                            data[0] = I18n.tr("strFPTR_PDL_CHEQUE");
                            break;

                        case FPTR_PDL_PAY_CARD:
                        case FPTR_PDL_PAY_CARD_MANUAL:
                            data[0] = I18n.tr("strFPTR_PDL_PAY_CARD");
                            break;

                        case FPTR_PDL_VOUCHER:
                            data[0] = I18n.tr("strFPTR_PDL_VOUCHER");
                            break;

                        default:
                            notSupportedError();
                            break;
                    }
                }
                break;

                case FPTR_GD_DESCRIPTION_LENGTH: {
                    switch (optArgs[0]) {
                        case FPTR_DL_ITEM:
                        case FPTR_DL_ITEM_ADJUSTMENT:
                        case FPTR_DL_TOTAL:
                            data[0] = "40";
                            break;

                        default:
                            notSupportedError();
                            break;
                    }
                }
                break;

                default:
                    notSupportedError();
                    break;
            }
        } catch (FiscalDeviceException ex) {
            posReportService.translateError(ex);
        }
    }

    @Override
    public void getTotalizer(int vatId, int optArg, String[] data) throws JposException {
        checkIfClaimed();
        final int[] JPOS_TT_TYPES = {2, 1, 3};
        final int[] REPTYPE = {Mode.DAY, Mode.TRANSACTION, Mode.TRANSACTION};
        try {
            POSReport r = posReportService.getReport(Utils.lookupTranslate(optArg, JPOS_TT_TYPES, REPTYPE));
            BigDecimal tt;
            char taxId = TaxRate.taxIndexToTaxId(vatId);
            switch (optArg) {
                case 1:
                    // A tax group missing from the report counts as zero rather than as an error,
                    // so an unused VAT index answers with a zero amount at the amount scale.
                    tt = r.getTotalizers().containsKey(String.valueOf(taxId)) ? r.getTotalizers().get(String.valueOf(taxId)) : BigDecimal.ZERO;
                    data[0] = tt.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).toPlainString();
                    break;

                default:
                    notSupportedError();
                    break;
            }
        } catch (FiscalDeviceException ex) {
            posReportService.translateError(ex);
        }
    }

    @Override
    public void getVatEntry(int vatId, int optArg, int[] data) throws JposException {
        checkIfClaimed();
        try {
            POSReport report = posReportService.getReport(Mode.DAY);
            String taxRateKey = null;
            // Values below 65 are indexes converted by TaxRate.taxIndexToTaxId. Values of 65 and
            // above are used directly as the character code of the key.
            if (vatId < 65) {
                taxRateKey = String.valueOf(TaxRate.taxIndexToTaxId(vatId));
            } else {
                taxRateKey = String.valueOf((char) vatId);
            }
            if (!report.getTaxRates().containsKey(taxRateKey)) {
                throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strTaxRateIndexInvalid"));
            }
            TaxRate r = report.getTaxRates().get(taxRateKey);
            // The rate is moved two decimal places and truncated by intValue. For example, a rate
            // of 23 gives 2300, 5.5 gives 550, and 0.125 gives 12.
            BigDecimal rv = r.getRate();
            rv = rv.scaleByPowerOfTen(2);
            data[0] = rv.intValue();
        } catch (FiscalDeviceException ex) {
            posReportService.translateError(ex);
        }
    }

    @Override
    public void printDuplicateReceipt() throws JposException {
        notSupportedError();
    }

    @Override
    public void printFiscalDocumentLine(String documentLine) throws JposException {
        notSupportedError();
    }

    @Override
    public void printFixedOutput(int documentType, int lineNumber, String data) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FIXED_OUTPUT);
        try {
            nfprintoutService.printLine(documentType, lineNumber, data);
        } catch (FiscalDeviceException ex) {
            nfprintoutService.translateError(ex);
        }
    }

    @Override
    public void printNormal(int station, String s) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FIXED_OUTPUT);
        try {
            // The line is sent under document type 200, the same type beginNonFiscal opened, and
            // the two must match. Once the counter reaches 200 the call raises JPOS_E_ILLEGAL
            // before anything is sent, and the counter stops advancing.
            if (nonFiscalLineCounter == 200) {
                throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strTooManyLines"));
            }
            nfprintoutService.printLine(LegacyNonFiscalPrintoutService.FREE_TEXT_TYPE_ID, nonFiscalLineCounter, s);
            ++nonFiscalLineCounter;
        } catch (FiscalDeviceException ex) {
            nfprintoutService.translateError(ex);
        }

    }

    @Override
    public void printPeriodicTotalsReport(String startNum, String endNum) throws JposException {
        notSupportedError();
    }

    @Override
    public void printPowerLossReport() throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        try {
            ReceiptItem item = new ReceiptItem();
            item.setItemName(description);
            item.setUnit(unitName);
            item.setValue(receiptService.jposValueToValue(price));
            quantity = (quantity != 0) ? quantity : 1;
            item.setQuantity(receiptService.jposQuantityToQuantity(quantity));
            item.setPrice(receiptService.jposValueToValue(unitPrice));
            item.setTaxId(TaxRate.taxIndexToTaxId(vatInfo));
            item.setItemDescription(postLine);
            if (item.getItemName().startsWith("#")) {
                receiptService.packageSale(item);
            } else {
                receiptService.additem(item);
            }

        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        try {
            ReceiptItem item = new ReceiptItem();
            item.setDiscountType(new LegacyReceiptService.Converters.AdjustmentType().fromJavaPos(adjustmentType));
            item.setDiscount(receiptService.jposValueToValue(amount));
            item.setTaxId(TaxRate.taxIndexToTaxId(vatInfo));
            item.setItemDescription(postLine);
            receiptService.adjustItem(item);
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void printRecMessage(String message) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        try {
            receiptService.addFooterMessage(messageType, message);
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void printRecNotPaid(String description, long amount) throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecRefund(String description, long amount, int vatInfo) throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecSubtotal(long amount) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        try {
            receiptService.subtotal(receiptService.jposValueToValue(amount));
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount) throws JposException {
        notSupportedError();
    }

    @Override
    public void printRecTotal(long total, long payment, String description) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        final int[] JPOS_PAYMENT_TYPE_ID = {0, 1, 2, 3, -1};
        final int[] PAYMENT_TYPES =        {PaymentType.CASH, PaymentType.CARD, PaymentType.CHECK, PaymentType.VOUCHER, PaymentType.CURRENCY};

        try {
            // A missing or empty description is read as type 0, which the tables pair with cash.
            if(description == null || description.isEmpty())
                description = "0";
            // The text is split on ';', with the first field as the payment type number and an
            // optional second field as a payment description. For example, "1;Visa" gives type 1,
            // paired with CARD, and the description Visa.
            String ptype[] = description.split(";");
            int iPtype = Integer.parseInt(ptype[0]);
            // Type 7 goes to totalEur with the whole split array, so any further fields are read
            // there. No subtotal is sent first on this path; totalEur sends the buffered item itself.
            if (iPtype == PaymentType.CURRENCY) {
                // Payment in EUR
                receiptService.totalEur(receiptService.jposValueToValue(total), receiptService.jposValueToValue(payment), iPtype, ptype);
            } else {
                // Payment in PLN
                int paymentType    = Utils.lookupTranslate(iPtype, JPOS_PAYMENT_TYPE_ID, PAYMENT_TYPES);
                // A description without ';' passes null, and any fields after the second are
                // ignored on this path.
                String paymentDescr = (ptype.length>1)?ptype[1]:null;
                // A subtotal carrying the total amount is sent right before the total itself.
                receiptService.subtotal(receiptService.jposValueToValue(total));
                receiptService.total(receiptService.jposValueToValue(total), receiptService.jposValueToValue(payment),paymentType,paymentDescr);
            }

        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        } catch (NumberFormatException ex) {
            // A first field that is not an integer, such as "cash", ends in an extended error with
            // code 215 and a localized message.
            throw new JposException(JPOS_E_EXTENDED, 215, I18n.tr("strRecTotalBadDescrIdx"));
        }
    }

    @Override
    public void printRecVoid(String description) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_FISCAL_RECEIPT);
        try {
            receiptService.cancelReceipt(posAndClerkId);
            // endFiscalReceipt then only returns the state to MONITOR.
            setPrinterState(FPTR_PS_FISCAL_RECEIPT_ENDING);
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    /**
     * Deprecated, use printRecItemVoid instead.
     * This method has no effect on the fiscal device and always throws.
     */
    @Override
    public void printRecVoidItem(String description, long amount, int quantity, int adjustmentType, long adjustment, int vatInfo) throws JposException {
        throw new JposException(JPOS_E_DEPRECATED, I18n.tr("strPrintRecVoidItemDeprecated"));
    }

    @Override
    public void printReport(int reportType, String startNum, String endNum) throws JposException {
        try {
            checkIfClaimed();
            assertPrinterState(FPTR_PS_MONITOR);
            switch (reportType) {
                case FPTR_RT_ORDINAL:
                case FPTR_RT_EOD_ORDINAL: {
                    int first = Integer.parseInt(startNum);
                    int last = Integer.parseInt(endNum);
                    reportService.periodicReport(LegacyReportService.FULL_BY_NUMBER, posAndClerkId, first, last);
                }
                break;

                case FPTR_RT_DATE: {
                    // Both bounds must be twelve digits: day, month, four-digit year, hour and
                    // minute. SimpleDateFormat is lenient by default, so out-of-range fields roll
                    // over into the next unit instead of failing to parse.
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm",Locale.ROOT);
                    Calendar bd = Calendar.getInstance();
                    Calendar ed = Calendar.getInstance();
                    bd.setTime(sdf.parse(startNum));
                    ed.setTime(sdf.parse(endNum));
                    reportService.periodicReport(LegacyReportService.FULL_BY_DATE, posAndClerkId, bd, ed);

                }
                break;

                default:
                    throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strReportNotSupported"));
            }
        } catch (ParseException ex) {
            // Only a date that cannot be parsed reaches here; the text is turned into
            // JPOS_E_ILLEGAL.
            log.error("Invalid date");
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strDateFormatInvalid"));
        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void printXReport() throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_MONITOR);
        try {
            reportService.reportX(posAndClerkId);
        } catch (FiscalDeviceException ex) {
            reportService.translateError(ex);
        }
    }

    @Override
    public void printZReport() throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_MONITOR);
        try {
            Calendar ddate = dateTimeService.getDateTime();
            reportService.reportZ(posAndClerkId, ddate);
        } catch (FiscalDeviceException ex) {
            reportService.translateError(ex);
        }
    }

    @Override
    public void resetPrinter() throws JposException {
        try {
            if (this.getClaimed()) {
                switch (printerState) {
                    case FPTR_PS_FISCAL_RECEIPT:
                    case FPTR_PS_FISCAL_RECEIPT_TOTAL:
                    case FPTR_PS_FISCAL_RECEIPT_ENDING:
                        // printRecVoid moves the state to ENDING, and the finally block below then
                        // forces MONITOR.
                        printRecVoid("");
                        break;

                    case FPTR_PS_FIXED_OUTPUT:
                        endFixedOutput();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception, including a JposException from the nested calls, is only logged here,
            // so callers are not told that the cleanup failed.
            log.error("Exception while resetting printer: " + e.getMessage());
        } finally {
            // The state goes back to MONITOR whenever the device is open, whether or not the
            // cancel or end worked.
            if (this.isOpen()) {
                this.setPrinterState(FPTR_PS_MONITOR);
            }
        }
    }

    @Override
    public void setDate(String date) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_MONITOR);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm",Locale.ROOT);
        try {
            cal.setTime(sdf.parse(date));
            dateTimeService.setDateTime(cal, posAndClerkId);
        } catch (ParseException ex) {
            log.error("Invalid date: " + date);
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strDateFormatInvalid"));
        } catch (FiscalDeviceException ex) {
            log.error("Error while setting date: " + ex.toString());
            dateTimeService.translateError(ex);
        }
    }

    @Override
    public void getDate(String[] date) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_MONITOR);

        try {

            Calendar d = dateTimeService.getDateTime();
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm",Locale.ROOT);
            String s = sdf.format(d.getTime());
            date[0] = s;
        } catch (FiscalDeviceException ex) {
            log.error("Wrror reading date time: " + ex.toString());
            dateTimeService.translateError(ex);
        }
    }

    @Override
    public void setHeaderLine(int lineNumber, String text, boolean doubleWidth) throws JposException {
        notSupportedError();
    }

    @Override
    public void setPOSID(String posID, String cashierID) throws JposException {
        checkIfClaimed();
        setPrinterState(FPTR_PS_MONITOR);
        this.posAndClerkId.setEcrId(posID);
        this.posAndClerkId.setClerkId(cashierID);
    }

    @Override
    public void setStoreFiscalID(String storeID) throws JposException {
        notSupportedError();
    }

    @Override
    public void setTrailerLine(int lineNumber, String text, boolean doubleWidth) throws JposException {
        notSupportedError();
    }

    @Override
    public void setVatTable() throws JposException {
        checkIfClaimed();
        setPrinterState(FPTR_PS_MONITOR);
        try {
            taxRatesService.setVatTable(posAndClerkId);
        } catch (FiscalDeviceException ex) {
            taxRatesService.translateError(ex);
        }
    }

    @Override
    public void setVatValue(int vatId, String vatValue) throws JposException {
        checkIfClaimed();
        setPrinterState(FPTR_PS_MONITOR);
        try {
            taxRatesService.setVatValue(vatId, new TaxRate(new BigDecimal(vatValue)));
        } catch (FiscalDeviceException ex) {
            taxRatesService.translateError(ex);
        }
    }

    @Override
    public void verifyItem(String itemName, int vatInfo) throws JposException {
        checkIfClaimed();
        assertPrinterState(FPTR_PS_MONITOR);
        try {
            ReceiptItem item = new ReceiptItem();
            item.setItemName(itemName);
            item.setTaxId(TaxRate.taxIndexToTaxId(vatInfo));
            receiptService.verifyItem(item, posAndClerkId);

        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }

    }

    /* All add/remove listeners have empty implementations, because no events are generated */
    @Override
    public void addDirectIOListener(DirectIOListener l) {
    }

    @Override
    public void removeDirectIOListener(DirectIOListener l) {
    }

    @Override
    public void addErrorListener(ErrorListener l) {
    }

    @Override
    public void removeErrorListener(ErrorListener l) {
    }

    @Override
    public void addOutputCompleteListener(OutputCompleteListener l) {
    }

    @Override
    public void removeOutputCompleteListener(OutputCompleteListener l) {
    }

    @Override
    public void addStatusUpdateListener(StatusUpdateListener l) {

    }

    @Override
    public void removeStatusUpdateListener(StatusUpdateListener l) {
    }

    @Override
    public String getCheckHealthText() throws JposException {
        checkIfOpen();
        return healthCheckText;
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        checkIfOpen();
        return freezeEvents;
    }

    @Override
    public void setFreezeEvents(boolean fe) throws JposException {
        notSupportedError();
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        checkIfOpen();
        return "Examplo HDe Fiscal Printer";
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        checkIfOpen();
        return "Examplo HDe";
    }

    @Override
    public void checkHealth(int level) throws JposException {
        notSupportedError();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void directIO(int command, int[] data, Object object) throws JposException {
        checkIfClaimed();
        if (!(object instanceof ArrayList<?>)) {
            throw new JposException(JPOS_E_ILLEGAL, I18n.tr("strArrayListExpectedError"));
        }
        ArrayList<Byte> out = (ArrayList<Byte>) object;
        // command 30 sends the bytes passed in the list, so keep them
        if (command != DIO_WRITEPACKET) {
            out.clear();
        }
        try {
            switch (command) {
                case DIO_STATUS_ENQ:
                    // Writes the single value 5 and reads back one reply value, which becomes the
                    // only element of the list.
                    protocol.getConnection().write(5);
                    int response = getConnection().read();
                    // The cast keeps only the low eight bits of the value read, so 255 becomes -1
                    // and 256 becomes 0. Command 2 does the same.
                    out.add((byte) response);
                    break;

                case DIO_STATUS_DLE:
                    // Writes the single value 16 and reads one reply value, cast to a byte in the
                    // same way as the previous command.
                    protocol.getConnection().write(16);
                    response = getConnection().read();
                    out.add((byte) response);
                    break;

                case DIO_BEEP:
                    // Writes the single value 7 and reads nothing back, so the list stays empty.
                    protocol.getConnection().write(7);
                    break;

                case DIO_CAN:
                    // Writes the single value 24 and reads nothing back.
                    protocol.getConnection().write(24);
                    break;

                case DIO_SETTIMEOUT:
                    // data[0] is multiplied by 1000 before setTimeout; for example, 3 becomes
                    // 3000. data must hold at least one element.
                    protocol.getConnection().setTimeout(1000 * data[0]);
                    break;

                case DIO_READPACKET:{
                    // The packet text is turned back into bytes with ISO-8859-1, one byte per
                    // character. Characters 0 to 255 keep their values, and any character above
                    // that range becomes '?'.
                    String packet = protocol.receivePacket();
                    byte[] bytes = packet.getBytes(StandardCharsets.ISO_8859_1);
                    out.ensureCapacity(bytes.length);
                    for (int i=0;i<bytes.length;i++) {
                        out.add(bytes[i]);
                    }
                }
                break;

                case DIO_READPACKET_NOCS:{
                    // Same as the read above, but calls receivePacket(true) instead of
                    // receivePacket().
                    String packet = protocol.receivePacket(true);
                    byte[] bytes = packet.getBytes(StandardCharsets.ISO_8859_1);
                    out.ensureCapacity(bytes.length);
                    for (int i=0;i<bytes.length;i++) {
                        out.add(bytes[i]);
                    }
                }
                break;

                case DIO_WRITEPACKET:{
                    // send the bytes of the list as one packet
                    byte[] bytes = new byte[out.size()];
                    for (int i=0;i<bytes.length;i++) {
                        bytes[i]=out.get(i);
                    }
                    // new String(bytes) here uses the platform default charset, so bytes that
                    // charset cannot represent may not arrive unchanged.
                    String packet = new String(bytes);
                    protocol.sendPacket(packet);
                }
                break;

                default:
                    notSupportedError();
                    break;
            }
        } catch (ConnectionException ex) {
            // Connection failures become JPOS_E_FAILURE, with the connection message inserted into
            // the localized text. Device errors instead go through receiptService.translateError.
            throw new JposException(JPOS_E_FAILURE, String.format(I18n.tr("strIOError"), ex.getMessage()));

        } catch (FiscalDeviceException ex) {
            receiptService.translateError(ex);
        }
    }

    @Override
    public void open(String name) throws JposException {
        // Opens with no event callbacks; this class delivers no events anyway.
        this.open(name, null);
    }

    @Override
    public void release() throws JposException {
        super.release();
        // The state returns to MONITOR after the release, so a later claim starts from a known
        // state.
        this.setPrinterState(FPTR_PS_MONITOR);
    }

    public void setPrinterState(int state) {
        // Stores any value unchecked. It is public, so code outside this class can also move the
        // state.
        printerState = state;
    }
}
