/*
 * Course of one OTA update: device ready, bytes confirmed against total, then success or failure.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.OTAException;

public interface PelbeDexBleOTACallback {

    void onPrepared();

    void onProgress(int current, int total);

    void onSuccess();

    void onFail(OTAException exception);
}
