/*
 * Device exception fixed to the NO_PAPER code and an out-of-paper message.
 */
package pl.aldelin.javapos.utils;

public class FiscalDeviceOutOfPaperException extends FiscalDeviceException {

    public FiscalDeviceOutOfPaperException() {
        super(Error.NO_PAPER, "Device is out of paper");
    }
}
