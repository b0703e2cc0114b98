package pl.aldelin.javapos.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

import pl.aldelin.javapos.Consts.Rounding;

/**
 * Amounts and quantity are rounded half-up to a fixed scale when set. They are returned with
 * trailing zeros stripped.
 */
public final class ReceiptItem implements Cloneable {

    /**
     * A scale applies only to values set after it. Changing a scale does not re-round stored
     * fields, so set scales before quantity, price, value and discount.
     */
    private int valueScale = Rounding.AMOUNT_SCALE;

    private int quantityScale = Rounding.QUANTITY_SCALE;
    private String itemName;
    private String itemDescription;
    private BigDecimal quantity = new BigDecimal(0);
    private BigDecimal price = new BigDecimal(0);
    private BigDecimal value = new BigDecimal(0);
    /**
     * By default the tax id is 'A', which taxIdToTaxIndex maps to index 1, and there is no
     * discount.
     */
    private char taxId = 'A';
    private int discountType = 0;
    private String discountName;
    private int discountDescription = 0;
    private BigDecimal discount = new BigDecimal(0);
    private String unit = "";

    /**
     * {@inheritDoc}
     */
    @Override
    public ReceiptItem clone() throws CloneNotSupportedException {
        // This is a field-by-field copy. Every field is a primitive or an immutable BigDecimal or
        // String, so a setter called on one copy never shows in the other.
        return (ReceiptItem) super.clone();
    }


    /**
     * Zwraca nazwę towaru.
     *
     * @return nazwa.
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * Ustawia nazwę towaru.
     *
     * @param itemName nazwa towaru
     * @see #getItemName()
     */
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * Zwraca opis towaru.
     *
     * @return opis.
     */
    public String getItemDescription() {
        return itemDescription;
    }

    /**
     * Ustawia opis towaru.
     *
     * @param itemDescription opis towaru.
     * @see #getItemDescription()
     */
    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    /**
     * Zwraca ilość towaru.
     *
     * @return ilość.
     */
    public BigDecimal getQuantity() {
        // 2.000 comes back as 2 and 1.500 as 1.5. Stripping can give a negative scale: 100.000
        // becomes 1E+2, so use toPlainString when text is needed.
        return quantity.stripTrailingZeros();
    }

    /**
     * Ustawia ilość towaru.
     *
     * @param quantity ilość towaru
     * @see #getQuantity()
     */
    public void setQuantity(BigDecimal quantity) {
        // With quantity scale 3, 1.2345 becomes 1.235. A null argument throws
        // NullPointerException.
        this.quantity = quantity.setScale(quantityScale, RoundingMode.HALF_UP);
    }

    /**
     * Zwraca cenę sprzedaży towaru.
     *
     * @return cena sprzedaży.
     */
    public BigDecimal getPrice() {
        return price.stripTrailingZeros();
    }

    /**
     * Ustawia cenę sprzedaży towaru.
     *
     * @param price cena sprzedaży towaru
     * @see #getPrice()
     */
    public void setPrice(BigDecimal price) {
        // With value scale 2, 9.995 rounds half-up to 10.00.
        this.price = price.setScale(valueScale, RoundingMode.HALF_UP);
    }

    /**
     * Zwraca wartość sprzedanego towaru.
     *
     * @return wartość towaru.
     */
    public BigDecimal getValue() {
        return value.stripTrailingZeros();
    }

    /**
     * Ustawia wartość sprzedanego towaru.
     *
     * @param value kwota sprzedaży towaru.
     * @see #getValue()
     */
    public void setValue(BigDecimal value) {
        this.value = value.setScale(valueScale, RoundingMode.HALF_UP);
    }

    /**
     * Zwraca identyfikator stawki podatku towaru.
     *
     * @return identyfikator stawki podatku.
     * @see pl.aldelin.javapos.data.TaxRate
     */
    public char getTaxId() {
        return taxId;
    }

    /**
     * Ustawia identyfikator stawki podatku towaru.
     *
     * @param taxId identyfikator stawki podatku.
     * @see #getTaxId()
     */
    public void setTaxId(char taxId) {
        this.taxId = taxId;
    }

    /**
     * Zwraca rodzaj rabatu.
     *
     * @return rodzaj rabatu.
     * @see pl.aldelin.javapos.data.ReceiptItem.DiscountType
     */
    public int getDiscountType() {
        return discountType;
    }

    /**
     * Ustawia rodzaj rabatu jednego ze zdefiniowanych w klasie {@link DiscountType}
     *
     * @param discountType rodzaj rabatu.
     * @see #getDiscountType()
     */
    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    /**
     * Zwraca nazwę rabatu.
     *
     * @return nazwa rabatu.
     */
    public String getDiscountName() {
        return discountName;
    }

    /**
     * Ustawia nazwę rabatu.
     *
     * @param discountName nazwa rabatu.
     * @see #getDiscountName()
     */
    public void setDiscountName(String discountName) {
        this.discountName = discountName;
    }

    /**
     * Zwraca opis rabatu.
     *
     * @return opis rabatu
     */
    public int getDiscountDescription() {
        return discountDescription;
    }

    /**
     * Ustawia opis rabatu.
     *
     * @param discountDescription opis rabatu
     * @see #getDiscountDescription()
     */
    public void setDiscountDescription(int discountDescription) {
        this.discountDescription = discountDescription;
    }

    /**
     * Zwraca wartość rabatu.
     *
     * @return wartość rabatu.
     */
    public BigDecimal getDiscount() {
        return discount.stripTrailingZeros();
    }

    /**
     * Ustawia wartość rabatu.
     *
     * @param discount wartość rabatu.
     * @see #getDiscount()
     */
    public void setDiscount(BigDecimal discount) {
        this.discount = discount.setScale(valueScale, RoundingMode.HALF_UP);
    }

    /**
     * Zwraca jednostkę pozycji (pusty tekst, gdy nie ustawiono).
     *
     * @return jednostka pozycji.
     */
    public String getUnit() {
        // setUnit accepts null, so the getter maps it to an empty string.
        return this.unit == null ? "" : this.unit;
    }

    /**
     * Ustawia jednostkę pozycji.
     *
     * @param unit jednostka pozycji
     * @see #getUnit()
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getValueScale() {
        return valueScale;
    }

    public void setValueScale(int valueScale) {
        this.valueScale = valueScale;
    }

    public int getQuantityScale() {
        return quantityScale;
    }

    public void setQuantityScale( int quantityScale ) {
        this.quantityScale = quantityScale;
    }

    /**
     * These are the values for discountType. setDiscountType does not check that its argument is
     * one of them.
     */
    public interface DiscountType {

        int NONE = 0;
        int DISCOUNT_AMOUNT = 1;
        int DISCOUNT_PERCENT = 2;
        int MARKUP_AMOUNT = 3;
        int MARKUP_PERCENT = 4;
    }
}
