/*
 * Shared constants grouped as nested interfaces: tax rate marker strings, payment type and direct
 * I/O codes for the fiscal printer, and decimal scales used when rounding amounts and quantities.
 */
package pl.aldelin.javapos;

public interface Consts {

    interface TaxRate {

        /**
         * TaxRate.setRate compares a rate numerically with this string and marks it UNUSED on a
         * match; FREE is matched the same way.
         */
        String UNUSED = "99.99";

        String FREE = "98.99";
    }

    interface FiscalPrinter {

        interface PaymentType {

            int CASH = 0;
            int CARD = 1;
            int CHECK = 2;
            int VOUCHER = 3;
            int OTHER = 4;
            int CREDIT = 5;
            int TRANSFER = 6;
            int CURRENCY = 7;
        }

        interface DirectIO {

            int DIO_STATUS_ENQ = 1;
            int DIO_STATUS_DLE = 2;
            int DIO_BEEP = 3;
            int DIO_CAN = 4;
            int DIO_SETTIMEOUT = 10;
            int DIO_READPACKET = 20;
            int DIO_READPACKET_NOCS = 21;
            int DIO_WRITEPACKET = 30;
        }
    }

    interface Rounding {

        int QUANTITY_SCALE = 3;
        int AMOUNT_SCALE = 2;
    }
}
