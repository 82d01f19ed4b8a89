/*
 * Result of one characteristic read: the bytes read, or why the read failed.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
