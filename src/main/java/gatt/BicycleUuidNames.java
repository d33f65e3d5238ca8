package gatt;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * GATT characteristics of the exercise machines. The machines speak through a UART-like pair of
 * vendor characteristics, a primary and an alternative pair; the values are this app's choice,
 * and the device stand-in uses the same constants.
 */
public class BicycleUuidNames {
    /** Heart Rate Measurement, which some machines also report. */
    public static final String DATA_UUID = "00002a37-0000-1000-8000-00805f9b34fb";
    /** Client Characteristic Configuration, written to turn notifications on. */
    public static final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_UUID_ALT = "0000ffe4-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_UUID_ALT = "0000ffe9-0000-1000-8000-00805f9b34fb";

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put(DATA_UUID, "Heart Rate Measurement");
        NAMES.put(CLIENT_CONFIG_UUID, "Client Characteristic Configuration");
        NAMES.put(NOTIFY_UUID, "Machine Notify");
        NAMES.put(WRITE_UUID, "Machine Write");
        NAMES.put(NOTIFY_UUID_ALT, "Machine Notify (alternative)");
        NAMES.put(WRITE_UUID_ALT, "Machine Write (alternative)");
    }

    /**
     * The display name of a known characteristic, else defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = uuid == null ? null : NAMES.get(uuid.toLowerCase(Locale.US));
        return name == null ? defaultName : name;
    }
}
