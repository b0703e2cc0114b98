/*
 * Device exception fixed to the OFFLINE code and an offline message.
 */
package pl.aldelin.javapos.utils;

public class FiscalDeviceOfflineException extends FiscalDeviceException {

    public FiscalDeviceOfflineException() {
        super(Error.OFFLINE, "Device is offline");
    }
}
