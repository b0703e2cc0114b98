/*
 * A mutable holder for report data: fiscal flag, last error code, transaction flags, reset count,
 * a date kept as separate year, month and day, receipt count, tax rates, payment totalizers, cash
 * and a unique number. Values go in through setters and come out through getters, and nothing is
 * checked or derived on the way. Tax rates and totalizers have no setters, so callers fill them by
 * changing the maps the getters return.
 */
package pl.aldelin.javapos.data;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

public class POSReport {

    private boolean fiscal;
    private int lastError;
    private boolean inTransaction, transactionOk;
    private int resetCount;
    private int year, month, day;
    private int receiptCount;
    /**
     * Created empty and never reassigned here, so getTaxRates never returns null; LinkedHashMap
     * keeps keys in insertion order, which toString and any iteration follow.
     */
    private LinkedHashMap<String, TaxRate> taxRates = new LinkedHashMap<>();
    /**
     * Like taxRates, this map is created empty, has no setter and keeps payment names in the order
     * they were added.
     */
    private LinkedHashMap<String, BigDecimal> totalizers = new LinkedHashMap<>();
    /**
     * Starts as null until setCash is called, so callers must handle a null amount and toString
     * prints "cash=null".
     */
    private BigDecimal cash;
    /**
     * Defaults to an empty string rather than null, though setUniqueNumber accepts any value, null
     * included.
     */
    private String uniqueNumber = "";

    public boolean isFiscal() {
        return fiscal;
    }

    public int getLastError() {
        return lastError;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public boolean isTransactionOk() {
        return transactionOk;
    }

    public int getResetCount() {
        return resetCount;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * Zwraca zarejestrowane stawki podatku.
     *
     * @return Kolekcja map stawek podatku
     */
    public LinkedHashMap<String, TaxRate> getTaxRates() {
        // Returns the map itself, not a copy, so entries a caller puts into it become part of this
        // report.
        return taxRates;
    }

    /**
     * Zwraca ilość wystawionych paragonów.
     *
     * @return ilość paragonów.
     */
    public int getReceiptCount() {
        return receiptCount;
    }

    /**
     * Zwraca zarejestrowane kwoty poszczególnych rodzajów płatności.
     *
     * @return Kolekcja map kwot i nazw płatności.
     */
    public LinkedHashMap<String, BigDecimal> getTotalizers() {
        return totalizers;
    }

    /**
     * Zwraca kwotę gotówki.
     *
     * @return kwota gotówki
     */
    public BigDecimal getCash() {
        return cash;
    }

    public String getUniqueNumber() {
        return uniqueNumber;
    }

    public void setFiscal(boolean fiscal) {
        this.fiscal = fiscal;
    }

    public void setLastError(int lastError) {
        this.lastError = lastError;
    }

    public void setInTransaction(boolean inTransaction) {
        this.inTransaction = inTransaction;
    }

    public void setTransactionOk(boolean transactionOk) {
        this.transactionOk = transactionOk;
    }

    public void setResetCount(int resetCount) {
        this.resetCount = resetCount;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setReceiptCount(int receiptCount) {
        this.receiptCount = receiptCount;
    }

    public void setCash(BigDecimal cash) {
        this.cash = cash;
    }

    public void setUniqueNumber(String uniqueNumber) {
        this.uniqueNumber = uniqueNumber;
    }

    @Override
    public String toString() {
        // Joins every field into one line, with the maps shown through their own toString in
        // insertion order.
        return "EcrReport{"
                + "fiscal=" + fiscal
                + ", lastError=" + lastError
                + ", inTransaction=" + inTransaction
                + ", transactionOk=" + transactionOk
                + ", resetCount=" + resetCount
                + ", year=" + year
                + ", month=" + month
                + ", day=" + day
                + ", receiptCount=" + receiptCount
                + ", taxRates=" + taxRates
                + ", totalizers=" + totalizers
                + ", cash=" + cash
                + ", uniqueNumber=" + uniqueNumber
                + '}';
    }
}
