/*
 * Lets the Connection a device service uses be injected and read back.
 */
package pl.aldelin.javapos.service;

import pl.aldelin.javapos.utils.Connection;

public interface Connectable {
	public void setConnection(Connection conn);
	public Connection getConnection();
}
