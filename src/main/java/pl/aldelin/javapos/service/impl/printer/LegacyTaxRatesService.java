/*
 * Reads and writes the device's VAT rates A to G. setTaxRates fills any missing letter with a
 * default TaxRate and sends all seven in letter order as a "$p" packet. getTaxRates reads them
 * from a day report. setVatValue stages single rates in taxRatesTable, and setVatTable merges the
 * staged rates over the device's current ones, sends the result and then empties the table.
 */
package pl.aldelin.javapos.service.impl.printer;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.data.POSAndClerkId;
import pl.aldelin.javapos.data.TaxRate;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;

/**
 * Implementacja usługi stawek starszych kas.
 */
public class LegacyTaxRatesService extends LegacyServiceBase {

	private static final Logger log = LogManager.getLogger(LegacyTaxRatesService.class);

    /**
     * Staging table filled by setVatValue and consumed by setVatTable; entries with the same
     * letter overwrite each other.
     */
    private LinkedHashMap<String, TaxRate> taxRatesTable = new LinkedHashMap<String, TaxRate>();
	
	/**
	 * Zmienia stawki podatków.
	 * 
	 * @param rates
	 *            mapa stawek
	 * @param ecrAndClerk
	 * @throws FiscalDeviceException
	 *             wyjątki drukarki fiskalnej
	 */
	public void setTaxRates(LinkedHashMap<String, TaxRate> rates, POSAndClerkId ecrAndClerk)
			throws FiscalDeviceException {
		char[] rateNames = "ABCDEFG".toCharArray();
		// jeśli brakuje którejś ze stawek to zastąp wyzerowaną
		for (int i = 0; i < rateNames.length; i++) {
	        String key = String.valueOf(rateNames[i]);
			// Missing letters are added to the caller's map, so the caller sees the filled entries
			// afterwards.
			if (!rates.containsKey(key))
			    rates.put(key, new TaxRate());
			ArrayUtils.remove(rateNames, 0);
		}
		LegacyPacketBuilder builder = new LegacyPacketBuilder();
		builder.begin();
		// The count is the map size, which includes every entry the caller passed.
		builder.add("", rates.size()).addType("$p");
		ecrAndClerk.addToPacket(builder);
		for (int i = 0; i < rateNames.length; i++) {
            String key = String.valueOf(rateNames[i]);
            TaxRate r = rates.get(key);
            BigDecimal rateCode = r.getRate();
			// Rates are written in A to G order, whatever the insertion order of the map.
			builder.add("", rateCode).valueSeparator();
		}
		builder.end();
		String request = builder.toString();
		getProtocol().sendPacket(request);
		getProtocol().checkError();
	}

	/**
	 * Zwraca bieżące stawki podatków.
	 * 
	 * @return mapa stawek
	 * @throws FiscalDeviceException
	 */
	public LinkedHashMap<String, TaxRate> getTaxRates() throws FiscalDeviceException {
        log.debug("enter");
		LegacyPOSReportService rep = new LegacyPOSReportService();
		rep.setProtocol(getProtocol());
		// The rates come from the DAY-mode report, read through the same protocol as this service.
		return rep.getReport(LegacyPOSReportService.Mode.DAY).getTaxRates();
	}

	public LinkedHashMap<String, TaxRate> getTaxRatesTable() {
		return taxRatesTable;
	}

	public void setTaxRatesTable(LinkedHashMap<String, TaxRate> taxRatesTable) {
		this.taxRatesTable = taxRatesTable;
	}
	
    public void setVatValue(int rateId, TaxRate rate) throws FiscalDeviceException  {
       String tr = null;
       // Ids below 65 are converted by TaxRate.taxIndexToTaxId; larger ids are used as character
       // codes, so 65 gives "A" and 71 gives "G".
       if (rateId < 65) {
           tr = String.valueOf(TaxRate.taxIndexToTaxId(rateId));
       }
       else {
           tr = String.valueOf((char)rateId);
       }
       taxRatesTable.put(tr, rate);
    }
    
    public void setVatTable(POSAndClerkId ecrAndClerk) throws FiscalDeviceException {
        log.debug("enter");
        // With nothing staged no request is sent and the device is not read.
        if (taxRatesTable.size() > 0) {
            LinkedHashMap<String, TaxRate> ctr =  this.getTaxRates();
            Iterator<String> ki = taxRatesTable.keySet().iterator();
            while (ki.hasNext()) {
                log.debug("key="+ki);
                String k = ki.next();
                // Staged rates replace the device's rate for the same letter and leave the others
                // as read.
                ctr.put(k, taxRatesTable.get(k));
            }
            this.setTaxRates(ctr, ecrAndClerk);
            // Cleared only after setTaxRates returns, so a device error keeps the staged entries
            // for a retry.
            taxRatesTable.clear();
        }
    }

}
