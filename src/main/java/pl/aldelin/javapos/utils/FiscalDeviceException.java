/*
 * Checked error from a fiscal device that carries a numeric code from the nested Error table;
 * constructors given no code store UNKNOWN. Each constructor also writes its text into one static
 * field shared by all instances and threads. getLastErrorString() reads that field, so it reflects
 * whichever exception was constructed most recently.
 */
package pl.aldelin.javapos.utils;

public class FiscalDeviceException extends Exception {
    
    private int error;
    
    public FiscalDeviceException(String msg) {
        super(msg);
        this.error = Error.UNKNOWN;
        sLastErrorString = msg;
    }

    public FiscalDeviceException(int error, String msg) {
        super(msg);
        sLastErrorString = msg;
        this.error = error;
    }
    
    public FiscalDeviceException(int error) {
        // The superclass message stays empty here, and the code-based text goes only to the shared
        // last-error string; for example, code 21 stores "Error 21".
        super("");
        sLastErrorString = "Error " + error;
        this.error = error;
    }

    public int getError() {
        return error;
    }
    
    public static final String getLastErrorString(){
        return sLastErrorString;
    }
    
    static private String sLastErrorString = "";

    public interface Error {
        public static final int UNKNOWN = -1;
        public static final int COMM_ERROR = -2;
        public static final int OFFLINE = -3;
        public static final int NO_PAPER = -4;
        
        public static final int BAD_PARAMETER = 4;
        public static final int RECEIPT_NOT_OPEN = 21;
        public static final int INVALID_PAYMENT = 26;
        public static final int RECORD_EXISTS = 36;
        public static final int TOO_MANY_MESSAGES = 84;
        
        public static final int RECEIPT_ALREADY_OPEN = 1002;
        public static final int ERR_PRINTING_DEVICE = 1012;
    }
}
