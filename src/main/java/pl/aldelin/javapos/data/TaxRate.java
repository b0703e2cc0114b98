/*
 * Holds a tax rate as a Type plus a BigDecimal value. setRate(BigDecimal) sorts a number into a
 * type: the Consts marker strings and the numbers 100 and 101 become FREE or UNUSED, and other
 * values from 0 to 100 become PERCENT. setRate(Type) sets the value to zero instead. Static
 * helpers convert between tax letters starting at 'A' and 1-based indices.
 */
package pl.aldelin.javapos.data;

import java.math.BigDecimal;

import pl.aldelin.javapos.Consts;
import pl.aldelin.javapos.utils.FiscalDeviceException;

public final class TaxRate {

    private Type type;
    private BigDecimal rate;

    public TaxRate() {
        setRate(Type.UNUSED);
    }

    public TaxRate(Type type) {
        setRate(type);
    }

    public TaxRate(BigDecimal rate) throws FiscalDeviceException {
        setRate(rate);
    }

    public enum Type {
        UNUSED,
        FREE,
        PERCENT;
    }

    public Type getType() {
        return type;
    }

    public BigDecimal getRate() {
        return rate;
    }

    /**
     * A null rate throws NullPointerException at the first compareTo; branch order matters, since
     * 100 must be caught as FREE before the general 0 to 100 range.
     */
    public void setRate(BigDecimal rate) throws FiscalDeviceException {

        if (rate.compareTo(new BigDecimal(Consts.TaxRate.FREE)) == 0) {
            type = Type.FREE;
        } else if (rate.compareTo(new BigDecimal(Consts.TaxRate.UNUSED)) == 0) {
            type = Type.UNUSED;
        } else if (rate.compareTo(new BigDecimal(100)) == 0) {
            // 100 oznacza stawkę zwolnioną
            type = Type.FREE;
            rate = new BigDecimal(Consts.TaxRate.FREE);
        } else if (rate.compareTo(new BigDecimal(101)) == 0) {
            // 101 oznacza stawkę nieużywaną
            type = Type.UNUSED;
            rate = new BigDecimal(Consts.TaxRate.UNUSED);
        } else if (rate.longValue() >= 0 && rate.longValue() <= 100) {
            type = Type.PERCENT;
        } else {
            throw new FiscalDeviceException("Percentage tax rate out of range.");
        }

        this.rate = rate;
    }

    public void setRate(Type type) {
        this.rate = new BigDecimal(0);
        this.type = type;
    }

    @Override
    public String toString() {
        // Only PERCENT rates print their number; FREE and UNUSED print their names.
        return type == Type.PERCENT ? rate.toString() : type == Type.FREE ? "FREE" : "UNUSED";
    }

    public static char taxIndexToTaxId(int taxIndex) {
        // Index 1 gives 'A' and 3 gives 'C'; no range check is made, so 0 gives the character
        // before 'A'.
        return (char) ('A' + taxIndex - 1);
    }

    public static int taxIdToTaxIndex(char taxId) {
        return taxId - 'A' + 1;
    }
}
