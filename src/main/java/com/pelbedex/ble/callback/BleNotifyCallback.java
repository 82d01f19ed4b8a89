package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

/**
 * Notifications of one characteristic: the result of enabling them, then every value it sends.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
