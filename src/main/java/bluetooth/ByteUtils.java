package bluetooth;

/**
 * Hex text of raw bytes, as logged and parsed from BLE advertisements and notifications.
 */
public class ByteUtils {

    /**
     * Each byte as two upper-case hex digits followed by a space: {0x88, 0x0B} gives "88 0B ".
     * A null array gives null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X ", b));
        }
        return hex.toString();
    }
}
