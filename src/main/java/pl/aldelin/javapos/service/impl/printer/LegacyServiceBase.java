/*
 * Holds the Protocol that every printer service subclass sends its packets through; it must be set
 * before any device method runs. It also turns a FiscalDeviceException into a localised
 * JposException. Two helpers convert JavaPOS fixed-point longs into BigDecimal values.
 */
package pl.aldelin.javapos.service.impl.printer;

import java.math.BigDecimal;

import jpos.JposConst;
import jpos.JposException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.Protocol;
import pl.aldelin.javapos.utils.i18n.I18n;

public class LegacyServiceBase {

	private static final Logger log = LogManager.getLogger(LegacyServiceBase.class);

	private Protocol protocol;

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public String getErrorDescription(FiscalDeviceException e) {
		// The device error code selects the message key, for example error 5 looks up
		// "strFPLError-5".
		String msg = I18n.tr(String.format("strFPLError-%d", e.getError()));
		// A result starting with "[[" is treated as a missing translation and replaced by the
		// generic unknown-error text, which is filled with the code.
		if (msg.startsWith("[["))
            msg = String.format(I18n.tr("strFPLError-unknown"), e.getError());
		return msg;
	}

	public void translateError(FiscalDeviceException e) throws JposException {
		try {
			// Always throws JPOS_E_FAILURE with the device code as the extended code; the catch
			// only logs the message before rethrowing.
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getError(), getErrorDescription(e), e);
		} catch (JposException ex) {
			log.error(ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			log.error("Unexpected error: "+ex.getMessage());
			throw ex;
		}
	}

	public BigDecimal jposQuantityToQuantity(long quantity) {
		BigDecimal result = new BigDecimal(quantity);
		// Quantities have three implied decimals: 1500 becomes 1.500.
		result = result.scaleByPowerOfTen(-3);
		return result;
	}

	public BigDecimal jposValueToValue(long value) {
        BigDecimal result = new BigDecimal(value);
        // Values have four implied decimals: 12345 becomes 1.2345.
        result = result.scaleByPowerOfTen(-4);
        return result;
    }
	
	}
