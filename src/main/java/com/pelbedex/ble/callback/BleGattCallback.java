package com.pelbedex.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.exception.BleException;

/**
 * Connection events of one GATT link. onConnectSuccess follows service discovery, and a link that
 * was up ends in onDisConnected; a link that never came up ends in onConnectFail.
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
