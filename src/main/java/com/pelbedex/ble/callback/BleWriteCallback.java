package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

/**
 * Result of one write; a payload split into several packets reports once, after its last packet.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess();

    public abstract void onWriteFailure(BleException exception);
}
