/*
 * Records cash put into or taken out of the device drawer. Both public methods build the same
 * packet through buildCashInOutPacket, which differ only in the type code, then send it through
 * the inherited protocol and check the device's error status. The amount is rounded to the
 * project's amount scale and written without exponent or trailing zeros.
 */
package pl.aldelin.javapos.service.impl.printer;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.Consts.Rounding;
import pl.aldelin.javapos.data.POSAndClerkId;
import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;

public class LegacyCashService extends LegacyServiceBase {

    private static final Logger log = LogManager.getLogger(LegacyCashService.class);

    private String buildCashInOutPacket(String type, BigDecimal amount, POSAndClerkId posAndClerkId) throws FiscalDeviceException {
        // stripTrailingZeros turns 10.00 into 1E+1, so toPlainString is needed below to write it
        // back as 10.
        amount = amount.setScale(Rounding.AMOUNT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        LegacyPacketBuilder builder = new LegacyPacketBuilder();
        builder.begin()
                .addType(type)
                .add("", amount.toPlainString())
                .valueSeparator();
        // POS and clerk fields follow the amount's value separator, inside the same packet.
        posAndClerkId.addToPacket(builder);
        builder.end();            
        return builder.toString();
    }

    public void cashIn(BigDecimal amount, POSAndClerkId posAndClerkId) throws FiscalDeviceException {
        // "#i" is the type code for cash in; cashOut differs only by "#d".
        String request = buildCashInOutPacket("#i", amount, posAndClerkId);
        getProtocol().sendPacket(request);
        getProtocol().checkError();
    }

    public void cashOut(BigDecimal amount, POSAndClerkId posAndClerkId) throws FiscalDeviceException {
        String request = buildCashInOutPacket("#d", amount, posAndClerkId);
        getProtocol().sendPacket(request);
        getProtocol().checkError();
    }
}
