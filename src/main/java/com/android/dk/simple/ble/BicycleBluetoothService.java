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

import androidx.annotation.RequiresApi;

import gatt.BicycleUuidNames;

import java.util.List;
import java.util.UUID;

import app.util.DebugLog;

/**
 * Service for interacting with the remote bike service.
 * 与远程骑车服务交互的服务。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BicycleBluetoothService extends Service {
    
    /**
     * Moves to CONNECTING in connect(), to DISCONNECTED in disconnect(), and to CONNECTED or
     * DISCONNECTED from the GATT callback.
     */
    private int connectionState = BluetoothGatt.STATE_DISCONNECTED;

    public final static UUID dataUuid = UUID.fromString(BicycleUuidNames.DATA_UUID);
    private final boolean reserved = false;
    
    /**Binder implementation*/
    private final IBinder binder = new BicycleBinder();
    
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private String address;
    public int rssi;//信号强度
    boolean textMode = false;
    private BluetoothGatt gatt;
    
    /**
     * Callback for GATT events of the connected bike.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        
        // Runs on a Binder thread. Services can only be discovered after the link is up, so
        // discovery starts here and its result arrives in onServicesDiscovered.
        @Override
        @RequiresApi(api = 21)
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                DebugLog.log(connectionState + "========================================");
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
                // Uses the callback argument, not the field. After closeGatt() or a new connect()
                // the two may differ.
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
            }
        }
    
        @Override
        
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {//信号强度
            // Written asynchronously. A read of rssi right after readRssi() still sees the
            // previous value until this callback runs.
            BicycleBluetoothService.this.rssi = rssi;
        }
    
        @Override
        
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Other statuses are dropped silently, so receivers waiting for SERVICES_DISCOVERED
            // get nothing when discovery fails.
            if (status == BluetoothGatt.GATT_SUCCESS) 
                broadcastAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        }
        
        @Override
        
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE", characteristic);
        }
        
        // A successful read is broadcast with the same action as a notification, so receivers
        // cannot tell the two apart.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE", characteristic);
            }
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
     * sending bluetooth data 限制UUID发送蓝牙数据*/
    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if (dataUuid.equals(characteristic.getUuid())) {
            // The width switch tests bit 0 of the flags byte, which is byte 0 of the value.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;  
            if ((flag & 0x01) != 0) {  
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {  
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }  
            // Reads at offset 1, skipping byte 0. For example, value bytes 00 48 read as UINT8
            // give 72, which is sent as the string "72".
            final int heartRate = characteristic.getIntValue(format, 1);  
            intent.putExtra("com.ant.bluetooth.bicycle.EXTRA_DATA", String.valueOf(heartRate));
        } 
        else {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // textMode is false by default, so the hex branch is taken unless something in the
                // package sets it.
                if (textMode){
                    final StringBuilder stringBuilder = new StringBuilder();
                    // Decodes with the platform default charset.
                    stringBuilder.append(new String(data));
                    stringBuilder.append("\n");
                    intent.putExtra("com.ant.bluetooth.bicycle.EXTRA_DATA", stringBuilder.toString());
                } 
                else {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for(byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    stringBuilder.append("\n");
                    intent.putExtra("com.ant.bluetooth.bicycle.EXTRA_DATA", stringBuilder.toString());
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
     * @param address The device address of the destination device注意此address是要连接的设备的物理地址
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.返回真如果连接是开始成功。连接结果是通过异步通过BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)回调。
     */
    public boolean connect(final String address) {
        if (adapter == null || address == null)
            return false;
        
        // Previously connected device.  Try to reconnect
        if (this.address != null && address.equals(this.address) && gatt != null) {
            if (gatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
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
        
        closeGatt();
        
        // The transport overload exists from API 23. Passing TRANSPORT_LE keeps dual-mode devices
        // from being connected over the classic transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  
            gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE); 
        } else {
            gatt = device.connectGatt(this, false, gattCallback);  
        }
        
        // Remembered only after connectGatt is issued, so a failed lookup leaves the previous
        // address for the reconnect check.
        this.address = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**For API level 18 and above, get a reference to the BluetoothAdapter through
     * BluetoothManager.可以得到蓝牙管理器及蓝牙适配器
     *
     * @return Return true if the initialization is successful.返回true为初始化成功
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (manager == null) {
            manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null)
                return false;
        }
        
        adapter = manager.getAdapter();
        if (adapter == null)
            return false;
        
        return true;
    }

    /**Disconnects an existing connection or cancel a pending connection断开连接或取消未完成的连接。The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.连接结果通过异步
     */
    public void disconnect() {
        if (adapter == null || gatt == null) {
            return;
        }
        
        try { 
            gatt.disconnect();  
        } catch (Exception e) {  
               
        } 
        
        // Closing right after disconnect() drops the client, so the DISCONNECTED callback may
        // never arrive.
        closeGatt();
        if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            broadcastAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        }
    }
    
    /**
     * Safe to call repeatedly. Nulling the field makes later calls, and the null checks elsewhere,
     * return early.
     */
    public void closeGatt() {
        if (gatt == null)
            return;
    
        gatt.close();
        gatt = null;
    }
    
    public List<BluetoothGattService> getServices() {
        // Null before connect() or after close. Otherwise the list is filled only after service
        // discovery has succeeded.
        return gatt == null ? null : gatt.getServices();
    }
    
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (adapter == null || gatt == null)
            return;

        //启用或禁用给定特征的通知或指示。
        gatt.setCharacteristicNotification(characteristic, enable);
        
        if (dataUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BicycleUuidNames.CLIENT_CONFIG_UUID));
            if (descriptor != null) {
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
        
        // Android allows one outstanding GATT operation, so a descriptor write issued while
        // another is pending returns false and is lost.
        if (UUID.fromString(BicycleUuidNames.NOTIFY_UUID).equals(characteristic.getUuid())
                || UUID.fromString(BicycleUuidNames.NOTIFY_UUID_ALT).equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BicycleUuidNames.CLIENT_CONFIG_UUID));
            if (descriptor != null) {
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }
    
    public void readRssi() {
        if (gatt != null)
            gatt.readRemoteRssi();
    }
    
    /**
     * The write result is discarded. An exception, for example from a null gatt before connect(),
     * is swallowed.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        int rxProperties = characteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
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
     * True means only that the write was queued. Completion goes to onCharacteristicWrite, which
     * just calls super. Returns false when an exception is thrown.
     */
    public boolean writeCharacteristicWithResult(BluetoothGattCharacteristic characteristic, byte[] data, String action) {
        int rxProperties = characteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);  
        else
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);  

        characteristic.setValue(data);  
        
        try {
            return gatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            
        }
        
        return false;
    }
    
    /**客户端的自定义Binder
     */
    public class BicycleBinder extends Binder {
        public BicycleBluetoothService getService() {
            return BicycleBluetoothService.this;
        }
    }
    
    
}
