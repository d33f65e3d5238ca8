package bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One device found by the scan, with its signal strength and, for the models that report one,
 * the model name and code ("0" for none).
 */
public class ScanResult {
    public final BluetoothDevice device;
    public final int rssi;
    public final String modelName;
    public final String modelCode;

    public ScanResult(BluetoothDevice device, int rssi, String modelName, String modelCode) {
        this.device = device;
        this.rssi = rssi;
        this.modelName = modelName;
        this.modelCode = modelCode;
    }
}
