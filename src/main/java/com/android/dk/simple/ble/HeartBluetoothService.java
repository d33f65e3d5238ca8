package com.android.dk.simple.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import gatt.HeartGattUuids;

import java.util.List;
import java.util.UUID;

/**为与远程心率暴露家管理、连接和连接的服务。
 * A service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class HeartBluetoothService extends Service {
    
    /**
     * Moves to CONNECTING in connect() and to CONNECTED or DISCONNECTED only from the GATT
     * callback.
     */
    private int connectionState = BluetoothGatt.STATE_DISCONNECTED;

    
    public final static UUID dataUuid = UUID.fromString(HeartGattUuids.DATA_UUID);

    public final static UUID measurementUuid = UUID.fromString(HeartGattUuids.NOTIFY_UUID);
    public final static UUID secondaryMeasurementUuid = UUID.fromString(HeartGattUuids.SECONDARY_MEASUREMENT_UUID);
    
    /**Binder implementation*/
    private final IBinder binder = new HeartBinder();
    
    private final boolean reserved = false;
    
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private String address;
    public int rssi;//信号强度
    boolean textMode = false;
    private BluetoothGatt gatt;
    
    /**
     * 实现基本的gatt回调处理程序，该处理程序在这里发现服务
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
                // Uses the callback argument, so discovery runs on the handle that connected.
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
            }
        }
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {//信号强度
            // Written asynchronously on a Binder thread. It is only refreshed after readRssi().
            HeartBluetoothService.this.rssi = rssi;
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) 
                broadcastAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        }
        
        // Read results are not broadcast. Only notifications reach receivers.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE", characteristic);
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    };
    
    private void broadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }

    /**Broadcast characteristic information. Limits the UUID's to one
     * sending bluetooth data.*/
    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // Reads at offset 1, UINT16 when bit 0 of the value's flags byte is set, else UINT8. For
        // example, value bytes 00 48 read as UINT8 give "72".
        if (dataUuid.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;  
            if ((flag & 0x01) != 0) {  
                format = BluetoothGattCharacteristic.FORMAT_UINT16;  
            } else {  
                format = BluetoothGattCharacteristic.FORMAT_UINT8;  
            }  
            final int heartRate = characteristic.getIntValue(format, 1);  
            intent.putExtra("com.bluetooth.yej.heart.EXTRA_DATA", String.valueOf(heartRate));
        }
        else if(UUID.fromString(HeartGattUuids.BATTERY_UUID).equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                stringBuilder.append("\n");
                // This extra key has its own prefix, different from EXTRA_DATA's. Receivers must
                // match it exactly.
                intent.putExtra("com.bluetooth.gym.heart.EXTRA_BATTERY", stringBuilder.toString());
            }
        } else {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                if (textMode){
                    final StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(new String(data));
                    stringBuilder.append("\n");
                    intent.putExtra("com.bluetooth.yej.heart.EXTRA_DATA", stringBuilder.toString());
                } 
                else {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for(byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    stringBuilder.append("\n");
                    intent.putExtra("com.bluetooth.yej.heart.EXTRA_DATA", stringBuilder.toString());
                }
            }
        }
        
        sendBroadcast(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // A local Binder, so clients in the same process get this service instance directly
        // through getService().
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device注意此address是要连接的设备的物理地址
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        // initialize() must have succeeded first. Every call, including one for the same address,
        // opens a new GATT client with autoConnect false.
        if (adapter == null || address == null)
            return false;
        
        if (this.address != null) {
            address.equals(this.address);
        }
        
        // We want to directly connect to the device, so we are setting the
        // autoConnect parameter to false.
        final BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address. That throw
            // is turned into false here.
            device = adapter.getRemoteDevice(address);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        
        if (device == null)
            return false;
        
        // The handle is stored before the connection completes, so callbacks that fire early
        // already see it.
        closeGatt();
        gatt = device.connectGatt(this, false, gattCallback);
        
        this.address = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**For API level 18 and above, get a reference to the BluetoothAdapter through
     * BluetoothManager. 可以得到蓝牙管理器及蓝牙适配器
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (manager == null) {
            manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null)
                return false;
        }
        
        // The manager is cached after the first success, but the adapter is fetched again on every
        // call.
        adapter = manager.getAdapter();
        if (adapter == null)
            return false;
        
        return true;
    }

    /**Disconnects an existing connection or cancel a pending connection.断开现有的连接或取消挂起的连接
     * The disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (adapter == null || gatt == null) {
            return;
        }
        
        try { 
            // The handle is kept open here. Only closeGatt() or onUnbind() releases it.
            gatt.disconnect();  
        } catch (Exception e) {  
               
        }
    }
    
    /**
     * Safe to call repeatedly, because the null check makes a second call a no-op.
     */
    public void closeGatt() {
        if (gatt == null)
            return;
    
        gatt.close();
        gatt = null;
    }
    
    public List<BluetoothGattService> getServices() {
        return gatt == null ? null : gatt.getServices();
    }
    
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (adapter == null || gatt == null)
            return;
        // This only routes notifications locally. The device starts sending them only after the
        // descriptor write below.
        gatt.setCharacteristicNotification(characteristic, enable);
        
        if (dataUuid.equals(characteristic.getUuid())) {
            //UUID找到 Device  ccc_uuid
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(HeartGattUuids.CLIENT_CONFIG_UUID));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor); 
            }
        }
        
        // Android allows one outstanding GATT operation, so a second descriptor write issued
        // before the first completes returns false.
        if (measurementUuid.equals(characteristic.getUuid()) || secondaryMeasurementUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(HeartGattUuids.CLIENT_CONFIG_UUID));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }
    
    public void readRssi() {
        if (gatt != null)
            gatt.readRemoteRssi();
    }
    
    /**
     * The write result is discarded. Exceptions, including a null gatt before connect(), are
     * swallowed.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        int rxProperties = characteristic.getProperties();  
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);  
        else
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);  

        characteristic.setValue(data);  
        
        try {
            gatt.writeCharacteristic(characteristic);  
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Binder handed out by onBind(). getService() returns this service instance to in-process
     * clients.
     */
    public class HeartBinder extends Binder {
        public HeartBluetoothService getService() {
            return HeartBluetoothService.this;
        }
    }
    
}
