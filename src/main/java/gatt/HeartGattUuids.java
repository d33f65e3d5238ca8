package gatt;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * GATT characteristics of the heart-rate strap (the standard Heart Rate and Battery services).
 */
public class HeartGattUuids {
    /** Heart Rate Measurement: flags, then the beats per minute. */
    public static final String DATA_UUID = "00002a37-0000-1000-8000-00805f9b34fb";
    /** The characteristic the strap notifies: its measurement, read as a decimal heart rate. */
    public static final String NOTIFY_UUID = DATA_UUID;
    /** A second measurement characteristic whose notifications are also turned on. */
    public static final String SECONDARY_MEASUREMENT_UUID = DATA_UUID;
    /** Heart Rate Control Point. */
    public static final String WRITE_UUID = "00002a39-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        NAMES.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
        NAMES.put(DATA_UUID, "Heart Rate Measurement");
        NAMES.put(WRITE_UUID, "Heart Rate Control Point");
        NAMES.put(BATTERY_UUID, "Battery Level");
        NAMES.put(CLIENT_CONFIG_UUID, "Client Characteristic Configuration");
    }

    /**
     * The display name of a known service or characteristic, else defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = uuid == null ? null : NAMES.get(uuid.toLowerCase(Locale.US));
        return name == null ? defaultName : name;
    }
}
