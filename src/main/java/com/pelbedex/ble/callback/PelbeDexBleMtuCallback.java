/*
 * Result of an MTU request: the agreed MTU, or the failure.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

public interface PelbeDexBleMtuCallback {

    void onMtuChanged(int mtu);

    void onFailure(BleException exception);
}
