import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposException;

/**
 * The POS application's part: opens the fiscal printer by its logical name through JavaPOS, prints a
 * sales receipt of two items paid in cash and shows the receipt number the printer gives it.
 */
public class PrintReceipt {

    public static void main(String[] args) throws JposException {
        FiscalPrinter printer = new FiscalPrinter();
        printer.open(args.length > 0 ? args[0] : "HDe");
        try {
            printer.claim(1000);
            printer.setDeviceEnabled(true);
            printer.setFiscalReceiptType(FiscalPrinterConst.FPTR_RT_SALES);
            printer.beginFiscalReceipt(true);
            // amounts in 1/10000 PLN, quantities in 1/1000, tax rate 1 = A, 2 = B
            printer.printRecItem("Chleb żytni", 70000, 2000, 1, 35000, "szt");
            printer.printRecItem("Mleko 2%", 32900, 1000, 2, 32900, "l");
            printer.printRecTotal(102900, 200000, "0");
            printer.endFiscalReceipt(false);

            String[] number = new String[1];
            printer.getData(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER, null, number);
            System.out.println("Receipt number: " + number[0]);
            printer.setDeviceEnabled(false);
            printer.release();
        } finally {
            printer.close();
        }
    }
}
