/*
 * Prints the device's reports. reportZ and changeReport raise the connection timeout to at least
 * MIN_Z_REPORT_TIMEOUT for the call and restore the old value in a finally block, even when
 * sending or the error check throws. Both periodicReport overloads send the "#o" type, one with a
 * begin and end date and one with a begin and end number; reportX is the date form run for today
 * only. Each method appends POS and clerk fields and checks the device error status after sending.
 */
package pl.aldelin.javapos.service.impl.printer;

import java.util.Calendar;

import pl.aldelin.javapos.data.POSAndClerkId;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;

/**
 * Implementacja usługi raportów starszych kas.
 */
public class LegacyReportService extends LegacyServiceBase {

	/**
	 * Passed as the type argument of periodicReport; reportX uses FULL_BY_DATE.
	 */
	public static final int FULL_BY_DATE = 0;
	public static final int FULL_BY_NUMBER = 16;

	public static final int MIN_Z_REPORT_TIMEOUT = 20000;
	public static final int MIN_Y_REPORT_TIMEOUT = 20000;

	public void reportZ(POSAndClerkId posAndClerkId, Calendar date) throws FiscalDeviceException {
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		int to = getProtocol().getConnection().getTimeout();
		// Example: a timeout of 5000 becomes 20000 for this call, while 30000 is kept as is.
		getProtocol().getConnection().setTimeout(to<MIN_Z_REPORT_TIMEOUT?MIN_Z_REPORT_TIMEOUT:to);
		try {
			// The leading 1 is followed by the report date as two-digit year, one-based month and
			// day.
			builder.begin().add("", 1).fieldSeparator().add("", date.get(Calendar.YEAR) % 100).fieldSeparator()
					.add("", date.get(Calendar.MONTH) + 1).fieldSeparator().add("", date.get(Calendar.DAY_OF_MONTH))
					.addType("#r");
			posAndClerkId.addToPacket(builder);
			builder.end();
			String request = builder.toString();
			getProtocol().sendPacket(request);
			getProtocol().checkError();
		}
		finally {
			getProtocol().getConnection().setTimeout(to);
		}
	}

	public void changeReport(POSAndClerkId posAndClerkId, boolean reset, String shift) throws FiscalDeviceException {
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		// A null shift is sent as an empty field.
		if (shift == null)
			shift = "";
		int to = getProtocol().getConnection().getTimeout();
		getProtocol().getConnection().setTimeout(to<MIN_Z_REPORT_TIMEOUT?MIN_Z_REPORT_TIMEOUT:to);
		try {
			POSAndClerkId ecrclerk = new POSAndClerkId();
			// A null posAndClerkId gives an empty clerk id and leaves the ECR id unset.
			ecrclerk.setClerkId(posAndClerkId == null ? "" : posAndClerkId.getClerkId());
			if (posAndClerkId != null)
				ecrclerk.setEcrId(posAndClerkId.getEcrId());
			// reset true sends 0 before "#k", otherwise 23.
			builder.begin().add("", (reset) ? 0 : 23).addType("#k").add("", shift).optionalFieldSeparator();
			ecrclerk.addToPacket(builder);
			builder.end();
			String request = builder.toString();
			getProtocol().sendPacket(request);
			getProtocol().checkError();
		}
		finally {
			getProtocol().getConnection().setTimeout(to);
		}
	}

	/**
	 * Periodic report.
	 * 
	 * @param type
	 * @param posAndClerkId
	 * @param bd
	 * @param ed
	 * @throws FiscalDeviceException
	 */
	public void periodicReport(int type, POSAndClerkId posAndClerkId, Calendar bd, Calendar ed)
			throws FiscalDeviceException {
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		// Sends begin date, end date and then type, each date as two-digit year, one-based month
		// and day; no timeout change is made here.
		builder.begin().add("", bd.get(Calendar.YEAR) % 100).fieldSeparator().add("", bd.get(Calendar.MONTH) + 1)
				.fieldSeparator().add("", bd.get(Calendar.DAY_OF_MONTH)).fieldSeparator()
				.add("", ed.get(Calendar.YEAR) % 100).fieldSeparator().add("", ed.get(Calendar.MONTH) + 1)
				.fieldSeparator().add("", ed.get(Calendar.DAY_OF_MONTH)).fieldSeparator().add("", type).addType("#o");
		posAndClerkId.addToPacket(builder);
		String request = builder.end().toString();
		getProtocol().sendPacket(request);
		getProtocol().checkError();
	}

	/**
	 * Periodic report.
	 * 
	 * @param type
	 * @param posAndClerkId
	 * @param begin
	 * @param end
	 * @throws FiscalDeviceException
	 */
	public void periodicReport(int type, POSAndClerkId posAndClerkId, int begin, int end) throws FiscalDeviceException {
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		// Here the type comes before "#o", and the begin and end numbers follow it, each closed by
		// a value separator.
		builder.begin().add("", type).addType("#o").add("", begin).valueSeparator().add("", end).valueSeparator();
		posAndClerkId.addToPacket(builder);
		String request = builder.end().toString();
		getProtocol().sendPacket(request);
		getProtocol().checkError();
	}

	/**
	 * Report X.
	 * 
	 * @param posAndClerkId
	 * @throws FiscalDeviceException
	 */
	public void reportX(POSAndClerkId posAndClerkId) throws FiscalDeviceException {
		Calendar dt = Calendar.getInstance();
		// The same Calendar is used as both begin and end date, so the report covers the current
		// day only.
		periodicReport(FULL_BY_DATE, posAndClerkId, dt, dt);
	}
}
