/*
 * Frames text commands for a fiscal printer and reads its replies and status. sendPacket converts
 * the request to Mazovia bytes and wraps it as ESC P, body, checksum, ESC backslash. receivePacket
 * reads one such frame, strips the markers and checks the two-character checksum. getStatus sends
 * two single-byte queries and decodes the replies into a Status. checkError and initialize use
 * these: status first, then an error-code query when the last command failed. Connection and I/O
 * failures become a FiscalDeviceException with COMM_ERROR.
 */
package pl.aldelin.javapos.utils.transport;

import static pl.aldelin.javapos.utils.FiscalDeviceException.Error.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.ConnectionException;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.FiscalDeviceHardwareFailureException;
import pl.aldelin.javapos.utils.FiscalDeviceOfflineException;
import pl.aldelin.javapos.utils.FiscalDeviceOutOfPaperException;
import pl.aldelin.javapos.utils.converters.MazoviaCharsetConverter;
import pl.aldelin.javapos.utils.printer.LegacyPacketChecksum;

public class LegacyFiscalPrinterProtocol extends AbstractProtocol {

	private static final Logger log = LogManager.getLogger(LegacyFiscalPrinterProtocol.class);

	/**
	 * ESC P opens each frame; receivePacket removes it as "\033P".
	 */
	private static final byte[] START_SEQUENCE = new byte[] { 0x1b, 0x50 };

	/**
	 * ESC backslash closes each frame; receivePacket removes it as "\033\\".
	 */
	private static final byte[] STOP_SEQUENCE = new byte[] { 0x1b, 0x5c };

	/**
	 * Holds the flags decoded from the two status bytes in getStatus; every flag is false until a
	 * setter runs. Being a non-static inner class, it needs an enclosing protocol instance.
	 */
	public class Status {

		private boolean fiscal;

		private boolean success;

		private boolean transaction;

		private boolean lastTransaction;

		private boolean online;

		private boolean noPaper;

		private boolean hwError;

		public boolean isFiscal() {
			return fiscal;
		}

		public void setFiscal(boolean fiscal) {
			this.fiscal = fiscal;
		}

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public boolean isTransaction() {
			return transaction;
		}

		public void setTransaction(boolean transaction) {
			this.transaction = transaction;
		}

		public boolean isLastTransaction() {
			return lastTransaction;
		}

		public void setLastTransaction(boolean lastTransaction) {
			this.lastTransaction = lastTransaction;
		}

		public boolean isOnline() {
			return online;
		}

		public void setOnline(boolean online) {
			this.online = online;
		}

		public boolean isNoPaper() {
			return noPaper;
		}

		public void setNoPaper(boolean noPaper) {
			this.noPaper = noPaper;
		}

		public boolean isHwError() {
			return hwError;
		}

		public void setHwError(boolean hwError) {
			this.hwError = hwError;
		}

	}

	@Override
	public void sendPacket(String request) throws FiscalDeviceException {
		// Conversion comes first so the checksum covers the bytes the device actually receives.
		byte[] requestBytes = new MazoviaCharsetConverter().fromUTF8(request);
		LegacyPacketChecksum checksum = new LegacyPacketChecksum(requestBytes);

		try {
			log.debug("seding packet: " + new String(requestBytes));

			ByteArrayOutputStream output = new ByteArrayOutputStream();

			// receivePacket reads up to the same sequences; the checksum sits between the body and
			// the stop sequence.
			output.write(START_SEQUENCE);
			output.write(requestBytes);
			output.write(checksum.toString().getBytes());
			output.write(STOP_SEQUENCE);

			// The whole frame goes out in a single write, so start, body, checksum and stop are
			// sent together.
			getConnection().write(output.toByteArray());
		} catch (IOException ioEx) {
			log.error(ioEx);
			throw new FiscalDeviceException(COMM_ERROR, "Unable to send packet to device");
		} catch (ConnectionException ex) {
			log.error(ex);
			throw new FiscalDeviceException(COMM_ERROR, "Unable to send packet to device");
		}

	}

	@Override
	public String receivePacket() throws FiscalDeviceException {
		return receivePacket(false);
	}

