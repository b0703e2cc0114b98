/*
 * Device exception fixed to the ERR_PRINTING_DEVICE code with a preset message.
 */
package pl.aldelin.javapos.utils;

public class FiscalDeviceHardwareFailureException extends FiscalDeviceException {

    public FiscalDeviceHardwareFailureException() {
        super(Error.ERR_PRINTING_DEVICE, "Device is out of paper");
    }
    
}
