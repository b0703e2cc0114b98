/*
 * Holds the four separator characters of the legacy packet format. Builders read them as
 * one-character strings through the static getters, while the parser uses the regex and membership
 * checks through the lazily created shared instance.
 */
package pl.aldelin.javapos.utils.printer;

public final class LegacyPacketFieldSeparators {
    private static char fieldSeparator = 0x3B;          // ;
    private static char optionalFieldSeparator = 0x0D;  // CR
    private static char valueSeparator = 0x2F;          // /
    private static char stringSeparator = 0x0D;         // CR
    private static LegacyPacketFieldSeparators _instance;

    private LegacyPacketFieldSeparators() {}

    public static String getFieldSeparator() {
        return String.valueOf(fieldSeparator);
    }

    public static String getOptionalFieldSeparator() {
        return String.valueOf(optionalFieldSeparator);
    }

    public static String getValueSeparator() {
        return String.valueOf(valueSeparator);
    }

    public static String getStringSeparator() {
        return String.valueOf(stringSeparator);
    }

    public String getSeparatorsAsRegex() {
        // None of these characters is special in a regex, so split matches them literally; CR
        // appears twice because two separators share it.
        return fieldSeparator + "|" + valueSeparator + "|" + optionalFieldSeparator + "|" + stringSeparator;
    }

    public String getSeparators() {
        return String.valueOf(fieldSeparator) + String.valueOf(valueSeparator) + String.valueOf(optionalFieldSeparator) + String.valueOf(stringSeparator);
    }

    public boolean isSeparator(char c) {
        // The optional and string separators are both CR, so this check cannot tell them apart.
        return (c == fieldSeparator) || (c == optionalFieldSeparator) || (c == stringSeparator) || (c == valueSeparator);
    }

    public static synchronized LegacyPacketFieldSeparators instance() {
        if(_instance == null) {
            _instance = new LegacyPacketFieldSeparators();
        }

        return _instance;
    }
}
