/*
 * Exchanges packets over a Connection given through setConnection. Sending, receiving and error
 * checks report failures as FiscalDeviceException.
 */
package pl.aldelin.javapos.utils;

public interface Protocol {
    public void sendPacket(String packet) throws FiscalDeviceException;
    public String receivePacket() throws FiscalDeviceException;
    public String receivePacket(boolean checkStatus) throws FiscalDeviceException;
    public void checkError() throws FiscalDeviceException;
    public void setConnection(Connection connection);
    public Connection getConnection();
}
