/*
 * Sets and reads the device clock. setDateTime encodes the calendar as two-digit year, one-based
 * month, day, hour, minute and second before the "$c" type, adds POS and clerk fields, sends the
 * packet and checks the error status. getDateTime sends a bare "#c" request, parses the reply
 * against the "1#C" pattern and rebuilds a Calendar from fields 1 to 5. The decoding reverses the
 * encoding: 2000 is added to the year and one is taken from the month.
 */
package pl.aldelin.javapos.service.impl.printer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.data.POSAndClerkId;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;
import pl.aldelin.javapos.utils.printer.LegacyPacketParser;

/**
 * Implementacja usługi daty i czasu starszych kas.
 */
public class LegacyDateTimeService extends LegacyServiceBase {

	private static final Logger log = LogManager.getLogger(LegacyDateTimeService.class);

	public void setDateTime(Calendar date, POSAndClerkId posAndClerkId) throws FiscalDeviceException {
		// The formatter only feeds the debug log; the packet is built from raw Calendar fields.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		log.debug("setDateTime(): date: " + sdf.format(date.getTime()));
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		// Calendar.MONTH is zero-based, so one is added; only the last two digits of the year are
		// sent.
		builder.begin().add("", date.get(Calendar.YEAR) % 100).fieldSeparator()
				.add("", date.get(Calendar.MONTH) + 1).fieldSeparator()
				.add("", date.get(Calendar.DAY_OF_MONTH)).fieldSeparator()
				.add("", date.get(Calendar.HOUR_OF_DAY)).fieldSeparator()
				.add("", date.get(Calendar.MINUTE)).fieldSeparator()
				.add("", date.get(Calendar.SECOND)).addType("$c");
		posAndClerkId.addToPacket(builder);
		builder.end();
		String request = builder.toString();
		getProtocol().sendPacket(request);
		getProtocol().checkError();
	}

	public Calendar getDateTime() throws FiscalDeviceException {
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		builder.begin().addType("#c").end();
		String request = builder.toString();
		getProtocol().sendPacket(request);
		String response = getProtocol().receivePacket(true);
		LegacyPacketParser parser = new LegacyPacketParser("1#C");
		parser.parse(response);
		Calendar result = Calendar.getInstance();
		// The device reports no seconds, so they and the milliseconds stay zero.
		result.clear();
		LinkedHashMap<String, String> values = parser.getValues();
		// Fields 1 to 5 hold year, month, day, hour and minute; a missing or non-numeric field
		// makes parseInt throw NumberFormatException.
		result.set(Integer.parseInt(values.get("1")) + 2000, Integer.parseInt(values.get("2")) - 1,
				Integer.parseInt(values.get("3")), Integer.parseInt(values.get("4")), Integer.parseInt(values.get("5")));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		log.debug("getDateTime(): result: " + sdf.format(result.getTime()));
		return result;
	}
}
