package com.pelbedex.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.exception.BleException;

/**
 * Connection events of a device as PelbeDexBleBluetooth reports them: onConnectSuccess comes after
 * the services are checked and the MTU is set.
 */
public interface PelbeDexBleConnectCallback {

    void onStartConnect(PelbeDexBleDevice bleDevice);

    void onConnectFail(PelbeDexBleDevice bleDevice, BleException exception);

    void onConnectSuccess(PelbeDexBleDevice bleDevice, BluetoothGatt gatt, int status);

    void onDisConnected(boolean isActiveDisConnected, PelbeDexBleDevice device, BluetoothGatt gatt, int status);
}
