package com.pelbedex.ble.data;

/**
 * Why a device link failed, as onBleFailed reports it.
 */
public enum ErrorType {
    SDK,
    NOTIFY,
    MTU,
    APP_KEY,
    NOISE_CANCELLATION,
    WRITE
}
