/*
 * Reads status and counter reports from the device and maps the reply fields into plain values.
 * getReport sends the mode ahead of the "#s" type, parses the reply against "2#X" and fills a
 * POSReport, including seven tax rates and seven totalizers keyed "A" to "G". The other methods
 * send their own request codes and return single fields as strings. Every call sends a request and
 * then blocks on receivePacket for the answer.
 */
package pl.aldelin.javapos.service.impl.printer;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.Consts;
import pl.aldelin.javapos.data.POSReport;
import pl.aldelin.javapos.data.TaxRate;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;
import pl.aldelin.javapos.utils.printer.LegacyPacketParser;

public class LegacyPOSReportService extends LegacyServiceBase {

	private static final Logger log = LogManager.getLogger(LegacyTaxRatesService.class);

	/**
	 * Values sent as the first field of the "#s" report request.
	 */
	public interface Mode {
		public static final int TRANSACTION = 22;
		public static final int DAY = 23;
		public static final int CURRENCY = 99;
	}

	/**
	 * Returns POS report.
	 * 
	 * @param mode
	 *            One of Mode.TRANSACTION or Mode.DAY
	 * @return new POSReport instance
	 * @throws FiscalDeviceException
	 *             exception thrown in case of an error during communication
	 */
	public POSReport getReport(int mode) throws FiscalDeviceException {
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		String request = builder.begin().add("", mode).addType("#s").end().toString();
		getProtocol().sendPacket(request);
		String response = getProtocol().receivePacket();
		LegacyPacketParser parser = new LegacyPacketParser("2#X");
		parser.parse(response);
		POSReport result = new POSReport();
		// Fields 1, 3 and 4 become true only when they equal 1; any other number gives false, and
		// an empty or missing field makes parseInt throw.
		result.setLastError(Integer.parseInt(parser.getValues().get("2")));
		result.setFiscal(Integer.parseInt(parser.getValues().get("1")) == 1);
		result.setInTransaction(Integer.parseInt(parser.getValues().get("3")) == 1);
		result.setTransactionOk(Integer.parseInt(parser.getValues().get("4")) == 1);
		result.setResetCount(Integer.parseInt(parser.getValues().get("6")));
		// The device sends a two-digit year, so 2000 is added.
		result.setYear(Integer.parseInt(parser.getValues().get("7")) + 2000);
		result.setMonth(Integer.parseInt(parser.getValues().get("8")));
		result.setDay(Integer.parseInt(parser.getValues().get("9")));
		result.setReceiptCount(Integer.parseInt(parser.getValues().get("17")));
		result.setCash(new BigDecimal(parser.getValues().get("25")));
		result.setUniqueNumber(parser.getValues().get("26"));
		// stawki
		LinkedHashMap<String, TaxRate> taxRates = result.getTaxRates();
		// Rate letters map to fields 10 to 16: i=0 gives "A" from "10", and i=6 gives "G" from
		// "16".
		for (int i = 0; i < 7; i++) {
			String dkey = String.valueOf((char)('A'+i));
			String skey = Integer.toString(i + 10);
			String v = parser.getValues().get(skey);
			// An empty rate field is stored as Consts.TaxRate.FREE instead of failing in the
			// BigDecimal constructor.
			BigDecimal dv =  (v.isEmpty()) ? new BigDecimal(Consts.TaxRate.FREE) : new BigDecimal(v);
			TaxRate tr = new TaxRate(dv);
			taxRates.put(dkey, tr);
			log.debug("getTaxRates(): Tax rate "+dkey+": "+tr.toString());
		}
		// liczniki stawek
		LinkedHashMap<String, BigDecimal> totalizers = result.getTotalizers();
		// Totalizers use fields 18 to 24 in the same letter order, so "G" comes from "24"; an
		// empty field becomes Consts.TaxRate.UNUSED.
		for (int i = 0; i < 7; i++) {
			String dkey = String.valueOf((char)('A'+i));
			String skey = Integer.toString(i + 18);
			String v = parser.getValues().get(skey);
			BigDecimal dv = (v.isEmpty()) ? new BigDecimal(Consts.TaxRate.UNUSED) : new BigDecimal(v); 
			totalizers.put(dkey, dv);
			log.debug("getTaxRates(): Totalizer "+dkey+": "+dv);
		}
		log.debug("getReport(): result: "+result.toString());
		return result;
	}
	
	/**
	 * Gets last invoice number.
	 * 
	 * @return last invoice number
	 * @throws FiscalDeviceException
	 */
	public String getLastInvoiceNumber() throws FiscalDeviceException {
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		String request = builder.begin().addType("50#s").end().toString();
		getProtocol().sendPacket(request);
		String response = getProtocol().receivePacket();
		LegacyPacketParser parser = new LegacyPacketParser("50#X");
		parser.parse(response);
		String result = "0";
		// Replies with more than six fields carry the number in field 3, shorter ones in field 2.
		if (parser.getValues().size() > 6) {
			result = parser.getValues().get("3");
		}
		else {
			result = parser.getValues().get("2");
		}
		return result;
	}

	/**
	 * Returns firmware version
	 * 
	 * @return firmware version
	 * @throws FiscalDeviceException
	 */
	public String getFirmwareVersion() throws FiscalDeviceException {
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		String request = builder.begin().addType("#v").end().toString();
		getProtocol().sendPacket(request);
		String response = getProtocol().receivePacket(true);
		LegacyPacketParser parser = new LegacyPacketParser("1#R");
		parser.parse(response);
		// Fields 1 and 2 of the "1#R" reply are joined with a single space.
		String result = parser.getValues().get("1") + " " + parser.getValues().get("2");
		return result;
	}
	
	/**
	 * Returns last daily report number.
	 * 
	 * @return last daily report number
	 * @throws FiscalDeviceException
	 */
	public String getLastDailyReportNumber() throws FiscalDeviceException {
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		String request = builder.begin().addType("24#s").end().toString();
		getProtocol().sendPacket(request);
		String response = getProtocol().receivePacket();
		LegacyPacketParser parser = new LegacyPacketParser("3#X");
		parser.parse(response);
		// The daily report number is field 4 of the "3#X" reply.
		String result = parser.getValues().get("4");
		return result;
	}
}