	@Override
	public String receivePacket(boolean ignoreChecksum) throws FiscalDeviceException {
		try {
			byte[] bPacket = getConnection().read(START_SEQUENCE, STOP_SEQUENCE);
			// ISO-8859-1 keeps one char per byte, so Mazovia letters reach the checksum unchanged.
			String packet = new String(bPacket, StandardCharsets.ISO_8859_1);

			log.debug("received packet: " + packet);

			// replace removes every occurrence, not only the leading and trailing markers.
			packet = packet.replace("\033P", "");
			packet = packet.replace("\033\\", "");

			// With ignoreChecksum set, the two checksum characters stay on the returned string.
			if (!ignoreChecksum) {
				// A body must remain after the checksum is cut off, so a two-character packet such
				// as "AB" is rejected here.
				if (packet.length() <= 2)
					throw new FiscalDeviceException(COMM_ERROR, "Packet received from device is too short");

				// the last two characters carry the checksum
				String cksum = packet.substring(packet.length() - 2);

				// For example, "XYZ12" gives cksum "12" and body "XYZ".
				packet = packet.substring(0, packet.length() - 2);

				// The checksum is recomputed over the body's bytes alone, without its last two
				// characters.
				LegacyPacketChecksum checksum = new LegacyPacketChecksum(packet.getBytes(StandardCharsets.ISO_8859_1));

				if (!checksum.toString().equals(cksum)) {
					log.error("invalid packet checksum");
					throw new FiscalDeviceException("Invalid checksum");
				}
			}

			return packet;
		} catch (ConnectionException ex) {
			log.error(ex);
			throw new FiscalDeviceException(COMM_ERROR, "Unable to read packet from device");
		}
	}

	@Override
	public void checkError() throws FiscalDeviceException {
		// Checks run in a fixed order: offline, device error code, paper, hardware. Only the first
		// failing one is thrown.
		Status status = getStatus();

		if (!status.isOnline())
			throw new FiscalDeviceOfflineException();

		if (!status.isSuccess()) {
			String request = "#n";
			sendPacket(request);
			// The reply is read unchecked. After "1#E" is removed, the rest must be a decimal
			// integer, or parseInt throws an unchecked NumberFormatException.
			String response = receivePacket(true);

			response = response.replace("1#E", "");

			int err = Integer.parseInt(response);

			// Zero means no error. Any other code is passed to the FiscalDeviceException(int)
			// constructor.
			if (err != 0) {
				log.debug(String.format("Device reported error: %d", err));
				throw new FiscalDeviceException(err);
			}

		}

		if (status.isNoPaper())
			throw new FiscalDeviceOutOfPaperException();

		if (status.isHwError())
			throw new FiscalDeviceHardwareFailureException();
	}

	public Status getStatus() throws FiscalDeviceException {
		try {
			// ENQ returns the transaction status byte, DLE the device status byte
			getConnection().write(5);
			// Each query byte is followed by exactly one read, so every reply pairs with its
			// query.
			int statusByte1 = getConnection().read();

			getConnection().write(0x10);
			int statusByte2 = getConnection().read();

			Status result = new Status();

			// For example, statusByte1 0x05 sets lastTransaction and success, and leaves
			// transaction and fiscal false. Bits above 0x08 are ignored.
			result.setLastTransaction((statusByte1 & 0x01) > 0);
			result.setTransaction((statusByte1 & 0x02) > 0);
			result.setSuccess((statusByte1 & 0x04) > 0);
			result.setFiscal((statusByte1 & 0x08) > 0);

			result.setHwError((statusByte2 & 0x01) > 0);
			result.setNoPaper((statusByte2 & 0x02) > 0);
			// For example, statusByte2 0x06 means online with no paper, so checkError throws
			// FiscalDeviceOutOfPaperException.
			result.setOnline((statusByte2 & 0x04) > 0);

			return result;
		} catch (ConnectionException ex) {
			log.error("Status read error: " + ex.getMessage());
			throw new FiscalDeviceException(COMM_ERROR);
		}
	}

	public void initialize() throws FiscalDeviceException {
		String request = "1#e";
		// No reply packet is read here; the result is judged only through checkError.
		sendPacket(request);
		checkError();
	}

}
