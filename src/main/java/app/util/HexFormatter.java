package app.util;

import java.util.Locale;

/**
 * Hex text for the bytes of the device commands, which are written as "88 04 07 ... 55".
 */
public class HexFormatter {

    /**
     * The low byte of value as two upper-case hex digits: 11 gives "0B", 300 gives "2C".
     */
    public static String toHex(int value) {
        return String.format(Locale.US, "%02X", value & 0xFF);
    }

    /**
     * The low two bytes of value, high byte first: 300 gives "01 2C".
     */
    public static String toShortHex(int value) {
        return toHex(value >> 8) + " " + toHex(value);
    }
}
